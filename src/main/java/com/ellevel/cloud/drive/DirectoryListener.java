/*
 * Callback that receives the Drive id of the folder the user picked or created.
 */
package com.ellevel.cloud.drive;

public interface DirectoryListener {
	public void onDirectoryChosen(String dirId);
}
