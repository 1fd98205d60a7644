/*
 * Delayed step that runs three seconds after an upload click and posts UploadReenableRunnable to
 * the activity's UI thread.
 */
package com.ellevel.cloud.orange;

class UploadReenableDelay implements Runnable {
    final UploadClickListener parent;
    UploadReenableDelay(UploadClickListener parent) {
        this.parent = parent;
    }
    @Override
    public void run() {
        // After 3 sec
        parent.activity.runOnUiThread(new UploadReenableRunnable(this));
    }
}
