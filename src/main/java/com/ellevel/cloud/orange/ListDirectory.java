/*
 * Lists the cloud root and its apps and appsData subfolders on a background thread, collecting
 * file ids and names into a FilesFolders. It then starts the download or upload task with that
 * result and any JSON error message. A spinner dialog is shown from the constructor and closed in
 * onPostExecute, before the next task, which shows its own dialog, is created on the UI thread.
 */
package com.ellevel.cloud.orange;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.ellevel.R;
import com.ellevel.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * List directory for Orange Cloud
 * 
 */
public class ListDirectory extends AsyncTask<Integer, Long, FilesFolders > {
	private Context context;
	private final ProgressDialog mDialog;
	private OrangeUtils orangeUtils;
	private FilesFolders filesFolders;

	private Integer mode;
	private String mErrorMsg;

	/**
	 * Raw listings kept from the last run. Each folder listing is a JSON object with files and
	 * subfolders arrays, and each entry has an id and a name.
	 */
	JSONObject root;
	JSONObject apps;
	JSONObject appsData;
	JSONArray rootFiles;
	JSONArray appsFiles;
	JSONArray appsDataFiles;
	
	/**
	 * mode picks what follows the listing: 1 downloads, 2 uploads, and any other value only
	 * closes the dialog. The dialog is shown here, so this must be constructed on the UI thread.
	 */
	public ListDirectory(Integer mode, Context context, OrangeUtils orangeUtils) {
		this.context = context;
		this.mode = mode;
		this.orangeUtils = orangeUtils;
		
		Utils.getMaxBackupsValue(context);
		mDialog = new ProgressDialog(context);
		mDialog.setMax(1);
		
		mDialog.setMessage(context.getResources().getString(R.string.dropboxListingFiles));
		mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mDialog.setProgress(0);
		mDialog.show();
	}
	
	@Override
	protected FilesFolders doInBackground(Integer... params) {
		filesFolders = new FilesFolders();
		
		// A null id lists the root folder. A null reply ends the task early, but onPostExecute
		// still hands on the filesFolders field, which then holds only the empty lists made above.
		root = orangeUtils.listFolders(null);
		if (root == null) {
			return null;
		}
		
		try {
			// org.json's getJSONArray throws JSONException when the key is missing or is not an
			// array. A reply without files or subfolders therefore jumps to the catch, leaving the
			// lists as filled so far.
			rootFiles = root.getJSONArray("files");
			
			// Each subfolder is checked by name, so apps and appsData may come
			// in any order.
			JSONArray rootSubfolders = root.getJSONArray("subfolders");
			if (rootSubfolders != null) {
				// Handles two entries per pass, s and s + 1, with the second guarded for odd
				// counts. With three subfolders, s = 0 covers entries 0 and 1; s = 2 covers entry
				// 2, and its second entry is skipped because 3 < 3 fails.
				for (int s = 0; s < rootSubfolders.length(); s += 2) {
				JSONObject folderInfo = rootSubfolders.getJSONObject(s);
				FileInfo fileInfo = new FileInfo(folderInfo.getString("id"), folderInfo.getString("name"));
				filesFolders.getSubFolders().add(fileInfo);
				if ("apps".equals(folderInfo.getString("name"))) {
					// The apps folder is listed at once with a second blocking call. If that reply
					// is null, appsFiles stays unset and no apps entries are collected.
					apps = orangeUtils.listFolders(folderInfo.getString("id"));
					if (apps != null) {
						appsFiles = apps.getJSONArray("files");
					}
				} else if ("appsData".equals(folderInfo.getString("name"))) {
					appsData = orangeUtils.listFolders(folderInfo.getString("id"));
					if (appsData != null) {
						appsDataFiles = appsData.getJSONArray("files");
					}
				}
				
				if (s + 1 < rootSubfolders.length()) {
				folderInfo = rootSubfolders.getJSONObject(s + 1);
				fileInfo = new FileInfo(folderInfo.getString("id"), folderInfo.getString("name"));
				filesFolders.getSubFolders().add(fileInfo);
				if ("apps".equals(folderInfo.getString("name"))) {
					apps = orangeUtils.listFolders(folderInfo.getString("id"));
					if (apps != null) {
						appsFiles = apps.getJSONArray("files");
					}
				} else if ("appsData".equals(folderInfo.getString("name"))) {
					appsData = orangeUtils.listFolders(folderInfo.getString("id"));
					if (appsData != null) {
						appsDataFiles = appsData.getJSONArray("files");
					}
				}
				
				}
				}
				
				// Files are gathered only after every subfolder is handled, so an exception during
				// the subfolder pass leaves backups, apps and appsData empty.
				if (rootFiles != null) {
					JSONObject fileJSON;
					FileInfo file;
					for (int i = 0; i < rootFiles.length(); i++) {
						fileJSON = rootFiles.getJSONObject(i);
						file = new FileInfo(fileJSON.getString("id"), fileJSON.getString("name"));
						filesFolders.getBackups().add(file);
					}
				}
				
				if (appsFiles != null) {
					JSONObject fileJSON;
					FileInfo file;
					for (int i = 0; i < appsFiles.length(); i++) {
						fileJSON = appsFiles.getJSONObject(i);
						file = new FileInfo(fileJSON.getString("id"), fileJSON.getString("name"));
						filesFolders.getApps().add(file);
					}
				}
				
				if (appsDataFiles != null) {
					JSONObject fileJSON;
					FileInfo file;
					for (int i = 0; i < appsDataFiles.length(); i++) {
						fileJSON = appsDataFiles.getJSONObject(i);
						file = new FileInfo(fileJSON.getString("id"), fileJSON.getString("name"));
						filesFolders.getAppsData().add(file);
					}
				}
				
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// The message travels to the next task, which treats any non-empty message as failure.
			mErrorMsg = e.getMessage();
		}
		
		return filesFolders;
	}
	
	@Override
	protected void onProgressUpdate(Long... progress) {
		mDialog.setProgress(progress[0].intValue());
	}
	
	@Override
	protected void onPostExecute(FilesFolders result) {
		mDialog.dismiss();
		// mode is an Integer, so equals(1) compares it with the boxed value rather than by
		// reference.
		if (mode.equals(1)) {
			DownloadBackups downloadBackups = new DownloadBackups(context, orangeUtils, filesFolders, mErrorMsg);
			downloadBackups.execute();
		} else if (mode.equals(2)) {
			UploadBackups uploadBackups = new UploadBackups(context, orangeUtils, filesFolders, mErrorMsg);
			uploadBackups.execute();
		}
	}
}
