package com.ellevel.advanced;

import android.widget.CompoundButton;

import unnamed.ContactSourceFactory;
import unnamed.BackupFileUtils;

class ScreenOnCheckListener implements CompoundButton.OnCheckedChangeListener
{
	final AdvancedPrefsActivity activity;

	ScreenOnCheckListener(AdvancedPrefsActivity a)
	{
		activity = a;
	}

	/**
	 * Persists the screen_on checkbox on every change.
	 */
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		BackupFileUtils.setBooleanPref(activity.prefs, "screen_on", isChecked);
		ContactSourceFactory.createForActivity(activity).setUpdateExisting(isChecked);
	}
}
