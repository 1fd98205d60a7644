/*
 * Drives the clone screens end to end in one Robolectric process. setUp sets the FTP port property
 * to a free loopback port and the address property to 127.0.0.1. It also sets a temporary backup
 * folder, a connected Wi-Fi network and the needed permissions. clone() then plays a receiving
 * CloneActivity backed by CloneService and a sending CloneActivity backed by BackupService. Each
 * test seeds rows through the shared ContentResolver, reshapes what the receiver should hold in
 * the beforeRestore hook, and checks what the restore leaves. waitFor and waitForStarted pump the
 * main looper while the FTP work runs on other threads.
 */
package com.ellevel.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CallLog;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.ellevel.R;
import com.ellevel.service.BackupService;
import com.ellevel.service.CloneService;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowTelephony;

import unnamed.BackupFileUtils;
import unnamed.FtpManager;
import unnamed.NetworkUtils;

/**
 * One process plays both phones: the receiving CloneActivity starts CloneService (its FTP server on
 * 127.0.0.1), the sending CloneActivity backs up over loopback FTP into it. The two phones share
 * the provider stand-in, so the sender's rows are taken away before the receiver's restore runs.
 */
@RunWith(RobolectricTestRunner.class)
public class CloneActivityTest {

    /**
     * Runtime permissions for contacts, call log, SMS reading and calendar; setUp grants them and
     * the refusal test denies them all at once.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG,
            Manifest.permission.READ_SMS, Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR};

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private ContentResolver cr;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        cr = app.getContentResolver();
        // Port 0 makes the OS pick a free loopback port; the socket closes when the try block
        // ends, so only its number is kept and the FTP server can bind that port later.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty(FtpManager.PORT_PROPERTY, String.valueOf(free.getLocalPort()));
        }
        System.setProperty(NetworkUtils.ADDRESS_PROPERTY, "127.0.0.1");
        File work = tmp.newFolder("backups");
        // Each test gets a fresh temporary backup folder, stored with a trailing separator.
        BackupFileUtils.setAppDirectoryPref(BackupFileUtils.getAppPreferences(app), work.getPath() + File.separator);
        // StatFs reports 100000 total, free and available blocks for that same folder.
        ShadowStatFs.registerStats(work, 100000, 100000, 100000);
        // Makes ConnectivityManager report Wi-Fi as connected.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
                ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(app).grantPermissions(PERMISSIONS);
        // Permissions are set twice: on the shadow application above and, flag by flag, on the
        // app's own MyContext.
        MyContext myContext = BYMApplication.getMyContext();
        myContext.setPermReadContacts(true);
        myContext.setPermWriteContacts(true);
        myContext.setPermReadCallog(true);
        myContext.setPermWriteCallog(true);
        myContext.setPermReadCalendar(true);
        myContext.setPermWriteCalendar(true);
        myContext.setPermReadSms(true);
        // Declares the telephony feature and makes this app the default SMS package.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
    }

    @Test
    public void sendsABackupOverFtpAndTheReceiverRestoresIt() throws Exception {
        // Two incoming calls 100000 ms apart; calls() sorts by date, so the list order is fixed.
        insertCall(cr, "5551234", 1600000000000L, 42);
        insertCall(cr, "5559876", 1600000100000L, 42);
        List<String> before = calls(cr);

        // Emptying the whole call log before the restore means the equality below can only hold if
        // both calls came back from the uploaded backup.
        clone(false, () -> {
            cr.delete(CallLog.Calls.CONTENT_URI, null, null);
            assertEquals(0, calls(cr).size());
        });
        assertEquals(before, calls(cr));
    }

    @Test
    public void aPhoneThatIsNotReceivingGivesTheConnectErrorAndTheScreenGoesOn() {
        // No CloneService is built in this test, so the sender connects to "1" with no receiver
        // started.
        CloneActivity sender = Robolectric.buildActivity(CloneActivity.class).setup().get();
        sender.findViewById(R.id.cloneSendButton).performClick();
        ((EditText) sender.findViewById(R.id.typeSenderProvideIp)).setText("1");
        sender.findViewById(R.id.cloneSendConnect).performClick();

        // The error arrives asynchronously, so the looper is pumped until a dialog exists;
        // isFinishing being false shows the screen stays open afterwards.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(app.getString(R.string.cloneConnectError),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(sender.isFinishing());
    }

    @Test
    public void theReceiversOverwriteBoxReplacesItsOwnCall() throws Exception {
        insertCall(cr, "5551234", 1600000000000L, 61);

        // the receiver holds the same call with another duration
        clone(true, () -> {
            ContentValues own = new ContentValues();
            own.put(CallLog.Calls.DURATION, 5);
            // Sets every call row to 5 seconds, so before the restore the receiver holds the same
            // number and date with another duration.
            cr.update(CallLog.Calls.CONTENT_URI, own, null, null);
        });
        // With the box checked, one row remains with the sent 61 seconds and type 1
        // (INCOMING_TYPE), not two rows.
        assertEquals(Collections.singletonList("5551234/1600000000000/61/1"), calls(cr));
    }

    @Test
    public void clonedEventsAreRestoredIntoTheirCalendar() throws Exception {
        // Only events are deleted before the restore, so this calendar row stays on the receiver
        // for the restored events to match.
        long calendar = ContentUris.parseId(cr.insert(Calendars.CONTENT_URI, values(Calendars.NAME, "Work",
                Calendars.CALENDAR_DISPLAY_NAME, "Work", Calendars.ACCOUNT_NAME, "ann@example.com",
                Calendars.ACCOUNT_TYPE, "com.google", Calendars.CALENDAR_ACCESS_LEVEL, Calendars.CAL_ACCESS_OWNER,
                Calendars.VISIBLE, 1)));
        for (String title : new String[]{"Dentist", "Climbing"}) {
            cr.insert(Events.CONTENT_URI, values(Events.CALENDAR_ID, calendar, Events.TITLE, title,
                    Events.DTSTART, 1600000000000L, Events.DTEND, 1600003600000L, Events.EVENT_TIMEZONE, "UTC"));
        }

        FileResultsView results = clone(false, () -> cr.delete(Events.CONTENT_URI, null, null));
        String shown = ((TextView) results.findViewById(R.id.resultsText)).getText().toString();
        // The summary must show one calendar read, two events restored and no no-match warning.
        assertTrue(shown, shown.contains(app.getString(R.string.readedCalendars) + " 1"));
        assertTrue(shown, shown.contains(app.getString(R.string.restoredCalendar) + " 2"));
        assertFalse(shown, shown.contains(app.getString(R.string.warnNoCalendarMatch)));
    }

    @Test
    public void aNewCloneScreenStaysOpenAfterAReceivedClone() throws Exception {
        // The empty hook leaves the rows as they are; only a finished clone before the next screen
        // opens matters here.
        clone(false, () -> { });

        CloneActivity next = Robolectric.buildActivity(CloneActivity.class).setup().get();
        assertFalse(next.isFinishing());
    }

    @Test
    public void rejectedPermissionsRefreshTheBackupTab() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Before any backup file exists the backup tab shows 0.
        assertEquals("0", ((TextView) main.findViewById(R.id.memoryText)).getText().toString());
        new File(BackupFileUtils.getStorageDirectory(app), "backup_2024-03-05-10-20-30.zip").createNewFile();
        shadowOf(app).denyPermissions(PERMISSIONS);
        CloneActivity clone = Robolectric.buildActivity(CloneActivity.class).setup().get();
        clone.findViewById(R.id.cloneReceiveButton).performClick();
        // Reports the request as denied; after the looper idles, the MainActivity already open
        // must count the file created above.
        clone.onRequestPermissionsResult(2442, PERMISSIONS, new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("1", ((TextView) main.findViewById(R.id.memoryText)).getText().toString());
    }

    /**
     * The receiving phone (its overwrite box as given) starts CloneService and the sending phone
     * uploads its backup; beforeRestore then turns the shared rows into the receiver's. Returns the
     * receiver's restore screen once it is done.
     */
    private FileResultsView clone(boolean overwrite, Runnable beforeRestore) {
        // the receiving phone: its clone service runs the FTP server
        CloneService cloneService = Robolectric.buildService(CloneService.class).create().get();
        // Registering the service's binder under its component makes a bindService for
        // CloneService receive this instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CloneService.class),
                cloneService.onBind(null));
        CloneActivity receiver = Robolectric.buildActivity(CloneActivity.class).setup().get();
        receiver.findViewById(R.id.cloneReceiveButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After the receive tap and an idle looper the receiver shows "1", the same text the
        // sender types below.
        assertEquals("1", ((TextView) receiver.findViewById(R.id.typeReceiverIp)).getText().toString());
        ((CheckBox) receiver.findViewById(R.id.overwriteChk)).setChecked(overwrite);

        // the sending phone: the user types the number the receiver shows
        BackupService backupService = Robolectric.buildService(BackupService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BackupService.class),
                backupService.onBind(null));
        CloneActivity sender = Robolectric.buildActivity(CloneActivity.class).setup().get();
        sender.findViewById(R.id.cloneSendButton).performClick();
        ((EditText) sender.findViewById(R.id.typeSenderProvideIp)).setText("1");
        sender.findViewById(R.id.cloneSendConnect).performClick();
        // The sender's connect starts FileResultsNew; it is built from that intent so its progress
        // text can be watched.
        FileResultsNew progress = Robolectric.buildActivity(FileResultsNew.class, waitForStarted(app, FileResultsNew.class))
                .setup().get();

