/*
 * Handles the cancel button of the apps-list backup dialog by stopping the running work, reporting
 * a user abort in an error alert and closing the results screen.
 */
package com.ellevel.gui;

import android.content.DialogInterface;

import com.ellevel.R;

import unnamed.BackupFileUtils;

class BackupAppsListCancelListener
implements DialogInterface.OnClickListener {
    final FileResultsView resultsView;

    BackupAppsListCancelListener(FileResultsView resultsview) {
        this.resultsView = resultsview;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        // Sets the application-wide stop flag before the dialog and activity are torn down.
        BYMApplication.getMyContext().setStop(true);
        this.resultsView.backupAppsListDialog.dismiss();
        BackupFileUtils.showAlertDialog(this.resultsView, this.resultsView.getResources().getString(R.string.error), this.resultsView.getResources().getString(R.string.errorsUserAborted));
        this.resultsView.finish();
    }
}
