/*
 * Positive button of the download low-space dialog: it starts a ListDirectory task with the
 * activity's client and dropboxUtils, just as the enough-space path does.
 */
package com.ellevel.cloud.dropbox;

import android.content.DialogInterface;

class ContinueDownloadListener implements DialogInterface.OnClickListener {
	final DownloadClickListener parent;

	ContinueDownloadListener(DownloadClickListener parent) {
		this.parent = parent;
	}

	public void onClick(DialogInterface dialog, int which) {
		// Start lengthy operation in a background thread
		ListDirectory backupDownloadTask = new ListDirectory(parent.activity, parent.activity.mApi, parent.activity.dropboxUtils);
		backupDownloadTask.execute();
	}
}
