/*
 * Handles the cancel button of the upload progress dialog. It raises the shared stop flag that
 * DriveUploadTask polls before each file, closes the dialog and shows an abort message.
 */
package com.ellevel.cloud.drive;

import android.content.Context;
import android.content.DialogInterface;

import com.ellevel.R;
import com.ellevel.gui.BYMApplication;

import unnamed.BackupFileUtils;

/**
 * Cancel button handler for the Google Drive upload task
 * 
 */
class UploadCancelListener implements DialogInterface.OnClickListener {
	
	final Context context;
	final DriveUploadTask uploadTask;

	UploadCancelListener(DriveUploadTask task, Context context) {
		uploadTask = task;
		this.context = context;
	}
	@Override
	public void onClick(DialogInterface dialog, int whichButton) {
		// A file that is already uploading finishes first; the task stops at its next check.
		BYMApplication.getMyContext().setStop(true);
		uploadTask.progressDialog.dismiss();
		BackupFileUtils.showAlertDialog(context, context.getResources().getString(R.string.error), context.getResources().getString(R.string.errorsUserAborted));
	} 
}
