/*
 * Wraps the Google Drive v2 API for this Android app: it builds an authorized Drive client from
 * the account stored in shared preferences, uploads zip files into a catalog folder or its apps
 * and appsData subfolders, lists and searches files and folders, and downloads or deletes files.
 * The Drive client and the preferences are set once by a constructor and shared by every instance
 * method; the catalog folder id is read from preferences on each call. Each upload looks for a zip
 * with the same title, returns early when the remote size matches the local length, updates it
 * when sizes differ, and inserts a new file when none is found. When an auth error can be
 * recovered and an activity is present, the recovery intent is started with REQUEST_AUTHORIZATION.
 * An account has to be stored, for example through chooseAccountDialog, before the activity
 * constructor builds a client.
 */
package com.ellevel.cloud.drive;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.Log;

import com.ellevel.R;
import com.ellevel.utils.FileInfo;
import com.ellevel.utils.Utils;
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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Instance methods that query Drive check driveService first where shown and return null, 0 or
 * false-like results when it is missing; the static helpers take a Drive instance or a file list
 * from the caller instead.
 */
public class DriveUtils {

    /**
     * Title of the subfolder under the catalog folder that receives app zips; it is found or
     * created on every saveAppToDrive call.
     */
    public static final String APPS = "apps";
    /**
     * Title of the subfolder under the catalog folder that receives app data zips, resolved the
     * same way by saveAppDataToDrive.
     */
    public static final String APPS_DATA = "appsData";
    /**
     * Only one of activity and service is set, depending on the constructor; with the service
     * constructor activity stays null, so no dialog or auth recovery intent can be started.
     */
    private Activity activity;
    private Service service;
    /**
     * Null when the activity constructor finds no stored account; every later Drive call depends
     * on this client.
     */
    private Drive driveService;
    private SharedPreferences sharedPreferences;

    /**
     * Create drive utils from activity
     *
     * @param activity
     */
    public DriveUtils(Activity activity) {
        this.activity = activity;
        this.sharedPreferences = Utils.getSharedPreferences(this.activity);
        String account = Utils.getDriveAccount(sharedPreferences);
        // Without a stored account no credential is built and driveService stays null, so listing
        // methods return null and getBackupsAmount returns 0 until an account is chosen.
        if (StringUtils.isNotEmpty(account)) {
            // The drive.file scope limits access to files this app created or opened, so queries
            // see only those files.
            GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(activity, Arrays.asList("https://www.googleapis.com/auth/drive.file"));
            credential.setSelectedAccountName(account);
            driveService = getDriveService(credential);
        }
    }

    /**
     * Create drive utils from service
     *
     * @param service
     */
    public DriveUtils(Service service) {
        this.service = service;
        this.sharedPreferences = Utils.getSharedPreferences(this.service);
        String account = Utils.getDriveAccount(sharedPreferences);
        // Unlike the activity constructor, this one builds the client even when the stored account
        // is empty.
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(service, Arrays.asList("https://www.googleapis.com/auth/drive.file"));
        credential.setSelectedAccountName(account);
        driveService = getDriveService(credential);
    }

