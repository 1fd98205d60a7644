/*
 * Screen that links the app to a Yandex account and runs backup upload, download and browsing
 * through one YandexClient. Authorization uses an existing device account of type "com.yandex", or
 * that authenticator's add-account screen, or falls back to a WebView OAuth page. OAuthPageClient
 * catches the redirect from that page; the registered YandexOAuthReceiver or the launching
 * intent's data can also hand over a token. refreshAuthUi treats a non-empty token as authorized,
 * enables the controls from that, and can replay a pending first backup. Browsing lists remote
 * files on a worker thread and reports back to messageHandler with "total", "max" or "error" keys,
 * which show or dismiss the progress spinner. When a token exists and no backup count is stored,
 * checkBackupCount counts remote backups and downloads up to two of them.
 */
package com.ellevel.cloud.yandex;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PatternMatcher;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import android.support.v7.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.ellevel.R;
import com.ellevel.gui.BYMApplication;
import com.ellevel.gui.Constans;
import com.ellevel.gui.RestoreView;
import com.ellevel.receiver.NetworkReceiver;
import com.ellevel.service.BackupSyncService;

import java.util.List;

import org.apache.commons.lang.StringUtils;

import unnamed.BackupFileUtils;

public class YandexActivity extends FragmentActivity {

    /**
     * Ids passed to showDialog and dismissDialog; onCreateDialog builds a dialog only for
     * PROGRESS_DIALOG_ID and returns null for OTHER_DIALOG_ID.
     */
    private static final int PROGRESS_DIALOG_ID = 0;
    private static final int OTHER_DIALOG_ID = 1;
    /**
     * Created lazily on the first browse and reused afterwards; it is built on the UI thread, so
     * its messages are handled there even when the worker thread sends them.
     */
    public Handler messageHandler;
    private ProgressDialog progressDialog;
    private Handler syncHandler;
    private ProgressDialog waitDialog;
    /**
     * Written by the browse worker thread and read by messageHandler once the "max" message
     * arrives.
     */
    private List<YandexFile> yandexFiles;
    private YandexClient yandexClient;
    private Button authButton;
    private TextView validityView;
    private Button uploadButton;
    private Button downloadButton;
    private Button browseButton;
    private CheckBox autoUploadBox;
    private SharedPreferences prefs;
    /**
     * Non-null only between registerOAuthReceiver and a successful unregisterOAuthReceiver.
     */
    private YandexOAuthReceiver oauthReceiver;
    private ViewGroup rootView;

    //set from the "backup" intent extra
    boolean backupRequested = false;

    //intent extras
    Bundle intentExtras = null;

