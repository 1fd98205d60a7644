/*
 * Uploads the local backup files, then the app files, then the app-data files to OneDrive from an
 * AsyncTask, while a non-cancelable progress dialog advances one step per file. The constructor
 * gathers the file lists and shows the dialog, so it has to run on the UI thread. doInBackground
 * makes the waiting OneDriveUtils calls. onProgressUpdate moves the bar, and onPostExecute closes
 * the dialog and shows a success or error message.
 */
package com.ellevel.cloud.onedrive;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.ellevel.R;
import com.ellevel.utils.Utils;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class UploadBackups extends AsyncTask<Void, Long, Boolean> {
	private OneDriveUtils onedriveUtils;
    private Context context;
    private Context mContext;
    private String mErrorMsg;
	private final ProgressDialog mDialog;
    private String workingDirectory;
    private String appsDirectory;
    private String appsDataDirectory;
    private List<String> backupFileNames;
    private List<String> appsFileNames;
    private List<String> appsDataFileNames;
    private int filesAmount;
  
    public UploadBackups(Context context, OneDriveUtils onedriveUtils)
    {
        mContext = context.getApplicationContext();
        this.context = context;
        this.workingDirectory = Utils.getWorkingDirectoryFromPreferences(context);
        this.appsDirectory = Utils.getAppsDirectory(context);
    	this.appsDataDirectory = Utils.getAppsDataDirectory(context);
        this.backupFileNames = Utils.getBackupsFileNames(context);
        appsFileNames = Utils.getAppsFileNames(context);
        appsDataFileNames = Utils.getAppsDataFileNames(context);
        // The backup list must be non-null, while the app lists may be null. Example: 3 backups, 2
        // apps and no app-data list give a maximum of 5.
        filesAmount = backupFileNames.size();
        if(appsFileNames != null) {
        	filesAmount += appsFileNames.size();
        }
        if(appsDataFileNames != null) {
        	filesAmount += appsDataFileNames.size();
        }
        this.onedriveUtils = onedriveUtils;
        //prepare the dialog box
        mDialog = new ProgressDialog(context);
        //one progress step per file
        mDialog.setMax(filesAmount);
        //show a loading message
        mDialog.setMessage(context.getResources().getString(R.string.dropboxUploadingFiles));
        //horizontal progress bar
        mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mDialog.setProgress(0);
        //make it so users can't tap off the dialog to dismiss it
        mDialog.setCancelable(false);
        Utils.log2File("work dir" + workingDirectory);
        Utils.log2File("files amnt:" + filesAmount);
        //show the dialog
        mDialog.show();
    }
    
	@Override
    protected Boolean doInBackground(Void... args) 
    {
        //make sure error message is empty
        mErrorMsg = null;
        long fileNo = 0;
        // Backups go first through the overload that names files from "backup_" onward and updates
        // the backup counter.
        for(String file : backupFileNames) {
        	Utils.log2File("file:" + file);
	        try {
	        	onedriveUtils.saveFileToOneDrive(workingDirectory + file, false);
		        // Progress is published inside the try, after the upload call returns;
		        // saveFileToOneDrive reports its own failures through its return value, which is
		        // not checked here.
		        publishProgress(++fileNo);
	        }
	        catch (Exception e) {
	            Utils.log2File(e);
	            Log.e("ElleVel", e.getMessage(), e);
	        }
        }
        // If the root folder is not found, bymFolderId is null and both subfolders are created at
        // the drive root.
        String bymFolderId = onedriveUtils.getBYMFolderId();
        if(appsFileNames != null) {
        	String bymAppsFolderId = onedriveUtils.findOrCreateFolder(OneDriveUtils.APPS, bymFolderId);
        	for(String file : appsFileNames) {
            	Utils.log2File("app:" + file);
	        	// App files overwrite remote copies here, unlike in uploadSyncApps.
	        	onedriveUtils.saveFileToOneDrive(appsDirectory + file, bymAppsFolderId, true);
		        publishProgress(++fileNo);
        	}
        }
        if(appsDataFileNames != null) {
        	String bymAppDataFolderId = onedriveUtils.findOrCreateFolder(OneDriveUtils.APPS_DATA, bymFolderId);
        	for(String file : appsDataFileNames) {
            	Utils.log2File("app data:" + file);
	        	onedriveUtils.saveFileToOneDrive(appsDataDirectory + file, bymAppDataFolderId, true);
		        // fileNo keeps counting across all three loops, so it ends at filesAmount and the
		        // bar reaches its maximum.
		        publishProgress(++fileNo);
        	}
        }
        return StringUtils.isEmpty(mErrorMsg);       
    }
 
    @Override
    protected void onProgressUpdate(Long ... progress) {             
        if (mDialog != null) {
            // Runs on the UI thread, and the dialog max was set to the same count in the
            // constructor.
            mDialog.setProgress(progress[0].intValue());
        }
    }
  
    @Override
    protected void onPostExecute(final Boolean success) {
        //we're finished, dismiss the dialog
    	try {
            // dismiss can throw IllegalArgumentException when the dialog's window is no longer
            // attached, for example after the activity has gone.
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
            }
    	}
    	catch(IllegalArgumentException ex) {
    		
    	}
        
        //success is true if no error message was set
        if (success) {
            // Both messages use the context passed in, which must still be able to show a dialog.
            Utils.showOKDialog(context, context.getResources().getString(R.string.information), context.getResources().getString(R.string.dropboxUploadSuccess));
        }
        else {
            //upload produced an error, report it to the user
            Utils.showOKDialog(context, context.getResources().getString(R.string.error), mErrorMsg);
        }      
    }
}
