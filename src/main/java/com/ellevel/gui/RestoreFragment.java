/*
 * Lists the backup archives in the working directory and restores the one the user taps.
 * getBackups builds the rows and wires two listeners. A row tap runs unzipBackupFileZip4j on a
 * worker thread. That method writes .bkp entries into the working directory, writes other entries
 * into the attachments directory, records the .bkp names in backupFiles and sets passwordError or
 * zipError. The worker then reads those flags and either opens BackupView through runConfirmation,
 * shows a damaged-archive dialog that can still continue, or stops. An icon tap asks before
 * deleting the archive and rebuilding the list, and onResume refills the list in place.
 */
package com.ellevel.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.ellevel.R;
import com.ellevel.utils.Utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.io.ZipInputStream;
import net.lingala.zip4j.model.FileHeader;

import org.apache.commons.lang.StringUtils;

public class RestoreFragment extends Fragment {
    /**
     * File names of the backups, in the same order as the rows, so both listeners find the tapped
     * file by position here; it must be reloaded whenever labelItems is rebuilt or positions stop
     * matching.
     */
    private List<String> items = null;
    /**
     * Names of the .bkp entries extracted from the last archive, excluding version.bkp;
     * runConfirmation reads it, so it only holds meaningful data after unzipBackupFileZip4j has
     * run.
     */
    private List<String> backupFiles;

    private ArrayList<FileLabelItem> labelItems;
    private FileLabelItemAdapter adapter;
    private View _view;
    private ListView listView1;
    /**
     * Set during extraction when the inner ZipException message reports an empty or wrong
     * password; the worker thread reads it right after extraction and skips the confirmation step.
     */
    boolean passwordError;
    /**
     * Set by any other extraction failure, including an entry whose path escapes its target
     * directory; unlike passwordError it still lets the user continue through the damaged-archive
     * dialog.
     */
    boolean zipError;

    /**
     * Assigned in onCreateView and cleared in onDestroy, so getInstance returns null before the
     * first view is created and after destruction.
     */
    private static RestoreFragment _instance = null;
    /**
     * Size of both the read buffer and the BufferedOutputStream used for each extracted entry.
     */
    private static final int BUFFER_SIZE = 2048;
    private final String TAG = "ElleVel-RestoreFrag";

    /**
     * Returns null when no live instance exists, so callers must check before using it.
     */
    public static RestoreFragment getInstance() {
        return _instance;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        _instance = null;
    }

