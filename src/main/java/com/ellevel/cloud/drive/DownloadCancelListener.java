/*
 * Handles the cancel button of the download progress dialog. It raises the application-wide stop
 * flag that the download loops poll, closes the dialog and tells the user the operation was
 * aborted.
 */
package com.ellevel.cloud.drive;

import android.content.Context;
import android.content.DialogInterface;

import com.ellevel.R;
import com.ellevel.gui.BYMApplication;

import unnamed.BackupFileUtils;

/**
 * Cancel button handler for the Google Drive download task
 * 
 */
class DownloadCancelListener implements DialogInterface.OnClickListener {

	final Context context;
	final DriveDownloadTask downloadTask;

	DownloadCancelListener(DriveDownloadTask task, Context context) {
		downloadTask = task;
		this.context = context;
	}

	@Override
	public void onClick(DialogInterface dialog, int whichButton) {
		// The running task only sees this flag at its next per-file check, so a file already being
		// copied finishes first.
		BYMApplication.getMyContext().setStop(true);
		downloadTask.progressDialog.dismiss();
		BackupFileUtils.showAlertDialog(context, context.getResources()
				.getString(R.string.error), context.getResources().getString(
						R.string.errorsUserAborted));
	}
}
