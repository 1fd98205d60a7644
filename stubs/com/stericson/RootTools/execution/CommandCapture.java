// Stand-in for the RootTools library's command (com.stericson.RootTools, not served by Maven
// Central): the command lines run in this machine's /bin/sh through Shell.add.
package com.stericson.RootTools.execution;

public class CommandCapture {

    private final int id;
    private final String[] command;
    private final StringBuilder output = new StringBuilder();

    public CommandCapture(int id, String... command) {
        this.id = id;
        this.command = command;
    }

    public String getCommand() {
        StringBuilder sb = new StringBuilder();
        for (String line : command) {
            sb.append(line).append('\n');
        }
        return sb.toString();
    }

    int getId() {
        return id;
    }

    /**
     * Called for each line the command prints.
     */
    public void commandOutput(int id, String line) {
        output.append(line).append('\n');
    }

    public void commandTerminated(int id, String reason) {
    }

    public void commandCompleted(int id, int exitcode) {
    }

    @Override
    public String toString() {
        return output.toString();
    }
}
