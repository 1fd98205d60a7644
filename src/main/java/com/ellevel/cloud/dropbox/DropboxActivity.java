/*
 * Android screen that links or unlinks a Dropbox account and, once linked, lets the user upload
 * backups, list remote backups for download, browse remote files in a restore view and switch
 * automatic upload on or off. Linking starts in the auth button handler and is completed in
 * onResume, which stores the token pair, marks that a sync is needed and starts the sync service
 * when online. setLoggedIn keeps the button label, the enabled state of the four controls and
 * mLoggedIn in step with the session. Browsing lists files on a worker thread and reports back
 * through waitHandler, which shows and dismisses a spinner dialog and passes the sorted list to
 * the application object before opening the restore view.
 */
package com.ellevel.cloud.dropbox;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.ellevel.R;
import com.ellevel.gui.BYMApplication;
import com.ellevel.gui.Constans;
import com.ellevel.gui.FileResultsView;
import com.ellevel.gui.RestoreView;
import com.ellevel.receiver.NetworkReceiver;
import com.ellevel.service.BackupSyncService;
import com.ellevel.utils.Utils;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.TokenPair;

import java.util.List;

/**
 * Main Dropbox activity
 * 
 */
public class DropboxActivity extends Activity {

	/**
	 * Dialog id passed to showDialog and dismissDialog; onCreateDialog builds a non-cancelable
	 * spinner for it.
	 */
	private static final int WAIT_DIALOG  = 0;

	private Button mSubmit;
	Button upload;
	Button download;
	Button browse;
	private CheckBox autoUpload;

	/**
	 * Holds the last value given to setLoggedIn; the auth button reads it to choose between
	 * unlinking and starting authentication.
	 */
	private boolean mLoggedIn;

	DropboxUtils dropboxUtils;
	DropboxAPI<AndroidAuthSession> mApi;
	/**
	 * Written by the browse worker thread and read on the main thread only after that thread has
	 * sent the "max" message.
	 */
	List<DropboxAPI.Entry> dropboxFiles;
	/**
	 * Read from the "backup" extra and stays false when the intent has no extras; when true,
	 * checking auto upload opens file selection instead of starting a sync.
	 */
	boolean backup=false;
	/**
	 * Kept so the same extras can be forwarded to FileResultsView; null when the activity was
	 * started without extras.
	 */
	Bundle extras = null;

	ProgressDialog waitDialog;
	/**
	 * Created lazily by the first browse call and reused afterwards; it is built on the main
	 * thread, so handleMessage runs there and may touch dialogs and start activities.
	 */
	public Handler waitHandler;

