/*
 * Runs one backup pass. It decides which data categories to save from the launch intent or from
 * stored preferences, writes each selected category to its own file, and zips the files. It can
 * then copy the archive to removable storage and upload it to cloud services or an FTP server.
 * executeBackupInSameThread must run first, because it sets the context, the error buffer and
 * every flag that performBackup reads. performBackup calls the category writers in a fixed order;
 * each adds its path to the shared filesToZip list. Progress and the summary leave as broadcasts,
 * a notification and an optional ResultReceiver reply.
 */
package com.ellevel.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.ResultReceiver;
import android.os.StrictMode;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.RequiresApi;

import com.ellevel.R;
import com.ellevel.cloud.dropbox.DropboxUtils;
import com.ellevel.cloud.onedrive.OneDriveCallback;
import com.ellevel.cloud.onedrive.OneDriveUtils;
import com.ellevel.cloud.yandex.YandexClient;
import com.ellevel.gui.BYMApplication;
import com.ellevel.receiver.NetworkReceiver;
import com.google.android.gms.auth.UserRecoverableAuthException;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang.StringUtils;

import com.ellevel.dao.ApnsDAO;
import com.ellevel.dao.ApnsDAOImpl;
import com.ellevel.dao.AppsDAO;
import com.ellevel.dao.AppsDAOImpl;
import com.ellevel.dao.BookmarksDAO;
import com.ellevel.dao.BookmarksDAOImpl;
import com.ellevel.dao.CalendarDAO;
import com.ellevel.dao.CalendarDAOImpl;
import com.ellevel.dao.CallsDAO;
import com.ellevel.dao.CallsDAOImpl;
import com.ellevel.dao.ContactsDAO;
import com.ellevel.dao.ContactsDAOImpl;
import com.ellevel.dao.MessagingDAO;
import com.ellevel.dao.MessagingDAOImpl;
import com.ellevel.dao.SecureSettingsDAO;
import com.ellevel.dao.SecureSettingsDAOImpl;
import com.ellevel.dao.SettingsDAO;
import com.ellevel.dao.SettingsDAOImpl;
import com.ellevel.dao.UserDictionaryDAO;
import com.ellevel.dao.UserDictionaryDAOImpl;
import com.ellevel.dao.WifiDAO;
import unnamed.WifiConfigBackup;
import com.ellevel.gui.MyContext;
import com.ellevel.model.Apn;
import com.ellevel.model.App;
import com.ellevel.model.Bookmark;
import com.ellevel.model.OrgCall;
import com.ellevel.model.OrgCalendar;
import com.ellevel.model.OrgContact;
import com.ellevel.model.OrgEvent;
import com.ellevel.model.OrgGroup;
import com.ellevel.model.OrgMms;
import com.ellevel.model.OrgSms;
import com.ellevel.model.Setting;
import com.ellevel.model.Wifi;
import com.ellevel.model.Word;
import com.ellevel.utils.AppsUtils;
import com.ellevel.utils.RootUtils;

import unnamed.BackupCallback;
import unnamed.BackupException;
import unnamed.BackupFileUtils;
import unnamed.BackupResult;
import unnamed.CloudFactory;
import unnamed.CloudStorage;
import unnamed.FtpClient;
import unnamed.FtpUploader;
import unnamed.SafFileUtils;

/**
 * Holds all state for one backup run in instance fields: the chosen categories, the upload targets
 * and their clients, the list of files to archive, the per-category counters and the error buffer.
 * Apart from the volatile abort flag, none of these fields is guarded against access from several
 * threads, so one instance runs one backup at a time. executeBackupInNewThread only moves that
 * single run onto a new thread.
 */
public class AutoBackupHelper {
    /**
     * Assigned at the start of executeBackupInSameThread. Every category writer, broadcast and
     * resource lookup goes through it, so none of the private methods can run before that
     * assignment.
     */
    private Context context;
    /**
     * Set to true when a run starts and again in performBackup. It is cleared when performBackup
     * ends normally, when an automatic run fails in the category phase, and in the finally block
     * of executeBackupInSameThread.
     */
    private boolean isBackupRunning = false;

    /**
     * Keeps a reference to the OneDrive login callback built in executeBackupInSameThread; it is
     * assigned only when a OneDrive folder id is stored.
     */
    private BackupCallback<Void> defaultCallback;
    /**
     * Stays null unless OneDrive upload is on, the device is not idle and a folder id is stored. A
     * null value makes the OneDrive step record a failed upload.
     */
    private OneDriveUtils oneDriveUtils;
    /**
     * Taken from PackageManager.FEATURE_TELEPHONY. When it is false, the call log, SMS, MMS and
     * APN flags are not read and keep their earlier values, which are false on a fresh instance.
     */
    private boolean hardwareTelephonyEnabled = true;
    /**
     * Read from the root_access preference. The wifi category can be switched on only when this is
     * true, whether the choice comes from the intent extra or from the perform_wifi preference.
     */
    private boolean rootAccess = false;
    /**
     * Taken from the backup extra when present. When true, categories come from intent extras and
     * the running marker and start time are not written. The archive line is also left out of the
     * counters summary, and no next run is scheduled.
     */
    private boolean manualBackup = false;

    /**
     * Paths of the files meant for the archive, rebuilt by performBackup for each run. Each
     * category writer adds its path before opening the stream, so a path is listed even when its
     * file could not be opened. Several printToStream calls also receive this list.
     */
    private ArrayList<String> filesToZip;
    /**
     * Default preferences: category choices for automatic runs, show_notification, enable_wifi,
     * the backup time string and the backup interval.
     */
    private SharedPreferences mainPreferences;
    /**
     * App preferences holding run state: upload switches, only_wifi, root_access, the running
     * marker and start time, backup_sync_attempts, the sync-needed state and
     * backups_future_time_run.
     */
    private SharedPreferences runPreferences;
    /**
     * Cloud targets, read from runPreferences. All of them are cleared when only_wifi is set and
     * there is no Wi-Fi connection, and also in an FTP run.
     */
    private boolean uploadToDrive = false;
    private boolean uploadToOneDrive = false;
    private boolean uploadToYandex = false;
    private boolean uploadToDropbox = false;
    /**
     * Read from show_notification. It controls the notification after a created archive and after
     * lost SD card permission; the low-space and missing-critical-file notices are shown
     * regardless.
     */
    private boolean showNotification;
    /**
     * When true, Wi-Fi is switched on before cloud uploads and put back to wifiState afterwards.
     */
    private boolean enableWifi = false;
    /**
     * Wi-Fi state saved just before Wi-Fi is switched on, so the original state can be restored
     * after the uploads.
     */
    private boolean wifiState = false;
    private boolean onlyWifi = false;
    private boolean appsList;
    private boolean sms;
    private boolean mms;
    private CloudStorage googleCloud;
    /**
     * Drive error text for the current run. The value CLOUD_NEED_PERMS marks an authorization
     * problem and adds an extra account line to the summary.
     */
    private String googleErrors;
    private CloudStorage dropboxCloud;
    private DropboxUtils dropboxUtils;
    private CloudStorage onedriveCloud;
    private YandexClient yandexUtils;
    private CloudStorage yandexCloud;
    private boolean apps;
    private boolean appsData;
    /**
     * Volatile, so a value written by another thread is seen by the backup thread. It is checked
     * before each category, before the archive step and before each upload. When it is set during
     * the upload phase, a sync is also marked as needed.
     */
    private volatile boolean abort = false;
    /**
     * Supplied by the caller through BACKUP_SERVICE_RESULT_LISTENER. In the finally block it
     * receives -1 for success and 0 for failure, with an empty Bundle.
     */
    private ResultReceiver resultReceiver;
    /**
     * Starts true, so a run without OneDrive upload does not trip the combined failure check that
     * marks a sync as needed.
     */
    private boolean onedriveResult = true;
    private boolean contacts;
    private boolean callLog;
    private boolean bookmarks;
    private boolean settings;
    private boolean words;
    private boolean apns;
    private boolean calendar;
    private boolean wifi;
    private boolean secure;
    /**
     * Read only on API 24 and later, and false below that. When true, no cloud clients are
     * created, uploads are skipped, and a sync is marked as needed instead.
     */
    private boolean isDeviceIdleMode;
    /**
     * Collects reader errors and, on failure, the generic error text. It is created anew at each
     * run start and added to the summary when it holds more than one character.
     */
    private StringBuilder errorsBuilder;

    /**
     * Item counts reported per category in the summary. A writer sets its counter only when its
     * source had items, so an empty source leaves the earlier value in place.
     */
    private int contactsCounter = 0;
    private int contactGroupsCounter = 0;
    private int callsCounter = 0;
    private int smsCounter = 0;
    private int mmsCounter = 0;
    private int bookmarksCounter = 0;
    private int settingsCounter = 0;
    private int wordsCounter = 0;
    private int calendarsCounter = 0;
    private int eventsCounter = 0;
    private int apnsCounter = 0;
    private int apnsPrefferedCounter = 0;
    private int wifiCounter = 0;
    private int secureSettingsCounter = 0;
    private int appsListCounter = 0;
    private int appsCounter = 0;
    private int appsDataCounter = 0;
    /**
     * Set from the ftp extra. An FTP run sends the archive to ftpServerIp and disables every cloud
     * upload.
     */
    private boolean ftp;
    private FtpClient ftpClient;
    private String ftpServerIp;

