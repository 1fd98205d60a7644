/*
 * Negative button of the low-space warning; it does nothing because pressing the button already
 * closes the dialog.
 */
package com.ellevel.cloud.onedrive;

import android.content.DialogInterface;

class BackupCancelListener implements DialogInterface.OnClickListener{

	final BackupClickListener owner;

	BackupCancelListener(BackupClickListener owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// do nothing
		return;			
	}
}
