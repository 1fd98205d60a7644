/*
 * Stores the overwrite-on-restore checkbox state through BackupFileUtils.setRestoreOverwrite each
 * time it changes.
 */
package com.ellevel.advanced;

import android.widget.CompoundButton;

import unnamed.BackupFileUtils;

class OverwriteCheckedListener implements CompoundButton.OnCheckedChangeListener
{
	final AdvancedPrefsActivity activity;

	OverwriteCheckedListener(AdvancedPrefsActivity a)
	{
		activity = a;
	}

	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		BackupFileUtils.setRestoreOverwrite(activity.sharedPreferences, isChecked);
	}
}
