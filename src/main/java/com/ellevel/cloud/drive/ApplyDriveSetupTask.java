/*
 * Finishes Drive setup on the UI thread once InitDriveTask has a folder id. It enables the backup
 * controls, loads the saved account into the credential, and rebuilds the shared Drive service and
 * storage helper. It then turns auto-upload on, shows a one-time info dialog and, when online,
 * starts BackupSyncService. It reads and writes the activity's fields directly, so it must run
 * where widget access is allowed.
 */
package com.ellevel.cloud.drive;

import android.content.Intent;

import com.ellevel.R;
import com.ellevel.receiver.NetworkReceiver;
import com.ellevel.service.BackupSyncService;

import unnamed.BackupFileUtils;

class ApplyDriveSetupTask implements Runnable {

	final InitDriveTask initTask;
	
	ApplyDriveSetupTask(InitDriveTask i) {
		initTask = i;
	}

	public void run() {
		// The auth button is disabled because linking is done; the other controls need a folder
		// id, which InitDriveTask has just saved.
		initTask.activity.authButton.setEnabled(false);
		initTask.activity.uploadButton.setEnabled(true);
		initTask.activity.downloadButton.setEnabled(true);
		initTask.activity.browseButton.setEnabled(true);
		initTask.activity.autoUploadCheckBox.setEnabled(true);
		initTask.activity.dirChooseButton.setEnabled(true);
    	
    	if (initTask.activity.prefs == null) {
    		initTask.activity.prefs = BackupFileUtils.getActivityPreferences(initTask.activity);
    	}
    	initTask.activity.accountName = BackupFileUtils.getDriveAccount(initTask.activity.prefs);
    	initTask.activity.credential.setSelectedAccountName(initTask.activity.accountName);
    	
    	DriveActivity.driveService = initTask.activity.getDriveService(initTask.activity.credential);
    	initTask.activity.driveHelper = new GoogleDriveStorage(initTask.activity);
    	if (initTask.activity.autoUploadCheckBox != null) {
    		initTask.activity.autoUploadCheckBox.setChecked(true);
    		BackupFileUtils.setBackupSyncNeeded(initTask.activity.prefs, true);
    		initTask.activity.startAccountVerify();
    	}
		
		if (!BackupFileUtils.isTruePref(initTask.activity.prefs, "driveConfiguredInfo")) {
			// The flag is written before the dialog shows, so the info appears only once per
			// preferences store.
			BackupFileUtils.setBooleanPref(initTask.activity.prefs, "driveConfiguredInfo", true);
			BackupFileUtils.showAlertDialog(initTask.activity, initTask.activity.getResources().getString(R.string.information), 
					                                              initTask.activity.getResources().getString(R.string.driveAfterSetupInfo));
		}
		
		BackupFileUtils.setBackupSyncNeeded(initTask.activity.prefs, true);
		// Offline, the sync-needed flag stays set and the service is not started here.
		if (NetworkReceiver.isOnline(initTask.activity)) {
			Intent backupSyncService = new Intent(initTask.activity, BackupSyncService.class);
			initTask.activity.startService(backupSyncService);
		}
	}
}