    /**
     * Writes the calendar list to its own file and the events of the chosen calendars to the
     * calendar file. A calendar is chosen when it is visible and writable and its account name or
     * display name is selected or is the local one; calendar id 1 with events also qualifies. If
     * the chosen calendars hold no events, events from all calendars are written instead. Reader
     * errors go to errorsBuilder and the number of rows read goes to eventsCounter.
     */
    private void backupCalendar() {
        BackupFileUtils.writeLog("auto backup: backupCalendar");
        String destinationFileName = BackupFileUtils.getCalendarFilePath(context, true);
        filesToZip.add(destinationFileName);
        BufferedOutputStream destinationFile = BackupFileUtils.openNewFileOutputStream(destinationFileName);
        if (destinationFile != null) {

            // Used as a set of selected names; both account names and display names are looked up
            // in it below. A null or empty selection leaves it empty, so only the local names and
            // calendar id 1 can match.
            HashMap<String, String> accountNamesMap = new HashMap<String, String>();
            String[] accountNames = BackupFileUtils.getSelectedCalendars(context);
            if (accountNames != null && accountNames.length > 0) {
                for (String accountName : accountNames) {
                    accountNamesMap.put(accountName, accountName);
                }
            }

            CalendarDAO calendarReader = new CalendarDAOImpl(context.getContentResolver(), context);
            List<OrgCalendar> calendars = BackupFileUtils.getCalendars(calendarReader);
            // The calendars go to their own file, from which the restore maps the events' calendars.
            String calendarsFileName = BackupFileUtils.getCalendarsFilePath(context, true);
            // Listed for the archive before the open, like the events file, so the path is
            // archived-listed even if the stream cannot be opened.
            filesToZip.add(calendarsFileName);
            BufferedOutputStream calendarsFile = BackupFileUtils.openNewFileOutputStream(calendarsFileName);
            if (calendarsFile != null) {
                for (OrgCalendar calendar : calendars) {
                    calendar.printToStream(calendarsFile);
                }
                try {
                    calendarsFile.close();
                } catch (IOException e) {
                    BackupFileUtils.writeLog(e.getMessage());
                }
            }
            // calendarIds holds the chosen calendars; allCalendarIds collects every calendar as
            // the fallback set.
            List<String> calendarIds = new ArrayList<String>();
            List<String> allCalendarIds = new ArrayList<String>();
            if (calendars != null && calendars.size() > 0) {
                int eventsAmount = 0;
                int allEventsAmount = 0;
                for (OrgCalendar calendar : calendars) {
                    // Counted for every calendar, chosen or not, so allEventsAmount is ready if
                    // the fallback is needed.
                    int eventCount = calendarReader.getEventsAmount(calendar.getId());
                    // A calendar is chosen when visible is 1, the read-only check is not 1, and
                    // one of four name tests passes: its account name is selected, its account
                    // name is owner_account_local, its display name is selected, or its display
                    // name is calendar_displayname_local.
                    if ("1".equals(calendar.getVisible())
                            && !"1".equals(BackupFileUtils.isCalendarReadOnly(calendar))
                            && (StringUtils.isNotBlank(accountNamesMap.get(calendar.getAccountName()))
                            || ((StringUtils.isNotBlank(calendar.getAccountName())
                            && calendar.getAccountName().equals("owner_account_local")))
                            || (StringUtils.isNotBlank(accountNamesMap.get(calendar.getDisplayName()))
                            || (StringUtils.isNotBlank(calendar.getDisplayName())
                            && calendar.getDisplayName().equals("calendar_displayname_local"))))) {
                        eventsAmount += eventCount;
                        calendarIds.add(calendar.getId());
                    } else if ((eventCount > 0) && ("1".equals(calendar.getId())) && ("1".equals(calendar.getVisible())) && (!"1".equals(BackupFileUtils.isCalendarReadOnly(calendar)))) {
                        eventsAmount += eventCount;
                        calendarIds.add(calendar.getId());
                    }
                    allCalendarIds.add(calendar.getId());
                    allEventsAmount += eventCount;
                }

                // Fallback when the chosen calendars hold no events. Example: no calendar matches,
                // and three calendars hold 5, 0 and 2 events. All three ids are added and
                // eventsAmount becomes 7, so every event is written.
                if (eventsAmount == 0) {
                    calendarIds.addAll(allCalendarIds);
                    eventsAmount = allEventsAmount;
                }

                if (eventsAmount > 0) {
                    for (String calendarId : calendarIds) {
                        // Counted again for each calendar. This count, not the end of the cursor,
                        // sets how many rows are read from the events cursor.
                        int calendarEventsAmount = calendarReader.getEventsAmount(calendarId);
                        calendarReader.checkEventColumns();
                        calendarReader.openEventsCursosr(calendarId);
                        int n = 0;
                        for (; n < calendarEventsAmount; n++) {
                            OrgEvent calendarEvent = calendarReader.getCurrentFromEventsCursor();
                            // The cursor moves right after each read, so the next iteration reads
                            // the next row. Empty events are left out of the file but still
                            // counted.
                            calendarReader.moveToNextEventsCursorPosition();

                            if (!calendarEvent.isEmpty()) {
                                calendarEvent.printToStream(destinationFile);
                            }
                            // Progress restarts for each calendar, running from 1 of that
                            // calendar's count up to its full count, for example 1 of 4 to 4 of 4.
                            context.sendBroadcast(BackupFileUtils.createStatusIntent(true, (byte) 6, n + 1, calendarEventsAmount, ""));
                        }

                        try {
                            // Closing errors are logged and ignored, so the remaining calendars
                            // are still processed.
                            calendarReader.closeEventsCursor();
                        } catch (Exception e) {
                            Log.e("ElleVel", e.getMessage(), e);
                            BackupFileUtils.writeLog(e.getMessage());
                        }

                        // Adds every row read, empty ones included, so eventsCounter sums across
                        // all processed calendars.
                        eventsCounter += n;
                    }

                    // Errors are read once after all calendars, so they cover the whole event
                    // pass.
                    String eventReaderErrors = calendarReader.getErrors();
                    if (StringUtils.isNotBlank(eventReaderErrors)) {
                        errorsBuilder.append(eventReaderErrors);
                    }
                }
            }

            try {
                // The events file is closed even when no event was written, which leaves an empty
                // file that is still listed in filesToZip.
                destinationFile.close();
            } catch (IOException e) {
                Log.e("ElleVel", e.getMessage(), e);
                BackupFileUtils.writeLog(e.getMessage());
            }
        }

        BackupFileUtils.writeLog("auto backup: backupCalendar end");
    }


    /**
     * Copies APN rows into the APN file by reading exactly getAmount rows from the reader's
     * cursor. Empty rows are left out of the file but counted, so apnsCounter equals the number of
     * rows read. Progress broadcasts use status byte 10 with position n + 1 of the total. When the
     * file cannot be opened nothing is read, but its path stays in filesToZip.
     */
    private void backupApns() {
        BackupFileUtils.writeLog("auto backup: backupApns");
        String destinationFileName = BackupFileUtils.getApnsFilePath(context, true);
        filesToZip.add(destinationFileName);
        BufferedOutputStream destinationFile = BackupFileUtils.openNewFileOutputStream(destinationFileName);
        if (destinationFile != null) {

            ApnsDAO apnsReader = new ApnsDAOImpl(context.getContentResolver());
            // When the amount is zero the cursor is never opened and apnsCounter keeps its earlier
            // value.
            int apnsAmount = apnsReader.getAmount();

            if (apnsAmount > 0) {

                int n = 0;

                // The column check runs before the cursor opens. Every cursor-based writer in this
                // class follows the same check, open, read, advance, close order.
                apnsReader.checkColumns();
                apnsReader.openCursor();
                for (; n < apnsAmount; n++) {
                    Apn apnsEntry = apnsReader.getCurrentFormCursor();
                    // Advancing right after the read ties the loop to the count rather than to an
                    // end-of-cursor test.
                    apnsReader.moveToNextCursorPosition();
                    if (!apnsEntry.isEmpty()) {
                        apnsEntry.printToStream(destinationFile, filesToZip);
                    }

                    context.sendBroadcast(BackupFileUtils.createStatusIntent(true, (byte) 10, n + 1, apnsAmount, ""));

                }
                apnsReader.closeCursor();

                apnsCounter = n;

                String apnsErrors = apnsReader.getErrors();
                if (StringUtils.isNotBlank(apnsErrors)) {
                    errorsBuilder.append(apnsErrors);
                }
            }

            try {
                destinationFile.close();
            } catch (IOException e) {
                Log.e("ElleVel", e.getMessage(), e);
                BackupFileUtils.writeLog(e.getMessage());
            }
        }

        BackupFileUtils.writeLog("auto backup: backupApns end");
    }

    /**
     * Writes the stored Wi-Fi networks using root access. It opens root access, then waits fixed
     * times of 1000 ms and twice 200 ms around creating and initialising the reader before asking
     * for the count. Entries come from a list rather than a cursor. A single progress broadcast at
     * the end uses the full count as both position and total.
     */
    private void backupWifi() {
        BackupFileUtils.writeLog("auto backup: backupWifi");
        String destinationFileName = BackupFileUtils.getWifiFilePath(context, true);
        filesToZip.add(destinationFileName);
        BufferedOutputStream destinationFile = BackupFileUtils.openNewFileOutputStream(destinationFileName);
        if (destinationFile != null) {
            RootUtils.openRootAccess();
            SystemClock.sleep(1000);

            WifiDAO wifiReader = new WifiConfigBackup(context);
            SystemClock.sleep(200);
            wifiReader.init();
            SystemClock.sleep(200);
            int wifiCount = wifiReader.getAmount();
            // wifiCounter takes the reported count before any entry is written, so null or empty
            // entries skipped below are still included.
            wifiCounter = wifiCount;
            if (wifiCount > 0) {
                try {
                    for (Wifi wifiEntry : wifiReader.get()) {
                        if (wifiEntry != null && !wifiEntry.isEmpty()) {
                            wifiEntry.printToStream(destinationFile);
                        }
                    }

                } finally {
                    // Runs even when writing an entry throws, so the reader is always cleaned once
                    // it has entries.
                    wifiReader.clean();
                }
            }
            try {
                destinationFile.close();
            } catch (IOException e) {
                Log.e("ElleVel", e.getMessage(), e);
                BackupFileUtils.writeLog(e.getMessage());
            }
            // Errors are collected after the file is closed, whether or not any entry existed.
            String wifiErrors = wifiReader.getErrors();
            if (StringUtils.isNotBlank(wifiErrors)) {
                errorsBuilder.append(wifiErrors);
            }

            context.sendBroadcast(BackupFileUtils.createStatusIntent(true, (byte) 11, wifiCount, wifiCount, ""));

            // Closes the root access opened at the top of this branch; when the file could not be
            // opened, root access was never opened.
            RootUtils.closeRootAccess();
        }

        BackupFileUtils.writeLog("auto backup: backupWifi end");
    }

