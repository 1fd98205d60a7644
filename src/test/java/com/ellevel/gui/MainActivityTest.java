/*
 * Checks MainActivity under Robolectric against backup files placed before the activity is built.
 * The first test covers the toolbar title, the first-run launch, the twelve categories, the
 * Restore tab's list and the screen each of eleven menu items starts. The second deletes one of
 * two backups from the Restore tab and checks the list, the count and that a single BackupFragment
 * remains. The third marks shared storage as a removable card and checks that tapping the card
 * icon leaves one RestoreFragment listing the card's backups.
 */
package com.ellevel.gui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ellevel.R;
import com.ellevel.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The launcher as a user first meets it: the toolbar, the two tabs, the first-run page, and each
 * menu item's screen.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void launchShowsTabsFirstRunPageAndMenuScreens() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Grants all ten permissions before launch.
		shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR,
				Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
				Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG,
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_SMS);
		// a phone's shared storage, with the Android/data folder every phone has
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		new File(Environment.getExternalStorageDirectory(), "Android/data").mkdirs();
		// The working folder named in preferences is created and given one backup file holding
		// four bytes.
		File folder = new File(Utils.getWorkingDirectoryFromPreferences(app));
		folder.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(folder, "backup_2024-03-05-10-20-30.zip"))) {
			out.write(new byte[] {'P', 'K', 5, 6});
		}

		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		assertEquals(app.getString(R.string.app_name), ((Toolbar) activity.findViewById(R.id.tool_bar)).getTitle().toString());
		// The first activity the launch starts is the first-run page.
		assertEquals(FirstRunView.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		ListAdapter categories = ((ListView) activity.findViewById(R.id.optionslist)).getAdapter();
		int[] names = {R.string.contacts, R.string.call_log, R.string.sms, R.string.bookmarks, R.string.words,
				R.string.settings, R.string.apns, R.string.calendar, R.string.wifi, R.string.secureSettings,
				R.string.apps, R.string.appsData};
		// The category list has exactly these twelve labels, in this order.
		assertEquals(names.length, categories.getCount());
		for (int i = 0; i < names.length; i++) {
			assertEquals(app.getString(names[i]), ((LabelItem) categories.getItem(i)).label);
		}

		// the Restore tab, chosen by its title
		((ViewGroup) ((ViewGroup) activity.findViewById(R.id.tabs)).getChildAt(0)).getChildAt(1).performClick();
		// Clicking child 1 of the tab strip inside the tabs view moves the pager to page 1, the
		// Restore tab.
		assertEquals(1, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
		ListAdapter backups = ((ListView) activity.findViewById(R.id.listView1)).getAdapter();
		assertEquals(1, backups.getCount());
		assertEquals("backup_2024-03-05-10-20-30.zip", ((FileLabelItem) backups.getItem(0)).file);
		// The label comes from the file name: 2024-03-05-10-20-30 shows as 2024-03-05 10:20, with
		// the seconds dropped.
		assertEquals(app.getString(R.string.backupLabel) + " 2024-03-05 10:20", ((FileLabelItem) backups.getItem(0)).label);

		int[] items = {R.id.menu_settings, R.id.menu_advanced, R.id.menu_faq, R.id.menu_feedback,
				R.id.menu_cloud_drive, R.id.menu_cloud_dropbox, R.id.menu_cloud_onedrive, R.id.menu_cloud_orange,
				R.id.menu_pp, R.id.menu_about, R.id.menu_help};
		// Screens pair with the menu items by position; the last three items all open
		// FirstRunView.
		String[] screens = {"com.ellevel.gui.PrefsActivity", "com.ellevel.advanced.AdvancedPrefsActivity",
				"com.ellevel.gui.FaqView", "com.ellevel.gui.FeedbackView", "com.ellevel.cloud.drive.DriveActivity",
				"com.ellevel.cloud.dropbox.DropboxActivity", "com.ellevel.cloud.onedrive.OneDriveActivity",
				"com.ellevel.cloud.orange.OrangeActivity", "com.ellevel.gui.FirstRunView",
				"com.ellevel.gui.FirstRunView", "com.ellevel.gui.FirstRunView"};
		for (int i = 0; i < items.length; i++) {
			shadowOf(activity).clickMenuItem(items[i]);
			Intent started = shadowOf(activity).getNextStartedActivity();
			assertEquals(screens[i], started.getComponent().getClassName());
			// Each started screen is also built with its own intent, so a failure while creating
			// it fails the test.
			Robolectric.buildActivity(Class.forName(screens[i]).asSubclass(Activity.class), started).setup();
		}
	}

	@Test
	public void deletingABackupOnTheRestoreTabLeavesOneBackupTabWithTheNewCount() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		new File(Environment.getExternalStorageDirectory(), "Android/data").mkdirs();
		File folder = new File(Utils.getWorkingDirectoryFromPreferences(app));
		folder.mkdirs();
		for (String name : new String[] {"backup_2024-03-05-10-20-30.zip", "backup_2024-03-06-10-20-30.zip"}) {
			new File(folder, name).createNewFile();
		}
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		TextView count = (TextView) activity.findViewById(R.id.memoryText);
		// Two files on launch give a count of 2.
		assertEquals("2", count.getText().toString());

		((ViewGroup) ((ViewGroup) activity.findViewById(R.id.tabs)).getChildAt(0)).getChildAt(1).performClick();
		ListView backups = (ListView) activity.findViewById(R.id.listView1);
		// Builds the first row's view and taps its delete icon; the positive button of the dialog
		// then confirms.
		backups.getAdapter().getView(0, null, backups).findViewById(R.id.ibBackupDelete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// After the deletion the list and the count both show 1, and exactly one BackupFragment is
		// attached.
		assertEquals(1, backups.getAdapter().getCount());
		assertEquals(1, activity.getSupportFragmentManager().getFragments().stream()
				.filter(f -> f instanceof BackupFragment).count());
		assertEquals("1", ((TextView) activity.findViewById(R.id.memoryText)).getText().toString());
	}

	@Test
	public void choosingTheCardLeavesOneRestoreTabListingTheCardsBackups() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// the phone's shared storage is its SD card
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Shared storage is marked removable; the one backup in the chosen catalog must not appear
		// in the Restore list.
		ShadowEnvironment.setExternalStorageRemovable(Environment.getExternalStorageDirectory(), true);
		File chosen = new File(app.getFilesDir(), "ElleVel");
		chosen.mkdirs();
		new File(chosen, "backup_2024-03-05-10-20-30.zip").createNewFile();
		Utils.setAppCatalog(Utils.getSharedPreferences(app), chosen.getPath() + File.separator);
		// The card folder from getDirectoryEasy(true) receives two backups.
		File card = new File(Utils.getDirectoryEasy(true));
		card.mkdirs();
		for (String name : new String[] {"backup_2024-04-01-10-20-30.zip", "backup_2024-04-02-10-20-30.zip"}) {
			new File(card, name).createNewFile();
		}
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		activity.findViewById(R.id.sd_cardImage).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// Tapping the card icon must leave exactly one RestoreFragment.
		assertEquals(1, activity.getSupportFragmentManager().getFragments().stream()
				.filter(f -> f instanceof RestoreFragment).count());
		((ViewGroup) ((ViewGroup) activity.findViewById(R.id.tabs)).getChildAt(0)).getChildAt(1).performClick();
		ListAdapter backups = ((ListView) activity.findViewById(R.id.listView1)).getAdapter();
		assertEquals(2, backups.getCount());
		// The newer backup, 04-02, is listed first, then 04-01.
		assertEquals("backup_2024-04-02-10-20-30.zip", ((FileLabelItem) backups.getItem(0)).file);
		assertEquals("backup_2024-04-01-10-20-30.zip", ((FileLabelItem) backups.getItem(1)).file);
	}
}
