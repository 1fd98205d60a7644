package com.ellevel.advanced;

import android.widget.CompoundButton;

import com.ellevel.R;

import com.ellevel.dao.ContactsDAO;
import unnamed.ContactSourceFactory;
import unnamed.BackupFileUtils;

class UngroupedContactsCheckListener implements CompoundButton.OnCheckedChangeListener
{
	final AdvancedPrefsActivity activity;

	UngroupedContactsCheckListener(AdvancedPrefsActivity a)
	{
		activity = a;
	}

	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		// The pref is written first, so it stays saved even when setUngrupedVisible throws
		// SecurityException. In that case the error is logged and shown.
		BackupFileUtils.setBooleanPref(activity.sharedPreferences, "contacts_ungruped", isChecked);
		ContactsDAO cs = ContactSourceFactory.createForActivity(activity);
		try
		{
			cs.setUngrupedVisible(isChecked);
		}
		catch (SecurityException se)
		{
			BackupFileUtils.logException(se);
			BackupFileUtils.showAlertDialogTitleRes(activity, R.string.error, se.getLocalizedMessage());
		}
	}
}
