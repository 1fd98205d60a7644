/*
 * Handles the cancel button of the cloud upload dialog by setting the application-wide stop flag,
 * closing the dialog, showing a long toast about the user abort and finishing the results
 * activity.
 */
package com.ellevel.gui;

import android.content.DialogInterface;
import android.widget.Toast;

import com.ellevel.R;

import unnamed.BackupFileUtils;

class UploadToOrangeCloudCancelListener
implements DialogInterface.OnClickListener {
    final FileResultsView resultsView;

    UploadToOrangeCloudCancelListener(FileResultsView resultsview) {
        this.resultsView = resultsview;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        BYMApplication.getMyContext().setStop(true);
        this.resultsView.uploadToOrangeCloudDialog.dismiss();
        // The toast uses the application context because the activity is finished on the next
        // line.
        Toast.makeText(this.resultsView.getApplicationContext(), this.resultsView.getResources().getString(R.string.errorsUserAborted), Toast.LENGTH_LONG).show();
        this.resultsView.finish();
    }
}
