/*
 * OK button of the SD card warning. It sets kitkatSdcardInfo so the warning is not shown again,
 * then opens the directory change.
 */
package com.ellevel.advanced;

import android.content.DialogInterface;

import unnamed.BackupFileUtils;

class KitKatInfoOkListener implements DialogInterface.OnClickListener
{
	final ChooseDirClickListener listener;

	KitKatInfoOkListener(ChooseDirClickListener l)
	{
		listener = l;
	}

	public void onClick(DialogInterface dialog, int which)
	{
		BackupFileUtils.setBooleanPref(listener.activity.sharedPreferences, "kitkatSdcardInfo", true);
		listener.activity.changeDirectory();
	}
}
