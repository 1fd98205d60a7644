/*
 * Wraps a Google Drive client that uses the account name stored in preferences, for either an
 * Activity (account picker, consent prompts) or a Service. Zip backups go into the folder id held
 * in preferences. Each upload first looks up a remote zip with the same title: it inserts when
 * none exists, skips when the sizes match, and updates otherwise. The main upload path then
 * updates a backup counter and safety level in preferences. App and app-data zips go to "apps" and
 * "appsData" subfolders, which are found or created on each upload. Listing and search methods
 * build Drive query strings, log IOExceptions and return null or 0 on failure. When an Activity is
 * attached, several of them also launch the consent intent for recoverable auth errors.
 */
package com.ellevel.cloud.drive;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.ellevel.R;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

import unnamed.BackupFileUtils;
import unnamed.SafFileUtils;
import com.ellevel.utils.FileInfo;

public class GoogleDriveStorage {

    private static final String TAG = "ElleVel";

    /**
     * Null only when the Activity constructor finds no stored account. The Service constructor
     * always builds a client.
     */
    private Drive drive;
    private Service service;
    /**
     * Exactly one of activity and service is set, depending on the constructor. Auth prompts check
     * activity for null because background instances have none. AccountPickerListener reads
     * activity and prefs directly.
     */
    Activity activity;
    SharedPreferences prefs;

    public GoogleDriveStorage(Activity origin) {
        activity = origin;
        prefs = BackupFileUtils.getActivityPreferences(activity);
        String account = BackupFileUtils.getDriveAccount(prefs);
        // The client is built only when an account name is stored, with the drive.file scope,
        // which limits access to files this app created or opened.
        if (StringUtils.isNotEmpty(account)){
            GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(origin, Arrays.asList("https://www.googleapis.com/auth/drive.file"));
            credential.setSelectedAccountName(account);
            drive = buildDrive(credential);
        }
    }

    public GoogleDriveStorage(Service ser) {
        service = ser;
        prefs = BackupFileUtils.getServicePreferences(service);
        String account = BackupFileUtils.getDriveAccount(prefs);
        // Unlike the Activity constructor, this one skips the empty-account check, so drive is
        // non-null even when no name is stored.
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(ser, Arrays.asList("https://www.googleapis.com/auth/drive.file"));
        credential.setSelectedAccountName(account);
        drive = buildDrive(credential);
    }



    /* create an account name picker and display it */
    public void showAccountPicker() {

        // setItems reads the names a second time. The listener indexes this first array with the
        // tapped position, so both reads must yield the same order.
        final String[] accountNames = BackupFileUtils.getGoogleAccountNames(activity);
        AlertDialog.Builder accountPicker = new AlertDialog.Builder(activity);
        accountPicker.setTitle(activity.getResources().getString(R.string.driveChooseAccount));
        accountPicker.setItems(BackupFileUtils.getGoogleAccountNames(activity), new AccountPickerListener(this, accountNames));
        accountPicker.show();
    }





    /**
     * Runs uploadZip on a new thread and blocks in join until it ends. The one-element array
     * carries the worker's boolean back. If the wait is interrupted, false is returned while the
     * worker thread keeps running.
     */
    public boolean uploadSync(String filePath) {
        final boolean[] result = new boolean[] { false };
        Thread thread = new Thread(new UploadTask(this, result, filePath));
        thread.start();
        try {
            thread.join();
        } catch (InterruptedException e) {
            BackupFileUtils.logException(e);
            return false;
        }
        return result[0];
    }

