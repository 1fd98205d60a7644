/*
 * Posts EnableButtonRunnable to the UI thread, where Android requires view changes, so this can
 * run from any thread.
 */
package com.ellevel.cloud.dropbox;

class UiThreadPoster implements Runnable {
        final DropboxActivity activity;
        UiThreadPoster(DropboxActivity dropboxActivity){
            activity = dropboxActivity;
        }

        @Override
        public void run() {
            activity.runOnUiThread(new EnableButtonRunnable(this));
        }
    }
