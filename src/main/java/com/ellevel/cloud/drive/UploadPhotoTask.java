package com.ellevel.cloud.drive;

import android.util.Log;

import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.FileContent;
import com.google.api.services.drive.model.File;

import java.io.IOException;

import unnamed.BackupFileUtils;

/**
 * Uploads the photo at DriveActivity.fileUri as JPEG. The call blocks on the network, so it must
 * run off the UI thread.
 */
class UploadPhotoTask implements Runnable {

	final DriveActivity activity;
	
	UploadPhotoTask(DriveActivity a) {
		activity = a;
	}
	
	public void run() {
		try {
			
			java.io.File fileContent = null;
			FileContent mediaContent = null;
			File file = null;
			
			fileContent = new java.io.File(DriveActivity.fileUri.getPath());
			mediaContent = new FileContent("image/jpeg", fileContent);
			File body = new File();
            body.setTitle(fileContent.getName());
            body.setMimeType("image/jpeg");
			file = DriveActivity.service.files().insert(body, mediaContent).execute();

			// A null result gives no toast and no startCameraIntent call.
			if (file != null) {
				activity.showToast("Photo uploaded: " + file.getTitle());
				activity.startCameraIntent();
			}

		} catch (UserRecoverableAuthIOException e) {
			// Unlike the other tasks, this auth error is not logged. Only the intent is started,
			// with request code 2.
			activity.startActivityForResult(e.getIntent(), DriveActivity.REQUEST_AUTHORIZATION);
		} catch (IOException e) {
	        Log.e("ElleVel", e.getMessage(), e);
	        BackupFileUtils.writeLog(e.getMessage());
	    }
	}
}
