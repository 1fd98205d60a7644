/*
 * Holds the mutable state that the app's screens and transfer code share through one object:
 * whether a run is a backup, record-format version numbers, collected error text, per-category
 * count limits, a root shell process and its streams, chosen app lists, cloud client handles and
 * their file listings, a stop flag, a wake lock, FTP flags and permission flags. Apart from the
 * constructor, clearVersion and appendErrors, every method only reads or writes one field. Nothing
 * is checked or copied on the way in, so callers decide what values make sense. The class has no
 * locking, so callers on different threads must order their own reads and writes.
 */
package com.ellevel.gui;

import android.app.Activity;
import android.os.PowerManager;

import com.ellevel.cloud.dropbox.DropboxUtils;
import com.ellevel.cloud.onedrive.OneDriveUtils;
import com.dropbox.client2.DropboxAPI;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class MyContext {
	
	/**
	 * Begins true, because the constructor calls setBackup(true), and changes only through
	 * setBackup.
	 */
	private boolean backup;
	
	/**
	 * All four version counters begin at zero: mmsBackupVersion has no initializer but takes the
	 * int default of 0. clearVersion puts all four back to that same zero state.
	 */
	private int eventBackupVersion = 0;
	private int smsBackupVersion = 0;
	private int mmsBackupVersion;

	private int contactsBackupVersion = 0;
	
	private boolean selectedAppsChanged;
	
	private boolean selectedAppsDataChanged;

	/**
	 * Null until setErrors or appendErrors stores text. Callers that read it must allow for null
	 * as well as an empty string.
	 */
	private String errors;
	private boolean storageError;
	
	/**
	 * These limits are plain ints that start at 0. The setters take any value, negative ones
	 * included, without a range check.
	 */
	private int contactsMax;
	private int contactsGroupMax;
	private int callsMax;
	private int smsMax;
	private int mmsMax;
	private int bookmarksMax;
	private int settingsMax;
	private int secureSettingsMax;
	private int wordsMax;
	private int apnsMax;
	private int apnsPrefferedMax;
	private int calendarsMax;
	private int eventsMax;
	private int wifiMax;
	private int appsMax;
	
	private boolean rooted;
	/**
	 * The root process and its three streams are held in separate fields and set one at a time.
	 * Nothing here ties a stream to the process it came from, and nothing here closes them, so
	 * whoever sets them owns their lifetime.
	 */
	private Process rootProcess;
	private DataOutputStream rootOutputStream;
	private DataInputStream rootInputStream;
	private DataInputStream rootErrorStream;

	/**
	 * The arrays are kept by reference: getSelectedApps returns the same array that was passed in.
	 * Edits a caller makes to it are seen by every other holder of this context.
	 */
	private String[] selectedApps;
	private String[] selectedAppsPackages;
	
	private String[] selectedAppsData;
	/**
	 * Declared as ArrayList rather than List, so setSelectedAppsLabels accepts only that class or
	 * a subclass.
	 */
	private ArrayList<AppLabelItem> selectedAppsLabels;
	private String[] selectedAppsDataPackages;
	
	private boolean appsData;
	
	private DropboxUtils dropboxUtils;
	/**
	 * Each cloud service has a client handle and a last fetched listing, set separately. A listing
	 * may be null until some caller stores one.
	 */
	private List<DropboxAPI.Entry> dropboxFiles;
	
	private List<com.google.api.services.drive.model.File> driveFiles;
	private com.google.api.services.drive.Drive driveService;
	
	private String defaultSmsApp;
	
	private boolean noAdsSubsription;
	
	private List<JSONObject> onedriveFiles;
	private OneDriveUtils onedriveUtils;

	/**
	 * These two are typed as a wildcard list and a plain Object, so readers must cast them to
	 * whatever type the setter was given.
	 */
	private List<?> yandexFiles;
	private Object yandexUtils;

	/**
	 * Starts false. No method here resets it, so after a cancel it stays true until a caller calls
	 * setStop(false).
	 */
	private boolean stop;
	private String backupSummary;
	private PowerManager.WakeLock autoBackupWakeLock;
	private boolean ftpFileTransferFinished;
	private boolean ftpOverwrite;
	private boolean telephony;
	private boolean contentProviderOn;

	private boolean permReadContacts;
	private boolean permWriteContacts;
	private boolean permReadCallog;
	private boolean permWriteCallog;
	private boolean permReadCalendar;
	private boolean permWriteCalendar;
	private boolean permReadSms;
	private boolean permReadFile;
	private boolean permWriteFile;
	private boolean permReadPhoneState;
	
	/**
	 * The only default set on construction is backup = true. Every other field keeps its Java
	 * default: 0, false or null.
	 */
	public MyContext(){
		this.setBackup(true);
	}
	
	public int getEventBackupVersion() {
		return eventBackupVersion;
	}
	public void setEventBackupVersion(int eventBackupVersion) {
		this.eventBackupVersion = eventBackupVersion;
	}
	public int getSmsBackupVersion() {
		return smsBackupVersion;
	}
	public void setSmsBackupVersion(int smsBackupVersion) {
		this.smsBackupVersion = smsBackupVersion;
	}
	public int getMmsBackupVersion() {
		return mmsBackupVersion;
	}
	public void setMmsBackupVersion(int mmsBackupVersion) {
		this.mmsBackupVersion = mmsBackupVersion;
	}
	public int getContactsBackupVersion() {
		return contactsBackupVersion;
	}
	public void setContactsBackupVersion(int contactsBackupVersion) {
		this.contactsBackupVersion = contactsBackupVersion;
	}
	/**
	 * Resets only the four version counters. Errors, limits, selections and flags keep their
	 * values.
	 */
	public void clearVersion(){
		eventBackupVersion = 0;
		smsBackupVersion = 0;
		mmsBackupVersion = 0;
		contactsBackupVersion = 0;
	}
	
	public String getErrors() {
		return errors;
	}
	public void setErrors(String errors) {
		this.errors = errors;
	}
	/**
	 * Concatenates with no separator. Example: errors null, appendErrors("a") gives "a", then
	 * appendErrors("b") gives "ab". A null or empty current value is skipped, so it never leaves a
	 * leading "null". A null argument, however, is appended by StringBuilder as the text "null".
	 */
	public void appendErrors(String errors) {
		StringBuilder builder = new StringBuilder();
		if(StringUtils.isNotEmpty(this.errors)){
			builder.append(this.errors);
		}
		builder.append(errors);
		this.errors = builder.toString();
	}
	
	public boolean isStorageError() {
		return storageError;
	}

	public void setStorageError(boolean storageError) {
		this.storageError = storageError;
	}

	public int getContactsMax() {
		return contactsMax;
	}

	public void setContactsMax(int contactsMax) {
		this.contactsMax = contactsMax;
	}

	public int getContactsGroupMax() {
		return contactsGroupMax;
	}

	public void setContactsGroupMax(int contactsGroupMax) {
		this.contactsGroupMax = contactsGroupMax;
	}

	public int getCallsMax() {
		return callsMax;
	}

	public void setCallsMax(int callsMax) {
		this.callsMax = callsMax;
	}

	public int getSmsMax() {
		return smsMax;
	}

	public void setSmsMax(int smsMax) {
		this.smsMax = smsMax;
	}

	public int getMmsMax() {
		return mmsMax;
	}

	public void setMmsMax(int mmsMax) {
		this.mmsMax = mmsMax;
	}

	public int getBookmarksMax() {
		return bookmarksMax;
	}

	public void setBookmarksMax(int bookmarksMax) {
		this.bookmarksMax = bookmarksMax;
	}

	public int getSettingsMax() {
		return settingsMax;
	}

	public void setSettingsMax(int settingsMax) {
		this.settingsMax = settingsMax;
	}

	public int getWordsMax() {
		return wordsMax;
	}

	public void setWordsMax(int wordsMax) {
		this.wordsMax = wordsMax;
	}

	public int getApnsMax() {
		return apnsMax;
	}

	public void setApnsMax(int apnsMax) {
		this.apnsMax = apnsMax;
	}

	public int getApnsPrefferedMax() {
		return apnsPrefferedMax;
	}

	public void setApnsPrefferedMax(int apnsPrefferedMax) {
		this.apnsPrefferedMax = apnsPrefferedMax;
	}

	public int getCalendarsMax() {
		return calendarsMax;
	}

	public void setCalendarsMax(int calendarsMax) {
		this.calendarsMax = calendarsMax;
	}

	public int getEventsMax() {
		return eventsMax;
	}

	public void setEventsMax(int eventsMax) {
		this.eventsMax = eventsMax;
	}

	public int getWifiMax() {
		return wifiMax;
	}

	public void setWifiMax(int wifiMax) {
		this.wifiMax = wifiMax;
	}

	/**
	 * Returns whatever setRootProcess stored, or null if it was never set. A non-null value does
	 * not show that the process is still running.
	 */
	public Process getRootProcess() {
		return rootProcess;
	}

	public void setRootProcess(Process rootProcess) {
		this.rootProcess = rootProcess;
	}

	public DataOutputStream getRootOutputStream() {
		return rootOutputStream;
	}

	public void setRootOutputStream(DataOutputStream rootOutputStream) {
		this.rootOutputStream = rootOutputStream;
	}

	/**
	 * Returns the stream stored by setRootInputStream. The getter's name differs from the
	 * setter's, so search for both when renaming.
	 */
	public DataInputStream getRootIntputStream() {
		return rootInputStream;
	}

	public void setRootInputStream(DataInputStream rootInputStream) {
		this.rootInputStream = rootInputStream;
	}

	public DataInputStream getRootErrorStream() {
		return rootErrorStream;
	}

	public void setRootErrorStream(DataInputStream rootErrorStream) {
		this.rootErrorStream = rootErrorStream;
	}

	public int getSecureSettingsMax() {
		return secureSettingsMax;
	}

	public void setSecureSettingsMax(int secureSettingsMax) {
		this.secureSettingsMax = secureSettingsMax;
	}

	public String[] getSelectedApps() {
		return selectedApps;
	}

	public void setSelectedApps(String[] selectedApps) {
		this.selectedApps = selectedApps;
	}

	public String[] getSelectedAppsPackages() {
		return selectedAppsPackages;
	}

	public void setSelectedAppsPackages(String[] selectedAppsPackages) {
		this.selectedAppsPackages = selectedAppsPackages;
	}

	public int getAppsMax() {
		return appsMax;
	}

	public void setAppsMax(int appsMax) {
		this.appsMax = appsMax;
	}

	/**
	 * True right after construction. It changes only through setBackup.
	 */
	public boolean isBackup() {
		return backup;
	}

	public void setBackup(boolean backup) {
		this.backup = backup;
	}

	/**
	 * Only a flag: storing new arrays through setSelectedApps or setSelectedAppsPackages does not
	 * set it. Callers must set it themselves.
	 */
	public boolean isSelectedAppsChanged() {
		return selectedAppsChanged;
	}

	public void setSelectedAppsChanged(boolean selectedAppsChanged) {
		this.selectedAppsChanged = selectedAppsChanged;
	}

	public List<com.google.api.services.drive.model.File> getDriveFiles() {
		return driveFiles;
	}

	public void setDriveFiles(List<com.google.api.services.drive.model.File> driveFiles) {
		this.driveFiles = driveFiles;
	}

	public com.google.api.services.drive.Drive getDriveService() {
		return driveService;
	}

	public void setDriveService(com.google.api.services.drive.Drive driveService) {
		this.driveService = driveService;
	}

	public List<DropboxAPI.Entry> getDropboxFiles() {
		return dropboxFiles;
	}

	public void setDropboxFiles(List<DropboxAPI.Entry> dropboxFiles) {
		this.dropboxFiles = dropboxFiles;
	}

	public DropboxUtils getDropboxUtils() {
		return dropboxUtils;
	}

	public void setDropboxUtils(DropboxUtils dropboxUtils) {
		this.dropboxUtils = dropboxUtils;
	}

	public String getDefaultSmsApp() {
		return defaultSmsApp;
	}

	public void setDefaultSmsApp(String defaultSmsApp) {
		this.defaultSmsApp = defaultSmsApp;
	}

	public boolean isNoAdsSubsription() {
		return noAdsSubsription;
	}

	public void setNoAdsSubsription(boolean noAdsSubsription) {
		this.noAdsSubsription = noAdsSubsription;
	}

	public List<JSONObject> getOnedriveFiles() {
		return onedriveFiles;
	}

	public void setOnedriveFiles(List<JSONObject> onedriveFiles) {
		this.onedriveFiles = onedriveFiles;
	}

	public OneDriveUtils getOnedriveUtils() {
		return onedriveUtils;
	}

	public void setOnedriveUtils(OneDriveUtils onedriveUtils) {
		this.onedriveUtils = onedriveUtils;
	}

	public boolean isAppsData() {
		return appsData;
	}

	public void setAppsData(boolean appsData) {
		this.appsData = appsData;
	}

	/**
	 * Like selectedAppsChanged, it is not updated by setSelectedAppsData or
	 * setSelectedAppsDataPackages. It changes only when set directly.
	 */
	public boolean isSelectedAppsDataChanged() {
		return selectedAppsDataChanged;
	}

	public void setSelectedAppsDataChanged(boolean selectedAppsDataChanged) {
		this.selectedAppsDataChanged = selectedAppsDataChanged;
	}

	public String[] getSelectedAppsData() {
		return selectedAppsData;
	}

	public void setSelectedAppsData(String[] selectedAppsData) {
		this.selectedAppsData = selectedAppsData;
	}

	public String[] getSelectedAppsDataPackages() {
		return selectedAppsDataPackages;
	}

	public void setSelectedAppsDataPackages(String[] selectedAppsDataPackages) {
		this.selectedAppsDataPackages = selectedAppsDataPackages;
	}

	/**
	 * False until setRooted is called. It is stored apart from rootProcess, so a caller can set
	 * one without the other.
	 */
	public boolean isRooted() {
		return rooted;
	}

	public void setRooted(boolean rooted) {
		this.rooted = rooted;
	}

	public ArrayList<AppLabelItem> getSelectedAppsLabels() {
		return selectedAppsLabels;
	}

	public void setSelectedAppsLabels(ArrayList<AppLabelItem> selectedAppsLabels) {
		this.selectedAppsLabels = selectedAppsLabels;
	}

	public List<?> getYandexFiles() {
		return yandexFiles;
	}

	public void setYandexFiles(List<?> yandexFiles) {
		this.yandexFiles = yandexFiles;
	}

	public Object getYandexUtils() {
		return yandexUtils;
	}

	public void setYandexUtils(Object yandexUtils) {
		this.yandexUtils = yandexUtils;
	}

	/**
	 * Set by a Cancel button; the running transfer reads it and stops.
	 */
	public boolean isStop() {
		return stop;
	}

	public void setStop(boolean stop) {
		this.stop = stop;
	}

	public String getBackupSummary() {
		return backupSummary;
	}

	public void setBackupSummary(String backupSummary) {
		this.backupSummary = backupSummary;
	}

	/**
	 * Holds the lock object only: acquiring and releasing it is left to the code that stores or
	 * fetches it. The value stays null until set.
	 */
	public PowerManager.WakeLock getAutoBackupWakeLock() {
		return autoBackupWakeLock;
	}

	public void setAutoBackupWakeLock(PowerManager.WakeLock autoBackupWakeLock) {
		this.autoBackupWakeLock = autoBackupWakeLock;
	}

	/**
	 * Starts false and is not reset here, so a caller that reuses this context must set it false
	 * before starting another transfer.
	 */
	public boolean isFtpFileTransferFinished() {
		return ftpFileTransferFinished;
	}

	public void setFtpFileTransferFinished(boolean ftpFileTransferFinished) {
		this.ftpFileTransferFinished = ftpFileTransferFinished;
	}

	/**
	 * Starts false until setFtpOverwrite is called.
	 */
	public boolean isFtpOverwrite() {
		return ftpOverwrite;
	}

	public void setFtpOverwrite(boolean ftpOverwrite) {
		this.ftpOverwrite = ftpOverwrite;
	}

	public void setTelephony(boolean telephony) {
		this.telephony = telephony;
	}

	public void setContentProviderOn(boolean contentProviderOn) {
		this.contentProviderOn = contentProviderOn;
	}

	/**
	 * This build shows no ads (see stubs/com/google/android/gms/ads), so there is nothing to load.
	 */
	public void loadInterstitial(Activity activity) {
	}

	/**
	 * The permission flags all start false and change only through their setters. They record what
	 * a caller stored; this class does not query the system.
	 */
	public boolean isPermReadContacts() {
		return permReadContacts;
	}

	public void setPermReadContacts(boolean permReadContacts) {
		this.permReadContacts = permReadContacts;
	}

	public boolean isPermWriteContacts() {
		return permWriteContacts;
	}

	public void setPermWriteContacts(boolean permWriteContacts) {
		this.permWriteContacts = permWriteContacts;
	}

	public boolean isPermReadCallog() {
		return permReadCallog;
	}

	public void setPermReadCallog(boolean permReadCallog) {
		this.permReadCallog = permReadCallog;
	}

	public boolean isPermWriteCallog() {
		return permWriteCallog;
	}

	public void setPermWriteCallog(boolean permWriteCallog) {
		this.permWriteCallog = permWriteCallog;
	}

	public boolean isPermReadCalendar() {
		return permReadCalendar;
	}

	public void setPermReadCalendar(boolean permReadCalendar) {
		this.permReadCalendar = permReadCalendar;
	}

	public boolean isPermWriteCalendar() {
		return permWriteCalendar;
	}

	public void setPermWriteCalendar(boolean permWriteCalendar) {
		this.permWriteCalendar = permWriteCalendar;
	}

	public boolean isPermReadSms() {
		return permReadSms;
	}

	public void setPermReadSms(boolean permReadSms) {
		this.permReadSms = permReadSms;
	}

	public boolean isPermReadFile() {
		return permReadFile;
	}

	public void setPermReadFile(boolean permReadFile) {
		this.permReadFile = permReadFile;
	}

	public boolean isPermWriteFile() {
		return permWriteFile;
	}

	public void setPermWriteFile(boolean permWriteFile) {
		this.permWriteFile = permWriteFile;
	}

	public void setPermReadPhoneState(boolean permReadPhoneState) {
		this.permReadPhoneState = permReadPhoneState;
	}
	
}
