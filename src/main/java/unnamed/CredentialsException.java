package unnamed;

import android.content.Intent;

/**
 * The class <code>CredentialsException</code> needs credentials for executing tasks.
 *
 */
public class CredentialsException extends ApplicationException {

    /**
     * Intent to gather credentials from the intent.
     */
    private Intent intent;

    /**
     * Constructor for the class CredentialsException
     */
    public CredentialsException() {
        super();
    }

    /**
     * Constructor for the class CredentialsException
     *
     * @param intent An Intent for gathering credetials.
     */
    public CredentialsException(Intent intent) {
        // Only this constructor sets the intent; every other constructor leaves getIntent
        // returning null.
        super();
        this.intent = intent;
    }

    /**
     * Constructor for the class CredentialsException
     *
     * @param errorDetail The error detail
     */
    public CredentialsException(ErrorDetail errorDetail) {
        super(errorDetail);
    }

    /**
     * Constructor for the class CredentialsException
     *
     * @param message The error message
     */
    public CredentialsException(String message) {
        super(message);
    }

    /**
     * Constructor for the class CredentialsException
     *
     * @param message   The error message
     * @param exception The cause of the exception
     */
    public CredentialsException(String message, Exception exception) {
        super(message, exception);
    }

    /**
     * Return the {@link Intent} for gathering credentials.
     *
     * @return an {@link Intent}
     */
    public Intent getIntent() {
        return intent;
    }

    @Override
    public String getMessage() {
        // When an intent is attached, the message is always this fixed text and any message held
        // by the superclass is ignored. Without an intent, the superclass message is returned.
        if (intent != null) {
            return "User needs to (re)enter credentials.";
        }
        return super.getMessage();
    }

}
