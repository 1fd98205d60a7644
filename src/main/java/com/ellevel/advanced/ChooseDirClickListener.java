/*
 * Opens the directory change. On API 19 and later, the first time it shows a warning about SD
 * cards. Its OK button sets kitkatSdcardInfo and opens the chooser, so later clicks open it
 * directly.
 */
package com.ellevel.advanced;

import android.app.AlertDialog;
import android.view.View;

import com.ellevel.R;

import unnamed.BackupFileUtils;

class ChooseDirClickListener implements View.OnClickListener
{
	final AdvancedPrefsActivity activity;

	ChooseDirClickListener(AdvancedPrefsActivity a)
	{
		activity = a;
	}

	public void onClick(View v)
	{
		// Once kitkatSdcardInfo is true, or below API 19, changeDirectory runs with no warning.
		if (android.os.Build.VERSION.SDK_INT >= 19 && !BackupFileUtils.isTruePref(activity.sharedPreferences, "kitkatSdcardInfo"))
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(activity.getResources().getString(R.string.warning));
			builder.setMessage(activity.getResources().getString(R.string.warnKitKatSDCardMsg));
			builder.setPositiveButton(activity.getResources().getString(android.R.string.ok), new KitKatInfoOkListener(this));
			AlertDialog alert = builder.create();
			alert.show();
		}
		else
		{
			activity.changeDirectory();
		}
	}
}
