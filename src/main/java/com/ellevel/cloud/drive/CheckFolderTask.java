/*
 * Lists the user's Drive files through the shared DriveActivity.service, which blocks on the
 * network, so it must run off the UI thread. An auth failure the user can fix launches the
 * returned intent with REQUEST_AUTHORIZATION so the activity can retry after consent. Any other
 * I/O failure is only written to logcat and the app log.
 */
package com.ellevel.cloud.drive;

import android.util.Log;

import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.IOException;

import unnamed.BackupFileUtils;

class CheckFolderTask implements Runnable {

	final DriveActivity activity;
	final String folderTitle;
	
	CheckFolderTask(DriveActivity a, String f) {
		activity = a;
		folderTitle = f;
	}
	
	public void run() {
		try { 
			File body = new File();
			body.setTitle(folderTitle);
			body.setMimeType("application/vnd.google-apps.folder");
			body.set("trashed", false);
			
			FileList files = DriveActivity.service.files().list().execute();
			
			if (files != null) {
				for (File file : files.getItems()) {
					
				}
			}
			
		} catch (UserRecoverableAuthIOException e) {
	        Log.e("ElleVel", e.getMessage(), e);
	        BackupFileUtils.writeLog(e.getMessage());
	        activity.startActivityForResult(e.getIntent(), DriveActivity.REQUEST_AUTHORIZATION);
	    } catch (IOException e) {
	        Log.e("ElleVel", e.getMessage(), e);
	        BackupFileUtils.writeLog(e.getMessage());
	    }
	}
}
