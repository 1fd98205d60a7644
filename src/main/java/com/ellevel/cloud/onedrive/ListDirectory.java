/*
 * Fetches the main OneDrive file listing and the listings of the apps and appsData subfolders on a
 * background thread behind a spinner. It then hands the three lists and any error to a new
 * DownloadBackups task. The DropboxAPI.Entry result carries nothing, since doInBackground always
 * returns null and the lists travel through fields instead.
 */
package com.ellevel.cloud.onedrive;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.ellevel.R;
import com.ellevel.utils.Utils;
import com.dropbox.client2.DropboxAPI;

import java.util.List;

import org.json.JSONObject;

public class ListDirectory extends AsyncTask<Void, Long, DropboxAPI.Entry> {

    private final ProgressDialog mDialog;
    private Context mContext;
    private Context context;
    private int filesAmount;
    private List<JSONObject> list;
    private List<JSONObject> appsList;
    private List<JSONObject> appsDataList;
    private String mErrorMsg;
    private OneDriveUtils onedriveUtils;

    public ListDirectory(Context context, OneDriveUtils onedriveUtils) {

        mContext = context.getApplicationContext();
        this.context = context;
        this.onedriveUtils = onedriveUtils;

        int maxBackups = Utils.getMaxBackupsValue(context);

        mDialog = new ProgressDialog(context);

        if(filesAmount > maxBackups) {
            filesAmount = maxBackups;
        }

        mDialog.setMax(filesAmount);
        mDialog.setMessage(context.getResources().getString(R.string.dropboxListingFiles));
        mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mDialog.setProgress(0);
        mDialog.show();

    }

    @Override
    protected DropboxAPI.Entry doInBackground(Void... params) {

        try {

            // The steps run in order, and any exception stops the rest. If this first listing
            // fails, list stays null and DownloadBackups returns early with the error.
            list = onedriveUtils.listFiles();

            String bymFolderId = onedriveUtils.getBYMFolderId();

            // Both subfolders are looked up by name under the folder id fetched just above, so
            // that id must come first.
            String appsFolderId = onedriveUtils.findOrCreateFolder("apps", bymFolderId);
            appsList = onedriveUtils.listFiles(appsFolderId);

            String appsDataFolderId = onedriveUtils.findOrCreateFolder("appsData", bymFolderId);
            appsDataList = onedriveUtils.listFiles(appsDataFolderId);

        } catch(Exception e) {
            Utils.log2File(e);

            // Set only here and passed on to DownloadBackups, which reports it after its
            // downloads.
            mErrorMsg = context.getResources().getString(R.string.unknownError);
        }

        return null;
    }

    @Override
    protected void onProgressUpdate(Long... progress) {
        mDialog.setProgress(progress[0].intValue());
    }

    @Override
    protected void onPostExecute(DropboxAPI.Entry dropboxDirectoryEntry) {

        // Dismissed before the next task starts, because the DownloadBackups constructor shows its
        // own dialog.
        mDialog.dismiss();

        DownloadBackups downloadBackups = new DownloadBackups(context, onedriveUtils, list, appsList,
            appsDataList, mErrorMsg);
        downloadBackups.execute();
    }

    public DropboxAPI.Entry getDropboxDirectoryEntry() {
        return null;
    }
}
