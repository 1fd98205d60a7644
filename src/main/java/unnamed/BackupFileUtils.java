/*
 * Static helpers behind backup and restore. They choose the backup folder (from the app_driectory
 * preference, or by scanning the volumes from StorageUtils), build the per-category .bkp and .html
 * paths under it, and pack and unpack zip4j archives named backup_<timestamp>. They also render
 * category files as HTML previews, schedule the backup alarms, append to log.txt and wrap
 * SharedPreferences access. State is shared through the "ElleVelPreferences" file, the default
 * preferences (encryption and preview options) and the per-category format versions on
 * BYMApplication's context. readBackupVersions sets those versions, and the export methods read
 * them to pick the record terminator, so it has to run before an export.
 */
package unnamed;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Telephony;
import android.support.v4.provider.DocumentFile;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.ellevel.R;
import com.ellevel.gui.BYMApplication;
import com.ellevel.gui.Constans;
import com.ellevel.gui.LabelItem;
import com.ellevel.model.App;
import com.ellevel.model.Apn;
import com.ellevel.model.Bookmark;
import com.ellevel.model.OrgMms;
import com.ellevel.model.OrgSms;
import com.ellevel.model.Setting;
import com.ellevel.model.Wifi;
import com.ellevel.model.Word;
import com.ellevel.receiver.BackupReceiver;
import com.ellevel.utils.ByteTokenizer;
import com.ellevel.utils.StorageUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Random;
import java.util.Scanner;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.io.ZipInputStream;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang.time.DateUtils;

public class BackupFileUtils
{

    /**
     * Log tag for the android.util.Log calls; writeLog also uses it when the log file itself can't
     * be written.
     */
    private final static String TAG = "ElleVel";

    /**
     * Base64 text of an XOR-encoded string. decodeBytes turns it back, and single characters of
     * the result, read as hex digits, set the lengths, positions and marker values in
     * generateCode, checkCode, generateKey and verifyKey.
     */
    private static byte[] encodedKey = "ENCODED_KEY_PLACEHOLDER".getBytes();

    // characters not allowed in file names
    static final int[] ILLEGAL_CHARS = {34, 60, 62, 124, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17,
            18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 58, 42, 63, 92, 47};

    /**
     * Returns "versionName (versionCode)" for this package, or "" when the package manager can't
     * find it.
     */
    public static String getAppVersion(Context context)
    {
        StringBuilder appVersionStringBuilder = new StringBuilder();
        PackageInfo pInfo = null;
        try
        {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }

        // A missing package info only prints the stack trace, and callers get an empty string
        // instead of an exception.
        if (pInfo == null) return "";

        appVersionStringBuilder.append(pInfo.versionName);
        appVersionStringBuilder.append(" ").append("(").append(pInfo.versionCode).append(")");
        return appVersionStringBuilder.toString();
    }

    /**
     * path of the backup version file
     */
    public static String getVersionFilePath(Context context)
    {
        StringBuilder sb = new StringBuilder();
        sb.append(getBackupRoot(context));
        // The separator is added only when the root lacks one, so a root of /x and a root of /x/
        // both give /x/version.bkp.
        if (!sb.toString().endsWith(File.separator))
        {
            sb.append(File.separator);
        }
        sb.append("version.bkp");
        return sb.toString();
    }

    /**
     * path of the backup file of contacts
     */
    public static String getContactsFilePath(Context context, boolean isFileBackup)
    {
        // The root comes from getBackupRoot, so when the storage preference is a SAF tree URI the
        // file is a plain path in the app's external data folder, not inside the tree.
        StringBuilder sb = new StringBuilder();
        sb.append(getBackupRoot(context));
        if (!sb.toString().endsWith(File.separator))
        {
            sb.append(File.separator);
        }
        // With isFileBackup false the name gets the unzipped_ prefix: root /x/ gives
        // /x/unzipped_contacts.bkp, and with true it gives /x/contacts.bkp. The export methods
        // read the unzipped_ variant.
        if (!isFileBackup)
        {
            sb.append("unzipped_");
        }
        sb.append("contacts.bkp");
        return sb.toString();
    }

    /**
     * path of the backup file of contact groups
     */
    public static String getContactGroupsFilePath(Context context, boolean isFileBackup)
    {
        StringBuilder sb = new StringBuilder();
        sb.append(getBackupRoot(context));
        if (!sb.toString().endsWith(File.separator))
        {
            sb.append(File.separator);
        }
        // Same prefix rule as the contacts file; only the base name differs.
        if (!isFileBackup)
        {
            sb.append("unzipped_");
        }
        sb.append("contactGroups.bkp");
        return sb.toString();
    }

    /**
     * path of the backup file of call log
     */
    public static String getCallLogFilePath(Context context, boolean isFileBackup)
    {
        StringBuilder sb = new StringBuilder();
        sb.append(getBackupRoot(context));
        if (!sb.toString().endsWith(File.separator))
        {
            sb.append(File.separator);
        }
        if (!isFileBackup)
        {
            sb.append("unzipped_");
        }
        sb.append("calllog.bkp");
        return sb.toString();
    }

    /**
     * path of the backup file of sms
     */
    public static String getSmsFilePath(Context context, boolean isFileBackup)
    {
        StringBuilder sb = new StringBuilder();
        sb.append(getBackupRoot(context));
        if (!sb.toString().endsWith(File.separator))
        {
            sb.append(File.separator);
        }
        // The SMS and MMS files share a folder but have separate names; exportSmsToHtml reads both
        // into one page.
        if (!isFileBackup)
        {
            sb.append("unzipped_");
        }
        sb.append("sms.bkp");
        return sb.toString();
    }

    /**
     * path of the backup file of mms
     */
    public static String getMmsFilePath(Context context, boolean isFileBackup)
    {
        StringBuilder sb = new StringBuilder();
        sb.append(getBackupRoot(context));
        if (!sb.toString().endsWith(File.separator))
        {
            sb.append(File.separator);
        }
        if (!isFileBackup)
        {
            sb.append("unzipped_");
        }
        sb.append("mms.bkp");
        return sb.toString();
    }

    /**
     * path of the backup file of calendar events
     */
    public static String getCalendarFilePath(Context context, boolean isFileBackup)
    {
        StringBuilder sb = new StringBuilder();
        sb.append(getBackupRoot(context));
        if (!sb.toString().endsWith(File.separator))
        {
            sb.append(File.separator);
        }
        if (!isFileBackup)
        {
            sb.append("unzipped_");
        }
        sb.append("calendar.bkp");
        return sb.toString();
    }

    /**
     * path of the backup file of calendars
     */
    public static String getCalendarsFilePath(Context context, boolean isFileBackup)
    {
        StringBuilder sb = new StringBuilder();
        // calendars.bkp holds the calendar list, and calendar.bkp holds the events, which
        // exportCalendarToHtml reads.
        sb.append(getBackupRoot(context));
        if (!sb.toString().endsWith(File.separator))
        {
            sb.append(File.separator);
        }
        if (!isFileBackup)
        {
            sb.append("unzipped_");
        }
        sb.append("calendars.bkp");
        return sb.toString();
    }

    /**
     * path of the backup file of bookmarks
     */
    public static String getBookmarksFilePath(Context context, boolean isFileBackup)
    {
        StringBuilder sb = new StringBuilder();
        sb.append(getBackupRoot(context));
        if (!sb.toString().endsWith(File.separator))
        {
            sb.append(File.separator);
        }
        if (!isFileBackup)
        {
            sb.append("unzipped_");
        }
        sb.append("bookmarks.bkp");
        return sb.toString();
    }

    /**
     * path of the backup file of settings
     */
    public static String getSettingsFilePath(Context context, boolean isFileBackup)
    {
        StringBuilder sb = new StringBuilder();
        sb.append(getBackupRoot(context));
        if (!sb.toString().endsWith(File.separator))
        {
            sb.append(File.separator);
        }
        if (!isFileBackup)
        {
            sb.append("unzipped_");
        }
        sb.append("settings.bkp");
        return sb.toString();
    }

    /**
     * path of the backup file of secure settings
     */
    public static String getSecureFilePath(Context context, boolean isFileBackup)
    {
        StringBuilder sb = new StringBuilder();
        sb.append(getBackupRoot(context));
        if (!sb.toString().endsWith(File.separator))
        {
            sb.append(File.separator);
        }
        if (!isFileBackup)
        {
            sb.append("unzipped_");
        }
        sb.append("secure.bkp");
        return sb.toString();
    }

    /**
     * path of the backup file of Apns settings
     */
    public static String getApnsFilePath(Context context, boolean isFileBackup)
    {
        StringBuilder sb = new StringBuilder();
        sb.append(getBackupRoot(context));
        if (!sb.toString().endsWith(File.separator))
        {
            sb.append(File.separator);
        }
        if (!isFileBackup)
        {
            sb.append("unzipped_");
        }
        sb.append("apns.bkp");
        return sb.toString();
    }

    /**
     * path of the backup file of preferred Apns settings
     */
    public static String getApnsPreferredFilePath(Context context, boolean isFileBackup)
    {
        StringBuilder sb = new StringBuilder();
        sb.append(getBackupRoot(context));
        if (!sb.toString().endsWith(File.separator))
        {
            sb.append(File.separator);
        }
        if (!isFileBackup)
        {
            sb.append("unzipped_");
        }
        // The base name is spelled apnsPreffered.bkp, and any reader must use exactly that
        // spelling.
        sb.append("apnsPreffered.bkp");
        return sb.toString();
    }

    /**
     * path of the backup file of dictionary user words
     */
    public static String getWordsFilePath(Context context, boolean isFileBackup)
    {
        StringBuilder sb = new StringBuilder();
        sb.append(getBackupRoot(context));
        if (!sb.toString().endsWith(File.separator))
        {
            sb.append(File.separator);
        }
        if (!isFileBackup)
        {
            sb.append("unzipped_");
        }
        sb.append("words.bkp");
        return sb.toString();
    }

    /**
     * path of the backup file of Wifi preferences
     */
    public static String getWifiFilePath(Context context, boolean isFileBackup)
    {
        StringBuilder sb = new StringBuilder();
        sb.append(getBackupRoot(context));
        if (!sb.toString().endsWith(File.separator))
        {
            sb.append(File.separator);
        }
        if (!isFileBackup)
        {
            sb.append("unzipped_");
        }
        sb.append("wifi.bkp");
        return sb.toString();
    }

    /**
     * path of the backup file of applications
     */
    public static String getAppsFilePath(Context context, boolean isFileBackup)
    {
        StringBuilder sb = new StringBuilder();
        sb.append(getBackupRoot(context));
        if (!sb.toString().endsWith(File.separator))
        {
            sb.append(File.separator);
        }
        if (!isFileBackup)
        {
            sb.append("unzipped_");
        }
        sb.append("apps.bkp");
        return sb.toString();
    }

    /**
     * path of the backup file of apps list
     */
    public static String getAppsListFilePath(Context context, boolean isFileBackup)
    {
        StringBuilder sb = new StringBuilder();
        sb.append(getBackupRoot(context));
        if (!sb.toString().endsWith(File.separator))
        {
            sb.append(File.separator);
        }
        if (!isFileBackup)
        {
            sb.append("unzipped_");
        }
        sb.append("appsList.bkp");
        return sb.toString();
    }

