/*
 * Runs the receiving side of a clone over FTP. startWorking registers a receiver for
 * ACTION_CLONE_PROGRESS, goes foreground on API 26 and later, and attaches the service to
 * FtpManager. An event of kind 11 names a file that is copied from the FTP directory to the SD
 * card and, for backup_ names, unpacked on a worker thread: first the outer archive, then each
 * inner backup archive. With no error flag set the restore activity starts; a failed outer pass or
 * a zip error broadcasts kind 12, and stopService tears everything down.
 */
package com.ellevel.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import com.ellevel.R;
import com.ellevel.gui.BYMApplication;
import com.ellevel.gui.FileResultsView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

import com.ellevel.utils.Utils;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.io.ZipInputStream;
import net.lingala.zip4j.model.FileHeader;

import org.apache.commons.io.IOUtils;

import unnamed.BackupFileUtils;
import unnamed.FtpManager;
import unnamed.SdCardUtils;

public class CloneService extends Service {

    private static final int BUFFER_SIZE = 2048;

    private final String TAG = "ElleVel-CloneService";

    /**
     * Set by startWorking and cleared by stopService; it keeps onStartCommand from registering the
     * receiver twice.
     */
    private boolean started;

    private final CloneServiceBinder cloneServiceBinder = new CloneServiceBinder();

    private BroadcastReceiver cloneEventsReceiver;
    /**
     * Set during extraction and read by runUnzip. They are reset only when an outer archive is
     * opened, so they accumulate over the inner passes.
     */
    boolean zipError;
    boolean passwordError;
    /**
     * Entry names written under the unzipped_ prefix during the current extraction.
     */
    private List<String> backupFiles = new LinkedList<String>();

