/*
 * When a broadcast arrives, the stored schedule says a backup is due and no auto-backup is flagged
 * in progress, it starts the backup service under a fresh wake lock. It then keeps the broadcast
 * alive with goAsync and, on a worker thread, asks BackupJob to reschedule before finishing. The
 * due check combines the last and future run times from the app preferences with the frequency,
 * time and perform-time string from the default preferences.
 */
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

import unnamed.BackupFileUtils;

public class RescheduleBackupReceiver extends BroadcastReceiver {

    public RescheduleBackupReceiver() {
    }

    /**
     * Any wake lock left in BYMApplication is released before a new one is stored, so only one is
     * held. The finally block releases it again and clears the field, so it covers only the
     * service start, whether that succeeded or threw.
     */
    private void runBackup(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        BackupFileUtils.releaseWakeLock(BYMApplication.getMyContext().getAutoBackupWakeLock() );
        BYMApplication.getMyContext().setAutoBackupWakeLock(BackupFileUtils.createWakeLock(pm, "ElleVel:AUTO-BACKUP"));

        Intent backupService = AutoBackupHelper.getBackupIntent(context);
        try {
            // From API 26 the service is started through AutoBackupHelper's
            // bind-then-start-foreground path; older versions use a plain startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                BackupFileUtils.writeLog("RescheduleBackupReceiver startForegroundService");
                AutoBackupHelper.bindAndStartForegroundBackupServiceOreo(context, backupService);
            }
            else {
                BackupFileUtils.writeLog("RescheduleBackupReceiver startService");
                context.startService(backupService);
            }
        } catch (Exception e) {
            BackupFileUtils.logMessageAndThrowable("RescheduleBackupReceiver autoBackup", e);
        } finally {
            BackupFileUtils.releaseWakeLock(BYMApplication.getMyContext().getAutoBackupWakeLock());
            BYMApplication.getMyContext().setAutoBackupWakeLock(null);
            BackupFileUtils.writeLog("RescheduleBackupReceiver finally");
        }
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
            BackupFileUtils.writeLog("bck reschedule rcv");
            SharedPreferences prefs = BackupFileUtils.getDefaultPreferences(context);
            SharedPreferences backupPrefs = BackupFileUtils.getAppPreferences(context);
            String performTimeStr = prefs.getString("perform_time_string", null);
            // Missing run times default to -1 and a missing running flag defaults to false before
            // they reach the checks.
            if (BackupFileUtils.isBackupDue(backupPrefs.getLong("backups_last_time_run", -1), backupPrefs.getLong("backups_future_time_run", -1),
                    BackupFileUtils.getBackupFrequency(prefs), BackupFileUtils.getBackupTime(prefs), performTimeStr) &&
                !BackupFileUtils.isAutoBackupInProgress(BackupFileUtils.getBooleanPref(backupPrefs, "AUTO_BACKUP_RUNNING", false), BackupFileUtils.getLongPref(backupPrefs, "AUTO_BACKUP_STARTED_AT", -1))) {

                runBackup(context);

                // run reschedule, ten seconds later and off the main thread, which the backup
                // service's start needs
                final PendingResult result = goAsync();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        SystemClock.sleep(10000);
                        BackupJob.rescheduleIfNotRunning(context);
                        // finish is called only after the reschedule returns, which lets the
                        // system end the pending broadcast.
                        result.finish();
                    }
                }).start();
            }
    }
}
