/*
 * Wraps a Dropbox API v2 client to push local backups, app packages and app data to a Dropbox
 * account, and to list, count and download backups from its root. Either constructor reads an
 * access token from the preferences of its activity or service, or takes one from the Dropbox auth
 * flow, and hands it to DropboxClientHolder, whose shared client every remote call then uses.
 * Uploads report success as a boolean and keep the backup count and safety level in the same
 * preferences. The sync methods compare local file names with a remote listing and upload whatever
 * is missing or empty there.
 */
package com.ellevel.cloud.dropbox;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.ellevel.R;
import com.dropbox.core.DbxException;
import com.dropbox.core.android.Auth;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.DownloadErrorException;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.ListFolderErrorException;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.UploadErrorException;
import com.dropbox.core.v2.files.WriteMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;

import com.ellevel.utils.FileInfo;
import unnamed.SafFileUtils;
import unnamed.BackupFileUtils;

/**
 * Only one of activity or service is set, depending on which constructor ran, and error text is
 * read from whichever it is.
 */
public class DropboxBackupManager {

    /**
     * Remote folders for app packages and app data; the sync and upload methods try to create them
     * when listing or uploading fails.
     */
    public static final String APPS_PATH = "/apps";
    public static final String APPS_DATA_PATH = "/appsData";

    /**
     * Preference keys for a key and secret pair, kept apart from the access-token key that decides
     * login.
     */
    public static final String ACCESS_KEY_PREF = "ACCESS_KEY";
    public static final String ACCESS_SECRET_PREF = "ACCESS_SECRET";
    private static String appKey = "YOUR_DROPBOX_APP_KEY";
    private static String appSecret = "YOUR_DROPBOX_APP_SECRET";
    /**
     * Preferences of the activity or service, holding the access token, the credentials, the
     * backup count and the safety level.
     */
    private SharedPreferences preferences;
    /**
     * Shared client taken from DropboxClientHolder; it stays null until a token is found or
     * setClient is called.
     */
    private DbxClientV2 client;
    private Activity activity;
    private Service service;

    public String getAppKey() {
        return appKey;
    }

    /**
     * A token already saved under access-token is used first; otherwise a token from a
     * just-finished Dropbox auth flow is saved and used. With neither, client stays null, so a
     * token must exist before any upload, sync, listing or download call.
     */
    public DropboxBackupManager(Activity activity){
        this.activity = activity;
        preferences = BackupFileUtils.getActivityPreferences(this.activity);
        String accessToken = preferences.getString("access-token", null);
        if (accessToken == null) {
            // Get the access token from the Auth object
            String token = Auth.getOAuth2Token();
            if (token != null) {
                // Save the access token
                preferences.edit().putString("access-token", token).apply();
                // apply updates the in-memory preferences at once, so isLoggedIn already sees the
                // saved token before the disk write ends.
                setupClient(token, activity);
            }
        } else {
            setupClient(accessToken, activity);
        }
    }

    /**
     * Same token lookup as the activity constructor, but against the service's preferences, so
     * uploads can run from a background service.
     */
    public DropboxBackupManager(Service service){
        this.service = service;
        preferences = BackupFileUtils.getServicePreferences(this.service);
        String accessToken = preferences.getString("access-token", null);

        if (accessToken == null) {
            // Get the access token from the Auth object
            String token = Auth.getOAuth2Token();
            if (token != null) {
                // Save the access token
                preferences.edit().putString("access-token", token).apply();
                setupClient(token, service);
            }
        } else {
            setupClient(accessToken, service);
        }
    }



    /**
     * DropboxClientHolder keeps the first client it built, so a different token passed here does
     * not replace a client that already exists.
     */
    private void setupClient(String accessToken, Context context) {
        DropboxClientHolder.initClient(accessToken);
        client = DropboxClientHolder.getClient();
    }

    /**
     * Login is judged only by the stored access token; the ACCESS_KEY and ACCESS_SECRET pair plays
     * no part.
     */
    protected boolean isLoggedIn() {
        return preferences.getString("access-token", null) != null;
    }

