/*
 * Runnable that asks the activity's session how many backups the cloud account holds. When there
 * is at least one, it stores the count under orange_cloud_backups_no, updates the safety level
 * from it and restores folders.
 */
package com.ellevel.cloud.orange;

import android.content.SharedPreferences;

import unnamed.BackupFileUtils;

class BackupCountChecker implements Runnable{
    final OrangeActivity activity;
    BackupCountChecker(OrangeActivity parent){
        this.activity = parent;
    }


    @Override
    public void run() {
        // We need to get the number of backups in the cloud account
        if(activity.session != null){
            int backups = activity.session.countBackups();
            // A count of zero or less changes nothing, so the stored count and safety level keep
            // their previous values.
            if(backups > 0){
                SharedPreferences prefs = BackupFileUtils.getActivityPreferences(activity);
                BackupFileUtils.setIntPref(prefs, "orange_cloud_backups_no", backups);
                BackupFileUtils.setSafetyLevel(backups, activity);
                activity.restoreFolders();
            }
        }

    }
}
