/*
 * Callback interface that takes a folder id; listeners are registered through
 * FolderPicker.addFolderListener.
 */
package com.ellevel.cloud.drive;

public interface FolderListener {
	public void onFolderChosen(String dirId);
}
