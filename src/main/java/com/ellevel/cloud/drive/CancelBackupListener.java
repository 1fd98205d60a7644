/*
 * Negative-button handler for the low-space download warning; its body is empty, so the dialog
 * closes and no download starts.
 */
package com.ellevel.cloud.drive;

import android.content.DialogInterface;

class CancelBackupListener implements DialogInterface.OnClickListener {


	final BackupSpaceCheckListener dialogTask;
	
	CancelBackupListener(BackupSpaceCheckListener b) {
		dialogTask = b;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
	}
}
