/*
 * Re-enables the activity's browse control when run, reaching the activity through the runner it
 * was given.
 */
package com.ellevel.cloud.drive;

class ButtonEnabler implements Runnable {

	final UiThreadRunner wrapper;
	ButtonEnabler(UiThreadRunner par){
		wrapper = par;
	}

	@Override
	public void run() {
		wrapper.activity.browse.setEnabled(true);
	}

}
