package unnamed;

/**
 * Error reported by a cloud login or upload to a BackupCallback.
 */
public class BackupException extends Exception {

    public BackupException(String message) {
        super(message);
    }

    public BackupException(String message, Throwable cause) {
        super(message, cause);
    }
}
