/*
 * Dialog button handler that opens the create-folder dialog built by the picker when the picker's
 * create button is pressed.
 */
package com.ellevel.cloud.drive;

import android.content.DialogInterface;

class CreateFolderClickListener implements DialogInterface.OnClickListener {

	final FolderPicker picker;
	
	CreateFolderClickListener(FolderPicker picker) {
		this.picker = picker;
	}
	
	public void onClick(DialogInterface dialog, int which) {
		picker.buildCreateDialog().show();
	}

}
