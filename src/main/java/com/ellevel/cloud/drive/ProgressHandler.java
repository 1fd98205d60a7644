/*
 * Handler that acts on progress messages by the key in their data. "total" shows dialog 1 unless
 * listDialog is already visible. "max" dismisses it and starts a DriveDownloadTask with the
 * activity's files, apps and appsData. "error" only dismisses it.
 */
package com.ellevel.cloud.drive;

import android.os.Handler;
import android.os.Message;

class ProgressHandler extends Handler{
	
	final DriveActivity activity;
	
	ProgressHandler(DriveActivity activity){
		this.activity = activity;
	}
	
	public void handleMessage(Message msg) {
		// The keys are checked in this order, so a bundle that carries both total and max only
		// shows the dialog.
		if (msg.getData().containsKey("total")){
			if (activity.listDialog == null || !activity.listDialog.isShowing()) {	//only show if not already shown
				activity.showDialog(1);
			}
		} else if (msg.getData().containsKey("max")){
    		activity.dismissDialog(1);
    		DriveDownloadTask task = new DriveDownloadTask(activity, DriveActivity.service, this.activity,
    				activity.files, activity.apps, activity.appsData, null);
    		task.execute();
		} else if (msg.getData().containsKey("error")){
    		activity.dismissDialog(1);
		}
	}
	
}