	/**
	 * Main activity processing
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		extras = getIntent().getExtras();
		if (extras!=null) {
			backup = extras.getBoolean("backup");
		}

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		dropboxUtils = new DropboxUtils(this);
		// The session inside this API object sets the initial UI state at the end of onCreate and
		// is finished in onResume after authentication.
		mApi = dropboxUtils.getmApi();

		setContentView(R.layout.dropbox);

		mSubmit = (Button)findViewById(R.id.dropbox_auth);
		mSubmit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// This logs you out if you're logged in, or vice versa
				if (NetworkReceiver.isOnline(DropboxActivity.this)) {
					// Every branch first checks connectivity, so offline clicks only show the
					// no-network dialog.
					if (mLoggedIn) {
						logOut();
					} else {
						// Start the remote authentication
						mApi.getSession().startAuthentication(DropboxActivity.this);
					}
				} else {
					Utils.showOKDialog(DropboxActivity.this, getResources().getString(R.string.error), getResources().getString(R.string.errorsNoNet));
				}
			}
		});

		upload =  (Button)findViewById(R.id.dropbox_upload);
		upload.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (NetworkReceiver.isOnline(DropboxActivity.this)) {
					Utils.log2File("dropbox upload start");

					try {
						// manual - create backup
						UploadBackups upload = new UploadBackups(DropboxActivity.this, mApi, dropboxUtils);
						// The task runs asynchronously, so this catch only sees exceptions thrown
						// while creating or starting it, not failures during the upload.
						upload.execute();
					} catch (Exception e) {
						Utils.log2File(e);
						Log.e("ElleVel", e.getMessage(), e);
					}
				} else {
					Utils.showOKDialog(DropboxActivity.this, getResources().getString(R.string.error), getResources().getString(R.string.errorsNoNet));
				}

			}
		});		

		download =  (Button)findViewById(R.id.dropbox_download);
		download.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (NetworkReceiver.isOnline(DropboxActivity.this)) {

					long freeSpace = Utils.getFreeSpace(DropboxActivity.this);
					// Below this the user is warned but may still continue with the listing.
					long USING_FREESPACE = Constans.LOW_SPACE_SIZE_WARNING;
					if (freeSpace < USING_FREESPACE) {
						AlertDialog.Builder builder = new AlertDialog.Builder(DropboxActivity.this);
						builder.setTitle(getResources().getString(R.string.warning));
						builder.setMessage(getResources().getString(R.string.warnFreeSpace));
						builder.setPositiveButton(getResources().getString(R.string.continueAnyway), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// The listing starts only from the positive button; the negative
								// button just closes the dialog.
								ListDirectory listDirectory = new ListDirectory(DropboxActivity.this, mApi, dropboxUtils);
								listDirectory.execute();
							}
						});
						builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						});
						AlertDialog alert = builder.create();
						alert.show();
					} else {
						ListDirectory listDirectory = new ListDirectory(DropboxActivity.this, mApi, dropboxUtils);
						listDirectory.execute();
					}

				} else {
					Utils.showOKDialog(DropboxActivity.this, getResources().getString(R.string.error), getResources().getString(R.string.errorsNoNet));
				}

			}
		});	

		browse =  (Button)findViewById(R.id.dropboxBrowse);
		browse.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (NetworkReceiver.isOnline(DropboxActivity.this)) {

					long freeSpace = Utils.getFreeSpace(DropboxActivity.this);
					long USING_FREESPACE = Constans.LOW_SPACE_SIZE_WARNING;
					// Same low-space threshold as the download button; browse runs either directly
					// or after the user confirms.
					if (freeSpace < USING_FREESPACE) {
						AlertDialog.Builder builder = new AlertDialog.Builder(DropboxActivity.this);
						builder.setTitle(getResources().getString(R.string.warning));
						builder.setMessage(getResources().getString(R.string.warnFreeSpace));
						builder.setPositiveButton(getResources().getString(R.string.continueAnyway), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								browse();
							}
						});
						builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						});
						AlertDialog alert = builder.create();
						alert.show();
					} else {
						browse();
					}
				} else {
					Utils.showOKDialog(DropboxActivity.this, getResources().getString(R.string.error), getResources().getString(R.string.errorsNoNet));
				}
			}
		});	

		autoUpload =  (CheckBox)findViewById(R.id.dropboxAutoUpload);

		SharedPreferences prefs = Utils.getSharedPreferences(this);
		boolean autoUploadValue = Utils.getDropboxAutoUpload(prefs);
		// The saved value is applied before the listener is attached, so restoring it neither
		// rewrites the preference nor opens file selection or starts the service.
		autoUpload.setChecked(autoUploadValue);

		autoUpload.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPreferences prefs = Utils.getSharedPreferences(DropboxActivity.this);
				Utils.setDropboxAutoUpload(prefs, isChecked);

				// The preference is saved for both states; unchecking only stores false and stops
				// nothing that is already running.
				if (isChecked && backup) {
					// start folder/files selection
					Intent FileResultsViewIntent = new Intent(DropboxActivity.this, FileResultsView.class);
					// backup can only be true when extras were present, so extras is non-null
					// here.
					FileResultsViewIntent.putExtras(extras);
					startActivity(FileResultsViewIntent);
				} else if (isChecked) {
					// auto upload was enabled -> sync is needed
					Utils.setSyncNeeded(prefs, true);


					// if online, start the service to sync
					if (NetworkReceiver.isOnline(DropboxActivity.this)) {
						Intent BYMServiceIntent = new Intent(DropboxActivity.this, BackupSyncService.class);
						DropboxActivity.this.startService(BYMServiceIntent);
					}
				}

			} 
		}); 

		// Display the proper UI state if logged in or not
		setLoggedIn(mApi.getSession().isLinked());
	}

	/**
	 * onSaveInstanceState
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * Logs you into Dropbox and stores auth-keys locally
	 */
	@Override
	protected void onResume() {
		super.onResume();

		AndroidAuthSession session = mApi.getSession();

		DropboxUtils dbUtils = new DropboxUtils(this);

		// The next part must be inserted in the onResume() method of the
		// activity from which session.startAuthentication() was called, so
		// that Dropbox authentication completes properly.
		if (session.authenticationSuccessful()) {
			// If finishAuthentication throws IllegalStateException, a toast reports it, no keys
			// are stored and the UI stays logged out.
			try {
				// Mandatory call to complete the auth
				session.finishAuthentication();

				// Store it locally in our app for later use
				TokenPair tokens = session.getAccessTokenPair();
				// Storing the key and secret lets later DropboxUtils instances rebuild a linked
				// session without authenticating again.
				dbUtils.storeKeys(tokens.key, tokens.secret);
				setLoggedIn(true);

				// dropbox is now connected and keys are available -> sync is needed
				SharedPreferences preferences = Utils.getSharedPreferences(this);				
				Utils.setSyncNeeded(preferences, true);

				// if online, start the service to sync
				if (NetworkReceiver.isOnline(this)) {
					Intent BYMServiceIntent = new Intent(this, BackupSyncService.class);
					startService(BYMServiceIntent);
				}
			} catch (IllegalStateException e) {
				Utils.showToast(getResources().getString(R.string.dropboxAuthenticateError)+e.getLocalizedMessage(), true, this);
				Log.i(this.getClass().getSimpleName(), "Dropbox authenticate error: ", e);
			}
		}
	}

	/**
	 * onActivityResult
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	/**
	 * logOut
	 */
	private void logOut() {
		// Unlinks the session and clears the stored keys; the auto upload preference is left
		// unchanged, but setLoggedIn(false) disables its checkbox.
		mApi.getSession().unlink();
		dropboxUtils.clearKeys();
		// Change UI state to display logged out version
		setLoggedIn(false);
	}

