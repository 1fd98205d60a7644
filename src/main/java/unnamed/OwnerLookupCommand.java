/*
 * Runs a root shell command, which WifiConfigBackup.init queues as ls -l on the active config
 * file. It buffers each output line, and on completion stores the parsed owner and group on the
 * backup and logs them with the file's permissions.
 */
package unnamed;

import com.stericson.RootTools.execution.CommandCapture;

import java.util.ArrayList;
import java.util.List;

class OwnerLookupCommand extends CommandCapture {
    final WifiConfigBackup backup;
    List<String> outputLines = new ArrayList<>();
    boolean finished = false;

    OwnerLookupCommand(final WifiConfigBackup backup, final int id, final String... command) {
        super(id, command);
        this.backup = backup;
    }

    @Override
    public void commandOutput(int id, String line) {
        super.commandOutput(id, line);
        // Every line is kept, but only the first one is parsed when the command completes.
        outputLines.add(line);
    }

    @Override
    public void commandTerminated(int id, String line) {
    }

    @Override
    public void commandCompleted(int id, int exitCode) {
        backup.owner = backup.parseFileOwner(outputLines);
        if (backup.owner != null && backup.fileStat != null) {
            BackupFileUtils.writeLog(backup.owner.toString()
        	    + " " + backup.fileStat.getUserPermissions() + " "
        	    + backup.fileStat.getGroupPermissions() + " "
        	    + backup.fileStat.getOtherPermissions());
        }
    }
}
