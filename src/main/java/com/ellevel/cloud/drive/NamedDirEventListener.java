/*
 * Fire handler that carries one folder id and passes it to each DirectoryListener it is given,
 * after casting the listener; notifyDirSelected creates one for each selection.
 */
package com.ellevel.cloud.drive;

import com.ellevel.utils.ListenerList;

class NamedDirEventListener implements ListenerList.FireHandler {

	final FolderPicker picker;
	final String dirId;
	
	NamedDirEventListener(FolderPicker picker, String dirId) {
		this.picker = picker;
		this.dirId = dirId;
	}
	
	public void fireEvent(Object listener) {
		onDirEvent((DirectoryListener) listener);
	}

	public void onDirEvent(DirectoryListener foundListener) {
		foundListener.onDirectoryChosen(dirId);
	}

}
