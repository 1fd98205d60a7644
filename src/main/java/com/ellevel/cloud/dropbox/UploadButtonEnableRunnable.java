/*
 * Re-enables the activity's upload button; UploadDelayRunnable hands it to runOnUiThread three
 * seconds after an upload click.
 */
package com.ellevel.cloud.dropbox;

class UploadButtonEnableRunnable implements Runnable {
	final UploadDelayRunnable uploadDelayRunnable;

	UploadButtonEnableRunnable(UploadDelayRunnable uploadDelayRunnable) {
		this.uploadDelayRunnable = uploadDelayRunnable;
	}

	@Override
	public void run() {
		uploadDelayRunnable.uploadClickListener.activity.upload.setEnabled(true);
	}
}
