/*
 * Runnable that backs up or restores saved Wi-Fi networks through a WifiConfigStore and reports
 * progress to a Handler under the keys "max", "total", "restored" and "error". Backup writes each
 * network to the output stream; restore parses the input stream and adds the networks to the
 * store. Each direction opens root access and calls applyConfig before using the store, then calls
 * deleteConfig and closes root access.
 */
package unnamed;

import android.os.Handler;
import android.util.Log;

import com.ellevel.gui.BYMApplication;
import com.ellevel.model.Wifi;
import com.ellevel.utils.RootUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class DictionaryRestoreRun  implements Runnable {

	private WifiConfigStore database;
	private Handler handler;
	private boolean backup;
    private InputStream input;
    private OutputStream output;
    private int processed = 0;

    /**
     * Restore constructor: only the input stream is set, so use it with doBackup false.
     */
    public DictionaryRestoreRun(WifiConfigStore wifiDatabase,
								Handler restoreHandler,
								InputStream inputStream,
								boolean doBackup) {
        database = wifiDatabase;
        handler = restoreHandler;
        input = inputStream;
        backup = doBackup;
    }

    /**
     * Backup constructor: only the output stream is set, so use it with doBackup true.
     */
    public DictionaryRestoreRun(WifiConfigStore wifiDatabase,
                            Handler restoreHandler,
                            OutputStream outputStream,
                            boolean doBackup) {
        database = wifiDatabase;
        handler = restoreHandler;
        output = outputStream;
        backup = doBackup;
    }

    @Override
    public void run() {
        if (backup) {
            backupNetworks();
        } else {
            restoreNetworks();
        }
	}

    private void backupNetworks() {
        RootUtils.openRootAccess();
        try {
            database.applyConfig();

            // init backup
            int countAll = database.getNetworkCount();

            // A zero count or an error message skips the loop; with no error, max and total are
            // still sent as zero so the progress display can finish.
            if (countAll > 0 && StringUtils.isEmpty(database.getErrorMessage())) {

                // Send max to progress bar
                BackupFileUtils.sendIntProgress(handler, "max", countAll);

                for (Wifi network : database.getNetworks()) {
                   if (network != null && !network.isEmpty()) {
                        network.printToStream(output);
                    }
                    // processed counts every entry, including null or empty ones, so total reaches
                    // countAll when the run is not stopped.
                    processed++;

                    // The stop flag is read after writing, so the network just written stays in
                    // the output but its progress update is not sent.
                    if (BYMApplication.getMyContext().isStop()) {
                        break;
                    }

                    // update progress bar
                    BackupFileUtils.sendIntProgress(handler, "total", processed);
                }
            } else {
                if (StringUtils.isNotEmpty(database.getErrorMessage())) {
                    BackupFileUtils.sendStringProgress(handler,"error", database.getErrorMessage());
                } else {
                    BackupFileUtils.sendIntProgress(handler, "max", countAll);
                    BackupFileUtils.sendIntProgress(handler, "total", processed);
                }
            }
        } finally {
            // The finally block runs even if the store throws, so the config is removed, the
            // stream closed and root access released in every case.
            database.deleteConfig();
            try {
                output.close();
            } catch (IOException e) {
                Log.e("ElleVel", e.getMessage(), e);
                BackupFileUtils.writeLog(e.getMessage());
            }
            RootUtils.closeRootAccess();
        }
    }

    /**
     * Import networks
     */
    private void restoreNetworks() {
        BackupFileUtils.sendIntProgress(handler, "total", 0);

        List<Wifi> networks = WpaSupplicantConfig.parseStream(input);

        // add networks
        int restoredCount = 0;
        // Root access is opened only when parsing found at least one network.
        if (networks.size() > 0) {
            RootUtils.openRootAccess();
            database.applyConfig();
            try {
                restoredCount = database.addNetworks(networks);
            } finally {
                database.deleteConfig();
                RootUtils.closeRootAccess();
            }
        }

        // send result
        if (StringUtils.isNotEmpty(database.getErrorMessage())) {
            BackupFileUtils.sendStringProgress(handler,
                    "error",
                    database.getErrorMessage()
            );
        } else {
            // total is the number of parsed networks; restored is the number the store reports as
            // added.
            BackupFileUtils.sendIntProgress(handler, "total", networks.size());
            BackupFileUtils.sendIntProgress(handler, "restored", restoredCount);
        }

        try {
            input.close();
        } catch (IOException e) {
            Log.e("ElleVel", e.getMessage(), e);
            BackupFileUtils.writeLog(e.getMessage());
        }

        // reset
        BackupFileUtils.sendIntProgress(handler, "max", 0);
    }
}
