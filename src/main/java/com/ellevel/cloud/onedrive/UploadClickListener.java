/*
 * Handles the upload button: offline, it shows the no-network error; online, it logs the start,
 * disables the upload button for three seconds and runs UploadBackups with the activity's client.
 */
package com.ellevel.cloud.onedrive;

import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.ellevel.R;
import com.ellevel.receiver.NetworkReceiver;

import unnamed.BackupFileUtils;

class UploadClickListener implements View.OnClickListener {

	final OneDriveActivity activity;

	UploadClickListener(OneDriveActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {

		// check for connectivity
		if (NetworkReceiver.isOnline(activity)) {

			BackupFileUtils.writeLog("onedrive upload start");

			if (activity.upload != null) {
				// Disabling the button blocks repeated taps from starting more uploads for 3000
				// ms.
				activity.upload.setEnabled(false);

				// re-enable after 3 seconds
				final Runnable r = new UploadButtonDelay(this);

				Handler h = new Handler();
				h.postDelayed(r, 3000);
			}

			// A failure to start the upload is logged to both the app log and logcat, and the
			// button still re-enables after the delay.
			try {
				(new UploadBackups(activity, activity.oneDriveUtils)).execute();
			} catch (Exception e) {
				BackupFileUtils.logException(e);
				Log.e("ElleVel", e.getMessage(), e);
			}
		}
		else{
			BackupFileUtils.showAlertDialog(activity, activity.getResources().getString(R.string.error), activity.getResources().getString(R.string.errorsNoNet));
		}

	}
}
