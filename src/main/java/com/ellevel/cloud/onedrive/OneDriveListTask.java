/*
 * Lists the backups and the contents of the apps and appsData subfolders of the backup folder in
 * the background behind a spinner dialog, then hands the three lists and any error message to a
 * new OneDriveDownloadTask. The subfolders are found or created under the id from getBYMFolderId,
 * so listing can create them on the drive.
 */
package com.ellevel.cloud.onedrive;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.ellevel.R;

import java.util.List;

import org.json.JSONObject;

import unnamed.BackupFileUtils;

public class OneDriveListTask extends AsyncTask<Void, Long, Void> {

	private Context context;
	private Context appContext;
	private OneDriveUtils driveClient;
	private List<JSONObject> files;
	private List<JSONObject> appsFiles;
	private List<JSONObject> appsDataFiles;
	
	private String errorMessage;

	private final ProgressDialog progressDialog;

	private int totalCount;


	public OneDriveListTask(Context context, OneDriveUtils driveClient) {

		this.appContext = context.getApplicationContext();
		this.context = context;
		this.driveClient = driveClient;

		int maxResults = BackupFileUtils.getMaxBackupsNumber(context);
		
		progressDialog = new ProgressDialog(context);
		
		if(totalCount > maxResults){
			totalCount = maxResults;
		}
		
		progressDialog.setMax(totalCount);
		progressDialog.setMessage(context.getResources().getString(R.string.dropboxListingFiles));
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setProgress(0);
		progressDialog.setCancelable(false);

		progressDialog.show();
	}

	@Override
	protected Void doInBackground(Void... params) {

		try {

			// An exception at any step leaves the later lists null and sets a generic error, which
			// the download task turns into a failed result.
			files = this.driveClient.listFiles();
			
			String backupFolderId = driveClient.getBYMFolderId();
			String folderId = this.driveClient.findOrCreateFolder("apps", backupFolderId);
			
			appsFiles = this.driveClient.listFiles(folderId);
			
			folderId = this.driveClient.findOrCreateFolder("appsData", backupFolderId);
			
			appsDataFiles = this.driveClient.listFiles(folderId);
		}
		catch(Exception e){
			BackupFileUtils.logException(e);
			errorMessage = context.getResources().getString(R.string.unknownError);
		}

		return null;
	}

	protected void onProgressUpdate(Long... progress) {
		progressDialog.setProgress(progress[0].intValue());
	}

	protected void onPostExecute(Void result) {

		// The download task is created here on the main thread because its constructor builds and
		// shows a dialog.
		progressDialog.dismiss();
		(new OneDriveDownloadTask(context, driveClient, files, appsFiles, appsDataFiles, errorMessage)).execute();
	}
}
