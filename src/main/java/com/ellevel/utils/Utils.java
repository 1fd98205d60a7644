package com.ellevel.utils;
import android.app.Service;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import com.ellevel.R;
import com.ellevel.gui.BYMApplication;
import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.io.ZipInputStream;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.StatFs;
import android.view.WindowManager;
import android.widget.Toast;
import com.ellevel.receiver.BackupReceiver;
import java.io.FileWriter;
import java.io.PrintWriter;
import org.apache.commons.lang.time.DateUtils;
import android.annotation.TargetApi;
import android.preference.PreferenceManager;
import com.ellevel.gui.Constans;
import com.ellevel.model.OrgCall;
import com.ellevel.model.OrgContact;
import com.ellevel.model.OrgMms;
import com.ellevel.model.OrgSms;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Calendar;
import java.util.NoSuchElementException;
import org.apache.commons.lang.math.NumberUtils;
import com.ellevel.model.Apn;
import com.ellevel.model.App;
import com.ellevel.model.Bookmark;
import com.ellevel.model.OrgEvent;
import com.ellevel.model.Setting;
import com.ellevel.model.Wifi;
import com.ellevel.model.Word;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ComponentName;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;
import android.telephony.TelephonyManager;
import java.io.FileNotFoundException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Random;
import java.util.Scanner;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.RandomStringUtils;

import unnamed.WpaSupplicantConfig;

/**
 * Holds only static members. Apart from its three static fields, everything these methods share
 * lives outside the class: the app_driectory preference that fixes the working directory, the
 * files under that directory, and the version numbers in the application context. Because of this,
 * changing where one helper writes a file usually means changing the helpers that later read, zip,
 * preview or delete it.
 */
public class Utils {

    private static final String TAG = "ElleVel";
    /**
     * Byte source for the subscription and payload routines. They Base64-decode it and undo the
     * alternating-bit mask with xorWithKeyFromBase64, then read single characters at fixed indices
     * up to 11 and parse most of them as hex digits. The content must therefore decode to at least
     * twelve characters, with parseable digits at the indices those routines use.
     */
    private static byte[] key = "KEY_PLACEHOLDER".getBytes();
    // characters that are not allowed in file names
    static final int[] illegalChars = {34, 60, 62, 124, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17,
            18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 58, 42, 63, 92, 47};

    /**
     * Builds "versionName (versionCode)", e.g. "2.1 (37)". The package lookup uses this app's own
     * package name, so the NameNotFoundException branch is a defensive one that ends in the
     * empty-string return below.
     */
    public static String getBymVersion(Context context) {
        StringBuilder builder = new StringBuilder();
        PackageInfo pInfo = null;
        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Only reached with null when the lookup above threw; a null versionName would still be
        // appended as the text "null".
        if (pInfo == null) {
            return "";
        }

        builder.append(pInfo.versionName);
        builder.append(" ");
        builder.append("(");
        builder.append(pInfo.versionCode);
        builder.append(")");

        return builder.toString();
    }

    /**
     * Path of the version manifest that writeBackupVersion fills and readBackupVersion parses.
     * Unlike the record files below, it has no unzipped_ variant, so the same path serves backing
     * up and restoring.
     */
    public static String getVersionsStorageFileName(Context context) {
        StringBuilder fileName = new StringBuilder();
        fileName.append(getStorageDirectory(context));
        // The stored or detected directory may or may not end with a separator; adding one only
        // when it is missing turns both "/x/dir" and "/x/dir/" into "/x/dir/version.bkp". An empty
        // working directory yields "/version.bkp".
        if (!fileName.toString().endsWith(File.separator)) {
            fileName.append(File.separator);
        }
        fileName.append("version.bkp");

        return fileName.toString();
    }

    /**
     * Same scheme for each record type below. With backup=true it gives the name that goes into
     * the archive, here contacts.bkp. With false it gives the restore-side copy,
     * unzipped_contacts.bkp, which generateContactsPreview reads.
     */
    public static String getContactsStorageFileName(Context context, boolean backup) {
        StringBuilder fileName = new StringBuilder();
        fileName.append(getStorageDirectory(context));
        if (!fileName.toString().endsWith(File.separator)) {
            fileName.append(File.separator);
        }
        if (!backup) {
            fileName.append("unzipped_");
        }
        fileName.append("contacts.bkp");

        return fileName.toString();
    }

    /**
     * Contact groups use contactGroups.bkp / unzipped_contactGroups.bkp. clearOldFiles does not
     * remove either name, unlike the contacts file above.
     */
    public static String getContactGroupsStorageFileName(Context context, boolean backup) {
        StringBuilder fileName = new StringBuilder();
        fileName.append(getStorageDirectory(context));
        if (!fileName.toString().endsWith(File.separator)) {
            fileName.append(File.separator);
        }
        if (!backup) {
            fileName.append("unzipped_");
        }
        fileName.append("contactGroups.bkp");

        return fileName.toString();
    }

    /**
     * calllog.bkp. Its unzipped_ form feeds generateCallsPreview, and its zipped form is one of
     * the five record files clearOldFiles deletes.
     */
    public static String getCallsStorageFileName(Context context, boolean backup) {
        StringBuilder fileName = new StringBuilder();
        fileName.append(getStorageDirectory(context));
        if (!fileName.toString().endsWith(File.separator)) {
            fileName.append(File.separator);
        }
        if (!backup) {
            fileName.append("unzipped_");
        }

        fileName.append("calllog.bkp");

        return fileName.toString();
    }

    /**
     * sms.bkp. generateSmsPreview opens the unzipped_ form only when it exists and leaves the SMS
     * table empty otherwise.
     */
    public static String getSmsesStorageFileName(Context context, boolean backup) {
        StringBuilder fileName = new StringBuilder();
        fileName.append(getStorageDirectory(context));
        if (!fileName.toString().endsWith(File.separator)) {
            fileName.append(File.separator);
        }
        if (!backup) {
            fileName.append("unzipped_");
        }

        fileName.append("sms.bkp");

        return fileName.toString();
    }

    /**
     * mms.bkp. Its unzipped_ form is rendered by generateSmsPreview as a second table on the same
     * page as the SMS rows.
     */
    public static String getMmsesStorageFileName(Context context, boolean backup) {
        StringBuilder fileName = new StringBuilder();
        fileName.append(getStorageDirectory(context));
        if (!fileName.toString().endsWith(File.separator)) {
            fileName.append(File.separator);
        }
        if (!backup) {
            fileName.append("unzipped_");
        }

        fileName.append("mms.bkp");

        return fileName.toString();
    }

    /**
     * calendar.bkp holds the events that generateCalendarPreview renders. The version manifest
     * records a version for this name, and readBackupVersion matches it by substring; the separate
     * calendars.bkp below does not contain that substring, so it never gets a version.
     */
    public static String getCalendarStorageFileName(Context context, boolean backup) {
        StringBuilder fileName = new StringBuilder();
        fileName.append(getStorageDirectory(context));
        if (!fileName.toString().endsWith(File.separator)) {
            fileName.append(File.separator);
        }
        if (!backup) {
            fileName.append("unzipped_");
        }

        fileName.append("calendar.bkp");

        return fileName.toString();
    }

    /**
     * calendars.bkp, distinct from calendar.bkp above; no preview generator in this class reads
     * it.
     */
    public static String getCalendarsStorageFileName(Context context, boolean backup) {
        StringBuilder fileName = new StringBuilder();
        fileName.append(getStorageDirectory(context));
        if (!fileName.toString().endsWith(File.separator)) {
            fileName.append(File.separator);
        }
        if (!backup) {
            fileName.append("unzipped_");
        }

        fileName.append("calendars.bkp");

        return fileName.toString();
    }

    /**
     * bookmarks.bkp, rendered by generateBookmarksPreview with the Bookmark model.
     */
    public static String getBookmarksStorageFileName(Context context, boolean backup) {
        StringBuilder fileName = new StringBuilder();
        fileName.append(getStorageDirectory(context));
        if (!fileName.toString().endsWith(File.separator)) {
            fileName.append(File.separator);
        }
        if (!backup) {
            fileName.append("unzipped_");
        }

        fileName.append("bookmarks.bkp");

        return fileName.toString();
    }

    /**
     * settings.bkp, rendered by generateSettingsPreview.
     */
    public static String getSettingsStorageFileName(Context context, boolean backup) {
        StringBuilder fileName = new StringBuilder();
        fileName.append(getStorageDirectory(context));
        if (!fileName.toString().endsWith(File.separator)) {
            fileName.append(File.separator);
        }
        if (!backup) {
            fileName.append("unzipped_");
        }

        fileName.append("settings.bkp");

        return fileName.toString();
    }

    /**
     * secure.bkp. generateSecureSettingsPreview parses it with the same Setting model and table
     * header as settings.bkp.
     */
    public static String getSecureSettingsStorageFileName(Context context, boolean backup) {
        StringBuilder fileName = new StringBuilder();
        fileName.append(getStorageDirectory(context));
        if (!fileName.toString().endsWith(File.separator)) {
            fileName.append(File.separator);
        }
        if (!backup) {
            fileName.append("unzipped_");
        }

        fileName.append("secure.bkp");

        return fileName.toString();
    }

    /**
     * apns.bkp, rendered by generateApnsPreview.
     */
    public static String getApnsStorageFileName(Context context, boolean backup) {
        StringBuilder fileName = new StringBuilder();
        fileName.append(getStorageDirectory(context));
        if (!fileName.toString().endsWith(File.separator)) {
            fileName.append(File.separator);
        }
        if (!backup) {
            fileName.append("unzipped_");
        }

        fileName.append("apns.bkp");

        return fileName.toString();
    }

    /**
     * apnsPreffered.bkp. It has no preview generator here and is not touched by clearOldFiles.
     */
    public static String getApnsPrefferedStorageFileName(Context context, boolean backup) {
        StringBuilder fileName = new StringBuilder();
        fileName.append(getStorageDirectory(context));
        if (!fileName.toString().endsWith(File.separator)) {
            fileName.append(File.separator);
        }
        if (!backup) {
            fileName.append("unzipped_");
        }

        fileName.append("apnsPreffered.bkp");

        return fileName.toString();
    }

    /**
     * words.bkp, the user dictionary, rendered by generateUserDictionaryPreview.
     */
    public static String getUserDictionaryStorageFileName(Context context, boolean backup) {
        StringBuilder fileName = new StringBuilder();
        fileName.append(getStorageDirectory(context));
        if (!fileName.toString().endsWith(File.separator)) {
            fileName.append(File.separator);
        }
        if (!backup) {
            fileName.append("unzipped_");
        }

        fileName.append("words.bkp");

        return fileName.toString();
    }

    /**
     * wifi.bkp. Its unzipped_ form is parsed as a whole by WpaSupplicantConfig.parseStream, not
     * chunk by chunk like the other records.
     */
    public static String getWifiStorageFileName(Context context, boolean backup) {
        StringBuilder fileName = new StringBuilder();
        fileName.append(getStorageDirectory(context));
        if (!fileName.toString().endsWith(File.separator)) {
            fileName.append(File.separator);
        }
        if (!backup) {
            fileName.append("unzipped_");
        }

        fileName.append("wifi.bkp");

        return fileName.toString();
    }

    /**
     * apps.bkp, rendered by generateAppsPreview.
     */
    public static String getAppsStorageFileName(Context context, boolean backup) {
        StringBuilder fileName = new StringBuilder();
        fileName.append(getStorageDirectory(context));
        if (!fileName.toString().endsWith(File.separator)) {
            fileName.append(File.separator);
        }
        if (!backup) {
            fileName.append("unzipped_");
        }

        fileName.append("apps.bkp");

        return fileName.toString();
    }

    /**
     * Opens a fresh buffered stream for writing one record file, discarding any earlier content by
     * deleting and recreating the file. On IOException it raises the application's storage-error
     * flag, logs to logcat and the log file, and returns null, so a caller has to check for null
     * before writing.
     */
    public static java.io.BufferedOutputStream getStorageStream(String fileName) {
        java.io.BufferedOutputStream fos = null;
        File outputFile = new File(fileName);
        try {
            // The result of delete is ignored; a missing file is the normal case on a first
            // backup, and createNewFile plus the non-append stream below still leave an empty
            // file.
            outputFile.delete();
            outputFile.createNewFile();
            fos = new java.io.BufferedOutputStream(new java.io.FileOutputStream(outputFile));
        } catch (IOException ioe) {
            BYMApplication.getMyContext().setStorageError(true);
            Log.e("getStorageStream", ioe.getMessage(), ioe);
            log2File("ElleVel getStorageStream", ioe);
        }

        return fos;
    }

    /**
     * Append variant: existing bytes are kept and the stream opens with append=true. On failure it
     * returns null like getStorageStream, but it logs only to logcat and leaves the storage-error
     * flag untouched.
     */
    public static java.io.BufferedOutputStream getStorageStream4Append(String fileName) {
        java.io.BufferedOutputStream fos = null;
        File outputFile = new File(fileName);
        try {
            if (!outputFile.exists()) {
                outputFile.createNewFile();
            }

            fos = new java.io.BufferedOutputStream(new java.io.FileOutputStream(outputFile, true));
        } catch (IOException ioe) {
            Log.e("getStorageStream", ioe.getMessage(), ioe);
        }

        return fos;
    }

    /**
     * Alias used by the *StorageFileName builders. The returned path ends with a separator only
     * when the stored or detected value does, which is why each builder checks before appending.
     */
    private static String getStorageDirectory(Context context) {
        return getWorkingDirectoryFromPreferences(context);
    }

    /**
     * Names a new archive as <working dir>/backup_ followed by the current local time in
     * yyyy-MM-dd-HH-mm-ss, with no extension. The fixed en-US locale keeps the digits Western
     * whatever the device language, which matches the layout that getBackupsFileNames and
     * getDateFromBackupFile parse after their 7-character prefix.
     */
    public static String getBackupFileName(Context context) {

        StringBuilder fileName = new StringBuilder();
        fileName.append(getWorkingDirectoryFromPreferences(context));
        if (!fileName.toString().endsWith(File.separator)) {
            fileName.append(File.separator);
        }
        fileName.append("backup_");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", new Locale("en", "US"));
        fileName.append(sdf.format(new Date()));
        log2File("getBackupFileName: " + fileName.toString() + " :" + "date " + new Date().toString());
        return fileName.toString();
    }

    /**
     * Returns the names (not paths) of plain files starting with backup_ in the working directory,
     * newest first. If the write probe fails, it returns an empty list and, unless the context is
     * a Service, shows a warning dialog; a Service has no window to attach a dialog to.
     */
    public static List<String> getBackupsFileNames(Context context) {
        List<String> items = new ArrayList<>();
        String workingDirectory = getWorkingDirectoryFromPreferences(context);
        log2File("working directory: " + workingDirectory);
        File f = new File(workingDirectory.toString());
        // canWriteInDirectory creates the directory for the probe if it is missing and removes it
        // again afterwards, so an unwritable or absent location simply reads as false here.
        boolean canWrite = canWriteInDirectory(f);
        log2File("working directory can write: " + canWrite);

        if (!canWrite) {
            if (!(context instanceof Service)) {
                showOKDialog(
                        context,
                        context.getString(R.string.error),
                        context.getString(R.string.cantWriteInDirectoryWarn));
            }
        } else {
            File[] files = f.listFiles();
            // listFiles returns null when the path is not a readable directory; the list then
            // stays empty.
            if (files != null) {
                log2File("files/dirs: " + files.length);
                for (int i = 0; i < files.length; i++) {
                    File file = files[i];
                    log2File(file.getName());
                    if (!file.isDirectory()) {
                        if (file.getName().startsWith("backup_")) {
                            items.add(file.getName());
                        }
                    }
                }
                // Sort key is the timestamp after the 7-character "backup_" prefix.
                // DateFormat.parse stops once the pattern is satisfied, so trailing text such as
                // an extension does not matter. When s1 fails to parse, the comparator returns -1;
                // when only s2 fails, it returns 1. Unparsable names therefore rank as oldest and
                // end up last after the reverse below.
                Collections.sort(items, new Comparator<String>() {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");

                    public int compare(String s1, String s2) {
                        Date d1 = null;
                        Date d2 = null;
                        try {
                            d1 = sdf.parse(s1.substring(7));
                            d2 = sdf.parse(s2.substring(7));
                        } catch (ParseException e) {
                            Log.e("compareDates", e.getMessage(), e);
                        }

                        return d1 == null ? -1 : (d2 == null ?
                                1 : d1.compareTo(d2));
                    }
                });
                // Ascending order becomes newest first. clearOldBackups depends on this order,
                // because it keeps the first maxBackups entries and deletes the rest.
                Collections.reverse(items);
            }
        }

        return items;
    }

    /**
     * Counts archives under a volume's app folder without consulting preferences. For example,
     * "/storage/sdcard1" is checked as "/storage/sdcard1/Android/data/com.ellevel/" on KitKat and
     * later.
     */
    public static int getBackupsAmountInStorage(String storage) {
        String workingDirectory = getWorkingDirectoryInStorage(storage);
        log2File("BackupsAmountInStorage: " + workingDirectory);

        return getBackupsAmountInDirectory(workingDirectory);
    }

    /**
     * Counts plain files starting with backup_ in the given directory, with no write probe and no
     * sorting. A missing or unreadable directory gives 0.
     */
    public static int getBackupsAmountInDirectory(String directory) {
        int amount = 0;
        log2File("BackupsAmountInDirectory: " + directory);
        File f = new File(directory.toString());

        File[] files = f.listFiles();
        if (files != null) {
            log2File("files/dirs: " + files.length);
            for (int i = 0; i < files.length; i++) {
                File file = files[i];
                log2File(file.getName());
                if (!file.isDirectory()) {
                    if (file.getName().startsWith("backup_")) {
                        amount += 1;
                    }
                }
            }
        }

        return amount;
    }

    /**
     * With fromSdCard, returns the app folder on the first removable volume that is not read-only,
     * or "" when there is none. Otherwise it returns the app folder on the first internal volume,
     * whatever its read-only flag. The order is the one StorageUtils.getStorageList produces, and
     * the returned path is not checked for existence.
     */
    public static String getDirectoryEasy(boolean fromSdCard) {
        List<StorageUtils.StorageInfo> storageList = StorageUtils.getStorageList();
        if (fromSdCard) {
            for (StorageUtils.StorageInfo storage : storageList) {
                if (!storage.internal) {
                    if (!storage.readonly) {
                        return getWorkingDirectoryInStorage(storage.path);
                    }
                }
            }
            return "";
        } else {
            for (StorageUtils.StorageInfo storage : storageList) {
                if (storage.internal) {
                    return getWorkingDirectoryInStorage(storage.path);
                }
            }
        }
        return "";
    }

    /**
     * Turns a name such as backup_yyyy-MM-dd-HH-mm-ss into a display date in yyyy-MM-dd HH:mm form
     * by parsing the text after the 7-character prefix. When that text is not a timestamp, it
     * returns the raw text after the prefix for names longer than 8 characters, else "".
     */
    public static String getDateFromBackupFile(String bkpString) {
        Date d1 = null;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        String result = "";
        try {
            d1 = sdf.parse(bkpString.substring(7));
            result = sdf2.format(d1);
        } catch (ParseException e) {
            Log.e("parseDate", e.getMessage(), e);
            result = bkpString != null && bkpString.length() > 8 ? bkpString.substring(7) : "";
        }
        return result;
    }

    /**
     * Removes the four HTML previews (calendar, SMS, calls, contacts) and the five zipped-name
     * record files (contacts, SMS, MMS, calls, calendar) from the working directory. Each
     * preview-name getter creates an empty file when it is missing, so the existence check right
     * after it is true; the net effect is still that the preview file ends up deleted.
     */
    public static void clearOldFiles(Context context) {
        if (fileExists(getCalendarPreviewFileName(context))) {
            deleteFile(getCalendarPreviewFileName(context));
        }
        if (fileExists(geSmsPreviewFileName(context))) {
            deleteFile(geSmsPreviewFileName(context));
        }
        if (fileExists(geCallsPreviewFileName(context))) {
            deleteFile(geCallsPreviewFileName(context));
        }
        if (fileExists(geContactsPreviewFileName(context))) {
            deleteFile(geContactsPreviewFileName(context));
        }

        if (fileExists(Utils.getContactsStorageFileName(context, true))) {
            deleteFile(Utils.getContactsStorageFileName(context, true));
        }
        if (fileExists(Utils.getSmsesStorageFileName(context, true))) {
            deleteFile(Utils.getSmsesStorageFileName(context, true));
        }
        if (fileExists(Utils.getMmsesStorageFileName(context, true))) {
            deleteFile(Utils.getMmsesStorageFileName(context, true));
        }
        if (fileExists(Utils.getCallsStorageFileName(context, true))) {
            deleteFile(Utils.getCallsStorageFileName(context, true));
        }
        if (fileExists(Utils.getCalendarStorageFileName(context, true))) {
            deleteFile(Utils.getCalendarStorageFileName(context, true));
        }
    }

