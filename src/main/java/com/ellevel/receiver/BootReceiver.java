/*
 * On each broadcast, sets MainActivity.boot and, only if the perform_backups preference is true
 * (false when absent), passes the preferences and the alarm manager to
 * BackupFileUtils.scheduleBackupAlarm to schedule the backup alarm.
 */
package com.ellevel.receiver;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.ellevel.gui.MainActivity;
import com.ellevel.utils.Utils;

import unnamed.BackupFileUtils;

public class BootReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		MainActivity.boot = true;
		AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		SharedPreferences sharedPreferences = Utils.getDefaultSharedPreferences(context);
		boolean enableBackup = sharedPreferences.getBoolean("perform_backups", false);
		if(enableBackup)
			BackupFileUtils.scheduleBackupAlarm(context, sharedPreferences, alarmMgr, null, null, null);
	}
	
}
