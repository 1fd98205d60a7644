/*
 * Uploads the file at filePath to Drive as application/zip, titled with the local file name,
 * through the shared DriveActivity.service. The insert blocks on the network, so it must run off
 * the UI thread.
 */
package com.ellevel.cloud.drive;

import android.util.Log;

import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.FileContent;
import com.google.api.services.drive.model.File;

import java.io.IOException;

import unnamed.BackupFileUtils;

class UploadZipTask implements Runnable {

	final DriveActivity activity;
	final String filePath;
	
	UploadZipTask(DriveActivity a, String f) {
		activity = a;
		filePath = f;
	}
	
	public void run() {
		try {
			
			java.io.File fileContent = new java.io.File(filePath);
			FileContent mediaContent = new FileContent("application/zip", fileContent);
			
			File body = new File();
	        body.setTitle(fileContent.getName());
	        body.setMimeType("application/zip");
			
			File file = DriveActivity.service.files().insert(body, mediaContent).execute();
			
		} catch (UserRecoverableAuthIOException e) {
	        // UserRecoverableAuthIOException is an IOException, so it must be caught first. Its
	        // intent lets the user grant access under REQUEST_AUTHORIZATION, while other I/O
	        // errors are only logged.
	        Log.e("ElleVel", e.getMessage(), e);
	        BackupFileUtils.writeLog(e.getMessage());
	        activity.startActivityForResult(e.getIntent(), DriveActivity.REQUEST_AUTHORIZATION);
	    } catch (IOException e) {
	        Log.e("ElleVel", e.getMessage(), e);
	        BackupFileUtils.writeLog(e.getMessage());
	    }
	}
}