    /**
     * Returns the key at index 0 and the secret at index 1, or null unless both are stored.
     */
    private String[] getStoredCredentials()
    {
        String key = preferences.getString(ACCESS_KEY_PREF, null);
        String secret = preferences.getString(ACCESS_SECRET_PREF, null);
        if (key != null && secret != null) {
            String[] ret = new String[2];
            ret[0] = key;
            ret[1] = secret;
            return ret;
        } else {
            return null;
        }
    }

    /**
     * commit writes synchronously and blocks the calling thread until both values are on disk.
     */
    public void saveCredentials(String key, String secret)
    {
        SharedPreferences.Editor edit = preferences.edit();
        edit.putString(ACCESS_KEY_PREF, key);
        edit.putString(ACCESS_SECRET_PREF, secret);
        edit.commit();
    }

    /**
     * clear removes every key in these preferences, not only the credentials. The access token,
     * backup count and safety level are removed too, so isLoggedIn returns false afterwards.
     */
    public void clearCredentials()
    {
        SharedPreferences.Editor edit = preferences.edit();
        edit.clear();
        edit.commit();
    }

    /**
     * Uploads the local file to the Dropbox root under the name SafFileUtils.getBackupFileName
     * gives it, in the default add mode. A call counts as successful when no error message was
     * set. Success raises the stored backup count and sets safety_Level; failure leaves the count
     * unchanged and sets the backup-sync-needed flag.
     */
    public boolean uploadFile(final String path, Context context){

        String errorMessage = null;
        InputStream inputStream = null;

        try {
                inputStream = openLocalFile(context, path);
                // File.separator is "/" on Android, so the backup lands directly in the account's
                // root folder, where countBackups and downloadFile look for it.
                String remotePath = File.separator + SafFileUtils.getBackupFileName(path);
                client.files().upload(remotePath).uploadAndFinish(inputStream);
            } catch (UploadErrorException e) {
                // An upload error that mentions insufficient_space becomes exactly that text; any
                // other upload error keeps the exception message.
                errorMessage =  e.errorValue.toString().contains("insufficient_space")?  "insufficient_space" : e.getMessage();
            }catch (Exception ioEx){
                BackupFileUtils.logException(ioEx);
                Log.e("ElleVel",ioEx.getMessage(),ioEx);
                // Any other failure, including an unreadable local file, is reported with the
                // localized unknownError text.
                if(activity != null) {
                    errorMessage = activity.getResources().getString(R.string.unknownError);
                }
                if(service != null) {
                    errorMessage = service.getResources().getString(R.string.unknownError);
                }
        } finally {
            // Runs after both success and failure, so the local stream is closed in every case.
            closeQuietly(inputStream);
        }

        if(StringUtils.isEmpty(errorMessage)) {
            // Example: a stored count of 3 becomes 4. safety_Level is then 2 if
            // isBackupsNoSafe(4) holds, otherwise 1.
            int backups = BackupFileUtils.getIntPref(preferences, "dropbox_backups_no",0) + 1;
            BackupFileUtils.setIntPref(preferences,"dropbox_backups_no",backups);
            // With the counter raised, isBackupsNoSafe chooses between safety level 2 and 1.
            if(BackupFileUtils.isBackupsNoSafe(backups)) {
                BackupFileUtils.setIntPref(preferences,"safety_Level",2);
            } else if(backups > 0) {
                BackupFileUtils.setIntPref(preferences,"safety_Level",1);
            }
        }else if(preferences != null){
            // The failed upload is recorded only as a flag here; the backup count is not touched.
            BackupFileUtils.setBackupSyncNeeded(preferences, true);
        }
        return StringUtils.isEmpty(errorMessage);
    }


