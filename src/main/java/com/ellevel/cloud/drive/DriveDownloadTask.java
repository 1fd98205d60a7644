/*
 * Downloads the chosen Drive backups, then app files, then app-data files into their local
 * directories on a background thread while a horizontal progress dialog shows the count. The
 * constructor computes the dialog maximum, clears the shared stop flag and shows the dialog, so it
 * must run on the UI thread. downloadAll polls the stop flag before each file. Each stream is
 * written either through the storage access framework or to a plain path, depending on how the
 * storage directory is configured. Progress updates and the final dismissal reach the UI thread
 * through the AsyncTask callbacks.
 */
package com.ellevel.cloud.drive;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;

import com.ellevel.R;
import com.ellevel.gui.BYMApplication;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;

import java.io.InputStream;
import java.util.List;

import org.apache.commons.lang.StringUtils;

import unnamed.BackupFileUtils;
import unnamed.SafFileUtils;

/**
 * Async task for downloading backup files from Google Drive.
 *
 */
public class DriveDownloadTask extends AsyncTask<Void, Long, Boolean> {

	/**
	 * Package-visible so DownloadCancelListener can dismiss it from the cancel button.
	 */
	final ProgressDialog progressDialog;
	private String targetDir;
	private String appsDir;
	private String appDataDir;
	/**
	 * Static, so each constructor call overwrites the one client shared by all instances.
	 */
	private static com.google.api.services.drive.Drive drive;
	private GoogleAccountCredential credential;
	private List<File> files;
	private List<File> appFiles;
	private List<File> appDataFiles;
	private long total;
	private String errorMessage;
	private Context appContext;
	private Context context;
	private final String logTag = "ElleVel-DriveDown";
	
	public DriveDownloadTask(Context ctx, com.google.api.services.drive.Drive drv, DriveActivity act, List<File> files, List<File> apps, List<File> appsData, String error){
		super();
		appContext = ctx.getApplicationContext();
		context = ctx;
		drive = drv;
		this.files = files;
		appFiles = apps;
		appDataFiles = appsData;
		errorMessage = error;

		targetDir = BackupFileUtils.getStorageDirectory(ctx);
		appsDir = BackupFileUtils.getApplicationsDirectory(ctx);
		appDataDir = BackupFileUtils.getApplicationsDataDirectory(ctx);
        int maxBackups = BackupFileUtils.getMaxBackupsNumber(ctx);
		
		progressDialog = new ProgressDialog(ctx);
		// The maximum counts at most maxBackups backups, matching the cap in downloadAll, plus
		// every app and app-data file. For example, 12 backups with a cap of 10, 3 apps and no app
		// data give 13.
		if (files != null) {
			int max = files.size();
			if(files.size() > maxBackups){
				max = maxBackups;
			}
			if (apps != null) {
				max += apps.size();
			} 
			if(appsData != null){
				max += appsData.size();
			}
			
			progressDialog.setMax(max);
			
			this.total = files.size();
		} else {
			this.total = 0;
		}
		
		progressDialog.setMessage(ctx.getResources().getString(
				R.string.dropboxDownloadingFiles));
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setProgress(0);
		// Back presses do not close the dialog, so the negative button is the only way to stop.
		progressDialog.setCancelable(false);
		progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, ctx.getString(R.string.cancel), new DownloadCancelListener(this, ctx));

