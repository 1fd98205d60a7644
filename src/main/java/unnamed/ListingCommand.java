package unnamed;

import com.stericson.RootTools.execution.CommandCapture;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the restored Wi-Fi file ("ls -l") after its owner was set, logs the listing and lets
 * WifiConfigBackup.pushWifis stop waiting.
 */
class ListingCommand extends CommandCapture {
    final WifiConfigBackup backup;
    List<String> outputLines = new ArrayList<>();

    ListingCommand(final WifiConfigBackup backup, final int id, final String... command) {
        super(id, command);
        this.backup = backup;
    }

    @Override
    public void commandOutput(int id, String line) {
        super.commandOutput(id, line);
        outputLines.add(line);
    }

    @Override
    public void commandCompleted(int id, int exitCode) {
        BackupFileUtils.writeLog("wifi config after restore: " + outputLines);
        backup.finished = true;
    }
}
