/*
 * Fetches metadata in the background for the app-folder root and its apps and appsData subfolders,
 * then on the UI thread passes all three entries and any error message to a new DownloadBackups
 * task. A spinner dialog shown by the constructor stays up until onPostExecute dismisses it. A
 * Dropbox error on the root listing becomes a message in mErrorMsg, while failures on the two
 * subfolders are only logged and leave those entries null.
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

/**
 * AsyncTask to retrieve files list from dropbox, then create and execute a
 * DownloadBackups task with the result.
 * 
 */
public class ListDirectory extends AsyncTask<Void, Long, DropboxAPI.Entry> {

	private final ProgressDialog mDialog;
	private DropboxAPI<?> mApi;
	private DropboxAPI.UploadRequest mRequest;
	private Context mContext;
	/**
	 * The caller's own context, used for resource strings, the progress dialog and the
	 * DownloadBackups task.
	 */
	private Context context;

	private String mErrorMsg;

	private DropboxAPI.Entry dropboxDirectoryEntry;
	private DropboxAPI.Entry appsDirectoryEntry;
	private DropboxAPI.Entry appsDataDirectoryEntry;

	private DropboxUtils dropboxUtils;

	private long filesAmount;

	public ListDirectory(final Context context, final DropboxAPI<?> api,
			DropboxUtils dropboxUtils) {
		mContext = context.getApplicationContext();

		this.context = context;

		mApi = api;

		this.dropboxUtils = dropboxUtils;

		final int maxBackups = Utils.getMaxBackupsValue(context);

		mDialog = new ProgressDialog(context);
		if (filesAmount > maxBackups) {
			mDialog.setMax(maxBackups);
		} else {
			mDialog.setMax((int) filesAmount);
		}

		mDialog.setMessage(context.getResources().getString(
				R.string.dropboxListingFiles));
		mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mDialog.setProgress(0);
		// The dialog is shown as soon as the task is constructed, so construction must happen on a
		// thread that can show UI.
		mDialog.show();
	}

	@Override
	protected DropboxAPI.Entry doInBackground(final Void... params) {

		try {
			// Lists up to 1000 root entries with contents; on any caught exception
			// dropboxDirectoryEntry stays null and mErrorMsg holds a message for the user.
			dropboxDirectoryEntry = mApi.metadata("", 1000, null, true, null);

		} catch (final DropboxUnlinkedException e) {
			mErrorMsg = context.getResources().getString(
					R.string.dropboxAppAuthenticateError);

		} catch (final DropboxFileSizeException e) {
			mErrorMsg = context.getResources().getString(
					R.string.dropboxFileToBigError);

		} catch (final DropboxPartialFileException e) {
			mErrorMsg = context.getResources().getString(
					R.string.dropboxUploadCanceledError);

		} catch (final DropboxServerException e) {
			// Server-side exception. These are examples of
			// what could happen, but we don't do anything
			// special with them here.
			if (e.error == DropboxServerException._401_UNAUTHORIZED) {
			} else if (e.error == DropboxServerException._403_FORBIDDEN) {
			} else if (e.error == DropboxServerException._404_NOT_FOUND) {

			} else if (e.error == DropboxServerException._507_INSUFFICIENT_STORAGE) {

			}
			// Prefers the server's user-facing error text and falls back to its plain error text
			// when that is null.
			mErrorMsg = e.body.userError;
			if (mErrorMsg == null) {
				mErrorMsg = e.body.error;
			}

		} catch (final DropboxIOException e) {
			mErrorMsg = context.getResources().getString(R.string.networkError);

		} catch (final DropboxParseException e) {
			mErrorMsg = context.getResources().getString(R.string.dropboxError);

		} catch (final DropboxException e) {
			mErrorMsg = context.getResources().getString(R.string.unknownError);

		}

		// The subfolder lookups run even after the root listing failed, so their entries can be
		// present while the root entry is null.
		try {
			appsDirectoryEntry = mApi.metadata("/" + DropboxUtils.APPS, 1000,
					null, true, null);
		} catch (Exception e) {
			Utils.log2File(e);
		}

		try {
			appsDataDirectoryEntry = mApi.metadata("/"
					+ DropboxUtils.APPS_DATA, 1000, null, true, null);
		} catch (Exception e) {
			Utils.log2File(e);
		}

		// onPostExecute reads the field directly rather than this returned value, so the two must
		// stay the same.
		return dropboxDirectoryEntry;
	}

	@Override
	protected void onProgressUpdate(final Long... progress) {
		mDialog.setProgress(progress[0].intValue());
	}

	@Override
	protected void onPostExecute(final DropboxAPI.Entry result) {

		// Dismissed before the follow-up task starts, which passes on the error message rather
		// than showing it here.
		mDialog.dismiss();

		final DownloadBackups download = new DownloadBackups(context, mApi,
				dropboxDirectoryEntry, appsDirectoryEntry,
				appsDataDirectoryEntry, mErrorMsg, dropboxUtils);

		download.execute();
	}

	public DropboxAPI.Entry getDropboxDirectoryEntry() {
		return dropboxDirectoryEntry;
	}
}
