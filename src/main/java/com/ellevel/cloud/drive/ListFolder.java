/*
 * Runs a Drive file listing off the UI thread. The constructor shows a spinner dialog, and
 * doInBackground pages through the non-trashed children of the given folder via listFiles. It then
 * publishes one progress step and returns the collected list as the task result. onPostExecute
 * only dismisses the dialog. The String parameters passed to execute are not read; the folder
 * comes from the constructor.
 */
package com.ellevel.cloud.drive;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

import com.ellevel.R;
import com.ellevel.utils.Utils;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ListFolder extends AsyncTask<String, Long, List<File>> {
	private Context mContext;
	private final ProgressDialog mDialog;
    private Drive service;
    private Context context;
    private GoogleAccountCredential credential;
    private String mErrorMsg;
    private DriveActivity activity;
    private String folderId;
	
    /**
     * Shows the dialog at once, so the task must be created on the UI thread with a context that
     * can host a dialog.
     */
    public ListFolder(Context context, Drive service, DriveActivity activity, String folderId) {
    		mContext = context.getApplicationContext();
            this.context = context;
            this.service = service;
            this.activity = activity;
            this.folderId = folderId;
            
            mDialog = new ProgressDialog(context);
    		mDialog.setMessage(context.getResources().getString(R.string.pleaseWait));
    		mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    		mDialog.setIndeterminate(true);
    		mDialog.setProgress(0);
    		mDialog.setMax(1);
    		// The Cancel button only closes the dialog; the listing keeps running.
    		mDialog.setButton(context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
    			@Override
    			public void onClick(DialogInterface dialog, int which) {
    				// do nothing
    				}
    			});
    		mDialog.show();
    }

             
    
    @Override
    protected List<File> doInBackground(String... params) {
    	List<File> files = listFiles();
    	
    	// Progress 1 reaches the dialog's max of 1.
    	publishProgress((long) 1);
    	
        return files;
    }
    
    @Override
    protected void onProgressUpdate(Long... progress) {
        mDialog.setProgress(progress[0].intValue());
    }
    
    @Override
    protected void onPostExecute(List<File> result) {
        mDialog.dismiss();
    }
    
    private List<File> listFiles() {
        FileList result = null;
        List<File> items = null;
        try {
          Drive.Files.List request = service.files().list()
              .setMaxResults(200)
              .setQ("trashed=false and '" + this.folderId + "' in parents");
          List<File> all = new ArrayList<File>();
          // Each page adds up to 200 items, and the loop stops once the next-page token is null or
          // empty, so 450 children arrive as pages of 200, 200 and 50.
          do {
            result = request.execute();
            if (result.getItems() != null) {
              all.addAll(result.getItems());
            }
            request.setPageToken(result.getNextPageToken());
          } while (request.getPageToken() != null && request.getPageToken().length() > 0);
          items = all;
        	
        } catch (UserRecoverableAuthIOException e) {
        	Log.e("ElleVel", e.getMessage(), e);
            Utils.log2File(e.getMessage());
              
        	// Asks the user to grant access through DriveActivity's authorization request; items
        	// stays null for this run.
        	this.activity.startActivityForResult(e.getIntent(), DriveActivity.REQUEST_AUTHORIZATION);
        } catch (IOException e) {
	        Log.e("ElleVel", e.getMessage(), e);
	        Utils.log2File(e.getMessage());
        }

      // Null after any IOException, otherwise a list that may be empty.
      return items;
    }
}
