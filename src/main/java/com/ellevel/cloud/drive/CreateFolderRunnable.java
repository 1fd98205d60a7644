/*
 * Background work that creates a Drive folder named from the picker's text field, inside the
 * folder whose id is looked up from the picker's dirName. It then reports the new id to the
 * picker's directory listeners. When the activity's waitHandler is set, it sends a "total" message
 * before the call and a "max" message after it.
 */
package com.ellevel.cloud.drive;

import android.os.Handler;

import unnamed.BackupFileUtils;

class CreateFolderRunnable implements Runnable {

	final CreateFolderConfirmListener confirmListener;
	
	CreateFolderRunnable(CreateFolderConfirmListener confirmListener) {
		this.confirmListener = confirmListener;
	}
	
	public void run() {
		// The activity is cast to DriveActivity, so an activity of any other type throws
		// ClassCastException here.
		if (confirmListener.picker.activity != null) {
			Handler progressHandler = ((DriveActivity)confirmListener.picker.activity).waitHandler;
			if (progressHandler != null) {
				BackupFileUtils.sendIntProgress(progressHandler, "total", 1);
			}
			// The parent id is null when dirName is not one of the titles in folderIds.
			String newFolderId = ((DriveActivity)confirmListener.picker.activity).createFolder(confirmListener.picker.nameInput.getText().toString(), confirmListener.picker.folderIds.get(confirmListener.picker.dirName));
			if (progressHandler != null) {
				BackupFileUtils.sendIntProgress(progressHandler, "max", 0);
			}
			// This runs on the worker thread, so listeners such as DirectorySavingListener are
			// called off the UI thread.
			confirmListener.picker.notifyDirSelected(newFolderId);
		}
	}

}
