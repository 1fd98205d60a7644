/*
 * Handles the root_access checkbox. Checking it writes nothing here. If busybox is available, a
 * warning dialog opens, and RootWarnOkListener then requests root and stores the result.
 * Unchecking shows a restart notice if root was on, then stores false.
 */
package com.ellevel.advanced;

import android.app.AlertDialog;
import android.widget.CompoundButton;

import com.ellevel.R;

import unnamed.BackupFileUtils;

class RootCheckListener implements CompoundButton.OnCheckedChangeListener
{
	final AdvancedPrefsActivity activity;

	RootCheckListener(AdvancedPrefsActivity a)
	{
		activity = a;
	}

	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		if (isChecked)
		{
			// With no busybox, no dialog appears and root_access keeps its stored value while the
			// box shows checked.
			if (activity.isBusyboxAvailable())
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle(activity.getResources().getString(R.string.warning));
				builder.setMessage(activity.getResources().getString(R.string.advancedRootWarn));
				builder.setPositiveButton(activity.getResources().getString(android.R.string.ok),
						new RootWarnOkListener(this));
				builder.setNegativeButton(activity.getResources().getString(R.string.cancel),
						new RootWarnCancelListener(this));
				AlertDialog alert = builder.create();
				alert.show();
			}
		}
		else
		{
			// isChecked is false here, so the notice appears only when root_access was stored as
			// true.
			if (isChecked != BackupFileUtils.isTruePref(activity.sharedPreferences, "root_access"))
			{
				BackupFileUtils.showAlertDialog(activity, activity.getResources().getString(R.string.information),
						activity.getResources().getString(R.string.restartNeeded));
			}
			BackupFileUtils.setBooleanPref(activity.sharedPreferences, "root_access", isChecked);
		}
	}
}
