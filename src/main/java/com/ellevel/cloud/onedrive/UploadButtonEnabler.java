/*
 * Re-enables the upload button; UploadButtonDelay queues it with runOnUiThread.
 */
package com.ellevel.cloud.onedrive;

class UploadButtonEnabler implements Runnable {

	final UploadButtonDelay delayer;

	UploadButtonEnabler(UploadButtonDelay delayer) {
		this.delayer = delayer;
	}

	@Override
	public void run() {
		delayer.uploadClick.activity.upload.setEnabled(true);
	}
}
