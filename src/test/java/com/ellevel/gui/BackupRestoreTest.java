/*
 * Robolectric round-trip tests of the app's backup and restore, one category family each. A test
 * puts rows or files in place, runs a backup with the chosen category extras and reads the new zip
 * through entries. It then removes what was backed up, restores through the Restore tab and counts
 * what came back. backup diffs the backup list before and after to find the one new zip, while
 * openNewest and restore walk MainActivity, BackupView and FileResultsView by taking each started
 * intent from the previous screen's shadow. waitFor lets background work finish by idling the main
 * looper in steps.
 */
package com.ellevel.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CallLog;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.provider.Settings;
import android.provider.Telephony;
import android.provider.UserDictionary;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.ellevel.R;
import com.ellevel.service.APKInstallService;
import com.ellevel.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowTelephony;

/**
 * The Backup tab's run (FileResultsView in backup mode, with the extras BackupFragment.runBackup puts)
 * and the Restore tab's path back (MainActivity's Restore tab tap, BackupView in restore mode,
 * FileResultsView restore), one test per category family, on rows put into the provider stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest {

    /**
     * Every category extra that backup sets; each gets an explicit true or false, so a category
     * not chosen is off rather than absent.
     */
    private static final String[] KEYS = {"contacts", "callLog", "sms", "bookmarks", "words", "settings", "apns",
            "calendar", "wifi", "secure", "apps_list_backup", "apps", "apps_data"};

    private Application app;
    private ContentResolver cr;
    /**
     * Absolute path ending in a separator, the form given to setAppCatalog; helpers join names
     * onto it with new File(workDir, name).
     */
    private String workDir;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        cr = app.getContentResolver();
        // the backup folder, as the folder chooser sets it
        workDir = new File(app.getExternalFilesDir(null), "ElleVel").getAbsolutePath() + File.separator;
        new File(workDir).mkdirs();
        Utils.setAppCatalog(Utils.getSharedPreferences(app), workDir);
        // Gives StatFs queries on the backup folder 100000 total, free and available blocks, so
        // any free-space check sees room.
        ShadowStatFs.registerStats(workDir, 100000, 100000, 100000);
        // MyContext, held by BYMApplication, carries permission flags of its own, so each is set
        // there as well as granted on the shadow below.
        MyContext myContext = BYMApplication.getMyContext();
        myContext.setPermReadContacts(true);
        myContext.setPermWriteContacts(true);
        myContext.setPermReadCallog(true);
        myContext.setPermWriteCallog(true);
        myContext.setPermReadCalendar(true);
        myContext.setPermWriteCalendar(true);
        myContext.setPermReadSms(true);
        // the same permissions granted, as MainActivity reads them at its start
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG,
                Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_SMS);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        // the restore of SMS needs this app as the default SMS app
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
    }

    @Test
    public void callLogAndMessagesGoIntoTheZipAndComeBack() throws Exception {
        ContentValues call = new ContentValues();
        call.put(CallLog.Calls.NUMBER, "5551234");
        call.put(CallLog.Calls.DATE, "1600000000000");
        call.put(CallLog.Calls.DURATION, "42");
        call.put(CallLog.Calls.TYPE, "1");
        cr.insert(CallLog.Calls.CONTENT_URI, call);
        ContentValues sms = new ContentValues();
        sms.put("address", "5559876");
        sms.put("body", "see you at noon");
        sms.put("date", "1600000001000");
        sms.put("type", "1");
        sms.put("read", "1");
        cr.insert(Telephony.Sms.CONTENT_URI, sms);

        // Asking for sms alone also yields mms.bkp, and version.bkp comes with the chosen category
        // files.
        Map<String, String> zip = backup("callLog", "sms");
        assertTrue(zip.keySet().containsAll(Arrays.asList("version.bkp", "calllog.bkp", "sms.bkp", "mms.bkp")));
        assertTrue(zip.get("calllog.bkp").contains("5551234"));
        assertTrue(zip.get("sms.bkp").contains("see you at noon"));

        // Both tables are emptied, so a count of 1 after restore shows one row came back, not an
        // extra copy.
        cr.delete(CallLog.Calls.CONTENT_URI, null, null);
        cr.delete(Telephony.Sms.CONTENT_URI, null, null);
        BackupView chooser = openNewest();
        // the call-log row's preview icon shows the page of the backed-up calls
        ListView rows = chooser.findViewById(R.id.optionslist);
        // Position 1 of the options list is the call-log row.
        rows.getAdapter().getView(1, null, rows).findViewById(R.id.chkImage).performClick();
        WebViewActivity preview = Robolectric.buildActivity(WebViewActivity.class,
                waitForStarted(chooser, WebViewActivity.class)).setup().get();
        // The last loaded URL is a file URI; the file it names is read to check the page's
        // content, not just the URL.
        String shown = shadowOf((WebView) preview.findViewById(R.id.webview)).getLastLoadedUrl();
        assertTrue(new String(Files.readAllBytes(Paths.get(URI.create(shown))), "UTF-8").contains("5551234"));
        // The restore starts from the same chooser after the preview was opened.
        restore(chooser);
        assertEquals(1, count(CallLog.Calls.CONTENT_URI, CallLog.Calls.NUMBER + "=?", "5551234"));
        assertEquals(1, count(Telephony.Sms.CONTENT_URI, "body=?", "see you at noon"));
    }

    @Test
    public void wordsGoIntoTheZipComeBackAndOnlyTheNewestBackupsStay() throws Exception {
        // Keeps at most two backups; three are made below, so the first must be pruned.
        Utils.setPreferenceValue(Utils.getSharedPreferences(app), "max_backups_number", "2");
        ContentValues word = new ContentValues();
        word.put(UserDictionary.Words.WORD, "zymurgy");
        word.put(UserDictionary.Words.FREQUENCY, "250");
        word.put(UserDictionary.Words.LOCALE, "en_US");
        cr.insert(UserDictionary.Words.CONTENT_URI, word);

        // apps_list_backup is added to check appsList.bkp in the same zip.
        Map<String, String> zip = backup("words", "apps_list_backup");
        assertTrue(zip.get("words.bkp").contains("zymurgy"));
        // the apps list holds this app, the only launchable one
        assertTrue(zip.get("appsList.bkp").contains(app.getPackageName()));
        // Recorded so the check after the third backup can tell it is gone.
        String first = Utils.getBackupsFileNames(app).get(0);
        // backups are named by the second they are made in
        Thread.sleep(1000);
        backup("words");
        Thread.sleep(1000);
        backup("words");
        List<String> left = Utils.getBackupsFileNames(app);
        assertEquals(2, left.size());
        // Exactly two left and the first missing means the oldest was removed, not a newer one.
        assertFalse(left.contains(first));

        cr.delete(UserDictionary.Words.CONTENT_URI, null, null);
        // The newest backup also holds the word, since the row was only removed after all three
        // runs.
        restoreNewest();
        assertEquals(1, count(UserDictionary.Words.CONTENT_URI, UserDictionary.Words.WORD + "=?", "zymurgy"));
    }

    @Test
    public void aDamagedBackupShowsTheDamagedDialog() throws Exception {
        // A name in the backup form, without .zip, holding plain text, so opening it as an archive
        // fails.
        try (FileOutputStream out = new FileOutputStream(new File(workDir, "backup_2020-01-01-00-00-00"))) {
            out.write("this is not a zip archive".getBytes("UTF-8"));
        }
        RestoreView restoreView = Robolectric.buildActivity(RestoreView.class).setup().get();
        tapFirstBackup(restoreView);
        String damaged = app.getString(R.string.errorsZipFileDamaged);
        waitFor(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && damaged.equals(String.valueOf(shadowOf(dialog).getMessage()));
        });
        // The damaged file must not lead on to any other screen.
        assertEquals(null, shadowOf(restoreView).getNextStartedActivity());
    }

    @Test
    public void contactsAndTheirGroupsComeBack() throws Exception {
        // A group, a raw contact and three data rows joined by the raw id, with the membership row
        // pointing at the group's row id.
        long group = ContentUris.parseId(cr.insert(Groups.CONTENT_URI, values(Groups.TITLE, "Climbing club")));
        long raw = ContentUris.parseId(cr.insert(RawContacts.CONTENT_URI, new ContentValues()));
        cr.insert(Data.CONTENT_URI, values(Data.RAW_CONTACT_ID, raw, Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE,
                StructuredName.DISPLAY_NAME, "Ann Lee", StructuredName.GIVEN_NAME, "Ann", StructuredName.FAMILY_NAME, "Lee"));
        cr.insert(Data.CONTENT_URI, values(Data.RAW_CONTACT_ID, raw, Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE,
                Phone.NUMBER, "600100200", Phone.TYPE, Phone.TYPE_MOBILE));
        cr.insert(Data.CONTENT_URI, values(Data.RAW_CONTACT_ID, raw, Data.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE,
                GroupMembership.GROUP_ROW_ID, group));

        Map<String, String> zip = backup("contacts");
        // The phone number lands in contacts.bkp and the group title in its own contactGroups.bkp.
        assertTrue(zip.get("contacts.bkp").contains("600100200"));
        assertTrue(zip.get("contactGroups.bkp").contains("Climbing club"));

        cr.delete(Contacts.CONTENT_URI, null, null);
        cr.delete(Groups.CONTENT_URI, null, null);
        restoreNewest();
        assertEquals(1, count(Data.CONTENT_URI, Phone.NUMBER + "=?", "600100200"));
        assertEquals(1, count(Groups.CONTENT_URI, Groups.TITLE + "=?", "Climbing club"));
        // One membership row after restore shows the group membership came back with the contact.
        assertEquals(1, count(Data.CONTENT_URI, Data.MIMETYPE + "=?", GroupMembership.CONTENT_ITEM_TYPE));
    }

    @Test
    public void calendarsAndEventsComeBack() throws Exception {
        // Number values pass through values as longs, e.g. CAL_ACCESS_OWNER and VISIBLE 1.
        long calendar = ContentUris.parseId(cr.insert(Calendars.CONTENT_URI, values(Calendars.NAME, "Work",
                Calendars.CALENDAR_DISPLAY_NAME, "Work", Calendars.ACCOUNT_NAME, "ann@example.com",
                Calendars.ACCOUNT_TYPE, "com.google", Calendars.OWNER_ACCOUNT, "ann@example.com",
                Calendars.CALENDAR_ACCESS_LEVEL, Calendars.CAL_ACCESS_OWNER, Calendars.VISIBLE, 1)));
        cr.insert(Events.CONTENT_URI, values(Events.CALENDAR_ID, calendar, Events.TITLE, "Dentist",
                Events.DTSTART, 1600000000000L, Events.DTEND, 1600003600000L, Events.EVENT_TIMEZONE, "UTC"));

        Map<String, String> zip = backup("calendar");
        assertTrue(zip.get("calendars.bkp").contains("Work"));
        assertTrue(zip.get("calendar.bkp").contains("Dentist"));

        // calendars belong to their accounts: the restore maps the backed-up calendar to the
        // phone's one of that account and puts the events back into it
        cr.delete(Events.CONTENT_URI, null, null);
        restoreNewest();
        // The calendar row itself was kept, so the restored event must carry its original id.
        assertEquals(1, count(Events.CONTENT_URI, Events.CALENDAR_ID + "=? AND " + Events.TITLE + "='Dentist'",
                String.valueOf(calendar)));
    }

    /** System and secure settings, APNs and the preferred APN, through the companion provider (bym_cp). */
    @Test
    public void settingsAndApnsComeBack() throws Exception {
        Utils.setPreferenceBooleanValue(Utils.getSharedPreferences(app), "bym_cp", true);
        Uri apns = Uri.parse("content://com.ellevel.bymprovider/apn");
        Uri preferred = Uri.parse("content://com.ellevel.bymprovider/apnpreffered");
        // the tables of a phone are never empty: a row of each stays when the backed-up one is removed
        cr.insert(Settings.System.CONTENT_URI, values("name", "volume_ring", "value", "5"));
        cr.insert(Settings.System.CONTENT_URI, values("name", "screen_off_timeout", "value", "60000"));
        cr.insert(Settings.Secure.CONTENT_URI, values("name", "accessibility_enabled", "value", "0"));
        cr.insert(Settings.Secure.CONTENT_URI, values("name", "default_input_method", "value", "org.example.ime/.Ime"));
        cr.insert(apns, values("name", "Mms", "numeric", "26001", "mcc", "260", "mnc", "01", "apn", "mms", "current", 1));
        ContentValues net = values("name", "Net", "numeric", "26001", "mcc", "260", "mnc", "01", "apn", "internet",
                "type", "default", "current", 1);
        // The preferred row is pointed at the Net APN by its id, so apnsPreffered.bkp is expected
        // to hold internet.
        cr.update(preferred, values("apn_id", ContentUris.parseId(cr.insert(apns, net))), null, null);

        Map<String, String> zip = backup("settings", "apns", "secure");
        assertTrue(zip.get("settings.bkp").contains("screen_off_timeout"));
        assertTrue(zip.get("secure.bkp").contains("org.example.ime/.Ime"));
        assertTrue(zip.get("apns.bkp").contains("internet"));
        assertTrue(zip.get("apnsPreffered.bkp").contains("internet"));

        cr.delete(Settings.System.CONTENT_URI, "name=?", new String[] {"screen_off_timeout"});
        cr.delete(Settings.Secure.CONTENT_URI, "name=?", new String[] {"default_input_method"});
        cr.delete(apns, "name=?", new String[] {"Net"});
        cr.delete(preferred, null, null);
        restoreNewest();
        assertEquals(1, count(Settings.System.CONTENT_URI, "value=?", "60000"));
        assertEquals(1, count(Settings.Secure.CONTENT_URI, "value=?", "org.example.ime/.Ime"));
        assertEquals(1, count(apns, "apn=?", "internet"));
        // Matching apn=internet shows the preference points at the Net APN again.
        assertEquals(1, count(preferred, "apn=?", "internet"));
    }

    @Test
    public void anMmsWithAPictureComesBack() throws Exception {
        byte[] picture = "the bytes of a picture of a beach".getBytes("UTF-8");
        // thread 1 is the conversation with 5551212
        cr.insert(Uri.parse("content://mms-sms/canonical-address"), values("_id", 7, "address", "5551212"));
        // The recipients value 7 refers to the canonical address row inserted with _id 7.
        cr.insert(Uri.parse("content://mms-sms/conversations/1/recipients"), values("recipient_ids", "7"));
        // The message sits in thread 1; its text and image parts are attached under its id.
        long mms = ContentUris.parseId(cr.insert(Uri.parse("content://mms"), values("thread_id", 1, "date", 1600000002L,
                "msg_box", 1, "read", 1, "m_type", 132, "sub", "holiday", "ct_t", "application/vnd.wap.multipart.related")));
        cr.insert(Uri.parse("content://mms/" + mms + "/part"), values("ct", "text/plain", "seq", 0, "text", "look at this"));
        Uri part = cr.insert(Uri.parse("content://mms/" + mms + "/part"), values("ct", "image/png", "seq", 0,
                "name", "beach.png", "cl", "beach.png", "_data", "/data/mms/PART_1"));
        // The picture bytes go into the image part's data through the content resolver.
        try (OutputStream out = cr.openOutputStream(part)) {
            out.write(picture);
        }

        Map<String, String> zip = backup("sms");
        assertTrue(zip.get("mms.bkp").contains("look at this"));
        // Some zip entry holds exactly the picture's bytes, so the image is stored as an entry of
        // its own.
        assertTrue(zip.containsValue("the bytes of a picture of a beach"));

        // Messages and parts are both cleared, so the restore must recreate the parts under the
        // new message.
        cr.delete(Uri.parse("content://mms"), null, null);
        cr.delete(Uri.parse("content://mms/part"), null, null);
        restoreNewest();
        assertEquals(1, count(Uri.parse("content://mms"), "sub=?", "holiday"));
        assertEquals(1, count(Uri.parse("content://mms/part"), "text=?", "look at this"));
        // The image part is found by content type and its bytes read back through its own part
        // URI.
        try (Cursor c = cr.query(Uri.parse("content://mms/part"), null, "ct=?", new String[] {"image/png"}, null)) {
            assertTrue(c.moveToFirst());
            try (InputStream in = cr.openInputStream(Uri.parse("content://mms/part/" + c.getLong(c.getColumnIndex("_id"))))) {
                assertTrue(Arrays.equals(picture, in.readAllBytes()));
            }
        }
    }

    /**
     * The Apps row with root on: the chosen app's apk is packed into the folder's applications/
     * archive named by its package, and its record goes into apps.bkp.
     */
    @Test
    public void theChosenAppsApkIsPacked() throws Exception {
        // Root on and the package chosen, as the Apps row selection would set them.
        File apk = installRootAndApp("org.example.notes", "Notes");
        BYMApplication.getMyContext().setSelectedAppsPackages(new String[] {"org.example.notes"});

        Map<String, String> zip = backup("apps");
        assertTrue(zip.get("apps.bkp").contains("Notes"));
        assertTrue(zip.get("apps.bkp").contains("org.example.notes"));
        // entries opens that file as a zip; the entry named after the temp apk file must hold the
        // bytes installApp wrote.
        Map<String, String> packed = entries(new File(workDir, "applications/org.example.notes"));
        assertEquals("the bytes of the apk", packed.get(apk.getName()));
    }

    /**
     * The Apps data row with root on: the chosen app's data folder is packed and the restore puts
     * its files back. The app copies from and to the fixed /data/data/<package> (no setting moves
     * it), so the test makes that folder for an example package on this machine and removes what
     * it made.
     */
    @Test
    public void theChosenAppsDataComesBack() throws Exception {
        File data = new File("/data/data/org.example.diary");
        // Walks up to the highest folder that did not exist, so the finally removes only what this
        // test creates; e.g. if /data is missing, made ends as /data.
        File made = data;
        while (!made.getParentFile().exists()) {
            made = made.getParentFile();
        }
        try {
            Files.createDirectories(data.toPath().resolve("files"));
            Files.write(data.toPath().resolve("files/diary.txt"), "dear diary".getBytes("UTF-8"));
            File apk = installRootAndApp("org.example.diary", "Diary");
            // The data selection takes apk paths, with the packages in a parallel array.
            BYMApplication.getMyContext().setSelectedAppsData(new String[] {apk.getPath()});
            BYMApplication.getMyContext().setSelectedAppsDataPackages(new String[] {"org.example.diary"});

            assertTrue(backup("apps_data").get("appsdata.bkp").contains("org.example.diary"));
            // Only the file is deleted; its folder stays for the restore to write into.
            Files.delete(data.toPath().resolve("files/diary.txt"));
            restoreNewest();
            assertEquals("dear diary", new String(Files.readAllBytes(data.toPath().resolve("files/diary.txt")), "UTF-8"));
        } finally {
            // Deletes the topmost created folder and everything under it.
            FileUtils.deleteDirectory(made);
        }
    }

    /**
     * Wi-Fi with root on: a hidden network in the phone's /data/misc/wifi/wpa_supplicant.conf goes
     * into wifi.bkp and comes back into that file. The app reads and writes that fixed path, so the
     * test makes the file on this machine and removes what it made.
     */
    @Test
    public void aHiddenWifiNetworkComesBack() throws Exception {
        File conf = new File("/data/misc/wifi/wpa_supplicant.conf");
        // The same walk-up as for the app data folder, so only folders this test creates are
        // removed.
        File made = conf;
        while (!made.getParentFile().exists()) {
            made = made.getParentFile();
        }
        try {
            Files.createDirectories(conf.toPath().getParent());
            // scan_ssid=1 marks the network as hidden in wpa_supplicant.conf.
            Files.write(conf.toPath(), ("ctrl_interface=wlan0\n\nnetwork={\n\tssid=\"Home network\"\n\tscan_ssid=1\n"
                    + "\tpsk=\"secret12\"\n\tkey_mgmt=WPA-PSK\n}\n").getBytes("UTF-8"));
            Utils.setPreferenceBooleanValue(Utils.getSharedPreferences(app), "root_access", true);
            // Root is on in both the preference and MyContext.
            BYMApplication.getMyContext().setRooted(true);

            assertTrue(backup("wifi").get("wifi.bkp").contains("Home network"));
            // Leaves only the interface line, so the network can come back only from the backup.
            Files.write(conf.toPath(), "ctrl_interface=wlan0\n".getBytes("UTF-8"));
            restoreNewest();
            assertTrue(new String(Files.readAllBytes(conf.toPath()), "UTF-8").contains("ssid=\"Home network\""));
        } finally {
            // deleteQuietly removes a file or a folder tree and ignores failures.
            FileUtils.deleteQuietly(made);
        }
    }

    /** Turns root on and installs a launchable app of the given package; returns its apk. */
    private File installRootAndApp(String pkg, String label) throws Exception {
        // Root is turned on both in the preference and in MyContext.
        Utils.setPreferenceBooleanValue(Utils.getSharedPreferences(app), "root_access", true);
        BYMApplication.getMyContext().setRooted(true);
        return installApp(pkg, label);
    }

    /** Installs a launchable app of the given package; returns its apk. */
    private File installApp(String pkg, String label) throws Exception {
        // The label is the temp file prefix, so it must be at least three characters long.
        File apk = File.createTempFile(label, ".apk");
        apk.deleteOnExit();
        Files.write(apk.toPath(), "the bytes of the apk".getBytes("UTF-8"));
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        // Both source paths point at the temp file, so either one read by the app gives the same
        // bytes.
        info.applicationInfo.sourceDir = info.applicationInfo.publicSourceDir = apk.getPath();
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = pkg;
        launcher.activityInfo.name = pkg + ".Main";
        launcher.activityInfo.applicationInfo = info.applicationInfo;
        // Answering the launcher query for this package makes it launchable, which is what an apps
        // list of launchable apps picks up.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), launcher);
        return apk;
    }

    /**
     * A phone whose user refused root: an Apps backup the app made, the app then removed, and the
     * Restore tab's Apps row opens AppsView. Install commits the backed-up apk; an installer
     * refusal shows the installer's message, and after a success the button reads Update.
     */
    @Test
    public void withoutRootInstallCommitsTheBackedUpApk() throws Exception {
        // Set for this test only; the finally clears it so later tests see it unset.
        System.setProperty("ellevel.root.refused", "true");
        try {
            installApp("org.example.notes", "Notes");
            BYMApplication.getMyContext().setSelectedAppsPackages(new String[] {"org.example.notes"});
            backup("apps");
            // Removed after the backup, so AppsView offers Install for it.
            shadowOf(app.getPackageManager()).removePackage("org.example.notes");

            BackupView backupView = openNewest();
            ListView rows = backupView.findViewById(R.id.optionslist);
            for (int i = 0; i < rows.getAdapter().getCount(); i++) {
                // Rows are matched by their key rather than position.
                if ("apps".equals(((LabelItem) rows.getAdapter().getItem(i)).key)) {
                    View title = rows.getAdapter().getView(i, null, rows).findViewById(R.id.chkTitle);
                    title.performClick(); // the row starts ticked: untick, then tick
                    title.performClick();
                }
            }
            AppsView apps = Robolectric.buildActivity(AppsView.class, waitForStarted(backupView, AppsView.class)).setup().get();
            ListView list = apps.findViewById(R.id.listView1);

            // A conflict status with a message: the screen must show that message in a dialog.
            startInstallerResult(install(list).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_CONFLICT)
                    .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "INSTALL_FAILED_CONFLICTING_PROVIDER"));
            assertEquals("INSTALL_FAILED_CONFLICTING_PROVIDER",
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

            // A second install that succeeds turns the button text to the update label.
            startInstallerResult(install(list).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
            TextView button = list.getAdapter().getView(0, null, list).findViewById(R.id.installbutton);
            assertEquals(app.getString(R.string.update), button.getText().toString());
        } finally {
            System.clearProperty("ellevel.root.refused");
        }
    }

    /** Taps the first app's Install button; returns the status intent of the session it committed. */
    private Intent install(ListView list) {
        // Tapping Install commits a session; the newest session is the one just made, and it is
        // marked to succeed.
        list.getAdapter().getView(0, null, list).findViewById(R.id.installbutton).performClick();
        PackageInstaller installer = app.getPackageManager().getPackageInstaller();
        List<PackageInstaller.SessionInfo> sessions = installer.getMySessions();
        shadowOf(installer).setSessionSucceeds(sessions.get(sessions.size() - 1).getSessionId());
        // The commit's status comes as a start of APKInstallService; it is returned for the test
        // to add a status and deliver.
        Intent status = shadowOf(app).getNextStartedService();
        assertEquals(APKInstallService.class.getName(), status.getComponent().getClassName());
        return status;
    }

    /** Hands the installer's status to APKInstallService, as the system does. */
    private void startInstallerResult(Intent status) {
        // Delivers the status, then runs what the service posted to the main looper, such as the
        // dialog or the list refresh.
        Robolectric.buildService(APKInstallService.class, status).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds ContentValues from key, value pairs. Any Number becomes a long, e.g. values("seq", 0)
     * stores 0L; any other value is cast to String, so a value of another type throws
     * ClassCastException and an odd count of arguments throws ArrayIndexOutOfBoundsException.
     */
    private static ContentValues values(Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            if (pairs[i + 1] instanceof Number) {
                values.put((String) pairs[i], ((Number) pairs[i + 1]).longValue());
            } else {
                values.put((String) pairs[i], (String) pairs[i + 1]);
            }
        }
        return values;
    }

    /** Runs a backup of the given categories as the Backup tab starts it, and returns the zip's entries. */
    private Map<String, String> backup(String... categories) throws Exception {
        // The names before the run; the one name added afterwards is this backup.
        List<String> before = Utils.getBackupsFileNames(app);
        Intent intent = new Intent(app, FileResultsView.class);
        intent.putExtra("backup", true);
        List<String> chosen = Arrays.asList(categories);
        for (String key : KEYS) {
            // Every key gets an explicit boolean, so unchosen categories are off.
            intent.putExtra(key, chosen.contains(key));
        }
        FileResultsView results = Robolectric.buildActivity(FileResultsView.class, intent).setup().get();
        // backupCreated formatted with an empty argument and trimmed gives its fixed text, which
        // the results text contains once the run ends.
        String created = app.getString(R.string.backupCreated, "").trim();
        TextView text = results.findViewById(R.id.resultsText);
        waitFor(() -> text.getText().toString().contains(created));
        List<String> after = Utils.getBackupsFileNames(app);
        after.removeAll(before);
        // Exactly one new file; none or two would mean the run did not make a single backup.
        assertEquals(1, after.size());
        // The zip is read back through entries, keyed by entry name.
        return entries(new File(workDir, after.get(0)));
    }

    /** Taps the newest backup on the app's Restore tab and returns the BackupView (restore mode) it opens. */
    private BackupView openNewest() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewGroup) ((ViewGroup) main.findViewById(R.id.tabs)).getChildAt(0)).getChildAt(1).performClick();
        ListView list = (ListView) main.findViewById(R.id.listView1);
        list.getAdapter().getView(0, null, list).findViewById(R.id.txtTitle).performClick();
        Intent confirm = waitForStarted(main, BackupView.class);
        // Built from the intent MainActivity started, so BackupView gets the restore-mode extras.
        return Robolectric.buildActivity(BackupView.class, confirm).setup().get();
    }

    private void restoreNewest() {
        restore(openNewest());
    }

    /** Presses Start in BackupView (restore mode) and waits for the restore's end. */
    private void restore(BackupView backupView) {
        backupView.findViewById(R.id.startbutton).performClick();
        // Idling first lets any dialog that Start opens show before it is checked.
        shadowOf(Looper.getMainLooper()).idle();
        // the first start offers the promoted app; "no" goes on with the restore
        Dialog promo = ShadowDialog.getLatestDialog();
        if (promo != null && promo.isShowing() && promo.findViewById(R.id.gameNeonAdNo) != null) {
            promo.findViewById(R.id.gameNeonAdNo).performClick();
        }
        // The restore run is the FileResultsView that BackupView starts.
        Intent run = waitForStarted(backupView, FileResultsView.class);
        FileResultsView results = Robolectric.buildActivity(FileResultsView.class, run).setup().get();
        // restoreSummary takes the "backup" extra away at the end
        waitFor(() -> !results.getIntent().hasExtra("backup"));
    }

    /**
     * Row 0 of the restore list; tapping its title opens that backup.
     */
    private void tapFirstBackup(RestoreView restoreView) {
        ListView list = restoreView.findViewById(R.id.listView1);
        View row = list.getAdapter().getView(0, null, list);
        row.findViewById(R.id.txtTitle).performClick();
    }

    private Intent waitForStarted(android.app.Activity from, Class<?> target) {
        // A one-element array holds the match, because the lambda can only capture effectively
        // final locals.
        Intent[] found = new Intent[1];
        waitFor(() -> {
            Intent next;
            // Drains the started activities; non-matching intents are consumed and lost, so a
            // later call cannot find them.
            while ((next = shadowOf(from).getNextStartedActivity()) != null) {
                if (next.getComponent() != null && target.getName().equals(next.getComponent().getClassName())) {
                    found[0] = next;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    private int count(Uri uri, String selection, String arg) {
        try (Cursor c = cr.query(uri, null, selection, new String[] {arg}, null)) {
            // A null cursor gives -1, kept apart from a count of 0.
            return c == null ? -1 : c.getCount();
        }
    }

    private static Map<String, String> entries(File zip) throws Exception {
        Map<String, String> result = new HashMap<>();
        try (ZipFile zipFile = new ZipFile(zip)) {
            Enumeration<? extends ZipEntry> e = zipFile.entries();
            while (e.hasMoreElements()) {
                ZipEntry entry = e.nextElement();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (InputStream in = zipFile.getInputStream(entry)) {
                    in.transferTo(bytes);
                }
                // Each entry is decoded as UTF-8 text, so binary entries compare only as text; a
                // repeated name keeps the last one.
                result.put(entry.getName(), bytes.toString("UTF-8"));
            }
        }
        return result;
    }

    /** Runs the main looper (and its clock) until the condition holds; the runner's threads work meanwhile. */
    private static void waitFor(BooleanSupplier condition) {
        // about a minute of real time (the clock of the test is Robolectric's, moved by idleFor)
        for (int i = 0; !condition.getAsBoolean(); i++) {
            // Fails after 3001 checks of the condition.
            if (i > 3000) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set for the caller; the loop still goes on.
                Thread.currentThread().interrupt();
            }
        }
    }
}
