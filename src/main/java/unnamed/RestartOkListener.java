package unnamed;

import android.content.DialogInterface;

/**
 * OK button of the restart dialog: ends the app's process, so the next start reads the new state.
 */
class RestartOkListener implements DialogInterface.OnClickListener
{
    public void onClick(DialogInterface dialog, int which)
    {
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
