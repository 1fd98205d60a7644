package com.ellevel.cloud.drive;

import android.content.DialogInterface;

/**
 * The user accepted the low-space warning, so the listing starts anyway.
 */
class ContinueSyncListener implements DialogInterface.OnClickListener {

	final SyncSpaceCheckListener dialogTask;
	
	ContinueSyncListener(SyncSpaceCheckListener b) {
		dialogTask = b;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialogTask.activity.browse();
	}
}