    public CloneService() {
        // Created once per instance; startWorking registers it and stopService releases it.
        cloneEventsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean isRunning = intent.getBooleanExtra("ACTION_CLONE_RUNNING", false);
                byte kind = intent.getByteExtra("ACTION_CLONE_KIND", (byte)0);
                int current = intent.getIntExtra("ACTION_CLONE_CURRENT", -1);
                int max = intent.getIntExtra("ACTION_CLONE_MAX", -1);
                // For kind 11 this extra carries the file name, not an error.
                String errOrSummaryMessage = intent.getStringExtra("ACTION_CLONE_ERROR_OR_SUMMARY");


                switch (kind) {
                    case 11:
                        // File received over FTP, move it to the SD card path and unzip the backup
                        String remoteFilename = FtpManager.getInstance().getRemoteDirectory();
                        String localFilename = SdCardUtils.getSdCardPath();

                        // Both bases get a trailing slash before the name is appended. For
                        // example, directory /ftp and name backup_1.zip give /ftp/backup_1.zip.
                        if(!remoteFilename.endsWith("/"))
                            remoteFilename = remoteFilename + "/";
                        if(!localFilename.endsWith("/"))
                            localFilename = localFilename + "/";

                        localFilename = localFilename + errOrSummaryMessage;
                        remoteFilename = remoteFilename + errOrSummaryMessage;

                        // The remote copy is deleted only after a successful copy. Only names
                        // starting with backup_ finish the transfer and are unpacked; other files
                        // are just moved.
                        if (BackupFileUtils.copyFileContents(new File(remoteFilename), new File(localFilename))) {
                            BackupFileUtils.deleteFile(remoteFilename);
                            if(StringUtils.isNotBlank(errOrSummaryMessage) && errOrSummaryMessage.startsWith("backup_")) {
                                BYMApplication.getMyContext().setFtpFileTransferFinished(true);
                                FtpManager.getInstance().finishTransfer();

                                ZipFile zipArchive = BackupFileUtils.openZipArchive(CloneService.this, errOrSummaryMessage);

                                // The archive is opened with an empty password.
                                runUnzip(zipArchive, errOrSummaryMessage, "", context);
                            }
                        }
                        break;
                    default:
                }
            }
        };
    }

    /**
     * Extraction runs on its own thread so the receiver returns at once. The outer pass resets the
     * shared flags and the inner passes do not, so a failure in any archive blocks the restore.
     * The result of each inner pass is ignored; only the flags are read afterwards.
     */
    private void runUnzip(final ZipFile zipArchive, final String filename, final String password, final Context context) {
        Thread unzipThread = new Thread(new Runnable() {
            public void run() {
                boolean success = unzipBackupFileZip4j(zipArchive, password, true);

                if (!success) {
                    context.sendBroadcast(BackupFileUtils.buildCloneEvent(true, (byte) 12, -1, -1, ""));
                } else {
                    // This local list hides the field of the same name; its names come from
                    // BackupFileUtils, not from the entries recorded during extraction.
                    List<String> backupFiles = BackupFileUtils.getBackupFileNames(CloneService.this, filename);
                    for (String backupFilename : backupFiles ) {
                        ZipFile backupArchive = BackupFileUtils.openZipArchive(CloneService.this, backupFilename);
                        unzipBackupFileZip4j(backupArchive, password, false);
                    }
                    // With a storage or password error nothing is broadcast here, and the service
                    // just stops.
                    if(!BYMApplication.getMyContext().isStorageError() && !passwordError) {
                        if (!zipError) {
                            startRestore();
                        }
                        else {
                            context.sendBroadcast(BackupFileUtils.buildCloneEvent(true, (byte) 12, -1, -1, ""));
                        }
                    }
                }
                // Reached after every outcome, including after startRestore, which calls
                // stopService itself.
                stopService();
            }
        });
        unzipThread.start();
    }

    private void startForeground(int NOTIFY_ID) {
        BackupFileUtils.writeLog("CloneService Starting foreground...");
        startForeground(NOTIFY_ID, BackupFileUtils.buildOngoingNotification(this, R.drawable.icon, getString(R.string.cloneForegroundNotificationText),
                null));
        BackupFileUtils.writeLog("CloneService Starting foreground... done");
    }

    private void startRestore() {
        // Kind 50 is broadcast first, then the unzip thread waits 500 ms before the restore screen
        // starts.
        sendBroadcast(BackupFileUtils.buildCloneEvent(true, (byte) 50, -1, -1, ""));

        SystemClock.sleep(500);

        Intent restoreIntent = new Intent(this, FileResultsView.class);
        // The restore flags are the clone set with backup false and no server IP.
        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service.
        CloneHelper.setFlags(restoreIntent, false, "");
        restoreIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(restoreIntent);
        stopService();
    }

    private void stopService() {
        BackupFileUtils.releaseReceiver(this, cloneEventsReceiver, true);
        // Foreground is dropped only on API 26 and later, matching where startWorking entered it.
        // Clearing started lets a later start command register again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopForeground(true);
        }
        started = false;
        stopSelf();
    }

    /**
     * Extracts every entry of one archive. .bkp entries other than version.bkp go under the
     * unzipped_ prefix, version.bkp is read in memory for the version, and all other entries go to
     * the attachments directory. Returns true only when neither error flag is set, which for an
     * inner pass also reflects earlier passes.
     */
    private boolean unzipBackupFileZip4j(ZipFile zipArchive, String password, boolean openArchive) {
        ZipInputStream in = null;
        if(openArchive) {
            zipError = false;
            passwordError = false;
            BYMApplication.getMyContext().setStorageError(false);
            BYMApplication.getMyContext().clearVersion();
            backupFiles = new LinkedList<String>();
        }

        String baseDir = BackupFileUtils.getStorageDirectory(this);

        String storageDir = BackupFileUtils.getStorageDirectory(this);
        // On external storage the SD card root replaces the storage directory. For example, root
        // /sd gives the prefix /sd/unzipped_, so entry a.bkp becomes /sd/unzipped_a.bkp.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && SdCardUtils.isExternalStorage(storageDir)) {
            baseDir = SdCardUtils.getSdCardPath();
            if(!baseDir.endsWith(File.separator)) {
                baseDir = baseDir + File.separator;
            }
        }
        String tempDir = BackupFileUtils.getAttachmentsDirectory(this);

        String unzipPath = baseDir + "unzipped_";

        try {
            if(zipArchive.isEncrypted()) {
                zipArchive.setPassword(password);
            }
            List fileHeaders = zipArchive.getFileHeaders();

            if(fileHeaders != null) {
                FileOutputStream fos = null;
                for (int i = 0; i < fileHeaders.size(); i++) {
                    FileHeader fileHeader = (FileHeader) fileHeaders.get(i);
                    try {
                        // The previous entry's stream is closed before the next one is opened.
                        IOUtils.closeQuietly(in);
                        in = zipArchive.getInputStream(fileHeader);
                        byte[] buffer = new byte[BUFFER_SIZE];
                        File zipFile = null;

                        String outputPrefix = null;

                        if (fileHeader.getFileName().endsWith(".bkp")) {
                            // memorizza il nome del file del backup
                            if (!"version.bkp".equals(fileHeader.getFileName())) {
                                outputPrefix = unzipPath;
                                zipFile = new File(unzipPath + fileHeader.getFileName());
                            }
                            else {
                                Utils.readBackupVersion(in);
                            }
                        } else {
                            outputPrefix = tempDir;
                            zipFile = new File(tempDir + fileHeader.getFileName());
                        }
                        // An entry whose canonical path leaves its output directory is skipped and
                        // sets zipError; otherwise names written under unzipped_ are recorded.
                        // outputPrefix is the same reference as unzipPath only in the .bkp branch.
                        if (zipFile != null && !isInsideOutputDir(outputPrefix, zipFile)) {
                            IOUtils.closeQuietly(in);
                            zipError = true;
                            Log.e(TAG, "Invalid zip entry name: " + fileHeader.getFileName());
                            zipFile = null;
                        }
                        else if (zipFile != null && outputPrefix == unzipPath) {
                            backupFiles.add(fileHeader.getFileName());
                        }
                        if (zipFile != null) {
                            fos = new FileOutputStream(zipFile);
                            BufferedOutputStream buffOut = new BufferedOutputStream(fos, BUFFER_SIZE);

                            int len;
                            while ((len = in.read(buffer, 0, BUFFER_SIZE)) != -1) {
                                buffOut.write(buffer, 0, len);
                            }
                            buffOut.flush();

                            // close streams
                            buffOut.close();
                            fos.close();
                        }
                    } catch (ZipException e) {
                        // zip4j reports a missing or wrong password through these message
                        // prefixes, which sets passwordError instead of zipError.
                        if( e.getMessage().startsWith("empty or null password provided") || e.getMessage().startsWith("Wrong Password")) {
                            passwordError = true;
                        }
                        else {
                            zipError = true;
                            Log.e(TAG, e.getMessage(), e);
                            BackupFileUtils.logMessageAndThrowable(e.getMessage(), e);
                        }
                    } catch (IOException e) {
                        // Also reached when the canonical-path check throws.
                        zipError = true;
                        Log.e("ElleVel", e.getMessage(), e);
                        BackupFileUtils.writeLog(e.getMessage());
                    } finally {
                        IOUtils.closeQuietly(fos);
                    }
                }
            }

        } catch (ZipException e) {
            zipError = true;
        } catch (Exception e) {
            zipError = true;
            Log.e(TAG, e.getMessage(), e);
            BackupFileUtils.logMessageAndThrowable(e.getMessage(), e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Log.e("ElleVel", e.getMessage(), e);
                    BackupFileUtils.writeLog(e.getMessage());
                }
            }
        }
        return ( !passwordError && !zipError);
    }

    /**
     * Takes the prefix itself as the directory when it ends with a separator, otherwise its
     * parent, falling back to the root. Canonical paths resolve .. parts: with prefix /a/b/, entry
     * ../c becomes /a/c, which lacks the /a/b/ start and is rejected. With /sd/unzipped_ the base
     * is /sd/.
     */
    private static boolean isInsideOutputDir(String prefix, File file) throws IOException {
        File base = prefix.endsWith(File.separator) ? new File(prefix) : new File(prefix).getAbsoluteFile().getParentFile();
        if (base == null) {
            base = new File(File.separator);
        }
        String basePath = base.getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        return file.getCanonicalPath().startsWith(basePath);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * When CloneHelper has already called startWorking, the started flag makes this a no-op;
     * otherwise this start does the setup. The service is not restarted if killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(!started) {
            startWorking(intent);
        }
        return START_NOT_STICKY;
    }

    public void startWorking(Intent intent) {
        started = true;
        BackupFileUtils.registerReceiver(this, cloneEventsReceiver, "ACTION_CLONE_PROGRESS");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Foreground is entered only on API 26 and later, the level at which CloneHelper uses
            // startForegroundService.
            startForeground(665321);
        }

        FtpManager.getInstance().attachService(this);
        // Cleared here and set to true when a backup_ file arrives.
        BYMApplication.getMyContext().setFtpFileTransferFinished(false);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind stores the current instance in the binder so CloneHelper can call startWorking
        // on it.
        cloneServiceBinder.onBind(this);
        return cloneServiceBinder;
    }
}
