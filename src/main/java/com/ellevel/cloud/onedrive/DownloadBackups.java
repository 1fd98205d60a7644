/*
 * Downloads previously listed OneDrive files into local folders on a background thread behind a
 * horizontal progress dialog. Backups go into the working directory, up to the configured limit,
 * and every apps and appsData entry goes into its own directory. The constructor sizes and shows
 * the dialog, and doInBackground shares one counter across the three loops to feed
 * onProgressUpdate. onPostExecute closes the dialog, prunes old local backups and shows success or
 * mErrorMsg. An error passed in from listing stays in mErrorMsg, so it makes the result a failure
 * even when every download works.
 */
package com.ellevel.cloud.onedrive;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.ellevel.R;
import com.ellevel.utils.Utils;
import com.dropbox.client2.DropboxAPI;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class DownloadBackups extends AsyncTask<Void, Long, Boolean> {

    private final ProgressDialog mDialog;
    private String mErrorMsg;
    private Context context;
    private Context mContext;
    private String workingDirectory;
    private DropboxAPI.UploadRequest mRequest;
    private int filesAmount;
    private List<JSONObject> list;
    private List<JSONObject> appsList;
    private List<JSONObject> appsDataList;
    private OneDriveUtils onedriveUtils;
    private final String TAG = "ElleVel-DriveDown";

    public DownloadBackups(Context context, OneDriveUtils onedriveUtils, List<JSONObject> list,
                           List<JSONObject> appsList, List<JSONObject> appsDataList, String error) {

        mContext = context.getApplicationContext();
        this.context = context;
        this.list = list;
        this.appsList = appsList;
        this.appsDataList = appsDataList;
        this.onedriveUtils = onedriveUtils;
        // This keeps the listing error, so it is still shown after the downloads, or when
        // doInBackground returns early because the list is null.
        mErrorMsg = error;

        workingDirectory = Utils.getWorkingDirectoryFromPreferences(context);

        int maxBackups = Utils.getMaxBackupsValue(context);
        if(list != null) {
            filesAmount = list.size();
        }

        mDialog = new ProgressDialog(context);

        // Backups are capped before the app counts are added, matching the download loop. A list
        // of 12 with a limit of 10, plus 3 apps and 1 app-data file, gives a maximum of 14.
        if(filesAmount > maxBackups) {
            filesAmount = maxBackups;
        }
        if(appsList != null) {
            filesAmount += appsList.size();
        }
        if(appsDataList != null) {
            filesAmount += appsDataList.size();
        }

        mDialog.setMax(filesAmount);
        mDialog.setMessage(context.getResources().getString(R.string.dropboxDownloadingFiles));
        mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mDialog.setProgress(0);
        mDialog.setCancelable(false);

        mDialog.show();
    }

    @Override
    protected Boolean doInBackground(Void... params) {

        // With no backup list there is nothing to download, and returning false shows the error
        // that was passed into the constructor.
        if(list == null) {
            return false;
        }

        int maxBackups = Utils.getMaxBackupsValue(context);

        if(list.size() > maxBackups) {
            // Sorted only when there are more entries than allowed, because only then does the
            // list order decide which entries fall inside the limit.
            onedriveUtils.sortEntries(list);
        }

        // backup files

        long counter = 0;

        for (JSONObject entry : list) {

            // Folder entries are skipped without using up backup slots.
            if (counter < maxBackups) {
                // Once counter reaches maxBackups, later entries are passed over, but the loop
                // still runs to the end of the list.
                try {
                    if (!"folder".equals(entry.getString("type"))) {
                        // A false return stores a generic error, yet the file still counts toward
                        // progress and the limit. An exception, such as a missing type key, skips
                        // both and is only logged.
                        if (!onedriveUtils.downloadFile(entry, workingDirectory)) {
                            mErrorMsg = context.getResources().getString(R.string.unknownError);
                        }
                        publishProgress(++counter);
                    }

                } catch (Exception e) {
                    Utils.log2File(e);
                }
            }
        }

        // backup apps files

        if (appsList != null) {
            String appsDirectory = Utils.getAppsDirectory(context);

            for (JSONObject entry : appsList) {

                try {
                    // The boolean from downloadFile is ignored here, so a failed app download
                    // neither sets mErrorMsg nor stops progress. Only an exception skips the
                    // increment.
                    onedriveUtils.downloadFile(entry, appsDirectory);

                    publishProgress(++counter);

                } catch (Exception e) {
                    Utils.log2File(e);
                }
            }
        }

        // backup appsData files

        if (appsDataList != null) {
            String appsDataDirectory = Utils.getAppsDataDirectory(context);

            for (JSONObject entry : appsDataList) {

                try {
                    // Same handling as the apps loop, but into the app-data directory.
                    onedriveUtils.downloadFile(entry, appsDataDirectory);

                    publishProgress(++counter);

                } catch (Exception e) {
                    Utils.log2File(e);
                }
            }
        }

        // True only if no listing error came in and no backup download returned false.
        return StringUtils.isEmpty(mErrorMsg);
    }

    private void sortEntries(List<DropboxAPI.Entry> list) {

        Collections.sort(list, new Comparator<DropboxAPI.Entry>() {

            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");

            @Override
            public int compare(DropboxAPI.Entry f1, DropboxAPI.Entry f2) {

                Date date1 = null;
                Date date2 = null;
                try {
                    date1 = format.parse(f1.fileName().substring(7));
                    date2 = format.parse(f2.fileName().substring(7));
                } catch (ParseException e) {
                }

                if(date1 == null) {
                    return 1;
                } else {
                    return date1.compareTo(date2);
                }
            }
        });

        Collections.reverse(list);

    }

    @Override
    protected void onProgressUpdate(Long... progress) {
        if (mDialog != null) {
            mDialog.setProgress(progress[0].intValue());
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {

        try {
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
            }
        } catch(IllegalArgumentException ex) {
        }

        // Runs whether or not the downloads succeeded, and before the result dialog.
        Utils.clearOldBackups(context);

        if(result) {
            Utils.showOKDialog(context, context.getResources().getString(R.string.information),
                context.getResources().getString(R.string.dropboxDownloadSuccess));
        } else {
            Utils.showOKDialog(context, context.getResources().getString(R.string.error),
                mErrorMsg);
        }

    }
}
