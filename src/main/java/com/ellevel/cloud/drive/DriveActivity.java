/*
 * Lets the user link a Google account to Drive, find or create a top-level "Backup Your Mobile"
 * folder, and then upload, download or browse backups kept there. onCreate reads the saved account
 * and folder id from preferences, builds a Drive client when an account name is set, and enables
 * the action buttons only when both values are stored. Network work runs on plain threads that
 * report to the UI through waitHandler and listHandler with bundles keyed "total", "max", "listed"
 * or "error", which open or close spinner dialogs. The static service, folderId and driveUtils are
 * rebuilt when an account is picked or folder setup succeeds, and a recoverable auth error starts
 * a consent screen whose result reruns folder setup in onActivityResult.
 */
package com.ellevel.cloud.drive;

import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.ellevel.R;
import com.ellevel.gui.BYMApplication;
import com.ellevel.gui.Constans;
import com.ellevel.gui.FileResultsView;
import com.ellevel.gui.RestoreView;
import com.ellevel.receiver.NetworkReceiver;
import com.ellevel.service.BackupSyncService;
import com.ellevel.utils.Utils;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.FileContent;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;

/**
 * Uses the activity-managed dialog API (showDialog, dismissDialog, onCreateDialog), so each
 * spinner is identified by an integer id and cached by the activity after its first creation.
 */
public class DriveActivity extends Activity
{
    /**
     * Request code for the system account chooser; onActivityResult starts it when the consent
     * screen for REQUEST_AUTHORIZATION comes back without RESULT_OK.
     */
    public static final int REQUEST_ACCOUNT_PICKER = 1;
    /**
     * Request code for the consent screen carried by a UserRecoverableAuthIOException; a RESULT_OK
     * answer reapplies the stored account and reruns folder setup.
     */
    public static final int REQUEST_AUTHORIZATION = 2;
    /**
     * Extras of the starting intent, kept so they can be forwarded to FileResultsView; backup
     * stays false when there are no extras.
     */
    Bundle extras = null;
    boolean backup = false;

    /**
     * Handled like a successful authorization, except that folder setup runs only when an account
     * name ends up set; the result intent itself is not read.
     */
    static final int MY_REQUEST_ACCOUNT_PICKER = 3;
    /**
     * Sentinel that findFolder returns in place of an id while consent is pending;
     * findFolderOrCreateFolder then resets folderId to null instead of saving it.
     */
    static final String REQUEST_AUTHORIZATION_STRING = "REQUEST_AUTHORIZATION";
    /**
     * The dialog fields are set in onCreateDialog and checked with isShowing, so a second "total"
     * message does not reopen a spinner that is already visible.
     */
    ProgressDialog listDialog;
    ProgressDialog waitDialog;
    public Handler waitHandler;
    Handler listHandler;

    /**
     * Dialog ids: WAIT_DIALOG covers folder setup, LIST_DIALOG covers the Drive listings behind
     * download and browse.
     */
    private static final int LIST_DIALOG = 1;
    private static final int WAIT_DIALOG = 0;

    private String account;
    private GoogleAccountCredential credential;
    /**
     * Static, so the client is shared across instances of this activity; it is null until an
     * account name is selected and is set back to null by createFolder on an IOException.
     */
    static com.google.api.services.drive.Drive service;
    private Button mSubmit;
    /**
     * Drive id of the backup folder; empty or null means Drive is not configured, which keeps the
     * action buttons disabled.
     */
    private String folderId;
    private Button upload;
    Button download;
    Button browse;
    private CheckBox autoUpload;
    private Button dirChoose;
    SharedPreferences sharedPreferences;
    private DriveUtils driveUtils;
    /**
     * Results of the latest listings, written by worker threads and read by handlers on the UI
     * thread; each is null when its listing failed or no client existed.
     */
    List<File> files;
    List<File> apps;
    List<File> appsData;
    /**
     * Static path for a camera photo, set by startCameraIntent and read by the no-argument
     * saveFileToDrive.
     */
    static Uri fileUri;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        extras = getIntent().getExtras();

        if (extras != null)
        {
            backup = extras.getBoolean("backup");
        }
        // Turns off HTTP keep-alive for java.net connections in the whole process, before any
        // Drive client is built here.
        System.setProperty("http.keepAlive", "false");
        // Locking to portrait avoids recreation on rotation, which would otherwise build a new
        // instance while worker threads still update this one's fields and dialogs.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.drive);
        driveUtils = new DriveUtils(this);
        sharedPreferences = Utils.getSharedPreferences(this);
        account = Utils.getDriveAccount(sharedPreferences);
        // The drive.file scope limits the client to files this app created or opened, so listings
        // and folder searches see only those.
        credential = GoogleAccountCredential.usingOAuth2(this,
                Arrays.asList(new String[]{"https://www.googleapis.com/auth/drive.file"}));
        credential.setSelectedAccountName(account);

