/*
 * Downloads a cloud folder listing into local storage behind a horizontal progress dialog. The
 * constructor shows the dialog, resets the shared stop flag and sizes the bar. The background step
 * copies root backups first, then apps files, then apps data files, publishing a running count
 * that onProgressUpdate writes into the bar. Each file is written through a storage-access stream
 * when the storage directory is a tree URI on Lollipop or later, and through a filesystem path
 * otherwise. onPostExecute dismisses the dialog, prunes excess backups and shows a success or
 * error alert.
 */
package com.ellevel.cloud.orange;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;

import com.ellevel.R;
import com.ellevel.gui.BYMApplication;

import java.io.OutputStream;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;

import unnamed.BackupFileUtils;
import unnamed.SafFileUtils;

public class CopyFilesTask extends AsyncTask<Void, Long, Boolean>{
    private final String logTag = "ElleVel-OrangeDown";
    private Context context;
    /**
     * Package-visible so CancelCopyListener can dismiss it when the user cancels.
     */
    final ProgressDialog progressDialog;
    private OrangeUtils session;
    private FolderListing listing;
    private List<FileInfo> files;
    private String rootPath;
    private String appsPath;
    private String appsDataPath;
    private String errorMessage;
    /**
     * Bar maximum: the root file count capped at the backup limit, plus the apps and apps data
     * file counts.
     */
    private int progressMax;

