/*
 * Fetches a folder listing through DriveUtils.listFolders on a background thread while a spinner
 * dialog, shown by the constructor, blocks the screen. The list is kept in a field and, back on
 * the UI thread, handed to DriveFileDialog.onFoldersResult before the dialog is dismissed. The
 * String parameters passed to execute are not read.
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

public class ListFolders extends AsyncTask<String, Long, List<File>> {
	private Context mContext;
	private final ProgressDialog mDialog;
    private Drive service;
    private Context context;
    private GoogleAccountCredential credential;
    private String mErrorMsg;
    private DriveActivity activity;
    private DriveUtils driveUtils;
    private String title;
    private String fileId;
    private List<File> files;
    private DriveFileDialog driveFileDialog;
    
    public ListFolders(Context context, DriveUtils driveUtils, DriveActivity activity, String title, String fileId, DriveFileDialog driveFileDialog) {
    	mContext = context.getApplicationContext();
        this.context = context;
        this.driveUtils = driveUtils;
        this.activity = activity;
        this.title = title;
        this.fileId = fileId;
        this.driveFileDialog = driveFileDialog;
            
        mDialog = new ProgressDialog(context);
    		mDialog.setMessage(context.getResources().getString(R.string.pleaseWait));
    		mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    		mDialog.setIndeterminate(true);
    		mDialog.setProgress(0);
    		mDialog.setMax(1);
    		// No cancel button is added, unlike ListFolder; the dialog is dismissed in
    		// onPostExecute.
    		mDialog.show();
    }

             
    
    @Override
    protected List<File> doInBackground(String... params) {
    	this.files = driveUtils.listFolders(this.title, this.fileId);
    	
    	// Progress 1 matches the dialog max of 1.
    	publishProgress((long) 1);
    	
        return files;
    }
    
    @Override
    protected void onProgressUpdate(Long... progress) {
        mDialog.setProgress(progress[0].intValue());
    }
    
    @Override
    protected void onPostExecute(List<File> result) {
    	// Passes the field set in doInBackground, which holds the same list as result, including
    	// null if DriveUtils returned null.
    	this.driveFileDialog.onFoldersResult(this.files);
    	
    	mDialog.dismiss();
    }
}
