/*
 * Robolectric tests of YandexActivity and BackupSyncService against a local server that
 * YandexDiskServer serves over a temporary folder, with a second temporary folder as the app's
 * backup folder. linkedScreen puts two backups locally and links an account for the phone. It then
 * returns the screen that the first screen's sign-in starts. The tests click upload, download or
 * browse, or tick auto-upload, and compare bytes between the two folders. One test instead enters
 * through a browser redirect carrying a token, checking that the manifest routes it to the screen
 * and that a browsed backup is unzipped for restore.
 */
package com.ellevel.cloud.yandex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.ellevel.R;
import com.ellevel.gui.BackupView;
import com.ellevel.gui.ManualBackup;
import com.ellevel.gui.RestoreView;
import com.ellevel.service.BackupSyncService;
import com.ellevel.stubs.YandexAccountStandIn;
import com.ellevel.stubs.YandexDiskServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;

import unnamed.BackupFileUtils;

@RunWith(RobolectricTestRunner.class)
public class YandexActivityTest {
    private static final String OLD = "backup_2024-03-01-10-00-00.zip";
    private static final String NEW = "backup_2024-03-02-10-00-00.zip";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private File disk;
    private File work;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        disk = tmp.newFolder("disk");
        // Set before start, so the server serves this test's folder.
        System.setProperty(YandexDiskServer.DIR_PROPERTY, disk.getPath());
        YandexDiskServer.start();
        // AsyncTask work runs inline, so each click's background step is finished when the click
        // and idle return.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        work = tmp.newFolder("backups");
        // Preferences come from the app's own helper, the same store the screens read.
        prefs = BackupFileUtils.getAppPreferences(app);
        // Stored with a trailing separator, in the form the app keeps its backup folder.
        BackupFileUtils.setAppDirectoryPref(prefs, work.getPath() + File.separator);
        // Gives StatFs queries on the backup folder 100000 total, free and available blocks.
        ShadowStatFs.registerStats(work, 100000, 100000, 100000);
    }

    /** Two backups in the folder, the account on the phone, and the screen that the sign-in opens again, linked. */
    private YandexActivity linkedScreen() throws Exception {
        // Two backups with different bytes, so each copy can be told apart after a transfer.
        Files.write(new File(work, OLD).toPath(), "old zip".getBytes("UTF-8"));
        Files.write(new File(work, NEW).toPath(), "new zip".getBytes("UTF-8"));
        YandexAccountStandIn.link(app, "someone");

        YandexActivity first = Robolectric.buildActivity(YandexActivity.class,
                new Intent(app, YandexActivity.class)).setup().get();
        first.findViewById(R.id.yandex_auth).performClick();
        // The link must already hold here, before the second screen is built.
        assertTrue(new YandexClient(app).isLinked());
        return Robolectric.buildActivity(YandexActivity.class,
                ManualBackup.started(first, YandexActivity.class)).setup().get();
    }

    @Test
    public void linksUploadsAndDownloadsBackups() throws Exception {
        YandexActivity activity = linkedScreen();
        assertTrue(activity.findViewById(R.id.yandex_upload).isEnabled());
        activity.findViewById(R.id.yandex_upload).performClick();
        // Runs what the upload posted to the main looper before the disk folder is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals("old zip".getBytes("UTF-8"), Files.readAllBytes(new File(disk, OLD).toPath()));
        assertArrayEquals("new zip".getBytes("UTF-8"), Files.readAllBytes(new File(disk, NEW).toPath()));

        // Removing both local copies makes the download the only way they can come back.
        assertTrue(new File(work, OLD).delete() && new File(work, NEW).delete());
        assertTrue(activity.findViewById(R.id.yandex_download).isEnabled());
        activity.findViewById(R.id.yandex_download).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals("old zip".getBytes("UTF-8"), Files.readAllBytes(new File(work, OLD).toPath()));
        assertArrayEquals("new zip".getBytes("UTF-8"), Files.readAllBytes(new File(work, NEW).toPath()));
        // After the round trip yandex_backups_no reads 2, matching the two backups on the disk.
        assertEquals(2, BackupFileUtils.getIntPref(prefs, "yandex_backups_no", 0));
    }

    @Test
    public void theSignInRedirectOpensTheScreenWhoseBrowseRestoresOneBackup() throws Exception {
        // A real zip with one entry, calllog.bkp, so the restore side has a call log to offer.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(disk, NEW)))) {
            zip.putNextEntry(new ZipEntry("calllog.bkp"));
            zip.write("call rows".getBytes("UTF-8"));
            zip.closeEntry();
        }
        // The token travels in the URI fragment with bearer type and an expiry, the shape of an
        // implicit-grant redirect; issueToken supplies one the server accepts.
        Intent redirect = new Intent(Intent.ACTION_VIEW, Uri.parse("app://ellevel#access_token="
                + YandexDiskServer.issueToken() + "&token_type=bearer&expires_in=3600")).addCategory(Intent.CATEGORY_BROWSABLE);
        // Resolving the implicit intent checks the manifest's browsable filter, not only the
        // screen's handling of it.
        ResolveInfo screen = app.getPackageManager().resolveActivity(redirect, 0);
        assertEquals(YandexActivity.class.getName(), screen.activityInfo.name);
        YandexActivity activity = Robolectric.buildActivity(YandexActivity.class,
                redirect.setClassName(app, screen.activityInfo.name)).setup().get();

        // Browse is enabled straight from the redirect, without the auth button.
        assertTrue(activity.findViewById(R.id.yandexBrowse).isEnabled());
        // a linked screen first fetches the newest backup on its own; browse once it has
        ManualBackup.waitUntil(() -> new File(work, NEW).length() == new File(disk, NEW).length());
        activity.findViewById(R.id.yandexBrowse).performClick();
        RestoreView restore = Robolectric.buildActivity(RestoreView.class,
                ManualBackup.started(activity, RestoreView.class)).setup().get();
        ListView list = restore.findViewById(R.id.listView1);
        // Only NEW is on the disk in this test, so the list has one entry.
        assertEquals(1, list.getAdapter().getCount());
        list.getAdapter().getView(0, null, list).findViewById(R.id.txtTitle).performClick();

        Intent confirm = ManualBackup.started(restore, BackupView.class);
        // The started BackupView intent has callLog true, and the entry was extracted into the
        // backup folder as unzipped_calllog.bkp with its bytes intact.
        assertTrue(confirm.getBooleanExtra("callLog", false));
        assertArrayEquals("call rows".getBytes("UTF-8"), Files.readAllBytes(new File(work, "unzipped_calllog.bkp").toPath()));
    }

    /** Auto-upload turned on starts the sync service: the backups stay pending until Yandex.Disk has them. */
    @Test
    public void autoUploadKeepsBackupsPendingUntilTheDiskHasThem() throws Exception {
        YandexActivity activity = linkedScreen();
        ((CompoundButton) activity.findViewById(R.id.yandexAutoUpload)).setChecked(true);
        // Taken from the screen's shadow, so it is the start that the checkbox made.
        Intent sync = shadowOf(activity).getNextStartedService();
        assertEquals(BackupSyncService.class.getName(), sync.getComponent().getClassName());
        Robolectric.buildService(BackupSyncService.class, sync).create().startCommand(0, 1);
        // Polls up to 300 rounds of 100 ms, about 30 seconds, while the sync-needed flag stays
        // set.
        for (int i = 0; i < 300 && BackupFileUtils.isBackupSyncNeeded(prefs); i++) {
            Thread.sleep(100);
        }
        assertFalse(BackupFileUtils.isBackupSyncNeeded(prefs));
        // With the flag cleared, NEW must be on the disk with the bytes it had locally.
        assertArrayEquals("new zip".getBytes("UTF-8"), Files.readAllBytes(new File(disk, NEW).toPath()));
    }
}
