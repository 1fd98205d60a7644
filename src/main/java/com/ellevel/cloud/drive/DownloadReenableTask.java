/*
 * Runnable that can start on any thread; it uses runOnUiThread to re-enable the download view,
 * since views are changed there.
 */
package com.ellevel.cloud.drive;

class DownloadReenableTask implements Runnable {

	final DriveActivity activity;
	
	DownloadReenableTask(DriveActivity activity){
		this.activity = activity;
	}
	
	public void run() {
		activity.runOnUiThread(new DownloadEnableRunnable(this));
	}
	
}
