/*
 * Handles the result of OneDrive authentication for a shared sync job. On a connected status it
 * stores a session and client on the job, lists the remote backup files, uploads each local name
 * not found there, then syncs apps and app data. Any other status, or an auth error, only writes a
 * log line.
 */
package com.ellevel.jobs;

import com.ellevel.cloud.onedrive.OneDriveUtils;

import java.io.File;
import java.util.List;

import org.json.JSONObject;

import unnamed.AuthError;
import unnamed.AuthListener;
import unnamed.AuthSession;
import unnamed.AuthStatus;
import unnamed.BackupFileUtils;
import unnamed.BackupSource;

class OneDriveAuthListener implements AuthListener {
    final BackupSyncJob syncJob;
    final List files;

    OneDriveAuthListener(BackupSyncJob syncJob, List files){
        this.syncJob = syncJob;
        this.files = files;
    }
    @Override
    public void onAuthError(AuthError error, Object userState){
        BackupFileUtils.writeLog("sync onedrive auth failed");
    }

    @Override
    public void onAuthComplete(AuthStatus status, AuthSession session, Object userState) {
        //ok onedrive is ready to use and connected with access tokens
        if (status == AuthStatus.CONNECTED) {
            BackupFileUtils.writeLog("sync onedrive auth succeded");
            this.syncJob.oneDriveSession = new BackupSource(session);
            //now we have a good onedrive connection
            this.syncJob.oneDriveClient = new OneDriveUtils(this.syncJob, this.syncJob.oneDriveAuthClient, this.syncJob.oneDriveSession);
            List<JSONObject> filesToSyncOneDrive = null;
            filesToSyncOneDrive = this.syncJob.oneDriveClient.listBackupFiles();
            // A null listing means the remote state is unknown, so no uploads are tried and the
            // job is marked not ok.
            if (filesToSyncOneDrive != null) {
                //files to send to onedrive
                for (Object syncFile : this.files) {
                    boolean uploaded;
                    // Files already on OneDrive are skipped, so reruns upload only new names.
                    if (!this.syncJob.containsOneDriveItem((String) syncFile, filesToSyncOneDrive)) {
                        uploaded = this.syncJob.oneDriveClient.uploadFile(this.syncJob.backupDir + File.separator + (String) syncFile, false, this.syncJob);
                        // One failed upload clears the flag, but the loop keeps uploading the
                        // rest.
                        if (!uploaded) {
                            this.syncJob.oneDriveSyncOk = false;
                        }
                    }
                }
            } else {
                this.syncJob.oneDriveSyncOk = false;
            }
            // App sync runs even when the listing failed.
            this.syncJob.oneDriveClient.syncApps(this.syncJob);
            this.syncJob.oneDriveClient.syncAppsData(this.syncJob);
        } else {
            BackupFileUtils.writeLog("sync onedrive auth failed");
        }

    }
}
