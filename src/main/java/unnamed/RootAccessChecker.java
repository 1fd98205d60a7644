/*
 * Asks RootTools for a root shell and keeps it in rootShell. requestRootShell returns true when
 * the shell was obtained, and false when opening it failed with an IO error, a timeout or a denied
 * root request; each of these failures is written to Logcat and to the backup log. The two
 * constructors differ only in the verbose flag and in the value of secondary.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import com.stericson.RootTools.RootTools;
import com.stericson.RootTools.containers.Permissions;
import com.stericson.RootTools.exceptions.RootDeniedException;
import com.stericson.RootTools.execution.Shell;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

/**
 * Opens a root shell; failures are logged and reported through the return value.
 */
public class RootAccessChecker
{

    Shell rootShell;
    StringPair helper;
    Permissions installer;
    private Context context;
    private boolean verbose;
    private boolean rooted = false;
    private String errorMessage;
    /**
     * False when built with the one-argument constructor and true when built with the two-argument
     * one.
     */
    private boolean secondary;

    public RootAccessChecker ( Context context )
    {

        this.context = context;
        this.secondary = false;
    }

    public RootAccessChecker ( Context context, boolean verbose )
    {

        // The chained constructor runs first and sets secondary to false, so the assignment below
        // must come after it to leave true.
        this ( context );
        this.verbose = verbose;
        this.secondary = true;
    }

    public boolean requestRootShell ()
    {

        // result is set to false on any failure, which is also logged; rootShell keeps its
        // previous value.
        boolean result = true;

        try
        {
            rootShell = RootTools.getShell ( true );
        } catch ( IOException e )
        {
            result = false;
            Log.e ( "ElleVel", e.getMessage (), e );
            BackupFileUtils.writeLog ( e.getMessage () );
        } catch ( TimeoutException e )
        {
            result = false;
            Log.e ( "ElleVel", e.getMessage (), e );
            BackupFileUtils.writeLog ( e.getMessage () );
        } catch ( RootDeniedException e )
        {
            result = false;
            Log.e ( "ElleVel", e.getMessage (), e );
            BackupFileUtils.writeLog ( e.getMessage () );
        }
        return result;
    }
}
