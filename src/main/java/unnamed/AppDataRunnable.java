/*
 * Copies selected apps' private data into archives and puts it back, reporting progress through
 * the Handler under "max", "total", "restored" and "error". Backup takes its package filter from
 * the context's getSelectedAppsDataPackages(), zips each matching App from state with zipAppData()
 * and hands the archive to SafFileUtils. Restore walks the context's selected data labels and
 * unzips each matching archive into a tmp folder under the attachments directory. It then calls
 * state.restoreAppData() with the package at the same position in getSelectedAppsDataPackages(),
 * retrying under other storage roots if that call fails. state.getOutputDir() acts as an error
 * flag: restore clears it, and a non-empty value blocks backup and is sent as "error".
 */
package unnamed;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import com.ellevel.gui.BYMApplication;
import com.ellevel.model.App;
import com.ellevel.utils.RootUtils;
import com.stericson.RootTools.RootTools;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Backs up or restores per-app data archives. Both directions take RootUtils.openRootAccess() and
 * release it in a finally block.
 */
public class AppDataRunnable implements Runnable {

    /**
     * Progress count in both directions; in restore it is also the index into the packages array.
     */
    private int processedCount = 0;
    private AppBackup state;
    private Handler handler;
    private InputStream input;
    private OutputStream output;
    private Activity activity;
    private boolean backup;
    private List<String> selectedPackages;

    public AppDataRunnable(AppBackup state, Handler handler, InputStream input, boolean backup, Activity activity) {
        this.state = state;
        this.handler = handler;
        this.input = input;
        this.backup = backup;
        this.activity = activity;
    }

    public AppDataRunnable(AppBackup state, Handler handler, OutputStream output,boolean backup, List<String> selectedPackages, Activity activity) {
        this.state = state;
        this.handler = handler;
        this.output = output;
        this.backup = backup;
        this.activity = activity;
        this.selectedPackages = selectedPackages;
    }

    @Override
    public void run() {
        if (backup) {
            backupAppData();
        } else {
            restoreAppData();
        }
    }

    private void backupAppData() {

        RootUtils.openRootAccess();
        // The package filter comes from the application context, not the constructor; the
        // constructor list is only passed on to entry.printToStream(). A null selection leaves the list
        // empty, so size becomes 0.
        String[] selected = BYMApplication.getMyContext().getSelectedAppsDataPackages();
        List<String> selectedPackages = new ArrayList<String>();
        if (selected != null) {
            selectedPackages = Arrays.asList(selected);
        }

        try {
            // size is capped by the selection count only for "max"; the loop still visits every
            // app and filters with contains().
            int size = state.countApps();
            BackupFileUtils.writeLog("APP Data BKP amnt: " + size);
            BackupFileUtils.writeLog("selected: " + selectedPackages.size());
            if (selectedPackages.size() < size){
                size = selectedPackages.size();
            }
            if ((size > 0)
                    && StringUtils.isEmpty(state.getOutputDir())) {
                String outDir = BackupFileUtils.getApplicationsDataDirectory(activity);
                String fileName = "";
                BackupFileUtils.sendIntProgress(handler, "max", size);
                for (App entry : state.listApps()) {
                    try {
                        BackupFileUtils.writeLog("app :" + entry.getPkg());
                        if (entry != null && !entry.isEmpty() && selectedPackages.contains(entry.getPkg())) {
                            // zipAppData() returns the archive path. An empty path skips the
                            // output entry and the SAF copy, but the app still counts.
                            fileName = state.zipAppData(entry, outDir);
                            BackupFileUtils.writeLog("app data copied:" + fileName);
                            if (StringUtils.isNotEmpty(fileName)){
                                entry.printToStream(output, this.selectedPackages);
                                SafFileUtils.copyFileToSaf(activity, fileName);
                            }
                            processedCount++;
                            // Breaking on stop skips the "total" update for the app just counted.
                            if (BYMApplication.getMyContext().isStop()) {
                                break;
                            }
                            BackupFileUtils.sendIntProgress(handler, "total", processedCount);
                        }
                    } catch (Exception e) {
                        // A failure in one app is logged and counted, and the loop goes on to the
                        // next app.
                        Log.e("ElleVel", e.getMessage(), e);
                        BackupFileUtils.writeLog(e.getMessage());
                        processedCount++;
                        BackupFileUtils.sendIntProgress(handler, "total", processedCount);
                    }
                }
            } else {
                // Non-empty getOutputDir() text is forwarded as "error". Otherwise size is 0 or
                // less, and "max" and "total" go out carrying size and 0.
                if (StringUtils.isNotEmpty(state.getOutputDir())){
                    BackupFileUtils.sendStringProgress(handler, "error", state.getOutputDir());
                } else {
                    BackupFileUtils.sendIntProgress(handler, "max", size);
                    BackupFileUtils.sendIntProgress(handler, "total", processedCount);
                }
            }
            // Closed inside the outer try, so root access is released only after the output is
            // closed.
            try {
                output.close();
            } catch (IOException e) {
                Log.e("ElleVel", e.getMessage(), e);
                BackupFileUtils.writeLog(e.getMessage());
            }
        } finally {
            RootUtils.closeRootAccess();
        }
    }

