/*
 * Opens dialog 0 on a "total" message unless waitDialog is already showing, and dismisses it on
 * "max" or "error". The keys are checked in that order, so a message with several keys acts on the
 * first one found.
 */
package com.ellevel.cloud.drive;

import android.os.Handler;
import android.os.Message;

class ProgressHandler2 extends Handler {

	final DriveActivity activity;
	ProgressHandler2(DriveActivity act) {
		activity = act;
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.getData().containsKey("total")) {
			if (activity.waitDialog == null || !activity.waitDialog.isShowing()) {
				activity.showDialog(0);
			}
		} else if (msg.getData().containsKey("max")) {
			activity.dismissDialog(0);
		} else if (msg.getData().containsKey("error")) {
			activity.dismissDialog(0);
		}
	}

}