    public CopyFilesTask(Context context, OrangeUtils session, FolderListing listing, String errorMessage){
        this.context = context;
        progressDialog = new ProgressDialog(context);
        progressDialog.setMax(0);
        progressDialog.setMessage(context.getResources().getString(R.string.dropboxDownloadingFiles));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setProgress(0);
        progressDialog.setCancelable(false);
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.cancel), new CancelCopyListener(this, context));
        // Reset before copying so that a stop left over from an earlier cancel does not abort this
        // run at once.
        BYMApplication.getMyContext().setStop(false);
        progressDialog.show();
        this.session = session;
        this.listing = listing;
        this.files = listing.getRootFiles();
        rootPath = BackupFileUtils.getStorageDirectory(context);
        appsPath = BackupFileUtils.getApplicationsDirectory(context);
        appsDataPath = BackupFileUtils.getApplicationsDataDirectory(context);
        int maxBackups = BackupFileUtils.getMaxBackupsNumber(context);
        progressMax = listing.getRootFiles().size();
        // Example: 12 root files with a limit of 5 give 5; then 3 apps files and 4 apps data files
        // raise the maximum to 12.
        if(progressMax > maxBackups)
            progressMax = maxBackups;
        if(listing.getAppsFiles() != null)
            progressMax += listing.getAppsFiles().size();
        if (listing.getAppsDataFiles() != null)
            progressMax += listing.getAppsDataFiles().size();
        progressDialog.setMax(progressMax);
    }

    @Override
    protected Boolean doInBackground(Void... arg0) {
        return copyFiles(arg0);
    }

    protected Boolean copyFiles(Void... arg0) {
        int maxBackups = BackupFileUtils.getMaxBackupsNumber(context);
        // Sorting happens only when there are more root files than allowed, so the cap keeps the
        // newest. The sort works in place on the listing's own root list, which files refers to.
        if(listing.getRootFiles().size() > maxBackups){
            // Sorting to get the most recent option available
            this.sortNewestFirst(files);
        }
        this.errorMessage = null;
        long progress = 0;
        // Download the root, apps and appsData files to local storage
        for(FileInfo entry : files){
            // cancel(true) marks the task cancelled, so AsyncTask skips onPostExecute and
            // showResult does not run for this copy.
            if(BYMApplication.getMyContext().isStop()){
                this.cancel(true);
                break;
            }
            // The name is joined to a directory path below, so only a bare file name is accepted.
            // Empty names, dot entries and names containing a slash, backslash or NUL are skipped
            // without advancing progress.
            if(!isPlainFileName(entry.getName())){
                continue;
            }
            // After maxBackups files have been copied, the remaining root entries are passed over
            // but still checked for stop.
            if(progress < maxBackups){
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && SafFileUtils.isExternalStorageTreeUri(BackupFileUtils.getStorageDirectory(context))) {
                    OutputStream outputStream = SafFileUtils.openOutputStreamInDirectory(context, rootPath, entry.getName());
                    session.downloadToStream(entry.getId(), outputStream);
                } else {
                    // An existing local copy is deleted first so the download replaces it. In the
                    // apps and apps data loops, an existing file is kept instead.
                    if(BackupFileUtils.fileExists(rootPath+entry.getName())){
                        BackupFileUtils.deleteFile(rootPath+entry.getName());
                    }
                    session.downloadToPath(entry.getId(), rootPath);
                }
                this.publishProgress(++progress);
            }
        }
        if(listing.getAppsFiles() != null) {
            for (FileInfo entry : listing.getAppsFiles()) {
                if(BYMApplication.getMyContext().isStop()){
                    this.cancel(true);
                    break;
                }
                if(!isPlainFileName(entry.getName())){
                    continue;
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && SafFileUtils.isExternalStorageTreeUri(BackupFileUtils.getStorageDirectory(context))) {
                    OutputStream outputStream = SafFileUtils.openOutputStreamInDirectory(context, appsPath, entry.getName());
                    session.downloadToStream(entry.getId(), outputStream);
                } else if(!BackupFileUtils.fileExists(appsPath+entry.getName())){
                     session.downloadToPath(entry.getId(), appsPath);
                }
                this.publishProgress(++progress);
            }
        }
        if(listing.getAppsDataFiles() != null) {
            for (FileInfo entry : listing.getAppsDataFiles()) {
                if(BYMApplication.getMyContext().isStop()){
                    this.cancel(true);
                    break;
                }
                if(!isPlainFileName(entry.getName())){
                    continue;
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && SafFileUtils.isExternalStorageTreeUri(BackupFileUtils.getStorageDirectory(context))) {
                    OutputStream outputStream = SafFileUtils.openOutputStreamInDirectory(context, appsDataPath, entry.getName());
                    session.downloadToStream(entry.getId(), outputStream);
                } else if(!BackupFileUtils.fileExists(appsDataPath+entry.getName())){
                    session.downloadToPath(entry.getId(), appsDataPath);
                }
                this.publishProgress(++progress);
            }
        }
        // The task reports success when errorMessage is null or empty.
        return StringUtils.isEmpty(errorMessage);
    }

    private void sortNewestFirst(List<FileInfo> files){
        // Sorts ascending by the date in each name, then reverses to put the newest first. Names
        // with no parsable date sort last ascending, so after the reverse they come first.
        Collections.sort(files, new FileDateComparator(this));
        Collections.reverse(files);
    }

    private static boolean isPlainFileName(String name){
        // For example, "backup.zip" passes, while "..", "../x", "a/b" and "" fail.
        return name != null && !name.isEmpty()
                && !".".equals(name) && !"..".equals(name)
                && name.indexOf('/') < 0 && name.indexOf('\\') < 0
                && name.indexOf('\0') < 0;
    }

    @Override
    protected void onProgressUpdate(Long... values) {
        this.updateProgress(values);
    }

    protected void updateProgress(Long... values) {
        if (progressDialog != null) {
            // Only the first published value is used; it is the running file count.
            progressDialog.setProgress(values[0].intValue());
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        this.showResult(result);
    }

    protected void showResult(Boolean result) {
        // Dismissal is wrapped because dismissing a dialog whose window has already gone throws
        // IllegalArgumentException, which is ignored here.
        try{
            if(progressDialog != null){
                if(progressDialog.isShowing()){
                    progressDialog.dismiss();
                }
            }
        }
        catch(IllegalArgumentException ignored){

        }
        // Excess backups are pruned before either alert, whatever the result.
        BackupFileUtils.deleteExcessBackups(context);
        if(result)
            BackupFileUtils.showAlertDialog(context, context.getResources().getString(R.string.information), context.getResources().getString(R.string.dropboxDownloadSuccess));
        else{
            BackupFileUtils.showAlertDialog(context,context.getResources().getString(R.string.error), this.errorMessage);
        }
    }
}
