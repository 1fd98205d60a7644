package unnamed;

import android.content.Context;

/**
 * One cloud account that a finished backup is uploaded to.
 */
public interface CloudStorage {

    /**
     * Uploads the backup archive, then the apps and app-data folders when asked. True when the
     * archive upload succeeded.
     */
    boolean upload(String file, boolean apps, boolean appsData, Context context);

    String getErrors();
}
