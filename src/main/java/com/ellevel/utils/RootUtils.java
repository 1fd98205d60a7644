/*
 * Runs shell commands through a superuser shell. getRootAccess only probes whether "su" starts and
 * exits with status 0, while openRootAccess starts one long-lived su process and stores it and its
 * three streams in the application object. The command methods write to that shared stdin and read
 * replies from its stdout, so openRootAccess must run first and closeRootAccess last. Each reply
 * is delimited either by an echoed end marker or by a line count taken from a first "wc -l" pass.
 * Calls must not overlap, because they share one shell and one output stream.
 */
package com.ellevel.utils;

import android.content.Context;
import android.util.Log;

import com.ellevel.gui.BYMApplication;
import com.ellevel.gui.Constans;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Scanner;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

public class RootUtils {

    /**
     * Echoed on its own line after a command so the reader knows where that command's output
     * stops; a real output line equal to it would end the read early.
     */
    private static final String END_MARKER = "__ROOT_CMD_END__";

    public static boolean getRootAccess() {
        boolean hasRoot = false;
        try {
            Process process = Runtime.getRuntime().exec("su");

            DataOutputStream os = new DataOutputStream(process.getOutputStream());
            // Sending exit makes the probe shell end at once so waitFor returns; the status is 0
            // only when su opened a shell.
            os.writeBytes("exit\n");
            os.flush();
            process.waitFor();
            hasRoot = process.exitValue() == 0 ? true : false;
        } catch (IOException e) {
            Log.e("zipFiles", e.getMessage(), e);
            Utils.log2File("ElleVel", e);
            hasRoot = false;
        } catch (InterruptedException e) {
            Log.e("zipFiles", e.getMessage(), e);
            Utils.log2File("ElleVel", e);
            hasRoot = false;
        }
        return hasRoot;
    }

    public static boolean openRootAccess() {
        boolean hasRoot = true;
        // When a process is already stored nothing is started and true is returned, so repeat
        // calls reuse one shell.
        if (BYMApplication.getMyContext().getRootProcess() == null) {
            try {
                Process process = Runtime.getRuntime().exec("su");

                // The process and streams are stored before any command runs, because every other
                // method fetches them from the application object.
                BYMApplication.getMyContext().setRootProcess(process);
                DataOutputStream os = new DataOutputStream(process.getOutputStream());
                DataInputStream in = new DataInputStream(process.getInputStream());
                DataInputStream er = new DataInputStream(process.getErrorStream());
                BYMApplication.getMyContext().setRootOutputStream(os);
                BYMApplication.getMyContext().setRootInputStream(in);
                BYMApplication.getMyContext().setRootErrorStream(er);

            } catch (IOException e) {
                Log.e("rootAccess", e.getMessage(), e);
                Utils.log2File("ElleVel", e);
                hasRoot = false;
            }
        }
        return hasRoot;
    }

    /**
     * In silent mode the result is true unless writing throws. Otherwise the line is piped into
     * "echo DONE" and the first stdout line is checked for DONE, which shows the shell reached the
     * line, not that the command itself succeeded.
     */
    public static boolean runCmdAsRoot(final String cmd, final boolean silent) {
        boolean success = true;
        String result = null;
        try {
            if (silent) {
                BYMApplication.getMyContext().getRootOutputStream().writeBytes(cmd + " \n");
            } else {
                BYMApplication.getMyContext().getRootOutputStream().writeBytes(cmd + " | echo DONE \n");
            }
            BYMApplication.getMyContext().getRootOutputStream().flush();

            if (!silent) {
                DataInputStream err = BYMApplication.getMyContext().getRootErrorStream();
                DataInputStream in = BYMApplication.getMyContext().getRootIntputStream();

                Scanner scanner = new Scanner(in);
                // Spins until the shell has written something to stdout.
                while (!scanner.hasNext()) {
                }
                result = scanner.nextLine();
                Utils.log2File(result);

                Scanner scannererr = new Scanner(err);
                // stderr is read only while bytes are already buffered, and each line read
                // replaces result, so error text makes the final check false unless that text
                // contains DONE.
                if (err.available() > 0) {
                    while (err.available() > 0 && scannererr.hasNext()) {
                        result = scannererr.nextLine();
                    }
                }
                Utils.log2File(result);
            }
        } catch (IOException e) {
            success = false;
            Log.e("rootAccess", e.getMessage(), e);
            Utils.log2File("ElleVel", e);
        }
        if (!silent) {
            // Replaces the write status in non-silent mode: a reply "DONE" gives true, and a null
            // result gives false.
            success = (result != null && result.contains("DONE"));
        }
        return success;
    }

