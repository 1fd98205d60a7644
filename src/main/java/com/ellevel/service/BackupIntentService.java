/*
 * Runs one backup per intent on the IntentService worker thread through AutoBackupHelper. It
 * reports RESULT_OK or RESULT_CANCELED to an optional ResultReceiver passed as the
 * BACKUP_JOB_RESULT_LISTENER extra. Below API 26 it holds a foreground notification with id 445321
 * while the work runs.
 */
package com.ellevel.service;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.ellevel.R;

import unnamed.BackupFileUtils;

public class BackupIntentService extends IntentService {
    private ResultReceiver jobResultReceiver;

    public BackupIntentService() {
        super("com.ellevel.BackupIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // la notification della backup job la costruisco qui. Ritorno il risultato della backup in base al tipo di chiamata
            startForeground(445321);
        }
        try {
            // Cleared for each intent so a listener from an earlier intent never receives this
            // intent's result.
            jobResultReceiver = null;
            if (intent.hasExtra("BACKUP_JOB_RESULT_LISTENER")) {
                jobResultReceiver = intent.getParcelableExtra("BACKUP_JOB_RESULT_LISTENER");
            }

            boolean success = new AutoBackupHelper().executeBackupInSameThread(this, intent);

            if (jobResultReceiver != null) {
                jobResultReceiver.send(success ? Activity.RESULT_OK : Activity.RESULT_CANCELED, new Bundle());
            }
        } finally {
            // Runs even when the backup throws, so the foreground state entered above is dropped
            // on that path too.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                stopForeground(true);
            }
        }
    }

    /**
     * Shows the ongoing auto-backup notification under the given id.
     */
    public void startForeground(int NOTIFY_ID) {
        BackupFileUtils.writeLog("BackupIntentService Starting foreground...");
        startForeground(NOTIFY_ID, BackupFileUtils.buildOngoingNotification(this, R.drawable.icon, getString(R.string.autoBackupForegroundNotificationText),
                null));
        BackupFileUtils.writeLog("BackupIntentService Starting foreground... done");
    }
}