    /**
     * Reads max_backups_number as a string from ElleVelPreferences, not from the default
     * preferences, and falls back to Constans.MAX_BACKUPS when it is absent or empty. A stored
     * value that is not an integer makes parseInt throw NumberFormatException to the caller.
     */
    public static int getMaxBackupsValue(Context context) {
        String maxBackups = getPreferenceValue(
                getSharedPreferences(context),
                "max_backups_number");
        maxBackups = org.apache.commons.lang.StringUtils.isEmpty(maxBackups) ?
                Integer.toString(Constans.MAX_BACKUPS) :
                maxBackups;
        return Integer.parseInt(maxBackups);
    }

    /**
     * getBackupsFileNames lists newest first, so indices from the limit upward are the oldest
     * archives. With a limit of 3 and 5 archives, indices 3 and 4 (the two oldest) are deleted. A
     * limit of 0 deletes every listed archive.
     */
    public static void clearOldBackups(Context context) {
        int maxBackupsIntValue = getMaxBackupsValue(context);
        List<String> items = getBackupsFileNames(context);
        if (items.size() > maxBackupsIntValue) {
            for (int i = maxBackupsIntValue; i < items.size(); i++) {
                deleteBackupFile(items.get(i), context);
            }
        }
    }

    /**
     * fileName is a bare name as returned by getBackupsFileNames. It is concatenated to the
     * working directory with no separator added, so the directory string has to end with one. Any
     * exception results in false.
     */
    public static boolean deleteBackupFile(String fileName, Context context) {
        boolean result = false;
        try {
            File fileDelete = new File(getWorkingDirectoryFromPreferences(context) + fileName);
            result = fileDelete.delete();
        } catch (Exception e) {
            // nothing
        }

        return result;
    }

    public static boolean deleteAttachment(String fileName, Context context) {
        boolean result = false;
        try {
            File fileDelete = new File(getAttachmentsDirectory(context) + fileName.substring("file://".length()));
            result = fileDelete.delete();
        } catch (Exception e) {
            // nothing
        }

        return result;
    }

    /**
     * Returns File.delete's result: false for a missing file and for a non-empty directory.
     */
    public static boolean deleteFile(String fileName) {
        File fileDelete = new File(fileName);
        return fileDelete.delete();
    }

    /**
     * Returns true whatever happened, so callers cannot learn from it whether anything was
     * deleted.
     */
    public static boolean deleteDirectory(String fileName) {
        File fileDelete = new File(fileName);
        deleteRecursive(fileDelete);

        return true;
    }

