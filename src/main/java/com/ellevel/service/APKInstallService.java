/*
 * Handles status intents from a PackageInstaller session. A pending-user-action status launches
 * the confirmation activity the installer supplies, and success broadcasts an install result with
 * code 0. Every other status logs the legacy status and message, then broadcasts code 1 with the
 * message and package name. After the switch it calls stopSelf and returns START_NOT_STICKY, so a
 * killed service is not restarted.
 */
package com.ellevel.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.util.Log;

import androidx.annotation.Nullable;

import unnamed.BackupFileUtils;
import unnamed.RunningAppsUtils;

public class APKInstallService extends Service {
    private ResultReceiver resultReceiver;

    private static final String TAG = "APKInstallService";

    /**
     * Resolves the label shown for an installed package; any failure, such as an unknown package
     * name, yields null.
     */
    public static String getAppLabel(Context context, String packageName) {
        try {
            PackageManager pm = context.getPackageManager();
            return pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString();
        } catch (Exception e) { }
        return null;
    }

    /**
     * Returning null means the service can only be started, not bound.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Maps a failure status to message text, and an unlisted status falls to the generic text. For
     * a blocked install it uses the label of the blocking package when that resolves, otherwise
     * the device-blocked text.
     */
    public String getErrorString(int i, String packageName) {
        switch (i) {
            case PackageInstaller.STATUS_FAILURE_ABORTED:
                return "getString(R.string.installer_error_aborted)";
            case PackageInstaller.STATUS_FAILURE_CONFLICT:
                return "getString(R.string.installer_error_conflict)";
            case PackageInstaller.STATUS_FAILURE_INCOMPATIBLE:
                return "getString(R.string.installer_error_incompatible)";
            case PackageInstaller.STATUS_FAILURE_INVALID:
                return "getString(R.string.installer_error_bad_apks)";
            case PackageInstaller.STATUS_FAILURE_STORAGE:
                return "getString(R.string.installer_error_storage)";
            case PackageInstaller.STATUS_FAILURE_BLOCKED:
                String blocker = packageName != null ? getAppLabel(this, packageName) : null;
                if (blocker == null)
                    blocker = "getString(R.string.installer_error_blocked_device)";
                return "getString(R.string.installer_error_blocked, " + blocker;
        }
        return "getString(R.string.installer_error_generic)";
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A missing status extra reads as -999, matches no case and so goes to the failure branch.
        int res = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -999);
        switch (res) {
            case PackageInstaller.STATUS_PENDING_USER_ACTION:
                Intent promptIntent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                // The new-task flag is needed because the activity is started from a service
                // context rather than an activity.
                promptIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    startActivity(promptIntent);
                } catch (Exception e) {
                    BackupFileUtils.logException(e);
                    Log.e("ElleVel", e.getMessage(), e);
                }
                break;

            case PackageInstaller.STATUS_SUCCESS:
                sendBroadcast( RunningAppsUtils.createInstallResult( (byte)0, null, null));
                break;
            default:
                // Builds a log line of key=value pairs: the legacy status, then a pipe and the
                // status message. The pipe is added even when the legacy part is absent, so a
                // message-only line starts with it.
                StringBuilder str = new StringBuilder();
                if(intent.hasExtra("android.content.pm.extra.LEGACY_STATUS")) {
                    str.append("android.content.pm.extra.LEGACY_STATUS");
                    str.append("=");
                    str.append(intent.getIntExtra("android.content.pm.extra.LEGACY_STATUS", -1));
                }
                if(intent.hasExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)) {
                    str.append("|");
                    str.append(PackageInstaller.EXTRA_STATUS_MESSAGE);
                    str.append("=");
                    str.append(intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
                }
                BackupFileUtils.writeLog(str.toString());
                Log.i("ElleVel", str.toString());
                StringBuilder msgStr = new StringBuilder();
                intent.getExtras().keySet();
                if(intent.hasExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)) {
                    msgStr.append(intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
                }
                // The package name defaults to an empty string, not null, when the extra is
                // absent.
                String packageName = "";
                if(intent.hasExtra(PackageInstaller.EXTRA_PACKAGE_NAME)) {
                    packageName = intent.getStringExtra(PackageInstaller.EXTRA_PACKAGE_NAME);
                }
                sendBroadcast( RunningAppsUtils.createInstallResult( (byte)1, msgStr.toString(), packageName) );
                break;
        }
        stopSelf();
        return START_NOT_STICKY;
    }
}
