/*
 * Handles a tap in the Drive account-name dialog. If the first entry of the name array is
 * non-empty, it stores the tapped name in the owner's preferences and reports an account-picker
 * success to the hosting DriveActivity. Otherwise it shows an error alert.
 */
package com.ellevel.cloud.drive;

import android.app.Activity;
import android.content.DialogInterface;

import com.ellevel.R;

import org.apache.commons.lang.StringUtils;

import unnamed.BackupFileUtils;

class AccountPickerListener implements DialogInterface.OnClickListener {

    final GoogleDriveStorage owner;
    final String[] accounts;

    AccountPickerListener(GoogleDriveStorage drive, String[] accountNames) {
        super();
        owner = drive;
        accounts = accountNames;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // Only entry 0 is tested, so an empty first name sends every tap to the error branch,
        // whatever position i was tapped.
        if (StringUtils.isNotEmpty(accounts[0])) {
            // Position i indexes the same array the dialog was built from. The cast below requires
            // owner.activity to be a DriveActivity.
            BackupFileUtils.setDriveAccount(owner.prefs, accounts[i]);
            ((DriveActivity) owner.activity).onActivityResult(DriveActivity.MY_REQUEST_ACCOUNT_PICKER,
                    Activity.RESULT_OK, null);
        } else {
            BackupFileUtils.showAlertDialog(owner.activity, owner.activity.getResources().getString(R.string.error),
                    owner.activity.getResources().getString(R.string.driveNoAccountName));
        }

    }
}
