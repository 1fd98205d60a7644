/*
 * Background task that uploads local backup, apps and appsData files to the cloud through
 * OrangeUtils, while a horizontal progress dialog advances one step per file. The constructor
 * reads the directories and file-name lists and shows the dialog at once, so it has to run on the
 * UI thread. doInBackground takes the apps and appsData parent ids from the given FilesFolders and
 * uploads every backup to the top-level folder. It uploads apps and appsData files only when their
 * names are missing from the remote lists. onPostExecute dismisses the dialog and shows either a
 * success message or mErrorMsg.
 */
package com.ellevel.cloud.orange;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.ellevel.R;
import com.ellevel.utils.Utils;

import java.io.File;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class UploadBackups extends AsyncTask<Void, Long, Boolean> {

	private FilesFolders filesFolders;
	private Context context = null;
	private OrangeUtils orangeUtils = null;
	/**
	 * Total across all three lists; it becomes the dialog maximum, and each loop iteration
	 * publishes exactly one step, so progress ends at this value.
	 */
	private int filesAmount;
	private String workingDirectory;
	private List<String> backupFileNames;
	private String appsDirectory;
	private String appsDataDirectory;
	private List<String> appsFileNames;
	private List<String> appsDataFileNames;
	/**
	 * Set only when a backup upload fails, and it alone decides the task's result.
	 */
	private String mErrorMsg;
	
	private final ProgressDialog mDialog;
	
	public UploadBackups(Context context, OrangeUtils orangeUtils, 
			FilesFolders mFilesFolders, String errorMsg){
		super();
		this.context = context;
		this.filesFolders = mFilesFolders;
		this.workingDirectory = Utils.getWorkingDirectoryFromPreferences(context);
		this.appsDirectory = Utils.getAppsDirectory(context);
		this.appsDataDirectory = Utils.getAppsDataDirectory(context);
		this.backupFileNames = Utils.getBackupsFileNames(context);
		this.appsFileNames = Utils.getAppsFileNames(context);
		this.appsDataFileNames = Utils.getAppsDataFileNames(context);
		this.filesAmount = backupFileNames.size();
		if(appsFileNames != null){
			this.filesAmount += appsFileNames.size();
		}
		if(appsDataFileNames != null){
			this.filesAmount += appsDataFileNames.size();
		}
		this.orangeUtils = orangeUtils;

		mDialog = new ProgressDialog(context);
		mDialog.setMax(filesAmount);
		mDialog.setMessage(context.getResources().getString(R.string.dropboxUploadingFiles));
		mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mDialog.setProgress(0);
		mDialog.setCancelable(false);
		
		Utils.log2File("work dir" + workingDirectory);
		Utils.log2File("files amnt:" + filesAmount);
		
		mDialog.show();
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		long counter = 0;
		mErrorMsg = null;
		
		String fileName;
		String localfile;
		boolean ok = true;
		File mFile;
		String appsParentId = "";
		String appsDataParentId = "";
		
		// Requires at least one subfolder; a second is read when present. Either one may be apps
		// or appsData.
		FileInfo folderInfo = filesFolders.getSubFolders().get(0);
		if("apps".equals(folderInfo.getName())){
			appsParentId = folderInfo.getId();
		}else if("appsData".equals(folderInfo.getName())){
			appsDataParentId = folderInfo.getId();
		}
		if(filesFolders.getSubFolders().size() > 1){
		folderInfo = filesFolders.getSubFolders().get(1);
		if("apps".equals(folderInfo.getName())){
			appsParentId = folderInfo.getId();
		}else if("appsData".equals(folderInfo.getName())){
			appsDataParentId = folderInfo.getId();
		}
		}
		
		for(String s: backupFileNames){
			fileName = s;
			
			Utils.log2File("uploadbackup file:" + fileName);
			
			localfile = workingDirectory + fileName;
			mFile = new File(localfile);

			// Backups are uploaded without checking the remote list, unlike the apps and appsData
			// loops.
			ok = orangeUtils.uploadFile(mFile, null);
			if (!ok) {
				mErrorMsg = "Error uploading file";
			}else{
				// The stored count grows only while no earlier backup has failed. For outcomes ok,
				// fail, ok it increases by 1.
				if(StringUtils.isEmpty(mErrorMsg)){
					SharedPreferences preferences = Utils.getSharedPreferences(context);
					int backupsNo = Utils.getPreferenceIntValue(preferences, "orange_cloud_backups_no", 0);
					backupsNo++;
					Utils.setPreferenceIntValue(preferences, "orange_cloud_backups_no", backupsNo);
					//safety level
					if(Utils.isBackupsNoSafe(backupsNo)){
						Utils.setPreferenceIntValue(preferences, "safety_Level", 2);
					}else if(backupsNo > 0){
						Utils.setPreferenceIntValue(preferences, "safety_Level", 1);
					}
				}
			}

			// Published after every file whatever the outcome, keeping progress in step with
			// filesAmount.
			publishProgress(++counter);
		}
		
		for(String s: appsFileNames){
			fileName = s;
			
			Utils.log2File("app:" + fileName);
			
			localfile = appsDirectory + fileName;
		    mFile = new File(localfile);
		    
        	FileInfo file = new FileInfo(fileName);
            if(!filesFolders.getApps().contains(file)){
                // The result is stored in ok but never in mErrorMsg, so failures here do not
                // change the final result.
                ok = orangeUtils.uploadFile(mFile, appsParentId);
            }
            
			publishProgress(++counter);
		}
	    
	    for(String s: appsDataFileNames){
	    	fileName = s;
	    	
	    	Utils.log2File("app data:" + fileName);
	    	
	        localfile = appsDataDirectory + fileName;
	        mFile = new File(localfile);
	        
	        FileInfo file = new FileInfo(fileName);
	        if(!filesFolders.getAppsData().contains(file)){
	            ok = orangeUtils.uploadFile(mFile, appsDataParentId);
	        }
	        
			publishProgress(++counter);
	    }

		// False only when at least one backup upload failed.
		if(StringUtils.isEmpty(mErrorMsg)){
			return true;
		}else{
			return false;
		}
	}
	
	@Override
	protected void onProgressUpdate(Long... progress) {
		if(mDialog != null){
			mDialog.setProgress(progress[0].intValue());
		}
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		// Dismiss can throw IllegalArgumentException when the dialog's window is no longer
		// attached, so the exception is swallowed to let the result dialog still be shown.
		try{
			if(mDialog != null && mDialog.isShowing()){
			    mDialog.dismiss();
			}
		}catch(IllegalArgumentException e){
			// ignored
		}
		if(result){
			Utils.showOKDialog(context, context.getResources().getString(R.string.information),
				context.getResources().getString(R.string.dropboxUploadSuccess));
		}else{
			Utils.showOKDialog(context, context.getResources().getString(R.string.error),
					mErrorMsg);
		}
	}
}
