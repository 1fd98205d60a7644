/*
 * UI-thread step that re-enables the activity's download control; DownloadReenableTask posts it.
 */
package com.ellevel.cloud.drive;

class DownloadEnableRunnable implements Runnable {

	final DownloadReenableTask task;
	
	DownloadEnableRunnable(DownloadReenableTask task){
		this.task = task;
	}
	
	public void run() {
		task.activity.download.setEnabled(true);
	}
	
}
