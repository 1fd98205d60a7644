/*
 * OK button of the root warning. It requests root, stores whether it was granted, and enables or
 * disables the bym_cp box to match.
 */
package com.ellevel.advanced;

import android.content.DialogInterface;

import com.ellevel.R;

import com.ellevel.utils.RootUtils;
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
		boolean isRoot = RootUtils.getRootAccess();
		if (!isRoot)
		{
			// Unchecking re-enters RootCheckListener with false, which stores root_access as false
			// first. The comparison below then sees false on both sides and shows no second
			// notice.
			listener.activity.root.setChecked(false);
		}
		if (isRoot != BackupFileUtils.isTruePref(listener.activity.sharedPreferences, "root_access"))
		{
			BackupFileUtils.showAlertDialog(listener.activity,
					listener.activity.getResources().getString(R.string.information),
					listener.activity.getResources().getString(R.string.restartNeeded));
		}
		BackupFileUtils.setBooleanPref(listener.activity.sharedPreferences, "root_access", isRoot);
		// bym_cp needs root commands, so it can only be used while root was granted.
		listener.activity.bymcp.setEnabled(isRoot);
	}
}
