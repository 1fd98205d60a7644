/*
 * Runs as a periodic scheduled job that decides whether an automatic backup is due and, if so,
 * starts the backup service. The job stays open until that service reports a result. Static
 * helpers schedule, cancel, check and reschedule the one job identified by JOB_ID, and scheduleJob
 * cancels any existing copy first. On each run, onStartJob loads the preferences into the perform*
 * flags and then calls checkShouldPerformBackup, which reads those flags, so loadPreferences must
 * run first. The result receiver ends the job and asks for a retry when the service reports
 * anything other than RESULT_OK.
 */
package com.ellevel.jobs;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;

import com.ellevel.service.AutoBackupHelper;

import java.util.List;

import unnamed.BackupFileUtils;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class BackupJob extends JobService {

    private static final String LOG_TAG = "BYM-BackupJob";
    /**
     * All static helpers match pending jobs against this id, so scheduling and cancelling only
     * ever touch this one job.
     */
    private static final int JOB_ID = 445321;
    private JobParameters jobParams;
    /**
     * Returned from onStartJob; true tells the scheduler that work continues until jobFinished is
     * called from the receiver.
     */
    private boolean shouldPerformBackup;

    private boolean performContacts;
    private boolean performCalendar;
    private boolean performCallLogs;
    private boolean performSmses;
    private boolean performSmsesSecondary;

    private boolean performWords;
    private boolean performSettings;
    private boolean performSecureSettings;
    private boolean performApns;
    private boolean performWifi;
    private boolean performAppsList;
    private boolean performAppsData;
    private boolean performReserved;
    private boolean performAppsListReserved;
    private Context appContext;

    /**
     * Stays -1 until loadPreferences reads it, then is passed to isBackupDue.
     */
    private int backupTime = -1;

    private boolean extraFlag = false;

    private SharedPreferences prefs;
    private SharedPreferences backupPrefs;
    private long lastTimeRun;

    private int backupFrequency;
    private String performTimeString;
    private long futureTimeRun;

    /**
     * These two gates are read only in loadPreferences; with extendedOptionsEnabled false,
     * performWifi and performAppsData keep their default false.
     */
    private boolean messagesEnabled = true;
    private boolean extendedOptionsEnabled = false;

    public static void cancelScheduledJob(Context context) {
        BackupFileUtils.writeLog("BackupJob canceled");
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Cancels only when a pending job carries JOB_ID, so calling this with nothing scheduled
        // just writes the log line.
        List<JobInfo> pendingJobs = jobScheduler.getAllPendingJobs();
        for(JobInfo jobInfo : pendingJobs) {
            if(jobInfo.getId() == JOB_ID) {
                jobScheduler.cancel(JOB_ID);
            }
        }
    }

    public static boolean isJobScheduled(Context context) {
        boolean result = false;
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        List<JobInfo> pendingJobs = jobScheduler.getAllPendingJobs();
        // Scans every pending job without breaking early; the result is true if any of them has
        // JOB_ID.
        for(JobInfo jobInfo : pendingJobs) {
            if(jobInfo.getId() == JOB_ID) {
                result = true;
            }
        }
        BackupFileUtils.writeLog("BackupJob checkIfJobIsScheduled: " + result);

        return result;
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
        this.jobParams = params;
        try {
            this.appContext = this;
            prefs = BackupFileUtils.getDefaultPreferences(appContext);
            backupPrefs = BackupFileUtils.getAppPreferences(appContext);

            loadPreferences();

            // checkShouldPerformBackup reads the flags set by loadPreferences just above, so these
            // two calls must stay in this order.
            shouldPerformBackup = checkShouldPerformBackup();
            if (shouldPerformBackup) {
                BackupFileUtils.writeLog("BackupJob onStartJob shouldPerformBackup: " + shouldPerformBackup);
                Intent backupIntent = AutoBackupHelper.getBackupIntent(this);
                // new Handler() binds to the looper of the thread running onStartJob, so
                // onReceiveResult is delivered on that thread.
                ResultReceiver resultReceiver = new ResultReceiver(new Handler()) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        super.onReceiveResult(resultCode, resultData);
                        if(resultCode == Activity.RESULT_OK) {
                            BackupFileUtils.writeLog("BackupJob onReceiveResult OK");
                            // Passing false ends the job without a retry; true on failure asks the
                            // scheduler to run it again under its backoff policy.
                            jobFinished(params, false);
                        } else {
                            BackupFileUtils.writeLog("BackupJob onReceiveResult NOT OK");
                            jobFinished(params, true);
                        }
                    }
                };
                // The job stays open until the backup service sends a result through this
                // receiver: BackupIntentService reads it as the job's listener, BackupService (API
                // 26+) hands the intent to AutoBackupHelper, which reads its own listener name.
                backupIntent.putExtra(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? "BACKUP_SERVICE_RESULT_LISTENER" : "BACKUP_JOB_RESULT_LISTENER", resultReceiver);
                // From API 26 the service is bound and started as a foreground service; older
                // versions use a plain startService.
                if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    AutoBackupHelper.bindAndStartForegroundBackupServiceOreo(this, backupIntent);
                } else {
                    startService(backupIntent);
                }
            }
        }
        catch (Exception e) {
            Log.e(getClass().getSimpleName(), e.getMessage(), e);
            BackupFileUtils.logMessageAndThrowable("BackupJob onStartJob", e);
            // A failure ends the job with a retry request, using the parameters saved at the top
            // of onStartJob.
            jobFinished(jobParams, true);
        }
        // Returning false tells the scheduler that no work is pending, so the job ends
        // immediately.
        return shouldPerformBackup;
    }

    private void loadPreferences() {
        // With no default preferences, every flag keeps its field default and no stored values are
        // read.
        if(prefs == null) {
            return;
        }

        backupFrequency = BackupFileUtils.getBackupFrequency(prefs);
        backupTime = BackupFileUtils.getBackupTime(prefs);

        lastTimeRun = backupPrefs.getLong("backups_last_time_run", -1);
        futureTimeRun = backupPrefs.getLong("backups_future_time_run", -1);

        // A stored last-run time is cleared from storage and replaced with -1, so isBackupDue
        // never receives a positive lastTimeRun.
        if(lastTimeRun > 0) {
            BackupFileUtils.clearLastTimeRun(backupPrefs);
            lastTimeRun = -1;
        }

        performContacts = prefs.getBoolean("perform_contacts", false);

        if(messagesEnabled) {
            performCallLogs = prefs.getBoolean("perform_calllogs", false);
            performSmses = prefs.getBoolean("perform_smses", false);
            // The secondary SMS flag always mirrors the primary one, and both are set only when
            // messagesEnabled is true.
            performSmsesSecondary = performSmses;
            performApns = prefs.getBoolean("perform_apns", false);
        }

        // The reserved flags are forced to false on each load, so they never make the
        // nothing-selected check pass.
        performReserved = false;
        performSettings = prefs.getBoolean("perform_settings", false);
        performWords = prefs.getBoolean("perform_words", false);
        performCalendar = prefs.getBoolean("perform_calendar", false);

        performSecureSettings = prefs.getBoolean("perform_secure_settings", false);

        performAppsListReserved = false;
        performAppsList = prefs.getBoolean("perform_apps_list", false);

        if(extendedOptionsEnabled) {
            performWifi = prefs.getBoolean("perform_wifi", false);
            performAppsData = prefs.getBoolean("perform_apps_data", false);
        }
    }

    public static void rescheduleIfNotRunning(Context context) {
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        List<JobInfo> pendingJobs = jobScheduler.getAllPendingJobs();
        boolean scheduleJob = true;
        for(JobInfo jobInfo : pendingJobs) {
            if(jobInfo.getId() == JOB_ID) {
                scheduleJob = false;
                BackupFileUtils.writeLog("BackupJob reschedule still running");
                break;
            }
        }
        if(scheduleJob) {
            BackupFileUtils.writeLog("BackupJob reschedule not running scheduling again");
            BackupJob.scheduleJob(context);
        }
    }

    public static void scheduleJob(Context context) {
        // The frequency is read before the cancel and only chooses the polling interval below.
        int backupFrequency = BackupFileUtils.getBackupFrequency(BackupFileUtils.getDefaultPreferences(context));
        cancelScheduledJob(context);

        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);

        ComponentName serviceComponent = new ComponentName(context, BackupJob.class);
        JobInfo.Builder builder = new JobInfo.Builder(JOB_ID, serviceComponent);
        // For example, a frequency of 3 gives 20 * 60 * 1000 = 1,200,000 ms, and 7 or more gives
        // 3,600,000 ms. The job only polls at this rate, while isBackupDue decides whether a
        // backup actually runs.
        final long interval = backupFrequency < 7 ? 20 * 60 * 1000 : 60 * 60 * 1000;
        builder.setPeriodic(interval);
        // Persisting keeps the job scheduled across device reboots.
        builder.setPersisted(true);
        // NETWORK_TYPE_NONE adds no network condition, so the job can run offline.
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE);
        // Logs the frequency setting, not the interval in milliseconds.
        BackupFileUtils.writeLog("BackupJob schedule interval: " + backupFrequency);
        jobScheduler.schedule(builder.build());
    }

    private boolean checkShouldPerformBackup() {
        boolean shouldPerformBackup = false;
        boolean performBackups = BackupFileUtils.getBooleanPref(prefs, "perform_backups", false);
        long backupStartedAt = -1;
        boolean autoBackupRunning;
        if(!performBackups) {
            //if backups are disabled in preferences not execute backup
            return shouldPerformBackup;
        }
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            // One-shot marker for API 24+: the first run after it is set resets it and skips that
            // backup.
            if(BackupFileUtils.getBooleanPref(prefs, "backup_scheduled_from_prefs", false)) {
                BackupFileUtils.setBooleanPref(prefs, "backup_scheduled_from_prefs", false);
                //if from preferences not execute backup
                return shouldPerformBackup;
            }
        }

        // When every content flag is false there is nothing to back up, whatever the schedule
        // says.
        if(!performContacts && !performCallLogs && !performSmses && !performSmsesSecondary &&
                !performReserved && !performSettings && !performWords && !performCalendar && !performApns &&
                !performWifi && !performSecureSettings && !performAppsListReserved && !performAppsList && !performAppsData) {
            //if nothing is selected no backup
            return shouldPerformBackup;
        }

        performTimeString = prefs.getString("perform_time_string", null);
        shouldPerformBackup = BackupFileUtils.isBackupDue(lastTimeRun, futureTimeRun, backupFrequency, backupTime, performTimeString);
        if(shouldPerformBackup) {
            // This local variable shadows the field and reads the app preferences, which hold the
            // running marker and start time, not the default preferences.
            SharedPreferences prefs = BackupFileUtils.getAppPreferences(this);
            autoBackupRunning = BackupFileUtils.getBooleanPref(prefs, "AUTO_BACKUP_RUNNING", false);
            backupStartedAt = BackupFileUtils.getLongPref(prefs, "AUTO_BACKUP_STARTED_AT", -1L);
            // Even a due backup is skipped while another automatic backup is judged to be in
            // progress from its running flag and start time.
            if(BackupFileUtils.isAutoBackupInProgress(autoBackupRunning, backupStartedAt)) {
                shouldPerformBackup = false;
            }
        }

        return shouldPerformBackup;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        BackupFileUtils.writeLog("BackupJob onStopJob");
        // Returning true asks the scheduler to reschedule the job that was stopped.
        return true;
    }

}
