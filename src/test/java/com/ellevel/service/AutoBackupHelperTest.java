/*
 * Exercises the backup engine through four entry points: BackupIntentService for a manual backup,
 * BackupJob for a scheduled run that is due, the boot broadcast, and BackupSyncJob for the cloud
 * upload. prepare sets a backup folder in the app preferences, storage figures for it and one
 * call-log row, and onlyBackup asserts that exactly one backup_ zip exists. Jobs need
 * JobParameters, which params builds by reflection. The engine's binding to BackupService is
 * answered by an instance created in the test. waitFor pumps the main looper until work finishes
 * or its rounds run out.
 */
package com.ellevel.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.CallLog;

import com.ellevel.jobs.BackupJob;
import com.ellevel.jobs.BackupSyncJob;
import com.microsoft.live.LiveAuthClient;
import com.microsoft.live.LiveAuthException;
import com.microsoft.live.LiveAuthListener;
import com.microsoft.live.LiveConnectSession;
import com.microsoft.live.LiveStatus;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.FileHeader;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import unnamed.BackupFileUtils;

@RunWith(RobolectricTestRunner.class)
public class AutoBackupHelperTest {

    /** Puts a backup folder and one call into the stand-ins; returns the folder. */
    static File prepare(Application app) {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        File dir = new File(app.getFilesDir(), "backups");
        dir.mkdirs();
        BackupFileUtils.setAppDirectoryPref(BackupFileUtils.getAppPreferences(app), dir.getPath() + File.separator);
        // ShadowStatFs.registerStats makes StatFs queries on the folder return these block counts
        // instead of nothing.
        ShadowStatFs.registerStats(dir, 100000, 100000, 100000);
        ContentValues call = new ContentValues();
        call.put(CallLog.Calls.NUMBER, "5551234");
        call.put(CallLog.Calls.DATE, 1700000000000L);
        call.put(CallLog.Calls.DURATION, 42);
        call.put(CallLog.Calls.TYPE, CallLog.Calls.INCOMING_TYPE);
        // Fails early if the call-log provider rejects the row, because later assertions expect
        // exactly one call.
        assertNotNull(app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, call));
        return dir;
    }

    static ZipFile onlyBackup(File dir) throws Exception {
        // Only names that start with backup_ count, so any other file in the folder doesn't affect
        // the count.
        File[] backups = dir.listFiles((d, name) -> name.startsWith("backup_"));
        assertEquals(1, backups.length);
        return new ZipFile(backups[0]);
    }

    @Test
    public void manualBackupZipsChosenCategoriesAndBroadcastsProgress() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File dir = prepare(app);
        Intent intent = new Intent(app, BackupIntentService.class)
                .putExtra("backup", true).putExtra("callLog", true).putExtra("sms", false);

        BackupIntentService service = Robolectric.buildService(BackupIntentService.class, intent).create().get();
        service.onHandleIntent(intent);

        ZipFile zip = onlyBackup(dir);
        FileHeader calls = zip.getFileHeader("calllog.bkp");
        assertNotNull(calls);
        assertTrue(calls.getUncompressedSize() > 0);
        // The intent asks for no SMS, so no sms.bkp entry may appear.
        assertNull(zip.getFileHeader("sms.bkp"));

        List<Byte> kinds = new ArrayList<>();
        String summary = null;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if ("ACTION_MANUAL_BACKUP_PROGRESS".equals(sent.getAction())) {
                // A missing kind reads as -1, which matches none of the kinds checked below.
                byte kind = sent.getByteExtra("ACTION_MANUAL_BACKUP_KIND", (byte) -1);
                kinds.add(kind);
                if (kind == 3) {
                    // The maximum must be 1, which equals the single call that prepare inserted.
                    assertEquals(1, sent.getIntExtra("ACTION_MANUAL_BACKUP_MAX", -1));
                }
                if (kind == 71) {
                    summary = sent.getStringExtra("ACTION_MANUAL_BACKUP_ERROR_OR_SUMMARY");
                }
            }
        }
        assertTrue(kinds.toString(), kinds.contains((byte) 3) && kinds.contains((byte) 70) && kinds.contains((byte) 110));
        assertNotNull(summary);
        // The summary must contain the call-log results label followed by " 1", the count of that
        // one call.
        assertTrue(summary, summary.contains(app.getString(com.ellevel.R.string.callLogResults) + " 1"));
    }

    /** JobParameters has no public constructor: the widest hidden one, the job id its first int. */
    static JobParameters params(int jobId) throws Exception {
        Constructor<?> widest = null;
        for (Constructor<?> c : JobParameters.class.getDeclaredConstructors()) {
            if (widest == null || c.getParameterCount() > widest.getParameterCount()) widest = c;
        }
        Object[] args = new Object[widest.getParameterCount()];
        Class<?>[] types = widest.getParameterTypes();
        for (int i = 0; i < args.length; i++) {
            // Only the first int parameter receives the job id, and jobId is zeroed afterwards.
            // For example, params(445321) fills the int parameters with 445321, then 0, 0 and so
            // on, while object parameters stay null.
            if (types[i] == int.class) {
                args[i] = jobId;
                jobId = 0;
            }
            else if (types[i] == boolean.class) args[i] = false;
            else if (types[i] == long.class) args[i] = 0L;
        }
        // The constructors are hidden, so reflection must lift access checks before newInstance.
        widest.setAccessible(true);
        return (JobParameters) widest.newInstance(args);
    }

    static void waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception {
        // At most 300 rounds of 100 ms sleeps, about half a minute; on timeout it returns quietly
        // and leaves the caller's assertions to fail.
        for (int i = 0; i < 300 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }

    /** The system's binding of BackupService, as the engine's starts ask for it. */
    static BackupService bindBackupService(Application app) {
        BackupService backupService = Robolectric.buildService(BackupService.class).create().get();
        // Makes bindService for BackupService hand back this instance's binder, so the engine's
        // calls reach this object.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BackupService.class),
                backupService.onBind(new Intent()));
        return backupService;
    }

    @Test
    public void dueJobMakesOneBackupAndTheNextPollNone() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File dir = prepare(app);
        BackupFileUtils.getDefaultPreferences(app).edit().putBoolean("perform_backups", true)
                .putBoolean("perform_calllogs", true).putString("backups_interval", "3")
                .putString("perform_time_string", "00:00").commit();
        BackupService backupService = bindBackupService(app);

        BackupJob job = Robolectric.buildService(BackupJob.class).create().get();
        // true means the job keeps working after onStartJob returns; its finish is recorded by the
        // shadow and polled below.
        assertTrue(job.onStartJob(params(445321)));
        shadowOf(Looper.getMainLooper()).idle();
        // the system runs the foreground start the engine asked for
        backupService.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        waitFor(() -> shadowOf(job).getIsJobFinished());

        assertTrue(shadowOf(job).getIsJobFinished());
        assertFalse(shadowOf(job).getIsRescheduleNeeded());
        assertTrue(onlyBackup(dir).getFileHeader("calllog.bkp").getUncompressedSize() > 0);
        SharedPreferences runPrefs = BackupFileUtils.getAppPreferences(app);
        // The next run must be the parsed 00:00 time plus the interval of 3 days: 3 × 86,400,000 =
        // 259,200,000 ms after it.
        assertEquals(BackupFileUtils.parseBackupTime("00:00") + 3 * 86400000L,
                runPrefs.getLong("backups_future_time_run", -1));
        // Default true, so a flag that was never written also fails the check.
        assertFalse(runPrefs.getBoolean("AUTO_BACKUP_RUNNING", true));
        // A fresh job started straight away must be refused, and onlyBackup still finds only the
        // first zip.
        assertFalse(Robolectric.buildService(BackupJob.class).create().get().onStartJob(params(445321)));
        onlyBackup(dir);
    }

    @Test
    public void bootOnAFreshInstallMakesNoBackup() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File dir = prepare(app);
        bindBackupService(app);

        // No scheduled-backup preferences are set, so the boot broadcast must schedule no job and
        // write no backup.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(app.getSystemService(JobScheduler.class).getAllPendingJobs().isEmpty());
        assertEquals(0, dir.listFiles((d, name) -> name.startsWith("backup_")).length);
    }

    @Test
    public void syncJobKeepsBackupPendingUntilOneDriveHasIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File cloud = Files.createTempDirectory("onedrive").toFile();
        // Directs the LiveAuthClient's storage root to a temporary folder, where the test looks
        // for the uploaded file.
        System.setProperty(LiveAuthClient.ROOT_PROPERTY, cloud.getPath());
        File dir = new File(app.getFilesDir(), "backups");
        dir.mkdirs();
        // A three-byte file named like a backup, so the upload can be checked by its size.
        try (FileOutputStream out = new FileOutputStream(new File(dir, "backup_2024-01-02-03-04-05"))) {
            out.write(new byte[]{1, 2, 3});
        }
        SharedPreferences prefs = BackupFileUtils.getAppPreferences(app);
        BackupFileUtils.setAppDirectoryPref(prefs, dir.getPath() + File.separator);
        BackupFileUtils.setOneDriveAutoUpload(prefs, true);
        prefs.edit().putString("onedrive_folder_id", "me/skydrive").commit();
        // Marking a sync as needed must schedule job 445322 with a network requirement of any
        // type.
        BackupFileUtils.setSyncNeeded(prefs, true, app);
        JobInfo pending = shadowOf(app.getSystemService(JobScheduler.class)).getPendingJob(445322);
        assertEquals(JobInfo.NETWORK_TYPE_ANY, pending.getNetworkType());

        // not signed in: the login fails and the backup stays pending
        BackupSyncJob failed = Robolectric.buildService(BackupSyncJob.class).create().get();
        assertTrue(failed.onStartJob(params(445322)));
        // Waits for one recorded attempt; since the login fails, the sync flag must stay set
        // afterwards.
        waitFor(() -> BackupFileUtils.getIntPref(prefs, "backup_sync_attempts", 0) == 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(BackupFileUtils.isBackupSyncNeeded(prefs));

        // Signs the client in with listeners that ignore the result, so the next sync run has a
        // login to use.
        new LiveAuthClient(app, "id").login(null, Arrays.asList("wl.skydrive"), new LiveAuthListener() {
            public void onAuthComplete(LiveStatus status, LiveConnectSession session, Object state) { }
            public void onAuthError(LiveAuthException exception, Object state) { }
        });
        BackupSyncJob job = Robolectric.buildService(BackupSyncJob.class).create().get();
        assertTrue(job.onStartJob(params(445322)));
        File uploaded = new File(cloud, "backup_2024-01-02-03-04-05");
        // Both conditions are awaited, because the file may appear before the pending flag is
        // cleared.
        waitFor(() -> uploaded.exists() && !BackupFileUtils.isBackupSyncNeeded(prefs));

        assertEquals(3, uploaded.length());
        assertFalse(BackupFileUtils.isBackupSyncNeeded(prefs));
    }
}