    /**
     * open stream for storage operations Supports SD card and SAF tree URIs
     *
     * @param filePath path for SD card operation OR tree URI for SAF operation
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static BufferedOutputStream openStorageStream(Context context, String filePath)
    {
        // Below Lollipop, or for a plain path, the else branch writes through java.io; otherwise
        // the file is created as a document in the SAF backup folder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && SafFileUtils
                .isExternalStorageTreeUri(filePath))
        {
    		/*
             * create DocumentFile, delete existing file, create new file and
    		 * get OutputStream
    		 */
            DocumentFile backupDirectory = SafFileUtils.getOrCreateBackupFolder(context);
            // The document is looked up by the name that SafFileUtils.getBackupFileName derives
            // from filePath, which is the same name used by createFile below.
            DocumentFile oldFile = backupDirectory.findFile(SafFileUtils.getBackupFileName(filePath));
            if (oldFile != null && oldFile.exists())
            {
                // Deleting the old document first leaves a single document with that name in the
                // folder.
                oldFile.delete();
            }
            try
            {
                DocumentFile newFile = backupDirectory
                        .createFile("application/octet-stream", SafFileUtils.getBackupFileName(filePath));
                // The ContentResolver stream writes straight into the new document; the caller
                // owns the returned stream and must close it.
                BufferedOutputStream bos = new BufferedOutputStream(
                        context.getContentResolver().openOutputStream(newFile.getUri()));

                return bos;
            }
            catch (IOException e)
            {
                // A failure sets the application-wide storage error flag and falls through to the
                // null return, so callers must check for null.
                BYMApplication.getMyContext().setStorageError(true);
                Log.e("SAF getStorageStream", e.getMessage(), e);
                logMessageAndThrowable("ElleVel getStorageStream", e);
            }
        }
        else
        {
            // plain file path
            File file = new File(filePath);
            try
            {
                // The file is recreated empty before writing. A missing parent folder makes
                // createNewFile throw IOException, which ends in the null return.
                file.delete();
                file.createNewFile();
                return new BufferedOutputStream(new FileOutputStream(file));
            }
            catch (IOException e)
            {
                BYMApplication.getMyContext().setStorageError(true);
                Log.e("getStorageStream", e.getMessage(), e);
                logMessageAndThrowable("ElleVel getStorageStream", e);
            }
        }
        return null;
    }

    /**
     * Plain-path version of openStorageStream: it never uses SAF and replaces any existing file.
     */
    public static BufferedOutputStream openNewFileOutputStream(String filePath)
    {
        File file = new File(filePath);
        try
        {
            file.delete();
            file.createNewFile();

            return new BufferedOutputStream(new FileOutputStream(file));
        }
        catch (IOException e)
        {
            // Sets the same storage error flag as openStorageStream before returning null.
            BYMApplication.getMyContext().setStorageError(true);
            Log.e("getStorageStream", e.getMessage(), e);
            logMessageAndThrowable("ElleVel getStorageStream", e);
        }

        return null;
    }

    /**
     * Creates the file only when it is missing, but FileOutputStream opens without append, so
     * existing content is truncated anyway. Unlike the methods above, a failure here is only
     * logged and does not set the storage error flag.
     */
    public static BufferedOutputStream openOrCreateOutputStream(String filePath)
    {
        File file = new File(filePath);
        try
        {
            if (!file.exists()) file.createNewFile();

            return new BufferedOutputStream(new FileOutputStream(file));
        }
        catch (IOException e)
        {
            Log.e("getStorageStream", e.getMessage(), e);
        }

        return null;
    }

    /** storage root */
    private static String getBackupRoot(Context context)
    {
        // java.io can't write into a content tree URI, so for a tree URI the local work files go
        // to SafFileUtils.getAppExternalDataPath and only the finished archive is written into the
        // tree.
        String filePath = BackupFileUtils.getStorageDirectory(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && SafFileUtils
                .isExternalStorageTreeUri(filePath))
        {
            return SafFileUtils.getAppExternalDataPath();
        }
        return filePath;
    }

    /**
     * Builds <root>/backup_<yyyy-MM-dd-HH-mm-ss> with no extension; zipFilesZip4j uses it as the
     * archive path.
     */
    public static String getBackupFileName(Context context)
    {
        StringBuilder sb = new StringBuilder();
        String filePath = BackupFileUtils.getStorageDirectory(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && SafFileUtils
                .isExternalStorageTreeUri(filePath))
        {
            sb.append(SafFileUtils.getAppExternalDataPath());
        }
        else
        {
            sb.append(filePath);
        }
        if (!sb.toString().endsWith(File.separator))
        {
            sb.append(File.separator);
        }
        sb.append("backup_");
        // The en-US locale keeps the digits ASCII whatever the device language is, so
        // formatBackupDate and the name sorting read every name the same way. Two calls within the
        // same second return the same name.
        String date = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", new Locale("en", "US"))
                .format(new Date());
        sb.append(date);

        writeLog("getBackupFileName: " + sb.toString() +
                " :date " + new Date().toString());

        return sb.toString();
    }

    /**
     * Returns bare file names, not paths, of the backup_ files in the storage folder, in the
     * reverse of FileNameComparator order.
     */
    public static List<String> listBackupFiles(Context context)
    {
        List<String> files = new ArrayList<String>();

        String dirStr = BackupFileUtils.getStorageDirectory(context);

        writeLog("working directory: " + dirStr);

        // canWriteDirectory may create the folder, probe it with a temporary file and remove it
        // again before the listing.
        boolean canWriteInDir = canWriteDirectory(dirStr, context);

        writeLog("working directory can write: " + canWriteInDir);

        // An unwritable folder yields an empty list even when backups are present.
        if (!canWriteInDir)
        {

            return files;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && SafFileUtils
                .isExternalStorageTreeUri(dirStr))
        {
            // For a tree URI the listing comes from SafFileUtils instead of File.listFiles.
            files = SafFileUtils.listBackupFileNamesInDirectory(context, dirStr);
        }
        else
        {
            File dir = new File(dirStr);

            File[] fileList = dir.listFiles();
            // listFiles returns null when the folder is missing or unreadable, and the empty list
            // is returned then.
            if (fileList == null)
            {
                return files;
            }

            writeLog("files/dirs: " + fileList.length);

            for (int i = 0; i < fileList.length; i++)
            {
                File file = fileList[i];
                writeLog(file.getName());

                if (!file.isDirectory())
                {
                    // Split parts named backup_X.z01 and so on also pass this prefix test and
                    // appear in the list.
                    if (file.getName().startsWith("backup_"))
                    {
                        files.add(file.getName());
                    }
                }
            }
        }

        Collections.sort(files, new FileNameComparator());

        // Sorting and then reversing leaves the names in descending comparator order, which
        // deleteExcessBackups relies on when it keeps the first entries.
        Collections.reverse(files);

        return files;
    }

    public static int countBackupsInStorage(String dirStr)
    {
        // The count is taken in the app data folder of the given storage root, not in the
        // configured storage directory.
        String backupsDirStr = BackupFileUtils.getAppDataPath(dirStr);

        writeLog("BackupsAmountInStorage: " + backupsDirStr);

        return countBackupsInDirectory(backupsDirStr);
    }

    public static int countBackupsInDirectory(String dirStr)
    {
        writeLog("BackupsAmountInDirectory: " + dirStr);

        File dir = new File(dirStr.toString());

        File[] fileList = dir.listFiles();
        if (fileList == null)
        {
            // A missing or unreadable folder counts as zero backups.
            return 0;
        }

        writeLog("files/dirs: " + fileList.length);

        int countFiles = 0;
        for (int i = 0; i < fileList.length; i++)
        {
            File file = fileList[i];
            writeLog(file.getName());

            if (!file.isDirectory())
            {
                if (file.getName().startsWith("backup_"))
                {
                    countFiles++;
                }
            }
        }

        return countFiles;
    }

    /**
     * For an SD card this returns the app data path on the first non-internal, writable volume;
     * otherwise it returns the app data path on the first internal volume, whether read-only or
     * not. "" means that no volume fits.
     */
    public static String findBackupDirectory(boolean isSdCard)
    {
        List<StorageUtils.StorageInfo> storageVolumes = StorageUtils.getStorageList();

        if (isSdCard)
        {
            for (StorageUtils.StorageInfo storageVolume : storageVolumes)
            {
                if (!storageVolume.internal && !storageVolume.readonly)
                {
                    return getAppDataPath(storageVolume.path);
                }
            }
        }
        else
        {
            for (StorageUtils.StorageInfo storageVolume : storageVolumes)
            {
                if (storageVolume.internal)
                {
                    return getAppDataPath(storageVolume.path);
                }
            }
        }

        return "";
    }

    public static String formatBackupDate(String file)
    {
        // The stored name pattern is parsed and shown without seconds.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
        SimpleDateFormat displayFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        try
        {
            // substring(7) drops the "backup_" prefix. "backup_yyyy-MM-dd-HH-mm-ss" turns into
            // "yyyy-MM-dd HH:mm", and a trailing suffix such as ".z01" is ignored because parse
            // reads only the leading part.
            return displayFormat.format(sdf.parse(file.substring(7)));
        }
        catch (ParseException e)
        {
            Log.e("parseDate", e.getMessage(), e);
            // When the name does not parse, the raw text after the prefix is shown instead, and a
            // name of eight characters or fewer gives "".
            if (file != null && file.length() > 8)
                return file.substring(7);
            else return "";
        }
    }

    /**
     * Removes the four HTML previews and the zipped-name (isFileBackup true) files of five
     * categories left behind by a backup or preview.
     */
    public static void deleteTempFiles(Context context)
    {
        // delete temp html
        if (BackupFileUtils.fileExists(BackupFileUtils.getCalendarHtmlPath(context)))
            BackupFileUtils.deleteFile(BackupFileUtils.getCalendarHtmlPath(context));
        // Each getXHtmlPath call creates its file when it is missing, so the existence test passes
        // and the file is deleted anyway.
        if (BackupFileUtils.fileExists(BackupFileUtils.getSmsHtmlPath(context)))
            BackupFileUtils.deleteFile(BackupFileUtils.getSmsHtmlPath(context));
        if (BackupFileUtils.fileExists(BackupFileUtils.getCallLogHtmlPath(context)))
            BackupFileUtils.deleteFile(BackupFileUtils.getCallLogHtmlPath(context));
        if (BackupFileUtils.fileExists(BackupFileUtils.getContactsHtmlPath(context)))
            BackupFileUtils.deleteFile(BackupFileUtils.getContactsHtmlPath(context));
        // delete temp files
        if (BackupFileUtils.fileExists(BackupFileUtils.getContactsFilePath(context, true)))
            BackupFileUtils.deleteFile(BackupFileUtils.getContactsFilePath(context, true));
        if (BackupFileUtils.fileExists(BackupFileUtils.getSmsFilePath(context, true)))
            BackupFileUtils.deleteFile(BackupFileUtils.getSmsFilePath(context, true));
        if (BackupFileUtils.fileExists(BackupFileUtils.getMmsFilePath(context, true)))
            BackupFileUtils.deleteFile(BackupFileUtils.getMmsFilePath(context, true));
        if (BackupFileUtils.fileExists(BackupFileUtils.getCallLogFilePath(context, true)))
            BackupFileUtils.deleteFile(BackupFileUtils.getCallLogFilePath(context, true));
        if (BackupFileUtils.fileExists(BackupFileUtils.getCalendarFilePath(context, true)))
            BackupFileUtils.deleteFile(BackupFileUtils.getCalendarFilePath(context, true));
    }

    public static int getMaxBackupsNumber(Context context)
    {
        // The number is stored as a string preference and read from the app preferences, not the
        // default ones.
        SharedPreferences prefs = BackupFileUtils.getAppPreferences(context);
        // get number
        String numStr = BackupFileUtils.getStringPref(prefs, "max_backups_number");
        if (StringUtils.isEmpty(numStr))
        {
            // 15 backups are kept when the preference is unset. A non-numeric value makes parseInt
            // throw NumberFormatException.
            numStr = Integer.toString(15);
        }
        return Integer.parseInt(numStr);
    }

    public static void deleteExcessBackups(Context context)
    {
        int maxNumber = getMaxBackupsNumber(context);
        List<String> files = listBackupFiles(context);
        // Entries from index maxNumber on are deleted in list order; with a maximum of 15 and 18
        // names, positions 15, 16 and 17 go.
        if (files.size() > maxNumber)
        {
            for (int i = maxNumber; i < files.size(); i++)
            {
                deleteBackupFile(files.get(i), context);
            }
        }
    }

    public static boolean deleteBackupFile(String file, Context context)
    {
        try
        {
            // The name is resolved against getStorageDirectory; false covers both a failed delete
            // and any exception.
            return new File(getStorageDirectory(context), file).delete();
        }
        catch (Exception e)
        {
            return false;
        }
    }

    public static boolean deleteFileUri(String fileUri, Context context)
    {
        try
        {
            return new File(getAttachmentsDirectory(context) + fileUri
                    .substring("file://".length())).delete();
        }
        catch (Exception e)
        {
            return false;
        }
    }

    public static boolean deleteFile(String filePath)
    {
        return new File(filePath).delete();
    }

    public static boolean deleteRecursively(String filePath)
    {
        File file = new File(filePath);
        // Returns true even when nothing existed or a delete failed.
        if (file.exists()) deleteDirectoryRecursive(file);

        return true;
    }

    private static void deleteDirectoryRecursive(File file)
    {
        if (file.isDirectory())
        {

            File[] entries = file.listFiles();
            for (File entry : entries)
            {
                // Children are deleted before their folder, because File.delete fails on a
                // non-empty directory.
                deleteDirectoryRecursive(entry);
            }
        }
        file.delete();
    }

    public static boolean makeDirectories(String dir)
    {
        try
        {
            // Surrounding whitespace is trimmed first; mkdirs returns false when the folder
            // already exists, so false does not mean that it is missing.
            return new File(dir.trim()).mkdirs();
        }
        catch (Exception e)
        {

            return false;
        }
    }

    public static boolean makeDirectoriesTrimmed(String dir)
    {
        try
        {
            return new File(dir.trim()).mkdirs();
        }
        catch (Exception e)
        {

            return false;
        }
    }

    public static boolean canWriteInDirectory(String dirStr)
    {
        boolean dirWasCreated = false;

        File dir = new File(dirStr);

        try
        {
            // check if the directory exists
            if (!dir.exists())
            {
                // A missing folder is created so that the probe can run, and the finally block
                // removes it again.
                dirWasCreated = makeDirectories(dir.getAbsolutePath());
            }
            // Writability is proven by actually creating a temporary file rather than by reading
            // permission bits.
            File testFile = File.createTempFile("test", "tmp", dir);
            boolean result = testFile.canWrite();
            if (testFile.exists())
                testFile.delete();

            return result;
        }
        catch (Exception ex)
        {
            logMessageAndThrowable("canWriteInDirectory: " + dir.getAbsolutePath(), ex);
        }
        finally
        {
            // Only a folder made by this call is removed, so the probe leaves no empty folder
            // behind. If mkdirs created several levels, only the last one is deleted, and delete
            // fails quietly when the folder is not empty.
            if (dirWasCreated)
            {
                dir.delete();
            }
        }
        return false;
    }

    public static boolean canWriteDirectory(String dirStr, Context context)
    {
        writeLog("canWriteInDirectory: " + dirStr);

        // SAF operations on storages other than internal
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && SafFileUtils
                .isExternalStorageTreeUri(dirStr))
        {
            // For a tree URI the check is left to SafFileUtils.canWriteUri.
            return SafFileUtils.canWriteUri(dirStr, context);
        }

        // plain file path
        return canWriteInDirectory(dirStr);
    }

    /**
     * Picks the backup folder when the user has not set one. The order is: a folder on the SD card
     * that already holds backups, then such a folder on internal storage, then on KitKat
     * <ext>/ElleVel/, then the first writable app data folder on the SD card, then on internal
     * storage. "" means that nothing fits.
     */
    private static String getSdCardDirectory(Context context)
    {
        // for SDK 8 use old method
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO)
        {
            StringBuilder sb = new StringBuilder();
            sb.append(Environment.getExternalStorageDirectory().getAbsolutePath());
            sb.append(File.separator).append("ElleVel");

            sb.append(Environment.getExternalStorageDirectory().getAbsolutePath());
            sb.append(File.separator).append("ElleVel");
            sb.append(File.separator);
            new File(sb.toString()).mkdirs();
            return sb.toString();
        }
        // tests ext dir can write
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT || Build.VERSION.SDK_INT == 20)
        {
            StringBuilder sb = new StringBuilder();
            sb.append(Environment.getExternalStorageDirectory().getAbsolutePath());
            sb.append(File.separator);
            writeLog("KITKAT ext dir: " + sb.toString());
            writeLog(
                    "KITKAT can write: " + canWriteDirectory(sb.toString(), context));
        }

        List<StorageUtils.StorageInfo> storageVolumes = StorageUtils.getStorageList();
        if (storageVolumes != null && storageVolumes.size() > 0)
        {
            // try if sd card available
            boolean isSdCardAvailable = false;
            // Up to Lollipop the volume list decides whether a card is present; later releases ask
            // SafFileUtils for a mounted removable storage.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP)
            {
                isSdCardAvailable = hasSdCard(storageVolumes);
            }
            else
            {// SAF impl
                isSdCardAvailable = SafFileUtils.hasRemovableStorageMounted(context);
            }

            writeLog("isSdCardAvailable = " + isSdCardAvailable);

            if (isSdCardAvailable)
            {
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP)
                {
                    // detectDirectory accepts only folders that already hold backup_ files, so on
                    // a fresh install these loops find nothing and the fallbacks below decide.
                    for (StorageUtils.StorageInfo storageVolume : storageVolumes)
                    {
                        if (!storageVolume.internal && !storageVolume.readonly)
                        {
                            String detectedDirectory = detectDirectory(storageVolume);
                            writeLog(
                                    "detectedDirectory = " + detectedDirectory);
                            if (StringUtils.isNotEmpty(detectedDirectory))
                            {
                                return detectedDirectory;
                            }
                        }
                    }
                }

                // SAF impl
                else
                {
                    BackupFileUtils.getAppPreferences(context).contains("saf_sdcard_choosen_root_uri");
                }
            }

            // Internal volumes are tried only after every card has been rejected, which gives
            // existing backups on a card priority.
            for (StorageUtils.StorageInfo storageVolume : storageVolumes)
            {
                if (storageVolume.internal && !storageVolume.readonly)
                {
                    String detectedDirectory = detectDirectory(storageVolume);
                    if (StringUtils.isNotEmpty(detectedDirectory))
                    {
                        return detectedDirectory;
                    }
                }
            }
        }

        // On KitKat a writable storage root gives <ext>/ElleVel/. Both branches return the same
        // path; the second one creates the folder first.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT || Build.VERSION.SDK_INT == 20)
        {
            StringBuilder sb = new StringBuilder();
            sb.append(Environment.getExternalStorageDirectory().getAbsolutePath());
            sb.append(File.separator);
            if (canWriteDirectory(sb.toString(), context))
            {
                sb.append("ElleVel");
                sb.append(File.separator);
                if (BackupFileUtils.directoryHasFiles(sb.toString()))
                {
                    return sb.toString();
                }
                new File(sb.toString()).mkdirs();
                return sb.toString();
            }
        }

        // fallback: first writable app data directory
        if (storageVolumes != null && storageVolumes.size() > 0)
        {
            // Fallback without existing backups: the first app data folder that
            // canWriteInDirectory accepts, on a card first, with a trailing separator added when
            // it is missing.
            if (hasSdCard(storageVolumes))
            {
                for (StorageUtils.StorageInfo storageVolume : storageVolumes)
                {
                    if (!storageVolume.internal && !storageVolume.readonly)
                    {
                        String dirStr = getAppDataPath(storageVolume.path);
                        if (canWriteInDirectory(dirStr))
                        {
                            if (dirStr.endsWith(File.separator))
                            {
                                return dirStr;
                            }
                            else
                            {
                                return dirStr + File.separator;
                            }
                        }
                    }
                }
            }
            for (StorageUtils.StorageInfo storageVolume : storageVolumes)
            {
                if (storageVolume.internal && !storageVolume.readonly)
                {
                    String dirStr = getAppDataPath(storageVolume.path);
                    if (canWriteInDirectory(dirStr))
                    {
                        if (dirStr.endsWith(File.separator))
                        {
                            return dirStr;
                        }
                        else
                        {
                            return dirStr + File.separator;
                        }
                    }
                }
            }
        }

        return "";
    }

    private static String detectDirectory(StorageUtils.StorageInfo storageVolume)
    {
        // The first candidate is the app data path of the volume; when hasAppDataDir fails on
        // KitKat or later, <storage>/com.ellevel/ is tried instead.
        String dirStr = BackupFileUtils.getAppDataPath(storageVolume.path);
        if (BackupFileUtils.hasAppDataDir(dirStr))
        {
            // A candidate is returned only when it holds a backup_ file and the write probe
            // succeeds.
            if (BackupFileUtils.containsBackupFiles(dirStr) &&
                    canWriteInDirectory(dirStr))
            {
                if (dirStr.endsWith(File.separator))
                    return dirStr;
                else
                    return dirStr + File.separator;
            }
        }
        // directory <storage>/com.ellevel/
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            dirStr = getComBackupPath(storageVolume.path);
            if (BackupFileUtils.hasComBackupDir(dirStr))
            {
                if (BackupFileUtils.containsBackupFiles(dirStr) &&
                        canWriteInDirectory(dirStr))
                {
                    if (dirStr.endsWith(File.separator))
                        return dirStr;
                    else
                        return dirStr + File.separator;
                }
            }
        }

        // "" tells the caller to move on to the next volume.
        return "";
    }

    /**
     * Copies an ElleVel/ folder with backups from another storage into the current storage
     * directory. It always returns "", and the UI sees its start and end through the "total" and
     * "max" progress messages.
     */
    public static String copyBackupsFromSdCard(Context context, Handler uiHandler)
    {
        // not needed before KitKat
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
        {
            return "";
        }

        sendIntProgress(uiHandler, "total", 0);
        // The copy starts half a second after the start message is sent.
        SystemClock.sleep(500);

        String sourceDir = null;
        // getStorageDirectory may itself compute and create the folder at this point.
        String destinationDir = BackupFileUtils.getStorageDirectory(context);

        // search ElleVel folder of secondary storages
        String[] secondaryStorages = StorageUtils.getStorageDirectories();
        if (secondaryStorages != null && secondaryStorages.length > 0)
        {
            // The loop has no break, so when several storages qualify, the last one in list order
            // becomes the source.
            for (String secondaryStorage : secondaryStorages)
            {
                if (BackupFileUtils.hasBackupSubdir(secondaryStorage))
                {
                    String secondaryBackupPath = getBackupSubdirPath(secondaryStorage);
                    if (containsBackupFiles(secondaryBackupPath))
                    {
                        if (secondaryBackupPath.endsWith(File.separator))
                            sourceDir = secondaryBackupPath;
                        else
                            sourceDir = secondaryBackupPath + File.separator;
                    }
                }
            }
        }
        // Second pass over the non-internal volumes, used only when the first pass found no
        // source.
        if (StringUtils.isEmpty(sourceDir))
        {
            List<StorageUtils.StorageInfo> storageVolumes = StorageUtils.getStorageListDisplayed();
            for (StorageUtils.StorageInfo storageVolume : storageVolumes)
            {
                if (!storageVolume.internal)
                {
                    String secondaryStoragePath = storageVolume.path;
                    if (BackupFileUtils.hasBackupSubdir(secondaryStoragePath))
                    {
                        String secondaryBackupPath = getBackupSubdirPath(secondaryStoragePath);
                        if (containsBackupFiles(secondaryBackupPath))
                        {
                            if (secondaryBackupPath.endsWith(File.separator))
                                sourceDir = secondaryBackupPath;
                            else
                                sourceDir = secondaryBackupPath + File.separator;
                        }
                    }
                }
            }
        }

        // copy contents to the storage directory
        if (StringUtils.isNotEmpty(sourceDir))
        {
            // Existing files of the same name in the destination are overwritten.
            copyDirectory(sourceDir, destinationDir);
        }
        sendIntProgress(uiHandler, "max", 0);

        return "";
    }

    public static boolean containsSdCardPath(String path, List<StorageUtils.StorageInfo> storageVolumes)
    {
        for (StorageUtils.StorageInfo storageVolume : storageVolumes)
        {
            if (!storageVolume.internal && !storageVolume.readonly)
            {
                String secondaryStoragePath = storageVolume.path;
                // This is a substring test: a card at /storage/sd also matches a path under
                // /storage/sd2.
                if (path.contains(secondaryStoragePath))
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True when at least one volume is neither internal nor read-only.
     */
    public static boolean hasSdCard(List<StorageUtils.StorageInfo> storageVolumes)
    {
        boolean foundSdCard = false;
        for (StorageUtils.StorageInfo storageVolume : storageVolumes)
        {
            if (!storageVolume.internal && !storageVolume.readonly)
            {
                foundSdCard = true;
            }
        }
        return foundSdCard;
    }

    private static void copyDirectory(String sourceDir, String targetDir)
    {
        File srcDir = new File(sourceDir);

        File[] fileList = srcDir.listFiles();

        if (fileList != null)
        {
            for (File file : fileList)
            {
                if (file.isFile())
                {
                    // Names are joined with a separator even when sourceDir already ends with one;
                    // java.io.File collapses the doubled separator.
                    copyFile(sourceDir + File.separator + file.getName(), targetDir + File.separator + file
                            .getName());
                }
                else if (file.isDirectory())
                {
                    // A missing subfolder is created before the recursion copies into it; a
                    // failure in one file is logged by copyFile and the copy goes on.
                    if (!BackupFileUtils.fileExists(targetDir + File.separator + file.getName()))
                    {
                        BackupFileUtils.makeDirectories(targetDir + File.separator + file.getName());
                    }
                    copyDirectory(sourceDir + File.separator + file.getName(), targetDir + File.separator + file
                            .getName());
                }
            }
        }
    }

    private static void copyFile(String sourceFilePath, String destFilePath)
    {
        InputStream in = null;
        OutputStream out = null;

        try
        {

            in = new FileInputStream(sourceFilePath);
            out = new FileOutputStream(destFilePath);

            // Copies in 1 KiB chunks; after a failure the destination keeps whatever was written
            // so far.
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0)
            {
                out.write(buf, 0, len);
            }

        }
        catch (Exception e)
        {
            BackupFileUtils.logException(e);
        }
        finally
        {
            // Both streams are closed in one try, so an error closing the input skips closing the
            // output.
            try
            {
                if (in != null)
                {
                    in.close();
                }
                if (out != null)
                {
                    out.close();
                }
            }
            catch (IOException e)
            {
                BackupFileUtils.logException(e);
            }
        }
    }

    public static boolean hasBackupSubdir(String sdCardPath)
    {
        StringBuilder sb = new StringBuilder();
        sb.append(sdCardPath);
        // Example: /storage/sd gives /storage/sd/ElleVel/, and fileExists tells whether that
        // folder is present.
        if (!sdCardPath.endsWith(File.separator)) sb.append(File.separator);
        sb.append("ElleVel").append(File.separator);

        return BackupFileUtils.fileExists(sb.toString());
    }

    public static String getBackupSubdirPath(String sdCardPath)
    {
        StringBuilder sb = new StringBuilder();
        sb.append(sdCardPath);
        if (!sdCardPath.endsWith(File.separator)) sb.append(File.separator);
        sb.append("ElleVel").append(File.separator);

        return sb.toString();
    }

    public static boolean containsBackupFiles(String dirStr)
    {
        try
        {
            File dir = new File(dirStr);

            File[] fileList = dir.listFiles();
            // An unreadable or missing folder counts as having no backups.
            if (fileList == null) return false;

            for (int i = 0; i < fileList.length; i++)
            {
                File file = fileList[i];

                if (!file.isDirectory())
                {
                    // Only plain files with the backup_ prefix count, and the first one ends the
                    // scan.
                    if (file.getName().startsWith("backup_"))
                    {
                        return true;
                    }
                }
            }
        }
        catch (Exception e)
        {
            BackupFileUtils.logException(e);
        }
        return false;
    }

    private static String getBackupDirectory(Context context)
    {
        // Recomputed on every call, which scans the volumes and may write probe files each time.
        String sdDirectoryStr = getSdCardDirectory(context);

        // sd card directory does not exist - will be created
        if (!fileExists(sdDirectoryStr))
        {
            // makeDirectories("") on an empty result creates nothing and returns false.
            BackupFileUtils.makeDirectories(sdDirectoryStr);
        }

        return sdDirectoryStr;
    }

    public static boolean hasComBackupDir(String sdCardPath)
    {
        StringBuilder sb = new StringBuilder();
        sb.append(sdCardPath);
        if (!sdCardPath.endsWith(File.separator)) sb.append(File.separator);
        sb.append("com.ellevel").append(File.separator);

        return BackupFileUtils.fileExists(sb.toString());
    }

    public static boolean hasAppDataDir(String sdCardPath)
    {
        StringBuilder sb = new StringBuilder();
        sb.append(sdCardPath);
        if (!sdCardPath.endsWith(File.separator)) sb.append(File.separator);
        // KitKat and later use the app-specific Android/data folder; older releases use the
        // ElleVel folder on the storage root.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            sb.append("Android/data/com.ellevel");
        }
        else
        {
            sb.append("ElleVel");
        }
        sb.append(File.separator);
        return BackupFileUtils.fileExists(sb.toString());
    }

    public static String getComBackupPath(String sdCardPath)
    {
        StringBuilder sb = new StringBuilder();
        sb.append(sdCardPath);
        if (!sdCardPath.endsWith(File.separator))
        {
            sb.append(File.separator);
        }
        // Example: /storage/sd gives /storage/sd/com.ellevel/.
        sb.append("com.ellevel").append(File.separator);

        return sb.toString();
    }

    public static String getAppDataPath(String sdCardPath)
    {
        StringBuilder sb = new StringBuilder();
        sb.append(sdCardPath);
        if (!sdCardPath.endsWith(File.separator)) sb.append(File.separator);
        // Example: /storage/sd gives /storage/sd/Android/data/com.ellevel/ on KitKat or later, and
        // /storage/sd/ElleVel/ before that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            sb.append("Android/data/com.ellevel");
        }
        else
        {
            sb.append("ElleVel");
        }
        sb.append(File.separator);

        return sb.toString();
    }

    public static String getStorageDirectory(Context context)
    {
        // The app_driectory preference wins and may hold a SAF tree URI; without it the folder is
        // computed, and the result is not stored back into the preference.
        String storageDir = getAppDirectoryPref(getAppPreferences(context));
        if (StringUtils.isNotEmpty(storageDir))
        {
            return storageDir;
        }
        else
        {
            return getBackupDirectory(context);
        }
    }

    public static String getAttachmentsDirectory(Context context)
    {
        String dirStr = BackupFileUtils.getStorageDirectory(context);

        StringBuilder sb = new StringBuilder();
        // Attachments always live on a real path: for a tree URI they go to the app's external
        // data path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && SafFileUtils
                .isExternalStorageTreeUri(dirStr))
        {
            sb.append(SafFileUtils.getAppExternalDataPath());
        }
        else
        {
            sb.append(dirStr);
        }
        // The separator test looks at dirStr, not at the builder, so with a tree URI a separator
        // is added after the data path whenever the URI itself lacks a trailing one.
        if (!dirStr.endsWith(File.separator)) sb.append(File.separator);
        sb.append("attachments");
        sb.append(File.separator);
        // make directories
        new File(sb.toString()).mkdirs();

        return sb.toString();
    }

    public static String getApplicationsDirectory(Context context)
    {
        String dirStr = BackupFileUtils.getStorageDirectory(context);

        StringBuilder sb = new StringBuilder();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && SafFileUtils
                .isExternalStorageTreeUri(dirStr))
        {
            sb.append(SafFileUtils.getAppExternalDataPath());
        }
        else
        {
            sb.append(dirStr);
        }
        if (!dirStr.endsWith(File.separator)) sb.append(File.separator);
        // Backed-up application files go to <root>/applications/, and listAppFiles lists this
        // folder.
        sb.append("applications");
        sb.append(File.separator);
        // make directories
        new File(sb.toString()).mkdirs();

        return sb.toString();
    }

    public static String getApplicationsDataDirectory(Context context)
    {
        String dirStr = BackupFileUtils.getStorageDirectory(context);

        StringBuilder sb = new StringBuilder();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && SafFileUtils
                .isExternalStorageTreeUri(dirStr))
        {
            sb.append(SafFileUtils.getAppExternalDataPath());
        }
        else
        {
            sb.append(dirStr);
        }
        if (!dirStr.endsWith(File.separator)) sb.append(File.separator);
        // Application data archives go to <root>/applications/data/, which is a subfolder of the
        // applications folder.
        sb.append("applications/data");
        sb.append(File.separator);
        // make directories
        new File(sb.toString()).mkdirs();

        return sb.toString();
    }

    public static String getApplicationsDirectoryLegacy(Context context)
    {
        // The Legacy variants always append to getStorageDirectory, even when that is a tree URI.
        String dirStr = BackupFileUtils.getStorageDirectory(context);

        StringBuilder sb = new StringBuilder();
        sb.append(dirStr);

        if (!dirStr.endsWith(File.separator)) sb.append(File.separator);
        sb.append("applications");
        sb.append(File.separator);
        // make directories
        new File(sb.toString()).mkdirs();

        return sb.toString();
    }

    public static String getApplicationsDataDirectoryLegacy(Context context)
    {
        String dirStr = BackupFileUtils.getStorageDirectory(context);

        StringBuilder sb = new StringBuilder();
        sb.append(dirStr);

        if (!dirStr.endsWith(File.separator)) sb.append(File.separator);
        sb.append("applications/data");
        sb.append(File.separator);
        // make directories
        new File(sb.toString()).mkdirs();

        return sb.toString();
    }

    @SuppressLint("NewApi")
    public static String getCacheDirectory(Context context)
    {
        // Internal cache first; the external cache is used only when getCacheDir returns null, and
        // the result is null when both are unavailable.
        File cacheDir = context.getCacheDir();

        if (cacheDir == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
        {
            cacheDir = context.getExternalCacheDir();
        }

        return cacheDir == null ? null : cacheDir.getAbsolutePath();
    }

    @Deprecated
    public static void zipFiles(Context context, String[] filesPaths)
    {
        try
        {
            BufferedInputStream origin = null;
            // Writes a plain java.util.zip archive under a new backup_ name, without encryption.
            File backupFile = new File(getBackupFileName(context));
            backupFile.createNewFile();
            FileOutputStream dest = new FileOutputStream(backupFile);
            ZipOutputStream out = new ZipOutputStream(
                    new BufferedOutputStream(dest));
            byte data[] = new byte[2048];

            for (int i = 0; i < filesPaths.length; i++)
            {
                // Null or empty paths are skipped; entries are stored flat under their last path
                // segment, so two inputs with the same file name collide.
                if (filesPaths[i] == null || filesPaths[i].length() <= 0)
                    continue;
                FileInputStream fi = new FileInputStream(filesPaths[i]);
                origin = new BufferedInputStream(fi, 2048);
                ZipEntry entry = new ZipEntry(filesPaths[i].substring(filesPaths[i]
                        .lastIndexOf(File.separator) + 1));
                out.putNextEntry(entry);
                int count;
                while ((count = origin.read(data, 0, 2048)) != -1)
                {
                    out.write(data, 0, count);
                }
                origin.close();
                // After each entry, deleteBackupFile is called with the path of its input.
                deleteBackupFile(filesPaths[i], context);
            }

            out.close();
        }
        catch (Exception e)
        {
            Log.e("zipFiles", e.getMessage(), e);
        }
    }

    public static String zipFilesWithProgress(Context context, final List<String> filesPaths, Handler uiHandler)
    {
        // The UI gets "total" before zipping and "max" after it, both with value 0, as start and
        // end markers.
        sendIntProgress(uiHandler, "total", 0);
        String zipPath = zipFilesZip4j(context, filesPaths);
        sendIntProgress(uiHandler, "max", 0);
        return zipPath;
    }

    /**
     * Synchronized on the class, so two archives are never built at once.
     */
    public synchronized static String zipFilesZip4j(Context context, final List<String> pathsList)
    {
        String fileOutputPath = "";
        writeLog("zipFilesZip4j");

        // first convert Uris to real paths on attachments folder
        List<String> filesPaths = new ArrayList<String>(pathsList);
        Set<String> uniquePathsSet = new HashSet<String>();
        for (String path : filesPaths)
        {
            if (StringUtils.isNotEmpty(path))
            {
                if (path.startsWith("file://"))
                {
                    uniquePathsSet.add(getAttachmentsDirectory(context) + path.substring("file://".length()));
                }
                else
                {
                    uniquePathsSet.add(path);
                }
            }
        }
        filesPaths.clear();
        filesPaths.addAll(uniquePathsSet);

        // make file object list
        ArrayList<File> filesToAdd = new ArrayList<File>();
        for (String path : filesPaths)
        {
            filesToAdd.add(new File(path));
        }

        try
        {
            SharedPreferences preferences = getDefaultPreferences(context);

            // The archive is created at a fresh backup_<timestamp> path under the backup root.
            fileOutputPath = BackupFileUtils.getBackupFileName(context);
            ZipFile zipFile = new ZipFile(fileOutputPath);

            // compression settings
            ZipParameters parameters = new ZipParameters();
            parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
            parameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);
            // optional encryption with the configured key strength
            if (BackupFileUtils.getBooleanPref(preferences, "encrypt_backups", false) &&
                    StringUtils.isNotEmpty(BackupFileUtils
                            .getStringPref(preferences, "encrypt_password")))
            {
                parameters.setEncryptFiles(true);
                parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_AES);
                // The key strength preference is spelled encrypt_strenght. "192" and "256" select
                // those strengths, and any other value, unset included, gives AES-128.
                if ("192".equals(BackupFileUtils.getStringPref(preferences, "encrypt_strenght")))
                {
                    parameters.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_192);
                }
                else if ("256".equals(BackupFileUtils.getStringPref(preferences, "encrypt_strenght")))
                {
                    parameters.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_256);
                }
                else
                {
                    parameters.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_128);
                }
                parameters.setPassword(BackupFileUtils.getStringPref(preferences, "encrypt_password"));
            }

            // Add files to the Zip
            zipFile.addFiles(filesToAdd, parameters);
        }
        catch (Exception e)
        {
            Log.e("zipFiles", e.getMessage(), e);
            // for stack trace
            logMessageAndThrowable("ElleVel", e);
            // On failure "" is returned, but the finally block below still runs first.
            return "";
        }
        finally
        {
            // delete files
            List<String> filesPathsCopy = new ArrayList<String>(filesPaths);
            // Every input file is deleted whether or not zipping succeeded, so callers can't retry
            // from the same category files.
            for (String path : filesPathsCopy)
            {
                deleteFile(path);
            }
        }

        // An archive of zero bytes, or a missing one, is reported as "".
        return isNonEmptyFile(fileOutputPath) ? fileOutputPath : "";
    }

    public static boolean isNonEmptyFile(String filePath)
    {
        File file = new File(filePath);
        // File.length is 0 for a missing file, so a missing file also counts as empty.
        return file.length() > 0;
    }

    // check the zip file headers
    public static boolean verifyBackupZip(String filePath)
    {
        ZipFile zipFile = null;
        try
        {
            zipFile = new ZipFile(filePath);
            // Reading the central directory headers is the whole check; entry data is neither read
            // nor decrypted.
            zipFile.getFileHeaders();
        }
        catch (ZipException e)
        {
            Log.e("ElleVel", e.getMessage(), e);
            writeLog("verifyBackupFileZip4j error: " + filePath);
            writeLog(e.getMessage());
            return false;
        }
        return true;
    }

    // unzip only apk and obb files, return paths
    public static ArrayList<String> unzipFileZip4j(final String filePath, Activity activity)
    {
        ZipFile zipFile;
        ZipInputStream inputStream = null;
        ArrayList<String> resultsPath = new ArrayList<String>();

        String attachmentsPath = getAttachmentsDirectory(activity);
        try
        {
            zipFile = new ZipFile(filePath);
            List<FileHeader> fileHeaders = zipFile.getFileHeaders();
            if (fileHeaders != null)
            {
                // write files
                Iterator<FileHeader> it = fileHeaders.iterator();
                while (it.hasNext())
                {
                    FileHeader fileHeader = it.next();
                    // write apk file
                    String outPath = attachmentsPath + fileHeader.getFileName();
                    // Entries whose name would resolve outside the attachments folder are skipped,
                    // which blocks names containing "..".
                    if (!isInsideDirectory(attachmentsPath, outPath))
                    {
                        continue;
                    }
                    inputStream = zipFile.getInputStream(fileHeader);
                    int readLen = -1;
                    byte[] readBuffer = new byte[2048];
                    File dest = new File(outPath);
                    FileOutputStream fileOutputStream = new FileOutputStream(dest);
                    BufferedOutputStream outputStream = new BufferedOutputStream(
                            fileOutputStream, 2048);
                    try
                    {
                        while ((readLen = inputStream.read(readBuffer, 0, 2048)) != -1)
                        {
                            outputStream.write(readBuffer, 0, readLen);
                        }
                        outputStream.flush();
                    }
                    finally
                    {
                        outputStream.close();
                        fileOutputStream.close();
                        inputStream.close();
                        // Cleared after closing, so the finally block does not close the stream a
                        // second time.
                        inputStream = null;
                    }
                    if (outPath.endsWith(".apk"))
                    {
                        // Every .apk goes to the front and every .obb to index 1 (or 0 on an empty
                        // list). For entries a.obb, x.apk, b.obb the result is [x.apk, b.obb,
                        // a.obb].
                        resultsPath.add(0, outPath);
                    }
                    else if (outPath.endsWith(".obb"))
                    {
                        resultsPath.add(Math.min(1, resultsPath.size()), outPath);
                    }
                }
            }

        }
        catch (IOException e)
        {
            // The storage error flag is set and an error dialog runnable is posted to the UI
            // thread; the paths collected so far are still returned.
            BYMApplication.getMyContext().setStorageError(true);
            Log.e("ElleVel", e.getMessage(), e);
            writeLog("unzipFileZip4j: " + filePath);
            logMessageAndThrowable(e.getMessage(), e);
            activity.runOnUiThread(new UnzipIoErrorRunnable(activity));

        }
        catch (ZipException e)
        {
            BYMApplication.getMyContext().setStorageError(true);
            Log.e("ElleVel", e.getMessage(), e);
            logMessageAndThrowable(e.getMessage(), e);
            activity.runOnUiThread(new UnzipZipErrorRunnable(activity));

        }
        catch (Exception e)
        {
            // Any other exception is only logged and shows no dialog.
            BYMApplication.getMyContext().setStorageError(true);
            Log.e("ElleVel", e.getMessage(), e);
            logMessageAndThrowable(e.getMessage(), e);
        }
        finally
        {
            try
            {
                if (inputStream != null) inputStream.close();
            }
            catch (IOException e)
            {
                Log.e("ElleVel", e.getMessage(), e);
                writeLog(e.getMessage());
            }
        }

        return resultsPath;
    }

    /**
     * Unpacks every entry, subfolders included, into the attachments folder. It returns the path
     * of the last entry handled, or null when there are no headers.
     */
    public static String unzipFileWithSubDirsZip4j(final String filePath, Activity activity)
    {
        ZipFile zipFile = null;
        ZipInputStream inputStream = null;
        String dataDirPath = null;

        String attachmentsPath = getAttachmentsDirectory(activity);
        try
        {
            zipFile = new ZipFile(filePath);

            List<FileHeader> fileHeaders = zipFile.getFileHeaders();
            if (fileHeaders != null)
            {
                // write files
                for (int j = 0; j < fileHeaders.size(); j++)
                {
                    FileHeader fileHeader = fileHeaders.get(j);
                    String entryPath = attachmentsPath + fileHeader.getFileName();
                    // Directory entry paths are trimmed the same way makeDirectoriesTrimmed trims
                    // them, so the check and the mkdirs see the same path.
                    if (!isInsideDirectory(attachmentsPath,
                            fileHeader.isDirectory() ? entryPath.trim() : entryPath))
                    {
                        continue;
                    }
                    // The stream of the previous entry is closed before the next one is opened.
                    if (inputStream != null)
                    {
                        try
                        {
                            inputStream.close();
                        }
                        catch (IOException e1)
                        {
                            writeLog(e1.getMessage());
                        }
                    }
                    // A stream is opened for directory entries too; it is just not read.
                    inputStream = zipFile.getInputStream(fileHeader);
                    int readLen = -1;
                    byte[] readBuffer = new byte[2048];
                    // write One Item from Zip
                    dataDirPath = entryPath;
                    if (fileHeader.isDirectory())
                    {
                        makeDirectoriesTrimmed(dataDirPath);
                    }
                    else
                    {
                        File dest = new File(dataDirPath);
                        FileOutputStream fileOutputStream = new FileOutputStream(dest);
                        BufferedOutputStream outputStream = new BufferedOutputStream(
                                fileOutputStream, 2048);
                        try
                        {
                            while ((readLen = inputStream
                                    .read(readBuffer, 0, 2048)) != -1)
                            {

                                outputStream.write(readBuffer, 0, readLen);
                            }
                        }
                        catch (Exception e)
                        {
                            // A read error inside one entry is logged, the partly written file
                            // stays, and the loop moves on.
                            writeLog("unzipFileWithSubDirsZip4j result: " + dataDirPath);
                            logMessageAndThrowable(e.getMessage(), e);
                        }
                        outputStream.flush();
                        outputStream.close();
                        fileOutputStream.close();
                    }
                }
            }

        }
        catch (IOException e)
        {
            BYMApplication.getMyContext().setStorageError(true);
            Log.e("ElleVel", e.getMessage(), e);
            writeLog("unzipFileWithSubDirsZip4j: " + filePath);
            logMessageAndThrowable(e.getMessage(), e);
            activity.runOnUiThread(new SubDirsIoErrorRunnable(activity));

        }
        catch (ZipException e)
        {
            BYMApplication.getMyContext().setStorageError(true);
            Log.e("ElleVel", e.getMessage(), e);
            logMessageAndThrowable(e.getMessage(), e);
            activity.runOnUiThread(new SubDirsZipErrorRunnable(activity));
        }
        catch (Exception e)
        {
            BYMApplication.getMyContext().setStorageError(true);
            Log.e("ElleVel", e.getMessage(), e);
            logMessageAndThrowable(e.getMessage(), e);
        }
        finally
        {

            try
            {
                if (inputStream != null) inputStream.close();
            }
            catch (IOException e)
            {
                Log.e("ElleVel", e.getMessage(), e);
                writeLog(e.getMessage());
            }
        }

        return dataDirPath;
    }

    private static boolean isInsideDirectory(String directoryPath, String filePath) throws IOException
    {
        // Canonical paths resolve ".." and links. With base /a/att, /a/att/../x becomes /a/x and
        // is rejected, and /a/attic fails because the prefix includes the separator.
        String base = new File(directoryPath).getCanonicalPath();
        String target = new File(filePath).getCanonicalPath();
        String basePrefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.equals(base) || target.startsWith(basePrefix);
    }

    public static long getAvailableSpace(Context context)
    {
        // -1 means unknown, and zipBackup skips its space check then.
        long freeSpace = -1;

        String dirPath = getStorageDirectory(context);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && SafFileUtils
                .isExternalStorageTreeUri(dirPath))
        {
            // For a tree URI the figure comes from SafFileUtils.getFreeSpace.
            freeSpace = SafFileUtils.getFreeSpace(context);
        }
        else
        {
            try
            {
                StatFs stat = new StatFs(dirPath);
                long availBlocks = stat.getAvailableBlocks();
                long blockSize = stat.getBlockSize();
                // Both factors are long, so 1,000,000 blocks of 4096 bytes give 4,096,000,000
                // without int overflow.
                freeSpace = availBlocks * blockSize;
            }
            catch (Exception e)
            {
                Log.e("zipFiles", e.getMessage(), e);
                // for stack trace
                logMessageAndThrowable("ElleVel", e);
                freeSpace = -1;
            }
        }

        return freeSpace;
    }

    public static boolean isOutOfSpace(IOException ex)
    {
        // Matches the kernel text for ENOSPC; an exception with a null or empty message counts as
        // not out of space.
        return StringUtils.isNotEmpty(ex.getMessage()) && ex.getMessage().indexOf(
                "No space left on device") > -1;
    }

    public static boolean sendIntProgress(Handler uiHandler, String recordKey, int progress)
    {
        // send progress info to GUI
        Message msg = uiHandler.obtainMessage();
        Bundle b = new Bundle();
        b.putInt(recordKey, progress);
        msg.setData(b);
        return uiHandler.sendMessage(msg);
    }

    public static boolean sendStringProgress(Handler uiHandler, String recordKey, String progress)
    {
        // send progress info to GUI
        Message msg = uiHandler.obtainMessage();
        Bundle b = new Bundle();
        b.putString(recordKey, progress);
        msg.setData(b);
        return uiHandler.sendMessage(msg);
    }

    /**
     * cancel backup alarm
     */
    public static void cancelBackupAlarm(Context context, AlarmManager am)
    {
        writeLog("cancel Alarm");
        // call backupReceiver
        Intent intent = new Intent(context, BackupReceiver.class);
        // Request code 445321 and an intent for BackupReceiver match scheduleBackupAlarm's
        // PendingIntent, which the cancel needs in order to hit that alarm.
        PendingIntent sender = PendingIntent
                .getBroadcast(context, 445321, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // cancel alarm
        am.cancel(sender);
    }

    /**
     * schedule backup
     */
    public static void scheduleBackupAlarm(Context context, SharedPreferences preferences, AlarmManager am, String timeString, String intervalString, String dayString)
    {
        writeLog("scheduleAlarm start");

        Long currentTime = System.currentTimeMillis();

        Long time;// in miliseconds

        Intent intent = new Intent(context, BackupReceiver.class);

        // Reuses the PendingIntent that cancelBackupAlarm targets, and cancels any earlier alarm
        // first.
        PendingIntent pendingIntent = PendingIntent
                .getBroadcast(context, 445321, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        am.cancel(pendingIntent);

        // time
        String timePref = preferences.getString(
                "perform_time_string", null);

        // The stored time is used unless the caller passes a time string; both are read as today
        // at H:mm.
        time = BackupFileUtils.parseBackupTime(timePref);
        if (timeString != null)
        {
            time = BackupFileUtils.parseBackupTime(timeString);
        }

        // No usable time means a start 15 minutes from now.
        if (time < 0) time = currentTime + AlarmManager.INTERVAL_FIFTEEN_MINUTES;

        // set one-time alarm to launch the backup service after the selected time
        am.set(AlarmManager.RTC_WAKEUP, time, pendingIntent);

        // set recurring alarm
        String intervalPref = preferences.getString("backups_interval", "7");
        // The interval is in days and defaults to the string "7"; a non-numeric value makes
        // parseLong throw.
        Long interval = Long.parseLong(intervalString == null ? intervalPref : intervalString);

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        // Calendar numbers the days 1 (Sunday) to 7 (Saturday), and the backups_day preference
        // must use the same numbering.
        int dayOfTheWeek = calendar.get(Calendar.DAY_OF_WEEK);
        int dayOfTheWeekAlarm;
        if (StringUtils.isEmpty(dayString))
        {
            String dayOfTheWeekPrefString = getStringPref(preferences, "backups_day");
            // A missing or non-numeric backups_day means today, which leaves the start unshifted.
            if (StringUtils.isNumeric(dayOfTheWeekPrefString))
            {
                dayOfTheWeekAlarm = Integer.parseInt(dayOfTheWeekPrefString);
            }
            else
            {
                dayOfTheWeekAlarm = dayOfTheWeek;
            }
        }
        else
        {
            dayOfTheWeekAlarm = Integer.parseInt(dayString);
        }

        // delay
        if (dayOfTheWeek != dayOfTheWeekAlarm)
        {
            int delay;
            // Days until the wanted weekday: today 6 with a target of 2 gives 7 - (6 - 2) = 3, and
            // today 2 with a target of 6 gives 4.
            if (dayOfTheWeekAlarm > dayOfTheWeek)
            {
                delay = dayOfTheWeekAlarm - dayOfTheWeek;
            }
            else
            {
                delay = 7 - (dayOfTheWeek - dayOfTheWeekAlarm);
            }
            // delay is an int multiplied by the long INTERVAL_DAY, so the sum stays a long. A
            // start time that has already passed fires at once, as AlarmManager does with past RTC
            // times.
            time = time + delay * AlarmManager.INTERVAL_DAY;
        }

        // The repeat period is interval days in milliseconds; 7 gives 604,800,000 ms.
        am.setRepeating(AlarmManager.RTC_WAKEUP, time, interval *
                AlarmManager.INTERVAL_DAY, pendingIntent);

        // debug log
        Log.i(context.getClass().getSimpleName(), "Backup scheduled interval: " +
                interval * AlarmManager.INTERVAL_DAY + " time: " +
                new Date(time).toString() + " at: " + new Date().toString());
        // debug log file
        writeLog("Backup scheduled interval: " +
                interval * AlarmManager.INTERVAL_DAY + " time: " +
                new Date(time).toString() + " at: " + new Date().toString());
    }

    /**
     * parse backup time of today
     */
    public static long parseBackupTime(String timeStr)
    {
        if (StringUtils.isEmpty(timeStr))
        {
            return -1;
        }
        // Today's date is prefixed to the H:mm text, so "7:05" parses as today at 07:05 in the
        // default time zone.
        String dateString = new SimpleDateFormat("yyyy:MM:dd:").
                format(new Date()) + timeStr;
        try
        {
            Date d = DateUtils.parseDate(dateString,
                    new String[]{"yyyy:MM:dd:HH:mm"});
            return d.getTime();
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }
        // An empty or unparsable text gives -1, which callers treat as unset.
        return -1;
    }

    public static void writeLog(String message)
    {
        // Empty messages are dropped. Each call opens the log in append mode, writes one stamped
        // line and closes it again.
        if (StringUtils.isEmpty(message)) return;

        FileWriter writer = null;

        try
        {
            // getLogFilePath creates the folder and the file when they are missing, so this call
            // does not fail just because the log is new.
            writer = new FileWriter(getLogFilePath(), true);

            writer.write(new Date().toString());
            writer.write(": ");
            writer.write(message);
            // Lines end with "\n\r", exactly as written here.
            writer.write("\n\r");
        }
        catch (IOException ex)
        {
            // When the log can't be written, the message goes to logcat instead.
            Log.e(BackupFileUtils.TAG, message, ex);
        }
        finally
        {
            if (writer != null)
            {
                try
                {
                    writer.close();
                }
                catch (IOException e)
                {
                    Log.e(BackupFileUtils.TAG, message, e);
                }
            }
        }
    }

    public static void logException(Exception e)
    {
        if (e == null) return;

        PrintWriter pw = null;

        try
        {
            FileWriter writer = new FileWriter(getLogFilePath(), true);

            writer.write(new Date().toString());
            writer.write(": ");

            // The PrintWriter wraps the FileWriter, so closing pw in finally also closes the file;
            // the stack trace and the trailing line end go to the same file.
            pw = new PrintWriter(writer);

            e.printStackTrace(pw);
            writer.write("\n\r");
        }
        catch (IOException ex)
        {
            Log.e(BackupFileUtils.TAG, ex.getMessage(), e);
        }
        finally
        {
            if (pw != null)
            {
                pw.close();
            }
        }
    }

    public static void logThrowable(Throwable e)
    {
        // Same as logException, but it accepts any Throwable.
        if (e == null) return;

        PrintWriter pw = null;

        try
        {
            FileWriter writer = new FileWriter(getLogFilePath(), true);

            writer.write(new Date().toString());
            writer.write(": ");

            pw = new PrintWriter(writer);

            e.printStackTrace(pw);
            writer.write("\n\r");
        }
        catch (IOException ex)
        {
            Log.e(BackupFileUtils.TAG, ex.getMessage(), e);
        }
        finally
        {
            if (pw != null)
            {
                pw.close();
            }
        }
    }

    public static void logMessageAndThrowable(String message, Throwable e)
    {
        if (e == null) return;

        PrintWriter pw = null;

        try
        {
            FileWriter writer = new FileWriter(getLogFilePath(), true);

            writer.write(new Date().toString());
            // The message gets its own line before the stack trace.
            writer.write(": " + message);
            writer.write("\n\r");

            pw = new PrintWriter(writer);

            e.printStackTrace(pw);
            writer.write("\n\r");
        }
        catch (IOException ex)
        {
            Log.e(BackupFileUtils.TAG, ex.getMessage(), e);
        }
        finally
        {
            if (pw != null)
            {
                pw.close();
            }
        }
    }

    public static String getLogFilePath()
    {
        StringBuilder sb = new StringBuilder();
        // KitKat and later log to <primary>/Android/data/com.ellevel/log.txt, older releases to
        // <ext>/ElleVel/log.txt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            sb.append(StorageUtils.getInternalSDDirectory()).append(File.separator)
                    .append("Android/data/com.ellevel");
        }
        else
        {
            sb.append(Environment.getExternalStorageDirectory().getAbsolutePath());
            sb.append(File.separator).append("ElleVel");
        }

        sb.append(File.separator);

        sb.append("log.txt");

        File file = new File(sb.toString());
        if (!file.exists())
        {
            // The parent folder is created first so that createNewFile can succeed; a failure is
            // logged to logcat only, because writeLog would call back into this method.
            new File(file.getParent()).mkdirs();
            try
            {
                file.createNewFile();
            }
            catch (IOException e)
            {
                Log.e(TAG, e.getMessage(), e);
            }
        }

        return sb.toString();
    }

    public static void showNotification(Context context, int icon, String title,
                                        String text)
    {
        NotificationManager mNotificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder = new Notification.Builder(context);

        // The content intent points at an empty Intent, and the notification is neither ongoing
        // nor auto-cancelled.
        builder.setAutoCancel(false);
        builder.setContentTitle(title);
        builder.setContentText(text);
        builder.setSmallIcon(icon);
        builder.setContentIntent(PendingIntent.getActivity(
                context.getApplicationContext(), 0, new Intent(), 0));
        builder.setOngoing(false);

        // On Oreo and later the channel is created on every call; creating an existing channel id
        // again is allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // Create the notifications channel
            NotificationChannel notificationChannel = new NotificationChannel("com.ellevel.notifications.backup",
                    context.getResources().getString(R.string.notificationsBackupChannelName),
                    NotificationManager.IMPORTANCE_HIGH);
            builder.setChannelId("com.ellevel.notifications.backup");

            mNotificationManager.createNotificationChannel(notificationChannel);
        }

        // Id 0 is used every time, so each notification replaces the previous one.
        mNotificationManager.notify(0, builder.getNotification());
    }

    public static void showAlertDialogResources(Context myContext, int alertTitle,
                                                int alertMessage)
    {

        // BadTokenException is thrown when the context's window is gone; it is caught so that a
        // late dialog does not crash the app.
        try
        {
            AlertDialog alertDialog = new AlertDialog.Builder(myContext)
                    .create();
            alertDialog.setTitle(alertTitle);
            alertDialog.setMessage(myContext.getResources().getString(alertMessage));
            // The button text comes from android.R.string.ok, and its listener is
            // ResourceOkListener.
            alertDialog.setButton(myContext.getResources()
                            .getString(android.R.string.ok),
                    new ResourceOkListener());
            alertDialog.show();
        }
        catch (WindowManager.BadTokenException e)
        {
            Log.e(BackupFileUtils.TAG, e.getMessage(), e);
        }
    }

    public static void showAlertDialogTitleRes(Context myContext, int alertTitle,
                                               String alertMessage)
    {

        try
        {
            AlertDialog alertDialog = new AlertDialog.Builder(myContext)
                    .create();
            alertDialog.setTitle(alertTitle);
            alertDialog.setMessage(alertMessage);
            alertDialog.setButton(myContext.getResources()
                            .getString(android.R.string.ok),
                    new TitleOkListener());
            alertDialog.show();
        }
        catch (WindowManager.BadTokenException e)
        {
            Log.e(BackupFileUtils.TAG, e.getMessage(), e);
        }
    }

    public static void showAlertDialog(Context myContext, String title,
                                       String message)
    {

        try
        {
            AlertDialog alertDialog = new AlertDialog.Builder(myContext)
                    .create();
            alertDialog.setTitle(title);
            alertDialog.setMessage(message);
            // The other dialog variants use a literal "OK" button with their own listener classes.
            alertDialog.setButton("OK", new AlertOkListener());
            alertDialog.show();
        }
        catch (WindowManager.BadTokenException e)
        {
            Log.e(BackupFileUtils.TAG, e.getMessage(), e);
        }
    }

    public static void showAlertDialogOk(Context myContext, String title,
                                         String message)
    {
        try
        {
            AlertDialog alertDialog = new AlertDialog.Builder(myContext)
                    .create();
            alertDialog.setTitle(title);
            alertDialog.setMessage(message);
            alertDialog.setButton("OK", new SimpleOkListener());
            alertDialog.show();
        }
        catch (WindowManager.BadTokenException e)
        {
            Log.e(BackupFileUtils.TAG, e.getMessage(), e);
        }
    }

    /**
     * alert user that an application restart is needed
     */
    public static void showRestartDialog(final Context myContext)
    {
        try
        {
            AlertDialog alertDialog = new AlertDialog.Builder(myContext)
                    .create();
            alertDialog.setTitle(R.string.warning);
            alertDialog.setMessage(myContext.getResources().getString(
                    R.string.restartNeeded));
            // The button's behaviour lives in RestartOkListener.
            alertDialog.setButton("OK", new RestartOkListener());
            alertDialog.show();
        }
        catch (WindowManager.BadTokenException e)
        {
            Log.e(BackupFileUtils.TAG, e.getMessage(), e);
        }
    }

    public static void showToast(String message, boolean longDuration,
                                 Context context)
    {
        // Maps the boolean onto Toast.LENGTH_LONG or Toast.LENGTH_SHORT.
        int duration = longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT;
        Toast.makeText(context, message, duration).show();
    }

    public static boolean shouldShowSupport(SharedPreferences preferences)
    {
        boolean supportShowed = preferences
                .getBoolean("support_showed", false);
        int runCounter = preferences.getInt("run_counter", 0);
        // True from the seventh counted run on, until support_showed is stored as true.
        if (!supportShowed && runCounter > 6)
        {
            return true;
        }
        return false;
    }

    // Google Drive
    public static String getDriveAccount(SharedPreferences sharedPreferences)
    {
        // null when no account has been stored.
        return sharedPreferences.getString(
                "drive_account", null);
    }

    public static void setDriveAccount(SharedPreferences sharedPreferences,
                                       String value)
    {
        // commit writes synchronously on the calling thread; the same pattern is used by every
        // setter below.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("drive_account", value);
        editor.commit();
    }

    public static String getDriveFolderId(
            SharedPreferences sharedPreferences)
    {
        // null until a folder id has been stored.
        return sharedPreferences.getString(
                "drive_folder_id", null);
    }

    public static void setDriveFolderId(SharedPreferences sharedPreferences,
                                        String value)
    {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("drive_folder_id", value);
        editor.commit();
    }

    public static Boolean isDriveAutoUpload(
            SharedPreferences sharedPreferences)
    {
        // The auto-upload flags all default to false.
        return sharedPreferences.getBoolean(
                "drive_auto_upload", false);
    }

    public static void setDriveAutoUpload(SharedPreferences sharedPreferences,
                                          Boolean value)
    {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("drive_auto_upload", value);
        editor.commit();

    }

    // Dropbox
    public static Boolean isDropboxAutoUpload(
            SharedPreferences sharedPreferences)
    {
        return sharedPreferences.getBoolean(
                "dropbox_auto_upload", false);
    }

    public static void setDropboxAutoUpload(
            SharedPreferences sharedPreferences, Boolean value)
    {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("dropbox_auto_upload", value);
        editor.commit();

    }

    // OneDrive

    public static Boolean isOneDriveAutoUpload(
            SharedPreferences sharedPreferences)
    {
        return sharedPreferences.getBoolean(
                "onedrive_auto_upload", false);
    }

    public static void setOneDriveAutoUpload(
            SharedPreferences sharedPreferences, Boolean value)
    {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("onedrive_auto_upload", value);
        editor.commit();

    }
    // Orange Cloud

    public static Boolean isOrangeAutoUpload(
            SharedPreferences sharedPreferences)
    {
        return sharedPreferences.getBoolean(
                "orange_auto_upload", false);
    }

    public static void setOrangeAutoUpload(
            SharedPreferences sharedPreferences, Boolean value)
    {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("orange_auto_upload", value);
        editor.commit();

    }

    /**
     * check if backup synchronization is needed
     */
    public static Boolean isBackupSyncNeeded(
            SharedPreferences sharedPreferences)
    {
        // Read by callers to decide whether uploads are still pending; setSyncNeeded also
        // schedules or cancels the sync job.
        return sharedPreferences.getBoolean(
                "backup_sync_needed", false);
    }

    /**
     * mark that backup synchronization is needed
     */
    public static void setBackupSyncNeeded(
            SharedPreferences sharedPreferences, Boolean value)
    {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("backup_sync_needed", value);
        editor.commit();
    }

    /**
     * check if restore overwrites existing data
     */
    public static Boolean isRestoreOverwrite(
            SharedPreferences sharedPreferences)
    {
        // Defaults to false when never set.
        return sharedPreferences.getBoolean(
                "restore_overwrite", false);
    }

    /**
     * mark that restore overwrites existing data
     */
    public static void setRestoreOverwrite(
            SharedPreferences sharedPreferences, Boolean value)
    {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("restore_overwrite", value);
        editor.commit();
    }

    // general app preferences
    public static String getAppDirectoryPref(
            SharedPreferences sharedPreferences)
    {
        // The key is spelled app_driectory, and getter and setter must keep that spelling to find
        // the same value.
        return sharedPreferences.getString(
                "app_driectory", null);
    }

    public static void setAppDirectoryPref(SharedPreferences sharedPreferences,
                                           String value)
    {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("app_driectory", value);
        editor.commit();
    }

    public static String getStringPref(SharedPreferences sharedPreferences, String pref)
    {
        // null when the key is absent.
        return sharedPreferences.getString(pref, null);
    }

    public static void setStringPref(SharedPreferences sharedPreferences,
                                     String pref, String value)
    {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(pref, value);
        editor.commit();
    }

    /**
     * check if [true] preference setting is set
     *
     * @param sharedPreferences shared preferences
     * @param pref              preference label
     * @return true if is checked preference - false otherwise
     */
    public static boolean isTruePref(SharedPreferences sharedPreferences,
                                     String pref)
    {
        // Unset keys count as false.
        return sharedPreferences.getBoolean(pref, false);
    }

    public static boolean getBooleanPref(SharedPreferences preferences, String pref, boolean defaultValue)
    {
        return preferences.getBoolean(pref, defaultValue);
    }

    public static void setBooleanPref(SharedPreferences preferences, String pref, boolean value)
    {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(pref, value);
        editor.commit();
    }

    public static int getIntPref(SharedPreferences preferences, String pref, int defaultValue)
    {
        return preferences.getInt(pref, defaultValue);
    }

    public static void setIntPref(SharedPreferences preferences, String pref, int value)
    {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(pref, value);
        editor.commit();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static Set<String> getStringSetPref(SharedPreferences sharedPreferences, String pref)
    {
        // Unset keys give a new empty set. The set returned by SharedPreferences should not be
        // modified in place; copy it before changing and storing it.
        return sharedPreferences.getStringSet(pref, new HashSet<String>());
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static void setStringSetPref(SharedPreferences sharedPreferences,
                                        String pref, Set<String> value)
    {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putStringSet(pref, value);
        editor.commit();
    }

    public static long getLongPref(SharedPreferences sharedPreferences, String pref, long defaultValue)
    {
        // A value stored under another type makes getLong throw ClassCastException.
        return sharedPreferences.getLong(pref, defaultValue);
    }

    public static void setLongPref(SharedPreferences sharedPreferences,
                                   String pref, long value)
    {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong(pref, value);
        editor.commit();
    }

    public static void removePref(SharedPreferences sharedPreferences, String pref)
    {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Removing an absent key is harmless.
        editor.remove(pref);
        editor.commit();
    }

    public static boolean hasPref(SharedPreferences sharedPreferences,
                                  String pref)
    {
        return sharedPreferences.contains(pref);
    }

    public static SharedPreferences getActivityPreferences(Activity activity)
    {
        // Activity, service and application contexts all open the same private file, so the three
        // getters return the same preferences.
        return activity.getSharedPreferences("ElleVelPreferences",
                Context.MODE_PRIVATE);
    }

    public static SharedPreferences getServicePreferences(Service service)
    {
        return service.getSharedPreferences("ElleVelPreferences",
                Context.MODE_PRIVATE);
    }

    public static SharedPreferences getAppPreferences(Context context)
    {
        return context.getSharedPreferences("ElleVelPreferences",
                Context.MODE_PRIVATE);
    }

    public static SharedPreferences getDefaultPreferences(Context context)
    {
        // The default preferences are a separate file; encryption and preview options are read
        // from there, not from ElleVelPreferences.
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static int indexOfString(String string, String[] stringsArray)
    {
        // -1 for an empty string, a null or empty array, or no exact match.
        if (StringUtils.isEmpty(string) || stringsArray == null || stringsArray.length < 1)
        {
            return -1;
        }
        int index = 0;
        for (String searchString : stringsArray)
        {
            if (string.equals(searchString))
            {
                return index;
            }
            index++;
        }
        return -1;
    }

    /**
     * wait until the minute following the given date has started
     */
    public static void waitForNextMinute(Date scheduledDate)
    {
        writeLog("wait4NextMinute start");
        // The target is the next minute of scheduledDate with seconds cleared but milliseconds
        // kept: 10:15:40.250 waits until 10:16:00.250.
        Calendar c = Calendar.getInstance();
        c.setTime(scheduledDate);
        c.add(Calendar.MINUTE, 1);
        c.set(Calendar.SECOND, 0);
        // Polls once per second on the calling thread; interrupts are swallowed and the wait goes
        // on.
        while (new Date().compareTo(c.getTime()) < 0)
        {
            try
            {
                Thread.sleep(1000);
            }
            catch (InterruptedException e)
            {
            }
        }
        writeLog("wait4NextMinute end");

    }

    /**
     * presents contacts backup in html
     *
     * @return html content as URI
     */
    public static String exportContactsToHtml(Context context)
    {
        String filePath = getContactsFilePath(context, false);
        String outputFilePath = getContactsHtmlPath(context);

        File file = new File(filePath);
        int fieldCount = 0;
        // Row numbers count only the written rows, so skipped unnamed contacts leave no gaps.
        int rowNumber = 1;

        // setup streams
        BufferedWriter writer = null;
        BufferedInputStream bis = null;
        ByteArrayOutputStream baos = null;
        try
        {
            baos = new ByteArrayOutputStream();
            FileInputStream fis = new FileInputStream(file);
            bis = new BufferedInputStream(fis);

            File htmlFile = new File(outputFilePath);
            // The page starts from an empty file, although getContactsHtmlPath may have just
            // created it.
            htmlFile.delete();
            htmlFile.createNewFile();
            writer = new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream(outputFilePath), "UTF-8"));
        }
        catch (IOException ex)
        {
            Log.e(BackupFileUtils.TAG, ex.getMessage(), ex);
            writeLog(ex.getMessage());
        }
        writeHtmlHeader(writer);
        writeContactsHeaders(context, writer);

        // Reads 200 bytes at a time into baos and parses only once baos holds a complete record
        // terminator.
        byte[] buffer = new byte[200];
        int readChunk = 0;
        try
        {
            while ((readChunk = bis.read(buffer, 0, buffer.length)) != -1)
            {
                baos.write(buffer, 0, readChunk);
                // Contacts written with format version below 2 end their records with END, later
                // ones with END_SAFE; the version must have been set by readBackupVersions.
                if (BYMApplication.getMyContext().getContactsBackupVersion() < 2) {
                    if (!ByteTokenizer.hasTokens(baos.toByteArray(), Constans.END)) {
                        continue;
                    }
                } else {
                    if (!ByteTokenizer.hasTokens(baos.toByteArray(), Constans.END_SAFE)) {
                        continue;
                    }
                }

                // use manual split method
                ByteTokenizer dr = null;
                if (BYMApplication.getMyContext().getContactsBackupVersion() < 2) {
                    dr = new ByteTokenizer(baos.toByteArray(), Constans.END);
                } else {
                    dr = new ByteTokenizer(baos.toByteArray(), Constans.END_SAFE);
                }
                while (dr.hasMoreTokens())
                {
                    Contact2 contact = new Contact2(context);

                    // parse contact data
                    byte[] contactrecord = dr.nexToken();
                    // The field count is taken from the first record and passed to readFrom for
                    // every later record.
                    if (fieldCount == 0)
                    {
                        fieldCount = new ByteTokenizer(contactrecord,
                                Constans.DELIMITER).countTokens();
                    }
                    contact.readFrom(contactrecord, fieldCount);

                    // Records that Contact2 reports as unnamed are skipped and take no row number.
                    if (!contact.isUnnamed())
                    {
                        writer.write(contact.toHtmlRow(rowNumber));
                        rowNumber++;
                    }
                }
                // baos is emptied; if the tokenizer stopped before getMaxPosition, the bytes from
                // getRemidner go back into it so that the next read can complete that record.
                baos.reset();
                // keep the unread remainder of this buffer
                if (dr.getCurrentPosition() < dr.getMaxPosition())
                {
                    byte[] remainder = dr.getRemidner();
                    baos.write(remainder, 0, remainder.length);
                }
            }
        }
        catch (IOException ex)
        {
            Log.e(BackupFileUtils.TAG, ex.getMessage(), ex);
            writeLog(ex.getMessage());
        }

        // The footer is written even after a read error, so the page stays well formed.
        writeHtmlFooter(writer);

        try
        {
            // close streams
            if (bis != null) bis.close();

            if (writer != null) writer.close();

        }
        catch (IOException ex)
        {
            Log.e(BackupFileUtils.TAG, ex.getMessage(), ex);
            writeLog(ex.getMessage());
        }
        return "file://" + outputFilePath;
    }

    /**
     * presents call log backup in html
     *
     * @return html content as URI
     */
    public static String exportCallLogToHtml(Context context)
    {
        // Same streaming scheme as the contacts export; call log records always end with END,
        // whatever the version.
        String filePath = getCallLogFilePath(context, false);
        String outputFilePath = getCallLogHtmlPath(context);

        File file = new File(filePath);
        int fieldCount = 0;
        int rowNumber = 1;

        // setup streams
        BufferedWriter writer = null;
        BufferedInputStream bis = null;
        ByteArrayOutputStream baos = null;
        try
        {
            baos = new ByteArrayOutputStream();
            FileInputStream fis = new FileInputStream(file);
            bis = new BufferedInputStream(fis);

            File htmlFile = new File(outputFilePath);
            htmlFile.delete();
            htmlFile.createNewFile();
            writer = new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream(outputFilePath), "UTF-8"));
        }
        catch (IOException ex)
        {
            Log.e(BackupFileUtils.TAG, ex.getMessage(), ex);
            writeLog(ex.getMessage());
        }
        writeHtmlHeader(writer);
        writeCallLogHeaders(context, writer);

        byte[] buffer = new byte[200];
        int readChunk = 0;

        try
        {
            while ((readChunk = bis.read(buffer, 0, buffer.length)) != -1)
            {
                baos.write(buffer, 0, readChunk);
                if (!ByteTokenizer.hasTokens(baos.toByteArray(), Constans.END))
                {
                    continue;
                }

                // use manual split method
                ByteTokenizer dr = new ByteTokenizer(baos.toByteArray(), Constans.END);
                while (dr.hasMoreTokens())
                {
                    CallLogEntry entry = new CallLogEntry(context);
                    // parse call log data
                    byte[] calllogRecord = dr.nexToken();
                    if (fieldCount == 0)
                    {
                        fieldCount = new ByteTokenizer(calllogRecord,
                                Constans.DELIMITER).countTokens();
                    }
                    // parse gets the field count read from the first record, like
                    // Contact2.readFrom.
                    entry.parse(calllogRecord, fieldCount);

                    // Blank entries are skipped without using a row number.
                    if (!entry.isBlank())
                    {
                        writer.write(entry.toHtmlRow(rowNumber, context));
                        rowNumber++;
                    }
                }
                baos.reset();
                // keep the unread remainder of this buffer
                if (dr.getCurrentPosition() < dr.getMaxPosition())
                {
                    byte[] remainder = dr.getRemidner();
                    baos.write(remainder, 0, remainder.length);
                }
            }
        }
        catch (IOException ex)
        {
            Log.e(BackupFileUtils.TAG, ex.getMessage(), ex);
            writeLog(ex.getMessage());
        }

        writeHtmlFooter(writer);

        try
        {
            // close streams
            if (bis != null) bis.close();

            if (writer != null) writer.close();

        }
        catch (IOException ex)
        {
            Log.e(BackupFileUtils.TAG, ex.getMessage(), ex);
            writeLog(ex.getMessage());
        }
        return "file://" + outputFilePath;
    }

    /**
     * presents sms and mms backup in html
     *
     * @return html content as URI
     */
    public static String exportSmsToHtml(Context context)
    {
        String filePath = getSmsFilePath(context, false);
        String outputFilePath = getSmsHtmlPath(context);

        // The SMS and MMS tables share one page; either input file may be missing.
        File file = new File(filePath);

        // setup streams
        BufferedWriter writer = null;
        BufferedInputStream bis = null;
        ByteArrayOutputStream baos = null;
        String mmsFilePath = null;
        try
        {
            baos = new ByteArrayOutputStream();
            // bis stays null when the SMS file is missing, and the SMS loop below is then skipped.
            if (fileExists(filePath)) bis = new BufferedInputStream(new FileInputStream(file));

            File htmlFile = new File(outputFilePath);
            htmlFile.delete();
            htmlFile.createNewFile();
            writer = new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream(outputFilePath), "UTF-8"));
        }
        catch (IOException ex)
        {
            Log.e(BackupFileUtils.TAG, ex.getMessage(), ex);
            writeLog(ex.getMessage());
        }
        writeHtmlHeader(writer);
        writeSmsHeaders(context, writer);

        byte[] buffer = new byte[200];
        int readChunk = 0;
        // sms
        if (fileExists(filePath))
        {
            try
            {
                int i = 1;
                while ((readChunk = bis.read(buffer, 0, buffer.length)) != -1)
                {
                    baos.write(buffer, 0, readChunk);

                    // Version 0 SMS records end with END and later ones with END_SAFE, chosen from
                    // the version readBackupVersions stored.
                    if (BYMApplication.getMyContext().getSmsBackupVersion() == 0)
                    {
                        if (!ByteTokenizer.hasTokens(baos.toByteArray(), Constans.END))
                        {
                            continue;
                        }
                    }
                    else
                    {
                        if (!ByteTokenizer.hasTokens(baos.toByteArray(), Constans.END_SAFE))
                        {
                            continue;
                        }
                    }

                    // use manual split method
                    ByteTokenizer dr;
                    if (BYMApplication.getMyContext().getSmsBackupVersion() == 0)
                    {
                        dr = new ByteTokenizer(baos.toByteArray(), Constans.END);
                    }
                    else
                    {
                        dr = new ByteTokenizer(baos.toByteArray(), Constans.END_SAFE);
                    }

                    while (dr.hasMoreTokens())
                    {
                        OrgSms detail = new OrgSms();
                        // parse sms data
                        try
                        {
                            // A record that runs out of fields is replaced by a fresh OrgSms,
                            // which then goes through the same isEmpty test.
                            detail.fromBytes(dr.nexToken());
                        }
                        catch (NoSuchElementException nsee)
                        {
                            detail = new OrgSms();
                            Log.e(BackupFileUtils.TAG, nsee.getMessage(), nsee);
                            writeLog(nsee.getMessage());
                        }

                        if (!detail.isEmpty())
                        {

                            writer.write(detail.toHtml(i));
                            i++;
                        }
                    }
                    baos.reset();
                    // keep the unread remainder of this buffer
                    if (dr.getCurrentPosition() < dr.getMaxPosition())
                    {
                        byte[] remainder = dr.getRemidner();
                        baos.write(remainder, 0, remainder.length);
                    }
                }
            }
            catch (IOException ex)
            {
                Log.e(BackupFileUtils.TAG, ex.getMessage(), ex);
                writeLog(ex.getMessage());
            }
        }
        if (bis != null)
        {
            try
            {
                // close streams
                bis.close();
            }
            catch (IOException ex)
            {
                Log.e(BackupFileUtils.TAG, ex.getMessage(), ex);
                writeLog(ex.getMessage());
            }
        }
        // mms
        try
        {
            // When the MMS file is missing, file still names the SMS file, which is opened here
            // and closed at the end; the MMS loop is skipped.
            mmsFilePath = getMmsFilePath(context, false);
            if (fileExists(mmsFilePath))
            {
                file = new File(mmsFilePath);
            }
            FileInputStream fis = new FileInputStream(file);
            bis = new BufferedInputStream(fis);

        }
        catch (IOException ex)
        {
            Log.e(BackupFileUtils.TAG, ex.getMessage(), ex);
            writeLog(ex.getMessage());
        }

        // mms goes into another HTML table
        writeTableEnd(writer);

        writeTableStart(writer);
        writeMmsHeaders(context, writer);

        // A new buffer keeps leftover SMS bytes out of the MMS parse.
        baos = new ByteArrayOutputStream();

        buffer = new byte[200];
        readChunk = 0;
        if (fileExists(mmsFilePath))
        {
            try
            {
                int i = 1;
                while ((readChunk = bis.read(buffer, 0, buffer.length)) != -1)
                {
                    baos.write(buffer, 0, readChunk);

                    // MMS records always end with END.
                    if (!ByteTokenizer.hasTokens(baos.toByteArray(), Constans.END))
                    {
                        continue;
                    }

                    // use manual split method
                    ByteTokenizer dr = new ByteTokenizer(baos.toByteArray(), Constans.END);

                    while (dr.hasMoreTokens())
                    {
                        OrgMms entry = new OrgMms(context);
                        // parse mms data
                        try
                        {
                            // On a NoSuchElementException the partly filled entry is kept and
                            // still goes through isEmpty.
                            entry.fromBytes(dr.nexToken());
                        }
                        catch (NoSuchElementException nsee)
                        {
                            Log.e(BackupFileUtils.TAG, nsee.getMessage(), nsee);
                            writeLog(nsee.getMessage());
                        }

                        if (!entry.isEmpty())
                        {

                            writer.write(entry.toHtml(i));
                            i++;
                        }
                    }
                    baos.reset();
                    // keep the unread remainder of this buffer
                    if (dr.getCurrentPosition() < dr.getMaxPosition())
                    {
                        byte[] remainder = dr.getRemidner();
                        baos.write(remainder, 0, remainder.length);
                    }
                }
            }
            catch (IOException ex)
            {
                Log.e(BackupFileUtils.TAG, ex.getMessage(), ex);
                writeLog(ex.getMessage());
            }
        }

        writeHtmlFooter(writer);

        try
        {
            // close streams
            if (bis != null) bis.close();

            if (writer != null) writer.close();

        }
        catch (IOException ex)
        {
            Log.e(BackupFileUtils.TAG, ex.getMessage(), ex);
            writeLog(ex.getMessage());
        }
        return "file://" + outputFilePath;
    }

    /**
     * writes the version file and adds its path to the list of files to back up
     */
    public static void writeVersionFile(Context context, List<String> filesPaths)
    {
        // The path is added before the file is written so that the version file is zipped with the
        // categories.
        String versionFilePath = getVersionFilePath(context);
        filesPaths.add(versionFilePath);

        OutputStreamWriter writer = null;
        try
        {
            // If the file can't be opened the path is still in the list; a missing file then
            // counts as a missing category file in zipBackup.
            writer = new OutputStreamWriter(new FileOutputStream(versionFilePath));
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
            return;
        }

        try
        {
            // Writes name=version lines for calendar, sms, mms (version 1) and contacts (version
            // 4), each ending in "\n\r".
            writer.write("calendar.bkp");
            writer.write("=");
            writer.write("1");
            writer.write("\n\r");
            writer.write("sms.bkp");
            writer.write("=");
            writer.write("1");
            writer.write("\n\r");
            writer.write("mms.bkp");
            writer.write("=");
            writer.write("1");
            writer.write("\n\r");
            writer.write("contacts.bkp");
            writer.write("=");
            writer.write("4");
            writer.write("\n\r");
        }
        catch (IOException ex)
        {
            Log.e(BackupFileUtils.TAG, ex.getMessage(), ex);
        }
        finally
        {
            if (writer != null)
            {
                try
                {
                    writer.close();
                }
                catch (IOException ex)
                {
                    Log.e(BackupFileUtils.TAG, ex.getMessage(), ex);
                }
            }
        }
    }

    /**
     * reads the backup versions from the version file content
     */
    public static void readBackupVersions(InputStream inputStream)
    {
        try
        {
            // The stream is not closed here and stays owned by the caller.
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            do
            {
                // With "\n\r" line ends, readLine returns an empty line after each entry, and
                // isNotEmpty skips it.
                line = reader.readLine();
                // Each line is tested against every name, and the version is the text after the
                // first '='. "contacts.bkp=4" sets the contacts version to 4; contactGroups.bkp
                // does not match.
                if (StringUtils.isNotEmpty(line) && line.indexOf("calendar.bkp") > -1)
                {
                    String version = line.substring(line.indexOf('=') + 1);
                    // A value that isNumber rejects leaves the current version unchanged.
                    if (NumberUtils.isNumber(version))
                    {
                        BYMApplication.getMyContext().setEventBackupVersion(NumberUtils.toInt(version));
                    }
                }
                if (StringUtils.isNotEmpty(line) && line.indexOf("sms.bkp") > -1)
                {
                    String version = line.substring(line.indexOf('=') + 1);
                    if (NumberUtils.isNumber(version))
                    {
                        BYMApplication.getMyContext().setSmsBackupVersion(NumberUtils.toInt(version));
                    }
                }
                if (StringUtils.isNotEmpty(line) && line.indexOf("mms.bkp") > -1)
                {
                    String version = line.substring(line.indexOf('=') + 1);
                    if (NumberUtils.isNumber(version))
                    {
                        BYMApplication.getMyContext().setMmsBackupVersion(NumberUtils.toInt(version));
                    }
                }
                if (StringUtils.isNotEmpty(line) && line.indexOf("contacts.bkp") > -1)
                {
                    String version = line.substring(line.indexOf('=') + 1);
                    if (NumberUtils.isNumber(version))
                    {
                        BYMApplication.getMyContext().setContactsBackupVersion(NumberUtils.toInt(version));
                    }
                }
            }
            while (line != null);
        }
        catch (IOException ex)
        {
            Log.e(BackupFileUtils.TAG, ex.getMessage(), ex);
        }
    }

    /**
     * reads the backup versions from the first line of the version file
     */
    @Deprecated
    public static void readBackupVersionsFromFile(Context context)
    {
        String versionFilePath = getVersionFilePath(context);
        if (!fileExists(versionFilePath))
        {
            return;
        }

        FileReader reader = null;
        try
        {
            reader = new FileReader(versionFilePath);
            // Only the first line is read, so of a file written by writeVersionFile only the
            // calendar.bkp entry is seen.
            String line = new BufferedReader(reader).readLine();
            if (StringUtils.isNotEmpty(line) && line.indexOf("calendar.bkp") > -1)
            {
                String version = line.substring(line.indexOf('=') + 1);
                if (NumberUtils.isNumber(version))
                {
                    BYMApplication.getMyContext().setEventBackupVersion(NumberUtils.toInt(version));
                }
            }
            if (StringUtils.isNotEmpty(line) && line.indexOf("sms.bkp") > -1)
            {
                String version = line.substring(line.indexOf('=') + 1);
                if (NumberUtils.isNumber(version))
                {
                    BYMApplication.getMyContext().setSmsBackupVersion(NumberUtils.toInt(version));
                }
            }
            if (StringUtils.isNotEmpty(line) && line.indexOf("mms.bkp") > -1)
            {
                String version = line.substring(line.indexOf('=') + 1);
                if (NumberUtils.isNumber(version))
                {
                    BYMApplication.getMyContext().setMmsBackupVersion(NumberUtils.toInt(version));
                }
            }
            if (StringUtils.isNotEmpty(line) && line.indexOf("contacts.bkp") > -1)
            {
                String version = line.substring(line.indexOf('=') + 1);
                if (NumberUtils.isNumber(version))
                {
                    BYMApplication.getMyContext().setContactsBackupVersion(NumberUtils.toInt(version));
                }
            }
        }
        catch (IOException ex)
        {
            Log.e(BackupFileUtils.TAG, ex.getMessage(), ex);
        }
        finally
        {
            if (reader != null)
            {
                try
                {
                    reader.close();
                }
                catch (IOException ex)
                {
                    Log.e(BackupFileUtils.TAG, ex.getMessage(), ex);
                }
            }
        }
    }

    /**
     * writes the records of a backup stream to the log with long fields masked
     */
    public static boolean logMaskedRecords(byte[] headerRecord, BufferedInputStream bis)
    {
        // The header record is split on DELIMITER and logged masked before the body records.
        logMaskedRecord(new ByteTokenizer(headerRecord, Constans.DELIMITER));

        byte[] buffer = new byte[200];
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try
        {
            int readChunk;
            while ((readChunk = bis.read(buffer, 0, buffer.length)) != -1)
            {
                baos.write(buffer, 0, readChunk);
                // The terminator test here looks at the last 200-byte read, not at the accumulated
                // bytes.
                if (!ByteTokenizer.hasTokens(buffer, Constans.END))
                {
                    continue;
                }

                ByteTokenizer dr = new ByteTokenizer(baos.toByteArray(), Constans.END);
                while (dr.hasMoreTokens())
                {
                    logMaskedRecord(dr);
                }
                baos.reset();
                // keep the unread remainder of this buffer
                if (dr.getCurrentPosition() < dr.getMaxPosition())
                {
                    byte[] remainder = dr.getRemidner();
                    baos.write(remainder, 0, remainder.length);
                }
            }
        }
        catch (IOException ex)
        {
            Log.e(BackupFileUtils.TAG, ex.getMessage(), ex);
            writeLog(ex.getMessage());
        }
        catch (NoSuchElementException nsee)
        {
            Log.e(BackupFileUtils.TAG, nsee.getMessage(), nsee);
            writeLog(nsee.getMessage());
        }
        // Always returns true; errors are only logged.
        return true;
    }

    private static void logMaskedRecord(ByteTokenizer reader)
    {
        StringBuilder sb = new StringBuilder();
        while (reader.hasNextToken())
        {
            byte[] field = reader.nexToken();
            if (field != null && field.length > 0)
            {
                // Fields longer than three bytes keep their first two bytes, so "12345" becomes
                // "12xxx", while fields of up to three bytes are logged as they are. The masking
                // changes the token array in place.
                if (field.length > 3)
                {
                    // mask all but the first two bytes
                    for (int i = 2; i < field.length; i++)
                    {
                        field[i] = (byte) 'x';
                    }
                    sb.append(new String(field));
                }
                else
                {
                    sb.append(new String(field));
                }
            }
            // A delimiter follows every field, empty ones included, so the logged record keeps its
            // field count.
            sb.append(Constans.DELIMITER);
        }
        // The record's log line ends with the END terminator text.
        writeLog(sb.append(Constans.END).toString());
    }

    /**
     * presents calendar events backup in html
     *
     * @return html content as URI
     */
    public static String exportCalendarToHtml(Context context)
    {
        String filePath = getCalendarFilePath(context, false);
        String outputFilePath = getCalendarHtmlPath(context);

        File file = new File(filePath);

        // setup streams
        BufferedWriter writer = null;
        BufferedInputStream bis = null;
        ByteArrayOutputStream baos = null;
        try
        {
            baos = new ByteArrayOutputStream();
            FileInputStream fis = new FileInputStream(file);
            bis = new BufferedInputStream(fis);

            File htmlFile = new File(outputFilePath);
            htmlFile.delete();
            htmlFile.createNewFile();
            writer = new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream(outputFilePath), "UTF-8"));
        }
        catch (IOException ex)
        {
            Log.e(BackupFileUtils.TAG, ex.getMessage(), ex);
            writeLog(ex.getMessage());
        }
        writeHtmlHeader(writer);
        writeCalendarHeaders(context, writer);

        byte[] buffer = new byte[200];
        int readChunk = 0;
        int i = 1;
        try
        {
            while ((readChunk = bis.read(buffer, 0, buffer.length)) != -1)
            {
                baos.write(buffer, 0, readChunk);

                // Events with version 0 end with END, later ones with END_SAFE.
                if (BYMApplication.getMyContext().getEventBackupVersion() == 0)
                {
                    if (!ByteTokenizer.hasTokens(baos.toByteArray(), Constans.END))
                    {
                        continue;
                    }
                }
                else
                {
                    if (!ByteTokenizer.hasTokens(baos.toByteArray(), Constans.END_SAFE))
                    {
                        continue;
                    }
                }

                // use manual split method
                ByteTokenizer dr;
                if (BYMApplication.getMyContext().getEventBackupVersion() == 0)
                {
                    dr = new ByteTokenizer(baos.toByteArray(), Constans.END);
                }
                else
                {
                    dr = new ByteTokenizer(baos.toByteArray(), Constans.END_SAFE);
                }

                while (dr.hasMoreTokens())
                {
                    // Each event record is handed to CallLogEntry2.parse and skipped when isBlank
                    // reports it empty.
                    CallLogEntry2 detail = new CallLogEntry2();
                    // parse event data
                    detail.parse(dr.nexToken());

                    if (!detail.isBlank())
                    {

                        writer.write(detail.toHtmlRow(i));
                        i++;
                    }
                }
                baos.reset();
                // keep the unread remainder of this buffer
                if (dr.getCurrentPosition() < dr.getMaxPosition())
                {
                    byte[] remainder = dr.getRemidner();
                    baos.write(remainder, 0, remainder.length);
                }
            }
        }
        catch (IOException ex)
        {
            Log.e(BackupFileUtils.TAG, ex.getMessage(), ex);
            writeLog(ex.getMessage());
        }

        writeHtmlFooter(writer);

        try
        {
            // close streams
            if (bis != null) bis.close();

            if (writer != null) writer.close();

        }
        catch (IOException ex)
        {
            Log.e(BackupFileUtils.TAG, ex.getMessage(), ex);
            writeLog(ex.getMessage());
        }
        return "file://" + outputFilePath;
    }

    /**
     * presents bookmarks backup in html
     *
     * @return html content as URI
     */
    public static String exportBookmarksToHtml(Context context)
    {
        String filePath = getBookmarksFilePath(context, false);
        String outputFilePath = getBookmarksHtmlPath(context);

        File file = new File(filePath);
        // Bookmarks, settings, APNs and words use the same loop: fromBytes, an isEmpty check, then
        // toHtml with a row counter.
        int i = 1;

        // setup streams
        BufferedWriter writer = null;
        BufferedInputStream bis = null;
        ByteArrayOutputStream baos = null;
        try
        {
            baos = new ByteArrayOutputStream();
            FileInputStream fis = new FileInputStream(file);
            bis = new BufferedInputStream(fis);

            File htmlFile = new File(outputFilePath);
            htmlFile.delete();
            htmlFile.createNewFile();
            writer = new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream(outputFilePath), "UTF-8"));
        }
        catch (IOException ex)
        {
            Log.e(BackupFileUtils.TAG, ex.getMessage(), ex);
            writeLog(ex.getMessage());
        }
        writeHtmlHeader(writer);
        writeBookmarksHeaders(context, writer);

        byte[] buffer = new byte[200];
        int readChunk = 0;

        try
        {
            while ((readChunk = bis.read(buffer, 0, buffer.length)) != -1)
            {
                baos.write(buffer, 0, readChunk);
                if (!ByteTokenizer.hasTokens(baos.toByteArray(), Constans.END))
                {
                    continue;
                }

                // use manual split method
                ByteTokenizer dr = new ByteTokenizer(baos.toByteArray(), Constans.END);
                while (dr.hasMoreTokens())
                {
                    Bookmark entry = new Bookmark(context);
                    // parse bookmark data
                    byte[] bookmarkRecord = dr.nexToken();
                    entry.fromBytes(bookmarkRecord);

                    if (!entry.isEmpty())
                    {
                        writer.write(entry.toHtml(i, context));
                        i++;
                    }
                }
                baos.reset();
                // keep the unread remainder of this buffer
                if (dr.getCurrentPosition() < dr.getMaxPosition())
                {
                    byte[] remainder = dr.getRemidner();
                    baos.write(remainder, 0, remainder.length);
                }
            }
        }
        catch (IOException ex)
        {
            Log.e(BackupFileUtils.TAG, ex.getMessage(), ex);
            writeLog(ex.getMessage());
        }

        writeHtmlFooter(writer);

        try
        {
            // close streams
            if (bis != null) bis.close();

            if (writer != null) writer.close();

        }
        catch (IOException ex)
        {
            Log.e(BackupFileUtils.TAG, ex.getMessage(), ex);
            writeLog(ex.getMessage());
        }
        return "file://" + outputFilePath;
    }

    /**
     * presents settings backup in html
     *
     * @return html content as URI
     */
    public static String exportSettingsToHtml(Context context)
    {
        String filePath = getSettingsFilePath(context, false);
        String outputFilePath = getSettingsHtmlPath(context);

        File file = new File(filePath);
        int i = 1;

        // setup streams
        BufferedWriter writer = null;
        BufferedInputStream bis = null;
        ByteArrayOutputStream baos = null;
        try
        {
            baos = new ByteArrayOutputStream();
            FileInputStream fis = new FileInputStream(file);
            bis = new BufferedInputStream(fis);

            File htmlFile = new File(outputFilePath);
            htmlFile.delete();
            htmlFile.createNewFile();
            writer = new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream(outputFilePath), "UTF-8"));
        }
        catch (IOException ex)
        {
            Log.e(BackupFileUtils.TAG, ex.getMessage(), ex);
            writeLog(ex.getMessage());
        }
        writeHtmlHeader(writer);
        writeSettingsHeaders(context, writer);

        byte[] buffer = new byte[200];
        int readChunk = 0;

        try
        {
            while ((readChunk = bis.read(buffer, 0, buffer.length)) != -1)
            {
                baos.write(buffer, 0, readChunk);
                if (!ByteTokenizer.hasTokens(baos.toByteArray(), Constans.END))
                {
                    continue;
                }

                // use manual split method
                ByteTokenizer dr = new ByteTokenizer(baos.toByteArray(), Constans.END);
                while (dr.hasMoreTokens())
                {
                    Setting entry = new Setting();
                    // parse setting data
                    byte[] settingRecord = dr.nexToken();
                    entry.fromBytes(settingRecord);

                    if (!entry.isEmpty())
                    {
                        writer.write(entry.toHtml(i, context));
                        i++;
                    }
                }
                baos.reset();
                // keep the unread remainder of this buffer
                if (dr.getCurrentPosition() < dr.getMaxPosition())
                {
                    byte[] remainder = dr.getRemidner();
                    baos.write(remainder, 0, remainder.length);
                }
            }
        }
        catch (IOException ex)
        {
            Log.e(BackupFileUtils.TAG, ex.getMessage(), ex);
            writeLog(ex.getMessage());
        }

        writeHtmlFooter(writer);

        try
        {
            // close streams
            if (bis != null) bis.close();

            if (writer != null) writer.close();

        }
        catch (IOException ex)
        {
            Log.e(BackupFileUtils.TAG, ex.getMessage(), ex);
            writeLog(ex.getMessage());
        }
        return "file://" + outputFilePath;
    }

    /**
     * presents secure settings backup in html
     *
     * @return html content as URI
     */
    public static String exportSecureToHtml(Context context)
    {
        String filePath = getSecureFilePath(context, false);
        String outputFilePath = getSecureHtmlPath(context);

        File file = new File(filePath);
        int i = 1;

        // setup streams
        BufferedWriter writer = null;
        BufferedInputStream bis = null;
        ByteArrayOutputStream baos = null;
        try
        {
            baos = new ByteArrayOutputStream();
            FileInputStream fis = new FileInputStream(file);
            bis = new BufferedInputStream(fis);

            File htmlFile = new File(outputFilePath);
            htmlFile.delete();
            htmlFile.createNewFile();
            writer = new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream(outputFilePath), "UTF-8"));
        }
        catch (IOException ex)
        {
            Log.e(BackupFileUtils.TAG, ex.getMessage(), ex);
            writeLog(ex.getMessage());
        }
        writeHtmlHeader(writer);
        // Secure settings reuse the settings header because the Setting rows have the same two
        // columns.
        writeSettingsHeaders(context, writer);

        byte[] buffer = new byte[200];
        int readChunk = 0;

        try
        {
            while ((readChunk = bis.read(buffer, 0, buffer.length)) != -1)
            {
                baos.write(buffer, 0, readChunk);
                if (!ByteTokenizer.hasTokens(baos.toByteArray(), Constans.END))
                {
                    continue;
                }

                // use manual split method
                ByteTokenizer dr = new ByteTokenizer(baos.toByteArray(), Constans.END);
                while (dr.hasMoreTokens())
                {
                    Setting entry = new Setting();
                    // parse setting data
                    byte[] settingRecord = dr.nexToken();
                    entry.fromBytes(settingRecord);

                    if (!entry.isEmpty())
                    {
                        writer.write(entry.toHtml(i, context));
                        i++;
                    }
                }
                baos.reset();
                // keep the unread remainder of this buffer
                if (dr.getCurrentPosition() < dr.getMaxPosition())
                {
                    byte[] remainder = dr.getRemidner();
                    baos.write(remainder, 0, remainder.length);
                }
            }
        }
        catch (IOException ex)
        {
            Log.e(BackupFileUtils.TAG, ex.getMessage(), ex);
            writeLog(ex.getMessage());
        }

        writeHtmlFooter(writer);

        try
        {
            // close streams
            if (bis != null) bis.close();

            if (writer != null) writer.close();

        }
        catch (IOException ex)
        {
            Log.e(BackupFileUtils.TAG, ex.getMessage(), ex);
            writeLog(ex.getMessage());
        }
        return "file://" + outputFilePath;
    }

    /**
     * presents apns backup in html
     *
     * @return html content as URI
     */
    public static String exportApnsToHtml(Context context)
    {
        String filePath = getApnsFilePath(context, false);
        String outputFilePath = getApnsHtmlPath(context);

        File file = new File(filePath);
        int i = 1;

        // setup streams
        BufferedWriter writer = null;
        BufferedInputStream bis = null;
        ByteArrayOutputStream baos = null;
        try
        {
            baos = new ByteArrayOutputStream();
            FileInputStream fis = new FileInputStream(file);
            bis = new BufferedInputStream(fis);

            File htmlFile = new File(outputFilePath);
            htmlFile.delete();
            htmlFile.createNewFile();
            writer = new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream(outputFilePath), "UTF-8"));
        }
        catch (IOException ex)
        {
            Log.e(BackupFileUtils.TAG, ex.getMessage(), ex);
            writeLog(ex.getMessage());
        }
        writeHtmlHeader(writer);
        // The header row has 17 cells (a number cell plus 16 APN fields), and Apn.toHtml must fill
        // as many for the columns to line up.
        writeApnsHeaders(context, writer);

        byte[] buffer = new byte[200];
        int readChunk = 0;

        try
        {
            while ((readChunk = bis.read(buffer, 0, buffer.length)) != -1)
            {
                baos.write(buffer, 0, readChunk);
                if (!ByteTokenizer.hasTokens(baos.toByteArray(), Constans.END))
                {
                    continue;
                }

                // use manual split method
                ByteTokenizer dr = new ByteTokenizer(baos.toByteArray(), Constans.END);
                while (dr.hasMoreTokens())
                {
                    Apn entry = new Apn();
                    // parse apn data
                    byte[] apnRecord = dr.nexToken();
                    entry.fromBytes(apnRecord);

                    if (!entry.isEmpty())
                    {
                        writer.write(entry.toHtml(i, context));
                        i++;
                    }
                }
                baos.reset();
                // keep the unread remainder of this buffer
                if (dr.getCurrentPosition() < dr.getMaxPosition())
                {
                    byte[] remainder = dr.getRemidner();
                    baos.write(remainder, 0, remainder.length);
                }
            }
        }
        catch (IOException ex)
        {
            Log.e(BackupFileUtils.TAG, ex.getMessage(), ex);
            writeLog(ex.getMessage());
        }

        writeHtmlFooter(writer);

        try
        {
            // close streams
            if (bis != null) bis.close();

            if (writer != null) writer.close();

        }
        catch (IOException ex)
        {
            Log.e(BackupFileUtils.TAG, ex.getMessage(), ex);
            writeLog(ex.getMessage());
        }
        return "file://" + outputFilePath;
    }

    /**
     * presents words backup in html
     *
     * @return html content as URI
     */
    public static String exportWordsToHtml(Context context)
    {
        String filePath = getWordsFilePath(context, false);
        String outputFilePath = getWordsHtmlPath(context);

        File file = new File(filePath);
        int i = 1;

        // setup streams
        BufferedWriter writer = null;
        BufferedInputStream bis = null;
        ByteArrayOutputStream baos = null;
        try
        {
            baos = new ByteArrayOutputStream();
            FileInputStream fis = new FileInputStream(file);
            bis = new BufferedInputStream(fis);

            File htmlFile = new File(outputFilePath);
            htmlFile.delete();
            htmlFile.createNewFile();
            writer = new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream(outputFilePath), "UTF-8"));
        }
        catch (IOException ex)
        {
            Log.e(BackupFileUtils.TAG, ex.getMessage(), ex);
            writeLog(ex.getMessage());
        }
        writeHtmlHeader(writer);
        writeWordsHeaders(context, writer);

        byte[] buffer = new byte[200];
        int readChunk = 0;

        try
        {
            while ((readChunk = bis.read(buffer, 0, buffer.length)) != -1)
            {
                baos.write(buffer, 0, readChunk);
                if (!ByteTokenizer.hasTokens(baos.toByteArray(), Constans.END))
                {
                    continue;
                }

                // use manual split method
                ByteTokenizer dr = new ByteTokenizer(baos.toByteArray(), Constans.END);
                while (dr.hasMoreTokens())
                {
                    Word entry = new Word();
                    // parse word data
                    byte[] word = dr.nexToken();
                    entry.fromBytes(word);

                    if (!entry.isEmpty())
                    {
                        writer.write(entry.toHtml(i, context));
                        i++;
                    }
                }
                baos.reset();
                // keep the unread remainder of this buffer
                if (dr.getCurrentPosition() < dr.getMaxPosition())
                {
                    byte[] remainder = dr.getRemidner();
                    baos.write(remainder, 0, remainder.length);
                }
            }
        }
        catch (IOException ex)
        {
            Log.e(BackupFileUtils.TAG, ex.getMessage(), ex);
            writeLog(ex.getMessage());
        }

        writeHtmlFooter(writer);

        try
        {
            // close streams
            if (bis != null) bis.close();

            if (writer != null) writer.close();

        }
        catch (IOException ex)
        {
            Log.e(BackupFileUtils.TAG, ex.getMessage(), ex);
            writeLog(ex.getMessage());
        }
        return "file://" + outputFilePath;

    }

    /**
     * presents wifi networks backup in html
     *
     * @return html content as URI
     */
    public static String exportWifiToHtml(Context context)
    {
        String filePath = getWifiFilePath(context, false);
        String outputFilePath = getWifiHtmlPath(context);

        File file = new File(filePath);
        int i = 1;

        // setup streams
        BufferedWriter writer = null;
        BufferedInputStream bis = null;
        try
        {
            FileInputStream fis = new FileInputStream(file);
            bis = new BufferedInputStream(fis);

            File htmlFile = new File(outputFilePath);
            htmlFile.delete();
            htmlFile.createNewFile();
            writer = new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream(outputFilePath), "UTF-8"));
        }
        catch (IOException ex)
        {
            Log.e(BackupFileUtils.TAG, ex.getMessage(), ex);
            writeLog(ex.getMessage());
        }
        writeHtmlHeader(writer);
        writeWifiHeaders(context, writer);

        // Wi-Fi networks come from WpaSupplicantConfig.parseStream, not from terminator-split
        // records.
        List<Wifi> networkList = WpaSupplicantConfig.parseStream(bis);
        try
        {
            for (Wifi network : networkList)
            {
                if (!network.isEmpty())
                {
                    String htmlRow = network.toHtml(i, context);
                    writer.write(htmlRow);
                    i++;
                }
            }
        }
        catch (IOException ex)
        {
            Log.e(BackupFileUtils.TAG, ex.getMessage(), ex);
            writeLog(ex.getMessage());
        }

        writeHtmlFooter(writer);

        try
        {
            // close streams
            if (bis != null) bis.close();

            if (writer != null) writer.close();

        }
        catch (IOException ex)
        {
            Log.e(BackupFileUtils.TAG, ex.getMessage(), ex);
            writeLog(ex.getMessage());
        }
        return "file://" + outputFilePath;
    }

    /**
     * presents apps backup in html
     *
     * @return html content as URI
     */
    public static String exportAppsToHtml(Context context)
    {
        String filePath = getAppsFilePath(context, false);
        String outputFilePath = getAppsHtmlPath(context);

        File file = new File(filePath);
        int i = 1;

        // setup streams
        BufferedWriter writer = null;
        BufferedInputStream bis = null;
        ByteArrayOutputStream baos = null;
        try
        {
            baos = new ByteArrayOutputStream();
            FileInputStream fis = new FileInputStream(file);
            bis = new BufferedInputStream(fis);

            File htmlFile = new File(outputFilePath);
            htmlFile.delete();
            htmlFile.createNewFile();
            writer = new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream(outputFilePath), "UTF-8"));
        }
        catch (IOException ex)
        {
            Log.e(BackupFileUtils.TAG, ex.getMessage(), ex);
            writeLog(ex.getMessage());
        }
        // Unlike the exports above, the app exports check the writer and leave the page empty when
        // it could not be opened.
        if (writer != null)
        {
            writeHtmlHeader(writer);
            writeAppsHeaders(context, writer);

            byte[] buffer = new byte[200];
            int readChunk = 0;

            try
            {
                while ((readChunk = bis.read(buffer, 0, buffer.length)) != -1)
                {
                    baos.write(buffer, 0, readChunk);
                    if (!ByteTokenizer.hasTokens(baos.toByteArray(), Constans.END))
                    {
                        continue;
                    }

                    // use manual split method
                    ByteTokenizer dr = new ByteTokenizer(baos.toByteArray(), Constans.END);
                    while (dr.hasMoreTokens())
                    {
                        App entry = new App(context);
                        // parse app data
                        byte[] appRecord = dr.nexToken();
                        entry.fromBytes(appRecord);

                        if (!entry.isEmpty())
                        {
                            writer.write(entry.toHtml(i, context));
                            i++;
                        }
                    }
                    baos.reset();
                    // keep the unread remainder of this buffer
                    if (dr.getCurrentPosition() < dr.getMaxPosition())
                    {
                        byte[] remainder = dr.getRemidner();
                        baos.write(remainder, 0, remainder.length);
                    }
                }
            }
            catch (IOException ex)
            {
                Log.e(BackupFileUtils.TAG, ex.getMessage(), ex);
                writeLog(ex.getMessage());
            }

            writeHtmlFooter(writer);
        }

        try
        {
            // close streams
            if (bis != null) bis.close();

            if (writer != null) writer.close();

        }
        catch (IOException ex)
        {
            Log.e(BackupFileUtils.TAG, ex.getMessage(), ex);
            writeLog(ex.getMessage());
        }
        return "file://" + outputFilePath;
    }

    /**
     * presents apps list in html
     *
     * @return html content as URI
     */
    public static String exportAppsListToHtml(Context context)
    {
        String filePath = getAppsListFilePath(context, false);
        // The app list shares the App record parser and the icon and name header with the apps
        // export; only the source file differs.
        String outputFilePath = getAppsListHtmlPath(context);

        File file = new File(filePath);
        int i = 1;

        // setup streams
        BufferedWriter writer = null;
        BufferedInputStream bis = null;
        ByteArrayOutputStream baos = null;
        try
        {
            baos = new ByteArrayOutputStream();
            FileInputStream fis = new FileInputStream(file);
            bis = new BufferedInputStream(fis);

            File htmlFile = new File(outputFilePath);
            htmlFile.delete();
            htmlFile.createNewFile();
            writer = new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream(outputFilePath), "UTF-8"));
        }
        catch (IOException ex)
        {
            Log.e(BackupFileUtils.TAG, ex.getMessage(), ex);
            writeLog(ex.getMessage());
        }
        if (writer != null)
        {
            writeHtmlHeader(writer);
            writeAppsHeaders(context, writer);

            byte[] buffer = new byte[200];
            int readChunk = 0;

            try
            {
                while ((readChunk = bis.read(buffer, 0, buffer.length)) != -1)
                {
                    baos.write(buffer, 0, readChunk);
                    if (!ByteTokenizer.hasTokens(baos.toByteArray(), Constans.END))
                    {
                        continue;
                    }

                    // use manual split method
                    ByteTokenizer dr = new ByteTokenizer(baos.toByteArray(), Constans.END);
                    while (dr.hasMoreTokens())
                    {
                        App entry = new App(context);
                        // parse app data
                        byte[] appRecord = dr.nexToken();
                        entry.fromBytes(appRecord);

                        if (!entry.isEmpty())
                        {
                            writer.write(entry.toHtml(i, context));
                            i++;
                        }
                    }
                    baos.reset();
                    // keep the unread remainder of this buffer
                    if (dr.getCurrentPosition() < dr.getMaxPosition())
                    {
                        byte[] remainder = dr.getRemidner();
                        baos.write(remainder, 0, remainder.length);
                    }
                }
            }
            catch (IOException ex)
            {
                Log.e(BackupFileUtils.TAG, ex.getMessage(), ex);
                writeLog(ex.getMessage());
            }

            writeHtmlFooter(writer);
        }

        try
        {
            // close streams
            if (bis != null) bis.close();

            if (writer != null) writer.close();

        }
        catch (IOException ex)
        {
            Log.e(BackupFileUtils.TAG, ex.getMessage(), ex);
            writeLog(ex.getMessage());
        }
        return "file://" + outputFilePath;
    }

    /**
     * presents apps data backup in html
     *
     * @return html content as URI
     */
    public static String exportAppsDataToHtml(Context context)
    {
        // Reads the appsdata.bkp file from getAppsDataFilePath with the same App parser.
        String filePath = getAppsDataFilePath(context, false);
        String outputFilePath = getAppsDataHtmlPath(context);

        File file = new File(filePath);
        int i = 1;

        // setup streams
        BufferedWriter writer = null;
        BufferedInputStream bis = null;
        ByteArrayOutputStream baos = null;
        try
        {
            baos = new ByteArrayOutputStream();
            FileInputStream fis = new FileInputStream(file);
            bis = new BufferedInputStream(fis);

            File htmlFile = new File(outputFilePath);
            htmlFile.delete();
            htmlFile.createNewFile();
            writer = new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream(outputFilePath), "UTF-8"));
        }
        catch (IOException ex)
        {
            Log.e(BackupFileUtils.TAG, ex.getMessage(), ex);
            writeLog(ex.getMessage());
        }
        if (writer != null)
        {
            writeHtmlHeader(writer);
            writeAppsHeaders(context, writer);

            byte[] buffer = new byte[200];
            int readChunk = 0;

            try
            {
                while ((readChunk = bis.read(buffer, 0, buffer.length)) != -1)
                {
                    baos.write(buffer, 0, readChunk);
                    if (!ByteTokenizer.hasTokens(baos.toByteArray(), Constans.END))
                    {
                        continue;
                    }

                    // use manual split method
                    ByteTokenizer dr = new ByteTokenizer(baos.toByteArray(), Constans.END);
                    while (dr.hasMoreTokens())
                    {
                        App entry = new App(context);
                        // parse app data
                        byte[] appRecord = dr.nexToken();
                        entry.fromBytes(appRecord);

                        if (!entry.isEmpty())
                        {
                            writer.write(entry.toHtml(i, context));
                            i++;
                        }
                    }
                    baos.reset();
                    // keep the unread remainder of this buffer
                    if (dr.getCurrentPosition() < dr.getMaxPosition())
                    {
                        byte[] remainder = dr.getRemidner();
                        baos.write(remainder, 0, remainder.length);
                    }
                }
            }
            catch (IOException ex)
            {
                Log.e(BackupFileUtils.TAG, ex.getMessage(), ex);
                writeLog(ex.getMessage());
            }

            writeHtmlFooter(writer);
        }

        try
        {
            // close streams
            if (bis != null) bis.close();

            if (writer != null) writer.close();

        }
        catch (IOException ex)
        {
            Log.e(BackupFileUtils.TAG, ex.getMessage(), ex);
            writeLog(ex.getMessage());
        }
        return "file://" + outputFilePath;
    }

    /**
     * html header, styles and opening of the first table
     *
     * @param writer writer
     */
    private static void writeHtmlHeader(Writer writer)
    {
        // Opens the first table, which writeHtmlFooter closes; writeTableEnd and writeTableStart
        // must be used in pairs between them.
        try
        {
            writer.write("<HTML>");
            writer
                    .write("<HEADER><meta http-equiv=\"Content-Type\" content=\"text/html;charset=utf-8\" >"
                            + "<meta name=\"viewport\" content=\"target-densitydpi=medium-dpi\" /></HEADER>");
            // make table more compact
            writer.write("<style type=\"text/css\"> " + "table, table td, table th "
                    + "{padding: 2px;} " + "</style>");
            writer.write("<style type=\"text/css\"> h1 {font-size:150%} </style>");
            writer.write("<BODY>");
            writer.write("<TABLE>");
        }
        catch (IOException ex)
        {
            Log.e(BackupFileUtils.TAG, ex.getMessage(), ex);
            writeLog(ex.getMessage());
        }
    }

    /**
     * writes table tag for display in html
     */
    private static void writeTableStart(Writer writer)
    {
        try
        {
            writer.write("<TABLE>");
        }
        catch (IOException ex)
        {
            Log.e(BackupFileUtils.TAG, ex.getMessage(), ex);
            writeLog(ex.getMessage());
        }
    }

    /**
     * writes /table tag for display in html
     */
    private static void writeTableEnd(Writer writer)
    {
        try
        {
            // Used only between the SMS and MMS tables.
            writer.write("</TABLE>");
        }
        catch (IOException ex)
        {
            Log.e(BackupFileUtils.TAG, ex.getMessage(), ex);
            writeLog(ex.getMessage());
        }
    }

    /**
     * html footer
     */
    private static void writeHtmlFooter(Writer writer)
    {
        try
        {
            // Closes the table opened by writeHtmlHeader or writeTableStart.
            writer.write("</TABLE>");
            writer.write("</BODY>");
            writer.write("</HTML>");
        }
        catch (IOException ex)
        {
            Log.e(BackupFileUtils.TAG, ex.getMessage(), ex);
            writeLog(ex.getMessage());
        }
    }

    /**
     * writes contacts headers in html
     */
    private static void writeContactsHeaders(Context context, Writer writer)
    {
        try
        {
            // headers
            writer.write("<TR style=\"background-color:lightblue;\">");
            // Every header row starts with an empty cell above the row-number column.
            writer.write("<TD style=\"white-space: nowrap\">");
            writer.write("</TD>");
            writer.write("<TD style=\"white-space: nowrap\">");
            writer.write(context.getResources().getString(
                    R.string.previewFirstName));
            writer.write("</TD>");
            writer.write("<TD style=\"white-space: nowrap\">");
            writer.write(context.getResources()
                    .getString(R.string.previewLastName));
            writer.write("</TD>");
            writer.write("<TD style=\"white-space: nowrap\">");
            writer.write(context.getResources().getString(
                    R.string.previewPhoneNumber));
            writer.write("</TD>");
            // add col if prefs allow
            boolean showImages = BackupFileUtils.getBooleanPref(
                    BackupFileUtils.getDefaultPreferences(context),
                    "show_images_in_preview", true);
            if (showImages)
            {
                writer.write("<TD style=\"white-space: nowrap\">");
                writer.write(context.getResources()
                        .getString(R.string.previewPhoto));
                writer.write("</TD>");
            }

            writer.write("</TR>");
        }
        catch (IOException ex)
        {
            Log.e(BackupFileUtils.TAG, ex.getMessage(), ex);
            writeLog(ex.getMessage());
        }
    }

    /**
     * writes call log headers in html
     */
    private static void writeCallLogHeaders(Context context, Writer writer)
    {
        try
        {
            // headers
            writer.write("<TR style=\"background-color:lightblue;\">");
            writer.write("<TD style=\"white-space: nowrap\">");
            writer.write("</TD>");
            writer.write("<TD style=\"white-space: nowrap\">");
            writer.write(context.getResources().getString(
                    R.string.previewCachedName));
            writer.write("</TD>");
            writer.write("<TD style=\"white-space: nowrap\">");
            writer.write(context.getResources().getString(
                    R.string.previewCachedNumber));
            writer.write("</TD>");
            writer.write("<TD style=\"white-space: nowrap\">");
            writer.write(context.getResources()
                    .getString(R.string.previewDate));
            writer.write("</TD>");
            writer.write("<TD style=\"white-space: nowrap\">");
            writer.write(context.getResources().getString(
                    R.string.previewDuration));
            writer.write("</TD>");
            // A trailing empty header cell matches a final column in the call log rows.
            writer.write("<TD style=\"white-space: nowrap\">");
            writer.write("</TD>");

            writer.write("</TR>");
        }
        catch (IOException ex)
        {
            Log.e(BackupFileUtils.TAG, ex.getMessage(), ex);
            writeLog(ex.getMessage());
        }
    }

    /**
     * writes sms headers in html
     */
    private static void writeSmsHeaders(Context context, Writer writer)
    {
        try
        {
            // label
            writer.write("<H1>");
            writer.write(context.getResources().getString(R.string.previewSms));
            writer.write("</H1>");

            writer.write("<TR style=\"background-color:lightblue;\">");
            writer.write("<TD style=\"white-space: nowrap\">");
            writer.write("</TD>");
            writer.write("<TD style=\"white-space: nowrap\">");
            writer.write(context.getResources().getString(
                    R.string.previewCachedNumber));
            writer.write("</TD>");
            writer.write("<TD style=\"white-space: nowrap\">");
            writer.write(context.getResources()
                    .getString(R.string.previewDate));
            writer.write("</TD>");
            writer.write("<TD style=\"white-space: nowrap\">");
            writer.write(context.getResources().getString(
                    R.string.previewBody));
            writer.write("</TD>");

            writer.write("</TR>");
        }
        catch (IOException ex)
        {
            Log.e(BackupFileUtils.TAG, ex.getMessage(), ex);
            writeLog(ex.getMessage());
        }
    }

    /**
     * writes mms headers in html
     */
    private static void writeMmsHeaders(Context context, Writer writer)
    {
        try
        {
            // label
            writer.write("<H1>");
            writer.write(context.getResources().getString(R.string.previewMms));
            writer.write("</H1>");

            writer.write("<TR style=\"background-color:lightblue;\">");
            writer.write("<TD style=\"white-space: nowrap\">");
            writer.write("</TD>");
            writer.write("<TD style=\"white-space: nowrap\">");
            writer.write(context.getResources().getString(
                    R.string.previewCachedNumber));
            writer.write("</TD>");
            writer.write("<TD style=\"white-space: nowrap\">");
            writer.write(context.getResources()
                    .getString(R.string.previewDate));
            writer.write("</TD>");
            writer.write("<TD style=\"white-space: nowrap\">");
            writer.write(context.getResources().getString(
                    R.string.previewMmsDesc));
            writer.write("</TD>");
            writer.write("<TD style=\"white-space: nowrap\">");
            writer.write(context.getResources().getString(
                    R.string.previewBody));
            writer.write("</TD>");

            writer.write("</TR>");
        }
        catch (IOException ex)
        {
            Log.e(BackupFileUtils.TAG, ex.getMessage(), ex);
            writeLog(ex.getMessage());
        }
    }

    private static void writeCalendarHeaders(Context context, Writer writer)
    {
        try
        {
            // headers
            writer.write("<TR style=\"background-color:lightblue;\">");
            writer.write("<TD style=\"white-space: nowrap\">");
            writer.write("</TD>");
            writer.write("<TD style=\"white-space: nowrap\">");
            writer.write(context.getResources()
                    .getString(R.string.previewTitle));
            writer.write("</TD>");
            writer.write("<TD style=\"white-space: nowrap\">");
            writer.write(context.getResources().getString(
                    R.string.previewDescription));
            writer.write("</TD>");
            writer.write("<TD style=\"white-space: nowrap\">");
            writer.write(context.getResources().getString(
                    R.string.previewLocation));
            writer.write("</TD>");
            writer.write("<TD style=\"white-space: nowrap\">");
            writer.write(context.getResources().getString(
                    R.string.previewDtStart));
            writer.write("</TD>");
            writer.write("<TD style=\"white-space: nowrap\">");
            writer.write(context.getResources()
                    .getString(R.string.previewDtEnd));
            writer.write("</TD>");
            writer.write("</TR>");
        }
        catch (IOException ex)
        {
            Log.e(BackupFileUtils.TAG, ex.getMessage(), ex);
            writeLog(ex.getMessage());
        }

    }

    /**
     * writes bookmarks headers in html
     */
    private static void writeBookmarksHeaders(Context context, Writer writer)
    {
        try
        {
            // headers
            writer.write("<TR style=\"background-color:lightblue;\">");
            writer.write("<TD style=\"white-space: nowrap\">");
            writer.write("</TD>");
            writer.write("<TD style=\"white-space: nowrap\">");
            writer.write(context.getResources().getString(
                    R.string.previewTitle));
            writer.write("</TD>");
            writer.write("<TD style=\"white-space: nowrap\">");
            writer.write(context.getResources().getString(R.string.previewUrl));
            writer.write("</TD>");
            writer.write("<TD style=\"white-space: nowrap\">");
            writer.write(context.getResources().getString(
                    R.string.previewVisits));
            writer.write("</TD>");
            writer.write("<TD style=\"white-space: nowrap\">");
            writer.write(context.getResources()
                    .getString(R.string.previewKind));
            writer.write("</TD>");
            writer.write("</TR>");
        }
        catch (IOException ex)
        {
            Log.e(BackupFileUtils.TAG, ex.getMessage(), ex);
            writeLog(ex.getMessage());
        }

    }

    /**
     * writes settings headers in html
     */
    private static void writeSettingsHeaders(Context context, Writer writer)
    {
        try
        {
            // headers
            writer.write("<TR style=\"background-color:lightblue;\">");
            writer.write("<TD style=\"white-space: nowrap\">");
            writer.write("</TD>");
            writer.write("<TD style=\"white-space: nowrap\">");
            writer.write(context.getResources().getString(
                    R.string.previewSettingsName));
            writer.write("</TD>");
            writer.write("<TD style=\"white-space: nowrap\">");
            writer.write(context.getResources().getString(
                    R.string.previewSettingsValue));
            writer.write("</TD>");
            writer.write("</TR>");
        }
        catch (IOException ex)
        {
            Log.e(BackupFileUtils.TAG, ex.getMessage(), ex);
            writeLog(ex.getMessage());
        }
    }

    /**
     * writes apns headers in html
     */
    private static void writeApnsHeaders(Context context, Writer writer)
    {
        try
        {
            // headers
            writer.write("<TR style=\"background-color:lightblue;\">");
            writer.write("<TD style=\"white-space: nowrap\">");
            writer.write("</TD>");
            writer.write("<TD style=\"white-space: nowrap\">");
            writer.write(context.getResources().getString(
                    R.string.previewApnsName));
            writer.write("</TD>");
            writer.write("<TD style=\"white-space: nowrap\">");
            writer.write(context.getResources()
                    .getString(R.string.previewApnsApn));
            writer.write("</TD>");
            writer.write("<TD style=\"white-space: nowrap\">");
            writer.write(context.getResources().getString(
                    R.string.previewApnsProxy));
            writer.write("</TD>");
            writer.write("<TD style=\"white-space: nowrap\">");
            writer.write(context.getResources().getString(
                    R.string.previewApnsPort));
            writer.write("</TD>");
            writer.write("<TD style=\"white-space: nowrap\">");
            writer.write(context.getResources().getString(
                    R.string.previewApnsUser));
            writer.write("</TD>");
            writer.write("<TD style=\"white-space: nowrap\">");
            writer.write(context.getResources().getString(
                    R.string.previewApnsPassword));
            writer.write("</TD>");
            writer.write("<TD style=\"white-space: nowrap\">");
            writer.write(context.getResources().getString(
                    R.string.previewApnsServer));
            writer.write("</TD>");
            writer.write("<TD style=\"white-space: nowrap\">");
            writer.write(context.getResources().getString(
                    R.string.previewApnsMmsc));
            writer.write("</TD>");
            writer.write("<TD style=\"white-space: nowrap\">");
            writer.write(context.getResources().getString(
                    R.string.previewApnsMmsProxy));
            writer.write("</TD>");
            writer.write("<TD style=\"white-space: nowrap\">");
            writer.write(context.getResources().getString(
                    R.string.previewApnsMmsPort));
            writer.write("</TD>");
            writer.write("<TD style=\"white-space: nowrap\">");
            writer.write(context.getResources()
                    .getString(R.string.previewApnsMcc));
            writer.write("</TD>");
            writer.write("<TD style=\"white-space: nowrap\">");
            writer.write(context.getResources()
                    .getString(R.string.previewApnsMnc));
            writer.write("</TD>");
            writer.write("<TD style=\"white-space: nowrap\">");
            writer.write(context.getResources().getString(
                    R.string.previewApnsAuthType));
            writer.write("</TD>");
            writer.write("<TD style=\"white-space: nowrap\">");
            writer.write(context.getResources().getString(
                    R.string.previewApnsType));
            writer.write("</TD>");
            writer.write("<TD style=\"white-space: nowrap\">");
            writer.write(context.getResources().getString(
                    R.string.previewApnsProtocol));
            writer.write("</TD>");
            writer.write("</TR>");
        }
        catch (IOException ex)
        {
            Log.e(BackupFileUtils.TAG, ex.getMessage(), ex);
            writeLog(ex.getMessage());
        }
    }

    /**
     * writes words headers in html
     */
    private static void writeWordsHeaders(Context context, Writer writer)
    {
        try
        {
            // headers
            writer.write("<TR style=\"background-color:lightblue;\">");
            writer.write("<TD style=\"white-space: nowrap\">");
            writer.write("</TD>");
            writer.write("<TD style=\"white-space: nowrap\">");
            writer.write(context.getResources().getString(
                    R.string.previewWord));
            writer.write("</TD>");
            writer.write("</TR>");
        }
        catch (IOException ex)
        {
            Log.e(BackupFileUtils.TAG, ex.getMessage(), ex);
            writeLog(ex.getMessage());
        }
    }

    /**
     * writes wifi headers in html
     */
    private static void writeWifiHeaders(Context context, Writer writer)
    {
        try
        {
            // headers
            writer.write("<TR style=\"background-color:lightblue;\">");
            writer.write("<TD style=\"white-space: nowrap\">");
            writer.write("</TD>");
            writer.write("<TD style=\"white-space: nowrap\">");
            writer.write(context.getResources().getString(
                    R.string.previewWifiSsid));
            writer.write("</TD>");
            writer.write("<TD style=\"white-space: nowrap\">");
            writer.write(context.getResources().getString(
                    R.string.previewWifiSecurity));
            writer.write("</TD>");
            writer.write("</TR>");
        }
        catch (IOException ex)
        {
            Log.e(BackupFileUtils.TAG, ex.getMessage(), ex);
            writeLog(ex.getMessage());
        }
    }

    /**
     * writes apps headers in html
     */
    private static void writeAppsHeaders(Context context, Writer writer)
    {
        try
        {
            // headers
            writer.write("<TR style=\"background-color:lightblue;\">");
            writer.write("<TD style=\"white-space: nowrap\">");
            writer.write("</TD>");
            writer.write("<TD style=\"white-space: nowrap\">");
            writer.write(context.getResources().getString(
                    R.string.previewAppIcon));
            writer.write("</TD>");
            writer.write("<TD style=\"white-space: nowrap\">");
            writer.write(context.getResources().getString(
                    R.string.previewAppName));
            writer.write("</TD>");

            writer.write("</TR>");
        }
        catch (IOException ex)
        {
            Log.e(BackupFileUtils.TAG, ex.getMessage(), ex);
            writeLog(ex.getMessage());
        }
    }

    /**
     * appends the backup directory path; for a SAF tree URI in the settings the
     * application external data path is used
     */
    private static void appendBackupDirectory(Context context, StringBuilder pathBuilder)
    {
        // Tests the stored preference itself for a tree URI; without a preference,
        // getStorageDirectory computes a plain path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && SafFileUtils
                .isExternalStorageTreeUri(getAppDirectoryPref(getAppPreferences(context))))
        {
            pathBuilder.append(SafFileUtils.getAppExternalDataPath());
        }
        else
        {
            pathBuilder.append(BackupFileUtils.getStorageDirectory(context));
        }
    }

    /**
     * path of contacts html
     */
    public static String getContactsHtmlPath(Context context)
    {
        StringBuilder sb = new StringBuilder();
        // Every preview page sits in the backup folder, or in the app's external data folder for a
        // tree URI.
        appendBackupDirectory(context, sb);
        if (!sb.toString().endsWith(File.separator)) sb.append(File.separator);
        sb.append("contacts.html");

        File file = new File(sb.toString());

        // The file is created when it is missing, so just asking for the path leaves an empty file
        // behind.
        if (!file.exists())
        {
            new File(file.getParent()).mkdirs();
            try
            {
                file.createNewFile();
            }
            catch (IOException e)
            {
                Log.e(TAG, e.getMessage(), e);
            }
        }
        return sb.toString();
    }

    /**
     * path of call log html
     */
    public static String getCallLogHtmlPath(Context context)
    {
        StringBuilder sb = new StringBuilder();
        appendBackupDirectory(context, sb);
        if (!sb.toString().endsWith(File.separator)) sb.append(File.separator);
        sb.append("calllog.html");
        File file = new File(sb.toString());

        if (!file.exists())
        {
            // The parent folder is created first so that createNewFile can succeed.
            new File(file.getParent()).mkdirs();
            try
            {
                file.createNewFile();
            }
            catch (IOException e)
            {
                Log.e(TAG, e.getMessage(), e);
            }
        }
        return sb.toString();
    }

    /**
     * path of sms html
     */
    public static String getSmsHtmlPath(Context context)
    {
        StringBuilder sb = new StringBuilder();
        appendBackupDirectory(context, sb);
        if (!sb.toString().endsWith(File.separator)) sb.append(File.separator);
        sb.append("sms.html");

        File file = new File(sb.toString());

        if (!file.exists())
        {
            new File(file.getParent()).mkdirs();
            try
            {
                file.createNewFile();
            }
            catch (IOException e)
            {
                Log.e(TAG, e.getMessage(), e);
            }
        }
        return sb.toString();
    }

    /**
     * path of calendar event html
     */
    public static String getCalendarHtmlPath(Context context)
    {
        StringBuilder sb = new StringBuilder();
        appendBackupDirectory(context, sb);
        if (!sb.toString().endsWith(File.separator)) sb.append(File.separator);
        sb.append("calendar.html");
        File file = new File(sb.toString());

        if (!file.exists())
        {
            new File(file.getParent()).mkdirs();
            try
            {
                file.createNewFile();
            }
            catch (IOException e)
            {
                Log.e(TAG, e.getMessage(), e);
            }
        }
        return sb.toString();
    }

    /**
     * path of bookmarks html
     */
    public static String getBookmarksHtmlPath(Context context)
    {
        StringBuilder sb = new StringBuilder();
        appendBackupDirectory(context, sb);
        if (!sb.toString().endsWith(File.separator)) sb.append(File.separator);
        sb.append("bookmarks.html");

        File file = new File(sb.toString());

        if (!file.exists())
        {
            new File(file.getParent()).mkdirs();
            try
            {
                file.createNewFile();
            }
            catch (IOException e)
            {
                Log.e(TAG, e.getMessage(), e);
            }
        }
        return sb.toString();
    }

    /**
     * path of settings html
     */
    public static String getSettingsHtmlPath(Context context)
    {
        StringBuilder sb = new StringBuilder();
        appendBackupDirectory(context, sb);
        if (!sb.toString().endsWith(File.separator)) sb.append(File.separator);
        sb.append("settings.html");

        File file = new File(sb.toString());

        if (!file.exists())
        {
            new File(file.getParent()).mkdirs();
            try
            {
                file.createNewFile();
            }
            catch (IOException e)
            {
                Log.e(TAG, e.getMessage(), e);
            }
        }
        return sb.toString();
    }

    /**
     * path of secure settings html
     */
    public static String getSecureHtmlPath(Context context)
    {
        StringBuilder sb = new StringBuilder();
        appendBackupDirectory(context, sb);
        if (!sb.toString().endsWith(File.separator)) sb.append(File.separator);
        sb.append("secure.html");

        File file = new File(sb.toString());

        if (!file.exists())
        {
            new File(file.getParent()).mkdirs();
            try
            {
                file.createNewFile();
            }
            catch (IOException e)
            {
                Log.e(TAG, e.getMessage(), e);
            }
        }
        return sb.toString();
    }

    /**
     * path of apns html
     */
    public static String getApnsHtmlPath(Context context)
    {
        StringBuilder sb = new StringBuilder();
        appendBackupDirectory(context, sb);
        if (!sb.toString().endsWith(File.separator)) sb.append(File.separator);
        sb.append("apns.html");

        File file = new File(sb.toString());

        if (!file.exists())
        {
            new File(file.getParent()).mkdirs();
            try
            {
                file.createNewFile();
            }
            catch (IOException e)
            {
                Log.e(TAG, e.getMessage(), e);
            }
        }
        return sb.toString();
    }

    /**
     * path of dictionary user words html
     */
    public static String getWordsHtmlPath(Context context)
    {
        StringBuilder sb = new StringBuilder();
        appendBackupDirectory(context, sb);
        if (!sb.toString().endsWith(File.separator)) sb.append(File.separator);
        sb.append("words.html");

        File file = new File(sb.toString());

        if (!file.exists())
        {
            new File(file.getParent()).mkdirs();
            try
            {
                file.createNewFile();
            }
            catch (IOException e)
            {
                Log.e(TAG, e.getMessage(), e);
            }
        }
        return sb.toString();
    }

    /**
     * path of wifi networks html
     */
    public static String getWifiHtmlPath(Context context)
    {
        StringBuilder sb = new StringBuilder();
        appendBackupDirectory(context, sb);
        if (!sb.toString().endsWith(File.separator)) sb.append(File.separator);
        sb.append("wifi.html");

        File file = new File(sb.toString());

        if (!file.exists())
        {
            new File(file.getParent()).mkdirs();
            try
            {
                file.createNewFile();
            }
            catch (IOException e)
            {
                Log.e(TAG, e.getMessage(), e);
            }
        }
        return sb.toString();
    }

    /**
     * path of applications data html
     */
    public static String getAppsDataHtmlPath(Context context)
    {
        StringBuilder sb = new StringBuilder();
        appendBackupDirectory(context, sb);
        if (!sb.toString().endsWith(File.separator)) sb.append(File.separator);
        // The app data page is appsData.html, distinct from apps.html and appsList.html.
        sb.append("appsData.html");

        File file = new File(sb.toString());

        if (!file.exists())
        {
            new File(file.getParent()).mkdirs();
            try
            {
                file.createNewFile();
            }
            catch (IOException e)
            {
                Log.e(TAG, e.getMessage(), e);
            }
        }
        return sb.toString();
    }

    /**
     * path of apps html
     */
    public static String getAppsHtmlPath(Context context)
    {
        StringBuilder sb = new StringBuilder();
        appendBackupDirectory(context, sb);
        if (!sb.toString().endsWith(File.separator)) sb.append(File.separator);
        sb.append("apps.html");

        File file = new File(sb.toString());

        if (!file.exists())
        {
            new File(file.getParent()).mkdirs();
            try
            {
                file.createNewFile();
            }
            catch (IOException e)
            {
                Log.e(TAG, e.getMessage(), e);
            }
        }
        return sb.toString();
    }

    /**
     * path of apps list html
     */
    public static String getAppsListHtmlPath(Context context)
    {
        StringBuilder sb = new StringBuilder();
        appendBackupDirectory(context, sb);
        if (!sb.toString().endsWith(File.separator)) sb.append(File.separator);
        sb.append("appsList.html");

        File file = new File(sb.toString());

        if (!file.exists())
        {
            new File(file.getParent()).mkdirs();
            try
            {
                file.createNewFile();
            }
            catch (IOException e)
            {
                Log.e(TAG, e.getMessage(), e);
            }
        }
        return sb.toString();
    }

    public static void writeBytesToFile(byte[] bytes, String outputDirectoryPath, String fileFileName)
    {
        // A null array writes nothing.
        if (bytes == null)
        {
            return;
        }
        File targetFile = new File(outputDirectoryPath, fileFileName);

        try
        {
            // Any existing file is replaced; IOExceptions are swallowed, so callers can't tell
            // that the write failed.
            FileOutputStream fos = new FileOutputStream(targetFile);
            fos.write(bytes);
            fos.flush();
            fos.close();
        }
        catch (IOException e)
        {
        }
    }

    public static byte[] readFileBytes(String fileUri, Context context)
    {
        if (!fileUri.startsWith("file://"))
        {
            return null;
        }

        try
        {
            File mediaFile = new File(getAttachmentsDirectory(context) + fileUri
                    .substring("file://".length()));

            if (!mediaFile.exists())
            {
                return null;
            }

            return FileUtils
                    .readFileToByteArray(mediaFile);

        }
        catch (IOException ioe)
        {
            Log.e(BackupFileUtils.TAG, ioe.getMessage(), ioe);
            writeLog(ioe.getMessage());
            return null;
        }
    }

    public static void writeBytesToBackupDir(byte[] bytes, String fileFileName, Context context)
    {
        // Writes into the attachments folder, replacing a file of the same name; failures are
        // logged only.
        File targetFile = new File(getAttachmentsDirectory(context), fileFileName);

        try
        {
            FileOutputStream fos = new FileOutputStream(targetFile);
            fos.write(bytes);
            fos.flush();
            fos.close();
        }
        catch (FileNotFoundException fnfe)
        {
            Log.e(BackupFileUtils.TAG, fnfe.getMessage(), fnfe);
            writeLog(fnfe.getMessage());
        }
        catch (IOException ioe)
        {
            Log.e(BackupFileUtils.TAG, ioe.getMessage(), ioe);
            writeLog(ioe.getMessage());
        }
    }

    public static void copyStreamToFile(InputStream is, String outputDirectoryPath, String fileFileName) throws IOException
    {
        File targetFile = new File(outputDirectoryPath, fileFileName);

        FileOutputStream fos = null;
        try
        {
            fos = new FileOutputStream(targetFile);

            int len = 0;
            // Copies in 4 KiB chunks.
            byte[] buffer = new byte[4096];
            while ((len = is.read(buffer)) != -1)
            {
                fos.write(buffer, 0, len);
            }

            fos.flush();
        }
        catch (IOException e)
        {
            Log.e(BackupFileUtils.TAG, e.getMessage(), e);
            writeLog("copyStreamToFile: " + targetFile.getAbsolutePath());
            logException(e);
            // The exception is logged and then rethrown, so callers see the failure.
            throw e;
        }
        finally
        {
            try
            {
                if (fos != null) fos.close();
            }
            catch (IOException e)
            {
                Log.e(BackupFileUtils.TAG, e.getMessage(), e);
            }
            try
            {
                // The input stream is closed here too, so the caller must not use it afterwards.
                is.close();
            }
            catch (IOException e)
            {
                Log.e(BackupFileUtils.TAG, e.getMessage(), e);
            }
        }
    }

    /**
     * Neither stream is closed here, and read or write errors are swallowed.
     */
    public static void copyStream(InputStream is, OutputStream os)
    {
        try
        {
            int len = 0;
            byte[] buffer = new byte[4096];
            while ((len = is.read(buffer)) != -1)
            {
                os.write(buffer, 0, len);
            }
        }
        catch (IOException e)
        {
        }
    }

    /**
     * Test if file exists
     *
     * @return true if it exists, false otherwise
     */
    public static boolean fileExists(String filePath)
    {
        // Empty or null paths count as missing.
        if (StringUtils.isEmpty(filePath))
        {
            return false;
        }
        return new File(filePath).exists();
    }

    /**
     * Test if directory has files
     *
     * @return true if it has, false otherwise
     */
    public static boolean directoryHasFiles(String filePath)
    {
        if (StringUtils.isEmpty(filePath))
        {
            return false;
        }
        File dir = new File(filePath);
        // True only for an existing directory with at least one entry.
        return dir.exists() && dir.isDirectory() && dir.list().length > 0;
    }

    public static boolean waitForFile(String filePath, int wait)
    {
        if (StringUtils.isEmpty(filePath))
        {
            return false;
        }

        File file = new File(filePath);
        // Polls every 10 ms; a wait of 500 ms allows 50 checks, and one below 10 ms allows none,
        // only the final test.
        int checkNum = wait / 10;
        while (!file.exists() && checkNum > 0)
        {
            checkNum--;
            SystemClock.sleep(10);
        }
        return file.exists();
    }

    /**
     * test if file exists and has a non-empty line
     */
    public static boolean fileHasNonEmptyLine(String filePath)
    {
        if (StringUtils.isEmpty(filePath))
        {
            return false;
        }

        File file = new File(filePath);
        if (file.exists())
        {
            Scanner scanner = null;
            try
            {
                // Scans line by line and stops at the first non-empty one.
                scanner = new Scanner(new File(filePath));
                while (scanner.hasNextLine())
                    if (StringUtils.isNotEmpty(scanner.nextLine())) return true;
            }
            catch (FileNotFoundException e)
            {
                Log.e(BackupFileUtils.TAG, e.getMessage(), e);
                writeLog(e.getMessage());
            }
            finally
            {
                if (scanner != null)
                {
                    scanner.close();
                }
            }
        }

        return false;
    }

    public static String getUriLastSegment(Uri uri)
    {
        if (uri == null)
        {
            return null;
        }

        // The last path segment is trimmed.
        return uri.getLastPathSegment().trim();
    }

    /**
     * Get the first Google account name
     *
     * @return google account name or null if none is found
     */

    public static String getGoogleAccountName(Context context)
    {
        AccountManager manager = (AccountManager) context
                .getSystemService(Context.ACCOUNT_SERVICE);
        // Takes accounts in AccountManager order and returns the name of the first one of type
        // com.google, compared without case.
        Account[] list = manager.getAccounts();
        for (Account account : list)
        {
            if (account.type.equalsIgnoreCase("com.google"))
            {
                return account.name;
            }
        }
        return null;
    }

    public static String[] getGoogleAccountNames(Context context)
    {
        AccountManager manager = (AccountManager) context
                .getSystemService(Context.ACCOUNT_SERVICE);
        Account[] list = manager.getAccounts();
        // Collects the names of every Google account, in the order AccountManager lists them.
        List<String> emailsList = new ArrayList<String>();
        for (Account account : list)
        {
            if (account.type.equalsIgnoreCase("com.google"))
            {
                emailsList.add(account.name);
            }
        }
        return emailsList.toArray(new String[emailsList.size()]);
    }

    public static Account[] getGoogleAccounts(Context context)
    {
        AccountManager manager = (AccountManager) context
                .getSystemService(Context.ACCOUNT_SERVICE);
        Account[] list = manager.getAccounts();
        List<Account> emailsList = new ArrayList<Account>();
        for (Account account : list)
        {
            if (account.type.equalsIgnoreCase("com.google"))
            {
                emailsList.add(account);
            }
        }
        return emailsList.toArray(new Account[emailsList.size()]);
    }

    public static void closeCursor(Cursor cursor)
    {
        // Null or already closed cursors are skipped.
        if (cursor != null && !cursor.isClosed()) cursor.close();
    }

    public static String removeIllegalChars(String cellString)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < cellString.length(); i++)
        {
            char c = cellString.charAt(i);
            // A character is kept only when Character.isLetter or isDigit accepts it and the
            // binarySearch over ILLEGAL_CHARS returns a negative index.
            int searchIndex = Arrays.binarySearch(BackupFileUtils.ILLEGAL_CHARS, c);
            if (searchIndex < 0 && (Character.isLetter(c) || Character.isDigit(c)))
                sb.append(c);
        }
        return sb.toString();
    }

    public static boolean checkSignature(Context context,
                                         String expectedSignature, Class<?> activityClass)
    {
        // compare the first signature of the package with the expected one
        try
        {
            ComponentName comp = new ComponentName(context, activityClass);
            // Only the first signature is compared, as the hex text that Signature.toCharsString
            // produces; a package that can't be found gives false.
            PackageInfo appInfo = context.getPackageManager().getPackageInfo(
                    comp.getPackageName(), PackageManager.GET_SIGNATURES);
            String signature = appInfo.signatures[0].toCharsString();
            return expectedSignature.equals(signature);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return false;
        }
    }

    public static boolean isDebuggable(Context context)
    {
        boolean debuggable = false;

        PackageManager pm = context.getPackageManager();
        try
        {
            ApplicationInfo appinfo = pm.getApplicationInfo(
                    context.getPackageName(), 0);
            // Tests the FLAG_DEBUGGABLE bit of the installed application's flags.
            debuggable = (0 != (appinfo.flags &= ApplicationInfo.FLAG_DEBUGGABLE));
        }
        catch (PackageManager.NameNotFoundException e)
        {
            /* debuggable variable will remain false */
        }

        return debuggable;
    }

    public static boolean isAndroidOperator(Context context)
    {
        // Compares the network operator name reported by TelephonyManager with the literal
        // "Android".
        return "Android".equals(
                ((TelephonyManager) context
                        .getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName());
    }

    public static boolean isSupportedLanguage()
    {
        Locale locale = Locale.getDefault();
        String currentLanguage = locale.toString();
        // Accepts English by language, other languages by the prefix of Locale.toString(). "in"
        // and "id" are both listed because Java may report Indonesian under the older code "in".
        if ("en".equalsIgnoreCase(locale.getLanguage())
                || currentLanguage.startsWith("zh") || currentLanguage.startsWith(
                "fr") || currentLanguage.startsWith("de") || currentLanguage
                .startsWith("hu") || currentLanguage.startsWith("it")
                || currentLanguage.startsWith("pl") || currentLanguage.startsWith("pt") || currentLanguage
                .startsWith("ru") || currentLanguage.startsWith("es") || currentLanguage
                .startsWith("da") || currentLanguage.contains("unknown") || currentLanguage
                .startsWith("id") || currentLanguage.startsWith("in") || currentLanguage
                .startsWith("ja") || currentLanguage.startsWith("tr") || currentLanguage
                .startsWith("nl") || currentLanguage.startsWith("sk") || currentLanguage
                .startsWith("ko") || currentLanguage.startsWith("ar") || currentLanguage
                .startsWith("cs"))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public static boolean isUnsupportedLanguage()
    {
        Locale locale = Locale.getDefault();
        String currentLanguage = locale.toString();
        // For an English locale the prefix tests can't match, since toString starts with "en", so
        // the result is true for any non-English language or a locale text containing "unknown".
        // "en_US" gives false and "de_DE" gives true.
        if (!"en".equalsIgnoreCase(locale.getLanguage())
                || "zh_TW".equals(currentLanguage) || currentLanguage
                .startsWith("fr") || currentLanguage.startsWith("de") || currentLanguage
                .startsWith("pl") || currentLanguage.startsWith("pt") || currentLanguage
                .startsWith("ru") || currentLanguage.startsWith("es") || currentLanguage
                .startsWith("tr") || currentLanguage.contains("unknown"))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public static boolean isPolishLocale()
    {
        // Exact match on "pl_PL"; other Polish variants give false.
        return "pl_PL".equals(Locale.getDefault().toString());
    }

    public static boolean isArabicLocale()
    {
        return Locale.getDefault().toString().startsWith("ar_");
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static String getDefaultSmsPackage(Context context)
    {
        return Telephony.Sms.getDefaultSmsPackage(context);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static void changeDefaultSmsApp(String packageName,
                                           Context context)
    {
        writeLog("changeDefaultSmsApp: " + packageName);
        try
        {
            // Asks the system to make packageName the default SMS app. From a context that is not
            // an Activity, startActivity throws without FLAG_ACTIVITY_NEW_TASK, and that is caught
            // and logged here.
            Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
            intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, packageName);
            context.startActivity(intent);
        }
        catch (Exception ex)
        {
            logException(ex);
            Log.e(BackupFileUtils.TAG, ex.getMessage(), ex);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    public static void addIncludeStoppedPacksFlag(Intent intent)
    {
        // FLAG_INCLUDE_STOPPED_PACKAGES lets the intent also reach apps that have been
        // force-stopped or never launched.
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
    }

    /**
     * get info about the OS and device
     *
     * @return device info text
     */
    public static String getDeviceInfo()
    {
        String infoString = "Device-infos:";
        // OS version
        infoString += "\n OS Version: " + System.getProperty(
                "os.version") + "(" + Build.VERSION.INCREMENTAL + ")";
        infoString += "\n OS API Level: " + Build.VERSION.SDK;// API Level
        // Device
        infoString += "\n Device: " + Build.DEVICE;
        // Phone Model
        infoString += "\n Model (and Product): " + Build.MODEL
                + " (" + Build.PRODUCT + ")";

        return infoString;
    }

    public static Notification buildOngoingNotification(Context context, int icon, String title,
                                                        String text)
    {
        Notification.Builder builder = new Notification.Builder(context);

        builder.setAutoCancel(false);
        builder.setContentTitle(title);
        builder.setContentText(text);
        builder.setSmallIcon(icon);
        builder.setContentIntent(
                PendingIntent.getActivity(context.getApplicationContext(), 0, new Intent(), 0));
        // An ongoing notification that the user can't swipe away; the caller posts it.
        builder.setOngoing(true);

        return builder.getNotification();
    }

    public static byte[] xorBytes(byte[] input, byte[] key)
    {
        byte[] output = new byte[input.length];

        for (int i = 0; i < input.length; ++i)
        {
            // The key repeats over the input; an empty key with a non-empty input throws
            // ArithmeticException from i % 0.
            output[i] = (byte) (input[i] ^ key[i % key.length]);
        }

        return output;
    }

    public static String encodeXorBase64(byte[] unencodedBytes)
    {
        // The key from makeXorKey only flips the lowest bit of every odd-index byte, and XOR with
        // it undoes itself.
        byte[] keyBytes = makeXorKey(unencodedBytes);
        byte[] encodedBytes = new byte[unencodedBytes.length];

        for (int i = 0; i < unencodedBytes.length; ++i)
        {
            encodedBytes[i] = (byte) (unencodedBytes[i] ^ keyBytes[i % keyBytes.length]);
        }

        return Base64.encodeToString(encodedBytes, Base64.NO_WRAP);
    }

    public static String encodeString(String unencodedString)
    {
        // Uses the platform default charset, as decodeString does, so both must run with the same
        // charset.
        byte[] unencryptedBytes = unencodedString.getBytes();
        byte[] keyBytes = makeXorKey(unencryptedBytes);
        byte[] encodedBytes = new byte[unencryptedBytes.length];

        for (int i = 0; i < unencryptedBytes.length; ++i)
        {
            encodedBytes[i] = (byte) (unencryptedBytes[i] ^ keyBytes[i % keyBytes.length]);
        }

        return Base64.encodeToString(encodedBytes, Base64.NO_WRAP);
    }

    public static String decodeString(String encodedString)
    {
        // Base64 is decoded first, then the same XOR is applied again, so
        // decodeString(encodeString(s)) equals s.
        byte[] encodedBytes = Base64.decode(encodedString, Base64.NO_WRAP);
        byte[] keyBytes = makeXorKey(encodedBytes);

        byte[] unencodedBytes = xorBytes(encodedBytes, keyBytes);

        return new String(unencodedBytes);
    }

    public static String decodeBytes(byte[] encodedBytes)
    {
        // Takes the Base64 text as bytes, decodes it and undoes the XOR.
        encodedBytes = Base64.decode(new String(encodedBytes), Base64.NO_WRAP);
        byte[] keyBytes = BackupFileUtils.makeXorKey(encodedBytes);
        byte[] unencodedBytes = BackupFileUtils.xorBytes(encodedBytes, keyBytes);
        return new String(unencodedBytes);
    }

    public static byte[] makeXorKey(byte[] bytes)
    {
        byte[] output = new byte[bytes.length];

        for (int i = 0; i < bytes.length; i++)
        {
            // The key is 0,1,0,1,...; for the bytes of "ab" (0x61, 0x62) the XOR gives 0x61, 0x63.
            output[i] = (byte) (i % 2);
        }

        return output;
    }

    public static String generateCode(boolean isPlus)
    {
        Random random = new Random();
        StringBuilder stringBuilder = new StringBuilder();

        // Two leading random digits, each below the hex value of decoded key character 6.
        stringBuilder.append(random.nextInt(
                Integer.parseInt(Character.toString(decodeBytes(encodedKey).charAt(6)), 16)));
        stringBuilder.append(random.nextInt(
                Integer.parseInt(Character.toString(decodeBytes(encodedKey).charAt(6)), 16)));
        // The marker position is random below the hex value of key character 9, plus the hex value
        // of key character 3; it is appended as text too.
        int markerPosition = random.nextInt(
                Integer.parseInt(Character.toString(decodeBytes(encodedKey).charAt(9)), 16)) + Integer
                .parseInt(Character.toString(decodeBytes(encodedKey).charAt(3)), 16);
        stringBuilder.append(markerPosition);
        // Positions 4 to 10 are filled with random digits, except that the step where i equals
        // markerPosition + 1 writes key character 5 for plus codes and key character 11 for the
        // others.
        for (int i = 4; i < 11; i++)
        {
            if (i == markerPosition + 1)
            {
                if (isPlus)
                {
                    stringBuilder.append(decodeBytes(encodedKey).charAt(5));
                }
                else
                {
                    stringBuilder.append(decodeBytes(encodedKey).charAt(11));
                }
            }
            else
            {
                stringBuilder.append(random.nextInt(Integer
                        .parseInt(Character.toString(decodeBytes(encodedKey).charAt(6)), 16)));
            }
        }

        return BackupFileUtils.encodeString(stringBuilder.toString());
    }

    public static boolean checkCode(String base64String)
    {
        if (StringUtils.isEmpty(base64String))
        {
            return false;
        }

        String codeString = BackupFileUtils.decodeString(base64String);
        // Reads the digit at index hex(k[3]) - hex(k[5]) of the decoded code, uses it as a second
        // index into the code, and compares the character there with k[hex(k[hex(k[5])])], where k
        // is the decoded key. A non-digit at the first index throws NumberFormatException.
        return codeString.charAt(Integer.parseInt(Character.toString(codeString.charAt(Integer
                .parseInt(Character.toString(decodeBytes(encodedKey).charAt(3)), 16) - Integer
                .parseInt(Character.toString(decodeBytes(encodedKey).charAt(5)), 16)))))
                == decodeBytes(encodedKey).charAt(Integer.parseInt(Character.toString(
                decodeBytes(encodedKey).charAt(
                        Integer.parseInt(Character.toString(decodeBytes(encodedKey).charAt(5)), 16))), 16));
    }

    // bytes to hex
    private static String toHexString(byte[] bytes)
    {
        StringBuffer hexString = new StringBuffer();
        for (int i = 0; i < bytes.length; i++)
        {
            // Single-digit values get a leading zero, so 0x0A becomes "0a".
            String hex = Integer.toHexString(0xFF & bytes[i]);
            if (hex.length() == 1)
            {
                hexString.append('0');
            }
            hexString.append(hex);
        }

        return hexString.toString();
    }

    public static String sha256Hex(String value) throws NoSuchAlgorithmException
    {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // value.getBytes() uses the default charset; the digest is returned as 64 lowercase hex
        // characters.
        digest.update(value.getBytes());
        return bytesToHex(digest.digest());
    }

    public static String bytesToHex(byte[] hash)
    {
        StringBuffer hexString = new StringBuffer();
        for (int i = 0; i < hash.length; i++)
        {
            // Adding 0x100 forces three hex digits, and substring(1) keeps the last two: 0x0A
            // gives "10a" and then "0a", 0xFF gives "1ff" and then "ff".
            String hex = Integer.toString((0xff & hash[i]) + 0x100, 16).substring(1);
            hexString.append(hex);
        }
        return hexString.toString();
    }

    /**
     * generates a base64 encoded key code
     */
    public static String generateKey()
    {
        Random random = new Random();

        // Starts from random digits, hex(k[10]) * 4 of them, where k is the decoded key.
        StringBuilder builder = new StringBuilder(
                RandomStringUtils.randomNumeric(Integer.parseInt(
                        Character.toString(decodeBytes(encodedKey).charAt(10)), 16) * 4));

        // number lies from hex(k[7]) * 2 + 1 up to that plus hex(k[6]) * 2 - 1; it must have two
        // digits and be a valid index into the builder.
        int number = random.nextInt(Integer.parseInt(
                Character.toString(decodeBytes(encodedKey).charAt(6)), 16) * 2)
                + (Integer
                .parseInt(Character.toString(decodeBytes(encodedKey).charAt(7)), 16) * 2 + 1);
        String numberString = Integer.toString(number);

        bytesToHex(encodedKey);

        // The two digits of number are placed at positions hex(k[9]) and hex(k[8]), and at
        // position number goes the first digit of hex(k[2]).
        builder.setCharAt(
                Integer.parseInt(Character.toString(decodeBytes(encodedKey).charAt(9)), 16),
                numberString.charAt(0));
        builder.setCharAt(
                Integer.parseInt(Character.toString(decodeBytes(encodedKey).charAt(8)), 16),
                numberString.charAt(1));
        builder.setCharAt(number, Integer
                .toString(Integer.parseInt(Character.toString(decodeBytes(encodedKey).charAt(2)), 16))
                .charAt(0));

        return BackupFileUtils.encodeString(builder.toString());
    }

    public static boolean verifyKey(String key)
    {
        if (StringUtils.isEmpty(key)) return false;

        // The seed is only tested for being non-empty and is not used further.
        String seed = RandomStringUtils.randomNumeric(
                Integer.parseInt(Character.toString(decodeBytes(encodedKey).charAt(10)), 16) * 3);
        if (StringUtils.isEmpty(seed)) return false;

        bytesToHex(encodedKey);
        key = decodeString(key);

        // Here the key characters are parsed in base 10, not as hex. The two digits at those
        // positions form the index, and the key is valid when the character there equals the first
        // digit of hex(k[2]).
        int numberIndex = Integer.parseInt(
                Character.toString(decodeBytes(encodedKey).charAt(9)));
        int numberIndex2 = Integer.parseInt(
                Character.toString(decodeBytes(encodedKey).charAt(8)));
        String beginningString = "" + key.charAt(numberIndex) + key.charAt(numberIndex2);
        int number = NumberUtils.stringToInt(beginningString);

        return ("" + key.charAt(number)).equals(Integer
                .toString(Integer.parseInt(Character.toString(decodeBytes(encodedKey).charAt(2)), 16)));
    }

    public static String base64Encode(String string)
    {
        // Plain Base64 of the default-charset bytes, without line wrapping.
        return Base64.encodeToString(string.getBytes(), Base64.NO_WRAP);
    }

    public static String base64Decode(String string)
    {
        return new String(Base64.decode(string, Base64.NO_WRAP));
    }

    public static String getAppsDataFilePath(Context context, boolean isFileBackup)
    {

        // Same prefix rule as the other category files, for appsdata.bkp.
        StringBuilder sb = new StringBuilder();
        sb.append(getBackupRoot(context));
        if (!sb.toString().endsWith(File.separator))
        {
            sb.append(File.separator);
        }
        if (!isFileBackup)
        {
            sb.append("unzipped_");
        }
        sb.append("appsdata.bkp");
        return sb.toString();
    }

    public static List<String> listAppFiles(Context context)
    {
        List<String> files = new ArrayList<String>();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && SafFileUtils.isExternalStorageTreeUri(getStorageDirectory(context)))
        {
            // For a tree URI the names come from SafFileUtils; otherwise the applications folder
            // is listed.
            files = SafFileUtils.listAppsFileNames(context);
        }
        else
        {
            String appsFilesDirStr = BackupFileUtils.getApplicationsDirectory(context);

            writeLog("apps directory: " + appsFilesDirStr);

            File dir = new File(appsFilesDirStr.toString());

            File[] fileList = dir.listFiles();
            if (fileList == null)
            {
                return files;
            }

            writeLog("files/dirs: " + fileList.length);

            for (int i = 0; i < fileList.length; i++)
            {
                File file = fileList[i];
                writeLog(file.getName());

                // Only plain files are listed, without sorting; the data subfolder is left out.
                if (!file.isDirectory())
                {
                    files.add(file.getName());
                }
            }
        }

        return files;
    }

    public static List<String> listAppDataFiles(Context context)
    {
        List<String> files = new ArrayList<String>();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && SafFileUtils.isExternalStorageTreeUri(getStorageDirectory(context)))
        {

            files = SafFileUtils.listAppsDataFileNames(context);
        }
        else
        {
            // getApplicationsDataDirectory creates the folder, so a fresh install lists nothing
            // rather than failing.
            String appsFilesDirStr = BackupFileUtils.getApplicationsDataDirectory(context);

            writeLog("apps data directory: " + appsFilesDirStr);

            File dir = new File(appsFilesDirStr.toString());

            File[] fileList = dir.listFiles();
            if (fileList == null)
            {
                return files;
            }

            writeLog("files/dirs: " + fileList.length);

            for (int i = 0; i < fileList.length; i++)
            {
                File file = fileList[i];
                writeLog(file.getName());

                if (!file.isDirectory())
                {
                    files.add(file.getName());
                }
            }
        }

        return files;
    }

    public static void setSafetyLevel(int safetyLevel, Context context)
    {
        // Levels of zero or below leave the stored value unchanged; 1 stores 1 and anything higher
        // stores 2, under the key safety_Level.
        if (safetyLevel > 0)
        {
            SharedPreferences prefs = BackupFileUtils.getAppPreferences(context);
            if (safetyLevel == 1)
            {
                BackupFileUtils.setIntPref(prefs, "safety_Level", 1);
            }
            else
            {
                BackupFileUtils.setIntPref(prefs, "safety_Level", 2);
            }
        }
    }

    public static boolean copyFileContents(File source, File destination)
    {
        InputStream in = null;
        OutputStream out = null;

        try
        {
            in = new FileInputStream(source);
            out = new FileOutputStream(destination);

            int count;
            // Copies in 10 KiB chunks; false when either file can't be opened or a copy step
            // fails, true otherwise.
            byte[] buffer = new byte[10240];

            while ((count = in.read(buffer)) > 0)
            {
                out.write(buffer, 0, count);
            }
            out.flush();
        }
        catch (FileNotFoundException ex)
        {
            return false;
        }
        catch (IOException e)
        {
            return false;
        }
        finally
        {
            try
            {
                // Each stream is closed in its own try, so a failure closing one still closes the
                // other.
                if (in != null) in.close();
            }
            catch (IOException e)
            {
            }
            try
            {
                if (out != null) out.close();
            }
            catch (IOException e)
            {
            }
        }
        return true;
    }

    /**
     * checks if the contacts entry is selected in the backup labels list
     */
    public static boolean hasContactsLabel(ArrayList<LabelItem> labels)
    {
        Iterator<LabelItem> it = labels.iterator();
        while (it.hasNext())
        {
            LabelItem item = it.next();
            // Only a selected item with the key "contacts" counts.
            if (item.selected && "contacts".equals(item.key))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * checks if enough backups (two or more) are stored for a safe level
     */
    public static boolean isBackupsNoSafe(int backupsNo)
    {
        // True from two backups on.
        return backupsNo >= 2;
    }

    // ---------------------------------------------------------------------------------------
    // Backup engine members (AutoBackupHelper, BackupIntentService, jobs.BackupJob,
    // jobs.BackupSyncJob, RescheduleBackupReceiver, HeartBeatReceiver), written from their callers.
    // ---------------------------------------------------------------------------------------

    /**
     * Progress broadcast of a service-run backup (received by FileResultsNew): kind 0 start,
     * 1-15 categories, 70 archive, 71 summary, 72-76 uploads, 110 end.
     */
    public static Intent createStatusIntent(boolean running, byte kind, int current, int max, String message)
    {
        // Receivers must register the bare action string and read the kind with getByteExtra,
        // since it is stored as a byte.
        Intent intent = new Intent("ACTION_MANUAL_BACKUP_PROGRESS");
        intent.putExtra("ACTION_MANUAL_BACKUP_RUNNING", running);
        intent.putExtra("ACTION_MANUAL_BACKUP_KIND", kind);
        intent.putExtra("ACTION_MANUAL_BACKUP_CURRENT", current);
        intent.putExtra("ACTION_MANUAL_BACKUP_MAX", max);
        intent.putExtra("ACTION_MANUAL_BACKUP_ERROR_OR_SUMMARY", message);
        return intent;
    }

    /**
     * Zips the listed files (category files and "file://" attachments) into a new backup. A
     * missing category file or too little free space makes no archive; missing attachments are
     * left out and flagged.
     */
    public static BackupResult zipBackup(Context context, List<String> filesToZip)
    {
        List<String> files = new ArrayList<String>();
        boolean attachmentMissing = false;
        boolean criticalMissing = false;
        long size = 0;
        for (String path : filesToZip)
        {
            if (StringUtils.isEmpty(path))
            {
                continue;
            }
            File file = path.startsWith("file://")
                    ? new File(getAttachmentsDirectory(context) + path.substring("file://".length()))
                    : new File(path);
            // A missing attachment is dropped and flagged, while a missing category file is still
            // added and makes the backup fail below.
            if (!file.exists())
            {
                writeLog("zipBackup missing: " + path);
                if (path.startsWith("file://"))
                {
                    attachmentMissing = true;
                    continue;
                }
                criticalMissing = true;
            }
            // The size is the uncompressed total and serves as an upper bound for the archive.
            size += file.length();
            files.add(path);
        }
        if (criticalMissing)
        {
            // No archive is made; the third flag marks the missing category file.
            return new BackupResult("", false, true, attachmentMissing);
        }
        long freeSpace = getAvailableSpace(context);
        // The space check is skipped when the free space is unknown (-1); a shortage sets the
        // second flag.
        if (freeSpace >= 0 && freeSpace < size)
        {
            return new BackupResult("", true, false, attachmentMissing);
        }
        return new BackupResult(zipFilesZip4j(context, files), false, false, attachmentMissing);
    }

    /**
     * Folder of the backup archives, ending with a separator.
     */
    public static String getBackupFolderPrefix(Context context)
    {
        // getBackupFileName also writes a log line on every call; the prefix keeps the trailing
        // separator.
        String backupFileName = getBackupFileName(context);
        return backupFileName.substring(0, backupFileName.lastIndexOf(File.separator) + 1);
    }

    /**
     * Names (in the backup folder) of the split parts of a backup archive: "backup_X.z01" ...
     */
    public static List<String> getSplitFileNames(Context context, String backupFileName)
    {
        List<String> result = new ArrayList<String>();
        File backupFile = new File(backupFileName);
        File[] files = new File(getBackupFolderPrefix(context)).listFiles();
        if (files != null)
        {
            for (File file : files)
            {
                // Matches "<name>.z..."; a file named <name>.zip also starts with that prefix and
                // is listed.
                if (file.isFile() && file.getName().startsWith(backupFile.getName() + ".z"))
                {
                    result.add(file.getName());
                }
            }
        }
        // A lexical sort puts .z01 before .z02.
        Collections.sort(result);
        return result;
    }

    /**
     * Days between automatic backups (pref backups_interval, 7 when unset).
     */
    public static int getBackupIntervalDays(SharedPreferences preferences)
    {
        String interval = preferences.getString("backups_interval", "7");
        // StringUtils.isNumeric returns true for "" in this library, so the isNotEmpty test is
        // needed to fall back to 7.
        return StringUtils.isNumeric(interval) && StringUtils.isNotEmpty(interval) ? Integer.parseInt(interval) : 7;
    }

    public static int getBackupFrequency(SharedPreferences preferences)
    {
        return getBackupIntervalDays(preferences);
    }

    /**
     * Time of day of automatic backups in minutes after midnight (pref perform_time_string "H:mm"),
     * -1 when unset.
     */
    public static int getBackupTime(SharedPreferences preferences)
    {
        // Example: "14:30" gives 14 * 60 + 30 = 870; unset or unparsable gives -1.
        long time = parseBackupTime(preferences.getString("perform_time_string", null));
        if (time < 0)
        {
            return -1;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        return calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
    }

    /**
     * A backup is due once the planned time (backups_future_time_run) has come. Without a plan: a
     * day interval after the last run (less an hour), or, with no run either, today's backup
     * time. With none of them set nothing is due.
     */
    public static boolean isBackupDue(long lastTimeRun, long futureTimeRun, int backupFrequency, int backupTime, String performTimeString)
    {
        long now = System.currentTimeMillis();
        long dueTime;
        if (futureTimeRun > 0)
        {
            // A stored plan takes precedence over the last run.
            dueTime = futureTimeRun;
        }
        else if (lastTimeRun > 0)
        {
            // Example: a last run at T with a frequency of 7 gives T + 604,800,000 - 3,600,000 = T
            // + 167 hours, so a run that started a little late still counts as due on time.
            dueTime = lastTimeRun + backupFrequency * 86400000L - 3600000L;
        }
        else
        {
            // Without any run the performTimeString is tried first, and backupTime in minutes is
            // used only when that fails.
            dueTime = parseBackupTime(performTimeString);
            if (dueTime < 0 && backupTime >= 0)
            {
                Calendar calendar = Calendar.getInstance();
                // Example: 870 gives today at 14:30; seconds and milliseconds keep their current
                // values.
                calendar.set(Calendar.HOUR_OF_DAY, backupTime / 60);
                calendar.set(Calendar.MINUTE, backupTime % 60);
                dueTime = calendar.getTimeInMillis();
            }
        }
        writeLog("isBackupDue last: " + lastTimeRun + " future: " + futureTimeRun + " due: " + dueTime + " now: " + now);
        // A negative due time, meaning that nothing is configured, is never due.
        return dueTime >= 0 && now >= dueTime;
    }

    public static void clearLastTimeRun(SharedPreferences preferences)
    {
        // -1 fails the lastTimeRun > 0 test in isBackupDue, so the next check falls back to the
        // backup time.
        setLongPref(preferences, "backups_last_time_run", -1L);
    }

    /**
     * Stores the next planned automatic backup.
     */
    public static void scheduleNextBackup(SharedPreferences preferences, long futureTimeRun, String reason)
    {
        // The stored value is what isBackupDue uses first.
        setLongPref(preferences, "backups_future_time_run", futureTimeRun);
        writeLog("next backup " + new Date(futureTimeRun).toString() + " (" + reason + ")");
    }

    /**
     * Clears the running mark of an automatic backup.
     */
    public static void resetBackupState(SharedPreferences preferences)
    {
        // Clears both the flag and the start time; isAutoBackupInProgress needs both to report a
        // run.
        setBooleanPref(preferences, "AUTO_BACKUP_RUNNING", false);
        setLongPref(preferences, "AUTO_BACKUP_STARTED_AT", -1L);
    }

    /**
     * True while an automatic backup marked running started less than 3 hours ago; an older mark
     * is a stale one left by a stopped run.
     */
    public static boolean isAutoBackupInProgress(boolean autoBackupRunning, long startedAt)
    {
        // Example: a mark set two hours ago gives true, four hours ago false; a start time of zero
        // or below always gives false.
        return autoBackupRunning && startedAt > 0 && System.currentTimeMillis() - startedAt < 3 * 3600000L;
    }

    public static android.os.PowerManager.WakeLock createWakeLock(android.os.PowerManager powerManager, String tag)
    {
        // Acquired without a timeout, so every caller must pair it with releaseWakeLock.
        android.os.PowerManager.WakeLock wakeLock = powerManager.newWakeLock(android.os.PowerManager.PARTIAL_WAKE_LOCK, tag);
        wakeLock.acquire();
        return wakeLock;
    }

    public static void releaseWakeLock(android.os.PowerManager.WakeLock wakeLock)
    {
        // Null or no longer held locks are skipped, so a double release does not throw.
        if (wakeLock != null && wakeLock.isHeld())
        {
            wakeLock.release();
        }
    }

    /**
     * Calendar accounts chosen for backup (pref selected_calendars, comma separated); null when
     * none is chosen.
     */
    public static String[] getSelectedCalendars(Context context)
    {
        String selected = getStringPref(getAppPreferences(context), "selected_calendars");
        // Blank gives null; the split does not trim, so "1, 2" yields "1" and " 2".
        return StringUtils.isBlank(selected) ? null : selected.split(",");
    }

    /**
     * Every calendar of the calendars cursor.
     */
    public static List<com.ellevel.model.OrgCalendar> getCalendars(com.ellevel.dao.CalendarDAO calendarDAO)
    {
        List<com.ellevel.model.OrgCalendar> calendars = new ArrayList<com.ellevel.model.OrgCalendar>();
        int amount = calendarDAO.getCalendarsAmount();
        if (amount > 0)
        {
            // The columns are checked before the cursor is opened, and the cursor is walked
            // exactly as many times as the count said.
            calendarDAO.checkCalendarColumns();
            calendarDAO.openCalendarsCursosr();
            for (int i = 0; i < amount; i++)
            {
                com.ellevel.model.OrgCalendar calendar = calendarDAO.getCurrentFromCalendarsCursor();
                calendarDAO.moveToNextCalendarsCursorPosition();
                if (calendar != null)
                {
                    calendars.add(calendar);
                }
            }
            // The cursor is opened and closed only when there are calendars.
            calendarDAO.closeCalendarsCursor();
        }
        return calendars;
    }

    /**
     * "1" when the calendar's access level is below contributor (events can't be written).
     */
    public static String isCalendarReadOnly(com.ellevel.model.OrgCalendar calendar)
    {
        String accessLevel = calendar.getAccessLevel();
        // CAL_ACCESS_CONTRIBUTOR is 500, so "300" gives "1" and "700" gives "0"; a non-numeric or
        // empty level gives "0".
        if (StringUtils.isNumeric(accessLevel) && StringUtils.isNotEmpty(accessLevel)
                && Integer.parseInt(accessLevel) < android.provider.CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR)
        {
            return "1";
        }
        return "0";
    }

    /**
     * Zips the app's shared-storage data folder (Android/data/package) into dir + package, the
     * archive name of the root copy, when there is such a folder and no archive yet.
     */
    public static boolean copyAppData(App app, String dir)
    {
        File dataDir = new File(Environment.getExternalStorageDirectory(), "Android/data/" + app.getPkg());
        String filePath = dir + app.getPkg();
        // An archive already present counts as success and is not rebuilt.
        if (fileExists(filePath))
        {
            return true;
        }
        if (!dataDir.isDirectory())
        {
            return false;
        }
        try
        {
            ZipParameters parameters = new ZipParameters();
            parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
            parameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_FAST);
            // The archive file is named after the package without an extension; the folder
            // contents go in without the root folder and without splitting.
            new ZipFile(filePath).createZipFileFromFolder(dataDir, parameters, false, -1);
        }
        catch (ZipException e)
        {
            logMessageAndThrowable("copyAppData", e);
            return false;
        }
        // A zero-byte or missing archive counts as failure.
        return isNonEmptyFile(filePath);
    }

    public static boolean hasContactsPermission(Context context)
    {
        // The check is for GET_ACCOUNTS, which AccountManager.getAccounts needs on older releases.
        return android.support.v4.content.ContextCompat.checkSelfPermission(context,
                android.Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Marks whether backups still have to be uploaded, and schedules the sync job for it (or
     * cancels it when nothing is left).
     */
    public static void setSyncNeeded(SharedPreferences preferences, Boolean needed, Context context)
    {
        setBackupSyncNeeded(preferences, needed);
        // Below Lollipop only the preference changes and no job is touched.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            if (needed)
            {
                com.ellevel.jobs.BackupSyncJob.scheduleSyncJob(context);
            }
            else
            {
                com.ellevel.jobs.BackupSyncJob.cancelJob(context);
            }
        }
    }

    public static boolean isYandexEnabled(SharedPreferences preferences)
    {
        // The Yandex flag defaults to false.
        return getBooleanPref(preferences, "yandex_auto_upload", false);
    }

    public static boolean isYandexConfigured(Context context)
    {
        // Configured means that a non-empty token is stored in the app preferences.
        return StringUtils.isNotEmpty(getStringPref(getAppPreferences(context), "yandex_token"));
    }

    // ---------------------------------------------------------------------------------------
    // Clone and Yandex members (CloneService, FileResultsNew, YandexActivity), written from their
    // callers.
    // ---------------------------------------------------------------------------------------

    /**
     * Event of a clone (received by CloneService and CloneActivity): kind 0 connected, 10 file
     * arriving, 11 file arrived (message = its name), 12 error, 50 restore starts.
     */
    public static Intent buildCloneEvent(boolean running, byte kind, int current, int max, String message)
    {
        // Same layout as createStatusIntent under ACTION_CLONE names; the kind is a byte extra.
        Intent intent = new Intent("ACTION_CLONE_PROGRESS");
        intent.putExtra("ACTION_CLONE_RUNNING", running);
        intent.putExtra("ACTION_CLONE_KIND", kind);
        intent.putExtra("ACTION_CLONE_CURRENT", current);
        intent.putExtra("ACTION_CLONE_MAX", max);
        intent.putExtra("ACTION_CLONE_ERROR_OR_SUMMARY", message);
        return intent;
    }

    /**
     * Registers the receiver for the app's own broadcasts of one action.
     */
    public static void registerReceiver(Context context, android.content.BroadcastReceiver receiver, String action)
    {
        android.content.IntentFilter filter = new android.content.IntentFilter(action);
        // API 33 needs the exported flag, and RECEIVER_NOT_EXPORTED keeps broadcasts from other
        // apps out.
        if (Build.VERSION.SDK_INT >= 33)
        {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        else
        {
            context.registerReceiver(receiver, filter);
        }
    }

    /**
     * Unregisters the receiver; one that is not registered (any more) is skipped, and logged when
     * logMissing is set.
     */
    public static void releaseReceiver(Context context, android.content.BroadcastReceiver receiver, boolean logMissing)
    {
        try
        {
            // unregisterReceiver throws IllegalArgumentException for a receiver that isn't
            // registered, and that is caught here.
            context.unregisterReceiver(receiver);
        }
        catch (IllegalArgumentException e)
        {
            if (logMissing)
            {
                writeLog("receiver not registered: " + e.getMessage());
            }
        }
    }

    /**
     * A received clone archive, in the folder it was received into (or, for an archive that came
     * inside it, the attachments folder it was unpacked into).
     */
    public static net.lingala.zip4j.core.ZipFile openZipArchive(Context context, String fileName)
    {
        // The received folder is tried first and the attachments folder second; the file is
        // assumed to be there.
        File file = new File(SdCardUtils.getSdCardPath() + fileName);
        if (!file.exists())
        {
            file = new File(getAttachmentsDirectory(context) + fileName);
        }
        try
        {
            return new net.lingala.zip4j.core.ZipFile(file);
        }
        catch (net.lingala.zip4j.exception.ZipException e)
        {
            logException(e);
            // null when zip4j can't open the archive.
            return null;
        }
    }

    /**
     * Names of the backup archives packed inside a received clone archive.
     */
    public static List<String> getBackupFileNames(Context context, String cloneFileName)
    {
        List<String> names = new ArrayList<String>();
        net.lingala.zip4j.core.ZipFile archive = openZipArchive(context, cloneFileName);
        try
        {
            List headers = archive == null ? null : archive.getFileHeaders();
            if (headers != null)
            {
                for (Object header : headers)
                {
                    String name = ((net.lingala.zip4j.model.FileHeader) header).getFileName();
                    // Only top-level names that start with backup_ and end with .zip count as
                    // packed backups.
                    if (name.startsWith("backup_") && name.endsWith(".zip"))
                    {
                        names.add(name);
                    }
                }
            }
        }
        catch (net.lingala.zip4j.exception.ZipException e)
        {
            logException(e);
        }
        return names;
    }

    public static boolean isAutoUploadEnabled(SharedPreferences preferences)
    {
        // Auto-upload here means Yandex auto-upload, and the setter writes the same flag.
        return isYandexEnabled(preferences);
    }

    public static void setAutoUploadEnabled(SharedPreferences preferences, boolean enabled)
    {
        setBooleanPref(preferences, "yandex_auto_upload", enabled);
    }

    /**
     * Asks for a first backup once the account is linked, and marks the backups as still to be
     * uploaded.
     */
    public static void setFirstBackupPending(SharedPreferences preferences, boolean pending, Context context)
    {
        setBooleanPref(preferences, "perform_first_backup_with_auto_upload", pending);
        // The same value also goes to setSyncNeeded, which schedules or cancels the sync job.
        setSyncNeeded(preferences, pending, context);
    }

    /**
     * Starts the backup service with a backup intent saved as a URI string (Intent.toUri).
     */
    public static void startSerializedBackup(Context context, String serializedIntent)
    {
        try
        {
            // The intent is rebuilt from its URI text and then forced onto the backup service
            // class, whatever component the text named.
            Intent intent = Intent.parseUri(serializedIntent, 0);
            intent.setComponent(new ComponentName(context, com.ellevel.service.AutoBackupHelper.getBackupService()));
            // On Oreo and later the start goes through AutoBackupHelper's foreground start, and
            // before that through plain startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                com.ellevel.service.AutoBackupHelper.bindAndStartForegroundBackupServiceOreo(context, intent);
            }
            else
            {
                context.startService(intent);
            }
        }
        catch (java.net.URISyntaxException e)
        {
            logException(e);
        }
    }
}