        // The client is built only for a stored account; otherwise service keeps whatever value it
        // already had, since the field is static.
        if (StringUtils.isNotEmpty(credential.getSelectedAccountName()))
        {
            service = getDriveService(credential);
        }

        // Constructed on the UI thread, so messages that findFolderOrCreateFolder's worker thread
        // sends here are handled on the UI thread and may touch dialogs.
        if (waitHandler == null)
        {
            waitHandler = new Handler()
            {
                @Override
                public void handleMessage(Message msg)
                {
                    // The bundle key picks the action: "total" opens the spinner, "max" or "error"
                    // closes it; folder setup sends "total" first and "max" when done.
                    if (msg.getData().containsKey("total"))
                    {
                        if (waitDialog == null || !waitDialog.isShowing())
                        {
                            showDialog(WAIT_DIALOG);
                        }
                    }
                    else if (msg.getData().containsKey("max"))
                    {
                        dismissDialog(WAIT_DIALOG);
                    }
                    else if (msg.getData().containsKey("error"))
                    {
                        dismissDialog(WAIT_DIALOG);
                    }
                }
            };
        }

        mSubmit = (Button) findViewById(R.id.drive_auth);
        mSubmit.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // With both folder id and account stored the button unlinks; otherwise it runs
                // linking, which needs a network connection.
                if (!StringUtils.isEmpty(folderId) && !StringUtils.isEmpty(account))
                {
                    // Configuration exists: unlink the account
                    Utils.setDriveAccount(sharedPreferences, "");
                    // Clearing these preferences makes the next onCreate start unconfigured; the
                    // static service field is left as it is.
                    Utils.setDriveCatalogId(sharedPreferences, "");
                    Utils.setDriveAutoUpload(sharedPreferences, false);
                    folderId = null;
                    account = null;
                    credential.setSelectedAccountName(null);
                    upload.setEnabled(false);
                    download.setEnabled(false);
                    browse.setEnabled(false);
                    autoUpload.setEnabled(false);
                    dirChoose.setEnabled(false);
                    // The label returns to the link text, and the next click takes the linking
                    // branch because folderId and account are now null.
                    mSubmit.setText(getResources().getString(R.string.driveLink));
                }
                else if (NetworkReceiver.isOnline(DriveActivity.this))
                {
                    // No account selected yet: with exactly one device account it is used
                    // directly, with several the choice goes to driveUtils, and with none a toast
                    // is shown; a null array does nothing.
                    if (StringUtils.isEmpty(credential.getSelectedAccountName()))
                    {
                        String[] accountArray = Utils.getAccounts(DriveActivity.this);
                        if (accountArray != null)
                        {
                            if (accountArray.length == 1)
                            {
                                if (StringUtils.isNotEmpty(accountArray[0]))
                                {
                                    Utils.setDriveAccount(sharedPreferences, accountArray[0]);
                                    credential.setSelectedAccountName(accountArray[0]);
                                    service = getDriveService(credential);
                                    driveUtils = new DriveUtils(DriveActivity.this);
                                }
                                else
                                {
                                    Utils.showOKDialog(DriveActivity.this, getResources().getString(R.string.error), getResources().getString(R.string.driveNoAccountName));
                                }

                                // Folder setup runs only when an account was actually set, so an
                                // empty single account name stops after the error dialog.
                                if (StringUtils.isNotEmpty(credential.getSelectedAccountName()))
                                {
                                    findFolderOrCreateFolder("Backup Your Mobile");
                                }
                            }
                            else if (accountArray.length > 1)
                            {
                                driveUtils.chooseAccountDialog();
                            }
                            else
                            {
                                showToast(getResources().getString(R.string.driveNoAccount));
                            }
                        }
                    }
                    else if (StringUtils.isEmpty(folderId))
                    {
                        // Reached when an account is selected but no folder id is stored; the
                        // client is rebuilt before the setup thread starts, because that thread
                        // uses service at once.
                        service = getDriveService(credential);
                        findFolderOrCreateFolder("Backup Your Mobile");
                        driveUtils = new DriveUtils(DriveActivity.this);
                    }
                }
                else
                {
                    Utils.showOKDialog(DriveActivity.this, getResources().getString(R.string.error), getResources().getString(R.string.errorsNoNet));
                }
            }
        });

        upload = (Button) findViewById(R.id.drive_upload);
        upload.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (NetworkReceiver.isOnline(DriveActivity.this))
                {
                    Utils.log2File("drive upload start");
                    try
                    {
                        // The task gets the values that service, folderId and driveUtils hold at
                        // the moment of the click.
                        UploadBackups upload = new UploadBackups(DriveActivity.this, service, DriveActivity.this, folderId, driveUtils);
                        upload.execute();
                    }
                    catch (Exception e)
                    {
                        // Any exception from building or starting the task is logged to file and
                        // logcat, and the click has no other effect.
                        Utils.log2File(e);
                        Log.e("ElleVel", e.getMessage(), e);
                    }
                }
                else
                {
                    Utils.showOKDialog(DriveActivity.this, getResources().getString(R.string.error), getResources().getString(R.string.errorsNoNet));
                }
            }
        });

        download = (Button) findViewById(R.id.drive_download);
        download.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (NetworkReceiver.isOnline(DriveActivity.this))
                {
                    // Warn when less than 5 MB of free space is left
                    if (Utils.getFreeSpace(DriveActivity.this) < Constans.LOW_SPACE_SIZE_WARNING)
                    {
                        // The warning lets the user go on with download() or cancel; the Cancel
                        // listener is empty, so choosing it just closes the dialog.
                        AlertDialog.Builder alert = new AlertDialog.Builder(DriveActivity.this);
                        alert.setTitle(getResources().getString(R.string.warning));
                        alert.setMessage(getResources().getString(R.string.warnFreeSpace));
                        alert.setPositiveButton(getResources().getString(R.string.continueAnyway), new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                download();
                            }
                        });
                        alert.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                            }
                        });
                        alert.create().show();
                    }
                    else
                    {
                        // With enough free space the listing for a download starts straight away.
                        download();
                    }
                }
                else
                {
                    Utils.showOKDialog(DriveActivity.this, getResources().getString(R.string.error), getResources().getString(R.string.errorsNoNet));
                }
            }
        });

        browse = (Button) findViewById(R.id.driveBrowse);
        browse.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (NetworkReceiver.isOnline(DriveActivity.this))
                {
                    // Warn when less than 5 MB of free space is left
                    if (Utils.getFreeSpace(DriveActivity.this) < Constans.LOW_SPACE_SIZE_WARNING)
                    {
                        // Same free-space gate as the download button, but continuing leads to
                        // browse().
                        AlertDialog.Builder alert = new AlertDialog.Builder(DriveActivity.this);
                        alert.setTitle(getResources().getString(R.string.warning));
                        alert.setMessage(getResources().getString(R.string.warnFreeSpace));
                        alert.setPositiveButton(getResources().getString(R.string.continueAnyway), new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                browse();
                            }
                        });
                        alert.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                            }
                        });
                        alert.create().show();
                    }
                    else
                    {
                        browse();
                    }
                }
                else
                {
                    Utils.showOKDialog(DriveActivity.this, getResources().getString(R.string.error), getResources().getString(R.string.errorsNoNet));
                }
            }
        });

        autoUpload = (CheckBox) findViewById(R.id.driveAutoUpload);
        // The box starts from the stored auto-upload flag; setChecked runs before the listener is
        // attached, so this initial value writes nothing back.
        autoUpload.setChecked(Utils.getDriveAutoUpload(sharedPreferences));
        autoUpload.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // Preferences are fetched again before the flag is stored.
                sharedPreferences = Utils.getSharedPreferences(DriveActivity.this);
                Utils.setDriveAutoUpload(sharedPreferences, isChecked);

                // Started with backup=true, ticking opens FileResultsView with the original extras
                // and does not mark sync as needed; otherwise ticking marks sync needed and starts
                // BackupSyncService only when online, and unticking only stores false.
                if (isChecked && backup)
                {
                    Intent intent = new Intent(DriveActivity.this, FileResultsView.class);
                    intent.putExtras(extras);
                    startActivity(intent);
                }
                else if (isChecked)
                {
                    Utils.setSyncNeeded(sharedPreferences, true);
                    if (NetworkReceiver.isOnline(DriveActivity.this))
                    {
                        Intent intent = new Intent(DriveActivity.this, BackupSyncService.class);
                        startService(intent);
                    }
                }
            }
        });

        dirChoose = (Button) findViewById(R.id.driveDirChoose);
        dirChoose.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (NetworkReceiver.isOnline(DriveActivity.this))
                {
                    // The chosen directory id replaces folderId and is saved as the catalog id, so
                    // later uploads and listings use that folder.
                    DriveFileDialog directoryChoose = new DriveFileDialog(DriveActivity.this, driveUtils, null);
                    directoryChoose.addDirectoryListener(new DriveFileDialog.DirectorySelectedListener()
                    {
                        @Override
                        public void directorySelected(String directory)
                        {
                            folderId = directory;
                            Utils.setDriveCatalogId(sharedPreferences, directory);
                        }
                    });
                    directoryChoose.setSelectDirectoryOption(true);
                }
                else
                {
                    Utils.showOKDialog(DriveActivity.this, getResources().getString(R.string.error), getResources().getString(R.string.errorsNoNet));
                }
            }
        });

        // Folder id and account are reread after all listeners are attached; both must be
        // non-empty for the action buttons to be enabled.
        sharedPreferences = Utils.getSharedPreferences(this);
        folderId = Utils.getDriveCatalogId(sharedPreferences);
        account = Utils.getDriveAccount(sharedPreferences);

        if (!StringUtils.isEmpty(folderId) && !StringUtils.isEmpty(account))
        {
            mSubmit.setText(getResources().getString(R.string.driveRemoveConfig));
            mSubmit.setEnabled(true);
            upload.setEnabled(true);
            download.setEnabled(true);
            browse.setEnabled(true);
            autoUpload.setEnabled(true);
            dirChoose.setEnabled(true);
            // The stored backup count defaults to 0; at 0 a background count is fetched, and
            // checkNoBackups stores it only when positive, so the check repeats on each start
            // until Drive holds a backup.
            int backupsNo = Utils.getPreferenceIntValue(sharedPreferences, "google_drives_backups_no", 0);
            if (backupsNo == 0)
            {
                checkNoBackups();
            }
        }
        else
        {
            mSubmit.setEnabled(true);
            upload.setEnabled(false);
            download.setEnabled(false);
            browse.setEnabled(false);
            autoUpload.setEnabled(false);
            dirChoose.setEnabled(false);
        }
    }

    void download()
    {
        // A new handler for each action, so download and browse each act on their own listing.
        {
            listHandler = new Handler()
            {
                @Override
                public void handleMessage(Message msg)
                {
                    // Each list method sends "total" then "max" or "error", so the spinner opens
                    // and closes once per list; "listed" arrives only after all three lists are
                    // done.
                    if (msg.getData().containsKey("total"))
                    {
                        if (listDialog == null || !listDialog.isShowing())
                        {
                            showDialog(LIST_DIALOG);
                        }
                    }
                    else if (msg.getData().containsKey("max"))
                    {
                        dismissDialog(LIST_DIALOG);
                    }
                    else if (msg.getData().containsKey("listed"))
                    {
                        // Any of the three lists may be null here when its listing failed or no
                        // client existed; they are passed to DownloadBackups in that state.
                        DownloadBackups download = new DownloadBackups(DriveActivity.this, service, DriveActivity.this, files, apps, appsData, null);
                        download.execute();
                    }
                    else if (msg.getData().containsKey("error"))
                    {
                        dismissDialog(LIST_DIALOG);
                    }
                }
            };
        }

        // The three listings run one after another on a single worker thread, each posting its own
        // progress messages to listHandler.
        Thread t = new Thread(new Runnable()
        {
            public void run()
            {
                files = listFiles();
                apps = listApps();
                appsData = listAppsData();
                // One download, once all three lists are in.
                Utils.sendMessage(listHandler, "listed", 0);
            }
        });
        t.start();
    }

    void browse()
    {
        // A new handler for each action, so download and browse each act on their own listing.
        {
            listHandler = new Handler()
            {
                @Override
                public void handleMessage(Message msg)
                {
                    if (msg.getData().containsKey("total"))
                    {
                        if (listDialog == null || !listDialog.isShowing())
                        {
                            showDialog(LIST_DIALOG);
                        }
                    }
                    else if (msg.getData().containsKey("max"))
                    {
                        // RestoreView opens only on "max", so a failed listing ends with the
                        // spinner closed and nothing else; the files field and the client reach it
                        // through the application object, not the intent.
                        dismissDialog(LIST_DIALOG);
                        BYMApplication.getMyContext().setDriveFiles(files);
                        BYMApplication.getMyContext().setDriveService(service);

                        Intent intent = new Intent(DriveActivity.this, RestoreView.class);
                        intent.putExtra("drive_browse", true);
                        startActivity(intent);
                    }
                    else if (msg.getData().containsKey("error"))
                    {
                        dismissDialog(LIST_DIALOG);
                    }
                }
            };
        }

        // Only the direct files of folderId are listed here; no "listed" message is sent, so this
        // handler acts on "max" instead.
        Thread t = new Thread(new Runnable()
        {
            public void run()
            {
                files = listFiles();
            }
        });
        t.start();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            // The chosen account is applied to the credential and client here and is written
            // to preferences.
            case REQUEST_ACCOUNT_PICKER:
                if (resultCode == RESULT_OK && data != null && data.getExtras() != null)
                {
                    // A result without an account name leaves the credential, client and stored
                    // account unchanged.
                    String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    if (accountName != null)
                    {
                        credential.setSelectedAccountName(accountName);
                        Utils.setDriveAccount(sharedPreferences, accountName);
                        service = getDriveService(credential);
                        driveUtils = new DriveUtils(DriveActivity.this);
                    }
                }
                break;
            case REQUEST_AUTHORIZATION:
                // After consent the stored account is reapplied and folder setup runs again; a
                // refusal opens the account chooser, whose answer returns as
                // REQUEST_ACCOUNT_PICKER.
                if (resultCode == Activity.RESULT_OK)
                {
                    if (sharedPreferences == null)
                    {
                        sharedPreferences = Utils.getSharedPreferences(this);
                    }
                    account = Utils.getDriveAccount(sharedPreferences);
                    credential.setSelectedAccountName(account);
                    service = getDriveService(credential);
                    driveUtils = new DriveUtils(DriveActivity.this);
                    findFolderOrCreateFolder("Backup Your Mobile");
                }
                else
                {
                    startActivityForResult(credential.newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER);
                }
                break;
            case MY_REQUEST_ACCOUNT_PICKER:
                if (resultCode == RESULT_OK)
                {
                    if (sharedPreferences == null)
                    {
                        sharedPreferences = Utils.getSharedPreferences(this);
                    }
                    // The account comes from preferences, not from the result intent.
                    account = Utils.getDriveAccount(sharedPreferences);
                    credential.setSelectedAccountName(account);
                    service = getDriveService(credential);
                    driveUtils = new DriveUtils(DriveActivity.this);

                    if (StringUtils.isNotEmpty(credential.getSelectedAccountName()))
                    {
                        findFolderOrCreateFolder("Backup Your Mobile");
                    }
                }
                break;
        }
    }

    List<File> listFiles()
    {
        List<File> files = null;

        // Without a client no message is sent, so the spinner never opens, and null is returned.
        if (service == null)
        {
            files = null;
        }
        else
        {
            // Runs on a worker thread; these messages drive LIST_DIALOG through whichever
            // listHandler download or browse installed last.
            Utils.sendMessage(listHandler, "total", 0);
            FileList fileList = null;

            try
            {
                // Lists only direct, non-trashed, non-folder children of folderId, 200 items a
                // page, following the page token until the last page.
                Drive.Files.List request = service
                        .files()
                        .list()
                        .setMaxResults(200)
                        .setQ(
                                "mimeType!='application/vnd.google-apps.folder' and trashed=false and '" + folderId
                                        + "' in parents");
                // If the request throws, fileList stays null and the method reports "error" and
                // returns null.
                fileList = executeAllPages(request);
            }
            catch (UserRecoverableAuthIOException e)
            {
                Log.e("ElleVel", e.getMessage(), e);
                Utils.log2File(e.getMessage());
                // The consent screen is started from this worker thread with
                // REQUEST_AUTHORIZATION, and this listing still ends as an error.
                startActivityForResult(e.getIntent(), REQUEST_AUTHORIZATION);
            }
            catch (IOException e)
            {
                Log.e("ElleVel", e.getMessage(), e);
                Utils.log2File(e.getMessage());
            }

            if (fileList == null)
            {
                files = null;
                Utils.sendMessage(listHandler, "error", 0);
            }
            else
            {
                Utils.sendMessage(listHandler, "max", 0);
                files = fileList.getItems();
            }
        }
        return files;
    }

    /** Runs the listing and follows its page token, so the items of every page come back in one list. */
    private static FileList executeAllPages(Drive.Files.List request) throws IOException
    {
        // The first page's FileList collects all items; its token is replaced by each new page's
        // token, so the loop stops on a null or empty token. Example: pages of 200, 200 and 37
        // items take three requests and return one list of 437.
        FileList all = request.execute();
        while (all.getNextPageToken() != null && all.getNextPageToken().length() > 0)
        {
            // The same request object is reused with only the page token changed, so the query and
            // page size stay the same on every page.
            FileList page = request.setPageToken(all.getNextPageToken()).execute();
            if (page.getItems() != null)
            {
                all.getItems().addAll(page.getItems());
            }
            // Copying the new token forward is what advances or ends the loop.
            all.setNextPageToken(page.getNextPageToken());
        }
        return all;
    }

    List<File> listApps()
    {
        List<File> files = null;

        if (service == null)
        {
            files = null;
        }
        else
        {

            Utils.sendMessage(listHandler, "total", 0);
            // The "apps" subfolder id is obtained from driveUtils by name under folderId, and only
            // that subfolder's direct files are listed.
            String appFolderId = driveUtils.findFolderOrCreateFolder("apps", folderId);
            FileList fileList = null;

            try
            {
                // Same query shape and paging as listFiles, with the subfolder id in place of
                // folderId.
                Drive.Files.List request = service
                        .files()
                        .list()
                        .setMaxResults(200)
                        .setQ(
                                "mimeType!='application/vnd.google-apps.folder' and trashed=false and '" + appFolderId
                                        + "' in parents");
                fileList = executeAllPages(request);
            }
            catch (UserRecoverableAuthIOException e)
            {
                Log.e("ElleVel", e.getMessage(), e);
                Utils.log2File(e.getMessage());
                startActivityForResult(e.getIntent(), REQUEST_AUTHORIZATION);
            }
            catch (IOException e)
            {
                Log.e("ElleVel", e.getMessage(), e);
                Utils.log2File(e.getMessage());
            }

            if (fileList == null)
            {
                files = null;
                Utils.sendMessage(listHandler, "error", 0);
            }
            else
            {
                Utils.sendMessage(listHandler, "max", 0);
                files = fileList.getItems();
            }
        }
        return files;
    }

    List<File> listAppsData()
    {
        List<File> files = null;

        if (service == null)
        {
            files = null;
        }
        else
        {

            Utils.sendMessage(listHandler, "total", 0);
            // Same as listApps, but for the "appsData" subfolder under folderId.
            String appFolderId = driveUtils.findFolderOrCreateFolder("appsData", folderId);
            FileList fileList = null;

            try
            {
                Drive.Files.List request = service
                        .files()
                        .list()
                        .setMaxResults(200)
                        .setQ(
                                "mimeType!='application/vnd.google-apps.folder' and trashed=false and '" + appFolderId
                                        + "' in parents");
                fileList = executeAllPages(request);
            }
            catch (UserRecoverableAuthIOException e)
            {
                Log.e("ElleVel", e.getMessage(), e);
                Utils.log2File(e.getMessage());
                startActivityForResult(e.getIntent(), REQUEST_AUTHORIZATION);
            }
            catch (IOException e)
            {
                Log.e("ElleVel", e.getMessage(), e);
                Utils.log2File(e.getMessage());
            }

            if (fileList == null)
            {
                files = null;
                Utils.sendMessage(listHandler, "error", 0);
            }
            else
            {
                Utils.sendMessage(listHandler, "max", 0);
                files = fileList.getItems();
            }
        }
        return files;
    }

    private void saveFileToDrive(final String fileName)
    {
        if (service != null)
        {
            Thread t = new Thread(new Runnable()
            {
                public void run()
                {
                    try
                    {
                        java.io.File fileContent = new java.io.File(fileName);
                        FileContent mediaContent = new FileContent("application/zip", fileContent);

                        File body = new File();
                        body.setTitle(fileContent.getName());
                        body.setMimeType("application/zip");

                        File file = service.files().insert(body, mediaContent).execute();
                    }
                    catch (UserRecoverableAuthIOException e)
                    {
                        Log.e("ElleVel", e.getMessage(), e);
                        Utils.log2File(e.getMessage());
                        startActivityForResult(e.getIntent(), REQUEST_AUTHORIZATION);
                    }
                    catch (IOException ioe)
                    {
                        Log.e("ElleVel", ioe.getMessage(), ioe);
                        Utils.log2File(ioe.getMessage());
                    }
                }
            });
            t.start();
        }
    }

    private void listFolderFromDrive(final String name)
    {
        if (service != null)
        {
            Thread t = new Thread(new Runnable()
            {
                public void run()
                {
                    try
                    {
                        File body = new File();
                        body.setTitle(name);
                        body.setMimeType("application/vnd.google-apps.folder");
                        body.set("trashed", false);

                        FileList files = service.files().list().execute();
                        if (files != null)
                        {
                            List<File> folders = files.getItems();

                            for (File item : folders)
                            {
                            }
                        }
                    }
                    catch (UserRecoverableAuthIOException e)
                    {
                        Log.e("ElleVel", e.getMessage(), e);
                        Utils.log2File(e.getMessage());
                        startActivityForResult(e.getIntent(), REQUEST_AUTHORIZATION);
                    }
                    catch (IOException ioe)
                    {
                        Log.e("ElleVel", ioe.getMessage(), ioe);
                        Utils.log2File(ioe.getMessage());
                    }
                }
            });
            t.start();
        }
    }

    private void findFolderOrCreateFolder(final String name)
    {
        // Folder setup runs on a worker thread between a "total" and a "max" message, so
        // WAIT_DIALOG stays up for the whole step.
        Thread t = new Thread(new Runnable()
        {
            public void run()
            {
                Utils.sendMessage(waitHandler, "total", 1);

                // A missing folder is created at the top level with a null parent; the
                // authorization sentinel is a non-empty string, so no folder is created while
                // consent is pending.
                folderId = findFolder("Backup Your Mobile");
                if (StringUtils.isEmpty(folderId))
                {
                    folderId = createFolder("Backup Your Mobile", null);
                }
                // Only a real id is saved and enables the UI; a null id from a failed create
                // changes nothing, and the sentinel resets folderId so the next link click runs
                // setup again.
                if (StringUtils.isNotEmpty(folderId) && !REQUEST_AUTHORIZATION_STRING.equals(folderId))
                {
                    Utils.setDriveCatalogId(sharedPreferences, folderId);
                    // Button changes and the client rebuild are posted to the UI thread, since
                    // views must not be touched from this worker thread.
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            mSubmit.setText(getResources().getString(R.string.driveRemoveConfig));
                            mSubmit.setEnabled(true);
                            upload.setEnabled(true);
                            download.setEnabled(true);
                            browse.setEnabled(true);
                            autoUpload.setEnabled(true);
                            dirChoose.setEnabled(true);
                            if (sharedPreferences == null)
                            {
                                sharedPreferences = Utils.getSharedPreferences(DriveActivity.this);
                            }
                            account = Utils.getDriveAccount(sharedPreferences);
                            credential.setSelectedAccountName(account);
                            service = getDriveService(credential);
                            driveUtils = new DriveUtils(DriveActivity.this);

                            // The setup info dialog appears only once, the first time any folder
                            // setup succeeds, tracked by the driveConfiguredInfo flag.
                            if (!Utils.getPreferenceBooleanValue(sharedPreferences, "driveConfiguredInfo"))
                            {
                                Utils.setPreferenceBooleanValue(sharedPreferences, "driveConfiguredInfo", true);
                                Utils.showOKDialog(DriveActivity.this, getResources().getString(R.string.information), getResources().getString(R.string.driveAfterSetupInfo));
                            }
                            // A fresh link marks sync as needed and starts BackupSyncService at
                            // once when online.
                            Utils.setSyncNeeded(sharedPreferences, true);
                            if (NetworkReceiver.isOnline(DriveActivity.this))
                            {
                                Intent intent = new Intent(DriveActivity.this, BackupSyncService.class);
                                startService(intent);
                            }
                        }
                    });
                }
                else if (REQUEST_AUTHORIZATION_STRING.equals(folderId))
                {
                    folderId = null;
                }

                // Sent on every path, so the spinner closes whether setup succeeded or not.
                Utils.sendMessage(waitHandler, "max", 0);
            }
        });
        t.start();
    }

    /**
     * Searches for a non-trashed folder with this exact title under any parent and returns its id,
     * null when none is found or on an IOException, or REQUEST_AUTHORIZATION_STRING when consent
     * is needed.
     */
    private String findFolder(String name)
    {
        String catalogId = null;

        if (service != null)
        {
            try
            {
                // A single request for at most 200 matches; no further pages are read.
                Drive.Files.List request = service.files().list().setMaxResults(200)
                        .setQ("title ='" + name + "' and mimeType='application/vnd.google-apps.folder' and trashed=false");

                if (request != null)
                {

                    FileList fileList = request.execute();
                    if (fileList != null)
                    {
                        List<File> folders = fileList.getItems();

                        // Only the first match is used
                        for (File item : folders)
                        {
                            catalogId = item.getId();
                            break;
                        }
                    }
                }
            }
            catch (UserRecoverableAuthIOException e)
            {
                Log.e("ElleVel", e.getMessage(), e);
                Utils.log2File(e.getMessage());
                startActivityForResult(e.getIntent(), REQUEST_AUTHORIZATION);
                // The sentinel keeps findFolderOrCreateFolder from creating a second folder while
                // the consent screen is pending.
                catalogId = REQUEST_AUTHORIZATION_STRING;
            }
            catch (IOException ioe)
            {
                Log.e("ElleVel", ioe.getMessage(), ioe);
                Utils.log2File(ioe.getMessage());
            }
        }
        return catalogId;
    }

    /**
     * Creates a folder with the given title, under parentId when that is non-empty and at the top
     * level otherwise, and returns the new id or null.
     */
    public String createFolder(String name, String parentId)
    {
        String folderId = null;

        if (service != null)
        {
            try
            {
                File body = new File();
                body.setTitle(name);
                body.setMimeType("application/vnd.google-apps.folder");

                if (StringUtils.isNotEmpty(parentId))
                {
                    // A one-element parents list places the new folder inside parentId.
                    List<ParentReference> parentsCollection = new LinkedList<ParentReference>();
                    ParentReference parentReference = new ParentReference();
                    parentReference.setId(parentId);
                    parentsCollection.add(parentReference);
                    body.setParents(parentsCollection);
                }
                File file = service.files().insert(body).execute();
                if (file != null)
                {
                    folderId = file.getId();
                }
            }
            catch (UserRecoverableAuthIOException e)
            {
                Log.e("ElleVel", e.getMessage(), e);
                Utils.log2File(e.getMessage());
                // On a recoverable auth error the consent screen starts and null is returned, with
                // the account left as it is.
                startActivityForResult(e.getIntent(), REQUEST_AUTHORIZATION);
            }
            catch (IOException ioe)
            {
                Log.e("ElleVel", ioe.getMessage(), ioe);
                Utils.log2File(ioe.getMessage());
                // An IOException unlinks the account: the stored account is cleared, a new
                // credential without an account replaces the old one and the static client is
                // dropped, so list calls return null until the user links again.
                Utils.setDriveAccount(sharedPreferences, null);
                credential = GoogleAccountCredential.usingOAuth2(this,
                        Arrays.asList(new String[]{"https://www.googleapis.com/auth/drive.file"}));
                credential.setSelectedAccountName(null);
                service = null;
            }
        }
        return folderId;
    }

    private void saveFileToDrive()
    {
        if (service != null)
        {
            Thread t = new Thread(new Runnable()
            {
                public void run()
                {
                    try
                    {
                        java.io.File fileContent = new java.io.File(fileUri.getPath());
                        FileContent mediaContent = new FileContent("image/jpeg", fileContent);

                        File body = new File();
                        body.setTitle(fileContent.getName());
                        body.setMimeType("image/jpeg");

                        File file = service.files().insert(body, mediaContent).execute();
                        if (file != null)
                        {
                            showToast("Photo uploaded: " + file.getTitle());
                            startCameraIntent();
                        }
                    }
                    catch (UserRecoverableAuthIOException e)
                    {
                        startActivityForResult(e.getIntent(), REQUEST_AUTHORIZATION);
                    }
                    catch (IOException e)
                    {
                        Log.e("ElleVel", e.getMessage(), e);
                        Utils.log2File(e.getMessage());
                    }
                }
            });
            t.start();
        }
    }

    @TargetApi(8)
    void startCameraIntent()
    {
        String mediaStorageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath();
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        fileUri = Uri.fromFile(new java.io.File(mediaStorageDir + java.io.File.separator + "IMG_" + timeStamp + ".jpg"));

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
    }

    private Drive getDriveService(GoogleAccountCredential credential)
    {
        // Builds a Drive v2 client over the Android HTTP transport with Gson JSON parsing; the
        // base URL comes from the ellevel.drive.rootUrl system property when set and from the
        // library default otherwise.
        return new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential)
                .setRootUrl(System.getProperty("ellevel.drive.rootUrl", Drive.DEFAULT_ROOT_URL)).build();
    }

    void showToast(String msg)
    {
        Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
        toast.show();
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Called on the first showDialog for each id; the activity reuses the returned dialog
        // afterwards, and the fields keep it so the handlers can check isShowing. Neither spinner
        // is cancelable, so only a "max" or "error" message closes it.
        Dialog result = null;
        switch (id)
        {
            case WAIT_DIALOG:
                waitDialog = new ProgressDialog(this);
                waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                waitDialog.setMessage(getString(R.string.pleaseWait));
                waitDialog.setIndeterminate(true);
                waitDialog.setCancelable(false);
                result = waitDialog;
                break;
            case LIST_DIALOG:
                listDialog = new ProgressDialog(this);
                listDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                listDialog.setMessage(getString(R.string.pleaseWait));
                listDialog.setIndeterminate(true);
                listDialog.setCancelable(false);
                result = listDialog;
                break;
            default:
                break;
        }
        return result;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Called before every showing of either dialog, including reuse of a cached one.
        switch (id)
        {
            case WAIT_DIALOG:
                waitDialog.setProgress(0);
                break;
            case LIST_DIALOG:
                listDialog.setProgress(1);
                break;
            default:
                break;
        }
    }

    private void checkNoBackups()
    {
        // Counts backups through driveUtils on a worker thread; when the count is above zero it is
        // stored under google_drives_backups_no and passed to Utils.saveCloudSafetyState, while a
        // zero count writes nothing, so onCreate asks again next time.
        Thread t = new Thread(new Runnable()
        {
            public void run()
            {
                if (driveUtils != null)
                {
                    int backupsNo = driveUtils.getBackupsAmount();
                    if (backupsNo > 0)
                    {
                        Utils.setPreferenceIntValue(Utils.getSharedPreferences(DriveActivity.this),
                                "google_drives_backups_no", backupsNo);
                        Utils.saveCloudSafetyState(backupsNo, DriveActivity.this);
                    }
                }
            }
        });
        t.start();
    }
}
