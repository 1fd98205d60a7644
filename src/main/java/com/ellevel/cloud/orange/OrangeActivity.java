/*
 * Screen for linking a cloud account, starting manual uploads and downloads of backups, and
 * switching automatic upload. Sign-in state lives in static fields of OrangeUtils: session and
 * mApi are created once and reused across activity instances, and mainStateNonce stays null until
 * authentication is confirmed. onCreate wires the controls and, on a fresh start, builds the SDK
 * objects and sets the buttons from the link state. onResume confirms authentication while the
 * nonce is null and enables the controls on success. Once the account is linked, the activity
 * makes sure the apps and appsData folders exist and, if no backup count is stored, counts backups
 * on a worker thread.
 */
package com.ellevel.cloud.orange;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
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
import unnamed.BitmapLruCache;
import com.ellevel.gui.FileResultsView;
import com.ellevel.receiver.NetworkReceiver;
import com.ellevel.service.BackupSyncService;
import com.ellevel.utils.Utils;
import com.orange.labs.sdk.OrangeCloudAPI;
import com.orange.labs.sdk.OrangeListener;
import com.orange.labs.sdk.exception.OrangeAPIException;
import com.orange.labs.sdk.session.AuthSession;

import java.util.Stack;

public class OrangeActivity extends Activity {
	private OrangeUtils orangeUtils;
	Button mSubmit;
	Button upload;
	Button download;
	CheckBox autoUpload;
	/**
	 * Passed to folder creation so that requests can open and close the wait dialog; see its
	 * handler below.
	 */
	public Handler waitHandler;
	ProgressDialog waitDialog;
	private ProgressDialog listDialog;
	private Handler listHandler;
	private Button browse;

	/**
	 * Ids for managed dialogs; onCreateDialog builds only WAIT_DIALOG.
	 */
	private static final int WAIT_DIALOG = 0;
	private static final int LIST_DIALOG = 1;

	boolean backup = false; // do a backup after user enables automatic backups
	/**
	 * Kept so the same extras can be forwarded to FileResultsView when auto upload is turned on.
	 */
	Bundle extras = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		extras = getIntent().getExtras();
		if (extras != null) {
			backup = extras.getBoolean("backup");
		}

