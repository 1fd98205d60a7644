/*
 * Downloads three Dropbox lists in the background into the matching local directories: backups
 * from "/", apps from "/apps/" and app data from "/appsData/". A horizontal progress dialog tracks
 * one shared count. The constructor sizes and shows the dialog and clears the shared stop flag;
 * DownloadCancelListener sets that flag and each loop checks it before every entry. Only backup
 * failures decide the result. onPostExecute closes the dialog, calls deleteExcessBackups and shows
 * success or the last error.
 */
package com.ellevel.cloud.dropbox;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;

import com.ellevel.R;
import com.ellevel.gui.BYMApplication;
import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.DownloadErrorException;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.Metadata;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;

import unnamed.BackupFileUtils;
import unnamed.SafFileUtils;

/*
 * Downloads backups, apps and app data from Dropbox into the local directories.
 */
public class DownloadTask extends AsyncTask<Void, Long, Boolean> {

	private DbxClientV2 client;
	private final String logTag = "ElleVel-DropDown"; 
	private Context appContext;
	private Context context;
	private String errorMessage;
	private List<Metadata> fileEntries;
	private List<Metadata> appsEntries;
	private List<Metadata> appsDataEntries;
	private String downloadDir;
	private String appsDir;
	private String appsDataDir;
	private DropboxBackupManager session;

	/**
	 * Package-visible so DownloadCancelListener can dismiss it.
	 */
	final ProgressDialog progressDialog;
	int totalCount;

