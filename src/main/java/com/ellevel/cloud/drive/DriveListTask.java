/*
 * Lists the items in one Drive folder that are not in the trash, on a background thread behind an
 * indeterminate spinner. The constructor shows the dialog and must run on the UI thread.
 * queryFileList builds the query from folderId. An authorization problem sends the user to the
 * account consent screen through the activity.
 */
package com.ellevel.cloud.drive;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.ellevel.R;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.IOException;
import java.util.List;

import unnamed.BackupFileUtils;

/**
 * Async task for listing the files in a Google Drive folder.
 * Also handles progress dialog.
 */
public class DriveListTask extends AsyncTask<String, Long, List<File>> {

	private DriveActivity activity;
	private String folderId;
	private final ProgressDialog progressDialog;
	private Context appContext;
	private Context context;
	private Drive drive;
	private GoogleAccountCredential credential;
	private String label;
	
	public DriveListTask(Context ctx, Drive drv, DriveActivity act, String id) {
		super();
		appContext = ctx.getApplicationContext();
		context = ctx;
		drive = drv;
		activity = act;
		folderId = id;

        progressDialog = new ProgressDialog(ctx);
		progressDialog.setMessage(ctx.getResources().getString(R.string.pleaseWait));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setIndeterminate(true);
		progressDialog.setProgress(0);
		progressDialog.setMax(1);
		progressDialog.setCancelable(false);
		progressDialog.show();
	}
	
	@Override
	protected List<File> doInBackground(String... params) {
			return fetchFiles(params);
	}
	
	protected List<File> fetchFiles(String... params){
		List<File> files = queryFileList();
		// Marks completion as 1 of the maximum of 1 set in the constructor.
		publishProgress(1L);
		
		return files;
	}
	
	@Override
	protected void onProgressUpdate(Long... progress){
		updateProgress(progress);
	}
	
	protected void updateProgress(Long... progress){
		progressDialog.setProgress(progress[0].intValue());
	}
	
	@Override
	protected void onPostExecute(List<File> files) {
		hideProgress(files);
	}
	
	protected void hideProgress(List<File> files) {
		progressDialog.dismiss();
	}
	
	private List<File> queryFileList() {
		FileList fileList = null;
		try {
			fileList = drive
					.files()
					.list()
					.setMaxResults(200)
					.setQ("trashed=false and '" + folderId + "' in parents")
					.execute();
			
		} catch (UserRecoverableAuthIOException e) {
			Log.e("ElleVel", e.getMessage(), e);
			BackupFileUtils.writeLog(e.getMessage());
			 activity.startActivityForResult(e.getIntent(), DriveActivity.REQUEST_AUTHORIZATION);
		} catch (IOException e) {
			Log.e("ElleVel", e.getMessage(), e);
			BackupFileUtils.writeLog(e.getMessage());
		}
		
		// A failed request gives null here, while a successful one returns the page's items.
		return fileList == null ? null : fileList.getItems();
	}
}