    /**
     * Shows the spinner, lists and prepares remote files off the UI thread, then either opens
     * RestoreView with them or reports that there are none; failures dismiss the spinner and show
     * the exception text.
     */
    private void loadFilesAndBrowse() {

        if (messageHandler == null) {
            messageHandler = new Handler() {

                @Override
                public void handleMessage(Message msg) {

                    // Only the key of the message bundle picks the branch; the int value sent with
                    // it (always 0 here) is not read.
                    if (msg.getData().containsKey("total")) {
                        // Skips showDialog while the spinner is already visible, so repeated
                        // "total" messages do not stack dialogs.
                        if (progressDialog == null || !progressDialog.isShowing()) {
                            showDialog(PROGRESS_DIALOG_ID);
                        }
                    } else if (msg.getData().containsKey("max")) {
                        // dismissDialog is skipped once the activity is finishing, when its
                        // managed dialogs are being torn down anyway.
                        if (!isFinishing()) {
                            dismissDialog(PROGRESS_DIALOG_ID);
                        }
                        // A null or empty list shows the "no files" alert instead of opening
                        // RestoreView.
                        if (yandexFiles != null && yandexFiles.size() > 0) {
                            //hand yandex files to the application context for the RestoreView
                            BYMApplication.getMyContext().setYandexFiles(yandexFiles);

                            //hand the yandex client to the application context
                            BYMApplication.getMyContext().setYandexUtils(yandexClient);
                            Intent intent = new Intent(YandexActivity.this, RestoreView.class);
                            intent.putExtra("yandex_browse", true);
                            startActivity(intent);
                        } else {
                            BackupFileUtils.showAlertDialogResources(YandexActivity.this, R.string.information, R.string.noFiles);
                        }

                    } else if ((msg.getData().containsKey("error"))) {
                        if (!isFinishing()) {
                            dismissDialog(PROGRESS_DIALOG_ID);
                        }
                    }
                }
            };
        }

        // Posted before the worker starts, so the spinner is already requested when the result
        // messages arrive.
        BackupFileUtils.sendIntProgress(messageHandler, "total", 0);

        new Thread(new Runnable() {

            public void run() {
                // Fixed one-second pause on the worker thread before the listing request.
                SystemClock.sleep(1000);
                try {

                    yandexFiles = yandexClient.listFiles();

                    // prepareFiles runs on the same list before "max" is sent, so RestoreView gets
                    // the prepared list.
                    yandexClient.prepareFiles(yandexFiles);

                    BackupFileUtils.sendIntProgress(messageHandler, "max", 0);
                } catch (Exception ex) {
                    BackupFileUtils.logException(ex);
                    // Falls back to toString() when the exception has no localized message, so the
                    // alert never shows an empty or null text.
                    final String error = ex.getLocalizedMessage() != null ? ex.getLocalizedMessage() : ex.toString();

                    // "error" only dismisses the spinner; the alert itself is posted with
                    // runOnUiThread because this code runs on the worker thread.
                    BackupFileUtils.sendIntProgress(messageHandler, "error", 0);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!isFinishing()) {
                                BackupFileUtils.showAlertDialog(YandexActivity.this, getResources().getString(R.string.error), error);
                            }
                        }
                    });
                }

            }
        }).start();
    }

    /**
     * checks the number of available backups
     *
     **/
    private void checkBackupCount() {

        // No token means nothing can be counted; note that yandexClient is dereferenced here
        // before the null check inside the thread.
        if (StringUtils.isEmpty(
                yandexClient.getToken())) {
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {

                if (yandexClient != null) {
                    try {
                        int backupCount = yandexClient.countBackups();

                        // A positive count is stored under "yandex_backups_no"; onCreate and
                        // onResume recount only while that value is 0, so once stored no further
                        // automatic count or restore starts from here.
                        if (backupCount > 0) {

                            BackupFileUtils.setIntPref(BackupFileUtils.getAppPreferences(YandexActivity.this), "yandex_backups_no", backupCount);
                            BackupFileUtils.setSafetyLevel(backupCount, YandexActivity.this);
                            restoreLatestBackups();
                        } else {
                            // With zero backups the stored count stays 0, so the next onResume
                            // runs the count again.
                            yandexClient.handleNoBackups();
                        }
                    } catch (Exception ex) {
                        Log.e("ElleVel", ex.getMessage(), ex);
                        BackupFileUtils.logException(ex);
                    }
                }
            }
        }).start();
    }

    /**
     * Runs on checkBackupCount's worker thread and downloads the first and, if present, the second
     * entry of the backup list; each is guarded by its own size check, e.g. a list of 1 downloads
     * only index 0.
     */
    private void restoreLatestBackups() {

        try {

            YandexBackupList ybl = yandexClient.getBackupList();

            if (ybl.getFiles().size() > 0) {

                //first file of the backup list
                YandexFile lastFile = (YandexFile) ybl.getFiles().get(0);
                this.yandexClient.downloadFile(lastFile, lastFile.getPath(), false, this);

            }

            if (ybl.getFiles().size() > 1) {

                //second file of the backup list
                YandexFile lastFile = (YandexFile) ybl.getFiles().get(1);
                this.yandexClient.downloadFile(lastFile, lastFile.getPath(), false, this);

            }
        } catch (Throwable e) {
            // Any Throwable is logged and swallowed; a failure on the first download also skips
            // the second.
            BackupFileUtils.logThrowable(e);
        }

    }


    /**
     * Tries three routes in order: the first existing "com.yandex" account, then that
     * authenticator's add-account screen (request code 100), and otherwise the in-app web login.
     */
    private void pickYandexAccount() {

        AccountManager accountMgr = null;
        accountMgr = AccountManager.get(getApplicationContext());

        Account[] accYandex = accountMgr.getAccountsByType("com.yandex");
        Log.d("ElleVel", "accounts: " + (accYandex != null ? accYandex.length : null));
        if (accYandex != null && accYandex.length > 0) {
            // Account already exists, use it
            Account account = accYandex[0];
            Log.d("ElleVel", "account: " + account);
            this.yandexClient.authorizeAccount(account, this);
            return;
        } else {
            // Yandex is installed but no account is set, offer to add one
            Log.d("ElleVel", "No such accounts: com.yandex");
            // Reached only when no account exists; if no authenticator of type "com.yandex" is
            // registered the loop ends and showWebAuth runs.
            AuthenticatorDescription[] accTypes = accountMgr.getAuthenticatorTypes();
            for (AuthenticatorDescription desc : accTypes) {
                if ("com.yandex".equals(desc.type)) {
                    Log.d("ElleVel", "Starting com.yandex.intent.ADD_ACCOUNT");
                    startActivityForResult(new Intent("com.yandex.intent.ADD_ACCOUNT"), 100);
                    return; // Result is taken care of in onActivityResult()
                }
            }
        }

        // No Yandex installed or account couldn't be retrieved, switching to web auth
        showWebAuth();
    }

    /**
     * Saves the token carried by the launching intent's data; setIntent(null) makes later
     * getIntent() calls return null, which is why onCreate reads intentExtras before calling this.
     */
    private void handleOAuthIntent() {
        final Uri intentUri = getIntent().getData();
        setIntent(null);
        yandexClient.saveTokenFromUri(intentUri);
        // Once a token arrived this way the receiver is no longer needed.
        unregisterOAuthReceiver();
    }

    /**
     * Builds a VIEW/BROWSABLE filter from the scheme, host, port and path of the parsed URI, with
     * the path matched as a prefix, so only matching links reach YandexOAuthReceiver.
     */
    private void registerOAuthReceiver() {
        final Uri uri = Uri.parse("app://ellevel#access_token=YOUR_ACCESS_TOKEN&token_type=bearer&expires_in=31401886");
        oauthReceiver = new YandexOAuthReceiver();
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(uri.getScheme());
        filter.addDataAuthority(uri.getHost(), String.valueOf(uri.getPort()));
        filter.addDataPath(uri.getPath(), PatternMatcher.PATTERN_PREFIX);
        registerReceiver(oauthReceiver, filter);
    }

    /**
     * Authorized means the client's token is non-empty; every view is null-checked before use.
     */
    private void refreshAuthUi() {
        boolean isAuthorized = StringUtils.isNotEmpty(yandexClient.getToken());
        if (authButton != null) {
            authButton.setEnabled(true);
            if (!isAuthorized) {
                authButton.setText(getResources().getString(R.string.cloudLink, getResources().getString(R.string.yandexLbl)));
            } else {
                authButton.setText(getResources().getString(R.string.cloudUnLink, getResources().getString(R.string.yandexLbl)));
            }
        }
        if (validityView != null) {
            String validUntil = yandexClient.getValidUntil();
            // The validity line is shown only when a date exists and the client is authorized;
            // otherwise it is removed from layout with GONE.
            if (StringUtils.isNotEmpty(validUntil)) {
                validityView.setText(getResources().getString(R.string.yandexValid, validUntil));
                if (isAuthorized) validityView.setVisibility(View.VISIBLE);
                else validityView.setVisibility(View.GONE);
            } else {
                validityView.setVisibility(View.GONE);
            }
        }

        if (uploadButton != null) {
            uploadButton.setEnabled(isAuthorized);
        }
        if (downloadButton != null)
            downloadButton.setEnabled(isAuthorized);
        if (autoUploadBox != null) {
            autoUploadBox.setEnabled(isAuthorized);
        }
        if (browseButton != null) {
            browseButton.setEnabled(isAuthorized);
        }

        // run first backup
        //Execute first Backup if requested for auto-upload
        if (isAuthorized) {
            if (prefs != null) {
                // The one-shot flag is cleared before the saved backup is started, so later
                // refreshes do not start it again; a blank saved intent just consumes the flag.
                if (BackupFileUtils.getBooleanPref(prefs, "perform_first_backup_with_auto_upload", false)) {

                    BackupFileUtils.setBooleanPref(prefs, "perform_first_backup_with_auto_upload", false);
                    String savedIntent = BackupFileUtils.getStringPref(prefs, "backup_intent_serialized");
                    if (StringUtils.isNotBlank(savedIntent)) {
                        BackupFileUtils.startSerializedBackup(this, savedIntent);
                    }
                }
            }
        }

        if (autoUploadBox != null) {

            //Pull boolean for auto-upload here
            autoUploadBox.setChecked(BackupFileUtils.isAutoUploadEnabled(prefs));
        }
    }

    /**
     * Replaces everything in the content frame with a WebView on the Yandex authorize page;
     * OAuthPageClient watches its loads for the redirect.
     */
    private void showWebAuth() {
        WebView webview = new WebView(this);
        webview.setWebViewClient(new OAuthPageClient());
        webview.requestFocus(View.FOCUS_DOWN);
        // Requests focus on every press and release so the WebView keeps focus; returning false
        // leaves the event to the WebView's own handling.
        webview.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        if (!view.hasFocus()) {
                            view.requestFocus();
                        }
                        break;
                }
                return false;
            }
        });
        webview.loadUrl("https://oauth.yandex.ru/authorize?response_type=token&client_id=YOUR_CLIENT_ID");
        // After this the buttons found in onCreate are no longer on screen, though the fields
        // still reference them.
        rootView.removeAllViews();
        rootView.addView(webview);
    }

    /**
     * Any exception from unregisterReceiver is ignored, and the field is cleared only when
     * unregistering succeeds.
     */
    private void unregisterOAuthReceiver() {
        if (oauthReceiver != null) {
            try {
                unregisterReceiver(oauthReceiver);
                oauthReceiver = null;
            } catch (Exception ex) {
                // do nothing
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 100 is the add-account request from pickYandexAccount; on success an Account is rebuilt
        // from the returned name and type.
        if (requestCode == 100) {
            if (resultCode == Activity.RESULT_OK) {
                Bundle extras = intent.getExtras();

                String accountName = extras.getString(AccountManager.KEY_ACCOUNT_NAME);
                String accountType = extras.getString(AccountManager.KEY_ACCOUNT_TYPE);
                Log.d("ElleVel", "GET_ACCOUNT_CREDS_INTENT: name=" + accountName + " type=" + accountType);
                Account account = new Account(accountName, accountType);
                this.yandexClient.authorizeAccount(account, this);
            }
            // Runs for every result code, re-enabling the auth button that was disabled when
            // linking started.
            refreshAuthUi();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.yandex);
        // The framework content frame; showWebAuth swaps its children for the WebView.
        this.rootView = findViewById(android.R.id.content);
        yandexClient = new YandexClient(this);
        prefs = BackupFileUtils.getAppPreferences(this);
        // Read before handleOAuthIntent, which clears the activity's intent.
        intentExtras = this.getIntent().getExtras();

        if (intentExtras != null) {

            backupRequested = intentExtras.getBoolean("backup");

        }

        // A launch carrying a data URI saves the token before the views are wired and
        // refreshAuthUi runs.
        if (getIntent() != null && getIntent().getData() != null) {
            handleOAuthIntent();
        }

        authButton = findViewById(R.id.yandex_auth);
        authButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same button links when there is no token and unlinks otherwise.
                if (StringUtils.isEmpty(yandexClient.getToken())) {
                    if (NetworkReceiver.isOnline(YandexActivity.this)) {

                        //register and start Yandex-specific OAuth receiver
                        registerOAuthReceiver();
                        // Stays disabled until refreshAuthUi re-enables it, e.g. after
                        // onActivityResult or a fresh launch.
                        authButton.setEnabled(false);
                        pickYandexAccount();
                    } else {
                        BackupFileUtils.showAlertDialogResources(YandexActivity.this, R.string.error, R.string.errorsNoNet);
                    }
                } else {
                    yandexClient.unlink();
                    refreshAuthUi();
                }
            }
        });

        validityView = findViewById(R.id.yandex_valid);

        uploadButton = findViewById(R.id.yandex_upload);
        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (NetworkReceiver.isOnline(YandexActivity.this)) {
                    BackupFileUtils.writeLog("orange upload start");

                    //disable upload button for 3 seconds after click
                    if (uploadButton != null) {
                        // The button is disabled for 3000 ms; the delayed runnable is posted from
                        // the UI thread, so runOnUiThread then runs its body directly.
                        uploadButton.setEnabled(false);
                        final Handler uploadButtonHandler = new Handler();
                        uploadButtonHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                YandexActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        uploadButton.setEnabled(true);
                                    }
                                });
                            }
                        }, 3000);
                    }
                    try {
                        // The transfer itself runs in YandexTransferTask; an exception while
                        // starting it is only logged.
                        new YandexTransferTask(YandexTransferTask.UPLOAD, YandexActivity.this, yandexClient).execute();
                    } catch (Exception e) {
                        BackupFileUtils.logException(e);
                        Log.e("ElleVel", e.getMessage(), e);
                    }
                } else {
                    BackupFileUtils.showAlertDialog(YandexActivity.this, getResources().getString(R.string.error), getResources().getString(R.string.errorsNoNet));
                }
            }
        });

        downloadButton = findViewById(R.id.yandex_download);
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (NetworkReceiver.isOnline(YandexActivity.this)) {
                    BackupFileUtils.writeLog("orange download start");

                    //disable download button for 3 seconds
                    if (downloadButton != null) {
                        downloadButton.setEnabled(false);
                        final Handler downloadButtonHandler = new Handler();
                        downloadButtonHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                YandexActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        downloadButton.setEnabled(true);
                                    }
                                });
                            }
                        }, 3000);
                    }
                    try {
                        new YandexTransferTask(YandexTransferTask.DOWNLOAD, YandexActivity.this, yandexClient).execute();
                    } catch (Exception e) {
                        BackupFileUtils.logException(e);
                        Log.e("ElleVel", e.getMessage(), e);
                    }
                } else {
                    BackupFileUtils.showAlertDialog(YandexActivity.this, getResources().getString(R.string.error), getResources().getString(R.string.errorsNoNet));
                }
            }

        });

        browseButton = findViewById(R.id.yandexBrowse);
        browseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (NetworkReceiver.isOnline(YandexActivity.this)) {

                    // Below Constans.LOW_SPACE_SIZE_WARNING free space a warning appears first;
                    // "continue anyway" runs the same browse and cancel does nothing.
                    if (BackupFileUtils.getAvailableSpace(YandexActivity.this) < Constans.LOW_SPACE_SIZE_WARNING) {

                        AlertDialog.Builder dlg = new AlertDialog.Builder(YandexActivity.this);
                        dlg.setTitle(getResources().getString(R.string.warning));
                        dlg.setMessage(getResources().getString(R.string.warnFreeSpace));
                        dlg.setPositiveButton(getResources().getString(R.string.continueAnyway), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //retrieve and display yandex files
                                loadFilesAndBrowse();
                            }
                        });
                        dlg.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //do nothing
                            }
                        });

                        AlertDialog dlgWarn = dlg.create();
                        dlgWarn.show();
                    } else {
                        // retrieve and display yandex files
                        loadFilesAndBrowse();
                    }
                } else {
                    BackupFileUtils.showAlertDialog(YandexActivity.this, getResources().getString(R.string.error), getResources().getString(R.string.errorsNoNet));
                }
            }
        });


        // The checkbox is set from preferences only when the client is linked, and before its
        // listener is attached, so this initial set does not trigger it.
        autoUploadBox = findViewById(R.id.yandexAutoUpload);

        //Set auto-upload preference
        if (this.yandexClient != null) {
            if (this.yandexClient.isLinked()) {
                autoUploadBox.setChecked(
                        BackupFileUtils.isAutoUploadEnabled(this.prefs));
            }
        }

        autoUploadBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {

                // The preference is saved for every toggle; the first-backup flag and the service
                // start happen only when linked and the box was checked.
                BackupFileUtils.setAutoUploadEnabled(prefs, isChecked);

                if (yandexClient != null) {
                    if (yandexClient.isLinked()) {
                        if (isChecked) {
                            BackupFileUtils.setFirstBackupPending(prefs, true, YandexActivity.this);

                            //If user is online, start the sync service
                            if (NetworkReceiver.isOnline(YandexActivity.this)) {
                                Intent backupIntent = new Intent(YandexActivity.this, BackupSyncService.class);
                                startService(backupIntent);
                            }
                        }
                    }
                }
            }
        });

        // A linked client with no stored backup count starts a count; onResume repeats this check
        // after onCreate using a non-empty token instead of isLinked.
        if (this.yandexClient != null) {
            if (this.yandexClient.isLinked()) {
                if (BackupFileUtils.getIntPref(prefs, "yandex_backups_no", 0) == 0) {
                    checkBackupCount();
                }
            }
        }

        // Runs last, after all view fields are assigned, so every control gets its enabled state.
        refreshAuthUi();
    }

    /**
     * The spinner cannot be cancelled by the user; messageHandler dismisses it on "max" or
     * "error".
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case PROGRESS_DIALOG_ID:
                progressDialog = new ProgressDialog(this);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(getString(R.string.pleaseWait));
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                return progressDialog;
            case OTHER_DIALOG_ID:
            default:
                return null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Resets progress each time the spinner is shown; it is indeterminate, so the value is not
     * displayed.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
            case PROGRESS_DIALOG_ID:
                progressDialog.setProgress(0);
                break;
        }
    }

    /**
     * Returning to the screen with a token and a stored count of 0 starts the backup count again.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (StringUtils.isNotEmpty(this.yandexClient.getToken())) {
            if (BackupFileUtils.getIntPref(BackupFileUtils.getAppPreferences(this), "yandex_backups_no", 0) == 0) {
                checkBackupCount();
            }
        }
    }

    /**
     * The receiver registered when linking started is dropped whenever the activity stops.
     */
    @Override
    public void onStop() {
        unregisterOAuthReceiver();
        super.onStop();
    }

    class OAuthPageClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.i("ElleVel", "onPageStarted: " + withoutFragment(url));
            BackupFileUtils.writeLog("onPageStarted: " + withoutFragment(url));
            if (url.contains("app://ellevel")) {
                // A separate client saves the token from the URL, then this instance, whose
                // content is the WebView, is finished and replaced by a fresh YandexActivity
                // started with the same intent.
                YandexClient client = new YandexClient(YandexActivity.this);
                client.saveTokenFromUrl(url);
                Intent response = new Intent(YandexActivity.this, YandexActivity.class);
                setResult(Activity.RESULT_OK, response);
                finish();
                startActivity(response);
            } else {
                super.onPageStarted(view, url, favicon);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Log.i("ElleVel", "onPageFinished: " + withoutFragment(url));
            BackupFileUtils.writeLog("onPageFinished: " + withoutFragment(url));
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Failing URLs go through withoutFragment before logging, like the page URLs above.
            Log.e("ElleVel", "onReceivedError: " + errorCode + " " + description + " " + withoutFragment(failingUrl));
            BackupFileUtils.writeLog("onReceivedError: " + errorCode + " " + description + " " + withoutFragment(failingUrl));
        }

        // drops the URL fragment, which carries the access token after the OAuth redirect
        private String withoutFragment(String url) {
            if (url == null) {
                return null;
            }
            int hash = url.indexOf('#');
            return hash >= 0 ? url.substring(0, hash) : url;
        }
    }

    /**
     * The OK button opens the Yandex authorize page in an external app via ACTION_VIEW; cancel
     * closes the hosting activity.
     */
    public static class AuthInfoDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(getActivity()).setTitle(R.string.information)
                    .setMessage(R.string.yandexAuthInfo)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://oauth.yandex.ru/authorize?response_type=token&client_id=YOUR_CLIENT_ID")));
                        }
                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            getActivity().finish();
                        }
                    }).create();
        }
    }


}
