/*
 * Turns the activity's browse button back on; UiThreadPoster runs it on the UI thread.
 */
package com.ellevel.cloud.dropbox;

class EnableButtonRunnable implements Runnable {
        final UiThreadPoster owner;
        EnableButtonRunnable(UiThreadPoster uiThreadPoster){
            owner = uiThreadPoster;
        }

        @Override
        public void run() {
            owner.activity.browse.setEnabled(true);
        }
    }
