package com.ellevel.cloud.drive;

import unnamed.BackupFileUtils;

class DriveIndexLoader implements Runnable {

	final DriveActivity activity;
	DriveIndexLoader(DriveActivity act) {
		activity = act;
	}

	@Override
	public void run() {
		try {
			// "max" is sent in finally, so the end message arrives even when a listing throws; the
			// exception still propagates.
			BackupFileUtils.sendIntProgress(activity.taskHandler, "total", 0);

			activity.foundFiles = activity.listBackupFiles();
			activity.pendingFiles = activity.listAppFiles();
			activity.otherFiles = activity.listAppDataFiles();
		} finally {
			BackupFileUtils.sendIntProgress(activity.taskHandler, "max", 0);
		}
	}

}
