/*
 * Robolectric tests that drive OrangeActivity and the backup services against two temporary
 * folders. The system property ellevel.orange.dir points the cloud side at one folder, and the
 * app's backup folder is set to the other. Each test links through the auth button, then clicks
 * upload or download, starts BackupSyncService or BackupService, or opens SafetyView, and checks
 * which files appear in which folder. The OrangeUtils static fields hold SDK objects shared by
 * screens and services. setUp clears them, and tests that model a process restart clear them again
 * before the step that must rebuild the link.
 */
package com.ellevel.cloud.orange;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ellevel.R;
import com.ellevel.gui.FileResultsView;
import com.ellevel.gui.MainActivity;
import com.ellevel.gui.ManualBackup;
import com.ellevel.gui.SafetyView;
import com.ellevel.receiver.BackupReceiver;
import com.ellevel.service.BackupService;
import com.ellevel.service.BackupSyncService;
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
public class OrangeActivityTest {
	/**
	 * A timestamped backup name; the same name must appear on both sides for a transfer to count.
	 */
	private static final String BACKUP = "backup_2024-03-01-10-00-00.zip";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File cloud;
	private File work;
	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		cloud = tmp.newFolder("orange");
		// Set before any screen or service runs, so the cloud side reads and writes under this
		// test's own folder.
		System.setProperty("ellevel.orange.dir", cloud.getPath());
		work = tmp.newFolder("backups");
		prefs = Utils.getSharedPreferences(RuntimeEnvironment.getApplication());
		// Stored with a trailing separator, in the form the app keeps its backup folder.
		Utils.setAppCatalog(prefs, work.getPath() + File.separator);
		// Gives StatFs queries on the backup folder 100000 total, free and available blocks, so
		// any free-space check on it sees room.
		ShadowStatFs.registerStats(work, 100000, 100000, 100000);
		// AsyncTask work now runs on the thread that executes it, so background steps finish
		// inside the click and the looper idle that follow.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// the SDK objects are kept in static fields; each test starts from a new application
		OrangeUtils.session = null;
		OrangeUtils.mApi = null;
		OrangeUtils.mainStateNonce = null;
	}

	/** Links from the screen; the sign-in returns to the screen, which then checks it. */
	private OrangeActivity linkedActivity() {
		ActivityController<OrangeActivity> controller = Robolectric.buildActivity(OrangeActivity.class).setup();
		controller.get().findViewById(R.id.orangeCloud_auth).performClick();
		controller.pause().resume();
		return controller.get();
	}

	private static void write(File f, String text) throws Exception {
		// Creates missing parent folders so nested paths such as applications/data/app.tar can be
		// written directly.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes("UTF-8"));
	}

	@Test
	public void uploadsLocalBackups() throws Exception {
		// Local layout: zip backups at the top, apks under applications and app data under
		// applications/data; the checks below show these land in apps and appsData on the cloud
		// side.
		write(new File(work, BACKUP), "zip");
		write(new File(work, "applications/app.apk"), "apk");
		write(new File(work, "applications/data/app.tar"), "data");
		OrangeActivity activity = linkedActivity();

		activity.findViewById(R.id.orangeCloud_upload).performClick();
		// Runs what the click posted to the main looper, so the upload is done before the checks.
		shadowOf(Looper.getMainLooper()).idle();

		// Bytes are compared, not just existence, so an empty or truncated copy fails.
		assertArrayEquals("zip".getBytes("UTF-8"), Files.readAllBytes(new File(cloud, BACKUP).toPath()));
		assertTrue(new File(cloud, "apps/app.apk").isFile());
		assertTrue(new File(cloud, "appsData/app.tar").isFile());
	}

	@Test
	public void aScreenRestoredInANewProcessStaysLinked() {
		ActivityController<OrangeActivity> before = Robolectric.buildActivity(OrangeActivity.class).setup();
		before.get().findViewById(R.id.orangeCloud_auth).performClick();
		Bundle state = new Bundle();
		// Pause, save and stop mirror the system saving a backgrounded screen's state before its
		// process goes.
		before.pause().saveInstanceState(state).stop();
		// the new process holds none of the SDK objects
		OrangeUtils.session = null;
		OrangeUtils.mApi = null;
		OrangeUtils.mainStateNonce = null;

		// setup(state) hands the bundle to the new screen, the only place the link can come from
		// now; an enabled download button shows the screen treats itself as linked.
		OrangeActivity restored = Robolectric.buildActivity(OrangeActivity.class).setup(state).get();
		assertTrue(restored.findViewById(R.id.orangeCloud_download).isEnabled());
	}

	@Test
	public void downloadsAllIntoEmptyBackupFolder() throws Exception {
		// Two cloud backups with different names and bytes, so both must arrive, not just the
		// newest.
		write(new File(cloud, "backup_2024-02-01-10-00-00.zip"), "old");
		write(new File(cloud, BACKUP), "zip");
		write(new File(cloud, "apps/app.apk"), "apk");
		write(new File(cloud, "appsData/app.tar"), "data");
		OrangeActivity activity = linkedActivity();

		activity.findViewById(R.id.orangeCloud_download).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertArrayEquals("old".getBytes("UTF-8"), Files.readAllBytes(new File(work, "backup_2024-02-01-10-00-00.zip").toPath()));
		assertArrayEquals("zip".getBytes("UTF-8"), Files.readAllBytes(new File(work, BACKUP).toPath()));
		assertTrue(new File(work, "applications/app.apk").isFile());
		assertTrue(new File(work, "applications/data/app.tar").isFile());
	}

	@Test
	public void pendingSyncUploadsInANewProcess() throws Exception {
		linkedActivity();
		// Turned on after linking, so the link is already in place for the sync.
		Utils.setOrangeAutoUpload(prefs, true);
		write(new File(work, BACKUP), "zip");
		// Only session and mApi are dropped here; mainStateNonce keeps the value it got during
		// linking.
		OrangeUtils.session = null;
		OrangeUtils.mApi = null;

		// startCommand returns before the upload is done, so the loop below polls up to 100 rounds
		// of 50 ms, about five seconds.
		Robolectric.buildService(BackupSyncService.class).create().startCommand(0, 1);

		File uploaded = new File(cloud, BACKUP);
		for (int i = 0; i < 100 && !uploaded.isFile(); i++) {
			Thread.sleep(50);
		}
		assertTrue(uploaded.isFile());
	}

	@Test
	public void aScheduledBackupWithAutoUploadAddsTheNewOne() throws Exception {
		((CheckBox) linkedActivity().findViewById(R.id.orangeCloudAutoUpload)).setChecked(true);
		// perform_words turns on a category and backups_interval is set, so the scheduled backup
		// has something to back up.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("perform_words", true).putString("backups_interval", "1").commit();

		// the checkbox also starts the pending sync; the test runs only the scheduled backup
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		// The receiver is called with an empty intent; the BackupService start it makes is taken
		// from the shadow and run by hand.
		new BackupReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent());
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		BackupService service = Robolectric.buildService(BackupService.class, started).create().startCommand(0, 1).get();
		// Stopping itself is taken as the end of the scheduled backup and of what follows it.
		ManualBackup.waitUntil(() -> shadowOf(service).isStoppedBySelf());

		// Exactly one backup_ file must exist locally, and a file of that name must be in the
		// cloud folder.
		String[] made = work.list((dir, name) -> name.startsWith("backup_"));
		assertEquals(1, made.length);
		assertTrue(new File(cloud, made[0]).isFile());
	}

	@Test
	public void theNoCloudWarningsBackupReachesOrange() throws Exception {
		// The screen is opened with the intent built for the noCloudOrange choice of the no-cloud
		// warning.
		Intent chosen = ManualBackup.fromNoCloudWarning(R.id.noCloudOrange, OrangeActivity.class);
		ActivityController<OrangeActivity> controller = Robolectric.buildActivity(OrangeActivity.class, chosen).setup();
		controller.get().findViewById(R.id.orangeCloud_auth).performClick();
		controller.pause().resume();
		((CheckBox) controller.get().findViewById(R.id.orangeCloudAutoUpload)).setChecked(true);
		// Cleared here so the next started service can only come from the backup run below.
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();

		// ManualBackup.run returns the file name of the backup it made, which is then looked for
		// in the cloud folder.
		String made = ManualBackup.run(ManualBackup.started(controller.get(), FileResultsView.class));
		Intent upload = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// The backup's completion must start BackupSyncService.
		assertEquals(BackupSyncService.class.getName(), upload.getComponent().getClassName());
		Robolectric.buildService(BackupSyncService.class, upload).create().startCommand(0, 1);
		ManualBackup.waitUntil(new File(cloud, made)::isFile);
	}

	@Test
	public void theSafetyScreenCountsOrangeBackupsAfterARestart() throws Exception {
		linkedActivity();
		write(new File(cloud, BACKUP), "zip");
		// Models a restart after a backup already sits in the cloud folder.
		OrangeUtils.session = null;
		OrangeUtils.mApi = null;

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The indicator click starts SafetyView; its intent is taken from MainActivity's started
		// activities.
		main.findViewById(R.id.indicator).performClick();
		SafetyView safety = Robolectric.buildActivity(SafetyView.class, ManualBackup.started(main, SafetyView.class)).setup().get();

		// The expected line is the app's own format string filled with 1, the one cloud backup
		// written above.
		String counted = safety.getString(R.string.safetyViewBackupsOrangeCloud, 1);
		ManualBackup.waitUntil(() -> ((TextView) safety.findViewById(R.id.safetyText)).getText().toString().contains(counted));
	}
}
