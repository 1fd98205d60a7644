/*
 * Drives dialog 1 from list-loading messages and, once loading finishes, opens the restore screen
 * in Drive browsing mode.
 */
package com.ellevel.cloud.drive;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.ellevel.gui.BYMApplication;
import com.ellevel.gui.RestoreView;

class RestoreHandler extends Handler {

	final DriveActivity activity;
	RestoreHandler(DriveActivity act) {
		activity = act;
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.getData().containsKey("total")) {
			if (activity.listDialog == null
					|| !activity.listDialog.isShowing()) {
				activity.showDialog(1);
			}
		} else if (msg.getData().containsKey("max")) {
			// On "max", the activity's files and the static service are stored on the application
			// context before RestoreView starts, so that screen can read them. "error" only closes
			// the dialog.
			activity.dismissDialog(1);
			BYMApplication.getMyContext().setDriveFiles(activity.files);
			BYMApplication.getMyContext().setDriveService(
					DriveActivity.service);
			Intent restoreView = new Intent(activity, RestoreView.class);
			restoreView.putExtra("drive_browse", true);
			activity.startActivity(restoreView);
		} else if (msg.getData().containsKey("error")) {
			activity.dismissDialog(1);
		}
	}

}