	public DownloadTask(Context context, DbxClientV2 client,
						List<Metadata> fileEntries, List<Metadata> appsEntries, List<Metadata> appsDataEntries, String errorMsg,
						DropboxBackupManager session) 
	{
		appContext = context.getApplicationContext();
		this.context = context;
		this.fileEntries = fileEntries;
		this.appsEntries = appsEntries;
		this.appsDataEntries = appsDataEntries;
		this.client = client;
		this.errorMessage = errorMsg;
		this.session = session;
		downloadDir = BackupFileUtils.getStorageDirectory(context);
		appsDir = BackupFileUtils.getApplicationsDirectory(context);
		appsDataDir = BackupFileUtils.getApplicationsDataDirectory(context);
		int maxBackups = BackupFileUtils.getMaxBackupsNumber(context);

		// Progress maximum is the backups capped at the limit, plus all apps and app data entries.
		// For example, 12 backups with a limit of 10, 3 apps and 2 app data entries give 10 + 3 +
		// 2 = 15.
		if(fileEntries != null)
			totalCount = fileEntries.size();
		progressDialog = new ProgressDialog(context);
		if(totalCount > maxBackups)
			totalCount = maxBackups;
		if(appsEntries != null)
			totalCount +=  appsEntries.size();
		if(appsDataEntries != null)
			totalCount +=  appsDataEntries.size();
		progressDialog.setMax(totalCount);
		progressDialog.setMessage(context.getResources().getString(R.string.dropboxDownloadingFiles));
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setProgress(0);
		progressDialog.setCancelable(false);
		progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.cancel),
				new DownloadCancelListener(this, context));
		// Cleared here so a stop left by an earlier cancel does not end this run at once.
		BYMApplication.getMyContext().setStop(false);

		progressDialog.show();
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		// A null backup list returns false before apps and app data are tried; onPostExecute then
		// shows the message passed to the constructor.
		if (fileEntries == null)
			return false;

		OutputStream outputStream = null;
		File downloadFile;

		int maxBackups = BackupFileUtils.getMaxBackupsNumber(context);

		// totalCount includes apps and app data, so the combined count decides whether to sort.
		// Newest first lets the limit keep the most recent backups.
		if(totalCount > maxBackups)
			sortNewestFirst(fileEntries);

		errorMessage = null;
		// Counts successful downloads only and carries on into the apps and app data loops, so a
		// failed backup frees its slot under the limit.
		long index = 0;
		for (Metadata metadata : fileEntries) {
			if(!(metadata instanceof FileMetadata))
				continue;
			if (index >= maxBackups) // Max number of backups reached
				break;
			// cancel(true) makes AsyncTask skip onPostExecute, so no pruning or result alert
			// follows a user stop.
			if (BYMApplication.getMyContext().isStop()) {
				cancel(true);
				break;
			}

			// A failure skips this file without advancing index and overwrites errorMessage. Later
			// successes don't clear it, so any failed backup makes the task return false with the
			// last error.
			try {
				// A storage-access tree URI is written through SafFileUtils. Otherwise an existing
				// file is deleted and recreated at the directory string with the name appended, no
				// separator added.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && SafFileUtils.isExternalStorageTreeUri(
				        BackupFileUtils.getStorageDirectory(context))) {
					outputStream = SafFileUtils.openOutputStreamInDirectory(context, downloadDir, metadata.getName());
				} else {
					if (BackupFileUtils.fileExists(downloadDir + metadata.getName()))
						BackupFileUtils.deleteFile(downloadDir + metadata.getName());

					downloadFile = new File(downloadDir + metadata.getName());

					downloadFile.createNewFile();
					outputStream = new FileOutputStream(downloadFile);
				}

				this.client.files()
						.download("/" + metadata.getName())
						.download(outputStream);

				this.publishProgress(++index);
			} catch (FileNotFoundException e) {
				// skip this file
				errorMessage = e.toString();
			} catch (IOException e) {
				// skip this file
				errorMessage = e.toString();
			} catch (DownloadErrorException e) {
				e.printStackTrace();
				errorMessage = e.toString();
			} catch (DbxException e) {
				e.printStackTrace();
				errorMessage = e.toString();
			} finally
	        {
				try {
					if (outputStream != null) outputStream.close();
				} catch (IOException io) {
				} 
	        }
		}

		/*
		 * Apps
		 */
		if (appsEntries != null) {
			// Apps come from "/apps/" into appsDir; failures are only logged, never change the
			// result and don't advance index.
			for (Metadata metadata : appsEntries) {

				if (BYMApplication.getMyContext().isStop()) {
					cancel(true);
					break;
				}

				try {

					// The SAF choice follows the backup storage directory, not appsDir.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && SafFileUtils.isExternalStorageTreeUri(
                            BackupFileUtils.getStorageDirectory(context))) {
						outputStream = SafFileUtils.openOutputStreamInDirectory(context, appsDir, metadata.getName());
					} else {
						if (BackupFileUtils.fileExists(appsDir + metadata.getName()))
							BackupFileUtils.deleteFile(appsDir + metadata.getName());

						downloadFile = new File(appsDir + metadata.getName());

						downloadFile.createNewFile();
						outputStream = new FileOutputStream(downloadFile);
					}

					this.client.files()
							.download("/apps/" + metadata.getName())
							.download(outputStream);

					this.publishProgress(++index);
				} catch (Exception e) {
					BackupFileUtils.logException(e);
				} finally {
					try {
						if (outputStream != null) outputStream.close();
					} catch (IOException io) {
					}
				}
			}
		}

        /*
         * App data
         */
		if (appsDataEntries != null) {
			// Same as apps, from "/appsData/" into appsDataDir, with the storage choice again made
			// from the backup directory.
			for (Metadata metadata : appsDataEntries) {

				if (BYMApplication.getMyContext().isStop()) {
					cancel(true);
					break;
				}

				try {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && SafFileUtils.isExternalStorageTreeUri(
                            BackupFileUtils.getStorageDirectory(context))) {
						outputStream = SafFileUtils.openOutputStreamInDirectory(context, appsDataDir, metadata.getName());
					} else {
						if (BackupFileUtils.fileExists(appsDataDir + metadata.getName()))
							BackupFileUtils.deleteFile(appsDataDir + metadata.getName());

						downloadFile = new File(appsDataDir + metadata.getName());

						downloadFile.createNewFile();
						outputStream = new FileOutputStream(downloadFile);
					}

					this.client.files()
							.download("/appsData/" + metadata.getName())
							.download(outputStream);

					this.publishProgress(++index);
				} catch (Exception e) {
					BackupFileUtils.logException(e);
				} finally {
					try {
						if (outputStream != null) outputStream.close();
					} catch (IOException io) {
					}
				}
			}
		}

		// errorMessage is cleared above and set when a backup download fails, so this is true
		// unless fileEntries was null or a backup download failed.
		return errorMessage == null || StringUtils.isEmpty(errorMessage);
	}

	/**
	 * FileDateComparator sorts ascending by the date in the name, with folders and unparseable
	 * names last. After the reverse, those come first, followed by the newest backup.
	 */
	private void sortNewestFirst(List<Metadata> entries) {
		Collections.sort(entries, new FileDateComparator(this));
		Collections.reverse(entries);
	}

	@Override
	protected void onProgressUpdate(Long... progress) {
		if (progressDialog != null) {
			progressDialog.setProgress((int) (long) progress[0]);
		}

	}

	@Override
	protected void onPostExecute(final Boolean success) {
		try {
			// dismiss throws IllegalArgumentException when the dialog's window is already gone; it
			// is ignored so pruning and the result alert still run.
			if (progressDialog != null) {
				if(progressDialog.isShowing())
					progressDialog.dismiss();
			}
		} catch (IllegalArgumentException e) {
		}

		// Runs whether the downloads succeeded or not.
		BackupFileUtils.deleteExcessBackups(this.context);

		if (success) {
			BackupFileUtils.showAlertDialog(context, context.getResources().getString(R.string.information),
					context.getResources().getString(R.string.dropboxDownloadSuccess));
		} else {
			// errorMessage is the last backup error, or the constructor's message when fileEntries
			// was null.
			BackupFileUtils.showAlertDialog(context, context.getResources().getString(R.string.error), errorMessage);
		}
	}
}