    /**
     * Returns true when the upload succeeds or an equal-sized remote copy already exists. Any
     * failure sets the sync-needed flag in prefs.
     */
    public boolean uploadZip(String filePath) {
        boolean result = true;

        try {
            File file = new File(filePath);
            FileContent uploadedContent = new FileContent("application/zip", file);

            com.google.api.services.drive.model.File uploadedFile = new com.google.api.services.drive.model.File();
            uploadedFile.setTitle(file.getName());
            uploadedFile.setMimeType("application/zip");
            List<ParentReference> parents = new LinkedList<ParentReference>();
            ParentReference parent = new ParentReference();
            // The folder id stored in prefs becomes the single parent of a newly inserted file.
            String folderId = BackupFileUtils.getDriveFolderId(prefs);
            parent.setId(folderId);
            parents.add(parent);
            uploadedFile.setParents(parents);

            //check file existence
            if (drive == null) {
                // Throwing here routes a missing client through the IOException handler below,
                // which logs it, sets result to false and flags a sync as needed.
                throw new IOException("No Drive account selected");
            }
            // findRemoteFile matches by title in any folder visible to the scope, not only the
            // backup folder.
            FileInfo remoteFile = findRemoteFile(filePath, drive);
            // insert a file
            com.google.api.services.drive.model.File f = null;
            if (remoteFile == null) {
                f = drive.files().insert(uploadedFile, uploadedContent).execute();
            }
            else {
                // A remote size of 0 never counts as a match, so the content is sent again. For
                // example, local 1024 bytes against remote 1024 returns true at once, which also
                // skips the counter update below. Remote 900 leads to an update.
                if (remoteFile.getSize() != 0 && remoteFile.getSize() == file.length()) {
                    //already on drive
                    return true;
                }
                else {
                    f = drive.files().update(remoteFile.getId(), uploadedFile, uploadedContent).execute();
                }
            }
            // f.size() counts the fields in the returned metadata map (the model File is a
            // GenericJson map), not bytes. An empty response is treated as failure.
            if (f != null && f.size() != 0) {
                // remoteFile is null after an insert, so the log line then reads "null".
                BackupFileUtils.writeLog("Uploaded to drive: " + remoteFile);
            } else {
                BackupFileUtils.writeLog("Upload to drive failed: " + remoteFile);
                result = false;
            }

        } catch (UserRecoverableAuthIOException e) {
            Log.e(TAG, e.getMessage(), e);
            BackupFileUtils.logMessageAndThrowable(TAG, e);
            result = false;
            if (activity != null) {
                activity.startActivityForResult(e.getIntent(), DriveActivity.REQUEST_AUTHORIZATION);
            }
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
            BackupFileUtils.logMessageAndThrowable(TAG, e);
            result = false;
        }
        if (result) {
            // The stored count is incremented on each successful upload. Level 2 is set when
            // isBackupsNoSafe accepts the new count. Otherwise any positive count, which here is
            // at least 1 unless the stored value was negative, sets level 1.
            int count = BackupFileUtils.getIntPref(prefs, "google_drives_backups_no", 0) + 1;
            BackupFileUtils.setIntPref(prefs, "google_drives_backups_no", count);
            if (BackupFileUtils.isBackupsNoSafe(count)) {
                BackupFileUtils.setIntPref(prefs, "safety_Level", 2);
            } else if (count > 0) {
                BackupFileUtils.setIntPref(prefs, "safety_Level", 1);
            }
        }
        else {
            //sync is needed
            if (prefs != null) {
                BackupFileUtils.setBackupSyncNeeded(prefs, true);
            }
        }
        return result;
    }


