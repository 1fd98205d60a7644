package com.ellevel.cloud.onedrive;

import unnamed.BackupFileUtils;

/**
 * Runs off the UI thread and reports to the activity's handler.
 */
class LoadFilesRunnable implements Runnable {

	final OneDriveActivity activity;

	LoadFilesRunnable(OneDriveActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {

		// each progress message is handled by the activity's handler
		BackupFileUtils.sendIntProgress(activity.progressHandler, "total", 0);

		// Written before "max" is sent, because the handler reads this field when it gets that
		// message.
		activity.oneDriveFiles = activity.oneDriveUtils.listBackupFiles();

		activity.oneDriveUtils.sortNewestFirst(activity.oneDriveFiles);
		
		// this kills the progress dialog
		BackupFileUtils.sendIntProgress(activity.progressHandler, "max", 0);
	}
}
