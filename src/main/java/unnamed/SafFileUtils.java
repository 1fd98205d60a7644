/*
 * Moves backup files between local storage and the Storage Access Framework tree saved in app
 * preferences, under a com.ellevel folder with applications and applications/data below it. Each
 * read, write, length and copy helper turns a path string into a bare file name, then picks the
 * SAF folder by substring: "/applications/data" selects the data folder, "/applications" without
 * it selects the applications folder, and anything else selects the backup folder. The getOrCreate
 * methods resolve those folders and create missing levels. Writers delete a same-named document
 * before creating a new one with a MIME type taken from the extension. A separate group of methods
 * uses reflection on StorageManager volumes and /proc/mounts to detect mounted removable storage.
 */
package unnamed;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.os.storage.StorageManager;
import android.support.v4.provider.DocumentFile;
import android.system.Os;
import android.system.StructStatVfs;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.ellevel.gui.BYMApplication;
import com.ellevel.utils.StorageUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

/**
 * File access through the Storage Access Framework tree stored in the
 * "saf_sdcard_choosen_root_uri" setting, with a com.ellevel folder and its applications
 * and applications/data subfolders.
 */
public class SafFileUtils {

    /**
     * Walks filePath one segment at a time below the tree root, using findFile at each level. A
     * missing middle segment becomes a new directory only when create is set; otherwise the method
     * returns null. A missing last segment becomes a directory or a typed file, depending on
     * isDirectory. When every segment exists, the node found last is returned, whatever
     * isDirectory says.
     */
    public static DocumentFile getDocumentFileObjectFromSafPath(String filePath, Uri documentTree, boolean isDirectory, boolean create, final Context context)
    {
        // A null tree node is returned as is, so callers get null both here and when a segment is
        // missing without create.
        DocumentFile parentFile = DocumentFile.fromTreeUri(context, documentTree);
        if (parentFile == null) {
            return parentFile;
        }

        // Drops "/bar" plus one more character, so filePath must start with a five-character
        // prefix such as "/bar/". For example "/bar/a/b.txt" becomes "a/b.txt". A string shorter
        // than five characters makes substring throw.
        String pathToCreate = filePath.substring("/bar".length() + 1);
        // "a/b.txt" splits into ["a", "b.txt"]; every entry but the last is treated as a
        // directory.
        String[] parentDirectories = pathToCreate.split("\\/");
        for (int i = 0; i < parentDirectories.length; i++) {
            DocumentFile file = parentFile.findFile(parentDirectories[i]);
            if (file == null) {
                // A middle segment is missing, so the walk needs a directory here before it can
                // descend.
                if (i < parentDirectories.length - 1) {
                    if (create) {
                        parentFile = parentFile.createDirectory(parentDirectories[i]);
                    } else {
                        return null;
                    }
                }
                else {
                    // The last segment is missing; this is the only place where a file rather than
                    // a directory can be made.
                    if (create) {
                        if (isDirectory) {
                            return parentFile.createDirectory(parentDirectories[i]);
                        }
                        else {
                            // The MIME type comes from the segment's own extension, so "b.txt" is
                            // created with the type mapped for "txt".
                            String extension = SafFileUtils.getFileExtension(parentDirectories[i]);
                            return parentFile.createFile(SafFileUtils.getMimeType(extension), parentDirectories[i]);
                        }
                    }
                    return null;
                }
            }
            else {
                // The segment exists, so descend into it and look up the next name there.
                parentFile = file;
            }
        }
        return parentFile;
    }

    /**
     * Keeps only the text after the last '/', then the text after that part's last '.'.
     * "dir/a.tar.gz" gives "gz". "dir.v2/readme" gives "", because the dot sits in the directory
     * part and is cut away first.
     */
    private static String getFileExtension(String url) {
        if (StringUtils.isEmpty(url)) {
            return "";
        }

        int lastSlashPos = url.lastIndexOf('/');

        String filename = url.substring(lastSlashPos + 1);

        if (StringUtils.isEmpty(filename) || !filename.contains("."))
            return "";

        return filename.substring(filename.lastIndexOf('.') + 1);
    }

    /**
     * A plain substring test, so the tree prefix may appear anywhere in url. Empty or null input
     * gives false.
     */
    public static boolean isExternalStorageTreeUri(String url) {
        if (StringUtils.isEmpty(url))
            return false;

        return url.contains("content://com.android.externalstorage.documents/tree");
    }

