/*
 * Tests the Dropbox screen with DropboxAPI's storage set, through DIR_PROPERTY, to a temporary
 * folder, so remote files can be written and checked directly. Local backups live in a second
 * temporary folder set as the app's backup folder, and AsyncTasks run inline. Each test links
 * first through linked(). The tests then check uploading and downloading backup zips and app
 * archives, that unlinking removes only the Dropbox tokens, and that a manual backup is uploaded
 * when auto-upload is on.
 */
package com.ellevel.cloud.dropbox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.CheckBox;

import com.dropbox.client2.DropboxAPI;
import com.ellevel.R;
import com.ellevel.gui.ManualBackup;
import com.ellevel.utils.Utils;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class DropboxActivityTest {
	private static final String BACKUP = "backup_2024-03-01-10-00-00.zip";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File dropbox;
	private File work;
	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		dropbox = tmp.newFolder("dropbox");
		// Set before any screen is built, so every DropboxAPI use in these tests reads and writes
		// under the dropbox folder.
		System.setProperty(DropboxAPI.DIR_PROPERTY, dropbox.getPath());
		work = tmp.newFolder("backups");
		prefs = Utils.getSharedPreferences(RuntimeEnvironment.getApplication());
		Utils.setAppCatalog(prefs, work.getPath() + File.separator);
		ShadowStatFs.registerStats(work, 100000, 100000, 100000);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/** Links from the screen: the sign-in screen comes back and the activity resumes. */
	private ActivityController<DropboxActivity> linked() {
		ActivityController<DropboxActivity> controller = Robolectric.buildActivity(DropboxActivity.class).setup();
		controller.get().findViewById(R.id.dropbox_auth).performClick();
		// Pausing and then resuming plays the return from sign-in. The idle that follows delivers
		// posted work, and only after it is upload expected to be enabled.
		controller.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(controller.get().findViewById(R.id.dropbox_upload).isEnabled());
		return controller;
	}

	private static void write(File f, String text) throws Exception {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes("UTF-8"));
	}

	@Test
	public void uploadsLocalBackupsAndApps() throws Exception {
		write(new File(work, BACKUP), "zip");
		write(new File(work, "applications/app.apk"), "apk");
		write(new File(work, "applications/data/app.tar"), "data");
		DropboxActivity activity = linked().get();

		activity.findViewById(R.id.dropbox_upload).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// Backup zips go to the Dropbox root, apps go to apps/ and app data goes to appsData/,
		// with no named backup folder as Drive and OneDrive use.
		assertArrayEquals("zip".getBytes("UTF-8"), Files.readAllBytes(new File(dropbox, BACKUP).toPath()));
		assertArrayEquals("apk".getBytes("UTF-8"), Files.readAllBytes(new File(dropbox, "apps/app.apk").toPath()));
		assertTrue(new File(dropbox, "appsData/app.tar").isFile());
	}

	@Test
	public void downloadsBackupsAndAppsFromTheirFolders() throws Exception {
		write(new File(dropbox, BACKUP), "zip");
		write(new File(dropbox, "apps/app.apk"), "apk");
		write(new File(dropbox, "appsData/app.tar"), "data");
		DropboxActivity activity = linked().get();

		activity.findViewById(R.id.dropbox_download).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// Download maps the same folders back: root zips to the backup folder, apps/ to
		// applications/ and appsData/ to applications/data/.
		assertArrayEquals("zip".getBytes("UTF-8"), Files.readAllBytes(new File(work, BACKUP).toPath()));
		assertArrayEquals("apk".getBytes("UTF-8"), Files.readAllBytes(new File(work, "applications/app.apk").toPath()));
		assertArrayEquals("data".getBytes("UTF-8"), Files.readAllBytes(new File(work, "applications/data/app.tar").toPath()));
	}

	@Test
	public void unlinkForgetsTheTokensOnly() throws Exception {
		// Drive settings and a Drive counter are set beforehand, so the test can show that
		// unlinking Dropbox leaves them, and the backup folder, as they were.
		Utils.setDriveAutoUpload(prefs, true);
		Utils.setPreferenceIntValue(prefs, "google_drives_backups_no", 3);
		DropboxActivity activity = linked().get();
		// The access key must be stored after linking, or its removal below would prove nothing.
		assertTrue(prefs.contains(DropboxUtils.ACCESS_KEY_NAME));

		// Once the screen is linked, the same button unlinks it.
		activity.findViewById(R.id.dropbox_auth).performClick();

		assertNull(prefs.getString(DropboxUtils.ACCESS_KEY_NAME, null));
		assertNull(prefs.getString(DropboxUtils.ACCESS_SECRET_NAME, null));
		assertTrue(Utils.getDriveAutoUpload(prefs));
		assertEquals(3, Utils.getPreferenceIntValue(prefs, "google_drives_backups_no", 0));
		assertEquals(work.getPath() + File.separator, Utils.getAppCatalog(prefs));
	}

	@Test
	public void autoUploadSendsANewManualBackup() throws Exception {
		DropboxActivity activity = linked().get();
		((CheckBox) activity.findViewById(R.id.dropboxAutoUpload)).setChecked(true);

		// The backup file is expected directly in the Dropbox root, under the name
		// ManualBackup.run() returns.
		File uploaded = new File(dropbox, ManualBackup.run());
		ManualBackup.waitUntil(uploaded::isFile);
	}
}
