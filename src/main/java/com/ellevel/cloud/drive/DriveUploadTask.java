/*
 * Uploads local backup archives, then app files, then app-data files to Drive on a background
 * thread, behind a horizontal progress dialog with a cancel button. The constructor must run on
 * the UI thread: it shows the dialog, clears the shared stop flag, resolves the local directories
 * and sets the maximum to the file total. uploadAll walks the three lists with one counter and
 * polls the stop flag before each file. Backups go through uploadBackup, which skips archives
 * whose remote copy has the same size. Apps and app data go to GoogleDriveStorage. showResult
 * closes the dialog and reports the outcome.
 */
package com.ellevel.cloud.drive;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.ellevel.R;
import com.ellevel.gui.BYMApplication;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.FileContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.ChildList;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

import unnamed.BackupFileUtils;
import com.ellevel.utils.FileInfo;
import unnamed.SafFileUtils;

/**
 * 
 * Async task for uploading backups to Google Drive.
 * Shall be called from UI thread only, because progress dialog is created.
 *
 */
public class DriveUploadTask extends AsyncTask<Void, Long, Boolean> {
	/**
	 * Backup directory; each file name is appended to it by plain concatenation.
	 */
	private  String workDir;
	/**
	 * appDir and appDataDir come from the legacy getters and are passed to
	 * copyFileFromSafIfMissing. appPath and appDataPath are the paths that are uploaded and
	 * deleted.
	 */
	private  String appPath;
	private  String appDir;
	private String appDataPath;
	private String appDataDir;

	/**
	 * Package-visible so UploadCancelListener can dismiss it.
	 */
	final ProgressDialog progressDialog;
	private List<String> appFiles;
	private List<String> appDataFiles;
	private List<String> workFiles;
	private Context context;
	private int total;
	private String errorMessage;
	private GoogleDriveStorage driveManager;
	private String parentId;
	/**
	 * Static, so each new task overwrites the client shared by all instances.
	 */
	private static com.google.api.services.drive.Drive drive;
	private GoogleAccountCredential credential;
	
	public DriveUploadTask(Context ctx, Drive drv, DriveActivity act, String id, GoogleDriveStorage dm){
		super();
		this.context = ctx;
		drive = drv;
		parentId = id;
		driveManager = dm;
		progressDialog = new ProgressDialog(ctx);
		progressDialog.setMax(total);
		progressDialog.setMessage(ctx.getResources().getString(
				R.string.dropboxUploadingFiles));
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setProgress(0);
		progressDialog.setCancelable(false);
		progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, ctx.getString(R.string.cancel), new UploadCancelListener(this, ctx));
		// Clears the shared stop flag so that a cancel from an earlier upload does not stop this
		// one.
		BYMApplication.getMyContext().setStop(false);
		progressDialog.show();

		workDir = BackupFileUtils.getStorageDirectory(ctx);
		appDir = BackupFileUtils.getApplicationsDirectoryLegacy(ctx);
		appDataDir = BackupFileUtils.getApplicationsDataDirectoryLegacy(ctx);
		appPath = BackupFileUtils.getApplicationsDirectory(ctx);
		appDataPath = BackupFileUtils.getApplicationsDataDirectory(ctx);
		
		workFiles = BackupFileUtils.listBackupFiles(ctx);
		appFiles = BackupFileUtils.listAppFiles(ctx);
		appDataFiles = BackupFileUtils.listAppDataFiles(ctx);
		
		// The maximum equals every backup, app and app-data file, matching the single counter in
		// uploadAll. For example, 4 backups, 2 apps and 3 app-data files give 9.
		this.total = workFiles.size();
		if(appFiles != null){
			this.total += appFiles.size();
		}
		if(appDataFiles != null){
			this.total += appDataFiles.size();
		}
	
		progressDialog.setMax(this.total);
		
