/*
 * Handles the restore button: offline, it shows the no-network error; online with low free space,
 * it asks first through RestoreConfirmListener and RestoreCancelListener; otherwise it disables
 * the download button for three seconds and starts OneDriveListTask, which then starts the
 * download.
 */
package com.ellevel.cloud.onedrive;

import android.app.AlertDialog;
import android.os.Handler;
import android.view.View;

import com.ellevel.R;
import com.ellevel.gui.Constans;
import com.ellevel.receiver.NetworkReceiver;

import unnamed.BackupFileUtils;

class RestoreClickListener implements View.OnClickListener {

	final OneDriveActivity activity;

	RestoreClickListener(OneDriveActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {

		if (NetworkReceiver.isOnline(activity)) {

			//confirm restore
			long availSpace = BackupFileUtils.getAvailableSpace(activity);

			// Below LOW_SPACE_SIZE_WARNING (5 MB), the user must confirm before listing starts.
			if (availSpace < Constans.LOW_SPACE_SIZE_WARNING){
				// 5mb free space warning

				AlertDialog.Builder alert = new AlertDialog.Builder(activity);
				alert.setTitle(activity.getResources().getString(R.string.warning));
				alert.setMessage(activity.getResources().getString(R.string.warnFreeSpace));
				// The confirm path starts listing without disabling the download button.
				alert.setPositiveButton(activity.getResources().getString(R.string.continueAnyway), new RestoreConfirmListener(this));
				alert.setNegativeButton(activity.getResources().getString(R.string.cancel), new RestoreCancelListener(this));

				alert.create().show();
			} else {
				if (activity.download != null) {
					// Disabling the button blocks a second tap from starting another listing for
					// 3000 ms.
					activity.download.setEnabled(false);

					// re-enable after 3 seconds
					final Runnable r = new RestoreButtonDelay(this);

					Handler h = new Handler();
					// The Handler uses this thread's looper, so the delay needs no extra thread;
					// RestoreButtonDelay then posts the enabling through runOnUiThread.
					h.postDelayed(r, 3000);
				}

				(new OneDriveListTask(activity, activity.oneDriveUtils)).execute();
			}
		}
		else{
			BackupFileUtils.showAlertDialog(activity, activity.getResources().getString(R.string.error), activity.getResources().getString(R.string.errorsNoNet));
		}

	}
}
