/*
 * Runs the owner's uploadZip for one path on a worker thread and stores the outcome in slot 0 of
 * the caller's shared array, which the caller reads after join.
 */
package com.ellevel.cloud.drive;

class UploadTask implements Runnable {

    final GoogleDriveStorage owner;
    final boolean[] result;
    final String path;

    UploadTask(GoogleDriveStorage driveStorage, boolean[] resultSlot, String filePath) {
        super();
        owner = driveStorage;
        result = resultSlot;
        path = filePath;
    }

    @Override
    public void run() {
        result[0] = owner.uploadZip(path);
    }
}
