package com.ellevel.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.CallLog;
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
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void sendsABackupOverFtpAndTheReceiverRestoresIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ContentResolver cr = app.getContentResolver();
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty(FtpManager.PORT_PROPERTY, String.valueOf(free.getLocalPort()));
        }
        System.setProperty(NetworkUtils.ADDRESS_PROPERTY, "127.0.0.1");
        File work = tmp.newFolder("backups");
        BackupFileUtils.setAppDirectoryPref(BackupFileUtils.getAppPreferences(app), work.getPath() + File.separator);
        ShadowStatFs.registerStats(work, 100000, 100000, 100000);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
                ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG, Manifest.permission.READ_SMS,
                Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        MyContext myContext = BYMApplication.getMyContext();
        myContext.setPermReadContacts(true);
        myContext.setPermWriteContacts(true);
        myContext.setPermReadCallog(true);
        myContext.setPermWriteCallog(true);
        myContext.setPermReadCalendar(true);
        myContext.setPermWriteCalendar(true);
        myContext.setPermReadSms(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        insertCall(cr, "5551234", 1600000000000L);
        insertCall(cr, "5559876", 1600000100000L);
        List<String> before = calls(cr);

        // the receiving phone: its clone service runs the FTP server
        CloneService cloneService = Robolectric.buildService(CloneService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CloneService.class),
                cloneService.onBind(null));
        CloneActivity receiver = Robolectric.buildActivity(CloneActivity.class).setup().get();
        receiver.findViewById(R.id.cloneReceiveButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1", ((TextView) receiver.findViewById(R.id.typeReceiverIp)).getText().toString());

        // the sending phone: the user types the number the receiver shows
        BackupService backupService = Robolectric.buildService(BackupService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BackupService.class),
                backupService.onBind(null));
        CloneActivity sender = Robolectric.buildActivity(CloneActivity.class).setup().get();
        sender.findViewById(R.id.cloneSendButton).performClick();
        ((EditText) sender.findViewById(R.id.typeSenderProvideIp)).setText("1");
        sender.findViewById(R.id.cloneSendConnect).performClick();
        FileResultsNew progress = Robolectric.buildActivity(FileResultsNew.class, waitForStarted(app, FileResultsNew.class))
                .setup().get();

        Intent restore = waitForStarted(app, FileResultsView.class);
        assertTrue(restore.getBooleanExtra("callLog", false));
        TextView summary = progress.findViewById(R.id.resultsText);
        waitFor(() -> summary.getText().toString().contains(app.getString(R.string.cloneBackupUploaded)));

        cr.delete(CallLog.Calls.CONTENT_URI, null, null);
        assertEquals(0, calls(cr).size());
        FileResultsView results = Robolectric.buildActivity(FileResultsView.class, restore).setup().get();
        waitFor(() -> !results.getIntent().hasExtra("backup"));
        assertEquals(before, calls(cr));
    }

    private static void insertCall(ContentResolver cr, String number, long date) {
        ContentValues call = new ContentValues();
        call.put(CallLog.Calls.NUMBER, number);
        call.put(CallLog.Calls.DATE, date);
        call.put(CallLog.Calls.DURATION, 42);
        call.put(CallLog.Calls.TYPE, CallLog.Calls.INCOMING_TYPE);
        cr.insert(CallLog.Calls.CONTENT_URI, call);
    }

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

    private static Intent waitForStarted(Application app, Class<?> target) {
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
        long end = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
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