    /**
     * Same flow as uploadZip, but without the null check on drive and without setting the
     * sync-needed flag on failure. The counter and safety-level update on success is identical.
     */
    public boolean uploadZipQuietly(String filePath) {
        boolean result = true;

        try {
            File file = new File(filePath);
            FileContent uploadedContent = new FileContent("application/zip", file);

            com.google.api.services.drive.model.File uploadedFile = new com.google.api.services.drive.model.File();
            uploadedFile.setTitle(file.getName());
            uploadedFile.setMimeType("application/zip");
            List<ParentReference> parents = new LinkedList<ParentReference>();
            ParentReference parent = new ParentReference();
            String folderId = BackupFileUtils.getDriveFolderId(prefs);
            parent.setId(folderId);
            parents.add(parent);
            uploadedFile.setParents(parents);

            //check file existence
            FileInfo remoteFile = findRemoteFile(filePath, drive);

            com.google.api.services.drive.model.File f = null;
            if (remoteFile == null) {
                f = drive.files().insert(uploadedFile, uploadedContent).execute();
            }
            else {
                if (remoteFile.getSize() != 0 && remoteFile.getSize() == file.length()) {
                    //already on drive
                    return true;
                }
                else {
                    f = drive.files().update(remoteFile.getId(), uploadedFile, uploadedContent).execute();
                }
            }
            if (f != null && f.size() != 0) {
                BackupFileUtils.writeLog("Uploaded to drive: " + remoteFile);
            } else {
                BackupFileUtils.writeLog("Upload to drive failed: " + remoteFile);
                result = false;
            }

        } catch (UserRecoverableAuthIOException e) {
            Log.e(TAG, e.getMessage(), e);
            BackupFileUtils.logMessageAndThrowable(TAG, e);
            result = false;
            if (activity != null) {
                activity.startActivityForResult(e.getIntent(), DriveActivity.REQUEST_AUTHORIZATION);
            }
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
            BackupFileUtils.logMessageAndThrowable(TAG, e);
            result = false;
        }
        if (result) {
            int count = BackupFileUtils.getIntPref(prefs, "google_drives_backups_no", 0) + 1;
            BackupFileUtils.setIntPref(prefs, "google_drives_backups_no", count);
            if (BackupFileUtils.isBackupsNoSafe(count)) {
                BackupFileUtils.setIntPref(prefs, "safety_Level", 2);
            } else if (count > 0) {
                BackupFileUtils.setIntPref(prefs, "safety_Level", 1);
            }
        }
        return result;
    }





    private FileInfo findRemoteFile(String filePath, Drive drive) {
        // Keeps only the name after the last '/'. For example, "/a/b/backup_x.zip" becomes
        // "backup_x.zip", or the whole string when there is no '/'.
        String title = filePath.substring(filePath.lastIndexOf("/") + 1);

        FileList result = null;
        try {
            // Up to 200 non-trashed zips with that exact title, in any folder. A failed request
            // leaves result null, so the method returns null.
            result = drive.files().list().setMaxResults(200)
                    .setQ("title ='" + title + "' and mimeType='application/zip' and trashed=false").execute();

        } catch (IOException e) {
            BackupFileUtils.logException(e);
            Log.e(TAG, e.getMessage(), e);
        }

        if (result != null){
            // The loop returns on its first item, so only the first match's id and size are used.
            for (com.google.api.services.drive.model.File remoteFile : result.getItems()) {
                return new FileInfo(remoteFile.getId(), remoteFile.getFileSize());
            }
        }

        return null;
    }

    /**
     * Like findRemoteFile, but only matches zips directly inside folderId.
     */
    private FileInfo findRemoteFileInFolder(String filePath, String folderId) {
        String title = filePath.substring(filePath.lastIndexOf("/") + 1);
        FileList result = null;
        try {
            result = drive.files().list().setMaxResults(200)
                    .setQ("title ='" + title + "' and mimeType='application/zip' and trashed=false and '" + folderId + "' in parents").execute();
        } catch (IOException e) {
            BackupFileUtils.logException(e);
            Log.e(TAG, e.getMessage(), e);
        }
        // Unlike findRemoteFile, this also guards against a null or empty item list before taking
        // item 0.
        if (result != null && result.getItems() != null && !result.getItems().isEmpty()) {
            com.google.api.services.drive.model.File remoteFile = result.getItems().get(0);
            return new FileInfo(remoteFile.getId(), remoteFile.getFileSize());
        }
        return null;
    }

