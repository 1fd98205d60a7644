/*
 * Drives the file-list wait dialog from progress messages, which are told apart by the key their
 * data bundle holds. total shows dialog 0 unless a wait dialog is already showing. max, which
 * FetchFilesRunnable sends after listing, closes the dialog, passes the file list and utilities to
 * the application object and opens RestoreView in Dropbox browse mode. error only closes the
 * dialog.
 */
package com.ellevel.cloud.dropbox;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.ellevel.gui.BYMApplication;
import com.ellevel.gui.RestoreView;

class DropboxMessageHandler extends Handler {
        final DropboxActivity activity;
        DropboxMessageHandler(DropboxActivity dropboxActivity){
            activity = dropboxActivity;
        }
        @Override
        public void handleMessage(Message msg) {

            if (msg.getData().containsKey("total")) {
                // The isShowing check keeps a second total message from opening the dialog again.
                if (activity.waitDialog == null || !activity.waitDialog.isShowing()) {
                    activity.showDialog(0);
                }
            }
            else if (msg.getData().containsKey("max")) {
                activity.dismissDialog(0);
                // bundle up the file list and send to a reader
                BYMApplication.getMyContext().setDropboxFiles(activity.dropboxFiles);
                // The list and the utilities go through the application object because RestoreView
                // reads them from there and not from the intent.
                BYMApplication.getMyContext().setDropboxUtils(activity.dropboxUtils);
                Intent fileOpenIntent = new Intent(activity, RestoreView.class);
                fileOpenIntent.putExtra("dropbox_browse", true);
                activity.startActivity(fileOpenIntent);
            }
            else if(msg.getData().containsKey("error")){
                activity.dismissDialog(0);
            }
        }
    }
