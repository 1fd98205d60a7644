/*
 * Holds settings for root-level app work and opens a root shell through RootTools. The
 * one-argument constructor leaves restore false; the two-argument one sets overwrite and marks the
 * instance as restoring. init must succeed before shell is usable. On an I/O failure, a timeout or
 * denied root, it logs to logcat and to file and returns false, leaving shell unassigned.
 */
package com.ellevel.dao;

import android.content.Context;
import android.util.Log;

import com.ellevel.utils.Utils;
import com.stericson.RootTools.RootTools;
import com.stericson.RootTools.containers.Permissions;
import com.stericson.RootTools.exceptions.RootDeniedException;
import com.stericson.RootTools.execution.Shell;

import unnamed.StringPair;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

public class AppDAORootUtilsImpl {
    //VARIABLES
    private Context context;
    private boolean overwrite;
    private boolean restore;
    private String errors;

    //Root Shell
    Shell shell;

    //Root Permissions
    Permissions permissions;
    StringPair ownerGroup;

    private boolean restoreFinished = false;

    public AppDAORootUtilsImpl(Context context) {
        this.context = context;
        this.restore = false;
    }

    public AppDAORootUtilsImpl(Context context, boolean overwrite) {
        this(context);
        this.overwrite = overwrite;
        this.restore = true;
    }

    public boolean init(){
        boolean success = true;
        try {
            // Passing true asks RootTools for a root shell rather than a normal one.
            shell = RootTools.getShell(true);
        } catch (IOException e) {
            success = false;
            Log.e("ElleVel", e.getMessage(), e);
            Utils.log2File(e.getMessage());
        } catch (TimeoutException e) {
            success = false;
            Log.e("ElleVel", e.getMessage(), e);
            Utils.log2File(e.getMessage());
        } catch (RootDeniedException e) {
            success = false;
            Log.e("ElleVel", e.getMessage(), e);
            Utils.log2File(e.getMessage());
        }
        return success;
    }
}
