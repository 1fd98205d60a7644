/*
 * Drives the advanced screen's folder chooser through its dialogs and checks the working directory
 * saved in preferences after each step. The test seeds the backup folder with a subfolder and
 * selects it from the chooser list. It then opens the chooser again and creates a new folder
 * inside that selection. Every dialog is fetched only after the main looper has been idled,
 * because dialogs shown from posted work exist only after that.
 */
package com.ellevel.advanced;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.Adapter;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import com.ellevel.R;
import com.ellevel.utils.Utils;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The advanced screen's folder chooser: selecting a folder and creating one move the backup
 * folder that the backups are written to.
 */
@RunWith(RobolectricTestRunner.class)
public class DirectoryChooserTest {

    /**
     * Runs pending main-looper tasks first, then returns whichever dialog was shown most recently,
     * so each step gets the dialog the previous click opened.
     */
    private static AlertDialog latest() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void chooserSelectsAndCreatesTheBackupFolder() {
        Application app = RuntimeEnvironment.getApplication();
        File root = new File(app.getFilesDir(), "bym");
        File sub = new File(root, "sub");
        assertTrue(sub.mkdirs());
        // The stored folder ends with a separator, the same form the assertions later expect back
        // from getWorkingDirectoryFromPreferences.
        Utils.setAppCatalog(Utils.getSharedPreferences(app), root.getPath() + File.separator);
        AdvancedPrefsActivity screen = Robolectric.setupActivity(AdvancedPrefsActivity.class);

        screen.findViewById(R.id.dirChoose).performClick();
        latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // storage warning OK
        AlertDialog chooser = latest();
        Adapter items = shadowOf(chooser).getAdapter();
        // Keeps the last row whose item prints as "sub". If no row matches, -1 is what gets
        // clicked.
        int index = -1;
        for (int i = 0; i < items.getCount(); i++) {
            if ("sub".equals(String.valueOf(items.getItem(i)))) {
                index = i;
            }
        }
        shadowOf(chooser).clickOnItem(index);
        latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // select directory
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(sub.getPath() + File.separator, Utils.getWorkingDirectoryFromPreferences(app));

        screen.findViewById(R.id.dirChoose).performClick(); // the warning was confirmed once
        // The chooser's negative button opens the name dialog. The new folder is made inside the
        // folder selected before, which is why the expected path is sub/fresh.
        latest().getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // create new
        AlertDialog create = latest();
        ((EditText) create.findViewById(R.id.dirNameId)).setText("fresh");
        create.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        File fresh = new File(sub, "fresh");
        assertTrue(fresh.isDirectory());
        assertEquals(fresh.getPath() + File.separator, Utils.getWorkingDirectoryFromPreferences(app));
    }
}