    /**
     * Reads /proc/mounts line by line and reports true at the first line that contains both "vfat"
     * and "media_rw", ignoring case. A missing or unreadable file gives false. The finally block
     * closes the reader on every path, including the early return true.
     */
    public static boolean isMediaRwVfatMounted() {
        BufferedReader bufferedReader = null;
        Set<String> virtualOrTmpfs = new HashSet<>();

        try {
            String path = "/proc/mounts";
            bufferedReader = new BufferedReader(new FileReader(path));
            String line;

            while ((line = bufferedReader.readLine()) != null) {
                String lowerCaseLine = (line != null && line.length() > 0) ? line.toLowerCase() : "";
                if (lowerCaseLine.contains("vfat") && lowerCaseLine.contains("media_rw")) {
                    return true; /* media_rw vfat sdcard is mounted */
                }
            }

            return false;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
            } catch (IOException e) {
                /* noop */
            }
        }
    }

    /**
     * Returns true when any removable volume name appears as a substring of path. For example,
     * name "CARD" matches "/storage/CARD/backup". A null list, which getRemovableVolumeNames
     * returns after a reflection failure, gives false, and so does an empty path.
     */
    public static boolean isOnRemovableVolume(String path, Context context) {
        List<String> volumeNames = getRemovableVolumeNames(context);
        if (StringUtils.isEmpty(path) || volumeNames == null) {
            return false;
        }
        for (String volumeUuid : volumeNames)
            if (path.contains(volumeUuid))
                return true;
        return false;
    }

    /**
     * Climbs from c through each superclass until getSuperclass returns null and gathers the
     * public and protected methods each class declares. Private and package-private methods are
     * skipped. A method overridden in a subclass shows up once for each class that declares it.
     */
    public static Method[] getAccessibleMethods(Class c) {
        List<Method> methods = new ArrayList<>();
        while (c != null) {
            final Method[] declaredMethods = c.getDeclaredMethods();
            for (Method method : declaredMethods) {
                final int modifiers = method.getModifiers();
                if (Modifier.isPublic(modifiers) || Modifier.isProtected(modifiers)) {
                    methods.add(method);
                }
            }
            c = c.getSuperclass();
        }

        return methods.toArray(new Method[methods.size()]);
    }

    /**
     * StorageManager.getVolumeList is reached by reflection because it is not called here as a
     * public API. A volume counts as mounted removable storage when its toString text shows it is
     * not primary, is removable and is mounted, or when the reflected getters report the same
     * three facts. Before Lollipop, and on any exception, the result is false.
     */
    public static boolean hasRemovableStorageMounted(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            return false;

        Object result;
        try {
            StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
            Method getVolumeList = sm.getClass().getMethod("getVolumeList");
            result = getVolumeList.invoke(sm);
            Class<?> storageVolumeClazz = Class.forName("android.os.storage.StorageVolume");
            Method[] methods = getAccessibleMethods(storageVolumeClazz);

            Method isPrimary = storageVolumeClazz.getMethod("isPrimary");
            Method isRemovable = storageVolumeClazz.getMethod("isRemovable");
            Method getState = storageVolumeClazz.getMethod("getState");

            // The result of getVolumeList is handled as a reflective array, because its element
            // type is only known here through Class.forName.
            int arrayLength = Array.getLength(result);
            if (arrayLength > 0) {
                for (int i = 0; i < arrayLength; i++) {
                    Object storageVolumeElement = Array.get(result, i);
                    // All three getters run before the toString test. A failing or absent getter
                    // therefore ends the whole check in the catch block, even if the string test
                    // would have matched.
                    Boolean isPrimaryInvoke = (Boolean) isPrimary.invoke(storageVolumeElement);
                    Boolean isRemovableInvoke = (Boolean) isRemovable.invoke(storageVolumeElement);
                    String isStateInvoke = (String) getState.invoke(storageVolumeElement);
                    String volumeElt = storageVolumeElement.toString();

                    if (StringUtils.isNotEmpty(volumeElt)) {
                        String tmp = volumeElt.toLowerCase();
                        // The field names in toString are lowercased first, so "mPrimary=false"
                        // matches "mprimary=false".
                        if (tmp.contains("mprimary=false")
                                && tmp.contains("mremovable=true")
                                && tmp.contains("mstate=mounted")) {
                            return true;
                        }
                    }

                    if (!isPrimaryInvoke && isRemovableInvoke && "mounted".equalsIgnoreCase(isStateInvoke)) {
                        return true;
                    }
                }
            }
        }
        catch (Exception e) {
            BackupFileUtils.logException(e);
            return false;
        }
        // Reached only when no volume matched. The full volume list is then written to the log to
        // help diagnose why no card was found.
        logVolumeList(result);
        return false;
    }

    /**
     * Writes the volume count, then one line per volume with its primary, removable and state
     * values, followed by its toString text when that text is not empty. Null input returns at
     * once. Reflection errors are logged and not passed on to the caller.
     */
    public static void logVolumeList(Object result) {
        if (result == null)
            return;
        try {
            Class<?> storageVolumeClazz = Class.forName("android.os.storage.StorageVolume");
            Method[] methods = getAccessibleMethods(storageVolumeClazz);

            Method isPrimary = storageVolumeClazz.getMethod("isPrimary");
            Method isRemovable = storageVolumeClazz.getMethod("isRemovable");
            Method getState = storageVolumeClazz.getMethod("getState");
            int arrayLength = Array.getLength(result);
            BackupFileUtils.writeLog("logVolumeList: " + arrayLength);
            if (arrayLength > 0) {
                for (int i = 0; i < arrayLength; i++) {
                    Object storageVolumeElement = Array.get(result, i);
                    Boolean isPrimaryInvoke = (Boolean) isPrimary.invoke(storageVolumeElement);
                    Boolean isRemovableInvoke = (Boolean) isRemovable.invoke(storageVolumeElement);
                    String isStateInvoke = (String) getState.invoke(storageVolumeElement);

                    BackupFileUtils.writeLog("logVolumeList: isPrimary:" + isPrimaryInvoke + " isRemovable:" + isRemovableInvoke + " state:" + isStateInvoke);

                    String volumeElt = storageVolumeElement.toString();
                    if (StringUtils.isNotEmpty(volumeElt)) {
                        BackupFileUtils.writeLog("logVolumeList elemnt: " + volumeElt);
                    }
                }
            }
        }
        catch (Exception e) {
            BackupFileUtils.logException(e);
        }
    }

    /**
     * Applies the same removable-and-mounted test as hasRemovableStorageMounted, with both forms
     * joined by OR. For each match it collects a short name that isOnRemovableVolume can look for
     * inside paths. Before Lollipop the list is empty. Any exception makes the method return null,
     * so callers must tell null apart from an empty list.
     */
    public static List<String> getRemovableVolumeNames(Context context){
        List<String> tmpRemovableVolumeNames = new ArrayList<>();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            return tmpRemovableVolumeNames;

        try{
            StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
            Class<?> storageVolumeClazz = Class.forName("android.os.storage.StorageVolume");
            Method getVolumeList = sm.getClass().getMethod("getVolumeList");
            Method getPath = storageVolumeClazz.getMethod("getPath");
            Method getUuid = storageVolumeClazz.getMethod("getUuid");
            Method isPrimary = storageVolumeClazz.getMethod("isPrimary");
            Method isRemovable = storageVolumeClazz.getMethod("isRemovable");
            Method getState = storageVolumeClazz.getMethod("getState");

            Object result = getVolumeList.invoke(sm);
            final int arrayLength = Array.getLength(result);
            for (int i = 0; i < arrayLength; i++) {
                Object storageVolumeElement = Array.get(result, i);
                String volumeElt = storageVolumeElement.toString();
                Boolean isPrimaryInvoke = (Boolean) isPrimary.invoke(storageVolumeElement);
                Boolean isRemovableInvoke = (Boolean) isRemovable.invoke(storageVolumeElement);
                String isStateInvoke = (String) getState.invoke(storageVolumeElement);

                if (StringUtils.isNotEmpty(volumeElt)) {
                    String tmp = volumeElt.toLowerCase();
                    if ((tmp.contains("mprimary=false")
                            && tmp.contains("mremovable=true")
                            && tmp.contains("mstate=mounted"))
                       ||
                       (!isPrimaryInvoke && isRemovableInvoke && "mounted".equalsIgnoreCase(isStateInvoke)))
                    {
                        // From API 23 on, the name is the last segment of the volume path, for
                        // example "/storage/CARD" gives "CARD". Older versions use the volume's
                        // UUID instead.
                        if (Build.VERSION.SDK_INT > 22) {
                            String path = (String) getPath.invoke(storageVolumeElement);
                            //put last dir in name
                            tmpRemovableVolumeNames.add(path.substring(path.lastIndexOf('/') + 1));
                        } else {
                            tmpRemovableVolumeNames.add((String) getUuid.invoke(storageVolumeElement));
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            return null;
        }

        return tmpRemovableVolumeNames;
    }

    /**
     * The count is the size of the list built by listBackupFileNamesInDirectory, so it follows the
     * same filtering rules.
     */
    public static int getBackupsCountInDirectory(final Context context, String dir)
    {
        BackupFileUtils.writeLog("SAF BackupsAmountInDirectory: " +  dir);
        List<String> tmp = listBackupFileNamesInDirectory(context, dir);
        return tmp.size();
    }

    /**
     * dir is a tree URI string. Files at the top level whose names start with "backup_" are
     * collected. A child directory is searched one level deeper only when its URI string equals
     * dir exactly; other subdirectories are ignored.
     */
    public static List<String> listBackupFileNamesInDirectory(final Context context, String dir)
    {
        List<String> tmp = new ArrayList<>();
        BackupFileUtils.writeLog("SAF getBackupsFileNamesInDirectory: " +  dir);
        Uri uri = Uri.parse(dir);
        DocumentFile root = DocumentFile.fromTreeUri(context, uri);
        DocumentFile[] files = root.listFiles();
        if (files != null) {
            for (DocumentFile d: files) {
                if (d.isDirectory() && d.getUri().toString().equals(dir)) {
                    DocumentFile[] children = d.listFiles();
                    if (children != null) {
                        for (DocumentFile f: children) {
                            // Only non-directory children with the "backup_" prefix are counted
                            // inside the matching child directory.
                            if (!f.isDirectory() && f.getName().startsWith("backup_")) {
                                tmp.add(f.getName());
                            }
                        }
                    }
                }
                else if (!d.isDirectory() && d.isFile() && StringUtils.isNotEmpty(d.getName()) && d.getName().startsWith("backup_")) {
                    tmp.add(d.getName());
                }
            }
        }
        return tmp;
    }

    /**
     * Lists the names of every non-directory entry in com.ellevel/applications, with no prefix
     * filter. The folder chain is created if it is missing, so listing can write to the tree.
     */
    public static List<String> listAppsFileNames(final Context context)
    {
        List<String> tmp = new ArrayList<>();

        BackupFileUtils.writeLog("SAF getAppsFileNames");
        DocumentFile appsFolder = getOrCreateApplicationsFolder(context);
        DocumentFile[] files = appsFolder.listFiles();
        if (files != null) {
            for (DocumentFile d: files) {
                if (!d.isDirectory()) {
                    tmp.add(d.getName());
                }
            }
        }
        return tmp;
    }

    /**
     * Same as listAppsFileNames, but for com.ellevel/applications/data, creating all three levels
     * when needed.
     */
    public static List<String> listAppsDataFileNames(final Context context)
    {
        List<String> tmp = new ArrayList<>();

        BackupFileUtils.writeLog("SAF getAppsDataFileNames");
        DocumentFile appsFolder = getOrCreateApplicationsDataFolder(context);
        DocumentFile[] files = appsFolder.listFiles();
        if (files != null) {
            for (DocumentFile d: files) {
                if (!d.isDirectory()) {
                    tmp.add(d.getName());
                }
            }
        }
        return tmp;
    }

    /**
     * Adds or removes the backup folder name on an encoded tree URI. "...%3A" becomes
     * "...%3Acom.ellevel", and "...%3ADocuments" becomes
     * "...%3ADocuments%2Fcom.ellevel". Removing also drops a trailing "%2F", so toggling
     * twice returns those inputs unchanged.
     */
    public static String toggleBackupFolderSuffix(String dir) {
        if (dir.endsWith("com.ellevel")) {
            String res = dir.substring(0, dir.length() - "com.ellevel".length());
            // "...%3ADocuments%2Fcom.ellevel" loses its 11-character folder name to give
            // "...%3ADocuments%2F". The trailing 3-character "%2F" is then dropped, leaving
            // "...%3ADocuments".
            return (res.endsWith("%2F") ? res.substring(0, res.length()-3) : res);
        }
        else {
            // "%3A" is an encoded ':' and "%2F" an encoded '/'. A URI that ends in "%3A" points at
            // a volume root, so the folder name is added without a separator.
            if (dir.endsWith("%3A"))
                return dir+"com.ellevel";
            else
                return dir+"%2F"+"com.ellevel";
        }
    }

    /**
     * Looks up com.ellevel without creating it. The result is null when the preference is empty or
     * no such child exists. If the saved tree URI already ends with com.ellevel, that URI is
     * returned as is.
     */
    public static String getBackupRootUri(final Context context)
    {
        String rootDirUri = BackupFileUtils.getStringPref(BackupFileUtils.getAppPreferences(context), "saf_sdcard_choosen_root_uri");
        String res = null;
        if (StringUtils.isEmpty(rootDirUri))
            return res;

        DocumentFile rootNode = DocumentFile.fromTreeUri(context, Uri.parse(rootDirUri));

        if (rootNode.getUri().toString().endsWith("com.ellevel")) {
            return rootNode.getUri().toString();
        }

        // .com.ellevel in Documents for example
        DocumentFile backupFolder = rootNode.findFile("com.ellevel");
        if (backupFolder != null && backupFolder.exists()) {
            res = backupFolder.getUri().toString();
        }

        return res;
    }

    /**
     * Resolves the com.ellevel folder that the read and write helpers use by default. When the
     * chosen tree is that folder itself, the root is returned. Otherwise the folder is looked up
     * as a child and created when findFile gives null or a node that does not exist.
     */
    public static DocumentFile getOrCreateBackupFolder(final Context context)
    {
        String rootDirUri = BackupFileUtils.getStringPref(BackupFileUtils.getAppPreferences(context), "saf_sdcard_choosen_root_uri");
        DocumentFile rootNode = DocumentFile.fromTreeUri(context, Uri.parse(rootDirUri));

        if (rootNode.getUri().toString().endsWith("com.ellevel")) {
            return rootNode;
        }

        DocumentFile res = rootNode.findFile("com.ellevel");
        if (res == null || !res.exists()) {
            res = rootNode.createDirectory("com.ellevel");
        }
        return res;
    }

    /**
     * Resolves com.ellevel/applications and creates each missing level. A level that
     * findFile returns but that does not exist is also recreated.
     */
    public static DocumentFile getOrCreateApplicationsFolder(final Context context)
    {
        String rootDirUri = BackupFileUtils.getStringPref(BackupFileUtils.getAppPreferences(context), "saf_sdcard_choosen_root_uri");
        DocumentFile rootNode = DocumentFile.fromTreeUri(context, Uri.parse(rootDirUri));

        DocumentFile rootBackupNode = rootNode;
        // A root URI ending in com.ellevel means the user chose the backup folder itself, so no
        // child lookup is needed.
        if (!rootNode.getUri().toString().endsWith("com.ellevel")) {
            rootBackupNode = rootNode.findFile("com.ellevel");
            if (rootBackupNode == null || !rootBackupNode.exists()) {
                rootBackupNode = rootNode.createDirectory("com.ellevel");
            }
        }

        DocumentFile result = rootBackupNode.findFile("applications");
        if (result == null || !result.exists()) {
            result = rootBackupNode.createDirectory("applications");
        }
        return result;
    }

    /**
     * Builds the chain com.ellevel/applications/data one level at a time, with the same
     * lookup-then-create rule at each of the three levels that getOrCreateApplicationsFolder uses
     * for its two.
     */
    public static DocumentFile getOrCreateApplicationsDataFolder(final Context context)
    {
        String rootDirUri = BackupFileUtils.getStringPref(BackupFileUtils.getAppPreferences(context), "saf_sdcard_choosen_root_uri");
        DocumentFile rootNode = DocumentFile.fromTreeUri(context, Uri.parse(rootDirUri));

        DocumentFile rootBackupNode = rootNode;
        if (!rootNode.getUri().toString().endsWith("com.ellevel")) {
            rootBackupNode = rootNode.findFile("com.ellevel");
            if (rootBackupNode == null || !rootBackupNode.exists()) {
                rootBackupNode = rootNode.createDirectory("com.ellevel");
            }
        }

        DocumentFile applicationsFolder = rootBackupNode.findFile("applications");
        if (applicationsFolder == null || !applicationsFolder.exists()) {
            applicationsFolder = rootBackupNode.createDirectory("applications");
        }

        DocumentFile result = applicationsFolder.findFile("data");
        if (result == null || !result.exists()) {
            result = applicationsFolder.createDirectory("data");
        }
        return result;
    }

    /**
     * Opens the saved tree URI read-only as a file descriptor and asks the filesystem behind it
     * for its statistics. The result is a byte count. Any failure, including a missing preference,
     * is logged and gives -1.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static long getFreeSpace(final Context context) {
        try {
            String rootDirUri = BackupFileUtils.getStringPref(BackupFileUtils.getAppPreferences(context), "saf_sdcard_choosen_root_uri");
            ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(Uri.parse(rootDirUri), "r");
            assert pfd != null;
            try {
                StructStatVfs stats = Os.fstatvfs(pfd.getFileDescriptor());
                // Available blocks times block size: 1000 free blocks of 4096 bytes give 4,096,000
                // bytes. f_bavail counts only the blocks open to unprivileged processes.
                return stats.f_bavail * stats.f_bsize;
            } finally {
                // The descriptor is closed in finally, so it is released whether fstatvfs succeeds
                // or throws.
                pfd.close();
            }
        }
        catch (Exception e) {
            BackupFileUtils.logException(e);
        }
        return -1L;
    }

    /**
     * Reports the write permission of the tree node for rootUri. A parse or lookup failure is
     * logged and gives false.
     */
    public static boolean canWriteUri(String rootUri, Context context) {
        try {
            Uri uri = Uri.parse(rootUri);
            DocumentFile dFile = DocumentFile.fromTreeUri(context, uri);
            return dFile.canWrite();
        }
        catch (Exception e) {
            BackupFileUtils.logException(e);
        }
        return false;
    }

    /**
     * The last segment is cut at the first "backup_", so
     * ".../primary%3Acom.ellevel%2Fbackup_1.zip" gives "backup_1.zip". A
     * "tmpbackup_1.zip" name also contains "backup_" and comes out as "backup_1.zip".
     */
    public static String getBackupFileName(String filePath) {
        String fileName = filePath.substring(filePath.lastIndexOf(File.separator)+1);
        // The cut in the line above uses File.separator. This second cut on '/' matters only where
        // that separator is not '/'.
        if (fileName.contains("/"))
            fileName = filePath.substring(filePath.lastIndexOf("/")+1);
        if (fileName.contains("backup_") && !fileName.startsWith("backup_"))
            fileName = fileName.substring(fileName.indexOf("backup_"));
        if (fileName.contains("%3Acom.backup"))
            return fileName;
        return fileName;
    }

    /**
     * Keeps the "tmpbackup_" prefix that getBackupFileName would lose. For example
     * "primary%3Acom.ellevel%2Ftmpbackup_3.zip" gives "tmpbackup_3.zip". A name without the marker
     * is returned as its last path segment.
     */
    public static String getTmpBackupFileName(String filePath) {
        String fileName = filePath.substring(filePath.lastIndexOf(File.separator)+1);
        if (fileName.contains("tmpbackup_") && !fileName.startsWith("tmpbackup_"))
            fileName = fileName.substring(fileName.indexOf("tmpbackup_"));
        return fileName;
    }

    /**
     * The result always ends with a separator, so the endsWith checks in callers leave it
     * unchanged.
     */
    public static String getAppExternalDataPath() {
        return StorageUtils.getInternalSDDirectory() + File.separator + "Android/data/com.ellevel" + File.separator;
    }

    /**
     * Reads the local file at filePath and writes it into the SAF folder chosen from that path,
     * under the name from getBackupFileName. On an IOException the method sets the application's
     * storage error flag, logs, and returns false. Both streams are closed in finally.
     */
    public static boolean copyFileToSaf(final Context context, String filePath) {
        String fileName = getBackupFileName(filePath);
        String fileExtension = "";
        if (fileName.contains("."))
            fileExtension = fileName.substring(fileName.lastIndexOf(".")+1);

        DocumentFile rootOutputSafFolder = getOrCreateBackupFolder(context);
        // These tests include the trailing slash, so "/applications/" routes to the applications
        // folder only when "/applications/data/" is absent.
        if (filePath.contains("/applications/") && !filePath.contains("/applications/data/")) {
            rootOutputSafFolder = getOrCreateApplicationsFolder(context);
        }
        else if (filePath.contains("/applications/data/")) {
            rootOutputSafFolder = getOrCreateApplicationsDataFolder(context);
        }

        // Replaces rather than adds: a document with the same name is deleted before a new one is
        // created.
        DocumentFile f = rootOutputSafFolder.findFile(fileName);
        if (f != null && f.exists()) {
            f.delete();
        }

        OutputStream os = null;
        InputStream is = null;
        try {
            is = new FileInputStream(filePath);
            DocumentFile backupDestination = rootOutputSafFolder.createFile(getMimeType(fileExtension), fileName);
            os = context.getContentResolver().openOutputStream(backupDestination.getUri());
            IOUtils.copy(is, os);
            return true;
        }
        catch (IOException e) {
            BYMApplication.getMyContext().setStorageError(true);
            Log.e("SAF copyFileFromNotSAF", e.getMessage(), e);
            BackupFileUtils.logMessageAndThrowable("ElleVel copyFileFromNotSAF", e);
            return false;
        }
        finally {
            try {
                if (os != null)
                    os.close();
                if (is != null)
                    is.close();
            }
            catch (IOException e) {
                BackupFileUtils.logException(e);
            }
        }
    }

    /**
     * filePath only chooses the target folder, and fileName names the document. The method closes
     * the caller's input stream in finally on success and on failure, so the caller must not reuse
     * it. Errors set the storage error flag and give false.
     */
    public static boolean writeStreamToSaf(final Context context, InputStream is, String filePath, String fileName) {
        String fileExtension = "";
        if (fileName.contains("."))
            fileExtension = fileName.substring(fileName.lastIndexOf(".")+1);

        DocumentFile rootOutputSafFolder = getOrCreateBackupFolder(context);
        // These tests have no trailing slash, so any path containing "/applications" but not
        // "/applications/data" goes to the applications folder.
        if (filePath.contains("/applications") && !filePath.contains("/applications/data")) {
            rootOutputSafFolder = getOrCreateApplicationsFolder(context);
        }
        else if (filePath.contains("/applications/data")) {
            rootOutputSafFolder = getOrCreateApplicationsDataFolder(context);
        }

        DocumentFile f = rootOutputSafFolder.findFile(fileName);
        if (f != null && f.exists()) {
            f.delete();
        }

        OutputStream os = null;
        try {
            DocumentFile backupDestination = rootOutputSafFolder.createFile(getMimeType(fileExtension), fileName);
            os = context.getContentResolver().openOutputStream(backupDestination.getUri());
            IOUtils.copy(is, os);
            return true;
        }
        catch (IOException e) {
            BYMApplication.getMyContext().setStorageError(true);
            Log.e("SAF writeStreamInSAF", e.getMessage(), e);
            BackupFileUtils.logMessageAndThrowable("ElleVel writeStreamInSAF", e);
            return false;
        }
        finally {
            try {
                if (os != null)
                    os.close();
                if (is != null)
                    is.close();
            }
            catch (IOException e) {
                BackupFileUtils.logException(e);
            }
        }
    }

    /**
     * Always inserts a separator, so a baseDir ending in one gives a doubled separator. The name
     * is cut after the last separator anyway, so the doubling does not change it.
     */
    public static OutputStream openOutputStreamInDirectory(final Context context, final String baseDir, final String path)
    {
        return openBackupOutputStream(context, baseDir+File.separator+path);
    }
    /**
     * Returns an open stream to a newly created document, which the caller must close. The method
     * returns null if opening fails. Paths holding "tmpbackup" keep that prefix; otherwise
     * getBackupFileName would shorten "tmpbackup_1.zip" to "backup_1.zip". Any existing document
     * with the name is deleted before the open is tried, so its old content is gone even when null
     * comes back.
     */
    public static OutputStream openBackupOutputStream(final Context context, String filePath)
    {
        String fileName = filePath.contains("tmpbackup") ? getTmpBackupFileName(filePath) : getBackupFileName(filePath);
        String fileExtension = "";
        if (fileName.contains("."))
            fileExtension = fileName.substring(fileName.lastIndexOf(".")+1);

        // Outputstream case
        DocumentFile rootOutputSafFolder = getOrCreateBackupFolder(context);
        if (filePath.contains("/applications") && !filePath.contains("/applications/data")) {
            rootOutputSafFolder = getOrCreateApplicationsFolder(context);
        }
        else if (filePath.contains("/applications/data")) {
            rootOutputSafFolder = getOrCreateApplicationsDataFolder(context);
        }
        DocumentFile f = rootOutputSafFolder.findFile(fileName);
        if (f != null && f.exists()) {
            f.delete();
        }
        OutputStream os = null;
        try {
            DocumentFile backupDestination = rootOutputSafFolder.createFile(getMimeType(fileExtension), fileName);
            os = context.getContentResolver().openOutputStream(backupDestination.getUri());
        } catch (FileNotFoundException e) {
            Log.e("SAF getFileOutputStream", e.getMessage(), e);
            BackupFileUtils.logMessageAndThrowable("ElleVel getFileOutputStream", e);
        }
        return os;
    }
    /**
     * Adds a separator only when baseDir lacks one, so "a/" plus "x" gives "a/x" and "a" plus "x"
     * gives "a/x".
     */
    public static InputStream openInputStreamInDirectory(final Context context, final String baseDir, final String path)
    {
        if (baseDir.endsWith(File.separator))
            return openBackupInputStream(context, baseDir+path);
        return openBackupInputStream(context, baseDir+File.separator+path);
    }
    /**
     * Finds the document by the same name and folder rules as openBackupOutputStream but never
     * creates the file. It still creates missing folders through the getOrCreate methods. The
     * result is null when the document is missing or cannot be opened, and the caller owns and
     * closes a stream that is returned.
     */
    public static InputStream openBackupInputStream(final Context context, String filePath)
    {
        String fileName = filePath.contains("tmpbackup") ? getTmpBackupFileName(filePath) : getBackupFileName(filePath);

        DocumentFile rootInputSafFolder = getOrCreateBackupFolder(context);
        if (filePath.contains("/applications") && !filePath.contains("/applications/data")) {
            rootInputSafFolder = getOrCreateApplicationsFolder(context);
        }
        else if (filePath.contains("/applications/data")) {
            rootInputSafFolder = getOrCreateApplicationsDataFolder(context);
        }
        DocumentFile f = rootInputSafFolder.findFile(fileName);
        if (f == null || !f.exists()) {
            return null;
        }
        // InputStream case
        InputStream is = null;
        try {
            is = context.getContentResolver().openInputStream(f.getUri());
        }
        catch (IOException e) {
            BYMApplication.getMyContext().setStorageError(true);
            Log.e("SAF getFileIntputStream", e.getMessage(), e);
            BackupFileUtils.logMessageAndThrowable("ElleVel getFileIntputStream", e);
        }
        return is;
    }
    /**
     * Returns the document's length as reported by DocumentFile, or -1 when no document with the
     * derived name exists in the chosen folder.
     */
    public static long getBackupFileLength(final Context context, String filePath)
    {
        String fileName = filePath.contains("tmpbackup") ? getTmpBackupFileName(filePath) : getBackupFileName(filePath);

        DocumentFile rootSafFolder = getOrCreateBackupFolder(context);
        if (filePath.contains("/applications") && !filePath.contains("/applications/data")) {
            rootSafFolder = getOrCreateApplicationsFolder(context);
        }
        else if (filePath.contains("/applications/data")) {
            rootSafFolder = getOrCreateApplicationsDataFolder(context);
        }
        DocumentFile f = rootSafFolder.findFile(fileName);
        if (f == null || !f.exists()) {
            return -1;
        }
        return f.length();
    }

    /**
     * copy file from SAF to local
     * @param filePath could be full path like /storage/ext/com.ellevel/tmpbackup... or with content://...
     */
    public static boolean copyFileFromSaf(final Context context, String filePath) {
        // Names holding "tmpbackup" keep their prefix through getTmpBackupFileName. Any other
        // input is reduced by getBackupFileName.
        String fileName = filePath.contains("tmpbackup") ?
                getTmpBackupFileName(filePath) : getBackupFileName(filePath);
        // By default the destination is the app's external data directory; paths under
        // applications or applications/data switch it to the matching local directory below.
        String appFilesDir = SafFileUtils.getAppExternalDataPath();
        if (!appFilesDir.endsWith(File.separator))
            appFilesDir += File.separator;
        String fileeExtension = "";
        if (fileName.contains(".")) {
            fileeExtension = fileName.substring(fileName.lastIndexOf(".")+1);
        }

        DocumentFile rootInputSafFolder = getOrCreateBackupFolder(context);
        if (filePath.contains("/applications/") && !filePath.contains("/applications/data/")) {
            rootInputSafFolder = getOrCreateApplicationsFolder(context);
            appFilesDir = BackupFileUtils.getApplicationsDirectory(context);
        }
        else if (filePath.contains("/applications/data/")) {
            rootInputSafFolder = getOrCreateApplicationsDataFolder(context);
            appFilesDir = BackupFileUtils.getApplicationsDataDirectory(context);
        }
        // Nothing is copied and false is returned when the source document is absent from the
        // chosen SAF folder.
        DocumentFile file = rootInputSafFolder.findFile(fileName);
        if (file != null && file.exists()) {
            // will replace local file if exist
            File dstFile = new File(appFilesDir+fileName);
            // Removes any old local copy first. The return value is ignored, so a file that is not
            // present is not an error.
            dstFile.delete();

            InputStream is = null;
            OutputStream os = null;
            try {
                is = context.getContentResolver().openInputStream(file.getUri());
                os = new FileOutputStream(appFilesDir+fileName);
                IOUtils.copy(is, os);
                return true;
            } catch (IOException e) {
                // A read or write failure sets the application's storage error flag and gives
                // false. The finally block closes both streams before the method returns.
                BYMApplication.getMyContext().setStorageError(true);
                Log.e("SAF copyFileFromSAF", e.getMessage(), e);
                BackupFileUtils.logMessageAndThrowable("ElleVel copyFileFromSAF", e);
                return false;
            }
            finally {
                try {
                    if (os != null)
                        os.close();
                    if (is != null)
                        is.close();
                }
                catch (IOException e) {
                    BackupFileUtils.logException(e);
                }
            }
        }
        else
            return false;
    }

    /**
     * Copies from SAF only when the local copy is absent. Both the configured storage directory
     * and localFileName must be external-storage tree URIs, and the device must run Lollipop or
     * later. A return of false can mean that the file already exists locally, not only that the
     * copy failed.
     */
    public static boolean copyFileFromSafIfMissing(final Context context, String localFileName) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            return false;

        String backupDirUri = BackupFileUtils.getStorageDirectory(context);
        if (!isExternalStorageTreeUri(backupDirUri))
            return false;

        if (!isExternalStorageTreeUri(localFileName))
            return false;

        String fileName = getBackupFileName(localFileName);
        String appFilesDir = SafFileUtils.getAppExternalDataPath();
        if (!appFilesDir.endsWith(File.separator))
            appFilesDir += File.separator;

        // Picks the same local directory that copyFileFromSaf will write to, so the existence
        // check looks where the copy would land.
        if (localFileName.contains("/applications/") && !localFileName.contains("/applications/data/")) {
            appFilesDir = BackupFileUtils.getApplicationsDirectory(context);
        }
        else if (localFileName.contains("/applications/data/")) {
            appFilesDir = BackupFileUtils.getApplicationsDataDirectory(context);
        }

        File f = new File(appFilesDir+fileName);
        if (!f.exists())
            return copyFileFromSaf(context, localFileName);
        else
            return false;
    }

    /**
     * Works out the local path with the same directory rules as copyFileFromSaf but does no I/O.
     * For example ".../applications/data/backup_2.zip" maps to the applications data directory
     * plus "backup_2.zip".
     */
    public static String getLocalFilePath(final Context context, String localFileName) {
        String fileName = SafFileUtils.getBackupFileName(localFileName);
        String appFilesDir = SafFileUtils.getAppExternalDataPath();
        if (!appFilesDir.endsWith(File.separator))
            appFilesDir += File.separator;
        if (localFileName.contains("/applications/") && !localFileName.contains("/applications/data/")) {
            appFilesDir = BackupFileUtils.getApplicationsDirectory(context);
        }
        else if (localFileName.contains("/applications/data/")) {
            appFilesDir = BackupFileUtils.getApplicationsDataDirectory(context);
        }
        return appFilesDir + fileName;
    }

    /**
     * fileName must be a bare name, and only the com.ellevel folder itself is searched, not the
     * applications subfolders. True means a matching document was found and delete was called on
     * it.
     */
    public static boolean deleteFromSaf(final Context context, String fileName) {
        DocumentFile rootSafFolder = getOrCreateBackupFolder(context);
        DocumentFile f = rootSafFolder.findFile(fileName);
        if (f != null && f.exists()) {
            f.delete();
            return true;
        }
        else
            return false;
    }

    /**
     * An empty extension maps to "application/x-compressed". An extension MimeTypeMap does not
     * know gives "application/octet-stream".
     */
    private static String getMimeType(String fileExtension) {
        if (StringUtils.isEmpty(fileExtension))
            return "application/x-compressed";

        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
        String mimeType = mimeTypeMap.getMimeTypeFromExtension(fileExtension);
        return mimeType != null ? mimeType : "application/octet-stream";
    }

    /**
     * MimeTypeMap pulls the extension from the URL, so "x/backup_1.zip" gives "zip", and the rules
     * of getMimeType then apply, including the fallbacks for an empty or unknown extension.
     */
    private static String getMimeTypeFromUrl(String url) {
        return getMimeType(MimeTypeMap.getFileExtensionFromUrl(url));
    }
}
