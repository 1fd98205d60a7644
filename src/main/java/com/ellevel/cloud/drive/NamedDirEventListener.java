package com.ellevel.cloud.drive;

import com.ellevel.utils.ListenerList;

/**
 * Passes the stored value, which FolderPicker supplies as a folder id, to each DirectoryListener.
 */
class NamedDirEventListener implements ListenerList.FireHandler {

	final FolderPicker picker;
	final String dirName;
	
	NamedDirEventListener(FolderPicker picker, String dirName) {
		this.picker = picker;
		this.dirName = dirName;
	}
	
	public void fireEvent(Object listener) {
		onDirEvent((DirectoryListener) listener);
	}

	public void onDirEvent(DirectoryListener foundListener) {
		foundListener.onDirectoryChosen(dirName);
	}

}
