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
		BackupFileUtils.sendIntProgress(activity.waitHandler, "total", 0);

		// Written before "max" is sent, because the handler reads this field when it gets that
		// message.
		activity.onedriveFiles = activity.oneDriveUtils.listFiles();

		activity.oneDriveUtils.sortEntries(activity.onedriveFiles);
		
		// this kills the progress dialog
		BackupFileUtils.sendIntProgress(activity.waitHandler, "max", 0);
	}
}