    /**
     * Uploads a local file into /apps under the last segment of its path, either adding it or
     * overwriting an existing file. Any failure other than an UploadErrorException is taken as a
     * missing folder: the folder is created, the file is opened again and the upload is tried once
     * more. Returns true when no error message was set.
     */
    public boolean uploadToApps(Context context, String path, boolean overwrite){
        String errorMessage = null;
        String fileName = "";
        InputStream inputStream = null;
        try {
            inputStream = openLocalFile(context, path);
            // Example: a/b/foo.apk gives foo.apk. A path with no slash is kept whole, because
            // lastIndexOf returns -1 and the substring starts at 0.
            fileName = path.substring(path.lastIndexOf("/")+1);
            FileMetadata metadata;
            // Without overwrite, the default add mode is used, so an existing remote file with the
            // same name makes the upload fail with an UploadErrorException.
            if(!overwrite) {
                metadata = client.files().upload(APPS_PATH + "/" + fileName).uploadAndFinish(inputStream);
            }else{
                metadata = client.files().uploadBuilder(APPS_PATH + "/" + fileName).withMode(WriteMode.OVERWRITE).uploadAndFinish(inputStream);
            }
        } catch (UploadErrorException e) {
            errorMessage =  e.errorValue.toString().contains("insufficient_space")? "insufficient_space" : e.getMessage();
        }catch (Exception ioEx){
            BackupFileUtils.logException(ioEx);
            Log.e("ElleVel",ioEx.getMessage(),ioEx);
            // only reported if the retry below fails as well
            String unknownError = null;
            if(activity != null) {
                unknownError = activity.getResources().getString(R.string.unknownError);
            }
            if(service != null) {
                unknownError = service.getResources().getString(R.string.unknownError);
            }
            try {
                // The retry runs only if createFolder returns normally. Any exception from
                // createFolder, the reopen or the second upload sets the stored unknownError.
                client.files().createFolder(APPS_PATH);
                // The first stream may already be partly read, so it is closed and the file opened
                // again before the second upload.
                closeQuietly(inputStream);
                inputStream = openLocalFile(context, path);
                FileMetadata metadata;
                if(!overwrite) {
                    metadata = client.files().upload(APPS_PATH + "/" + fileName).uploadAndFinish(inputStream);
                }else{
                    metadata = client.files().uploadBuilder(APPS_PATH + "/" + fileName).withMode(WriteMode.OVERWRITE).uploadAndFinish(inputStream);
                }
            }catch (Exception ioEx2){
                BackupFileUtils.logException(ioEx2);
                Log.e("ElleVel",ioEx2.getMessage(),ioEx2);
                errorMessage = unknownError;
            }
        } finally {
            // Closes whichever stream is current, the original one or the reopened one.
            closeQuietly(inputStream);
        }
        return StringUtils.isEmpty(errorMessage);
    }

    /**
     * Same steps, retry and result as uploadToApps, with /appsData as the target folder.
     */
    public boolean uploadToAppsData(Context context, String path, boolean overwrite){
        String errorMessage = null;
        String fileName = "";
        InputStream inputStream = null;
        try {
            inputStream = openLocalFile(context, path);
            fileName = path.substring(path.lastIndexOf("/")+1);
            FileMetadata metadata;
            if(!overwrite) {
                metadata = client.files().upload(APPS_DATA_PATH + "/" + fileName).uploadAndFinish(inputStream);
            }else{
                metadata = client.files().uploadBuilder(APPS_DATA_PATH + "/" + fileName).withMode(WriteMode.OVERWRITE).uploadAndFinish(inputStream);
            }
        } catch (UploadErrorException e) {
            errorMessage =  e.errorValue.toString().contains("insufficient_space")? "insufficient_space" : e.getMessage();
        }catch (Exception ioEx){
            BackupFileUtils.logException(ioEx);
            Log.e("ElleVel",ioEx.getMessage(),ioEx);
            // only reported if the retry below fails as well
            String unknownError = null;
            if(activity != null) {
                unknownError = activity.getResources().getString(R.string.unknownError);
            }
            if(service != null) {
                unknownError = service.getResources().getString(R.string.unknownError);
            }
            try {
                client.files().createFolder(APPS_DATA_PATH);
                closeQuietly(inputStream);
                inputStream = openLocalFile(context, path);
                FileMetadata metadata;
                if(!overwrite) {
                    metadata = client.files().upload(APPS_DATA_PATH + "/" + fileName).uploadAndFinish(inputStream);
                }else{
                    metadata = client.files().uploadBuilder(APPS_DATA_PATH + "/" + fileName).withMode(WriteMode.OVERWRITE).uploadAndFinish(inputStream);
                }
            }catch (Exception ioEx2){
                BackupFileUtils.logException(ioEx2);
                Log.e("ElleVel",ioEx2.getMessage(),ioEx2);
                errorMessage = unknownError;
            }
        } finally {
            closeQuietly(inputStream);
        }
        return StringUtils.isEmpty(errorMessage);
    }

