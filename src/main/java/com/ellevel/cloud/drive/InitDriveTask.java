/*
 * Finds the "Backup Your Mobile" folder id, creating the folder if the lookup comes back empty,
 * then saves the id and posts ApplyDriveSetupTask to the UI thread. A result of
 * "REQUEST_AUTHORIZATION" counts as no id, so nothing is saved or applied. The "total" and "max"
 * progress messages are sent on every path.
 */
package com.ellevel.cloud.drive;

import org.apache.commons.lang.StringUtils;

import unnamed.BackupFileUtils;

class InitDriveTask implements Runnable {

	final DriveActivity activity;
	
	InitDriveTask(DriveActivity a) {
		activity = a;
	}
	
	public void run() {
		BackupFileUtils.sendIntProgress(activity.progressHandler, "total", 1);
		activity.backupDirId = activity.findFolderId("Backup Your Mobile");
		
		if (StringUtils.isEmpty(activity.backupDirId)) {
			activity.backupDirId = activity.createFolder("Backup Your Mobile", null);
		}
		if (StringUtils.isNotEmpty(activity.backupDirId) && !"REQUEST_AUTHORIZATION".equals(activity.backupDirId)) {
			BackupFileUtils.setDriveFolderId(activity.prefs, activity.backupDirId);
			activity.runOnUiThread(new ApplyDriveSetupTask(this));
		}
		BackupFileUtils.sendIntProgress(activity.progressHandler, "max", 0);
	}
}
