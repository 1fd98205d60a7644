/*
 * Browse button handler that gates browse on network and free space: offline shows an error, low
 * space asks for confirmation, otherwise browse starts at once.
 */
package com.ellevel.cloud.drive;

import android.app.AlertDialog;
import android.view.View;

import com.ellevel.R;
import com.ellevel.gui.Constans;
import com.ellevel.receiver.NetworkReceiver;

import unnamed.BackupFileUtils;

/**
 * Before calling browse, checks local free space and warns if it is low.
 */
class SyncSpaceCheckListener implements View.OnClickListener {

	final DriveActivity activity;
	
	SyncSpaceCheckListener(DriveActivity a) {
		activity = a;
	}
	
	@Override
	public void onClick(View v) {
		if (NetworkReceiver.isOnline(activity) == true) {
			// Space is read only once online is confirmed, so offline taps never query storage.
			long availableSpace = BackupFileUtils.getAvailableSpace(activity);
			// Below LOW_SPACE_SIZE_WARNING (5 MB), the user must confirm. At or above it, the
			// listing starts at once.
			if (availableSpace < Constans.LOW_SPACE_SIZE_WARNING) {
				// Continue calls browse through ContinueSyncListener; the Cancel listener is
				// empty, so the dialog closes and nothing is listed.
				AlertDialog.Builder alertbox = new AlertDialog.Builder(activity);
		        alertbox.setTitle(activity.getResources().getString(R.string.warning));
		        alertbox.setMessage(activity.getResources().getString(R.string.warnFreeSpace));
		        alertbox.setPositiveButton(activity.getResources().getString(R.string.continueAnyway), 
		        		                   new ContinueSyncListener(this));
		        
		        alertbox.setNegativeButton(activity.getResources().getString(R.string.cancel), 
		        		                   new CancelSyncListener(this));
		        alertbox.create().show();
			} else {
				activity.browse();
			}
		} else {
			BackupFileUtils.showAlertDialog(activity, activity.getResources().getString(R.string.error), activity.getResources().getString(R.string.errorsNoNet));
		}
	}
}