		// The stop flag is shared, and clearing it here keeps an earlier cancel from stopping this
		// task.
		BYMApplication.getMyContext().setStop(false);
		progressDialog.show();
	}
	
	
	@Override
	protected Boolean doInBackground(Void... params) {
			return downloadAll(params);
	}
	
	protected Boolean downloadAll(Void... params){
		// Without a backup list nothing is downloaded, not even apps or app data, and the task
		// reports failure.
		if(files == null){
			return false;
		}
		
		int maxBackups = BackupFileUtils.getMaxBackupsNumber(context);;
		// The result depends only on errorMessage, which is cleared here. A file that fails is
		// skipped without setting it.
		errorMessage = null;
		
		// One counter runs across all three lists, so the progress value keeps rising from backups
		// into apps and app data.
		long counter = 0;
		for (File file : files) {
			// Once counter reaches maxBackups, the remaining backups are skipped without checking
			// the stop flag. Skipped or failed files do not advance counter.
			if(counter >= maxBackups){
				continue;
			}

			try {
				if(BYMApplication.getMyContext().isStop()){
					// cancel(true) marks the task cancelled, so onPostExecute, and with it
					// hideProgress, is not called. The dialog is left to whoever raised the flag,
					// such as DownloadCancelListener, which dismisses it.
					cancel(true);
					break;
				}
				// Drive titles become local file names. A title that is empty, "." or "..", or
				// that holds a path separator or NUL, is skipped instead of being written.
				if(!isPlainFileName(file.getTitle())){
					continue;
				}
				InputStream is = GoogleDriveStorage.openDownloadStream(drive, file);
                // On Lollipop and later, a storage directory given as a tree URI is written
                // through the storage access framework. Otherwise targetDir is used as a
                // file-system path.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && SafFileUtils.isExternalStorageTreeUri(BackupFileUtils.getStorageDirectory(context))){
					SafFileUtils.writeStreamToSaf(context, is, targetDir, file.getTitle());
				} else {
					BackupFileUtils.copyStreamToFile(is, targetDir, file.getTitle());
				}

				// Pre-increment publishes the number of files finished so far, for example 1 after
				// the first success.
				publishProgress(++counter);
			} catch (Exception e) {
				// a file that fails to download is skipped
			}
		}

		// Unlike the backup loop, app files are not capped, and the stop check sits outside the
		// try.
		if (appFiles != null) {
			for (File file : appFiles) {
				if(BYMApplication.getMyContext().isStop()){
					cancel(true);
					break;
				}
				try {
					if(!isPlainFileName(file.getTitle())){
						continue;
					}
					InputStream is = GoogleDriveStorage.openDownloadStream(drive, file);
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && SafFileUtils.isExternalStorageTreeUri(BackupFileUtils.getStorageDirectory(context))){
						SafFileUtils.writeStreamToSaf(context, is, appsDir, file.getTitle());
					} else {
						BackupFileUtils.copyStreamToFile(is, appsDir, file.getTitle());
					}
					publishProgress(++counter);
				} catch (Exception e) {
				}
			}
		}
		
		if(appDataFiles != null){
			for (File file : appDataFiles) {
				if(BYMApplication.getMyContext().isStop()){
					cancel(true);
					break;
				}
				try {
					if(!isPlainFileName(file.getTitle())){
						continue;
					}
					InputStream is = GoogleDriveStorage.openDownloadStream(drive, file);
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && SafFileUtils.isExternalStorageTreeUri(BackupFileUtils.getStorageDirectory(context))){
						SafFileUtils.writeStreamToSaf(context, is, appDataDir, file.getTitle());
					} else {
						BackupFileUtils.copyStreamToFile(is, appDataDir, file.getTitle());
					}
					publishProgress(++counter);
				} catch (Exception e) {
				}
			}
		}
		
		// Returns true when no error message was recorded; StringUtils.isEmpty treats null as
		// empty.
		return StringUtils.isEmpty(errorMessage);
	}
	
	
	@Override
	protected void onProgressUpdate(Long... progress){
		updateProgress(progress);
	}
	
	
	@Override
	protected void onPostExecute(final Boolean success) {
		hideProgress(success);
	}
	
	/**
	 * Runs on the UI thread; the long count is narrowed to int for the dialog.
	 */
	protected void updateProgress(Long... progress){
		if(progressDialog != null){
			progressDialog.setProgress(progress[0].intValue());
		}
	}
	
	/**
	 * The result is ignored: the dialog is closed whether or not the download succeeded, and no
	 * message is shown.
	 */
	protected void hideProgress(Boolean result){
		try{
			// isShowing guards against a dialog already dismissed by the cancel button.
			if(progressDialog != null && progressDialog.isShowing()){
				progressDialog.dismiss();
			}
		} catch (IllegalArgumentException e){
			// has already been closed
		}
	}

	/**
	 * Accepts a name only when it is a single path component that can serve as a file name inside
	 * the target directory.
	 */
	private static boolean isPlainFileName(String name) {
		return name != null && !name.isEmpty() && !name.equals(".") && !name.equals("..")
				&& name.indexOf('/') < 0 && name.indexOf('\\') < 0 && name.indexOf('\0') < 0;
	}
}
