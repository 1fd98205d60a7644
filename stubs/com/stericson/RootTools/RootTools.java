// Stand-in for the RootTools library (com.stericson.RootTools, not served by Maven Central): the
// commands the app sends to a root shell run in this machine's /bin/sh instead.
package com.stericson.RootTools;

import com.stericson.RootTools.containers.Permissions;
import com.stericson.RootTools.containers.Permissions;
import com.stericson.RootTools.exceptions.RootDeniedException;
import com.stericson.RootTools.execution.Shell;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.concurrent.TimeoutException;

public class RootTools {

    private static Shell shell;

    /**
     * The one shell of the process, opened on first use. The root flag is ignored: the commands
     * run with this process's rights.
     */
    public static synchronized Shell getShell(boolean root) throws IOException, TimeoutException, RootDeniedException {
        if (shell == null || shell.isClosed()) {
            shell = new Shell();
        }
        return shell;
    }

    /**
     * True when the shell can be started; always false under the system property
     * ellevel.root.refused=true, as on a phone whose user refused root.
     */
    public static boolean isAccessGiven() {
        return !Boolean.getBoolean("ellevel.root.refused") && new File(Shell.SHELL).canExecute();
    }

    public static boolean isBusyboxAvailable() {
        return Shell.run("command -v busybox") == 0;
    }

    public static boolean exists(String file) {
        return exists(file, false);
    }

    public static boolean exists(String file, boolean isDir) {
        File f = new File(file);
        return isDir ? f.isDirectory() : f.exists();
    }

    /**
     * Runs "cp [-p] source destination". source and destination are put into the command as
     * given, so they may carry cp flags and shell quoting. remountAsRw has nothing to remount here.
     */
    public static boolean copyFile(String source, String destination, boolean remountAsRw, boolean preserveFileAttributes) {
        return Shell.run("cp " + (preserveFileAttributes ? "-p " : "") + source + " " + destination) == 0;
    }

    /**
     * Runs "cp flags source destination".
     */
    public static boolean copy(String source, String destination, String flags, boolean remountAsRw) {
        return Shell.run("cp " + flags + source + " " + destination) == 0;
    }

    /**
     * The permissions of the file (of the file a symlink points to), or null when it cannot be read.
     */
    public static Permissions getFilePermissionsSymlinks(String file) {
        try {
            String rwx = PosixFilePermissions.toString(Files.getPosixFilePermissions(Paths.get(file)));
            Permissions permissions = new Permissions();
            permissions.setUserPermissions(rwx.substring(0, 3));
            permissions.setGroupPermissions(rwx.substring(3, 6));
            permissions.setOtherPermissions(rwx.substring(6, 9));
            return permissions;
        } catch (IOException e) {
            return null;
        } catch (UnsupportedOperationException e) {
            return null;
        }
    }
}