    /**
     * Publishes the fragment through _instance before building the list, so other screens can
     * reach it as soon as the view exists.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the framework adds the returned view to the container
        // itself.
        View view = inflater.inflate(R.layout.restoretabview, container, false);
        _view = view;
        _instance = this;

        items = Utils.getBackupsFileNames( getActivity() );

        getBackups(view);

        return view;
    }

    /**
     * Reloads the file names, builds one row per name and installs a new adapter on listView1 on
     * every call. It runs at view creation and again after a delete. If getBackupsFileNames
     * returns null, labelItems keeps its previous value.
     */
    public void getBackups(View view) {
        items = Utils.getBackupsFileNames(getActivity());

        if (items != null) {
            labelItems = new ArrayList<FileLabelItem>();
            for (String s : items) {
                labelItems.add(new FileLabelItem(s, getResources().getString(R.string.backupLabel)));
            }
        }


        /* Use the default row layout, or the mirrored one for right-to-left layouts */
        if (!unnamed.BackupFileUtils.isArabicLocale())
            adapter = new FileLabelItemAdapter(getActivity(), R.layout.restoretabrow, labelItems, true);
        else
            adapter = new FileLabelItemAdapter(getActivity(), R.layout.restoretabrow_rtl, labelItems, true);

        // Extraction does file I/O, so it runs on a new thread, and any dialog it needs is posted
        // back to the UI thread.
        adapter.addTextListener(new FileLabelItemAdapter.ItemSelectedListener() {
                                    @Override
                                    public void itemSelected(final int position) {
                                        Thread t = new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The position was fixed at tap time, but items is
                                                // read only when the thread runs, so a list reload
                                                // in between would pick a different name.
                                                unzipBackupFileZip4j(items.get(position));
                                                // Sent once extraction returns, whatever its
                                                // outcome, so the handler always receives "max" even
                                                // when an error dialog follows.
                                                Utils.sendMessage(MainActivity.getInstance().waitHandler, "max", 0);

                                                // Continues only when neither a storage error nor a
                                                // password error occurred; in the password case
                                                // unzipBackupFileZip4j has already posted its own
                                                // dialog.
                                                if (!BYMApplication.getMyContext().isStorageError() && !passwordError) {
                                                    if (!zipError) {
                                                        // Called from the worker thread; it builds the
                                                        // intent and starts BackupView.
                                                        runConfirmation();
                                                    }
                                                    else {
                                                        // The activity is fetched again because the fragment
                                                        // may have detached during extraction, and it is
                                                        // checked once more inside the Runnable because that
                                                        // runs later.
                                                        final Activity activity = getActivity();
                                                        if (activity != null) activity.runOnUiThread(new Runnable() {
                                                                                        @Override
                                                                                        public void run() {
                                                                                            if (getActivity() == null) return;
                                                                                            Dialog dialog = getBackupDamagedDialog();
                                                                                            dialog.show();
                                                                                        }
                                                        });

                                                    }
                                                }
                                            }
                                        });
                                        // This is sent before the worker starts, so it goes out
                                        // before "max".
                                        Utils.sendMessage(MainActivity.getInstance().waitHandler, "total", 0);
                                        t.start();
                                    }
                                });



        // The icon tap only opens a confirmation dialog; the delete itself happens in the dialog's
        // positive button.
        adapter.addIconListener(new FileLabelItemAdapter.ItemSelectedListener() {
            @Override
            public void itemSelected(final int position) {
                Dialog dialog = getDeleteDialog(items.get(position));
                dialog.show();
            }
        });

        // Setting a new adapter replaces the previous one, so every call to getBackups fully
        // redraws the list.
        listView1 = (ListView) view.findViewById(R.id.listView1);
        listView1.setAdapter(adapter);
    }

    /**
     * Opens the archive from the working directory and sets the stored password only when the
     * archive is encrypted and a non-empty password is saved. Each entry has its own try, so a
     * failing entry sets a flag and the loop moves on. Example: with entries contacts.bkp,
     * version.bkp and a.jpg, contacts.bkp goes to backupPath + "unzipped_contacts.bkp",
     * version.bkp is only read, a.jpg goes to attachDir + "a.jpg", and backupFiles becomes
     * [contacts.bkp].
     */
    private void unzipBackupFileZip4j(String backupFileName) {
        ZipInputStream in = null;
        FileHeader fileHeader = null;

        // The flags are fields that persist across taps, so each run resets them before
        // extracting.
        zipError = false;

        // if there was a storage error, clear the error
        BYMApplication.getMyContext().clearVersion();
        BYMApplication.getMyContext().setStorageError( false );

        // A fresh list keeps names from a previously tapped archive out of runConfirmation.
        backupFiles = new LinkedList<String>();

        /* Directories used for the restore */
        String backupPath = Utils.getWorkingDirectoryFromPreferences( getActivity() );
        String workingDir = Utils.getWorkingDirectoryFromPreferences( getActivity() );
        String attachDir = Utils.getAttachmentsDirectory( getActivity() );

        // "unzipped_" becomes part of the file name rather than a directory; it is joined directly
        // to each entry name.
        String unzippedFilePath = backupPath + "unzipped_";

        passwordError = false;
        try {
            ZipFile zipFile = new ZipFile( workingDir + backupFileName );
            // If the archive is encrypted but no password is stored, none is set and reading
            // entries is left to fail inside the loop, where the message check turns the failure
            // into passwordError.
            if (zipFile.isEncrypted() &&
                    StringUtils.isNotEmpty(Utils.getPreferenceValue( Utils.getDefaultSharedPreferences(getActivity()), "encrypt_password"))) {
                zipFile.setPassword( Utils.getPreferenceValue(Utils.getDefaultSharedPreferences(getActivity()), "encrypt_password") );
            }

            List fileHeaderList = zipFile.getFileHeaders();

            if( fileHeaderList != null) {
                for (int i = 0; i < fileHeaderList.size(); i++) {
                    try {
                        fileHeader = (FileHeader) fileHeaderList.get(i);

                        /* Stream for reading this entry */
                        in = zipFile.getInputStream( fileHeader );
                        byte data[] = new byte[BUFFER_SIZE];

                        File file = null;
                        String baseDir = null;

                        // version.bkp is consumed by Utils.readBackupVersion straight from the
                        // entry stream; it is neither written to disk nor added to backupFiles,
                        // and file stays null so nothing is saved.
                        if (fileHeader.getFileName().endsWith(".bkp")) {
                            if (!"version.bkp".equals(fileHeader.getFileName())) {
                                backupFiles.add(fileHeader.getFileName());
                                file = new File(unzippedFilePath + fileHeader.getFileName());
                                baseDir = backupPath;
                            } else {
                                Utils.readBackupVersion(in);
                            }
                        } else {
                            // Every entry not ending in .bkp is treated as an attachment and keeps
                            // its archive name under attachDir.
                            file = new File(attachDir + fileHeader.getFileName());
                            baseDir = attachDir;
                        }

                        // skip entries whose names lead outside the target directory
                        if (file != null && baseDir != null
                                && !file.getCanonicalPath().startsWith(new File(baseDir).getCanonicalPath() + File.separator)) {
                            zipError = true;
                            file = null;
                        }

                        if (file != null) {
                            /* Use an outputstream to save the entry */
                            FileOutputStream fout = new FileOutputStream(file);
                            BufferedOutputStream dest = new BufferedOutputStream(fout, BUFFER_SIZE);
                            try {
                            int count;
                            while ((count = in.read(data, 0, BUFFER_SIZE)) != -1) {
                                if (dest != null) {
                                    dest.write(data, 0, count);
                                }
                            }
                            if (dest != null) {
                                dest.flush();
                            }
                            } finally {
                            if (dest != null) {
                                dest.close();
                            }
                            if (fout != null) {
                                fout.close();
                            }
                            }
                        }
                    } catch (ZipException e) {
                        // Password failures are recognised only by the start of the exception
                        // message; any other ZipException marks the archive as damaged and is
                        // logged.
                        if (e.getMessage().startsWith("empty or null password provided") ||
                                e.getMessage().startsWith("Wrong Password")) {
                            passwordError = true;
                        }
                        else {
                            zipError = true;
                            Log.e( TAG, e.getMessage(), e );
                            Utils.log2File( e.getMessage(), e);
                        }
                    }
                    catch (IOException e) {
                        zipError = true;
                        Log.e( "ElleVel", e.getMessage(), e );
                        Utils.log2File( e.getMessage());
                    } finally {
                        if (in != null) {
                            try {
                                in.close();
                            } catch (IOException e) {
                                zipError = true;
                                Log.e( "ElleVel", e.getMessage(), e );
                                Utils.log2File( e.getMessage());
                            }
                            in = null;
                        }
                    }
                }

                // Posted at most once after the loop, however many entries hit a password error.
                final Activity activity = getActivity();
                if (passwordError && activity != null)
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (getActivity() == null) return;
                            Utils.showOKDialog(getActivity(),
                                    getActivity().getResources().getString(R.string.error),
                                    getActivity().getResources().getString(R.string.emptyOrWrongPassword));
                        }
                    });
            }
        } catch (ZipException e) {
            // Failures outside the entry loop, such as opening the archive or reading its headers,
            // mark it as damaged; the generic catch below only logs and leaves both flags
            // unchanged.
            zipError = true;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e );
            Utils.log2File( e.getMessage(), e );
        } finally {
            if( in != null ) {
                try {
                    in.close();
                } catch (IOException e) {
                    Log.e("ElleVel", e.getMessage(), e );
                    Utils.log2File( e.getMessage());
                }
            }
        }
    }

    /**
     * Starts BackupView in restore mode ("backup" false) with one boolean extra per category, each
     * telling whether its .bkp file was extracted. Example: backupFiles [sms.bkp, wifi.bkp] gives
     * "sms" and "wifi" true and every other category false. It returns without action if the
     * fragment is detached.
     */
    private void runConfirmation() {
        if (getActivity() == null) return;
        Intent serviceIntent = new Intent( getActivity().getBaseContext(), BackupView.class );
        serviceIntent.putExtra( "backup", false );

        if (backupFiles.contains("contacts.bkp"))
            serviceIntent.putExtra( "contacts", true );
        else
            serviceIntent.putExtra( "contacts", false );

        if (backupFiles.contains("calllog.bkp"))
            serviceIntent.putExtra( "callLog", true );
        else
            serviceIntent.putExtra( "callLog", false );

        // Either the sms or the mms file enables the single "sms" extra.
        if (backupFiles.contains("sms.bkp") || backupFiles.contains("mms.bkp"))
            serviceIntent.putExtra( "sms", true );
        else
            serviceIntent.putExtra( "sms", false );

        if (backupFiles.contains("bookmarks.bkp"))
            serviceIntent.putExtra( "bookmarks", true );
        else
            serviceIntent.putExtra( "bookmarks", false );

        if (backupFiles.contains("settings.bkp"))
            serviceIntent.putExtra( "settings", true );
        else
            serviceIntent.putExtra( "settings", false );

        if (backupFiles.contains("words.bkp"))
            serviceIntent.putExtra( "words", true );
        else
            serviceIntent.putExtra( "words", false );

        if (backupFiles.contains("calendar.bkp"))
            serviceIntent.putExtra( "calendar", true );
        else
            serviceIntent.putExtra( "calendar", false );

        if (backupFiles.contains("apns.bkp"))
            serviceIntent.putExtra( "apns", true );
        else
            serviceIntent.putExtra( "apns", false );

        if (backupFiles.contains("wifi.bkp"))
            serviceIntent.putExtra( "wifi", true );
        else
            serviceIntent.putExtra( "wifi", false );

        if (backupFiles.contains("secure.bkp"))
            serviceIntent.putExtra( "secure", true );
        else
            serviceIntent.putExtra( "secure", false );

        if (backupFiles.contains("apps.bkp"))
            serviceIntent.putExtra( "apps", true );
        else
            serviceIntent.putExtra( "apps", false );

        // The extra key "apps_data" differs in spelling from the file name appsdata.bkp.
        if (backupFiles.contains("appsdata.bkp"))
            serviceIntent.putExtra( "apps_data", true );
        else
            serviceIntent.putExtra( "apps_data", false );
        // This one passes the contains result directly instead of branching; the effect is the
        // same boolean.
        serviceIntent.putExtra( "apps_list_backup", backupFiles.contains("appsList.bkp") );

        startActivity(serviceIntent);
    }


    /**
     * On yes, deletes the file, rebuilds this list with a new adapter, and asks BackupFragment to
     * recreate itself when it has a live instance; no simply dismisses the dialog.
     */
    private Dialog getDeleteDialog(final String fileName) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        // Setting Dialog Title
        alertDialog.setTitle(R.string.areYouSure);

        // Setting Dialog Message
        alertDialog.setMessage(R.string.confirmDeleteBackup);

        // Setting Positive "Yes" Button
        alertDialog.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                deleteBackupFile(fileName);
                // Constructing the view again
                getBackups(_view);
                if (BackupFragment.getInstance() != null) BackupFragment.getInstance().recreate();
            }
        });

        // Setting Negative "NO" Button
        alertDialog.setNegativeButton(android.R.string.no, null);

        return alertDialog.create();
    }


    /**
     * "Continue anyway" proceeds with whatever backupFiles holds after the partial extraction, so
     * categories whose files failed to extract arrive as false.
     */
    private Dialog getBackupDamagedDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        // Setting Dialog Title
        alertDialog.setTitle(R.string.error);

        // Setting Dialog Message
        alertDialog.setMessage(R.string.errorsZipFileDamaged);

        // Setting Positive "Yes" Button
        alertDialog.setPositiveButton(R.string.continueAnyway, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                runConfirmation();
            }
        });

        // Setting Negative "NO" Button
        alertDialog.setNegativeButton(android.R.string.no, null);

        return alertDialog.create();
    }


    /**
     * The boolean result of delete is ignored; the list rebuild that follows shows whether the
     * file is gone.
     */
    private void deleteBackupFile(String fileName) {
        // Backups are stored in the working directory
        String backupPath = Utils.getWorkingDirectoryFromPreferences( getActivity() );
        File file = new File(backupPath + fileName);
        file.delete();
    }


    /**
     * Replaces the content of the container with the given id by myFragment and adds the change to
     * the back stack; it does nothing when the activity has no view with that id.
     */
    private void recreateFragment(int layout, Fragment myFragment) {
        if (getActivity().findViewById(layout) != null) {
            FragmentManager fragmentManager = getFragmentManager();
            fragmentManager.beginTransaction();

            // Create a new transaction
            FragmentTransaction transaction = getFragmentManager().beginTransaction();

            // Replace whatever is in the view with the given id with this fragment,
            // and add the transaction to the back stack
            transaction.replace(layout, myFragment);

            // Commit the transaction
            transaction.addToBackStack(null);
            transaction.commit();
        }
    }

    /**
     * Detaching and attaching in one transaction destroys and rebuilds the view, which runs
     * onCreateView again and reloads the list.
     */
    public void recreate() { // recreate this fragment, in its own tab
        getFragmentManager().beginTransaction().detach(this).attach(this).commit();
    }

    /**
     * Reloads the names and refills the existing adapter in place rather than creating a new one;
     * if the names come back null, the previous rows are added again.
     */
    @Override
    public void onResume() {
        super.onResume();
        items = Utils.getBackupsFileNames( getActivity() );
        if (items != null) {
            labelItems = new ArrayList<FileLabelItem>();
            for (String s : items) {
                labelItems.add(new FileLabelItem(s, getResources().getString(R.string.backupLabel)));
            }
        }

        // Relies on adapter and listView1 already being set by onCreateView, which runs before
        // onResume.
        adapter.clear();
        adapter.addAll(labelItems);
        //here we notify the adapter that the underlying ArrayList changed!
        adapter.notifyDataSetChanged();
        listView1.invalidate();
    }

}
