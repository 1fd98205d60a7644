package unnamed;

/**
 * Result of an asynchronous cloud step (a login): success with its value, or failure.
 */
public interface BackupCallback<T> {

    void success(T result);

    void failure(BackupException e);
}
