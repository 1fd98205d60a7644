/*
 * Writes the app list to output in the backup direction only. backupAppList() sends the app count
 * from state as "max", prints each non-empty App to output, and sends "total" after each one until
 * the list ends or the context's isStop() is true. A non-empty state.getOutputDir() blocks the run
 * and is sent as "error" instead.
 */
package unnamed;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import com.ellevel.gui.BYMApplication;
import com.ellevel.model.App;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Writes one list entry for every app in state, with no package filter here. The selected list is
 * only passed on to entry.printToStream().
 */
public class AppListBackupRunnable implements Runnable {

    private int processedCount = 0;
    private AppBackup state;
    private Handler handler;
    private InputStream input;
    private OutputStream output;
    private Activity activity;
    private boolean backup;
    private List<String> selectedPackages;

    public AppListBackupRunnable(AppBackup state, Handler handler, InputStream input, boolean backup, Activity activity) {
        this.state = state;
        this.handler = handler;
        this.input = input;
        this.backup = backup;
        this.activity = activity;
    }

    public AppListBackupRunnable(AppBackup state, Handler handler, OutputStream output,boolean backup, List<String> selectedPackages, Activity activity) {
        this.state = state;
        this.handler = handler;
        this.output = output;
        this.backup = backup;
        this.activity = activity;
        this.selectedPackages = selectedPackages;
    }

    @Override
    public void run() {
        // There is no restore branch: with backup false, run() returns without touching any
        // stream, and output is not closed.
        if (backup) {
            backupAppList();
        }
    }

    private void backupAppList() {

        // Unlike the other app runnables, size is not capped by a selection, so "max" equals
        // countApps().
        int size = state.countApps();
        BackupFileUtils.writeLog("APPS LIST BKP amnt: " + size);
        if ((size > 0)
                && StringUtils.isEmpty(state.getOutputDir())) {
            BackupFileUtils.sendIntProgress(handler, "max", size);
            for (App entry : state.listApps()) {
                try {
                    BackupFileUtils.writeLog("app :" + entry.getPkg());
                    // Empty entries are skipped with no count and no "total" update.
                    if (entry != null && !entry.isEmpty()) {
                        entry.printToStream(output, selectedPackages);
                        processedCount++;
                        // Stop is checked after counting, so the final count is never sent as
                        // "total".
                        if (BYMApplication.getMyContext().isStop()) {
                            break;
                        }
                        BackupFileUtils.sendIntProgress(handler, "total", processedCount);

                    }
                } catch (Exception e) {
                    Log.e("ElleVel", e.getMessage(), e);
                    BackupFileUtils.writeLog(e.getMessage());
                    processedCount++;
                    BackupFileUtils.sendIntProgress(handler, "total", processedCount);
                }
            }
        } else {
            // Non-empty getOutputDir() text goes out as "error". Otherwise size is 0 or less, and
            // "max" and "total" carry size and 0.
            if (StringUtils.isNotEmpty(state.getOutputDir())){
                BackupFileUtils.sendStringProgress(handler, "error", state.getOutputDir());
            } else {
                BackupFileUtils.sendIntProgress(handler, "max", size);
                BackupFileUtils.sendIntProgress(handler, "total", processedCount);
            }
        }
        // Reached on both branches, so output is closed whether or not anything was written.
        try {
            output.close();
        } catch (IOException e) {
            Log.e("ElleVel", e.getMessage(), e);
            BackupFileUtils.writeLog(e.getMessage());
        }
    }

    /**
     * Same lookup as in AppBackupRunnable: outDir and packageName are joined with no separator,
     * with a fallback to outDir plus the app name from selectedApps, and "" is returned when
     * neither path exists.
     */
    private String resolveAppDir(String outDir, String packageName, List<String> selectedApps) {
        String retVal = "";
        String filePath = outDir + packageName;
        if (BackupFileUtils.fileExists(filePath)) {
            retVal = outDir + packageName;
        } else {
            // check again, this time using app name
            if (selectedApps != null && selectedApps.contains(packageName)) {
                int index = selectedApps.indexOf(packageName);
                String appName = AppUtils.extractAppName(selectedApps.get(index));
                String newPath = outDir + appName;
                if (BackupFileUtils.fileExists(newPath)) {
                    retVal = outDir +appName;
                }
            }
        }
        return retVal;
    }

}
