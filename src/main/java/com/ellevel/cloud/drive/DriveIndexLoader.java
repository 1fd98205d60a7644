/*
 * Fills the activity's backup, app and app-data lists. It sends "total" to listHandler first and
 * "max" in a finally block, so the receiver can close its dialog even when a listing throws.
 */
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
			BackupFileUtils.sendIntProgress(activity.listHandler, "total", 0);

			activity.files = activity.listFiles();
			activity.apps = activity.listApps();
			activity.appsData = activity.listAppsData();
		} finally {
			BackupFileUtils.sendIntProgress(activity.listHandler, "max", 0);
		}
	}

}
