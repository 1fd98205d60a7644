package com.ellevel.gui;

import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.ellevel.R;
import com.ellevel.utils.Utils;

import unnamed.BackupFileUtils;

/**
 * The settings screen (menu "Settings"): the scheduled backup (on/off, time, interval, day, what it
 * backs up, notification, Wi-Fi), encryption, previews and the remembered choices. The values live
 * in the default preferences, where BackupService, BootReceiver and the backup screens read them.
 * A change to the schedule arms the backup alarm again, or cancels it when scheduled backups are off.
 */
public class PrefsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}

	@Override
	protected void onResume() {
		super.onResume();
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onPause();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if ("perform_backups".equals(key) || "perform_time_string".equals(key)
				|| "backups_interval".equals(key) || "backups_day".equals(key)) {
			AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			if (sharedPreferences.getBoolean("perform_backups", false)) {
				BackupFileUtils.scheduleBackupAlarm(this, sharedPreferences, alarmManager, null, null, null);
			} else {
				Utils.cancelAlarm(this, alarmManager);
			}
		} else if ("only_wifi".equals(key)) {
			// The backup screens and services read this switch from the app's own preference file.
			Utils.setPreferenceBooleanValue(Utils.getSharedPreferences(this), "only_wifi",
					sharedPreferences.getBoolean("only_wifi", false));
		}
	}
}
