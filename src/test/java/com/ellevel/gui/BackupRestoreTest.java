package com.ellevel.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.Telephony;
import android.provider.UserDictionary;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.ellevel.R;
import com.ellevel.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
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
 * and the Restore tab's path back (RestoreView tap, BackupView in restore mode, FileResultsView
 * restore), one test per category family, on rows put into the provider stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest {

    private static final String[] KEYS = {"contacts", "callLog", "sms", "bookmarks", "words", "settings", "apns",
            "calendar", "wifi", "secure", "apps", "apps_data"};

    private Application app;
    private ContentResolver cr;
    private String workDir;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        cr = app.getContentResolver();
        // the backup folder, as the folder chooser sets it
        workDir = new File(app.getExternalFilesDir(null), "ElleVel").getAbsolutePath() + File.separator;
        new File(workDir).mkdirs();
        Utils.setAppCatalog(Utils.getSharedPreferences(app), workDir);
        ShadowStatFs.registerStats(workDir, 100000, 100000, 100000);
        MyContext myContext = BYMApplication.getMyContext();
        myContext.setPermReadContacts(true);
        myContext.setPermWriteContacts(true);
        myContext.setPermReadCallog(true);
        myContext.setPermWriteCallog(true);
        myContext.setPermReadCalendar(true);
        myContext.setPermWriteCalendar(true);
        myContext.setPermReadSms(true);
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

        Map<String, String> zip = backup("callLog", "sms");
        assertTrue(zip.keySet().containsAll(Arrays.asList("version.bkp", "calllog.bkp", "sms.bkp", "mms.bkp")));
        assertTrue(zip.get("calllog.bkp").contains("5551234"));
        assertTrue(zip.get("sms.bkp").contains("see you at noon"));

        cr.delete(CallLog.Calls.CONTENT_URI, null, null);
        cr.delete(Telephony.Sms.CONTENT_URI, null, null);
        BackupView chooser = openNewest();
        // the call-log row's preview icon shows the backed-up calls as HTML
        ListView rows = chooser.findViewById(R.id.optionslist);
        rows.getAdapter().getView(1, null, rows).findViewById(R.id.chkImage).performClick();
        Intent preview = waitForStarted(chooser, WebViewActivity.class);
        String html = new String(Files.readAllBytes(Paths.get(
                preview.getStringExtra("web_preview").substring("file://".length()))), "UTF-8");
        assertTrue(html.contains("5551234"));
        restore(chooser);
        assertEquals(1, count(CallLog.Calls.CONTENT_URI, CallLog.Calls.NUMBER + "=?", "5551234"));
        assertEquals(1, count(Telephony.Sms.CONTENT_URI, "body=?", "see you at noon"));
    }

    @Test
    public void wordsGoIntoTheZipComeBackAndOnlyTheNewestBackupsStay() throws Exception {
        Utils.setPreferenceValue(Utils.getSharedPreferences(app), "max_backups_number", "2");
        ContentValues word = new ContentValues();
        word.put(UserDictionary.Words.WORD, "zymurgy");
        word.put(UserDictionary.Words.FREQUENCY, "250");
        word.put(UserDictionary.Words.LOCALE, "en_US");
        cr.insert(UserDictionary.Words.CONTENT_URI, word);

        Map<String, String> zip = backup("words");
        assertTrue(zip.get("words.bkp").contains("zymurgy"));
        String first = Utils.getBackupsFileNames(app).get(0);
        // backups are named by the second they are made in
        Thread.sleep(1000);
        backup("words");
        Thread.sleep(1000);
        backup("words");
        List<String> left = Utils.getBackupsFileNames(app);
        assertEquals(2, left.size());
        assertFalse(left.contains(first));

        cr.delete(UserDictionary.Words.CONTENT_URI, null, null);
        restoreNewest();
        assertEquals(1, count(UserDictionary.Words.CONTENT_URI, UserDictionary.Words.WORD + "=?", "zymurgy"));
    }

    @Test
    public void aDamagedBackupShowsTheDamagedDialog() throws Exception {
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
        assertEquals(null, shadowOf(restoreView).getNextStartedActivity());
    }

    /** Runs a backup of the given categories as the Backup tab starts it, and returns the zip's entries. */
    private Map<String, String> backup(String... categories) throws Exception {
        List<String> before = Utils.getBackupsFileNames(app);
        Intent intent = new Intent(app, FileResultsView.class);
        intent.putExtra("backup", true);
        List<String> chosen = Arrays.asList(categories);
        for (String key : KEYS) {
            intent.putExtra(key, chosen.contains(key));
        }
        FileResultsView results = Robolectric.buildActivity(FileResultsView.class, intent).setup().get();
        String created = app.getString(R.string.backupCreated, "").trim();
        TextView text = results.findViewById(R.id.resultsText);
        waitFor(() -> text.getText().toString().contains(created));
        List<String> after = Utils.getBackupsFileNames(app);
        after.removeAll(before);
        assertEquals(1, after.size());
        return entries(new File(workDir, after.get(0)));
    }

    /** Taps the newest backup in the Restore view and returns the BackupView (restore mode) it opens. */
    private BackupView openNewest() {
        RestoreView restoreView = Robolectric.buildActivity(RestoreView.class).setup().get();
        tapFirstBackup(restoreView);
        Intent confirm = waitForStarted(restoreView, BackupView.class);
        return Robolectric.buildActivity(BackupView.class, confirm).setup().get();
    }

    private void restoreNewest() {
        restore(openNewest());
    }

    /** Presses Start in BackupView (restore mode) and waits for the restore's end. */
    private void restore(BackupView backupView) {
        backupView.findViewById(R.id.startbutton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // the first start offers the promoted app; "no" goes on with the restore
        Dialog promo = ShadowDialog.getLatestDialog();
        if (promo != null && promo.isShowing() && promo.findViewById(R.id.gameNeonAdNo) != null) {
            promo.findViewById(R.id.gameNeonAdNo).performClick();
        }
        Intent run = waitForStarted(backupView, FileResultsView.class);
        FileResultsView results = Robolectric.buildActivity(FileResultsView.class, run).setup().get();
        // restoreSummary takes the "backup" extra away at the end
        waitFor(() -> !results.getIntent().hasExtra("backup"));
    }

    private void tapFirstBackup(RestoreView restoreView) {
        ListView list = restoreView.findViewById(R.id.listView1);
        View row = list.getAdapter().getView(0, null, list);
        row.findViewById(R.id.txtTitle).performClick();
    }

    private Intent waitForStarted(android.app.Activity from, Class<?> target) {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            Intent next;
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
                result.put(entry.getName(), bytes.toString("UTF-8"));
            }
        }
        return result;
    }

    /** Runs the main looper (and its clock) until the condition holds; the runner's threads work meanwhile. */
    private static void waitFor(BooleanSupplier condition) {
        // about a minute of real time (the clock of the test is Robolectric's, moved by idleFor)
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i > 3000) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