    /**
     * Only dest is wrapped in Constans.HTML_QUOTATION; source is inserted bare, so a source path
     * with spaces is split by the shell.
     */
    public static boolean cpAsRoot(final String source, final String dest, final boolean silent) {
        // cp -f source "dest"
        return runCmdAsRoot("cp -f " + source + " " + Constans.HTML_QUOTATION + dest + Constans.HTML_QUOTATION, silent);
    }

    public static boolean cpAsRootExtra(final String source, final String dest, final boolean silent, String extra) {
        // cp -f<extra> source "dest"
        StringBuilder builder=new StringBuilder();
        builder.append("cp -f");
        // extra is joined straight after -f with no space, so extra "p" gives "cp -fp"; null or
        // empty adds nothing.
        if(StringUtils.isNotEmpty(extra)) {
            builder.append(extra);
        }
        builder.append(" ");
        builder.append(source);
        builder.append(" ");
        builder.append(Constans.HTML_QUOTATION);
        builder.append(dest);
        builder.append(Constans.HTML_QUOTATION);

        return runCmdAsRoot(builder.toString(), silent);
    }

    public static ArrayList<String> runLsAsRoot(String dir) {
        ArrayList<String> result = new ArrayList<String>();
        try {
            // The echo of the marker follows ls as a second command so the loop can stop at it
            // instead of blocking for more output.
            BYMApplication.getMyContext().getRootOutputStream().writeBytes("ls -l " + dir + " \necho " + END_MARKER + " \n");
            BYMApplication.getMyContext().getRootOutputStream().flush();

            DataInputStream in = BYMApplication.getMyContext().getRootIntputStream();
            Scanner scanner = new Scanner(in);
            if (!scanner.hasNext()) {
                // Spins until the first output arrives.
                while (!scanner.hasNext()) {
                }
            }
            // Lines before the marker are kept in order and the marker itself is dropped; if the
            // stream ends first the partial list is returned.
            while (scanner.hasNext()) {
                String line = scanner.nextLine();
                if (END_MARKER.equals(line)) {
                    break;
                }
                result.add(line);

            }
        } catch (IOException e) {
            Log.e("rootAccess", e.getMessage(), e);
            Utils.log2File("ElleVel", e);
        }
        return result;
    }

    public static ArrayList<String> runCmdWithOutputAsRoot(final String cmd) {
        ArrayList<String> result = new ArrayList<String>();
        try {
            // Same marker scheme as runLsAsRoot, applied to any command.
            BYMApplication.getMyContext().getRootOutputStream().writeBytes(cmd + "  \necho " + END_MARKER + " \n");
            BYMApplication.getMyContext().getRootOutputStream().flush();

            DataInputStream in = BYMApplication.getMyContext().getRootIntputStream();

            Scanner scanner = new Scanner(in);
            while (!scanner.hasNext()) {
            }
            while (scanner.hasNext()) {
                String line = scanner.nextLine();
                if (END_MARKER.equals(line)) {
                    break;
                }
                result.add(line);

            }
        } catch (IOException e) {
            Log.e("rootAccess", e.getMessage(), e);
            Utils.log2File("ElleVel", e);
        }
        return result;
    }

