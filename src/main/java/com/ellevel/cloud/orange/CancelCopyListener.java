/*
 * Cancel handler for the copy progress dialog: it raises the application-wide stop flag, dismisses
 * the dialog and shows a user-aborted error alert.
 */
package com.ellevel.cloud.orange;

import android.content.Context;
import android.content.DialogInterface;

import com.ellevel.R;
import com.ellevel.gui.BYMApplication;

import unnamed.BackupFileUtils;

class CancelCopyListener implements DialogInterface.OnClickListener
    {
        final CopyFilesTask task;
        final Context context;
        CancelCopyListener(final CopyFilesTask task, Context context)
        {
            this.task = task;
            this.context = context;
        }
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Each copy loop in CopyFilesTask reads this flag before every file and cancels the
            // task when it is set, so copying halts after the file in progress.
            BYMApplication.getMyContext().setStop(true);
            task.progressDialog.dismiss();
            BackupFileUtils.showAlertDialog(context, context.getResources().getString(R.string.error), context.getResources().getString(R.string.errorsUserAborted));
        }
    }
