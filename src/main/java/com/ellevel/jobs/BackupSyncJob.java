/*
 * Uploads local backup files that are missing from each enabled cloud store (Drive, Dropbox,
 * Yandex, OneDrive) as a periodic background job. scheduleSyncJob registers the job, and
 * onStartJob reads the provider switches from preferences, builds the clients and starts a
 * SyncRunnable on a new thread. runSync counts attempts, lists the local backups, compares them by
 * exact file name with each provider's listing and uploads the ones it lacks. The outcome is kept
 * in two preferences: the sync-needed flag and backup_sync_attempts. OneDrive answers through a
 * login callback, so its result is stored later from its own thread rather than at the end of
 * runSync.
 */
package com.ellevel.jobs;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.ellevel.cloud.drive.DriveUtils;
import com.ellevel.cloud.dropbox.DropboxUtils;
import com.ellevel.cloud.onedrive.OneDriveCallback;
import com.ellevel.cloud.onedrive.OneDriveUtils;
import com.ellevel.cloud.yandex.YandexClient;
import com.ellevel.gui.BYMApplication;
import com.ellevel.receiver.NetworkReceiver;
import com.dropbox.client2.DropboxAPI;
import com.google.api.services.drive.model.File;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

import unnamed.BackupCallback;
import unnamed.BackupException;
import unnamed.BackupFileUtils;

