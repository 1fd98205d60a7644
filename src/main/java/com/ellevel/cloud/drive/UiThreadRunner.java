package com.ellevel.cloud.drive;

/**
 * helper Runnable for UI thread, because access to UI thread is possible only on this thread.
 */
class UiThreadRunner implements Runnable {

	final DriveActivity activity;
	UiThreadRunner(DriveActivity act) {
		activity = act;
	}

	@Override
	public void run() {
		// Views can be changed only on the UI thread, so the button update is posted there.
		activity.runOnUiThread(new ButtonEnabler(this));
	}

}
