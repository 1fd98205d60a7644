/*
 * Runs scheduled backups of phone data as an Android service. Each start command reloads the
 * settings, decides whether a backup is due, and queues at most one Worker on a private handler
 * thread. The Worker holds a partial wake lock and a foreground notification while performBackup
 * writes each enabled category to its own storage file and collects the names in filesToZip. It
 * then zips them, passes older backups to Utils.clearOldBackups, and can upload the archive to
 * Drive, Dropbox, OneDrive or Orange. Flags are written into instance fields by onStartCommand and
 * read on the worker thread. Every Worker ends by recording the run time and stopping the service.
 */
package com.ellevel.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.StrictMode;
import android.os.SystemClock;
import android.util.Log;

import com.ellevel.R;
import com.ellevel.cloud.drive.DriveUtils;
import com.ellevel.cloud.dropbox.DropboxUtils;
import com.ellevel.cloud.onedrive.Config;
import com.ellevel.cloud.onedrive.OneDriveUtils;
import com.ellevel.cloud.orange.OrangeUtils;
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
import com.ellevel.dao.ContactsDAOFactory;
import com.ellevel.dao.MessagingDAO;
import com.ellevel.dao.MessagingDAOImpl;
import com.ellevel.dao.SecureSettingsDAO;
import com.ellevel.dao.SecureSettingsDAOImpl;
import com.ellevel.dao.SettingsDAO;
import com.ellevel.dao.SettingsDAOImpl;
import com.ellevel.dao.UserDictionaryDAO;
import com.ellevel.dao.UserDictionaryDAOImpl;
import com.ellevel.dao.WifiDAO;
import unnamed.BackupFileUtils;
import unnamed.WifiConfigBackup;
import com.ellevel.gui.BYMApplication;
import com.ellevel.model.Apn;
import com.ellevel.model.App;
import com.ellevel.model.Bookmark;
import com.ellevel.model.OrgCall;
import com.ellevel.model.OrgContact;
import com.ellevel.model.OrgEvent;
import com.ellevel.model.OrgGroup;
import com.ellevel.model.OrgMms;
import com.ellevel.model.OrgSms;
import com.ellevel.model.Setting;
import com.ellevel.model.Wifi;
import com.ellevel.model.Word;
import com.ellevel.receiver.NetworkReceiver;
import com.ellevel.utils.AppsUtils;
import com.ellevel.utils.RootUtils;
import com.ellevel.utils.Utils;
import com.microsoft.live.LiveAuthClient;
import com.microsoft.live.LiveAuthException;
import com.microsoft.live.LiveAuthListener;
import com.microsoft.live.LiveConnectClient;
import com.microsoft.live.LiveConnectSession;
import com.microsoft.live.LiveStatus;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class BackupService extends Service {

    /**
     * Used in two ways: as the what code that lets onStartCommand ask the handler whether a Worker
     * is already queued, and as the foreground notification ID that Worker.run passes.
     */
    private static final int WOKER_MSG_CODE = 445321;

    private final String TAG = "ElleVel-BackupService";

    /**
     * Set when performBackup starts and cleared when it finishes, when it throws, and in the
     * Worker's finally block; onStartCommand queues nothing while it is true.
     */
    private boolean isBackupRunning = false;
    /**
     * Stays true until getPreferences asks the package manager; when it is false, the call log,
     * SMS, MMS and APN flags are not loaded.
     */
    private boolean hardwareTelephonyEnabled = true;
    /**
     * Days between backups, added as calendar days in shouldPerformBackup. It stays 0 when the
     * stored preference is the string -1, so any check after a recorded run counts as due.
     */
    private int interval;
    /**
     * Wall-clock milliseconds of the last recorded run, read from run preferences, or -1 when no
     * run has been recorded yet.
     */
    private long lastTimeRun;
    /**
     * Category flags, one per kind of data; performBackup calls the matching backup method for
     * each flag that is true.
     */
    private boolean contacts;
    private boolean callLog;
    private boolean sms;
    private boolean bookmarks;
    private boolean settings;
    private boolean words;
    private boolean apns;
    private boolean wifi;
    private boolean apps;
    private boolean appsData;
    private boolean mms;
    private boolean calendar;
    private boolean secure;
    private boolean rootAccess = false;
    /**
     * Cloud upload flags, loaded on each start command; all of them are forced false when uploads
     * are limited to Wi-Fi and the device is not online over Wi-Fi.
     */
    private boolean uploadToDrive = false;
    private boolean uploadToDropbox = false;
    private boolean uploadToOneDrive = false;
    private boolean uploadToOrange = false;
    /**
     * enableWifi says whether to switch Wi-Fi on for uploads; wifiState keeps the state found
     * beforehand so it can be put back once the uploads are done.
     */
    private boolean enableWifi = false;
    private boolean wifiState = false;
    /**
     * Result of the due check for the current start command; the finally block of onStartCommand
     * stops the service when it is false.
     */
    private boolean shouldPerformBackup;
    /**
     * A field rather than a local: it starts true, and only the OneDrive branch of performBackup
     * writes it.
     */
    private boolean onedriveResult = true;
    private Context ctx;
    private boolean emailBackup = false;
    private boolean onlyWifi = false;

    private boolean showNotification;
    private SharedPreferences mainPreferences;
    private SharedPreferences runPreferences;
    /**
     * Names of the files to pack into the zip, recreated at the start of each performBackup. Each
     * backup method adds its own file before writing, and several printToStream calls also receive
     * the list.
     */
    private ArrayList<String> filesToZip;
    /**
     * Bound in onCreate to the service's own worker thread, so the Worker runs off the main thread.
     */
    private final HandlerThread workerThread = new HandlerThread("BackupService");
    private Handler handler;
    /**
     * Partial wake lock acquired by Worker.run and released in its finally block if it is still
     * held.
     */
    PowerManager.WakeLock wl;
    private DropboxUtils dropboxUtils;
    private DriveUtils driveUtils;
    private OneDriveUtils onedriveUtils;
    private OrangeUtils orangeUtils;
    private LiveConnectClient client;
    private LiveAuthClient mAuthClient;
    /**
     * Returned by every onBind call after the binder has been handed this service.
     */
    private final BackupServiceBinder binder = new BackupServiceBinder();
    /** Set by startBackup: the start command that follows belongs to the engine's run. */
    private boolean engineRun;

    @Override
    public void onCreate() {
        super.onCreate();
        Utils.log2File("srv onCreate");
        // The thread must be started before getLooper, which waits for the looper to exist; every
        // Worker message then runs on that thread.
        workerThread.start();
        handler = new Handler(workerThread.getLooper());
    }

    /**
     * Runs for every start request, on the main thread. It reloads preferences, works out the
     * cloud targets, decides whether a backup is due and, if so, queues one Worker. Both the
     * normal path and the exception path return START_REDELIVER_INTENT, so the system redelivers
     * the intent if the process is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Utils.log2File("srv onStrt");
        // startForeground reads ctx later on the worker thread, so it must be set before any
        // Worker is queued.
        ctx = this;
        Utils.log2File("bym version: " + Utils.getBymVersion(this));

        try {
            // Two stores: the default one holds the user's choices (interval, categories,
            // notification, Wi-Fi switching), and the other holds run state such as the last run
            // time, root access and the cloud and only-Wi-Fi flags.
            mainPreferences = Utils.getDefaultSharedPreferences(this);
            runPreferences = Utils.getSharedPreferences(this);

            // getPreferences needs both stores loaded above, because it reads root access and the
            // last run time from the second one.
            getPreferences();
            emailBackup = Utils.getPreferenceBooleanValue(mainPreferences, "email_enabled");
            uploadToDrive = Utils.getDriveAutoUpload(runPreferences);
            uploadToDropbox = Utils.getDropboxAutoUpload(runPreferences);
            uploadToOneDrive = Utils.getOneDriveAutoUpload(runPreferences);
            uploadToOrange = Utils.getOrangeAutoUpload(runPreferences);
            onlyWifi = Utils.getPreferenceBooleanValue(runPreferences, "only_wifi", false);
            // When only Wi-Fi is allowed and the device is not online over Wi-Fi, every upload is
            // dropped for this run; the local backup still happens.
            if (onlyWifi && !NetworkReceiver.isOnlineWifiOnly(this)) {
                // disable cloud
                uploadToDrive = false;
                uploadToDropbox = false;
                uploadToOneDrive = false;
                uploadToOrange = false;
            }
            // Helpers are built only for enabled targets. performBackup uses each helper only
            // under the same flag, so a disabled target's helper may stay null or keep an earlier
            // instance.
            if (uploadToDropbox) {
                dropboxUtils = new DropboxUtils(this);
            }
            if (uploadToDrive) {
                driveUtils = new DriveUtils(this);
            }
            if (uploadToOrange) {
                OrangeUtils.initialize(this);
                orangeUtils = new OrangeUtils();
            }

            // A start command that follows startBackup never queues a Worker, and engineRun is
            // cleared so the next command is checked normally. Because of the short-circuit,
            // shouldPerformBackup, which may record the run time, is only called when engineRun is
            // false.
            shouldPerformBackup = !engineRun && shouldPerformBackup();
            engineRun = false;

            // OneDrive sign-in starts only when a backup will run. The listener is called
            // asynchronously, so onedriveUtils is set whenever authentication completes with a
            // connected status.
            if (shouldPerformBackup && uploadToOneDrive) {
                BYMApplication application = (BYMApplication) getApplication();
                mAuthClient = new LiveAuthClient(application, "YOUR_ONEDRIVE_CLIENT_ID");
                application.setAuthClient(mAuthClient);
                mAuthClient.initialize(Arrays.asList(Config.SCOPES), new LiveAuthListener() {

                    @Override
                    public void onAuthError(LiveAuthException exception, Object userState) {
                        Utils.log2File("onedrive auth failed");
                    }

                    @Override
                    public void onAuthComplete(LiveStatus status, LiveConnectSession session, Object userState) {
                        // Only a connected status produces a client; onedriveUtils is built from
                        // it for the upload step of performBackup.
                        if (status == LiveStatus.CONNECTED) {
                            Utils.log2File("onedrive auth succeded");
                            client = new LiveConnectClient(session);
                            onedriveUtils = new OneDriveUtils(BackupService.this, mAuthClient, client);
                        } else {
                            Utils.log2File("onedrive auth failed");
                        }
                    }

                });
            }

            // The running and hasMessages checks stop a second start command from queuing another
            // backup while one is still running or waiting in the queue.
            if (shouldPerformBackup && !isBackupRunning && !handler.hasMessages(WOKER_MSG_CODE)) {
                // extractMessage wraps a new Worker in a message tagged with WOKER_MSG_CODE, so
                // the handler runs Worker.run on the worker thread and hasMessages can find the
                // message while it waits.
                handler.sendMessage(new Worker().extractMessage());
            }
            // The Worker runs on the worker thread, and this method returns only after the pause.
            // If OneDrive auth has not set onedriveUtils by the time the upload runs, the OneDrive
            // upload is recorded as failed.
            SystemClock.sleep(5000);
        } catch (Exception e) {
            // A failure while loading preferences or queuing is logged and the intent is still
            // kept for redelivery. The finally block stops the service when shouldPerformBackup is
            // false, which on a fresh instance includes a failure before the due check.
            Log.e(getClass().getSimpleName(), e.getMessage(), e);
            Utils.log2File("srvStrt", e);
            return START_REDELIVER_INTENT;
        } finally {
            // A queued Worker stops the service itself when it finishes, so stopSelf here only
            // covers start commands that queued nothing.
            if (!shouldPerformBackup) {
                this.stopSelf();
            }
            Utils.log2File("srvFinal shouldPerformBackup: " + shouldPerformBackup + " isBackupRunning: " + isBackupRunning);
        }
        return START_REDELIVER_INTENT;
    }

    /**
     * Copies the user's choices into fields. Conditional flags are only written when their
     * condition holds: call log, SMS, MMS and APNs need telephony hardware, and Wi-Fi and app data
     * need root access. Otherwise these flags keep their current value, which is false on a fresh
     * instance. Nothing is loaded when mainPreferences is null.
     */
    private void getPreferences() {
        if (mainPreferences != null) {
            // The interval is stored as a string. The value -1 leaves the field unchanged; any
            // other value must parse as an integer, otherwise parseInt throws and the catch in
            // onStartCommand handles it.
            String backupsInterval = mainPreferences.getString("backups_interval", "-1");
            if (!"-1".equals(backupsInterval)) {
                interval = Integer.parseInt(backupsInterval);
            }
            hardwareTelephonyEnabled = this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
            rootAccess = Utils.getPreferenceBooleanValue(runPreferences, "root_access");
            showNotification = mainPreferences.getBoolean("show_notification", false);

            lastTimeRun = runPreferences.getLong("backups_last_time_run", -1);
            contacts = mainPreferences.getBoolean("perform_contacts", false);
            if (hardwareTelephonyEnabled) {
                callLog = mainPreferences.getBoolean("perform_calllogs", false);
                sms = mainPreferences.getBoolean("perform_smses", false);
                // MMS has no preference of its own; it follows the SMS choice.
                mms = sms;
                apns = mainPreferences.getBoolean("perform_apns", false);
            }
            bookmarks = mainPreferences.getBoolean("perform_bookmarks", false);
            settings = mainPreferences.getBoolean("perform_settings", false);
            words = mainPreferences.getBoolean("perform_words", false);
            calendar = mainPreferences.getBoolean("perform_calendar", false);
            secure = mainPreferences.getBoolean("perform_secure_settings", false);
            apps = mainPreferences.getBoolean("perform_apps", false);
            if (rootAccess) {
                wifi = mainPreferences.getBoolean("perform_wifi", false);
                appsData = mainPreferences.getBoolean("perform_apps_data", false);
            }
        }
    }

    /**
     * Decides whether a backup is due. Only the data categories count here, so apps and app data
     * alone never make a backup due. With no recorded run, the current time is stored at once and
     * the answer is true. Otherwise the due time is the last run plus interval days minus one
     * hour, and the answer is true once that moment has passed.
     */
    private boolean shouldPerformBackup() {
        boolean result = false;

        if (contacts || callLog || sms || mms || bookmarks || settings || words || calendar || apns || wifi || secure) {
            Utils.log2File("chk: " + lastTimeRun);
            if (lastTimeRun == -1) {
                // Storing the time here, before any Worker runs, means later checks count from
                // this moment; Worker.run records the time again when it finishes.
                setLastTimeRun();
                result = true;
            } else {
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(lastTimeRun);
                cal.add(Calendar.DAY_OF_MONTH, interval);
                // Example: a last run at 10:00 on the 1st with interval 7 gives a due time of
                // 09:00 on the 8th, so an alarm that fires up to an hour early still counts as
                // due.
                cal.add(Calendar.HOUR, -1);
                Date lastTime = new Date(cal.getTimeInMillis());

                Date time = new Date();
                Utils.log2File("last time: " + lastTime.toString() + "  time: " + time.toString());

                if (lastTime.before(time)) {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Runs on the worker thread. It schedules the next alarm first, then writes each enabled
     * category to a storage file and zips the collected files. If zipping yields a name it uploads
     * and notifies; otherwise it shows the free-space error.
     */
    private void performBackup() {
        isBackupRunning = true;
        // Lifting the StrictMode limits on this thread lets the category exports and the cloud
        // helpers do disk and network I/O here without policy violations.
        if (Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        Utils.log2File("perform auto backup");
        Utils.log2File(Utils.getDeviceInfo());

        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        // The next alarm is set before any data is read, so a backup that throws still leaves the
        // following run scheduled.
        BackupFileUtils.scheduleBackupAlarm(this, mainPreferences, alarmManager, null, null, null);

        Utils.log2File("auto backup: contacts: " + contacts + " calls: " + callLog + " sms: " + sms + " bookmarks: " + bookmarks + " settings: " + settings + " words: " + words
                + " apns: " + apns + " calendar: " + calendar + " wifi: " + wifi + " secure: " + secure);

        Utils.log2File("auto backup: currently running apps");
        ArrayList<String> list = AppsUtils.getRunningApplicationsList(ctx);
        for (String s : list) {
            Utils.log2File(s);
        }

        try {
            // A fresh list for each run, so the zip holds only the files written by this run.
            filesToZip = new ArrayList<String>();

            // add backup version file to zip
            Utils.writeBackupVersion(this, filesToZip);

            // Categories run in a fixed order; contact groups are written right after contacts,
            // and both depend on the contacts flag.
            if (contacts) {
                backupContacts();
            }

            if (contacts) {
                backupContactGroups();
            }

            if (callLog) {
                backupCalls();
            }

            if (sms) {
                backupSms();
            }

            if (mms) {
                backupMms();
            }

            if (bookmarks) {
                backupBookmarks();
            }

            if (settings) {
                backupSettings();
            }

            if (words) {
                backupUserDictionary();
            }

            if (apns) {
                backupApns();
            }

            if (calendar) {
                backupCalendar();
            }

            if (wifi) {
                backupWifi();
            }

            if (secure) {
                backupSecureSettings();
            }

            if (apps) {
                backupApps();
            }

            if (appsData) {
                backupAppsData();
            }
        } catch (Throwable e) {
            setLastTimeRun();
            isBackupRunning = false;
            Utils.log2File("auto backup", e);
            Log.e("ElleVel", e.getMessage(), e);
            throw new RuntimeException(e);
        }

        StringBuilder toastMessage = new StringBuilder();

        String backupFileName;

        // Zips every name in filesToZip and returns the archive name; a null or empty result is
        // treated as a failed zip, because StringUtils.isNotEmpty is false for both.
        backupFileName = Utils.zipFilesZip4j(this, filesToZip);

        Utils.log2File("auto backup: " + backupFileName);

        if (StringUtils.isNotEmpty(backupFileName)) {
            // Old backups are cleared only after a new archive exists.
            Utils.clearOldBackups(this);

            // When any upload is planned, the sync attempt counter in run preferences is reset to
            // 0. With enable_wifi set, Wi-Fi is switched on, its earlier state is saved, and
            // NetworkReceiver waits for a Wi-Fi connection, with an argument of 30, before the
            // uploads start.
            if (uploadToDrive || uploadToDropbox || uploadToOneDrive || uploadToOrange) {
                Utils.setPreferenceIntValue(runPreferences, "backup_sync_attempts", 0);
                enableWifi = Utils.getPreferenceBooleanValue(mainPreferences, "enable_wifi", false);
                if (enableWifi) {
                    WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
                    wifiState = wifiManager.isWifiEnabled();
                    wifiManager.setWifiEnabled(true);
                    NetworkReceiver.waitForOnlineWifiOnly(this, 30);
                }
            }

            // The results start true, so a target that is not enabled never counts as failed.
            boolean googleUploadResult = true;
            boolean dropboxUploadResult = true;
            boolean orangeUploadResult = true;
            File file;

            try {
                if (uploadToDrive) {
                    googleUploadResult = driveUtils.saveFileToDrive(backupFileName);
                    driveUtils.uploadSyncApps(this);
                    driveUtils.uploadSyncAppsData(this);
                }

                if (uploadToDropbox) {
                    dropboxUploadResult = dropboxUtils.saveFileToDropbox(backupFileName);
                    Utils.log2File("backup service sync apps");
                    dropboxUtils.uploadSyncApps(this);
                    dropboxUtils.uploadSyncAppsData(this);
                }

                // onedriveUtils is null when authentication has not completed with a connected
                // status; the OneDrive upload is then counted as failed.
                if (uploadToOneDrive) {
                    if (onedriveUtils == null) {
                        onedriveResult = false;
                    } else {
                        onedriveResult = onedriveUtils.saveFileToOneDrive(backupFileName, false);
                        onedriveUtils.uploadSyncApps(this);
                        onedriveUtils.uploadSyncAppsData(this);
                    }
                }

                // Orange uploads the archive as a File and then runs its own sync step.
                if (uploadToOrange) {
                    if (orangeUtils == null) {
                        orangeUploadResult = false;
                    } else {
                        file = new File(backupFileName);
                        orangeUploadResult = orangeUtils.uploadFile(file, null);
                        orangeUtils.sync(this);
                    }
                }
            } catch (OutOfMemoryError e) {
                googleUploadResult = false;
                dropboxUploadResult = false;
                Log.e("ElleVel", e.getMessage(), e);
                Utils.log2File("ElleVel", e);
            }

            // Any failed upload sets the sync-needed flag in run preferences.
            if (!googleUploadResult || !dropboxUploadResult || !onedriveResult || !orangeUploadResult) {
                Utils.setSyncNeeded(runPreferences, true);
            }

            // The notification text is the finished message and the local time, followed by one
            // short success or error string for each enabled target, separated by spaces.
            StringBuilder messageText = new StringBuilder();
            messageText.append(getResources().getString(R.string.backupFinishedNotificationMessage));
            messageText.append(" ");
            messageText.append(new Date().toLocaleString());

            if (uploadToDrive) {
                /*
                 * Drive
                 */
                messageText.append(" ");
                if (googleUploadResult) {
                    messageText.append(getResources().getString(R.string.backupUploadedToDriveShort));
                } else {
                    messageText.append(getResources().getString(R.string.backupUploadedToDriveError));
                }
            }

            if (uploadToDropbox) {
                /*
                 * Dropbox
                 */
                messageText.append(" ");
                if (dropboxUploadResult) {
                    messageText.append(getResources().getString(R.string.backupUploadedToDropboxShort));
                } else {
                    messageText.append(getResources().getString(R.string.backupUploadedToDropboxError));
                }
            }

            if (uploadToOneDrive) {
                /*
                 * OneDrive
                 */
                messageText.append(" ");
                if (onedriveResult) {
                    messageText.append(getResources().getString(R.string.backupUploadedToOneDriveShort));
                } else {
                    messageText.append(getResources().getString(R.string.backupUploadedToOneDriveError));
                }
            }

            if (uploadToOrange) {
                /*
                 * Orange
                 */
                messageText.append(" ");
                if (orangeUploadResult) {
                    messageText.append(getResources().getString(R.string.backupUploadedToOrangeShort));
                } else {
                    messageText.append(getResources().getString(R.string.backupUploadedToOrangeError));
                }
            }

            // Puts Wi-Fi back to the state saved before the uploads.
            if ((uploadToDrive || uploadToDropbox || uploadToOneDrive || uploadToOrange) && enableWifi) {
                WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
                wifiManager.setWifiEnabled(wifiState);
            }

            // The success notification depends on show_notification; the free-space error below is
            // shown regardless of that setting.
            if (showNotification) {
                Utils.showNotification(this, R.drawable.icon, getResources().getString(R.string.app_name), messageText.toString());
            }
        } else {
            // Reached when zipping returned no name; the notification shows the free-space
            // message.
            String base = getResources().getString(R.string.errorsFreeSpace);
            String message = base + "";
            Utils.showNotification(this, R.drawable.icon, getResources().getString(R.string.app_name), message);
        }
        // Worker.run also clears this flag, which covers the paths that never reach this line.
        isBackupRunning = false;
    }

    /**
     * Writes the current time as the last run. commit writes synchronously, so the value is stored
     * before the worker goes on.
     */
    private void setLastTimeRun() {
        SharedPreferences.Editor editor = runPreferences.edit();
        editor.putLong("backups_last_time_run", System.currentTimeMillis());
        editor.commit();
    }

    /**
     * Writes contacts in the pattern shared by the category methods. The file name is added to
     * filesToZip before writing, and a null stream skips the category. The cursor is walked
     * exactly getAmount times, reading the current row before advancing. Empty records are
     * skipped, and a failure to close the stream is only logged.
     */
    private void backupContacts() {
        Utils.log2File("auto backup: backupContacts");
        String fileName = Utils.getContactsStorageFileName(this, true);
        filesToZip.add(fileName);
        Utils.log2File(fileName);
        BufferedOutputStream output = Utils.getStorageStream(fileName);
        if (output != null) {
            ContactsDAO contactsFactoryDAO = ContactsDAOFactory.getInstance(this);
            int contactsAmount = contactsFactoryDAO.getAmount();
            Utils.log2File("contactsAmount: " + contactsAmount);
            if (contactsAmount > 0) {
                contactsFactoryDAO.checkColumns();
                contactsFactoryDAO.openCursosr();
                for (int i = 0; i < contactsAmount; i++) {
                    OrgContact currentContact = contactsFactoryDAO.getCurrentFormCursor();
                    contactsFactoryDAO.moveToNextCursorPosition();
                    // Only the contact loop checks for a null record; a null record skips that
                    // row.
                    if (currentContact != null && !currentContact.isEmpty()) {
                        currentContact.printToStream(output, filesToZip);
                    }
                }
                contactsFactoryDAO.closeCursor();
            }
            try {
                output.close();
            } catch (IOException e) {
                Utils.log2File(e);
                Log.e(TAG, e.getMessage(), e);
            }
        } else {
            Utils.log2File("output is null");
        }
        Utils.log2File("auto backup: backupContacts end");
    }

    /**
     * Follows the pattern of backupContacts, using the group count, group cursor and group file;
     * groups are printed without the file list.
     */
    private void backupContactGroups() {
        Utils.log2File("auto backup: backupContactGroups");
        String fileName = Utils.getContactGroupsStorageFileName(this, true);
        filesToZip.add(fileName);
        BufferedOutputStream output = Utils.getStorageStream(fileName);
        if (output != null) {
            ContactsDAO contactsFactoryDAO = ContactsDAOFactory.getInstance(this);
            int contactsAmount = contactsFactoryDAO.getGroupsAmount();
            if (contactsAmount > 0) {
                contactsFactoryDAO.checkGroupsColumns();
                contactsFactoryDAO.openGroupsCursosr();
                for (int i = 0; i < contactsAmount; i++) {
                    OrgGroup currentGroup = contactsFactoryDAO.getCurrentFormGroupsCursor();
                    contactsFactoryDAO.moveToNextGroupsCursorPosition();
                    if (currentGroup != null && !currentGroup.isEmpty()) {
                        currentGroup.printToStream(output);
                    }
                }
                contactsFactoryDAO.closeGroupsCursor();
            }
            try {
                output.close();
            } catch (IOException e) {
                Log.e(TAG, e.getMessage(), e);
                Utils.log2File(e.getMessage());
            }
        }
        Utils.log2File("auto backup: backupContactGroups end");
    }

    /**
     * Call log export in the shared pattern; each non-empty call is printed with the file list.
     */
    private void backupCalls() {
        Utils.log2File("auto backup: backupCalls");
        String fileName = Utils.getCallsStorageFileName(this, true);
        filesToZip.add(fileName);
        BufferedOutputStream output = Utils.getStorageStream(fileName);
        if (output != null) {
            CallsDAO callsDAO = new CallsDAOImpl(this.getContentResolver(), this);
            int callsAmount = callsDAO.getAmount();
            if (callsAmount > 0) {
                callsDAO.checkColumns();
                callsDAO.openCursosr();
                OrgCall org;
                for (int i = 0; i < callsAmount; i++) {
                    org = callsDAO.getCurrentFromCursor();
                    callsDAO.moveToNextCursorPosition();
                    if (!org.isEmpty()) {
                        org.printToStream(output, filesToZip);
                    }
                }
                callsDAO.closeCursor();
            }
            try {
                output.close();
            } catch (IOException e) {
                Log.e(TAG, e.getMessage(), e);
                Utils.log2File(e.getMessage());
            }
        }
        Utils.log2File("auto backup: backupCalls end");
    }

    /**
     * SMS export in the shared pattern; messages are printed without the file list.
     */
    private void backupSms() {
        Utils.log2File("auto backup: backupSms");
        String fileName = Utils.getSmsesStorageFileName(this, true);
        filesToZip.add(fileName);
        BufferedOutputStream output = Utils.getStorageStream(fileName);
        if (output != null) {
            MessagingDAO dao = new MessagingDAOImpl(this.getContentResolver(), this);
            int smsesAmount = dao.getSmsAmount();
            if (smsesAmount > 0) {
                dao.checkSmsColumns();
                dao.openSmsCursosr();
                OrgSms org;
                for (int i = 0; i < smsesAmount; i++) {
                    org = dao.getCurrentSmsFormCursor();
                    dao.moveToNextSmsCursorPosition();
                    if (!org.isEmpty()) {
                        org.printToStream(output);
                    }
                }
                dao.closeSmsCursor();
            }
            try {
                output.close();
            } catch (IOException e) {
                Log.e(TAG, e.getMessage(), e);
                Utils.log2File(e.getMessage());
            }
        }
        Utils.log2File("auto backup: backupSms end");
    }

    /**
     * MMS export uses its own count and cursor on the messaging DAO and passes the file list to
     * each record.
     */
    private void backupMms() {
        Utils.log2File("auto backup: backupMms");
        String fileName = Utils.getMmsesStorageFileName(this, true);
        filesToZip.add(fileName);
        BufferedOutputStream output = Utils.getStorageStream(fileName);
        if (output != null) {
            MessagingDAO dao = new MessagingDAOImpl(this.getContentResolver(), this);
            int mmsesAmount = dao.getMmsAmount();
            if (mmsesAmount > 0) {
                dao.checkMmsColumns();
                dao.openMmsCursosr();
                OrgMms org;
                for (int i = 0; i < mmsesAmount; i++) {
                    org = dao.getCurrentMmsFormCursor();
                    dao.moveToNextMmsCursorPosition();
                    if (!org.isEmpty()) {
                        org.printToStream(output, filesToZip);
                    }
                }
                dao.closeMmsCursor();
            }
            try {
                output.close();
            } catch (IOException e) {
                Log.e(TAG, e.getMessage(), e);
                Utils.log2File(e.getMessage());
            }
        }
        Utils.log2File("auto backup: backupMms end");
    }

    /**
     * Checks calendar and event columns up front, then exports events from only the first calendar
     * the DAO lists. When there are no calendars, no records are written, but the file name stays
     * in filesToZip.
     */
    private void backupCalendar() {
        Utils.log2File("auto backup: backupCalendar");
        String fileName = Utils.getCalendarStorageFileName(this, true);
        filesToZip.add(fileName);
        BufferedOutputStream output = Utils.getStorageStream(fileName);
        if (output != null) {
            CalendarDAO dao = new CalendarDAOImpl(this.getContentResolver(), this);
            dao.checkCalendarColumns();
            dao.checkEventColumns();
            List<String> calendars = dao.getCalendarsList();
            if (calendars != null && calendars.size() > 0) {
                String calendar = calendars.get(0);
                int eventsAmount = dao.getEventsAmount(calendar);
                if (eventsAmount > 0) {
                    dao.openEventsCursosr(calendar);
                    OrgEvent org;
                    for (int i = 0; i < eventsAmount; i++) {
                        org = dao.getCurrentFromEventsCursor();
                        dao.moveToNextEventsCursorPosition();
                        if (!org.isEmpty()) {
                            org.printToStream(output);
                        }
                    }
                    dao.closeEventsCursor();
                }
            }
            try {
                output.close();
            } catch (IOException e) {
                Log.e(TAG, e.getMessage(), e);
                Utils.log2File(e.getMessage());
            }
        }
        Utils.log2File("auto backup: backupCalendar end");
    }

    /**
     * Bookmark export in the shared pattern, passing the file list to each bookmark.
     */
    private void backupBookmarks() {
        Utils.log2File("auto backup: backupBookmarks");
        String fileName = Utils.getBookmarksStorageFileName(this, true);
        filesToZip.add(fileName);
        BufferedOutputStream output = Utils.getStorageStream(fileName);
        if (output != null) {
            BookmarksDAO bookmarksDAO = new BookmarksDAOImpl(this.getContentResolver(), this);
            int bookmarksAmount = bookmarksDAO.getAmount();
            if (bookmarksAmount > 0) {
                bookmarksDAO.checkColumns();
                bookmarksDAO.openCursor();
                Bookmark bookmark;
                for (int i = 0; i < bookmarksAmount; i++) {
                    bookmark = bookmarksDAO.getCurrentFormCursor();
                    bookmarksDAO.moveToNextCursorPosition();
                    if (!bookmark.isEmpty()) {
                        bookmark.printToStream(output, filesToZip);
                    }
                }
                bookmarksDAO.closeCursor();
            }
            try {
                output.close();
            } catch (IOException e) {
                Log.e(TAG, e.getMessage(), e);
                Utils.log2File(e.getMessage());
            }
        }
        Utils.log2File("auto backup: backupBookmarks end");
    }

    /**
     * System settings export in the shared pattern, with the file list passed to each setting.
     */
    private void backupSettings() {
        Utils.log2File("auto backup: backupSettings");
        String fileName = Utils.getSettingsStorageFileName(this, true);
        filesToZip.add(fileName);
        BufferedOutputStream output = Utils.getStorageStream(fileName);
        if (output != null) {
            SettingsDAO dao = new SettingsDAOImpl(this.getContentResolver());
            int settingsAmount = dao.getAmount();
            if (settingsAmount > 0) {
                dao.checkColumns();
                dao.openCursor();
                Setting setting;
                for (int i = 0; i < settingsAmount; i++) {
                    setting = dao.getCurrentFormCursor();
                    dao.moveToNextCursorPosition();
                    if (!setting.isEmpty()) {
                        setting.printToStream(output, filesToZip);
                    }
                }
                dao.closeCursor();
            }
            try {
                output.close();
            } catch (IOException e) {
                Log.e(TAG, e.getMessage(), e);
                Utils.log2File(e.getMessage());
            }
        }
        Utils.log2File("auto backup: backupSettings end");
    }

    /**
     * User dictionary export in the shared pattern; each word gets the file list.
     */
    private void backupUserDictionary() {
        Utils.log2File("auto backup: backupUserDictionary");
        String fileName = Utils.getUserDictionaryStorageFileName(this, true);
        filesToZip.add(fileName);
        BufferedOutputStream output = Utils.getStorageStream(fileName);
        if (output != null) {
            UserDictionaryDAO dao = new UserDictionaryDAOImpl(this.getContentResolver());
            int wordsAmount = dao.getAmount();
            if (wordsAmount > 0) {
                dao.checkColumns();
                dao.openCursor();
                Word word;
                for (int i = 0; i < wordsAmount; i++) {
                    word = dao.getCurrentFormCursor();
                    dao.moveToNextCursorPosition();
                    if (!word.isEmpty()) {
                        word.printToStream(output, filesToZip);
                    }
                }
                dao.closeCursor();
            }
            try {
                output.close();
            } catch (IOException e) {
                Log.e(TAG, e.getMessage(), e);
                Utils.log2File(e.getMessage());
            }
        }
        Utils.log2File("auto backup: backupUserDictionary end");
    }

    /**
     * APN export in the shared pattern; each APN gets the file list.
     */
    private void backupApns() {
        Utils.log2File("auto backup: backupApns");
        String fileName = Utils.getApnsStorageFileName(this, true);
        filesToZip.add(fileName);
        BufferedOutputStream output = Utils.getStorageStream(fileName);
        if (output != null) {
            ApnsDAO dao = new ApnsDAOImpl(this.getContentResolver());
            int apnsAmount = dao.getAmount();
            if (apnsAmount > 0) {
                dao.checkColumns();
                dao.openCursor();
                Apn apn;
                for (int i = 0; i < apnsAmount; i++) {
                    apn = dao.getCurrentFormCursor();
                    dao.moveToNextCursorPosition();
                    if (!apn.isEmpty()) {
                        apn.printToStream(output, filesToZip);
                    }
                }
                dao.closeCursor();
            }
            try {
                output.close();
            } catch (IOException e) {
                Log.e(TAG, e.getMessage(), e);
                Utils.log2File(e.getMessage());
            }
        }
        Utils.log2File("auto backup: backupApns end");
    }

    /**
     * Wi-Fi export needs root. Root access is opened only once a stream exists, and fixed pauses
     * of 1000, 200 and 200 ms separate opening root, creating the DAO, initialising it and reading
     * the count. The whole list is read at once instead of through a cursor.
     */
    private void backupWifi() {
        Utils.log2File("auto backup: backupWifi");
        String fileName = Utils.getWifiStorageFileName(this, true);
        filesToZip.add(fileName);
        BufferedOutputStream output = Utils.getStorageStream(fileName);
        if (output != null) {
            RootUtils.openRootAccess();
            SystemClock.sleep(1000);

            WifiDAO dao = new WifiConfigBackup(this);
            SystemClock.sleep(200);
            dao.init();
            SystemClock.sleep(200);
            int wifiAmount = dao.getAmount();
            if (wifiAmount > 0) {
                try {
                    List<Wifi> wifiList = dao.get();
                    for (Wifi w : wifiList) {
                        if (w != null && !w.isEmpty()) {
                            w.printToStream(output);
                        }
                    }
                } finally {
                    // clean runs even when reading or printing the list throws.
                    dao.clean();
                }
            }
            try {
                output.close();
            } catch (IOException e) {
                Log.e(TAG, e.getMessage(), e);
                Utils.log2File(e.getMessage());
            }
            // Root access is closed only on this path; with no stream it was never opened.
            RootUtils.closeRootAccess();
        }
        Utils.log2File("auto backup: backupWifi end");
    }

    /**
     * Secure settings export in the shared pattern, using the same Setting record as system
     * settings.
     */
    private void backupSecureSettings() {
        Utils.log2File("auto backup: backupSecureSettings");
        String fileName = Utils.getSecureSettingsStorageFileName(this, true);
        filesToZip.add(fileName);
        BufferedOutputStream output = Utils.getStorageStream(fileName);
        if (output != null) {
            SecureSettingsDAO secureSettingsDAO = new SecureSettingsDAOImpl(this.getContentResolver());
            int settingsAmount = secureSettingsDAO.getAmount();
            if (settingsAmount > 0) {
                secureSettingsDAO.checkColumns();
                secureSettingsDAO.openCursor();
                Setting setting;
                for (int i = 0; i < settingsAmount; i++) {
                    setting = secureSettingsDAO.getCurrentFormCursor();
                    secureSettingsDAO.moveToNextCursorPosition();
                    if (!setting.isEmpty()) {
                        setting.printToStream(output, filesToZip);
                    }
                }
                secureSettingsDAO.closeCursor();
            }
            try {
                output.close();
            } catch (IOException e) {
                Log.e(TAG, e.getMessage(), e);
                Utils.log2File(e.getMessage());
            }
        }
        Utils.log2File("auto backup: backupSecureSettings end");
    }

    /**
     * Packs each app returned by the DAO into the apps directory; these files are not added to
     * filesToZip. A failure on one app is logged and the loop moves on to the next app.
     */
    private void backupApps() {
        Utils.log2File("auto backup: backupApps");
        AppsDAO dao = new AppsDAOImpl(this);
        int i = 0;
        int amount = dao.getAmount();
        if (amount > 0) {
            String dir = Utils.getAppsDirectory(this);
            String file = "";
            ArrayList<App> list = dao.get();
            for (App app : list) {
                try {
                    Utils.log2File("app :" + app.getPkg());
                    // copyAndPackApp returns the packed file name, which is kept only for the
                    // error log; after a failure the variable still holds the previous app's name.
                    file = dao.copyAndPackApp(app, dir);
                    Utils.log2File("app copied:" + app.getPkg() + " file: " + file);
                    i++;
                } catch (Exception e) {
                    Utils.log2File("backupApps error: " + file);
                    Log.e("ElleVel", e.getMessage(), e);
                    Utils.log2File(e.getMessage());
                    i++;
                }
            }
        }
        Utils.log2File("auto backup: apps end");
    }

    /**
     * Runs the same per-app loop for app data, written to the app-data directory under root
     * access. Root access is opened before counting and closed after the loop whatever the count.
     */
    private void backupAppsData() {
        Utils.log2File("auto backup: backupAppsData");
        RootUtils.openRootAccess();
        SystemClock.sleep(1000);
        AppsDAO dao = new AppsDAOImpl(this);
        int amount = dao.getAmount();
        if (amount > 0) {
            String dir = Utils.getAppsDataDirectory(this);
            ArrayList<App> list = dao.get();
            for (App app : list) {
                try {
                    Utils.log2File("app :" + app.getPkg());
                    dao.copyAndPackAppData(app, dir);
                    Utils.log2File("app copied:" + app.getPkg());
                } catch (Exception e) {
                    Log.e("ElleVel", e.getMessage(), e);
                    Utils.log2File(e.getMessage());
                }
            }
        }
        RootUtils.closeRootAccess();
        Utils.log2File("auto backup: appsData end");
    }

    /**
     * Hands this service to the binder before returning it, on every bind.
     */
    @Override
    public IBinder onBind(Intent intent) {
        binder.onBind(this);
        return binder;
    }

    /**
     * Runs the backup that the bound caller's intent describes, on a new thread.
     */
    public void startBackup(Intent intent) {
        // Set before the helper starts, so the next start command will not also queue a scheduled
        // backup; this backup runs through AutoBackupHelper on its own thread rather than through
        // the Worker.
        engineRun = true;
        new AutoBackupHelper().executeBackupInNewThread(this, intent);
    }

    @Override
    public void onDestroy() {
        Utils.log2File("BackupService onDestroy start isBackupRunning: " + isBackupRunning);
        // quitSafely lets messages that are already due run, drops later ones, and lets a Worker
        // that is still running finish.
        workerThread.quitSafely();
        super.onDestroy();
        Utils.log2File("BackupService onDestroy end");
    }

    /**
     * Builds the foreground notification from ctx, so onStartCommand must have run first;
     * Worker.run passes WOKER_MSG_CODE as the ID.
     */
    public void startForeground(int taskID) {
        Utils.log2File("Starting foreground...");
        Notification note = Utils.createForegroundNotification(ctx, R.drawable.icon, ctx.getString(R.string.preferencesBackupTitle), null);
        startForeground(taskID, note);
        Utils.log2File("Starting foreground... done");
    }

    /**
     * One backup run on the worker thread. It takes a partial wake lock, goes foreground, waits
     * one second and calls performBackup. Whatever happens, the finally block records the run
     * time, leaves the foreground, releases the lock if held, clears the running flag and stops
     * the service.
     */
    private class Worker implements Runnable {

        @Override
        public void run() {
            try {
                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AUTO-BACKUP");
                wl.acquire();
                // Calls this class's one-argument startForeground, which builds the notification
                // itself.
                startForeground(WOKER_MSG_CODE);
                SystemClock.sleep(1000);
                performBackup();
            } catch (Exception e) {
                Utils.log2File("autoBackup", e);
            } finally {
                // Recorded even after a failure, so the next due check counts from this attempt
                // rather than retrying at once.
                setLastTimeRun();
                stopForeground(true);
                if (wl != null && wl.isHeld()) {
                    wl.release();
                }
                Utils.log2File("bkp fnly");
                // Cleared here as well as in performBackup, so a failure anywhere still lets a
                // later start command queue a backup.
                isBackupRunning = false;
                BackupService.this.stopSelf();
            }
        }

        /**
         * Message.obtain with this Runnable as its callback makes the handler call run directly;
         * the what code only serves as the tag that hasMessages looks for.
         */
        private Message extractMessage() {
            Message msg = Message.obtain(handler, this);
            msg.what = WOKER_MSG_CODE;
            return msg;
        }
    }

}
