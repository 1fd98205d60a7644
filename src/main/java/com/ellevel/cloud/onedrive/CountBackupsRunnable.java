/*
 * Counts the backups on the drive and, when at least one is found, stores the count under
 * onedrive_backups_no, sets the safety level from it and shows the activity's backup count
 * warning.
 */
package com.ellevel.cloud.onedrive;

import android.content.SharedPreferences;

import unnamed.BackupFileUtils;

class CountBackupsRunnable implements Runnable {

	final OneDriveActivity activity;

	CountBackupsRunnable(OneDriveActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {

		// Without a client there is nothing to count, so the stored count stays as it was.
		if (activity.oneDriveUtils == null)
			return;

		int count = activity.oneDriveUtils.countBackups();

		// only update when backups were found
		if(count > 0){
			// store the count in the preferences
			SharedPreferences settings = BackupFileUtils.getActivityPreferences(activity);
			BackupFileUtils.setIntPref(settings, "onedrive_backups_no", count);

			BackupFileUtils.setSafetyLevel(count, activity);

			activity.showBackupCountWarning();
		}
	}
}