	/**
	 * setLoggedIn
	 * 
	 * @param loggedIn
	 */
	private void setLoggedIn(boolean loggedIn) {
		// On login it also shows a one-time information dialog, guarded by the
		// "dropboxConfiguredInfo" flag, and starts a remote backup count when none is stored.
		mLoggedIn = loggedIn;
		if (loggedIn) {
			mSubmit.setText(getResources().getString(R.string.dropboxUnLink));
			upload.setEnabled(true);
			download.setEnabled(true);
			browse.setEnabled(true);
			autoUpload.setEnabled(true);


			SharedPreferences prefs = Utils.getSharedPreferences(this);

			if (!Utils.getPreferenceBooleanValue(prefs, "dropboxConfiguredInfo")) {
				Utils.setPreferenceBooleanValue(prefs, "dropboxConfiguredInfo", true);

				Utils.showOKDialog(this, getResources().getString(R.string.information), getResources().getString(R.string.dropboxAfterSetupInfo));
			}


			// Example: on first link the preference is absent, so 0 is returned and checkNoBackups
			// runs; once a positive count has been stored, later logins skip the remote query.
			int backupsNo = Utils.getPreferenceIntValue(prefs, "dropbox_backups_no", 0);
			if (backupsNo== 0) {
				checkNoBackups();
			}
		} else {
			mSubmit.setText(getResources().getString(R.string.dropboxLink));
			upload.setEnabled(false);
			download.setEnabled(false);
			browse.setEnabled(false);
			autoUpload.setEnabled(false);
		}
	}


	/**
	 * Message protocol: "total" shows the wait dialog, "max" dismisses it and opens RestoreView,
	 * and "error" only dismisses it. The worker below sends only "total" and then "max".
	 */
	void browse() {
		if (waitHandler == null) {
			waitHandler = new Handler() {
				public void handleMessage(Message msg) {
					if (msg.getData().containsKey("total")) {
						// show wait dialog while files are listed
						if (waitDialog == null || !waitDialog.isShowing()) {
							// The guard avoids calling showDialog again while the spinner is
							// already visible.
							showDialog(WAIT_DIALOG);
						}
					} else if (msg.getData().containsKey("max")) {
						// listing finished, open the restore view
						dismissDialog(WAIT_DIALOG);

						// The list and utils object are handed over through the application object
						// instead of the intent, and RestoreView is opened with the
						// "dropbox_browse" flag.
						BYMApplication.getMyContext().setDropboxFiles(dropboxFiles);
						BYMApplication.getMyContext().setDropboxUtils(dropboxUtils);
						Intent RestoreViewIntent = new Intent(DropboxActivity.this, RestoreView.class);
						RestoreViewIntent.putExtra("dropbox_browse", true);
						startActivity(RestoreViewIntent);

					} else if (msg.getData().containsKey("error")) {

						dismissDialog(WAIT_DIALOG);
					}
				}
			};
		}

		Thread t = new Thread(new Runnable() {
			public void run() {
				Utils.sendMessage(waitHandler, "total", 0);

				// The listing is sorted in place, so the same list object that reaches RestoreView
				// is already ordered.
				dropboxFiles = dropboxUtils.listFiles();
				dropboxUtils.sortEntries(dropboxFiles);

				Utils.sendMessage(waitHandler, "max", 0);
			}
		});

		t.start();
	}

	/**
	 * onCreateDialog
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// Ids other than WAIT_DIALOG return null.
		Dialog result = null;
		switch (id) {
		case WAIT_DIALOG:
			waitDialog = new ProgressDialog(this);
			waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			waitDialog.setMessage(getString(R.string.pleaseWait));
			waitDialog.setIndeterminate(true);
			waitDialog.setCancelable(false);
			result = waitDialog;
			break;
		default:
			break;
		}
		return result;
	}

	/**
	 * onPrepareDialog
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch(id) {
		case WAIT_DIALOG:
			// Resets progress each time the dialog is shown, even though the spinner is
			// indeterminate.
			waitDialog.setProgress(0);
			break;
		default:
			break;
		}
	}

	/**  
	 * thread check for no of backups
	 */
	private void checkNoBackups() {
		// Queries the remote backup count off the main thread. Only a positive count is stored, so
		// a result of 0 leaves the preference at 0 and the next setLoggedIn(true) queries again.
		Thread t = new Thread(new Runnable() {
			public void run() {
				if (dropboxUtils!=null) {
					int backupsNo = dropboxUtils.getBackupsAmount();
					if (backupsNo>0) {

						SharedPreferences prefs = Utils.getSharedPreferences(DropboxActivity.this);
						Utils.setPreferenceIntValue(prefs, "dropbox_backups_no", backupsNo);

						// The same count is also passed to the cloud safety state, but only when
						// it is positive.
						Utils.saveCloudSafetyState(backupsNo, DropboxActivity.this);
					}
				}
			}
		});

		t.start();
	}
}
