/*
 * Handles the upload button. Offline, it gives a no-network error. Online, it logs the start,
 * locks the upload button for three seconds against repeated taps and starts an UploadBackups
 * task, with no free-space check unlike download and browse.
 */
package com.ellevel.cloud.dropbox;

import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.ellevel.R;
import com.ellevel.receiver.NetworkReceiver;

import unnamed.BackupFileUtils;

class UploadClickListener implements View.OnClickListener {
	final DropboxActivity activity;

	UploadClickListener(DropboxActivity activity) {
		this.activity = activity;
	}

	public void onClick(View v) {
		if (NetworkReceiver.isOnline(activity)) {
			BackupFileUtils.writeLog("dropbox upload start");
			if (activity.upload != null) {
				activity.upload.setEnabled(false);
				final Handler handler = new Handler();
				final int timeout = 3 * 1000; // used to disable the button 3 seconds to avoid multiple dropbox upload task creation
				Runnable r = new UploadDelayRunnable(this);
				handler.postDelayed(r, timeout);
			}
			// Only failures while creating or starting the task are caught here, not errors in its
			// background work. The delayed runnable re-enables the button either way.
			try {
				UploadBackups uploadTask = new UploadBackups(activity, activity.mApi, activity.dropboxUtils);
				uploadTask.execute();
			} catch (Exception e) {
                BackupFileUtils.logException(e);
				Log.e("ElleVel", e.getMessage(), e);
			}
		} else {
            BackupFileUtils.showAlertDialog(activity,
                    activity.getResources().getString(R.string.error),
                    activity.getResources().getString(R.string.errorsNoNet));
		}
	}
}
