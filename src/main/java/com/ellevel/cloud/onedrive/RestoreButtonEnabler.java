/*
 * Re-enables the download button on the UI thread; RestoreClickListener posts the delay only when
 * that button is not null.
 */
package com.ellevel.cloud.onedrive;

class RestoreButtonEnabler implements Runnable {

	final RestoreButtonDelay restoreDelay;

	RestoreButtonEnabler(RestoreButtonDelay restoreDelay) {
		this.restoreDelay = restoreDelay;
	}

	@Override
	public void run() {
		restoreDelay.restoreClick.activity.download.setEnabled(true);
	}
}
