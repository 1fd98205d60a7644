/*
 * Connects the app to Google Drive. onCreate reads the saved account name and folder id from
 * preferences, builds a Drive client when an account is known, and enables the action buttons only
 * when both values are present. Button clicks go to listener objects that are given this activity.
 * Upload, download, folder, backup and refresh work each runs on a new thread. listFiles,
 * findFolderId and createFolder call Drive through the shared static client, and on a recoverable
 * auth error they open the consent screen, whose answer onActivityResult handles by rebuilding the
 * client or starting a backup.
 */
package com.ellevel.drive;

import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Toast;

import com.ellevel.R;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.Drive.Files;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;

import unnamed.PrefsUtil;

public class DriveActivity extends Activity {
	/** Request code for the Google accounts selection. */
	public static final int REQUEST_ACCOUNT_PICKER = 1;

	/** Request code for authorization. */
	public static final int REQUEST_AUTHORIZE = 2;

	/** Request code for select account. */
	static final int REQUEST_SELECT_ACCOUNT = 3;

	/**
	 * findFolderId returns this value in place of an id when Drive asked for user consent, so a
	 * caller can tell a pending authorization apart from a folder that was not found, which
	 * returns null.
	 */
	static final String AUTH_REQUEST_MARKER = "REQUEST_AUTHORIZATION";
	
	/**
	 * Captured photo output URI.
	 */
	static Uri photoUri;

	/**
	 * Drive API client.
	 */
	static Drive drive;

	/**
	 * Created in onCreate only when still null, as a MessageHandler bound to this activity.
	 */
	public Handler handler;
	
	/** Dialogs */
	private static final int DIALOG_PROGRESS = 0;
	private static final int DIALOG_LOADING = 1;

	ProgressDialog progressDialog;
	ProgressDialog loadingDialog;
	/**
	 * Holds either an UploadProgressHandler or a DownloadProgressHandler, swapped by the two start
	 * methods. listFiles reports through whichever one is current, and the field is null until the
	 * first upload or download starts.
	 */
	private Handler progressHandler;

	/**
	 * Google Drive folder id.
	 */
	String folderId;

	/**
	 * Backup flag.
	 */
	boolean backupRequested = false;
	/**
	 * Launch extras. A true "backup" entry sets backupRequested in onCreate, and a missing key
	 * reads as false.
	 */
	Bundle extras = null;

	/**
	 * List of Google Drive files.
	 */
	List<File> fileList;

	SharedPreferences preferences;

	/**
	 * Account name.
	 */
	String accountName;

	/** Helper. */
	DriveHelper driveHelper;

	Button authButton;
	Button uploadButton;
	Button downloadButton;

	Button browseButton;

	CheckBox autoUploadCheckBox;

	Button dirChooseButton;

	/** Manages access to the selected Google account. */
	GoogleAccountCredential credential;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// check type of launch
		extras = this.getIntent().getExtras();
		if (extras != null) {
			backupRequested = extras.getBoolean("backup");
		}

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		setContentView(R.layout.drive);

		driveHelper = new DriveHelper(this);

		preferences = PrefsUtil.getPreferences(DriveActivity.this);

		accountName = PrefsUtil.getDriveAccountName(preferences);

		// The credential asks only for the drive.file scope, which limits access to files that the
		// app created or opened.
		credential = GoogleAccountCredential.usingOAuth2(this, DriveScopes.DRIVE_FILE);
		credential.setSelectedAccountName(accountName);

		// With no saved account, the client is not rebuilt here, so drive keeps whatever value it
		// already had, which is null on a first launch.
		if (StringUtils.isNotEmpty(credential.getSelectedAccountName())) {
			// create drive service
			drive = buildDriveService (credential);
		}
		
		if (handler == null) {
			handler = new MessageHandler(this);
		}

		authButton = (Button) findViewById(R.id.drive_auth);
		authButton.setOnClickListener (new AuthClickListener(this));

		uploadButton = (Button) findViewById(R.id.drive_upload);
		uploadButton.setOnClickListener (new UploadClickListener(this));

		downloadButton = (Button) findViewById(R.id.drive_download);
		downloadButton.setOnClickListener (new DownloadClickListener(this));

		browseButton = (Button) findViewById(R.id.driveBrowse);
		browseButton.setOnClickListener (new BrowseClickListener(this));

		autoUploadCheckBox = (CheckBox) findViewById(R.id.driveAutoUpload);
		autoUploadCheckBox.setChecked(PrefsUtil.isDriveAutoUpload(preferences));
		autoUploadCheckBox.setOnCheckedChangeListener(new AutoUploadChangeListener(this));

		dirChooseButton = (Button) findViewById(R.id.driveDirChoose);
		dirChooseButton.setOnClickListener (new DirChooseClickListener(this));

		// The folder id and account are read again to pick the button states, and both must be
		// non-empty for the configured state.
		preferences = PrefsUtil.getPreferences(DriveActivity.this);
		folderId = PrefsUtil.getDriveFolderId (preferences);
		accountName = PrefsUtil.getDriveAccountName(preferences);

