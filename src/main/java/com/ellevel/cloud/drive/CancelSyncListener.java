/*
 * Negative-button handler for the low-space browse warning; its empty body leaves the listing
 * unstarted.
 */
package com.ellevel.cloud.drive;

import android.content.DialogInterface;

class CancelSyncListener implements DialogInterface.OnClickListener {


	final SyncSpaceCheckListener dialogTask;
	
	CancelSyncListener(SyncSpaceCheckListener b) {
		dialogTask = b;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
	}
}
