package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * Backup operations for installed apps: listing, zipping APK and data, restoring data and
 * installing.
 */
public interface AppBackup
{

    int countApps ();

    int countSelected ( List<AppEntry> selected );

    String zipAppData ( AppEntry appEntry, String targetDir );

    boolean restoreAppData ( String fileName, String packageName, boolean isSystemApp );

    String zipApk ( AppEntry appEntry, String targetDir );

    boolean installApk ( String appFileName );

    ArrayList<AppEntry> listApps ();

    void setOutputDir ( String outputDir );

    String getOutputDir ();

}