    /**
     * Needs the activity constructor, since it dereferences activity, and the activity must be a
     * DriveActivity for the cast in the click handler to succeed.
     */
    public void chooseAccountDialog() {
        final String[] accounts = Utils.getAccounts(activity);
        AlertDialog.Builder ab = new AlertDialog.Builder(activity);
        ab.setTitle(activity.getResources().getString(R.string.driveChooseAccount));
        ab.setItems(Utils.getAccounts(activity), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface d, int choice) {
                // The choice index refers to the array read before the dialog was built; the list
                // shown comes from a second getAccounts call, so the two must return accounts in
                // the same order.
                String account = accounts[choice];
                if (StringUtils.isNotEmpty(account)) {
                    // After the account is stored, onActivityResult is called directly with
                    // MY_REQUEST_ACCOUNT_PICKER and RESULT_OK, so the activity continues as if the
                    // system account picker had returned.
                    Utils.setDriveAccount(sharedPreferences, accounts[choice]);
                    ((DriveActivity) activity).onActivityResult(DriveActivity.MY_REQUEST_ACCOUNT_PICKER, Activity.RESULT_OK, null);
                } else {
                    // An empty account name is not stored; an error dialog is shown and the
                    // previous account is kept.
                    Utils.showOKDialog(activity, activity.getResources().getString(R.string.error),
                            activity.getResources().getString(R.string.driveNoAccountName));
                }
            }
        });
        ab.show();
    }

    /**
     * Uploads the given zip file into the drive backup folder
     *
     * @param file
     */
    public boolean saveFileToDrive(String file) {
        // Starts as true and is only cleared by a failed upload or a caught exception.
        boolean result = true;
        try {
            File fileContent = new File(file);
            FileContent mediaContent = new FileContent("application/zip", fileContent);

            com.google.api.services.drive.model.File body = new com.google.api.services.drive.model.File();
            body.setTitle(fileContent.getName());
            body.setMimeType("application/zip");

            List<ParentReference> parentsList = new LinkedList<ParentReference>();
            ParentReference parent = new ParentReference();
            parent.setId(Utils.getDriveCatalogId(sharedPreferences));

            parentsList.add(parent);
            body.setParents(parentsList);

            // The search is by title only, across all folders, so a zip with the same name outside
            // the catalog folder also counts as found and is the one updated.
            FileInfo foundFile = findFileWithDetails(file, driveService);
            com.google.api.services.drive.model.File uploadedFile = null;
            if (foundFile == null) {
                uploadedFile = driveService.files().insert(body, mediaContent).execute();
            } else {
                // A remote size of zero never counts as a match, so an empty remote copy is always
                // re-uploaded. An early return skips the backup counter below.
                if (foundFile.getSize() != 0 && (foundFile.getSize() == fileContent.length())) {
                    return true;
                }
                uploadedFile = driveService.files().update(foundFile.getId(), body, mediaContent).execute();
            }
            // The model File is a JSON map, so size() counts the metadata fields returned; an
            // empty or missing response is treated as a failed upload.
            if (uploadedFile == null || uploadedFile.size() == 0) {
                result = false;
                Utils.log2File("Upload to drive failed: " + foundFile);
            } else {
                Utils.log2File("Uploaded to drive: " + foundFile);
            }
        } catch (UserRecoverableAuthIOException e) {
            // This catch must stay ahead of the IOException catch because
            // UserRecoverableAuthIOException is a subclass of IOException and would otherwise
            // never be reached.
            result = false;
            Log.e("ElleVel", e.getMessage(), e);
            Utils.log2File("ElleVel", e);
            if (activity != null) {
                // The authorization screen reports back to the activity with
                // REQUEST_AUTHORIZATION; the upload is not retried here.
                activity.startActivityForResult(e.getIntent(), DriveActivity.REQUEST_AUTHORIZATION);
            }
        } catch (IOException ioe) {
            result = false;
            Log.e("ElleVel", ioe.getMessage(), ioe);
            Utils.log2File("ElleVel", ioe);
        }
        if (result) {
            // Counts successful uploads in preferences. For example, a stored 0 becomes 1;
            // safety_Level becomes 2 if isBackupsNoSafe(1) holds and 1 otherwise.
            int backupsNo = Utils.getPreferenceIntValue(sharedPreferences, "google_drives_backups_no", 0);
            backupsNo++;
            Utils.setPreferenceIntValue(sharedPreferences, "google_drives_backups_no", backupsNo);
            if (Utils.isBackupsNoSafe(backupsNo)) {
                Utils.setPreferenceIntValue(sharedPreferences, "safety_Level", 2);
            } else if (backupsNo > 0) {
                Utils.setPreferenceIntValue(sharedPreferences, "safety_Level", 1);
            }
        }
        return result;
    }

    /**
     * Uploads the given backup zip file into the drive backup folder
     *
     * @param file
     */
    public boolean saveBackupFileToDrive(String file) {
        // Same flow as saveFileToDrive: same search, size check, upload and counter update.
        boolean result = true;
        try {
            File fileContent = new File(file);
            FileContent mediaContent = new FileContent("application/zip", fileContent);

            com.google.api.services.drive.model.File body = new com.google.api.services.drive.model.File();
            body.setTitle(fileContent.getName());
            body.setMimeType("application/zip");

            List<ParentReference> parentsList = new LinkedList<ParentReference>();
            ParentReference parent = new ParentReference();
            parent.setId(Utils.getDriveCatalogId(sharedPreferences));

            parentsList.add(parent);
            body.setParents(parentsList);

            // Also searches by title across all folders rather than only in the catalog folder.
            FileInfo foundFile = findFileWithDetails(file, driveService);
            com.google.api.services.drive.model.File uploadedFile = null;
            if (foundFile == null) {
                uploadedFile = driveService.files().insert(body, mediaContent).execute();
            } else {
                // A matching non-zero size returns true before the counter update, so an unchanged
                // backup adds no count.
                if (foundFile.getSize() != 0 && (foundFile.getSize() == fileContent.length())) {
                    return true;
                }
                uploadedFile = driveService.files().update(foundFile.getId(), body, mediaContent).execute();
            }
            if (uploadedFile == null || uploadedFile.size() == 0) {
                result = false;
                Utils.log2File("Upload to drive failed: " + foundFile);
            } else {
                Utils.log2File("Uploaded to drive: " + foundFile);
            }
        } catch (UserRecoverableAuthIOException e) {
            result = false;
            Log.e("ElleVel", e.getMessage(), e);
            Utils.log2File("ElleVel", e);
            if (activity != null) {
                activity.startActivityForResult(e.getIntent(), DriveActivity.REQUEST_AUTHORIZATION);
            }
        } catch (IOException ioe) {
            result = false;
            Log.e("ElleVel", ioe.getMessage(), ioe);
            Utils.log2File("ElleVel", ioe);
        }
        if (result) {
            int backupsNo = Utils.getPreferenceIntValue(sharedPreferences, "google_drives_backups_no", 0);
            backupsNo++;
            Utils.setPreferenceIntValue(sharedPreferences, "google_drives_backups_no", backupsNo);
            // Raises safety_Level to 2 once the stored count passes isBackupsNoSafe; any other
            // positive count stores 1.
            if (Utils.isBackupsNoSafe(backupsNo)) {
                Utils.setPreferenceIntValue(sharedPreferences, "safety_Level", 2);
            } else if (backupsNo > 0) {
                Utils.setPreferenceIntValue(sharedPreferences, "safety_Level", 1);
            }
        }
        return result;
    }

    /**
     * Escapes a value for use inside a quoted drive query string
     */
    private static String escapeQueryValue(String value) {
        // A null input stays null and is later concatenated into the query as the text null.
        if (value == null) {
            return null;
        }
        // Backslashes are doubled before quotes are escaped; in the reverse order the backslash
        // added before a quote would itself be doubled. For example, it's becomes it\'s, whereas
        // the reverse order would produce it\\'s, which ends the quoted string.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Search given file from drive and returns its id and size
     *
     * @param file
     */
    private FileInfo findFileWithDetails(String file, Drive service) throws IOException {
        // Searches without a folder restriction, so any non-trashed zip with that title matches.
        return findFileWithDetails(file, service, null);
    }

    /**
     * Like findFileWithDetails, but with a folderId only matches zips directly inside that folder
     */
    private FileInfo findFileWithDetails(String file, Drive service, String folderId) throws IOException {
        FileList files = null;
        // Keeps only the text after the last slash; a path with no slash gives index -1 and the
        // whole string is used.
        String name = file.substring(file.lastIndexOf("/") + 1);
        try {
            // Only one page of up to 200 results is read; no further pages are requested.
            Drive.Files.List request = service.files().list().setMaxResults(200);
            String q = "title ='" + escapeQueryValue(name) + "' and mimeType='application/zip'" + " and trashed=false";
            if (folderId != null) {
                // With a folder id, only zips whose parents include that folder match, so the same
                // title in another folder is not taken as this file.
                q += " and '" + escapeQueryValue(folderId) + "' in parents";
            }
            request.setQ(q);
            // Any IOException, including auth failures, is logged and rethrown, so callers do not
            // take a failed search for a missing file.
            files = request.execute();
        } catch (IOException e) {
            Utils.log2File(e);
            Log.e("ElleVel", e.getMessage(), e);
            throw e;
        }
        // Returns the first matching item only, with its id and size; an empty result list falls
        // through to null, meaning not found.
        if (files != null) {
            List<com.google.api.services.drive.model.File> items = files.getItems();
            for (com.google.api.services.drive.model.File driveFile : items) {
                return new FileInfo(driveFile.getId(), driveFile.getFileSize().longValue());
            }
        }
        return null;
    }

    /**
     * Returns the non-folder, non-trashed files directly inside folderId, up to 200 items, or null
     * when there is no client or the query fails.
     */
    public List<com.google.api.services.drive.model.File> listFiles(String folderId) {
        FileList files = null;
        if (driveService == null) {
            return null;
        }
        try {
            Drive.Files.List request = driveService.files().list().setMaxResults(200);
            // folderId is inserted without escapeQueryValue, so it must be a plain Drive id with
            // no quotes.
            files = request.setQ("mimeType!='application/vnd.google-apps.folder' and trashed=false and '" + folderId + "' in parents").execute();
        } catch (UserRecoverableAuthIOException e) {
            Utils.log2File("folder id: " + folderId);
            Utils.log2File("ElleVel", e);
            Log.e("ElleVel", e.getMessage(), e);
            // Unlike the upload methods, this also checks that the exception carries an intent
            // before starting it.
            if (activity != null && e.getIntent() != null) {
                activity.startActivityForResult(e.getIntent(), DriveActivity.REQUEST_AUTHORIZATION);
            }
        } catch (IOException e) {
            Utils.log2File("ElleVel", e);
            Log.e("ElleVel", e.getMessage(), e);
        }
        try {
            // Reading the items is wrapped separately; an IllegalArgumentException here shows the
            // missing-account error dialog, which needs a non-null activity, and returns null.
            return files == null ? null : files.getItems();
        } catch (IllegalArgumentException e) {
            Utils.log2File(e.getMessage(), e);
            Log.e("ElleVel", e.getMessage(), e);
            Utils.showOKDialog(activity, activity.getResources().getString(R.string.error),
                    activity.getResources().getString(R.string.driveNoAccountNameError));
            return null;
        }
    }

    /**
     * Lists non-trashed folders whose parent is the Drive root, up to 200, or null if there is no
     * client or the query fails.
     */
    public List<com.google.api.services.drive.model.File> listRootFolders() {
        FileList files = null;
        if (driveService == null) {
            return null;
        }
        try {
            Drive.Files.List request = driveService.files().list().setMaxResults(200);
            String query = "trashed=false and mimeType='application/vnd.google-apps.folder' and 'root' in parents ";
            request.setQ(query);
            files = request.execute();
        } catch (UserRecoverableAuthIOException e) {
            Utils.log2File("ElleVel", e);
            Log.e("ElleVel", e.getMessage(), e);
            if (activity != null && e != null && e.getIntent() != null) {
                activity.startActivityForResult(e.getIntent(), DriveActivity.REQUEST_AUTHORIZATION);
            }
        } catch (IOException e) {
            Utils.log2File("ElleVel", e);
            Log.e("ElleVel", e.getMessage(), e);
        }
        return files == null ? null : files.getItems();
    }

    /**
     * Chooses what to list from the two arguments: both empty lists root folders, a path lists
     * folders with that exact title anywhere, and a folderId lists its child folders.
     */
    public List<com.google.api.services.drive.model.File> listFolders(String path, String folderId) {
        if (driveService == null) return null;
        FileList files = null;
        if (StringUtils.isEmpty(path) && StringUtils.isEmpty(folderId)) {
            return listRootFolders();
        } else {
            if (StringUtils.isNotEmpty(path)) {
                try {
                    Drive.Files.List request = driveService.files().list().setMaxResults(200);
                    // The title query is not limited to a parent, so folders with the same name in
                    // different places are all returned.
                    String query = "trashed=false and mimeType='application/vnd.google-apps.folder' and title = '" + escapeQueryValue(path) + "'";
                    request.setQ(query);
                    files = request.execute();
                } catch (UserRecoverableAuthIOException e) {
                    Utils.log2File("ElleVel", e);
                    Log.e("ElleVel", e.getMessage(), e);
                    if (activity != null && e.getIntent() != null) {
                        activity.startActivityForResult(e.getIntent(), DriveActivity.REQUEST_AUTHORIZATION);
                    }
                } catch (IOException e) {
                    Utils.log2File("ElleVel", e);
                    Log.e("ElleVel", e.getMessage(), e);
                }
            }
            // When both arguments are given, this query runs second and replaces the title result,
            // so the child listing is returned.
            if (StringUtils.isNotEmpty(folderId)) {
                try {
                    Drive.Files.List request = driveService.files().list().setMaxResults(200);
                    String query = "trashed=false and mimeType='application/vnd.google-apps.folder'" +
                            " and '" + folderId + "' in parents ";
                    request.setQ(query);
                    System.out.println(request.getQ());
                    files = request.execute();
                } catch (UserRecoverableAuthIOException e) {
                    Utils.log2File("ElleVel", e);
                    Log.e("ElleVel", e.getMessage(), e);
                    if (activity != null && e.getIntent() != null) {
                        activity.startActivityForResult(e.getIntent(), DriveActivity.REQUEST_AUTHORIZATION);
                    }
                } catch (IOException e) {
                    Utils.log2File("ElleVel", e);
                    Log.e("ElleVel", e.getMessage(), e);
                }
            }
            // Null when the last query that ran failed, even if an earlier one succeeded.
            return files == null ? null : files.getItems();
        }
    }

    private Drive getDriveService(GoogleAccountCredential credential) {
        // The API root URL can be overridden with the system property ellevel.drive.rootUrl;
        // without it the library's default Drive URL is used.
        return new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential)
                .setRootUrl(System.getProperty("ellevel.drive.rootUrl", Drive.DEFAULT_ROOT_URL)).build();
    }

    /**
     * Sort the files based on name order by last updated
     *
     * @param files
     */
    public static void sortDriveFiles(List<com.google.api.services.drive.model.File> files) {
        // Sorts in place, newest backup first. Titles are expected as backup_ followed by a
        // yyyy-MM-dd-HH-mm-ss stamp.
        Collections.sort(files, new Comparator<com.google.api.services.drive.model.File>() {
            // A new comparator, and with it a new SimpleDateFormat, is created on each call, so
            // concurrent sorts do not share the parser's state.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");

            @Override
            public int compare(com.google.api.services.drive.model.File f1, com.google.api.services.drive.model.File f2) {
                Date d1 = null;
                Date d2 = null;
                try {
                    // substring(7) skips the seven characters of backup_. parse reads from the
                    // start of the text, so an extension after the stamp does not stop it; a short
                    // or null title throws a RuntimeException, which is caught below.
                    d1 = format.parse((f1.getTitle()).substring(7));
                } catch (ParseException | RuntimeException e) {
                    // Not a backup_ name: it sorts as the oldest.
                }
                try {
                    d2 = format.parse((f2.getTitle()).substring(7));
                } catch (ParseException | RuntimeException e) {
                }
                // A title that cannot be parsed compares lower than any dated one and equal to
                // another undated one, so after the reverse below such files come last.
                if (d1 == null || d2 == null) {
                    return d1 == null ? (d2 == null ? 0 : -1) : 1;
                }
                return d1.compareTo(d2);
            }
        });
        // The comparator sorts oldest first; reversing puts the newest first and moves unparseable
        // titles to the end.
        Collections.reverse(files);
    }

    /**
     * Build backups files names
     *
     * @param driveFiles
     * @return a list of backups' file name
     */
    public static List<String> getBackupsFileNames(List<com.google.api.services.drive.model.File> driveFiles) {
        // Keeps the input order, so sorting with sortDriveFiles first yields the names newest
        // first.
        List<String> items = new ArrayList<String>();
        for (com.google.api.services.drive.model.File remoteFile : driveFiles) {
            try {
                // The prefix check is case-sensitive; files with other titles, such as app zips,
                // are left out.
                if (remoteFile.getTitle().startsWith("backup_")) {
                    items.add(remoteFile.getTitle());
                }
            } catch (Exception e) {
                // A file whose title access throws, for example a null title, is skipped instead
                // of ending the loop.
                continue;
            }

        }
        return items;
    }

    /**
     * Download a file's content.
     *
     * @param service Drive API service instance.
     * @param file    Drive File instance.
     * @return InputStream containing the file's content if successful,
     *         {@code null} otherwise.
     */
    public static InputStream downloadFile(Drive service, com.google.api.services.drive.model.File file) {
        // The returned stream is the live HTTP response body, so the caller must read and close
        // it.
        HttpResponse resp = null;
        if (file.getDownloadUrl() != null && file.getDownloadUrl().length() > 0) {
            try {
                // Make the request.
                resp = service.getRequestFactory().buildGetRequest(new GenericUrl(file.getDownloadUrl())).execute();
                // Uses the client's own request factory, so the download carries the same
                // credentials as the API calls.
                return resp.getContent();
            } catch (IOException e) {
                // An error occurred.
                Log.e("ElleVel", e.getMessage(), e);
                Utils.log2File(e.getMessage());
                return null;
            }
        } else {
            // The file doesn't have any content stored on Drive.
            return null;
        }
    }

    /**
     * Search file by name and returns file or null if not found
     *
     * @param fileName
     * @return File or null
     */
    public static com.google.api.services.drive.model.File findInFiles(String fileName, List<com.google.api.services.drive.model.File> driveFiles) {
        // A null list is treated as empty and gives null.
        if (driveFiles != null) {
            for (com.google.api.services.drive.model.File file : driveFiles) {
                // Exact, case-sensitive title match; the first file in list order wins when
                // several share a title.
                if (file.getTitle().equals(fileName)) {
                    return file;
                }
            }
        }
        return null;
    }

    /**
     * Delete given file
     *
     * @param file
     */
    public static void deleteFile(Drive service, com.google.api.services.drive.model.File file) {
        // Errors are only logged; the caller cannot tell whether the delete succeeded.
        try {
            service.files().delete(file.getId()).execute();
        } catch (IOException e) {
            Log.e("ElleVel", e.getMessage(), e);
            Utils.log2File(e.getMessage());
        }
    }


    /**
     * Any failure in findFolder, including a missing client or an auth error, yields null and
     * leads to a create attempt; null is returned only if creating also fails.
     */
    public String findFolderOrCreateFolder(String folderName, String parentId) {
        String folderId = findFolder(folderName, parentId);
        // An empty id counts the same as null, so an empty id from findFolder also leads to a
        // create.
        if (StringUtils.isEmpty(folderId)) {
            folderId = createFolder(folderName, parentId);
        }
        return folderId;
    }

    /**
     * Returns the id of the first non-trashed folder with this title directly under parentId, or
     * null if there is none, there is no client, or the query fails.
     */
    public String findFolder(String folderName, String parentId) {
        String result = null;
        if (driveService != null) {
            try {
                Drive.Files.List request = driveService.files().list().setMaxResults(200);
                // The folder name is escaped but parentId is inserted as is, so parentId must be a
                // plain id with no quotes.
                final String q = "title ='" + escapeQueryValue(folderName) + "' and mimeType='application/vnd.google-apps." +
                        "folder'" + " and trashed=false  and '" + parentId + "' in parents";
                request.setQ(q);
                if (request != null) {
                    FileList files = request.execute();
                    if (files != null) {
                        List<com.google.api.services.drive.model.File> items = files.getItems();
                        // Only the first match is used; several folders with the same title under
                        // one parent are not told apart.
                        for (com.google.api.services.drive.model.File file : items) {
                            result = file.getId();
                            break;
                        }
                    }
                }
            } catch (UserRecoverableAuthIOException e) {
                Log.e("ElleVel", e.getMessage(), e);
                Utils.log2File(e.getMessage());
            } catch (IOException ioe) {
                Log.e("ElleVel", ioe.getMessage(), ioe);
                Utils.log2File(ioe.getMessage());
            }
        }
        return result;
    }

    /**
     * Returns the new folder's id, or null if there is no client or the insert fails; auth errors
     * here are only logged, with no recovery intent.
     */
    public String createFolder(String folderName, String parentId) {
        String result = null;
        if (driveService != null) {
            try {
                com.google.api.services.drive.model.File body = new com.google.api.services.drive.model.File();
                body.setTitle(folderName);
                body.setMimeType("application/vnd.google-apps.folder");
                // With an empty parentId no parent list is sent, and Drive places the folder by
                // its default.
                if (StringUtils.isNotEmpty(parentId)) {
                    List<ParentReference> parentsList = new LinkedList<ParentReference>();
                    ParentReference parent = new ParentReference();
                    parent.setId(parentId);
                    parentsList.add(parent);
                    body.setParents(parentsList);
                }
                // Insert without media content creates a metadata-only item, which is how Drive
                // folders are made.
                com.google.api.services.drive.model.File uploadedFile = driveService.files().insert(body).execute();
                if (uploadedFile != null) {
                    result = uploadedFile.getId();
                }
            } catch (UserRecoverableAuthIOException e) {
                Log.e("ElleVel", e.getMessage(), e);
                Utils.log2File(e.getMessage());
            } catch (IOException ioe) {
                Log.e("ElleVel", ioe.getMessage(), ioe);
                Utils.log2File(ioe.getMessage());
            }
        }
        return result;
    }

    /**
     * Uploads one zip into the apps subfolder of the catalog folder. Unlike the backup uploads,
     * this does not touch the backup counter or safety_Level.
     */
    public boolean saveAppToDrive(String file) {
        String bymFodlerId = Utils.getDriveCatalogId(sharedPreferences);
        // The subfolder is found or created on every call. If this yields null, the parent id is
        // null, and a null folder id also drops the folder filter in the search below.
        String appFolderId = findFolderOrCreateFolder(APPS, bymFodlerId);

        boolean result = true;
        try {
            File fileContent = new File(file);
            FileContent mediaContent = new FileContent("application/zip", fileContent);

            com.google.api.services.drive.model.File body = new com.google.api.services.drive.model.File();
            body.setTitle(fileContent.getName());
            body.setMimeType("application/zip");

            List<ParentReference> parentsList = new LinkedList<ParentReference>();
            ParentReference parent = new ParentReference();
            parent.setId(appFolderId);

            parentsList.add(parent);
            body.setParents(parentsList);
            //check if the file exists
            FileInfo foundFile = findFileWithDetails(file, driveService, appFolderId);
            com.google.api.services.drive.model.File uploadedFile = null;
            // The search is limited to the apps folder, so a same-named zip elsewhere is not
            // updated.
            if (foundFile == null) {
                uploadedFile = driveService.files().insert(body, mediaContent).execute();
            } else {
                // A matching non-zero size is taken to mean the file is unchanged, and the upload
                // is skipped.
                if (foundFile.getSize() != 0 && (foundFile.getSize() == fileContent.length())) {
                    return true;
                }
                uploadedFile = driveService.files().update(foundFile.getId(), body, mediaContent).execute();
            }
            if (uploadedFile == null || uploadedFile.size() == 0) {
                result = false;
                Utils.log2File("Upload to drive failed: " + foundFile);
            } else {
                Utils.log2File("Uploaded to drive: " + foundFile);
            }
        } catch (UserRecoverableAuthIOException e) {
            result = false;
            Log.e("ElleVel", e.getMessage(), e);
            Utils.log2File("ElleVel", e);
            if (activity != null) {
                activity.startActivityForResult(e.getIntent(), DriveActivity.REQUEST_AUTHORIZATION);
            }
        } catch (IOException ioe) {
            result = false;
            Log.e("ElleVel", ioe.getMessage(), ioe);
            Utils.log2File("ElleVel", ioe);
        }
        return result;
    }

    /**
     * Uploads one zip into the appsData subfolder, following the same find-or-create, size check
     * and insert-or-update steps as saveAppToDrive.
     */
    public boolean saveAppDataToDrive(String file) {
        String bymFodlerId = Utils.getDriveCatalogId(sharedPreferences);
        // Resolved on every call, which costs one or two Drive requests per file during a sync.
        String appFolderId = findFolderOrCreateFolder(APPS_DATA, bymFodlerId);

        boolean result = true;
        try {
            File fileContent = new File(file);
            FileContent mediaContent = new FileContent("application/zip", fileContent);

            com.google.api.services.drive.model.File body = new com.google.api.services.drive.model.File();
            body.setTitle(fileContent.getName());
            body.setMimeType("application/zip");

            List<ParentReference> parentsList = new LinkedList<ParentReference>();
            ParentReference parent = new ParentReference();
            parent.setId(appFolderId);

            parentsList.add(parent);
            body.setParents(parentsList);
            //check if the file exists
            FileInfo foundFile = findFileWithDetails(file, driveService, appFolderId);
            com.google.api.services.drive.model.File uploadedFile = null;
            if (foundFile == null) {
                uploadedFile = driveService.files().insert(body, mediaContent).execute();
            } else {
                if (foundFile.getSize() != 0 && (foundFile.getSize() == fileContent.length())) {
                    return true;
                }
                uploadedFile = driveService.files().update(foundFile.getId(), body, mediaContent).execute();
            }
            if (uploadedFile == null || uploadedFile.size() == 0) {
                result = false;
                Utils.log2File("Upload to drive failed: " + foundFile);
            } else {
                Utils.log2File("Uploaded to drive: " + foundFile);
            }
        } catch (UserRecoverableAuthIOException e) {
            result = false;
            Log.e("ElleVel", e.getMessage(), e);
            Utils.log2File("ElleVel", e);
            if (activity != null) {
                activity.startActivityForResult(e.getIntent(), DriveActivity.REQUEST_AUTHORIZATION);
            }
        } catch (IOException ioe) {
            result = false;
            Log.e("ElleVel", ioe.getMessage(), ioe);
            Utils.log2File("ElleVel", ioe);
        }
        return result;
    }

    /**
     * Uploads every regular file in the local apps directory. The results are ignored, so one
     * failed file does not stop the others.
     */
    public void uploadSyncApps(Context context) {
        Utils.log2File("sync apps");
        String appDirectory = Utils.getAppsDirectory(context);
        File path = new File(appDirectory);
        // listFiles returns null when the path is not a directory or cannot be read; in that case
        // nothing is uploaded.
        File[] fileList = path.listFiles();
        if (fileList != null) {
            for (File file : fileList) {
                if (file.isFile()) {
                    // The path is formed by plain concatenation, so the directory string must
                    // already end with a separator for the file to resolve.
                    saveAppToDrive(appDirectory + file.getName());
                }
            }
        }
    }

    /**
     * Same loop as uploadSyncApps, over the apps data directory and into the appsData folder.
     */
    public void uploadSyncAppsData(Context context) {
        Utils.log2File("sync apps data");
        String appDataDirectory = Utils.getAppsDataDirectory(context);
        File path = new File(appDataDirectory);
        File[] fileList = path.listFiles();
        if (fileList != null) {
            for (File file : fileList) {
                if (file.isFile()) {
                    // Subdirectories are skipped and only the top level is uploaded; concatenation
                    // again needs a trailing separator on the directory.
                    saveAppDataToDrive(appDataDirectory + file.getName());
                }
            }
        }
    }

    /**
     * Counts the non-folder, non-trashed files directly in the catalog folder; subfolders such as
     * apps are excluded, and the count stops at the 200-item page.
     */
    public int getBackupsAmount() {
        int result = 0;
        try {
            if (driveService != null) {
                String folderId = Utils.getDriveCatalogId(sharedPreferences);
                FileList files = null;
                try {
                    Drive.Files.List request = driveService.files().list().setMaxResults(200);
                    // The catalog id comes from preferences unescaped and is placed in the query
                    // as is.
                    files = request.setQ("mimeType!='application/vnd.google-apps.folder'" +
                            " and trashed=false and '" + folderId + "' in parents").execute();
                } catch (UserRecoverableAuthIOException e) {
                    Log.e("ElleVel", e.getMessage(), e);
                    Utils.log2File(e.getMessage());
                } catch (IOException e) {
                    Log.e("ElleVel", e.getMessage(), e);
                    Utils.log2File(e.getMessage());
                }
                // A failed query gives 0, the same value as an empty folder, so callers cannot
                // tell the two apart.
                if (files == null) {
                    result = 0;
                } else {
                    result = files.getItems().size();
                }
            }
        } catch (Exception e) {
        }
        return result;
    }
}
