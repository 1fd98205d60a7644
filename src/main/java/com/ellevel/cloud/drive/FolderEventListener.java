package com.ellevel.cloud.drive;

import unnamed.ListenerEvent;

/**
 * Casts each registered listener to FolderListener and hands it to onFolderEvent.
 */
class FolderEventListener implements ListenerEvent {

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
