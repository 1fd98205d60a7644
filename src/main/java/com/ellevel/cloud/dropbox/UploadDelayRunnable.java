/*
 * Run by UploadClickListener's Handler three seconds after a click; it hands
 * UploadButtonEnableRunnable to runOnUiThread to re-enable the upload button.
 */
package com.ellevel.cloud.dropbox;

class UploadDelayRunnable implements Runnable {
	final UploadClickListener uploadClickListener;

	UploadDelayRunnable(UploadClickListener uploadClickListener) {
		this.uploadClickListener = uploadClickListener;
	}

	@Override
	public void run() {
		uploadClickListener.activity.runOnUiThread(new UploadButtonEnableRunnable(this));
	}

}
