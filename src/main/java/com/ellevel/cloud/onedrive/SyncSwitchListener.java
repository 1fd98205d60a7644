/*
 * Saves the OneDrive auto-upload switch and acts when it is turned on: in backup mode it opens
 * FileResultsView with the activity's extras; otherwise it marks a sync as needed and starts
 * BackupSyncService when online.
 */
package com.ellevel.cloud.onedrive;

import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.CompoundButton;

import com.ellevel.gui.FileResultsView;
import com.ellevel.receiver.NetworkReceiver;
import com.ellevel.service.BackupSyncService;

import unnamed.BackupFileUtils;

class SyncSwitchListener implements CompoundButton.OnCheckedChangeListener {

	final OneDriveActivity activity;

	SyncSwitchListener(OneDriveActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		SharedPreferences settings = BackupFileUtils.getActivityPreferences(activity);
		// write auto upload setting
		BackupFileUtils.setOneDriveAutoUpload(settings, isChecked);

		// Turning the switch off only saves the setting.
		if (isChecked && activity.backup) {
			// if viewing results, go to the results
			Intent i = new Intent(activity, FileResultsView.class);
			i.putExtras(activity.extras);
			activity.startActivity(i);
		} else if (isChecked) {
			// otherwise start sync
			BackupFileUtils.setBackupSyncNeeded(settings, true);

			// When offline, the sync-needed flag stays set and the service is not started now.
			if (NetworkReceiver.isOnline(activity)) {
				Intent i = new Intent(activity, BackupSyncService.class);
				activity.startService(i);
			}
		}
	}
}
