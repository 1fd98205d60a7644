/*
 * Handles the browse button. Offline, it shows a no-network error. Online, free space below
 * Constans.LOW_SPACE_SIZE_WARNING raises a continue-or-cancel dialog; otherwise it calls
 * activity.browse at once.
 */
package com.ellevel.cloud.dropbox;

import android.app.AlertDialog;
import android.view.View;

import com.ellevel.R;
import com.ellevel.gui.Constans;
import com.ellevel.receiver.NetworkReceiver;

import unnamed.BackupFileUtils;

/**
 * Lists Dropbox files, asking first when free space is low.
 */
class BrowseClickListener implements View.OnClickListener {
	final DropboxActivity activity;

	BrowseClickListener(DropboxActivity activity) {
		this.activity = activity;
	}

	public void onClick(View v) {
		if (NetworkReceiver.isOnline(activity)) {
			// The same threshold the download button uses.
			if (BackupFileUtils.getAvailableSpace(activity) < Constans.LOW_SPACE_SIZE_WARNING) {
				// Continue reaches browse through ContinueBrowseListener. Cancel has an empty
				// handler, so the dialog just closes.
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle(activity.getResources().getString(R.string.warning));
				builder.setMessage(activity.getResources().getString(R.string.warnFreeSpace));
				builder.setPositiveButton(activity.getResources().getString(R.string.continueAnyway), new ContinueBrowseListener(this));
				builder.setNegativeButton(activity.getResources().getString(R.string.cancel), new CancelBrowseListener(this));
				AlertDialog alert = builder.create();
				alert.show();
			} else {
				// With enough space, browse runs immediately, with none of the three-second button
				// lock that download and upload use.
				activity.browse();
			}
		} else {
            BackupFileUtils.showAlertDialog(activity,
                    activity.getResources().getString(R.string.error),
                    activity.getResources().getString(R.string.errorsNoNet));
		}
	}
}