    private void restoreAppData() {
        // Cleared before the run; this method never writes failure text back.
        state.setOutputDir("");
        RootUtils.openRootAccess();

        try {
            // The root shell is requested once up front. A failure is only logged, and the restore
            // goes on.
            RootTools.getShell(true);
        } catch (Exception e) {
            BackupFileUtils.logException(e);
            Log.e("ElleVel", e.getMessage(), e);
        }
        processedCount = 0;

        String[] selected = BYMApplication.getMyContext().getSelectedAppsData();
        // packages is indexed only once an archive is found; a null or shorter array makes that
        // indexing throw into the per-label catch.
        String[] packages = BYMApplication.getMyContext().getSelectedAppsDataPackages();
        List<String> selectedLabels = new ArrayList<String>();
        if (selected != null) {
            selectedLabels = Arrays.asList(selected);
        }
        int successCount = 0;

        try {
            // Only the selected labels drive the loop. With none, the finally block reports 0
            // restored and sends "max" 0.
            if (selectedLabels.size() > 0) {

                String inDir = BackupFileUtils.getApplicationsDataDirectory(activity);
                String appFileName = "";
                BackupFileUtils.sendIntProgress(handler, "total", 0);
                for (String app : selectedLabels) {
                    try {
                        // The archive name comes from the label, passed through
                        // AppUtils.extractAppName() and then normalizeName(), and is joined to
                        // inDir with no separator.
                        String appLabel = normalizeName(AppUtils.extractAppName(app));
                        appFileName = inDir + appLabel;
                        if (BackupFileUtils.fileExists(appFileName)) {
                            boolean result = false;
                            String extractDir = BackupFileUtils.getAttachmentsDirectory(activity);
                            // The tmp folder is removed and recreated for every app, so files from
                            // the previous archive are not mixed in.
                            if (BackupFileUtils.fileExists(extractDir + "tmp")) {
                                BackupFileUtils.deleteRecursively(extractDir + "tmp");
                            }
                            BackupFileUtils.makeDirectories(extractDir + "tmp");
                            // Extracts with subdirectories into place; the returned name is only
                            // used in the log line.
                            String fileName = BackupFileUtils.unzipFileWithSubDirsZip4j(appFileName, activity);
                            // Labels and packages are paired by position through processedCount,
                            // which rises once for every label.
                            String currpath = "/data/data/" + packages[processedCount];
                            // Checks the package's data folder through the root shell. If it is
                            // missing, nothing is restored, but the label still counts.
                            result = RootTools.exists(currpath, true);

                            // On stop the method returns at once: this label is not counted, its
                            // tmp folder is left in place, and only the finally block runs.
                            if (BYMApplication.getMyContext().isStop()){
                                return;
                            }

                            if (result) {
                                // check if the extracted data contains the package folder
                                boolean hasSharedPrefs = false;
                                // hasSharedPrefs is true when tmp contains an entry named after
                                // the package; any error in this check counts as false.
                                File sharedPrefsDir = new File(extractDir + "tmp/");
                                try {
                                    File sharedPref = new File(extractDir + "tmp/" + packages[processedCount]);
                                    hasSharedPrefs = FileUtils.directoryContains(sharedPrefsDir, sharedPref);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    hasSharedPrefs = false;
                                }

                                result = state.restoreAppData(extractDir, packages[processedCount], hasSharedPrefs);
                                // Retry roots: when the attachments path contains "Android/data"
                                // past its first character, the part from there on is tried under
                                // three other storage roots in turn, stopping at the first
                                // success. For example, a path ending in "Android/data/x/" is
                                // retried as "/data/media/0/Android/data/x/".
                                if (!result) {
                                    int ind = extractDir.indexOf("Android/data");
                                    if (ind > 0) {
                                        String newfileName = "/data/media/0/" + extractDir.substring(ind);
                                        result = state.restoreAppData(newfileName, packages[processedCount], hasSharedPrefs);
                                        if (!result) {
                                            newfileName = "/storage/emulated/legacy/" + extractDir.substring(ind);
                                            result = state.restoreAppData(newfileName, packages[processedCount], hasSharedPrefs);
                                        }
                                        if (!result) {
                                            newfileName = "/storage/sdcard0/" + extractDir.substring(ind);
                                            result = state.restoreAppData(newfileName, packages[processedCount], hasSharedPrefs);
                                        }
                                    }
                                }
                                if (result) {
                                    successCount++;
                                }
                                // tmp is deleted and the app's background process killed only when
                                // its data folder existed; otherwise tmp stays until the next
                                // app's cleanup.
                                FileUtils.deleteDirectory(new File(extractDir + "tmp"));
                                //kill background
                                AppUtils.killBackgroundApp(activity, packages[processedCount]);
                            }
                            processedCount++;
                            BackupFileUtils.sendIntProgress(handler, "total", processedCount);
                            BackupFileUtils.writeLog("restored appData:" + fileName);
                        } else {
                            // A missing archive still advances processedCount, keeping the
                            // pairing, but sends no "total".
                            processedCount++;
                        }
                    } catch (Exception e) {
                        // Errors count the label and send "total"; the next label then pairs with
                        // the next package.
                        Log.e("ElleVel", e.getMessage(), e);
                        BackupFileUtils.writeLog(e.getMessage());
                        processedCount++;
                        BackupFileUtils.sendIntProgress(handler, "total", processedCount);
                    }
                }
            }
        } finally {

            // Reports how many restoreAppData() calls succeeded, sent before root access is
            // closed.
            BackupFileUtils.sendIntProgress(handler, "restored", successCount);
            RootUtils.closeRootAccess();
            BackupFileUtils.sendIntProgress(handler, "max", 0);
        }
    }

    /**
     * Strips one leading "/" and, when the second-to-last character is '-', the last two
     * characters; for example "/Mail-1" becomes "Mail" and "" stays "". A label of just "-" makes
     * charAt(-1) throw.
     */
    private static String normalizeName(String label) {
        int clipStart = label.startsWith("/") ? 1 : 0;
        int clipEnd = label.contains("-") && label.charAt(label.length()-2) == '-' ? label.length()-2 : label.length();
        return label.substring(clipStart, clipEnd);
    }
}
