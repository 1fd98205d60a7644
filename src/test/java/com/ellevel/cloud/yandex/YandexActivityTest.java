package com.ellevel.cloud.yandex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.CompoundButton;

import com.ellevel.R;
import com.ellevel.service.BackupSyncService;
import com.ellevel.stubs.YandexAccountStandIn;
import com.ellevel.stubs.YandexDiskServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import unnamed.BackupFileUtils;

@RunWith(RobolectricTestRunner.class)
public class YandexActivityTest {
    private static final String OLD = "backup_2024-03-01-10-00-00.zip";
    private static final String NEW = "backup_2024-03-02-10-00-00.zip";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File disk;
    private File work;
    private SharedPreferences prefs;
    private YandexActivity activity;

    /** Two backups in the folder, the account on the phone, and the screen linked to it. */
    @Before
    public void link() throws Exception {
        disk = tmp.newFolder("disk");
        System.setProperty(YandexDiskServer.DIR_PROPERTY, disk.getPath());
        YandexDiskServer.start();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Application app = RuntimeEnvironment.getApplication();
        work = tmp.newFolder("backups");
        prefs = BackupFileUtils.getAppPreferences(app);
        BackupFileUtils.setAppDirectoryPref(prefs, work.getPath() + File.separator);
        Files.write(new File(work, OLD).toPath(), "old zip".getBytes("UTF-8"));
        Files.write(new File(work, NEW).toPath(), "new zip".getBytes("UTF-8"));
        YandexAccountStandIn.link(app, "someone");

        activity = Robolectric.buildActivity(YandexActivity.class,
                new Intent(app, YandexActivity.class)).setup().get();
        activity.findViewById(R.id.yandex_auth).performClick();
        assertTrue(new YandexClient(app).isLinked());
    }

    @Test
    public void linksUploadsAndDownloadsBackups() throws Exception {
        activity.findViewById(R.id.yandex_upload).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals("old zip".getBytes("UTF-8"), Files.readAllBytes(new File(disk, OLD).toPath()));
        assertArrayEquals("new zip".getBytes("UTF-8"), Files.readAllBytes(new File(disk, NEW).toPath()));

        assertTrue(new File(work, OLD).delete() && new File(work, NEW).delete());
        activity.findViewById(R.id.yandex_download).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals("old zip".getBytes("UTF-8"), Files.readAllBytes(new File(work, OLD).toPath()));
        assertArrayEquals("new zip".getBytes("UTF-8"), Files.readAllBytes(new File(work, NEW).toPath()));
        assertEquals(2, BackupFileUtils.getIntPref(prefs, "yandex_backups_no", 0));
    }

    /** Auto-upload turned on starts the sync service: the backups stay pending until Yandex.Disk has them. */
    @Test
    public void autoUploadKeepsBackupsPendingUntilTheDiskHasThem() throws Exception {
        ((CompoundButton) activity.findViewById(R.id.yandexAutoUpload)).setChecked(true);
        Intent sync = shadowOf(activity).getNextStartedService();
        assertEquals(BackupSyncService.class.getName(), sync.getComponent().getClassName());
        Robolectric.buildService(BackupSyncService.class, sync).create().startCommand(0, 1);
        for (int i = 0; i < 300 && BackupFileUtils.isBackupSyncNeeded(prefs); i++) {
            Thread.sleep(100);
        }
        assertFalse(BackupFileUtils.isBackupSyncNeeded(prefs));
        assertArrayEquals("new zip".getBytes("UTF-8"), Files.readAllBytes(new File(disk, NEW).toPath()));
    }
}
