/*
 * On each broadcast it sets MainActivity.boot and reads the auto-backup running flag and start
 * time from the app preferences, then logs them. If the flag was still set, it clears the backup
 * state. On API 24 and later it then scans the pending JobScheduler jobs for id 445321 and logs
 * whether one was found, with its description.
 */
package com.ellevel.receiver;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.ellevel.gui.MainActivity;

import java.util.Calendar;

import unnamed.BackupFileUtils;

public class HeartBeatReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        MainActivity.boot = true;

        SharedPreferences prefs = BackupFileUtils.getAppPreferences(context);
        boolean isAutoBackupRunning = BackupFileUtils.getBooleanPref(prefs, "AUTO_BACKUP_RUNNING", false);
        long autoBackupStartedAt = BackupFileUtils.getLongPref(prefs, "AUTO_BACKUP_STARTED_AT", -1);

        Calendar cal = Calendar.getInstance();

        // A start time that was never stored reads as -1. Only a positive value replaces the
        // current time, and the log line shows a date only in that case.
        if (autoBackupStartedAt > 0) {
            cal.setTimeInMillis(autoBackupStartedAt);
        }
        // get backup job info
        boolean jobUp = false;
        String jobInfoStr = "";
        String msg = "HeartBeatReceiver isAutoBackupRunning: " + isAutoBackupRunning + " autoBackupStartedAt: " + autoBackupStartedAt + " / " +
                (autoBackupStartedAt > 0 ? cal.getTime().toString() : "");
        Log.i(context.getClass().getSimpleName(), msg);
        BackupFileUtils.writeLog(msg);
        // The running flag is reset whenever this broadcast finds it set, whatever the start time
        // is.
        if(isAutoBackupRunning) {
            BackupFileUtils.resetBackupState(prefs);
        }
        // Pending jobs are queried only from API 24 on; on older versions jobUp stays false and
        // the description stays empty.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            for (JobInfo jobInfo : jobScheduler.getAllPendingJobs()) {
                if (jobInfo.getId() == 445321) {
                    jobUp = true;
                    jobInfoStr = jobInfo.toString();
                }
            }
        }
        msg = "HeartBeatReceiver job jobUp: " + jobUp + " jobInfoStr: " + jobInfoStr;
        Log.i(context.getClass().getSimpleName(), msg);
        BackupFileUtils.writeLog(msg);
    }
}
