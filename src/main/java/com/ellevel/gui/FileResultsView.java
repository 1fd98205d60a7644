/*
 * Runs a device backup or restore selected by the launching intent's boolean extras. For a backup,
 * it then zips the written files and can upload the archive to Drive, Dropbox and OneDrive.
 * onCreate reads the flags and calls backup() or restore(). Those check free space, take a wake
 * lock and queue jobs for each selected category on MainActivity.runner. Each job gets a Handler
 * that receives Bundle messages keyed total, max, error or restored and drives a managed
 * ProgressDialog. The handler of the last selected category in the queue order calls zipFiles or
 * restoreSummary, and per-category counters filled by these messages feed the summary text.
 */
package com.ellevel.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.SpannableString;
import android.util.Log;
import android.view.WindowManager;
import android.view.WindowManager.BadTokenException;
import android.widget.TextView;

import com.ellevel.R;
import com.ellevel.cloud.drive.DriveUtils;
import com.ellevel.cloud.dropbox.DropboxUtils;
import com.ellevel.cloud.onedrive.Config;
import com.ellevel.cloud.onedrive.OneDriveUtils;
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
import unnamed.WifiConfigBackup;
import unnamed.AppListBackupRunnable;
import unnamed.RootAppBackup;
import unnamed.BackupFileUtils;
import com.ellevel.receiver.NetworkReceiver;
import com.ellevel.runnable.ApnsPrefferedRunnable;
import com.ellevel.runnable.ApnsRunnable;
import com.ellevel.runnable.AppsDataRunnable;
import com.ellevel.runnable.AppsRunnable;
import com.ellevel.runnable.BookmarksRunnable;
import com.ellevel.runnable.CalendarRunnable;
import com.ellevel.runnable.CalendarsRunnable;
import com.ellevel.runnable.CallsRunnable;
import com.ellevel.runnable.ContactGroupsRunnable;
import com.ellevel.runnable.ContactsRunnable;
import com.ellevel.runnable.MmsRunnable;
import com.ellevel.runnable.SecureSettingsRunnable;
import com.ellevel.runnable.SettingsRunnable;
import com.ellevel.runnable.SmsRunnable;
import com.ellevel.runnable.UserDictionaryRunnable;
import com.ellevel.runnable.WifiRunnable;
import com.ellevel.service.BackupSyncService;
import com.ellevel.utils.AppsUtils;
import com.ellevel.utils.Utils;
import com.microsoft.live.LiveAuthClient;
import com.microsoft.live.LiveAuthException;
import com.microsoft.live.LiveAuthListener;
import com.microsoft.live.LiveConnectClient;
import com.microsoft.live.LiveConnectSession;
import com.microsoft.live.LiveStatus;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.apache.commons.lang.StringUtils;

/**
 * All state for one run lives in instance fields: flags, counters, DAOs, handlers and dialogs.
 * Each backup or restore method resets the fields it owns before queuing its job. resultsText is
 * the only visible output besides the dialogs. Restore steps prepend lines to it, so the newest
 * line is on top, while zipFiles and the upload handlers append below.
 */
public class FileResultsView extends Activity {

	/**
	 * Tag for the Log.e calls made when a restore file cannot be opened; the other Log.e calls in
	 * this class pass a literal tag instead.
	 */
	private final String TAG = "ElleVel-FileResults";

	/**
	 * Managed dialog ids, passed to showDialog and dismissDialog and switched on in onCreateDialog
	 * and onPrepareDialog to choose which ProgressDialog field to build or reset. Each id must be
	 * unique: a shared number would build one dialog for both and leave the other field null.
	 */
	private static final int BACKUP_CONTACTS_DIALOG = 0;
	private static final int RESTORE_CONTACTS_DIALOG = 1;
	private static final int BACKUP_CALLS_DIALOG = 2;
	private static final int RESTORE_CALLS_DIALOG = 3;
	private static final int BACKUP_SMS_DIALOG = 4;
	private static final int RESTORE_SMS_DIALOG = 5;
	private static final int BACKUP_MMS_DIALOG = 6;
	private static final int RESTORE_MMS_DIALOG = 7;
	private static final int BACKUP_CALENDARS_EVENTS_DIALOG = 8;
	private static final int RESTORE_CALENDARS_EVENTS_DIALOG = 9;
	private static final int BACKUP_CONTACT_GROUPS_DIALOG = 10;
	private static final int RESTORE_CONTACT_GROUPS_DIALOG = 11;
	private static final int ZIP_FILES_DIALOG = 12;
	private static final int UPLOAD_TO_DRIVE_DIALOG = 13;
	private static final int UPLOAD_TO_DROPBOX_DIALOG = 14;
	private static final int BACKUP_BOOKMARKS_DIALOG = 15;
	private static final int RESTORE_BOOKMARKS_DIALOG = 16;
	private static final int BACKUP_SETTINGS_DIALOG = 17;
	private static final int RESTORE_SETTINGS_DIALOG = 18;
	private static final int BACKUP_APNS_DIALOG = 19;
	private static final int RESTORE_APNS_DIALOG = 20;
	private static final int BACKUP_USER_DICTIONARY_DIALOG = 21;
	private static final int RESTORE_USER_DICTIONARY_DIALOG = 22;
	private static final int BACKUP_CALENDARS_DIALOG = 23;
	private static final int RESTORE_CALENDARS_DIALOG = 24;
	private static final int BACKUP_APNS_PREFFERED_DIALOG = 25;
	private static final int RESTORE_APNS_PREFFERED_DIALOG = 26;
	private static final int BACKUP_WIFI_DIALOG = 27;
	private static final int RESTORE_WIFI_DIALOG = 28;
	private static final int BACKUP_SECURE_SETTINGS_DIALOG = 29;
	private static final int RESTORE_SECURE_SETTINGS_DIALOG = 30;
	private static final int BACKUP_APPS_DIALOG = 31;
	private static final int RESTORE_APPS_DIALOG = 32;
	private static final int BACKUP_APPS_DATA_DIALOG = 33;
	private static final int RESTORE_APPS_DATA_DIALOG = 34;
	private static final int UPLOAD_TO_ONEDRIVE_DIALOG = 35;
	private static final int BACKUP_APPS_LIST_DIALOG = 36;

	/**
	 * OneDrive auth client, built in runBackup only when OneDrive upload is on. It is also stored
	 * in the application object through setAuthClient.
	 */
	private LiveAuthClient mAuthClient;
	/**
	 * Session client created in the auth callback once the status is CONNECTED; it is passed with
	 * mAuthClient into OneDriveUtils.
	 */
	private LiveConnectClient client;

	/**
	 * Each dialog field stays null until onCreateDialog builds it on the first showDialog of its
	 * id, which is why the handlers null-check a dialog before calling setProgress or setMax.
	 * Backup dialogs are horizontal bars with a max. Restore, zip and upload dialogs are
	 * indeterminate spinners.
	 */
	ProgressDialog backupContactsDialog;
	ProgressDialog restoreContactsDialog;
	private ProgressDialog backupCallsDialog;
	private ProgressDialog restoreCallsDialog;
	private ProgressDialog backupSmsDialog;
	private ProgressDialog restoreSmsDialog;
	ProgressDialog backupMmsDialog;
	ProgressDialog restoreMmsDialog;
	ProgressDialog backupCalendarsEventsDialog;
	ProgressDialog restoreCalendarsEventsDialog;
	ProgressDialog backupContactGroupsDialog;
	ProgressDialog restoreContactGroupsDialog;
	private ProgressDialog zipFilesDialog;
	ProgressDialog uploadToDriveDialog;
	ProgressDialog uploadToDropboxDialog;
	ProgressDialog backupBookmarksDialog;
	ProgressDialog restoreBookmarksDialog;
	ProgressDialog backupSettingsDialog;
	ProgressDialog restoreSettingsDialog;
	ProgressDialog backupApnsDialog;
	ProgressDialog restoreApnsDialog;
	ProgressDialog backupUserDictionaryDialog;
	ProgressDialog restoreUserDictionaryDialog;
	ProgressDialog backupCalendarsDialog;
	ProgressDialog restoreCalendarsDialog;
	ProgressDialog backupApnsPrefferedDialog;
	ProgressDialog restoreApnsPrefferedDialog;
	ProgressDialog backupWifiDialog;
	ProgressDialog restoreWifiDialog;
	ProgressDialog backupSecureSettingsDialog;
	ProgressDialog restoreSecureSettingsDialog;
	ProgressDialog backupAppsDialog;
	ProgressDialog restoreAppsDialog;
	ProgressDialog backupAppsDataDialog;
	ProgressDialog restoreAppsDataDialog;
	ProgressDialog uploadToOneDriveDialog;
	ProgressDialog backupAppsListDialog;

	/**
	 * Handlers are created on the UI thread inside each backup or restore method and handed to the
	 * job, so handleMessage runs on the UI thread and may touch dialogs and resultsText. Every
	 * call to a method replaces its field with a new Handler.
	 */
	private Handler backupContactsHandler;
	private Handler restoreContactsHandler;
	private Handler backupCallsHandler;
	private Handler restoreCallsHandler;
	private Handler backupSmsHandler;
	private Handler restoreSmsHandler;
	private Handler backupMmsHandler;
	private Handler restoreMmsHandler;
	private Handler backupCalendarsEventsHandler;
	/**
	 * restoreCalendarsHandler serves the restore of the calendar list, and restoreCalendarHandler
	 * on the next line serves the restore of the events.
	 */
	private Handler restoreCalendarsHandler;
	private Handler restoreCalendarHandler;
	private Handler backupContactGroupsHandler;
	private Handler restoreContactGroupsHandler;
	private Handler zipFilesHandler;
	private Handler uploadToDriveHandler;
	private Handler uploadToDropboxHandler;
	private Handler backupBookmarksHandler;
	private Handler restoreBookmarksHandler;
	private Handler backupSettingsHandler;
	private Handler restoreSettingsHandler;
	private Handler backupApnsHandler;
	private Handler restoreApnsHandler;
	private Handler backupUserDictionaryHandler;
	private Handler restoreUserDictionaryHandler;
	private Handler backupCalendarsHandler;
	private Handler backupApnsPrefferedHandler;
	private Handler restoreApnsPrefferedHandler;
	private Handler backupWifiHandler;
	private Handler restoreWifiHandler;
	private Handler backupSecureSettingsHandler;
	private Handler restoreSecureSettingsHandler;
	private Handler backupAppsHandler;
	private Handler restoreAppsHandler;
	private Handler backupAppsDataHandler;
	private Handler restoreAppsDataHandler;
	private Handler uploadToOneDriveHandler;

	/**
	 * Data access objects, rebuilt by most steps; restore variants receive the overwrite flag.
	 * contactsDAO, calendarDAO, wifiDAO and appsDAO are reused by some later steps when already
	 * set, so the instance an earlier step built carries over.
	 */
	private ContactsDAO contactsDAO;
	private CallsDAO callsDAO;
	private MessagingDAO messagingDAO;
    private BookmarksDAO bookmarksDAO;
	private SettingsDAO settingsDAO;
	private ApnsDAO apnsDAO;
	private UserDictionaryDAO userDictionaryDAO;
	private CalendarDAO calendarDAO;
	private WifiDAO wifiDAO;
	private SecureSettingsDAO secureSettingsDAO;
	private AppsDAO appsDAO;

	/**
	 * Acquired by runBackup or runRestore. It is released by zipFiles, restoreSummary or
	 * onDestroy, and each of those releases checks isHeld first.
	 */
	PowerManager.WakeLock wakeLock;

	/**
	 * Scratch fields for opening a restore file, overwritten by every restore method. Each job
	 * receives the BufferedInputStream reference at construction, so reassigning these fields
	 * later does not change the stream an earlier job holds.
	 */
	private File inputFile;
	private FileInputStream fileInput;
	private BufferedInputStream input;
	
	/**
	 * Last job built for each category. The work itself is queued through
	 * MainActivity.runner.invokeLater with a text label; these fields only keep the references.
	 */
	private ContactsRunnable contactsRunnable;
	private ContactGroupsRunnable contactGroupsRunnable;
	private CallsRunnable callsRunnable;
	private SmsRunnable smsRunnable;
	private MmsRunnable mmsRunnable;
    private BookmarksRunnable bookmarksRunnable;
	private SettingsRunnable settingsRunnable;
	private ApnsRunnable apnsRunnable;
	private ApnsPrefferedRunnable apnsPrefferedRunnable;
	private UserDictionaryRunnable userDictionaryRunnable;
	private CalendarsRunnable calendarsRunnable;
	private CalendarRunnable calendarEventsRunnable;
	private WifiRunnable wifiRunnable;
	private SecureSettingsRunnable secureSettingsRunnable;
	private AppsRunnable appsRunnable;
	private AppsDataRunnable appsDataRunnable;

	/**
	 * Paths of the backup files, created fresh by runBackup. Each backup method adds its path
	 * before opening the output stream, and several jobs receive the same list. zipFiles walks it
	 * for the summary and passes it to the archiver.
	 */
	private ArrayList<String> filesToZip;
	/**
	 * Category flags default to true and are overwritten from the intent extras when present.
	 * backup picks the direction of the run.
	 */
	private boolean backup = true;
	private boolean contacts = true;
	boolean contactGroups = true;
	boolean callLog = true;
	boolean sms = true;
	boolean mms = true;
	boolean bookmarks = true;
	boolean settings = true;
	boolean apns = true;
	boolean words = true;
	boolean calendar = true;
	private boolean calendars = true;
	boolean wifi = true;
	boolean secureSettings = true;
	boolean apps = true;
	boolean appsData = true;
	boolean appsList = true;
	/**
	 * Cloud targets read from preferences in onCreate; all three are cleared when only_wifi is set
	 * and no Wi-Fi link is online.
	 */
	private boolean uploadToDrive = false;
	private boolean uploadToDropbox = false;
	private boolean uploadToOneDrive = false;
	/**
	 * Wi-Fi state saved just before zipFiles forces Wi-Fi on for uploads. The last upload in the
	 * chain writes it back when enableWifi is set.
	 */
	private boolean wifiState = false;
	private boolean enableWifi = false;
	/**
	 * Overwrite choice passed to every restore DAO.
	 */
	private boolean overwrite = false;
	private boolean onlyWifi = false;

	TextView resultsText;

	/**
	 * sharedPreferences holds this app's own settings from Utils.getSharedPreferences.
	 * mainPreferences is the default preference file and is read here only for enable_wifi.
	 */
	private SharedPreferences sharedPreferences;
	private SharedPreferences mainPreferences;

	/**
	 * Cloud helpers; Drive and Dropbox are built on first upload, and OneDrive only inside the
	 * auth callback.
	 */
	private DriveUtils driveUtils;
	private DropboxUtils dropboxUtils;
	private OneDriveUtils onedriveUtils;

	/**
	 * Per-category counts. Backup handlers set them from the max message and restore handlers from
	 * the restored message, and zipFiles prints each beside its file name. Example: a contacts max
	 * of 120 sets contactsCounter to 120 and yields the contacts result line ending in 120.
	 * calendarsCounter also gates the restore of events.
	 */
	int contactsCounter = 0;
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
	private int appsCounter = 0;
	private int appsDataCounter = 0;
	private int appsListCounter = 0;

