/*
 * Lists and counts apps, zips an app's package file or private data into a target folder, restores
 * that data, and installs packages.
 */
package unnamed;

import com.ellevel.model.App;

import java.util.ArrayList;
import java.util.List;

public interface AppBackup
{

    int countApps ();

    int countSelected ( List<App> selected );

    String zipAppData ( App appEntry, String targetDir );

    boolean restoreAppData ( String fileName, String packageName, boolean isSystemApp );

    String zipApk ( App appEntry, String targetDir );

    boolean installApk ( String appFileName );

    ArrayList<App> listApps ();

    void setOutputDir ( String outputDir );

    String getOutputDir ();

}
