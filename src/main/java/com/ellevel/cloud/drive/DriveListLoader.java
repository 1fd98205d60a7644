package com.ellevel.cloud.drive;

import com.ellevel.R;

import unnamed.BackupFileUtils;

class DriveListLoader implements Runnable {

	final DriveActivity activity;
	DriveListLoader(DriveActivity act) {
		activity = act;
	}

	@Override
	public void run() {
		try {
			BackupFileUtils.sendIntProgress(activity.taskHandler, "total", 0);
			activity.foundFiles = activity.listBackupFiles();
		} catch (Throwable e) {
			BackupFileUtils.logThrowable(e);
			BackupFileUtils.showAlertDialogResources(activity,
					R.string.error, R.string.networkError);
		} finally {
			BackupFileUtils.sendIntProgress(activity.taskHandler, "max", 0);
		}
	}

}
