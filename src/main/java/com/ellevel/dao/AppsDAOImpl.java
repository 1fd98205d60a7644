/*
 * Lists launchable apps with their name, APK path, package and PNG-encoded icon, and moves app
 * files and data between the device and zip4j archives using root shell commands. get walks
 * AppsUtils' application list, turns each icon Drawable into a Bitmap and then into PNG bytes, and
 * sorts the resulting App objects by name. copyAndPackApp zips the APK. copyAndPackAppData and
 * copyAndUnpackAppData first copy /data/data/<pkg> with root into a scratch folder, then zip that
 * folder and delete it. unpackAndCopyAppData and installAPKAsRoot work in the other direction, and
 * the overwrite flag set at construction decides whether cp gets -f and pm install gets -r.
 * installAPKAsRoot shares the volatile finished and success fields with the callbacks of the
 * command it queues on a root shell.
 */
package com.ellevel.dao;

import android.content.Context;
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
import com.ellevel.utils.AppsUtils;
import com.ellevel.utils.Utils;
import com.stericson.RootTools.RootTools;
import com.stericson.RootTools.containers.Permissions;
import com.stericson.RootTools.exceptions.RootDeniedException;
import com.stericson.RootTools.execution.CommandCapture;
import com.stericson.RootTools.execution.Shell;

import unnamed.StringPair;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeoutException;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;

public class AppsDAOImpl implements AppsDAO {

    /**
     * Error text returned by getErrors; it starts empty and in this class changes only through
     * setErrors.
     */
    private String errors;

    private Context context;
    /**
     * When true, data restore copies with -rf instead of -r, and pm install gets -r so an
     * installed package is replaced; the one-argument constructor leaves it false.
     */
    private boolean overwrite;

    /**
     * Root shell fetched on each installAPKAsRoot call; if fetching throws, the field keeps
     * whatever it held before.
     */
    private Shell shell;

    /**
     * Written from the install command's callbacks and polled by the wait loop in
     * installAPKAsRoot, which is why it is volatile.
     */
    private volatile boolean finished = false;
    /**
     * Becomes true only when a line of pm install output contains "Success".
     */
    private volatile boolean success = false;

    public AppsDAOImpl(Context context) {
        super();
        this.context = context;
        errors = "";
    }

    public AppsDAOImpl(Context context, boolean overwrite) {
        this(context);
        this.overwrite = overwrite;
        this.errors = "";
    }

    /**
     * Counts the same list that get() turns into App objects, without loading any icons.
     */
    public int getAmount() {
        ArrayList<ResolveInfo> itemsList = AppsUtils.getApplicationsList(context);
        return itemsList.size();
    }

    /**
     * Writes one tab-separated log line for each entry of the wider getAllApplicationsList: name,
     * kind of app for its APK path, package and APK path.
     */
    private void logAllApps() {

        ArrayList<ResolveInfo> itemsList = AppsUtils.getAllApplicationsList(context);
        ArrayList<Drawable> itemsDrawable = new ArrayList<Drawable>();
        for (ResolveInfo tmpResolveInfo : itemsList) {
            String tmpName = AppsUtils.getApplicationName(tmpResolveInfo.activityInfo.applicationInfo, context);
            String tmpPublicDir = tmpResolveInfo.activityInfo.applicationInfo.publicSourceDir;
            String tmpPackage = tmpResolveInfo.activityInfo.applicationInfo.packageName;

            Utils.log2File(tmpName + "\t" + AppsUtils.getKindOfApp(tmpPublicDir) + "\t" + tmpPackage + "\t" + tmpPublicDir);
        }
    }

