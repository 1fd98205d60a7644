/*
 * Counts remote backup files through driveHelper. Only for a positive total does it store the
 * count under "google_drives_backups_no", update the safety level and restore backup files; a zero
 * total changes nothing.
 */
package com.ellevel.cloud.drive;

import unnamed.BackupFileUtils;

class BackupCountTask implements Runnable {

	final DriveActivity activity;
	
	BackupCountTask(DriveActivity a) {
		activity = a;
	}

	public void run() {
		if (activity.driveHelper != null) {
			int total = activity.driveHelper.countRemoteFiles();
			if (total > 0) {
				BackupFileUtils.setIntPref(BackupFileUtils.getActivityPreferences(activity), "google_drives_backups_no", total);
				BackupFileUtils.setSafetyLevel(total, activity);
				activity.restoreBackupFiles();
			}
		}
	}
}
