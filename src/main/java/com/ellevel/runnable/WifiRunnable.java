package com.ellevel.runnable;

import android.os.Handler;
import android.util.Log;

import com.ellevel.dao.WifiDAO;
import com.ellevel.model.Wifi;
import com.ellevel.utils.RootUtils;
import com.ellevel.utils.Utils;

import unnamed.WpaSupplicantConfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * This is class which wrap all method required to backup and restore WiFi networks
 */
public class WifiRunnable implements Runnable {

    private WifiDAO dao;
    private Handler mHandler;
    private boolean backup;
    private InputStream input;
    private OutputStream output;
    private int mProgressStatus = 0;

    /**
     * Constructs new object using given settings and restore mode.
     *
     * @param dao    Data Access Object
     * @param h      Message handler
     * @param input  Input stream
     * @param backup Flag which set task. If true it means backup, otherwise restore.
     */
    public WifiRunnable(WifiDAO dao, Handler h, InputStream input, boolean backup) {
        this.dao = dao;
        mHandler = h;
        this.input = input;
        this.backup = backup;
    }


    /**
     * Constructs new Runnable task using given parameters. It was created to backup WiFi networks.
     *
     * @param dao    Data Access Object
     * @param h      Message handler
     * @param out    Output stream to which networks are written
     * @param backup Flag which set task. If true it means backup, otherwise restore.
     */
    public WifiRunnable(WifiDAO dao, Handler h, OutputStream out, boolean backup) {
        this.dao = dao;
        mHandler = h;
        output = out;
        this.backup = backup;
    }


    @Override
    public void run() {
        if (backup) {
            runBackup();
        } else {
            runRestoreNew();
        }
    }

    /**
     * Executes backup Wifi networks using Runnable mechanism and root access.
     */
    private void runBackup() {
        // Root access is opened before dao.init. dao.clean runs through finally even if the backup
        // throws.
        RootUtils.openRootAccess();
        try {
            dao.init();
            int amount = dao.getAmount();
            // A non-empty error string blocks the backup even when amount is positive, and the
            // error is reported instead.
            if (amount > 0 && StringUtils.isEmpty(dao.getErrors())) {
                Utils.sendMessage(mHandler, "max", amount);
                int sent = 0;
                // All networks are loaded into one list. max is amount, but total counts list
                // entries, so the two match only when get returns amount networks.
                List<Wifi> networks = dao.get();
                for (Wifi network : networks) {
                    if (network != null && !network.isEmpty()) {
                        network.printToStream(output);
                    }
                    mProgressStatus = ++sent;
                    Utils.sendMessage(mHandler, "total", mProgressStatus);
                }
            } else if (StringUtils.isNotEmpty(dao.getErrors())) {
                Utils.sendMessage(mHandler, "error", dao.getErrors());
            } else {
                Utils.sendMessage(mHandler, "max", amount);
                Utils.sendMessage(mHandler, "total", mProgressStatus);
            }
        } finally {
            try {
                output.close();
            } catch (IOException e) {
                Log.e("ElleVel", e.getMessage(), e);
                Utils.log2File(e.getMessage());
            }
            try {
                dao.clean();
            } finally {
                RootUtils.closeRootAccess();
            }
        }
    }


    /**
     * Restores WiFi networks loaded from the input stream using root access.
     */
    private void runRestoreNew() {
        int progress = 0;
        int restored = 0;
        Utils.sendMessage(mHandler, "total", progress);
        // The whole stream is parsed before anything is pushed. With no networks, root access and
        // the DAO are never touched, but errors are still checked.
        List<Wifi> networks = WpaSupplicantConfig.parseStream(input);
        if (networks.size() > 0) {
            RootUtils.openRootAccess();
            dao.init();
            try {
                restored = dao.pushWifis(networks);
            } finally {
                dao.clean();
                RootUtils.closeRootAccess();
            }
        }
        if (StringUtils.isNotEmpty(dao.getErrors())) {
            Utils.sendMessage(mHandler, "error", dao.getErrors());
        } else {
            // total is set to the number of networks read, not the number restored.
            Utils.sendMessage(mHandler, "total", networks.size());
            Utils.sendMessage(mHandler, "restored", restored);
        }
        // Input is closed whether or not anything was restored or an error was reported.
        try {
            input.close();
        } catch (IOException e) {
            Log.e("ElleVel", e.getMessage(), e);
            Utils.log2File(e.getMessage());
        }
        // Restore always ends with max 0.
        Utils.sendMessage(mHandler, "max", 0);
    }
}
