package com.ellevel.advanced;

import android.content.DialogInterface;
import android.os.Build;

import com.ellevel.R;

import unnamed.SafFileUtils;
import unnamed.BackupFileUtils;

class SelectDirectoryListener implements DialogInterface.OnClickListener
{
	final DirectoryChooser chooser;

	SelectDirectoryListener(DirectoryChooser d)
	{
		chooser = d;
	}

	public void onClick(DialogInterface dialog, int which)
	{
		// From API 21 a directory on a removable volume is refused with an error.
		if (Build.VERSION.SDK_INT >= 21 && SafFileUtils.isOnRemovableVolume(chooser.currentDir.getPath(), chooser.activity))
		{
			BackupFileUtils.showAlertDialog(chooser.activity, chooser.activity.getString(R.string.error),
					chooser.activity.getString(R.string.cantChooseDirectoryOnSdLollipop));
		}
		else
		{
			// Listeners are notified only when the directory is writable.
			if (BackupFileUtils.canWriteInDirectory(chooser.currentDir.getPath()))
			{
				chooser.notifyDirectorySelected(chooser.currentDir);
			}
			else
			{
				BackupFileUtils.showAlertDialog(chooser.activity, chooser.activity.getString(R.string.error),
						chooser.activity.getString(R.string.cantWriteInDirectory));
			}
		}
	}
}
