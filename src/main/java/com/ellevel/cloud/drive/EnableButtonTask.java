/*
 * Re-enables the upload button; it runs on the UI thread through DelayedEnableTask's
 * runOnUiThread, as widget calls require.
 */
package com.ellevel.cloud.drive;

class EnableButtonTask implements Runnable {

	final DelayedEnableTask delayTask;
	
	EnableButtonTask(DelayedEnableTask d) {
		delayTask = d;
	}

	public void run() {
		delayTask.clickTask.activity.uploadButton.setEnabled(true);
	}
}
