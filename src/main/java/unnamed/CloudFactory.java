/*
 * Turns a cloud kind string into a factory whose create builds a CloudStorage over DriveUtils;
 * "CLOUD_GOOGLE" is the only kind handled, and any other kind, null included, throws
 * IllegalArgumentException.
 */
package unnamed;

import android.app.Service;
import android.content.Context;

import com.ellevel.cloud.drive.DriveUtils;

/**
 * Builds the CloudStorage of a cloud kind ("CLOUD_GOOGLE") over the app's cloud utils.
 */
public abstract class CloudFactory {

    public abstract CloudStorage create(Context context);

    public static CloudFactory getFactory(String kind) {
        if ("CLOUD_GOOGLE".equals(kind)) {
            return new CloudFactory() {
                @Override
                public CloudStorage create(Context context) {
                    // The context is cast to Service, so a plain Context that is not a Service
                    // throws ClassCastException here.
                    return new GoogleCloud(new DriveUtils((Service) context));
                }
            };
        }
        throw new IllegalArgumentException("unknown cloud: " + kind);
    }

    /**
     * Google Drive through DriveUtils, the same calls as the scheduled backup of BackupService.
     */
    private static class GoogleCloud implements CloudStorage {
        private final DriveUtils driveUtils;
        private String errors = "";

        GoogleCloud(DriveUtils driveUtils) {
            this.driveUtils = driveUtils;
        }

        @Override
        public boolean upload(String file, boolean apps, boolean appsData, Context context) {
            // Errors are cleared at the start of each call, so getErrors reports only the most
            // recent upload.
            errors = "";
            boolean result = driveUtils.saveFileToDrive(file);
            if (!result) {
                errors = "drive upload failed: " + file;
            }
            // The apps and app-data uploads run even when the archive upload failed, and neither
            // affects the returned result or the error text.
            if (apps) {
                driveUtils.uploadSyncApps(context);
            }
            if (appsData) {
                driveUtils.uploadSyncAppsData(context);
            }
            return result;
        }

        @Override
        public String getErrors() {
            return errors;
        }
    }
}
