/*
 * Runs after the Handler delay set on upload click and hands re-enabling the upload button to the
 * UI thread.
 */
package com.ellevel.cloud.drive;

class DelayedEnableTask implements Runnable {

	final BackupClickListener clickTask;
	
	DelayedEnableTask (BackupClickListener c) {
		clickTask = c;
	}

	public void run() {
		clickTask.activity.runOnUiThread(new EnableButtonTask(this));
	}
}
