/*
 * Holds the BackupService only weakly, so getService returns null before onBind is called or once
 * the service has been collected.
 */
package com.ellevel.service;

import android.os.Binder;

import java.lang.ref.WeakReference;

public class BackupServiceBinder extends Binder {
    private WeakReference<BackupService> weakService;

    public BackupService getService() {
        return weakService == null ? null : weakService.get();
    }

    public void onBind(BackupService backupService) {
        weakService = new WeakReference<>(backupService);
    }
}
