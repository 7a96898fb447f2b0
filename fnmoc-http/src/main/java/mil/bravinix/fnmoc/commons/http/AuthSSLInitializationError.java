package mil.bravinix.fnmoc.commons.http;

/**
 * Extends Error rather than Exception so it can leave socket factory methods whose signatures only
 * declare IOException.
 */
public class AuthSSLInitializationError extends Error {

    /**
     * Creates a new AuthSSLInitializationError.
     */
    public AuthSSLInitializationError() {
        super();
    }

    /**
     * Creates a new AuthSSLInitializationError with a message.
     * 
     * @param message
     *            The error message
     */
    public AuthSSLInitializationError(final String message) {
        super(message);
    }
}