    /**
     * Same cursor pattern as the APN writer, for system settings. Exactly getAmount rows are read,
     * empty rows are left out of the file but counted in settingsCounter, and progress uses status
     * byte 8.
     */
    private void backupSettings() {
        BackupFileUtils.writeLog("auto backup: backupSettings");
        String destinationFileName = BackupFileUtils.getSettingsFilePath(context, true);
        filesToZip.add(destinationFileName);
        BufferedOutputStream destinationFile = BackupFileUtils.openNewFileOutputStream(destinationFileName);
        if (destinationFile != null) {

            SettingsDAO settingsReader = new SettingsDAOImpl(context.getContentResolver());
            int settingsAmount = settingsReader.getAmount();

            if (settingsAmount > 0) {

                int n = 0;

                settingsReader.checkColumns();
                settingsReader.openCursor();
                for (; n < settingsAmount; n++) {
                    Setting settingEntry = settingsReader.getCurrentFormCursor();
                    settingsReader.moveToNextCursorPosition();
                    if (!settingEntry.isEmpty()) {
                        settingEntry.printToStream(destinationFile, filesToZip);
                    }

                    context.sendBroadcast(BackupFileUtils.createStatusIntent(true, (byte) 8, n + 1, settingsAmount, ""));

                }
                settingsReader.closeCursor();

                settingsCounter = n;

                String settingsErrors = settingsReader.getErrors();
                if (StringUtils.isNotBlank(settingsErrors)) {
                    errorsBuilder.append(settingsErrors);
                }
            }

            try {
                destinationFile.close();
            } catch (IOException e) {
                Log.e("ElleVel", e.getMessage(), e);
                BackupFileUtils.writeLog(e.getMessage());
            }
        }

        BackupFileUtils.writeLog("auto backup: backupSettings end");
    }

    /**
     * Same cursor pattern for user dictionary words. Rows read are counted in wordsCounter, empty
     * ones included, and progress uses status byte 9.
     */
    private void backupUserDictionary() {
        BackupFileUtils.writeLog("auto backup: backupUserDictionary");
        String destinationFileName = BackupFileUtils.getWordsFilePath(context, true);
        filesToZip.add(destinationFileName);
        BufferedOutputStream destinationFile = BackupFileUtils.openNewFileOutputStream(destinationFileName);
        if (destinationFile != null) {

            UserDictionaryDAO wordsReader = new UserDictionaryDAOImpl(context.getContentResolver());
            int wordsAmount = wordsReader.getAmount();

            if (wordsAmount > 0) {

                int n = 0;

                wordsReader.checkColumns();
                wordsReader.openCursor();
                for (; n < wordsAmount; n++) {
                    Word wordEntry = wordsReader.getCurrentFormCursor();
                    wordsReader.moveToNextCursorPosition();
                    if (!wordEntry.isEmpty()) {
                        wordEntry.printToStream(destinationFile, filesToZip);
                    }

                    context.sendBroadcast(BackupFileUtils.createStatusIntent(true, (byte) 9, n + 1, wordsAmount, ""));

                }
                wordsReader.closeCursor();

                wordsCounter = n;

                String wordsErrors = wordsReader.getErrors();
                if (StringUtils.isNotBlank(wordsErrors)) {
                    errorsBuilder.append(wordsErrors);
                }
            }

            try {
                destinationFile.close();
            } catch (IOException e) {
                Log.e("ElleVel", e.getMessage(), e);
                BackupFileUtils.writeLog(e.getMessage());
            }
        }

        BackupFileUtils.writeLog("auto backup: backupUserDictionary end");
    }

    /**
     * Same cursor pattern for bookmarks, with a reader that also receives the context. Rows read
     * are counted in bookmarksCounter and progress uses status byte 7.
     */
    private void backupBookmarks() {
        BackupFileUtils.writeLog("auto backup: backupBookmarks");
        String destinationFileName = BackupFileUtils.getBookmarksFilePath(context, true);
        filesToZip.add(destinationFileName);
        BufferedOutputStream destinationFile = BackupFileUtils.openNewFileOutputStream(destinationFileName);
        if (destinationFile != null) {

            BookmarksDAO bookmarksReader = new BookmarksDAOImpl(context.getContentResolver(), context);
            int bookmarksAmount = bookmarksReader.getAmount();

            if (bookmarksAmount > 0) {

                int n = 0;

                bookmarksReader.checkColumns();
                bookmarksReader.openCursor();
                for (; n < bookmarksAmount; n++) {
                    Bookmark bookmarkEntry = bookmarksReader.getCurrentFormCursor();
                    bookmarksReader.moveToNextCursorPosition();
                    if (!bookmarkEntry.isEmpty()) {
                        bookmarkEntry.printToStream(destinationFile, filesToZip);
                    }

                    context.sendBroadcast(BackupFileUtils.createStatusIntent(true, (byte) 7, n + 1, bookmarksAmount, ""));

                }
                bookmarksReader.closeCursor();

                bookmarksCounter = n;

                String bookmarksErrors = bookmarksReader.getErrors();
                if (StringUtils.isNotBlank(bookmarksErrors)) {
                    errorsBuilder.append(bookmarksErrors);
                }
            }

            try {
                destinationFile.close();
            } catch (IOException e) {
                Log.e("ElleVel", e.getMessage(), e);
                BackupFileUtils.writeLog(e.getMessage());
            }
        }

        BackupFileUtils.writeLog("auto backup: backupBookmarks end");
    }

    /**
     * Same cursor pattern for secure settings. Each row comes back as a Setting, rows read are
     * counted in secureSettingsCounter, and progress uses status byte 12.
     */
    private void backupSecureSettings() {
        BackupFileUtils.writeLog("auto backup: backupSecureSettings");
        String destinationFileName = BackupFileUtils.getSecureFilePath(context, true);
        filesToZip.add(destinationFileName);
        BufferedOutputStream destinationFile = BackupFileUtils.openNewFileOutputStream(destinationFileName);
        if (destinationFile != null) {

            SecureSettingsDAO secureSettingsReader = new SecureSettingsDAOImpl(context.getContentResolver());
            int secureSettingsAmount = secureSettingsReader.getAmount();

            if (secureSettingsAmount > 0) {

                int n = 0;

                secureSettingsReader.checkColumns();
                secureSettingsReader.openCursor();
                for (; n < secureSettingsAmount; n++) {
                    Setting secureSettingsEntry = secureSettingsReader.getCurrentFormCursor();
                    secureSettingsReader.moveToNextCursorPosition();
                    if (!secureSettingsEntry.isEmpty()) {
                        secureSettingsEntry.printToStream(destinationFile, filesToZip);
                    }

                    context.sendBroadcast(BackupFileUtils.createStatusIntent(true, (byte) 12, n + 1, secureSettingsAmount, ""));

                }
                secureSettingsReader.closeCursor();

                secureSettingsCounter = n;

                String secureSettingsErrors = secureSettingsReader.getErrors();
                if (StringUtils.isNotBlank(secureSettingsErrors)) {
                    errorsBuilder.append(secureSettingsErrors);
                }
            }

            try {
                destinationFile.close();
            } catch (IOException e) {
                Log.e("ElleVel", e.getMessage(), e);
                BackupFileUtils.writeLog(e.getMessage());
            }
        }

        BackupFileUtils.writeLog("auto backup: backupSecureSettings end");
    }

    /**
     * Writes contacts with the cursor pattern, plus extra logging and progress. A broadcast with
     * -1 as position and total is sent right after the attempt to open the file, even when the
     * open failed. A second broadcast with 0 of the total follows before any row is read. Null and
     * empty entries are skipped but still counted in contactsCounter, and a missing stream is
     * logged.
     */
    private void backupContacts() {
        BackupFileUtils.writeLog("auto backup: backupContacts");
        String destinationFileName = BackupFileUtils.getContactsFilePath(context, true);
        filesToZip.add(destinationFileName);

        BackupFileUtils.writeLog(destinationFileName);
        BufferedOutputStream destinationFile = BackupFileUtils.openNewFileOutputStream(destinationFileName);
        context.sendBroadcast(BackupFileUtils.createStatusIntent(true, (byte) 1, -1, -1, ""));
        if (destinationFile != null) {

            // A new reader is created for each call; contact groups are read through a separate
            // reader in backupContactGroups.
            ContactsDAO cgr = new ContactsDAOImpl(context.getContentResolver(), context);
            int contactsAmount = cgr.getAmount();

            BackupFileUtils.writeLog("contactsAmount: " + contactsAmount);

            context.sendBroadcast(BackupFileUtils.createStatusIntent(true, (byte) 1, 0, contactsAmount, ""));
            if (contactsAmount > 0) {

                int n = 0;

                cgr.checkColumns();
                cgr.openCursosr();
                for (; n < contactsAmount; n++) {
                    OrgContact e = cgr.getCurrentFormCursor();
                    cgr.moveToNextCursorPosition();
                    if (e != null && !e.isEmpty()) {
                        e.printToStream(destinationFile, filesToZip);
                    }

                    context.sendBroadcast(BackupFileUtils.createStatusIntent(true, (byte) 1, n + 1, contactsAmount, ""));

                }
                cgr.closeCursor();

                contactsCounter = n;

                String cgrErrors = cgr.getErrors();
                if (StringUtils.isNotBlank(cgrErrors)) {
                    errorsBuilder.append(cgrErrors);
                }
            }

            // Close failures here go through BackupFileUtils.logException, unlike the other
            // writers, which log only the message.
            try {
                destinationFile.close();
            } catch (IOException e) {
                BackupFileUtils.logException(e);
                Log.e("ElleVel", e.getMessage(), e);
            }
        } else {
            BackupFileUtils.writeLog("output is null");
        }

        BackupFileUtils.writeLog("auto backup: backupContacts end");
    }

    /**
     * Same cursor pattern for the call log. Rows read are counted in callsCounter and progress
     * uses status byte 3.
     */
    private void backupCalls() {
        BackupFileUtils.writeLog("auto backup: backupCalls");
        String destinationFileName = BackupFileUtils.getCallLogFilePath(context, true);
        filesToZip.add(destinationFileName);
        BufferedOutputStream destinationFile = BackupFileUtils.openNewFileOutputStream(destinationFileName);
        if (destinationFile != null) {

            CallsDAO callLogReader = new CallsDAOImpl(context.getContentResolver(), context);

            int eventsAmount = callLogReader.getAmount();

            if (eventsAmount > 0) {

                int n = 0;

                callLogReader.checkColumns();
                callLogReader.openCursosr();
                for (; n < eventsAmount; n++) {
                    OrgCall callLogEntry = callLogReader.getCurrentFromCursor();
                    callLogReader.moveToNextCursorPosition();
                    if (!callLogEntry.isEmpty()) {
                        callLogEntry.printToStream(destinationFile, filesToZip);
                    }
                    context.sendBroadcast(BackupFileUtils.createStatusIntent(true, (byte) 3, n + 1, eventsAmount, ""));
                }
                callLogReader.closeCursor();

                callsCounter = n;

                String callLogErrors = callLogReader.getErrors();
                if (StringUtils.isNotBlank(callLogErrors)) {
                    errorsBuilder.append(callLogErrors);
                }
            }

            try {
                destinationFile.close();
            } catch (IOException e) {
                Log.e("ElleVel", e.getMessage(), e);
                BackupFileUtils.writeLog(e.getMessage());
            }
        }

        BackupFileUtils.writeLog("auto backup: backupCalls end");
    }