    public static ArrayList<String> runFindAsRoot(final String path, final String expression) {
        ArrayList<String> result = new ArrayList<String>();
        try {
            // The pattern is single-quoted so the shell passes it to find unexpanded; path is not
            // quoted.
            String cmd = "find " + path + " -name '" + expression + "'";
            // The first pass pipes find into wc -l to learn how many lines the second pass will
            // print, since find's own output has no end marker.
            BYMApplication.getMyContext().getRootOutputStream().writeBytes(cmd + " | wc -l \n");
            BYMApplication.getMyContext().getRootOutputStream().flush();

            DataInputStream in = BYMApplication.getMyContext().getRootIntputStream();
            Scanner scanner = new Scanner(in);
            if (!scanner.hasNext()) {
                while (!scanner.hasNext()) {
                }
            }
            final String wordCount = scanner.nextLine();
            // A count starting with "0" means no match and skips the second find.
            // NumberUtils.toInt gives 0 for text that is not a number, so then nothing is read.
            if (!wordCount.startsWith("0")) {
                int wc = NumberUtils.toInt(wordCount);
                BYMApplication.getMyContext().getRootOutputStream().writeBytes(cmd + " \n");
                BYMApplication.getMyContext().getRootOutputStream().flush();
                if (!scanner.hasNext()) {
                    while (!scanner.hasNext()) {
                    }
                }
                // Reads exactly wc lines, for example three for a count of "3", stopping sooner
                // only if the stream ends.
                while (wc > 0 && scanner.hasNext()) {
                    String line = scanner.nextLine();
                    result.add(line);
                    wc--;
                }
            }
        } catch (IOException e) {
            Log.e("rootAccess", e.getMessage(), e);
            Utils.log2File("ElleVel", e);
        }
        return result;
    }

    /**
     * Follows the same count-then-list steps as runFindAsRoot and returns the matched paths in the
     * order find prints them.
     */
    public static ArrayList<String> runFindAsRootSilent(final String path, final String expression, Context context) {
        ArrayList<String> result = new ArrayList<String>();

        Utils.getCacheDir(context);

        try {
            String cmd = "find " + path + " -name '" + expression + "'";
            BYMApplication.getMyContext().getRootOutputStream().writeBytes(cmd + " | wc -l \n");
            BYMApplication.getMyContext().getRootOutputStream().flush();

            DataInputStream in = BYMApplication.getMyContext().getRootIntputStream();
            Scanner scanner = new Scanner(in);
            if (!scanner.hasNext()) {
                while (!scanner.hasNext()) {
                }
            }
            final String wordCount = scanner.nextLine();
            if (!wordCount.startsWith("0")) {
                int wc = NumberUtils.toInt(wordCount);
                BYMApplication.getMyContext().getRootOutputStream().writeBytes(cmd + " \n");
                BYMApplication.getMyContext().getRootOutputStream().flush();
                if (!scanner.hasNext()) {
                    while (!scanner.hasNext()) {
                    }
                }
                while (wc > 0 && scanner.hasNext()) {
                    String line = scanner.nextLine();
                    result.add(line);
                    wc--;
                }

            }
        } catch (IOException e) {
            Log.e("rootAccess", e.getMessage(), e);
            Utils.log2File("ElleVel", e);
        }
        return result;
    }

    public static boolean closeRootAccess() {
        boolean success = false ;
        // Acts only when an output stream is stored; otherwise false is returned.
        if (BYMApplication.getMyContext().getRootOutputStream() != null) {
            try {
                BYMApplication.getMyContext().getRootOutputStream().writeBytes("exit\n");
                BYMApplication.getMyContext().getRootOutputStream().flush();
                BYMApplication.getMyContext().getRootProcess().waitFor();

                // Clearing all four fields lets openRootAccess start a fresh shell; if writing or
                // waiting throws, they stay set and false is returned.
                BYMApplication.getMyContext().setRootOutputStream(null);
                BYMApplication.getMyContext().setRootInputStream(null);
                BYMApplication.getMyContext().setRootErrorStream(null);
                BYMApplication.getMyContext().setRootProcess(null);
                success = true;
            } catch (IOException e) {
                Log.e("rootAccess", e.getMessage(), e);
                Utils.log2File("ElleVel", e);
            } catch (InterruptedException e) {
                Log.e("rootAccess", e.getMessage(), e);
                Utils.log2File("ElleVel", e);
            }
        }
        return success;
    }

}