/**
 * JobScheduler and JobService need API 21, and the annotation marks the class for that level.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class BackupSyncJob extends JobService {

    private static final String TAG = "BYM-" + BackupSyncJob.class.getSimpleName();

    private DropboxUtils dropboxSync;
    private DriveUtils driveSync;
    private YandexClient yandexSync;
    private OneDriveUtils oneDriveSync;
    /**
     * Set at the start of each runSync from the storage directory, with a separator appended when
     * the path is not blank, so a file name can be appended directly.
     */
    private String backupFolder;
    /**
     * Provider switches are set in onStartJob, and runSync only uses the client of a provider
     * whose switch is true.
     */
    private boolean driveEnabled = false;
    private boolean dropboxEnabled = false;
    private boolean oneDriveEnabled = false;
    private boolean yandexEnabled = false;
    private boolean onlyWifi = false;
    /**
     * Shared between runSync and the OneDrive upload thread; it starts as true so a job without
     * OneDrive counts as synced.
     */
    private boolean oneDriveSynced = true;
    /**
     * Keeps a reference to the callback that runSync hands to OneDriveUtils.
     */
    private BackupCallback<Void> oneDriveCallback;

    private SharedPreferences prefs;
    /**
     * Kept from onStartJob because runSync must pass the same parameters to jobFinished.
     */
    private JobParameters jobParams;

    /**
     * Loaded from backup_sync_attempts in onStartJob and raised by one on each runSync call.
     */
    private int syncAttempts;

    /**
     * Cancels the pending job whose id matches the one scheduleSyncJob uses; if no such job is
     * pending, nothing is canceled, but the log line is still written.
     */
    public static void cancelJob(Context context) {
        BackupFileUtils.writeLog("BackupSyncJob canceled");
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(JOB_SCHEDULER_SERVICE);
        for (JobInfo job : jobScheduler.getAllPendingJobs()) {
            if (job.getId() == 445322) {
                jobScheduler.cancel(445322);
            }
        }
    }

    /**
     * Exact, case-sensitive match against the Drive title, scanning the whole list.
     */
    private boolean containsDriveFile(String filename, List<File> driveFiles) {
        for (File driveFile : driveFiles) {
            if (filename.equals(driveFile.getTitle())) {
                return true;
            }
        }
        return false;
    }

    private boolean containsDropboxFile(String filename, List<DropboxAPI.Entry> driveFiles) {
        for (DropboxAPI.Entry driveFile : driveFiles) {
            if (filename.equals(driveFile.fileName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps the order of localFiles and skips null or empty names; for example, local [a, b, ""]
     * with Drive holding b gives [a]. A name listed twice locally is returned twice.
     */
    private List<String> filterMissingDriveFiles(List<File> existingDriveFiles, List<String> localFiles) {
        List<String> missingFiles = new ArrayList<>();
        for (String file : localFiles) {
            if(StringUtils.isNotEmpty(file)) {
                if (!containsDriveFile(file, existingDriveFiles)) {
                    missingFiles.add(file);
                }
            }
        }
        return missingFiles;
    }

    /**
     * Same filter as for Drive, but it matches on the Dropbox entry's file name.
     */
    private List<String> filterMissingDropboxFiles(List<DropboxAPI.Entry> existingDropboxFiles, List<String> localFiles) {
        List<String> missingFiles = new ArrayList<>();
        BackupFileUtils.writeLog("filesToSyncDropbox");
        for (String file : localFiles) {
            if(StringUtils.isNotEmpty(file)) {
                if (!containsDropboxFile(file, existingDropboxFiles)) {
                    missingFiles.add(file);
                }
            }
        }
        return missingFiles;
    }

    /**
     * Returns the suffix from the first "backup_", so "/x/backup_1.zip" gives "backup_1.zip";
     * without that marker indexOf is -1 and substring throws StringIndexOutOfBoundsException.
     */
    private String extractBackupName(String s) {
        return s.substring(s.indexOf("backup_"));
    }

    /**
     * True if any element contains stringToFind; an empty stringToFind matches every element, so
     * any non-empty list returns true.
     */
    private boolean listContainsSubstring(String stringToFind, List<String> listOfString) {

        for (String s : listOfString) {
            if (s.indexOf(stringToFind) >= 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * optString gives an empty string for an entry without a name, so such entries never match a
     * non-empty filename.
     */
    private boolean containsOneDriveFile(String filename, List<JSONObject> filesOnOneDrive) {
        for (JSONObject oneDriveFile : filesOnOneDrive) {
            if (filename.equals(oneDriveFile.optString("name"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the job under the same id that cancelJob looks for, and scheduling it replaces any
     * job already registered with that id.
     */
    public static void scheduleSyncJob(Context context) {

        SharedPreferences prefs = BackupFileUtils.getAppPreferences(context);
        boolean onlyWifi = BackupFileUtils.getBooleanPref(prefs, "only_wifi", false);
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(context.JOB_SCHEDULER_SERVICE);
        ComponentName serviceName = new ComponentName(context, BackupSyncJob.class);
        JobInfo.Builder builder = new JobInfo.Builder(445322, serviceName);

        boolean driveEnabled = BackupFileUtils.isDriveAutoUpload(prefs);
        boolean dropboxEnabled = BackupFileUtils.isDropboxAutoUpload(prefs);
        boolean oneDriveEnabled = BackupFileUtils.isOneDriveAutoUpload(prefs);
        boolean yandexEnabled = BackupFileUtils.isYandexEnabled(prefs) && BackupFileUtils.isYandexConfigured(context);

        // A network condition is set only when at least one provider is enabled; wifi-only then
        // swaps NETWORK_TYPE_ANY for UNMETERED.
        if (driveEnabled || dropboxEnabled || oneDriveEnabled || yandexEnabled) {
            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
            if (onlyWifi) {
                builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED);
            }
        }
        // 30 * 60 * 1000 = 1,800,000 ms, so the job runs at most once per 30-minute period.
        builder.setPeriodic(30 * 60 * 1000);
        builder.setPersisted(true);
        // setRequiresBatteryNotLow exists only from API 26, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setRequiresBatteryNotLow(true);
        }
        builder.setRequiresDeviceIdle(true);
        BackupFileUtils.writeLog("BackupSyncJob scheduled");
        jobScheduler.schedule(builder.build());
    }

    /**
     * Syncs each enabled provider in turn: Drive, then Dropbox, then Yandex, with OneDrive handed
     * to a callback. A failed step sets that provider's result to false, and the finally block
     * reports to the scheduler whether the run should be retried.
     */
    void runSync() {
        syncAttempts++;
        BackupFileUtils.writeLog("sync started attempt: " + syncAttempts);

        // With 2 stored attempts, the counter becomes 3 here, so the job gives up: it clears
        // sync-needed, resets the counter and finishes without a retry.
        if(syncAttempts > 2) {
            BackupFileUtils.setSyncNeeded(prefs, false, this);
            BackupFileUtils.setIntPref(prefs, "backup_sync_attempts", 0);
            BackupFileUtils.writeLog("too many sync attempts giving up");
            jobFinished(jobParams, false);
            return;
        }
        
        boolean driveResult = true;
        boolean dropboxResult = true;
        // OneDrive is done only once its login has answered and its thread has uploaded.
        oneDriveSynced = !oneDriveEnabled;
        boolean yandexResult = true;
        boolean oneDriveHandOff = false;
        backupFolder = BackupFileUtils.getStorageDirectory(this);
        if (StringUtils.isNotBlank(backupFolder)) {
            if (!backupFolder.endsWith(java.io.File.separator)) {
                backupFolder = backupFolder + java.io.File.separator;
            }
        }
        // Declared final because the OneDrive upload thread reads it after runSync has returned.
        final List<String> backupFiles = BackupFileUtils.listBackupFiles(this);

        try {
            if (driveEnabled) {
                BackupFileUtils.writeLog("sync drive");
                String folderId = BackupFileUtils.getDriveFolderId(prefs);
                List<File> driveFiles = driveSync.listFiles(folderId);
                // A null listing counts as a Drive failure, and no uploads are tried.
                if (driveFiles != null) {
                    List<String> missingFilesDrive = filterMissingDriveFiles(driveFiles, backupFiles);
                    // add missing files to Drive
                    for (String file : missingFilesDrive) {
                        boolean result = driveSync.saveBackupFileToDrive(backupFolder + file);
                        // One failed upload marks Drive as failed, but the loop still tries the
                        // remaining files.
                        if (!result) {
                            driveResult = false;
                        }
                    }
                } else {
                    driveResult = false;
                }

                // The app and app-data uploads run even when the listing or a file upload failed.
                driveSync.uploadSyncApps(this);
                driveSync.uploadSyncAppsData(this);
            }

            // dropbox sync
            if (dropboxEnabled) {
                BackupFileUtils.writeLog("sync dropbox");
                List<DropboxAPI.Entry> dropboxFilesList = dropboxSync.listFiles();
                if (dropboxFilesList != null) {
                    List<String> missingFilesDropbox = filterMissingDropboxFiles(dropboxFilesList, backupFiles);
                    // add missing files to Dropbox
                    for (String file : missingFilesDropbox) {
                        boolean result = dropboxSync.saveFileToDropbox(backupFolder + java.io.File.separator + file);
                        if (!result) {
                            dropboxResult = false;
                        }
                    }
                } else {
                    dropboxResult = false;
                }

                dropboxSync.uploadSyncApps(this);
                dropboxSync.uploadSyncAppsData(this);
            }

            // yandex sync
            if (yandexEnabled) {
                BackupFileUtils.writeLog("sync yandex");
                // Yandex compares and uploads inside its own client; only its boolean result is
                // used here.
                yandexResult = yandexSync.sync();
            }

            // onedrive sync
            if (oneDriveEnabled) {
                BackupFileUtils.writeLog("sync onedrive");
                BYMApplication byma = (BYMApplication) getApplication();
                SharedPreferences prefs = BackupFileUtils.getAppPreferences(this);
                String folderId = BackupFileUtils.getStringPref(prefs, "onedrive_folder_id");

                if(StringUtils.isNotEmpty(folderId)) {
                    // Captured now, because the upload thread finishes later and must store a
                    // result that covers all providers.
                    final boolean othersSynced = driveResult && dropboxResult && yandexResult;
                    OneDriveCallback<Void> cb = new OneDriveCallback<Void>(this) {
                        @Override
                        public void failure(BackupException error) {
                            // A login failure stores the attempt count but leaves the sync-needed
                            // flag unchanged.
                            BackupFileUtils.writeLog("sync onedrive login failure: " + error.getMessage());
                            BackupFileUtils.setIntPref(BackupSyncJob.this.prefs, "backup_sync_attempts", syncAttempts);
                        }
                        @Override
                        public void success(Void result) {
                            new Thread(new Runnable() {
                                public void run() {
                                    // Starts as true, and any failed listing or upload below sets
                                    // it to false.
                                    oneDriveSynced = true;
                                    List<JSONObject> filesOnOneDrive = oneDriveSync.listFiles(folderId);
                                    if (filesOnOneDrive != null) {

                                        for (String localFile : backupFiles) {
                                            if (!containsOneDriveFile(localFile, filesOnOneDrive)) {
                                                // upload file not found in this folder
                                                boolean res = oneDriveSync.saveFileToOneDrive(backupFolder + java.io.File.separator + localFile, false);
                                                if (!res) {
                                                    oneDriveSynced = false;
                                                }
                                            }
                                        }
                                    } else {
                                        oneDriveSynced = false;
                                    }
                                    oneDriveSync.uploadSyncApps(BackupSyncJob.this);
                                    oneDriveSync.uploadSyncAppsData(BackupSyncJob.this);

                                    // store the sync result
                                    if (!oneDriveSynced || !othersSynced) {
                                        BackupFileUtils.writeLog("sync onedriveResult: " + oneDriveSynced);
                                        BackupFileUtils.setIntPref(BackupSyncJob.this.prefs, "backup_sync_attempts", syncAttempts);
                                    } else {
                                        BackupFileUtils.setSyncNeeded(BackupSyncJob.this.prefs, false, BackupSyncJob.this);
                                        BackupFileUtils.setIntPref(BackupSyncJob.this.prefs, "backup_sync_attempts", 0);
                                    }

                                }
                            }).start();
                        }
                    };
                    oneDriveCallback = cb;
                    oneDriveSync = new OneDriveUtils(this, cb);
                    // Marks that OneDrive's result is left to the callback, so the finally block
                    // and the tail do not judge OneDrive.
                    oneDriveHandOff = true;
                }

            }
        } catch (OutOfMemoryError oome) {
            driveResult = false;
            dropboxResult = false;
            Log.e("ElleVel", oome.getMessage(), oome);
            BackupFileUtils.logMessageAndThrowable("ElleVel", oome);
        } catch (Exception e) {
            driveResult = false;
            dropboxResult = false;
            Log.e("ElleVel", e.getMessage(), e);
            BackupFileUtils.logMessageAndThrowable("ElleVel", e);
        } finally {
            // Asks for a retry when any part failed; after a hand-off, OneDrive counts as passing
            // here. For example, if only Drive's listing is null, driveResult is false and the
            // retry flag is true.
            jobFinished(jobParams, !(driveResult && dropboxResult && (oneDriveHandOff || oneDriveSynced) && yandexResult));
        }

        // store the sync result
        if (oneDriveHandOff) {
            return;
        }
        if (driveResult && dropboxResult && oneDriveSynced && yandexResult) {
            BackupFileUtils.setSyncNeeded(prefs, false, this);
            BackupFileUtils.setIntPref(prefs, "backup_sync_attempts", 0);
        } else {
            BackupFileUtils.writeLog("sync driveResult: " + driveResult + " dropboxResult: " + dropboxResult + " onedriveResult: " + oneDriveSynced + " yandexResult: " + yandexResult);
            BackupFileUtils.setSyncNeeded(prefs, true, this);
            BackupFileUtils.setIntPref(prefs, "backup_sync_attempts", syncAttempts);
        }

    }

    @Override
    public boolean onStartJob(JobParameters params) {
        jobParams = params;
        prefs = BackupFileUtils.getAppPreferences(this);
        final boolean syncNeeded = BackupFileUtils.isBackupSyncNeeded(prefs);
        BackupFileUtils.writeLog("BackupSyncJob syncNeeded: " + syncNeeded);

        if (syncNeeded) {

            syncAttempts = BackupFileUtils.getIntPref(prefs, "backup_sync_attempts", 0);
            BackupFileUtils.writeLog("BackupSyncJob syncAttempts: " + syncAttempts);

            driveEnabled = BackupFileUtils.isDriveAutoUpload(prefs);
            dropboxEnabled = BackupFileUtils.isDropboxAutoUpload(prefs);
            oneDriveEnabled = BackupFileUtils.isOneDriveAutoUpload(prefs);
            yandexEnabled = BackupFileUtils.isYandexEnabled(prefs) && BackupFileUtils.isYandexConfigured(this);
            dropboxSync = new DropboxUtils(this);
            driveSync = new DriveUtils(this);
            yandexSync = new YandexClient(this);
            onlyWifi = BackupFileUtils.getBooleanPref(prefs, "only_wifi", false);

            if (onlyWifi) {
                if (!NetworkReceiver.isOnlineWifiOnly(this)) {
                    return false;
                }
            }

            // The work goes to a separate thread, because JobService callbacks run on the main
            // thread; jobFinished ends the job later.
            new Thread(new SyncRunnable(this)).start();


        }
        // return true if we are going to handle asynch, or false if no actions are required
        return syncNeeded;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        BackupFileUtils.writeLog("BackupSynJob onStopJob");
        return false;
    }


}
