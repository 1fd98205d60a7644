/*
 * Wraps one shared cloud-storage client and auth session, and uses them to mirror local backup,
 * apps and appsData files into the user's top-level cloud folder and two named subfolders.
 * initialize must run before any instance method, because it builds the static session, API client
 * and entry stack that every method reads. sync makes blocking folder listings, collects the
 * remote names into a FilesFolders, then uploads each local file that has no match in the
 * corresponding remote list. getBackupsAmount counts top-level files whose names contain
 * "backup_". Asynchronous errors are routed to failure, which re-authenticates only when told the
 * failure is an auth failure.
 */
package com.ellevel.cloud.orange;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import unnamed.BitmapLruCache;
import org.apache.commons.lang.StringUtils;
import com.ellevel.utils.Utils;
import com.orange.labs.sdk.OrangeCloudAPI;
import com.orange.labs.sdk.OrangeListener;
import com.orange.labs.sdk.exception.OrangeAPIException;
import com.orange.labs.sdk.session.AuthSession;

import java.io.File;
import java.util.List;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrangeUtils {
	
	/**
	 * Passed to AuthSession when initialize creates the shared session.
	 */
	final static String APP_KEY = "YOUR_APP_KEY";
	final static String APP_SECRET = "YOUR_APP_SECRET";
	final static String APP_REDIRECT_URI = "myapp://bym";
	
	/**
	 * Static, so every OrangeUtils instance shares one session and one client; both are built only
	 * on the first initialize call.
	 */
	static AuthSession session = null; 
	static OrangeCloudAPI<AuthSession> mApi = null;
	static Stack<OrangeCloudAPI.Entry> mStack = null;
	static String mainStateNonce = null;
	
	public static AuthSession getSession(){
		return session;
	}
	
	public static void initialize(Context context){
		// The stack is replaced on every initialize call, unlike session and mApi, so entries
		// pushed by earlier browseFolders calls are dropped.
		mStack = new Stack<OrangeCloudAPI.Entry>();
		if(session == null){
			session = new AuthSession(context, APP_KEY,
					APP_SECRET, APP_REDIRECT_URI);
		}
		if(mApi == null){
			mApi = new OrangeCloudAPI<AuthSession>(session);
		}
				
		// A new image cache is attached on every call, even when mApi already existed.
		mApi.setImageCache(new BitmapLruCache());
	}
	
	
	/**
	 * Asks the client to create the folder with a null parent; the success callback does nothing
	 * and waitHandler is not used, so the caller gets no signal when it finishes.
	 */
	public void createFolder(String folderName, final Handler waitHandler){
		mApi.createFolder(null, folderName, 
					new OrangeListener.Success<OrangeCloudAPI.Entry>() {
						@Override
						public void onResponse(OrangeCloudAPI.Entry entry) { 
						}			
					}, new OrangeListener.Error() {
							@Override
							public void onErrorResponse(OrangeAPIException exception) {
							failure(exception, false);
						}
					});
	}
	
	/**
	 * On success the listed entry is pushed onto the shared stack before the "max" message is
	 * sent, so whoever handles waitHandler can read the new entry from the top of mStack.
	 */
	public void browseFolders(OrangeCloudAPI.Entry newEntry, final Handler waitHandler){
		mApi.listFolder(newEntry, 
					new OrangeListener.Success<OrangeCloudAPI.Entry>() {
						@Override
						public void onResponse(OrangeCloudAPI.Entry entry) { 
							mStack.push(entry);
							Utils.sendMessage(waitHandler, "max", "");
						}			
					}, new OrangeListener.Error() {
							@Override
							public void onErrorResponse(OrangeAPIException exception) {
								failure(exception, false);
							}
						});
	}
	
	/**
	 * Blocking call; sync reads the result as an object with "files" and "subfolders" arrays, and
	 * passes null for the top-level listing or a subfolder id otherwise.
	 */
	public JSONObject listFolders(String folderName){
		return mApi.listFolderMy(folderName);
	}
	
	/**
	 * Sends the local file under its own name into the folder with the given id; backups pass
	 * null. Returns the client's success flag.
	 */
	public boolean uploadFile(File file, String folderName){
		return mApi.uploadMy(Uri.fromFile(file), folderName, file.getName());
	}
	
	public void downloadFile(String fileName, String toFile){
		mApi.download(fileName, toFile);
	}
	
	/**
	 * Unless isAuthFailure is true the exception is dropped; every caller in this class passes
	 * false.
	 */
	public void failure(OrangeAPIException exception, boolean isAuthFailure) {
		if(isAuthFailure){  
			//session not valid, ask again for authorisation
			mApi.getSession().startAuthentication();
		}
	}

	/**
	 * Returns false only when the top-level listing is null; upload results do not affect the
	 * return value.
	 */
	public boolean sync(Context context){
		boolean success = true;
		FilesFolders filesFolders = new FilesFolders();
		
		String appsParentId = "";
		String appsDataParentId = "";
		JSONArray appsFiles = null;
		JSONArray appsDataFiles = null;
		
		JSONObject files = listFolders(null);
		
		if(files == null){
			success = false;
		}else{
			try {
				// getJSONArray throws JSONException when a key is missing; the catch below ends
				// processing but success stays true.
				JSONArray filesPairs = files.getJSONArray("files");
				JSONArray subfolders = files.getJSONArray("subfolders");
				
				if(subfolders != null){
					// Only the first two subfolders are inspected. An empty array throws
					// JSONException here, so nothing is uploaded.
					JSONObject folderInfo = subfolders.getJSONObject(0);
					FileInfo fileInfo = new FileInfo(folderInfo.getString("id"), folderInfo.getString("name"));
					filesFolders.getSubFolders().add(fileInfo);
					// A subfolder named apps or appsData has its contents listed and its id kept
					// as the upload target; a subfolder with another name is only recorded in
					// getSubFolders.
					if("apps".equals(folderInfo.getString("name"))){
						JSONObject appsFilePairs = listFolders(folderInfo.getString("id"));
						appsParentId = folderInfo.getString("id");
						if(appsFilePairs != null){
							appsFiles = appsFilePairs.getJSONArray("files");
						}
					}else if("appsData".equals(folderInfo.getString("name"))){
						JSONObject appsDataFilePairs = listFolders(folderInfo.getString("id"));
						appsDataParentId = folderInfo.getString("id");
						if(appsDataFilePairs != null){
							appsDataFiles = appsDataFilePairs.getJSONArray("files");
						}
					}
					// The same check runs on the second subfolder, so the order [appsData, apps]
					// fills both parent ids.
					if(subfolders.length() > 1){
					folderInfo = subfolders.getJSONObject(1);
					fileInfo = new FileInfo(folderInfo.getString("id"), folderInfo.getString("name"));
					filesFolders.getSubFolders().add(fileInfo);
					if("apps".equals(folderInfo.getString("name"))){
						JSONObject appsFilePairs = listFolders(folderInfo.getString("id"));
						appsParentId = folderInfo.getString("id");
						if(appsFilePairs != null){
							appsFiles = appsFilePairs.getJSONArray("files");
						}
					}else if("appsData".equals(folderInfo.getString("name"))){
						JSONObject appsDataFilePairs = listFolders(folderInfo.getString("id"));
						appsDataParentId = folderInfo.getString("id");
						if(appsDataFilePairs != null){
							appsDataFiles = appsDataFilePairs.getJSONArray("files");
						}
					}					
					}
					// Files directly in the top-level folder count as backups.
					if(filesPairs != null){
						for (int i = 0; i < filesPairs.length(); i++) {
							JSONObject fileJSON = filesPairs.getJSONObject(i);
							FileInfo file = new FileInfo(fileJSON.getString("id"), fileJSON.getString("name"));
							filesFolders.getBackups().add(file);
						}
					}
					if(appsFiles != null){
						for (int i = 0; i < appsFiles.length(); i++) {
							JSONObject fileJSON = appsFiles.getJSONObject(i);
							FileInfo file = new FileInfo(fileJSON.getString("id"), fileJSON.getString("name"));
							filesFolders.getApps().add(file);
						}
					}
					if(appsDataFiles != null){
						for (int i = 0; i < appsDataFiles.length(); i++) {
							JSONObject fileJSON = appsDataFiles.getJSONObject(i);
							FileInfo file = new FileInfo(fileJSON.getString("id"), fileJSON.getString("name"));
							filesFolders.getAppsData().add(file);
						}
					}
		
					// Local paths are built by plain string concatenation below, so these
					// directory strings must end with a path separator.
					String workingDirectory = Utils.getWorkingDirectoryFromPreferences(context);
					String appsDirectory = Utils.getAppsDirectory(context);
					String appsDataDirectory = Utils.getAppsDataDirectory(context);
					List<String> backupFileNames = Utils.getBackupsFileNames(context);
					List<String> appsFileNames = Utils.getAppsFileNames(context);
					List<String> appsDataFileNames = Utils.getAppsDataFileNames(context);
									
					String fileName;
					File mFile;
					
					for(String s: backupFileNames){
					    fileName = s;
					    mFile = new File(workingDirectory + fileName);
					    final FileInfo file = new FileInfo(fileName);
					    // Membership uses FileInfo.equals between a FileInfo built from the name
					    // alone and remote entries built from id and name.
					    if(!filesFolders.getBackups().contains(file)){
					        uploadFile(mFile, null);
					    }
					}
					
					for(String s: appsFileNames){
				    	fileName = s;
				    	mFile = new File(appsDirectory + fileName);
			        	final FileInfo file = new FileInfo(fileName);
				        if(!filesFolders.getApps().contains(file)){
				        	// If no apps subfolder was found, appsParentId is still "", and that
				        	// is what gets passed as the parent.
				        	uploadFile(mFile, appsParentId);
				        }
					}
					
					for(String s: appsDataFileNames){
						fileName = s;
					    mFile = new File(appsDataDirectory + fileName);
					    final FileInfo file = new FileInfo(fileName);
					    if(!filesFolders.getAppsData().contains(file)){
					    	uploadFile(mFile, appsDataParentId);
					    }
					}	
				}
			} catch (JSONException e) {
				// Any JSON error stops the remaining uploads, yet sync still reports success.
				e.printStackTrace();
			}
		}        
        
		return success;
    }
	
	
	/**
	 * Substring test, not a prefix test: for names ["backup_1.zip", "notes.txt", "old_backup_2"]
	 * the result is 2. On any exception the count reached so far is returned.
	 */
	public int getBackupsAmount(){
		int amount = 0;
		try{
			JSONObject files = listFolders(null);
			if(files == null){
				amount = 0;
			}else{
				JSONArray filesPairs = files.getJSONArray("files");
				if(filesPairs != null){
					for (int i = 0; i < filesPairs.length(); i++) {
						JSONObject fileJSON = filesPairs.getJSONObject(i);
						String fileName =  fileJSON.getString("name");
						if(StringUtils.isNotEmpty(fileName) && fileName.contains("backup_")){
							amount++;
						}
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		} 		
		
		return amount;
	}
}
