/*
 * Backs up and restores Android apps on a rooted device. listApps and countApps read launchable
 * apps through AppUtils. zipApk packs an app's package file plus its OBB files into a zip named
 * after the package. zipAppData copies the app's private data with root into a temporary folder,
 * zips it and deletes the folder. restoreAppData copies unpacked data back and resets its owner
 * and mode. installApk hands a pm install command to a root shell and then polls the finished and
 * installSuccess fields that ApkInstallCommand sets. replaceExisting, fixed at construction,
 * selects the overwrite flags for both restore and install.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.Log;

import com.ellevel.model.App;
import com.ellevel.utils.RootUtils;
import com.stericson.RootTools.RootTools;
import com.stericson.RootTools.containers.Permissions;
import com.stericson.RootTools.exceptions.RootDeniedException;
import com.stericson.RootTools.execution.Shell;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeoutException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

public class RootAppBackup implements AppBackup
{

    StringPair shell;
    Permissions installer;
    /**
     * Written by ApkInstallCommand's callbacks while installApk polls them; volatile makes those
     * writes visible to the polling thread. installApk resets both at its start, so two installs
     * on the same instance must not overlap.
     */
    volatile boolean finished = false;
    volatile boolean installSuccess = false;
    private Context context;
    /**
     * Set only by the two-argument constructor and false otherwise. When true it adds -f to the
     * restore copy and -r to pm install.
     */
    private boolean replaceExisting;
    /**
     * Only stored and returned by the accessors; the zip methods build their paths from the
     * targetDir they are given.
     */
    private String outputDir;
    /**
     * Holds the shell from the latest successful RootTools.getShell call in installApk; a failed
     * call leaves the earlier value in place.
     */
    private Shell rootShell;

    public RootAppBackup ( Context context )
    {

        this.context = context;
        outputDir = "";
    }

    public RootAppBackup ( Context context, boolean replaceExisting )
    {

        this ( context );
        this.replaceExisting = replaceExisting;
        outputDir = "";
    }

    /**
     * Counts the same AppUtils list that listApps turns into App objects, one per entry, so the
     * two agree as long as the list does not change between calls.
     */
    @Override
    public int countApps ()
    {

        return AppUtils.listLaunchableApps ( context ).size ();
    }

    /**
     * Writes one tab-separated line per app (label, app type, package, source dir) to the
     * backup log. Uses listAllLaunchableApps, unlike listApps.
     */
    private void logAppInfo ()
    {

        ArrayList launchableApps = AppUtils.listAllLaunchableApps ( context );
        ArrayList<App> apps = new ArrayList<App> ();
        for (
                Object launchableApp : launchableApps )
        {
            ResolveInfo launchableAppResolveInfo = ( ResolveInfo ) launchableApp;
            String label = AppUtils.getAppLabel ( launchableAppResolveInfo.activityInfo.applicationInfo, context );
            String sourceDir = launchableAppResolveInfo.activityInfo.applicationInfo.publicSourceDir;
            String packageName = launchableAppResolveInfo.activityInfo.applicationInfo.packageName;
            String appType = AppUtils.getAppType ( sourceDir );
            BackupFileUtils.writeLog ( label + "\t" + appType + "\t" + packageName + "\t" + sourceDir );
        }
    }

    @Override
    public ArrayList<App> listApps ()
    {

        // Each ResolveInfo becomes an App whose icon is stored as PNG bytes, or null when no
        // bitmap could be made.
        ArrayList launchableApps = AppUtils.listLaunchableApps ( context );
        ArrayList<App> apps = new ArrayList<App> ();
        for (
                Object launchableApp : launchableApps )
        {
            ResolveInfo launchableAppResolveInfo = ( ResolveInfo ) launchableApp;
            Drawable icon = AppUtils.getAppIcon ( launchableAppResolveInfo.activityInfo.applicationInfo, context );
            String label = AppUtils.getAppLabel ( launchableAppResolveInfo.activityInfo.applicationInfo, context );
            String sourceDir = launchableAppResolveInfo.activityInfo.applicationInfo.publicSourceDir;
            String packageName = launchableAppResolveInfo.activityInfo.applicationInfo.packageName;
            // A null icon from AppUtils.getAppIcon throws a NullPointerException inside toBitmap
            // and ends the listing.
            apps.add ( new App ( label, sourceDir, packageName, drawableToPng ( icon ), context ) );
        }
        try
        {
            // AppNameComparator puts apps without a label first, then orders by label ignoring
            // case. When sorting throws IllegalArgumentException, the list is returned without a
            // completed sort.
            Collections.sort ( apps, new AppNameComparator ( this ) );
        } catch ( IllegalArgumentException e )
        {
            // unsortable list of apps, so ignore this error.
        }
        return apps;
    }

    /**
     * Returns PNG bytes of the icon. It returns null only when toBitmap gives no bitmap, which
     * happens for a BitmapDrawable holding none.
     */
    private byte[] drawableToPng ( Drawable icon )
    {

        Bitmap bitmap = toBitmap ( icon );
        if ( bitmap == null )
        {
            return null;
        }
        ByteArrayOutputStream bs = new ByteArrayOutputStream ();
        // PNG is lossless, so Android ignores the quality value 80 for this format.
        bitmap.compress ( Bitmap.CompressFormat.PNG, 80, bs );
        return bs.toByteArray ();
    }

    /**
     * Draws the provided drawable onto a bitmap and returns that bitmap.
     *
     * @param drawable The drawable to draw onto a bitmap.
     * @param size     The desired height and width of the bitmap.
     * @return The bitmap.
     */
    public Bitmap drawToBitmap ( Drawable drawable, Point size )
    {

        // Draws the drawable within its current bounds, which this method does not change, onto a
        // size.x by size.y bitmap. Both sizes must be positive, or createBitmap throws
        // IllegalArgumentException.
        Bitmap output = Bitmap.createBitmap ( size.x, size.y, Bitmap.Config.ARGB_8888 );
        Canvas canvas = new Canvas ( output );
        drawable.draw ( canvas );
        return output;
    }

    public Bitmap drawableToBitmap ( Drawable drawable )
    {

        // Sizes the bitmap from the drawable's minimum width and height; a minimum of 0 makes
        // createBitmap throw IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap ( drawable.getMinimumWidth (), drawable.getMinimumHeight (), Bitmap.Config.ARGB_8888 );
        Canvas canvas = new Canvas ( bitmap );
        drawable.draw ( canvas );
        Rect r = new Rect ( 0, 0, drawable.getMinimumWidth (), drawable.getMinimumHeight () );
        canvas.drawBitmap ( bitmap, r, r, null );
        return bitmap;
    }

    /**
     * Returns a BitmapDrawable's own bitmap without drawing it. Any other drawable is rendered at
     * its intrinsic size into a new ARGB_8888 bitmap. A null drawable fails the instanceof test
     * and then throws a NullPointerException at getIntrinsicWidth.
     */
    public Bitmap toBitmap ( Drawable drawable )
    {
        if ( drawable instanceof BitmapDrawable )
        {
            return ( ( BitmapDrawable ) drawable ).getBitmap ();
        }

        int intrinsicWidth = drawable.getIntrinsicWidth ();
        int intrinsicHeight = drawable.getIntrinsicHeight ();

        // a drawable without intrinsic size is drawn into a 1 pixel dimension
        if ( intrinsicWidth <= 0 )
        {
            // Example: a ColorDrawable reports -1 for both sizes, so it is painted into a 1 by 1
            // bitmap.
            intrinsicWidth = 1;
        }
        if ( intrinsicHeight <= 0 )
        {
            intrinsicHeight = 1;
        }

        Bitmap bitmap = Bitmap.createBitmap ( intrinsicWidth, intrinsicHeight, Bitmap.Config.ARGB_8888 );
        Canvas canvas = new Canvas ( bitmap );
        // Stretching the bounds over the whole canvas makes the drawable fill the bitmap; without
        // this step it would draw within whatever bounds it already had.
        drawable.setBounds ( 0, 0, canvas.getWidth (), canvas.getHeight () );
        drawable.draw ( canvas );
        return bitmap;
    }

    /**
     * Wraps decoded icon bytes in a BitmapDrawable. icon must be non-null, and bytes that
     * BitmapFactory cannot decode give a drawable that wraps null.
     */
    private Drawable decodeIcon ( byte[] icon )
    {

        return new BitmapDrawable ( BitmapFactory.decodeByteArray ( icon, 0, icon.length ) );
    }

    /**
     * Zips the app's package file from getPublicDir, together with the top-level entries of its
     * OBB folder when that folder exists, into targetDir plus the package name, with no extension
     * added. Returns that path, or an empty string when zipping throws or verifyBackupZip rejects
     * the result.
     */
    @Override
    public String zipApk ( App appEntry, String targetDir )
    {

        String fileName = "";
        List<File> filesToAdd = new ArrayList<File> ();
        File fileToAdd = new File ( appEntry.getPublicDir () );
        filesToAdd.add ( fileToAdd );
        String obbPath = AppUtils.getObbDirPath ( appEntry.getPkg () );
        if ( AppUtils.obbExists ( obbPath ) )
        {
            String[] obbFiles = new File ( obbPath ).list ();
            for (
                    String obbFileName : obbFiles )
            {
                File file = new File ( obbPath + File.separator + obbFileName );
                filesToAdd.add ( file );
            }
        }
        try
        {
            // Initiate ZipFile object with the path/name of the zip file.
            if ( StringUtils.isNotEmpty ( appEntry.getPkg () ) )
            {
                // targetDir is joined without a separator, so it must end with one: "/sdcard/b/"
                // and package "a.b" give "/sdcard/b/a.b".
                fileName = targetDir + appEntry.getPkg ();
            } else
            {
                // With no package name, the zip is named from the package file path through
                // AppUtils.extractAppName instead.
                fileName = targetDir + AppUtils.extractAppName ( appEntry.getPublicDir () );
            }
            BackupFileUtils.writeLog ( "app file name: " + fileName );
            // delete if already exists
            if ( BackupFileUtils.fileExists ( fileName ) )
            {
                // An older zip at the same path is removed first, so the archive holds only the
                // files added in this run rather than gaining them on top of old entries.
                BackupFileUtils.deleteFile ( fileName );
            }
            ZipFile zipFile = new ZipFile ( fileName );

            ZipParameters parameters = new ZipParameters ();
            parameters.setCompressionMethod ( Zip4jConstants.COMP_DEFLATE );
            // Set compression level. Higher levels compress more, but require more time.
            parameters.setCompressionLevel ( Zip4jConstants.DEFLATE_LEVEL_FASTEST );

            // Add the list of files to be added to the zip file.
            zipFile.addFiles ( ( ArrayList ) filesToAdd, parameters );
        } catch ( Exception e )
        {
            Log.e ( "zipAppFiles", e.getMessage (), e );
            BackupFileUtils.writeLog ( "copyAndPackApp error fileName: " + fileName );
            BackupFileUtils.logMessageAndThrowable ( "ElleVel", e );
            // Once cleared here, fileName stays empty whatever the verify step below decides.
            fileName = "";
        }
        // A zip that was written but fails verifyBackupZip is also reported as an empty string.
        if ( !BackupFileUtils.verifyBackupZip ( fileName ) )
        {
            fileName = "";
        }
        return fileName;
    }

    /**
     * Copies /data/data/<package> with root into targetDir + "tmp", zips that folder into
     * targetDir plus the package name, and then deletes the folder. When the full copy fails and
     * targetDir contains "Android/data" after its first character, the copy is retried under the
     * same relative path on three other storage roots in turn. Returns the zip path, or an empty
     * string when no copy counted as successful, zipping failed or the zip did not verify.
     */
    @Override
    public String zipAppData ( App appEntry, String targetDir )
    {

        // The package name is pasted into shell commands. It must match isValidPackageName,
        // which an empty name never does, or "" is returned before any copy.
        if ( !isValidPackageName ( appEntry.getPkg () ) )
        {
            return "";
        }
        // Example: targetDir "/sdcard/Android/data/p/b/" gives the temporary folder
        // "/sdcard/Android/data/p/b/tmp", so targetDir must end with a separator.
        StringBuilder targetDirBuilder = new StringBuilder ( targetDir );
        targetDirBuilder.append ( "tmp" );
        File tmp = new File ( targetDirBuilder.toString () );
        tmp.mkdirs ();
        // haveRootPermission records whether any copy counted as successful, and at the end it
        // decides whether a zip is made at all.
        boolean haveRootPermission = RootTools.copyFile ( "-r /data/data/" + appEntry.getPkg (), targetDirBuilder.toString (), false, false );
        if ( !haveRootPermission )
        {
            RootTools.copyFile ( "-r /data/data/" + appEntry.getPkg () + "/shared_prefs", targetDirBuilder.toString (), false, false );
        }
        // Applies mode 666 recursively to the temporary folder as root. shellQuote keeps spaces or
        // quotes in targetDir from splitting the command.
        RootUtils.runCmdAsRoot ( "chmod -R 666 " + shellQuote ( targetDirBuilder.toString () ), true );
        // index is where "Android/data" starts in the temporary path; for
        // "/sdcard/Android/data/p/b/tmp" it is 8, and the retries reuse the text from that point
        // on. A path without it (-1) or starting with it (0) skips all three retries.
        int index = targetDirBuilder.indexOf ( "Android/data" );
        if ( index > 0 )
        {
            if ( !haveRootPermission )
            {
                // First retry root: the same relative path under /storage/emulated/legacy/, for
                // example "/storage/emulated/legacy/Android/data/p/b/tmp/".
                StringBuilder mediaDirBuilder = new StringBuilder ( "/storage/emulated/legacy/" );
                mediaDirBuilder.append ( targetDirBuilder.substring ( index ) );
                mediaDirBuilder.append ( "/" );
                haveRootPermission = RootTools.copyFile ( "-r /data/data/" + appEntry.getPkg (), mediaDirBuilder.toString (), false, false );
                if ( !haveRootPermission )
                {
                    // After a failed full copy, the package name is appended, giving
                    // ".../tmp/<package>", and four parts are copied into it separately; any one
                    // of them succeeding counts as success. The app* pattern matches every
                    // top-level entry whose name starts with "app".
                    mediaDirBuilder.append ( appEntry.getPkg () );
                    boolean prefsOk = RootTools.copyFile ( "-r /data/data/" + appEntry.getPkg () + "/shared_prefs", mediaDirBuilder.toString (), false, false );
                    boolean appOk = RootTools.copyFile ( "-r /data/data/" + appEntry.getPkg () + "/app*", mediaDirBuilder.toString (), false, false );
                    boolean databaseOk = RootTools.copyFile ( "-r /data/data/" + appEntry.getPkg () + "/databases", mediaDirBuilder.toString (), false, false );
                    boolean mediaFilesOk = RootTools.copyFile ( "-r /data/data/" + appEntry.getPkg () + "/files", mediaDirBuilder.toString (), false, false );
                    if ( prefsOk || appOk || databaseOk || mediaFilesOk )
                    {
                        haveRootPermission = true;
                    } else
                    {
                        haveRootPermission = false;
                    }
                }
                // Changes the mode of whichever path was built last, with or without the package
                // suffix.
                RootUtils.runCmdAsRoot ( "chmod -R 666 " + shellQuote ( mediaDirBuilder.toString () ), true );
            }
            // Each later root is tried only while every earlier attempt has failed, so once one
            // retry succeeds the remaining ones are skipped.
            if ( !haveRootPermission )
            {
                StringBuilder mediaDirBuilder = new StringBuilder ( "/storage/sdcard0/" );
                mediaDirBuilder.append ( targetDirBuilder.substring ( index ) );
                mediaDirBuilder.append ( "/" );
                haveRootPermission = RootTools.copyFile ( "-r /data/data/" + appEntry.getPkg (), mediaDirBuilder.toString (), false, false );
                if ( !haveRootPermission )
                {
                    mediaDirBuilder.append ( appEntry.getPkg () );
                    boolean prefsOk = RootTools.copyFile ( "-r /data/data/" + appEntry.getPkg () + "/shared_prefs", mediaDirBuilder.toString (), false, false );
                    boolean appOk = RootTools.copyFile ( "-r /data/data/" + appEntry.getPkg () + "/app*", mediaDirBuilder.toString (), false, false );
                    boolean databaseOk = RootTools.copyFile ( "-r /data/data/" + appEntry.getPkg () + "/databases", mediaDirBuilder.toString (), false, false );
                    boolean mediaFilesOk = RootTools.copyFile ( "-r /data/data/" + appEntry.getPkg () + "/files", mediaDirBuilder.toString (), false, false );
                    if ( prefsOk || appOk || databaseOk || mediaFilesOk )
                    {
                        haveRootPermission = true;
                    } else
                    {
                        haveRootPermission = false;
                    }
                }
                RootUtils.runCmdAsRoot ( "chmod -R 666 " + shellQuote ( mediaDirBuilder.toString () ), true );
            }
            if ( !haveRootPermission )
            {
                // Last retry root; if it also fails, no zip is made and the method returns an
                // empty string.
                StringBuilder mediaDirBuilder = new StringBuilder ( "/data/media/0/" );
                mediaDirBuilder.append ( targetDirBuilder.substring ( index ) );
                mediaDirBuilder.append ( "/" );
                haveRootPermission = RootTools.copyFile ( "-r /data/data/" + appEntry.getPkg (), mediaDirBuilder.toString (), false, false );
                if ( !haveRootPermission )
                {
                    mediaDirBuilder.append ( appEntry.getPkg () );
                    boolean prefsOk = RootTools.copyFile ( "-r /data/data/" + appEntry.getPkg () + "/shared_prefs", mediaDirBuilder.toString (), false, false );
                    boolean appOk = RootTools.copyFile ( "-r /data/data/" + appEntry.getPkg () + "/app*", mediaDirBuilder.toString (), false, false );
                    boolean databaseOk = RootTools.copyFile ( "-r /data/data/" + appEntry.getPkg () + "/databases", mediaDirBuilder.toString (), false, false );
                    boolean mediaFilesOk = RootTools.copyFile ( "-r /data/data/" + appEntry.getPkg () + "/files", mediaDirBuilder.toString (), false, false );
                    if ( prefsOk || appOk || databaseOk || mediaFilesOk )
                    {
                        haveRootPermission = true;
                    } else
                    {
                        haveRootPermission = false;
                    }
                }
                RootUtils.runCmdAsRoot ( "chmod -R 666 " + shellQuote ( mediaDirBuilder.toString () ), true );
            }
        }
        String fileName;
        // Only a successful copy leads to a zip. Otherwise fileName is "", and the temporary
        // folder is still removed below.
        if ( haveRootPermission )
        {

            try
            {
                // Initiate ZipFile object with the path/name of the zip file.
                if ( StringUtils.isNotEmpty ( appEntry.getPkg () ) )
                {
                    // As in zipApk, the zip sits directly in targetDir and is named after the
                    // package, with no extension.
                    fileName = targetDir + appEntry.getPkg ();
                } else
                {
                    fileName = targetDir + AppUtils.extractAppName ( appEntry.getPublicDir () );
                }
                if ( BackupFileUtils.fileExists ( fileName ) )
                {
                    BackupFileUtils.deleteFile ( fileName );
                }
                ZipFile zipFile = new ZipFile ( fileName );

                // Uses deflate at the fast level, where zipApk uses the fastest level. The folder
                // is then zipped as a single archive without splitting (false, -1).
                ZipParameters parameters = new ZipParameters ();
                parameters.setCompressionMethod ( Zip4jConstants.COMP_DEFLATE );
                // Set compression level. Higher levels compress more, but require more time.
                parameters.setCompressionLevel ( Zip4jConstants.DEFLATE_LEVEL_FAST );

                // Add the folder to the zip file.
                zipFile.createZipFileFromFolder ( tmp, parameters, false, -1L );
            } catch ( Exception e )
            {
                Log.e ( "zipAppDataFiles", e.getMessage (), e );
                BackupFileUtils.logMessageAndThrowable ( "ElleVel", e );
                fileName = "";
            }
            if ( !BackupFileUtils.verifyBackupZip ( fileName ) )
            {
                fileName = "";
            }
        } else
        {
            fileName = "";
        }
        try
        {
            // Runs after both outcomes, so the temporary copy never outlives the call; a failed
            // delete is only logged and does not change the returned path.
            FileUtils.forceDelete ( tmp );
        } catch ( IOException e )
        {
            Log.e ( "zipAppDataFiles remove", e.getMessage (), e );
            BackupFileUtils.logMessageAndThrowable ( "ElleVel", e );
        }
        return fileName;
    }

    /**
     * Variant that copies the contents of /data/data/<package>/ into targetDir + "tmp" with a
     * single root copy and then always tries to zip. The copy's result is not consulted; the zip
     * and its verification decide the return value. Unlike zipAppData, the zip is named from the
     * package file path through AppUtils.extractAppName, and no storage-root retries are made.
     */
    public String zipAppDataDirect ( App appEntry, String targetDir )
    {

        // copy all files and folders from application data to targetDir + "tmp" and zip them
        if ( !isValidPackageName ( appEntry.getPkg () ) )
        {
            return "";
        }
        StringBuilder targetDirBuilder = new StringBuilder ( targetDir );
        targetDirBuilder.append ( "tmp" );
        new File ( targetDirBuilder.toString () ).mkdirs ();
        RootTools.copy ( "/data/data/" + appEntry.getPkg () + "/*", targetDirBuilder.toString (), "-r ", false );
        String fileName;
        File tmp = new File ( targetDirBuilder.toString () );
        try
        {
            // Initiate ZipFile object with the path/name of the zip file.
            fileName = targetDir + AppUtils.extractAppName ( appEntry.getPublicDir () );
            if ( BackupFileUtils.fileExists ( fileName ) )
            {
                BackupFileUtils.deleteFile ( fileName );
            }
            ZipFile zipFile = new ZipFile ( fileName );

            ZipParameters parameters = new ZipParameters ();
            parameters.setCompressionMethod ( Zip4jConstants.COMP_DEFLATE );
            // Set compression level. Higher levels compress more, but require more time.
            parameters.setCompressionLevel ( Zip4jConstants.DEFLATE_LEVEL_FAST );

            // Add the folder to the zip file.
            zipFile.createZipFileFromFolder ( tmp, parameters, false, -1L );
        } catch ( Exception e )
        {
            Log.e ( "zipAppDataFiles", e.getMessage (), e );
            BackupFileUtils.logMessageAndThrowable ( "ElleVel", e );
            fileName = "";
        }
        if ( !BackupFileUtils.verifyBackupZip ( fileName ) )
        {
            fileName = "";
        }
        try
        {
            FileUtils.forceDelete ( tmp );
        } catch ( IOException e )
        {
            Log.e ( "zipAppDataFiles remove", e.getMessage (), e );
            BackupFileUtils.logMessageAndThrowable ( "ElleVel", e );
        }
        return fileName;
    }

    /**
     * Copies previously unpacked data from fileName + "tmp/" into /data/data/<package>/, then
     * gives the tree to the app's uid and limits access to owner and group. Returns only the
     * copy's result; the ownership and mode commands do not affect it. An invalid package name
     * returns false before any command runs.
     */
    @Override
    public boolean restoreAppData ( String fileName, String packageName, boolean isSystemApp )
    {

        boolean result;
        if ( !isValidPackageName ( packageName ) )
        {
            return false;
        }
        // copy to /data/data/ + packageName
        String copyFrom = shellQuote ( fileName + "tmp/" ) + "*";
        // The star stays outside the quotes so that the shell expands it to the folder's entries
        // while the path itself stays quoted; fileName "/sdcard/b/" gives '/sdcard/b/tmp/'*.
        // System apps read from the per-package subfolder tmp/<package>/ instead.
        if ( isSystemApp )
        {
            copyFrom = shellQuote ( fileName + "tmp/" + packageName + "/" ) + "*";
        }
        // replaceExisting adds cp's -f flag, so files already in the target are forced over.
        if ( replaceExisting )
        {
            result = RootTools.copy ( copyFrom, "/data/data/" + packageName + "/", "-rf ", false );
        } else
        {
            result = RootTools.copy ( copyFrom, "/data/data/" + packageName + "/", "-r ", false );
        }
        try
        {
            // The uid comes from PackageManager, so the package must be installed. Otherwise chown
            // is skipped and the exception is only logged, while the chmod below still runs.
            int uid = context.getPackageManager ().getApplicationInfo ( packageName, 0 ).uid;
            // Example: uid 10057 gives chown -hR 10057:10057 on the quoted data path; -h changes
            // symbolic links themselves rather than their targets.
            RootUtils.runCmdAsRoot ( "chown -hR " + uid + ":" + uid + " " + shellQuote ( "/data/data/" + packageName + "/" ), true );
        } catch ( PackageManager.NameNotFoundException e )
        {
            Log.e ( "ElleVel", e.getMessage (), e );
        }
        // u+rwX,g+rwX,o-rwx gives owner and group read and write, grants execute only on
        // directories or files that are already executable, and removes all access for others.
        RootUtils.runCmdAsRoot ( "chmod -R u+rwX,g+rwX,o-rwx " + shellQuote ( "/data/data/" + packageName + "/" ), true );
        return result;
    }

    /**
     * Accepts dot-separated segments that each start with a letter followed by letters, digits or
     * underscores. "a.b_c.d1" passes, while "1a", "a..b", "a.b-c", the empty string and null fail.
     * Names that pass contain no spaces, quotes or other shell metacharacters, so they can appear
     * unquoted in the commands above.
     */
    private static boolean isValidPackageName ( String packageName )
    {

        return packageName != null && packageName.matches ( "[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)*" );
    }

    /**
     * Wraps value in single quotes and turns each embedded quote into a closing quote, an escaped
     * quote and a reopening quote, so a'b becomes 'a'\''b'.
     */
    private static String shellQuote ( String value )
    {

        return "'" + value.replace ( "'", "'\\''" ) + "'";
    }

    /**
     * Runs pm install through Runtime.exec without a root shell and blocks until the process
     * exits. IO errors and interruption are logged and give false.
     */
    @Deprecated
    private boolean runPmInstall ( String apkPath, boolean replaceExisting )
    {

        try
        {
            Process p;
            if ( replaceExisting )
            {
                p = Runtime.getRuntime ().exec ( "pm install -r " + apkPath );
            } else
            {
                p = Runtime.getRuntime ().exec ( "pm install " + apkPath );
            }
            int exitValue = p.waitFor ();
            Log.e ( "TEST", exitValue + "" );
            if ( exitValue == 1 )
            {
                return true;
            } else
            {
                return false;
            }
        } catch ( IOException e )
        {
            BackupFileUtils.logException ( e );
        } catch ( InterruptedException e )
        {
            BackupFileUtils.logException ( e );
        }
        return false;
    }

    private boolean runBusyboxInstall ( String apkPath )
    {

        try
        {
            Process p = Runtime.getRuntime ().exec ( "/system/bin/busybox install " + apkPath + "XXX.apk /data/app/XXX.apk" );
            int exitValue = p.waitFor ();
            Log.e ( "TEST", exitValue + "" );
            if ( exitValue == 1 )
            {
                return true;
            } else
            {
                return false;
            }
        } catch ( IOException e )
        {
            BackupFileUtils.logException ( e );
        } catch ( InterruptedException e )
        {
            BackupFileUtils.logException ( e );
        }
        return false;
    }

    /**
     * Builds a pm install command for the quoted apkPath, queues it on a root shell as an
     * ApkInstallCommand, and polls finished once a second until that command's callbacks set it or
     * about 300 seconds pass. Returns installSuccess, which only a completed command whose output
     * contained "Success" sets. A missing file, no shell or a timeout normally return false.
     */
    @Override
    public boolean installApk ( String apkPath )
    {

        // Reset before each install because the previous call leaves both set.
        finished = false;
        installSuccess = false;
        File apk = new File ( apkPath );
        if ( !apk.exists () )
        {
            // A missing file sets finished at once, so the wait loop is skipped and false is
            // returned.
            finished = true;
        } else
        {
            // LD_LIBRARY_PATH is set inline for the pm process only. replaceExisting adds -r so
            // that an installed app is replaced.
            String param = "LD_LIBRARY_PATH=/vendor/lib:/system/lib pm install ";
            if ( replaceExisting )
            {
                param = "LD_LIBRARY_PATH=/vendor/lib:/system/lib pm install  -r ";
            }
            param += shellQuote ( apkPath );
            try
            {
                // A failure here is only logged. rootShell may still hold the shell from an
                // earlier call, and that shell is then used.
                rootShell = RootTools.getShell ( true );
            } catch ( IOException e )
            {
                Log.e ( "ElleVel", e.getMessage (), e );
                BackupFileUtils.writeLog ( e.getMessage () );
            } catch ( TimeoutException e )
            {
                Log.e ( "ElleVel", e.getMessage (), e );
                BackupFileUtils.writeLog ( e.getMessage () );
            } catch ( RootDeniedException e )
            {
                Log.e ( "ElleVel", e.getMessage (), e );
                BackupFileUtils.writeLog ( e.getMessage () );
            }
            try
            {
                ApkInstallCommand cmd = new ApkInstallCommand ( this, 0, param );
                // With no shell at all, finished is set so the loop does not wait the full 300
                // seconds.
                if ( rootShell == null )
                {
                    finished = true;
                } else
                {
                    // add queues the command and returns; the outcome arrives later through
                    // ApkInstallCommand's callbacks.
                    rootShell.add ( cmd );
                }
            } catch ( IOException e )
            {
                Log.e ( "ElleVel", e.getMessage (), e );
                BackupFileUtils.writeLog ( e.getMessage () );
                // An IOException from queuing also ends the wait at once.
                finished = true;
            }
        }
        // wait up to 300 seconds for the install command to finish
        int i = 0;
        // i++ < 300 allows exactly 300 one-second sleeps, since i runs from 0 to 299 before the
        // check fails.
        while ( ( !finished ) && ( i++ < 300 ) )
        {
            SystemClock.sleep ( 1000 );
        }
        return installSuccess;
    }

    /**
     * Adds every file below folder, recursively but without the directories themselves, to files
     * and prints each path to standard output. A folder that does not exist adds nothing.
     */
    private void collectFiles ( File folder, List<File> files )
    {

        if ( folder.exists () )
        {
            Collection<File> items = FileUtils.listFiles ( folder, null, true );
            for ( File item : items )
            {
                files.add ( item );
                System.out.println ( "File = " + item.getAbsolutePath () );
            }
        }
    }

    @Override
    public String getOutputDir ()
    {

        return outputDir;
    }

    @Override
    public void setOutputDir ( String outputDir )
    {

        this.outputDir = outputDir;
    }

    @Override
    public int countSelected ( List<App> apps )
    {

        return 0;
    }

}
