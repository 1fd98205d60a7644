package unnamed;

/**
 * Outcome of BackupFileUtils.zipBackup: the archive path (empty when none was made) and what
 * went wrong on the way.
 */
public class BackupResult {
    private final String path;
    private final boolean lowOnSpace;
    private final boolean criticalMissing;
    private final boolean attachmentMissing;

    public BackupResult(String path, boolean lowOnSpace, boolean criticalMissing, boolean attachmentMissing) {
        this.path = path;
        this.lowOnSpace = lowOnSpace;
        this.criticalMissing = criticalMissing;
        this.attachmentMissing = attachmentMissing;
    }

    public String getPath() {
        return path;
    }

    public boolean isCreated() {
        return path != null && path.length() > 0;
    }

    public boolean isLowOnSpace() {
        return lowOnSpace;
    }

    public boolean isCriticalMissing() {
        return criticalMissing;
    }

    public boolean isAttachmentMissing() {
        return attachmentMissing;
    }
}
