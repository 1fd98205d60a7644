/*
 * Tests the Google Drive screen against DriveServer, whose storage is a temporary folder, so
 * uploads and downloads are checked as plain files. setUp points both DriveServer and the app's
 * backup folder at temporary folders, runs AsyncTasks inline and registers one Google account.
 * linked() presses the link button and waits until a Drive folder id is stored and upload is
 * enabled. The tests cover upload, unlink and relink, download, browsing and restoring one backup,
 * and auto-upload after a manual backup. Work that finishes later is awaited with waitFor, which
 * polls a condition while idling the main looper.
 */
package com.ellevel.cloud.drive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;

import com.ellevel.R;
import com.ellevel.gui.BackupView;
import com.ellevel.gui.ManualBackup;
import com.ellevel.gui.RestoreView;
import com.ellevel.stubs.DriveServer;
import com.ellevel.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.Callable;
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

@RunWith(RobolectricTestRunner.class)
public class DriveActivityTest {
	/**
	 * Backup archive names in the backup_ date-time .zip form; OLD and NEW differ only in the day.
	 */
	private static final String OLD = "backup_2024-03-01-10-00-00.zip";
	private static final String NEW = "backup_2024-03-02-10-00-00.zip";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File drive;
	private File work;
	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		drive = tmp.newFolder("drive");
		// DriveServer's storage folder is passed through this property ahead of start(). The tests
		// below then read and write Drive content directly under drive.
		System.setProperty(DriveServer.DIR_PROPERTY, drive.getPath());
		DriveServer.start();
		work = tmp.newFolder("backups");
		prefs = Utils.getSharedPreferences(RuntimeEnvironment.getApplication());
		Utils.setAppCatalog(prefs, work.getPath() + File.separator);
		// Registers 100000 blocks as total, free and available for the backup folder, so the app
		// sees ample space there.
		ShadowStatFs.registerStats(work, 100000, 100000, 100000);
		// With this executor, doInBackground runs inside the click itself. The main looper still
		// has to be idled to deliver the results posted back to it.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// The single Google-type account that linked() links.
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication()))
				.addAccount(new Account("someone@example.com", "com.google"));
	}

	/**
	 * Polls up to 200 times at 25 ms intervals (about 5 seconds), idling the main looper each
	 * round. It then idles once more and fails the test if the condition still does not hold.
	 */
	private void waitFor(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 200 && !done.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(done.call());
	}

	/** Opens the screen and links the device's one Google account; the backup folder is found or made. */
	private DriveActivity linked() throws Exception {
		DriveActivity activity = Robolectric.buildActivity(DriveActivity.class).setup().get();
		activity.findViewById(R.id.drive_auth).performClick();
		// Waits for both signs of a finished link: a stored Drive folder id and an enabled upload
		// button.
		waitFor(() -> Utils.getDriveCatalogId(prefs) != null && activity.findViewById(R.id.drive_upload).isEnabled());
		return activity;
	}

	private static void write(File f, String text) throws Exception {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes("UTF-8"));
	}

	@Test
	public void uploadsLocalBackupsIntoTheBackupFolder() throws Exception {
		write(new File(work, OLD), "old zip");
		write(new File(work, NEW), "new zip");
		write(new File(work, "applications/app.apk"), "apk");
		// an app's data archive has the same name as its app archive
		write(new File(work, "applications/data/app.apk"), "app data");
		DriveActivity activity = linked();

		activity.findViewById(R.id.drive_upload).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// Local applications/ and applications/data/ are expected as apps/ and appsData/ in the
		// "Backup Your Mobile" folder. This keeps the two app.apk files apart.
		File folder = new File(drive, "Backup Your Mobile");
		assertArrayEquals("old zip".getBytes("UTF-8"), Files.readAllBytes(new File(folder, OLD).toPath()));
		assertArrayEquals("new zip".getBytes("UTF-8"), Files.readAllBytes(new File(folder, NEW).toPath()));
		assertArrayEquals("apk".getBytes("UTF-8"), Files.readAllBytes(new File(folder, "apps/app.apk").toPath()));
		assertArrayEquals("app data".getBytes("UTF-8"), Files.readAllBytes(new File(folder, "appsData/app.apk").toPath()));
		// Only the two backup zips count towards the stored Drive backup number; the apk files do
		// not.
		assertEquals(2, Utils.getPreferenceIntValue(prefs, "google_drives_backups_no", 0));
	}

	@Test
	public void theLinkButtonUnlinksAndThenLinksAgain() throws Exception {
		DriveActivity activity = linked();
		Button link = activity.findViewById(R.id.drive_auth);
		assertTrue(link.isEnabled());
		assertEquals(activity.getString(R.string.driveRemoveConfig), link.getText().toString());

		link.performClick();
		// Unlinking sets the folder id to an empty string rather than removing it. That is why the
		// relink wait below compares against "" instead of null.
		assertEquals("", Utils.getDriveCatalogId(prefs));
		assertFalse(activity.findViewById(R.id.drive_upload).isEnabled());

		link.performClick();
		waitFor(() -> !"".equals(Utils.getDriveCatalogId(prefs)) && activity.findViewById(R.id.drive_upload).isEnabled());
	}

	@Test
	public void downloadsAllIntoAnEmptyBackupFolder() throws Exception {
		File folder = new File(drive, "Backup Your Mobile");
		write(new File(folder, OLD), "old zip");
		write(new File(folder, NEW), "new zip");
		write(new File(folder, "apps/app.apk"), "apk");
		DriveActivity activity = linked();

		activity.findViewById(R.id.drive_download).performClick();
		// Waits until every expected file has arrived locally, since the download completes after
		// the click returns.
		waitFor(() -> new File(work, "applications/app.apk").isFile() && new File(work, NEW).isFile()
				&& new File(work, OLD).isFile());

		assertArrayEquals("new zip".getBytes("UTF-8"), Files.readAllBytes(new File(work, NEW).toPath()));
		// Drive's apps/ folder comes back as the local applications/ folder.
		assertArrayEquals("apk".getBytes("UTF-8"), Files.readAllBytes(new File(work, "applications/app.apk").toPath()));
	}

	@Test
	public void browsesAndRestoresOneBackup() throws Exception {
		File folder = new File(drive, "Backup Your Mobile");
		folder.mkdirs();
		// A real zip holding a single calllog.bkp entry, so the restore screen has one entry to
		// unpack.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(folder, NEW)))) {
			zip.putNextEntry(new ZipEntry("calllog.bkp"));
			zip.write("call rows".getBytes("UTF-8"));
			zip.closeEntry();
		}
		// a file of another name in the backup folder must not stop the listing
		write(new File(folder, "notes.txt"), "not a backup");
		DriveActivity activity = linked();

		activity.findViewById(R.id.driveBrowse).performClick();
		// Browsing starts RestoreView. peek leaves the intent queued so that
		// getNextStartedActivity below can take it.
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null
				&& RestoreView.class.getName().equals(shadowOf(activity).peekNextStartedActivity().getComponent().getClassName()));
		Intent browse = shadowOf(activity).getNextStartedActivity();
		RestoreView restore = Robolectric.buildActivity(RestoreView.class, browse).setup().get();
		ListView list = restore.findViewById(R.id.listView1);
		// Only the zip is listed; notes.txt is left out.
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		row.findViewById(R.id.txtTitle).performClick();

		waitFor(() -> shadowOf(restore).peekNextStartedActivity() != null);
		Intent confirm = shadowOf(restore).getNextStartedActivity();
		assertEquals(BackupView.class.getName(), confirm.getComponent().getClassName());
		assertTrue(confirm.getBooleanExtra("callLog", false));
		// Choosing the row unpacks the call log entry into the backup folder as
		// unzipped_calllog.bkp and opens BackupView with the callLog flag set.
		assertArrayEquals("call rows".getBytes("UTF-8"), Files.readAllBytes(new File(work, "unzipped_calllog.bkp").toPath()));
	}

	@Test
	public void aManualBackupWithAutoUploadLandsInTheBackupFolder() throws Exception {
		DriveActivity activity = linked();
		((CheckBox) activity.findViewById(R.id.driveAutoUpload)).setChecked(true);

		// ManualBackup.run() returns the new backup's file name. With auto-upload checked, that
		// file is expected to appear in the "Backup Your Mobile" folder, and waitUntil waits for
		// it.
		File uploaded = new File(drive, "Backup Your Mobile/" + ManualBackup.run());
		ManualBackup.waitUntil(uploaded::isFile);
	}
}
