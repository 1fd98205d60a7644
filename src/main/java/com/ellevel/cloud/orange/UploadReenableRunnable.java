/*
 * Re-enables the activity's upload button on the UI thread, reaching the activity through the
 * delay and click-listener chain.
 */
package com.ellevel.cloud.orange;

class UploadReenableRunnable implements Runnable{
    final UploadReenableDelay parent;
    UploadReenableRunnable(final UploadReenableDelay parent) {
        this.parent = parent;
    }
    @Override
    public void run() {
        parent.parent.activity.uploadButton.setEnabled(true);
    }
}
