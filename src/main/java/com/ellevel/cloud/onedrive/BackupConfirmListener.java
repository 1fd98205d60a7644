/*
 * Positive button of the low-space warning; it calls the same browse() that BackupClickListener
 * calls when there is enough space.
 */
package com.ellevel.cloud.onedrive;

import android.content.DialogInterface;

/**
 * The user chose to browse despite low space.
 */
class BackupConfirmListener implements DialogInterface.OnClickListener {

	final BackupClickListener backupClick;

	BackupConfirmListener(BackupClickListener backupClick) {
		this.backupClick = backupClick;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		backupClick.activity.browse();
	}
}
