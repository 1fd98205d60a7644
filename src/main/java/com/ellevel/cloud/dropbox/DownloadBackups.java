/*
 * Downloads backup files from Dropbox into local directories in the background, while a horizontal
 * progress dialog counts the finished files. The constructor works out the total from the three
 * listings and shows the dialog at once: main backups capped at the configured maximum, plus every
 * apps entry and every apps-data entry. doInBackground then fetches the backups, newest first when
 * sorting applies, followed by the two apps folders, and each success publishes the running count.
 * The error text collected in mErrorMsg decides the result. onPostExecute closes the dialog,
 * prunes old backups and reports either success or that message.
 */
package com.ellevel.cloud.dropbox;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.ellevel.R;
import com.ellevel.utils.Utils;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxFileSizeException;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxParseException;
import com.dropbox.client2.exception.DropboxPartialFileException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.exception.DropboxUnlinkedException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Takes no input, reports progress as the count of downloaded files, and returns true when no
 * error message was recorded.
 */
public class DownloadBackups extends AsyncTask<Void, Long, Boolean> {

	private final String TAG = "ElleVel-DropDown";
	private final ProgressDialog mDialog;
	private DropboxAPI<?> mApi;
	/**
	 * Starts as the caller's text, but doInBackground clears it before downloading; only failures
	 * in the main backup loop set it afterwards.
	 */
	private String mErrorMsg;
	private DropboxAPI.UploadRequest mRequest;
	private DropboxAPI.Entry entry;
	private DropboxAPI.Entry appsDirectoryEntry;
	private DropboxAPI.Entry appsDataDirectoryEntry;
	private String workingDirectory;
	private Context mContext;
	private String appsDirectory;
	private String appsDataDirectory;
	private Context context;
	private DropboxUtils dropboxUtils;
	private int filesAmount;

	public DownloadBackups(Context context, DropboxAPI<?> api, DropboxAPI.Entry entry, DropboxAPI.Entry appsDirectoryEntry, DropboxAPI.Entry appsDataDirectoryEntry, String errorMsg, DropboxUtils dropboxUtils) {
		mContext = context.getApplicationContext();
		this.context = context;
		this.entry = entry;
		this.appsDirectoryEntry = appsDirectoryEntry;
		this.appsDataDirectoryEntry = appsDataDirectoryEntry;
		this.mApi = api;
		this.mErrorMsg = errorMsg;
		this.dropboxUtils = dropboxUtils;
		this.workingDirectory = Utils.getWorkingDirectoryFromPreferences(context);
		this.appsDirectory = Utils.getAppsDirectory(context);
		this.appsDataDirectory = Utils.getAppsDataDirectory(context);
		int maxBackups = Utils.getMaxBackupsValue(context);
		// Without a listing, filesAmount stays 0 and doInBackground later returns false at once.
		if(entry != null){
			this.filesAmount = entry.contents.size();
		}
		mDialog = new ProgressDialog(context);
		// Example: maxBackups 3 with 5 backup entries, 2 apps entries and 1 apps-data entry gives
		// min(5,3)+2+1 = 6 as the dialog maximum.
		if (filesAmount > maxBackups) {
			filesAmount = maxBackups;
		}
		if (appsDirectoryEntry != null) {
			filesAmount += appsDirectoryEntry.contents.size();
		}
		if (appsDataDirectoryEntry != null) {
			filesAmount += appsDataDirectoryEntry.contents.size();
		}
		mDialog.setMax(filesAmount);
		mDialog.setMessage(context.getResources().getString(R.string.dropboxDownloadingFiles));
		mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mDialog.setProgress(0);
		// Not cancelable, so the user cannot close it while downloads run; onPostExecute dismisses
		// it.
		mDialog.setCancelable(false);
		mDialog.show();
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		if(entry == null){
			return false;
		}
		// filesAmount here already includes the apps entries, so the sort runs whenever the
		// combined count passes the limit.
		int maxBackups =  Utils.getMaxBackupsValue(context);
		// With more backups than allowed, the newest ones come first
		if(filesAmount > maxBackups){
			sortEntries(entry.contents);
		}
		
		// Cleared so only this run's errors count; once a failure in the first loop sets a
		// message, nothing clears it again, so the result becomes false.
		mErrorMsg = null;
		long progress = 0;
		for (DropboxAPI.Entry file : entry.contents) {
			// progress grows only on a successful download, so the limit caps successful backups
			// rather than attempts; directories are skipped and never counted.
			if (!file.isDir && progress < maxBackups) {
				
				FileOutputStream outputStream = null;
				try {
					// Any existing local copy is deleted and an empty file is created, so the
					// download writes into a fresh file.
					if(Utils.fileExists(workingDirectory + file.fileName())){
						Utils.deleteFile(workingDirectory + file.fileName());
					}
					File outputFile = new File(workingDirectory + file.fileName());
					outputFile.createNewFile();
					outputStream = new FileOutputStream(outputFile);

					// The entry's bare file name is passed as the remote path, while the apps
					// loops below prefix their folder.
					mApi.getFile(file.fileName(), null, outputStream, null);
					publishProgress(++progress);

				} catch (DropboxUnlinkedException e) {
					// User has unlinked, ask them to link again here.
					mErrorMsg = context.getResources().getString(R.string.dropboxAppAuthenticateError);
				} catch (DropboxFileSizeException e) {
					mErrorMsg = context.getResources().getString(R.string.dropboxFileToBigError);
				} catch (DropboxPartialFileException e) {
					mErrorMsg = context.getResources().getString(R.string.dropboxUploadCanceledError);
				} catch (DropboxServerException e) {
					// Server-side exception. These are examples of what
					// could happen, but we don't do anything special
					// with them here.
					if (e.error == DropboxServerException._401_UNAUTHORIZED) {
						// Unauthorized
					} else if (e.error == DropboxServerException._403_FORBIDDEN) {
						// Not allowed to access this
					} else if (e.error == DropboxServerException._404_NOT_FOUND) {
						// path not found
					} else if (e.error == DropboxServerException._507_INSUFFICIENT_STORAGE) {
						// user is over quota
					}
					// The server's user-facing message is preferred, falling back to the raw error
					// text.
					mErrorMsg = e.body.userError;
					if (mErrorMsg == null) {
						mErrorMsg = e.body.error;
					}
				} catch (DropboxIOException e) {
					mErrorMsg = context.getResources().getString(R.string.networkError);
				} catch (DropboxParseException e) {
					mErrorMsg = context.getResources().getString(R.string.dropboxError);
				} catch (DropboxException e) {
					// Unknown error
					mErrorMsg = context.getResources().getString(R.string.unknownError);
				} catch (FileNotFoundException e) {

				} catch (IOException e) {
				} finally {
					// Closing in finally releases the file even when getFile throws.
					if (outputStream != null) {
						try {
							outputStream.close();
						} catch (IOException e) {
						}
					}
				}
			}
		}
		// Apps files come from the remote APPS folder into the local apps directory; each failure
		// is only logged, the loop moves on, and no count limit applies.
		if (appsDirectoryEntry != null) {
			for (DropboxAPI.Entry file : appsDirectoryEntry.contents) {
				try {
					if(Utils.fileExists(appsDirectory + file.fileName())){
						Utils.deleteFile(appsDirectory + file.fileName());
					}
					File outputFile = new File(appsDirectory + file.fileName());
					outputFile.createNewFile();
					FileOutputStream outputStream = new FileOutputStream(outputFile);
					mApi.getFile("/" + DropboxUtils.APPS + "/" + file.fileName(), null, outputStream, null);
					publishProgress(++progress);
				} catch (Exception e) {
					Utils.log2File(e);
				}
			}
		}
		// Same steps for the apps-data folder and directory.
		if (appsDataDirectoryEntry != null) {
			for (DropboxAPI.Entry file : appsDataDirectoryEntry.contents) {
				try {
					if(Utils.fileExists(appsDataDirectory + file.fileName())){
						Utils.deleteFile(appsDataDirectory + file.fileName());
					}
					File outputFile = new File(appsDataDirectory + file.fileName());
					outputFile.createNewFile();
					FileOutputStream outputStream = new FileOutputStream(outputFile);
					mApi.getFile("/" + DropboxUtils.APPS_DATA + "/" + file.fileName(), null, outputStream, null);
					publishProgress(++progress);
				} catch (Exception e) {
					Utils.log2File(e);
				}
			}
		}
		// True when no message was recorded; apps-loop failures and local file errors in the first
		// loop are logged or ignored and do not change it.
		return (StringUtils.isEmpty(mErrorMsg));
	}
	
