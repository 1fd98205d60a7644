/*
 * Gives bound clients the CloneService through a weak reference; getService returns null before
 * onBind or once the service is collected.
 */
package com.ellevel.service;

import android.os.Binder;

import java.lang.ref.WeakReference;

public class CloneServiceBinder extends Binder {
    private WeakReference<CloneService> weakService;

    public CloneService getService() {
        return weakService == null ? null : weakService.get();
    }

    public void onBind(CloneService cloneService) {
        weakService = new WeakReference<>(cloneService);
    }
}
