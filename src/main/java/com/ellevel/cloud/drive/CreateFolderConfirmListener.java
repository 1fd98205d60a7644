/*
 * Handler for the OK button in the folder-name dialog. It reads the picker's name field and starts
 * a background folder-creation thread only when the name is non-empty.
 */
package com.ellevel.cloud.drive;

import android.content.DialogInterface;

import org.apache.commons.lang.StringUtils;

class CreateFolderConfirmListener implements DialogInterface.OnClickListener {

	final FolderPicker picker;
	
	CreateFolderConfirmListener(FolderPicker picker) {
		this.picker = picker;
	}
	
	public void onClick(DialogInterface dialog, int which) {
		String folderName = picker.nameInput.getText().toString();
		// StringUtils.isNotEmpty rejects only null and zero-length text, so a name made only of
		// spaces still goes through.
		if (StringUtils.isNotEmpty(folderName)) {
	       	// The Drive call is network work, so it runs off the UI thread; the runnable reads the
	       	// name field again itself.
	       	Thread createFolder = new Thread(new CreateFolderRunnable(this));
	       	createFolder.start();
		}
	}

}