	/**
	 * Set in onCreate: true only when the activity was created in portrait.
	 */
	private boolean orinetnationOk;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.results);

		// Every backup and restore entry point returns early when this is false, so the work runs
		// only in an instance whose screen was already portrait at creation.
		orinetnationOk = Configuration.ORIENTATION_PORTRAIT == getResources()
				.getConfiguration().orientation;
		// Pins the activity to portrait so the screen cannot rotate during the run.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		resultsText = (TextView) findViewById(R.id.resultsText);

		Intent myIntent = getIntent();
		Bundle extras = myIntent.getExtras();
		// Without extras every flag keeps its default of true, but the start check at the end of
		// onCreate also needs the backup key, so nothing runs.
		if (extras != null) {
			backup = extras.getBoolean("backup");
			contacts = extras.getBoolean("contacts");
			// Contact groups have no extra of their own and follow the contacts choice. mms
			// follows sms and calendars follows calendar in the same way, so each pair is always
			// on or off together.
			contactGroups = contacts;
			callLog = extras.getBoolean("callLog");
			sms = extras.getBoolean("sms");
			mms = sms;
			bookmarks = extras.getBoolean("bookmarks");
			settings = extras.getBoolean("settings");
			apns = extras.getBoolean("apns");
			words = extras.getBoolean("words");
			calendar = extras.getBoolean("calendar");
			calendars = calendar;
			wifi = extras.getBoolean("wifi");
			secureSettings = extras.getBoolean("secure");
			// Extra keys differ from the field names: secure, apps_list_backup and apps_data map
			// to secureSettings, appsList and appsData.
			appsList = extras.getBoolean("apps_list_backup");
			apps = extras.getBoolean("apps");
			appsData = extras.getBoolean("apps_data");
			// Without root, app data is never handled and apps survive only for a backup. Example:
			// apps true and backup false on an unrooted device leaves apps false. runRestore
			// repeats the root check before restoring apps or app data.
			if (!BYMApplication.getMyContext().isRooted()) {
				appsData = false;
				apps = apps && backup;
			}
		}

		sharedPreferences = Utils
				.getSharedPreferences(FileResultsView.this);
		mainPreferences = Utils
				.getDefaultSharedPreferences(FileResultsView.this);

		// Auto-upload flags are read for both directions, but only zipFiles, which runs after a
		// backup, uses them.
		uploadToDrive = Utils
				.getDriveAutoUpload(sharedPreferences);
		uploadToDropbox = Utils
				.getDropboxAutoUpload(sharedPreferences);
		uploadToOneDrive = Utils
                .getOneDriveAutoUpload(sharedPreferences);
		// a clone's restore follows the receiver's overwrite box
		overwrite = extras != null && extras.getBoolean("ftp") ? BYMApplication.getMyContext().isFtpOverwrite()
				: Utils.getRestoreOverwrite(sharedPreferences);

		// only_wifi defaults to false. When it is set and NetworkReceiver reports no Wi-Fi link
		// online, all three uploads are switched off for this run, so the archive is still made
		// but stays local.
		onlyWifi = Utils.getPreferenceBooleanValue(sharedPreferences,
				"only_wifi", false);
		if (onlyWifi) {
			if (!NetworkReceiver.isOnlineWifiOnly(this)) {
				uploadToDrive = false;
				uploadToDropbox = false;
				uploadToOneDrive = false;
			}
		}

		// containsKey rather than the flag value: zipFiles and restoreSummary remove this extra
		// when a run ends, so a later onCreate that sees the intent without the key starts
		// nothing.
		if (extras != null && extras.containsKey("backup")) {
			if (backup) {
				backup();
			} else {
				restore();
			}
		}
	}

	/**
	 * Entry point for a backup. With enough space it goes straight to runBackup; otherwise a
	 * dialog lets the user continue or cancel.
	 */
	private void backup() {
		if (orinetnationOk) {
			long freeSpace = Utils.getFreeSpace(FileResultsView.this);
			// Threshold is 5 * 1024 * 1024 = 5,242,880 in the units Utils.getFreeSpace returns;
			// anything strictly below it triggers the warning.
			if (freeSpace < (5 * 1024 * 1024)) {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
						FileResultsView.this);
				alertDialogBuilder.setTitle(getResources().getString(
						R.string.warning));
				alertDialogBuilder.setMessage(getResources().getString(
						R.string.warnFreeSpace));
				alertDialogBuilder.setPositiveButton(getResources().getString(
						R.string.continueAnyway),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int buttonId) {
								// Continue anyway starts the same runBackup that the normal path
								// calls.
								runBackup();
							}
						});
				alertDialogBuilder.setNegativeButton(getResources().getString(
						R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int buttonId) {
								// Cancel calls the Activity back handling through the outer
								// instance, which by default finishes the activity before any job
								// is queued.
								FileResultsView.super.onBackPressed();
							}
						});
				AlertDialog alertDialog = alertDialogBuilder.create();
				// show() does not block, so runBackup waits for the positive button.
				alertDialog.show();
			} else {
				runBackup();
			}
		}
	}

	/**
	 * Prepares the run and queues the selected categories in a fixed order. That order must match
	 * the flag lists in the backup handlers, because the handler of the last selected category is
	 * the one that calls zipFiles; adding a category means updating every earlier handler's list.
	 */
	private void runBackup() {
		if (orinetnationOk) {
			Utils.log2File("runBackup");

			// Auth completes asynchronously. onedriveUtils is set only if the callback reports
			// CONNECTED before the upload step; otherwise uploadBackupToOneDrive finds it null and
			// uploads nothing.
			if (uploadToOneDrive) {
				BYMApplication app = (BYMApplication) getApplication();
				mAuthClient = new LiveAuthClient(app, "YOUR_ONEDRIVE_CLIENT_ID");
				app.setAuthClient(mAuthClient);
				mAuthClient.initialize(Arrays.asList(Config.SCOPES),
						new LiveAuthListener() {
							@Override
							public void onAuthError(LiveAuthException exception,
													Object userState) {
								Utils.log2File("onedrive auth failed");
							}

							@Override
							public void onAuthComplete(LiveStatus status,
													   LiveConnectSession session, Object userState) {
								// Any status other than CONNECTED is only logged and leaves client
								// and onedriveUtils unset.
								if (status == LiveStatus.CONNECTED) {
									Utils.log2File("onedrive auth succeded");
									client = new LiveConnectClient(session);
									onedriveUtils = new OneDriveUtils(
                                            FileResultsView.this, mAuthClient,
                                            client);
								} else {
									Utils.log2File("onedrive auth failed");
								}

							}
						});
			}


			// screen_on chooses between a bright lock that also keeps the window on and a dim lock
			// without the window flag.
			boolean screenOn = Utils.getPreferenceBooleanValue(sharedPreferences, "screen_on");
			
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			if (screenOn) {
				// A lock that is already held is kept, so running this twice does not stack locks;
				// a new lock is made only when none is held.
				if (wakeLock == null || !wakeLock.isHeld()){
					wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "BACKUP");
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
			} else {
				if (wakeLock == null || !wakeLock.isHeld()){
					wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "BACKUP");
				}
			}
			// Acquired without a timeout; it is released when the zip starts, in restoreSummary,
			// or in onDestroy.
			if (wakeLock != null && !wakeLock.isHeld()) {
				wakeLock.acquire();
			}

			resultsText.setText("");

			// Errors and the storage-error flag live in the application context, shared with the
			// jobs. They are cleared here so a previous run's messages do not appear in this run's
			// summary.
			BYMApplication.getMyContext().setErrors("");
			BYMApplication.getMyContext().setStorageError(false);

			// A fresh list per run; Utils.writeBackupVersion receives it before any category is
			// queued.
			filesToZip = new ArrayList<String>();
			Utils.writeBackupVersion(this, filesToZip);

			if (contacts) {
				backupContacts();
			}

			if (contactGroups) {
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

			if (apns) {
				backupApns();
			}

			if (words) {
				backupUserDictionary();
			}

			// The calendar choice queues two jobs, calendars then events; only the events handler
			// checks later flags and calls zipFiles.
			if (calendar) {
				backupCalendars();
				backupCalendarEvents();
			}

			if (wifi) {
                backupWifi();
			}

			if (secureSettings) {
                backupSecureSettings();
			}

			// The apps list has no root check here, unlike app data, which onCreate already
			// disabled without root.
			if (appsList) {
				backupAppsList();
			}

			if (apps) {
                backupApps();
			}

			if (appsData) {
				backupAppsData();
			}

			// Half a second after queuing, the storage-error flag is checked once and shown in a
			// dialog if a job has set it by then.
			Handler h = new Handler();
			h.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (BYMApplication.getMyContext().isStorageError()) {
						Utils.showOKDialog(
								FileResultsView.this,
								getResources()
										.getString(
												R.string.error),
								getResources()
										.getString(
												R.string.errorsStorage));
					}
				}
			}, 500);
		}
	}

	/**
	 * Entry point for a restore: clears the text and applies the same free-space check as
	 * backup(), leading to runRestore.
	 */
	private void restore() {

		if (orinetnationOk) {
			resultsText.setText("");

			long freeSpace = Utils.getFreeSpace(FileResultsView.this);
			// Same 5,242,880 threshold as for backup.
			if (freeSpace < (5 * 1024 * 1024)) {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
						FileResultsView.this);
				alertDialogBuilder.setTitle(getResources().getString(
						R.string.warning));
				alertDialogBuilder.setMessage(getResources().getString(
						R.string.warnFreeSpace));
				alertDialogBuilder.setPositiveButton(getResources().getString(
						R.string.continueAnyway),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
												int buttonId) {
								runRestore();
							}
						});
				alertDialogBuilder.setNegativeButton(getResources().getString(
						R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
												int buttonId) {
								// Cancel leaves through the Activity back handling without queuing
								// any restore job.
								FileResultsView.super.onBackPressed();
							}
						});
				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
			} else {
				runRestore();
			}
		}
	}

	/**
	 * Queues the restore jobs. The order differs from runBackup: contact groups come before
	 * contacts, and apps and app data also require root at this point. Each restore handler checks
	 * the flags of the steps queued after it before calling restoreSummary.
	 */
	private void runRestore() {

		if (orinetnationOk) {
			resultsText.setText("");
			
			// Same wake lock rules as runBackup, with the tag RESTORE.
			boolean screenOn = Utils.getPreferenceBooleanValue(sharedPreferences, "screen_on");
			
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			if (screenOn) {
				if (wakeLock == null || !wakeLock.isHeld()){
					wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "RESTORE");
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
			} else {
				if (wakeLock == null || !wakeLock.isHeld()){
					wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "RESTORE");
				}
			}
			if (wakeLock != null && !wakeLock.isHeld()) {
				wakeLock.acquire();
			}

			BYMApplication.getMyContext().setErrors("");
			BYMApplication.getMyContext().setStorageError(false);

			// Groups are queued first; restoreContactGroups also sets contactsDAO, which
			// restoreContacts reuses.
			if (contactGroups) {
				restoreContactGroups();
			}

			if (contacts) {
				restoreContacts();
			}

			if (callLog) {
				restoreCalls();
			}

			if (sms) {
				restoreSms();
			}

			if (mms) {
				restoreMms();
			}

			if (bookmarks) {
				restoreBookmarks();
			}

			if (settings) {
				restoreSettings();
			}

			if (apns) {
				restoreApns();
			}

			if (words) {
				restoreUserDictionary();
			}

			// Calendars and events are two separate steps. The events handler reads
			// calendarsCounter, which the calendars handler fills from its total messages.
			if (calendar) {
				restoreCalendars();
			}

			if (calendar) {
				restoreCalendarEvents();
			}

			if (wifi) {
                restoreWifi();
			}

			if (secureSettings) {
                restoreSecureSettings();
			}

			// Root is checked again here, although onCreate already forced appsData off and apps
			// off for a restore without root.
			if (apps && BYMApplication.getMyContext().isRooted()) {
                restoreApps();
			}

			if (appsData && BYMApplication.getMyContext().isRooted()) {
                restoreAppsData();
			}

			// Same single delayed storage-error check as runBackup.
			Handler h = new Handler();
			h.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (BYMApplication.getMyContext().isStorageError()) {
						Utils.showOKDialog(
								FileResultsView.this,
								getResources()
										.getString(
												R.string.error),
								getResources()
										.getString(
												R.string.errorsStorage));
					}
				}
			}, 500);
		}
	}

	/**
	 * Backs up contacts. A max message arrives first: it opens the bar and stores the count in
	 * contactsCounter and the application context. Total messages then move the bar, and reaching
	 * max closes it and, if nothing later is selected, starts zipFiles.
	 */
	private void backupContacts() {
		contactsDAO = ContactsDAOFactory.getInstance(this);

		// Define the Handler that receives messages from the thread and update
		// the progress
		backupContactsHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.getData().containsKey("total")) {
					int processed = msg.getData().getInt("total");

					if (backupContactsDialog != null) {

						backupContactsDialog.setProgress(processed);
						// Uses >= rather than == so a total above the announced max still ends the
						// step. Example: max 120 and total 120 close the bar, and with every later
						// flag off, zipFiles runs.
						if (processed >= backupContactsDialog.getMax()) {
							if (backupContactsDialog != null
									&& backupContactsDialog.isShowing()) {
								dismissDialog(BACKUP_CONTACTS_DIALOG);
							}
							// Lists every category queued after contacts in runBackup; if any of
							// them is selected, that later handler starts the zip instead.
							if (!contactGroups && !callLog
									&& !sms && !mms
									&& !bookmarks && !settings
									&& !apns
									&& !words && !calendar
									&& !wifi && !secureSettings 
									&& !appsList && !apps && !appsData) {
								zipFiles();
							}
						}
					} else {
						// Without a dialog, for example after showDialog threw BadTokenException,
						// completion is judged against the max kept in the application context.
						if (processed >= BYMApplication.getMyContext()
								.getContactsMax()) {
							if (!contactGroups && !callLog
									&& !sms && !mms
									&& !bookmarks && !settings
									&& !apns
									&& !words && !calendar
									&& !wifi && !secureSettings && !appsList && !apps && !appsData) {
								zipFiles();
							}
						}
					}
				} else if (msg.getData().containsKey("max")) {
					if (backupContactsDialog == null
							|| !backupContactsDialog.isShowing()) {
						// showDialog can throw BadTokenException when the activity window is no
						// longer valid; the exception is logged and the step continues without a
						// dialog.
						try {
							showDialog(BACKUP_CONTACTS_DIALOG);
						} catch (BadTokenException exc) {
							Utils.log2File(exc);
						}
					}

					// Get the current value of the variable total from the
					// message data
					// and update the progress bar.
		
					int max = msg.getData().getInt("max");

					if (backupContactsDialog != null) {						
						backupContactsDialog.setMax(max);
					}

					// contactsCounter feeds the contacts line of the zipFiles summary.
					contactsCounter = max;
					BYMApplication.getMyContext().setContactsMax(max);
				} else if (msg.getData().containsKey("error")) {
					if (backupContactsDialog != null
							&& backupContactsDialog.isShowing()) {
						dismissDialog(BACKUP_CONTACTS_DIALOG);
					}
				}
			}
		};
		
		// true selects the backup-side name. It is added to filesToZip before the stream opens, so
		// it stays listed even when getStorageStream returns null and no job is queued.
		String fileName = Utils.getContactsStorageFileName(this, true);
		filesToZip.add(fileName);
		BufferedOutputStream output = Utils
				.getStorageStream(fileName);
		if (output != null) {
			// The contacts job also receives filesToZip and this activity.
			contactsRunnable = new ContactsRunnable(contactsDAO, backupContactsHandler,
					output, backup, filesToZip, FileResultsView.this);
	
			MainActivity.runner.invokeLater(contactsRunnable, "Contacts");
		}
	}

	/**
	 * Restores contacts. In restore handlers, total is a running count shown as text, max marks
	 * the end of the step, error marks a failure, and restored carries the final count.
	 */
	private void restoreContacts() {
		// Reuses the DAO that restoreContactGroups built with the overwrite flag; a new one is
		// made only if none exists.
		if (contactsDAO == null) {
			contactsDAO = ContactsDAOFactory.getInstance(this);
		}

		// false selects the restore-side name of the contacts file.
		final String fileName = Utils
				.getContactsStorageFileName(this, false);
		inputFile = new File(fileName);
		// Reset so that a failed open leaves input null and the job below is skipped.
		input = null;

		try {
			fileInput = new FileInputStream(inputFile);
			input = new BufferedInputStream(fileInput);
		} catch (IOException e) {
			Log.e(TAG, e.getMessage(), e);
			Utils.log2File(e.getMessage());
		}

		if (input != null) {
			restoreContactsHandler = new Handler() {
				// previousText is captured once, when the dialog first appears, so each total
				// update rewrites a single line above the earlier text instead of stacking lines.
				String previousText = "";
				String text = getResources().getString(R.string.processedContacts);
				String textRestored = getResources().getString(R.string.restoredContacts);

				@Override
				public void handleMessage(Message msg) {
					if (msg.getData().containsKey("total")) {
						if (restoreContactsDialog == null
								|| !restoreContactsDialog.isShowing()) {
							// A SpannableString is converted with toString; any other text is cast
							// to String.
							if (resultsText.getText() instanceof SpannableString) {
								previousText = resultsText.getText().toString();
							} else {
								previousText = (String) resultsText.getText();
							}
							try {
								showDialog(RESTORE_CONTACTS_DIALOG);
							} catch (BadTokenException exc) {
								Utils.log2File(exc);
							}
						}

						int processed = msg.getData().getInt("total");
						// Example: total 35 gives the processed label, a space, 35 and a newline,
						// followed by the captured text.
						resultsText.setText(text + " " + processed + "\n"
								+ previousText);
						
					} else if (msg.getData().containsKey("max")) {
						if (restoreContactsDialog != null && restoreContactsDialog.isShowing()) {
							dismissDialog(RESTORE_CONTACTS_DIALOG);
						}
						// Lists the categories queued after contacts in runRestore; contact groups
						// are not listed because they run before contacts.
						if (!callLog && !sms && !mms && !bookmarks && !settings &&
								!apns && !words && !calendar && !wifi && !secureSettings && !apps && !appsData) {
							restoreSummary();
						}
						// The restore-side file name is passed to Utils.deleteBackupFile after
						// completion and also after an error.
						Utils.deleteBackupFile(fileName,
								FileResultsView.this);
					} else if (msg.getData().containsKey("error")) {
						if (restoreContactsDialog != null && restoreContactsDialog.isShowing()) {
							dismissDialog(RESTORE_CONTACTS_DIALOG);
						}
						Utils.deleteBackupFile(fileName,
								FileResultsView.this);
					} else if (msg.getData().containsKey("restored")) {
						// Prepends the restored count, so it appears above the processed line.
						contactsCounter = msg.getData().getInt("restored");
						resultsText.setText(textRestored + " " + contactsCounter
								+ "\n" + resultsText.getText());
					}
				}
			};
			contactsRunnable = new ContactsRunnable(contactsDAO, restoreContactsHandler, input,
					backup, FileResultsView.this);
	
			MainActivity.runner.invokeLater(contactsRunnable, "Contacts");
		}
	}

	/**
	 * Backs up contact groups with the same max, total and error protocol as contacts, through a
	 * fresh contactsDAO.
	 */
	private void backupContactGroups() {
		contactsDAO = ContactsDAOFactory.getInstance(this);

		// Define the Handler that receives messages from the thread and update
		// the progress
		backupContactGroupsHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Update the progress bar
				if (msg.getData().containsKey("total")) {
					int processed = msg.getData().getInt("total");

					if (backupContactGroupsDialog != null) {

						backupContactGroupsDialog.setProgress(processed);

						// Same >= completion rule as contacts. The flag list below no longer
						// includes contact groups.
						if (processed >= backupContactGroupsDialog.getMax()) {
							if (backupContactGroupsDialog != null
									&& backupContactGroupsDialog.isShowing()) {
								dismissDialog(BACKUP_CONTACT_GROUPS_DIALOG);
							}
							if (!callLog && !sms && !mms && !bookmarks
									&& !settings && !apns && !words
									&& !calendar && !wifi && !secureSettings 
									&& !appsList && !apps && !appsData) {
								zipFiles();
							}
						}
					} else {
						// Without a dialog, completion is judged against the group max kept in the
						// application context.
						if (processed >= BYMApplication
								.getMyContext().getContactsGroupMax()) {
							if (!callLog && !sms && !mms && !bookmarks
									&& !settings && !apns && !words
									&& !calendar && !wifi && !secureSettings
									&& !appsList && !apps && !appsData) {
								zipFiles();
							}
						}
					}
				} else if (msg.getData().containsKey("max")) {

					if (backupContactGroupsDialog == null
							|| !backupContactGroupsDialog.isShowing()) {
						showDialog(BACKUP_CONTACT_GROUPS_DIALOG);
					}

					// Get the current value of the variable total from the
					// message data
					// and update the progress bar.
					int max = msg.getData().getInt("max");
					if (backupContactGroupsDialog != null) {
						backupContactGroupsDialog.setMax(max);
					}

					contactGroupsCounter = max;
					BYMApplication.getMyContext().setContactsGroupMax(max);
					// When the bar is already showing, showDialog runs onPrepareDialog again,
					// which resets the progress to 0 after the new max is set.
					if (backupContactGroupsDialog != null && backupContactGroupsDialog.isShowing()) {
						showDialog(BACKUP_CONTACT_GROUPS_DIALOG);
					}
				} else if (msg.getData().containsKey("error")) {
					if (backupContactGroupsDialog != null
							&& backupContactGroupsDialog.isShowing()) {
						dismissDialog(BACKUP_CONTACT_GROUPS_DIALOG);
					}
				}
			}
		};

		// Backup-side groups file name, listed for the archive before the stream opens.
		String fileName = Utils.getContactGroupsStorageFileName(
				this, true);
		filesToZip.add(fileName);
		BufferedOutputStream output = Utils
				.getStorageStream(fileName);
		if (output != null) {
			// The groups job receives neither filesToZip nor the activity.
			contactGroupsRunnable = new ContactGroupsRunnable(contactsDAO,
					backupContactGroupsHandler, output, backup);

			MainActivity.runner.invokeLater(contactGroupsRunnable, "ContactGroups");
		}
	}

	/**
	 * Restores contact groups. The DAO built here with overwrite replaces contactsDAO, which
	 * restoreContacts then reuses because it only builds one when null.
	 */
	private void restoreContactGroups() {
		contactsDAO = ContactsDAOFactory
				.getInstance(this, overwrite);

		final String fileName = Utils
				.getContactGroupsStorageFileName(this, false);
		inputFile = new File(fileName);

		try {
			fileInput = new FileInputStream(inputFile);
			input = new BufferedInputStream(fileInput);
		} catch (IOException e) {
			Log.e(TAG, e.getMessage(), e);
			Utils.log2File(e.getMessage());
		}

		if (input != null) {
			restoreContactGroupsHandler = new Handler() {
				String previousText = "";
				String text = getResources().getString(R.string.processedContactGroups);
				String textRestored = getResources().getString(R.string.restoredContactGroups);

				@Override
				public void handleMessage(Message msg) {
					// The total value is not shown for groups; this branch only opens the spinner
					// and captures the current text.
					if (msg.getData().containsKey("total")) {
						if (restoreContactGroupsDialog == null
								|| !restoreContactGroupsDialog.isShowing()) {
							previousText = (String) resultsText.getText();
							showDialog(RESTORE_CONTACT_GROUPS_DIALOG);
						}

						msg.getData().getInt("total");
					} else if (msg.getData().containsKey("max")) {
						if (restoreContactGroupsDialog != null && restoreContactGroupsDialog.isShowing()) {
							dismissDialog(RESTORE_CONTACT_GROUPS_DIALOG);
						}
						Utils.deleteBackupFile(fileName,
								FileResultsView.this);
					} else if (msg.getData().containsKey("error")) {
						if (restoreContactGroupsDialog != null && restoreContactGroupsDialog.isShowing()) {
							dismissDialog(RESTORE_CONTACT_GROUPS_DIALOG);
						}
						Utils.deleteBackupFile(fileName,
								FileResultsView.this);
					} else if (msg.getData().containsKey("restored")) {
						// The restored group count is prepended to the results text.
						contactGroupsCounter = msg.getData().getInt("restored");
						resultsText.setText(textRestored + " " + contactGroupsCounter
								+ "\n" + resultsText.getText());
					} 
				}
			};
			contactGroupsRunnable = new ContactGroupsRunnable(contactsDAO, restoreContactGroupsHandler, input,
					backup);
	
			MainActivity.runner.invokeLater(contactGroupsRunnable, "ContactGroups");
		}
	}

	/**
	 * Backs up the call log through a new CallsDAOImpl; the job also gets filesToZip and the
	 * activity.
	 */
	private void backupCalls() {
		callsDAO = new CallsDAOImpl(getContentResolver(), this);

		// Define the Handler that receives messages from the thread and update
		// the progress
		backupCallsHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Update the progress bar
				if (msg.getData().containsKey("total")) {
					int processed = msg.getData().getInt("total");
					if (backupCallsDialog != null) {

						backupCallsDialog.setProgress(processed);
						// Reaching the announced max closes the bar and, when no later category is
						// selected, starts the zip.
						if (processed >= backupCallsDialog.getMax()) {
							if (backupCallsDialog != null
									&& backupCallsDialog.isShowing()) {
								dismissDialog(BACKUP_CALLS_DIALOG);
							}
							// Categories queued after the call log in runBackup.
							if (!sms && !mms && !bookmarks && !settings && !apns && !words && !calendar && !wifi && !secureSettings && !appsList && !apps && !appsData) {
								zipFiles();
							}
						}
					} else {
						// Without a dialog, completion is judged against the calls max kept in the
						// application context.
						if (processed >= BYMApplication
								.getMyContext().getCallsMax()) {
							if (!sms && !mms && !bookmarks && !settings && !apns && !words && !calendar && !wifi && !secureSettings && !appsList && !apps && !appsData) {
								zipFiles();
							}
						}
					}
				} else if (msg.getData().containsKey("max")) {
					if (backupCallsDialog == null
							|| !backupCallsDialog.isShowing()) {
						showDialog(BACKUP_CALLS_DIALOG);
					}

					// Get the current value of the variable total from the
					// message data
					// and update the progress bar.
					int max = msg.getData().getInt("max");
					if (backupCallsDialog != null) {
						backupCallsDialog.setMax(max);
					}

					// callsCounter feeds the call log line in the zip summary.
					callsCounter = max;
					BYMApplication.getMyContext().setCallsMax(max);

				} else if (msg.getData().containsKey("error")) {
					if (backupCallsDialog != null
							&& backupCallsDialog.isShowing()) {
						dismissDialog(BACKUP_CALLS_DIALOG);
					}
				}
			}
		};

		String fileName = Utils.getCallsStorageFileName(this, true);
		filesToZip.add(fileName);
		BufferedOutputStream output = Utils
				.getStorageStream(fileName);
		if (output != null) {
			callsRunnable = new CallsRunnable(callsDAO, backupCallsHandler,
					output, backup, filesToZip, FileResultsView.this);
	
			MainActivity.runner.invokeLater(callsRunnable, "Calls");
		}
	}

	/**
	 * Restores the call log with a DAO built using the overwrite flag.
	 */
	private void restoreCalls() {
		callsDAO = new CallsDAOImpl(getContentResolver(), this, overwrite);

		final String fileName = Utils
				.getCallsStorageFileName(this, false);
		inputFile = new File(fileName.toString());
		input = null;

		try {
			fileInput = new FileInputStream(inputFile);
			input = new BufferedInputStream(fileInput);
		} catch (IOException e) {
			Log.e(TAG, e.getMessage(), e);
			Utils.log2File(e.getMessage());
		}

		if (input != null) {
			restoreCallsHandler = new Handler() {
				String previousText = "";
				String text = getResources().getString(R.string.processedCallLog);
				String textRestored = getResources().getString(R.string.restoredCallLog);

				@Override
				public void handleMessage(Message msg) {
					if (msg.getData().containsKey("total")) {
						if (restoreCallsDialog == null
								|| !restoreCallsDialog.isShowing()) {
							// Text is captured when the spinner first opens, so later totals
							// rewrite one line.
							previousText = (String) resultsText.getText();
							showDialog(RESTORE_CALLS_DIALOG);
						}

						int processed = msg.getData().getInt("total");
						resultsText.setText(text + " " + processed + "\n"
								+ previousText);

					} else if (msg.getData().containsKey("max")) {
						if (restoreCallsDialog != null && restoreCallsDialog.isShowing()) {
							dismissDialog(RESTORE_CALLS_DIALOG);
						}
						// Restore categories queued after the call log; the summary runs only when
						// none is selected.
						if (!sms && !mms && !bookmarks && !settings && !apns && !words && !calendar && !wifi && !secureSettings && !apps && !appsData) {
							restoreSummary();
						}
						Utils.deleteBackupFile(fileName, FileResultsView.this);
					} else if (msg.getData().containsKey("error")) {
						if (restoreCallsDialog != null && restoreCallsDialog.isShowing()) {
							dismissDialog(RESTORE_CALLS_DIALOG);
						}
						Utils.deleteBackupFile(fileName, FileResultsView.this);
					} else if (msg.getData().containsKey("restored")) {
						// The restored count goes into callsCounter and above the processed line.
						callsCounter = msg.getData().getInt("restored");
						resultsText.setText(textRestored + " " + callsCounter
								+ "\n" + resultsText.getText());
					} 
				}
			};
			callsRunnable = new CallsRunnable(callsDAO, restoreCallsHandler,
					input, backup, FileResultsView.this);
	
			MainActivity.runner.invokeLater(callsRunnable, "Calls");
		}
	}

	/**
	 * Backs up SMS. The DAO gets the application context rather than the activity.
	 */
	private void backupSms() {
		messagingDAO = new MessagingDAOImpl(
				getContentResolver(), getApplicationContext());

		// Define the Handler that receives messages from the thread and update
		// the progress
		backupSmsHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.getData().containsKey("total")) {
					int processed = msg.getData().getInt("total");
					if (backupSmsDialog != null) {
						backupSmsDialog.setProgress(processed);

						// At max the bar closes and, if SMS is the last selected category, the zip
						// starts.
						if (processed >= backupSmsDialog.getMax()) {
							if (backupSmsDialog != null
									&& backupSmsDialog.isShowing()) {
								dismissDialog(BACKUP_SMS_DIALOG);
							}
							if (!mms && !bookmarks
									&& !settings && !apns && !words && !calendar && !wifi && !secureSettings && !appsList && !apps && !appsData) {
								zipFiles();
							}
						}
					} else {
						if (processed >= BYMApplication
								.getMyContext().getSmsMax()) {
							if (!mms && !bookmarks
									&& !settings
									&& !apns && !words && !calendar && !wifi && !secureSettings && !appsList && !apps && !appsData) {
								zipFiles();
							}
						}
					}
				} else if (msg.getData().containsKey("max")) {
					if (backupSmsDialog == null
							|| !backupSmsDialog.isShowing()) {
						showDialog(BACKUP_SMS_DIALOG);
					}

					// Get the current value of the variable total from the
					// message data
					// And update the progress bar.
					int max = msg.getData().getInt("max");
					if (backupSmsDialog != null) {
						backupSmsDialog.setMax(max);
					}

					smsCounter = max;
					BYMApplication.getMyContext().setSmsMax(max);
				} else if (msg.getData().containsKey("error")) {
					String error = msg.getData().getString("error");
					// isNotEmpty also covers a missing error string, since it returns false for
					// null.
					if (StringUtils.isNotEmpty(error) && error.indexOf("provider_not_work") > -1) {
						BYMApplication.getMyContext().appendErrors(getResources().getString(R.string.errorProviderNotWork, getResources().getString(R.string.sms)) + "\n");
					}
					if (!mms && !bookmarks
							&& !settings && !apns && !words && !calendar && !wifi && !secureSettings && !appsList && !apps && !appsData) {
						zipFiles();
					}
					if (backupSmsDialog != null && backupSmsDialog.isShowing()) {
						dismissDialog(BACKUP_SMS_DIALOG);
					}
				}
			}
		};

		// Backup-side SMS file, listed before the stream opens.
		String fileName = Utils.getSmsesStorageFileName(this, true);
		filesToZip.add(fileName);
		BufferedOutputStream output = Utils
				.getStorageStream(fileName);
		if (output != null) {
			smsRunnable = new SmsRunnable(messagingDAO, backupSmsHandler,
					output, backup);

			MainActivity.runner.invokeLater(smsRunnable, "Sms");
		}
	}

	/**
	 * Restores SMS with a DAO built using the overwrite flag.
	 */
	private void restoreSms() {
		messagingDAO = new MessagingDAOImpl(
				getContentResolver(), getApplicationContext(), overwrite);

		final String fileName = Utils
				.getSmsesStorageFileName(this, false);
		inputFile = new File(fileName.toString());
		input = null;

		try {
			fileInput = new FileInputStream(inputFile);
			input = new BufferedInputStream(fileInput);
		} catch (IOException e) {
			Log.e(TAG, e.getMessage(), e);
			Utils.log2File(e.getMessage());
		}

		if (input != null) {
			restoreSmsHandler = new Handler() {
				String previousText = "";
				String text = getResources().getString(R.string.processedSms);
				String textRestored = getResources().getString(R.string.restoredSms);

				@Override
				public void handleMessage(Message msg) {
					if (msg.getData().containsKey("total")) {
						if (restoreSmsDialog == null
								|| !restoreSmsDialog.isShowing()) {
							previousText = (String) resultsText.getText();
							showDialog(RESTORE_SMS_DIALOG);
						}

						int processed = msg.getData().getInt("total");
						resultsText.setText(text + " " + processed + "\n"
								+ previousText);

					} else if (msg.getData().containsKey("max")) {
						// Here the summary runs before the spinner is dismissed; both happen on
						// the max message.
						if (!mms && !bookmarks && !settings && !apns && !words && !calendar && !wifi && !secureSettings && !apps && !appsData) {
							restoreSummary();
						}
						if (restoreSmsDialog != null && restoreSmsDialog.isShowing()) {
							dismissDialog(RESTORE_SMS_DIALOG);
						}
						Utils.deleteBackupFile(fileName,
								FileResultsView.this);
					} else if (msg.getData().containsKey("error")) {
						// Same provider_not_work mapping as the backup handler; the restore file
						// is then passed to deleteBackupFile.
						String error = msg.getData().getString("error");
						if (StringUtils.isNotEmpty(error) && error.indexOf("provider_not_work") > -1) {
							BYMApplication.getMyContext().appendErrors(getResources().getString(R.string.errorProviderNotWork, getResources().getString(R.string.sms)) + "\n");
						}
						if (restoreSmsDialog != null && restoreSmsDialog
								.isShowing()) {
							dismissDialog(RESTORE_SMS_DIALOG);
						}
						Utils.deleteBackupFile(fileName,
								FileResultsView.this);
					} else if (msg.getData().containsKey("restored")) {
						// The restored SMS count is prepended to the text.
						smsCounter = msg.getData().getInt("restored");
						resultsText.setText(textRestored + " " + smsCounter
								+ "\n" + resultsText.getText());
					} 
				}
			};
			smsRunnable = new SmsRunnable(messagingDAO, restoreSmsHandler,
					input, backup);
	
			MainActivity.runner.invokeLater(smsRunnable, "Sms");
		}
	}

	/**
	 * Backs up MMS through its own MessagingDAOImpl, separate from the SMS one.
	 */
	private void backupMms() {
		messagingDAO = new MessagingDAOImpl(
				getContentResolver(), getApplicationContext());

		// Define the Handler that receives messages from the thread and update
		// the progress
		backupMmsHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.getData().containsKey("total")) {
					int processed = msg.getData().getInt("total");
					if (backupMmsDialog != null) {
						backupMmsDialog.setProgress(processed);

						if (processed >= backupMmsDialog.getMax()) {
							if (backupMmsDialog != null
									&& backupMmsDialog.isShowing()) {
								dismissDialog(BACKUP_MMS_DIALOG);
							}
							if (!bookmarks && !settings && !apns && !words && !calendar && !wifi && !secureSettings && !appsList && !apps && !appsData) {
								zipFiles();
							}
						}
					} else {
						// Without a dialog this compares with mmsCounter, the max stored by the
						// last max message, rather than a value from the application context.
						if (processed >= mmsCounter) {
							if (!bookmarks && !settings && !apns && !words && !calendar && !wifi && !secureSettings && !appsList && !apps && !appsData) {
								zipFiles();
							}
						}
					}
				} else if (msg.getData().containsKey("max")) {
					if (backupMmsDialog == null
							|| !backupMmsDialog.isShowing()) {
						showDialog(BACKUP_MMS_DIALOG);
					}

					// Get the current value of the variable total from the
					// message data
					// And update the progress bar.
					int max = msg.getData().getInt("max");
					if (backupMmsDialog != null) {
						backupMmsDialog.setMax(max);
					}
					mmsCounter = max;
					
					BYMApplication.getMyContext().setMmsMax(max);
				} else if (msg.getData().containsKey("error")) {
					if (!bookmarks && !settings && !apns && !words && !calendar && !wifi && !secureSettings && !appsList && !apps && !appsData) {
						zipFiles();
					}
					if (backupMmsDialog != null && backupMmsDialog.isShowing()) {
						dismissDialog(BACKUP_MMS_DIALOG);
					}
				}
			}
		};

		String fileName = Utils.getMmsesStorageFileName(this, true);
		filesToZip.add(fileName);
		BufferedOutputStream output = Utils
				.getStorageStream(fileName);

		if (output != null) {
			// The MMS job receives filesToZip and the activity as well.
			mmsRunnable = new MmsRunnable(messagingDAO, backupMmsHandler,
					output, backup, filesToZip, FileResultsView.this);

			MainActivity.runner.invokeLater(mmsRunnable, "Mms");
		}
	}

	/**
	 * Restores MMS with an overwrite-aware DAO.
	 */
	private void restoreMms() {
		messagingDAO = new MessagingDAOImpl(
				getContentResolver(), getApplicationContext(), overwrite);

		final String fileName = Utils
				.getMmsesStorageFileName(this, false);
		inputFile = new File(fileName.toString());
		input = null;

		try {
			fileInput = new FileInputStream(inputFile);
			input = new BufferedInputStream(fileInput);
		} catch (IOException e) {
			Log.e(TAG, e.getMessage(), e);
			Utils.log2File(e.getMessage());
		}

		if (input != null) {
			restoreMmsHandler = new Handler() {
				String previousText = "";
				String text = getResources().getString(
						R.string.processedMms);
				String textRestored = getResources().getString(
						R.string.restoredMms);

				@Override
				public void handleMessage(Message msg) {
					if (msg.getData().containsKey("total")) {
						if (restoreMmsDialog == null || !restoreMmsDialog.isShowing()) {
							previousText = (String) resultsText.getText();
							showDialog(RESTORE_MMS_DIALOG);
						}

						int processed = msg.getData().getInt("total");
						resultsText.setText(text + " " + processed + "\n"
								+ previousText);

					} else if (msg.getData().containsKey("max")) {
						// Categories restored after MMS; the summary waits for the last one.
						if (!bookmarks && !settings
								&& !apns && !words && !calendar && !wifi && !secureSettings && !apps && !appsData) {
							restoreSummary();
						}
						if (restoreMmsDialog != null && restoreMmsDialog.isShowing()) {
							dismissDialog(RESTORE_MMS_DIALOG);
						}
						Utils.deleteBackupFile(fileName,
								FileResultsView.this);
					} else if (msg.getData().containsKey("error")) {
						// An MMS error also calls restoreSummary when MMS is the last step, so the
						// run still ends with a summary.
						if (!bookmarks && !settings
								&& !apns && !words && !calendar && !wifi && !secureSettings && !apps && !appsData) {
							restoreSummary();
						}
						if (restoreMmsDialog != null && restoreMmsDialog.isShowing()) {
							dismissDialog(RESTORE_MMS_DIALOG);
						}
						Utils.deleteBackupFile(fileName,
								FileResultsView.this);
					} else if (msg.getData().containsKey("restored")) {
						// The restored MMS count is prepended.
						mmsCounter = msg.getData().getInt("restored");
						resultsText.setText(textRestored+ " " + mmsCounter
								+ "\n" + resultsText.getText());
					} 
				}
			};
			mmsRunnable = new MmsRunnable(messagingDAO, restoreMmsHandler, input,
					backup, FileResultsView.this);
	
			MainActivity.runner.invokeLater(mmsRunnable, "Mms");
		}
	}

	/**
	 * Backs up bookmarks; the job gets filesToZip and the activity.
	 */
	private void backupBookmarks() {
        bookmarksDAO = new BookmarksDAOImpl(getContentResolver(), this);

		// Define the Handler that receives messages from the thread and update
		// the progress
		backupBookmarksHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.getData().containsKey("total")) {
					int processed = msg.getData().getInt("total");

					if (backupBookmarksDialog != null) {
						backupBookmarksDialog.setProgress(processed);

						// At max the bar closes, and the zip starts if nothing later is selected.
						if (processed >= backupBookmarksDialog.getMax()) {
							if (backupBookmarksDialog != null
									&& backupBookmarksDialog.isShowing()) {
								dismissDialog(BACKUP_BOOKMARKS_DIALOG);
							}
							if (!settings && !apns && !words && !calendar && !wifi && !secureSettings && !appsList && !apps && !appsData) {
								zipFiles();
							}
						}
					} else {
						// Without a dialog, the bookmarks max from the application context decides
						// completion.
						if (processed >= BYMApplication
								.getMyContext().getBookmarksMax()) {
							if (!settings && !apns && !words && !calendar && !wifi && !secureSettings && !appsList && !apps && !appsData) {
								zipFiles();
							}
						}
					}
				} else if (msg.getData().containsKey("max")) {

					if (backupBookmarksDialog == null
							|| !backupBookmarksDialog.isShowing()) {
						showDialog(BACKUP_BOOKMARKS_DIALOG);
					}

					// Get the current value of the variable total from the
					// message data
					// And update the progress bar.
					int max = msg.getData().getInt("max");
					if (backupBookmarksDialog != null) {
						backupBookmarksDialog.setMax(max);
					}

					bookmarksCounter = max;
					BYMApplication.getMyContext().setBookmarksMax(max);
				} else if (msg.getData().containsKey("error")) {
					if (msg.getData().containsKey("error")) {
						// provider_not_work is turned into a readable line naming bookmarks.
						String error = msg.getData().getString("error");
						if (StringUtils.isNotEmpty(error)
								&& error.indexOf("provider_not_work") > -1) {
							BYMApplication.getMyContext()
									.appendErrors(
											getResources().getString(
													R.string.errorProviderNotWork,
													getResources()
															.getString(
																	R.string.bookmarks))
													+ "\n");
						}
					}
					// Even after an error, the zip starts when bookmarks are the last selected
					// category.
					if (!settings && !apns && !words && !calendar && !wifi
							&& !secureSettings && !appsList && !apps && !appsData) {
						zipFiles();
					}
					if (backupBookmarksDialog != null
							&& backupBookmarksDialog.isShowing()) {
						dismissDialog(BACKUP_BOOKMARKS_DIALOG);
					}
				}
			}
		};

		String fileName = Utils.getBookmarksStorageFileName(this, true);
		filesToZip.add(fileName);
		BufferedOutputStream output = Utils
				.getStorageStream(fileName);

		if (output != null) {
			bookmarksRunnable = new BookmarksRunnable(bookmarksDAO,
					backupBookmarksHandler, output, backup, filesToZip, FileResultsView.this);
	
			MainActivity.runner.invokeLater(bookmarksRunnable, "Bookmarks");
		}
	}

	/**
	 * Restores bookmarks with an overwrite-aware DAO.
	 */
	private void restoreBookmarks() {
        bookmarksDAO = new BookmarksDAOImpl(getContentResolver(), this, overwrite);

		final String fileName = Utils
				.getBookmarksStorageFileName(this, false);
		inputFile = new File(fileName.toString());
		input = null;

		try {
			fileInput = new FileInputStream(inputFile);
			input = new BufferedInputStream(fileInput);
		} catch (IOException e) {
			Log.e(TAG, e.getMessage(), e);
			Utils.log2File(e.getMessage());
		}

		if (input != null) {
			restoreBookmarksHandler = new Handler() {
				String previousText = "";
				String text = getResources().getString(
						R.string.processedBookmarks);
				String textRestored = getResources().getString(
						R.string.restoredBookmarks);

				@Override
				public void handleMessage(Message msg) {
					if (msg.getData().containsKey("total")) {
						if (restoreBookmarksDialog == null
								|| !restoreBookmarksDialog.isShowing()) {
							previousText = (String) resultsText.getText();
							showDialog(RESTORE_BOOKMARKS_DIALOG);
						}

						int processed = msg.getData().getInt("total");
						resultsText.setText(text + " " + processed + "\n"
								+ previousText);

					} else if (msg.getData().containsKey("max")) {
						// Categories restored after bookmarks.
						if (!settings && !apns && !words && !calendar && !wifi && !secureSettings && !apps && !appsData) {
							restoreSummary();
						}
						if (restoreBookmarksDialog != null
								&& restoreBookmarksDialog.isShowing()) {
							dismissDialog(RESTORE_BOOKMARKS_DIALOG);
						}
						Utils.deleteBackupFile(fileName,
								FileResultsView.this);
					} else if (msg.getData().containsKey("error")) {
						// Same provider_not_work mapping as the backup side; no summary is called
						// on this error path.
						String error = msg.getData().getString("error");
						if (StringUtils.isNotEmpty(error)
								&& error.indexOf("provider_not_work") > -1) {
							BYMApplication
									.getMyContext()
									.appendErrors(
											getResources()
													.getString(
															R.string.errorProviderNotWork,
															getResources()
																	.getString(
																			R.string.bookmarks))
													+ "\n");
						}
						if (restoreBookmarksDialog != null
								&& restoreBookmarksDialog.isShowing()) {
							dismissDialog(RESTORE_BOOKMARKS_DIALOG);
						}
						Utils.deleteBackupFile(fileName,
								FileResultsView.this);
					} else if (msg.getData().containsKey("restored")) {
						// The restored bookmark count is prepended.
						bookmarksCounter = msg.getData().getInt("restored");
						resultsText.setText(textRestored + " "
								+ bookmarksCounter + "\n"
								+ resultsText.getText());
					}
				}
			};
			bookmarksRunnable = new BookmarksRunnable(bookmarksDAO, restoreBookmarksHandler, input,
					backup, FileResultsView.this);
	
			MainActivity.runner.invokeLater(bookmarksRunnable, "Bookmarks");
		}
	}

	/**
	 * Backs up system settings through SettingsDAOImpl; the job receives filesToZip.
	 */
	private void backupSettings() {
		settingsDAO = new SettingsDAOImpl(getContentResolver());

		// Define the Handler that receives messages from the thread and update
		// the progress
		backupSettingsHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Update the progress bar
				if (msg.getData().containsKey("total")) {
					int processed = msg.getData().getInt("total");
					if (backupSettingsDialog != null) {
						backupSettingsDialog.setProgress(processed);
						if (processed >= backupSettingsDialog.getMax()) {
							if (backupSettingsDialog != null
									&& backupSettingsDialog.isShowing()) {
								dismissDialog(BACKUP_SETTINGS_DIALOG);
							}
							// Categories queued after settings in runBackup.
							if (!apns && !words && !calendar && !wifi && !secureSettings && !appsList && !apps && !appsData) {
								zipFiles();
							}
						}
					} else {
						// Without a dialog, the settings max from the application context decides
						// completion.
						if (processed >= BYMApplication
								.getMyContext().getSettingsMax()) {
							if (!apns && !words && !calendar && !wifi && !secureSettings && !appsList && !apps && !appsData) {
								zipFiles();
							}
						}
					}
				} else if (msg.getData().containsKey("max")) {
					if (backupSettingsDialog == null
							|| !backupSettingsDialog.isShowing()) {
						showDialog(BACKUP_SETTINGS_DIALOG);
					}

					// Get the current value of the variable total from the
					// message data
					// and update the progress bar.
					int max = msg.getData().getInt("max");
					if (backupSettingsDialog != null) {
						backupSettingsDialog.setMax(max);
					}

					settingsCounter = max;
					BYMApplication.getMyContext().setSettingsMax(max);
				} else if (msg.getData().containsKey("error")) {
					if (backupSettingsDialog != null
							&& backupSettingsDialog.isShowing()) {
						dismissDialog(BACKUP_SETTINGS_DIALOG);
					}
				}
			}
		};

		String fileName = Utils.getSettingsStorageFileName(this, true);
		filesToZip.add(fileName);
		BufferedOutputStream output = Utils
				.getStorageStream(fileName);
		if (output != null) {
			settingsRunnable = new SettingsRunnable(settingsDAO,
					backupSettingsHandler, output, backup, filesToZip);
	
			MainActivity.runner.invokeLater(settingsRunnable, "Settings");
		}
	}

	/**
	 * Restores settings with the overwrite flag.
	 */
	private void restoreSettings() {
		settingsDAO = new SettingsDAOImpl(getContentResolver(), overwrite);

		final String fileName = Utils
				.getSettingsStorageFileName(this, false);
		inputFile = new File(fileName.toString());
		input = null;

		try {
			fileInput = new FileInputStream(inputFile);
			input = new BufferedInputStream(fileInput);
		} catch (IOException e) {
			Log.e(TAG, e.getMessage(), e);
			Utils.log2File(e.getMessage());
		}

		if (input != null) {
			restoreSettingsHandler = new Handler() {
				String previousText = "";
				String text = getResources().getString(
						R.string.processedSettings);
				String textRestored = getResources().getString(
						R.string.restoredSettings);

				@Override
				public void handleMessage(Message msg) {
					if (msg.getData().containsKey("total")) {
						if (restoreSettingsDialog == null
								|| !restoreSettingsDialog.isShowing()) {
							previousText = (String) resultsText.getText();
							showDialog(RESTORE_SETTINGS_DIALOG);
						}

						int processed = msg.getData().getInt("total");
						resultsText.setText(text + " " + processed + "\n"
								+ previousText);

					} else if (msg.getData().containsKey("max")) {
						// Categories restored after settings.
						if (!apns && !words && !calendar && !wifi && !secureSettings && !apps && !appsData) {
							restoreSummary();
						}
						if (restoreSettingsDialog != null
								&& restoreSettingsDialog.isShowing()) {
							dismissDialog(RESTORE_SETTINGS_DIALOG);
						}
						Utils.deleteBackupFile(fileName,
								FileResultsView.this);
					} else if (msg.getData().containsKey("error")) {
						if (restoreSettingsDialog != null
								&& restoreSettingsDialog.isShowing()) {
							dismissDialog(RESTORE_SETTINGS_DIALOG);
						}
						Utils.deleteBackupFile(fileName,
								FileResultsView.this);
					} else if (msg.getData().containsKey("restored")) {
						// The restored settings count is prepended.
						settingsCounter = msg.getData().getInt("restored");
						resultsText.setText(textRestored + " "
								+ settingsCounter + "\n"
								+ resultsText.getText());
					}
				}
			};
			settingsRunnable = new SettingsRunnable(settingsDAO,
					restoreSettingsHandler, input, backup);
	
			MainActivity.runner.invokeLater(settingsRunnable, "Settings");
		}
	}

	/**
	 * Queues two jobs sharing apnsDAO: the APN list and the preferred APN, each with its own file
	 * and handler. Only the preferred-APN handler checks later categories and starts the zip.
	 */
	private void backupApns() {
		apnsDAO = new ApnsDAOImpl(getContentResolver());

		// Define the Handler that receives messages from the thread and update
		// the progress
		backupApnsHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Update the progress bar
				if (msg.getData().containsKey("total")) {
					int processed = msg.getData().getInt("total");
					if (backupApnsDialog != null) {
						backupApnsDialog.setProgress(processed);
						// The APN list handler only closes its bar at max; it never calls
						// zipFiles.
						if (processed >= backupApnsDialog.getMax()) {
							if (backupApnsDialog != null
									&& backupApnsDialog.isShowing()) {
								dismissDialog(BACKUP_APNS_DIALOG);
							}
						}
					}
				} else if (msg.getData().containsKey("max")) {
					if (backupApnsDialog == null
							|| !backupApnsDialog.isShowing()) {
						showDialog(BACKUP_APNS_DIALOG);
					}

					// Get the current value of the variable total from the
					// message data
					// and update the progress bar.
					int max = msg.getData().getInt("max");
					if (backupApnsDialog != null) {
						backupApnsDialog.setMax(max);
					}

					// apnsCounter feeds the APN line of the zip summary.
					apnsCounter = max;
					BYMApplication.getMyContext().setApnsMax(max);
				} else if (msg.getData().containsKey("error")) {
					if (backupApnsDialog != null
							&& backupApnsDialog.isShowing()) {
						dismissDialog(BACKUP_APNS_DIALOG);
					}
				}
			}
		};

		String fileName = Utils.getApnsStorageFileName(this, true);
		filesToZip.add(fileName);
		BufferedOutputStream output = Utils
				.getStorageStream(fileName);
		if (output != null) {
			apnsRunnable = new ApnsRunnable(apnsDAO,
					backupApnsHandler, output, backup, filesToZip);
	
			MainActivity.runner.invokeLater(apnsRunnable, "Apns");
		}

		// The preferred-APN handler owns the completion check for the APN category.
		backupApnsPrefferedHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Update the progress bar
				if (msg.getData().containsKey("total")) {
					int processed = msg.getData().getInt("total");
					if (backupApnsPrefferedDialog != null) {
						backupApnsPrefferedDialog.setProgress(processed);
						if (processed >= backupApnsPrefferedDialog.getMax()) {
							if (backupApnsPrefferedDialog != null
									&& backupApnsPrefferedDialog.isShowing()) {
								dismissDialog(BACKUP_APNS_PREFFERED_DIALOG);
							}
							// Categories queued after APNs.
							if (!words && !calendar && !wifi && !secureSettings && !appsList && !apps && !appsData) {
								zipFiles();
							}
						}
					} else {
						if (processed >= BYMApplication
								.getMyContext().getApnsPrefferedMax()) {
							if (!words && !calendar && !wifi && !secureSettings && !appsList && !apps && !appsData) {
								zipFiles();
							}
						}
					}
				} else if (msg.getData().containsKey("max")) {
					if (backupApnsPrefferedDialog == null
							|| !backupApnsPrefferedDialog.isShowing()) {
						showDialog(BACKUP_APNS_PREFFERED_DIALOG);
					}

					// Get the current value of the variable total from the
					// message data
					// and update the progress bar.
					int max = msg.getData().getInt("max");
					if (backupApnsPrefferedDialog != null) {
						backupApnsPrefferedDialog.setMax(max);
					}

					apnsPrefferedCounter = max;
					BYMApplication.getMyContext().setApnsPrefferedMax(max);
				} else if (msg.getData().containsKey("error")) {
					// provider_not_work becomes a readable line naming APNs, and the zip still
					// starts if APNs are last.
					String error = msg.getData().getString("error");
					if (StringUtils.isNotEmpty(error) && error.indexOf("provider_not_work") > -1) {
						BYMApplication.getMyContext().appendErrors(getResources().getString(R.string.errorProviderNotWork, getResources().getString(R.string.apns)) + "\n");
					}
					if (!words && !calendar && !wifi && !secureSettings && !appsList && !apps && !appsData) {
						zipFiles();
					}
					if (backupApnsPrefferedDialog != null
							&& backupApnsPrefferedDialog.isShowing()) {
						dismissDialog(BACKUP_APNS_PREFFERED_DIALOG);
					}
				}
			}
		};

		// Reuses the same locals for the second file; its path is added to filesToZip too.
		fileName = Utils.getApnsPrefferedStorageFileName(this, true);
		filesToZip.add(fileName);
		output = Utils
				.getStorageStream(fileName);
		if (output != null) {
			apnsPrefferedRunnable = new ApnsPrefferedRunnable(apnsDAO,
					backupApnsPrefferedHandler, output, backup, filesToZip);
	
			MainActivity.runner.invokeLater(apnsPrefferedRunnable, "ApnsPreffered");
		}
	}

	/**
	 * Restores APNs from two files, the list and the preferred APN. Each file is opened and queued
	 * independently, so either can be missing without affecting the other.
	 */
	private void restoreApns() {
		apnsDAO = new ApnsDAOImpl(getContentResolver(), overwrite);

		final String fileName = Utils
				.getApnsStorageFileName(this, false);
		inputFile = new File(fileName.toString());
		input = null;

		try {
			fileInput = new FileInputStream(inputFile);
			input = new BufferedInputStream(fileInput);
		} catch (IOException e) {
			Log.e(TAG, e.getMessage(), e);
			Utils.log2File(e.getMessage());
		}

		if (input != null) {
			restoreApnsHandler = new Handler() {
				String previousText = "";
				String text = getResources().getString(R.string.processedApns);
				String textRestored = getResources()
						.getString(R.string.restoredApns);

				@Override
				public void handleMessage(Message msg) {
					if (msg.getData().containsKey("total")) {
						if (restoreApnsDialog == null
								|| !restoreApnsDialog.isShowing()) {
							previousText = (String) resultsText.getText();
							showDialog(RESTORE_APNS_DIALOG);
						}

						int processed = msg.getData().getInt("total");
						resultsText.setText(text + " " + processed + "\n"
								+ previousText);

					} else if (msg.getData().containsKey("max")) {
						// Categories restored after APNs. Both APN handlers make this check, so
						// each can call restoreSummary.
						if (!words && !calendar && !wifi && !secureSettings && !apps && !appsData) {
							restoreSummary();
						}
						if (restoreApnsDialog != null
								&& restoreApnsDialog.isShowing()) {
							dismissDialog(RESTORE_APNS_DIALOG);
						}
						Utils.deleteBackupFile(fileName,
								FileResultsView.this);
					} else if (msg.getData().containsKey("error")) {
						String error = msg.getData().getString("error");
						if (StringUtils.isNotEmpty(error)
								&& error.indexOf("provider_not_work") > -1) {
							BYMApplication
									.getMyContext()
									.appendErrors(
											getResources().getString(
													R.string.errorProviderNotWork,
													getResources()
															.getString(
																	R.string.apns))
													+ "\n");
						}
						// An APN error also runs the summary when nothing later is selected.
						if (!words && !calendar && !wifi && !secureSettings && !apps && !appsData) {
							restoreSummary();
						}
						if (restoreApnsDialog != null
								&& restoreApnsDialog.isShowing()) {
							dismissDialog(RESTORE_APNS_DIALOG);
						}
						Utils.deleteBackupFile(fileName,
								FileResultsView.this);
					} else if (msg.getData().containsKey("restored")) {
						apnsCounter = msg.getData().getInt("restored");
						resultsText.setText(textRestored + " " + apnsCounter
								+ "\n" + resultsText.getText());
					}
				}
			};
			apnsRunnable = new ApnsRunnable(apnsDAO, restoreApnsHandler, input,
					backup);
	
			MainActivity.runner.invokeLater(apnsRunnable, "Apns");
		}

		// Second file: the preferred APN.
		final String fileNamePreffered = Utils
				.getApnsPrefferedStorageFileName(this, false);
		inputFile = new File(fileNamePreffered.toString());
		// Reset so that a failed open of the preferred file does not queue a job with the list's
		// stream.
		input = null;

		try {
			fileInput = new FileInputStream(inputFile);
			input = new BufferedInputStream(fileInput);
		} catch (IOException e) {
			Log.e(TAG, e.getMessage(), e);
			Utils.log2File(e.getMessage());
		}

		if (input != null) {
			restoreApnsPrefferedHandler = new Handler() {
				String previousText = "";
				String text = getResources().getString(
						R.string.processedPrefApns);
				String textRestored = getResources().getString(
						R.string.restoredPrefApns);

				@Override
				public void handleMessage(Message msg) {
					if (msg.getData().containsKey("total")) {
						if (restoreApnsPrefferedDialog == null
								|| !restoreApnsPrefferedDialog.isShowing()) {
							previousText = (String) resultsText.getText();
							showDialog(RESTORE_APNS_PREFFERED_DIALOG);
						}

						int processed = msg.getData().getInt("total");
						resultsText.setText(text + " " + processed + "\n"
								+ previousText);

					} else if (msg.getData().containsKey("max")) {
						if (restoreApnsPrefferedDialog != null
								&& restoreApnsPrefferedDialog.isShowing()) {
							dismissDialog(RESTORE_APNS_PREFFERED_DIALOG);
						}
						// The same later-category check as the APN list handler, applied when the
						// preferred APN step ends.
						if (!words && !calendar && !wifi && !secureSettings && !apps && !appsData) {
							restoreSummary();
						}
						Utils.deleteBackupFile(fileNamePreffered,
								FileResultsView.this);
					} else if (msg.getData().containsKey("error")) {
						if (restoreApnsPrefferedDialog != null
								&& restoreApnsPrefferedDialog.isShowing()) {
							dismissDialog(RESTORE_APNS_PREFFERED_DIALOG);
						}
						Utils.deleteBackupFile(fileNamePreffered,
								FileResultsView.this);
					} else if (msg.getData().containsKey("restored")) {
						// The restored preferred-APN count is prepended.
						apnsPrefferedCounter = msg.getData().getInt("restored");
						resultsText.setText(textRestored + " "
								+ apnsPrefferedCounter + "\n"
								+ resultsText.getText());
					}
				}
			};
			apnsPrefferedRunnable = new ApnsPrefferedRunnable(apnsDAO,
					restoreApnsPrefferedHandler, input, backup);
	
			MainActivity.runner.invokeLater(apnsPrefferedRunnable, "ApnsPreffered");
		}
	}

	/**
	 * Backs up the user dictionary; the job receives filesToZip.
	 */
	private void backupUserDictionary() {

		userDictionaryDAO = new UserDictionaryDAOImpl(
				getContentResolver());

		// Define the Handler that receives messages from the thread and update
		// the progress
		backupUserDictionaryHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Update the progress bar
				if (msg.getData().containsKey("total")) {
					int processed = msg.getData().getInt("total");
					if (backupUserDictionaryDialog != null) {
						backupUserDictionaryDialog.setProgress(processed);
						if (processed >= backupUserDictionaryDialog.getMax()) {
							if (backupUserDictionaryDialog != null
									&& backupUserDictionaryDialog.isShowing()) {
								dismissDialog(BACKUP_USER_DICTIONARY_DIALOG);
							}
							// Categories queued after the dictionary.
							if (!calendar && !wifi && !secureSettings && !appsList && !apps && !appsData) {
								zipFiles();
							}
						}
					} else {
						// Without a dialog, the words max from the application context decides
						// completion.
						if (processed >= BYMApplication
								.getMyContext().getWordsMax()) {
							if (!calendar && !wifi && !secureSettings && !appsList && !apps && !appsData) {
								zipFiles();
							}
						}
					}
				} else if (msg.getData().containsKey("max")) {
					if (backupUserDictionaryDialog == null
							|| !backupUserDictionaryDialog.isShowing()) {
						showDialog(BACKUP_USER_DICTIONARY_DIALOG);
					}

					// Get the current value of the variable total from the
					// message data
					// and update the progress bar.
					int max = msg.getData().getInt("max");
					if (backupUserDictionaryDialog != null) {
						backupUserDictionaryDialog.setMax(max);
					}

					wordsCounter = max;
					BYMApplication.getMyContext().setWordsMax(max);
				} else if (msg.getData().containsKey("error")) {
					if (msg.getData().containsKey("error")) {
						// provider_not_work becomes a readable line naming the dictionary.
						String error = msg.getData().getString("error");
						if (StringUtils.isNotEmpty(error)
								&& error.indexOf("provider_not_work") > -1) {
							BYMApplication
									.getMyContext()
									.appendErrors(
											getResources().getString(
													R.string.errorProviderNotWork,
													getResources().getString(
															R.string.words))
													+ "\n");
						}
					}
					// The zip still starts after an error when the dictionary is the last selected
					// category.
					if (!calendar && !wifi && !secureSettings && !appsList && !apps && !appsData) {
						zipFiles();
					}
					if (backupUserDictionaryDialog != null
							&& backupUserDictionaryDialog.isShowing()) {
						dismissDialog(BACKUP_USER_DICTIONARY_DIALOG);
					}
				}
			}
		};

		String fileName = Utils.getUserDictionaryStorageFileName(this, true);
		filesToZip.add(fileName);
		BufferedOutputStream output = Utils
				.getStorageStream(fileName);
		if (output != null) {
			userDictionaryRunnable = new UserDictionaryRunnable(
					userDictionaryDAO, backupUserDictionaryHandler, output,
					backup, filesToZip);
			
			MainActivity.runner.invokeLater(userDictionaryRunnable,
					"UserDictionary");
		}
	}

	/**
	 * Restores the user dictionary with the overwrite flag.
	 */
	private void restoreUserDictionary() {

		userDictionaryDAO = new UserDictionaryDAOImpl(
				getContentResolver(), overwrite);

		final String fileName = Utils
				.getUserDictionaryStorageFileName(this, false);
		inputFile = new File(fileName.toString());
		input = null;

		try {
			fileInput = new FileInputStream(inputFile);
			input = new BufferedInputStream(fileInput);
		} catch (IOException e) {
			Log.e(TAG, e.getMessage(), e);
			Utils.log2File(e.getMessage());
		}

		if (input != null) {
			restoreUserDictionaryHandler = new Handler() {
				String previousText = "";
				String text = getResources().getString(
						R.string.processedWords);
				String textRestored = getResources().getString(
						R.string.restoredWords);

				@Override
				public void handleMessage(Message msg) {
					if (msg.getData().containsKey("total")) {
						if (restoreUserDictionaryDialog == null
								|| !restoreUserDictionaryDialog.isShowing()) {
							previousText = (String) resultsText.getText();
							showDialog(RESTORE_USER_DICTIONARY_DIALOG);
						}

						int processed = msg.getData().getInt("total");
						resultsText.setText(text + " " + processed + "\n"
								+ previousText);

					} else if (msg.getData().containsKey("max")) {
						// Categories restored after the dictionary.
						if (!calendar && !wifi && !secureSettings && !apps && !appsData) {
							restoreSummary();
						}
						if (restoreUserDictionaryDialog != null
								&& restoreUserDictionaryDialog.isShowing()) {
							dismissDialog(RESTORE_USER_DICTIONARY_DIALOG);
						}
						Utils.deleteBackupFile(fileName,
								FileResultsView.this);
					} else if (msg.getData().containsKey("error")) {
						String error = msg.getData().getString("error");
						if (StringUtils.isNotEmpty(error)
								&& error.indexOf("provider_not_work") > -1) {
							BYMApplication
									.getMyContext()
									.appendErrors(
											getResources().getString(
													R.string.errorProviderNotWork,
													getResources().getString(
															R.string.words))
													+ "\n");
							// only the column check sends this error, and no "max" follows it
							if (!calendar && !wifi && !secureSettings && !apps && !appsData) {
								restoreSummary();
							}
						}
						if (restoreUserDictionaryDialog != null
								&& restoreUserDictionaryDialog.isShowing()) {
							dismissDialog(RESTORE_USER_DICTIONARY_DIALOG);
						}
						Utils.deleteBackupFile(fileName,
								FileResultsView.this);
					} else if (msg.getData().containsKey("restored")) {
						// The restored word count is prepended.
						wordsCounter = msg.getData().getInt("restored");
						resultsText.setText(textRestored + " " + wordsCounter
								+ "\n" + resultsText.getText());
					}
				}
			};
			userDictionaryRunnable = new UserDictionaryRunnable(userDictionaryDAO,
					restoreUserDictionaryHandler, input, backup);
	
			MainActivity.runner.invokeLater(userDictionaryRunnable,
					"UserDictionary");
		}
	}

	/**
	 * Backs up the calendar list. The handler only tracks progress and never zips, because
	 * runBackup always queues backupCalendarEvents right after this step.
	 */
	private void backupCalendars() {

		calendarDAO = new CalendarDAOImpl(
				getContentResolver(), getApplicationContext(), overwrite);

		backupCalendarsHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Update the progress bar
				if (msg.getData().containsKey("total")) {
					int processed = msg.getData().getInt("total");
					if (backupCalendarsDialog != null) {
						backupCalendarsDialog.setProgress(processed);
						if (processed >= backupCalendarsDialog.getMax()) {
							if (backupCalendarsDialog != null
									&& backupCalendarsDialog.isShowing()) {
								dismissDialog(BACKUP_CALENDARS_DIALOG);
							}
						}
					}
				} else if (msg.getData().containsKey("max")) {
					if (backupCalendarsDialog == null
							|| !backupCalendarsDialog.isShowing()) {
						showDialog(BACKUP_CALENDARS_DIALOG);
					}

					// Get the current value of the variable total from the
					// message data
					// and update the progress bar.
					int max = msg.getData().getInt("max");
					if (backupCalendarsDialog != null) {
						backupCalendarsDialog.setMax(max);
					}
					// calendarsCounter feeds nothing in the zip summary, which lists only
					// calendar.bkp for events.
					calendarsCounter = max;
					BYMApplication.getMyContext().setCalendarsMax(max);
				} else if (msg.getData().containsKey("error")) {
					if (backupCalendarsDialog != null
							&& backupCalendarsDialog.isShowing()) {
						dismissDialog(BACKUP_CALENDARS_DIALOG);
					}
				}
			}
		};

		// Calendars file name, distinct from the events file that getCalendarStorageFileName
		// returns.
		String fileName = Utils.getCalendarsStorageFileName(this, true);
		filesToZip.add(fileName);
		BufferedOutputStream output = Utils
				.getStorageStream(fileName);
		if (output != null) {
			calendarsRunnable = new CalendarsRunnable(calendarDAO,
					backupCalendarsHandler, output, backup);
	
			MainActivity.runner.invokeLater(calendarsRunnable, "Calendars");
		}
	}

	/**
	 * Restores the calendar list; its total messages set calendarsCounter for the events step.
	 */
	private void restoreCalendars() {

		calendarDAO = new CalendarDAOImpl(
				getContentResolver(), getApplicationContext(), overwrite);

		final String fileName = Utils
				.getCalendarsStorageFileName(this, false);
		inputFile = new File(fileName.toString());

		input = null;
		try {
			fileInput = new FileInputStream(inputFile);
			input = new BufferedInputStream(fileInput);
		} catch (IOException e) {
			Log.e(TAG, e.getMessage(), e);
			Utils.log2File(e.getMessage());
		}

		if (input != null) {
			restoreCalendarsHandler = new Handler() {
				String previousText = "";
				// Only one text label is used here: the number of calendars read.
				String text = getResources().getString(
						R.string.readedCalendars);

				@Override
				public void handleMessage(Message msg) {
					if (msg.getData().containsKey("total")) {
						if (restoreCalendarsDialog == null
								|| !restoreCalendarsDialog.isShowing()) {
							previousText = (String) resultsText.getText();
							showDialog(RESTORE_CALENDARS_DIALOG);
						}

						int processed = msg.getData().getInt("total");
						// restoreCalendarEvents refuses to write events while this stays below 1,
						// unless to_default_calendar is set.
						calendarsCounter = processed;
						resultsText.setText(text + " " + processed + "\n"
								+ previousText);

					} else if (msg.getData().containsKey("max")) {
						
						if (!calendar && !appsData) {
							restoreSummary();
						}
						if (restoreCalendarsDialog != null
								&& restoreCalendarsDialog.isShowing()) {
							dismissDialog(RESTORE_CALENDARS_DIALOG);
						}
					} else if (msg.getData().containsKey("error")) {
						if (restoreCalendarsDialog != null
								&& restoreCalendarsDialog.isShowing()) {
							dismissDialog(RESTORE_CALENDARS_DIALOG);
						}
					}
				}
			};
			calendarsRunnable = new CalendarsRunnable(calendarDAO,
					restoreCalendarsHandler, input, backup);
	
			MainActivity.runner.invokeLater(calendarsRunnable, "Calendars");
		}
	}

	/**
	 * Backs up calendar events; the DAO built here replaces the one from backupCalendars.
	 */
	private void backupCalendarEvents() {

		calendarDAO = new CalendarDAOImpl(
				getContentResolver(), getApplicationContext(), overwrite);

		// Define the Handler that receives messages from the thread and update
		// the progress
		backupCalendarsEventsHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Update the progress bar
				if (msg.getData().containsKey("total")) {
					int processed = msg.getData().getInt("total");

					if (backupCalendarsEventsDialog != null) {
						backupCalendarsEventsDialog.setProgress(processed);
						// Reaching max closes the bar and, with no later category selected, starts
						// the zip.
						if (processed >= backupCalendarsEventsDialog.getMax()) {
							if (backupCalendarsEventsDialog != null
									&& backupCalendarsEventsDialog.isShowing()) {
								dismissDialog(BACKUP_CALENDARS_EVENTS_DIALOG);
							}
							// Categories queued after calendar events.
							if (!wifi && !secureSettings && !appsList && !apps && !appsData) {
								zipFiles();
							}
						}
					} else {
						// Without a dialog, the events max from the application context decides
						// completion.
						if (processed >= BYMApplication
								.getMyContext().getEventsMax()) {
							if (!wifi && !secureSettings && !appsList && !apps && !appsData) {
								zipFiles();
							}
						}
					}
				} else if (msg.getData().containsKey("max")) {

					if (backupCalendarsEventsDialog == null
							|| !backupCalendarsEventsDialog.isShowing()) {
						showDialog(BACKUP_CALENDARS_EVENTS_DIALOG);
					}

					// Get the current value of the variable total from the
					// message data
					// and update the progress bar.
					int max = msg.getData().getInt("max");
					if (backupCalendarsEventsDialog != null) {
						backupCalendarsEventsDialog.setMax(max);
					}
					// eventsCounter feeds the calendar.bkp line of the zip summary.
					eventsCounter = max;
					BYMApplication.getMyContext().setEventsMax(max);
				} else if (msg.getData().containsKey("error")) {
					if (backupCalendarsEventsDialog != null
							&& backupCalendarsEventsDialog.isShowing()) {
						dismissDialog(BACKUP_CALENDARS_EVENTS_DIALOG);
					}
				}
			}
		};

		String fileName = Utils.getCalendarStorageFileName(this, true);
		
		filesToZip.add(fileName);
		BufferedOutputStream output = Utils
				.getStorageStream(fileName);
		
		if (output != null) {
			calendarEventsRunnable = new CalendarRunnable(calendarDAO,
					backupCalendarsEventsHandler, output, backup);
	
			MainActivity.runner.invokeLater(calendarEventsRunnable, "CalendarEvents");
		}
	}

	/**
	 * Restores calendar events, reusing the DAO that restoreCalendars built when it exists.
	 */
	private void restoreCalendarEvents() {
		if (calendarDAO == null) {
			calendarDAO = new CalendarDAOImpl(
					getContentResolver(), getApplicationContext(), overwrite);
		}

		final String fileName = Utils.getCalendarStorageFileName(this, false);
		
		inputFile = new File(fileName.toString());
		input = null;

		try {
			fileInput = new FileInputStream(inputFile);
			input = new BufferedInputStream(fileInput);
		} catch (IOException e) {
			Log.e(TAG, e.getMessage(), e);
			Utils.log2File(e.getMessage());
		}

		if (input != null) {
			restoreCalendarHandler = new Handler() {
				String previousText = "";
				String text = getResources().getString(
						R.string.processedCalendar);
				String textRestored = getResources().getString(
						R.string.restoredCalendar);

				@Override
				public void handleMessage(Message msg) {
					if (msg.getData().containsKey("total")) {
						// Checked on every total message: with no calendar on the device, a
						// warning is prepended and the handler sends itself an error, whose branch
						// closes the spinner and deletes the file.
						if (calendarDAO.getCalendarsAmount() < 1) {
							// These locals shadow the handler fields, so the warning line does not
							// change the captured previousText.
							String text = getResources().getString(
									R.string.warnNoCalendar);
							String previousText = (String) resultsText
									.getText();
							resultsText.setText(text + "\n" + previousText);
							Utils.sendMessage(restoreCalendarHandler, "error", 0);
						} else {
							// Unless events may go to a default calendar, at least one calendar
							// must have been read from the backup. Example: to_default_calendar
							// false and calendarsCounter 0 send the warning and an error.
							if (!Utils.getPreferenceBooleanValue(
									Utils.getSharedPreferences(
											FileResultsView.this),
									"to_default_calendar")
									&& calendarsCounter < 1) {
								String text = getResources().getString(
										R.string.warnNoCalendarMatch);
								String previousText = (String) resultsText
										.getText();
								resultsText.setText(text + "\n" + previousText);
								Utils.sendMessage(restoreCalendarHandler,
										"error", 0);
							} else {
								if (restoreCalendarsEventsDialog == null
										|| !restoreCalendarsEventsDialog
												.isShowing()) {
									previousText = (String) resultsText
											.getText();
									showDialog(RESTORE_CALENDARS_EVENTS_DIALOG);
								}
								// The handler field text here is the processed-events label.
								int processed = msg.getData().getInt("total");
								resultsText.setText(text + " " + processed
										+ "\n" + previousText);
							}
						}

					} else if (msg.getData().containsKey("max")) {
						// Categories restored after calendar events.
						if (!wifi && !secureSettings && !apps && !appsData) {
							restoreSummary();
						}
						if (restoreCalendarsEventsDialog != null
								&& restoreCalendarsEventsDialog.isShowing()) {
							dismissDialog(RESTORE_CALENDARS_EVENTS_DIALOG);
						}
						Utils.deleteBackupFile(fileName,
								FileResultsView.this);
					} else if (msg.getData().containsKey("error")) {
						if (restoreCalendarsEventsDialog != null
								&& restoreCalendarsEventsDialog.isShowing()) {
							dismissDialog(RESTORE_CALENDARS_EVENTS_DIALOG);
						}
						Utils.deleteBackupFile(fileName,
								FileResultsView.this);
					} else if (msg.getData().containsKey("restored")) {
						// The restored event count is prepended.
						eventsCounter = msg.getData().getInt("restored");
						resultsText.setText(textRestored + " " + eventsCounter
								+ "\n" + resultsText.getText());
					}
				}
			};
			calendarEventsRunnable = new CalendarRunnable(calendarDAO, restoreCalendarHandler, input,
					backup);
	
			MainActivity.runner.invokeLater(calendarEventsRunnable, "Calendar");
		}
	}

	/**
	 * Backs up Wi-Fi networks through WifiConfigBackup, built only when wifiDAO is still null.
	 */
	private void backupWifi() {
        if (wifiDAO == null) {
            wifiDAO = new WifiConfigBackup(this);
        }

		// Define the Handler that receives messages from the thread and update
		// the progress
		backupWifiHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Update the progress bar
				if (msg.getData().containsKey("total")) {
					int processed = msg.getData().getInt("total");
					if (backupWifiDialog != null) {
						backupWifiDialog.setProgress(processed);
						// At max the bar closes and the zip starts if nothing later is selected.
						if (processed >= backupWifiDialog.getMax()) {
							if (backupWifiDialog != null
									&& backupWifiDialog.isShowing()) {
								dismissDialog(BACKUP_WIFI_DIALOG);
							}
							if (!secureSettings && !appsList && !apps && !appsData) {
								zipFiles();
							}
						}
					} else {
						// Without a dialog, the Wi-Fi max from the application context decides
						// completion.
						if (processed >= BYMApplication
								.getMyContext().getWifiMax()) {
							if (!secureSettings && !appsList && !apps && !appsData) {
								zipFiles();
							}
						}
					}
				} else if (msg.getData().containsKey("max")) {
					if (backupWifiDialog == null
							|| !backupWifiDialog.isShowing()) {
						showDialog(BACKUP_WIFI_DIALOG);
					}

					// Get the current value of the variable total from the
					// message data
					// and update the progress bar.
					int max = msg.getData().getInt("max");
					if (backupWifiDialog != null) {
						backupWifiDialog.setMax(max);
					}
					wifiCounter = max;
					BYMApplication.getMyContext().setWifiMax(max);
				} else if (msg.getData().containsKey("error")) {
					if (msg.getData().containsKey("error")) {
						// wifi_file_not_exist becomes a readable line saying the Wi-Fi
						// configuration was not found.
						String error = msg.getData().getString("error");
						if (StringUtils.isNotEmpty(error)
								&& error.indexOf("wifi_file_not_exist") > -1) {
							BYMApplication
									.getMyContext()
									.appendErrors(
											getResources()
													.getString(
															R.string.errorWifiConfigNotFound)
													+ "\n");
						}
					}
					// The zip still starts after a Wi-Fi error when Wi-Fi is the last selected
					// category.
					if (!secureSettings && !appsList && !apps && !appsData) {
						zipFiles();
					}
					if (backupWifiDialog != null
							&& backupWifiDialog.isShowing()) {
						dismissDialog(BACKUP_WIFI_DIALOG);
					}
				}
			}
		};

		String fileName = Utils.getWifiStorageFileName(this, true);
		filesToZip.add(fileName);
		BufferedOutputStream output = Utils
				.getStorageStream(fileName);
		if (output != null) {
			wifiRunnable = new WifiRunnable(wifiDAO, backupWifiHandler,
					output, backup);
	
			MainActivity.runner.invokeLater(wifiRunnable, "Wifi");
		}
	}

	/**
	 * Restores Wi-Fi networks; the overwrite-aware instance is built only when wifiDAO is still
	 * null.
	 */
	private void restoreWifi() {
        if (wifiDAO == null) {
            wifiDAO = new WifiConfigBackup(this, overwrite);
        }

		final String fileName = Utils.getWifiStorageFileName(this, false);
		inputFile = new File(fileName.toString());
		input = null;

		try {
			fileInput = new FileInputStream(inputFile);
			input = new BufferedInputStream(fileInput);
		} catch (IOException e) {
			Log.e(TAG, e.getMessage(), e);
			Utils.log2File(e.getMessage());
		}

		if (input != null) {
			restoreWifiHandler = new Handler() {
				String previousText = "";
				String text = getResources().getString(R.string.processedWifi);
				String textRestored = getResources().getString(
						R.string.restoredWifi);

				@Override
				public void handleMessage(Message msg) {
					if (msg.getData().containsKey("total")) {
						if (restoreWifiDialog == null
								|| !restoreWifiDialog.isShowing()) {
							previousText = (String) resultsText.getText();
							showDialog(RESTORE_WIFI_DIALOG);
						}

						int processed = msg.getData().getInt("total");
						resultsText.setText(text + " " + processed + "\n"
								+ previousText);

					} else if (msg.getData().containsKey("max")) {
						// Categories restored after Wi-Fi.
						if (!secureSettings && !apps && !appsData) {
							restoreSummary();
						}
						if (restoreWifiDialog != null
								&& restoreWifiDialog.isShowing()) {
							dismissDialog(RESTORE_WIFI_DIALOG);
						}
						Utils.deleteBackupFile(fileName,
								FileResultsView.this);
					} else if (msg.getData().containsKey("error")) {
						// The same wifi_file_not_exist mapping as the backup side; no summary is
						// called on this path.
						String error = msg.getData().getString("error");
						if (StringUtils.isNotEmpty(error)
								&& error.indexOf("wifi_file_not_exist") > -1) {
							BYMApplication
									.getMyContext()
									.appendErrors(
											getResources()
													.getString(
															R.string.errorWifiConfigNotFound)
													+ "\n");
						}
						if (restoreWifiDialog != null
								&& restoreWifiDialog.isShowing()) {
							dismissDialog(RESTORE_WIFI_DIALOG);
						}
						Utils.deleteBackupFile(fileName,
								FileResultsView.this);
					} else if (msg.getData().containsKey("restored")) {
						// The restored network count is prepended.
						wifiCounter = msg.getData().getInt("restored");
						resultsText.setText(textRestored + " " + wifiCounter
								+ "\n" + resultsText.getText());
					}
				}
			};
			wifiRunnable = new WifiRunnable(wifiDAO, restoreWifiHandler, input,
					backup);
	
			MainActivity.runner.invokeLater(wifiRunnable, "Wifi");
		}
	}

	/**
	 * Backs up secure settings; the job receives filesToZip.
	 */
	private void backupSecureSettings() {
		secureSettingsDAO = new SecureSettingsDAOImpl(getContentResolver());

		// Define the Handler that receives messages from the thread and update
		// the progress
		backupSecureSettingsHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Update the progress bar
				if (msg.getData().containsKey("total")) {
					int processed = msg.getData().getInt("total");
					if (backupSecureSettingsDialog != null) {
						backupSecureSettingsDialog.setProgress(processed);
						if (processed >= backupSecureSettingsDialog.getMax()) {
							if (backupSecureSettingsDialog != null
									&& backupSecureSettingsDialog.isShowing()) {
								dismissDialog(BACKUP_SECURE_SETTINGS_DIALOG);
							}
							// Only the app categories can follow secure settings in runBackup.
							if (!appsList && !apps && !appsData) {
								zipFiles();
							}
						}
					} else {
						// Without a dialog, the secure settings max from the application context
						// decides completion.
						if (processed >= BYMApplication
								.getMyContext().getSecureSettingsMax()) {
							if (!appsList && !apps && !appsData) {
								zipFiles();
							}
						}
					}
				} else if (msg.getData().containsKey("max")) {
					if (backupSecureSettingsDialog == null
							|| !backupSecureSettingsDialog.isShowing()) {
						showDialog(BACKUP_SECURE_SETTINGS_DIALOG);
					}

					// Get the current value of the variable total from the
					// message data
					// and update the progress bar.
					int max = msg.getData().getInt("max");
					if (backupSecureSettingsDialog != null) {
						backupSecureSettingsDialog.setMax(max);
					}
					secureSettingsCounter = max;
					BYMApplication.getMyContext().setSecureSettingsMax(max);
				} else if (msg.getData().containsKey("error")) {
					if (backupSecureSettingsDialog != null
							&& backupSecureSettingsDialog.isShowing()) {
						dismissDialog(BACKUP_SECURE_SETTINGS_DIALOG);
					}
				}
			}
		};

		// Backup-side secure settings file, listed before its stream opens.
		String fileName = Utils
				.getSecureSettingsStorageFileName(this, true);
		filesToZip.add(fileName);
		BufferedOutputStream output = Utils
				.getStorageStream(fileName);
		if (output != null) {
			secureSettingsRunnable = new SecureSettingsRunnable(
					secureSettingsDAO, backupSecureSettingsHandler, output,
					backup, filesToZip);
	
			MainActivity.runner.invokeLater(secureSettingsRunnable, "SecureSettings");
		}
	}

	/**
	 * Restores secure settings with the overwrite flag.
	 */
	private void restoreSecureSettings() {
		secureSettingsDAO = new SecureSettingsDAOImpl(
				getContentResolver(), overwrite);

		final String fileName = Utils
				.getSecureSettingsStorageFileName(this, false);
		inputFile = new File(fileName.toString());
		input = null;

		try {
			fileInput = new FileInputStream(inputFile);
			input = new BufferedInputStream(fileInput);
		} catch (IOException e) {
			Log.e(TAG, e.getMessage(), e);
			Utils.log2File(e.getMessage());
		}

		if (input != null) {
			restoreSecureSettingsHandler = new Handler() {
				String previousText = "";
				String text = getResources().getString(
						R.string.processedSecureSettings);
				String textRestored = getResources().getString(
						R.string.restoredSecureSettings);

				@Override
				public void handleMessage(Message msg) {
					if (msg.getData().containsKey("total")) {
						if (restoreSecureSettingsDialog == null
								|| !restoreSecureSettingsDialog.isShowing()) {
							previousText = (String) resultsText.getText();
							showDialog(RESTORE_SECURE_SETTINGS_DIALOG);
						}

						int processed = msg.getData().getInt("total");
						resultsText.setText(text + " " + processed + "\n"
								+ previousText);

					} else if (msg.getData().containsKey("max")) {
						// Only apps and app data can follow secure settings in runRestore.
						if (!apps && !appsData) {
							restoreSummary();
						}
						if (restoreSecureSettingsDialog != null
								&& restoreSecureSettingsDialog.isShowing()) {
							dismissDialog(RESTORE_SECURE_SETTINGS_DIALOG);
						}
						Utils.deleteBackupFile(fileName,
								FileResultsView.this);
					} else if (msg.getData().containsKey("error")) {
						if (restoreSecureSettingsDialog != null
								&& restoreSecureSettingsDialog.isShowing()) {
							dismissDialog(RESTORE_SECURE_SETTINGS_DIALOG);
						}
						Utils.deleteBackupFile(fileName,
								FileResultsView.this);
					} else if (msg.getData().containsKey("restored")) {
						// The restored count goes into secureSettingsCounter and the text.
						secureSettingsCounter = msg.getData().getInt(
								"restored");
						resultsText.setText(textRestored + " "
								+ secureSettingsCounter + "\n"
								+ resultsText.getText());
					}
				}
			};
			secureSettingsRunnable = new SecureSettingsRunnable(secureSettingsDAO, restoreSecureSettingsHandler,
					input, backup);
	
			// The job label here contains a space, unlike the one used for the backup.
			MainActivity.runner.invokeLater(secureSettingsRunnable,
					"Secure Settings");
		}
	}

	/**
	 * Writes the list of installed apps through AppListBackupRunnable with a RootAppBackup source.
	 * The handler is a local variable, not a field.
	 */
	private void backupAppsList() {
		// progress of the apps list; the zip follows when no apps or app data come after it
		Handler backupAppsListHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.getData().containsKey("total")) {
					if (backupAppsListDialog != null) {
						backupAppsListDialog.setProgress(msg.getData().getInt("total"));
						// The same >= completion rule; closing the bar and zipping happen only
						// when the dialog exists.
						if (msg.getData().getInt("total") >= backupAppsListDialog.getMax()) {
							if (backupAppsListDialog.isShowing()) {
								dismissDialog(BACKUP_APPS_LIST_DIALOG);
							}
							if (!apps && !appsData) {
								zipFiles();
							}
						}
					}
				} else if (msg.getData().containsKey("max")) {
					if (backupAppsListDialog == null || !backupAppsListDialog.isShowing()) {
						showDialog(BACKUP_APPS_LIST_DIALOG);
					}
					backupAppsListDialog.setMax(msg.getData().getInt("max"));
					appsListCounter = msg.getData().getInt("max");
				} else if (msg.getData().containsKey("error")) {
					// The raw error text is appended to the shared errors without a trailing
					// newline, then the zip starts if no app category follows.
					BYMApplication.getMyContext().appendErrors(msg.getData().getString("error"));
					if (backupAppsListDialog != null && backupAppsListDialog.isShowing()) {
						dismissDialog(BACKUP_APPS_LIST_DIALOG);
					}
					if (!apps && !appsData) {
						zipFiles();
					}
				}
			}
		};

		// The path comes from BackupFileUtils rather than Utils; zipFiles matches it by the short
		// name appsList.bkp.
		String fileName = BackupFileUtils.getAppsListFilePath(this, true);
		filesToZip.add(fileName);
		BufferedOutputStream output = Utils.getStorageStream(fileName);
		if (output != null) {
			MainActivity.runner.invokeLater(new AppListBackupRunnable(new RootAppBackup(this),
					backupAppsListHandler, output, backup, filesToZip, this), "AppsList");
		}
	}

	/**
	 * Backs up apps through a new AppsDAOImpl. It logs totals, max and the file name to the log
	 * file for tracing.
	 */
	private void backupApps() {
        appsDAO = new AppsDAOImpl(this);

		// Define the Handler that receives messages from the thread and update
		// the progress
		backupAppsHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Update the progress bar
				if (msg.getData().containsKey("total")) {
					int processed = msg.getData().getInt("total");
					Utils.log2File("TOTAL APPS: " + processed);
					if (backupAppsDialog != null) {
						backupAppsDialog.setProgress(processed);
						if (processed >= backupAppsDialog.getMax()) {
							if (backupAppsDialog != null
									&& backupAppsDialog.isShowing()) {
								dismissDialog(BACKUP_APPS_DIALOG);
							}
							// Only app data can follow apps, so this is the last possible zip
							// trigger before that.
							if (!appsData) {
								zipFiles();
							}
						}
					}
				} else if (msg.getData().containsKey("max")) {
					if (backupAppsDialog == null
							|| !backupAppsDialog.isShowing()) {
						showDialog(BACKUP_APPS_DIALOG);
					}

					// Get the current value of the variable total from the
					// message data
					// and update the progress bar.
					int max = msg.getData().getInt("max");
					if (backupAppsDialog != null) {
						backupAppsDialog.setMax(max);
					}
					appsCounter = max;
					Utils.log2File("MAX APPS: " + max);
					BYMApplication.getMyContext().setAppsMax(max);
				} else if (msg.getData().containsKey("error")) {
					Utils.log2File("ERROR APPS");
					if (backupAppsDialog != null
							&& backupAppsDialog.isShowing()) {
						dismissDialog(BACKUP_APPS_DIALOG);
					}
					if (!appsData) {
						zipFiles();
					}
				}
			}
		};

		// Apps file, listed for the archive before the stream opens.
		String fileName = Utils.getAppsStorageFileName(this, true);
		filesToZip.add(fileName);
		Utils.log2File("APPS file: " + fileName);
		BufferedOutputStream output = Utils
				.getStorageStream(fileName);
		if (output != null) {
			appsRunnable = new AppsRunnable(appsDAO,
					backupAppsHandler, output, backup, filesToZip, this);
	
			MainActivity.runner.invokeLater(appsRunnable, "Apps");
		}
	}

	/**
	 * Restores apps with an overwrite-aware DAO; runRestore calls it only on a rooted device.
	 */
	private void restoreApps() {
        appsDAO = new AppsDAOImpl(this, overwrite);

		final String fileName = Utils
				.getAppsStorageFileName(this, false);
		inputFile = new File(fileName.toString());
		input = null;

		try {
			fileInput = new FileInputStream(inputFile);
			input = new BufferedInputStream(fileInput);
		} catch (IOException e) {
			Log.e(TAG, e.getMessage(), e);
			Utils.log2File(e.getMessage());
		}

		if (input != null) {
			restoreAppsHandler = new Handler() {
				String previousText = "";
				String text = getResources().getString(
						R.string.processedApps);
				String textRestored = getResources().getString(
						R.string.restoredApps);

				@Override
				public void handleMessage(Message msg) {
					if (msg.getData().containsKey("total")) {
						if (restoreAppsDialog == null
								|| !restoreAppsDialog.isShowing()) {
							previousText = (String) resultsText.getText();
							showDialog(RESTORE_APPS_DIALOG);
						}

						int processed = msg.getData().getInt("total");
						resultsText.setText(text + " " + processed + "\n"
								+ previousText);

					} else if (msg.getData().containsKey("max")) {
						// Only app data can follow apps in a restore.
						if (!appsData) {
							restoreSummary();
						}
						if (restoreAppsDialog != null
								&& restoreAppsDialog.isShowing()) {
							dismissDialog(RESTORE_APPS_DIALOG);
						}
						Utils.deleteBackupFile(fileName,
								FileResultsView.this);
					} else if (msg.getData().containsKey("error")) {
						// provider_not_work becomes a readable line naming apps, and the summary
						// still runs when apps are last.
						String error = msg.getData().getString("error");
						if (StringUtils.isNotEmpty(error)
								&& error.indexOf("provider_not_work") > -1) {
							BYMApplication
									.getMyContext()
									.appendErrors(
											getResources().getString(
													R.string.errorProviderNotWork,
													getResources()
															.getString(
																	R.string.apps))
													+ "\n");
						}
						if (!appsData) {
							restoreSummary();
						}
						if (restoreAppsDialog != null && restoreAppsDialog.isShowing()) {
							dismissDialog(RESTORE_APPS_DIALOG);
						}
						Utils.deleteBackupFile(fileName,
								FileResultsView.this);
					} else if (msg.getData().containsKey("restored")) {
						appsCounter = msg.getData().getInt("restored");
						resultsText.setText(textRestored + " " + appsCounter
								+ "\n" + resultsText.getText());
					}
				}
			};
			// The apps restore job also receives the activity.
			appsRunnable = new AppsRunnable(appsDAO, restoreAppsHandler,
					input, backup, FileResultsView.this);
	
			MainActivity.runner.invokeLater(appsRunnable, "Apps");
		}
	}

	/**
	 * Backs up app data, the last category in runBackup, so its handler always starts the zip on
	 * completion or error. It reuses appsDAO from backupApps when present.
	 */
	private void backupAppsData() {
		if (appsDAO == null) {
            appsDAO = new AppsDAOImpl(this);
		}

		// Define the Handler that receives messages from the thread and update
		// the progress
		backupAppsDataHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Update the progress bar
				if (msg.getData().containsKey("total")) {
					int processed = msg.getData().getInt("total");
					if (backupAppsDataDialog != null) {
						backupAppsDataDialog.setProgress(processed);
						if (processed >= backupAppsDataDialog.getMax()) {
							if (backupAppsDataDialog != null
									&& backupAppsDataDialog.isShowing()) {
								dismissDialog(BACKUP_APPS_DATA_DIALOG);
							}
							// Closes the bar first, then zips unconditionally because nothing
							// follows app data.
							zipFiles();
						}
					}
				} else if (msg.getData().containsKey("max")) {
					if (backupAppsDataDialog == null
							|| !backupAppsDataDialog.isShowing()) {
						showDialog(BACKUP_APPS_DATA_DIALOG);
					}

					// Get the current value of the variable total from the
					// message data
					// and update the progress bar.
					int max = msg.getData().getInt("max");
					if (backupAppsDataDialog != null) {
						backupAppsDataDialog.setMax(max);
					}

					// appsDataCounter feeds the appsdata.bkp summary line.
					appsDataCounter = max;
					BYMApplication.getMyContext().setAppsMax(max);
				} else if (msg.getData().containsKey("error")) {
					if (backupAppsDataDialog != null
							&& backupAppsDataDialog.isShowing()) {
						dismissDialog(BACKUP_APPS_DATA_DIALOG);
					}
					// The zip also follows an error, so the files written so far are still
					// archived.
					zipFiles();
				}
			}
		};

		String fileName = Utils.getAppsDataStorageFileName(this, true);
		filesToZip.add(fileName);
		BufferedOutputStream output = Utils
				.getStorageStream(fileName);
		if (output != null) {
			appsDataRunnable = new AppsDataRunnable(appsDAO,
					backupAppsDataHandler, output, backup, filesToZip, this);
	
			MainActivity.runner.invokeLater(appsDataRunnable, "AppsData");
		}
	}

	/**
	 * Restores app data with an overwrite-aware DAO; it is the last restore step.
	 */
	private void restoreAppsData() {
        appsDAO = new AppsDAOImpl(this, overwrite);

		final String fileName = Utils
				.getAppsDataStorageFileName(this, false);
		inputFile = new File(fileName.toString());
		input = null;

		try {
			fileInput = new FileInputStream(inputFile);
			input = new BufferedInputStream(fileInput);
		} catch (IOException e) {
			Log.e(TAG, e.getMessage(), e);
			Utils.log2File(e.getMessage());
		}

		if (input != null) {
			restoreAppsDataHandler = new Handler() {
				String previousText = "";
				String text = getResources().getString(
						R.string.processedAppsData);
				String textRestored = getResources().getString(
						R.string.restoredAppsData);

				@Override
				public void handleMessage(Message msg) {
					if (msg.getData().containsKey("total")) {
						if (restoreAppsDataDialog == null
								|| !restoreAppsDataDialog.isShowing()) {
							previousText = (String) resultsText.getText();
							showDialog(RESTORE_APPS_DATA_DIALOG);
						}

						int processed = msg.getData().getInt("total");
						resultsText.setText(text + " " + processed + "\n"
								+ previousText);

					} else if (msg.getData().containsKey("max")) {
						// Being last, the max message always runs the summary.
						restoreSummary();
						if (restoreAppsDataDialog != null
								&& restoreAppsDataDialog.isShowing()) {
							dismissDialog(RESTORE_APPS_DATA_DIALOG);
						}
						Utils.deleteBackupFile(fileName,
								FileResultsView.this);
					} else if (msg.getData().containsKey("error")) {
						// provider_not_work becomes a readable line naming app data.
						String error = msg.getData().getString("error");
						if (StringUtils.isNotEmpty(error)
								&& error.indexOf("provider_not_work") > -1) {
							BYMApplication
									.getMyContext()
									.appendErrors(
											getResources().getString(
													R.string.errorProviderNotWork,
													getResources()
															.getString(
																	R.string.appsData))
													+ "\n");
						}
						if (restoreAppsDataDialog != null
								&& restoreAppsDataDialog.isShowing()) {
							dismissDialog(RESTORE_APPS_DATA_DIALOG);
						}
						Utils.deleteBackupFile(fileName,
								FileResultsView.this);
					} else if (msg.getData().containsKey("restored")) {
						// The restored count is prepended to the text.
						appsDataCounter = msg.getData().getInt("restored");
						resultsText.setText(textRestored + " "
								+ appsDataCounter + "\n"
								+ resultsText.getText());
					}
				}
			};
			appsDataRunnable = new AppsDataRunnable(appsDAO, restoreAppsDataHandler,
					input, backup, FileResultsView.this);
	
			MainActivity.runner.invokeLater(appsDataRunnable, "AppsDataRestore");
		}
	}

	/**
	 * Ends a restore run. It removes the backup extra so onCreate will not start again, prepends
	 * any shared errors, releases the wake lock and logs the final text.
	 */
	void restoreSummary() {
		FileResultsView.this.getIntent().removeExtra("backup");

		// Errors collected by any step appear above the existing lines, under the errors heading.
		if (StringUtils.isNotEmpty(BYMApplication.getMyContext().getErrors())) {
			String previousText = (String) resultsText.getText();
			resultsText.setText(getResources().getString(R.string.errorsOccured)
					+ "\n" + BYMApplication.getMyContext().getErrors() + "\n"
					+ previousText);
		}

		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}

		Utils.log2File(resultsText.getText().toString());

        // From KitKat on, only the default SMS app may write messages. If this app is the default
        // now, Utils.changeDefaultSmsApp is called with the package saved in the application
        // context.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			String defaultSms = Utils.getDefaultSmsApp(FileResultsView.this);

			if (AppsUtils.getAppPackageName(FileResultsView.this).equals(
					defaultSms)) {
				Utils.changeDefaultSmsApp(BYMApplication.getMyContext()
						.getDefaultSmsApp(), FileResultsView.this);
			}
		}

		Utils.getDefaultSharedPreferences(FileResultsView.this);
	}

	/**
	 * Finishes a backup run. It writes a per-file summary and any errors into resultsText, builds
	 * the handler that drives archiving and uploads, releases the wake lock, and posts total one
	 * second later to start the zip.
	 */
	void zipFiles() {

		Utils.log2File("zipFiles");

		// Removing the extra keeps a later onCreate from starting another backup with this intent.
		FileResultsView.this.getIntent().removeExtra("backup");

		resultsText.append(getResources().getString(R.string.creatingArchive));
		resultsText.append("\n");
		resultsText.append("\n");

		// Each known short name adds one summary line with its counter. Example: a path ending in
		// sms.bkp with smsCounter 42 adds the SMS result label followed by 42.
		for (String file : filesToZip) {
			if (StringUtils.isNotEmpty(file) && !file.startsWith("file://")) {
				// lastIndexOf returns -1 when there is no separator, so +1 gives 0 and the whole
				// string is used as the short name.
				String shortName = file.substring(file
						.lastIndexOf(File.separator) + 1);
				if ("contacts.bkp".equals(shortName)) {
					resultsText
							.append(getResources().getString(R.string.contactsResults)
									+ " " + contactsCounter + "\n");
				} else if ("sms.bkp".equals(shortName)) {
					resultsText.append(getResources().getString(R.string.smsResults) + " "
							+ smsCounter + "\n");
				} else if ("mms.bkp".equals(shortName)) {
					resultsText.append(getResources().getString(R.string.mmsResults) + " "
							+ mmsCounter + "\n");
				} else if ("calllog.bkp".equals(shortName)) {
					resultsText.append(getResources().getString(R.string.callLogResults)
							+ " " + callsCounter + "\n");
				} else if ("bookmarks.bkp".equals(shortName)) {
					resultsText.append(getResources().getString(R.string.bookmarksResults)
							+ " " + bookmarksCounter + "\n");
				} else if ("settings.bkp".equals(shortName)) {
					resultsText.append(getResources().getString(R.string.settingsResults)
							+ " " + settingsCounter + "\n");
				} else if ("apns.bkp".equals(shortName)) {
					resultsText.append(getResources().getString(R.string.apnsResults) + " "
							+ apnsCounter + "\n");
				} else if ("words.bkp".equals(shortName)) {
					resultsText.append(getResources().getString(R.string.wordsResults) + " "
							+ wordsCounter + "\n");
				} else if ("calendar.bkp".equals(shortName)) {
					resultsText.append(getResources().getString(R.string.eventsResults)
							+ " " + eventsCounter + "\n");
				} else if ("wifi.bkp".equals(shortName)) {
					resultsText.append(getResources().getString(R.string.wifiResults) + " "
							+ wifiCounter + "\n");
				} else if ("secure.bkp".equals(shortName)) {
					resultsText.append(getResources().getString(R.string.secureSettingsResults)
							+ " " + secureSettingsCounter + "\n");
				} else if ("apps.bkp".equals(shortName)) {
					resultsText.append(getResources().getString(R.string.appsResults) + " "
							+ appsCounter + "\n");
				} else if ("appsdata.bkp".equals(shortName)) {
					resultsText.append(getResources().getString(R.string.appsDataResults)
							+ " " + appsDataCounter + "\n");
				} else if ("appsList.bkp".equals(shortName)) {
					resultsText.append(getResources().getString(R.string.appsListResults)
							+ " " + appsListCounter + "\n");
				}
			}
		}

		// Shared errors from every step are appended after the counts.
		if (StringUtils.isNotEmpty(BYMApplication.getMyContext().getErrors())) {
			resultsText.append("\n");
			resultsText.append(getResources()
					.getString(R.string.errorsOccured) + "\n");
			resultsText.append(BYMApplication.getMyContext().getErrors());
		}

		// Define the Handler that receives messages from the thread and update
		// the progress
		zipFilesHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Total starts the work: it shows the spinner, then zips on a background thread so
				// the UI thread is not blocked by file I/O.
				if (msg.getData().containsKey("total")) {
					if (zipFilesDialog == null || !zipFilesDialog.isShowing()) {
						try {
							showDialog(ZIP_FILES_DIALOG);
						} catch (BadTokenException exc) {
							Utils.log2File(exc);
						}
					}

					Thread t = new Thread(new Runnable() {
						// Creates the archive off the UI thread
						public void run() {
							// An empty result means the archive was not created, which is handled
							// in the else branch further down.
							final String backupFileName = Utils.zipFilesZip4j(FileResultsView.this, filesToZip);

							// Back on the UI thread, because the rest updates views and sends
							// handler messages.
							runOnUiThread(new Runnable() {
								public void run() {
									if (StringUtils.isNotEmpty(backupFileName)) {
										// The archive is checked before anything else; a failed
										// check appends the zip error and sends error, which only
										// dismisses the spinner.
										boolean zipIntegrity = Utils
												.verifyBackupFileZip4j(backupFileName);
										if (!zipIntegrity) {
											resultsText.append("\n");
											resultsText
													.append(getResources()
															.getString(
																	R.string.errorsZip)
															+ "\n");
											Utils.sendMessage(zipFilesHandler,
													"error", 0);
										} else if (StringUtils
												.isNotEmpty(backupFileName)) {

											// Old backups are cleared only after the new archive
											// passes the check.
											Utils.clearOldBackups(FileResultsView.this);

											// Max dismisses the spinner and appends the creation
											// line with the current time.
											Utils.sendMessage(zipFilesHandler,
													"max", 0);

											// A path containing card0 or emulated adds the
											// internal storage warning.
											if (backupFileName.contains("card0") || backupFileName.contains("emulated")) {
												resultsText
														.append("\n");
												resultsText
														.append(getResources()
																.getString(
																		R.string.backupInternalWarning)
																+ "\n");
												resultsText
														.append("\n");
											}

											if (uploadToDrive || uploadToDropbox || uploadToOneDrive) {
												// backup_sync_attempts is reset to 0 whenever any
												// upload is about to run.
												Utils.setPreferenceIntValue(
														sharedPreferences,
														"backup_sync_attempts",
														0);
												enableWifi = Utils
														.getPreferenceBooleanValue(
																mainPreferences,
																"enable_wifi",
																false);
												if (enableWifi) {
													WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
													// Wi-Fi's current state is saved before it is forced
													// on; the last upload in the chain restores it.
													wifiState = wifiManager.isWifiEnabled();
													wifiManager.setWifiEnabled(true);
												}
											}

											// Starts with the first enabled service in the order
											// Drive, Dropbox, OneDrive. Each upload's max handler
											// then starts the next enabled one, so they run one
											// after another.
											final Runnable uploadBackup = new Runnable() {
												public void run() {
													if (uploadToDrive) {
														uploadBackupToDrive(backupFileName);
													} else if (uploadToDropbox) {
														uploadBackupToDropbox(backupFileName);
													} else if (uploadToOneDrive) {
														uploadBackupToOneDrive(backupFileName);
													}
												}
											};
											// With Wi-Fi forced on, a background thread waits
											// through NetworkReceiver.waitForOnlineWifiOnly with
											// the value 30, then starts the upload on the UI
											// thread.
											if (enableWifi) {
												new Thread(new Runnable() {
													// Waits for the network off the UI thread
													public void run() {
														NetworkReceiver
																.waitForOnlineWifiOnly(FileResultsView.this, 30);
														runOnUiThread(uploadBackup);
													}
												}).start();
											} else {
												uploadBackup.run();
											}
											// When the extra sync preference checked here is on,
											// BackupSyncService is started, independent of the
											// three cloud flags.
											if (Utils.getOrangeAutoUpload(sharedPreferences)) {
												startService(new Intent(FileResultsView.this, BackupSyncService.class));
											}
										}
									} else {
										// No archive: the general errors heading is appended, the
										// spinner is dismissed and a dialog shows the free-space
										// error.
										resultsText.append("\n");
										resultsText.append(getResources()
												.getString(R.string.errorsOccured)
												+ "\n");
										dismissDialog(ZIP_FILES_DIALOG);
										Utils.showOKDialog(
														FileResultsView.this,
														getResources()
																.getString(
																		R.string.error),
														getResources()
																.getString(
																		R.string.errorsFreeSpace));
									}
								}
							});
						}
					});

					t.start();

				} else if (msg.getData().containsKey("max")) {
					// Max comes from the background path after a good archive and closes the
					// spinner shown by the total branch.
					dismissDialog(ZIP_FILES_DIALOG);
					resultsText.append("\n");
					// The creation line uses the yyyy-MM-dd HH:mm pattern of the current time.
					SimpleDateFormat formatTo = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm");
					resultsText.append(getResources().getString(
							R.string.backupCreated, formatTo.format(new Date())));
					resultsText.append("\n");
					Utils.log2File(resultsText.getText().toString());
				} else if (msg.getData().containsKey("error")) {
					// Error comes from a failed integrity check and only closes the spinner.
					dismissDialog(ZIP_FILES_DIALOG);
				}
			}
		};

		// The lock is released before zipping; a RuntimeException from release is logged rather
		// than ending the run.
		if (wakeLock != null) {
			try {
				if (wakeLock.isHeld()) {
					wakeLock.release();
				}
			} catch (RuntimeException rte) {
				Log.e("ElleVel", rte.getMessage(), rte);
				Utils.log2File("ElleVel", rte);
			}
		}

		// Delays the start by 1000 ms before sending total to zipFilesHandler.
		Handler h = new Handler();
		h.postDelayed(new Runnable() {
			@Override
			public void run() {
				Utils.sendMessage(zipFilesHandler, "total", 0);
			}
		}, 1000);
	}

	/**
	 * Appends the success or failure text. A failure also marks a sync as needed. Example:
	 * uploaded false appends errorText and sets the sync flag to true.
	 */
	private void uploadResult(boolean uploaded, int uploadedText, int errorText) {
		resultsText.append(getResources().getString(uploaded ? uploadedText : errorText));
		if (!uploaded) {
			Utils.setSyncNeeded(sharedPreferences, true);
		}
	}

	/**
	 * Uploads the archive to Drive on a background thread, along with the apps and app data sync
	 * uploads. Its max handler reports the result and hands off to Dropbox or OneDrive when they
	 * are enabled.
	 */
	private void uploadBackupToDrive(final String fileName) {
		Utils.log2File("Upload to drive: " + fileName);

		// Built once and reused if this method runs again in the same activity.
		if (driveUtils == null) {
			driveUtils = new DriveUtils(FileResultsView.this);
		}

		// Define the Handler that receives messages from the thread and update
		// the progress
		uploadToDriveHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.getData().containsKey("total")) {
					if (uploadToDriveDialog == null
							|| !uploadToDriveDialog.isShowing()) {
						showDialog(UPLOAD_TO_DRIVE_DIALOG);
					}
				} else if (msg.getData().containsKey("max")) {
					// max is 1 for success and 0 for failure, as sent by the upload thread.
					dismissDialog(UPLOAD_TO_DRIVE_DIALOG);
					uploadResult(msg.getData().getInt("max") == 1, R.string.backupUploadedToDrive, R.string.backupUploadedToDriveError);
					resultsText.append("\n");
					// Continues the chain: Dropbox first, otherwise OneDrive.
					if (uploadToDropbox) {
						uploadBackupToDropbox(fileName);
					} else if (uploadToOneDrive) {
                        uploadBackupToOneDrive(fileName);
                    }
				} else if (msg.getData().containsKey("error")) {
					dismissDialog(UPLOAD_TO_DRIVE_DIALOG);
				}
			}
		};

		// Shows the spinner before the thread starts.
		Utils.sendMessage(uploadToDriveHandler, "total", 0);
		Thread t = new Thread(new Runnable() {
			// Uploads off the UI thread
			public void run() {
                try {
					// The main archive result alone decides success; the two sync uploads that
					// follow do not change it.
					boolean uploaded = driveUtils.saveFileToDrive(fileName);

					driveUtils.uploadSyncApps(FileResultsView.this);

					driveUtils.uploadSyncAppsData(FileResultsView.this);

					Utils.sendMessage(uploadToDriveHandler, "max", uploaded ? 1 : 0);
					// Wi-Fi is restored here only when Drive is the last upload in the chain.
					if (!uploadToDropbox && !uploadToOneDrive && enableWifi) {
						WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
						wifiManager.setWifiEnabled(wifiState);
					}
				} catch (OutOfMemoryError ome) {
					Log.e("ElleVel", ome.getMessage(), ome);
					Utils.log2File("ElleVel", ome);
					Utils.showFatalErrorDialog(FileResultsView.this,
							getResources().getString(R.string.error),
							getResources().getString(R.string.outOfMemoryError));
				}
			}
		});

		t.start();
	}

	/**
	 * Uploads the archive to Dropbox with the same pattern as Drive; on success or failure it
	 * hands off to OneDrive when enabled.
	 */
	private void uploadBackupToDropbox(final String fileName) {
		Utils.log2File("Upload to dropbox: " + fileName);

		if (dropboxUtils == null) {
			dropboxUtils = new DropboxUtils(FileResultsView.this);
		}

		// Define the Handler that receives messages from the thread and update
		// the progress
		uploadToDropboxHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.getData().containsKey("total")) {
					if (uploadToDropboxDialog == null
							|| !uploadToDropboxDialog.isShowing()) {
						showDialog(UPLOAD_TO_DROPBOX_DIALOG);
					}
				} else if (msg.getData().containsKey("max")) {
					dismissDialog(UPLOAD_TO_DROPBOX_DIALOG);
					uploadResult(msg.getData().getInt("max") == 1, R.string.backupUploadedToDropbox, R.string.backupUploadedToDropboxError);
					resultsText.append("\n");
					if (uploadToOneDrive) {
                        uploadBackupToOneDrive(fileName);
                    }
				} else if (msg.getData().containsKey("error")) {
					dismissDialog(UPLOAD_TO_DROPBOX_DIALOG);
				}
			}
		};

		Utils.sendMessage(uploadToDropboxHandler, "total", 0);
		Thread t = new Thread(new Runnable() {
			// Uploads off the UI thread
			public void run() {

				// The sync uploads that follow do not affect the reported result.
				boolean uploaded = dropboxUtils.saveFileToDropbox(fileName);

				dropboxUtils.uploadSyncApps(FileResultsView.this);

				dropboxUtils.uploadSyncAppsData(FileResultsView.this);

				Utils.sendMessage(uploadToDropboxHandler, "max", uploaded ? 1 : 0);
				// Wi-Fi is restored here only when OneDrive does not follow.
				if (!uploadToOneDrive && enableWifi) {
					WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
					wifiManager.setWifiEnabled(wifiState);
				}
			}
		});

		t.start();
	}

	/**
	 * Uploads to OneDrive only when the auth callback from runBackup has already built
	 * onedriveUtils; otherwise no dialog or thread is started. It is the end of the chain.
	 */
	private void uploadBackupToOneDrive(final String fileName) {
		Utils.log2File("Upload to onedrive: " + fileName);

		if (onedriveUtils != null) {
			// Define the Handler that receives messages from the thread and update
			// the progress
			uploadToOneDriveHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					if (msg.getData().containsKey("total")) {
						if (uploadToOneDriveDialog == null
								|| !uploadToOneDriveDialog.isShowing()) {
							showDialog(UPLOAD_TO_ONEDRIVE_DIALOG);
						}
					} else if (msg.getData().containsKey("max")) {
						dismissDialog(UPLOAD_TO_ONEDRIVE_DIALOG);
						uploadResult(msg.getData().getInt("max") == 1, R.string.backupUploadedToOneDrive, R.string.backupUploadedToOneDriveError);
						resultsText.append("\n");
					} else if (msg.getData().containsKey("error")) {
						dismissDialog(UPLOAD_TO_ONEDRIVE_DIALOG);
					}
				}
			};

			Utils.sendMessage(uploadToOneDriveHandler, "total", 0);
			Thread t = new Thread(new Runnable() {
				// Uploads off the UI thread
				public void run() {
					try {
						// The second argument is passed as true to saveFileToOneDrive.
						boolean uploaded = onedriveUtils.saveFileToOneDrive(fileName, true);

						onedriveUtils.uploadSyncApps(FileResultsView.this);

						onedriveUtils.uploadSyncAppsData(FileResultsView.this);

						Utils.sendMessage(uploadToOneDriveHandler, "max", uploaded ? 1 : 0);
						// As the last possible upload, it restores the saved Wi-Fi state whenever
						// Wi-Fi was forced on.
						if (enableWifi) {
							WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
							wifiManager.setWifiEnabled(wifiState);
						}
					} catch (OutOfMemoryError ome) {
						Log.e("ElleVel", ome.getMessage(), ome);
						Utils.log2File("ElleVel", ome);
						Utils.showFatalErrorDialog(FileResultsView.this,
								getResources().getString(R.string.error),
								getResources().getString(R.string.outOfMemoryError));
					}
				}
			});

			t.start();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Releases a wake lock still held when the activity goes away, for example during a run; a
		// RuntimeException from release is logged.
		try {
			if (wakeLock != null && wakeLock.isHeld()) {
				wakeLock.release();
			}
		} catch (RuntimeException rte) {
			Log.e("ElleVel", rte.getMessage(), rte);
			Utils.log2File("ElleVel", rte);
		}
	}

	/**
	 * The Activity calls this on the first showDialog of each id. Each case stores the new dialog
	 * in its field so the handlers can reach it. An unknown id returns null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result = null;

		switch (id) {
			case BACKUP_CONTACTS_DIALOG:
				// Backup dialogs use a horizontal bar so setMax and setProgress from the max and
				// total messages are visible.
				backupContactsDialog = new ProgressDialog(this);
				backupContactsDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				backupContactsDialog.setMessage(getString(R.string.readingContacts));
				// Not cancelable, so the back key cannot close the dialog while a job is still
				// sending messages.
				backupContactsDialog.setCancelable(false);
				result = backupContactsDialog;
				break;
			case RESTORE_CONTACTS_DIALOG:
				// Restore dialogs are indeterminate spinners; restore progress is shown as text in
				// resultsText instead.
				restoreContactsDialog = new ProgressDialog(this);
				restoreContactsDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				restoreContactsDialog.setMessage(getString(R.string.writingContacts));
				restoreContactsDialog.setIndeterminate(true);
				restoreContactsDialog.setCancelable(false);
				result = restoreContactsDialog;
				break;
			case BACKUP_CALLS_DIALOG:
				backupCallsDialog = new ProgressDialog(this);
				backupCallsDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				backupCallsDialog.setMessage(getString(R.string.readingCalls));
				backupCallsDialog.setCancelable(false);
				result = backupCallsDialog;
				break;
			case RESTORE_CALLS_DIALOG:
				restoreCallsDialog = new ProgressDialog(this);
				restoreCallsDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				restoreCallsDialog.setMessage(getString(R.string.writingCalls));
				restoreCallsDialog.setIndeterminate(true);
				restoreCallsDialog.setCancelable(false);
				result = restoreCallsDialog;
				break;
			case BACKUP_SMS_DIALOG:
				backupSmsDialog = new ProgressDialog(this);
				backupSmsDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				backupSmsDialog.setMessage(getString(R.string.readingSms));
				backupSmsDialog.setCancelable(false);
				result = backupSmsDialog;
				break;
			case RESTORE_SMS_DIALOG:
				restoreSmsDialog = new ProgressDialog(this);
				restoreSmsDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				restoreSmsDialog.setMessage(getString(R.string.writingSms));
				restoreSmsDialog.setIndeterminate(true);
				restoreSmsDialog.setCancelable(false);
				result = restoreSmsDialog;
				break;
			case BACKUP_MMS_DIALOG:
				backupMmsDialog = new ProgressDialog(this);
				backupMmsDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				backupMmsDialog.setMessage(getString(R.string.readingMms));
				backupMmsDialog.setCancelable(false);
				result = backupMmsDialog;
				break;
			case RESTORE_MMS_DIALOG:
				restoreMmsDialog = new ProgressDialog(this);
				restoreMmsDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				restoreMmsDialog.setMessage(getString(R.string.writingMms));
				restoreMmsDialog.setIndeterminate(true);
				restoreMmsDialog.setCancelable(false);
				result = restoreMmsDialog;
				break;
			case BACKUP_CALENDARS_EVENTS_DIALOG:
				backupCalendarsEventsDialog = new ProgressDialog(this);
				backupCalendarsEventsDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				backupCalendarsEventsDialog.setMessage(getString(R.string.readingCalendar));
				backupCalendarsEventsDialog.setCancelable(false);
				result = backupCalendarsEventsDialog;
				break;
			case RESTORE_CALENDARS_EVENTS_DIALOG:
				restoreCalendarsEventsDialog = new ProgressDialog(this);
				restoreCalendarsEventsDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				restoreCalendarsEventsDialog.setMessage(getString(R.string.writingCalendar));
				restoreCalendarsEventsDialog.setIndeterminate(true);
				restoreCalendarsEventsDialog.setCancelable(false);
				result = restoreCalendarsEventsDialog;
				break;
			case BACKUP_CONTACT_GROUPS_DIALOG:
				backupContactGroupsDialog = new ProgressDialog(this);
				backupContactGroupsDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				backupContactGroupsDialog.setMessage(getString(R.string.readingContactGroups));
				backupContactGroupsDialog.setCancelable(false);
				result = backupContactGroupsDialog;
				break;
			case RESTORE_CONTACT_GROUPS_DIALOG:
				restoreContactGroupsDialog = new ProgressDialog(this);
				restoreContactGroupsDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				restoreContactGroupsDialog.setMessage(getString(R.string.writingContactGroups));
				restoreContactGroupsDialog.setIndeterminate(true);
				restoreContactGroupsDialog.setCancelable(false);
				result = restoreContactGroupsDialog;
				break;
			// The zip spinner is shown by the total message in zipFilesHandler and closed by max
			// or error.
			case ZIP_FILES_DIALOG:
				zipFilesDialog = new ProgressDialog(this);
				zipFilesDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				zipFilesDialog.setMessage(getString(R.string.creatingArchive));
				zipFilesDialog.setIndeterminate(true);
				zipFilesDialog.setCancelable(false);
				result = zipFilesDialog;
				break;
			// The upload spinners are shown by each upload method before its thread starts.
			case UPLOAD_TO_DRIVE_DIALOG:
				uploadToDriveDialog = new ProgressDialog(this);
				uploadToDriveDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				uploadToDriveDialog.setMessage(getString(R.string.uploadingBackupFilesToDrive));
				uploadToDriveDialog.setIndeterminate(true);
				uploadToDriveDialog.setCancelable(false);
				result = uploadToDriveDialog;
				break;
			case UPLOAD_TO_DROPBOX_DIALOG:
				uploadToDropboxDialog = new ProgressDialog(this);
				uploadToDropboxDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				uploadToDropboxDialog.setMessage(getString(R.string.uploadingBackupFilesToDropbox));
				uploadToDropboxDialog.setIndeterminate(true);
				uploadToDropboxDialog.setCancelable(false);
				result = uploadToDropboxDialog;
				break;
			case BACKUP_BOOKMARKS_DIALOG:
				backupBookmarksDialog = new ProgressDialog(this);
				backupBookmarksDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				backupBookmarksDialog.setMessage(getString(R.string.readingBookmarks));
				backupBookmarksDialog.setCancelable(false);
				result = backupBookmarksDialog;
				break;
			case RESTORE_BOOKMARKS_DIALOG:
				restoreBookmarksDialog = new ProgressDialog(this);
				restoreBookmarksDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				restoreBookmarksDialog.setMessage(getString(R.string.writingBookmarks));
				restoreBookmarksDialog.setIndeterminate(true);
				restoreBookmarksDialog.setCancelable(false);
				result = restoreBookmarksDialog;
				break;
			case BACKUP_SETTINGS_DIALOG:
				backupSettingsDialog = new ProgressDialog(this);
				backupSettingsDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				backupSettingsDialog.setMessage(getString(R.string.readingSettings));
				backupSettingsDialog.setCancelable(false);
				result = backupSettingsDialog;
				break;
			case RESTORE_SETTINGS_DIALOG:
				restoreSettingsDialog = new ProgressDialog(this);
				restoreSettingsDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				restoreSettingsDialog.setMessage(getString(R.string.writingSettings));
				restoreSettingsDialog.setIndeterminate(true);
				restoreSettingsDialog.setCancelable(false);
				result = restoreSettingsDialog;
				break;
			case BACKUP_APNS_DIALOG:
				backupApnsDialog = new ProgressDialog(this);
				backupApnsDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				backupApnsDialog.setMessage(getString(R.string.readingApns));
				backupApnsDialog.setCancelable(false);
				result = backupApnsDialog;
				break;
			case RESTORE_APNS_DIALOG:
				restoreApnsDialog = new ProgressDialog(this);
				restoreApnsDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				restoreApnsDialog.setMessage(getString(R.string.writingApns));
				restoreApnsDialog.setIndeterminate(true);
				restoreApnsDialog.setCancelable(false);
				result = restoreApnsDialog;
				break;
			case BACKUP_USER_DICTIONARY_DIALOG:
				backupUserDictionaryDialog = new ProgressDialog(this);
				backupUserDictionaryDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				backupUserDictionaryDialog.setMessage(getString(R.string.readingWords));
				backupUserDictionaryDialog.setCancelable(false);
				result = backupUserDictionaryDialog;
				break;
			case RESTORE_USER_DICTIONARY_DIALOG:
				restoreUserDictionaryDialog = new ProgressDialog(this);
				restoreUserDictionaryDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				restoreUserDictionaryDialog.setMessage(getString(R.string.writingWords));
				restoreUserDictionaryDialog.setIndeterminate(true);
				restoreUserDictionaryDialog.setCancelable(false);
				result = restoreUserDictionaryDialog;
				break;
			case BACKUP_CALENDARS_DIALOG:
				backupCalendarsDialog = new ProgressDialog(this);
				backupCalendarsDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				backupCalendarsDialog.setMessage(getString(R.string.readingCalendars));
				backupCalendarsDialog.setCancelable(false);
				result = backupCalendarsDialog;
				break;
			case RESTORE_CALENDARS_DIALOG:
				restoreCalendarsDialog = new ProgressDialog(this);
				restoreCalendarsDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				restoreCalendarsDialog.setMessage(getString(R.string.writingCalendars));
				restoreCalendarsDialog.setIndeterminate(true);
				restoreCalendarsDialog.setCancelable(false);
				result = restoreCalendarsDialog;
				break;
			// The preferred-APN dialogs reuse the APN messages, so both APN steps look the same to
			// the user.
			case BACKUP_APNS_PREFFERED_DIALOG:
				backupApnsPrefferedDialog = new ProgressDialog(this);
				backupApnsPrefferedDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				backupApnsPrefferedDialog.setMessage(getString(R.string.readingApns));
				backupApnsPrefferedDialog.setCancelable(false);
				result = backupApnsPrefferedDialog;
				break;
			case RESTORE_APNS_PREFFERED_DIALOG:
				restoreApnsPrefferedDialog = new ProgressDialog(this);
				restoreApnsPrefferedDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				restoreApnsPrefferedDialog.setMessage(getString(R.string.writingApns));
				restoreApnsPrefferedDialog.setIndeterminate(true);
				restoreApnsPrefferedDialog.setCancelable(false);
				result = restoreApnsPrefferedDialog;
				break;
			case BACKUP_WIFI_DIALOG:
				backupWifiDialog = new ProgressDialog(this);
				backupWifiDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				backupWifiDialog.setMessage(getString(R.string.readingWifi));
				backupWifiDialog.setCancelable(false);
				result = backupWifiDialog;
				break;
			case RESTORE_WIFI_DIALOG:
				restoreWifiDialog = new ProgressDialog(this);
				restoreWifiDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				restoreWifiDialog.setMessage(getString(R.string.writingWifi));
				restoreWifiDialog.setIndeterminate(true);
				restoreWifiDialog.setCancelable(false);
				result = restoreWifiDialog;
				break;
			case BACKUP_SECURE_SETTINGS_DIALOG:
				backupSecureSettingsDialog = new ProgressDialog(this);
				backupSecureSettingsDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				backupSecureSettingsDialog
						.setMessage(getString(R.string.readingSecureSettings));
				backupSecureSettingsDialog.setCancelable(false);
				result = backupSecureSettingsDialog;
				break;
			case RESTORE_SECURE_SETTINGS_DIALOG:
				restoreSecureSettingsDialog = new ProgressDialog(this);
				restoreSecureSettingsDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				restoreSecureSettingsDialog
						.setMessage(getString(R.string.writingSecureSettings));
				restoreSecureSettingsDialog.setIndeterminate(true);
				restoreSecureSettingsDialog.setCancelable(false);
				result = restoreSecureSettingsDialog;
				break;
			case BACKUP_APPS_DIALOG:
				backupAppsDialog = new ProgressDialog(this);
				backupAppsDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				backupAppsDialog.setMessage(getString(R.string.readingApps));
				backupAppsDialog.setCancelable(false);
				result = backupAppsDialog;
				break;
			case RESTORE_APPS_DIALOG:
				restoreAppsDialog = new ProgressDialog(this);
				restoreAppsDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				restoreAppsDialog.setMessage(getString(R.string.writingApps));
				restoreAppsDialog.setIndeterminate(true);
				restoreAppsDialog.setCancelable(false);
				result = restoreAppsDialog;
				break;
			case BACKUP_APPS_DATA_DIALOG:
				backupAppsDataDialog = new ProgressDialog(this);
				backupAppsDataDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				backupAppsDataDialog.setMessage(getString(R.string.readingAppsData));
				backupAppsDataDialog.setCancelable(false);
				result = backupAppsDataDialog;
				break;
			case RESTORE_APPS_DATA_DIALOG:
				restoreAppsDataDialog = new ProgressDialog(this);
				restoreAppsDataDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				restoreAppsDataDialog.setMessage(getString(R.string.writingAppsData));
				restoreAppsDataDialog.setIndeterminate(true);
				restoreAppsDataDialog.setCancelable(false);
				result = restoreAppsDataDialog;
				break;
			// The apps list dialog reuses the reading-apps message of the apps backup.
			case BACKUP_APPS_LIST_DIALOG:
				backupAppsListDialog = new ProgressDialog(this);
				backupAppsListDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				backupAppsListDialog.setMessage(getString(R.string.readingApps));
				backupAppsListDialog.setCancelable(false);
				result = backupAppsListDialog;
				break;
			case UPLOAD_TO_ONEDRIVE_DIALOG:
				uploadToOneDriveDialog = new ProgressDialog(this);
				uploadToOneDriveDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				uploadToOneDriveDialog.setMessage(getString(R.string.uploadingBackupFilesToOneDrive));
				uploadToOneDriveDialog.setIndeterminate(true);
				uploadToOneDriveDialog.setCancelable(false);
				result = uploadToOneDriveDialog;
				break;
			// Unknown ids fall through and return null.
			default:
				break;
		}
		return result;
	}

	/**
	 * The Activity calls this before every showing of a managed dialog, including repeated
	 * showDialog calls on an open one. Each case resets progress to 0, which is why a second
	 * showDialog after setMax clears the bar.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		
		switch (id) {
		case BACKUP_CONTACTS_DIALOG:
			backupContactsDialog.setProgress(0);
			break;
		case RESTORE_CONTACTS_DIALOG:
			restoreContactsDialog.setProgress(0);
			break;
		case BACKUP_CALLS_DIALOG:
			backupCallsDialog.setProgress(0);
			break;
		case RESTORE_CALLS_DIALOG:
			restoreCallsDialog.setProgress(0);
			break;
		case BACKUP_SMS_DIALOG:
			backupSmsDialog.setProgress(0);
			break;
		case RESTORE_SMS_DIALOG:
			restoreSmsDialog.setProgress(0);
			break;
		case BACKUP_MMS_DIALOG:
			backupMmsDialog.setProgress(0);
			break;
		case RESTORE_MMS_DIALOG:
			restoreMmsDialog.setProgress(0);
			break;
		case BACKUP_CALENDARS_EVENTS_DIALOG:
			backupCalendarsEventsDialog.setProgress(0);
			break;
		case RESTORE_CALENDARS_EVENTS_DIALOG:
			restoreCalendarsEventsDialog.setProgress(0);
			break;
		case BACKUP_CONTACT_GROUPS_DIALOG:
			backupContactGroupsDialog.setProgress(0);
			break;
		case RESTORE_CONTACT_GROUPS_DIALOG:
			restoreContactGroupsDialog.setProgress(0);
			break;
		// The spinners are indeterminate, so resetting their progress does not change what is
		// drawn.
		case ZIP_FILES_DIALOG:
			zipFilesDialog.setProgress(0);
			break;
		case UPLOAD_TO_DRIVE_DIALOG:
			uploadToDriveDialog.setProgress(0);
			break;
		case UPLOAD_TO_DROPBOX_DIALOG:
			uploadToDropboxDialog.setProgress(0);
			break;
		case BACKUP_BOOKMARKS_DIALOG:
			backupBookmarksDialog.setProgress(0);
			break;
		case RESTORE_BOOKMARKS_DIALOG:
			restoreBookmarksDialog.setProgress(0);
			break;
		case BACKUP_SETTINGS_DIALOG:
			backupSettingsDialog.setProgress(0);
			break;
		case RESTORE_SETTINGS_DIALOG:
			restoreSettingsDialog.setProgress(0);
			break;
		case BACKUP_APNS_DIALOG:
			backupApnsDialog.setProgress(0);
			break;
		case RESTORE_APNS_DIALOG:
			restoreApnsDialog.setProgress(0);
			break;
		case BACKUP_USER_DICTIONARY_DIALOG:
			backupUserDictionaryDialog.setProgress(0);
			break;
		case RESTORE_USER_DICTIONARY_DIALOG:
			restoreUserDictionaryDialog.setProgress(0);
			break;
		case BACKUP_CALENDARS_DIALOG:
			backupCalendarsDialog.setProgress(0);
			break;
		case RESTORE_CALENDARS_DIALOG:
			restoreCalendarsDialog.setProgress(0);
			break;
		case BACKUP_APNS_PREFFERED_DIALOG:
			backupApnsPrefferedDialog.setProgress(0);
			break;
		case RESTORE_APNS_PREFFERED_DIALOG:
			restoreApnsPrefferedDialog.setProgress(0);
			break;
		case BACKUP_WIFI_DIALOG:
			backupWifiDialog.setProgress(0);
			break;
		case RESTORE_WIFI_DIALOG:
			restoreWifiDialog.setProgress(0);
			break;
		case BACKUP_SECURE_SETTINGS_DIALOG:
			backupSecureSettingsDialog.setProgress(0);
			break;
		case RESTORE_SECURE_SETTINGS_DIALOG:
			restoreSecureSettingsDialog.setProgress(0);
			break;
		case BACKUP_APPS_DIALOG:
			backupAppsDialog.setProgress(0);
			break;
		case RESTORE_APPS_DIALOG:
			restoreAppsDialog.setProgress(0);
			break;
		case BACKUP_APPS_DATA_DIALOG:
			backupAppsDataDialog.setProgress(0);
			break;
		case RESTORE_APPS_DATA_DIALOG:
			restoreAppsDataDialog.setProgress(0);
			break;
		case BACKUP_APPS_LIST_DIALOG:
			backupAppsListDialog.setProgress(0);
			break;
		// UPLOAD_TO_ONEDRIVE_DIALOG has no case and lands here, so its dialog is shown as it is.
		default:
			break;
		}
	}
}