    /**
     * Builds one App for each getApplicationsList entry, with its icon compressed to PNG bytes
     * (null when the icon yields no bitmap), then sorts the list by name.
     */
    public ArrayList<App> get() {

        ArrayList<ResolveInfo> itemsList = AppsUtils.getApplicationsList(context);
        ArrayList<App> itemsApp = new ArrayList<App>();
        for (ResolveInfo tmpResolveInfo : itemsList) {
            Drawable tmpDrawable = AppsUtils.getApplicationDrawable(tmpResolveInfo.activityInfo.applicationInfo, context);
            String tmpName = AppsUtils.getApplicationName(tmpResolveInfo.activityInfo.applicationInfo, context);
            String tmpPublicDir = tmpResolveInfo.activityInfo.applicationInfo.publicSourceDir;
            String tmpPackage = tmpResolveInfo.activityInfo.applicationInfo.packageName;

            itemsApp.add(new App(tmpName, tmpPublicDir, tmpPackage, getByteFromDrawable(tmpDrawable), context));
        }

        // Collections.sort can throw IllegalArgumentException when it detects a comparator that
        // breaks its contract; catching it means callers still receive the list.
        try {
            // Names compare case-insensitively. Apps with an empty name sort first, compared
            // by package case-insensitively.
            Collections.sort(itemsApp, new Comparator<App>() {
                public int compare(App a, App b) {
                    if (!StringUtils.isEmpty(a.getName()) && !StringUtils.isEmpty(b.getName())) {
                        return a.getName().compareToIgnoreCase(b.getName());
                    } else if (!StringUtils.isEmpty(a.getName()) || !StringUtils.isEmpty(b.getName())) {
                        // Exactly one name is empty at this point, and that side sorts first:
                        // comparing an empty name with "Maps" returns -1.
                        return StringUtils.isEmpty(a.getName()) ? -1 : 1;
                    } else {
                        return a.getPkg().compareToIgnoreCase(b.getPkg());
                    }
                }
            });
        } catch (IllegalArgumentException iae) {
            // the list is returned unsorted
        }

        return itemsApp;
    }

    /**
     * PNG is lossless, so the quality value 80 does not change the output; a null bitmap yields
     * null instead of bytes.
     */
    private byte[] getByteFromDrawable(Drawable _oDrawable) {
        Bitmap aBm = drawableToBitmap(_oDrawable);
        if (aBm == null) return null;
        ByteArrayOutputStream oStream = new ByteArrayOutputStream();
        aBm.compress(Bitmap.CompressFormat.PNG, 80, oStream);
        return oStream.toByteArray();
    }

    /**
     * Draws into a new ARGB_8888 bitmap of the requested size; the drawable paints inside its own
     * current bounds, which this method does not set.
     */
    public Bitmap getNinePatchDrawable(Drawable _oDrawable, Point _oSize) {
        Bitmap output_bitmap = Bitmap.createBitmap(_oSize.x, _oSize.y, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output_bitmap);

        _oDrawable.draw(canvas);
        return output_bitmap;
    }

    /**
     * The bitmap is sized from the drawable's minimum width and height, and createBitmap throws if
     * either is 0.
     */
    public Bitmap getNinePatchDrawable(Drawable _oDrawable) {
        Bitmap output_bitmap = Bitmap.createBitmap(_oDrawable.getMinimumWidth(), _oDrawable.getMinimumHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output_bitmap);

        _oDrawable.draw(canvas);

        Rect src_rect = new Rect(0, 0, _oDrawable.getMinimumWidth(), _oDrawable.getMinimumHeight());
        canvas.drawBitmap(output_bitmap, src_rect, src_rect, null);
        return output_bitmap;
    }

