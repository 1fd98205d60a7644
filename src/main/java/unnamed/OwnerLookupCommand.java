package unnamed;

import java.util.ArrayList;
import java.util.List;

class OwnerLookupCommand extends RootCommand {
    final WifiConfigBackup backup;
    List<String> outputLines = new ArrayList<>();
    boolean finished = false;

    OwnerLookupCommand(final WifiConfigBackup backup, final int id, final String... command) {
        super(id, command);
        this.backup = backup;
    }

    @Override
    public void onOutput(int id, String line) {
        super.onOutput(id, line);
        outputLines.add(line);
    }

    @Override
    public void onError(int id, String line) {
    }

    @Override
    public void onFinished(int id, int exitCode) {
        backup.owner = backup.parseFileOwner(outputLines);
        if (backup.owner != null && backup.fileStat != null) {
            BackupFileUtils.writeLog(backup.owner.toString()
        	    + " " + backup.fileStat.getUserPermissions() + " "
        	    + backup.fileStat.getGroupPermissions() + " "
        	    + backup.fileStat.getOtherPermissions());
        }
    }
}
