/*
 * Fetches the cloud backup folder tree in the background behind a spinner dialog, then starts the
 * next step chosen by mode: 1 downloads through CopyFilesTask and 2 uploads through UploadTask.
 * The root JSON supplies the file array and the subfolders, and the apps and appsData subfolders
 * are fetched by their ids. All three file arrays are then turned into FileInfo entries in one
 * FolderListing. The follow-up task receives the listing held in the result field, not the value
 * passed to onPostExecute.
 */
package com.ellevel.cloud.orange;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.ellevel.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.BackupFileUtils;

public class ListFilesTask extends AsyncTask<Integer, Long, FolderListing> {
    private Context context;
    private OrangeUtils session;
    private FolderListing result;
    private final ProgressDialog progressDialog;
    private Integer mode;
    private String errorMessage;
    /**
     * Raw JSON held on the task between fetching and conversion; only the result listing is passed
     * on.
     */
    JSONObject rootJson, appsJson, appsDataJson;
    JSONArray rootFileArray, appsFileArray, appsDataFileArray;


    public ListFilesTask(Integer mode, Context context, OrangeUtils session){
        this.context = context;
        this.mode = mode;
        this.session = session;
        int maxBackups = BackupFileUtils.getMaxBackupsNumber(context);
        progressDialog = new ProgressDialog(context);
        progressDialog.setMax(1);
        progressDialog.setMessage(context.getResources().getString(R.string.dropboxListingFiles));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.setProgress(0);
        progressDialog.show();
    }

    @Override
    protected FolderListing doInBackground(Integer... mode) {
        return doListing(mode);
    }

    protected FolderListing doListing(Integer... mode) {
        result = new FolderListing();
        // A null id asks the session for the root folder.
        rootJson = this.session.fetchJson(null);
        // Returning null leaves the result field as the empty listing created above, and onListed
        // still starts the mode's task with it.
        if(rootJson == null) //in case there is no backup dir
            return null;
        try {
            rootFileArray = rootJson.getJSONArray("files");
            // getJSONArray throws JSONException when the key is absent, so a root without
            // subfolders reaches the catch with an empty listing, and its root files are not read
            // either.
            JSONArray subfolders = rootJson.getJSONArray("subfolders");
            if(subfolders != null){
                for(int i = 0; i < subfolders.length(); i++) {
                    JSONObject subfolder = subfolders.getJSONObject(i);
                    FileInfo folderEntry = new FileInfo(subfolder.getString("id"), subfolder.getString("name"));
                    result.getSubfolders().add(folderEntry);
                    // Only subfolders named exactly apps or appsData are fetched; every subfolder,
                    // these included, is recorded in subfolders.
                    if("apps".equals(subfolder.getString("name"))) {
                        appsJson = this.session.fetchJson(subfolder.getString("id"));
                        if(appsJson != null)
                            appsFileArray = appsJson.getJSONArray("files");
                    } else if("appsData".equals(subfolder.getString("name"))) {
                        appsDataJson = this.session.fetchJson(subfolder.getString("id"));
                        if(appsDataJson != null)
                            appsDataFileArray = appsDataJson.getJSONArray("files");
                    }
                }
                // Files are converted only after all subfolders are fetched, so a JSONException
                // anywhere leaves the later lists unfilled.
                if(rootFileArray != null) {
                    for(int i = 0; i < rootFileArray.length(); i++) {
                        JSONObject fileJson = rootFileArray.getJSONObject(i);
                        FileInfo file = new FileInfo(fileJson.getString("id"), fileJson.getString("name"));
                        result.getRootFiles().add(file);
                    }
                }
                if(appsFileArray != null) {
                    for(int i = 0; i < appsFileArray.length(); i++) {
                        JSONObject fileJson = appsFileArray.getJSONObject(i);
                        FileInfo file = new FileInfo(fileJson.getString("id"), fileJson.getString("name"));
                        result.getAppsFiles().add(file);
                    }
                }
                if(appsDataFileArray != null) {
                    for (int i = 0; i < appsDataFileArray.length(); i++) {
                        JSONObject fileJson = appsDataFileArray.getJSONObject(i);
                        FileInfo file = new FileInfo(fileJson.getString("id"), fileJson.getString("name"));
                        result.getAppsDataFiles().add(file);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // The exception text becomes errorMessage and is passed to the follow-up task; the
            // partly filled listing is still returned.
            errorMessage = e.getMessage();
        }
        return result;
    }

    @Override
    protected void onProgressUpdate(Long... values) {
        this.updateProgress(values);
    }

    protected void updateProgress(Long... values) {
        // Nothing in this task publishes progress, so the spinner is only shown and then
        // dismissed.
        progressDialog.setProgress(values[0].intValue());
    }

    @Override
    protected void onPostExecute(FolderListing result) {
        this.onListed(result);
    }

    protected void onListed(FolderListing result) {
        progressDialog.dismiss();
        // Any mode other than 1 or 2 just closes the dialog without starting a task.
        if(this.mode.equals(1))
            new CopyFilesTask(context, this.session, this.result, this.errorMessage).execute();
        else if(this.mode.equals(2)){
            new UploadTask(context, this.session, this.result, this.errorMessage).execute();
        }
    }
}
