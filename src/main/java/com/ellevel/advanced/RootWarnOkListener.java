package com.ellevel.advanced;

import android.content.DialogInterface;

import com.ellevel.R;

import unnamed.DeviceStateHelper;
import unnamed.BackupFileUtils;

class RootWarnOkListener implements DialogInterface.OnClickListener
{
	final RootCheckListener listener;

	RootWarnOkListener(RootCheckListener l)
	{
		listener = l;
	}

	public void onClick(DialogInterface dialog, int which)
	{
		// The saved value follows the root check, not the checkbox. A failed check unchecks the
		// box, and bymcpChk is enabled only when the check passes.
		boolean isRoot = DeviceStateHelper.checkRootAccess();
		if (!isRoot)
		{
			listener.activity.rootChk.setChecked(false);
		}
		if (isRoot != BackupFileUtils.isTruePref(listener.activity.prefs, "root_access"))
		{
			BackupFileUtils.showAlertDialog(listener.activity,
					listener.activity.getResources().getString(R.string.information),
					listener.activity.getResources().getString(R.string.restartNeeded));
		}
		BackupFileUtils.setBooleanPref(listener.activity.prefs, "root_access", isRoot);
		listener.activity.bymcpChk.setEnabled(isRoot);
	}
}
