/*
 * Activity whose only content is a yes/no alert dialog built in onCreate. Yes saves the launching
 * intent's "directory" extra as the app directory preference through BackupFileUtils, then closes
 * the activity. No closes it without saving anything.
 */
package com.ellevel.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.ellevel.R;

import unnamed.BackupFileUtils;

public class PopUpDialog extends Activity {

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Get the extras passed with the intent
        final Bundle extras = getIntent().getExtras();

        //Build the dialog box
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.information));
        builder.setMessage(R.string.sdCardDetected);
        builder.setPositiveButton(getResources().getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Without extras, Yes behaves like No and stores nothing.
                        if (extras != null) {
                            BackupFileUtils.setAppDirectoryPref(BackupFileUtils.getActivityPreferences(PopUpDialog.this), extras.getString("directory"));
                        }
                        // No layout is ever set, so finishing removes the activity along with its
                        // dialog.
                        finish();
                    }
                });
        builder.setNegativeButton(getResources().getString(R.string.no),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        finish();
                    }
                });
        //Show the dialog!
        builder.create().show();
    }


}