    /**
     * Depth-first: children are removed before their parent, because File.delete refuses a
     * directory that still has entries.
     */
    private static void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                deleteRecursive(child);
            }
        }

        fileOrDirectory.delete();
    }

    /**
     * Trims surrounding whitespace, then creates only the last path element. mkdir returns false
     * when that element already exists or its parent is missing; exceptions also give false.
     */
    public static boolean createDirectory(String name) {
        boolean result = false;
        try {
            File fileCreate = new File(name.trim());
            result = fileCreate.mkdir();
        } catch (Exception e) {
            // nothing
        }
        return result;
    }

    /**
     * Like createDirectory, but mkdirs also creates missing parents; false when the directory
     * already exists.
     */
    public static boolean createDirectoryWithFullPath(String name) {
        boolean result = false;
        try {
            File fileCreate = new File(name.trim());
            result = fileCreate.mkdirs();
        } catch (Exception e) {
            // nothing
        }
        return result;
    }

    /**
     * Answers whether a real file can be created in the directory, by creating and deleting a temp
     * file named test...tmp. A directory that had to be created for the probe is removed in the
     * finally block, so the probe leaves nothing behind; a directory that already existed is kept.
     * Any exception, including a failed createTempFile, gives false.
     */
    public static boolean canWriteInDirectory(File directory) {
        boolean result = false;
        boolean createdDirectory = false;

        try {
            if (!directory.exists()) {
                createdDirectory = createDirectory(directory.getAbsolutePath());
            }

            File temp = File.createTempFile("test", "tmp", directory);
            result = temp.canWrite();
            if (temp.exists()) {
                temp.delete();
            }

        } catch (Exception e) {
            log2File("canWriteInDirectory: " + directory.getAbsolutePath(), e);
        } finally {
            if (createdDirectory) {
                directory.delete();
            }
        }

        return result;
    }

    /**
     * Up to Froyo the result is <external storage>/ElleVel/, made with mkdirs and returned without
     * a write check. Later versions make up to four passes, returning the first hit: removable
     * writable volumes whose app folder holds backups, then internal writable ones with backups,
     * then removable writable volumes whose app folder passes the write probe, then internal ones
     * likewise. Existing backups therefore win over a merely writable card. Every non-empty result
     * ends with a separator; "" means nothing qualified.
     */
    private static String detectWorkingDirectory(Context context) {

        String workingDir = null;
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
            StringBuilder builder = new StringBuilder();
            builder.append(Environment.getExternalStorageDirectory().getAbsolutePath());
            builder.append(File.separator);
            builder.append("ElleVel");
            builder.append(File.separator);

            File outputFileDir = new File(builder.toString());
            outputFileDir.mkdirs();
            workingDir = builder.toString();
        } else {
            boolean isSdCardAvailable;
            List<StorageUtils.StorageInfo> storageList = StorageUtils.getStorageList();
            // A null or empty volume list skips both search stages and falls through to the empty
            // result.
            if (storageList != null && storageList.size() > 0) {
                // isSdCardAvailable is true exactly when some volume is removable and not
                // read-only, the same test the loop below applies to each entry.
                isSdCardAvailable = Utils.isSdCardAvailable(storageList);
                if (isSdCardAvailable) {
                    for (StorageUtils.StorageInfo storage : storageList) {
                        if (!storage.internal) {
                            if (!storage.readonly) {
                                workingDir = detectDirectoryInStorage(storage);
                                if (org.apache.commons.lang.StringUtils.isNotEmpty(workingDir)) {
                                    return workingDir;
                                }
                            }
                        }
                    }
                }

                for (StorageUtils.StorageInfo storage : storageList) {
                    if (storage.internal) {
                        if (!storage.readonly) {
                            workingDir = detectDirectoryInStorage(storage);
                            if (org.apache.commons.lang.StringUtils.isNotEmpty(workingDir)) {
                                return workingDir;
                            }
                        }
                    }
                }
            }

            // Second stage: no volume held backups, so a writable app folder is accepted even if
            // it is empty or does not exist yet.
            if (storageList != null && storageList.size() > 0) {
                isSdCardAvailable = Utils.isSdCardAvailable(storageList);
                if (isSdCardAvailable) {
                    for (StorageUtils.StorageInfo storage : storageList) {
                        if (!storage.internal) {
                            if (!storage.readonly) {
                                workingDir = getWorkingDirectoryInStorage(storage.path);
                                if (canWriteInDirectory(new File(workingDir))) {
                                    return workingDir.endsWith(File.separator) ? workingDir : workingDir + File.separator;
                                }
                            }
                        }
                    }
                }

                for (StorageUtils.StorageInfo storage : storageList) {
                    if (storage.internal) {
                        if (!storage.readonly) {
                            workingDir = getWorkingDirectoryInStorage(storage.path);
                            if (canWriteInDirectory(new File(workingDir))) {
                                return workingDir.endsWith(File.separator) ? workingDir : workingDir + File.separator;
                            }
                        }
                    }
                }
            }

            workingDir = "";
        }

        return workingDir;
    }

    /**
     * Returns a volume's current app folder if it exists, contains backup_ files and passes the
     * write probe. Only when that folder is missing, and on KitKat or later, does it try the older
     * com.ellevel folder at the volume root with the same two tests. An existing but empty current
     * folder does not fall through to the old one. Returns "" otherwise.
     */
    private static String detectDirectoryInStorage(StorageUtils.StorageInfo storage) {
        String wdir = getWorkingDirectoryInStorage(storage.path);
        if (workingDirectoryExists(wdir)) {
            if (containsBackups(wdir)) {
                if (canWriteInDirectory(new File(wdir))) {
                    return wdir.endsWith(File.separator) ? wdir : wdir + File.separator;
                }
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                wdir = getWorkingDirectoryKitkatOldInStorage(storage.path);
                if (workingDirectoryKitkatOldExists(wdir)) {
                    if (containsBackups(wdir)) {
                        if (canWriteInDirectory(new File(wdir))) {
                            return wdir.endsWith(File.separator) ? wdir : wdir + File.separator;
                        }
                    }
                }
            }
        }

        return "";
    }

    /**
     * KitKat and later migration. It looks for a top-level ElleVel folder that holds backups,
     * first among StorageUtils.getStorageDirectories and, if none is found, among the displayed
     * removable volumes, then copies that folder's tree into the current working directory. The
     * handler receives "total"=0 before and "max"=0 after. Both loops keep the last matching
     * folder rather than the first. It returns "" in every case; below KitKat it does nothing and
     * sends no messages.
     */
    public static String detectOldWorkingDirectoryAndCopy(Context context, Handler handler) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            sendMessage(handler, "total", 0);
            SystemClock.sleep(500);
            String result = null;
            String workDir = getWorkingDirectoryFromPreferences(context);
            String[] storege = StorageUtils.getStorageDirectories();
            if (storege != null && storege.length > 0) {
                for (String str : storege) {
                    if (workingDirectoryNotKitkatExists(str)) {
                        String wdir = getWorkingDirectoryInStorageNotKitakt(str);
                        if (containsBackups(wdir)) {
                            result = wdir.endsWith(File.separator) ? wdir : wdir + File.separator;
                        }
                    }
                }
            }

            if (org.apache.commons.lang.StringUtils.isEmpty(result)) {
                ArrayList<StorageUtils.StorageInfo> sdCardsDisplayed = StorageUtils.getStorageListDisplayed();
                for (StorageUtils.StorageInfo dir : sdCardsDisplayed) {
                    if (!dir.internal) {
                        String wdir = dir.path;
                        if (workingDirectoryNotKitkatExists(wdir)) {
                            wdir = getWorkingDirectoryInStorageNotKitakt(wdir);
                            if (containsBackups(wdir)) {
                                result = wdir.endsWith(File.separator) ? wdir : wdir + File.separator;
                            }
                        }
                    }
                }
            }

            // Files already present in the working directory under the same names are overwritten
            // by copyFile.
            if (org.apache.commons.lang.StringUtils.isNotEmpty(result)) {
                copyDirRec(result, workDir);
            }

            sendMessage(handler, "max", 0);
        }

        return "";
    }


	/**
	 * @param path
	 *            the path to check
	 * @param availableStorages
	 *            all storage available
	 * @return true if the path is contained on an sd card
	 */
	public static boolean isDirectoryOnSdCard(String path, List<StorageUtils.StorageInfo> availableStorages) {

		// Substring match on the volume path. "/storage/sdcard1/x" matches a removable writable
		// volume at /storage/sdcard1, and so does any path that merely contains that text.
		boolean res = false;
		for (StorageUtils.StorageInfo storage : availableStorages) {

			if (!storage.internal && !storage.readonly && path.contains(storage.path)) {
				return true;
			}
		}

		return res;
	}

	/**
	 * True on the first volume that is removable and not read-only; an empty list gives false.
	 */
	public static boolean isSdCardAvailable(List<StorageUtils.StorageInfo> availableStorages) {
		boolean res = false;
		for (StorageUtils.StorageInfo storage : availableStorages) {

			if (!storage.internal && !storage.readonly) {
				return true;
			}
		}
		return res;
	}

	/**
	 * copy a directory recursively
	 *
	 * @param src
	 *            source dir path
	 * @param dest
	 *            destination dir path
	 */
	private static void copyDirRec(String src, String dest) {

		// Walks src depth-first. Files go through copyFile, and subdirectories are created in dest
		// when missing and then recursed into. dest itself has to exist already, or each top-level
		// copy fails and is only logged. A trailing separator on src or dest produces a doubled
		// separator, which java.io.File path handling collapses.
		File f = new File(src);
		File[] list = f.listFiles();
		if (list != null) {
			for (File file : list) {
				if (file.isFile()) {
					copyFile(src + File.separator + file.getName(), dest + File.separator + file.getName());
				} else if (file.isDirectory()) {
					if (!fileExists(dest + File.separator + file.getName())) {
						createDirectory(dest + File.separator + file.getName());
					}
					copyDirRec(src + File.separator + file.getName(), dest + File.separator + file.getName());
				}
			}
		}

	}

	/**
	 * copy a file
	 * @param in source file to copy
	 * @param out destination file
	 */
	private static void copyFile(String in, String out) {

		// Copies in 1 KB chunks; the > 0 test ends the loop at the -1 end-of-stream value. Errors
		// go to the log file only, so the caller is not told that a file was skipped.
		InputStream inStream = null;
		OutputStream outStream = null;

		try {

			inStream = new FileInputStream(in);
			outStream = new FileOutputStream(out);

			byte[] buffer = new byte[1024];

			int length;
			while ((length = inStream.read(buffer)) > 0) {
				outStream.write(buffer, 0, length);
			}
		} catch (Exception e) {
			log2File(e);

		} finally {
			try {
				if (inStream != null) {
					inStream.close();
				}
				if (outStream != null) {
					outStream.close();
				}
			} catch (IOException e) {
				log2File(e);
			}
		}
	}

	/**
	 * Checks the top-level ElleVel folder whatever the API level, which is the layout the
	 * migration in detectOldWorkingDirectoryAndCopy searches for.
	 */
	public static boolean workingDirectoryNotKitkatExists(String sdCardDir) {

		StringBuilder workingDir = new StringBuilder();

		workingDir.append(sdCardDir);
		// The separator is added only when missing, so "/mnt/sdcard" and "/mnt/sdcard/" both give
		// "/mnt/sdcard/ElleVel/".
		if (!sdCardDir.endsWith(File.separator)) {
			workingDir.append(File.separator);
		}

		workingDir.append("ElleVel");
		workingDir.append(File.separator);
		return fileExists(workingDir.toString());

	}

	/**
	 * String form of the folder tested by workingDirectoryNotKitkatExists, always ending with a
	 * separator.
	 */
	public static String getWorkingDirectoryInStorageNotKitakt(String storagePath) {
		StringBuilder workingDir = new StringBuilder();

		workingDir.append(storagePath);
		if (!storagePath.endsWith(File.separator)) {
			workingDir.append(File.separator);
		}

		workingDir.append("ElleVel");
		workingDir.append(File.separator);

		return workingDir.toString();
	}

	/**
	 * True on the first plain file whose name starts with backup_; subdirectories are skipped. A
	 * missing directory gives false because listFiles returns null.
	 */
	public static boolean containsBackups(String workingDirectory) {

		try {
			File f2 = new File(workingDirectory);
			File[] files = f2.listFiles();
			if (files != null) {
				for (int i = 0; i < files.length; i++) {

					File file = files[i];
					if (file.isDirectory()) {
						continue;
					}
					if (file.getName().startsWith("backup_")) {
						return true;
					}
				}
			}
		} catch (Exception e) {
			log2File(e);
		}

		return false;
	}

	/**
	 * Detects the directory and creates it with mkdir when missing. Nothing is saved to
	 * preferences here, so detection runs again on every call while app_driectory is unset.
	 */
	private static String getWorkingDirectory(Context myContext) {

		String directory = detectWorkingDirectory(myContext);
		if (!fileExists(directory)) {
			createDirectory(directory);
		}
		return directory;
	}

	/**
	 * @param sdCardDir
	 *            the sd card
	 * @return true if com.ellevel exists on the given sdCardDir
	 */
	public static boolean workingDirectoryKitkatOldExists(String sdCardDir) {
		StringBuilder workingDir = new StringBuilder();

		workingDir.append(sdCardDir);
		if (!sdCardDir.endsWith(File.separator)) {
			workingDir.append(File.separator);
		}
		// The older layout put a com.ellevel folder directly at the volume root instead of under
		// Android/data.
		workingDir.append("com.ellevel");
		workingDir.append(File.separator);

		return fileExists(workingDir.toString());
	}

	/**
	 * @param sdCardDir the sd card
	 * @return true if workingDirectory exist for current android version
	 */
	public static boolean workingDirectoryExists(String sdCardDir) {
		StringBuilder workingDir = new StringBuilder();

		workingDir.append(sdCardDir);
		if (!sdCardDir.endsWith(File.separator)) {
			workingDir.append(File.separator);
		}
		// From KitKat on, the app-specific folder under Android/data is used instead of the
		// top-level "ElleVel" folder.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			workingDir.append("Android/data/com.ellevel");
		} else {
			workingDir.append("ElleVel");
		}
		workingDir.append(File.separator);

		return fileExists(workingDir.toString());
	}

	/**
	 * String form of the folder tested by workingDirectoryKitkatOldExists, ending with a
	 * separator; existence is not checked.
	 */
	public static String getWorkingDirectoryKitkatOldInStorage(String storagePath) {
		StringBuilder workingDir = new StringBuilder();

		workingDir.append(storagePath);
		if (!storagePath.endsWith(File.separator)) {
			workingDir.append(File.separator);
		}

		workingDir.append("com.ellevel");
		workingDir.append(File.separator);

		return workingDir.toString();
	}

	/**
	 * Path counterpart of workingDirectoryExists, with no existence check. For example,
	 * "/storage/sdcard1" on KitKat or later gives "/storage/sdcard1/Android/data/com.ellevel/".
	 */
	public static String getWorkingDirectoryInStorage(String storagePath) {

		StringBuilder workingDir = new StringBuilder();

		workingDir.append(storagePath);
		if (!storagePath.endsWith(File.separator)) {
			workingDir.append(File.separator);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			workingDir.append("Android/data/com.ellevel");
		} else {
			workingDir.append("ElleVel");
		}

		workingDir.append(File.separator);

		return workingDir.toString();
	}

	/**
	 * The app_driectory preference from ElleVelPreferences wins when it is non-empty; otherwise
	 * detection runs and its result is created on disk. The result can be "" when detection finds
	 * nothing, and it ends with a separator only if the stored or detected value does.
	 */
	public static String getWorkingDirectoryFromPreferences(Context myContext) {

		SharedPreferences prefs = getSharedPreferences(myContext);
		String sdcard = getAppCatalog(prefs);

		if (!org.apache.commons.lang.StringUtils.isNotEmpty(sdcard)) {
			sdcard = getWorkingDirectory(myContext);
		}

		return sdcard;
	}

	/**
	 * Returns <working dir>/attachments/ with a trailing separator. mkdirs runs on every call so
	 * callers can write straight into the folder; a failed mkdirs is not reported.
	 */
	public static String getAttachmentsDirectory(Context myContext) {

		String dir = getWorkingDirectoryFromPreferences(myContext);

		StringBuilder attachmentDir = new StringBuilder();

		attachmentDir.append(dir);
		if (!dir.endsWith(File.separator)) {
			attachmentDir.append(File.separator);
		}

		attachmentDir.append("attachments");
		attachmentDir.append(File.separator);

		File outputFileDir = new File(attachmentDir.toString());
		outputFileDir.mkdirs();

		return attachmentDir.toString();
	}

	/**
	 * Returns <working dir>/applications/, created on demand like the attachments folder.
	 */
	public static String getAppsDirectory(Context myContext) {

		String dir = getWorkingDirectoryFromPreferences(myContext);

		StringBuilder appsDir = new StringBuilder();

		appsDir.append(dir);
		if (!dir.endsWith(File.separator)) {
			appsDir.append(File.separator);
		}

		appsDir.append("applications");
		appsDir.append(File.separator);

		File outputFileDir = new File(appsDir.toString());
		outputFileDir.mkdirs();

		return appsDir.toString();
	}

	/**
	 * Returns <working dir>/applications/data/; mkdirs creates both levels when neither exists.
	 */
	public static String getAppsDataDirectory(Context myContext) {

		String dir = getWorkingDirectoryFromPreferences(myContext);

		StringBuilder appsDir = new StringBuilder();

		appsDir.append(dir);
		if (!dir.endsWith(File.separator)) {
			appsDir.append(File.separator);
		}

		appsDir.append("applications/data");
		appsDir.append(File.separator);

		File outputFileDir = new File(appsDir.toString());
		outputFileDir.mkdirs();

		return appsDir.toString();
	}

	/**
	 * Prefers the internal cache directory and falls back to the external one only when the
	 * internal one is null and the API level is at least Froyo. Returns null when neither is
	 * available.
	 */
	@SuppressLint("NewApi")
	public static String getCacheDir(Context context) {
		File f = context.getCacheDir();
		if (f == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			f = context.getExternalCacheDir();
		}
		return f == null ? null : f.getAbsolutePath();
	}

	/**
	 * @param myContext
	 *            the context
	 * @param files
	 *            the files to zip
	 */
	@Deprecated
	public static void zipFiles(Context myContext, String[] files) {

		// Older java.util.zip path. Each named file is stored as a flat entry (the name after the
		// last separator) in a new backup archive and deleted once it has been added. Null or
		// empty names are skipped, and any exception is only logged to logcat.
		try {
			final int BUFFER = 2048;

			File f = new File(getBackupFileName(myContext));
			f.createNewFile();
			FileOutputStream dest = new FileOutputStream(f);

			ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));
			try {
			byte data[] = new byte[BUFFER];

			for (int i = 0; i < files.length; i++) {
				if (files[i] == null || files[i].length() == 0) {
					continue;
				}
				FileInputStream fi = new FileInputStream(files[i]);
				BufferedInputStream origin = new BufferedInputStream(fi, BUFFER);
				try {

				// Entry names drop directories, so two inputs sharing a file name give duplicate
				// entry names; ZipOutputStream throws on the second, which ends the loop through
				// the outer catch.
				ZipEntry entry = new ZipEntry(files[i].substring(files[i].lastIndexOf(File.separator) + 1));

				out.putNextEntry(entry);
				int count;

				while ((count = origin.read(data, 0, BUFFER)) != -1) {
					out.write(data, 0, count);
				}
				} finally {
					origin.close();
				}
				// The source is removed as soon as its entry is written, before the archive is
				// closed.
				deleteFile(files[i]);
			}
			} finally {
				out.close();
			}
		} catch (Exception e) {
			Log.e("zipFiles", e.getMessage(), e);
		}

	}

	/**
	 * @param myContext
	 *            the context
	 * @param filesToZip
	 *            the paths of the files to zip
	 * @param handler
	 *            the handler notified before and after zipping
	 * @return the zipped file path if ok else empty string
	 */
	public static String zipFiles(final Context myContext, final List<String> filesToZip, Handler handler) {

		// Sends "total"=0 before and "max"=0 after the zip step, the same pair the migration
		// sends, and returns zipFilesZip4j's result unchanged.
		sendMessage(handler, "total", 0);
		String ret = zipFilesZip4j(myContext, filesToZip);
		sendMessage(handler, "max", 0);
		return ret;
	}

	/**
	 * @param myContext
	 *            the context
	 * @param fileNamesToZip
	 *            the paths of the files to zip
	 * @return the zipped file path if ok else empty string
	 */
	public static synchronized String zipFilesZip4j(final Context myContext, final List<String> fileNamesToZip) {
		// Synchronized on the class, so two threads cannot build archives through this method at
		// the same time; both would otherwise take a name from getBackupFileName in the same
		// second.
		log2File("zipFilesZip4j");

		// Works on a copy, so the caller's list is not changed by the rewriting below.
		List<String> fileNamesToZipCopy = new ArrayList<String>(fileNamesToZip);
		// deal with attachments
		Set<String> files2Zip = new HashSet<String>();
		for (String fileName : fileNamesToZipCopy) {
			if (org.apache.commons.lang.StringUtils.isNotEmpty(fileName)) {
				if (fileName.startsWith("file://")) {
					files2Zip.add(getAttachmentsDirectory(myContext)
							+ fileName.substring("file://".length()));
				} else {
					files2Zip.add(fileName);
				}
			}
		}
		fileNamesToZipCopy.clear();
		fileNamesToZipCopy.addAll(files2Zip);
		String ret = "";
		List<File> files = new ArrayList<File>();
		for (String file2Zip : fileNamesToZipCopy) {
			files.add(new File(file2Zip));
		}
		try {
			// Encryption settings come from the default shared preferences, not from
			// ElleVelPreferences.
			SharedPreferences prefs = getDefaultSharedPreferences(myContext);
			ret = getBackupFileName(myContext);
			ZipFile zipFile = new ZipFile(ret);
			ZipParameters parameters = new ZipParameters();
			parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
			parameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);
			// AES is used only when encrypt_backups is on and encrypt_password is non-empty.
			// encrypt_strenght "192" or "256" selects that key size; any other value, including an
			// absent one, gives 128.
			if (getPreferenceBooleanValue(prefs, "encrypt_backups", false)
					&& org.apache.commons.lang.StringUtils.isNotEmpty(getPreferenceValue(prefs, "encrypt_password"))) {
				parameters.setEncryptFiles(true);
				parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_AES);
				if ("192".equals(getPreferenceValue(prefs, "encrypt_strenght"))) {
					parameters.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_192);
				} else if ("256".equals(getPreferenceValue(prefs, "encrypt_strenght"))) {
					parameters.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_256);
				} else {
					parameters.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_128);
				}
				parameters.setPassword(getPreferenceValue(prefs, "encrypt_password"));
			}
			// The cast holds because files was created as an ArrayList above.
			zipFile.addFiles((ArrayList<File>) files, parameters);
		} catch (Exception e) {
			Log.e("zipFiles", e.getMessage(), e);
			log2File("ElleVel", e);
			ret = "";
		} finally {
			// Every input file, attachment copies included, is deleted in the finally block
			// whether or not the archive was written.
			List<String> filesToDelete = new ArrayList<String>(fileNamesToZipCopy);
			for (String fileToDelete : filesToDelete) {
				deleteFile(fileToDelete);
			}
		}
		// A missing or zero-length archive also counts as failure, so callers get "" rather than a
		// path to an empty file.
		if (!isFileSizeOK(ret)) {
			ret = "";
		}
		return ret;
	}

	/**
	 * @param fileName
	 *            the file name
	 * @return true if the file size is > 0
	 */
	public static boolean isFileSizeOK(String fileName) {
		// Reports whether the file is non-empty; File.length is 0 for a missing file, so "" or an
		// absent path yields false.
		File f = new File(fileName);
		return f != null && f.length() > 0L;
	}

	/**
	 * @param ret
	 *            the path to the backup file
	 * @return true if the verification is ok
	 */
	public static boolean verifyBackupFileZip4j(String ret) {

		// Treats an archive as valid when zip4j can read its file headers. Entry contents and
		// passwords are not checked, and only ZipException turns the result to false.
		boolean result = true;
		ZipInputStream is = null;
		try {
			ZipFile zipFile = new ZipFile(ret);
			@SuppressWarnings("unused")
			List<?> fileHeaderList = zipFile.getFileHeaders();
		} catch (ZipException e) {
			result = false;
			Log.e("ElleVel", e.getMessage(), e);
			log2File("verifyBackupFileZip4j error: " + ret);
			log2File(e.getMessage());
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
				Log.e("ElleVel", e.getMessage(), e);
				log2File(e.getMessage());
			}
		}
		return result;
	}

	/**
	 * Unzip the first entry of a file into the attachments directory.
	 *
	 * @param fileName
	 *            zip file name
	 * @param activity
	 *            the activity used to show error dialogs
	 * @return the unzipped file path or null if the archive could not be read
	 */
	public static String unzipFileZip4j(String fileName, Activity activity) {

		String result = null;
		ZipInputStream is = null;
		String attachmentDir = getAttachmentsDirectory(activity);
		try {

			ZipFile zipFile = new ZipFile(fileName);

			List<?> fileHeaderList = zipFile.getFileHeaders();

			if (fileHeaderList != null) {
				// Only the first entry is extracted. An empty header list makes get(0) throw,
				// which lands in the generic Exception branch: the storage-error flag is set, no
				// dialog is shown, and null is returned.
				FileHeader fileHeader = (FileHeader) fileHeaderList.get(0);

				is = zipFile.getInputStream(fileHeader);
				final int BUFFER = 2048;
				byte data[] = new byte[BUFFER];
				int readBytes = 0;

				// keep only the entry's own name so the output stays inside the attachments directory
				String entryName = fileHeader.getFileName();
				if (entryName != null) {
					entryName = new File(entryName).getName();
				}
				// Thanks to the getName reduction above, an entry such as "dir/../x.bkp" is
				// written as <attachments>/x.bkp.
				result = attachmentDir + entryName;
				File f = new File(result);
				if (f != null) {

					FileOutputStream fos = new FileOutputStream(f);
					BufferedOutputStream out = new BufferedOutputStream(fos, BUFFER);
					try {
					while ((readBytes = is.read(data, 0, BUFFER)) != -1) {
						if (out != null) {
							out.write(data, 0, readBytes);
						}
					}
					if (out != null) {
						out.flush();
					}
					} finally {
					// Closing the buffered stream flushes it and closes fos too; the second close
					// on fos has no further effect.
					if (out != null) {
						out.close();
					}
					if (fos != null) {
						fos.close();
					}
					}
				}
			}

		} catch (IOException e) {
			// Dialogs have to be shown on the UI thread, so the error dialog is posted through
			// runOnUiThread in case the unzip runs on a worker thread.
			BYMApplication.getMyContext().setStorageError(true);
			Log.e("ElleVel", e.getMessage(), e);
			log2File("unzipFileZip4j: " + fileName);
			log2File(e.getMessage(), e);

			activity.runOnUiThread(new Runnable() {
				public void run() {
					Utils.showOKDialog(activity, activity.getResources().getString(R.string.error), activity.getResources()
							.getString(R.string.errorsStorage));
				}
			});
		} catch (ZipException e) {
			BYMApplication.getMyContext().setStorageError(true);
			Log.e("ElleVel", e.getMessage(), e);
			log2File(e.getMessage(), e);

			activity.runOnUiThread(new Runnable() {
				public void run() {
					Utils.showOKDialog(activity, activity.getResources().getString(R.string.error), activity.getResources()
							.getString(R.string.errorsZip));
				}
			});

		} catch (Exception e) {
			// Any other failure, such as an archive without entries, sets the storage-error flag
			// but shows no dialog.
			BYMApplication.getMyContext().setStorageError(true);
			Log.e("ElleVel", e.getMessage(), e);
			log2File(e.getMessage(), e);

		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
				Log.e("ElleVel", e.getMessage(), e);
				log2File(e.getMessage());
			}
		}
		return result;
	}

    /**
     * Extracts every entry under the attachments directory, keeping relative paths, and returns
     * the path of the last entry reached (null when none). Entries that would resolve outside that
     * directory are logged and skipped. A file entry whose parent folder was not created by an
     * earlier directory entry makes FileOutputStream fail, which ends the whole extraction through
     * the IOException branch.
     */
    public static String unzipFileWithSubDirsZip4j(String zipFileName, final Activity context) {
        ZipInputStream zip4jInputStream = null;
        String result = null;
        String dstDir = getAttachmentsDirectory(context);
        try {
            ZipFile z = new ZipFile(zipFileName);
            List<FileHeader> fileHeaderList = z.getFileHeaders();
            if(fileHeaderList!=null) {
                for (int i = 0; i < fileHeaderList.size(); i++) {
                    FileHeader fileHeader = fileHeaderList.get(i);
                    // getCanonicalPath can throw IOException, which is handled like a storage
                    // error for the whole archive.
                    if (!isInsideDirectory(dstDir, dstDir + fileHeader.getFileName())) {
                        log2File("unzipFileWithSubDirsZip4j skipped entry: " + fileHeader.getFileName());
                        continue;
                    }
                    // The previous entry's stream is closed before the next one opens, so at most
                    // one is open; the finally block closes the last.
                    if (zip4jInputStream != null) {
                        try {
                            zip4jInputStream.close();
                        } catch (IOException e1) {
                            log2File(e1.getMessage());
                        }
                    }
                    zip4jInputStream = z.getInputStream(fileHeader);
                    byte buffer[] = new byte[Constans.BUFFER_SIZE];
                    int size = 0;
                    result = dstDir + fileHeader.getFileName();
                    if (fileHeader.isDirectory()) {
                        createDirectoryWithFullPath(result);
                    } else {
                        File f = new File(result);
                        if (f != null) {
                            FileOutputStream fileOutputStream = new FileOutputStream(f);
                            BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream, Constans.BUFFER_SIZE);
                            try {
                                while ((size = zip4jInputStream.read(buffer, 0, Constans.BUFFER_SIZE)) != -1) {
                                    if (bufferedOutputStream != null) {
                                        bufferedOutputStream.write(buffer, 0, size);
                                    }
                                }
                            } catch (Exception eee) {
                                log2File("unzipFileWithSubDirsZip4j result: " + result);
                                log2File(eee.getMessage(), eee);
                            }
                            if (bufferedOutputStream != null) {
                                bufferedOutputStream.flush();
                            }
                            if (bufferedOutputStream != null) {
                                bufferedOutputStream.close();
                            }
                            if (fileOutputStream != null) {
                                fileOutputStream.close();
                            }
                        }
                    }
                }
            }
        } catch(IOException e) {
            BYMApplication.getMyContext().setStorageError(true);
            Log.e("ElleVel", e.getMessage(), e);
            log2File("unzipFileWithSubDirsZip4j: " + zipFileName);
            log2File(e.getMessage(), e);
            context.runOnUiThread(new Runnable() {
                public void run() {
                    Utils.showOKDialog(context, context.getResources().getString(R.string.error), context.getResources().getString(R.string.errorsStorage));
                }
            });
        } catch (ZipException e) {
            BYMApplication.getMyContext().setStorageError(true);
            Log.e("ElleVel", e.getMessage(), e);
            log2File(e.getMessage(), e);
            context.runOnUiThread(new Runnable() {
                public void run() {
                    Utils.showOKDialog(context, context.getResources().getString(R.string.error), context.getResources().getString(R.string.errorsZip));
                }
            });
        } catch(Exception e) {
            BYMApplication.getMyContext().setStorageError(true);
            Log.e("ElleVel", e.getMessage(), e);
            log2File(e.getMessage(), e);
        } finally {
            if (zip4jInputStream != null) {
                try{
                    zip4jInputStream.close();
                } catch (IOException e1) {
                    Log.e("ElleVel", e1.getMessage(), e1);
                    Utils.log2File(e1.getMessage());
                }
            }
        }
        return result;
    }

    /**
     * Canonical paths resolve ".." and symbolic links before the comparison. The
     * separator-terminated prefix keeps a sibling such as /a/attachments2 from passing as inside
     * /a/attachments, while "../x" resolves to /a/x and fails.
     */
    private static boolean isInsideDirectory(String baseDir, String path) throws IOException {
        String base = new File(baseDir).getCanonicalPath();
        String target = new File(path).getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.equals(base) || target.startsWith(prefix);
    }

    /**
     * Multiplies available blocks by block size after widening to long. For example, 1,000,000
     * blocks of 4096 bytes is 4,096,000,000, which would overflow an int. Any failure, such as an
     * empty or missing working directory, gives -1.
     */
    public static long getFreeSpace(Context context) {
        long result = -1;
        try {
            StatFs stat = new StatFs(getWorkingDirectoryFromPreferences(context));
            result = ((long)stat.getAvailableBlocks())*stat.getBlockSize();
        } catch(Exception e) {
            Log.e("zipFiles", e.getMessage(), e);
            log2File("ElleVel", e);
        }
        return result;
    }

    /**
     * Recognises a full disk by the "No space left on device" text in the message; a null or empty
     * message gives false.
     */
    public static boolean isNoFreeSpaceException(IOException ioe) {
        return org.apache.commons.lang.StringUtils.isNotEmpty(ioe.getMessage()) && ioe.getMessage().indexOf("No space left on device") > -1;
    }

    /**
     * Sends a message whose Bundle carries one int under key and returns Handler.sendMessage's
     * result, which is false when the handler's looper is exiting.
     */
    public static boolean sendMessage(Handler handler, String key, int value) {
        Message msg = handler.obtainMessage();
        Bundle b = new Bundle();
        b.putInt(key, value);
        msg.setData(b);
        return handler.sendMessage(msg);
    }

    /**
     * String-valued counterpart of the int sendMessage above.
     */
    public static boolean sendMessage(Handler handler, String key, String value) {
        Message msg = handler.obtainMessage();
        Bundle b = new Bundle();
        b.putString(key, value);
        msg.setData(b);
        return handler.sendMessage(msg);
    }

    /**
     * Cancelling matches on an equal Intent and the same request code, so this has to keep using
     * BackupReceiver and 445321 exactly as scheduleAlarm does.
     */
    public static void cancelAlarm(Context context, AlarmManager alarmManager) {
        Utils.log2File("cancel Alarm");
        Intent intent = new Intent(context, BackupReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 445321, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.cancel(pendingIntent);
    }

    /**
     * The first run comes from perform_time_string (HH:mm, read as today), which argTime
     * overrides; if neither parses, it is set to 15 minutes from now. The existing alarm is
     * cancelled first, then set once and again as a repeating alarm every interval days from the
     * same start. setRepeating with the same PendingIntent replaces the one-shot alarm set just
     * before it.
     */
    public static void scheduleAlarm(Context context, SharedPreferences sharedPreferences, AlarmManager alarmManager, String argTime, String argInterval) {
        Utils.log2File("scheduleAlarm start");
        // Set the alarm here.
        Long now = System.currentTimeMillis();

        Intent intent = new Intent(context, BackupReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 445321, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.cancel(pendingIntent);

        Long time = parseTime(sharedPreferences.getString("perform_time_string", null));
        if(argTime!=null) {
            time = parseTime(argTime);
        }
        // A time already past today is passed on unchanged; AlarmManager fires an RTC alarm whose
        // time has passed right away.
        if (time < 0) {
            time = now+ (1000L*60*15);
        }

        alarmManager.set(AlarmManager.RTC_WAKEUP, time, pendingIntent);
        String intervalString = sharedPreferences.getString("backups_interval", "7");
        if(argInterval!=null) {
            intervalString = argInterval;
        }
        // backups_interval defaults to "7", and argInterval overrides it. A non-numeric value
        // makes parseLong throw. Seven days gives 7 × 86,400,000 = 604,800,000 ms between runs.
        Long interval = Long.parseLong(intervalString);
        // interval is given in days
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, time,
                (1000L * 60 * 60 * 24)*interval,
                pendingIntent);

        // interval is a Long, so 86400000*interval is computed in long arithmetic and cannot
        // overflow here.
        Log.i(context.getClass().getSimpleName(), "Backup scheduled interval: " + (86400000*interval) + " time: " +
                new Date(time).toString() + " at: " + new Date().toString());
        Utils.log2File("Backup scheduled interval: " + (86400000*interval) + " time: " +
                new Date(time).toString() + " at: " + new Date().toString());

    }

    /**
     * Puts today's date in yyyy:MM:dd: form in front of an HH:mm string and parses the whole,
     * giving epoch milliseconds for that time today in the default time zone. For example, "07:30"
     * becomes today at 07:30. A null, empty or unparsable input returns -1.
     */
    public static long parseTime(String time) {
        long result = -1;
        if (!org.apache.commons.lang.StringUtils.isEmpty(time)) {
            SimpleDateFormat df1 = new SimpleDateFormat("yyyy:MM:dd:");
            String timeString = df1.format(new Date()) + time;
            try {
                result = DateUtils.parseDate(timeString, new String[]{"yyyy:MM:dd:HH:mm"}).getTime();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Appends "<Date.toString()>: message" and a "\n\r" pair to the log file; null or empty
     * messages are dropped. getLogFileName runs on every write and recreates the file if it was
     * removed. Write failures go to logcat only.
     */
    public static void log2File(String message) {
        if (!org.apache.commons.lang.StringUtils.isEmpty(message)) {
            FileWriter out = null;
            try {
                out = new FileWriter(Utils.getLogFileName(), true);
                out.write(new Date().toString());
                out.write(": ");
                out.write(message);
                out.write("\n\r");
            } catch (IOException ioe) {
                Log.e("ElleVel", message, ioe);
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException ioe) {
                        Log.e("ElleVel", message, ioe);
                    }
                }
            }
        }
    }

    /**
     * Writes the timestamp and then the stack trace through a PrintWriter that wraps the same
     * FileWriter; closing pw also closes out.
     */
    public static void log2File(Exception e) {
        if (e != null) {
            FileWriter out = null;
            PrintWriter pw = null;
            try {
                out = new FileWriter(Utils.getLogFileName(), true);
                out.write(new Date().toString());
                out.write(": ");
                pw = new PrintWriter(out);
                e.printStackTrace(pw);
                out.write("\n\r");
            } catch (IOException ioe) {
                Log.e("ElleVel", ioe.getMessage(), e);
            } finally {
                if (pw != null) {
                    pw.close();
                }
            }
        }
    }

    /**
     * Writes the timestamp, the message and then the stack trace. A null throwable drops the
     * message as well, since nothing is written in that case.
     */
    public static void log2File(String message, Throwable e) {
        if (e != null) {
            FileWriter out = null;
            PrintWriter pw = null;
            try {
                out = new FileWriter(Utils.getLogFileName(), true);
                out.write(new Date().toString());
                out.write(": " + message);
                out.write("\n\r");
                pw = new PrintWriter(out);
                e.printStackTrace(pw);
                out.write("\n\r");
            } catch (IOException ioe) {
                Log.e("ElleVel", ioe.getMessage(), e);
            } finally {
                if (pw != null) {
                    pw.close();
                }
            }
        }
    }

    /**
     * Builds the log path and, as a side effect, creates the parent directories and an empty file
     * if missing. From KitKat on, it sits under Android/data/com.ellevel on the internal
     * SD directory. Earlier versions use a ElleVel folder on external storage.
     */
    public static String getLogFileName() {
        // The log location depends only on the API level and StorageUtils, not on the
        // app_driectory preference, so logging still works before a working directory is known.
        StringBuilder sb = new StringBuilder();
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT) {
            sb.append(StorageUtils.getInternalSDDirectory());
            sb.append(File.separator);
            sb.append("Android/data/com.ellevel");
        } else {
            sb.append(Environment.getExternalStorageDirectory().getAbsolutePath());
            sb.append(File.separator);
            sb.append("ElleVel");
        }
        sb.append(File.separator);
        sb.append("log.txt");
        File f = new File(sb.toString());
        if (!f.exists()) {
            File parentDir = new File(f.getParent());
            parentDir.mkdirs();
            try {
                f.createNewFile();
            } catch (IOException ioe) {
                Log.e("ElleVel", ioe.getMessage(), ioe);
            }
        }
        return sb.toString();
    }

    /**
     * Posts an ongoing notification that stays after a tap, with id 0 and number 100. Because the
     * id is fixed, each call replaces the previous notification. getNotification is the builder
     * call that produces the Notification on older APIs.
     */
    public static void showNotification(Context context, int iconResource, String title, String text) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder notificationBuilder = new Notification.Builder(context);

        notificationBuilder.setAutoCancel(false);
        notificationBuilder.setContentTitle(title);
        notificationBuilder.setContentText(text);
        notificationBuilder.setSmallIcon(iconResource);
        notificationBuilder.setContentIntent(PendingIntent.getActivity(context.getApplicationContext(), 0, new Intent(), 0));
        notificationBuilder.setOngoing(true);
        notificationBuilder.setNumber(100);
        Notification note = notificationBuilder.getNotification();

        notificationManager.notify(0, note);
    }

    /**
     * Title and message are resource ids; the OK button only dismisses. BadTokenException, raised
     * when the context has no valid window (a finished Activity or a non-Activity context), is
     * logged instead of crashing.
     */
    public static void showOKDialog(Context context, int title, int message) {
        try {
            final AlertDialog simpleMessageDialog = new AlertDialog.Builder(context).create();
            simpleMessageDialog.setTitle(title);
            simpleMessageDialog.setMessage(context.getResources().getString(message));
            simpleMessageDialog.setButton(context.getResources().getString(android.R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) { }
            });
            simpleMessageDialog.show();
        } catch(WindowManager.BadTokenException e) {
            Log.e("ElleVel", e.getMessage(), e);
        }
    }

    /**
     * Variant with a resource id as title and literal text as message.
     */
    public static void showOKDialog(Context context, int title, String message) {
        try {
            final AlertDialog simpleMessageDialog = new AlertDialog.Builder(context).create();
            simpleMessageDialog.setTitle(title);
            simpleMessageDialog.setMessage(message);
            simpleMessageDialog.setButton(context.getResources().getString(android.R.string.ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface arg0, int arg1) { }
                    });
            simpleMessageDialog.show();
        } catch(WindowManager.BadTokenException e) {
            Log.e("ElleVel", e.getMessage(), e);
        }
    }

    /**
     * Variant with literal text for both; the button label is a fixed "OK" instead of the
     * localized android.R.string.ok.
     */
    public static void showOKDialog(Context context, String title, String message) {
        try {
            final AlertDialog simpleMessageDialog = new AlertDialog.Builder(context).create();
            simpleMessageDialog.setTitle(title);
            simpleMessageDialog.setMessage(message);
            simpleMessageDialog.setButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface arg0, int arg1) { }
                    });
            simpleMessageDialog.show();
        } catch(WindowManager.BadTokenException e) {
            Log.e("ElleVel", e.getMessage(), e);
        }
    }

    /**
     * Same dialog as showOKDialog, but pressing OK kills the app's own process.
     */
    public static void showFatalErrorDialog(Context context, String title, String message) {
        try {
            final AlertDialog simpleMessageDialog = new AlertDialog.Builder(context).create();
            simpleMessageDialog.setTitle(title);
            simpleMessageDialog.setMessage(message);
            simpleMessageDialog.setButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            });
            simpleMessageDialog.show();
        } catch(WindowManager.BadTokenException e) {
            Log.e("ElleVel", e.getMessage(), e);
        }
    }

    public static void showToast(String s, boolean isLong, Context context) {
        // 0 and 1 are the values of Toast.LENGTH_SHORT and Toast.LENGTH_LONG.
        int length = 0;
        if(isLong) {
            length = 1;
        }
        Toast result = Toast.makeText(context, s, length);
        result.show();
    }

    /**
     * True only while support_showed is false and run_counter is above 6, i.e. from a stored count
     * of 7 onward.
     */
    public static boolean showSupport(SharedPreferences sharedPreferences) {
        boolean result = false;
        boolean showSupport = sharedPreferences.getBoolean("support_showed", false);
        if (!showSupport) {
            int runCounter = sharedPreferences.getInt("run_counter", 0);
            result = runCounter > 6;
        }
        return result;
    }

    /**
     * The accessors below work on whatever SharedPreferences the caller passes. Each setter takes
     * a fresh editor and calls commit, which writes synchronously and blocks until the write
     * finishes.
     */
    public static String getDriveAccount(SharedPreferences sharedPreferences) {
        return sharedPreferences.getString("drive_account", null);
    }

    public static void setDriveAccount(SharedPreferences sharedPreferences, String accountName) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("drive_account", accountName);
        editor.commit();
    }

    public static String getDriveCatalogId(SharedPreferences sharedPreferences) {
        return sharedPreferences.getString("drive_folder_id", null);
    }

    public static void setDriveCatalogId(SharedPreferences sharedPreferences, String folderId) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("drive_folder_id", folderId);
        editor.commit();
    }

    /**
     * Auto-upload flags for each cloud target default to false when they have never been set.
     */
    public static Boolean getDriveAutoUpload(SharedPreferences sharedPreferences) {
        return sharedPreferences.getBoolean("drive_auto_upload", false);
    }

    public static void setDriveAutoUpload(SharedPreferences sharedPreferences, Boolean isAutoUpload) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("drive_auto_upload", isAutoUpload);
        editor.commit();
    }

    public static Boolean getDropboxAutoUpload(SharedPreferences sharedPreferences) {
        return sharedPreferences.getBoolean("dropbox_auto_upload", false);
    }

    public static void setDropboxAutoUpload(SharedPreferences sharedPreferences, Boolean isAutoUpload) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("dropbox_auto_upload", isAutoUpload);
        editor.commit();
    }

    public static Boolean getOneDriveAutoUpload(SharedPreferences sharedPreferences) {
        return sharedPreferences.getBoolean("onedrive_auto_upload", false);
    }

    public static void setOneDriveAutoUpload(SharedPreferences sharedPreferences, Boolean isAutoUpload) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("onedrive_auto_upload", isAutoUpload);
        editor.commit();
    }

    public static Boolean getOrangeAutoUpload(SharedPreferences sharedPreferences) {
        return sharedPreferences.getBoolean("orange_auto_upload", false);
    }

    public static void setOrangeAutoUpload(SharedPreferences sharedPreferences, Boolean isAutoUpload) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("orange_auto_upload", isAutoUpload);
        editor.commit();
    }

    /**
     * backup_sync_needed defaults to false when absent.
     */
    public static Boolean getSyncNeeded(SharedPreferences sharedPreferences) {
        return sharedPreferences.getBoolean("backup_sync_needed", false);
    }

    public static void setSyncNeeded(SharedPreferences sharedPreferences, Boolean isSyncNeeded) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("backup_sync_needed", isSyncNeeded);
        editor.commit();
    }

    public static Boolean getRestoreOverwrite(SharedPreferences sharedPreferences) {
        return sharedPreferences.getBoolean("restore_overwrite", false);
    }

    public static void setRestoreOverwrite(SharedPreferences sharedPreferences, Boolean status) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("restore_overwrite", status);
        editor.commit();
    }

    /**
     * This is the key getWorkingDirectoryFromPreferences reads; storing a non-empty value pins the
     * working directory and turns detection off.
     */
    public static String getAppCatalog(SharedPreferences sharedPreferences) {
        return sharedPreferences.getString("app_driectory", null);
    }

    public static void setAppCatalog(SharedPreferences sharedPreferences, String catalog) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("app_driectory", catalog);
        editor.commit();
    }

    /**
     * Returns null when the key is absent; a value stored under that key with another type makes
     * getString throw ClassCastException.
     */
    public static String getPreferenceValue(SharedPreferences sharedPreferences, String preferenceName) {
        return sharedPreferences.getString(preferenceName, null);
    }

    public static void setPreferenceValue(SharedPreferences sharedPreferences, String preferenceName, String value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(preferenceName, value);
        editor.commit();
    }

    public static boolean getPreferenceBooleanValue(SharedPreferences sharedPreferences, String preferenceName) {
       return sharedPreferences.getBoolean(preferenceName, false);
    }

    public static boolean getPreferenceBooleanValue(SharedPreferences sharedPreferences, String preferenceName, boolean defaultBooleanValue) {
        return sharedPreferences.getBoolean(preferenceName, defaultBooleanValue);
    }


    // Utility class shared preferences
	public static void setPreferenceBooleanValue(SharedPreferences settings, String preference, boolean value) {
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(preference, value);
		editor.commit();
		return;
	}
    /**
     * Returns defValue when the key is absent.
     */
    public static int getPreferenceIntValue(SharedPreferences settings, String preference, int defValue) {
        int value;
        value = settings.getInt(preference, defValue);
        return value;
    }
    public static void setPreferenceIntValue(SharedPreferences settings, String preference, int value) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(preference, value);
        editor.commit();
        return;
    }

    /**
     * Needs API 11. An absent key yields a new empty HashSet.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static Set<String> getPreferenceStringsSetValue(SharedPreferences settings, String preference) {
        Set<String> value;
        value = settings.getStringSet(preference, new HashSet<>());
        return value;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static void setPreferenceStringsSetValue(SharedPreferences settings, String preference, Set<String> value) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putStringSet(preference, value);
        editor.commit();
        return;
    }

    public static long getPreferenceLongValue(SharedPreferences settings, String preference, long defaultValue) {
        return settings.getLong(preference, defaultValue);
    }

	public static void setPreferenceLongValue(SharedPreferences settings, String preference, long value) {
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong(preference, value);
		editor.commit();
		return;
	}

    public static void removePreference(SharedPreferences settings, String preference) {
		SharedPreferences.Editor editor = settings.edit();
		editor.remove(preference);
		editor.commit();
		return;
	}

    public static boolean contains(SharedPreferences settings, String preference) {
		return settings.contains(preference);
	}

    /**
     * The three overloads open the same private ElleVelPreferences file. Activity and Service are
     * both Contexts, so they behave like the Context overload.
     */
    public static SharedPreferences getSharedPreferences(Activity activity) {
        return activity.getSharedPreferences("ElleVelPreferences", Activity.MODE_PRIVATE);
    }

    public static SharedPreferences getSharedPreferences(Service srv) {
        return srv.getSharedPreferences("ElleVelPreferences", Activity.MODE_PRIVATE);
    }

    public static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences("ElleVelPreferences", Activity.MODE_PRIVATE);
    }

    /**
     * encrypt_backups, encrypt_password, encrypt_strenght and show_images_in_preview are read from
     * this file.
     */
    public static SharedPreferences getDefaultSharedPreferences(Context context) {
        // This is the app's default preference file, which is separate from
        // "ElleVelPreferences".
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    // utility methods
	
	public static int getArrayPosition(String item, String[] array) {
		// Index of the first element equal to item, e.g. "b" in {"a","b","b"} gives 1. A null or
		// empty item, a null or empty array, or no match gives -1.
		int position = -1;
		if(org.apache.commons.lang.StringUtils.isEmpty(item)) {
			return position;
		}
		if(array == null || array.length< 1) {
			return position;
		}
		int pos = 0;
		for(String str : array) {
			if(item.equals(str)) {
				position = pos;
				break;
			}
			pos++;
		}
		
		return position;
	}

	/**
	 * Wait Thread for next minute
	 * @param startTime
	 */
	public static void wait4NextMinute(Date startTime) {
		// Blocks the caller until the start of the minute after startTime. Milliseconds are not
		// cleared, so a start at 10:15:42.350 waits until 10:16:00.350. It polls once a second, so
		// it can return up to about a second late, and interrupts are swallowed.
		Utils.log2File("wait4NextMinute start");
		Calendar startCal = Calendar.getInstance();
		startCal.setTime(startTime);
		startCal.add(Calendar.MINUTE, 1);
		startCal.set(Calendar.SECOND, 0);
		Date now = startCal.getTime();
		// now wait
		while (new Date().compareTo(now) < 0) {
			try {
				Thread.sleep(1000L);
			} catch (InterruptedException e) {
				// ignore
			}
		}
		Utils.log2File("wait4NextMinute end");
	}

    public static String generateContactsPreview(Context context) {
        String fileToPreview = getContactsStorageFileName(context, false);
        int firstContactTokensCount = 0;
        String htmlPreviewFile = geContactsPreviewFileName(context);
        File source = new File(fileToPreview);
        BufferedInputStream bis = null;
        Writer fos = null;
        try {
            bis = new BufferedInputStream(new FileInputStream(source));
            File htmlFile = new File(htmlPreviewFile);
            htmlFile.delete();
            htmlFile.createNewFile();
            fos = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(htmlPreviewFile), "UTF-8"));

        } catch (IOException e) {
            Log.e("ElleVel", e.getMessage(), e);
            Utils.log2File(e.getMessage());
        }
        if (fos != null) {
        Utils.writePreviewHeader(fos);
        Utils.writeContactsTableHeader(context,fos);
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int rc = 0;
        byte[] raw = new byte[200];
        int nContacts= 1;
        while (true) {
            try {
                rc = bis.read(raw, 0, raw.length);
                if (rc == -1) {
                    break;
                }
                // write it to buf
                buf.write(raw, 0, rc);
                boolean hasTokens = false;
                // Contacts written with backup version below 2 end records with Constans.END,
                // later ones with END_SAFE; the version comes from readBackupVersion through the
                // application context.
                if( BYMApplication.getMyContext().getContactsBackupVersion()<2) {
                    hasTokens = ByteTokenizer.hasTokens(buf.toByteArray(), Constans.END);
                } else {
                    hasTokens = ByteTokenizer.hasTokens(buf.toByteArray(), Constans.END_SAFE);
                }
                // The accumulated buffer is tokenized only when it holds a record terminator.
                // Otherwise bytes keep piling up in buf until one arrives.
                if (hasTokens) {
                    ByteTokenizer contactList= null;
                    if( BYMApplication.getMyContext().getContactsBackupVersion() < 2) {
                        contactList = new ByteTokenizer(buf.toByteArray(), Constans.END);
                    } else {
                        contactList = new ByteTokenizer(buf.toByteArray(), Constans.END_SAFE);
                    }
                    while (contactList.hasMoreTokens()) {

                        OrgContact contact = new OrgContact(context);
                        byte[] contactToParse = contactList.nexToken();
                        // The field count of the first record, split on DELIMITER, is measured
                        // once and passed to every fromBytes call, so all contacts are parsed
                        // against that same width.
                        if (firstContactTokensCount == 0) {
                            ByteTokenizer firstContactTokens = new ByteTokenizer(contactToParse, Constans.DELIMITER);
                            firstContactTokensCount = firstContactTokens.countTokens();
                        }
                        contact.fromBytes(contactToParse, firstContactTokensCount);
                        if (!contact.isEmpty()) {
                            // Row numbers count only non-empty contacts, so skipped records leave
                            // no gaps.
                            fos.write(contact.toHtml(nContacts++));
                        }
                    }
                    // Bytes after the last terminator stay in buf. A read that ends halfway
                    // through a record keeps that partial record for the next pass.
                    buf.reset();
                    if (contactList.getCurrentPosition() < contactList.getMaxPosition()) {
                        // get last chunks
                        byte[] remainder = contactList.getRemidner();
                        buf.write(remainder, 0, remainder.length);
                    }
                }
            } catch (IOException ioe) {
                Log.e("ElleVel", ioe.getMessage(), ioe);
                Utils.log2File(ioe.getMessage());
                // An I/O error ends the loop, but the footer is still written so the page is
                // closed.
                break;
            }
        }
        Utils.writePreviewFooter(fos);
        }
        try {
            if (bis != null) {
                bis.close();
            }
            if(fos != null) {
                fos.close();
            }
        } catch (IOException e) {
            Log.e("ElleVel", e.getMessage(), e);
            Utils.log2File(e.getMessage());
        }

        return "file://" + htmlPreviewFile;
    }

    /**
     * Same streaming scheme as the contacts preview, but call records always end with
     * Constans.END, whatever backup version is stored.
     */
    public static String generateCallsPreview(Context context) {
        String fileToPreview = getCallsStorageFileName(context, false);
        String htmlPreviewFile = geCallsPreviewFileName(context);
        File source = new File(fileToPreview);
        Writer fos = null;
        BufferedInputStream bis = null;
        try {
            bis = new BufferedInputStream(new FileInputStream(source));
            File htmlFile = new File(htmlPreviewFile);
            htmlFile.delete();
            htmlFile.createNewFile();
            fos = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(htmlPreviewFile), "UTF-8"));

        } catch (IOException e) {
            Log.e("ElleVel", e.getMessage(), e);
            Utils.log2File(e.getMessage());
        }
        if (fos != null) {
        Utils.writePreviewHeader(fos);
        Utils.writeCallsTableHeader(context,fos);
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int rc = 0;
        byte[] raw = new byte[200];
        int firstCallTokensCount = 0;
        int nCalls = 1;
        while (true) {
            try {
                rc = bis.read(raw, 0, raw.length);
                if (rc == -1) {
                    break;
                }
                // write it to buf
                buf.write(raw, 0, rc);
                if (ByteTokenizer.hasTokens(buf.toByteArray(), Constans.END)) {
                    // has tokens
                    ByteTokenizer callList = new ByteTokenizer(
                            buf.toByteArray(), Constans.END);
                    while (callList.hasMoreTokens()) {

                        OrgCall call = new OrgCall(context);
                        byte[] callToParse = callList.nexToken();
                        // As with contacts, the first record's field count is reused for every
                        // later call record.
                        if (firstCallTokensCount == 0) {
                            ByteTokenizer firstCallTokens = new ByteTokenizer(
                                    callToParse, Constans.DELIMITER);
                            firstCallTokensCount = firstCallTokens
                                    .countTokens();
                        }
                        call.fromBytes(callToParse, firstCallTokensCount);
                        if (!call.isEmpty()) {
                            fos.write(call.toHtml(nCalls++, context));
                        }
                    }
                    // put chunk with incomplete data
                    buf.reset();
                    if (callList.getCurrentPosition() < callList
                            .getMaxPosition()) {

                        // get last chunks
                        byte[] remainder = callList.getRemidner();
                        buf.write(remainder, 0, remainder.length);

                    }
                }
            } catch (IOException ioe) {
                Log.e("ElleVel", ioe.getMessage(), ioe);
                Utils.log2File(ioe.getMessage());
                break;
            }
        }
        Utils.writePreviewFooter(fos);
        }
        try {
            if (bis != null) {
                bis.close();
            }
            if (fos != null) {
                fos.close();
            }
        } catch (IOException e) {
            Log.e("ElleVel", e.getMessage(), e);
            Utils.log2File(e.getMessage());
        }

        return "file://" + htmlPreviewFile;
    }

    /**
     * Builds one page with an SMS table followed by an MMS table. The SMS source is opened only
     * when unzipped_sms.bkp exists, while the HTML file is recreated either way.
     */
    public static String generateSmsPreview(Context context) {
        String fileToPreview = getSmsesStorageFileName(context, false);
        String htmlPreviewFile = geSmsPreviewFileName(context);
        File source = new File(fileToPreview);
        BufferedInputStream bis = null;
        Writer fos = null;
        try {
            if (fileExists(fileToPreview)) {
                bis = new BufferedInputStream(new FileInputStream(source));
            }
            File htmlFile = new File(htmlPreviewFile);
            htmlFile.delete();
            htmlFile.createNewFile();
            fos = new BufferedWriter( new OutputStreamWriter(new FileOutputStream(htmlPreviewFile), "UTF-8"));
        } catch (IOException e) {
            Log.e("ElleVel", e.getMessage(), e);
            Utils.log2File(e.getMessage());
       }

        Utils.writePreviewHeader(fos);
        Utils.writeSMSTableHeader(context, fos);
        int rc;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] raw = new byte[200];
        int nMsges = 1;
        if (fileExists(fileToPreview)) {
            while (true) {
                ByteTokenizer smsList = null;
                try {
                    rc = bis.read(raw, 0, raw.length);
                    if (rc == -1) {
                        break;
                    }
                    // write it to buf
                    buf.write(raw, 0, rc);
                    boolean hasTokens = false;
                    // SMS backup version 0 uses Constans.END as record marker, any other version
                    // END_SAFE.
                    if (BYMApplication.getMyContext().getSmsBackupVersion() == 0) {
                        hasTokens = ByteTokenizer.hasTokens(buf.toByteArray(), Constans.END);
                    } else {
                        hasTokens = ByteTokenizer.hasTokens(buf.toByteArray(), Constans.END_SAFE);
                    }
                    if (hasTokens) {
                        // has tokens
                        if (BYMApplication.getMyContext().getSmsBackupVersion() == 0) {
                            smsList = new ByteTokenizer( buf.toByteArray(), Constans.END);
                        } else {
                            smsList = new ByteTokenizer( buf.toByteArray(), Constans.END_SAFE);
                        }
                        // create messages from tokens
                        while (smsList.hasMoreTokens()) {
                            OrgSms orgSms = new OrgSms();
                            // A malformed record that runs out of fields is replaced by an empty
                            // OrgSms and skipped, so one bad message does not stop the page.
                            try {
                                byte[] smsToParse = smsList.nexToken();
                                orgSms.fromBytes(smsToParse);
                            } catch (NoSuchElementException nse) {
                                // skip
                                orgSms = new OrgSms();
                                Log.e("ElleVel", nse.getMessage(), nse);
                                Utils.log2File(nse.getMessage());
                            }
                            if (!orgSms.isEmpty()) {
                                fos.write(orgSms.toHtml(nMsges++));
                            }
                        }
                        // put chunk with incomplete data
                        buf.reset();
                        if (smsList.getCurrentPosition() < smsList.getMaxPosition()) {
                            // get last chunks
                            byte[] remainder = smsList.getRemidner();
                            buf.write(remainder, 0, remainder.length);
                        }
                    }
                } catch (IOException ioe) {
                    Log.e("ElleVel", ioe.getMessage(), ioe);
                    Utils.log2File(ioe.getMessage());
                    break;
                }
            }
        }
        try {
            if (bis != null) {
                bis.close();
            }

        } catch (IOException e) {
            Log.e("ElleVel", e.getMessage(), e);
            Utils.log2File(e.getMessage());
        }
        try {
            // If unzipped_mms.bkp is missing, source still points at the SMS file, but the read
            // loop below is guarded by the MMS file's existence, so no MMS rows are written.
            fileToPreview = getMmsesStorageFileName(context, false);
            if (fileExists(fileToPreview)) {
                source = new File(fileToPreview);
            }
            FileInputStream fis = new FileInputStream(source);
            bis = new BufferedInputStream(fis);
        } catch (IOException e) {
            Log.e("ElleVel", e.getMessage(), e);
            Utils.log2File(e.getMessage());
        }

        // Closes the SMS table and opens a second one for MMS; the final writePreviewFooter closes
        // that second table.
        Utils.writeTableEnd(fos);
        Utils.writeTableStart(fos);
        Utils.writeMMSTableHeader(context ,fos);
        buf = new ByteArrayOutputStream();

        raw = new byte[200];
        nMsges = 1;
        if (fileExists(fileToPreview)) {
            while (true) {
                try {
                    rc = bis.read(raw, 0, raw.length);
                    if (rc == -1) {
                        break;
                    }
                    // write it to buf
                    buf.write(raw, 0, rc);
                    // MMS records always end with Constans.END, whatever getMmsBackupVersion
                    // holds.
                    if (ByteTokenizer.hasTokens(buf.toByteArray(), Constans.END)) {
                        // has tokens
                        ByteTokenizer mmsList = new ByteTokenizer( buf.toByteArray(), Constans.END);
                        // create messages from tokens
                        while (mmsList.hasMoreTokens()) {
                            OrgMms orgMms = new OrgMms(context);
                            byte[] mmsToParse = mmsList.nexToken();

                            orgMms.fromBytes(mmsToParse);
                            if (!orgMms.isEmpty()) {
                                fos.write(orgMms.toHtml(nMsges++));
                            }
                        }
                        // put chunk with incomplete data
                        buf.reset();
                        if (mmsList.getCurrentPosition() < mmsList.getMaxPosition()) {
                            // get last chunks
                            byte[] remainder = mmsList.getRemidner();
                            buf.write(remainder, 0, remainder.length);

                        }
                    }
                } catch (IOException ioe) {
                    Log.e("ElleVel", ioe.getMessage(),ioe);
                    Utils.log2File(ioe.getMessage());
                    break;
                }
            }
        }
        Utils.writePreviewFooter(fos);
        try {
            if (bis != null) {
                bis.close();
            }
            if(fos != null) {
                fos.close();
            }
        } catch (IOException e) {
            Log.e("ElleVel", e.getMessage(), e);
            Utils.log2File(e.getMessage());
        }

        return "file://" + htmlPreviewFile;
    }

    /**
     * Reads version.bkp lines such as "sms.bkp=1" and stores the integer after '=' in the
     * application context for calendar, SMS, MMS and contacts. Matching is by substring, so
     * "unzipped_sms.bkp=1" would also count. A missing file leaves the stored versions unchanged.
     */
    @Deprecated
    public static void readBackupVersion(Context context) {
        String fileToPreview = getVersionsStorageFileName(context);
        if (fileExists(fileToPreview)) {
            File source = new File(fileToPreview);
            FileReader fr = null;
            try {
                fr = new FileReader(source);
                BufferedReader br = new BufferedReader(fr);
                String line;
                while ((line = br.readLine()) != null) {
                if (org.apache.commons.lang.StringUtils.isNotEmpty(line) && line.indexOf("calendar.bkp") > -1) {
                    String v = line.substring(line.indexOf('=') + 1);
                    // isNumber also accepts forms such as "1.5", for which toInt returns its
                    // default of 0.
                    if (NumberUtils.isNumber(v)) {
                        BYMApplication.getMyContext().setEventBackupVersion(
                                NumberUtils.toInt(v));
                    }
                }
                if (org.apache.commons.lang.StringUtils.isNotEmpty(line) && line.indexOf("sms.bkp") > -1) {
                    String v = line.substring(line.indexOf('=') + 1);
                    if (NumberUtils.isNumber(v)) {
                        BYMApplication.getMyContext().setSmsBackupVersion(
                                NumberUtils.toInt(v));
                    }
                }
                if (org.apache.commons.lang.StringUtils.isNotEmpty(line) && line.indexOf("mms.bkp") > -1) {
                    String v = line.substring(line.indexOf('=') + 1);
                    if (NumberUtils.isNumber(v)) {
                        BYMApplication.getMyContext().setMmsBackupVersion(NumberUtils.toInt(v));
                    }
                }
                if (org.apache.commons.lang.StringUtils.isNotEmpty(line)
                        && line.indexOf("contacts.bkp") > -1) {
                    String v = line.substring(line.indexOf('=') + 1);
                    if (NumberUtils.isNumber(v)) {
                        BYMApplication.getMyContext().setContactsBackupVersion(
                                NumberUtils.toInt(v));
                    }
                }
                }

            } catch (IOException e) {
                Log.e("ElleVel", e.getMessage(), e);
            } finally {
                if (fr != null) {
                    try {
                        fr.close();
                    } catch (IOException ioe) {
                        Log.e("ElleVel", ioe.getMessage(), ioe);
                    }
                }
            }
        }
    }

    /**
     * Stream variant of the parser. The "\n\r" pairs written by writeBackupVersion read back as a
     * value line followed by an empty line, which isNotEmpty skips. The do-while also runs once
     * with the final null line, which matches nothing. br is not closed, so the caller keeps
     * ownership of inputStream.
     */
    public static void readBackupVersion(InputStream inputStream) {
        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            do {
                line = br.readLine();
                if (org.apache.commons.lang.StringUtils.isNotEmpty(line) && line.indexOf("calendar.bkp") > -1) {
                    String v = line.substring(line.indexOf('=') + 1);
                    if (NumberUtils.isNumber(v)) {
                        BYMApplication.getMyContext().setEventBackupVersion(
                                NumberUtils.toInt(v));
                    }
                }
                if (org.apache.commons.lang.StringUtils.isNotEmpty(line) && line.indexOf("sms.bkp") > -1) {
                    String v = line.substring(line.indexOf('=') + 1);
                    if (NumberUtils.isNumber(v)) {
                        BYMApplication.getMyContext().setSmsBackupVersion(
                                NumberUtils.toInt(v));
                    }
                }
                if (org.apache.commons.lang.StringUtils.isNotEmpty(line) && line.indexOf("mms.bkp") > -1) {
                    String v = line.substring(line.indexOf('=') + 1);
                    if (NumberUtils.isNumber(v)) {
                        BYMApplication.getMyContext().setMmsBackupVersion(NumberUtils.toInt(v));
                    }
                }
                if (org.apache.commons.lang.StringUtils.isNotEmpty(line)
                        && line.indexOf("contacts.bkp") > -1) {
                    String v = line.substring(line.indexOf('=') + 1);
                    if (NumberUtils.isNumber(v)) {
                        BYMApplication.getMyContext().setContactsBackupVersion(
                                NumberUtils.toInt(v));
                    }
                }
            } while (line != null);

        } catch (IOException e) {
            Log.e("ElleVel", e.getMessage(), e);
        }
    }

	/**
	 * Records fixed versions (calendar 1, SMS 1, MMS 1, contacts 4), each line ended by "\n\r",
	 * truncating any earlier file. With these values, later previews pick END_SAFE for contacts (4
	 * is not below 2), SMS (1 is not 0) and calendar events (1 is not 0). The path is added to the
	 * list before writing, so it is zipped even when the write fails.
	 */
	public static void writeBackupVersion(Context context, List<String> outputStorageFilesList) {
		String fileToBackup = getVersionsStorageFileName(context);
		outputStorageFilesList.add(fileToBackup);
		FileWriter fw = null;
		try {
			
			fw = new FileWriter(fileToBackup, false);
			fw.write("calendar.bkp");
			fw.write("=");
			fw.write("1");
			fw.write("\n\r");
            fw.write("sms.bkp");
            fw.write("=");
            fw.write("1");
            fw.write("\n\r");
            fw.write("mms.bkp");
            fw.write("=");
            fw.write("1");
            fw.write("\n\r");
            fw.write("contacts.bkp");
			fw.write("=");
			fw.write("4");
			fw.write("\n\r");
		} catch (IOException ioe) {
			Log.e("ElleVel",ioe.getMessage(),ioe);
		} finally {
			if(fw!= null) {
				try {
					fw.close();
				} catch (IOException ioe1) {
					Log.e("ElleVel",ioe1.getMessage(),ioe1);
				}
			}
		}
	}
				
	/* 
	 * Logs the fields of dest and then of every record read from input,
	 * one record at a time, through logTokenizerPart.
	 */ 
	public static boolean anonymize(byte[] dest,BufferedInputStream input) { 
            // dest is split on DELIMITER and logged first. The stream is then read in 200-byte
            // chunks, and complete records in bos are logged field by field, with the incomplete
            // tail carried over. It returns true whatever happened; read errors are only logged.
            ByteTokenizer tokinizer = new ByteTokenizer(dest,Constans.DELIMITER);
            logTokenizerPart(tokinizer);
		byte [] buffer = new byte[200];
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			int dataread;
			while ((dataread = input.read(buffer,0,buffer.length)) != -1) {
                            bos.write(buffer,0,dataread);
                            /*Start anonymize line */
                            if(ByteTokenizer.hasTokens(buffer, Constans.END)){
                                ByteTokenizer lines = new ByteTokenizer(bos.toByteArray(),Constans.END);
                                while(lines.hasMoreTokens()){
                                    logTokenizerPart(lines);
                                }
                                bos.reset();
                                if (lines.getCurrentPosition()<lines.getMaxPosition()){
                                    byte [] reminder = lines.getRemidner();
                                    bos.write(reminder);
                                }
                            }
                        }
			
		} catch (IOException e) {
			Log.e("ElleVel",e.getMessage(),e);
                        log2File(e.getMessage());
		}catch (NoSuchElementException e1) {
			Log.e("ElleVel",e1.getMessage(),e1);
			log2File(e1.getMessage());
		}
		return true;
	}
        /**
         * Fields longer than 3 bytes keep their first two bytes and have the rest overwritten with
         * 'x', e.g. "secret" becomes "sexxxx"; fields of 1 to 3 bytes are logged as they are. The
         * token bytes are changed in place. A null or empty field adds only the delimiter.
         */
        private static void logTokenizerPart(ByteTokenizer tokinizer){
            StringBuilder logLineBulider = new StringBuilder();
            while(tokinizer.hasNextToken()){
                byte [] part = tokinizer.nexToken();
                if(part != null && part.length>0){
                    if(part.length>3){
                        // mask everything after the first two bytes
                        for(int i=2;i<part.length;i++){
                            part[i]='x';
                        }
                    }
                    logLineBulider.append(new String(part));
                }
                logLineBulider.append(Constans.DELIMITER);
            }
            logLineBulider.append(Constans.END);
            log2File(logLineBulider.toString());
        }
    public static String generateCalendarPreview(Context context){
        // Events preview with the same streaming loop; the marker is Constans.END when the event
        // backup version is 0 and END_SAFE otherwise. If the source cannot be opened, out stays
        // null and only the URL is returned.
        String fileName = Utils.getCalendarStorageFileName(context,false);
        String filePreview = Utils.getCalendarPreviewFileName(context);
        FileInputStream inputStream=null;
        File inputFile = new File(fileName);
        BufferedInputStream bi=null;
        Writer out = null;
        try {
            inputStream = new FileInputStream(inputFile);
            bi = new BufferedInputStream(inputStream);
            File output = new File(filePreview);
            output.delete();
            output.createNewFile();
            out = new BufferedWriter(new OutputStreamWriter(
                                    new FileOutputStream(filePreview),"UTF-8"));

        } catch (IOException ioe) {
                Log.e("ElleVel",ioe.getMessage(),ioe);
                log2File(ioe.getMessage());
        }
        if (out != null) {
        writePreviewHeader(out);
        writeCalendarTableHeader(context, out);
						
        int eventCounter = 1;
        OrgEvent event =null;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte [] buffer = new byte[200];
        try {
            int dataread;
            while ((dataread = bi.read(buffer,0,buffer.length)) != -1) {
                bos.write(buffer,0,dataread);
                /* Parse the complete records read so far */
                if(BYMApplication.getMyContext().getEventBackupVersion()==0 ? ByteTokenizer.hasTokens(bos.toByteArray(), Constans.END) :
                    ByteTokenizer.hasTokens(bos.toByteArray(), Constans.END_SAFE)){
                    
                    ByteTokenizer lines = BYMApplication.getMyContext().getEventBackupVersion()==0 ?
                            new ByteTokenizer(bos.toByteArray(),Constans.END) :
                                new ByteTokenizer(bos.toByteArray(),Constans.END_SAFE);
                    
                    while(lines.hasMoreTokens()){
                        event = new OrgEvent();
                        event.fromBytes(lines.nexToken());
                        if(!event.isEmpty()){
                            out.write(event.toHtml(eventCounter));
                            eventCounter++;
                        }
                        
                    }
                    // Only the bytes after the last marker stay in bos. A 300-byte record has its
                    // first 200 bytes waiting here and is written after the read that completes its
                    // marker.
                    bos.reset();
                    if (lines.getCurrentPosition()<lines.getMaxPosition()){
                        byte [] reminder = lines.getRemidner();
                        bos.write(reminder);
                    }
                }
            }
        
        } catch (IOException ioe) {
            Log.e("ElleVel",ioe.getMessage(),ioe);
            log2File(ioe.getMessage());
        }
        writePreviewFooter(out);
        }
        try {
            if (bi != null)
                bi.close();
            if (out != null){
                out.close();
            }
        } catch (IOException e) {
            Log.e("ElleVel",e.getMessage(),e);
            log2File(e.getMessage());
        }

        return "file://"+filePreview;
    }
    public static String generateBookmarksPreview(Context context){
           // Bookmarks preview; records always end with Constans.END and Bookmark.toHtml receives
           // the context.
           String fileName = Utils.getBookmarksStorageFileName(context,false);
           String filePreview = Utils.getBookmarksPreviewFileName(context);
           FileInputStream inputStream=null;
           File inputFile = new File(fileName);
           BufferedInputStream bi=null;
           Writer out = null;
           try {
               inputStream = new FileInputStream(inputFile);
               bi = new BufferedInputStream(inputStream);
               File output = new File(filePreview);
               output.delete();
               output.createNewFile();
               out = new BufferedWriter(new OutputStreamWriter(
                                       new FileOutputStream(filePreview),"UTF-8"));

           } catch (IOException ioe) {
                   Log.e("ElleVel",ioe.getMessage(),ioe);
                   log2File(ioe.getMessage());
           }
           if (out != null) {
           writePreviewHeader(out);
           writeBookmarksTableHeader(context,out);
	
           int bookmarkCounter = 1;
           Bookmark bookmark =null;
           ByteArrayOutputStream bos = new ByteArrayOutputStream();
           byte [] buffer = new byte[200];
           try {
                   int dataread;
                   while ((dataread = bi.read(buffer,0,buffer.length)) != -1) {
                       
                           bos.write(buffer,0,dataread);
                           /* Parse the complete records read so far */
                           if(ByteTokenizer.hasTokens(bos.toByteArray(), Constans.END)){
                        	
                               ByteTokenizer lines = new ByteTokenizer(bos.toByteArray(),Constans.END);
                               while(lines.hasMoreTokens()){
                            	 
                            	   bookmark = new Bookmark(context);
                                     bookmark.fromBytes(lines.nexToken());
                                     if(!bookmark.isEmpty()){
                                   out.write(bookmark.toHtml(bookmarkCounter, context));
                                   bookmarkCounter++;
                                     }
                                   
                               }
                               bos.reset();
                               if (lines.getCurrentPosition()<lines.getMaxPosition()){
                                   byte [] reminder = lines.getRemidner();
                                   bos.write(reminder);
                               }
                           }
                      
                   }
           
           } catch (IOException ioe) {
               Log.e("ElleVel",ioe.getMessage(),ioe);
               log2File(ioe.getMessage());
           }

           writePreviewFooter(out);
           }
           
           try {
               if (bi != null)
                   bi.close();
               if (out != null){
                   out.close();
               }
           } catch (IOException e) {
               Log.e("ElleVel",e.getMessage(),e);
               log2File(e.getMessage());
           }
	
           return "file://"+filePreview;
       }
    public static String generateSettingsPreview(Context context){
        // Settings preview, using the two-column name/value header.
        String fileName = Utils.getSettingsStorageFileName(context,false);
        String filePreview = Utils.getSettingsPreviewFileName(context);
        FileInputStream inputStream=null;
        File inputFile = new File(fileName);
        BufferedInputStream bi=null;
        Writer out = null;
        try {
            inputStream = new FileInputStream(inputFile);
            bi = new BufferedInputStream(inputStream);
            File output = new File(filePreview);
            output.delete();
            output.createNewFile();
            out = new BufferedWriter(new OutputStreamWriter(
                                    new FileOutputStream(filePreview),"UTF-8"));

        } catch (IOException ioe) {
                Log.e("ElleVel",ioe.getMessage(),ioe);
                log2File(ioe.getMessage());
        }
        if (out != null) {
        writePreviewHeader(out);
        writeSettingsTableHeader(context, out);
						
        int settingCounter = 1;
        Setting setting =null;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte [] buffer = new byte[200];
        try {
            int dataread;
            while ((dataread = bi.read(buffer,0,buffer.length)) != -1) {
                bos.write(buffer,0,dataread);
                /* Parse the complete records read so far */
                if(ByteTokenizer.hasTokens(bos.toByteArray(), Constans.END)){
                    ByteTokenizer lines = new ByteTokenizer(bos.toByteArray(),Constans.END);
                    while(lines.hasMoreTokens()){
                        setting = new Setting();
                        setting.fromBytes(lines.nexToken());
                        if(!setting.isEmpty()){
                            out.write(setting.toHtml(settingCounter, context));
                            settingCounter++;
                        }
                        
                    }
                    bos.reset();
                    if (lines.getCurrentPosition()<lines.getMaxPosition()){
                        byte [] reminder = lines.getRemidner();
                        bos.write(reminder);
                    }
                }
            }
        
        } catch (IOException ioe) {
            Log.e("ElleVel",ioe.getMessage(),ioe);
            log2File(ioe.getMessage());
        }

        writePreviewFooter(out);
        }
        
        try {
            if (bi != null)
                bi.close();
            if (out != null){
                out.close();
            }
        } catch (IOException e) {
            Log.e("ElleVel",e.getMessage(),e);
            log2File(e.getMessage());
        }

        return "file://"+filePreview;
    }
    
    public static String generateSecureSettingsPreview(Context context){
        // Secure settings are rendered with the same Setting model and header as ordinary
        // settings, written to secure.html.
        String fileName = Utils.getSecureSettingsStorageFileName(context,false);
        String filePreview = Utils.getSecureSettingsPreviewFileName(context);
        FileInputStream inputStream=null;
        File inputFile = new File(fileName);
        BufferedInputStream bi=null;
        Writer out = null;
        try {
            inputStream = new FileInputStream(inputFile);
            bi = new BufferedInputStream(inputStream);
            File output = new File(filePreview);
            output.delete();
            output.createNewFile();
            out = new BufferedWriter(new OutputStreamWriter(
                                    new FileOutputStream(filePreview),"UTF-8"));

        } catch (IOException ioe) {
                Log.e("ElleVel",ioe.getMessage(),ioe);
                log2File(ioe.getMessage());
        }
        if (out != null) {
        writePreviewHeader(out);
        writeSettingsTableHeader(context, out);
						
        int settingCounter = 1;
        Setting setting =null;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte [] buffer = new byte[200];
        try {
            int dataread;
            while ((dataread = bi.read(buffer,0,buffer.length)) != -1) {
                bos.write(buffer,0,dataread);
                /* Parse the complete records read so far */
                if(ByteTokenizer.hasTokens(bos.toByteArray(), Constans.END)){
                    ByteTokenizer lines = new ByteTokenizer(bos.toByteArray(),Constans.END);
                    while(lines.hasMoreTokens()){
                        setting = new Setting();
                        setting.fromBytes(lines.nexToken());
                        if(!setting.isEmpty()){
                            out.write(setting.toHtml(settingCounter, context));
                            settingCounter++;
                        }
                        
                    }
                    bos.reset();
                    if (lines.getCurrentPosition()<lines.getMaxPosition()){
                        byte [] reminder = lines.getRemidner();
                        bos.write(reminder);
                    }
                }
            }
        
        } catch (IOException ioe) {
            Log.e("ElleVel",ioe.getMessage(),ioe);
            log2File(ioe.getMessage());
        }

        writePreviewFooter(out);
        }
        
        try {
            if (bi != null)
                bi.close();
            if (out != null){
                out.close();
            }
        } catch (IOException e) {
            Log.e("ElleVel",e.getMessage(),e);
            log2File(e.getMessage());
        }

        return "file://"+filePreview;
    } 
    public static String generateApnsPreview(Context context){
        // APN preview; its header has 16 cells, a leading number cell and 15 named columns.
        String fileName = Utils.getApnsStorageFileName(context,false);
        String filePreview = Utils.getApnsPreviewFileName(context);
        FileInputStream inputStream=null;
        File inputFile = new File(fileName);
        BufferedInputStream bi=null;
        Writer out = null;
        try {
            inputStream = new FileInputStream(inputFile);
            bi = new BufferedInputStream(inputStream);
            File output = new File(filePreview);
            output.delete();
            output.createNewFile();
            out = new BufferedWriter(new OutputStreamWriter(
                                    new FileOutputStream(filePreview),"UTF-8"));

        } catch (IOException ioe) {
                Log.e("ElleVel",ioe.getMessage(),ioe);
                log2File(ioe.getMessage());
        }
        if (out != null) {
        writePreviewHeader(out);
        writeApnsTableHeader(context, out);
						
        int settingCounter = 1;
        Apn apn =null;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte [] buffer = new byte[200];
        try {
            int dataread;
            while ((dataread = bi.read(buffer,0,buffer.length)) != -1) {
                bos.write(buffer,0,dataread);
                /* Parse the complete records read so far */
                if(ByteTokenizer.hasTokens(bos.toByteArray(), Constans.END)){
                    ByteTokenizer lines = new ByteTokenizer(bos.toByteArray(),Constans.END);
                    while(lines.hasMoreTokens()){			                                	
                        apn = new Apn();
                        apn.fromBytes(lines.nexToken());
                        if(!apn.isEmpty()){
                            out.write(apn.toHtml(settingCounter,context));
                            settingCounter++;
                        }
                        
                    }
                    bos.reset();
                    if (lines.getCurrentPosition()<lines.getMaxPosition()){
                        byte [] reminder = lines.getRemidner();
                        bos.write(reminder);
                    }
                }
            }
        
        } catch (IOException ioe) {
            Log.e("ElleVel",ioe.getMessage(),ioe);
            log2File(ioe.getMessage());
        }

        writePreviewFooter(out);
        }
        
        try {
            if (bi != null)
                bi.close();
            if (out != null){
                out.close();
            }
        } catch (IOException e) {
            Log.e("ElleVel",e.getMessage(),e);
            log2File(e.getMessage());
        }

        return "file://"+filePreview;
    }
    public static String generateUserDictionaryPreview(Context context){
           // User dictionary preview; one Word per record under a single-column header.
           String fileName = Utils.getUserDictionaryStorageFileName(context,false);
           String filePreview = Utils.getUserDictionaryPreviewFileName(context);
           FileInputStream inputStream=null;
           File inputFile = new File(fileName);
           BufferedInputStream bi = null;
           Writer out = null;
           try {
               inputStream = new FileInputStream(inputFile);
               bi = new BufferedInputStream(inputStream);
               File output = new File(filePreview);
               output.delete();
               output.createNewFile();
               out = new BufferedWriter(new OutputStreamWriter(
                                       new FileOutputStream(filePreview),"UTF-8"));

           } catch (IOException ioe) {
                   Log.e("ElleVel",ioe.getMessage(),ioe);
                   log2File(ioe.getMessage());
           }
           if (out != null) {
           writePreviewHeader(out);
           writeUserDictionaryTableHeader(context, out);
						
           int settingCounter = 1;
           Word word =null;
           ByteArrayOutputStream bos = new ByteArrayOutputStream();
           byte [] buffer = new byte[200];
           try {
               int dataread;
               while ((dataread = bi.read(buffer,0,buffer.length)) != -1) {
                   bos.write(buffer,0,dataread);
                   /* Parse the complete records read so far */
                   if(ByteTokenizer.hasTokens(bos.toByteArray(), Constans.END)){
                       ByteTokenizer lines = new ByteTokenizer(bos.toByteArray(),Constans.END);
                       while(lines.hasMoreTokens()){			                                	
                       	word = new Word();
                       	word.fromBytes(lines.nexToken());
                       	if(!word.isEmpty()){
                       		out.write(word.toHtml(settingCounter,context));
                               settingCounter++;
                       	}
                           
                       }
                       bos.reset();
                       if (lines.getCurrentPosition()<lines.getMaxPosition()){
                           byte [] reminder = lines.getRemidner();
                           bos.write(reminder);
                       }
                   }
               }
           
           } catch (IOException ioe) {
               Log.e("ElleVel",ioe.getMessage(),ioe);
               log2File(ioe.getMessage());
           }

           writePreviewFooter(out);
           }
           
           try {
               if (bi != null)
                   bi.close();
               if (out != null){
                   out.close();
               }
           } catch (IOException e) {
               Log.e("ElleVel",e.getMessage(),e);
               log2File(e.getMessage());
           }

           return "file://"+filePreview;
    }
    public static String generateWifiPreview(Context context){
        // Wi-Fi preview. Instead of chunked tokenizing, the whole stream is handed to
        // WpaSupplicantConfig.parseStream and the returned networks are written in list order,
        // skipping empty ones.
        String fileName = Utils.getWifiStorageFileName(context,false);
        String filePreview = Utils.getWifiPreviewFileName(context);
        FileInputStream inputStream=null;
        File inputFile = new File(fileName);
        BufferedInputStream bi=null;
        Writer out = null;
        try {
            inputStream = new FileInputStream(inputFile);
            bi = new BufferedInputStream(inputStream);
            File output = new File(filePreview);
            output.delete();
            output.createNewFile();
            out = new BufferedWriter(new OutputStreamWriter(
                                    new FileOutputStream(filePreview),"UTF-8"));

        } catch (IOException ioe) {
                Log.e("ElleVel",ioe.getMessage(),ioe);
                log2File(ioe.getMessage());
        }
        if (out != null) {
        writePreviewHeader(out);
        writeWifiTableHeader(context, out);
		ArrayList<Wifi> networks=WpaSupplicantConfig.parseStream(bi);
		int settingCounter = 1;
		try{
			for(Wifi wifi : networks){
                          if(!wifi.isEmpty()){
				out.write(wifi.toHtml(settingCounter, context));
				settingCounter++;
                          }
			}
		}catch(IOException ioe){
			Log.e("ElleVel",ioe.getMessage(),ioe);
                        log2File(ioe.getMessage());
		}
        writePreviewFooter(out);
        }
        
        try {
            if (bi != null)
                bi.close();
            if (out != null){
                out.close();
            }
        } catch (IOException e) {
            Log.e("ElleVel",e.getMessage(),e);
            log2File(e.getMessage());
        }

        return "file://"+filePreview;
    }
    public static String generateAppsPreview(Context context){
        // Apps preview from unzipped_apps.bkp, written to apps.html.
        String fileName = Utils.getAppsStorageFileName(context,false);
        String filePreview = Utils.getAppsPreviewFileName(context);
        FileInputStream inputStream=null;
        File inputFile = new File(fileName);
        BufferedInputStream bi=null;
        Writer out = null;
        try {
            inputStream = new FileInputStream(inputFile);
            bi = new BufferedInputStream(inputStream);
            File output = new File(filePreview);
            output.delete();
            output.createNewFile();
            out = new BufferedWriter(new OutputStreamWriter(
                                    new FileOutputStream(filePreview),"UTF-8"));

        } catch (IOException ioe) {
                Log.e("ElleVel",ioe.getMessage(),ioe);
                log2File(ioe.getMessage());
        }
        if(out!=null){
	        writePreviewHeader(out);
	        writeAppsTableHeader(context, out);
							
	        int appsCounter = 1;
	        App app =null;
	        ByteArrayOutputStream bos = new ByteArrayOutputStream();
	        byte [] buffer = new byte[200];
	        try {
	            int dataread;
	            while ((dataread = bi.read(buffer,0,buffer.length)) != -1) {
	                bos.write(buffer,0,dataread);
	                /* Parse the complete records read so far */
	                if(ByteTokenizer.hasTokens(bos.toByteArray(), Constans.END)){
	                    ByteTokenizer lines = new ByteTokenizer(bos.toByteArray(),Constans.END);
	                    while(lines.hasMoreTokens()){			                                	
	                        app = new App(context);
	                        app.fromBytes(lines.nexToken());
	                        if(!app.isEmpty()){
	                        	out.write(app.toHtml(appsCounter,context));
	                        	appsCounter++;
	                        }
	                    }
	                    bos.reset();
	                    if (lines.getCurrentPosition()<lines.getMaxPosition()){
	                        byte [] reminder = lines.getRemidner();
	                        bos.write(reminder);
	                    }
	                }
	            }
	        
	        } catch (IOException ioe) {
	            Log.e("ElleVel",ioe.getMessage(),ioe);
	            log2File(ioe.getMessage());
	        }

	        writePreviewFooter(out);
        }
        
        try {
            if (bi != null)
                bi.close();
            if (out != null){
                out.close();
            }
        } catch (IOException e) {
            Log.e("ElleVel",e.getMessage(),e);
            log2File(e.getMessage());
        }

        return "file://"+filePreview;
    } 
    
    /**
     * Renders the app-data record file into appsData.html, reusing the App model and the apps
     * table header.
     */
    public static String generateAppsDataPreview(Context ctx) {
    	String fileName = getAppsDataStorageFileName(ctx, false);
    	String filePreview = getAppsDataPreviewFileName(ctx);
    	
        File file = new File(fileName);

		BufferedInputStream bis = null;
		int count;
		Writer writer = null;
		try {
			FileInputStream fis = new FileInputStream(file);
			bis = new BufferedInputStream(fis);
			File previewFile = new File(filePreview);
			previewFile.delete();
			previewFile.createNewFile();
			
			writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(filePreview),"UTF-8"));
		} catch (IOException e) {
			Log.e("ElleVel", e.getMessage(), e);
            Utils.log2File(e.getMessage());
		}
		
		if (writer != null) {
			writePreviewHeader(writer);
			writeAppsTableHeader(ctx, writer);
        		 
			byte[] data = new byte[200];
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
        		
			int i = 1;
        	try {
				while ((count = bis.read(data, 0, data.length)) != -1) {
					bos.write(data, 0, count);
					// Tokenizing only starts once bos holds Constans.END; until then the bytes
					// just pile up in bos.
					if (ByteTokenizer.hasTokens(bos.toByteArray(), Constans.END)) {
						ByteTokenizer tkz = new ByteTokenizer(bos.toByteArray(), Constans.END);
						while(tkz.hasMoreTokens()) {
							byte[] bytes = tkz.nexToken();
							App app = new App(ctx);
							app.fromBytes(bytes);
							if (!app.isEmpty()) {
								writer.write(app.toHtml(i++, ctx));
							} 
						}
    					
						bos.reset();
						if (tkz.getCurrentPosition() < tkz.getMaxPosition()) {
							byte[] reminder = tkz.getRemidner();
							bos.write(reminder, 0, reminder.length);
						}
					}
				}
			} catch (IOException e) {
				Log.e("ElleVel", e.getMessage(), e);
	            Utils.log2File(e.getMessage());
			}
			writePreviewFooter(writer);
		}
		
		try {
			if (bis != null) {
				bis.close();
			}
			if (writer != null) {
				writer.close();
			}
		} catch (IOException e) {
			Log.e("ElleVel", e.getMessage(), e);
            Utils.log2File(e.getMessage());
		}
    	return "file://" + filePreview;
    }
   
     
	/**
	 * Opens the document, styles, body and the first <TABLE>. The matching close tags come from
	 * writePreviewFooter, so a generator has to call this before its rows and the footer after
	 * them.
	 */
	private static void writePreviewHeader(Writer writer) {
    	try {
			writer.write("<HTML>");
			writer.write("<HEADER><meta http-equiv=\"Content-Type\" content=\"text/html;charset=utf-8\" >" +
				"<meta name=\"viewport\" content=\"target-densitydpi=medium-dpi\" /></HEADER>");
			writer.write("<style type=\"text/css\"> table, table td, table th {padding: 2px;} </style>");
			writer.write("<style type=\"text/css\"> h1 {font-size:150%} </style>");
			writer.write("<BODY>");
			writer.write("<TABLE>");
		} catch (IOException e) {
			Log.e("ElleVel", e.getMessage(), e);
            Utils.log2File(e.getMessage());
		}
    }
	
	/**
	 * Used by generateSmsPreview, with writeTableEnd, to start the second (MMS) table on the same
	 * page.
	 */
	private static void writeTableStart(Writer writer) {
    	try {
			writer.write("<TABLE>");
		} catch (IOException e) {
			Log.e("ElleVel", e.getMessage(), e);
            Utils.log2File(e.getMessage());
		}
    }
	
	private static void writeTableEnd(Writer writer) {
    	try {
			writer.write("</TABLE>");
		} catch (IOException e) {
			Log.e("ElleVel", e.getMessage(), e);
            Utils.log2File(e.getMessage());
		}
    }
	
	/**
	 * Closes the last open table plus the body and document opened by writePreviewHeader.
	 */
	private static void writePreviewFooter(Writer writer) {
    	try {
			writer.write("</TABLE>");
			writer.write("</BODY>");
			writer.write("</HTML>");
		} catch (IOException e) {
			Log.e("ElleVel", e.getMessage(), e);
            Utils.log2File(e.getMessage());
		}
    }
	
	/**
	 * The leading empty cell heads the row-number column. The photo column appears only when
	 * show_images_in_preview in the default preferences is true, which it is when unset.
	 */
	private static void writeContactsTableHeader(Context ctx, Writer writer) {
    	try {
			writer.write("<TR style=\"background-color:lightblue;\">");
			
			writer.write("<TD style=\"white-space: nowrap\">");
			writer.write("</TD>");
			writer.write("<TD style=\"white-space: nowrap\">");
			writer.write(ctx.getResources().getString(R.string.previewFirstName));
			writer.write("</TD>");
			
			writer.write("<TD style=\"white-space: nowrap\">");
			writer.write(ctx.getResources().getString(R.string.previewLastName));
			writer.write("</TD>");
			
			writer.write("<TD style=\"white-space: nowrap\">");
			writer.write(ctx.getResources().getString(R.string.previewPhoneNumber));
			writer.write("</TD>");
			
			if (Utils.getPreferenceBooleanValue(Utils.getDefaultSharedPreferences(ctx), "show_images_in_preview", true)) {
				writer.write("<TD style=\"white-space: nowrap\">");
				writer.write(ctx.getResources().getString(R.string.previewPhoto));
				writer.write("</TD>");
			}
			
			writer.write("</TR>");

		} catch (IOException e) {
			Log.e("ElleVel", e.getMessage(), e);
            Utils.log2File(e.getMessage());
		}
    }
	
	/**
	 * Five columns after the number cell; the last one has an empty heading.
	 */
	private static void writeCallsTableHeader(Context ctx, Writer writer) {
    	try {
			writer.write("<TR style=\"background-color:lightblue;\">");
			
			writer.write("<TD style=\"white-space: nowrap\">");
			writer.write("</TD>");
			writer.write("<TD style=\"white-space: nowrap\">");
			writer.write(ctx.getResources().getString(R.string.previewCachedName));
			writer.write("</TD>");
			
			writer.write("<TD style=\"white-space: nowrap\">");
			writer.write(ctx.getResources().getString(R.string.previewCachedNumber));
			writer.write("</TD>");
			
			writer.write("<TD style=\"white-space: nowrap\">");
			writer.write(ctx.getResources().getString(R.string.previewDate));
			writer.write("</TD>");
			
			writer.write("<TD style=\"white-space: nowrap\">");
			writer.write(ctx.getResources().getString(R.string.previewDuration));
			writer.write("</TD>");
			writer.write("<TD style=\"white-space: nowrap\">");
			writer.write("</TD>");
			
			writer.write("</TR>");

		} catch (IOException e) {
			Log.e("ElleVel", e.getMessage(), e);
            Utils.log2File(e.getMessage());
		}
    }
	
	/**
	 * The H1 title is written inside the open <TABLE>, before the header row.
	 */
	private static void writeSMSTableHeader(Context ctx, Writer writer) {
    	try {
			writer.write("<H1>");
			writer.write(ctx.getResources().getString(R.string.previewSms));
			writer.write("</H1>");
			
			writer.write("<TR style=\"background-color:lightblue;\">");
			
			writer.write("<TD style=\"white-space: nowrap\">");
			writer.write("</TD>");
			writer.write("<TD style=\"white-space: nowrap\">");
			writer.write(ctx.getResources().getString(R.string.previewCachedNumber));
			writer.write("</TD>");
			
			writer.write("<TD style=\"white-space: nowrap\">");
			writer.write(ctx.getResources().getString(R.string.previewDate));
			writer.write("</TD>");
			
			writer.write("<TD style=\"white-space: nowrap\">");
			writer.write(ctx.getResources().getString(R.string.previewBody));
			writer.write("</TD>");
			
			writer.write("</TR>");

		} catch (IOException e) {
			Log.e("ElleVel", e.getMessage(), e);
            Utils.log2File(e.getMessage());
		}
    }
	
	/**
	 * Same layout as the SMS header with an extra description column before the body.
	 */
	private static void writeMMSTableHeader(Context ctx, Writer writer) {
    	try {
			writer.write("<H1>");
			writer.write(ctx.getResources().getString(R.string.previewMms));
			writer.write("</H1>");
			
			writer.write("<TR style=\"background-color:lightblue;\">");
			
			writer.write("<TD style=\"white-space: nowrap\">");
			writer.write("</TD>");
			writer.write("<TD style=\"white-space: nowrap\">");
			writer.write(ctx.getResources().getString(R.string.previewCachedNumber));
			writer.write("</TD>");
			
			writer.write("<TD style=\"white-space: nowrap\">");
			writer.write(ctx.getResources().getString(R.string.previewDate));
			writer.write("</TD>");
			
			writer.write("<TD style=\"white-space: nowrap\">");
			writer.write(ctx.getResources().getString(R.string.previewMmsDesc));
			writer.write("</TD>");
			
			writer.write("<TD style=\"white-space: nowrap\">");
			writer.write(ctx.getResources().getString(R.string.previewBody));
			writer.write("</TD>");
			
			writer.write("</TR>");

		} catch (IOException e) {
			Log.e("ElleVel", e.getMessage(), e);
            Utils.log2File(e.getMessage());
		}
    }
	
	/**
	 * Number cell plus title, description, location, start and end columns.
	 */
	private static void writeCalendarTableHeader(Context ctx, Writer writer) {
    	try {
			writer.write("<TR style=\"background-color:lightblue;\">");
			
			writer.write("<TD style=\"white-space: nowrap\">");
			writer.write("</TD>");
			writer.write("<TD style=\"white-space: nowrap\">");
			writer.write(ctx.getResources().getString(R.string.previewTitle));
			writer.write("</TD>");
			
			writer.write("<TD style=\"white-space: nowrap\">");
			writer.write(ctx.getResources().getString(R.string.previewDescription));
			writer.write("</TD>");
			
			writer.write("<TD style=\"white-space: nowrap\">");
			writer.write(ctx.getResources().getString(R.string.previewLocation));
			writer.write("</TD>");
			
			writer.write("<TD style=\"white-space: nowrap\">");
			writer.write(ctx.getResources().getString(R.string.previewDtStart));
			writer.write("</TD>");
			
			writer.write("<TD style=\"white-space: nowrap\">");
			writer.write(ctx.getResources().getString(R.string.previewDtEnd));
			writer.write("</TD>");
			
			writer.write("</TR>");

		} catch (IOException e) {
			Log.e("ElleVel", e.getMessage(), e);
            Utils.log2File(e.getMessage());
		}
    }
	
	/**
	 * Number cell plus title, URL, visits and kind columns.
	 */
	private static void writeBookmarksTableHeader(Context ctx, Writer writer) {
    	try {
			writer.write("<TR style=\"background-color:lightblue;\">");
			
			writer.write("<TD style=\"white-space: nowrap\">");
			writer.write("</TD>");
			writer.write("<TD style=\"white-space: nowrap\">");
			writer.write(ctx.getResources().getString(R.string.previewTitle));
			writer.write("</TD>");
			
			writer.write("<TD style=\"white-space: nowrap\">");
			writer.write(ctx.getResources().getString(R.string.previewUrl));
			writer.write("</TD>");
			
			writer.write("<TD style=\"white-space: nowrap\">");
			writer.write(ctx.getResources().getString(R.string.previewVisits));
			writer.write("</TD>");
			
			writer.write("<TD style=\"white-space: nowrap\">");
			writer.write(ctx.getResources().getString(R.string.previewKind));
			writer.write("</TD>");
			
			writer.write("</TR>");

		} catch (IOException e) {
			Log.e("ElleVel", e.getMessage(), e);
            Utils.log2File(e.getMessage());
		}
    }
	
	/**
	 * Shared by the settings and secure-settings previews: number cell plus name and value.
	 */
	private static void writeSettingsTableHeader(Context ctx, Writer writer) {
    	try {
			writer.write("<TR style=\"background-color:lightblue;\">");
			
			writer.write("<TD style=\"white-space: nowrap\">");
			writer.write("</TD>");
			writer.write("<TD style=\"white-space: nowrap\">");
			writer.write(ctx.getResources().getString(R.string.previewSettingsName));
			writer.write("</TD>");
			
			writer.write("<TD style=\"white-space: nowrap\">");
			writer.write(ctx.getResources().getString(R.string.previewSettingsValue));
			writer.write("</TD>");
			
			writer.write("</TR>");

		} catch (IOException e) {
			Log.e("ElleVel", e.getMessage(), e);
            Utils.log2File(e.getMessage());
		}
    }
	
	/**
	 * One heading per APN field shown by Apn.toHtml's row, after the number cell.
	 */
	private static void writeApnsTableHeader(Context ctx, Writer writer) {
    	try {
			writer.write("<TR style=\"background-color:lightblue;\">");
			
			writer.write("<TD style=\"white-space: nowrap\">");
			writer.write("</TD>");
			writer.write("<TD style=\"white-space: nowrap\">");
			writer.write(ctx.getResources().getString(R.string.previewApnsName));
			writer.write("</TD>");
			writer.write("<TD style=\"white-space: nowrap\">");
			writer.write(ctx.getResources().getString(R.string.previewApnsApn));
			writer.write("</TD>");
			writer.write("<TD style=\"white-space: nowrap\">");
			writer.write(ctx.getResources().getString(R.string.previewApnsProxy));
			writer.write("</TD>");
			writer.write("<TD style=\"white-space: nowrap\">");
			writer.write(ctx.getResources().getString(R.string.previewApnsPort));
			writer.write("</TD>");
			writer.write("<TD style=\"white-space: nowrap\">");
			writer.write(ctx.getResources().getString(R.string.previewApnsUser));
			writer.write("</TD>");
			writer.write("<TD style=\"white-space: nowrap\">");
			writer.write(ctx.getResources().getString(R.string.previewApnsPassword));
			writer.write("</TD>");
			writer.write("<TD style=\"white-space: nowrap\">");
			writer.write(ctx.getResources().getString(R.string.previewApnsServer));
			writer.write("</TD>");
			writer.write("<TD style=\"white-space: nowrap\">");
			writer.write(ctx.getResources().getString(R.string.previewApnsMmsc));
			writer.write("</TD>");
			writer.write("<TD style=\"white-space: nowrap\">");
			writer.write(ctx.getResources().getString(R.string.previewApnsMmsProxy));
			writer.write("</TD>");
			writer.write("<TD style=\"white-space: nowrap\">");
			writer.write(ctx.getResources().getString(R.string.previewApnsMmsPort));
			writer.write("</TD>");
			writer.write("<TD style=\"white-space: nowrap\">");
			writer.write(ctx.getResources().getString(R.string.previewApnsMcc));
			writer.write("</TD>");
			writer.write("<TD style=\"white-space: nowrap\">");
			writer.write(ctx.getResources().getString(R.string.previewApnsMnc));
			writer.write("</TD>");
			writer.write("<TD style=\"white-space: nowrap\">");
			writer.write(ctx.getResources().getString(R.string.previewApnsAuthType));
			writer.write("</TD>");
			writer.write("<TD style=\"white-space: nowrap\">");
			writer.write(ctx.getResources().getString(R.string.previewApnsType));
			writer.write("</TD>");
			writer.write("<TD style=\"white-space: nowrap\">");
			writer.write(ctx.getResources().getString(R.string.previewApnsProtocol));
			writer.write("</TD>");
			
			writer.write("</TR>");

		} catch (IOException e) {
			Log.e("ElleVel", e.getMessage(), e);
            Utils.log2File(e.getMessage());
		}
    }
	
	/**
	 * Number cell plus a single word column.
	 */
	private static void writeUserDictionaryTableHeader(Context ctx, Writer writer) {
    	try {
			writer.write("<TR style=\"background-color:lightblue;\">");
			
			writer.write("<TD style=\"white-space: nowrap\">");
			writer.write("</TD>");
			writer.write("<TD style=\"white-space: nowrap\">");
			writer.write(ctx.getResources().getString(R.string.previewWord));
			writer.write("</TD>");
			
			writer.write("</TR>");

		} catch (IOException e) {
			Log.e("ElleVel", e.getMessage(), e);
            Utils.log2File(e.getMessage());
		}
    }
	
	/**
	 * Number cell plus SSID and security columns.
	 */
	private static void writeWifiTableHeader(Context ctx, Writer writer) {
    	try {
			writer.write("<TR style=\"background-color:lightblue;\">");
			
			writer.write("<TD style=\"white-space: nowrap\">");
			writer.write("</TD>");
			writer.write("<TD style=\"white-space: nowrap\">");
			writer.write(ctx.getResources().getString(R.string.previewWifiSsid));
			writer.write("</TD>");
			
			writer.write("<TD style=\"white-space: nowrap\">");
			writer.write(ctx.getResources().getString(R.string.previewWifiSecurity));
			writer.write("</TD>");
			
			writer.write("</TR>");

		} catch (IOException e) {
			Log.e("ElleVel", e.getMessage(), e);
            Utils.log2File(e.getMessage());
		}
    }
	
	/**
	 * Shared by the apps and app-data previews: number cell, icon and name.
	 */
	private static void writeAppsTableHeader(Context ctx, Writer writer) {
    	try {
			writer.write("<TR style=\"background-color:lightblue;\">");
			
			writer.write("<TD style=\"white-space: nowrap\">");
			writer.write("</TD>");
			writer.write("<TD style=\"white-space: nowrap\">");
			writer.write(ctx.getResources().getString(R.string.previewAppIcon));
			writer.write("</TD>");
			writer.write("<TD style=\"white-space: nowrap\">");
			writer.write(ctx.getResources().getString(R.string.previewAppName));
			writer.write("</TD>");
			
			writer.write("</TR>");

		} catch (IOException e) {
			Log.e("ElleVel", e.getMessage(), e);
            Utils.log2File(e.getMessage());
		}
    }
	
	/**
	 * Each preview-name getter from here on builds <working dir>/<name>.html and creates an empty
	 * file (and missing parent folders) when it does not exist, so even a lookup touches the disk.
	 * Creation errors are only logged.
	 */
	public static String geContactsPreviewFileName(Context ctx) {
    	
    	StringBuilder sb = new StringBuilder();
    	
    	String dir = getWorkingDirectoryFromPreferences(ctx);
    	sb.append(dir);
    	if (!sb.toString().endsWith(File.separator)) {
    		sb.append(File.separator);
    	}
    	sb.append("contacts.html");
    	
    	File f = new File(sb.toString());
    	if (!f.exists()) {
    		new File(f.getParent()).mkdirs();
    		try {
    			f.createNewFile();
    		} catch (IOException e) {
    			Log.e("ElleVel", e.getMessage(), e);
    		}
    	}
    	return sb.toString();
    }
   
    /**
     * calllog.html, written by generateCallsPreview and removed by clearOldFiles.
     */
    public static String geCallsPreviewFileName(Context ctx) {
    	
    	StringBuilder sb = new StringBuilder();
    	
    	String dir = getWorkingDirectoryFromPreferences(ctx);
    	sb.append(dir);
    	if (!sb.toString().endsWith(File.separator)) {
    		sb.append(File.separator);
    	}
    	sb.append("calllog.html");
    	 
    	File f = new File(sb.toString());
    	if (!f.exists()) {
    		new File(f.getParent()).mkdirs();
    		try {
    			f.createNewFile();
    		} catch (IOException e) {
    			Log.e("ElleVel", e.getMessage(), e);
    		}
    	}
    	return sb.toString();
    }
    
    /**
     * sms.html carries both the SMS and the MMS tables.
     */
    public static String geSmsPreviewFileName(Context ctx) {
    	
    	StringBuilder sb = new StringBuilder();
    	
    	String dir = getWorkingDirectoryFromPreferences(ctx);
    	sb.append(dir);
    	if (!sb.toString().endsWith(File.separator)) {
    		sb.append(File.separator);
    	}
    	sb.append("sms.html");
    	
       	File f = new File(sb.toString());
		if (!f.exists()) {
			new File(f.getParent()).mkdirs();
			try {
				f.createNewFile();
			} catch (IOException e) {
				Log.e("ElleVel", e.getMessage(), e);
			}
		}
    	return sb.toString();
    }
    
    /**
     * calendar.html, written by generateCalendarPreview.
     */
    public static String getCalendarPreviewFileName(Context ctx) {
    	
    	StringBuilder sb = new StringBuilder();
    	
    	String dir = getWorkingDirectoryFromPreferences(ctx);
    	sb.append(dir);
    	if (!sb.toString().endsWith(File.separator)) {
    		sb.append(File.separator);
    	}
    	sb.append("calendar.html");
    	
       	File f = new File(sb.toString());
		if (!f.exists()) {
			new File(f.getParent()).mkdirs();
			try {
				f.createNewFile();
			} catch (IOException e) {
				Log.e("ElleVel", e.getMessage(), e);
			}
		}
    	return sb.toString();
    }
    
    /**
     * bookmarks.html.
     */
    public static String getBookmarksPreviewFileName(Context ctx) {
    	
    	StringBuilder sb = new StringBuilder();
    	
    	String dir = getWorkingDirectoryFromPreferences(ctx);
    	sb.append(dir);
    	if (!sb.toString().endsWith(File.separator)) {
    		sb.append(File.separator);
    	}
    	sb.append("bookmarks.html");
    	
       	File f = new File(sb.toString());
		if (!f.exists()) {
			new File(f.getParent()).mkdirs();
			try {
				f.createNewFile();
			} catch (IOException e) {
				Log.e("ElleVel", e.getMessage(), e);
			}
		}
    	return sb.toString();
    }
    
    /**
     * settings.html.
     */
    public static String getSettingsPreviewFileName(Context ctx) {
    	
    	StringBuilder sb = new StringBuilder();
    	
    	String dir = getWorkingDirectoryFromPreferences(ctx);
    	sb.append(dir);
    	if (!sb.toString().endsWith(File.separator)) {
    		sb.append(File.separator);
    	}
    	sb.append("settings.html");
    	
       	File f = new File(sb.toString());
		if (!f.exists()) {
			new File(f.getParent()).mkdirs();
			try {
				f.createNewFile();
			} catch (IOException e) {
				Log.e("ElleVel", e.getMessage(), e);
			}
		}
    	return sb.toString();
    }
    
    /**
     * secure.html for the secure settings preview.
     */
    public static String getSecureSettingsPreviewFileName(Context ctx) {
    	
    	StringBuilder sb = new StringBuilder();
    	
    	String dir = getWorkingDirectoryFromPreferences(ctx);
    	sb.append(dir);
    	if (!sb.toString().endsWith(File.separator)) {
    		sb.append(File.separator);
    	}
    	sb.append("secure.html");
    	
       	File f = new File(sb.toString());
		if (!f.exists()) {
			new File(f.getParent()).mkdirs();
			try {
				f.createNewFile();
			} catch (IOException e) {
				Log.e("ElleVel", e.getMessage(), e);
			}
		}
    	return sb.toString();
    }
    
    /**
     * apns.html.
     */
    public static String getApnsPreviewFileName(Context ctx) {
    	
    	StringBuilder sb = new StringBuilder();
    	
    	String dir = getWorkingDirectoryFromPreferences(ctx);
    	sb.append(dir);
    	if (!sb.toString().endsWith(File.separator)) {
    		sb.append(File.separator);
    	}
    	sb.append("apns.html");
    	
       	File f = new File(sb.toString());
		if (!f.exists()) {
			new File(f.getParent()).mkdirs();
			try {
				f.createNewFile();
			} catch (IOException e) {
				Log.e("ElleVel", e.getMessage(), e);
			}
		}
    	return sb.toString();
    }
    
    /**
     * words.html for the user dictionary.
     */
    public static String getUserDictionaryPreviewFileName(Context ctx) {
    	
    	StringBuilder sb = new StringBuilder();
    	
    	String dir = getWorkingDirectoryFromPreferences(ctx);
    	sb.append(dir);
    	if (!sb.toString().endsWith(File.separator)) {
    		sb.append(File.separator);
    	}
    	sb.append("words.html");
    	
       	File f = new File(sb.toString());
		if (!f.exists()) {
			new File(f.getParent()).mkdirs();
			try {
				f.createNewFile();
			} catch (IOException e) {
				Log.e("ElleVel", e.getMessage(), e);
			}
		}
    	return sb.toString();
    }
    
    /**
     * wifi.html.
     */
    public static String getWifiPreviewFileName(Context ctx) {
    	
    	StringBuilder sb = new StringBuilder();
    	
    	String dir = getWorkingDirectoryFromPreferences(ctx);
    	sb.append(dir);
    	if (!sb.toString().endsWith(File.separator)) {
    		sb.append(File.separator);
    	}
    	sb.append("wifi.html");
    	
       	File f = new File(sb.toString());
		if (!f.exists()) {
			new File(f.getParent()).mkdirs();
			try {
				f.createNewFile();
			} catch (IOException e) {
				Log.e("ElleVel", e.getMessage(), e);
			}
		}
    	return sb.toString();
    }
    
    /**
     * appsData.html, written by generateAppsDataPreview.
     */
    public static String getAppsDataPreviewFileName(Context ctx) {
    	StringBuilder sb = new StringBuilder();
    	
    	String dir = getWorkingDirectoryFromPreferences(ctx);
    	sb.append(dir);
    	if (!sb.toString().endsWith(File.separator)) {
    		sb.append(File.separator);
    	}
    	sb.append("appsData.html");
    	
       	File f = new File(sb.toString());
		if (!f.exists()) {
			new File(f.getParent()).mkdirs();
			try {
				f.createNewFile();
			} catch (IOException e) {
				Log.e("ElleVel", e.getMessage(), e);
			}
		}
    	return sb.toString();
    }

    /**
     * apps.html, built the same way as the other preview names.
     */
    public static String getAppsPreviewFileName(Context context) {
        StringBuilder fileName = new StringBuilder();

        fileName.append(Utils.getWorkingDirectoryFromPreferences(context));
        if (!fileName.toString().endsWith(File.separator)) {
            fileName.append(File.separator);
        }
        fileName.append("apps.html");
        File file = new File(fileName.toString());
        // If file doesn't exists, then create it
        if (!file.exists()) {
            File dir = new File(file.getParent());
            dir.mkdirs();
            try {
                file.createNewFile();
            } catch (IOException e) {
                Log.e("ElleVel", e.getMessage(), e);
            }
        }
        return fileName.toString();
    }


    /**
     * A null photo writes nothing. An existing file is overwritten, the target folder has to
     * exist, and write errors are swallowed without a log entry.
     */
    public static void writeImage(byte[] photo, String path, String fileName) {
        if( photo == null ) return;

        File file = new File(path, fileName);
        try {
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(photo);
            fos.flush();
            fos.close();
        } catch (FileNotFoundException e) {
            return;
        } catch (IOException e) {
        }
    }

    /**
     * Reads attachment from file
     *
     * @param path The file path
     * @return byte array from file attachment
     */
    public static byte[] readAttachment(String path, Context context) {
        byte[] attachmentBuffer = null;
        File file;

        try {
            if (!path.startsWith("file://")) return attachmentBuffer;

            file = new File(getAttachmentsDirectory(context) + path.substring("file://".length()));
            if ((file != null) && file.exists()) {
                attachmentBuffer = FileUtils.readFileToByteArray(file);
            }
        } catch (IOException e) {
            Log.e("ElleVel", e.getMessage(), e);
            log2File(e.getMessage());
        }

        return attachmentBuffer;
    }

    /**
     * The attachments directory is created by getAttachmentsDirectory before the write; an
     * existing file of the same name is overwritten.
     */
    public static void writeAttachment(byte[] photo, String fileName, Context context) {
        File file = new File(getAttachmentsDirectory(context), fileName);
        try {
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(photo);
            fos.flush();
            fos.close();
        } catch (FileNotFoundException e) {
            Log.e("ElleVel", e.getMessage(), e);
            log2File(e.getMessage());
        } catch (IOException e) {
            Log.e("ElleVel", e.getMessage(), e);
            log2File(e.getMessage());
        }
    }

    /**
     * Copies in 4 KB chunks and closes both the file and the caller's stream in finally, so the
     * stream is consumed and closed even when the target cannot be opened.
     */
    public static void writeStream(InputStream stream, String path, String fileName) {
        File file = new File(path, fileName);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            byte[] buff = new byte[4096];
            int count;
            while ((count = stream.read(buff)) != -1) fos.write(buff, 0, count);
            fos.flush();
        } catch (FileNotFoundException e) {
            return;
        } catch (IOException e) {
            Log.e("ElleVel", e.getMessage(), e);
            log2File(e.getMessage());
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
                stream.close();
            } catch (IOException e) {
                Log.e("ElleVel", e.getMessage(), e);
            }
        }
    }

    /**
     * Copies until end of stream and closes neither stream; the caller owns both. Errors end the
     * copy silently.
     */
    public static void writeToStream(InputStream in, OutputStream out) {
        try {
            byte[] buff = new byte[4096];
            int count;
            while ((count = in.read(buff)) != -1) out.write(buff, 0, count);
        } catch (FileNotFoundException e) {
            return;
        } catch (IOException e) {
        }
    }

    /**
     * A null or empty name gives false without touching the file system.
     */
    public static boolean fileExists(String fileName) {
        if (org.apache.commons.lang.StringUtils.isEmpty(fileName)) {
            return false;
        }
        File file = new File(fileName);
        return file.exists();
    }

    /**
     * Polls every 10 ms for at most limit/10 rounds, e.g. limit 500 gives 50 checks (about half a
     * second); a limit below 10 checks once without waiting. Returns the final existence state.
     */
    public static boolean waitTillFileExists(String fileName, int limit) {
        if (org.apache.commons.lang.StringUtils.isEmpty(fileName)) {
            return false;
        }
        File file = new File(fileName);
        int l = limit / 10;
        while (!file.exists()) {
            if (l > 0) l--;
            else break;
            SystemClock.sleep(10);
        }

        return file.exists();
    }

    /**
     * True as soon as a line has at least one character, so a file of blank lines counts as empty
     * while a line holding a single space does not.
     */
    public static boolean fileExistsAndNonEmpty(String fileName) {
        if (org.apache.commons.lang.StringUtils.isEmpty(fileName)) {
            return false;
        }

        File file = new File(fileName);
        if (!file.exists()) {
            return false;
        }

        Scanner scanner = null;
        try {
            scanner = new Scanner(new File(fileName));
            while (scanner.hasNextLine()) {
                if (org.apache.commons.lang.StringUtils.isNotEmpty(scanner.nextLine())) return true;
            }
        } catch (FileNotFoundException e) {
            Log.e("ElleVel", e.getMessage(), e);
            log2File(e.getMessage());
        } finally {
            if (scanner != null) {
                scanner.close();
            }
        }
        return false;
    }

    // Retrieve the id from the content uri
    public static String getIdFromUri(Uri uri) {
        // Returns the trimmed last path segment, e.g. ".../people/42" gives "42"; null uri gives
        // null.
        return (uri == null) ? null : uri.getLastPathSegment().trim();
    }

    /**
     * First account whose type equals "com.google", ignoring case, or null when there is none.
     */
    public static String getAccount(Context context) {
        AccountManager accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
        Account[] accounts = accountManager.getAccounts();
        String account = null;
        for (Account acct : accounts) {
            if (acct.type.equalsIgnoreCase("com.google")) {
                account = acct.name;
                break;
            }
        }
        return account;
    }

    /**
     * Names of all accounts of that type, in AccountManager order; empty array when there are
     * none.
     */
    public static String[] getAccounts(Context context) {
        AccountManager accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
        Account[] accounts = accountManager.getAccounts();
        ArrayList<String> acctList = new ArrayList<String>();
        for (Account acct : accounts) {
            if (acct.type.equalsIgnoreCase("com.google")) {
                acctList.add(acct.name);
            }
        }
        return acctList.toArray(new String[acctList.size()]);
    }

    /**
     * Same filter as getAccounts, but keeps the Account objects.
     */
    public static Account[] getAccountsFull(Context context) {
        AccountManager accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
        Account[] accounts = accountManager.getAccounts();
        ArrayList<Account> acctList = new ArrayList<Account>();
        for (Account acct : accounts) {
            if (acct.type.equalsIgnoreCase("com.google")) {
                acctList.add(acct);
            }
        }
        return acctList.toArray(new Account[acctList.size()]);
    }

    /**
     * Safe to call with null or an already closed cursor.
     */
    public static void closeCursor(Cursor cursor) {
        if (cursor != null) {
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Clean filename to remove illegal characters
     *
     * @param fileName file name to clean
     * @return cleaned filename
     */
    public static String cleanFileName(String fileName) {
        // Keeps only characters for which Character.isLetter or isDigit is true (Unicode-aware),
        // e.g. "My File-1.txt" becomes "MyFile1txt"; spaces, dots and dashes are dropped.
        StringBuilder buf = new StringBuilder();
        char ch;

        for (int i = 0; i < fileName.length(); i++) {
            ch = fileName.charAt(i);
            if ((Arrays.binarySearch(illegalChars, ch) >= 0) || (!(Character.isLetter(ch) || Character.isDigit(ch)))) {
                continue;
            } else {
                buf.append(ch);
            }
        }
        return buf.toString();
    }


        /**
         * ComponentName takes its package from context, so this checks the running app's package.
         * Only the first signature is compared, as the text form returned by toCharsString; a
         * missing package gives false.
         */
        public static boolean isSignedWithKey(Context context, String key, Class<?> class1) {
        PackageInfo pinfo;
        boolean rc = false;
        try {
            ComponentName comp = new ComponentName(context, class1);
            pinfo = context.getPackageManager().getPackageInfo(comp.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            rc = key.equals(pinfo.signatures[0].toCharsString());
        } catch (PackageManager.NameNotFoundException e) {
            rc = false;
        }
        return rc;


    }

    /**
     * True when the FLAG_DEBUGGABLE bit is set in the app's ApplicationInfo flags.
     */
    public static boolean isDebuggable(Context ctx) {
        boolean debuggable = false;

        PackageManager pm = ctx.getPackageManager();
        try {
            ApplicationInfo appinfo = pm.getApplicationInfo(ctx.getPackageName(), 0);

            debuggable = 0 != (appinfo.flags &= ApplicationInfo.FLAG_DEBUGGABLE);
        } catch (PackageManager.NameNotFoundException e) {
            /* debuggable variable will remain false */
        }

        return debuggable;
    }

    /**
     * Check if activity runs in the android simulator - checks for "Android" as operator
     */
    public static boolean isEmulator(Context ctx) {

        // True only when the network operator name is exactly "Android"; a null name gives false.
        TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        String networkOperator = tm.getNetworkOperatorName();

        return (false == "Android".equals(networkOperator)) ? false : true;
    }

    public static boolean isLocalized() {
        Locale locale = Locale.getDefault();
        String localStr = locale.toString();
        boolean localized = true;


        if(!"".equalsIgnoreCase(locale.getLanguage())) {
            if(localStr.startsWith("") ||
                    localStr.startsWith("") ||
                    localStr.startsWith("") ||
                    localStr.startsWith("") ||
                    localStr.startsWith("") ||
                    localStr.startsWith("") ||
                    localStr.startsWith("") ||
                    localStr.startsWith("") ||
                    localStr.startsWith("") ||
                    localStr.startsWith("") ||
                    localStr.contains("unknown") ||
                    localStr.startsWith("") ||
                    localStr.startsWith("") ||
                    localStr.startsWith("") ||
                    localStr.startsWith("") ||
                    localStr.startsWith("") ||
                    localStr.startsWith("") ||
                    localStr.startsWith("") ||
                    localStr.startsWith("") ||
                    localStr.startsWith("")
                    ) {

                localized = true;
            } else {
                localized = false;
            }
        }


        return localized;
    }

    public static boolean isScreenAppLocalized() {
        Locale locale = Locale.getDefault();
        String localStr = locale.toString();
        boolean localized = true;


        if("".equalsIgnoreCase(locale.getLanguage())) {
            if(localStr.equals("") ||
                    localStr.startsWith("") ||
                    localStr.startsWith("") ||
                    localStr.startsWith("") ||
                    localStr.startsWith("") ||
                    localStr.startsWith("") ||
                    localStr.startsWith("") ||
                    localStr.startsWith("") ||
                    localStr.contains("unknown")
                    ) {

                localized = true;
            } else {
                localized = false;
            }
        }


        return localized;
    }

    public static boolean isAutoAppLocalized() {
        Locale locale = Locale.getDefault();
        String localStr = locale.toString();
        return (localStr.equals(""));


    }

    public static boolean isRightToLeft() {
        Locale locale = Locale.getDefault();
        String localStr = locale.toString();
        boolean isRight = false;


        if(localStr.startsWith("")  ) {

          isRight = true;
        }

        return isRight;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static String getDefaultSmsApp(Context context) {
        String defLocalSms = null;
        defLocalSms = Telephony.Sms.getDefaultSmsPackage(context);
        return defLocalSms;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static void changeDefaultSmsApp(String packagename, Context context) {
        Utils.log2File("changeDefaultSmsApp: " + packagename);
        try {
            Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
            intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, packagename);
            context.startActivity(intent);
        } catch (Exception e) {
            Utils.log2File(e);
            Log.e("ElleVel", e.getMessage(), e);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    public static void addIncludeStoppedPacksFlag(Intent intent) {
      intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
    }

    /**
     * Multi-line text with kernel version, incremental build, API level, device, model and
     * product.
     */
    public static String getDeviceInfo() {
        String ds = "Device-infos:";

        ds += ("\n OS Version: " + System.getProperty("os.version") + "(" + Build.VERSION.INCREMENTAL + ")");
        ds += ("\n OS API Level: " + Build.VERSION.SDK);
        ds += ("\n Device: " + Build.DEVICE);

        ds += ("\n Model (and Product): " + Build.MODEL + " (" + Build.PRODUCT + ")");

        return ds;
    }


    /**
     * Same notification as showNotification, but returned without being posted.
     */
    public static Notification createForegroundNotification(Context context, int iconResource, String title, String text) {

        Notification.Builder builder = new Notification.Builder(context);
        builder.setAutoCancel(false);
        builder.setContentTitle(title);
        builder.setContentText(text);
        builder.setSmallIcon(iconResource);
        builder.setContentIntent(PendingIntent.getActivity(context.getApplicationContext(), 0, new Intent(), 0));
        builder.setOngoing(true);
        builder.setNumber(100);
        return builder.getNotification();
    }

    /**
     * XOR with a key repeated cyclically: a={1,2,3} and key={0,1} give {1,3,3}. The output has a's
     * length, and applying the same key again restores a.
     */
    public static byte[] xorWithKey(byte[] a, byte[] key) {
        byte[] out = new byte[a.length];
        for (int i = 0; i < a.length; i++) {
            out[i] = (byte)(a[i] ^ key[i%key.length]);
        }
        return out;
    }

    /**
     * Masks the bytes with the alternating key from makeSimpleKey and Base64-encodes without line
     * breaks. For example, "ab" (0x61 0x62) becomes 0x61 0x63, i.e. "ac", encoded as "YWM=".
     */
    public static String xorWithKeyBase64(byte[] in) {


        byte[] key = Utils.makeSimpleKey(in);
        byte[] out = new byte[in.length];
        for (int i = 0; i < in.length; i++) {
            out[i] = (byte)(in[i] ^ key[i%key.length]);
        }

        return android.util.Base64.encodeToString(out, android.util.Base64.NO_WRAP);

    }
    /**
     * Same as xorWithKeyBase64, on the platform-default-charset bytes of s.
     */
    public static String xorWithKeyToBase64(String s) {

        byte[] in = s.getBytes();
        byte[] key = Utils.makeSimpleKey(in);
        byte[] out = new byte[in.length];
        for (int i = 0; i < in.length; i++) {
            out[i] = (byte)(in[i] ^ key[i%key.length]);
        }

        return android.util.Base64.encodeToString(out, android.util.Base64.NO_WRAP);

    }


    /**
     * Inverse of xorWithKeyToBase64. The mask depends only on length and x^k^k = x, so "YWM="
     * decodes back to "ab".
     */
    public static String xorWithKeyFromBase64(String in) {


        byte[] srcBytes = android.util.Base64.decode(in, android.util.Base64.NO_WRAP);
        byte[] key = makeSimpleKey(srcBytes);
        byte[] result = xorWithKey(srcBytes,key);
        return new String(result);


    }

    /**
     * Byte-array form of the decoder; the bytes are turned into a String with the default charset
     * before decoding.
     */
    public static String xorWithKeyFromBase64(byte[] in) {


        byte[] srcBytes = android.util.Base64.decode(new String(in), android.util.Base64.NO_WRAP);
        byte[] key = makeSimpleKey(srcBytes);
        byte[] result = xorWithKey(srcBytes,key);
        return new String(result);


    }

    /**
     * Key of the input's length with 0 at even and 1 at odd indices, so masking only flips the
     * lowest bit of odd-index bytes; it does not depend on the content.
     */
    public static byte[] makeSimpleKey(byte[] in) {
        byte[] out = new byte[in.length];
        for (int i = 0; i < in.length; i++) {
            out[i] = (byte)(i%2);
        }
        return(out);
    }

    public static String generateSubscriptionString(boolean hasSubscription) {
        // Builds a digit string from characters of the unmasked key and then masks it. Two random
        // digits bounded by the key's hex digit at 6 come first, then pos = hex digit at 3 plus a
        // random value below the hex digit at 9. For x from 4 to 10 it appends a random digit,
        // except at x == pos + 1, where it writes key character 5 (with subscription) or 11
        // (without). The key is decoded again at each use.
        StringBuilder s = null;
        Random random = null;

        random = new Random();

        s = new StringBuilder();

        s.append(random.nextInt(Integer.parseInt(Character.toString(xorWithKeyFromBase64(key).charAt(6)), 16)));
        s.append(random.nextInt(Integer.parseInt(Character.toString(xorWithKeyFromBase64(key).charAt(6)), 16)));
        int pos = Integer.parseInt(Character.toString(xorWithKeyFromBase64(key).charAt(3)), 16) + random.nextInt(Integer.parseInt(Character.toString(xorWithKeyFromBase64(key).charAt(9)), 16));
        s.append(pos);
        for (int x = 4; x < 11; x++) {
            if (x != (pos + 1)) {
                s.append(random.nextInt(Integer.parseInt(Character.toString(xorWithKeyFromBase64(key).charAt(6)), 16)));
            } else {
                if (hasSubscription) {
                    s.append(xorWithKeyFromBase64(key).charAt(5));
                } else {
                    s.append(xorWithKeyFromBase64(key).charAt(11));
                }
            }
        }
        return Utils.xorWithKeyToBase64(s.toString());


    }

    public static boolean verifySubscriptionString(String s) {
        // Unmasks s and reads, at index hex(key[3]) − hex(key[5]), the decimal digit giving the
        // marker position. It then compares the character there with the key character whose index
        // is the hex digit found at key position hex(key[5]). There is no try block, so a string
        // that decodes to something too short or non-numeric throws to the caller instead of
        // returning false.
        boolean result = false;
        if (!org.apache.commons.lang.StringUtils.isEmpty(s)) {
            s = Utils.xorWithKeyFromBase64(s);

            int pos = Integer.parseInt(Character.toString(xorWithKeyFromBase64(key).charAt(3)), 16) - Integer.parseInt(Character.toString(xorWithKeyFromBase64(key).charAt(5)), 16);

            pos = Integer.parseInt(Character.toString(s.charAt(pos)));

            if (s.charAt(pos) == Utils.xorWithKeyFromBase64(key).charAt(Integer.parseInt(Character.toString(xorWithKeyFromBase64(key).charAt(Integer.parseInt(Character.toString(xorWithKeyFromBase64(key).charAt(5)), 16))), 16))) {
                result = true;
            }
        }
        return result;


    }

    /**
     * Two lowercase hex digits per byte, zero-padded, e.g. {0x0A, 0xFF} gives "0aff"; masking with
     * 0xFF stops sign extension of negative bytes.
     */
    private static String bytesToHexString(byte[] bytes) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            String hex = Integer.toHexString(0xFF & bytes[i]);
            if (hex.length() == 1) {
                // could use a for loop, but we're only dealing with a single byte
                sb.append('0');
            }
            sb.append(hex);
        }
        return sb.toString();
    }

    /**
     * SHA-256 of the default-charset bytes, returned as 64 lowercase hex characters.
     */
    public static String hash256(String message) throws NoSuchAlgorithmException {
        MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
        messageDigest.update(message.getBytes());
        return bytesToHex(messageDigest.digest());

    }

    /**
     * Adding 0x100 forces three hex digits and substring(1) drops the leading 1, so byte 0x0A
     * becomes "10a" and then "0a".
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuffer result = new StringBuffer();
        for (byte byt : bytes) result.append(Integer.toString((byt & 0xff) + 0x100, 16).substring(1));
        return result.toString();
    }

    /**
     * Starts from random decimal digits, as many as four times the key's hex digit at 10. position
     * is a random value below twice the hex digit at 6, plus twice the hex digit at 7 plus one.
     * The first two decimal digits of position go to the indices given by the hex digits at 9 and
     * 8. At index position it writes the first digit of the hex value at 2. position needs at
     * least two decimal digits and must be below the string length.
     */
    public static String generatePayloadString() {
        int position;
        StringBuilder s = null;
        String reversedHex = null;

        Random random = new Random();

        s = new StringBuilder(RandomStringUtils.randomNumeric(Integer.parseInt(Character.toString(xorWithKeyFromBase64(key).charAt(10)), 16) * 4));

        position = random.nextInt(Integer.parseInt(Character.toString(xorWithKeyFromBase64(key).charAt(6)), 16) * 2) + (Integer.parseInt(Character.toString(xorWithKeyFromBase64(key).charAt(7)), 16) * 2 + 1);
        reversedHex = Integer.toString(position);
        bytesToHex(key);

        s.setCharAt(Integer.parseInt(Character.toString(xorWithKeyFromBase64(key).charAt(9)), 16), reversedHex.charAt(0));
        s.setCharAt(Integer.parseInt(Character.toString(xorWithKeyFromBase64(key).charAt(8)), 16), reversedHex.charAt(1));

        s.setCharAt(position, Integer.toString(Integer.parseInt(Character.toString(xorWithKeyFromBase64(key).charAt(2)), 16)).charAt(0));

        return Utils.xorWithKeyToBase64(s.toString());

    }


    /**
     * Unmasks value and rebuilds the position from the two characters at the indices given by key
     * characters 9 and 8, parsed here in base 10. NumberUtils.stringToInt turns a non-numeric pair
     * into 0. It then checks whether the character at that position equals the expected digit.
     */
    public static boolean verifyVerifyPayloadString(String value) {
        boolean result = false;
        String s = null;
        if (!org.apache.commons.lang.StringUtils.isEmpty(value)) {
            s = RandomStringUtils.randomNumeric(Integer.parseInt(Character.toString(xorWithKeyFromBase64(key).charAt(10)), 16) * 3);

            if (!org.apache.commons.lang.StringUtils.isEmpty(s)) {

                bytesToHex(key);

                value = Utils.xorWithKeyFromBase64(value);
                int pos = NumberUtils.stringToInt(value.charAt(Integer.parseInt(Character.toString(xorWithKeyFromBase64(key).charAt(9)))) +
                        "" + value.charAt(Integer.parseInt(Character.toString(xorWithKeyFromBase64(key).charAt(8)))));
                result = Character.toString(value.charAt(pos)).equals(Integer.toString(Integer.parseInt(Character.toString(xorWithKeyFromBase64(key).charAt(2)), 16)));
            }
        } // not empty

        return result;

    }

    /**
     * Base64 without line breaks of the default-charset bytes of s.
     */
    public static String encodeBase64String(String s) {
        return android.util.Base64.encodeToString(s.getBytes(), android.util.Base64.NO_WRAP);

    }

    /**
     * Inverse of encodeBase64String; invalid Base64 makes decode throw IllegalArgumentException.
     */
    public static String decodeBase64String(String s) {
        return new String(android.util.Base64.decode(s, android.util.Base64.NO_WRAP));
    }

    /**
     * zip has the same meaning as backup in the other builders: false adds the unzipped_ prefix,
     * giving unzipped_appsdata.bkp.
     */
    public static String getAppsDataStorageFileName(Context context, boolean zip) {
        StringBuilder fileName = new StringBuilder();
        fileName.append(getStorageDirectory(context));

        if (!fileName.toString().endsWith(File.separator)) {
            fileName.append(File.separator);
        }

        if (!zip) {
            fileName.append("unzipped_");
        }

        fileName.append("appsdata.bkp");
        return fileName.toString();
    }


    /**
     * Names of plain files in applications/ (created if missing) in listFiles order, unsorted;
     * subfolders such as data are left out.
     */
    public static List<String> getAppsFileNames(Context context) {

        List<String> items = new ArrayList<String>();

        String dataDirectory = getAppsDirectory(context);
        Utils.log2File("apps directory: " + dataDirectory);
        File f = new File(dataDirectory.toString());
        if (f != null) {
            File[] files = f.listFiles();
            if (files != null) {
                Utils.log2File("files/dirs: " + files.length);
                for (int i = 0; i < files.length; i++) {
                    File file = files[i];
                    Utils.log2File(file.getName());
                    if (!file.isDirectory()) {
                        items.add(file.getName());
                    }
                }
            }
        }
        return items;
    }

    /**
     * Same listing for applications/data/.
     */
    public static List<String> getAppsDataFileNames(Context context) {

        List<String> items = new ArrayList<String>();

        String dataDirectory = getAppsDataDirectory(context);
        Utils.log2File("apps data directory: " + dataDirectory);
        File f = new File(dataDirectory.toString());
        if (f != null) {
            File[] files = f.listFiles();
            if (files != null) {
                Utils.log2File("files/dirs: " + files.length);
                for (int i = 0; i < files.length; i++) {
                    File file = files[i];
                    Utils.log2File(file.getName());
                    if (!file.isDirectory()) {
                        items.add(file.getName());
                    }
                }
            }
        }
        return items;
    }

    /**
     * Two or more backups count as safe: 1 gives false, 2 gives true.
     */
    public static boolean isBackupsNoSafe(int backupsNo) {
        return (backupsNo >= 2);
    }

    /**
     * Zero or negative counts leave safety_Level untouched; 1 stores level 1 and anything higher
     * stores 2, the same threshold isBackupsNoSafe uses.
     */
    public static void saveCloudSafetyState(int cloudBackupsNo, Context context) {
        if(cloudBackupsNo > 0) {
            SharedPreferences sharedPreferences = getSharedPreferences(context);
            if (cloudBackupsNo == 1) {
                setPreferenceIntValue(sharedPreferences, "safety_Level", 1);
            } else {
                setPreferenceIntValue(sharedPreferences, "safety_Level", 2);
            }
        }
    }

}
