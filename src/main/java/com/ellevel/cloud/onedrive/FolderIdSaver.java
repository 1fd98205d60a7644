/*
 * Runnable that finds or creates a folder through its owner and, when the owner has preferences,
 * stores the returned id under onedrive_folder_id.
 */
package com.ellevel.cloud.onedrive;

import unnamed.BackupFileUtils;

class FolderIdSaver implements Runnable {
    final OneDriveUtils owner;

    FolderIdSaver(OneDriveUtils owner) {

        this.owner = owner;
    }

    @Override
    public void run() {
        String folderId = owner.findOrCreateFolder();
        if (owner.sharedPreferences != null) {
            BackupFileUtils.setStringPref(owner.sharedPreferences, "onedrive_folder_id", folderId);
        }
    }
}
