/*
 * Runs once the upload button's delay ends and moves the re-enabling onto the UI thread through
 * UploadButtonEnabler.
 */
package com.ellevel.cloud.onedrive;

class UploadButtonDelay implements Runnable {

	final UploadClickListener uploadClick;

	UploadButtonDelay(UploadClickListener uploadClick) {
		this.uploadClick = uploadClick;
	}

	@Override
	public void run() {

		uploadClick.activity.runOnUiThread(new UploadButtonEnabler(this));
	}
}
