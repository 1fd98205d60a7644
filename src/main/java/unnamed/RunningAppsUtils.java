package unnamed;

import android.content.Intent;

/**
 * Broadcasts about app installs made during an apps restore.
 */
public class RunningAppsUtils {

    public static final String ACTION_APK_INSTALL_RESULT = "ACTION_APK_INSTALL_RESULT";

    /**
     * kind 0 = installed, 1 = failed (with the installer's message and the package name).
     */
    public static Intent createInstallResult(byte kind, String message, String packageName) {
        Intent intent = new Intent(ACTION_APK_INSTALL_RESULT);
        intent.putExtra("ACTION_APK_INSTALL_KIND", kind);
        intent.putExtra("ACTION_APK_INSTALL_MESSAGE", message);
        intent.putExtra("ACTION_APK_INSTALL_PACKAGE", packageName);
        return intent;
    }
}
