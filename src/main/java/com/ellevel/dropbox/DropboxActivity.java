/*
 * Links the app to a Dropbox account and offers upload, download, browse and auto-upload controls
 * that are enabled only while an account is linked. onCreate builds the API client from a session
 * restored by DropboxSessionStore and sets the buttons from the session's linked state. onResume
 * completes an authentication that succeeded while the activity was in the background, saves the
 * token pair and switches to the linked state. unlinkAccount ends the session and clears the
 * store, and uploads run on a new thread that reports through progressHandler.
 */
package com.ellevel.dropbox;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Button;
import android.widget.CheckBox;

import com.ellevel.R;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.DropboxAPI.Entry;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.TokenPair;

import java.util.List;

import unnamed.PrefsUtil;

/**
 * The activity shows the information about the DropBox synchronization.
 */
public class DropboxActivity extends Activity {
	/**
	 * DropBox API client.
	 */
	DropboxAPI<AndroidAuthSession> dropboxApi;

	/**
	 * Mirrors the session's linked state and is written only by updateLinkedState.
	 */
	boolean linked;

	ProgressDialog progressDialog;
	/**
	 * Created on the first upload and then reused for every later one.
	 */
	public Handler progressHandler;

	List<Entry> entries;

	private static final int DIALOG_PROGRESS = 0;

	private Button authButton;
	private Button uploadButton;
	private Button downloadButton;
	private Button browseButton;
	private CheckBox autoUploadCheckBox;

	boolean backupRequested = false;

	Bundle extras = null;

	/**
	 * Restores the saved session in onCreate, and unlinkAccount clears it.
	 */
	DropboxSessionStore store;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// check type of launch
		extras = this.getIntent().getExtras();
		if (extras != null) {
			backupRequested = extras.getBoolean("backup");
		}

		// set portrait mode
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// We create a new AuthSession so that we can use the Dropbox API.
		store = new DropboxSessionStore(this);
		AndroidAuthSession session = store.getSession();
		dropboxApi = new DropboxAPI<AndroidAuthSession>(session);
		// layout
		setContentView(R.layout.dropbox);

		authButton = (Button) findViewById(R.id.dropbox_auth);
		authButton.setOnClickListener(new AuthClickListener (this));

		uploadButton = (Button) findViewById(R.id.dropbox_upload);
		uploadButton.setOnClickListener(new UploadClickListener (this));
		downloadButton = (Button) findViewById(R.id.dropbox_download);
		downloadButton.setOnClickListener(new DownloadClickListener (this));
		browseButton = (Button) findViewById(R.id.dropboxBrowse);
		browseButton.setOnClickListener (new BrowseClickListener (this));
		autoUploadCheckBox = (CheckBox) findViewById(R.id.dropboxAutoUpload);

		SharedPreferences prefs = PrefsUtil.getPreferences(this);
		autoUploadCheckBox.setChecked(PrefsUtil.isDropboxAutoUpload (prefs));
		autoUploadCheckBox.setOnCheckedChangeListener(new AutoUploadChangeListener (this));

		updateLinkedState(dropboxApi.getSession().isLinked());
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onResume() {
		super.onResume();

		AndroidAuthSession session = dropboxApi.getSession();
		DropboxSessionStore store = new DropboxSessionStore(this);
		// The session reports success once the user has approved access. finishAuthentication must
		// run before the token pair can be read and stored.
		if (session.authenticationSuccessful()) {
			try {
				// Mandatory call to complete the auth
				session.finishAuthentication();

				// Store it locally in our app for later use
				TokenPair tokens = session.getAccessTokenPair();
				store.storeTokens(tokens.key, tokens.secret);
				updateLinkedState(true);
			} catch (IllegalStateException e) {
				// On failure the linked state is not updated here, so the buttons keep the state
				// that onCreate set.
				PrefsUtil.showMessage(getResources().getString (R.string.dropboxAuthenticateError) + e.getLocalizedMessage(), true, this);
				Log.i(getClass().getSimpleName(), "Dropbox authenticate error: ", e);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	final void unlinkAccount() {
		dropboxApi.getSession().unlink();
		store.clearSession();

		updateLinkedState(false);
	}

	private void updateLinkedState(boolean	state) {
		linked = state;
		if (linked) {
			authButton.setText(getResources().getString (R.string.dropboxUnLink));
			uploadButton.setEnabled(true);
			downloadButton.setEnabled(true);
			browseButton.setEnabled(true);
			autoUploadCheckBox.setEnabled(true);

			SharedPreferences prefs = PrefsUtil.getPreferences(this);
			// The after-setup information dialog appears only the first time a link is seen,
			// because the flag is set before the dialog shows and nothing here resets it.
			if (!PrefsUtil.getFlag(prefs, "dropboxConfiguredInfo")) {
				PrefsUtil.setFlag(prefs, "dropboxConfiguredInfo", true);
				// show dialogue after setup
				PrefsUtil.showInfoDialog(this, getResources().getString (R.string.information),
						getResources().getString(R.string.dropboxAfterSetupInfo));
			}
		} else {
			authButton.setText(getResources().getString (R.string.dropboxLink));
			uploadButton.setEnabled(false);
			downloadButton.setEnabled(false);
			browseButton.setEnabled(false);
			autoUploadCheckBox.setEnabled(false);
		}
	}

	final void startUploadTask () {
		// The handler is created once and kept for all later uploads, and each call starts a new
		// upload thread.
		if (progressHandler == null)
			progressHandler = new UploadProgressHandler (this);
		new Thread(new UploadRunnable (this)).start();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_PROGRESS:
			progressDialog = new ProgressDialog(this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(getString (R.string.pleaseWait));
			progressDialog.setIndeterminate(true);
			// cannot be cancelled at pressing back button
			progressDialog.setCancelable(false);
			return progressDialog;
		}
		return null;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs before each showing and relies on progressDialog, which onCreateDialog set for this
		// id.
		switch (id) {
		case DIALOG_PROGRESS:
			progressDialog.setProgress(0);
			break;
		}
	}
}
