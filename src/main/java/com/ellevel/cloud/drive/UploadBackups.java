/*
 * Uploads local backup zips, app files and app data files to a Drive folder in one background
 * pass, with a horizontal progress bar whose max is the total file count. The constructor reads
 * directories and file name lists from Utils. doInBackground then walks backups, apps and data in
 * that order, publishing progress as files finish. Backups go through saveBackupFileToDrive, which
 * skips same-size copies, replaces changed ones and counts successes in shared preferences; apps
 * and data go through DriveUtils. onPostExecute reports success or the last backup error in an OK
 * dialog.
 */
package com.ellevel.cloud.drive;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.ellevel.R;
import com.ellevel.utils.FileInfo;
import com.ellevel.utils.Utils;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.FileContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.ChildList;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class UploadBackups extends AsyncTask<Void, Long, Boolean> {
	private Context mContext;
	private final ProgressDialog mDialog;
	/**
	 * Static, so the Drive client set by the most recently constructed instance is shared by all
	 * instances.
	 */
	private static com.google.api.services.drive.Drive service;
	private Context context;
    private GoogleAccountCredential credential;
    private DriveUtils driveUtils;
    private String mErrorMsg;
    private String folderId;
    private String workingDirectory;
    private String appsDirectory;
    private String appsDataDirectory;
    private List<String> appsFileNames;
    private List<String> backupFileNames;
    private List<String> appsDataFileNames;
    /**
     * Total progress steps, used as the dialog max.
     */
    private int filesAmount;
	
    public UploadBackups(Context context, com.google.api.services.drive.Drive service, DriveActivity activity, String folderId, DriveUtils driveUtils) {
    		mContext = context.getApplicationContext();
            this.context = context;
            UploadBackups.service = service;
            this.folderId = folderId;
            this.driveUtils = driveUtils;
            
            this.workingDirectory = Utils.getWorkingDirectoryFromPreferences(context);
            
        	this.appsDirectory = Utils.getAppsDirectory(context);
            
            this.appsDataDirectory = Utils.getAppsDataDirectory(context);
        
            this.backupFileNames = Utils.getBackupsFileNames(context);
        
            this.appsFileNames = Utils.getAppsFileNames(context);
        
            this.appsDataFileNames = Utils.getAppsDataFileNames(context);	                
        
            // backupFileNames must be non-null, while the app and data lists may be null and then
            // add nothing; for example 3 backups, 2 apps and no data list give a max of 5.
            this.filesAmount = this.backupFileNames.size();
            if (this.appsFileNames != null) {
                this.filesAmount += this.appsFileNames.size();
            }
            
            if (this.appsDataFileNames != null) {
                this.filesAmount += this.appsDataFileNames.size();
            }
            
            Utils.log2File("work dir" + this.workingDirectory);
            Utils.log2File("files amnt:" + this.filesAmount);
            
            mDialog = new ProgressDialog(context);
            mDialog.setMax(this.filesAmount);
    		mDialog.setMessage(context.getResources().getString(R.string.dropboxUploadingFiles));
    		mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    		mDialog.setProgress(0);
    		// Not cancelable, so the dialog stays until onPostExecute dismisses it.
    		mDialog.setCancelable(false);
    		mDialog.show();
    }

             
    
    @Override
    protected Boolean doInBackground(Void... params) {
        long counter = 0;
        
        // Only the backup loop sets this: a backup that fails twice, or throws. Failures of app or
        // data uploads never change the result.
        mErrorMsg = null;
        
            //backups
        	try {
                for (String fileName : this.backupFileNames) {
                	Utils.log2File("file:" + fileName);
                	try {            	
                    	// A false result is retried once; a second failure is reported.
                    	// The counter still advances, but not when an exception escapes.
                    	if (!saveBackupFileToDrive(this.workingDirectory + fileName)) {
                    		//try one more time
                    		if (!saveBackupFileToDrive(this.workingDirectory + fileName)) {
                    			mErrorMsg = this.context.getResources().getString(R.string.backupUploadedToDriveError);
                    		}
                    	}
                    	publishProgress(++counter);
                  
                	} catch (Exception e) {
                		Log.e("ElleVel", e.getMessage(), e);
             			Utils.log2File("ElleVel", e);	                    
             			// A later backup that succeeds does not clear this, so any message set in
             			// the loop makes the task report failure.
             			mErrorMsg = this.context.getResources().getString(R.string.unknownError);
                	}
                }
         } catch (OutOfMemoryError omg) {
      		// An OutOfMemoryError ends the whole backup loop and skips the remaining backups, but
      		// app and data uploads still run, so counter then stays below the dialog max.
      		Log.e("ElleVel", omg.getMessage(), omg);
      		Utils.log2File("ElleVel", omg);
      		mErrorMsg = this.context.getResources().getString(R.string.outOfMemoryError);
         }
        
        //apps
        if (this.appsFileNames != null) {
            for (String fileName: this.appsFileNames) {
            	Utils.log2File("app:" + fileName);
            	// The result of saveAppToDrive is ignored; each file advances progress regardless.
            	driveUtils.saveAppToDrive(this.appsDirectory + fileName);
            	publishProgress(++counter);
            }
        }
            
        //data
        if (this.appsDataFileNames != null) {
            for (String fileName: this.appsDataFileNames) {
            	Utils.log2File("app data:" + fileName);
            	driveUtils.saveAppDataToDrive(this.appsDataDirectory + fileName);
            	publishProgress(++counter);
            }
        }

        // True only when no backup error message was set, that is when mErrorMsg is null or empty.
        return StringUtils.isEmpty(mErrorMsg);
    }
    
    /**
     * Uploads one path as a zip into folderId, updating the Drive file found by findFile when one
     * exists and inserting otherwise. Errors are logged, and a recoverable auth error starts the
     * authorization activity from the context, which must then be an Activity.
     */
    private void saveFileToDrive(String fileName) {
    	try {
    		java.io.File fileContent = new java.io.File(fileName);
    		FileContent mediaContent = new FileContent("application/zip", fileContent);
    		com.google.api.services.drive.model.File body = new com.google.api.services.drive.model.File();
    		body.setTitle(fileContent.getName());
    		body.setMimeType("application/zip");

    		List<ParentReference> parents = new LinkedList<ParentReference>();
    		ParentReference parent = new ParentReference();
    		parent.setId(this.folderId);
    		parents.add(parent);
    		body.setParents(parents);
    		
    		//check if file exists
    		String fileId = findFile(fileName);
    		if (fileId == null) {
	    		com.google.api.services.drive.model.File uploadedFile = 
	    				service.files().insert(body, mediaContent).execute();
    		} else {
	    		com.google.api.services.drive.model.File uploadedFile = service.files().update(fileId, body, mediaContent).execute();

    		}
    		
    	} catch (UserRecoverableAuthIOException e) {
    		Log.e("ElleVel", e.getMessage(), e);
            Utils.log2File("ElleVel", e);
    		((Activity)this.context).startActivityForResult(e.getIntent(), DriveActivity.REQUEST_AUTHORIZATION);
    	    
    	} catch (IOException ioe) {
    		Log.e("ElleVel", ioe.getMessage(), ioe);
    		Utils.log2File("ElleVel", ioe);
    	}
    }
    
    private String findFile(String fileName) {
    	FileList result = null;
    	try {
    	Drive.Files.List request = service.files().list()
                .setMaxResults(200)
                .setQ("title ='" + fileName.replace("\\", "\\\\").replace("'", "\\'") + "' and mimeType='application/zip' and trashed=false");
    	result = request.execute();
    	
    	} catch (IOException e) {
	        Log.e("ElleVel", e.getMessage(), e);
            Utils.log2File(e.getMessage());
    	}
    	
    	if (result != null) {
	        List<com.google.api.services.drive.model.File> files = result.getItems();
	        
	        // Returns the id of the first match only; null when nothing matched or the query
	        // failed.
	        for (com.google.api.services.drive.model.File file : files) {
	        	return file.getId();
	        }
    	}
    	
    	return null;
    }
    
    /**
     * Uploads one backup zip and returns whether it reached Drive: a missing file is inserted, a
     * file of equal non-zero size is left alone, and any other size is replaced by update. Only
     * real inserts and updates bump the backup count and safety level; the early return for an
     * unchanged file skips that bookkeeping.
     */
    public boolean saveBackupFileToDrive(String fileName) {
    	boolean success = true;
    	
    	try {
    		java.io.File fileContent = new java.io.File(fileName);
    		FileContent mediaContent = new FileContent("application/zip", fileContent);
    		com.google.api.services.drive.model.File body = new com.google.api.services.drive.model.File();
    		body.setTitle(fileContent.getName());
    		body.setMimeType("application/zip");

    		List<ParentReference> parents = new LinkedList<ParentReference>();
    		ParentReference parent = new ParentReference();
    		parent.setId(this.folderId);
    		parents.add(parent);
    		body.setParents(parents);
    		
    		//check if file exists 
    		FileInfo foundFile = findFileWithDetails(fileName, service);
    		com.google.api.services.drive.model.File uploadedFile = null;
    		if (foundFile == null) {
    			//if not then upload
	    		uploadedFile = service.files().insert(body, mediaContent).execute();
    		} else {
	    		//if exists and has same size then ommit
	    		if (foundFile.getSize() != 0
	    				&& foundFile.getSize() == fileContent.length()) {
	    			return true;
	    		} else {
	    			//if exists and has different size the replace
	    			uploadedFile = service.files().update(foundFile.getId(), body, mediaContent).execute();
    			}
    		}
    		
    		// size() counts the metadata fields in the response map, not bytes; an empty response
    		// is treated as a failed upload.
    		if (uploadedFile == null || uploadedFile.size() == 0) {
    			success = false;
    			// foundFile is null here when the file was newly inserted.
    			Utils.log2File("Upload to drive failed: " + foundFile);
    		} else {
    			Utils.log2File("Uploaded to drive: " + foundFile);
    		} 
    		
    		
    	} catch (UserRecoverableAuthIOException e) {
    		success = false;
    		Log.e("ElleVel", e.getMessage(), e);
            Utils.log2File("ElleVel", e);
            // Without a context the authorization prompt is skipped; the cast requires an
            // Activity.
            if (this.context != null) {
            	((Activity)this.context).startActivityForResult(e.getIntent(), DriveActivity.REQUEST_AUTHORIZATION);
            }
    	    
    	} catch (IOException ioe) {
    		success = false;
    		Log.e("ElleVel", ioe.getMessage(), ioe);
    		Utils.log2File("ElleVel", ioe);
    	}
    	
    	if (success) {	                    		
        	SharedPreferences sharedPreferences = Utils.getSharedPreferences(this.context);
        	// The count persists across runs, so a stored 4 becomes 5 after this upload.
        	int backupsNo = Utils.getPreferenceIntValue(sharedPreferences, "google_drives_backups_no", 0);
        	++backupsNo;
        	Utils.setPreferenceIntValue(sharedPreferences, "google_drives_backups_no", backupsNo);
            // Level 2 when Utils.isBackupsNoSafe accepts the count, otherwise 1 for any positive
            // count.
            if (Utils.isBackupsNoSafe(backupsNo)) {
                Utils.setPreferenceIntValue(sharedPreferences, "safety_Level", 2);
            } else if (backupsNo > 0) {
                Utils.setPreferenceIntValue(sharedPreferences, "safety_Level", 1);
            }
    	}

    	return success;
    }
    
    private FileInfo findFileWithDetails(String fileName,
			com.google.api.services.drive.Drive driveService) throws IOException {
		//strip file name from path
		String name = fileName.substring(fileName.lastIndexOf("/")+1);
		FileList result = null;
		
    	try {
    	Drive.Files.List request = driveService.files().list()
                .setMaxResults(200)
                .setQ("title ='" + name.replace("\\", "\\\\").replace("'", "\\'") + "' and mimeType='application/zip' and trashed=false");
    	result = request.execute();
    	
    	} catch (IOException e) {
    		Utils.log2File(e);
    		Log.e("ElleVel", e.getMessage(), e);
    		// Rethrown after logging, unlike findFile, so callers see the failure.
    		throw e;
    	}
    	
    	if (result != null) {
	        List<com.google.api.services.drive.model.File> files = result.getItems();
	        
	    	for (com.google.api.services.drive.model.File file : files) {
	        	// Only the first match is used; its Drive file size becomes the FileInfo size for
	        	// the same-size check.
	        	return new FileInfo(file.getId(), file.getFileSize().longValue());
	        }
    	}
    	
    	return null;
	}
    
    /**
     * Returns the child references of folderId, or null if the request fails.
     */
    private ChildList listFiles() {
        ChildList result = null;
        try {
        	result = service.children().list(this.folderId).execute();
        } catch (IOException e) {
	        Log.e("ElleVel", e.getMessage(), e);
	        Utils.log2File(e.getMessage());
        }

      return result;
    }
    
    @Override
    protected void onProgressUpdate(Long... progress) {
    	if (mDialog != null) {
    		// The long counter is narrowed to int for the progress bar.
    		mDialog.setProgress(progress[0].intValue());
    	}
    }
    
    @Override
    protected void onPostExecute(Boolean result) {
    	try {
        // An IllegalArgumentException from dismiss is swallowed so the result dialog is still
        // shown.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }       
    	} catch (IllegalArgumentException e) { //just in case of crash on dialog.dismiss
    		
    	}
        
        if (result) {
            // Both dialogs use the caller's context, which must still be able to show a dialog
            // when the task finishes.
            Utils.showOKDialog(this.context, context.getResources().getString(R.string.information), context.getResources().getString(R.string.dropboxUploadSuccess));
    	} else {
            // mErrorMsg comes only from failed uploads or exceptions in the backup loop.
            Utils.showOKDialog(this.context, context.getResources().getString(R.string.error), mErrorMsg);
    	}
    }
}
