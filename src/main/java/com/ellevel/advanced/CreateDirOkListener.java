/*
 * Handles OK in the create-directory dialog. It reads the name typed in the chooser's shared input
 * field, creates the folder under the current directory and reports the result with a toast. On
 * success the new folder goes straight to the directory-selected listeners.
 */
package com.ellevel.advanced;

import android.content.DialogInterface;
import android.os.Build;

import com.ellevel.R;

import java.io.File;

import org.apache.commons.lang.StringUtils;

import unnamed.SafFileUtils;
import unnamed.BackupFileUtils;

class CreateDirOkListener implements DialogInterface.OnClickListener
{
	final DirectoryChooser chooser;

	CreateDirOkListener(DirectoryChooser d)
	{
		chooser = d;
	}

	public void onClick(DialogInterface dialog, int which)
	{
		String dirName = chooser.dirNameInput.getText().toString();
		// An empty name does nothing; the dialog closes with no message.
		if (StringUtils.isNotEmpty(dirName))
		{
			// From API 21 a directory on a removable volume is refused with an error.
			if (Build.VERSION.SDK_INT >= 21 && SafFileUtils.isOnRemovableVolume(chooser.currentDir.getPath(), chooser.activity))
			{
				BackupFileUtils.showAlertDialog(chooser.activity, chooser.activity.getString(R.string.error),
						chooser.activity.getString(R.string.cantChooseDirectoryOnSdLollipop));
			}
			else
			{
				// For example, currentDir /sdcard/Backups with the name new gives
				// /sdcard/Backups/new.
				String newDirPath = chooser.currentDir.getPath() + File.separator + dirName;
				if (BackupFileUtils.makeDirectories(newDirPath))
				{
					BackupFileUtils.showToast(chooser.activity.getResources().getString(R.string.dirCreateSuccess), true,
							chooser.activity);
					// The new folder becomes the selected directory right away; the chooser does
					// not browse into it.
					chooser.notifyDirectorySelected(new File(newDirPath));
				}
				else
				{
					BackupFileUtils.showToast(chooser.activity.getResources().getString(R.string.dirCreateFailure), true,
							chooser.activity);
				}
			}
		}
	}
}
