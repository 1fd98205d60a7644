/*
 * Negative button of the browse low-space dialog; its empty handler lets the dialog close and
 * browse never starts.
 */
package com.ellevel.cloud.dropbox;

import android.content.DialogInterface;

class CancelBrowseListener implements DialogInterface.OnClickListener {
	final BrowseClickListener parent;

	CancelBrowseListener(BrowseClickListener parent) {
		this.parent = parent;
	}

	public void onClick(DialogInterface dialog, int which) {
	}
}
