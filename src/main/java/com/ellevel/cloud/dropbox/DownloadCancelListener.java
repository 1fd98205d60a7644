/*
 * Cancel button of the download progress dialog. It sets the shared stop flag that DownloadTask
 * checks before each entry, closes the progress dialog and shows a user-aborted error.
 */
package com.ellevel.cloud.dropbox;

import android.content.Context;
import android.content.DialogInterface;

import com.ellevel.R;
import com.ellevel.gui.BYMApplication;
import com.ellevel.gui.MyContext;

import unnamed.BackupFileUtils;

class DownloadCancelListener implements DialogInterface.OnClickListener {
	final DownloadTask task;
	final Context context;

	DownloadCancelListener(DownloadTask task, Context context) {
		this.task = task;
		this.context = context;
	}

	public void onClick(DialogInterface dialog, int which) {
    	MyContext appContext = BYMApplication.getMyContext();
    	// A file already downloading still finishes; the task stops at its next check of the flag.
    	appContext.setStop(true);
		task.progressDialog.dismiss();
        BackupFileUtils.showAlertDialog(context, context.getResources().getString(R.string.error),
                context.getResources().getString(R.string.errorsUserAborted));
	}
}
