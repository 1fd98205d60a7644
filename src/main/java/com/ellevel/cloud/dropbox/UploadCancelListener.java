/*
 * Cancel button of the upload progress dialog: it raises the shared stop flag, closes the task's
 * progress dialog and shows a user-aborted error.
 */
package com.ellevel.cloud.dropbox;

import android.content.Context;
import android.content.DialogInterface;

import com.ellevel.R;
import com.ellevel.gui.BYMApplication;

import unnamed.BackupFileUtils;

class UploadCancelListener implements DialogInterface.OnClickListener {
	final UploadTask task;
	final Context context;

	UploadCancelListener(UploadTask task, Context context) {
		this.task = task;
		this.context = context;
	}

	public void onClick(DialogInterface dialog, int which) {
    	// The cast to BYMApplication throws ClassCastException if getMyContext returns any other
    	// type; DownloadCancelListener uses the MyContext type instead.
    	BYMApplication appContext = (BYMApplication)BYMApplication.getMyContext();
    	appContext.setStop(true);
		task.progressDialog.dismiss();
        BackupFileUtils.showAlertDialog(context, context.getResources().getString(R.string.error),
                context.getResources().getString(R.string.errorsUserAborted));
	}
}
