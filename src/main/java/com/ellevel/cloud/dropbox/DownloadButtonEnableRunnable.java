/*
 * Re-enables the activity's download button; DownloadDelayRunnable hands it to runOnUiThread three
 * seconds after a download click.
 */
package com.ellevel.cloud.dropbox;

class DownloadButtonEnableRunnable implements Runnable {
	final DownloadDelayRunnable downloadDelayRunnable;

	DownloadButtonEnableRunnable(DownloadDelayRunnable downloadDelayRunnable) {
		this.downloadDelayRunnable = downloadDelayRunnable;
	}

	@Override
	public void run() {
		downloadDelayRunnable.parent.activity.download.setEnabled(true);
	}

}
