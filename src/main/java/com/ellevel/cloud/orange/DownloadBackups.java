/*
 * Downloads the newest backups, then the apps and appsData files, from the cloud into local
 * directories on a background thread, with a horizontal progress dialog. The constructor runs on
 * the UI thread: it reads the listed files from a FilesFolders, sizes the dialog and shows it.
 * doInBackground downloads the files and publishes a running count. onPostExecute closes the
 * dialog, prunes old local backups and reports the outcome. An error message handed in from the
 * listing step is kept, and any file that does not appear locally after its download overwrites
 * it, so either one makes the task report failure.
 */
package com.ellevel.cloud.orange;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.ellevel.R;
import com.ellevel.utils.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Downloads backups from Orange Cloud
 * 
 */
public class DownloadBackups extends AsyncTask<Void, Long, Boolean> {
	
	private final String TAG = "ElleVel-OrangeDown";
	private Context context;
	private FilesFolders filesFolders;
	
	/**
	 * Starts as the listing task's message; null or empty means no error so far.
	 */
	private String mErrorMsg;
	/**
	 * Same list object as filesFolders.getBackups(), so sortEntries reorders the caller's list in
	 * place.
	 */
	private List<FileInfo> backups;
	private String workingDirectory;
	private String appsDirectory;
	private String appsDataDirectory;
	private OrangeUtils orangeUtils;
	private int filesAmount;
	private final ProgressDialog mDialog;
	
	public DownloadBackups(Context context, OrangeUtils orangeUtils, 
			FilesFolders filesFolders, String mErrorMsg) {
		this.context = context;
		this.orangeUtils = orangeUtils;
		this.filesFolders = filesFolders;
		this.mErrorMsg = mErrorMsg;
		
		backups = filesFolders.getBackups();
		workingDirectory = Utils.getWorkingDirectoryFromPreferences(context);
		appsDirectory = Utils.getAppsDirectory(context);
		appsDataDirectory = Utils.getAppsDataDirectory(context);
		int maxBackups = Utils.getMaxBackupsValue(context);
		
		mDialog = new ProgressDialog(context);
		
		// The dialog maximum equals the number of progress steps doInBackground will publish:
		// backups capped at the limit, plus every apps and appsData entry. For example, 12 backups
		// with a limit of 10, 3 apps and 2 appsData files give 10 + 3 + 2 = 15.
		filesAmount = filesFolders.getBackups().size();
		if (filesAmount > maxBackups) {
			filesAmount = maxBackups;
		}
		if (filesFolders.getApps() != null) {
			filesAmount += filesFolders.getApps().size() ;
		}
		if (filesFolders.getAppsData() != null) {
			filesAmount += filesFolders.getAppsData().size() ;
		}
		mDialog.setMax(filesAmount);
		
		mDialog.setMessage(context.getResources().getString(R.string.dropboxDownloadingFiles));
		mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mDialog.setProgress(0);
		mDialog.setCancelable(false);
		// Shown from the constructor, so the task must be created on the UI thread.
		mDialog.show();
	}
	
