/*
 * Handles the bym_cp checkbox. When it is checked, the install path of the content provider
 * package is classified with AppUtils.getAppType and one of three branches runs. A system app only
 * stores the pref and asks for an app restart. A user app is moved into /system/app as root, the
 * pref is stored and a device restart is asked for. Any other result unchecks the box and offers
 * an install dialog. When it is unchecked, a restart notice appears only if the stored pref was
 * true, and then the pref is saved.
 */
package com.ellevel.advanced;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.widget.CompoundButton;

import com.ellevel.R;

import unnamed.AppUtils;
import com.ellevel.utils.RootUtils;
import unnamed.BackupFileUtils;

class BymcpCheckListener implements CompoundButton.OnCheckedChangeListener
{
	final AdvancedPrefsActivity activity;

	BymcpCheckListener(AdvancedPrefsActivity a)
	{
		activity = a;
	}

	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		if (isChecked)
		{
			RootUtils.openRootAccess();
			String path = AppUtils.getApkPathForPackage(activity, "com.ellevel.contentprovider");
			String state = AppUtils.getAppType(path);
			// The match is on a substring of the type string, so any value containing "System"
			// takes this branch.
			if (state.contains("System"))
			{
				BackupFileUtils.setBooleanPref(activity.sharedPreferences, "bym_cp", true);
				BackupFileUtils.showAlertDialog(activity,
						activity.getResources().getString(R.string.information),
						activity.getResources().getString(R.string.restartNeeded));
			}
			else if (state.contains("User"))
			{
				// installed as a user app: move it to /system/app so it becomes a system app
				activity.bymcp.setChecked(true);
				// The box is already checked, so the setChecked(true) above does not re-enter
				// this listener, and bym_cp is set to true below.
				RootUtils.openRootAccess();
				RootUtils.runCmdAsRoot("mount -o rw,remount /system", true);
				SystemClock.sleep(200);
				// The wildcard matches every file in /data/app whose name starts with the package
				// name, so a suffixed install name is still moved.
				RootUtils.runCmdAsRoot("mv -f /data/app/com.ellevel.contentprovider* /system/app/", true);
				RootUtils.closeRootAccess();
				BackupFileUtils.setBooleanPref(activity.sharedPreferences, "bym_cp", true);
				BackupFileUtils.showAlertDialog(activity,
						activity.getResources().getString(R.string.information),
						activity.getResources().getString(R.string.restartDeviceNeeded));
			}
			else
			{
				// Unchecking fires this listener again with false, so the else branch below runs
				// first. For example, a stored bym_cp of true shows restartNeeded and is then set
				// to false.
				activity.bymcp.setChecked(false);
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle(activity.getResources().getString(R.string.information));
				builder.setMessage(activity.getResources().getString(R.string.advancedBYMCPInstallInfo));
				builder.setPositiveButton(activity.getResources().getString(R.string.install), new BymcpInstallListener(this));
				builder.setNegativeButton(activity.getResources().getString(R.string.cancel), new BymcpCancelListener(
						BymcpCheckListener.this));
				AlertDialog alert = builder.create();
				alert.show();
			}
		}
		else
		{
			// isChecked is false here, so the notice appears only when bym_cp was stored as true.
			if (isChecked != BackupFileUtils.isTruePref(activity.sharedPreferences, "bym_cp"))
			{
				BackupFileUtils.showAlertDialog(activity,
						activity.getResources().getString(R.string.information),
						activity.getResources().getString(R.string.restartNeeded));
			}
			BackupFileUtils.setBooleanPref(activity.sharedPreferences, "bym_cp", isChecked);
		}
	}
}