		BackupFileUtils.writeLog("work dir" + workDir);
	    BackupFileUtils.writeLog("files amnt:" + this.total);
	}
		
	
	@Override
	protected Boolean doInBackground(Void... params) {
			return uploadAll(params);
	}
	
	/**
	 * Uploads backups, then apps, then app data, sharing one counter. Only a backup that fails
	 * sets errorMessage, so the result reflects the first loop alone.
	 */
	protected Boolean uploadAll(Void... params){
		// counter runs across all three loops so the dialog's progress keeps rising.
		long counter = 0;
		errorMessage = null;
		boolean deleteFile = false;
		
		// OutOfMemoryError is caught outside the per-file try, so it ends the backup loop, but the
		// app loops still run.
		try {
			for (String fileName : workFiles) {
				BackupFileUtils.writeLog("file:" + fileName);
				try {
					// After cancel(true), onPostExecute, and so showResult, is not called. The
					// result dialog is left to whoever raised the flag, such as
					// UploadCancelListener.
					if(BYMApplication.getMyContext().isStop()){
						cancel(true);
						break;
					}

					// Its result decides whether the local file is deleted after the upload.
					deleteFile = SafFileUtils.copyFileFromSafIfMissing(context, workDir + fileName);
					boolean uploaded;
					// With a tree-URI storage directory on Lollipop and later, the upload reads
					// the local path that SafFileUtils maps the file to. Otherwise the plain path
					// is used.
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && SafFileUtils.isExternalStorageTreeUri(BackupFileUtils.getStorageDirectory(context))){
						uploaded = uploadBackup(SafFileUtils.getLocalFilePath(context, workDir + fileName));
					} else {
						uploaded = uploadBackup(workDir + fileName);
					}
					// A false result records the failure, but the loop goes on to the next file.
					if (!uploaded) {
						errorMessage = context.getResources().getString(R.string.unknownError);
					}

					// This is skipped when an exception is thrown above, and the result of the
					// delete is ignored.
					if (deleteFile) {
						new File(workDir + fileName).delete();
					}

					// Only files that get through without an exception are counted, so the bar can
					// stop short of its maximum.
					publishProgress(++counter);
				} catch (Exception ex) {
					Log.e("ElleVel", ex.getMessage(), ex);
					BackupFileUtils.logMessageAndThrowable("ElleVel", ex);
					errorMessage = context.getResources().getString(R.string.unknownError);
				}
			}
		} catch (OutOfMemoryError error){
			Log.e("ElleVel", error.getMessage(), error);
			BackupFileUtils.logMessageAndThrowable("ElleVel", error);
			errorMessage = context.getResources().getString(R.string.outOfMemoryError);
		}
		
		// App files have no per-file try, so a runtime exception here is not caught in this
		// method.
		for (String fileName : appFiles) {
			if(BYMApplication.getMyContext().isStop()){
				cancel(true);
				break;
			}
			BackupFileUtils.writeLog("app:" + fileName);

			// The local copy is made from appDir, but the file is uploaded and deleted from
			// appPath.
			deleteFile = SafFileUtils.copyFileFromSafIfMissing(context, appDir + fileName);
			try {
				driveManager.uploadToAppsFolder(appPath + fileName);
			} catch (DriveConfigException e){
				// This runs on the background thread, once for each failing file. The loop then
				// continues, and errorMessage is unchanged.
				BackupFileUtils.showAlertDialogResources(context, R.string.error, R.string.driveConfigDamaged);
			}
			if(deleteFile){
				new File(appPath + fileName).delete();
			}

			publishProgress(++counter);
		}
		

		// Same steps as the app loop, using the app-data directories and the app-data folder.
		for (String fileName : appDataFiles) {
			if(BYMApplication.getMyContext().isStop()){
				cancel(true);
				break;
			}
			BackupFileUtils.writeLog("app data:" + fileName);

			deleteFile = SafFileUtils.copyFileFromSafIfMissing(context, appDataDir + fileName);
			try {
				driveManager.uploadToAppsDataFolder(appDataPath + fileName);
			} catch (DriveConfigException e){
				BackupFileUtils.showAlertDialogResources(context, R.string.error, R.string.driveConfigDamaged);
			}
			if(deleteFile){
				new File(appDataPath + fileName).delete();
			}

			publishProgress(++counter);
		}
		
		return StringUtils.isEmpty(errorMessage);
	}
	
	
	@Override
	protected void onProgressUpdate(Long... progress){
		updateProgress(progress);
	}
	
	
	@Override
	protected void onPostExecute(final Boolean success) {
		showResult(success);
	}
	
	/**
	 * Runs on the UI thread with the running file count.
	 */
	protected void updateProgress(Long... progress){
		if(progressDialog != null){
			progressDialog.setProgress(progress[0].intValue());
		}
	}
	
	/**
	 * Closes the dialog, then shows either the success text or errorMessage under an error title.
	 */
	protected void showResult(Boolean result){
		try{
			if(progressDialog != null && progressDialog.isShowing()){
				progressDialog.dismiss();
			}
		} catch (IllegalArgumentException e){
			// has already been closed
		}
		
		if(result){
			BackupFileUtils.showAlertDialog(context, context.getResources().getString(R.string.information), context.getResources().getString(R.string.dropboxUploadSuccess));
		} else {
			BackupFileUtils.showAlertDialog(context, context.getResources().getString(R.string.error), errorMessage);
		}
	}
	
	/**
	 * uploads a .zip backup file
	 * @param path path to the backup archive
	 */
	private void uploadZip(String path){
		try {
			java.io.File fp = new java.io.File(path);
			FileContent content = new FileContent("application/zip", fp);
			com.google.api.services.drive.model.File file = new com.google.api.services.drive.model.File();
			file.setTitle(fp.getName());
			file.setMimeType("application/zip");
			List<ParentReference> parents = new LinkedList<ParentReference>();
			ParentReference parent = new ParentReference();
			parent.setId(parentId);
			parents.add(parent);
			file.setParents(parents);

			String existing = findFileId(path);
			if(existing == null){
				file = drive.files().insert(file, content).execute();
			} else {
				file = drive.files().update(existing, file, content).execute();
			}
		} catch (UserRecoverableAuthIOException e) {
			Log.e("ElleVel", e.getMessage(), e);
			BackupFileUtils.logMessageAndThrowable("ElleVel", e);
			((Activity)context).startActivityForResult(e.getIntent(), DriveActivity.REQUEST_AUTHORIZATION);
		} catch (IOException e) {
			Log.e("ElleVel", e.getMessage(), e);
			BackupFileUtils.logMessageAndThrowable("ElleVel", e);
		}
	}
	
	/**
	 * Returns the id of the first zip, not in the trash, whose title equals name, or null when
	 * none matches or the query fails. The query does not restrict the parent folder.
	 */
	private String findFileId(String name){
		FileList fileList = null;
		try {
			// quotes and backslashes in the title are escaped for the Drive query
			fileList = drive
					.files()
					.list()
					.setMaxResults(200)
					.setQ("title ='" + name.replace("\\", "\\\\").replace("'", "\\'") + "' and mimeType='application/zip' and trashed=false")
					.execute();
			
		} catch (IOException e) {
			Log.e("ElleVel", e.getMessage(), e);
			BackupFileUtils.writeLog(e.getMessage());
		}
		
		if(fileList != null){
			// The loop returns on its first pass, so only the first item is used.
			for(com.google.api.services.drive.model.File file : fileList.getItems()){
				return file.getId();
			}
		}
		
		return null;
	}
	
	/**
	 * uploads a .zip file without creating new revision
	 * @param path backup archive full path
	 * @return result
	 */
	public boolean uploadBackup(String path){
		boolean ret = true;
		try {
			java.io.File fp = new java.io.File(path);
			FileContent content = new FileContent("application/zip", fp);
			com.google.api.services.drive.model.File file = new com.google.api.services.drive.model.File();
			file.setTitle(fp.getName());
			file.setMimeType("application/zip");
			List<ParentReference> parents = new LinkedList<ParentReference>();
			ParentReference parent = new ParentReference();
			parent.setId(parentId);
			parents.add(parent);
			file.setParents(parents);

			FileInfo entry = findRemoteFile(path, drive);
			if(entry == null){
				file = drive.files().insert(file, content).execute();
			} else if(entry.getSize() == 0 || entry.getSize() != fp.length()) {
				file = drive.files().update(entry.getId(), file, content).execute();
			} else {
				// This returns before the counter update, so a skipped upload is not counted.
				return ret;
			}
			
			// file.size() counts the fields the response map holds, so an empty response is
			// treated as failure.
			if(file == null || file.size() == 0){
				// entry is the remote match found before the upload, and it is null for a new
				// insert.
				BackupFileUtils.writeLog("Upload to drive failed: " + entry);
				ret = false;
			} else {
				BackupFileUtils.writeLog("Uploaded to drive: " + entry);
			}
		} catch (UserRecoverableAuthIOException e) {
			Log.e("ElleVel", e.getMessage(), e);
			BackupFileUtils.logMessageAndThrowable("ElleVel", e);
			ret = false;
			// Asks for consent through the activity; the upload is still reported as failed.
			if(context != null){
				((Activity)context).startActivityForResult(e.getIntent(), DriveActivity.REQUEST_AUTHORIZATION);
			}
		} catch (IOException e) {
			Log.e("ElleVel", e.getMessage(), e);
			BackupFileUtils.logMessageAndThrowable("ElleVel", e);
			ret = false;
		}
		
		// Each upload that is sent and succeeds bumps the Drive backup counter. safety_Level
		// becomes 2 when isBackupsNoSafe accepts the count, otherwise 1 for any positive count.
		if (ret) {
			SharedPreferences appPrefs = BackupFileUtils.getAppPreferences(context);
			// Starts at 0 when the preference is absent, so the first counted upload stores 1.
			int backupsNo = BackupFileUtils.getIntPref(appPrefs, "google_drives_backups_no", 0) + 1;
			BackupFileUtils.setIntPref(appPrefs, "google_drives_backups_no", backupsNo);
			if (BackupFileUtils.isBackupsNoSafe(backupsNo)) {
				BackupFileUtils.setIntPref(appPrefs, "safety_Level", 2);
			} else if (backupsNo > 0) {
				BackupFileUtils.setIntPref(appPrefs, "safety_Level", 1);
			}
		}

		return ret;
	}
	
	/**
	 * Searches by the part of remotePath after the last slash, so /a/b/x.zip searches for x.zip.
	 * It looks at every zip not in the trash, regardless of folder, and returns the first match's
	 * id and size, or null.
	 */
	private FileInfo findRemoteFile(String remotePath, Drive drive) {
		int pos = remotePath.lastIndexOf("/");
		String baseName = remotePath.substring(pos + 1);

		FileList fileList = null;
		try {
			// quotes and backslashes in the title are escaped for the Drive query
			fileList = drive
					.files()
					.list()
					.setMaxResults(200)
					.setQ("title ='" + baseName.replace("\\", "\\\\").replace("'", "\\'") + "' and mimeType='application/zip' and trashed=false")
					.execute();
			
		} catch (IOException e) {
			BackupFileUtils.logException(e);
			Log.e("ElleVel", e.getMessage(), e);
		}
		
		if(fileList != null){
			for(com.google.api.services.drive.model.File file : fileList.getItems()){
				return new FileInfo(file.getId(), file.getFileSize().longValue());
			}
		}
		
		return null;
	}
	
	/**
	 * Returns the children of the parentId folder, or null when the request fails.
	 */
	private ChildList listChildren(){
		ChildList children = null;
		try {
			children = drive.children().list(parentId).execute();
		} catch (IOException e) {
			Log.e("ElleVel", e.getMessage(), e);
			BackupFileUtils.writeLog(e.getMessage());
			return null;
		}
		
		return children;
	}
}
