package com.ellevel.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;

import com.ellevel.gui.BYMApplication;
import com.ellevel.jobs.BackupJob;
import com.ellevel.service.AutoBackupHelper;

import unnamed.BackupUtils;

public class RescheduleBackupReceiver extends BroadcastReceiver {

    public RescheduleBackupReceiver() {
    }

    private void runBackup(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        BackupUtils.releaseWakeLock(BYMApplication.getMyContext().getAutoBackupWakeLock() );
        BYMApplication.getMyContext().setAutoBackupWakeLock(BackupUtils.createWakeLock(pm, "ElleVel:AUTO-BACKUP"));

        Intent backupService = AutoBackupHelper.getBackupIntent(context);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                BackupUtils.logDebug("RescheduleBackupReceiver startForegroundService");
                AutoBackupHelper.bindAndStartForegroundBackupServiceOreo(context, backupService);
            }
            else {
                BackupUtils.logDebug("RescheduleBackupReceiver startService");
                context.startService(backupService);
            }
        } catch (Exception e) {
            BackupUtils.logError("RescheduleBackupReceiver autoBackup", e);
        } finally {
            BackupUtils.releaseWakeLock(BYMApplication.getMyContext().getAutoBackupWakeLock());
            BYMApplication.getMyContext().setAutoBackupWakeLock(null);
            BackupUtils.logDebug("RescheduleBackupReceiver finally");
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
            BackupUtils.logDebug("bck reschedule rcv");
            SharedPreferences prefs = BackupUtils.getPreferences(context);
            SharedPreferences backupPrefs = BackupUtils.getBackupPreferences(context);
            String performTimeStr = prefs.getString("perform_time_string", null);
            if (BackupUtils.isBackupDue(backupPrefs.getLong("backups_last_time_run", -1), backupPrefs.getLong("backups_future_time_run", -1),
                    BackupUtils.getPerformHour(prefs), BackupUtils.getPerformMinute(prefs), performTimeStr) &&
                !BackupUtils.isAutoBackupStale(BackupUtils.getBooleanPref(prefs, "AUTO_BACKUP_RUNNING", false), BackupUtils.getLongPref(prefs, "AUTO_BACKUP_STARTED_AT", -1))) {

                runBackup(context);

                // run reschedule
                SystemClock.sleep(10000);
                BackupJob.rescheduleIfNotRunning(context);
            }
    }
}
