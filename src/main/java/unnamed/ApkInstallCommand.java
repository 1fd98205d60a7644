/*
 * Root-shell command that collects the output lines of an install command and, through its
 * callbacks, sets the installSuccess and finished flags of the owning RootAppBackup, which
 * installApk polls until finished turns true.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

import com.stericson.RootTools.execution.CommandCapture;

import org.apache.commons.lang.StringUtils;

class ApkInstallCommand extends CommandCapture
{
    /**
     * Holds every output line in arrival order; it is only scanned once the command completes.
     */
    List<String> output = new ArrayList<String> ();
    boolean terminated = false;
    final RootAppBackup owner;

    ApkInstallCommand ( RootAppBackup rootAppBackup, int id, String... command )
    {

        super ( id, command );
        owner = rootAppBackup;
    }

    @Override
    public void commandOutput ( int id, String std )
    {

        super.commandOutput ( id, std );
        output.add ( std );
    }

    @Override
    public void commandTerminated ( int id, String reason )
    {

        // Logs and sets owner.finished, so installApk stops polling and reports failure.
        BackupFileUtils.writeLog ( "install apk " + this.getCommand () + " terminated reason: " + output );
        owner.finished = true;
    }

    @Override
    public void commandCompleted ( int id, int exitCode )
    {

        BackupFileUtils.writeLog ( "install apk exitCode: " + exitCode );
        BackupFileUtils.writeLog ( "install apk output: " + output );
        if ( output != null )
        {
            for (
                    String item : output )
            {
                if ( StringUtils.isNotEmpty ( item ) )
                {
                    // The check is case-sensitive and works per line: a line reading "Success"
                    // sets installSuccess, while a line reading "Failure" leaves it false. The
                    // exit code is only logged.
                    if ( item.contains ( "Success" ) )
                    {
                        owner.installSuccess = true;
                    }
                }
            }
        }
        // Set after the scan so that installApk, on reading finished as true, also sees the final
        // installSuccess, since both fields are volatile and written in this order.
        owner.finished = true;

    }
}
