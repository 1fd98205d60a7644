/*
 * Stores the auto-upload switch in preferences and acts only when the switch is turned on. In
 * backup mode it opens the file results screen with the activity's extras. Otherwise it flags that
 * a backup sync is needed and starts the sync service if the device is online. Turning the switch
 * off only stores the preference.
 */
package com.ellevel.cloud.orange;

import android.content.Intent;
import android.widget.CompoundButton;

import com.ellevel.gui.FileResultsView;
import com.ellevel.receiver.NetworkReceiver;
import com.ellevel.service.BackupSyncService;

import unnamed.BackupFileUtils;

class AutoUploadListener implements CompoundButton.OnCheckedChangeListener
    {
        final OrangeActivity activity;
        AutoUploadListener(final OrangeActivity activity)
        {
            this.activity = activity;
        }
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean value) {
            // Set the preference
            BackupFileUtils.setOrangeAutoUpload(activity.prefs, value);
            // We changed to true
            if(value && activity.backupMode){
                Intent intent = new Intent(activity, FileResultsView.class);
                intent.putExtras(activity.extras);
                activity.startActivity(intent);
            }
            else if(value){
                // The sync-needed flag is set even when offline, so the pending sync is recorded
                // although no service starts now.
                BackupFileUtils.setBackupSyncNeeded(activity.prefs, true);
                // Let's sync our device with the new data
                if(NetworkReceiver.isOnline(activity)) {
                    Intent intent;
                    // Launch the service
                    intent = new Intent(activity, BackupSyncService.class);
                    activity.startService(intent);
                }

            }
        }
    }
