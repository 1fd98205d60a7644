/*
 * Runs one transfer off the main thread. onPreExecute shows a non-cancellable progress dialog.
 * doInBackground reads the disk's backups through YandexClient.getBackupList, then uploads or
 * downloads file by file, publishing (done, total) pairs. onPostExecute closes the dialog, stores
 * the count and reports the result. In upload mode the stored count includes the files just
 * uploaded.
 */
package com.ellevel.cloud.yandex;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.ellevel.R;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import unnamed.BackupFileUtils;

/**
 * Moves backups between the backup folder and Yandex.Disk with a progress dialog: mode 2 uploads
 * the local backups the disk lacks, mode 1 downloads the disk's backups (newest first, up to the
 * max backups setting) that the folder lacks. Afterwards the disk's backup count is stored.
 */
public class YandexTransferTask extends AsyncTask<Void, Integer, Boolean> {

    static final int DOWNLOAD = 1;
    static final int UPLOAD = 2;

    private final int mode;
    private final Activity activity;
    private final YandexClient client;
    private ProgressDialog progressDialog;
    /**
     * -1 means the work threw before the end, so onPostExecute leaves the stored count and safety
     * level untouched.
     */
    private int remoteCount = -1;

    public YandexTransferTask(int mode, Activity activity, YandexClient client) {
        this.mode = mode;
        this.activity = activity;
        this.client = client;
    }

    @Override
    protected void onPreExecute() {
        progressDialog = new ProgressDialog(activity);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMessage(activity.getString(mode == UPLOAD ? R.string.uploadingBackupFilesToYandex : R.string.dropboxDownloadingFiles));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            List<YandexFile> remote = client.getBackupList().getFiles();
            Set<String> remoteNames = new HashSet<String>();
            for (YandexFile file : remote) {
                remoteNames.add(file.getName());
            }
            boolean result = true;
            if (mode == UPLOAD) {
                List<String> local = BackupFileUtils.listBackupFiles(activity);
                // The total is the whole local list; files already on the disk are skipped but
                // still advance the bar.
                publishProgress(0, local.size());
                int done = 0;
                for (String name : local) {
                    if (!remoteNames.contains(name)) {
                        if (client.upload(new File(YandexClient.backupFolder(activity), name).getPath())) {
                            // Adding the uploaded name makes remoteCount include it without a
                            // second listing.
                            remoteNames.add(name);
                        } else {
                            result = false;
                        }
                    }
                    publishProgress(++done, local.size());
                }
            } else {
                // The disk list is sorted newest first, so with 12 remote backups and a max
                // setting of 5 only indexes 0 to 4, the five newest, are fetched.
                int max = Math.min(remote.size(), BackupFileUtils.getMaxBackupsNumber(activity));
                publishProgress(0, max);
                for (int i = 0; i < max; i++) {
                    YandexFile file = remote.get(i);
                    // overwrite is false, so a backup already in the folder counts as downloaded
                    // without a transfer.
                    if (!client.downloadFile(file, file.getPath(), false, activity)) {
                        result = false;
                    }
                    publishProgress(i + 1, max);
                }
            }
            remoteCount = remoteNames.size();
            return result;
        } catch (Exception e) {
            BackupFileUtils.logException(e);
            return false;
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // The max is set before the progress so the new value is not clamped to the previous max.
        progressDialog.setMax(values[1]);
        progressDialog.setProgress(values[0]);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // The dialog is dismissed only while it shows and its activity is not finishing.
        if (progressDialog.isShowing() && !activity.isFinishing()) {
            progressDialog.dismiss();
        }
        if (remoteCount >= 0) {
            BackupFileUtils.setIntPref(BackupFileUtils.getAppPreferences(activity), "yandex_backups_no", remoteCount);
            BackupFileUtils.setSafetyLevel(remoteCount, activity);
        }
        // The result dialog needs a live activity, so a finishing one gets no message.
        if (!activity.isFinishing()) {
            int message = mode == UPLOAD
                    ? (result ? R.string.backupUploadedToYandexShort : R.string.backupUploadedToYandexError)
                    : (result ? R.string.dropboxDownloadSuccess : R.string.unknownError);
            BackupFileUtils.showAlertDialogResources(activity, R.string.information, message);
        }
    }
}
