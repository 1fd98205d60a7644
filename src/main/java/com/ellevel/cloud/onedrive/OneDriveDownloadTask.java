/*
 * Downloads the listed backup files, then the application files and application data files, into
 * their local directories on a background thread, with a horizontal progress dialog counting
 * finished files. The constructor sizes and shows the dialog and clears the shared stop flag, and
 * runDownloads checks that flag before each file so DownloadCancelListener can end the run. Any
 * error message makes the result false, whether it was passed in from the listing step or set by a
 * failed backup download. onPostExecute then removes excess backups and shows either success or
 * that message.
 */
package com.ellevel.cloud.onedrive;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.ellevel.R;
import com.ellevel.gui.BYMApplication;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

import unnamed.BackupFileUtils;

public class OneDriveDownloadTask extends AsyncTask<Void, Long, Boolean>  {

	/**
	 * Package-visible so that DownloadCancelListener can dismiss it.
	 */
	final ProgressDialog progressDialog;

	private final String logTag = "ElleVel-DriveDown";

	private Context context;
	private Context appContext;

	private int totalCount;
	private String rootPath;
	private List<JSONObject> files;
	private List<JSONObject> appsFiles;
	private List<JSONObject> appsDataFiles;
	private OneDriveUtils driveClient;
	/**
	 * Starts as the message passed in; a non-empty value at the end makes the task report failure.
	 */
	private String errorMessage;


	public OneDriveDownloadTask(Context context, OneDriveUtils driveClient, List<JSONObject> files,
			List<JSONObject> appsFiles, List<JSONObject> appsDataFiles, String errorMessage) {

		this.appContext = context.getApplicationContext();
		this.context = context;
		this.files = files;
		this.appsFiles = appsFiles;
		this.appsDataFiles = appsDataFiles;
		this.driveClient = driveClient;
		this.errorMessage = errorMessage;
		
		rootPath = BackupFileUtils.getStorageDirectory(context);
		int maxBackups = BackupFileUtils.getMaxBackupsNumber(context);
			
		// backup downloads are limited to the max number of backups
		if(files != null){
			totalCount = files.size();
		}
		
		progressDialog = new ProgressDialog(context);
		
		// Only backups are capped; every application and data file is counted.
		if(totalCount > maxBackups){
			totalCount = maxBackups;
		}
		
		if(appsFiles != null){
			totalCount = totalCount + appsFiles.size();
		}
		
		if(appsDataFiles != null){
			totalCount = totalCount + appsDataFiles.size();
		}
		
		// Example: 12 backups, a maximum of 10, 3 application files and 2 data files give a
		// maximum of 10 + 3 + 2 = 15.
		progressDialog.setMax(totalCount);
		progressDialog.setMessage(context.getResources().getString(R.string.dropboxDownloadingFiles));
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setProgress(0);
		progressDialog.setCancelable(false);
		// Because setCancelable(false) stops the back key from closing the dialog, cancelling goes
		// through this button and DownloadCancelListener.
		progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, context.getString(R.string.cancel), new DownloadCancelListener(this, context));

        // be prepared for the user to cancel this operation
        BYMApplication.getMyContext().setStop(false);

		progressDialog.show();
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		return runDownloads(params);
	}

	protected Boolean runDownloads(Void... params) {
		
		// With no backup list, as when listing threw before setting it, nothing is downloaded, not
		// even application files.
		if(files == null){
			return Boolean.FALSE;
		}
		
		int maxBackups = BackupFileUtils.getMaxBackupsNumber(context);

		// more backups than kept, so put the newest first
		if(files.size() > maxBackups){
			// Sorting matters only when some backups will be skipped, because the first maxBackups
			// non-folder entries in sorted order are the ones downloaded.
			driveClient.sortEntries(files);
		}

		// publish progress every time a download completes
		long i = 0;
		// The counter i runs on through all three loops, so it is both the dialog progress and, in
		// this loop, the number of backups fetched.
		for (JSONObject resource : files) {
			if (BYMApplication.getMyContext().isStop()) {
				// cancel(true) marks the task as cancelled, so AsyncTask calls onCancelled instead
				// of onPostExecute and neither the result dialog nor deleteExcessBackups runs.
				this.cancel(true);
				break;
			}

			// use the counter to limit downloads to the max number of backups
			if(i >= maxBackups){
				// Once the cap is reached, the remaining backups are skipped without leaving the
				// loop, so the stop flag is still checked for each one.
				continue;
			}
			
			try {
				// Folders are not downloaded and do not advance the count.
				if(!"folder".equals(resource.getString("type"))) {
					// A failed backup download records the error, but the loop moves on to the
					// next file and the counter still advances.
					if (!driveClient.downloadFile(resource, rootPath)) {
						errorMessage = context.getResources().getString(R.string.unknownError);
					}
					publishProgress(++i);
				}

			} catch (Exception e) {
				//handle the error
				BackupFileUtils.logException(e);
			} finally {
				// do nothing
			}
		}

		// restore applications if selected
		if(appsFiles != null){

			String appPath = BackupFileUtils.getApplicationsDirectory(context);

			for (JSONObject resource : appsFiles) {
				if (BYMApplication.getMyContext().isStop()) {
					this.cancel(true);
					break;
				}

				try {
					// Application files count toward progress whatever downloadFile returns; only
					// an exception skips the increment, and it is logged.
					driveClient.downloadFile(resource, appPath);
					publishProgress(++i);
				} catch (Exception e) {
					//handle the error
					BackupFileUtils.logException(e);
				} finally {
					// do nothing
				}
			}
		}

		// restore application data if selected
		if(appsDataFiles != null){

			String appDataPath = BackupFileUtils.getApplicationsDataDirectory(context);

			for (JSONObject resource : appsDataFiles) {
				if (BYMApplication.getMyContext().isStop()) {
					this.cancel(true);
					break;
				}

				try {
					driveClient.downloadFile(resource, appDataPath);
					publishProgress(++i);
				} catch (Exception e) {
					//handle the error
					BackupFileUtils.logException(e);
				} finally {
					// do nothing
				}
			}
		}

		// An error from any source, including the message handed over by the listing task, makes
		// the whole run a failure.
		if(StringUtils.isEmpty(errorMessage)){
			return Boolean.TRUE;
		}
		else{
			return Boolean.FALSE;
		}
	}
	
    protected void onProgressUpdate(Long... progress) {
    	if (progressDialog != null) {
    		progressDialog.setProgress(progress[0].intValue());
    	}
    }

	protected void onPostExecute(Boolean result) {

		try{
			// isShowing skips a dialog that the cancel button has already closed.
			if (progressDialog != null  && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		} catch(IllegalArgumentException e) {
			// ignore, the dialog is already detached from its window
		}

		// Called for both outcomes, before the result dialog appears.
		BackupFileUtils.deleteExcessBackups(context);
		
		if(result){
			BackupFileUtils.showAlertDialog(context, context.getResources().getString(R.string.information), context.getResources().getString(R.string.dropboxDownloadSuccess));
		}
		else{
			BackupFileUtils.showAlertDialog(context, context.getResources().getString(R.string.error), errorMessage);
		}
	}
}
