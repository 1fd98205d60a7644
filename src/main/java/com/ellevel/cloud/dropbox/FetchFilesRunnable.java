/*
 * Fetches the Dropbox file list into the activity and sorts it, sending a total message to the
 * wait handler before the work and a max message after it.
 */
package com.ellevel.cloud.dropbox;

import com.ellevel.R;

import unnamed.BackupFileUtils;

class FetchFilesRunnable implements Runnable {

        final DropboxActivity activity;
        FetchFilesRunnable(DropboxActivity dropboxActivity){
            activity = dropboxActivity;
        }

        @Override
        public void run() {
            BackupFileUtils.sendIntProgress(activity.waitHandler, "total", 0);
            // download the file list
            try {
                activity.dropboxFiles = activity.dropboxUtils.listFiles();
                activity.dropboxUtils.sortEntries(activity.dropboxFiles);
            }catch (Throwable t) {
                BackupFileUtils.logThrowable(t);
                // A failure is logged and shown as a network error, leaving dropboxFiles as it was
                // before the call.
                BackupFileUtils.showAlertDialogResources(activity, R.string.error, R.string.networkError);
            }
            finally {
                // max is sent in finally, so the handler closes the dialog and opens RestoreView
                // whether or not listing succeeded.
                BackupFileUtils.sendIntProgress(activity.waitHandler, "max", 0);
            }
        }
    }
