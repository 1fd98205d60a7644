package com.ellevel.utils;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.ellevel.R;
import com.ellevel.gui.BYMApplication;
import com.ellevel.receiver.BackupReceiver;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.io.ZipInputStream;
import net.lingala.zip4j.model.FileHeader;
import org.apache.commons.lang.time.DateUtils;

public class Utils {

    public static String unzipFileWithSubDirsZip4j(String zipFileName, final Activity context) {
        ZipInputStream zip4jInputStream = null;
        String result = null;
        String dstDir = getAttachmentsDirectory(context);
        try {
            ZipFile z = new ZipFile(zipFileName);
            List<FileHeader> fileHeaderList = z.getFileHeaders();
            if(fileHeaderList!=null) {
                for (int i = 0; i < fileHeaderList.size(); i++) {
                    FileHeader fileHeader = (FileHeader) fileHeaderList.get(i);
                    // Canonical paths collapse "..", "." and symlinks, so an entry such as "../x"
                    // that resolves outside dstDir is skipped and logged rather than written. If
                    // resolving a path throws IOException, the outer catch ends the whole
                    // extraction with the storage error.
                    if (!isInsideDirectory(dstDir, dstDir + fileHeader.getFileName())) {
                        log2File("unzipFileWithSubDirsZip4j skipped entry: " + fileHeader.getFileName());
                        continue;
                    }
                    zip4jInputStream = z.getInputStream(fileHeader);
                    byte buffer[] = new byte[2048];
                    int size = 0;
                    // The entry name is appended straight onto dstDir, with no separator added
                    // here. The method returns the path of the last entry processed, or null if
                    // there were no entries or none passed the check.
                    result = dstDir + fileHeader.getFileName();
                    if (fileHeader.isDirectory()) {
                        createDirectoryWithFullPath(result);
                    } else {
                        File f = new File(result);
                        if (f != null) {
                            FileOutputStream fileOutputStream = new FileOutputStream(f);
                            BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream, 2048);
                            try {
                                while ((size = zip4jInputStream.read(buffer, 0, 2048)) != -1) {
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
            // The dialog is posted to the UI thread because this method may run on a worker
            // thread. Only IOException and ZipException show a dialog; other failures just set the
            // storage error flag and log.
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

    private static boolean isInsideDirectory(String baseDir, String path) throws IOException {
        String base = new File(baseDir).getCanonicalPath();
        String target = new File(path).getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        // The separator-terminated prefix keeps a sibling like "/data/att2/f" from matching base
        // "/data/att". A target equal to base itself counts as inside.
        return target.equals(base) || target.startsWith(prefix);
    }

    public static long getFreeSpace(Context context) {
        long result = -1;
        try {
            StatFs stat = new StatFs(getWorkingDirectoryFromPreferences(context));
            // The block count is widened to long before multiplying so large volumes don't
            // overflow int. For example, 1,000,000 blocks of 4096 bytes gives 4,096,000,000, which
            // is above Integer.MAX_VALUE. Returns -1 if stat fails.
            result = ((long)stat.getAvailableBlocks())*stat.getBlockSize();
        } catch(Exception e) {
            Log.e("zipFiles", e.getMessage(), e);
            log2File("ElleVel", e);
        }
        return result;
    }

    public static boolean isNoFreeSpaceException(IOException ioe) {
        // This matches on the message text of the exception. A null or empty message yields false.
        return org.apache.commons.lang.StringUtils.isNotEmpty(ioe.getMessage()) && ioe.getMessage().indexOf("No space left on device") > -1;
    }

    public static boolean sendMessage(Handler handler, String key, int value) {
        Message msg = handler.obtainMessage();
        Bundle b = new Bundle();
        b.putInt(key, value);
        msg.setData(b);
        return handler.sendMessage(msg);
    }

    public static boolean sendMessage(Handler handler, String key, String value) {
        Message msg = handler.obtainMessage();
        Bundle b = new Bundle();
        b.putString(key, value);
        msg.setData(b);
        return handler.sendMessage(msg);
    }

    public static void cancelAlarm(Context context, AlarmManager alarmManager) {
        Utils.log2File("cancel Alarm");
        Intent intent = new Intent(context, BackupReceiver.class);
        // The request code and intent must stay identical to those in scheduleAlarm, or cancel
        // will not match the scheduled PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 445321, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.cancel(pendingIntent);
    }

    public static void scheduleAlarm(Context context, SharedPreferences sharedPreferences, AlarmManager alarmManager, String argTime, String argInterval) {
        Utils.log2File("scheduleAlarm start");
        // Set the alarm here.
        Long now = System.currentTimeMillis();

        Intent intent = new Intent(context, BackupReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 445321, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Cancel before rescheduling so only one backup alarm exists.
        alarmManager.cancel(pendingIntent);

        // argTime, if given, overrides the stored "perform_time_string". If neither parses, the
        // first run falls back to 15 minutes from now (900,000 ms).
        Long time = parseTime(sharedPreferences.getString("perform_time_string", null));
        if(argTime!=null) {
            time = parseTime(argTime);
        }
        if (time < 0) {
            time = now+ (1000L*60*15);
        }

        // setRepeating below uses the same PendingIntent, so it replaces this one-shot alarm.
        alarmManager.set(AlarmManager.RTC_WAKEUP, time, pendingIntent);
        String intervalString = sharedPreferences.getString("backups_interval", "7");
        if(argInterval!=null) {
            intervalString = argInterval;
        }
        // The interval is in days, and a non-numeric value throws NumberFormatException to the
        // caller. For example, "7" gives 7 × 86,400,000 = 604,800,000 ms.
        Long interval = Long.parseLong(intervalString);
        // interval is given in days
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, time,
                (1000L * 60 * 60 * 24)*interval,
                pendingIntent);

        Log.i(context.getClass().getSimpleName(), "Backup scheduled interval: " + (86400000*interval) + " time: " +
                new Date(time).toString() + " at: " + new Date().toString());
        Utils.log2File("Backup scheduled interval: " + (86400000*interval) + " time: " +
                new Date(time).toString() + " at: " + new Date().toString());

    }

    /**
     * Takes "HH:mm" and anchors it to today's date in local time, e.g. "07:30" becomes today at
     * 07:30. The result is not moved to tomorrow if that time has already passed. Returns -1 for
     * null, empty or unparseable input.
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
     * Appends one timestamped line per call, opening and closing the file each time. Null or empty
     * messages are dropped. Lines end with "\n\r" in that order.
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
     * Closing pw also closes the underlying FileWriter. A null exception writes nothing.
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
     * Nothing is written, not even the message, when e is null.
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
     * This is an ongoing notification with fixed id 0, so each call replaces the previous one. It
     * is not dismissed on tap.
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
     * title and message are string resource ids. BadTokenException, thrown when the context's
     * window is gone, is logged and the dialog is silently skipped.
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
     * Pressing OK kills the whole app process, so use this only when continuing is impossible.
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
     * Returns true from the seventh counted run onward (run_counter > 6), but only while
     * "support_showed" is still false.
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

    public static String getDriveAccount(SharedPreferences sharedPreferences) {
        return sharedPreferences.getString("drive_account", null);
    }

    public static void setDriveAccount(SharedPreferences sharedPreferences, String accountName) {
        // commit() writes synchronously, and its success result is ignored.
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

    public static String getAppCatalog(SharedPreferences sharedPreferences) {
        // The key is read and written with exactly this spelling. Changing it in one place would
        // lose values already stored.
        return sharedPreferences.getString("app_driectory", null);
    }

    public static void setAppCatalog(SharedPreferences sharedPreferences, String catalog) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("app_driectory", catalog);
        editor.commit();
    }

    /**
     * Returns null when the preference is absent.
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

}