        // The receiver then asks for FileResultsView with the call log selected; it is built only
        // after beforeRestore, so the restore reads the rows as the hook leaves them.
        Intent restore = waitForStarted(app, FileResultsView.class);
        assertTrue(restore.getBooleanExtra("callLog", false));
        TextView summary = progress.findViewById(R.id.resultsText);
        // Waiting for the upload message keeps the hook from changing the rows while the sender
        // may still be reading them.
        waitFor(() -> summary.getText().toString().contains(app.getString(R.string.cloneBackupUploaded)));

        beforeRestore.run();
        FileResultsView results = Robolectric.buildActivity(FileResultsView.class, restore).setup().get();
        // The restore counts as done once the screen's intent no longer carries the backup extra.
        waitFor(() -> !results.getIntent().hasExtra("backup"));
        return results;
    }

    private static void insertCall(ContentResolver cr, String number, long date, int duration) {
        ContentValues call = new ContentValues();
        call.put(CallLog.Calls.NUMBER, number);
        call.put(CallLog.Calls.DATE, date);
        call.put(CallLog.Calls.DURATION, duration);
        call.put(CallLog.Calls.TYPE, CallLog.Calls.INCOMING_TYPE);
        cr.insert(CallLog.Calls.CONTENT_URI, call);
    }

    /**
     * Takes alternating keys and values and stores each value as its String form; an odd count
     * makes pairs[i + 1] throw ArrayIndexOutOfBoundsException, and a non-String key throws
     * ClassCastException.
     */
    private static ContentValues values(Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        }
        return values;
    }

    /**
     * Each row reads as number/date/duration/type, ascending by date, for example
     * "5551234/1600000000000/61/1".
     */
    private static List<String> calls(ContentResolver cr) {
        List<String> rows = new ArrayList<>();
        try (Cursor c = cr.query(CallLog.Calls.CONTENT_URI, new String[]{CallLog.Calls.NUMBER, CallLog.Calls.DATE,
                CallLog.Calls.DURATION, CallLog.Calls.TYPE}, null, null, CallLog.Calls.DATE)) {
            while (c.moveToNext()) {
                rows.add(c.getString(0) + "/" + c.getLong(1) + "/" + c.getInt(2) + "/" + c.getInt(3));
            }
        }
        return rows;
    }

    /**
     * Pops the shadow's queue of started activities until one targets the given class. Intents for
     * other classes popped on the way are lost, so callers must wait for screens in the order they
     * start. The result is non-null because waitFor fails otherwise.
     */
    private static Intent waitForStarted(Application app, Class<?> target) {
        // A one-element array lets the lambda hand out the match.
        Intent[] found = new Intent[1];
        waitFor(() -> {
            Intent next;
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                if (next.getComponent() != null && target.getName().equals(next.getComponent().getClassName())) {
                    found[0] = next;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Runs the main looper (and its clock) until the condition holds; the other threads work meanwhile. */
    private static void waitFor(BooleanSupplier condition) {
        // Gives up after 60 seconds of wall-clock time.
        long end = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // Each round moves the looper's clock 100 ms forward, then sleeps 20 ms of real time
            // so the FTP threads can progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and keeps looping until the condition holds or the
                // deadline passes.
                Thread.currentThread().interrupt();
            }
        }
    }
}
