/*
 * Acts on each message according to the key in its data bundle: total shows dialog 0 unless the
 * wait dialog is already showing; max closes it, stores the file list and client in the
 * application context, opens RestoreView in browse mode and starts a download of the listed
 * backups; error only closes the dialog.
 */
package com.ellevel.cloud.onedrive;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.ellevel.gui.BYMApplication;
import com.ellevel.gui.RestoreView;

class ProgressHandler extends Handler {

	final OneDriveActivity activity;

	ProgressHandler(OneDriveActivity activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg){

		// LoadFilesRunnable sends total before listing and max after sorting; a message with none
		// of the three keys is ignored.
		if (msg.getData().containsKey("total")) {
			if (activity.waitDialog == null
					|| !activity.waitDialog.isShowing()) {
				activity.showDialog(0);
			}
		} else if (msg.getData().containsKey("max")) {
			activity.dismissDialog(0);

			BYMApplication.getMyContext().setOnedriveFiles(activity.onedriveFiles);
			BYMApplication.getMyContext().setOnedriveUtils(activity.oneDriveUtils);

			Intent i = new Intent(activity, RestoreView.class);
			i.putExtra("onedrive_browse", true);
			activity.startActivity(i);

			OneDriveDownloadTask dt = new OneDriveDownloadTask(activity, activity.oneDriveUtils,
					activity.onedriveFiles, null, null, null);
			dt.execute();

		} else if (msg.getData().containsKey("error")) {
			activity.dismissDialog(0);
		}
	}
}
