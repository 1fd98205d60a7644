/*
 * Uploads local backup files to Dropbox and then makes sure each local app and app-data file has a
 * non-empty copy in the remote /apps and /appsData folders, all on a background thread behind a
 * horizontal progress dialog. The constructor gathers the three local name lists, sizes the dialog
 * to their combined count and shows it. doInBackground walks the lists in that order and shares
 * one counter that drives onProgressUpdate. onPostExecute closes the dialog and reports either
 * success or the stored error. Only a failed backup upload sets mErrorMsg, and an empty or null
 * value at the end means success.
 */
package com.ellevel.cloud.dropbox;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.ellevel.R;
import com.ellevel.utils.FileInfo;
import com.ellevel.utils.Utils;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxFileSizeException;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxParseException;
import com.dropbox.client2.exception.DropboxPartialFileException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.exception.DropboxUnlinkedException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class UploadBackups extends AsyncTask<Void, Long, Boolean> {

    private final ProgressDialog mDialog;
    /**
     * Holds the latest upload error. Each failing backup overwrites it, so the final dialog shows
     * only the most recent failure.
     */
    private String mErrorMsg;
    private Context context;
    private String appsDirectory;
    private String appsDataDirectory;
    private List<String> backupFileNames;
    private List<String> appsFileNames;
    private List<String> appsDataFileNames;
    private ArrayList<FileInfo> appsList;
    private ArrayList<FileInfo> appsDataList;
    private DropboxAPI.Entry appsDirectoryEntry;
    private DropboxAPI.Entry appsDataDirectoryEntry;
    private Context mContext;
    private DropboxAPI<?> mApi;
    private String workingDirectory;
    private DropboxAPI.UploadRequest mRequest;
    private int filesAmount;
    private DropboxUtils dropboxUtils;

    public UploadBackups(Context context, DropboxAPI<?> api, DropboxUtils dropboxUtils) {
        mContext = context.getApplicationContext();
        this.context = context;

        workingDirectory = Utils.getWorkingDirectoryFromPreferences(context);
        appsDirectory = Utils.getAppsDirectory(context);
        appsDataDirectory = Utils.getAppsDataDirectory(context);

        backupFileNames = Utils.getBackupsFileNames(context);
        appsFileNames = Utils.getAppsFileNames(context);
        appsDataFileNames = Utils.getAppsDataFileNames(context);
        // The dialog maximum counts every file that can advance progress. For example, 3 backups,
        // 2 apps and no app-data names make the bar run to 5.
        filesAmount = backupFileNames.size();
        if(appsFileNames != null) {
            filesAmount += appsFileNames.size();
        }
        if(appsDataFileNames != null) {
            filesAmount += appsDataFileNames.size();
        }

        mApi = api;
        this.dropboxUtils = dropboxUtils;

        mDialog = new ProgressDialog(context);
        mDialog.setMax(filesAmount);
        mDialog.setMessage(context.getResources().getString(R.string.dropboxUploadingFiles));
        mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mDialog.setProgress(0);
        mDialog.setCancelable(false);

        Utils.log2File("work dir" + workingDirectory);
        Utils.log2File("files amnt:" + filesAmount);

        // The dialog appears as soon as the task is built, before execute is called.
        mDialog.show();
    }

    @Override
    protected Boolean doInBackground(Void... params) {

        // One counter is shared by all three loops, so the bar keeps climbing from backups into
        // apps and then app data.
        long counter = 0;

        // Cleared at the start so that only errors from this run decide the result.
        mErrorMsg = null;

        for(String fileName : backupFileNames) {

            Utils.log2File("uploadbackup file:" + fileName);
            try {
                // The local source is workingDirectory joined to the bare name, while that same
                // bare name is used as the remote Dropbox path.
                File mFile = new File(workingDirectory + fileName);

                FileInputStream fis = new FileInputStream(mFile);

                try {
                    // Replaces any remote file of the same name. The length comes from
                    // File.length, and the last argument passes no progress listener.
                    mApi.putFileOverwrite(fileName, fis,
                            mFile.length(), null);
                } finally {
                    // The stream is closed even when the upload throws. A close failure is only
                    // logged, so the upload's own exception still reaches the handlers below.
                    try {
                        fis.close();
                    } catch (IOException e) {
                        Utils.log2File(e);
                    }
                }

                // Progress moves only after a successful upload. A failed file leaves the counter
                // unchanged, so the bar can stop short of its maximum.
                publishProgress(++counter);
            } catch (DropboxUnlinkedException e) {
                // This session wasn't authenticated properly or user unlinked
                mErrorMsg = context.getResources().getString(R.string.dropboxAppAuthenticateError);

                Utils.log2File(mErrorMsg);
                Utils.log2File(e);
                Log.e("ElleVel", e.getMessage(), e);
            } catch (DropboxFileSizeException e) {
                // File size too big to upload via the API
                mErrorMsg = context.getResources().getString(R.string.dropboxFileToBigError);

                Utils.log2File(mErrorMsg);
                Utils.log2File(e);
                Log.e("ElleVel", e.getMessage(), e);
            } catch (DropboxPartialFileException e) {
                // The operation was canceled
                mErrorMsg = context.getResources().getString(R.string.dropboxUploadCanceledError);

                Utils.log2File(mErrorMsg);
                Utils.log2File(e);
                Log.e("ElleVel", e.getMessage(), e);
            } catch (DropboxServerException e) {
                // Server-side exception; no status code gets special handling here.
                if (e.error == DropboxServerException._401_UNAUTHORIZED) {
                    // Unauthorized
                } else if (e.error == DropboxServerException._403_FORBIDDEN) {
                    // Not allowed to access this
                } else if (e.error == DropboxServerException._404_NOT_FOUND) {
                    // path not found
                } else if (e.error == DropboxServerException._507_INSUFFICIENT_STORAGE) {
                    // user is over quota
                } else {
                    // Something else
                }
                // Prefer the user-facing Dropbox error message
                mErrorMsg = e.body.userError;
                // Falls back to the server's raw error text when no user-facing message came back.
                if (mErrorMsg == null) {
                    mErrorMsg = e.body.error;
                }

                Utils.log2File(mErrorMsg);
                Utils.log2File(e);
                Log.e("ElleVel", e.getMessage(), e);
            } catch (DropboxIOException e) {
                // Network error
                mErrorMsg = context.getResources().getString(R.string.networkError);
                Utils.log2File(mErrorMsg);
                Utils.log2File(e);
                Log.e("ElleVel", e.getMessage(), e);
            } catch (DropboxParseException e) {
                // Server response could not be parsed
                mErrorMsg = context.getResources().getString(R.string.dropboxError);
                Utils.log2File(mErrorMsg);
                Utils.log2File(e);
                Log.e("ElleVel", e.getMessage(), e);
            } catch (DropboxException e) {
                // Unknown error
                mErrorMsg = context.getResources().getString(R.string.unknownError);
                // This handler catches Dropbox errors that none of the more specific handlers
                // above matched, because those are listed first.
                Utils.log2File(mErrorMsg);
                Utils.log2File(e);
                Log.e("ElleVel", e.getMessage(), e);
            } catch (FileNotFoundException e) {
                // A missing local file is logged but leaves mErrorMsg untouched, so it neither
                // fails the task nor advances progress.
                Utils.log2File(e);
                Log.e("ElleVel", e.getMessage(), e);
            }
        }

        // backup apps files

        try {
            // The true argument asks for the folder's child list, which listRemoteFolder reads. On
            // any failure the entry stays null and the folder is treated as empty.
            appsDirectoryEntry = mApi.metadata("/apps", 1000, null, true, null);
        } catch(Exception e) {
            Utils.log2File(e);
        }
        try {
            // Same lookup for /appsData. A failure of the /apps lookup above doesn't stop this
            // one.
            appsDataDirectoryEntry = mApi.metadata("/appsData", 1000, null, true, null);
        } catch(Exception e) {
            Utils.log2File(e);
        }

        // With a null entry these lists are empty, so every local name counts as missing and is
        // uploaded.
        appsList = listRemoteFolder(appsDirectoryEntry);
        appsDataList = listRemoteFolder(appsDataDirectoryEntry);

        for(String fileName : appsFileNames) {
            Utils.log2File("app:" + fileName);

            boolean fileExists = false;

            // This object is only a lookup probe. contains and indexOf match it against remote
            // entries through FileInfo.equals, and the size of the matched entry decides what
            // happens.
            FileInfo local = new FileInfo(fileName, 0);
            if(appsList.contains(local)) {

                // A remote copy of zero bytes counts as absent. For example, a matched remote size
                // of 0 leaves fileExists false and triggers saveAppToDropbox.
                if(appsList.get(appsList.indexOf(local)).getSize() > 0) {
                    fileExists = true;
                }

            } else {
                fileExists = false;
            }

            if(!fileExists) {
                // Nothing in this loop sets mErrorMsg, so the outcome of this upload never changes
                // the returned result.
                dropboxUtils.saveAppToDropbox(appsDirectory + fileName, true);
            }

            // Advances for every app, whether it was uploaded or skipped, so each listed name
            // counts once toward the maximum.
            publishProgress(++counter);

        }

        // Same check as the apps loop, but against the /appsData listing and saving through
        // saveAppDataToDropbox.
        for(String fileName : appsDataFileNames) {

            Utils.log2File("app data:" + fileName);

            boolean fileExists = false;

            FileInfo local = new FileInfo(fileName, 0);
            if(appsDataList.contains(local)) {

                if(appsDataList.get(appsDataList.indexOf(local)).getSize() > 0) {
                    fileExists = true;
                }

            } else {
                fileExists = false;
            }

            if(!fileExists) {
                dropboxUtils.saveAppDataToDropbox(appsDataDirectory + fileName, true);
            }

            publishProgress(++counter);

        }

        // StringUtils.isEmpty is true for both null and empty, so success means no backup upload
        // stored an error message.
        return StringUtils.isEmpty(mErrorMsg);
    }

    /**
     * Turns a folder's metadata into FileInfo name and byte-size pairs and drops subfolders. A
     * null entry yields an empty list rather than null, so callers can use contains without
     * checks.
     */
    private ArrayList<FileInfo> listRemoteFolder(DropboxAPI.Entry dropboxDirectoryEntry) {

        ArrayList<FileInfo> result = new ArrayList<FileInfo>();

        if (dropboxDirectoryEntry != null) {

            for (DropboxAPI.Entry entry : dropboxDirectoryEntry.contents) {
                if(!entry.isDir) {

                    FileInfo fileInfo = new FileInfo(entry.fileName(), entry.bytes);
                    result.add(fileInfo);

                }
            }
        }

        return result;
    }

    @Override
    protected void onProgressUpdate(Long... progress) {
        if (mDialog != null) {
            // The shared long counter is narrowed to int for the dialog.
            mDialog.setProgress(progress[0].intValue());
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {

        try {
            // dismiss can throw IllegalArgumentException when the dialog's window is no longer
            // attached, for example after its activity closes. Swallowing it lets the result
            // dialog still be attempted.
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
            }
        } catch(IllegalArgumentException ex) {
        }

        // On failure the dialog text is mErrorMsg, the last error stored during the backup loop.
        if(result) {
            Utils.showOKDialog(context, context.getResources().getString(R.string.information),
                    context.getResources().getString(R.string.dropboxUploadSuccess));
        } else {
            Utils.showOKDialog(context, context.getResources().getString(R.string.error),
                    mErrorMsg);
        }

    }
}
