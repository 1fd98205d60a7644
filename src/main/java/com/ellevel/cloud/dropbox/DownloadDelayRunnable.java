/*
 * Posted by DownloadClickListener three seconds after a click; it re-enables the download button
 * through runOnUiThread.
 */
package com.ellevel.cloud.dropbox;

class DownloadDelayRunnable implements Runnable {
	final DownloadClickListener parent;

	DownloadDelayRunnable(DownloadClickListener parent) {
		this.parent = parent;
	}

	@Override
	public void run() {
		parent.activity.runOnUiThread(new DownloadButtonEnableRunnable(this));
	}

}
