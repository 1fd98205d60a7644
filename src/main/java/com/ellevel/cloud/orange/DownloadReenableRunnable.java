/*
 * Re-enables the activity's download button on the UI thread, reaching the activity through the
 * delay and click-listener chain.
 */
package com.ellevel.cloud.orange;

class DownloadReenableRunnable implements Runnable{
    final DownloadReenableDelay parent;
    DownloadReenableRunnable(final DownloadReenableDelay parent) {
        this.parent = parent;
    }
    @Override
    public void run() {
        parent.parent.activity.downloadButton.setEnabled(true);
    }
}
