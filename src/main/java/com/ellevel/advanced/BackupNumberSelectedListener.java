/*
 * Saves the backup-count choice from a spinner. The chosen entry's string from the backupNumber
 * array is stored under max_backups_number, not its index.
 */
package com.ellevel.advanced;

import android.view.View;
import android.widget.AdapterView;

import com.ellevel.R;

import unnamed.BackupFileUtils;

class BackupNumberSelectedListener implements AdapterView.OnItemSelectedListener
{
	final AdvancedPrefsActivity activity;

	BackupNumberSelectedListener(AdvancedPrefsActivity a)
	{
		activity = a;
	}

	public void onItemSelected(AdapterView<?> parent, View view, int position, long l)
	{
		// The index comes from the spinner's current selection, not from the position argument.
		// The spinner's entries must be in the same order as R.array.backupNumber, or the wrong
		// value is stored.
		int sel = parent.getSelectedItemPosition();
		String[] all = (activity.getResources().getStringArray(R.array.backupNumber));
		BackupFileUtils.setStringPref(activity.sharedPreferences, "max_backups_number", all[sel]);
	}

	public void onNothingSelected(AdapterView<?> arg0)
	{
		// do nothing on this stage
	}
}
