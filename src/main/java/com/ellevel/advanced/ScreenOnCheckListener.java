/*
 * Saves the screen_on checkbox state straight into shared preferences each time it changes.
 */
package com.ellevel.advanced;

import android.widget.CompoundButton;

import unnamed.BackupFileUtils;

class ScreenOnCheckListener implements CompoundButton.OnCheckedChangeListener
{
	final AdvancedPrefsActivity activity;

	ScreenOnCheckListener(AdvancedPrefsActivity a)
	{
		activity = a;
	}

	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		BackupFileUtils.setBooleanPref(activity.sharedPreferences, "screen_on", isChecked);
	}
}
