/*
 * Negative button of the restore low-space warning; the press closes the dialog, and nothing is
 * listed or downloaded.
 */
package com.ellevel.cloud.onedrive;

import android.content.DialogInterface;

class RestoreCancelListener implements DialogInterface.OnClickListener{

	final RestoreClickListener owner;

	RestoreCancelListener(RestoreClickListener owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// do nothing
		return;			
	}
}
