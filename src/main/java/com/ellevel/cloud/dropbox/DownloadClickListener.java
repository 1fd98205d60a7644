/*
 * Handles the download button. Offline, it gives a no-network error. When free space is low, it
 * asks first, and continue starts the same task through ContinueDownloadListener. Otherwise it
 * disables the button for three seconds against repeated taps and starts a ListDirectory task in
 * the background.
 */
package com.ellevel.cloud.dropbox;

import android.app.AlertDialog;
import android.os.Handler;
import android.view.View;

import com.ellevel.R;
import com.ellevel.gui.Constans;
import com.ellevel.receiver.NetworkReceiver;

import unnamed.BackupFileUtils;

class DownloadClickListener implements View.OnClickListener {
	final DropboxActivity activity;

	DownloadClickListener(DropboxActivity activity) {
		this.activity = activity;
	}

	public void onClick(View v) {
		if (NetworkReceiver.isOnline(activity)) {
			// Below LOW_SPACE_SIZE_WARNING (5 MB), the user must confirm before anything
			// downloads.
			if (BackupFileUtils.getAvailableSpace(activity) < Constans.LOW_SPACE_SIZE_WARNING) {
				// The dialog path starts nothing itself; the button stays enabled and the task
				// only begins if the user picks continue.
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle(activity.getResources().getString(R.string.warning));
				builder.setMessage(activity.getResources().getString(R.string.warnFreeSpace));
				builder.setPositiveButton(activity.getResources().getString(R.string.continueAnyway),
						new ContinueDownloadListener(this));
				builder.setNegativeButton(activity.getResources().getString(R.string.cancel), new CancelDownloadListener(this));
				AlertDialog alert = builder.create();
				alert.show();
			} else {
				// If download is null the task still starts, just without the click lock.
				if (activity.download != null) {
					activity.download.setEnabled(false);
					// The Handler is bound to the calling thread's looper; DownloadDelayRunnable
					// then goes through runOnUiThread to re-enable the button.
					final Handler handler = new Handler();
					Runnable r = new DownloadDelayRunnable(this);
					// disable the button 3 seconds to avoid multiple clicks
					handler.postDelayed(r, 3000);
				}

				// Start lengthy operation in a background thread
				ListDirectory backupDownloadTask = new ListDirectory(activity, activity.mApi, activity.dropboxUtils);
				backupDownloadTask.execute();
			}
		} else {
            BackupFileUtils.showAlertDialog(activity,
                    activity.getResources().getString(R.string.error),
                    activity.getResources().getString(R.string.errorsNoNet));
		}
	}
}
