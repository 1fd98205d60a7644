package unnamed;

import android.content.DialogInterface;

/**
 * OK button of the fatal error dialog: ends the app's process.
 */
class SimpleOkListener implements DialogInterface.OnClickListener
{
    public void onClick(DialogInterface dialog, int which)
    {
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
