/*
 * Stores a directory chosen in DirectoryChooser as the app directory preference, always ending
 * with a separator.
 */
package com.ellevel.advanced;

import java.io.File;

import unnamed.BackupFileUtils;

class SaveDirectoryListener implements OnDirectorySelectedListener
{
	final AdvancedPrefsActivity activity;

	SaveDirectoryListener(AdvancedPrefsActivity a)
	{
		activity = a;
	}

	public void onDirectorySelected(File directory)
	{
		String chosenPath = directory.toString();
		// For example, /sdcard/Backups becomes /sdcard/Backups/, and a path already ending in a
		// separator is kept as is.
		if (!chosenPath.endsWith(File.separator))
		{
			chosenPath += File.separator;
		}
		BackupFileUtils.setAppDirectoryPref(activity.sharedPreferences, chosenPath);
	}
}
