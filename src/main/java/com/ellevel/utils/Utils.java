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

public class Utils {

    private static final String TAG = "ElleVel";
    private static byte[] key = "KEY_PLACEHOLDER".getBytes();
    // characters that are not allowed in file names
    static final int[] illegalChars = {34, 60, 62, 124, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17,
            18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 58, 42, 63, 92, 47};

    /**
     * Returns "versionName (versionCode)", or "" when the package info cannot be read.
     */
    public static String getBymVersion(Context context) {
        StringBuilder builder = new StringBuilder();
        PackageInfo pInfo = null;
        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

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

    public static String getVersionsStorageFileName(Context context) {
        StringBuilder fileName = new StringBuilder();
        fileName.append(getStorageDirectory(context));
        // The stored directory may or may not end with a separator, so one is added only when
        // needed. This avoids a doubled separator.
        if (!fileName.toString().endsWith(File.separator)) {
            fileName.append(File.separator);
        }
        fileName.append("version.bkp");

        return fileName.toString();
    }

    /**
     * With backup false, the same name gets an "unzipped_" prefix, so both files can sit in one
     * directory without clashing.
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
     * Deletes and recreates the file, so earlier content is always dropped. On IOException it
     * returns null and sets the application's storage-error flag, so callers must check for null.
     */
    public static java.io.BufferedOutputStream getStorageStream(String fileName) {
        java.io.BufferedOutputStream fos = null;
        File outputFile = new File(fileName);
        try {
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
     * Creates the file only when it is missing. On IOException it returns null without setting the
     * storage-error flag.
     */
    public static java.io.BufferedOutputStream getStorageStream4Append(String fileName) {
        java.io.BufferedOutputStream fos = null;
        File outputFile = new File(fileName);
        try {
            if (!outputFile.exists()) {
                outputFile.createNewFile();
            }

            fos = new java.io.BufferedOutputStream(new java.io.FileOutputStream(outputFile));
        } catch (IOException ioe) {
            Log.e("getStorageStream", ioe.getMessage(), ioe);
        }

        return fos;
    }

    /**
     * Every *StorageFileName method builds on the directory held in preferences.
     */
    private static String getStorageDirectory(Context context) {
        return getWorkingDirectoryFromPreferences(context);
    }

    public static String getBackupFileName(Context context) {

        StringBuilder fileName = new StringBuilder();
        fileName.append(getWorkingDirectoryFromPreferences(context));
        if (!fileName.toString().endsWith(File.separator)) {
            fileName.append(File.separator);
        }
        fileName.append("backup_");
        // A fixed en-US locale keeps the digits in the name ASCII, so the timestamp parses back in
        // getBackupsFileNames and getDateFromBackupFile.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", new Locale("en", "US"));
        fileName.append(sdf.format(new Date()));
        log2File("getBackupFileName: " + fileName.toString() + " :" + "date " + new Date().toString());
        return fileName.toString();
    }

    /**
     * Lists plain files named "backup_*" in the working directory, newest first. It returns an
     * empty list when the directory cannot be written or listed.
     */
    public static List<String> getBackupsFileNames(Context context) {
        List<String> items = new ArrayList<>();
        String workingDirectory = getWorkingDirectoryFromPreferences(context);
        log2File("working directory: " + workingDirectory);
        File f = new File(workingDirectory.toString());
        boolean canWrite = canWriteInDirectory(f);
        log2File("working directory can write: " + canWrite);

        if (!canWrite) {
            // A Service has no window to host a dialog, so in that case the caller just gets the
            // empty list.
            if (!(context instanceof Service)) {
                showOKDialog(
                        context,
                        context.getString(R.string.error),
                        context.getString(R.string.cantWriteInDirectoryWarn));
            }
        } else {
            File[] files = f.listFiles();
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
                // Sorts by the timestamp after the 7-character "backup_" prefix, so the pattern
                // here must stay identical to the one used in getBackupFileName. A name whose
                // timestamp does not parse is treated as the older one.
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
                // The list is newest first. clearOldBackups relies on this order, keeping indexes
                // below the limit and deleting everything after.
                Collections.reverse(items);
            }
        }

        return items;
    }

    public static int getBackupsAmountInStorage(String storage) {
        String workingDirectory = getWorkingDirectoryInStorage(storage);
        log2File("BackupsAmountInStorage: " + workingDirectory);

        return getBackupsAmountInDirectory(workingDirectory);
    }

    /**
     * Counts the same files as getBackupsFileNames but skips the write check. A missing or
     * unlistable directory counts as 0.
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
     * With fromSdCard, it returns the first writable non-internal storage. Otherwise it returns
     * the first internal storage, even if read-only. It returns "" when nothing matches.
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
     * Expects a name that starts with "backup_" and turns its timestamp into "yyyy-MM-dd HH:mm".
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
            // If parsing fails, it shows the raw text after the prefix instead. Names of 8
            // characters or fewer give "".
            result = bkpString != null && bkpString.length() > 8 ? bkpString.substring(7) : "";
        }
        return result;
    }

    /**
     * Removes the preview files and the backup=true files for calendar, SMS, MMS, calls and
     * contacts, where they exist. Other categories are left alone.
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

    public static int getMaxBackupsValue(Context context) {
        String maxBackups = getPreferenceValue(
                getSharedPreferences(context),
                "max_backups_number");
        // A missing or empty preference falls back to 15. A non-numeric stored value makes
        // parseInt throw NumberFormatException.
        maxBackups = org.apache.commons.lang.StringUtils.isEmpty(maxBackups) ?
                Integer.toString(15) :
                maxBackups;
        int maxBackupsIntValue = Integer.parseInt(maxBackups);

        return maxBackupsIntValue;
    }

    public static void clearOldBackups(Context context) {
        int maxBackupsIntValue = getMaxBackupsValue(context);
        List<String> items = getBackupsFileNames(context);
        if (items.size() > maxBackupsIntValue) {
            // Deletes from the tail, which holds the oldest entries. For example, with a limit of
            // 15 and 18 backups, indexes 15, 16 and 17 are removed.
            for (int i = maxBackupsIntValue; i < items.size(); i++) {
                deleteBackupFile(items.get(i), context);
            }
        }
    }

    /**
     * fileName is a bare name as returned by getBackupsFileNames. It is concatenated with no
     * separator, so the working directory must end with one. Any exception gives false.
     */
    public static boolean deleteBackupFile(String fileName, Context context) {
        boolean result = false;
        try {
            File fileDelete = new File(getWorkingDirectory(context) + fileName);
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

    public static boolean deleteFile(String fileName) {
        File fileDelete = new File(fileName);
        return fileDelete.delete();
    }

    /**
     * The result is always true, whatever the deletion actually achieved.
     */
    public static boolean deleteDirectory(String fileName) {
        File fileDelete = new File(fileName);
        deleteRecursive(fileDelete);

        return true;
    }

    /**
     * Children go first because File.delete does not remove a non-empty directory.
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
     * mkdir creates only the last path component. It returns false if the parent is missing or the
     * directory already exists. The name is trimmed first.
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
     * mkdirs also creates missing parents. It returns false if the directory already exists.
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
     * Tests writability by creating a real temp file in the directory, then deleting it. If the
     * directory had to be created just for this test, it is removed again, so the check leaves
     * nothing behind.
     */
    public static boolean canWriteInDirectory(File directory) {
        boolean result = false;
        boolean createdDirectory = false;

        try {
            if (!directory.exists()) {
                createdDirectory = createDirectory(directory.getAbsolutePath());
            }

            // Throws when the directory cannot be written. The catch then logs it and the method
            // returns false.
            File temp = File.createTempFile("test", "tmp", directory);
            result = temp.canWrite();
            if (temp.exists()) {
                temp.delete();
            }

        } catch (Exception e) {
            log2File("canWriteInDirectory: " + directory.getAbsolutePath(), e);
        } finally {
            if (createdDirectory) {
                // This succeeds only on an empty directory, which holds once the temp file is
                // gone.
                directory.delete();
            }
        }

        return result;
    }

    /**
     * The search order is: a writable SD card directory that already holds backups, then an
     * internal one that does, then any writable SD card directory, then any writable internal one.
     * A found directory always ends with a separator. It returns "" when none fits.
     */
    private static String detectWorkingDirectory(Context context) {

        String workingDir = null;
        if (Build.VERSION.SDK_INT <= 8) {
            StringBuilder builder = new StringBuilder();
            builder.append(Environment.getExternalStorageDirectory().getAbsolutePath());
            builder.append(File.separator);
            builder.append("ElleVel");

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
            // A null or empty storage list skips every search, so the result is "".
            if (storageList != null && storageList.size() > 0) {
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

            // No storage holds backups yet, so the first writable location is taken instead.
            if (storageList != null && storageList.size() > 0) {
                isSdCardAvailable = Utils.isSdCardAvailable(storageList);
                if (isSdCardAvailable) {
                    for (StorageUtils.StorageInfo storage : storageList) {
                        if (!storage.internal) {
                            if (!storage.readonly) {
                                workingDir = getWorkingDirectoryInStorage(storage.path);
                                // This test may create and then remove the directory, so a true
                                // result does not leave the directory in place.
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
     * Accepts this storage's working directory only if it exists, holds backups, and is writable.
     * On API 19 and above, when that directory is missing, it tries the older-layout directory
     * under the same rules. Otherwise it returns "".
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
            if (Build.VERSION.SDK_INT >= 19) {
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
     * On API 19 and above, it finds a directory in the older layout that holds backups and copies
     * it into the working directory from preferences. It checks the StorageUtils directories
     * first, then the displayed non-internal storages. It always returns "". The handler receives
     * "total" and "max", both with 0.
     */
    public static String detectOldWorkingDirectoryAndCopy(Context context, Handler handler) {
        if (Build.VERSION.SDK_INT >= 19) {
            sendMessage(handler, "total", 0);
            SystemClock.sleep(500);
            String result = null;
            String workDir = getWorkingDirectoryFromPreferences(context);
            String[] storege = StorageUtils.getStorageDirectories();
            if (storege != null && storege.length > 0) {
                // There is no break, so the last matching storage wins.
                for (String str : storege) {
                    if (workingDirectoryNotKitkatExists(str)) {
                        String wdir = getWorkingDirectoryInStorageNotKitakt(str);
                        if (containsBackups(wdir)) {
                            result = wdir.endsWith(File.separator) ? wdir : wdir + File.separator;
                        }
                    }
                }
            }

            // The displayed storage list is searched only if the first pass found nothing.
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

            if (org.apache.commons.lang.StringUtils.isNotEmpty(result)) {
                copyDirRec(result, workDir);
            }

            sendMessage(handler, "max", 0);
        }

        return "";
    }

}
