/*
 * Runs once the restore button's delay ends and moves the re-enabling onto the UI thread through
 * RestoreButtonEnabler.
 */
package com.ellevel.cloud.onedrive;

class RestoreButtonDelay implements Runnable {

	final RestoreClickListener restoreClick;

	RestoreButtonDelay(RestoreClickListener restoreClick) {
		this.restoreClick = restoreClick;
	}

	@Override
	public void run() {

		restoreClick.activity.runOnUiThread(new RestoreButtonEnabler(this));
	}
}