    /**
     * A BitmapDrawable returns its own bitmap directly; any other drawable is rendered at its
     * intrinsic size into a new ARGB_8888 bitmap.
     */
    public Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap = null;

        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            return bitmapDrawable.getBitmap();
        }

        int width = drawable.getIntrinsicWidth();
        // Drawables without an intrinsic size, such as colour drawables, report -1, and
        // createBitmap rejects sizes of 0 or less, so such a drawable is rendered into a 1x1
        // bitmap.
        if (width <= 0) {
            width = 1;
        }
        int height = drawable.getIntrinsicHeight();
        if (height <= 0) {
            height = 1;
        }
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        // Bounds must be set before draw because a drawable's default bounds are empty and it
        // would paint nothing.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Decodes PNG bytes, like those made by getByteFromDrawable, back into a drawable; b must not
     * be null because its length is read.
     */
    private Drawable getDrawableFromBytes(byte[] b) {
        return new BitmapDrawable(BitmapFactory.decodeByteArray(b, 0, b.length));
    }

    /**
     * Zips the APK into tmpPath plus the package name, or plus a name taken from the APK path when
     * the package is empty. It returns that path, or "" if zipping throws or
     * Utils.verifyBackupFileZip4j rejects the archive. tmpPath is concatenated as is, so
     * "/sdcard/bk/" with com.example.app gives "/sdcard/bk/com.example.app".
     */
    public String copyAndPackApp(App app, String tmpPath) {
        String filePath = "";

        List<File> filesToBackup = new ArrayList<File>();
        filesToBackup.add(new File(app.getPublicDir()));

        try {
            if (StringUtils.isNotEmpty(app.getPkg())) {
                filePath = tmpPath + app.getPkg();
            } else {
                filePath = tmpPath + AppsUtils.getApplicationNameFromPublicDir(app.getPublicDir());
            }
            Utils.log2File("app file name: " + filePath);

            ZipFile zipFile = new ZipFile(filePath);
            ZipParameters parameters = new ZipParameters();
            // deflate, compression level 1
            parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
            parameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_FASTEST);
            // The cast holds because filesToBackup was created as an ArrayList.
            zipFile.addFiles((ArrayList<File>) filesToBackup, parameters);
        } catch (Exception e) {
            Log.e("zipAppFiles", e.getMessage(), e);
            Utils.log2File("copyAndPackApp error fileName: " + filePath);
            Utils.log2File("ElleVel", e);
            filePath = "";
        }
        // This check also runs after a caught exception, when filePath is already "".
        if (!Utils.verifyBackupFileZip4j(filePath)) {
            filePath = "";
        }
        return filePath;
    }


    /**
     * Copies /data/data/<pkg> recursively with root into tmpPath + "tmp", zips that folder into
     * tmpPath plus the package name, then deletes the copy whether or not zipping worked. It
     * returns the archive path, or "" on failure.
     */
    public String copyAndPackAppData(App app, String tmpPath) {
        File filesToBackup;
        StringBuilder moveTmp = new StringBuilder(tmpPath);
        moveTmp.append("tmp");

        // "-r" travels in front of the quoted source so the root copy is recursive; both paths are
        // single-quoted so spaces and shell metacharacters stay literal.
        RootTools.copyFile("-r " + shellQuote("/data/data/" + app.getPkg()), shellQuote(moveTmp.toString()), false, false);
        filesToBackup = new File(moveTmp.toString());

        String filePath;
        try {
            if (StringUtils.isNotEmpty(app.getPkg())) {
                filePath = tmpPath + app.getPkg();
            } else {
                filePath = tmpPath + AppsUtils.getApplicationNameFromPublicDir(app.getPublicDir());
            }
            // A stale archive from an earlier run is removed so the new archive is built from
            // scratch.
            if (Utils.fileExists(filePath)) {
                Utils.deleteFile(filePath);
            }
            ZipFile zipFile = new ZipFile(filePath);
            ZipParameters parameters = new ZipParameters();
            // deflate, compression level 3
            parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
            parameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_FAST);
            // false and -1 ask zip4j for a single archive with no split size.
            zipFile.createZipFileFromFolder(filesToBackup, parameters, false, -1);
        } catch (Exception e) {
            Log.e("zipAppDataFiles", e.getMessage(), e);
            Utils.log2File("ElleVel", e);
            filePath = "";
        }
        if (!Utils.verifyBackupFileZip4j(filePath)) {
            filePath = "";
        }

        try {
            // forceDelete removes the copied folder recursively; if the folder is missing, for
            // example because the root copy failed, it throws and the error is only logged.
            FileUtils.forceDelete(filesToBackup);
        } catch (IOException e) {
            Log.e("zipAppDataFiles remove", e.getMessage(), e);
            Utils.log2File("ElleVel", e);
        }
        return filePath;
    }

    /**
     * Differs from copyAndPackAppData in three ways: it creates the scratch folder first, it
     * copies the contents of /data/data/<pkg> into that folder, and it always names the archive
     * after the APK path rather than the package.
     */
    public String copyAndUnpackAppData(App app, String tmpPath) {
        File filesToBackup;
        StringBuilder moveTmp = new StringBuilder(tmpPath);
        moveTmp.append("tmp");
        new File(moveTmp.toString()).mkdirs();

        RootTools.copy(shellQuote("/data/data/" + app.getPkg()) + "/*", shellQuote(moveTmp.toString()), "-r ", false);

        filesToBackup = new File(moveTmp.toString());

        String filePath = "";
        try {
            filePath = tmpPath + AppsUtils.getApplicationNameFromPublicDir(app.getPublicDir());
            if (Utils.fileExists(filePath)) {
                Utils.deleteFile(filePath);
            }
            ZipFile zipFile = new ZipFile(filePath);
            ZipParameters parameters = new ZipParameters();
            // deflate, compression level 3
            parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
            parameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_FAST);
            zipFile.createZipFileFromFolder(filesToBackup, parameters, false, -1);
        } catch (Exception e) {
            Log.e("zipAppDataFiles", e.getMessage(), e);
            Utils.log2File("ElleVel", e);
            filePath = "";
        }
        if (!Utils.verifyBackupFileZip4j(filePath)) {
            filePath = "";
        }

        try {
            FileUtils.forceDelete(filesToBackup);
        } catch (IOException e) {
            Log.e("zipAppDataFiles remove", e.getMessage(), e);
            Utils.log2File("ElleVel", e);
        }

        return filePath;
    }

    /**
     * Copies filePath as given into /data/data/<pkg>/ through RootTools without extracting any
     * archive, and returns "" in every case.
     */
    @Override
    public String unpackAndCopyAppData(String filePath, String pkg) {
        if (overwrite) {
            RootTools.copy(shellQuote(filePath), shellQuote("/data/data/" + pkg + "/"), "-rf ", false);
        } else {
            RootTools.copy(shellQuote(filePath), shellQuote("/data/data/" + pkg + "/"), "-r ", false);
        }

        return "";
    }

    /**
     * Wraps value in single quotes and turns each embedded quote into '\'' : it's becomes
     * 'it'\''s'. value must not be null.
     */
    private static String shellQuote(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }

    /**
     * Instalation of app inside code.
     * <p/>
     *
     * @param _filePath - full path of file - apk
     * @return result as bool
     */
    @Deprecated
    private boolean installApp(String _filePath, boolean _overwrite) {
        boolean isInstalled = false;
        try {
            Process process = null;
            if (_overwrite) {
                // -r tells pm install to replace an existing installation of the package.
                process = Runtime.getRuntime().exec("pm install -r " + _filePath);
            } else {
                process = Runtime.getRuntime().exec("pm install " + _filePath);
            }
            int i = process.waitFor();
            Log.e("TEST", i + "");
            if (i == 1) {
                isInstalled = true;
            }
        } catch (IOException e) {
            Utils.log2File(e);
        } catch (InterruptedException e) {
            Utils.log2File(e);
        }
        return isInstalled;
    }

    private boolean installAppAsRoot(String _filePath) {

        try {
            Process process = null;

            process = Runtime.getRuntime().exec("/system/bin/busybox install " + _filePath + "XXX.apk /data/app/XXX.apk");

            int i = process.waitFor();
            Log.e("TEST", i + "");
            if (i == 1) {
                return true;
            }
        } catch (IOException e) {
            Utils.log2File(e);
        } catch (InterruptedException e) {
            Utils.log2File(e);
        }
        return false;
    }

    /**
     * Runs pm install on the APK in a RootTools root shell and blocks the caller until a command
     * callback sets finished, or about 300 one-second sleeps pass. It then returns whether any
     * output line contained "Success". Because it blocks, calling it on the main thread freezes
     * the UI.
     */
    public boolean installAPKAsRoot(String filename) {
        // Both flags are fields, so they are reset here; otherwise they would keep the values from
        // a previous install.
        finished = false;
        success = false;
        File apkFile = new File(filename);
        if (apkFile.exists()) {
            String file = "LD_LIBRARY_PATH=/vendor/lib:/system/lib pm install ";
            if (overwrite) {
                file = "LD_LIBRARY_PATH=/vendor/lib:/system/lib pm install  -r ";
            }
            file += shellQuote(filename);
            try {
                // getShell(true) requests a root shell; an IOException, timeout or refused root is
                // only logged.
                shell = RootTools.getShell(true);
            } catch (IOException e) {
                Log.e("ElleVel", e.getMessage(), e);
                Utils.log2File(e.getMessage());
            } catch (TimeoutException e) {
                Log.e("ElleVel", e.getMessage(), e);
                Utils.log2File(e.getMessage());
            } catch (RootDeniedException e) {
                Log.e("ElleVel", e.getMessage(), e);
                Utils.log2File(e.getMessage());
            }
            try {
                // The anonymous CommandCapture with id 0 collects every output line into result so
                // that commandCompleted can scan them.
                CommandCapture command = new CommandCapture(0, file) {
                    List<String> result = new ArrayList<String>();
                    boolean _catch = false;

                    @Override
                    public void commandOutput(int id, String line) {
                        super.commandOutput(id, line);
                        result.add(line);
                    }

                    @Override
                    public void commandTerminated(int id, String reason) {
                        // Termination ends the wait loop but leaves success false.
                        Utils.log2File("install apk " + getCommand() + " terminated reason: " + result);
                        AppsDAOImpl.this.finished = true;
                    }

                    @Override
                    public void commandCompleted(int id, int exitcode) {
                        Utils.log2File("install apk exitCode: " + exitcode);
                        Utils.log2File("install apk output: " + result);
                        if (result != null) {
                            for (String tmpResult : result) {
                                if (StringUtils.isNotEmpty(tmpResult) && tmpResult.contains("Success")) {
                                    AppsDAOImpl.this.success = true;
                                }
                            }
                        }
                        AppsDAOImpl.this.finished = true;
                    }
                };
                // Without a shell no callback will ever run, so finished is set here to skip the
                // wait.
                if (shell != null) {
                    shell.add(command);
                } else {
                    finished = true;
                }
            } catch (IOException e) {
                Log.e("ElleVel", e.getMessage(), e);
                Utils.log2File(e.getMessage());
                finished = true;
            }

        } else {
            // A missing APK file skips the shell completely, and the method returns false at once.
            finished = true;
        }

        // wait up to 300 seconds for the install command to complete
        int count = 0;
        // If the time runs out, the result is whatever the callback has set so far, normally
        // false.
        while (finished != true && count < 300) {
            count++;
            SystemClock.sleep(1000);
        }

        return success;
    }

    /**
     * Appends every file under folder, recursively (a null extension filter matches all files), to
     * filesList and prints each path; a missing folder adds nothing.
     */
    private void addFilesToList(File folder, List<File> filesList) {

        if (folder.exists()) {
            Collection<File> files = FileUtils.listFiles(folder, null, true);
            for (Iterator iterator = files.iterator(); iterator.hasNext(); ) {
                File file = (File) iterator.next();
                filesList.add(file);
                System.out.println("File = " + file.getAbsolutePath());
            }
        }
    }

    /**
     * Returns 0 without reading apps.
     */
    @Override
    public int push(List<App> apps) {
        return 0;
    }

    /**
     * Obsluga bledow
     */
    @Override
    public String getErrors() {
        return errors;
    }

    @Override
    public void setErrors(String _errorMessage) {
        errors = _errorMessage;
    }


    StringPair ownerGroup;
    Permissions permissions;
}
