package unnamed;

import android.app.Activity;

import com.ellevel.R;

/**
 * Shows the unzip error dialog; posted to the UI thread by the unzip methods of BackupFileUtils.
 */
class UnzipIoErrorRunnable implements Runnable
{
    private final Activity activity;

    UnzipIoErrorRunnable(Activity activity)
    {
        this.activity = activity;
    }

    public void run()
    {
        BackupFileUtils.showAlertDialog(activity, activity.getResources().getString(R.string.error),
                activity.getResources().getString(R.string.errorsStorage));
    }
}
