/*
 * Starts a cloud upload from its button. When offline, it only shows a no-network error. When
 * online, it logs the start, disables the upload button for three seconds and runs a ListFilesTask
 * in mode 2, which hands the listing to UploadTask when done.
 */
package com.ellevel.cloud.orange;

import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.ellevel.R;
import com.ellevel.receiver.NetworkReceiver;

import unnamed.BackupFileUtils;

class UploadClickListener implements View.OnClickListener
    {
        final OrangeActivity activity;
        UploadClickListener(final OrangeActivity activity)
        {
            this.activity = activity;
        }
        @Override
        public void onClick(View v) {
            if (!NetworkReceiver.isOnline(activity)) {
                BackupFileUtils.showAlertDialog(activity, activity.getResources().getString(R.string.error), activity.getResources().getString(R.string.errorsNoNet));
            } else {
                BackupFileUtils.writeLog("orange upload start");
                if (activity.uploadButton != null) {
                    // Disable button pressed
                    activity.uploadButton.setEnabled(false);
                    // UploadReenableDelay fires after 3000 ms and re-enables the button on the UI
                    // thread, whether or not the upload has finished.
                    new Handler().postDelayed(new UploadReenableDelay(this), 3000);
                }
                try{
                    ListFilesTask task = new ListFilesTask(2, activity, activity.session);
                    task.execute();
                }
                catch (Exception e){
                    // Exceptions from building or starting the task are logged and swallowed, and
                    // the button still re-enables on its timer.
                    BackupFileUtils.logThrowable(e);
                    Log.e("ElleVel", e.getMessage(), e);
                }
            }
        }
    }
