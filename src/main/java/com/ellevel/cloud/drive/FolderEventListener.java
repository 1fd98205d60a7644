/*
 * Fire handler for the picker's FolderListener list. It casts each object passed to fireEvent and
 * hands it to onFolderEvent, whose body is empty.
 */
package com.ellevel.cloud.drive;

import com.ellevel.utils.ListenerList;

class FolderEventListener implements ListenerList.FireHandler {

	final FolderPicker picker;
	
	FolderEventListener(FolderPicker picker) {
		this.picker = picker;
	}
	
	public void fireEvent(Object listener) {
		onFolderEvent((FolderListener) listener);
	}

	public void onFolderEvent(FolderListener foundListener) {
	}

}
