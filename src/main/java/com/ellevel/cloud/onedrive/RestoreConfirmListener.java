/*
 * Positive button of the restore low-space warning: it starts OneDriveListTask with the activity's
 * client, as RestoreClickListener does when there is enough space, but leaves the download button
 * enabled.
 */
package com.ellevel.cloud.onedrive;

import android.content.DialogInterface;

class RestoreConfirmListener implements DialogInterface.OnClickListener {

	final RestoreClickListener restoreClick;

	RestoreConfirmListener(RestoreClickListener restoreClick) {
		this.restoreClick = restoreClick;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		(new OneDriveListTask(restoreClick.activity, restoreClick.activity.oneDriveUtils)).execute();
	}
}
