package com.ellevel.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.CallLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.FileHeader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.BackupFileUtils;

@RunWith(RobolectricTestRunner.class)
public class BackupIntentServiceTest {

    /** Puts a backup folder and one call into the stand-ins; returns the folder. */
    public static File prepare(Application app) {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        File dir = new File(app.getFilesDir(), "backups");
        dir.mkdirs();
        BackupFileUtils.setAppDirectoryPref(BackupFileUtils.getAppPreferences(app), dir.getPath() + File.separator);
        ContentValues call = new ContentValues();
        call.put(CallLog.Calls.NUMBER, "5551234");
        call.put(CallLog.Calls.DATE, 1700000000000L);
        call.put(CallLog.Calls.DURATION, 42);
        call.put(CallLog.Calls.TYPE, CallLog.Calls.INCOMING_TYPE);
        assertNotNull(app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, call));
        return dir;
    }

    public static ZipFile onlyBackup(File dir) throws Exception {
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
        assertNull(zip.getFileHeader("sms.bkp"));

        List<Byte> kinds = new ArrayList<>();
        String summary = null;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if ("ACTION_MANUAL_BACKUP_PROGRESS".equals(sent.getAction())) {
                byte kind = sent.getByteExtra("ACTION_MANUAL_BACKUP_KIND", (byte) -1);
                kinds.add(kind);
                if (kind == 3) {
                    assertEquals(1, sent.getIntExtra("ACTION_MANUAL_BACKUP_MAX", -1));
                }
                if (kind == 71) {
                    summary = sent.getStringExtra("ACTION_MANUAL_BACKUP_ERROR_OR_SUMMARY");
                }
            }
        }
        assertTrue(kinds.toString(), kinds.contains((byte) 3) && kinds.contains((byte) 70) && kinds.contains((byte) 110));
        assertNotNull(summary);
        assertTrue(summary, summary.contains(app.getString(com.ellevel.R.string.callLogResults) + " 1"));
    }
}
