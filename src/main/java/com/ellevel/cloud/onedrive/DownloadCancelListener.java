/*
 * Cancel button of the download progress dialog: it raises the shared stop flag, closes the dialog
 * and tells the user the download was aborted.
 */
package com.ellevel.cloud.onedrive;

import android.content.Context;
import android.content.DialogInterface;

import com.ellevel.R;
import com.ellevel.gui.BYMApplication;

import unnamed.BackupFileUtils;

class DownloadCancelListener implements DialogInterface.OnClickListener {

	final OneDriveDownloadTask task;
	final Context context;

	DownloadCancelListener(OneDriveDownloadTask task, Context context) {
		this.task = task;
		this.context = context;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// signal the download task to stop
		BYMApplication.getMyContext().setStop(true);
		// The task checks the flag only before each file, so a file already downloading still
		// finishes after the dialog closes.
		task.progressDialog.dismiss();
		BackupFileUtils.showAlertDialog(context, context.getResources().getString(R.string.error), context.getResources().getString(R.string.errorsUserAborted));
	}
}
