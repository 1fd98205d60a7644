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

import unnamed.BackupUtils;
import unnamed.FtpManager;
import unnamed.SdCardUtils;
import unnamed.ZipArchive;
import unnamed.ZipArchiveException;
import unnamed.ZipEntryHeader;
import unnamed.ZipEntryStream;

public class CloneService extends Service {

    private static final int BUFFER_SIZE = 2048;

    private final String TAG = "ElleVel-CloneService";

    private boolean started;

    private final CloneServiceBinder cloneServiceBinder = new CloneServiceBinder();

    private BroadcastReceiver cloneEventsReceiver;
    boolean zipError;
    boolean passwordError;
    private List<String> backupFiles = new LinkedList<String>();

    public CloneService() {
        cloneEventsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean isRunning = intent.getBooleanExtra("ACTION_CLONE_RUNNING", false);
                byte kind = intent.getByteExtra("ACTION_CLONE_KIND", (byte)0);
                int current = intent.getIntExtra("ACTION_CLONE_CURRENT", -1);
                int max = intent.getIntExtra("ACTION_CLONE_MAX", -1);
                String errOrSummaryMessage = intent.getStringExtra("ACTION_CLONE_ERROR_OR_SUMMARY");


                switch (kind) {
                    case 11:
                        // File received over FTP, move it to the SD card path and unzip the backup
                        String remoteFilename = FtpManager.getInstance().getRemoteDirectory();
                        String localFilename = SdCardUtils.getSdCardPath();

                        if(!remoteFilename.endsWith("/"))
                            remoteFilename = remoteFilename + "/";
                        if(!localFilename.endsWith("/"))
                            localFilename = localFilename + "/";

                        localFilename = localFilename + errOrSummaryMessage;
                        remoteFilename = remoteFilename + errOrSummaryMessage;

                        if (BackupUtils.copyFile(remoteFilename, localFilename)) {
                            BackupUtils.deleteFile(remoteFilename);
                            if(StringUtils.isNotBlank(errOrSummaryMessage) && errOrSummaryMessage.startsWith("backup_")) {
                                BYMApplication.getMyContext().setFtpFileTransferFinished(true);
                                FtpManager.getInstance().finishTransfer();

                                ZipArchive zipArchive = BackupUtils.openZipArchive(CloneService.this, errOrSummaryMessage);

                                runUnzip(zipArchive, errOrSummaryMessage, "", context);
                            }
                        }
                        break;
                    default:
                }
            }
        };
    }

    private void runUnzip(final ZipArchive zipArchive, final String filename, final String password, final Context context) {
        Thread unzipThread = new Thread(new Runnable() {
            public void run() {
                boolean success = unzipBackupFileZip4j(zipArchive, password, true);

                if (!success) {
                    context.sendBroadcast(BackupUtils.buildCloneEvent(true, (byte) 12, -1, -1, ""));
                } else {
                    List<String> backupFiles = BackupUtils.getBackupFileNames(CloneService.this, filename);
                    for (String backupFilename : backupFiles ) {
                        ZipArchive backupArchive = BackupUtils.openZipArchive(CloneService.this, backupFilename);
                        unzipBackupFileZip4j(backupArchive, password, false);
                    }
                    if(!BYMApplication.getMyContext().isStorageError() && !passwordError) {
                        if (!zipError) {
                            startRestore();
                        }
                        else {
                            context.sendBroadcast(BackupUtils.buildCloneEvent(true, (byte) 12, -1, -1, ""));
                        }
                    }
                }
                stopService();
            }
        });
        unzipThread.start();
    }

    private void startForeground(int NOTIFY_ID) {
        BackupUtils.logDebug("CloneService Starting foreground...");
        startForeground(NOTIFY_ID, BackupUtils.buildForegroundNotification(this, getString(R.string.cloneForegroundNotificationText),
                null));
        BackupUtils.logDebug("CloneService Starting foreground... done");
    }

    private void startRestore() {
        sendBroadcast(BackupUtils.buildCloneEvent(true, (byte) 50, -1, -1, ""));

        SystemClock.sleep(500);

        Intent restoreIntent = new Intent(this, FileResultsView.class);
        CloneHelper.setFlags(restoreIntent, false, "");
        restoreIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(restoreIntent);
        stopService();
    }

    private void stopService() {
        BackupUtils.unregisterReceiverSafely(this, cloneEventsReceiver, true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopForeground(true);
        }
        started = false;
        stopSelf();
    }

    private boolean unzipBackupFileZip4j(ZipArchive zipArchive, String password, boolean openArchive) {
        ZipEntryStream in = null;
        zipError = false;
        if(openArchive) {
            BYMApplication.getMyContext().setStorageError(false);
            BYMApplication.getMyContext().clearVersion();
            backupFiles = new LinkedList<String>();
        }

        String baseDir = BackupUtils.getBackupRootPath(this);

        String storageDir = BackupUtils.getBackupRootPath(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && SdCardUtils.isExternalStorage(storageDir)) {
            baseDir = SdCardUtils.getSdCardPath();
            if(!baseDir.endsWith(File.separator)) {
                baseDir = baseDir + File.separator;
            }
        }
        String tempDir = BackupUtils.getTempDirPath(this);

        String unzipPath = baseDir + "unzipped_";

        passwordError = false;

        try {
            if(zipArchive.isEncrypted()) {
                zipArchive.setPassword(password);
            }
            List fileHeaders = zipArchive.getFileHeaders();

            if(fileHeaders != null) {
                FileOutputStream fos = null;
                for (int i = 0; i < fileHeaders.size(); i++) {
                    ZipEntryHeader fileHeader = (ZipEntryHeader) fileHeaders.get(i);
                    try {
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
                                BackupUtils.closeStreamSilently(in);
                            }
                        } else {
                            outputPrefix = tempDir;
                            zipFile = new File(tempDir + fileHeader.getFileName());
                        }
                        if (zipFile != null && !isInsideOutputDir(outputPrefix, zipFile)) {
                            BackupUtils.closeStreamSilently(in);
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
                    } catch (ZipArchiveException e) {
                        if( e.getMessage().startsWith("empty or null password provided") || e.getMessage().startsWith("Wrong Password")) {
                            passwordError = true;
                        }
                        else {
                            zipError = true;
                            Log.e(TAG, e.getMessage(), e);
                            BackupUtils.logError(e.getMessage(), e);
                        }
                    } catch (IOException e) {
                        zipError = true;
                        Log.e("ElleVel", e.getMessage(), e);
                        BackupUtils.logDebug(e.getMessage());
                    }
                }
            }

        } catch (ZipArchiveException e) {
            zipError = true;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            BackupUtils.logError(e.getMessage(), e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Log.e("ElleVel", e.getMessage(), e);
                    BackupUtils.logDebug(e.getMessage());
                }
            }
        }
        return ( !passwordError && !zipError);
    }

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

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(!started) {
            startWorking(intent);
        }
        return START_NOT_STICKY;
    }

    public void startWorking(Intent intent) {
        started = true;
        BackupUtils.registerActionReceiver(this, cloneEventsReceiver, "ACTION_CLONE_PROGRESS");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(665321);
        }

        FtpManager.getInstance().attachService(this);
        BYMApplication.getMyContext().setFtpFileTransferFinished(false);
    }

    @Override
    public IBinder onBind(Intent intent) {
        cloneServiceBinder.onBind(this);
        return cloneServiceBinder;
    }
}
