/*
 * List-item handler for the folder dialog. It maps the tapped position to a title in dirNames,
 * maps that title to its Drive id, and notifies the directory listeners.
 */
package com.ellevel.cloud.drive;

import android.content.DialogInterface;

class FolderItemClickListener implements DialogInterface.OnClickListener {

	final FolderPicker picker;
	
	FolderItemClickListener(FolderPicker picker) {
		this.picker = picker;
	}
	
	public void onClick(DialogInterface dialog, int which) {
        // which indexes dirNames, the same sorted array passed to setItems, so the positions line
        // up.
        String selectedName = picker.dirNames[which];
        picker.notifyDirSelected(picker.folderIds.get(selectedName));
	}

}
