/*
 * Builds and starts CloneService intents. The API 26 start path binds first, so the live service
 * can be told to begin work right after it is promoted to the foreground. setFlags fills an intent
 * with a fixed set of data kinds.
 */
package com.ellevel.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.RequiresApi;

public class CloneHelper {

    @RequiresApi(api = Build.VERSION_CODES.O)
    public static void bindAndStartForegroundCloneServiceOreo(Context context, Intent serviceIntent) {
        final Context finalContext = context;
        final Context mAppContext = context.getApplicationContext();
        try {
            // BIND_AUTO_CREATE creates the service if needed. The binding is dropped as soon as
            // the connection arrives, and the service stays up because it was also started.
            mAppContext.bindService(serviceIntent, new ServiceConnection() {
                public void onServiceConnected(ComponentName name, IBinder service) {
                    if (service instanceof CloneServiceBinder) {
                        CloneService cloneService = ((CloneServiceBinder) service).getService();
                        if (cloneService != null) {
                            // startForegroundService comes before startWorking. startWorking sets
                            // the started flag, so the onStartCommand that follows does no second
                            // setup.
                            finalContext.startForegroundService(serviceIntent);
                            cloneService.startWorking(serviceIntent);
                        }
                    }
                    mAppContext.unbindService(this);
                }

                public void onServiceDisconnected(ComponentName name) {
                }
            }, Context.BIND_AUTO_CREATE);
        } catch (RuntimeException e) {
            // If binding throws, the service is only started; its onStartCommand then calls
            // startWorking because the flag is still unset.
            finalContext.startForegroundService(serviceIntent);
        }
    }

    public static Intent getCloneIntent(Context context) {
        return new Intent(context, CloneService.class);
    }

    public static Class getCloneService() {
        return CloneService.class;
    }

    public static void setFlags(Intent intent, boolean isBackup, String ftpServerIP) {
        // setting cloning flags
        // hardcoding the flags instead of taking them from the preferences
        intent.putExtra("backup", isBackup);
        // FTP is always on. The server IP is added only for a backup, so the restore call's empty
        // IP is never stored.
        intent.putExtra("ftp", true);
        if(isBackup) {
            intent.putExtra("FTP_SERVER_IP", ftpServerIP);
        }
        intent.putExtra("callLog", true);
        intent.putExtra("settings", false);
        intent.putExtra("secure", false);
        intent.putExtra("sms", true);
        intent.putExtra("contacts", true);
        intent.putExtra("wifi", false);
        intent.putExtra("words", false);
        intent.putExtra("apns", false);
        intent.putExtra("calendar", true);
        intent.putExtra("apps", false);
        intent.putExtra("apps_data", false);
        intent.putExtra("apps_list_backup", false);
    }
}