		// This is the unconfigured state, where only the auth button stays usable. For example, a
		// saved account with no saved folder id still lands here.
		if (StringUtils.isEmpty(folderId) || StringUtils.isEmpty(accountName)) {
			authButton.setEnabled(true);
			uploadButton.setEnabled(false);
			downloadButton.setEnabled(false);
			browseButton.setEnabled(false);
			autoUploadCheckBox.setEnabled(false);
			dirChooseButton.setEnabled(false);
		} else {
			// When configured, the auth button is relabelled as the remove-configuration action
			// and every other control is enabled.
			authButton.setText(getResources().getString(R.string.driveRemoveConfig));
			authButton.setEnabled(true);
			uploadButton.setEnabled(true);
			downloadButton.setEnabled(true);
			browseButton.setEnabled(true);
			autoUploadCheckBox.setEnabled(true);
			dirChooseButton.setEnabled(true);
		}
	}

	/**
	 * The progress handler is created when missing or of the other kind, and reused otherwise.
	 */
	final void startUploadInBackground () {
		if (!(progressHandler instanceof UploadProgressHandler))
			progressHandler = new UploadProgressHandler(this);
		// Each call starts a separate thread, so every tap begins its own upload run.
		new Thread(new UploadRunnable(this)).start();
	}

	final void startDownloadInBackground () {
		if (!(progressHandler instanceof DownloadProgressHandler))
			progressHandler = new DownloadProgressHandler(this);
		new Thread(new DownloadRunnable(this)).start();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results arrive here after the account picker, the Drive consent screen or the account
		// selection screen closes.
		switch (requestCode) {
		case REQUEST_ACCOUNT_PICKER:
			// A cancelled picker, or one that returns no extras, leaves the credential and the
			// client unchanged.
			if (resultCode == RESULT_OK && data != null && data.getExtras() != null) {
				String accountName =
						data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
				if (accountName != null) {
					// The picked name goes only into the credential and a rebuilt client, and
					// nothing in this branch writes it to preferences.
					credential.setSelectedAccountName(accountName);
					drive = buildDriveService (credential);
				}
			}
			break;
		case REQUEST_AUTHORIZE:
			// If consent was granted, the backup task is started again. If it was declined, the
			// user is sent back to the account picker.
			if (resultCode == Activity.RESULT_OK) {
				startBackupTask("Backup Your Mobile");
			} else {
				startActivityForResult(credential.newChooseAccountIntent(),REQUEST_ACCOUNT_PICKER);
			}
			break;
		case REQUEST_SELECT_ACCOUNT:
			if (resultCode == RESULT_OK) {
				if (preferences == null)
					preferences = PrefsUtil.getPreferences(DriveActivity.this);

				// Unlike the picker case, the account name is read from preferences rather than
				// from the returned intent.
				accountName = PrefsUtil.getDriveAccountName(preferences);

				credential.setSelectedAccountName(accountName);
				drive = buildDriveService (credential);
				
				// Backup starts only if preferences held a non-empty account name.
				if (StringUtils.isNotEmpty(credential.getSelectedAccountName())) {
					startBackupTask("Backup Your Mobile");
				}
			}
		}
	}

	/**
	 * Blocks on the network and returns at most 200 non-trashed items whose parent is folderId,
	 * from a single request. It returns null when the request fails, including after it opens the
	 * consent screen on a recoverable auth error. Progress is sent as "total" before the request
	 * and as "max" only after a successful one.
	 */
	final List<File> listFiles() {
		FileList files = null;
		PrefsUtil.sendProgress(progressHandler, "total", 0);
		try {
			// set query
			Files.List request = drive.files().list().setMaxResults(200)
					.setQ("trashed=false and '" + folderId + "' in parents");
			files = request.execute();
		} catch (UserRecoverableAuthIOException e) {
			Log.e("ElleVel", e.getMessage(), e);
			PrefsUtil.logError (e.getMessage());
			startActivityForResult(e.getIntent(), REQUEST_AUTHORIZE);
		} catch (IOException e) {
			Log.e("ElleVel", e.getMessage(), e);
			PrefsUtil.logError (e.getMessage());
		}
		if (files == null) {
			return null;
		} else {
			PrefsUtil.sendProgress(progressHandler, "max", 0);
			return files.getItems();
		}
	}

	private void startFolderTask (String folderName) {
		new Thread(new FolderTask (this, folderName)).start();
	}

	private void startDownloadTask (String folderName) {
         new Thread(new FolderDownloadTask (this, folderName)).start();
	}

	final void startBackupTask(String folderName) {
		new Thread(new BackupTask (this)).start();
	}

	/**
	 * Searches the whole Drive, not one parent, for a non-trashed folder with exactly this title.
	 * It returns the first match's id, null when nothing matches or the request fails, or
	 * AUTH_REQUEST_MARKER after it opens the consent screen.
	 */
	final String findFolderId(String folderName) {
		FileList files;
		try {
			// quote characters in the title must be escaped inside the query
			String escapedName = folderName == null ? null
					: folderName.replace("\\", "\\\\").replace("'", "\\'");
			// set query
			Files.List request =  drive.files().list().setMaxResults(200)
					.setQ("title ='" + escapedName + "' and mimeType='application/vnd.google-apps.folder' and trashed=false");
			if (request == null) {
				return null;
			}
			// execute
			files = request.execute();
			if (files != null) {
				Iterator<File> iterator = files.getItems().iterator();
				// The loop returns on its first element, so when several folders share the title
				// only the first one in result order counts.
				while (iterator.hasNext()) {
					File folder = iterator.next();
					return folder.getId();
				}
			}
		} catch (UserRecoverableAuthIOException e) {
			Log.e("ElleVel", e.getMessage(), e);
			PrefsUtil.logError (e.getMessage());
			startActivityForResult(e.getIntent(), REQUEST_AUTHORIZE);
			// signals the caller that authorization was requested
			return AUTH_REQUEST_MARKER;
		} catch (IOException e) {
			Log.e("ElleVel", e.getMessage(), e);
			PrefsUtil.logError (e.getMessage());
		}
		return null;
	}

	/**
	 * Create a new folder. If a parent is given, the folder is put in the configured
	 * folder; the empty string as the parent will put the folder in the root of the Drive.
	 *
	 * @param title the title of the new folder.
	 * @param parent when not empty, the folder is created inside the configured folder.
	 * @return the id of the new folder or null.
	 */
	public String createFolder(String title, String parent) {
		File folder;
		String result = null;

		try {
			File body = new File();
			body.setTitle(title);
			// This mime type makes Drive create a folder rather than an empty file.
			body.setMimeType("application/vnd.google-apps.folder");

			// Set the parent folder.
			if (StringUtils.isNotEmpty(parent)) {
				// Any non-empty parent, whatever its text, places the folder under folderId. For
				// example, createFolder("Backup", "x") and createFolder("Backup", "y") both land
				// in the configured folder.
				List<ParentReference> parents = new LinkedList<ParentReference>();
				ParentReference parentRef = new ParentReference();
				parentRef.setId(folderId);
				parents.add(parentRef);
				body.setParents(parents);
			}

			// Blocks on the network. A recoverable auth error opens the consent screen and leaves
			// result null, which is the same return as for any other I/O failure.
			folder = drive.files().insert(body).execute();
			if (folder != null) {
				result = folder.getId();
			} else {
				result = null;
			}

		} catch (UserRecoverableAuthIOException e) {
			Log.e("ElleVel", e.getMessage(), e);
			PrefsUtil.logError (e.getMessage());
			startActivityForResult(e.getIntent(), REQUEST_AUTHORIZE);
		} catch (IOException e) {
			Log.e("ElleVel", e.getMessage(), e);
			PrefsUtil.logError (e.getMessage());
		}
		return result;
	}

	private void startRefreshTask() {
		new Thread(new RefreshTask(this)).start();
	}

	/**
	 * getExternalStoragePublicDirectory first appears in API level 8.
	 */
	@TargetApi(8)
	final void prepareCameraIntent () {
		String appFolder = null;

		appFolder = Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_PICTURES).getPath();

		// photo file path on external storage
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
		// Locale.US keeps the yyyyMMdd_HHmmss digits in ASCII whatever the device locale. The path
		// is kept in the static photoUri so it outlives this activity instance.
		photoUri = Uri.fromFile(new java.io.File(appFolder + java.io.File.separator
				+ "IMG_" + timeStamp + ".jpg"));

		Intent takePhotoIntent = new Intent("android.media.action.IMAGE_CAPTURE");
		takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
	}


	/**	Build a Drive service object. */
	private Drive buildDriveService(GoogleAccountCredential credential) {
		// A new client is built each time the credential's account changes. AndroidHttp chooses an
		// HTTP transport that suits the device's API level.
		return new Drive.Builder(
				AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential)
		.build();
	}

	final void showToast (String message) {
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// The managed-dialog API calls this once per id, on the first showDialog. Both dialogs are
		// indeterminate spinners that the back button cannot dismiss.
		switch (id) {
		case DIALOG_PROGRESS:
			progressDialog = new ProgressDialog(this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(getString (R.string.pleaseWait));
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			return progressDialog;

		case DIALOG_LOADING:
			loadingDialog = new ProgressDialog(this);
			loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			loadingDialog.setMessage(getString (R.string.pleaseWait));
			loadingDialog.setIndeterminate(true);
			loadingDialog.setCancelable(false);
			return loadingDialog;
		}
		return null;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs before each showing and depends on the fields that onCreateDialog set for the same
		// id, which always runs first.
		switch (id) {
		case DIALOG_PROGRESS:
			progressDialog.setProgress(0);
			break;

		case DIALOG_LOADING:
			loadingDialog.setProgress(1);
			break;
		}
	}
}
