/*
 * Reports where backups exist and how safe they are, appending each finding to one TextView.
 * onCreate builds the cloud helpers and an OneDrive auth client. When online, either auth outcome
 * schedules checkCloud 500 ms later, which packs the helpers into Params and starts
 * CheckCloudTask. That task stores four cloud counts in preferences and then messages waitHandler,
 * whose handler runs checkMemory and calculateSafetyLevel and prints the nonzero cloud counts.
 * Offline, checkMemory and calculateSafetyLevel run at once, and the level rests on cloud counts
 * stored by an earlier run. The count fields and the TextView are shared by all these steps.
 */
package com.ellevel.gui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import com.ellevel.R;
import com.ellevel.cloud.drive.DriveUtils;
import com.ellevel.cloud.dropbox.DropboxUtils;
import com.ellevel.cloud.onedrive.Config;
import com.ellevel.cloud.onedrive.OneDriveUtils;
import com.ellevel.cloud.orange.OrangeUtils;
import com.ellevel.receiver.NetworkReceiver;
import com.ellevel.utils.StorageUtils;
import com.ellevel.utils.Utils;
import com.microsoft.live.LiveAuthClient;
import com.microsoft.live.LiveAuthException;
import com.microsoft.live.LiveAuthListener;
import com.microsoft.live.LiveConnectClient;
import com.microsoft.live.LiveConnectSession;
import com.microsoft.live.LiveStatus;

import java.util.Arrays;
import java.util.List;

/**
 * Counts backups in device memory, on SD cards and in the clouds, and appends each finding to one
 * TextView. It stores a safety level of 0 to 3 in preferences under "safety_Level".
 */
public class SafetyView extends Activity{

	/**
	 * Created in onCreate and handed to CheckCloudTask through Params, so it is set by the time
	 * the task runs.
	 */
	private DriveUtils driveUtils;

	/**
	 * Right after creation it is also registered on the application object through setAuthClient.
	 */
	private LiveAuthClient mAuthClient;
	
	private DropboxUtils dropboxUtils;
	
	/**
	 * Stays null unless OneDrive auth completes with CONNECTED, and the task then counts OneDrive
	 * as 0.
	 */
	private OneDriveUtils oneDriveUtils;
	
	private TextView text;
	
	/**
	 * checkMemory adds to this and to memoryBackups with +=, and both are zeroed only in onCreate.
	 */
	private int sdcardBackups;
	
	private int memoryBackups;
	
	/**
	 * These four cloud counts are loaded from preferences by calculateSafetyLevel. CheckCloudTask
	 * writes preferences through locals of the same names and never sets these fields.
	 */
	private int googleDriveBackups;
	
	private int dropboxBackups;
	
	private int oneDriveBackups;
	
	private int orangeBackups;
	
	/**
	 * Created on the UI thread in onCreate, so handleMessage runs there even though the message is
	 * sent from the task's background thread.
	 */
	private Handler waitHandler;

