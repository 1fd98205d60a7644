/*
 * Tests the OneDrive screen with its storage set, through the ellevel.onedrive.dir property, to a
 * temporary folder, where the app keeps everything under ElleVel. linkedActivity presses the login
 * button, builds a second activity the way the login reopens the screen, and polls until a
 * OneDrive folder id is stored. The tests cover upload and the backup count a new session
 * computes, downloading into an empty backup folder, and keeping only the newest backups up to the
 * kept number. They also cover auto-upload after a manual backup, and a manual backup started from
 * the no-cloud warning surviving the login round trip.
 */
package com.ellevel.cloud.onedrive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.CheckBox;

import com.ellevel.R;
import com.ellevel.gui.FileResultsView;
import com.ellevel.gui.ManualBackup;
import com.ellevel.utils.Utils;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.TreeSet;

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
public class OneDriveActivityTest {
	private static final String BACKUP = "backup_2024-03-01-10-00-00.zip";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File cloud;
	private File work;
	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		cloud = tmp.newFolder("onedrive");
		System.setProperty("ellevel.onedrive.dir", cloud.getPath());
		work = tmp.newFolder("backups");
		prefs = Utils.getSharedPreferences(RuntimeEnvironment.getApplication());
		Utils.setAppCatalog(prefs, work.getPath() + File.separator);
		ShadowStatFs.registerStats(work, 100000, 100000, 100000);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/** Links from the screen, then opens it again as the login does, with the session connected. */
	private OneDriveActivity linkedActivity() throws Exception {
		OneDriveActivity first = Robolectric.buildActivity(OneDriveActivity.class).setup().get();
		first.findViewById(R.id.onedrive_auth).performClick();
		OneDriveActivity activity = Robolectric.buildActivity(OneDriveActivity.class).setup().get();
		// Polls up to 100 times at 50 ms (about 5 seconds) without idling the looper. Unlike
		// Drive's waitFor, this does not fail when time runs out; later assertions would show it
		// instead.
		for (int i = 0; i < 100 && Utils.getPreferenceValue(prefs, "onedrive_folder_id") == null; i++) {
			Thread.sleep(50);
		}
		return activity;
	}

	private void write(String path, String text) throws Exception {
		File f = new File(work, path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes("UTF-8"));
	}

	@Test
	public void uploadsLocalBackupsAndCountsOnlyBackups() throws Exception {
		write(BACKUP, "zip");
		write("applications/app.apk", "apk");
		write("applications/data/app.tar", "data");
		OneDriveActivity activity = linkedActivity();

		activity.findViewById(R.id.onedrive_upload).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// Remote content sits under ElleVel, with app archives in apps/ and app data in appsData/.
		File folder = new File(cloud, "ElleVel");
		assertArrayEquals("zip".getBytes("UTF-8"), Files.readAllBytes(new File(folder, BACKUP).toPath()));
		assertTrue(new File(folder, "apps/app.apk").isFile());
		assertTrue(new File(folder, "appsData/app.tar").isFile());

		// a new session counts what the folder holds: one backup, not the apps and appsData folders
		Utils.setPreferenceIntValue(prefs, "onedrive_backups_no", 0);
		Robolectric.buildActivity(OneDriveActivity.class).setup();
		for (int i = 0; i < 100 && Utils.getPreferenceIntValue(prefs, "onedrive_backups_no", 0) == 0; i++) {
			Thread.sleep(50);
		}
		// Waits a little longer after the count first changes, so a later write of the count would
		// still be seen by the assertion.
		Thread.sleep(200);
		assertEquals(1, Utils.getPreferenceIntValue(prefs, "onedrive_backups_no", 0));
	}

	@Test
	public void downloadsAllIntoEmptyBackupFolder() throws Exception {
		OneDriveActivity activity = linkedActivity();
		File folder = new File(cloud, "ElleVel");
		// The remote folders and files are written only after linking, directly into ElleVel.
		new File(folder, "apps").mkdirs();
		new File(folder, "appsData").mkdirs();
		Files.write(new File(folder, BACKUP).toPath(), "zip".getBytes("UTF-8"));
		Files.write(new File(folder, "apps/app.apk").toPath(), "apk".getBytes("UTF-8"));

		activity.findViewById(R.id.onedrive_download).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertArrayEquals("zip".getBytes("UTF-8"), Files.readAllBytes(new File(work, BACKUP).toPath()));
		assertTrue(new File(work, "applications/app.apk").isFile());
	}

	@Test
	public void downloadsTheNewestBackupsUpToTheKeptNumber() throws Exception {
		// Keeps at most 2 backups; the limit is stored as a string preference.
		Utils.setPreferenceValue(prefs, "max_backups_number", "2");
		OneDriveActivity activity = linkedActivity();
		File folder = new File(cloud, "ElleVel");
		new File(folder, "apps").mkdirs();
		new File(folder, "appsData").mkdirs();
		for (String day : new String[] { "01", "02", "03" }) {
			Files.write(new File(folder, "backup_2024-03-" + day + "-10-00-00.zip").toPath(), day.getBytes("UTF-8"));
		}

		activity.findViewById(R.id.onedrive_download).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// Of three dated backups, only the two latest (days 02 and 03) are downloaded. The TreeSet
		// sorts the listed names so the comparison does not depend on listing order.
		assertArrayEquals(new String[] { "backup_2024-03-02-10-00-00.zip", "backup_2024-03-03-10-00-00.zip" },
				new TreeSet<String>(Arrays.asList(work.list((dir, name) -> name.startsWith("backup_")))).toArray());
	}

	@Test
	public void aManualBackupWithAutoUploadAddsTheNewOne() throws Exception {
		OneDriveActivity activity = linkedActivity();
		((CheckBox) activity.findViewById(R.id.onedriveAutoUpload)).setChecked(true);

		File uploaded = new File(cloud, "ElleVel/" + ManualBackup.run());
		ManualBackup.waitUntil(uploaded::isFile);
	}

	@Test
	public void theNoCloudWarningsBackupSurvivesTheLogin() throws Exception {
		// Opens the screen as the no-cloud warning's OneDrive choice opens it, carrying the manual
		// backup that must survive the login.
		Intent chosen = ManualBackup.fromNoCloudWarning(R.id.noCloudOneDrive, OneDriveActivity.class);
		OneDriveActivity first = Robolectric.buildActivity(OneDriveActivity.class, chosen).setup().get();
		first.findViewById(R.id.onedrive_auth).performClick();
		// The second screen is built from the intent the first one started, which is how the login
		// reopens it here.
		OneDriveActivity activity = Robolectric.buildActivity(OneDriveActivity.class,
				ManualBackup.started(first, OneDriveActivity.class)).setup().get();
		ManualBackup.waitUntil(() -> Utils.getPreferenceValue(prefs, "onedrive_folder_id") != null);

		((CheckBox) activity.findViewById(R.id.onedriveAutoUpload)).setChecked(true);

		// The manual backup runs from the FileResultsView that the reopened screen started. With
		// auto-upload on, its file must then reach ElleVel.
		File uploaded = new File(cloud, "ElleVel/" + ManualBackup.run(ManualBackup.started(activity, FileResultsView.class)));
		ManualBackup.waitUntil(uploaded::isFile);
	}
}
