/*
 * Auto-upload checkbox listener that saves each new state. On checking, it opens FileResultsView
 * with the activity's extras when the activity is in backup mode; otherwise it flags a sync and
 * starts BackupSyncService when online.
 */
package com.ellevel.cloud.drive;

import android.content.Intent;
import android.widget.CompoundButton;

import com.ellevel.gui.FileResultsView;
import com.ellevel.receiver.NetworkReceiver;
import com.ellevel.service.BackupSyncService;

import unnamed.BackupFileUtils;

class DriveCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {

	final DriveActivity activity;
	
	DriveCheckedChangeListener(DriveActivity a) {
		activity = a;
	}
	
	@Override
	public void onCheckedChanged(CompoundButton button, boolean isChecked) {
		// sharedPreferences is reloaded so the write below never hits an unloaded field. The choice is saved
		// on every toggle.
		activity.sharedPreferences = BackupFileUtils.getActivityPreferences(activity);
		BackupFileUtils.setDriveAutoUpload(activity.sharedPreferences, isChecked);
		// Unchecking only saves false; it neither stops a service nor clears the sync flag.
		if (isChecked && activity.backup) {
			Intent intent = new Intent(activity, FileResultsView.class);
		    intent.putExtras(activity.extras);
		    activity.startActivity(intent);
		} else if (isChecked) {
			BackupFileUtils.setBackupSyncNeeded(activity.sharedPreferences, true);
			// The sync flag is set first, so an offline toggle still leaves the sync pending.
			if (NetworkReceiver.isOnline(activity) == true) {
				Intent backupSyncService = new Intent(activity, BackupSyncService.class);
				activity.startService(backupSyncService);
			}
		}
	}
}
