/*
 * Handles the backup button: offline, it shows the no-network error; online, it compares free
 * storage with Constans.LOW_SPACE_SIZE_WARNING and either calls activity.browse() at once or shows
 * a warning dialog wired to BackupConfirmListener and BackupCancelListener.
 */
package com.ellevel.cloud.onedrive;

import android.app.AlertDialog;
import android.view.View;

import com.ellevel.R;
import com.ellevel.gui.Constans;
import com.ellevel.receiver.NetworkReceiver;

import unnamed.BackupFileUtils;

/**
 * Browses the backups when online, asking first when free space is below 5,242,880 bytes.
 */
class BackupClickListener implements View.OnClickListener {

	final OneDriveActivity activity;

	BackupClickListener(OneDriveActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {

		if (NetworkReceiver.isOnline(activity)) {

			//confirm backup
			long availSpace = BackupFileUtils.getAvailableSpace(activity);

			// Only space strictly below the threshold triggers the warning; space equal to it goes
			// straight to browse().
			if (availSpace < Constans.LOW_SPACE_SIZE_WARNING){
				// 5mb free space warning

				AlertDialog.Builder alert = new AlertDialog.Builder(activity);
				alert.setTitle(activity.getResources().getString(R.string.warning));
				alert.setMessage(activity.getResources().getString(R.string.warnFreeSpace));
				// Continuing reaches browse() through BackupConfirmListener, which reads this
				// listener's activity field.
				alert.setPositiveButton(activity.getResources().getString(R.string.continueAnyway), new BackupConfirmListener(this));
				alert.setNegativeButton(activity.getResources().getString(R.string.cancel), new BackupCancelListener(this));

				alert.create().show();
			} 
			else{

				activity.browse();
			}
		}
		else{
			BackupFileUtils.showAlertDialog(activity, activity.getResources().getString(R.string.error), activity.getResources().getString(R.string.errorsNoNet));
		}
	}
}
