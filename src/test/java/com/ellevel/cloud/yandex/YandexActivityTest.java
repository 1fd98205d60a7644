package com.ellevel.cloud.yandex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.ellevel.R;
import com.ellevel.stubs.YandexAccountStandIn;
import com.ellevel.stubs.YandexDiskServer;

import java.io.File;
import java.nio.file.Files;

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

    @Test
    public void linksUploadsAndDownloadsBackups() throws Exception {
        File disk = tmp.newFolder("disk");
        System.setProperty(YandexDiskServer.DIR_PROPERTY, disk.getPath());
        YandexDiskServer.start();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Application app = RuntimeEnvironment.getApplication();
        File work = tmp.newFolder("backups");
        SharedPreferences prefs = BackupFileUtils.getAppPreferences(app);
        BackupFileUtils.setAppDirectoryPref(prefs, work.getPath() + File.separator);
        Files.write(new File(work, OLD).toPath(), "old zip".getBytes("UTF-8"));
        Files.write(new File(work, NEW).toPath(), "new zip".getBytes("UTF-8"));
        YandexAccountStandIn.link(app, "someone");

        YandexActivity activity = Robolectric.buildActivity(YandexActivity.class,
                new Intent(app, YandexActivity.class)).setup().get();
        activity.findViewById(R.id.yandex_auth).performClick();
        assertTrue(new YandexClient(app).isLinked());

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
}
