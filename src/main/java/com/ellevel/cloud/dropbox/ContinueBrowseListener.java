/*
 * Positive button of the browse low-space dialog: it reaches the activity through parent and calls
 * browse despite the warning.
 */
package com.ellevel.cloud.dropbox;

import android.content.DialogInterface;

class ContinueBrowseListener implements DialogInterface.OnClickListener {
	final BrowseClickListener parent;

	ContinueBrowseListener(BrowseClickListener parent) {
		this.parent = parent;
	}

	public void onClick(DialogInterface dialog, int which) {
		parent.activity.browse();
	}
}
