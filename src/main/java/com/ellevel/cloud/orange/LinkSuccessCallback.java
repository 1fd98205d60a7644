package com.ellevel.cloud.orange;

import android.content.SharedPreferences;

import com.ellevel.R;

import unnamed.AuthSuccessListener;
import unnamed.BackupFileUtils;

/**
 * Runs when authentication completes.
 */
class LinkSuccessCallback implements AuthSuccessListener<String>
    {
        final OrangeActivity activity;
        LinkSuccessCallback(final OrangeActivity activity)
        {
            this.activity = activity;
        }
        @Override
        public void onSuccess(String result)
        {

            // Mark authentication as finished
            OrangeUtils.stateNonce = "mainStateNonce";

            // Activate the buttons because we're all good
            activity.authButton.setEnabled(true);
            activity.uploadButton.setEnabled(true);
            activity.downloadButton.setEnabled(true);
            activity.autoUploadCheck.setEnabled(true);
            activity.authButton.setText(R.string.orangeCloudUnLink);

            SharedPreferences prefs = BackupFileUtils.getActivityPreferences(activity);
            // We need to get the number of backups in the cloud account
            activity.startBackupCheck();
            if(activity.autoUploadCheck != null){
                // Set as true auto upload
                activity.autoUploadCheck.setChecked(true);
                // Mark that the device needs syncing
                BackupFileUtils.setBackupSyncNeeded(prefs, true);
            }
            // reload apps and appsData folders
            activity.session.loadFolder("apps", activity.progressHandler);
            activity.session.loadFolder("appsData", activity.progressHandler);
        }

    }