	@Override
	protected void onCreate(Bundle icicle) {
		// Orientation is locked here and set back to sensor-driven in onDestroy.
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		super.onCreate(icicle);
		setContentView(R.layout.safety);
		text = (TextView) findViewById(R.id.safetyText);
		
		sdcardBackups = 0;
		
		memoryBackups = 0;
		
		dropboxUtils = new DropboxUtils(this);
		
		driveUtils = new DriveUtils(this);
		
		OrangeUtils.initialize(this);
		
		//initialise the auth client
		BYMApplication app = (BYMApplication) getApplication();
		mAuthClient = new LiveAuthClient(app, "YOUR_ONEDRIVE_CLIENT_ID");
		app.setAuthClient(mAuthClient);
		
		//waiting handler to wait for the end of cloud backups count
		if (waitHandler == null) {
			waitHandler = new Handler() {
				public void handleMessage(Message msg) {
					// Only a message carrying the "max" key, sent once the cloud counts are
					// stored, triggers the report.
					if (msg.getData().containsKey("max")) {
						text.setText(text.getText() 
								+ getString(R.string.safetyViewCloudBackupsCheckEnd) + "\n");
						// checkMemory must come first because calculateSafetyLevel reads
						// sdcardBackups. calculateSafetyLevel must come before the lines below
						// because it loads the four cloud fields from preferences.
						checkMemory();
						calculateSafetyLevel(SafetyView.this);
						if (text != null) {
							// Only services with a nonzero count get a line. For counts 0, 2, 0
							// and 1, a blank line is added and then the Dropbox and Orange cloud
							// lines.
							if (googleDriveBackups + dropboxBackups + oneDriveBackups + orangeBackups > 0) {
								text.setText(text.getText() + "\n");
								if (googleDriveBackups > 0) {
									text.setText(text.getText() 
											+ getString(R.string.safetyViewBackupsGoogleDrive, googleDriveBackups) + "\n");
								}
								if (dropboxBackups > 0) {
									text.setText(text.getText() 
											+ getString(R.string.safetyViewBackupsDropbox, dropboxBackups) + "\n");
								}
								if (oneDriveBackups > 0) {
									text.setText(text.getText() 
											+ getString(R.string.safetyViewBackupsOneDrive, oneDriveBackups) + "\n");
								}
								if (orangeBackups > 0) {
									text.setText(text.getText() 
											+ getString(R.string.safetyViewBackupsOrangeCloud, orangeBackups) + "\n");
								}
							}
							// The apps warning is appended after every cloud check, whatever the
							// counts.
							text.setText(text.getText()
									+ "\n" + getString(R.string.safetyViewAppsWarn));
						}
					}
				}
			};
		}
		
		//check for backups existence
		if (NetworkReceiver.isOnline(SafetyView.this)) {
			
			//only try to init onedrive stuff when a network connection is available
			mAuthClient.initialize(Arrays.asList(Config.SCOPES), new LiveAuthListener() {
				
				// A failed auth still runs the cloud check, with oneDriveUtils left null so
				// OneDrive counts as 0.
				@Override
				public void onAuthError(LiveAuthException exception, Object userState) {
				    Utils.log2File("onedrive auth failed");
				    text.setText(text.getText() + getString(R.string.pleaseWait) + "\n");
				    text.setText(text.getText()	+ getString(R.string.safetyViewCloudBackupsCheckStart) + "\n");
					// checkCloud is deferred by 500 ms through a Handler bound to the thread that
					// delivers this callback.
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							checkCloud();
						}
					}, 500);
				}
		
				@Override
				public void onAuthComplete(LiveStatus status, LiveConnectSession session, Object userState) {
					// Only CONNECTED creates oneDriveUtils. Any other status only logs, and both
					// cases go on to the same cloud check.
					if (status == LiveStatus.CONNECTED) {
						Utils.log2File("onedrive auth succeded");
						LiveConnectClient client = new LiveConnectClient(session);
						oneDriveUtils = new OneDriveUtils(SafetyView.this, mAuthClient, client);
					}
					else {
						Utils.log2File("onedrive auth failed");
					}
					text.setText(text.getText() + getString(R.string.pleaseWait) + "\n");
				    text.setText(text.getText()	+ getString(R.string.safetyViewCloudBackupsCheckStart) + "\n");
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							checkCloud();
						}
					}, 500);
				}
			});
		}
		//no connection available, do not try to init onedrive stuff
		else {
			// Without a network no cloud query runs. calculateSafetyLevel then uses counts that an
			// earlier CheckCloudTask stored, with 0 passed as the default where none exist.
			if (text != null) {
				text.setText(text.getText() + "\n" + getString(R.string.errorNoNetwork) + "\n");
				text.setText(text.getText() + "\n" + getString(R.string.safetyViewNoNetworkWarn) + "\n");
				checkMemory();
				calculateSafetyLevel(SafetyView.this);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	}

	/**
	 * Level 1 when the SD card count passes Utils.isBackupsNoSafe, level 2 when the summed cloud
	 * counts pass, and level 3 when both pass. Clouds are judged as one total: 1 on Google Drive
	 * plus 2 on Dropbox is tested as 3.
	 */
	public void calculateSafetyLevel(Context context) {
		int safetyLevel = 0;
		SharedPreferences sharedPreferences= Utils.getSharedPreferences(context);
		
		//check if there are available backups in sdcards
		if (Utils.isBackupsNoSafe(sdcardBackups)) {
			safetyLevel = 1;
		}
		
		//get backups count stored in the clouds
		googleDriveBackups = Utils.getPreferenceIntValue(sharedPreferences, "google_drives_backups_no", 0);
		dropboxBackups = Utils.getPreferenceIntValue(sharedPreferences, "dropbox_backups_no", 0);
		oneDriveBackups = Utils.getPreferenceIntValue(sharedPreferences, "onedrive_backups_no", 0);
		orangeBackups = Utils.getPreferenceIntValue(sharedPreferences, "orange_cloud_backups_no", 0);
		
		//if there are available backups in the clouds my safety level increases
		if (Utils.isBackupsNoSafe(googleDriveBackups + dropboxBackups + oneDriveBackups + orangeBackups)) {
			safetyLevel += 2;
		}
		
		// The level is written on every call, so a lower result replaces a higher stored one.
		Utils.setPreferenceIntValue(sharedPreferences, "safety_Level", safetyLevel);
		
		if (text != null) {
			//display info only if the number of backups in the clouds isn't safe
			if (!Utils.isBackupsNoSafe(googleDriveBackups + dropboxBackups + oneDriveBackups + orangeBackups)) {
				text.setText(text.getText() + "\n" + getString(R.string.safetyViewSafeNumberBackupsCloudWarn) + "\n\n");
			}
		}
	}
	
	/**
	 * Internal storages add to memoryBackups, writable external storages add to sdcardBackups, and
	 * read-only ones are skipped. Without an SD card nothing is counted, internal memory included,
	 * and only the warning is shown.
	 */
	private void checkMemory() {
		String workDir = Utils.getWorkingDirectoryFromPreferences(SafetyView.this);
		
		List<StorageUtils.StorageInfo> storageInfoList = StorageUtils.getStorageList();
		
		boolean sdCardPresent = Utils.isSdCardAvailable(storageInfoList);
		
		if (!sdCardPresent) {
			text.setText(text.getText() + getString(R.string.safetyViewNoSDCardWarn) + "\n\n");
		}
		else {
			boolean workingDirectoryInSdCard = Utils.isDirectoryOnSdCard(workDir, storageInfoList);
			boolean workDirCounted = false;
			// Example: with two writable external storages and the working directory on one of
			// them, the directory is scanned once. With the working directory elsewhere, both
			// storage paths are scanned.
			for (StorageUtils.StorageInfo storageInfo : storageInfoList) {
				if (storageInfo.internal) {
					memoryBackups += Utils.getBackupsAmountInStorage(storageInfo.path);
				}
				else {
					if (!storageInfo.readonly) {
						// With the working directory on an SD card, the count of that directory is
						// added once rather than scanning each storage's own path.
						if (workingDirectoryInSdCard) {
							if (!workDirCounted) {
								sdcardBackups += Utils.getBackupsAmountInDirectory(workDir);
								workDirCounted = true;
							}
						}
						else {
							sdcardBackups += Utils.getBackupsAmountInStorage(storageInfo.path);
						}
					}
				}
			}
		}
		
		if (text != null) {
			if (memoryBackups > 0) {
				text.setText(text.getText() + getString(R.string.safetyViewBackupsMemory, memoryBackups) + "\n");
				text.setText(text.getText() + getString(R.string.safetyViewBackupsMemoryWarn) + "\n");
			}
			// The SD card lines also require sdCardPresent, since nothing is added to
			// sdcardBackups when no card is found.
			if (sdCardPresent && sdcardBackups > 0) {
				text.setText(text.getText() + "\n" + getString(R.string.safetyViewBackupsSDCard, sdcardBackups) + "\n");
				text.setText(text.getText() + getString(R.string.safetyViewBackupsSDCardWarn) + "\n");
			}
		}
	}
	
	/**
	 * Runs from the posted Runnable. oneDriveUtils may be null here and is passed on as is.
	 */
	private void checkCloud() {
		Params params = new Params();
		params.setSharedPreferences(Utils.getSharedPreferences(this));
		
		params.setDriveUtils(driveUtils);
		params.setDropboxUtils(dropboxUtils);
		params.setOneDriveUtils(oneDriveUtils);
		
		CheckCloudTask checkCloudTask = new CheckCloudTask();
		checkCloudTask.execute(params);
	}
	
	/**
	 * Holds the helpers and preferences for CheckCloudTask, which reads only params[0].
	 */
	class Params {

		private DriveUtils driveUtils;
		
		private DropboxUtils dropboxUtils;
		
		private OneDriveUtils oneDriveUtils;
		
		private SharedPreferences sharedPreferences;
		
		public SharedPreferences getSharedPreferences() {
			return sharedPreferences;
		}

		public void setSharedPreferences(SharedPreferences sharedPreferences) {
			this.sharedPreferences = sharedPreferences;
		}
		
		public DriveUtils getDriveUtils() {
			return driveUtils;
		}

		public void setDriveUtils(DriveUtils driveUtils) {
			this.driveUtils = driveUtils;
		}
		
		public DropboxUtils getDropboxUtils() {
			return dropboxUtils;
		}

		public void setDropboxUtils(DropboxUtils dropboxUtils) {
			this.dropboxUtils = dropboxUtils;
		}
		
		public OneDriveUtils getOneDriveUtils() {
			return oneDriveUtils;
		}

		public void setOneDriveUtils(OneDriveUtils oneDriveUtils) {
			this.oneDriveUtils = oneDriveUtils;
		}
	}
	
	/**
	 * Queries the cloud services off the UI thread. Results go back only through preferences plus
	 * the waitHandler message, not through onPostExecute.
	 */
	class CheckCloudTask extends AsyncTask<Params, Void, Void> {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Void doInBackground(Params... params) {
			// The services are queried one after another. A fresh OrangeUtils is used here, after
			// the static initialize call in onCreate.
			int googleDriveBackups = getBackupsAmountInGoogleDrive(params[0]);
			int dropboxBackups = getBackupsAmountInDropbox(params[0]);
			int oneDriveBackups = getBackupsAmountInOneDrive(params[0]);
			int orangeBackups = new OrangeUtils().getBackupsAmount();
			Utils.setPreferenceIntValue(params[0].getSharedPreferences(), "google_drives_backups_no", googleDriveBackups);
			Utils.setPreferenceIntValue(params[0].getSharedPreferences(), "dropbox_backups_no", dropboxBackups);
			Utils.setPreferenceIntValue(params[0].getSharedPreferences(), "onedrive_backups_no", oneDriveBackups);
			Utils.setPreferenceIntValue(params[0].getSharedPreferences(), "orange_cloud_backups_no", orangeBackups);
			// Sent after all four counts are written, so the handler reads the stored values.
			Utils.sendMessage(waitHandler, "max", null);
			return null;
		}
		
		@Override
		protected void onPostExecute(Void params) {
		}

		private int getBackupsAmountInGoogleDrive(Params params) {
			// Unlike OneDrive there is no null check here, because both this helper and
			// dropboxUtils are created in onCreate before checkCloud can run.
			return params.getDriveUtils().getBackupsAmount();
		}

		private int getBackupsAmountInDropbox(Params params) {
			return params.getDropboxUtils().getBackupsAmount();
		}

		private int getBackupsAmountInOneDrive(Params params) {
			// A null helper means auth failed or did not end CONNECTED, and that service then
			// counts as 0.
			return params.getOneDriveUtils()==null?0:params.getOneDriveUtils().getBackupsAmount();
		}
	}
}
