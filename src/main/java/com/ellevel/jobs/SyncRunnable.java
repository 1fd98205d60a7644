/*
 * Runnable that runs the given sync job's runSync when executed.
 */
package com.ellevel.jobs;

class SyncRunnable implements Runnable {

    final BackupSyncJob syncJob;

    SyncRunnable(BackupSyncJob syncJob) {
        this.syncJob = syncJob;
    }

    @Override
    public void run() {
        syncJob.runSync();
    }
}