	/**
	 * Orders the list in place. The comparator sorts ascending by the date parsed from each name
	 * after its first seven characters, placing names that fail to parse after dated ones and
	 * directories last. Reversing then puts directories first, undated files next, and dated files
	 * from newest to oldest.
	 */
	private void sortEntries(List<DropboxAPI.Entry> list) {
		Collections.sort(list, new Comparator<DropboxAPI.Entry>() {
			// DateFormat.parse(String) ignores text after the matched pattern, so a trailing
			// suffix such as an extension does not cause a ParseException.
			SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");

			public int compare(DropboxAPI.Entry o1, DropboxAPI.Entry o2) {
				if (o1.isDir) {
					return o2.isDir ? 0 : 1;
				}
				if(o2.isDir){
					return -1;
				}
				Date d1 = null;
				Date d2 = null;
				try {
					d1 = f.parse(o1.fileName().substring(7));
				} catch (ParseException e) {
				}
				try {
					d2 = f.parse(o2.fileName().substring(7));
				} catch (ParseException e) {
					
				}
				
				if(d1 == null){
					return d2 == null ? 0 : 1;
				}
				if(d2 == null){
					return -1;
				}
				return d1.compareTo(d2);
			}
		});
		Collections.reverse(list);
	}
	
	@Override
	protected void onProgressUpdate(Long... progress) {
		// Narrows the running file count to int for the dialog.
		if (mDialog != null) mDialog.setProgress(progress[0].intValue());
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// dismiss can throw IllegalArgumentException when the dialog's window is no longer
		// attached; swallowing it lets the report still run.
		try {
			if (mDialog != null && mDialog.isShowing()) {
				mDialog.dismiss();
			}
		} catch (IllegalArgumentException e) {
		}
		// Pruning runs whether or not the download succeeded.
		Utils.clearOldBackups(context);
		if (result) {
			Utils.showOKDialog(context, context.getResources().getString(R.string.information), context.getResources().getString(R.string.dropboxDownloadSuccess));
		} else {
			// When entry was null, doInBackground returned false before clearing mErrorMsg, so the
			// caller's errorMsg is shown here.
			Utils.showOKDialog(context, context.getResources().getString(R.string.error), mErrorMsg);

		}
	}
}