    /**
     * Opens the local file at path. With a SAF tree as the storage directory, path is resolved
     * inside that tree instead of as a file path.
     */
    private static InputStream openLocalFile(Context context, String path) throws FileNotFoundException {
        // SAF tree handling needs Lollipop or later, so on older releases path is always opened as
        // a plain file.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && SafFileUtils.isExternalStorageTreeUri(BackupFileUtils.getStorageDirectory(context))) {
            return SafFileUtils.openInputStreamInDirectory(context, path, path);
        }
        return new FileInputStream(new File(path));
    }

    /**
     * Close failures are swallowed, so cleanup in a finally block never replaces the outcome of an
     * upload.
     */
    private static void closeQuietly(InputStream inputStream) {
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                //do nothing
            }
        }
    }

    /**
     * Makes sure every file in the local applications directory is in /apps with a size above
     * zero. A SAF storage tree is handed to syncAppsFromStorage. Otherwise the directory is listed
     * directly, and a null listing, which listFiles returns for a missing or unreadable directory,
     * ends the call without uploading anything.
     */
    public void syncApps(Context context){
            BackupFileUtils.writeLog("sync apps");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                    && SafFileUtils.isExternalStorageTreeUri(BackupFileUtils.getStorageDirectory(context))) {
                syncAppsFromStorage(context);
            } else {
                String apkDir = BackupFileUtils.getApplicationsDirectory(context);
                File srcDir = new File(apkDir);
                File[] files = srcDir.listFiles();
                if (files != null) {
                    ArrayList<FileInfo> dropboxApks = new ArrayList<>();
                    try {
                        try{
                            // If listing fails, /apps is created and dropboxApks stays empty, so
                            // every local file is then uploaded.
                            ListFolderResult result = client.files().listFolder(APPS_PATH);
                            dropboxApks = listFolderFiles(result);
                        }catch (ListFolderErrorException listFolderError){
                            BackupFileUtils.logException(listFolderError);
                            //try and create it
                            client.files().createFolder(APPS_PATH);
                        }
                        for (File file : files) {
                            if (file.isFile()) {
                                // The lookup key carries size 0. A remote entry found for it
                                // counts as present only when its own size is above zero, so an
                                // empty remote copy is uploaded again.
                                FileInfo fileEntry = new FileInfo(file.getName(), (long) 0);
                                boolean exists = dropboxApks.contains(fileEntry) && dropboxApks.get(dropboxApks.indexOf(fileEntry)).getSize() > 0;
                                if (!exists) {
                                    // apkDir is joined to the name without a separator, so it must
                                    // already end with one. uploadToApps handles its own failures
                                    // and returns false, which is ignored here, so one failed file
                                    // does not stop the loop.
                                    uploadToApps(context, apkDir + file.getName(), true);
                                }
                            }
                        }
                    } catch (UploadErrorException e) {
                        if (e.errorValue.toString().contains("insufficient_space")) {
                            BackupFileUtils.writeLog("insufficient_space" + " " + e.toString());
                        } else {
                            BackupFileUtils.logException(e);
                        }
                    }catch (Exception ioEx){
                        BackupFileUtils.logException(ioEx);
                    }
                }
            }
    }

    /**
     * SAF form of syncApps. The names come from SafFileUtils.listAppsFileNames instead of a
     * directory listing, and openLocalFile resolves the path built from them inside the tree. An
     * exception while listing or creating the remote folder is logged and ends the sync.
     */
    public void syncAppsFromStorage(Context context) {
        // Use SAF utility to list the app files
        List<String> fileNamesInStorageApps = SafFileUtils.listAppsFileNames(context);

        String localAppsDir = BackupFileUtils.getApplicationsDirectory(context);
        ArrayList<FileInfo> dropboxApks = new ArrayList<>();
        try {
            // Get the list of files in Dropbox APK directory
            try {
                ListFolderResult result = client.files().listFolder(APPS_PATH);
                dropboxApks = listFolderFiles(result);
            } catch (ListFolderErrorException listFolderError) {
                BackupFileUtils.logException(listFolderError);
                // Attempt to create the directory if not found
                client.files().createFolder(APPS_PATH);
            }

            // Compare file list with Dropbox files and upload missing files
            for (String fileName : fileNamesInStorageApps) {
                FileInfo fileEntry = new FileInfo(fileName, 0);
                // Same check as in syncApps: an entry that is missing, or present with size 0, is
                // uploaded with overwrite.
                boolean exists = dropboxApks.contains(fileEntry) && dropboxApks.get(dropboxApks.indexOf(fileEntry)).getSize() > 0;
                if (!exists) {
                    uploadToApps(context, localAppsDir + fileName, true);
                }
            }
        } catch (Exception ioEx) {
            BackupFileUtils.logException(ioEx);
        }
    }

    /**
     * Mirror of syncApps for the applications data directory and /appsData, with the same
     * empty-listing and per-file rules.
     */
    public void syncAppsData(Context context){
                BackupFileUtils.writeLog("sync apps data");

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                        && SafFileUtils.isExternalStorageTreeUri(BackupFileUtils.getStorageDirectory(context))) {
                    syncAppsDataFromStorage(context);
                } else {
                    String appsDataDir = BackupFileUtils.getApplicationsDataDirectory(context);
                    File srcDir = new File(appsDataDir);
                    File[] files = srcDir.listFiles();
                    if (files != null) {
                        ArrayList<FileInfo> dropboxAppsData = new ArrayList<>();
                        try {
                            try{
                                ListFolderResult result = client.files().listFolder(APPS_DATA_PATH);
                                dropboxAppsData = listFolderFiles(result);
                            }catch (ListFolderErrorException listFolderError){
                                BackupFileUtils.logException(listFolderError);
                                //try and create it
                                client.files().createFolder(APPS_DATA_PATH);
                            }
                            for (File file : files) {
                                if (file.isFile()) {
                                    FileInfo fileEntry = new FileInfo(file.getName(), (long) 0);
                                    boolean exists = dropboxAppsData.contains(fileEntry) && dropboxAppsData.get(dropboxAppsData.indexOf(fileEntry)).getSize() > 0;
                                    if (!exists) {
                                        uploadToAppsData(context, appsDataDir + file.getName(), true);
                                    }
                                }
                            }
                        } catch (UploadErrorException e) {
                            if (e.errorValue.toString().contains("insufficient_space")) {
                                BackupFileUtils.writeLog("insufficient_space" + " " + e.toString());
                            } else {
                                BackupFileUtils.logException(e);
                            }
                        }catch (Exception ioEx){
                            BackupFileUtils.logException(ioEx);
                        }
                    }
                }
    }

    /**
     * SAF form of syncAppsData, listing names through SafFileUtils.listAppsDataFileNames and
     * comparing them against /appsData.
     */
    public void syncAppsDataFromStorage(Context context) {
        // Use SAF utility to list the app data files
        List<String> fileNamesInStorageAppsData = SafFileUtils.listAppsDataFileNames(context);

        String localAppsDataDir = BackupFileUtils.getApplicationsDataDirectory(context);
        ArrayList<FileInfo> dropboxApkData = new ArrayList<>();
        try {
            // Get the list of files in Dropbox app data directory
            try {
                ListFolderResult result = client.files().listFolder(APPS_DATA_PATH);
                dropboxApkData = listFolderFiles(result);
            } catch (ListFolderErrorException listFolderError) {
                BackupFileUtils.logException(listFolderError);
                // Attempt to create the directory if not found
                client.files().createFolder(APPS_DATA_PATH);
            }

            // Compare file list with Dropbox files and upload missing files
            for (String fileName : fileNamesInStorageAppsData) {
                FileInfo fileEntry = new FileInfo(fileName, 0);
                boolean exists = dropboxApkData.contains(fileEntry) && dropboxApkData.get(dropboxApkData.indexOf(fileEntry)).getSize() > 0;
                if (!exists) {
                    // Uploads with overwrite, like the file-system branch of syncAppsData.
                    uploadToAppsData(context, localAppsDataDir + fileName, true);
                }
            }
        } catch (Exception ioEx) {
            BackupFileUtils.logException(ioEx);
        }
    }

    /**
     * Lists the first page of the Dropbox root; in the v2 API the empty string names the root
     * folder. Returns null on any failure, and countBackups then reports 0.
     */
    public ListFolderResult listRootFolder(){
        try {
            return client.files().listFolder("");
        }catch (Exception dbxIOException){
            BackupFileUtils.logException(dbxIOException);
            Log.e("ElleVel",dbxIOException.getMessage(),dbxIOException);
        }
        return null;
    }

    /**
     * Keeps only entries whose name has at least 7 characters, orders them with FileDateComparator
     * and then reverses that order. Example: a 6-character name is dropped and a 7-character name
     * is kept. The list is changed in place, and synchronized keeps two threads from sorting
     * through the same manager at once.
     */
    public synchronized void sortBackups(List<Metadata> files) {
        if(files == null){ return;}
        List<Metadata> temp = new ArrayList<>();
        for(Metadata contents : files) {
            if(StringUtils.isNotEmpty(contents.getName()) && contents.getName().length() >= 7) {
                temp.add(contents);
            }
        }
        // Clearing and refilling the caller's list, instead of returning a new one, means
        // references the caller already holds see the filtered order.
        files.clear();
        files.addAll(temp);

        Collections.sort(files, new FileDateComparator(null));
        Collections.reverse(files);
    }

    /**
     * Collects the names of files, not folders, that start with backup_ across every page of the
     * listing. If fetching a further page fails, the names gathered so far are returned.
     */
    public static List<String> listBackupNames(ListFolderResult folder, DbxClientV2 client){
        List<String> names = new ArrayList<>();
        if(folder != null) {
            for (Metadata entry : folder.getEntries()) {
                if (entry instanceof FileMetadata) {
                    FileMetadata fileMetaData = (FileMetadata) entry;
                    if (fileMetaData.getName().startsWith("backup_")) {
                        names.add(fileMetaData.getName());
                    }
                }
            }
        }
         while (folder.getHasMore()) {
             try {
                 folder = client.files().listFolderContinue(folder.getCursor());
             } catch (DbxException e) {
                 e.printStackTrace();
                 break;
             }
            for (Metadata entry : folder.getEntries()) {
                if (entry instanceof FileMetadata) {
                    FileMetadata fileMetaData = (FileMetadata) entry;
                    if (fileMetaData.getName().startsWith("backup_")) {
                        names.add(fileMetaData.getName());
                    }
                }
            }
        }
        return names;
    }

    /**
     * Applies the same backup_ file filter as listBackupNames to entries that have already been
     * fetched, so no paging or client is needed.
     */
    public static List<String> filterBackupNames(List<Metadata> entries){
        List<String> backups = new ArrayList<>();
        for(Metadata entry : entries){
            if(entry instanceof FileMetadata) {
                FileMetadata fileEntry = (FileMetadata) entry;
                if(fileEntry.getName().startsWith("backup_")){
                    backups.add(fileEntry.getName());
                }
            }
        }
        return backups;
    }

    /**
     * Returns the first entry whose name equals name exactly, with case counted. Returns null when
     * entries is null or nothing matches.
     */
    public static Metadata findByName(String name, List<Metadata> entries){
        if(entries == null){return null;}
        for(Metadata entry : entries){
           if(entry.getName().equals(name)){
               return entry;
           }
        }
        return null;
    }

    /**
     * Downloads the root-level file named by entry into path, through SAF when the storage
     * directory is a tree and as a plain file otherwise. Returns true only when the download
     * finishes; a null entry or any I/O or Dropbox error gives false.
     */
    public boolean downloadFile(Metadata entry, String path, final Context context) {
        if(entry == null){
            return false;
        }
        boolean downloaded = false;
        OutputStream outputStream = null;
        try {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                    && SafFileUtils.isExternalStorageTreeUri(BackupFileUtils.getStorageDirectory(context))){
                outputStream = SafFileUtils.openBackupOutputStream(context, path);
            } else {
                final File file = new File(path);
                // createNewFile does nothing for an existing file, and FileOutputStream then
                // truncates it, so an older copy at path is replaced.
                file.createNewFile();
                outputStream = new FileOutputStream(file);
            }
            // Only the entry's name is used, so the file is always fetched from the root,
            // whichever folder the entry was listed in.
            client.files().download("/" + entry.getName())
                            .download(outputStream);
            downloaded = true;
        } catch(FileNotFoundException e) {
        } catch(IOException e){
        } catch (DownloadErrorException e) {
            e.printStackTrace();
        } catch (DbxException e) {
            e.printStackTrace();
        } finally {
            if(outputStream!= null){
                try {
                    outputStream.close();
                } catch (IOException e){
                    //do nothing
                }
            }
        }
        return downloaded;
    }

    /**
     * Builds name-and-size records for the files in a listing and follows every further page.
     * Folder entries are skipped, a null listing gives an empty list, and a failed page fetch
     * returns the records gathered so far.
     */
    public ArrayList<FileInfo> listFolderFiles(ListFolderResult folder){
        ArrayList<FileInfo> files = new ArrayList<>();
        if(folder == null){return files;}
        while (true) {
            for (Metadata entry : folder.getEntries()) {
                if (entry instanceof FileMetadata) {
                    FileMetadata fileMetaData = (FileMetadata) entry;
                    files.add(new FileInfo(fileMetaData.getName(),fileMetaData.getSize()));
                }
            }
            if (!folder.getHasMore()) {
                return files;
            }
            try {
                folder = client.files().listFolderContinue(folder.getCursor());
            } catch (DbxException e) {
                e.printStackTrace();
                return files;
            }
        }
    }

    /**
     * Counts entries of every kind, files and folders alike, over all pages. For example, pages of
     * 2000 and 15 entries give 2015. A null listing returns -1, which callers can tell apart from
     * an empty folder's 0; a failed page fetch returns the partial total.
     */
    public static int countEntries(ListFolderResult folder,  DbxClientV2 client){
        int total = 0;
        if(folder == null){
            return -1;
        }
        while (true) {
            total += folder.getEntries().size();
            if (folder.getHasMore()) {
                try {
                    folder = client.files().listFolderContinue(folder.getCursor());
                } catch (DbxException e) {
                    e.printStackTrace();
                    break;
                }
            } else {
                break;
            }
        }
        return total;
    }

    /**
     * Appends each further page to the list held by the first page and returns that list. Returns
     * null for a null listing and the entries so far when a page fetch fails.
     */
    public static List<Metadata> listAllEntries(ListFolderResult folder, DbxClientV2 client){
        if (folder == null) {
            return null;
        }
        List<Metadata> entries = folder.getEntries();

        while (folder.getHasMore()) {
            try {
                folder = client.files().listFolderContinue(folder.getCursor());
                entries.addAll(folder.getEntries());
            } catch (DbxException e) {
                e.printStackTrace();
                break;
            }
        }
        return entries;
    }

    public DbxClientV2 getClient() {
        return client;
    }

    /**
     * Replaces the client for this manager only; DropboxClientHolder keeps the client it already
     * had.
     */
    public void setClient(DbxClientV2 client) {
        this.client = client;
    }





    /**
     * Number of backup_ files in the root over all pages. Returns 0 when the root cannot be listed
     * or any step throws.
     */
    public int countBackups(){
        int backups = 0;
        try {
            ListFolderResult rootContents = this.listRootFolder();
            if (rootContents != null) {
                backups = listBackupNames(rootContents, this.getClient()).size();
            }

        }catch (Exception e) { }
        return backups;
    }

    /**
     * Returns all root entries over every page, or null when the first listing fails.
     */
    public List<Metadata> listRootEntries() {
        try {
            return DropboxBackupManager.listAllEntries(client.files().listFolder(""), client);
        }catch (Exception e) {
            BackupFileUtils.logException(e);
            Log.e("ElleVel",e.getMessage(),e);
            return null;
        }
    }
}