		orangeUtils = new OrangeUtils();

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.orange);
		
		mSubmit = (Button) findViewById(R.id.orangeCloud_auth);
		// Stays disabled until onCreate or the authentication check decides whether the button
		// links or unlinks.
		mSubmit.setEnabled(false);
		mSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This logs you out if you're logged in, or vice versa
				if (!OrangeUtils.session.isLinked()) {
					// Disabled while authentication runs. Either callback of the check in onResume
					// re-enables it, as long as mainStateNonce is still null.
					OrangeUtils.session.startAuthentication();
					mSubmit.setEnabled(false);
				} else {
					// Clearing the nonce makes the next onResume check authentication again.
					OrangeUtils.mainStateNonce = null;
					upload.setEnabled(false);
					download.setEnabled(false);
					autoUpload.setEnabled(false);
					mSubmit.setText(R.string.orangeCloudLink);
					OrangeUtils.session.unlink();
				}
			}
		});

		upload = (Button)findViewById(R.id.orangeCloud_upload);
		upload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (NetworkReceiver.isOnline(OrangeActivity.this)) {
					Utils.log2File("orange upload start");
					try {
						// Mode 2 lists and then uploads. The task is built here on the UI thread
						// because its constructor shows a dialog.
						ListDirectory upload = new ListDirectory(2, OrangeActivity.this, orangeUtils);
						upload.execute();
					} catch (Exception e) {
						Utils.log2File(e);
                    	Log.e("ElleVel", e.getMessage(), e);
					}					
				} else {
					Utils.showOKDialog(OrangeActivity.this, 
							getResources().getString(R.string.error), 
							getResources().getString(R.string.errorsNoNet));
				}
			}
		});

		download = (Button)findViewById(R.id.orangeCloud_download);
		download.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (NetworkReceiver.isOnline(OrangeActivity.this)) {
					Utils.log2File("orange download start");
					try {
						// Mode 1 lists and then downloads.
						ListDirectory download = new ListDirectory(1, OrangeActivity.this, orangeUtils);
						download.execute();
					} catch (Exception e) {
						Utils.log2File(e);
                    	Log.e("ElleVel", e.getMessage(), e);
					}					
				} else {
					Utils.showOKDialog(OrangeActivity.this, 
							getResources().getString(R.string.error), 
							getResources().getString(R.string.errorsNoNet));
				}
			}
		});
		
		autoUpload = (CheckBox) findViewById(R.id.orangeCloudAutoUpload);
		// set current value
		final SharedPreferences sharedPreferences = Utils.getSharedPreferences(this);
		// Set before the listener is attached, so restoring the saved value neither stores it
		// again nor starts a backup or sync.
		autoUpload.setChecked(Utils.getOrangeAutoUpload(sharedPreferences));
		autoUpload.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPreferences sharedPreferences = Utils.getSharedPreferences(OrangeActivity.this);
				Utils.setOrangeAutoUpload(sharedPreferences, isChecked);
				// The choice is saved first. When the activity was opened with backup set to true,
				// turning the switch on forwards the original extras to FileResultsView. Turning
				// it off only saves the preference.
				if (isChecked && backup) {
					Intent intent = new Intent(OrangeActivity.this, FileResultsView.class);
					intent.putExtras(extras);
					startActivity(intent);
				} else if (isChecked) {
					// no backup requested: mark a sync as needed and start it when online
					Utils.setSyncNeeded(sharedPreferences, true);
					if (NetworkReceiver.isOnline(OrangeActivity.this)) {
						Intent startServiceIntent = new Intent(OrangeActivity.this, BackupSyncService.class);
						startService(startServiceIntent);
					}
				}
			}
		});

		if (savedInstanceState == null) {
			// If we're starting for the first time load the sdk with our
			// app keys:
			OrangeUtils.mStack = new Stack<OrangeCloudAPI.Entry>();
			if (OrangeUtils.session == null) {
				OrangeUtils.session = new AuthSession(this, "YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET", "myapp://bym");
			}
			if (OrangeUtils.mApi == null) {
				OrangeUtils.mApi = new OrangeCloudAPI<AuthSession>(OrangeUtils.session);
			}			
			// cache thumbnails
			OrangeUtils.mApi.setImageCache(new BitmapLruCache());			
			
			// see if we're already linked
			if (!OrangeUtils.session.isLinked()) {
				// Not linked: only the link button is usable.
				OrangeUtils.mainStateNonce = null;
				mSubmit.setEnabled(true);
				upload.setEnabled(false);
				download.setEnabled(false);
				autoUpload.setEnabled(false);
				mSubmit.setText(R.string.orangeCloudLink);

			} else {
				// already linked
				mSubmit.setEnabled(true);
				upload.setEnabled(true);
				download.setEnabled(true);
				autoUpload.setEnabled(true);

				mSubmit.setText(R.string.orangeCloudUnLink);
				
				// check safety state
				int orangeBackups = Utils.getPreferenceIntValue(sharedPreferences, "orange_cloud_backups_no", 0);
				// A stored count of 0, the default, means no backups have been found yet, so the
				// count is checked again.
				if (orangeBackups == 0) {
					checkNoBackups();
				}

				// Both folders are requested each time a linked session is seen, here and after
				// authentication in onResume.
				orangeUtils.createFolder("apps", waitHandler);
				orangeUtils.createFolder("appsData", waitHandler);
			}
		} else {
			// restore the nonce from the saved state; a restarted process has lost the sdk
			OrangeUtils.mainStateNonce = savedInstanceState.getString("mainStateNonce");
			if (OrangeUtils.mApi == null) {
				OrangeUtils.initialize(this);
			}
		}

		if (waitHandler == null) {
			waitHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					Bundle bundle = msg.getData();
					// Each message carries a bundle. The key total shows the wait dialog unless it
					// is already visible, while max or error close it. Keys are checked in that
					// order, so a bundle that holds total is treated as a show request.
					if (bundle.containsKey("total")) {
						if (waitDialog == null || !waitDialog.isShowing()) {
							showDialog(WAIT_DIALOG);
						}
					} else if (bundle.containsKey("max")) {
						dismissDialog(WAIT_DIALOG);
					} else if (bundle.containsKey("error")) {
						dismissDialog(WAIT_DIALOG);
					}
				}
			};
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// mApi is set in onCreate, on a fresh start and after a restart alike.
		AuthSession session = OrangeUtils.mApi.getSession();

		// check the authentication if it has not been confirmed yet
		if (OrangeUtils.mainStateNonce == null) {
			// Runs while authentication is unconfirmed, which includes after an unlink and after a
			// new sign-in. On success it sets a non-null marker so later resumes skip the check,
			// and it repeats the setup done by the linked branch of onCreate.
			session.checkAuthentication(new OrangeListener.Success<String>() {

				@Override
				public void onResponse(String response) {
					OrangeUtils.mainStateNonce = "mainStateNonce";
					mSubmit.setEnabled(true);
					upload.setEnabled(true);
					download.setEnabled(true);
					autoUpload.setEnabled(true);

					mSubmit.setText(R.string.orangeCloudUnLink);
					
					// check safety state
					final SharedPreferences sharedPreferences = Utils.getSharedPreferences(OrangeActivity.this);
					int orangeBackups = Utils.getPreferenceIntValue(sharedPreferences, "orange_cloud_backups_no", 0);
					if (orangeBackups == 0) {
						checkNoBackups();
					}

					orangeUtils.createFolder("apps", waitHandler);
					orangeUtils.createFolder("appsData", waitHandler);

				}
			}, new OrangeListener.Error() {
				@Override
				public void onErrorResponse(OrangeAPIException e) {
					// failure only re-enables the link button, so the other controls are disabled
					// here.
					failure(e, true);
					upload.setEnabled(false);
					download.setEnabled(false);
					autoUpload.setEnabled(false);
					mSubmit.setText(R.string.orangeCloudLink);
				}
			});
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == WAIT_DIALOG) {
			// Built only on the first showDialog for this id. The Activity reuses that instance
			// afterwards, so waitDialog keeps pointing to it.
			waitDialog = new ProgressDialog(this);
			waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			waitDialog.setMessage(getString(R.string.pleaseWait));
			waitDialog.setIndeterminate(true);
			waitDialog.setCancelable(false);
			return waitDialog;
		}
		// Any other id, LIST_DIALOG included, gets no dialog.
		return null;
	}

	/**
	 * Ignores both arguments and only makes the link button usable again.
	 */
	public void failure(OrangeAPIException exc, boolean forceAuthentication) {
		mSubmit.setEnabled(true);
	}
	
	/**
	 * Checks if any backups exist on Orange Cloud
	 */
	private void checkNoBackups() {
		// Runs on a plain thread so the UI thread is not held while backups are counted. It writes
		// only preferences and safety state, never views.
		Thread t = new Thread(new Runnable() {			
			@Override
			public void run() {
				if (orangeUtils != null) {
					int backupsNo = orangeUtils.getBackupsAmount();
					// A count of zero stores nothing, so the preference stays 0 and the check
					// repeats the next time a linked session is seen.
					if (backupsNo > 0) {
						Utils.setPreferenceIntValue(Utils.getSharedPreferences(OrangeActivity.this), "orange_cloud_backups_no", backupsNo);
						Utils.saveCloudSafetyState(backupsNo, OrangeActivity.this);
					}
				}
			}
		});
		t.start();
	}
}
