/*
 * Runs the scheduled backup from end to end. setUp writes the schedule preferences and a backup
 * folder, and adds one dictionary word and one call as content to find. runScheduledBackup ticks
 * the scheduled-backups box in PrefsActivity, fires the alarm this arms, and builds BackupService
 * from the started intent, waiting until the service stops itself. The tests then check the zip's
 * entries, the alarm armed for the next run, the chosen weekday after a run and after boot, and
 * the pruning of old backups.
 */
package com.ellevel.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.provider.UserDictionary;
import android.widget.Spinner;

import org.robolectric.RuntimeEnvironment;

import com.ellevel.R;
import com.ellevel.advanced.AdvancedPrefsActivity;
import com.ellevel.gui.ManualBackup;
import com.ellevel.gui.PrefsActivity;
import com.ellevel.receiver.BackupReceiver;
import com.ellevel.utils.Utils;

import java.io.File;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Scheduled backup: settings set through PrefsActivity, the alarm they arm fired into
 * BackupReceiver, and the BackupService it starts.
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduledBackupTest {

    private Application app;
    private File folder;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("perform_words", true)
                .putBoolean("perform_calllogs", true)
                .putString("perform_time_string", "03:00")
                .putString("backups_interval", "1")
                .putBoolean("show_notification", true)
                .commit();
        folder = new File(app.getFilesDir(), "backups");
        folder.mkdirs();
        // Records the folder as the app catalog, so backups land where the tests list files.
        Utils.setAppCatalog(Utils.getSharedPreferences(app), folder.getPath() + File.separator);
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

        ContentValues word = new ContentValues();
        word.put(UserDictionary.Words.WORD, "zanzibar");
        word.put(UserDictionary.Words.FREQUENCY, 200);
        word.put(UserDictionary.Words.LOCALE, "en_US");
        // "zanzibar" and "5550123" are the markers that the test later searches for in words.bkp
        // and calllog.bkp.
        app.getContentResolver().insert(UserDictionary.Words.CONTENT_URI, word);
        ContentValues call = new ContentValues();
        call.put(CallLog.Calls.NUMBER, "5550123");
        call.put(CallLog.Calls.DATE, 1500000000000L);
        call.put(CallLog.Calls.DURATION, 42);
        call.put(CallLog.Calls.TYPE, CallLog.Calls.INCOMING_TYPE);
        app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, call);
    }

    /** Scheduled backups turned on in the settings arm the alarm; firing it runs the backup. */
    private String runScheduledBackup() throws Exception {
        PrefsActivity settings = Robolectric.buildActivity(PrefsActivity.class).setup().get();
        ((CheckBoxPreference) settings.findPreference("perform_backups")).setChecked(true);
        // Runs whatever the preference change queued on the main looper, so the alarm is armed
        // before it is peeked.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertNotNull("turning scheduled backups on arms the alarm", alarm);
        alarms.fireAlarm(alarm);
        ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(alarm.operation);
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BackupService.class.getName(), started.getComponent().getClassName());
        // startId 1 is passed with the received intent, as the system would deliver it.
        BackupService service = Robolectric.buildService(BackupService.class, started).create().startCommand(0, 1).get();
        // waitUntil advances the main looper and its clock until the service has stopped itself,
        // and fails once its timeout passes.
        ManualBackup.waitUntil(() -> shadowOf(service).isStoppedBySelf());
        String[] zips = folder.list((dir, name) -> name.startsWith("backup_"));
        assertEquals(1, zips.length);
        return zips[0];
    }

    private static String entry(ZipFile zip, String name) throws Exception {
        ZipEntry e = zip.getEntry(name);
        assertNotNull(name, e);
        try (InputStream in = zip.getInputStream(e); Scanner s = new Scanner(in, "UTF-8")) {
            // The \A delimiter makes the whole entry a single token; an empty entry has no token
            // and yields "".
            return s.useDelimiter("\\A").hasNext() ? s.next() : "";
        }
    }

    @Test
    public void alarmBacksUpChosenCategoriesAndArmsNextAlarm() throws Exception {
        String name = runScheduledBackup();
        try (ZipFile zip = new ZipFile(new File(folder, name))) {
            assertTrue(entry(zip, "words.bkp").contains("zanzibar"));
            assertTrue(entry(zip, "calllog.bkp").contains("5550123"));
            // setUp chose only words and call logs, so the sms and contacts entries must be
            // absent.
            assertTrue(zip.getEntry("sms.bkp") == null && zip.getEntry("contacts.bkp") == null);
        }
        ShadowAlarmManager.ScheduledAlarm next = alarms.peekNextScheduledAlarm();
        assertNotNull("the service arms the next alarm", next);
        assertEquals(BackupReceiver.class.getName(),
                shadowOf(next.operation).getSavedIntent().getComponent().getClassName());
        // A backups_interval of "1" must give an alarm that repeats daily.
        assertEquals(AlarmManager.INTERVAL_DAY, next.interval);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // show_notification is true, so the run must leave at least one notification.
        assertFalse(shadowOf(nm).getAllNotifications().isEmpty());
    }

    /** The day chosen in the settings ("Saturday" on a Thursday) is armed there, by the run and on boot. */
    @Test
    public void chosenDayIsArmedAndKeptByTheRunAndBoot() throws Exception {
        Calendar day = Calendar.getInstance();
        // Two days ahead, so the armed weekday differs from today's and an alarm that defaults to
        // today fails the check.
        day.add(Calendar.DAY_OF_MONTH, 2);
        PrefsActivity settings = Robolectric.buildActivity(PrefsActivity.class).setup().get();
        ((CheckBoxPreference) settings.findPreference("perform_backups")).setChecked(true);
        ((ListPreference) settings.findPreference("backups_day")).setValue(String.valueOf(day.get(Calendar.DAY_OF_WEEK)));
        assertArmedOn(day);

        // A start without an intent; the run must produce one zip and leave the alarm on the same
        // weekday.
        BackupService service = Robolectric.buildService(BackupService.class).create().startCommand(0, 1).get();
        ManualBackup.waitUntil(() -> shadowOf(service).isStoppedBySelf());
        assertEquals(1, folder.list((dir, name) -> name.startsWith("backup_")).length);
        assertArmedOn(day);

        // A boot must rearm the alarm on the chosen weekday as well.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertArmedOn(day);
    }

    private void assertArmedOn(Calendar day) {
        Calendar armed = Calendar.getInstance();
        // Only the weekday is compared, not the hour or the date.
        armed.setTimeInMillis(alarms.peekNextScheduledAlarm().triggerAtTime);
        assertEquals(day.get(Calendar.DAY_OF_WEEK), armed.get(Calendar.DAY_OF_WEEK));
    }

    @Test
    public void maxBackupsChosenInAdvancedScreenKeepsOnlyTheNewest() throws Exception {
        // An empty file whose backup name carries a timestamp older than any new run.
        File old = new File(folder, "backup_2000-01-01-00-00-00");
        assertTrue(old.createNewFile());
        AdvancedPrefsActivity screen = Robolectric.setupActivity(AdvancedPrefsActivity.class);
        ((Spinner) screen.findViewById(R.id.spinner)).setSelection(0); // "1"
        shadowOf(Looper.getMainLooper()).idle();

        // With one backup allowed, the new zip must differ from the old file and the old file must
        // be deleted; runScheduledBackup has already asserted that only one zip remains.
        assertNotEquals(old.getName(), runScheduledBackup());
        assertFalse(old.exists());
    }
}
