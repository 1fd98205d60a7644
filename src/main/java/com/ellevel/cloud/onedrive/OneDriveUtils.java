/*
 * Keeps backups in a OneDrive folder named "ElleVel" at the drive root, with "apps" and "appsData"
 * subfolders inside it, all through a Live Connect client. Some constructors take ready-made
 * clients. Others build an auth client and set the connect client later, once login reports
 * CONNECTED; until then every network method returns null, false or zero. The backup folder id is
 * read from preferences at construction; upload and listing look it up or create it when it is
 * empty, and the field then keeps it. Folder and file calls wait for their results, and the shown
 * callers run them on a background thread or inside an AsyncTask.
 */
package com.ellevel.cloud.onedrive;

import unnamed.BackupException;
import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.ellevel.R;
import com.ellevel.gui.BYMApplication;
import com.ellevel.utils.Utils;
import com.dropbox.client2.DropboxAPI;
import com.microsoft.live.LiveAuthClient;
import com.microsoft.live.LiveAuthException;
import com.microsoft.live.LiveAuthListener;
import com.microsoft.live.LiveConnectClient;
import com.microsoft.live.LiveConnectSession;
import com.microsoft.live.LiveDownloadOperation;
import com.microsoft.live.LiveOperation;
import com.microsoft.live.LiveStatus;
import com.microsoft.live.OverwriteOption;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class OneDriveUtils {
	public final static String APPS = "apps";
	public final static String APPS_DATA = "appsData";

	/**
	 * Only one of activity and service is set, depending on the constructor; either one supplies
	 * the localized error string when an upload fails.
	 */
	private Activity activity;
	private Service service;
	/**
	 * Holds the backup folder id, the successful-upload counter and the safety level.
	 */
	SharedPreferences sharedPreferences;
	private LiveAuthClient mAuthClient;
	private LiveConnectClient client;
	/**
	 * Id of the root backup folder; null or empty until read from preferences or resolved by
	 * findOrCreateFolder().
	 */
	private String folderId;
	private boolean downloading;
	
	public OneDriveUtils(Activity activity, LiveAuthClient mAuthClient, LiveConnectClient client) {
		this.activity = activity;
		this.sharedPreferences = Utils.getSharedPreferences(this.activity);
		this.folderId = Utils.getPreferenceValue(this.sharedPreferences, "onedrive_folder_id");
		this.mAuthClient = mAuthClient;
		this.client = client;
	}

	public OneDriveUtils(Service service, LiveAuthClient mAuthClient, LiveConnectClient client) {
		this.service = service;
		this.sharedPreferences = Utils.getSharedPreferences(this.service);
		this.folderId = Utils.getPreferenceValue(this.sharedPreferences, "onedrive_folder_id");
		this.mAuthClient = mAuthClient;
		this.client = client;
	}
	
	/**
	 * This constructor does not read the folder id from preferences, so folderId starts null and
	 * the first upload or listing resolves it over the network.
	 */
	public OneDriveUtils(Service service) {
		this.service = service;
		this.sharedPreferences = Utils.getSharedPreferences(this.service);
		BYMApplication app = (BYMApplication)service.getApplication();
		mAuthClient = new LiveAuthClient(app, "YOUR_ONEDRIVE_CLIENT_ID");
		app.setAuthClient(mAuthClient);
		// initialize works asynchronously: client stays null until onAuthComplete runs, and auth
		// errors leave it null.
		mAuthClient.initialize(Arrays.asList(Config.SCOPES), new LiveAuthListener() {
			@Override
			public void onAuthError(LiveAuthException exception, Object userState) {
			}
			@Override
			public void onAuthComplete(LiveStatus status, LiveConnectSession session, Object userState) {
				// Any status other than CONNECTED leaves client null, so the instance stays
				// offline.
				if(status == LiveStatus.CONNECTED){
					client = new LiveConnectClient(session);
				}
			}
		});
	}

	/**
	 * Logs in like the Service constructor and tells the callback the outcome, posted to the main
	 * thread after this constructor returns.
	 */
	public OneDriveUtils(Context context, final OneDriveCallback<Void> callback) {
		this.sharedPreferences = Utils.getSharedPreferences(context);
		this.folderId = Utils.getPreferenceValue(this.sharedPreferences, "onedrive_folder_id");
		BYMApplication app = (BYMApplication) context.getApplicationContext();
		mAuthClient = new LiveAuthClient(app, "YOUR_ONEDRIVE_CLIENT_ID");
		app.setAuthClient(mAuthClient);
		mAuthClient.initialize(Arrays.asList(Config.SCOPES), new LiveAuthListener() {
			@Override
			public void onAuthError(final LiveAuthException exception, Object userState) {
				new android.os.Handler(android.os.Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						callback.failure(new BackupException(exception.getMessage(), exception));
					}
				});
			}
			@Override
			public void onAuthComplete(final LiveStatus status, LiveConnectSession session, Object userState) {
				// Unlike the Service constructor, both the error path and the completion path post
				// a result to the callback.
				if(status == LiveStatus.CONNECTED){
					client = new LiveConnectClient(session);
				}
				new android.os.Handler(android.os.Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						if (client != null) {
							callback.success(null);
						} else {
							// Reached when login completed without CONNECTED; the status is
							// included in the message.
							callback.failure(new BackupException("onedrive not connected: " + status));
						}
					}
				});
			}
		});
	}

	/**
	 * Runs the lookup on a new thread and stores the id only in preferences, not in this.folderId,
	 * so only instances built afterwards read it. Nothing happens when client is null.
	 */
	public void findOrCreateFolderNewThread(){
		if(client != null) {
			Thread t = new Thread(new Runnable() {
				public void run() {
					String id = findOrCreateFolder();
					if(sharedPreferences != null) {
						Utils.setPreferenceValue(sharedPreferences, "onedrive_folder_id", id);
					}
				}
			});
			t.start();
		}
	}
	
    /**
     * Returns the id of the top-level "ElleVel" folder, creating it under me/skydrive
     * when no such folder is found. Returns null when creation fails.
     */
    public String findOrCreateFolder(){
    	String id = null;
    	if(client != null) {
	    	id = getBYMFolderId();
	    	// True for both null and "", so a lookup that failed or found nothing leads to
	    	// creating the folder.
	    	if( !StringUtils.isNotEmpty(id)){
	    		try{
			        JSONObject body = new JSONObject();
			        body.put("name", "ElleVel");
			        body.put("description", "ElleVel");
			        LiveOperation operation = client.post("me/skydrive", body);
			        JSONObject result = operation.getResult();
			        // optString gives "" when the response has no id, so this method can return ""
			        // rather than null.
			        id = result.optString("id");
			        String name = result.optString("name");
	    		}
	    		catch(Exception ex) {
	    			System.out.println(ex);
	    			id = null;
	    		}
	    	}
    	}
    	return id;
    }
    
    /**
     * Scans only the drive root. The first folder entry named exactly "ElleVel" wins, and
     * files with that name are ignored. Returns null when there is no match or on any error.
     */
    public String getBYMFolderId() {
        String id = null; 
    	if(client != null) {
    		try{
		        LiveOperation operation = client.get("me/skydrive/files");
		        JSONObject result = operation.getResult();
		        JSONArray data = result.getJSONArray("data");
		        int entryCount = data.length();
		        
		        if(entryCount > 0){
		        	for(int i = 0; i < entryCount; i++) {
		        		JSONObject folder = data.getJSONObject(i);
		        		if("folder".equals(folder.optString("type"))) {
				        	if( "ElleVel".equals(folder.optString("name"))) {
				        		return folder.optString("id");
				        	}
		        		}
		        	}
		        }
    		}
    		catch(Exception ex) {
    			Utils.log2File(ex);
    		}
    	}
    	return id;
    }
    
    /**
     * Same as findOrCreateFolder() but for any folder name under a given parent. An empty inFolder
     * puts the folder at the drive root.
     */
    public String findOrCreateFolder(String folderName, String inFolder){
    	String id = null; 
    	if(client != null) {
	    	id = getFolderId(folderName, inFolder);
	    	if( !StringUtils.isNotEmpty(id)){
	    		try{
			        JSONObject body = new JSONObject();
			        body.put("name", folderName);
			        body.put("description", folderName);
			        LiveOperation operation;
			        if(StringUtils.isEmpty(inFolder)) {
			        	operation = client.post("me/skydrive", body);
			        }
			        else {
			        	operation = client.post(inFolder, body);
			        }
			        JSONObject result = operation.getResult();
			        id = result.optString("id");
			        String name = result.optString("name");
	    		}
	    		catch(Exception ex) {
	    			System.out.println(ex);
	    			id = null;
	    		}
	    	}
    	}
    	return id;
    }

    public String getFolderId(String folderName, String inFolder) {
        String id = null; 
    	if(client != null && !StringUtils.isEmpty(folderName)) {
    		try{
		        LiveOperation operation;
				// Example: inFolder "X" lists "X/files"; null or "" lists the drive root instead.
				if(StringUtils.isEmpty(inFolder)) {
					operation = client.get("me/skydrive/files");
				}
				else {
					operation = client.get(inFolder + "/files");
				}
		        JSONObject result = operation.getResult();
		        JSONArray data = result.getJSONArray("data");
		        int entryCount = data.length();
		        
		        if(entryCount > 0){
		        	for(int i = 0; i < entryCount; i++) {
		        		JSONObject folder = data.getJSONObject(i);
		        		if("folder".equals(folder.optString("type"))) {
				        	if(folderName.equals(folder.optString("name"))) {
				        		return folder.optString("id");
				        	}
		        		}
		        	}
		        }
    		}
    		catch(Exception ex) {
    			Utils.log2File(ex);
    		}
    	}
    	return id;
    }
    
    public boolean saveFileToOneDrive(String filePath, boolean overwrite)	{
    	boolean result = false;
    	if(client != null)	{
    		String mErrorMsg = null;
    		FileInputStream fis = null;
    		try {
				// Lazily resolves the backup folder on the first upload and keeps the id in the
				// field for later calls.
				if(StringUtils.isEmpty(folderId)) {
					folderId = findOrCreateFolder();
				}
    			File mFile = new File(filePath);
    			fis = new FileInputStream(mFile);
    			// Keeps everything from "backup_" onward: "/data/work/backup_a.zip" gives
    			// "backup_a.zip". A path without "backup_" makes indexOf return -1, substring
    			// throws, and the upload counts as failed.
    			String fileName = filePath.substring(filePath.indexOf("backup_"));
    			if(overwrite) {
    				client.upload(folderId, fileName, fis, mFile.length(), OverwriteOption.Overwrite);
    			}
    			else {
    				client.upload(folderId, fileName, fis, mFile.length(), OverwriteOption.DoNotOverwrite);
    			}
    			Utils.log2File("Uploaded to onedrive: " + fileName);
    		}
    		catch(Exception e) {
    			Utils.log2File(e);
    			// Set to the exception text first, so any failure leaves a non-empty message and a
    			// false result, even when only the localized text below would be missing.
    			mErrorMsg = String.valueOf(e);
    			Log.e("ElleVel", e.getMessage(), e);
    			if(activity != null) {
        			mErrorMsg = activity.getResources().getString(R.string.unknownError);
    			}
    			if(service != null) {
    				mErrorMsg = service.getResources().getString(R.string.unknownError);
    			}
    		}
    		finally {
    			if(fis != null) {
    				try {
    					fis.close();
    				} 
    				catch (IOException e) {
    				}
    			}
    		}
    		// The counter and safety level change only after a successful upload.
    		if(StringUtils.isEmpty(mErrorMsg)) {
	    		int backupsNo = Utils.getPreferenceIntValue(sharedPreferences, "onedrive_backups_no", 0);
	    		backupsNo++;
	    		Utils.setPreferenceIntValue(sharedPreferences, "onedrive_backups_no", backupsNo);
				// Level 2 when Utils judges the new count sufficient, otherwise level 1 once at
				// least one backup exists.
				if(Utils.isBackupsNoSafe(backupsNo)){
					Utils.setPreferenceIntValue(sharedPreferences, "safety_Level", 2);
				}
				else if(backupsNo > 0) {
					Utils.setPreferenceIntValue(sharedPreferences, "safety_Level", 1);
				}
    		}
    		result = StringUtils.isEmpty(mErrorMsg);
    	}
    	return result;
    }

    public boolean saveFileToOneDrive(String filePath, String inFolder, boolean overwrite)	{
    	boolean result = false;
    	if(client != null)	{
    		String mErrorMsg = null;
    		FileInputStream fis = null;
    		try {
    			File mFile = new File(filePath);
    			fis = new FileInputStream(mFile);
    			// Uses the part after the last "/": "/a/b/c.apk" gives "c.apk". This overload does
    			// not touch the backup counter or safety level.
    			String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
    			if(overwrite) {
    				client.upload(inFolder, fileName, fis, mFile.length(), OverwriteOption.Overwrite);
    			}
    			else {
    				client.upload(inFolder, fileName, fis, mFile.length(), OverwriteOption.DoNotOverwrite);
    			}
    			Utils.log2File("Uploaded to onedrive: " + fileName);
    		}
    		catch(Exception e) {
    			Utils.log2File(e);
    			Log.e("ElleVel", e.getMessage(), e);
    			if(activity != null) {
        			mErrorMsg = activity.getResources().getString(R.string.unknownError);
    			}
    			if(service != null) {
    				mErrorMsg = service.getResources().getString(R.string.unknownError);
    			}
    		}
    		finally {
    			if(fis != null) {
    				try {
    					fis.close();
    				} 
    				catch (IOException e) {
    				}
    			}
    		}
    		result = StringUtils.isEmpty(mErrorMsg);
    	}
    	return result;
    }
            
	public void uploadSyncApps(Context context) {
    	Utils.log2File("sync apps");
		String appsDir = Utils.getAppsDirectory(context);
		// The apps folder goes under the current backup folder id; if that id is null or empty,
		// findOrCreateFolder creates it at the drive root.
		String appsFolderId = findOrCreateFolder(APPS, folderId);
        File dir = new File(appsDir);
        File[] list = dir.listFiles();
        if(list != null) {
	        for (File f : list) {
	            if(f.isFile()) {
	            	// The path is built by plain concatenation, so the directory string must end
	            	// with a separator. Existing app files are not overwritten.
	            	saveFileToOneDrive(appsDir + f.getName(), appsFolderId, false);
	            }
	        }
        }
	}
	
	public void uploadSyncAppsData(Context context) {
    	Utils.log2File("sync apps data");
		String appsDataDir = Utils.getAppsDataDirectory(context);
		String appsDataFolderId = findOrCreateFolder(APPS_DATA, folderId);
        File dir = new File(appsDataDir);
        File[] list = dir.listFiles();
        if(list != null) {
	        for (File f : list) {
	            if(f.isFile()) {
	            	// Unlike app files, app data files overwrite any remote copy so the latest
	            	// state replaces the old one.
	            	saveFileToOneDrive(appsDataDir + f.getName(), appsDataFolderId, true);
	            }
	        }
        }
	}
	
    public List<JSONObject> listFiles() {
		List<JSONObject> result = null;		
    	if(client != null ) {
    		try {
    			if(StringUtils.isEmpty(folderId)) {
    				folderId = findOrCreateFolder();
    			}
    			LiveOperation operation = client.get(folderId + "/files");
    			JSONObject res = operation.getResult();
    			JSONArray data = res.getJSONArray("data");
    			Utils.log2File("onedrive listFiles: " + res);
    			// An empty folder yields an empty list, while no client or any error yields null,
    			// so callers can tell the two apart.
    			result = new ArrayList<JSONObject>();
    			if(data != null) {
    				for(int i = 0, j = data.length(); i < j; i++) {
    					result.add(data.getJSONObject(i));
    				}
    			}
    		} catch (Exception e) {
    			Utils.log2File(e);
    			Log.e("ElleVel", e.getMessage(), e);
    			result = null;
    		}
		}
		return result;
    }    
    
    /**
     * The folderId parameter hides the field. There is no lazy lookup here, so the caller must
     * pass a resolved id.
     */
    public List<JSONObject> listFiles(String folderId) {
		List<JSONObject> result = null;		
    	if(client != null ) {
    		try {
    			LiveOperation operation = client.get(folderId + "/files");
    			JSONObject res = operation.getResult();
    			JSONArray data = res.getJSONArray("data");
    			Utils.log2File("onedrive listFiles: " + res);
    			result = new ArrayList<JSONObject>();
    			if(data != null) {
    				for(int i = 0, j = data.length(); i < j; i++) {
    					result.add(data.getJSONObject(i));
    				}
    			}
    		} catch (Exception e) {
    			Utils.log2File(e);
    			Log.e("ElleVel", e.getMessage(), e);
    			result = null;
    		}
		}
		return result;
    }
    
    public void sortEntries(List<JSONObject> backupEntries) {
    	if(backupEntries != null) {
    		// Orders each file relative to each folder and by the timestamp in the file name. The
    		// list is then reversed, so the result is folders first, then files whose names do not
    		// parse, then parsed files newest first.
    		Collections.sort(backupEntries, new Comparator<JSONObject>() {
    			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
    			@Override
    			public int compare(JSONObject e1, JSONObject e2) {
    				int result = 1;
    				// A file before a folder gives a negative value and a folder before a file
    				// gives 1. Two folders compare equal.
    				if(!"folder".equals(e1.optString("type"))) {
    					if("folder".equals(e2.optString("type"))) {
    						result = -11;
    					}
    					else {
		    				Date date1 = null;
		    				Date date2 = null;
		    				try {
		    					// Skips the 7-character "backup_" prefix and parses the rest with
		    					// the yyyy-MM-dd-HH-mm-ss pattern; a parse failure leaves the date
		    					// null.
		    					date1 = format.parse(e1.optString("name").substring(7));
		    				} 
		    				catch (ParseException e) {
		    				}
		    				try {
		    					date2 = format.parse(e2.optString("name").substring(7));
		    				} 
		    				catch (ParseException e) {
		    				}
		    				if(date1 != null && date2 != null) {
		    					result = date1.compareTo(date2);
		    				}
		    				else if(date1 != null) {
		    					// A parsed name sorts before an unparsed one, which gives 1
		    					// through the default; two unparsed names compare equal.
		    					result = -1;
		    				}
		    				else if(date2 == null) {
		    					result = 0;
		    				}
    					}
    				}
    				else if("folder".equals(e2.optString("type"))) {
    					result = 0;
    				}
    				return result;
    			}
    		});
    		// Turns the ascending order upside down, so the newest backup comes right after any
    		// folders.
    		Collections.reverse(backupEntries);
    	}
    }
    
    /**
     * Linear search that returns the first entry whose file name equals name exactly, or null if
     * there is none or the list is null.
     */
    public static DropboxAPI.Entry findInFiles(String name, List<DropboxAPI.Entry> files) {
		if(files != null) {
			for(DropboxAPI.Entry f : files) {
				if(f.fileName().equals(name)) {
					return f;
				}
			}
		}
		return null;
	}
    
	public boolean downloadFile(JSONObject file, String directory)	{
		boolean result = false;
		if(client != null ) {
			try {
				String name = file.optString("name");
				// Refuses names that carry any path part, such as "a/b", "..\\x", "." or "..", so
				// the download can only create a file directly inside directory.
				if(!isPlainFileName(name)) {
					Utils.log2File("onedrive skipped file name: " + name);
					return false;
				}
				LiveDownloadOperation download = client.download(file.optString("id") + "/content");
				if(download != null) {
					// A download with zero or unknown length writes nothing and returns false.
					if (download.getContentLength() > 0) {
		                Utils.writeStream(download.getStream(), directory, name);       
		                result = true;
					}
				}
	    	} catch (Exception e) {
	    		Utils.log2File(e);
	    	}
		}
		return result;
	}	

	private static boolean isPlainFileName(String name) {
		return StringUtils.isNotEmpty(name)
				&& name.equals(new File(name).getName())
				&& name.indexOf('/') < 0
				&& name.indexOf('\\') < 0
				&& !".".equals(name)
				&& !"..".equals(name);
	}
	
	/**
	 * Counts the files in the backup folder; subfolders such as apps and appsData are left out. Any
	 * failure gives 0.
	 */
	public int getBackupsAmount() {
		int backupsNo = 0;
		try{
		    // Looks up the root folder afresh instead of using the cached field, so the count
		    // reflects the drive even when the field is stale or unset.
		    String folderId = getBYMFolderId();
		    if(folderId != null) {
			    List<JSONObject> files = listFiles(folderId);
			    if(files != null) {
			    	for(JSONObject file : files) {
			    		if(!"folder".equals(file.optString("type"))) {
			    			backupsNo++;
			    		}
			    	}
			    }
		    }
		}
		catch(Exception ex) {
		}
	    return backupsNo;
	}
	
}