	@Override
	protected Boolean doInBackground(Void... params) {
		int maxBackups = Utils.getMaxBackupsValue(context);
		
		// sort backups based on their timestamp
		if (filesFolders.getBackups().size() > maxBackups) {
			// When there are no more backups than the limit, every one is downloaded, so order
			// does not matter and the sort is skipped.
			sortEntries(backups);
		}
		
		long counter = 0;
		for (FileInfo fileInfo : backups) {
			// The loop still visits every backup, but only the first maxBackups are fetched,
			// newest first after sorting, and counter counts only those.
			if (counter < maxBackups) {
				// delete if a file with the same name exists in the download directory
				String download = workingDirectory + fileInfo.getName();
				if (Utils.fileExists(download)) {
					Utils.deleteFile(download);
				}
				
				orangeUtils.downloadFile(fileInfo.getId(), workingDirectory);
				// A download is judged only by whether the expected file exists afterwards. A
				// missing file records the generic error, but the loop goes on with the next file.
				if (!Utils.fileExists(download)) {
					mErrorMsg = context.getResources().getString(R.string.unknownError);
				}
				publishProgress(++counter);
			}
		}
		
		if (filesFolders.getApps() != null) {
			for (FileInfo fileInfo : filesFolders.getApps()) {
				String download = appsDirectory + fileInfo.getName();
				// Unlike backups, apps and appsData files that are already present are kept and
				// not downloaded again. Each one still advances the counter, so the bar reaches
				// the maximum set in the constructor.
				if (!Utils.fileExists(download)) {
					orangeUtils.downloadFile(fileInfo.getId(), appsDirectory);
					if (!Utils.fileExists(download)) {
						mErrorMsg = context.getResources().getString(R.string.unknownError);
					}
				}
				publishProgress(++counter);
			}
		}
		
		if (filesFolders.getAppsData() != null) {
			for (FileInfo fileInfo : filesFolders.getAppsData()) {
				// download only if the file is not already present
				String download = appsDataDirectory + fileInfo.getName();
				if (!Utils.fileExists(download)) {
					orangeUtils.downloadFile(fileInfo.getId(), appsDataDirectory);
					if (!Utils.fileExists(download)) {
						mErrorMsg = context.getResources().getString(R.string.unknownError);
					}
				}
				publishProgress(++counter);
			}
		}
		
		// a listing error or a file that did not arrive leaves mErrorMsg set
		return StringUtils.isEmpty(mErrorMsg);
	}
	
	/**
	 * Sort backups, newest first, by the timestamp in their name
	 */
	private void sortEntries(final List<FileInfo> result) {
		// Sorts ascending by the timestamp parsed from each name after its first seven characters,
		// and places names that do not parse after all dated ones. The reverse then gives newest
		// first, but it moves the undated names to the front, so they are among the first
		// downloaded.
		Collections.sort(result, new Comparator<FileInfo>() {
			SimpleDateFormat format;
			{
				String pattern = "yyyy-MM-dd-HH-mm-ss";
				format = new SimpleDateFormat(pattern);
			}
			
			@Override
			public int compare(FileInfo e1, FileInfo e2) {
				Date d1 = null;
				Date d2 = null;
				
				try {
					d1 = format.parse(e1.getName().substring(7));
				} catch (ParseException e) {
					// nothing to do here
				}
				try {
					d2 = format.parse(e2.getName().substring(7));
				} catch (ParseException e) {
					// nothing to do here
				}
				if (d1 == null) {
					// Two unparsable names compare equal, so the stable sort leaves their relative
					// order unchanged before the reverse.
					return d2 == null ? 0 : 1;
				}
				if (d2 == null) {
					return -1;
				}
				return d1.compareTo(d2);
			}
			
		});
		Collections.reverse(result);
	}
	
	@Override
	protected void onProgressUpdate(Long... progress) {
		if (mDialog != null) {
			mDialog.setProgress(progress[0].intValue());
		}
	}
	
	@Override
	protected void onPostExecute(final Boolean success) {
		// dismiss can throw IllegalArgumentException when the dialog's window is no longer
		// attached, for example after its activity has gone. It is ignored so the result is still
		// reported.
		try {
			if (mDialog != null && mDialog.isShowing()) {
				mDialog.dismiss();
			}
		} catch (IllegalArgumentException ignore) {}
		
		// Local pruning runs after every download run, whether it succeeded or not.
		Utils.clearOldBackups(context);
		
		if (success) {
			Utils.showOKDialog(context, 
					context.getResources().getString(R.string.information),
					context.getResources().getString(R.string.dropboxDownloadSuccess));
		} else {
			// Shows whichever message was stored last, either the listing error or the generic
			// download error.
			Utils.showOKDialog(context, 
					context.getResources().getString(R.string.error), 
					mErrorMsg);
		}
	}
	
}
