/*
 * Upload button handler: when online it starts a DriveUploadTask for the backup folder, otherwise
 * it shows a no-network error.
 */
package com.ellevel.cloud.drive;

import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.ellevel.R;
import com.ellevel.receiver.NetworkReceiver;

import unnamed.BackupFileUtils;

class BackupClickListener implements View.OnClickListener {

	final DriveActivity activity;
	
	BackupClickListener(DriveActivity a) {
		activity = a;
	}
	
	@Override
	public void onClick(View v) {
		if (NetworkReceiver.isOnline(activity) == true) {
			if (activity.uploadButton != null) {
				activity.uploadButton.setEnabled(false);
				// Disables the button for 3000 ms to absorb repeated taps. The Handler binds to
				// the UI thread's looper because onClick runs there, and DelayedEnableTask then
				// re-enables the button through EnableButtonTask even if starting the upload
				// throws.
				new Handler().postDelayed(new DelayedEnableTask(this), 3000);
			}
			BackupFileUtils.writeLog("drive upload start");
			
			try {
				new DriveUploadTask(activity, DriveActivity.driveService, activity, activity.backupDirId, activity.driveHelper).execute();
			} catch (Exception e) {
				BackupFileUtils.logException(e);
				Log.e("ElleVel", e.getMessage(), e);
			}
		} else {
			BackupFileUtils.showAlertDialog(activity, activity.getResources().getString(R.string.error), activity.getResources().getString(R.string.errorsNoNet));
		}
	}
}
