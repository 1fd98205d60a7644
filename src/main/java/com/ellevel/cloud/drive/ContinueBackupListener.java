/*
 * Positive-button handler for the low-space warning: reaches the activity through the
 * BackupSpaceCheckListener it holds and starts the download despite low space.
 */
package com.ellevel.cloud.drive;

import android.content.DialogInterface;

class ContinueBackupListener implements DialogInterface.OnClickListener {

	final BackupSpaceCheckListener dialogTask;
	
	ContinueBackupListener(BackupSpaceCheckListener b) {
		dialogTask = b;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialogTask.activity.download();
	}
}
