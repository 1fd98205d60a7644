package unnamed;

import java.io.File;

/**
 * The local side of a backup folder on a removable card (reached through SAF): files are
 * staged in the app's own folder on the internal card.
 */
public class SdCardUtils {

    /**
     * The local folder, created if missing; always ends with a separator.
     */
    public static String getSdCardPath() {
        String path = SafFileUtils.getAppExternalDataPath();
        new File(path).mkdirs();
        return path;
    }

    /**
     * Whether the backup folder setting names a SAF tree (a removable card) rather than a path.
     */
    public static boolean isExternalStorage(String storageDir) {
        return SafFileUtils.isExternalStorageTreeUri(storageDir);
    }
}
