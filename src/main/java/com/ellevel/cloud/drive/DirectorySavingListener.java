/*
 * Stores a chosen folder id in the activity's backupDirId field and, through
 * BackupFileUtils.setDriveFolderId, in the activity's prefs.
 */
package com.ellevel.cloud.drive;

import unnamed.BackupFileUtils;

class DirectorySavingListener implements DirectoryListener {
	
	final DirChooseClickListener clickListener;
	
	DirectorySavingListener(DirChooseClickListener clickListener){
		this.clickListener = clickListener;
	}
	
	@Override
	public void onDirectoryChosen(String newDir) {
		this.clickListener.activity.backupDirId = newDir;
		BackupFileUtils.setDriveFolderId(this.clickListener.activity.prefs, newDir);
	}
	
}