    /**
     * Same cursor pattern for SMS. Entries are written without filesToZip, so this writer adds
     * only its own file to the archive list. Progress uses status byte 4.
     */
    private void backupSms() {
        BackupFileUtils.writeLog("auto backup: backupSms");
        String destinationFileName = BackupFileUtils.getSmsFilePath(context, true);
        filesToZip.add(destinationFileName);
        BufferedOutputStream destinationFile = BackupFileUtils.openNewFileOutputStream(destinationFileName);
        if (destinationFile != null) {

            MessagingDAO messagesReader = new MessagingDAOImpl(context.getContentResolver(), context);

            int smsCount = messagesReader.getSmsAmount();

            if (smsCount > 0) {

                int n = 0;

                messagesReader.checkSmsColumns();
                messagesReader.openSmsCursosr();
                for (; n < smsCount; n++) {
                    OrgSms e = messagesReader.getCurrentSmsFormCursor();
                    messagesReader.moveToNextSmsCursorPosition();

                    if (!e.isEmpty()) {
                        e.printToStream(destinationFile);
                    }
                    context.sendBroadcast(BackupFileUtils.createStatusIntent(true, (byte) 4, n + 1, smsCount, ""));
                }
                messagesReader.closeSmsCursor();

                smsCounter = n;

                String messagesReaderErrors = messagesReader.getErrors();
                if (StringUtils.isNotBlank(messagesReaderErrors)) {
                    errorsBuilder.append(messagesReaderErrors);
                }
            }

            try {
                destinationFile.close();
            } catch (IOException e) {
                Log.e("ElleVel", e.getMessage(), e);
                BackupFileUtils.writeLog(e.getMessage());
            }
        }

        BackupFileUtils.writeLog("auto backup: backupSms end");
    }

    /**
     * Same cursor pattern for MMS. Unlike SMS entries, MMS entries receive filesToZip. The mms
     * flag copies the sms choice in executeBackupInSameThread, so the two run together. Progress
     * uses status byte 5.
     */
    private void backupMms() {
        BackupFileUtils.writeLog("auto backup: backupMms");
        String destinationFileName = BackupFileUtils.getMmsFilePath(context, true);
        filesToZip.add(destinationFileName);
        BufferedOutputStream destinationFile = BackupFileUtils.openNewFileOutputStream(destinationFileName);
        if (destinationFile != null) {

            MessagingDAO messagesReader = new MessagingDAOImpl(context.getContentResolver(), context);

            int mmsCount = messagesReader.getMmsAmount();

            if (mmsCount > 0) {

                int n = 0;

                messagesReader.checkMmsColumns();
                messagesReader.openMmsCursosr();
                for (; n < mmsCount; n++) {
                    OrgMms e = messagesReader.getCurrentMmsFormCursor();
                    messagesReader.moveToNextMmsCursorPosition();

                    if (!e.isEmpty()) {
                        e.printToStream(destinationFile, filesToZip);
                    }
                    context.sendBroadcast(BackupFileUtils.createStatusIntent(true, (byte) 5, n + 1, mmsCount, ""));
                }
                messagesReader.closeMmsCursor();

                mmsCounter = n;

                String messagesReaderErrors = messagesReader.getErrors();
                if (StringUtils.isNotBlank(messagesReaderErrors)) {
                    errorsBuilder.append(messagesReaderErrors);
                }
            }

            try {
                destinationFile.close();
            } catch (IOException e) {
                Log.e("ElleVel", e.getMessage(), e);
                BackupFileUtils.writeLog(e.getMessage());
            }
        }

        BackupFileUtils.writeLog("auto backup: backupMms end");
    }

    /**
     * Lists installed apps without copying them. The reader is created and counted even when the
     * file failed to open, so its errors are still collected. Entries are written only when the
     * count is positive and the stream exists. Each app returned by get() adds one to
     * appsListCounter, including apps that were empty or threw, and each step broadcasts status 13
     * with the running count.
     */
    private void backupAppsList() {
        BackupFileUtils.writeLog("auto backup: backupAppsList");
        String destinationFileName = BackupFileUtils.getAppsListFilePath(context, true);
        filesToZip.add(destinationFileName);
        BufferedOutputStream destinationFile = BackupFileUtils.openNewFileOutputStream(destinationFileName);

        AppsDAO appsReader = new AppsDAOImpl(context);

        //calc apps amount first
        int appsAmount = appsReader.getAmount();

        int n = 0;

        // appsAmount only gates the loop and serves as the progress total; the loop itself walks
        // the list returned by get().
        if (appsAmount > 0 && destinationFile != null) {
            for (App appEntry : appsReader.get()) {
                try {
                    BackupFileUtils.writeLog("app :" + appEntry.getPkg());
                    if (appEntry != null && !appEntry.isEmpty()) {
                        appEntry.printToStream(destinationFile, filesToZip);
                    }
                } catch (Exception e) {
                    BackupFileUtils.writeLog("backupAppsList error: " + appEntry.getPkg());
                    Log.e("ElleVel", e.getMessage(), e);
                    BackupFileUtils.writeLog(e.getMessage());
                }

                n++;
                context.sendBroadcast(BackupFileUtils.createStatusIntent(true, (byte) 13, n, appsAmount, ""));
            }
        }

        if (destinationFile != null) {
            try {
                destinationFile.close();
            } catch (IOException e) {
                Log.e("ElleVel", e.getMessage(), e);
                BackupFileUtils.writeLog(e.getMessage());
            }
        }

        appsListCounter = n;

        String appsErrors = appsReader.getErrors();
        if (StringUtils.isNotBlank(appsErrors)) {
            errorsBuilder.append(appsErrors);
        }

        BackupFileUtils.writeLog("auto backup: apps list end");
    }


    /**
     * Packs the selected installed apps and lists each packed app in the apps file. appsAmount is
     * capped by the number of selected packages and used as the progress total: with 120 installed
     * and 15 selected, it becomes 15. n counts selected apps handled and any app whose handling
     * threw. Progress with status 14 is sent after every app from get(), including unselected
     * ones, so the same n can repeat.
     */
    private void backupApps() {
        BackupFileUtils.writeLog("auto backup: backupApps");
        String destinationFileName = BackupFileUtils.getAppsFilePath(context, true);
        filesToZip.add(destinationFileName);
        BufferedOutputStream destinationFile = BackupFileUtils.openNewFileOutputStream(destinationFileName);

        AppsDAO appsReader = new AppsDAOImpl(context);

        //calc apps amount first
        int appsAmount = appsReader.getAmount();

        // A null selection leaves an empty list, which caps appsAmount at 0 and skips packing
        // entirely.
        String[] selectedAppsArray = BYMApplication.getMyContext().getSelectedAppsPackages();
        List<String> selectedAppsPackages = new ArrayList<String>();

        if (selectedAppsArray != null) {
            // Arrays.asList gives a fixed-size list view, which is used here only for contains
            // checks.
            selectedAppsPackages = Arrays.asList(selectedAppsArray);
        }
        BackupFileUtils.writeLog("APP BKP amnt: " + appsAmount);
        BackupFileUtils.writeLog("selected: " + selectedAppsPackages.size());
        if (selectedAppsPackages.size() < appsAmount) {
            appsAmount = selectedAppsPackages.size();
        }

        int n = 0;

        if (appsAmount > 0 && destinationFile != null) {
            String appsDir = BackupFileUtils.getApplicationsDirectory(context);

            String file = "";
            for (App appEntry : appsReader.get()) {
                try {
                    BackupFileUtils.writeLog("app :" + appEntry.getPkg());
                    if (appEntry != null && !appEntry.isEmpty() && selectedAppsPackages.contains(appEntry.getPkg())) {
                        // copyAndPackApp returns the path of the packed app. An empty result means
                        // nothing was packed, and the entry is then not written to the apps file.
                        file = appsReader.copyAndPackApp(appEntry, appsDir);

                        if (StringUtils.isNotEmpty(file)) {
                            appEntry.printToStream(destinationFile, filesToZip);

                            // On API 21 and later, when the apps directory is on a removable
                            // volume, the packed file is also copied through the Storage Access
                            // Framework. The result of that copy is not checked.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && SafFileUtils.isOnRemovableVolume(appsDir, context)) {
                                SafFileUtils.copyFileToSaf(context, file);
                            }
                        }
                        BackupFileUtils.writeLog("app copied:" + appEntry.getPkg() + " file: " + file);
                        // Counted whether or not packing produced a file.
                        n++;
                    }
                } catch (Exception e) {
                    BackupFileUtils.writeLog("backupApps error: " + file);
                    BackupFileUtils.logException(e);
                    Log.e("ElleVel", e.getMessage(), e);
                    BackupFileUtils.writeLog(e.getMessage());
                    // Failures still advance the progress count.
                    n++;
                }
                context.sendBroadcast(BackupFileUtils.createStatusIntent(true, (byte) 14, n, appsAmount, ""));
            }
        }

        if (destinationFile != null) {
            try {
                destinationFile.close();
            } catch (IOException e) {
                Log.e("ElleVel", e.getMessage(), e);
                BackupFileUtils.writeLog(e.getMessage());
            }
        }

        appsCounter = n;

        String appsErrors = appsReader.getErrors();
        if (StringUtils.isNotBlank(appsErrors)) {
            errorsBuilder.append(appsErrors);
        }

