/*
 * Click handler for choosing the backup folder. When the device is online, it creates a
 * FolderPicker at a null start path, enables the create option and registers a
 * DirectorySavingListener so the chosen id is stored. When offline, it shows an error alert
 * instead.
 */
package com.ellevel.cloud.drive;

import android.view.View;

import com.ellevel.R;
import com.ellevel.receiver.NetworkReceiver;

import unnamed.BackupFileUtils;

class DirChooseClickListener implements View.OnClickListener {
	
	final DriveActivity activity;
	
	DirChooseClickListener(DriveActivity activity){
		this.activity = activity;
	}
	
	public void onClick(View v) {
		if (NetworkReceiver.isOnline(this.activity)) {
            // The FolderPicker constructor already starts loading folders, and setFolders shows
            // the list when the fetch hands results back, so no show call is made here.
            FolderPicker picker = new FolderPicker(activity, activity.driveHelper, null);
            picker.addDirListener(new DirectorySavingListener(this));
            // The flag is read in buildFolderDialog, not in the constructor, so setting it after
            // construction still works if the dialog is built later.
            picker.setShowCreate(true);
		} else {
        	BackupFileUtils.showAlertDialog(activity,
    	    		activity.getResources().getString(R.string.error),
    	    			activity.getResources().getString(R.string.errorsNoNet));
		}
    }
    
}
