// Stand-in for the RootTools library's root shell (com.stericson.RootTools, not served by Maven
// Central): each added command runs in this machine's /bin/sh, on a thread of its own, and reports
// its output lines and exit code to the command's callbacks.
package com.stericson.RootTools.execution;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class Shell {

    public static final String SHELL = "/bin/sh";

    private boolean closed = false;

    /**
     * Runs the command and calls commandOutput for each line it prints (stdout and stderr), then
     * commandCompleted with its exit code, or commandTerminated when it could not run.
     */
    public CommandCapture add(final CommandCapture command) throws IOException {
        if (closed) {
            throw new IOException("Unable to add commands to a closed shell");
        }
        Thread runner = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ProcessBuilder pb = new ProcessBuilder(SHELL, "-c", command.getCommand());
                    pb.redirectErrorStream(true);
                    Process process = pb.start();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        command.commandOutput(command.getId(), line);
                    }
                    command.commandCompleted(command.getId(), process.waitFor());
                } catch (IOException e) {
                    command.commandTerminated(command.getId(), e.getMessage());
                } catch (InterruptedException e) {
                    command.commandTerminated(command.getId(), e.getMessage());
                }
            }
        });
        runner.start();
        return command;
    }

    public boolean isClosed() {
        return closed;
    }

    public void close() {
        closed = true;
    }

    /**
     * Runs one command line and waits for it; returns its exit code, or -1 when it could not run.
     */
    public static int run(String commandLine) {
        try {
            Process process = new ProcessBuilder(SHELL, "-c", commandLine).redirectErrorStream(true).start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            while (reader.readLine() != null) {
                // drain the output so the command cannot block
            }
            return process.waitFor();
        } catch (IOException e) {
            return -1;
        } catch (InterruptedException e) {
            return -1;
        }
    }
}
