/*
 * Background task that downloads three lists of Drive files into three local directories: the
 * working directory, the apps directory and the app data directory. The constructor sizes and
 * shows a horizontal progress dialog, each downloaded file advances it, and onPostExecute
 * dismisses it. Only the first maxBackups entries of the main list are downloaded, and that list
 * goes through DriveUtils.sortDriveFiles first when it holds more. The apps and app data lists are
 * taken whole. A title that would resolve outside its target directory is skipped, an exception on
 * one file is recorded without stopping the rest, and the task returns true only when no error was
 * recorded.
 */
package com.ellevel.cloud.drive;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.ellevel.R;
import com.ellevel.utils.Utils;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class DownloadBackups extends AsyncTask<Void, Long, Boolean> {

	private final String TAG = "ElleVel-DriveDown";
	private Context context;
	/**
	 * Static, so every instance shares one client and each constructor replaces it.
	 */
	private static Drive service;
	private String workingDirectory, appsDirectory, appsDataDirectory;
	private List<File> files, apps, appsData;
	private long filesAmount;
	private GoogleAccountCredential credential;
	private String mErrorMsg;
	private final ProgressDialog mDialog;
	private Context mContext;

	public DownloadBackups(Context context, Drive service, DriveActivity driveActivity, List<File> files, List<File> apps, List<File> appsData, String error) {
		this.mContext = context.getApplicationContext();
		this.context = context;
		DownloadBackups.service = service;
		this.files = files;
		this.apps = apps;
		this.appsData = appsData;
		this.workingDirectory = Utils.getWorkingDirectoryFromPreferences(context);
		this.appsDirectory = Utils.getAppsDirectory(context);
		this.appsDataDirectory = Utils.getAppsDataDirectory(context);
		int maxBackups = Utils.getMaxBackupsValue(context);
		// This value does not survive a run, because doInBackground clears it before downloading.
		this.mErrorMsg = error;
		this.mDialog = new ProgressDialog(context);
		// The dialog maximum is the capped main list plus both other lists: with 10 files,
		// maxBackups 5, 3 apps and 2 data files it is 5 + 3 + 2 = 10.
		if (files != null) {
			int maxFiles = files.size();
			if (files.size() > maxBackups) {
				maxFiles = maxBackups;
			}
			if (apps != null)
				maxFiles += apps.size();
			if (appsData != null)
				maxFiles += appsData.size();
			mDialog.setMax(maxFiles);
			filesAmount = files.size();
		} else
			filesAmount = 0;
		this.mDialog.setMessage(context.getResources().getString(R.string.dropboxDownloadingFiles));
		this.mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		this.mDialog.setProgress(0);
		this.mDialog.setCancelable(false);
		this.mDialog.show();
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		if (files == null)
			return false;
		// Sorting happens only when the list exceeds the cap, so the sort order decides which
		// files fall inside the cap.
		if (filesAmount > Utils.getMaxBackupsValue(context))
			DriveUtils.sortDriveFiles(files);
		long maxBackups = Utils.getMaxBackupsValue(context);
		mErrorMsg = null;
		long counter = 0;
		FileOutputStream fos = null;
		for (File file : files) {
			// The counter rises only after a successful write, so skipped titles and failed
			// downloads do not use up the cap; once it is reached the remaining files are walked
			// but not touched.
			if (counter < maxBackups) {
				fos = null;
				// Any exception for one file is recorded and the remaining files still download.
				try {
					if (!isInsideDirectory(workingDirectory, file.getTitle()))
						continue;
					InputStream inputStream = DriveUtils.downloadFile(service, file);
					Utils.writeStream(inputStream, workingDirectory, file.getTitle()); 
					// The same counter keeps rising through all three loops, so the progress bar
					// is cumulative and matches the maximum set in the constructor.
					publishProgress(++counter);
				} catch (final Exception e) {
					// Only the last exception's text is kept.
					mErrorMsg = e.toString();
				} finally {
					if (fos != null) {
						try {
							fos.close();
						} catch (final IOException ignore) {
						}
					}
				}
			}
		}
		if (apps != null) {
			for (File file : apps) {
				fos = null;
				try {
					if (!isInsideDirectory(appsDirectory, file.getTitle()))
						continue;
					InputStream inputStream = DriveUtils.downloadFile(service, file);
					Utils.writeStream(inputStream, appsDirectory, file.getTitle());
					publishProgress(++counter);
				} catch (final Exception e) {
					mErrorMsg = e.toString();
				} finally {
					if (fos != null) {
						try {
							fos.close();
						} catch (final IOException ignore) {
						}
					}
				}
			}
		}	
		if (appsData != null) {
			for (File file : appsData) {
				fos = null;
				try {
					if (!isInsideDirectory(appsDataDirectory, file.getTitle()))
						continue;
					InputStream inputStream = DriveUtils.downloadFile(service, file);
					Utils.writeStream(inputStream, appsDataDirectory, file.getTitle());
					publishProgress(++counter);
				} catch (final Exception e) {
					mErrorMsg = e.toString();
				} finally {
					if (fos != null) {
						try {
							fos.close();
						} catch (final IOException ignore) {
						}
					}
				}
			}
		}

		// A single failed file makes the whole result false, even if every other file was written.
		if (StringUtils.isEmpty(mErrorMsg))
			return true;
		else
			return false;
	}

	/**
	 * Rejects a null title, a title whose canonical path leaves the directory, and any path that
	 * cannot be canonicalised. A separator is appended to the base before comparing, so "/data/b"
	 * does not count as holding "/data/b2/x". A title of "." resolves to the base itself and is
	 * rejected, because the base has no trailing separator.
	 */
	private static boolean isInsideDirectory(String directory, String name) {
		if (name == null)
			return false;
		try {
			String base = new java.io.File(directory).getCanonicalPath();
			String target = new java.io.File(directory, name).getCanonicalPath();
			String prefix = base.endsWith(java.io.File.separator) ? base : base + java.io.File.separator;
			return target.startsWith(prefix);
		} catch (final IOException e) {
			return false;
		}
	}

	@Override
	protected void onProgressUpdate(Long... progress) {
		if (mDialog != null) {
			// The cumulative Long count is narrowed to int for the dialog.
			mDialog.setProgress(progress[0].intValue());
		}
	}

	@Override
	protected void onPostExecute(Boolean success) {
		// Only a dialog that is still showing is dismissed. An IllegalArgumentException from
		// dismiss is swallowed so the task can finish even when the dialog can no longer be
		// closed.
		try {
			if (mDialog != null && mDialog.isShowing()) {
				mDialog.dismiss();
			}
		} catch (final IllegalArgumentException e) {

		}
	}
}
