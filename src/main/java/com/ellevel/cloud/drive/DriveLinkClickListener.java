/*
 * Auth button handler that toggles the Drive link. With both a folder id and an account name it
 * unlinks: it clears the saved account, folder id and auto-upload, disables the backup controls
 * and relabels the button. Otherwise, when online, it picks an account and calls startBackupThread
 * with the backup folder title.
 */
package com.ellevel.cloud.drive;

import android.view.View;

import com.ellevel.R;
import com.ellevel.receiver.NetworkReceiver;

import org.apache.commons.lang.StringUtils;

import unnamed.BackupFileUtils;

class DriveLinkClickListener implements View.OnClickListener {

	final DriveActivity activity;
	
	DriveLinkClickListener(DriveActivity a) {
		activity = a;
	}
	
	@Override
	public void onClick(View v) {
		if (StringUtils.isEmpty(activity.backupDirId) == false && StringUtils.isEmpty(activity.accountName) == false) {
			BackupFileUtils.setDriveAccount(activity.prefs, "");
			BackupFileUtils.setDriveFolderId(activity.prefs, "");
			BackupFileUtils.setDriveAutoUpload(activity.prefs, false);
			
			activity.uploadButton.setEnabled(false);
			activity.downloadButton.setEnabled(false);
			activity.browseButton.setEnabled(false);
			activity.autoUploadCheckBox.setEnabled(false);
			activity.dirChooseButton.setEnabled(false);
			activity.authButton.setText(activity.getResources().getString(R.string.driveLink));
		} else {
			if (NetworkReceiver.isOnline(activity) == true) {
				if (StringUtils.isEmpty(activity.credential.getSelectedAccountName())) {
					String[] names = BackupFileUtils.getGoogleAccountNames(activity);
					if (names != null) {
						// A single account is chosen without asking: it is saved and set on the
						// credential, and the Drive service and storage helper are rebuilt for it.
						// More than one opens the picker, none shows a toast, and a null array
						// does nothing.
						if (names.length == 1) {
							if (StringUtils.isNotEmpty(names[0])) {
								BackupFileUtils.setDriveAccount(activity.prefs, names[0]);
								activity.credential.setSelectedAccountName(names[0]);
								
								DriveActivity.driveService = activity.getDriveService(activity.credential);
    							activity.driveHelper = new GoogleDriveStorage(activity);				
							} else {
								BackupFileUtils.showAlertDialog(activity, activity.getResources().getString(R.string.error), 
										activity.getResources().getString(R.string.driveNoAccountName));
							}
							// Checked after the branch, so an empty single account name shows the
							// error and skips startBackupThread.
							if (StringUtils.isNotEmpty(activity.credential.getSelectedAccountName())) {
								activity.startBackupThread("Backup Your Mobile");
							}
						} else if (names.length > 1) {
							activity.driveHelper.showAccountPicker();
						} else {
							activity.showToast(activity.getResources().getString(R.string.driveNoAccount));
						}
					}
				} else {
					// An account is already selected, so only a missing folder id starts the
					// thread; with one present the tap does nothing.
					if (StringUtils.isEmpty(activity.backupDirId) == true) {
						DriveActivity.driveService = activity.getDriveService(activity.credential);
    					activity.startBackupThread("Backup Your Mobile");		
						activity.driveHelper = new GoogleDriveStorage(activity);
					}
				}
			} else {
				BackupFileUtils.showAlertDialog(activity, activity.getResources().getString(R.string.error), activity.getResources().getString(R.string.errorsNoNet));
			}
		}
	}
}