    /**
     * Lists up to 200 non-trashed, non-folder children of folderId. Returns null when there is no
     * client or the request fails.
     */
    public List<com.google.api.services.drive.model.File> listFilesInFolder(String folderId) {
        if (drive == null){
            return null;
        }

        FileList result = null;
        try {
            String queryString = "mimeType!='application/vnd.google-apps.folder' and trashed=false and '"+folderId+"' in parents";
            result = drive.files().list().setMaxResults(200)
                    .setQ(queryString)
                    .execute();

        } catch (UserRecoverableAuthIOException e) {
            BackupFileUtils.writeLog("folder id: "+folderId);
            BackupFileUtils.logMessageAndThrowable(TAG, e);
            Log.e(TAG, e.getMessage(), e);
            // The consent screen is launched only when an Activity is attached and the exception
            // carries an intent.
            if ( activity != null && e.getIntent() != null){
                activity.startActivityForResult(e.getIntent(), DriveActivity.REQUEST_AUTHORIZATION);
            }
        } catch (IOException e) {
            BackupFileUtils.logMessageAndThrowable(TAG, e);
            Log.e(TAG, e.getMessage(), e);
        }
        if (result == null){
            return null;
        }
        List<com.google.api.services.drive.model.File> fileList = null;
        try {
            fileList = result.getItems();
        }
        catch (IllegalArgumentException e){
            BackupFileUtils.logMessageAndThrowable(e.getMessage(), e);
            Log.e(TAG, e.getMessage(), e);
            BackupFileUtils.showAlertDialog(activity, activity.getResources().getString(R.string.error), activity.getResources().getString(R.string.driveNoAccountNameError));
            fileList = null;
        }
        return fileList;
    }

    /**
     * Up to 200 non-trashed folders whose parent is the Drive root. Returns null when there is no
     * client or the request fails.
     */
    public List<com.google.api.services.drive.model.File> listRootFolders() {
        if (drive == null){
            return null;
        }

        FileList result = null;
        try {
            result = drive.files().list().setMaxResults(200)
                    .setQ("trashed=false and mimeType='application/vnd.google-apps.folder' and 'root' in parents ")
                    .execute();

        } catch (UserRecoverableAuthIOException e) {
            BackupFileUtils.logMessageAndThrowable(TAG, e);
            Log.e(TAG, e.getMessage(), e);
            if ( activity != null && e.getIntent() != null){
                activity.startActivityForResult(e.getIntent(), DriveActivity.REQUEST_AUTHORIZATION);
            }
        } catch (IOException e) {
            BackupFileUtils.logMessageAndThrowable(TAG, e);
            Log.e(TAG, e.getMessage(), e);
        }
        if (result == null){
            return null;
        }
        return result.getItems();
    }

    /**
     * Both arguments empty means root folders. A title alone searches folders with that title
     * anywhere. A parentId alone lists that parent's subfolders.
     */
    public List<com.google.api.services.drive.model.File> findFolders(String title, String parentId) {
        if (drive == null){
            return null;
        }
        if (StringUtils.isEmpty(title) && StringUtils.isEmpty(parentId)){
            return listRootFolders();
        }

        FileList result = null;
        FileList parentSearchResult = null;
        if (StringUtils.isNotEmpty(title)){
            try {
                result = drive.files().list().setMaxResults(200)
                        .setQ("trashed=false and mimeType='application/vnd.google-apps.folder' and title = '"+title+"'")
                        .execute();

            } catch (UserRecoverableAuthIOException e) {
                BackupFileUtils.logMessageAndThrowable(TAG, e);
                Log.e(TAG, e.getMessage(), e);
                if (activity != null && e.getIntent() != null) {
                    activity.startActivityForResult(e.getIntent(), DriveActivity.REQUEST_AUTHORIZATION);
                }
            } catch (IOException e) {
                BackupFileUtils.logMessageAndThrowable(TAG, e);
                Log.e(TAG, e.getMessage(), e);
            }
        }

        // This query does not filter by title, so when both arguments are given the title has no
        // effect on the result whenever this query succeeds.
        if (StringUtils.isNotEmpty(parentId)){
            try {
                Drive.Files.List listParams = drive.files().list().setMaxResults(200)
                        .setQ("trashed=false and mimeType='application/vnd.google-apps.folder' and '"+parentId+"' in parents ");
                System.out.println(listParams.getQ());
                parentSearchResult = listParams.execute();

            } catch (UserRecoverableAuthIOException e) {
                BackupFileUtils.logMessageAndThrowable(TAG, e);
                Log.e(TAG, e.getMessage(), e);
                if (activity != null && e.getIntent() != null) {
                    activity.startActivityForResult(e.getIntent(), DriveActivity.REQUEST_AUTHORIZATION);
                }
            } catch (IOException e) {
                BackupFileUtils.logMessageAndThrowable(TAG, e);
                Log.e(TAG, e.getMessage(), e);
            }
        }

        FileList resultList = null;
        // The parent query wins when it produced a result. For example, title "x" with parentId
        // "p" returns every subfolder of p. If the parent query failed, the title search result is
        // used instead.
        if (parentSearchResult == null){
            resultList = result;
        }
        else {
            resultList = parentSearchResult;
        }
        if (resultList == null){
            return null;
        }
        return resultList.getItems();
    }

