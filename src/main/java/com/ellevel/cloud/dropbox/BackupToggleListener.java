/*
 * Saves the Dropbox auto-upload switch to the activity's preferences on every change. When the
 * switch is turned on and the activity's backup flag is set, it opens FileResultsView with the
 * activity's extras. When it is turned on without that flag, it marks a backup sync as needed and
 * starts BackupSyncService if the device is online. Turning the switch off only saves the
 * preference.
 */
package com.ellevel.cloud.dropbox;

import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.CompoundButton;

import com.ellevel.gui.FileResultsView;
import com.ellevel.receiver.NetworkReceiver;
import com.ellevel.service.BackupSyncService;

import unnamed.BackupFileUtils;

class BackupToggleListener implements CompoundButton.OnCheckedChangeListener {
        /**
         * The owning activity, read for its preferences, backup flag and extras.
         */
        final DropboxActivity activity;
        BackupToggleListener(DropboxActivity dropboxActivity){
            activity = dropboxActivity;
        }

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            SharedPreferences preferences = BackupFileUtils.getActivityPreferences(activity);
            BackupFileUtils.setDropboxAutoUpload(preferences, isChecked);

            // The backup flag decides between opening the result screen and starting a sync, so
            // only one of the two runs for a given change.
            if (isChecked && activity.backup) {
                Intent configIntent = new Intent(activity, FileResultsView.class);
                configIntent.putExtras(activity.extras);
                activity.startActivity(configIntent);
            }
            else if(isChecked){
                BackupFileUtils.setBackupSyncNeeded(preferences, true);
                // Offline, only the sync-needed flag is set and no service is started.
                if(NetworkReceiver.isOnline(activity)){
                    Intent configIntent = new Intent(activity, BackupSyncService.class);
                    activity.startService(configIntent);
                }
            }
        }
    }
