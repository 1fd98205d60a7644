/*
 * Saves the state of the to_default_calendar checkbox straight into shared preferences each time
 * it changes.
 */
package com.ellevel.advanced;

import android.widget.CompoundButton;

import unnamed.BackupFileUtils;

class DefaultCalendarCheckListener implements CompoundButton.OnCheckedChangeListener
{
	final AdvancedPrefsActivity activity;

	DefaultCalendarCheckListener(AdvancedPrefsActivity a)
	{
		activity = a;
	}

	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		BackupFileUtils.setBooleanPref(activity.sharedPreferences, "to_default_calendar", isChecked);
	}
}