    private Drive buildDrive(GoogleAccountCredential credential) {
        // Every request made through this client gets its OAuth token from the credential, using
        // Android's HTTP transport and Gson for JSON.
        return new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential).build();
    }

    /**
     * Sorts by the timestamp in each title, then reverses so the newest backup comes first. Titles
     * that do not parse sort as oldest.
     */
    public static void sortByDateDescending(List<com.google.api.services.drive.model.File> backupFiles) {
        Collections.sort(backupFiles, new BackupDateComparator());
        Collections.reverse(backupFiles);  // most recent first
    }

    public static List<String> filterBackupTitles(List<com.google.api.services.drive.model.File> driveFiles) {
        List<String> list = new ArrayList<String>();
        for (Iterator<com.google.api.services.drive.model.File> i = driveFiles.iterator(); i.hasNext(); ) {
            try {
                com.google.api.services.drive.model.File file = i.next();
                // Titles are kept in input order. A null title throws inside the try, and that
                // entry is skipped silently.
                if (file.getTitle().startsWith("backup_")) {
                    list.add(file.getTitle());
                }
            } catch (Exception ignore) {
            }
        }
        return list;

    }

    /**
     * Sends an authorized GET to the file's download URL and returns the raw response body, which
     * the caller must close. Returns null when the URL is null or empty, or when the request
     * fails.
     */
    public static InputStream openDownloadStream(Drive drive, com.google.api.services.drive.model.File file) {
        if (file.getDownloadUrl() != null && file.getDownloadUrl().length() > 0) {
            try {
                HttpResponse resp =
                        drive.getRequestFactory().buildGetRequest(new GenericUrl(file.getDownloadUrl()))
                                .execute();
                return resp.getContent();
            } catch (IOException e) {
                Log.e(TAG, e.getMessage(), e);
                BackupFileUtils.writeLog(e.getMessage());
            }
        }
        return null;
    }

    /**
     * A linear scan returning the first case-sensitive exact title match. A null list or no match
     * gives null.
     */
    public static com.google.api.services.drive.model.File findFileByTitle(String title, List<com.google.api.services.drive.model.File> result) {
        if (result == null){
            return null;
        }
        for (com.google.api.services.drive.model.File file : result){
            String fileTitle = file.getTitle();
            if (fileTitle.equals(title)){
                return file;
            }
        }
        return null;
    }

    /**
     * files.delete removes the file permanently rather than moving it to trash. Failures are
     * logged and swallowed, so callers cannot tell whether it worked.
     */
    public static void deleteFile(Drive drive, com.google.api.services.drive.model.File file) {
        try {
            drive.files().delete(file.getId()).execute();

        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
            BackupFileUtils.writeLog(e.getMessage());
        }
    }





    /**
     * Get folder from Drive or create it and return its id.
     * */
    public String getOrCreateFolder(String folderTitle, String parentId) throws DriveConfigException {
        String folderId = findFolderId(folderTitle, parentId);
        // A null id, including one caused by a failed search, leads to a create attempt. If
        // creation also fails, null is returned.
        if (StringUtils.isEmpty(folderId)){
            folderId = createFolder(folderTitle, parentId);
        }
        return folderId;
    }

    /**
     * Find Drive folder with given title in parent folder.
     */
    public String findFolderId(String folderTitle, String parentId) throws DriveConfigException {
        if (drive == null) return null;
        // search drive for folder
        FileList result = null;
        try {
            Drive.Files.List listParams = drive.files().list().setMaxResults(200).
                    setQ("title ='" + folderTitle + "' and mimeType='application/vnd.google-apps.folder"
                            + "' and trashed=false "
                            + " and '"+parentId+"' in parents");
            if (listParams == null){
                return null;
            }
            result = listParams.execute();
        }
        catch (IllegalArgumentException e){
            Log.e(TAG, e.getMessage(), e);
            BackupFileUtils.writeLog(e.getMessage());
            throw new DriveConfigException();

        }
        catch (UserRecoverableAuthIOException e) {
            Log.e(TAG, e.getMessage(), e);
            BackupFileUtils.writeLog(e.getMessage());
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
            BackupFileUtils.writeLog(e.getMessage());
        }
        if (result != null){
            // Returns the first matching folder's id. Other folders with the same title are
            // ignored.
            for (com.google.api.services.drive.model.File folder : result.getItems()) {
                return folder.getId();
            }
        }
        return null;
    }

    /**
     * Create folder in Google Drive
     * */
    public String createFolder(String folderTitle, String parentFolderId) {
        if (drive == null) return null;

        com.google.api.services.drive.model.File body = new com.google.api.services.drive.model.File();
        body.setTitle(folderTitle);
        body.setMimeType("application/vnd.google-apps.folder");
        // Without a parent id, no parents are set on the body and Drive places the folder in the
        // root.
        if (StringUtils.isNotEmpty(parentFolderId)){
            List<ParentReference> parents = new LinkedList<ParentReference>();
            ParentReference parent = new ParentReference();
            parent.setId(parentFolderId);
            parents.add(parent);
            body.setParents(parents);
        }
        com.google.api.services.drive.model.File file = null;
        try {
            file = drive.files().insert(body).execute();
            if (file != null){
                return file.getId();
            }
        } catch (UserRecoverableAuthIOException e) {
            Log.e(TAG, e.getMessage(), e);
            BackupFileUtils.writeLog(e.getMessage());
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
            BackupFileUtils.writeLog(e.getMessage());
        }
        return null;
    }



    /**
     * Titles of the subfolders created under the backup folder for app zips and app-data zips.
     */
    public static final String appsFolder = "apps";
    public static final String appsDataFolder = "appsData";

    /**
     * Resolves or creates "apps" under the backup folder on every call, then inserts, skips or
     * updates as uploadZip does, matching only inside that folder. Backup counters and the sync
     * flag are left untouched. DriveConfigException from the folder lookup propagates to the
     * caller.
     */
    public boolean uploadToAppsFolder(String filePath) throws DriveConfigException {
        boolean result = true;
        String appsFolderId = getOrCreateFolder(appsFolder, BackupFileUtils.getDriveFolderId(prefs));

        try {
            File file = new File(filePath);
            FileContent uploadedContent = new FileContent("application/zip", file);

            com.google.api.services.drive.model.File uploadedFile = new com.google.api.services.drive.model.File();
            uploadedFile.setTitle(file.getName());
            uploadedFile.setMimeType("application/zip");
            List<ParentReference> parents = new LinkedList<ParentReference>();
            ParentReference parent = new ParentReference();
            parent.setId(appsFolderId);
            parents.add(parent);
            uploadedFile.setParents(parents);

            //check file existence
            FileInfo remoteFile = findRemoteFileInFolder(filePath, appsFolderId);
            // insert a file
            com.google.api.services.drive.model.File f = null;
            if (remoteFile == null) {
                f = drive.files().insert(uploadedFile, uploadedContent).execute();
            }
            else {
                if (remoteFile.getSize() != 0 && remoteFile.getSize() == file.length()) {
                    //already on drive
                    return true;
                }
                else {
                    f = drive.files().update(remoteFile.getId(), uploadedFile, uploadedContent).execute();
                }
            }
            if (f != null && f.size() != 0) {
                BackupFileUtils.writeLog("Uploaded to drive: " + remoteFile);
            } else {
                BackupFileUtils.writeLog("Upload to drive failed: " + remoteFile);
                result = false;
            }

        } catch (UserRecoverableAuthIOException e) {
            Log.e(TAG, e.getMessage(), e);
            BackupFileUtils.logMessageAndThrowable(TAG, e);
            result = false;
            if (activity != null) {
                activity.startActivityForResult(e.getIntent(), DriveActivity.REQUEST_AUTHORIZATION);
            }
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
            BackupFileUtils.logMessageAndThrowable(TAG, e);
            result = false;
        }

        return result;
    }

    /**
     * Same flow as uploadToAppsFolder, targeting the "appsData" subfolder.
     */
    public boolean uploadToAppsDataFolder(String filePath) throws DriveConfigException {
        boolean result = true;
        String appsDataFolderId = getOrCreateFolder(appsDataFolder, BackupFileUtils.getDriveFolderId(prefs));

        try {
            File file = new File(filePath);
            FileContent uploadedContent = new FileContent("application/zip", file);

            com.google.api.services.drive.model.File uploadedFile = new com.google.api.services.drive.model.File();
            uploadedFile.setTitle(file.getName());
            uploadedFile.setMimeType("application/zip");
            List<ParentReference> parents = new LinkedList<ParentReference>();
            ParentReference parent = new ParentReference();
            parent.setId(appsDataFolderId);
            parents.add(parent);
            uploadedFile.setParents(parents);

            //check file existence
            FileInfo remoteFile = findRemoteFileInFolder(filePath, appsDataFolderId);
            // insert a file
            com.google.api.services.drive.model.File f = null;
            if (remoteFile == null) {
                f = drive.files().insert(uploadedFile, uploadedContent).execute();
            }
            else {
                if (remoteFile.getSize() != 0 && remoteFile.getSize() == file.length()) {
                    //already on drive
                    return true;
                }
                else {
                    f = drive.files().update(remoteFile.getId(), uploadedFile, uploadedContent).execute();
                }
            }
            if (f != null && f.size() != 0) {
                BackupFileUtils.writeLog("Uploaded to drive: " + remoteFile);
            } else {
                BackupFileUtils.writeLog("Upload to drive failed: " + remoteFile);
                result = false;
            }

        } catch (UserRecoverableAuthIOException e) {
            Log.e(TAG, e.getMessage(), e);
            BackupFileUtils.logMessageAndThrowable(TAG, e);
            result = false;
            if (activity != null) {
                activity.startActivityForResult(e.getIntent(), DriveActivity.REQUEST_AUTHORIZATION);
            }
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
            BackupFileUtils.logMessageAndThrowable(TAG, e);
            result = false;
        }

        return result;
    }

    public void syncApps(Context context) throws DriveConfigException {
        BackupFileUtils.writeLog("sync apps");
        // Uses the name list from SafFileUtils on Android 5.0 or later when the storage directory
        // is a tree URI. Otherwise it uploads every regular file in the applications directory.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && SafFileUtils.isExternalStorageTreeUri(BackupFileUtils.getStorageDirectory(context))) {
            uploadAppsFromList(context);
        } else {
            String dir = BackupFileUtils.getApplicationsDirectory(context);
            File directory = new File(dir);
            File[] files = directory.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isFile()) {
                        // The path is built as dir plus name with no separator added, so dir must
                        // already end with one. A DriveConfigException stops the loop for the
                        // remaining files.
                        uploadToAppsFolder(dir + file.getName());
                    }
                }
            }
        }
    }

    public void uploadAppsFromList(Context context) throws DriveConfigException {
        List<String> names = SafFileUtils.listAppsFileNames(context);
        String legacyDir = BackupFileUtils.getApplicationsDirectoryLegacy(context) + File.separator;
        String dir = BackupFileUtils.getApplicationsDirectory(context) + File.separator;
        for (String name : names) {
            // The boolean returned here decides whether the local file at dir plus name is deleted
            // after the upload. Files that were not flagged are kept.
            boolean localized = SafFileUtils.copyFileFromSafIfMissing(context, legacyDir + name);
            String localPath = dir + name;
            uploadToAppsFolder(localPath);
            if (localized) {
                new File(localPath).delete();
            }
        }
    }

    public void syncAppsData(Context context) throws DriveConfigException {
        BackupFileUtils.writeLog("sync apps data");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && SafFileUtils.isExternalStorageTreeUri(BackupFileUtils.getStorageDirectory(context))) {
            // Same branch choice as syncApps, for the app-data directory and the "appsData"
            // subfolder.
            uploadAppsDataFromList(context);
        } else {
            String dir = BackupFileUtils.getApplicationsDataDirectory(context);
            File directory = new File(dir);
            File[] files = directory.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isFile()) {
                        uploadToAppsDataFolder(dir + file.getName());
                    }
                }
            }
        }
    }

    public void uploadAppsDataFromList(Context context) throws DriveConfigException {
        List<String> names = SafFileUtils.listAppsDataFileNames(context);
        // No separator is appended here, unlike uploadAppsFromList, so both directory strings must
        // already end with one.
        String legacyDir = BackupFileUtils.getApplicationsDataDirectoryLegacy(context);
        String dir = BackupFileUtils.getApplicationsDataDirectory(context);
        for (String name : names) {
            boolean localized = SafFileUtils.copyFileFromSafIfMissing(context, legacyDir + name);
            String localPath = dir + name;
            uploadToAppsDataFolder(localPath);
            if (localized) {
                new File(localPath).delete();
            }
        }
    }

    /**
     * Counts non-trashed, non-folder files in the backup folder. It reads a single page of at most
     * 200 items and never follows a next-page token, so the count never exceeds 200.
     */
    public int countRemoteFiles() {
        int noFiles = 0;
        try {
            if (drive != null) {
                FileList result = null;
                String folderId = BackupFileUtils.getDriveFolderId(prefs);
                try {
                    String queryString = "mimeType!='application/vnd.google-apps.folder' and trashed=false and '" + folderId + "' in parents";
                    result = drive.files().list().setMaxResults(200).setQ(queryString).execute();

                } catch (UserRecoverableAuthIOException e) {
                    Log.e(TAG, e.getMessage(), e);
                    BackupFileUtils.writeLog(e.getMessage());
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                    BackupFileUtils.writeLog(e.getMessage());
                }
                if (result == null) {
                    return 0;
                } else {
                    // A null item list throws here. The outer catch then turns it, like a missing
                    // client or failed request, into 0.
                    noFiles = result.getItems().size();
                }
                return noFiles;
            }
        } catch (Exception e) {
            // do nothing
        }
        return 0;
    }

    /**
     * Runs the same query as countRemoteFiles but returns the raw single page. Returns null when
     * there is no client or the request fails.
     */
    public FileList listRemoteFiles() {
        FileList result = null;
        try {
            if (drive != null) {
                String folderId = BackupFileUtils.getDriveFolderId(prefs);
                try {
                    String queryString = "mimeType!='application/vnd.google-apps.folder' and trashed=false and '" + folderId
                            + "' in parents";
                    result = drive.files().list().setMaxResults(200).setQ(queryString).execute();
                } catch (UserRecoverableAuthIOException e) {
                    Log.e(TAG, e.getMessage(), e);
                    BackupFileUtils.writeLog(e.getMessage());
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                    BackupFileUtils.writeLog(e.getMessage());
                }

            }
        } catch (Exception e) {
            // do nothing
        }
        return result;
    }

}
