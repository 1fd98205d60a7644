/*
 * Asks the activity's session for the number of backup files. When at least one exists, it stores
 * the count under dropbox_backups_no, updates the safety level and calls downloadBackups. A null
 * session or a count of zero leaves everything unchanged.
 */
package com.ellevel.cloud.dropbox;

import unnamed.BackupFileUtils;

class CountBackupsRunnable implements Runnable {
        final DropboxActivity activity;
        CountBackupsRunnable(DropboxActivity dropboxActivity){
            activity = dropboxActivity;
        }

        @Override
        public void run() {
            if(activity.session != null) {
                int count = activity.session.countBackups();
                if(count > 0) {
                    BackupFileUtils.setIntPref(BackupFileUtils.getActivityPreferences(activity), "dropbox_backups_no", count);
                    BackupFileUtils.setSafetyLevel(count, activity);
                    activity.downloadBackups();
                }
            }
        }
    }
