/*
 * Refreshes only the activity's backup list, bracketed by "total" and "max" messages to
 * listHandler.
 */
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
			BackupFileUtils.sendIntProgress(activity.listHandler, "total", 0);
			activity.files = activity.listFiles();
		} catch (Throwable e) {
			BackupFileUtils.logThrowable(e);
			BackupFileUtils.showAlertDialogResources(activity,
					R.string.error, R.string.networkError);
		} finally {
			BackupFileUtils.sendIntProgress(activity.listHandler, "max", 0);
		}
	}

}