        BackupFileUtils.writeLog("auto backup: apps end");
    }

    /**
     * Saves the data of selected apps by two routes. On a rooted device, copyAndPackAppData runs,
     * followed by a Storage Access Framework copy when the target is on a removable volume on API
     * 21 and later. Then BackupFileUtils.copyAppData runs for every selected app. An app is listed
     * in the file when either route succeeds. Root access is opened at the start and closed at the
     * end, each time after checking isRooted.
     */
    private void backupAppsData() {
        BackupFileUtils.writeLog("auto backup: backupAppsData");
        String destinationFileName = BackupFileUtils.getAppsDataFilePath(context, true);
        filesToZip.add(destinationFileName);
        BufferedOutputStream destinationFile = BackupFileUtils.openNewFileOutputStream(destinationFileName);
        // Root access is opened before the reader is built and stays open across all apps.
        boolean rootedFound = BYMApplication.getMyContext().isRooted();

        if (rootedFound) {
            RootUtils.openRootAccess();
            SystemClock.sleep(1000);
        }

        AppsDAO appsReader = new AppsDAOImpl(context);

        //calc apps amount first
        int appsAmount = appsReader.getAmount();

        String[] selectedAppsArray = BYMApplication.getMyContext().getSelectedAppsDataPackages();
        List<String> selectedAppsPackages = new ArrayList<String>();
        if (selectedAppsArray != null) {
            selectedAppsPackages = Arrays.asList(selectedAppsArray);
        }
        BackupFileUtils.writeLog("APP Data BKP amnt: " + appsAmount);
        BackupFileUtils.writeLog("selected: " + selectedAppsPackages.size());
        // Same cap as in backupApps: the progress total is the smaller of the installed count and
        // the selected count.
        if (selectedAppsPackages.size() < appsAmount) {
            appsAmount = selectedAppsPackages.size();
        }

        int n = 0;

        if (appsAmount > 0 && destinationFile != null) {
            String appsDataDir = BackupFileUtils.getApplicationsDataDirectory(context);
            // The data directory is created before any app is copied into it.
            BackupFileUtils.makeDirectories(appsDataDir);

            boolean modernResult = false;
            for (App appEntry : appsReader.get()) {
                try {
                    BackupFileUtils.writeLog("app data: " + appEntry.getPkg());
                    if (appEntry != null && !appEntry.isEmpty() && selectedAppsPackages.contains(appEntry.getPkg())) {
                        boolean rootedResult;
                        // isRooted is asked again for each app rather than reusing rootedFound.
                        if (BYMApplication.getMyContext().isRooted()) {
                            String rootedResultPath = appsReader.copyAndPackAppData(appEntry, appsDataDir);
                            if (StringUtils.isNotEmpty(rootedResultPath)) {
                                // The root copy counts as successful only if the Storage Access
                                // Framework copy also succeeds when that copy is needed; otherwise
                                // a non-empty path is enough.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && SafFileUtils.isOnRemovableVolume(appsDataDir, context)) {
                                    rootedResult = SafFileUtils.copyFileToSaf(context, rootedResultPath);
                                } else {
                                    rootedResult = true;
                                }
                            } else {
                                rootedResult = false;
                            }

                            BackupFileUtils.writeLog("app data rooted copied: " + appEntry.getPkg());
                        } else {
                            rootedResult = false;
                        }

                        // Runs for every selected app, rooted or not, and replaces modernResult
                        // each time.
                        modernResult = BackupFileUtils.copyAppData(appEntry, appsDataDir);

                        // Either route succeeding is enough to list the app; for example, a failed
                        // root copy with a successful copyAppData still writes the entry.
                        if (modernResult || rootedResult) {
                            appEntry.printToStream(destinationFile, filesToZip);
                        }
                        n++;
                    }
                } catch (Exception e) {
                    Log.e("ElleVel", e.getMessage(), e);
                    BackupFileUtils.writeLog(e.getMessage());
                    n++;
                }

                context.sendBroadcast(BackupFileUtils.createStatusIntent(true, (byte) 15, n, appsAmount, ""));
            }
        }

        if (destinationFile != null) {
            try {
                destinationFile.close();
            } catch (IOException e) {
                Log.e("ElleVel", e.getMessage(), e);
                BackupFileUtils.writeLog(e.getMessage());
            }
        }

        appsDataCounter = n;

        String appsErrors = appsReader.getErrors();
        if (StringUtils.isNotBlank(appsErrors)) {
            errorsBuilder.append(appsErrors);
        }

        // Root access is closed after checking isRooted again, matching the open at the top of the
        // method.
        if (BYMApplication.getMyContext().isRooted()) {
            RootUtils.closeRootAccess();
        }

        BackupFileUtils.writeLog("auto backup: appsData end");
    }

    private void addCountersToResults(StringBuilder results) {
        if (!manualBackup) {
            results.append(context.getResources().getString(R.string.creatingArchive));
            results.append("\n");
        }

        results.append("\n");

        for (String file : filesToZip) {
            if (StringUtils.isEmpty(file)) {
                continue;
            }
            if (file.startsWith("file://")) {
                continue;
            }

            // lastIndexOf returns -1 when there is no separator; adding 1 gives 0, so the whole
            // string is used as the name.
            String fileName = file.substring(file.lastIndexOf(File.separator) + 1);

            if ("contacts.bkp".equals(fileName)) {
                results.append(context.getResources().getString(R.string.contactsResults) + " " + contactsCounter + "\n");
            } else if ("sms.bkp".equals(fileName)) {
                results.append(context.getResources().getString(R.string.smsResults) + " " + smsCounter + "\n");
            } else if ("mms.bkp".equals(fileName)) {
                results.append(context.getResources().getString(R.string.mmsResults) + " " + mmsCounter + "\n");
            } else if ("calllog.bkp".equals(fileName)) {
                results.append(context.getResources().getString(R.string.callLogResults) + " " + callsCounter + "\n");
            } else if ("bookmarks.bkp".equals(fileName)) {
                results.append(context.getResources().getString(R.string.bookmarksResults) + " " + bookmarksCounter + "\n");
            } else if ("settings.bkp".equals(fileName)) {
                results.append(context.getResources().getString(R.string.settingsResults) + " " + settingsCounter + "\n");
            } else if ("apns.bkp".equals(fileName)) {
                results.append(context.getResources().getString(R.string.apnsResults) + " " + apnsCounter + "\n");
            } else if ("words.bkp".equals(fileName)) {
                results.append(context.getResources().getString(R.string.wordsResults) + " " + wordsCounter + "\n");
            } else if ("calendar.bkp".equals(fileName)) {
                results.append(context.getResources().getString(R.string.eventsResults) + " " + eventsCounter + "\n");
            } else if ("wifi.bkp".equals(fileName)) {
                results.append(context.getResources().getString(R.string.wifiResults) + " " + wifiCounter + "\n");
            } else if ("secure.bkp".equals(fileName)) {
                results.append(context.getResources().getString(R.string.secureSettingsResults) + " " + secureSettingsCounter + "\n");
            } else if ("appsList.bkp".equals(fileName)) {
                results.append(context.getResources().getString(R.string.appsListResults) + " " + appsListCounter + "\n");
            } else if ("apps.bkp".equals(fileName)) {
                results.append(context.getResources().getString(R.string.appsResults) + " " + appsCounter + "\n");
            } else if ("appsdata.bkp".equals(fileName)) {
                results.append(context.getResources().getString(R.string.appsDataResults) + " " + appsDataCounter + "\n");
            }
        }

        // These errors come from MyContext, not from errorsBuilder, which performBackup appends
        // separately.
        if (StringUtils.isNotEmpty(BYMApplication.getMyContext().getErrors())) {
            results.append("\n");
            results.append(context.getResources().getString(R.string.errorsOccured) + "\n");
            results.append(BYMApplication.getMyContext().getErrors());
        }
    }


    /**
     * Runs the category writers, builds the archive, and handles storage copying, uploads and the
     * summary. Exceptions from the writers are logged, reset the run state for automatic runs, and
     * leave as a RuntimeException so the caller treats the run as failed. After zipping, one of
     * four branches follows: low space, missing critical file, created archive, or zip error. Only
     * a created archive leads to copying and uploads. The summary is stored in MyContext and
     * broadcast with status 71.
     */
    private void performBackup() {
        isBackupRunning = true;
        StringBuilder results = new StringBuilder();

        // permitAll lifts StrictMode thread checks on this thread, so the disk and network work
        // done below on it is not penalised.
        if (Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        BackupFileUtils.writeLog("perform auto backup");
        BackupFileUtils.writeLog(BackupFileUtils.getDeviceInfo());
        BackupFileUtils.writeLog("auto backup: contacts: " + contacts + " calls: " + callLog + " sms: " + sms + " bookmarks: " + bookmarks + " settings: " + settings
                + " words: " + words + " apns: " + apns + " calendar: " + calendar + " wifi: " + wifi + " secure: " + secure);

        BackupFileUtils.writeLog("auto backup: currently running apps");
        for (String runningAppName : AppsUtils.getRunningApplicationsList(context)) {
            BackupFileUtils.writeLog(runningAppName);
        }

        try {
            // A new list for each run, so paths from an earlier run are not archived again.
            filesToZip = new ArrayList<String>();
            // The version file is written first, so it heads the archive list before any category
            // file.
            BackupFileUtils.writeVersionFile(context, filesToZip);

            // Each category runs only when its flag is set and abort is still clear. The order
            // here is the order of files in filesToZip. Contact groups share the contacts flag and
            // run right after contacts.
            if (contacts && !abort) {
                backupContacts();
            }

            if (contacts && !abort) {
                backupContactGroups();
            }

            if (callLog && !abort) {
                backupCalls();
            }

            if (sms && !abort) {
                backupSms();
            }

            if (mms && !abort) {
                backupMms();
            }

            if (bookmarks && !abort) {
                backupBookmarks();
            }

            if (settings && !abort) {
                backupSettings();
            }

            if (words && !abort) {
                backupUserDictionary();
            }

            if (apns && !abort) {
                backupApns();
            }

            if (calendar && !abort) {
                backupCalendar();
            }

            if (wifi && !abort) {
                backupWifi();
            }

            if (secure && !abort) {
                backupSecureSettings();
            }

            if (appsList && !abort) {
                backupAppsList();
            }

            if (apps && !abort) {
                backupApps();
            }

            if (appsData && !abort) {
                backupAppsData();
            }
        } catch (Exception e) {
            BackupFileUtils.logMessageAndThrowable("auto backup", e);
            Log.e("ElleVel", e.getMessage(), e);
            // Automatic runs reset the stored backup state and clear the running flag here; manual
            // runs rely on the finally block in executeBackupInSameThread.
            if (!manualBackup) {
                BackupFileUtils.resetBackupState(runPreferences);
                isBackupRunning = false;
            }

            // Wrapped so that the Throwable catch in executeBackupInSameThread marks the run as
            // failed and adds the generic error text.
            throw new RuntimeException(e);
        }

        // An abort during the category phase skips the archive, the copying and the uploads. The
        // error and summary steps at the end still run.
        if (!abort) {
            // Status 70 with position 0 of 1 is sent before zipping. Position 1 of 1 follows once
            // the archive is in its final place.
            context.sendBroadcast(BackupFileUtils.createStatusIntent(true, (byte) 70, 0, 1, ""));

            // The result reports low space, a missing critical file, a missing attachment, whether
            // the archive was created, and its path.
            BackupResult backupResult = BackupFileUtils.zipBackup(context, filesToZip);

            // Low space and a missing critical file both show a notification regardless of
            // showNotification. Both skip the counters and uploads.
            if (backupResult.isLowOnSpace()) {
                BackupFileUtils.writeLog("auto backup: not enough space");
                results.append(context.getResources().getString(R.string.errorsFreeSpace));
                BackupFileUtils.showNotification(context, R.drawable.icon, context.getResources().getString(R.string.app_name), results.toString());
            } else if (backupResult.isCriticalMissing()) {
                BackupFileUtils.writeLog("auto backup: critical file missing");
                results.append(context.getResources().getString(R.string.backupZipCriticalMissing));
                BackupFileUtils.showNotification(context, R.drawable.icon, context.getResources().getString(R.string.app_name), results.toString());
            } else {
                String backupFileName = backupResult.getPath();

                BackupFileUtils.writeLog("auto backup: " + backupFileName);

                // Only a created archive gets counters, storage copying and uploads. Otherwise the
                // zip error and a retry hint are added to the summary.
                if (backupResult.isCreated()) {
                    // The same formatter stamps both the summary heading and the final
                    // notification title with the current time to the minute.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                    results.append(context.getResources().getString(R.string.backupCreated, sdf.format(new Date())));

                    // A missing attachment still counts as a created archive; only a warning line
                    // is added.
                    if (backupResult.isAttachmentMissing()) {
                        results.append("\n");
                        results.append(context.getResources().getString(R.string.backupZipAttachmentMissing));
                        results.append("\n");

                        BackupFileUtils.writeLog("auto backup: attachment file missing");
                    }

                    results.append("\n");

                    addCountersToResults(results);

                    results.append("\n");

                    // Temporary category files are deleted after the counters have been added.
                    BackupFileUtils.deleteTempFiles(context);

                    // The backup directory preference decides whether the archive must go through
                    // the Storage Access Framework.
                    String sdCardPath = BackupFileUtils.getAppDirectoryPref(runPreferences);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && SafFileUtils.isOnRemovableVolume(sdCardPath, context)) {
                        boolean hasSdCardAccess = SafFileUtils.canWriteUri(sdCardPath, context);

                        // Without write permission on the removable volume, the run stops here.
                        // Progress is completed, the summary is broadcast with status 71 and
                        // optionally shown. Uploads, the errorsBuilder text and the MyContext
                        // summary are all skipped.
                        if (!hasSdCardAccess) {
                            results.append("\n");
                            results.append(context.getResources().getString(R.string.errorSdCardPermLostLolipop));
                            results.append("\n");
                            context.sendBroadcast(BackupFileUtils.createStatusIntent(true, (byte) 70, 1, 1, ""));
                            context.sendBroadcast(BackupFileUtils.createStatusIntent(true, (byte) 71, 0, 0, results.toString()));

                            if (showNotification) {
                                BackupFileUtils.showNotification(context, R.drawable.icon, context.getResources().getString(R.string.errorSdCardPermLostLolipop), results.toString());
                            }

                            BackupFileUtils.writeLog("ElleVel " + results.toString());
                            return;
                        } else {
                            // The local archive is deleted only after a successful copy, so a
                            // failed copy leaves it on internal storage.
                            if (SafFileUtils.copyFileToSaf(context, backupFileName)) {
                                File file = new File(backupFileName);
                                file.delete();
                            }

                            context.sendBroadcast(BackupFileUtils.createStatusIntent(true, (byte) 70, 1, 1, ""));
                        }
                    } else {
                        context.sendBroadcast(BackupFileUtils.createStatusIntent(true, (byte) 70, 1, 1, ""));
                    }

                    // Prepares for cloud uploads. The sync attempt count is reset, and when
                    // enable_wifi is set, Wi-Fi is switched on and the thread waits through
                    // NetworkReceiver.waitForOnlineWifiOnly with a limit of 30. FTP runs never
                    // enter here, because FTP clears every cloud flag.
                    if (!abort && (uploadToDrive || uploadToDropbox || uploadToOneDrive || uploadToYandex) && !isDeviceIdleMode) {
                        BackupFileUtils.setIntPref(runPreferences, "backup_sync_attempts", 0);

                        enableWifi = BackupFileUtils.getBooleanPref(mainPreferences, "enable_wifi", false);

                        if (enableWifi) {
                            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                            // Saved before switching on, so the Wi-Fi state can be put back after
                            // the uploads.
                            wifiState = wifiManager.isWifiEnabled();
                            wifiManager.setWifiEnabled(true);
                            NetworkReceiver.waitForOnlineWifiOnly(context, 30);
                        }
                    }

                    // Each result starts false. A target that is not selected is set to true, so
                    // it does not count as a failure in the combined check. OneDrive uses the
                    // onedriveResult field instead, which starts true.
                    boolean googleDriveUploadResult = false;
                    boolean dropboxUploadResult = false;
                    boolean yandexUploadResult = false;

                    if (!isDeviceIdleMode) {

                        BackupFileUtils.writeLog("ElleVel backup service: " + uploadToDrive + " " + uploadToDropbox + " " + uploadToOneDrive + " " + uploadToYandex);

                        try {
                            if (uploadToDrive && !abort) {
                                BackupFileUtils.writeLog("ElleVel backup service: upload to gdrive started");
                                context.sendBroadcast(BackupFileUtils.createStatusIntent(true, (byte) 72, 0, 1, ""));
                                // Drive upload needs the contacts permission. Without it, a
                                // rejected-account line is added and the upload counts as failed.
                                if (BackupFileUtils.hasContactsPermission(context)) {
                                    try {
                                        googleErrors = "";
                                        googleDriveUploadResult = googleCloud.upload(backupFileName, apps, appsData, context);
                                        if (!googleDriveUploadResult) {
                                            googleErrors = googleCloud.getErrors();
                                        }
                                    } catch (Exception e1) {
                                        BackupFileUtils.logException(e1);
                                        // An authorization exception, or a message containing
                                        // NeedPermission, is recorded as CLOUD_NEED_PERMS, which
                                        // adds an account hint to the summary. Any other exception
                                        // marks a sync as needed at once.
                                        if ((e1 instanceof UserRecoverableAuthException) || (StringUtils.isNotBlank(e1.getMessage()) && e1.getMessage().contains("NeedPermission"))) {
                                            googleErrors = "CLOUD_NEED_PERMS";
                                        } else {
                                            BackupFileUtils.setSyncNeeded(runPreferences, Boolean.TRUE, context);
                                        }
                                        googleDriveUploadResult = false;
                                    }
                                } else {
                                    BackupFileUtils.writeLog("ElleVel gdrive no contacts perms");
                                    results.append("\n");
                                    results.append(context.getResources().getString(R.string.driveAccountPermRejected));
                                    results.append("\n");
                                    googleDriveUploadResult = false;
                                }

                                context.sendBroadcast(BackupFileUtils.createStatusIntent(true, (byte) 72, 1, 1, ""));
                            } else {
                                googleDriveUploadResult = true;
                            }

                            if (uploadToDropbox && !abort) {
                                BackupFileUtils.writeLog("ElleVel backup service: upload to dropbox started");
                                context.sendBroadcast(BackupFileUtils.createStatusIntent(true, (byte) 73, 0, 1, ""));
                                // The main archive goes first, then each split part from the
                                // backup folder. The upload call sits on the left of the
                                // and-operator, so every part is tried even after a failure.
                                // Example: archive succeeds, first part fails, second part
                                // succeeds; all three are uploaded and the result is false.
                                dropboxUploadResult = dropboxUtils.saveFileToDropbox(backupFileName);
                                String folderPrefix = BackupFileUtils.getBackupFolderPrefix(context);
                                List<String> splitFiles = BackupFileUtils.getSplitFileNames( context, backupFileName);

                                if (splitFiles.size() > 0) {
                                    for (String file : splitFiles) {
                                        dropboxUploadResult = dropboxUtils.saveFileToDropbox(folderPrefix + file) && dropboxUploadResult;
                                    }
                                }
                                // Synced apps and app data are uploaded after the archive; their
                                // outcome does not change dropboxUploadResult.
                                dropboxUtils.uploadSyncApps(context);
                                dropboxUtils.uploadSyncAppsData(context);
                                context.sendBroadcast(BackupFileUtils.createStatusIntent(true, (byte) 73, 1, 1, ""));
                            } else {
                                dropboxUploadResult = true;
                            }

                            if (uploadToOneDrive && !abort) {
                                BackupFileUtils.writeLog("ElleVel backup service: upload to onedrive started");

                                // A null client counts as a failed upload and sends no progress
                                // broadcast. The client is null when no OneDrive folder id was
                                // stored.
                                if (oneDriveUtils == null) {
                                    onedriveResult = false;
                                } else {
                                    context.sendBroadcast(BackupFileUtils.createStatusIntent(true, (byte) 74, 0, 1, ""));
                                    // Same order as the Dropbox step: the archive first, then
                                    // every split part, with each part tried even after a failure.
                                    onedriveResult = oneDriveUtils.saveFileToOneDrive(backupFileName, false);
                                    String folderPrefix = BackupFileUtils.getBackupFolderPrefix(context);
                                    List<String> splitFiles = BackupFileUtils.getSplitFileNames( context, backupFileName);

                                    if (splitFiles.size() > 0) {
                                        for (String file : splitFiles) {
                                            onedriveResult = oneDriveUtils.saveFileToOneDrive(folderPrefix + file, false) && onedriveResult;
                                        }
                                    }

                                    oneDriveUtils.uploadSyncApps(context);
                                    oneDriveUtils.uploadSyncAppsData(context);

                                    context.sendBroadcast(BackupFileUtils.createStatusIntent(true, (byte) 74, 1, 1, ""));
                                }
                            }

                            if (uploadToYandex && !abort) {
                                BackupFileUtils.writeLog("ElleVel backup service: upload to yandex started");

                                // A null client counts as a failed Yandex upload without any
                                // broadcast.
                                if (yandexUtils == null) {
                                    yandexUploadResult = false;
                                } else {
                                    context.sendBroadcast(BackupFileUtils.createStatusIntent(true, (byte) 75, 0, 1, ""));

                                    try {
                                        // Any exception counts as a failure. A failed upload marks
                                        // a sync as needed, and the client is closed afterwards.
                                        yandexUploadResult = yandexUtils.upload(backupFileName);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        BackupFileUtils.logException(e);
                                        yandexUploadResult = false;
                                    }

                                    context.sendBroadcast(BackupFileUtils.createStatusIntent(true, (byte) 75, 1, 1, ""));

                                    if (!yandexUploadResult) {
                                        BackupFileUtils.setSyncNeeded(runPreferences, Boolean.TRUE, context);
                                    }

                                    yandexUtils.close();
                                }
                            } else {
                                yandexUploadResult = true;
                            }
                        } catch (OutOfMemoryError e) {
                            onedriveResult = false;
                            Log.e("ElleVel", e.getMessage(), e);
                            BackupFileUtils.logMessageAndThrowable("ElleVel", e);
                            yandexUploadResult = false;
                            googleDriveUploadResult = false;
                            dropboxUploadResult = false;
                        }

                        // A failure on any selected target, or an abort during the uploads, marks
                        // a sync as needed through BackupFileUtils.setSyncNeeded.
                        if (!googleDriveUploadResult || !dropboxUploadResult || !onedriveResult || !yandexUploadResult) {
                            BackupFileUtils.setSyncNeeded(runPreferences, Boolean.TRUE, context);
                        }

                        if (abort) {
                            BackupFileUtils.setSyncNeeded(runPreferences, Boolean.TRUE, context);
                        }

                        // A newline is placed before each later target's line, so the first
                        // selected target has no leading newline.
                        if (uploadToDrive) {
                            if (googleDriveUploadResult) {
                                results.append(context.getResources().getString(R.string.backupUploadedToDriveShort));
                            } else {
                                results.append(context.getResources().getString(R.string.backupUploadedToDriveError));
                                if (StringUtils.isNotBlank(googleErrors) && googleErrors.contains("CLOUD_NEED_PERMS")) {
                                    results.append('\n');
                                    results.append(context.getResources().getString(R.string.driveNoAccountNameError));
                                }
                            }
                        }

                        if (uploadToDropbox) {
                            if (uploadToDrive) {
                                results.append('\n');
                            }

                            if (dropboxUploadResult) {
                                results.append(context.getResources().getString(R.string.backupUploadedToDropboxShort));
                            } else {
                                results.append(context.getResources().getString(R.string.backupUploadedToDropboxError));
                            }
                        }

                        if (uploadToOneDrive) {
                            if (uploadToDrive || uploadToDropbox) {
                                results.append('\n');
                            }

                            if (onedriveResult) {
                                results.append(context.getResources().getString(R.string.backupUploadedToOneDriveShort));
                            } else {
                                results.append(context.getResources().getString(R.string.backupUploadedToOneDriveError));
                            }
                        }

                        if (uploadToYandex) {
                            if (uploadToDrive || uploadToDropbox || uploadToOneDrive) {
                                results.append('\n');
                            }

                            if (yandexUploadResult) {
                                results.append(context.getResources().getString(R.string.backupUploadedToYandexShort));
                            } else {
                                results.append(context.getResources().getString(R.string.backupUploadedToYandexError));
                            }
                        }

                        // The FTP upload sends each split part first and the main archive last. A
                        // failed connection leaves the result false, and any failed part makes it
                        // false even when the archive succeeds. The result also travels as text in
                        // the status 76 broadcast.
                        if (ftp) {
                            BackupFileUtils.writeLog("ElleVel CLONE UPLOAD STARTED ");
                            context.sendBroadcast(BackupFileUtils.createStatusIntent(true, (byte) 76, 0, 1, ""));
                            boolean ftpUploadResult = false;
                            if (ftpClient.connect(ftpServerIp)) {
                                FtpUploader uploader = new FtpUploader(ftpClient);
                                ftpUploadResult = true;
                                String folderPrefix = BackupFileUtils.getBackupFolderPrefix(context);
                                List<String> splitFiles = BackupFileUtils.getSplitFileNames( context, backupFileName);
                                if (splitFiles.size() > 0) {
                                    for (String file : splitFiles) {
                                        if (!uploader.upload(folderPrefix + file)) {
                                            ftpUploadResult = false;
                                        }
                                    }
                                }
                                // Keeps the split parts' outcome, because the archive upload below
                                // overwrites ftpUploadResult.
                                boolean splitFilesUploadResult = ftpUploadResult;
                                ftpUploadResult = uploader.upload(backupFileName);
                                if (!splitFilesUploadResult) {
                                    ftpUploadResult = false;
                                }
                            }

                            if (ftpUploadResult) {
                                results.append(context.getResources().getString(R.string.cloneBackupUploaded));
                            } else {
                                results.append(context.getResources().getString(R.string.cloneBackupUploadedError));
                            }

                            context.sendBroadcast(BackupFileUtils.createStatusIntent(true, (byte) 76, 1, 1, Boolean.toString(ftpUploadResult)));
                            BackupFileUtils.writeLog("ElleVel CLONE UPLOAD FINISHED: " + ftpUploadResult);
                        }

                        // Puts Wi-Fi back to the state saved before the uploads when enable_wifi
                        // is set.
                        if (uploadToDrive || uploadToDropbox || uploadToOneDrive || uploadToYandex) {
                            if (enableWifi) {
                                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                                wifiManager.setWifiEnabled(wifiState);
                            }
                        }
                    } else {
                        // In idle mode no upload is tried. If any cloud target was selected, a
                        // doze note is added, the attempt count is reset and a sync is marked as
                        // needed.
                        BackupFileUtils.writeLog("auto backup doze mode enabled");

                        if (uploadToDrive || uploadToDropbox || uploadToOneDrive || uploadToYandex) {
                            results.append(context.getResources().getString(R.string.androidDozeNetwork));

                            BackupFileUtils.setIntPref(runPreferences, "backup_sync_attempts", 0);
                            BackupFileUtils.setSyncNeeded(runPreferences, Boolean.TRUE, context);
                        }
                    }

                    // The title carries the creation time from the formatter above; the body is
                    // the full summary built so far.
                    if (showNotification) {
                        BackupFileUtils.showNotification(context, R.drawable.icon, context.getResources().getString(R.string.backupCreated, sdf.format(new Date())), results.toString());
                    }

                    BackupFileUtils.writeLog("ElleVel " + results.toString());
                } else {
                    results.append(context.getResources().getString(R.string.errorsZip) + "\n");
                    results.append(context.getResources().getString(R.string.tryAgain) + "\n");
                }
            }
        }

        // More than one character is needed, so a single character in errorsBuilder is not
        // reported.
        if (errorsBuilder != null && errorsBuilder.length() > 1) {
            results.append("\n\n");
            results.append(context.getResources().getString(R.string.errorsOccured) + "\n");
            results.append(errorsBuilder.toString());
            results.append("\n\n");
        }

        // Stored in MyContext before the final status 71 broadcast, which carries the same text.
        BYMApplication.getMyContext().setBackupSummary(results.toString());

        context.sendBroadcast(BackupFileUtils.createStatusIntent(true, (byte) 71, 0, 0, results.toString()));

        isBackupRunning = false;
    }

    /**
     * Starts a new plain thread that runs executeBackupInSameThread and discards its boolean
     * result. Callers learn the outcome only through broadcasts, MyContext and the optional
     * ResultReceiver.
     */
    public void executeBackupInNewThread(final Context context, final Intent intent) {
        BackupFileUtils.writeLog("AutoBackupHelper executeBackupInNewThread");
        new Thread(new Runnable() {
            public void run() {
                executeBackupInSameThread(context, intent);
            }
        }).start();
    }

    /**
     * Writes contact groups with the cursor pattern, using status byte 2 and counting every row
     * read into contactGroupsCounter. Unlike most writers, it does not collect reader errors.
     */
    private void backupContactGroups() {
        BackupFileUtils.writeLog("auto backup: backupContactGroups");
        String destinationFileName = BackupFileUtils.getContactGroupsFilePath(context, true);
        filesToZip.add(destinationFileName);
        BufferedOutputStream destinationFile = BackupFileUtils.openNewFileOutputStream(destinationFileName);
        if (destinationFile != null) {

            ContactsDAO cgr = new ContactsDAOImpl(context.getContentResolver(), context);
            int contactGroupsAmount = cgr.getGroupsAmount();

            if (contactGroupsAmount > 0) {

                int n = 0;

                cgr.checkGroupsColumns();
                cgr.openGroupsCursosr();
                for (; n < contactGroupsAmount; n++) {
                    OrgGroup e = cgr.getCurrentFormGroupsCursor();
                    cgr.moveToNextGroupsCursorPosition();
                    if (e != null && !e.isEmpty()) {
                        e.printToStream(destinationFile);
                    }

                    context.sendBroadcast(BackupFileUtils.createStatusIntent(true, (byte) 2, n + 1, contactGroupsAmount, ""));

                }
                cgr.closeGroupsCursor();

                contactGroupsCounter = n;
            }

            try {
                destinationFile.close();
            } catch (IOException e) {
                Log.e("ElleVel", e.getMessage(), e);
                BackupFileUtils.writeLog(e.getMessage());
            }
        }

        BackupFileUtils.writeLog("auto backup: backupContactGroups end");
    }

    /**
     * Picks BackupService on API 26 and later and BackupIntentService below that; getBackupService
     * makes the same choice but returns the class.
     */
    public static Intent getBackupIntent(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Intent(context, BackupService.class) : new Intent(context, BackupIntentService.class);
    }

    /**
     * Returns the service class by the same API 26 rule as getBackupIntent.
     */
    public static Class getBackupService() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? BackupService.class : BackupIntentService.class;
    }

    /**
     * Binds through the application context with BIND_AUTO_CREATE. Once connected, if the binder
     * is a BackupServiceBinder with a service, the service is promoted with startForegroundService
     * and then startBackup is called directly. If bindService throws a RuntimeException, the
     * intent is started as a foreground service without the direct startBackup call.
     */
    @RequiresApi(api = 26)
    public static void bindAndStartForegroundBackupServiceOreo(Context context, Intent intent) {
        final Context applicationContext = context.getApplicationContext();

        try {
            applicationContext.bindService(intent, new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                    if (iBinder instanceof BackupServiceBinder) {
                        BackupService backupService = ((BackupServiceBinder) iBinder).getService();

                        if (backupService != null) {
                            context.startForegroundService(intent);
                            backupService.startBackup(intent);
                        }
                    }

                    // Unbinding happens in every case, including when the binder is of another
                    // type or the service is null; in those cases this method starts no backup.
                    applicationContext.unbindService(this);
                }

                @Override
                public void onServiceDisconnected(ComponentName componentName) {
                }
            }, Context.BIND_AUTO_CREATE);
        } catch (final RuntimeException e) {
            context.startForegroundService(intent); //Fall back to old system
        }
    }

    /**
     * Entry point for one run. It returns true when the flags were read and performBackup finished
     * without throwing. It sets the context and a fresh error buffer, reads the run mode, FTP
     * settings, idle state and upload targets, creates cloud clients, and picks the categories.
     * The finally block reports the outcome, schedules the next automatic run after success,
     * answers the ResultReceiver, clears the running markers and releases the wake lock.
     */
    public boolean executeBackupInSameThread(final Context context, final Intent intent) { //true - OK, false - NOK
        BackupFileUtils.writeLog("AutoBackupHelper executeBackupInNewThread");
        this.context = context;
        isBackupRunning = true;
        errorsBuilder = new StringBuilder();

        boolean result = false;
        // manualBackup and ftp change only when their extras are present, so an instance reused
        // without them keeps the earlier values. The status 0 broadcast is sent whenever the
        // backup extra exists, true or false.
        if (intent.hasExtra("backup")) {
            manualBackup = intent.getExtras().getBoolean("backup");
            context.sendBroadcast(BackupFileUtils.createStatusIntent(true, (byte) 0, -1, -1, ""));
        }

        // Without the FTP_SERVER_IP extra, ftpServerIp keeps its earlier value, which is null on a
        // fresh instance.
        if (intent.hasExtra("ftp")) {
            ftp = intent.getExtras().getBoolean("ftp");
            if (ftp) {
                ftpClient = new FtpClient();
                if (intent.hasExtra("FTP_SERVER_IP")) {
                    ftpServerIp = intent.getExtras().getString("FTP_SERVER_IP");
                }
            }
        }

        try {
            runPreferences = BackupFileUtils.getAppPreferences(context);
            mainPreferences = BackupFileUtils.getDefaultPreferences(context);

            // Automatic runs mark themselves running with a start time. The finally block clears
            // both for every run.
            if (!manualBackup) {
                BackupFileUtils.setBooleanPref(runPreferences, "AUTO_BACKUP_RUNNING", true);
                BackupFileUtils.setLongPref(runPreferences, "AUTO_BACKUP_STARTED_AT", System.currentTimeMillis());
            }

            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

            // isDeviceIdleMode exists from API 24, so older devices keep the value false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                isDeviceIdleMode = pm.isDeviceIdleMode();
            }

            if (intent.hasExtra("BACKUP_SERVICE_RESULT_LISTENER")) {
                resultReceiver = intent.getParcelableExtra("BACKUP_SERVICE_RESULT_LISTENER");
            }

            uploadToDrive = BackupFileUtils.isDriveAutoUpload(runPreferences);
            uploadToDropbox = BackupFileUtils.isDropboxAutoUpload(runPreferences);
            uploadToOneDrive = BackupFileUtils.isOneDriveAutoUpload(runPreferences);
            // Yandex needs both its enabled switch and a configuration; the other targets use only
            // their auto-upload switch.
            uploadToYandex = BackupFileUtils.isYandexEnabled(runPreferences) && BackupFileUtils.isYandexConfigured(context);

            onlyWifi = BackupFileUtils.getBooleanPref(runPreferences, "only_wifi", false);

            // only_wifi without a current Wi-Fi connection disables every cloud target for this
            // run.
            if (onlyWifi && !NetworkReceiver.isOnlineWifiOnly(context)) {
                uploadToDrive = false;
                uploadToDropbox = false;
                uploadToOneDrive = false;
                uploadToYandex = false;
            }

            if(ftp){
                uploadToDrive = false;
                uploadToDropbox = false;
                uploadToOneDrive = false;
                uploadToYandex = false;
            }

            if (!isDeviceIdleMode) {
                if (uploadToDrive) {
                    googleCloud = CloudFactory.getFactory("CLOUD_GOOGLE").create(context);
                }

                if (uploadToDropbox) {
                    // The cast requires the passed context to be a Service whenever Dropbox upload
                    // is on. Otherwise the ClassCastException reaches the Throwable catch and the
                    // run fails.
                    dropboxUtils = new DropboxUtils((Service) context);
                }

                if (uploadToYandex) {
                    yandexUtils = new YandexClient(context);
                }

                if (uploadToOneDrive) {
                    // Without a stored folder id, no client is created and the OneDrive upload is
                    // later reported as failed.
                    String onedriveFolderId = BackupFileUtils.getStringPref(BackupFileUtils.getAppPreferences(context), "onedrive_folder_id");

                    if (StringUtils.isNotEmpty(onedriveFolderId)) {
                        // The callback only logs login failures; its success method does nothing.
                        OneDriveCallback<Void> oneDriveCallback = new OneDriveCallback<Void>(context) {
                            @Override
                            public void failure(BackupException e) {
                                BackupFileUtils.writeLog("results onedrive login failure: " + e.getMessage());
                            }

                            @Override
                            public void success(Void result) {

                            }
                        };
                        defaultCallback = oneDriveCallback;

                        oneDriveUtils = new OneDriveUtils( context, oneDriveCallback);
                    }
                }
            }

            PackageManager packageManager = context.getPackageManager();
            hardwareTelephonyEnabled = packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);

            rootAccess = BackupFileUtils.isTruePref(runPreferences, "root_access");
            showNotification = mainPreferences.getBoolean("show_notification", false);

            // Manual runs take categories from intent extras and automatic runs from preferences,
            // with the same gates. Telephony gates call log, SMS, MMS and APNs, and root access
            // gates Wi-Fi. MMS follows the SMS choice, and bookmarks are set to false.
            if (manualBackup) {
                Bundle extras = intent.getExtras();
                // Null extras leave every category flag at its earlier value.
                if (extras != null) {
                    contacts = extras.getBoolean("contacts");

                    if (hardwareTelephonyEnabled) {
                        callLog = extras.getBoolean("callLog");
                        sms = extras.getBoolean("sms");
                        mms = sms;
                        apns = extras.getBoolean("apns");
                    }

                    bookmarks = false;
                    settings = extras.getBoolean("settings");
                    words = extras.getBoolean("words");
                    calendar = extras.getBoolean("calendar");
                    secure = extras.getBoolean("secure");
                    apps = extras.getBoolean("apps");
                    appsList = extras.getBoolean("apps_list_backup");
                    appsData = extras.getBoolean("apps_data");

                    if (rootAccess) {
                        wifi = extras.getBoolean("wifi");
                    }
                }
            } else {
                contacts = mainPreferences.getBoolean("perform_contacts", false);

                if (hardwareTelephonyEnabled) {
                    callLog = mainPreferences.getBoolean("perform_calllogs", false);
                    sms = mainPreferences.getBoolean("perform_smses", false);
                    mms = sms;
                    apns = mainPreferences.getBoolean("perform_apns", false);
                }

                bookmarks = false;
                settings = mainPreferences.getBoolean("perform_settings", false);
                words = mainPreferences.getBoolean("perform_words", false);
                calendar = mainPreferences.getBoolean("perform_calendar", false);
                secure = mainPreferences.getBoolean("perform_secure_settings", false);
                apps = mainPreferences.getBoolean("perform_apps", false);
                appsList = mainPreferences.getBoolean("perform_apps_list", false);
                appsData = mainPreferences.getBoolean("perform_apps_data", false);

                if (rootAccess) {
                    wifi = mainPreferences.getBoolean("perform_wifi", false);
                }
            }

            // Throws a RuntimeException when a category writer fails, which skips setting result
            // to true.
            performBackup();

            result = true;
        } catch (Throwable unknownError) {
            // Any Throwable, including the RuntimeException from performBackup, is logged under
            // manualBackup or autoBackup and leaves result false.
            if (manualBackup) {
                BackupFileUtils.logMessageAndThrowable("manualBackup", unknownError);
            } else {
                BackupFileUtils.logMessageAndThrowable("autoBackup", unknownError);
            }
        } finally {
            MyContext myContext = BYMApplication.getMyContext();

            // On failure, the generic error text is added to errorsBuilder, stored as the summary
            // and sent with status 110. On success, status 110 is sent with empty text.
            if (!result) {
                errorsBuilder.append(context.getResources().getString(R.string.unknownError));
                errorsBuilder.append("\n");
                errorsBuilder.append(context.getResources().getString(R.string.errorNotHelpContact));
                errorsBuilder.append("\n");

                myContext.setBackupSummary(errorsBuilder.toString());

                context.sendBroadcast(BackupFileUtils.createStatusIntent(false, (byte) 110, -1, -1, errorsBuilder.toString()));
            } else {
                context.sendBroadcast(BackupFileUtils.createStatusIntent(false, (byte) 110, -1, -1, ""));
            }

            // The next run is rescheduled only after a successful automatic backup. It counts from
            // the stored planned time, not from now; the first run counts from today's backup time.
            if (!manualBackup && result) {
                long newFutureTime = -1l;
                // A value of -1 or 0 means no stored time, so the time string from the default
                // preferences is parsed instead.
                long futureTime = runPreferences.getLong("backups_future_time_run", -1);
                if (futureTime <= 0) {
                    futureTime = BackupFileUtils.parseBackupTime(mainPreferences.getString("perform_time_string", null));
                }
                int interval = BackupFileUtils.getBackupIntervalDays(mainPreferences);

                // When neither the stored time nor the parsed time string is positive, no run is
                // scheduled.
                if (futureTime > 0) {
                    // Example: a stored time of 1,000,000,000 ms with a two-day interval gives
                    // 1,000,000,000 + 2 * 86,400,000 = 1,172,800,000 ms. The product is computed
                    // as a long because one operand is a long literal.
                    newFutureTime = futureTime + interval * 86400000L; //86400000 ms is a day

                    BackupFileUtils.scheduleNextBackup(runPreferences, newFutureTime, "manualBackup finally");
                }
            } else {
                BackupFileUtils.writeLog("autoBackupHlpr finally: " + result);
            }
            if (resultReceiver != null) {
                Bundle data = new Bundle();
                // -1 signals success and 0 signals failure; the Bundle carries no data.
                resultReceiver.send(result ? -1 : 0, data);
            }

            // Cleared for manual runs too, although only automatic runs set these markers.
            BackupFileUtils.setBooleanPref(runPreferences, "AUTO_BACKUP_RUNNING", false);
            BackupFileUtils.setLongPref(runPreferences, "AUTO_BACKUP_STARTED_AT", -1L);

            // The wake lock held in MyContext is released and then cleared there, so a later run
            // does not find this one's lock.
            BackupFileUtils.releaseWakeLock(myContext.getAutoBackupWakeLock());
            myContext.setAutoBackupWakeLock(null);
            BackupFileUtils.writeLog("bkp fnly");
            isBackupRunning = false;
        }

        BackupFileUtils.writeLog("AutoBackupHelper executeBackupInNewThread done");
        return result;
    }
}
