/*
 * Backs up or restores installed apps as archive files, driven by the app selection held in the
 * BYMApplication context rather than by the constructor's list. Backup zips each selected,
 * non-empty App from state into the applications directory, writes its entry to output and copies
 * the archive out through SafFileUtils. Restore finds each selected package's archive, unzips it
 * and installs the first extracted file while root access is open. Both report "max" and "total"
 * through the Handler, restore adds "restored", and both end early once the context's isStop() is
 * true. state.getOutputDir() is shared between them: restore clears it and appends failure text,
 * and backup will not run while it is non-empty, sending it as "error" instead.
 */
package unnamed;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import com.ellevel.gui.AppLabelItem;
import com.ellevel.gui.BYMApplication;
import com.ellevel.model.App;
import com.ellevel.utils.RootUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class AppBackupRunnable implements Runnable {

    private int processedCount = 0;
    /**
     * Shared with other runnables; its output-dir value doubles as failure text between restore
     * and backup.
     */
    private AppBackup state;
    private Handler handler;
    private InputStream input;
    private OutputStream output;
    private Activity activity;
    private boolean backup;
    private List<String> selectedPackages;

    public AppBackupRunnable(AppBackup state, Handler handler, InputStream input, boolean backup, Activity activity) {
        this.state = state;
        this.handler = handler;
        this.input = input;
        this.backup = backup;
        this.activity = activity;
    }

    public AppBackupRunnable(AppBackup state, Handler handler, OutputStream output,boolean backup, List<String> selectedPackages, Activity activity) {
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
            backupApps();
        } else {
            restoreApps();
        }
    }

    private void backupApps() {

        // The package filter comes from the application context; the constructor list is only
        // passed on to entry.printToStream().
        String[] selected = BYMApplication.getMyContext().getSelectedAppsPackages();
        // A null selection leaves this list empty, which makes size 0 below, so nothing is zipped.
        List<String> selectedPackages = new ArrayList<String>();
        if (selected != null) {
            selectedPackages = Arrays.asList(selected);
        }

        int size = state.countApps();
        BackupFileUtils.writeLog("APP BKP amnt: " + size);
        BackupFileUtils.writeLog("selected: " + selectedPackages.size());
        // size is capped at the selection count only for "max"; for example, 40 apps with 5
        // selected gives "max" 5. The loop still walks every app and uses contains() to pick them.
        if (selectedPackages.size() < size){
            size = selectedPackages.size();
        }
        if ((size > 0)
                && StringUtils.isEmpty(state.getOutputDir())) {
            String outDir = BackupFileUtils.getApplicationsDirectory(activity);
            String fileName = "";
            BackupFileUtils.sendIntProgress(handler, "max", size);
            for (App entry : state.listApps()) {
                try {
                    BackupFileUtils.writeLog("app :" + entry.getPkg());
                    if (entry != null && !entry.isEmpty() && selectedPackages.contains(entry.getPkg())) {
                        // zipApk() returns the archive path. An empty path means nothing is
                        // written to output or copied out, yet the app still counts as processed.
                        fileName = state.zipApk(entry, outDir);
                        if (StringUtils.isNotEmpty(fileName)) {
                            entry.printToStream(output, this.selectedPackages);
                            SafFileUtils.copyFileToSaf(activity, fileName);
                        }
                        BackupFileUtils.writeLog("app copied:" + entry.getPkg());
                        processedCount++;
                        // On stop the loop breaks after counting, so the last processedCount is
                        // never sent as "total".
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
            // Reached when nothing is selected, when no apps exist, or when failure text from an
            // earlier restore is still in getOutputDir().
            if (StringUtils.isNotEmpty(state.getOutputDir())){
                BackupFileUtils.sendStringProgress(handler, "error", state.getOutputDir());
            } else {
                BackupFileUtils.sendIntProgress(handler, "max", size);
                BackupFileUtils.sendIntProgress(handler, "total", processedCount);
            }
        }
        try {
            output.close();
        } catch (IOException e) {
            Log.e("ElleVel", e.getMessage(), e);
            BackupFileUtils.writeLog(e.getMessage());
        }
    }

    private void restoreApps() {
        // Cleared first so that only this run's failures end up in the text.
        state.setOutputDir("");
        RootUtils.openRootAccess();
        processedCount = 0;
        int restoredCount = 0;

        // The package array drives the loop. The label list is only used by resolveAppDir() to
        // find archives saved under an app name.
        String[] selected = BYMApplication.getMyContext().getSelectedApps();
        String[] selectedApks = BYMApplication.getMyContext().getSelectedAppsPackages();
        List<String> selectedLabels = new ArrayList<String>();
        List<String> selectedPackages = new ArrayList<String>();
        if (selected != null) {
            selectedLabels = Arrays.asList(selected);
        }
        if (selectedApks != null) {
            selectedPackages = Arrays.asList(selectedApks);
        }
        try {
            BackupFileUtils.writeLog("selected: " + selectedPackages.size());
            // With no packages selected, only the finally block runs, sending "restored" 0 and
            // "max" 0.
            if (selectedPackages.size() > 0) {

                String inDir = BackupFileUtils.getApplicationsDirectory(activity);
                String apkName = "";
                BackupFileUtils.sendIntProgress(handler, "total", 0);
                for (String apk : selectedPackages) {
                    try {
                        // A package whose archive is not found is skipped with no count and no
                        // "total" update.
                        apkName = resolveAppDir(inDir, apk, selectedLabels);
                        if (BackupFileUtils.fileExists(apkName)) {
                            // Only the first extracted file is installed. An empty extraction
                            // leaves installed false, so the app is reported as failed.
                            ArrayList<String> files = BackupFileUtils.unzipFileZip4j(apkName, activity);
                            boolean installed = false;
                            if (files.size() > 0) {
                                installed = state.installApk(files.get(0));
                            }
                            // The label starts as the package of the current loop entry.
                            String appLabel = apk;
                            // An AppLabelItem built around the package is matched against the
                            // context's selected labels with contains() and indexOf(); when an
                            // equal item is found, its label replaces the package name in the
                            // failure text.
                            AppLabelItem item = new AppLabelItem("", appLabel, "", null, false);
                            if (BYMApplication.getMyContext().getSelectedAppsLabels().contains(item)) {
                                int index = BYMApplication.getMyContext().getSelectedAppsLabels().indexOf(item);
                                AppLabelItem selectedItem = BYMApplication.getMyContext().getSelectedAppsLabels().get(index);
                                appLabel = selectedItem.label;
                            }
                            // Every failed apk is appended, e.g. "Maps failed Mail failed ". The
                            // text stays until the next restore clears it.
                            if (!installed) {
                                state.setOutputDir(state.getOutputDir() + appLabel + " failed ");
                            } else {
                                restoredCount++;
                            }
                            processedCount++;
                            // Stopping breaks before the "total" update and the log line; the
                            // finally block still reports the counts.
                            if (BYMApplication.getMyContext().isStop()){
                                break;
                            }
                            BackupFileUtils.sendIntProgress(handler, "total", processedCount);
                            BackupFileUtils.writeLog("restored app:" + files.get(0) + " result:" + installed);
                        }
                    } catch (Exception e) {
                        Log.e("ElleVel", e.getMessage(), e);
                        BackupFileUtils.writeLog(e.getMessage());
                        processedCount++;
                        BackupFileUtils.sendIntProgress(handler, "total", processedCount);
                    }
                }
            }
        } finally {

            // "restored" carries the installed count, and unlock runs even after a stop.
            BackupFileUtils.sendIntProgress(handler, "restored", restoredCount);
            // Paired with the openRootAccess() at the top of the method.
            RootUtils.closeRootAccess();
            BackupFileUtils.sendIntProgress(handler, "max", 0);
        }
    }

    /**
     * Joins strings with no separator, so outDir must end with one; for example "apps/" and
     * "com.x" give "apps/com.x". The app-name fallback is tried only when selectedApps holds an
     * element equal to packageName, and "" is returned when neither path exists.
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
