/*
 * Looks up folders under a given parent on Drive in the background, behind an indeterminate
 * spinner, and hands the result to a FolderPicker. The constructor shows the dialog, so the task
 * must be created on the UI thread. fetchFiles calls GoogleDriveStorage.findFolders with the
 * stored parent id and name and ignores the execute arguments. notifyFinished then runs on the UI
 * thread, passes the list on and closes the dialog.
 */
package com.ellevel.cloud.drive;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.ellevel.R;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;

import java.util.List;

public class DriveFetchTask extends AsyncTask<String, Long, List<File>> {

	private GoogleDriveStorage driveManager;
	private DriveActivity activity;
	private String name;
	private String parentId;
	private FolderPicker callback;
	private List<File> files;
	private final ProgressDialog progressDialog;
	private Context appContext;
	private Context context;
	private Drive drive;
	private GoogleAccountCredential credential;
	private String label;
	
	public DriveFetchTask(Context ctx, GoogleDriveStorage dm, DriveActivity act, String id, String name, FolderPicker picker) {
		super();
		appContext = ctx.getApplicationContext();
		context = ctx;
		driveManager = dm;
		activity = act;
		parentId = id;
		this.name = name;
		callback = picker;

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
		files = driveManager.findFolders(parentId, name);
		// Publishes completion as 1 of the maximum of 1 set in the constructor.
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
	protected void onPostExecute(List<File> result) {
		notifyFinished(result);
	}
	
	protected void notifyFinished(List<File> files) {
		// Passes the field instead of the argument; both hold the list that fetchFiles returned.
		callback.setFolders(this.files);
		progressDialog.dismiss();
	}
}
