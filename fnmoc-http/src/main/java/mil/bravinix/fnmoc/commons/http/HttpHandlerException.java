package mil.bravinix.fnmoc.commons.http;

/**
 * Checked exception for failures in the redirect and login sequence of HttpHandler.executeMethod.
 */
public class HttpHandlerException extends Exception {

    /**
     * Creates a HttpHandlerException.
     */
    public HttpHandlerException() {
        // The message is an empty string rather than null, and there is no cause.
        this("", null);
    }

    /**
     * Creates a HttpHandlerException with an error message.
     * @param message reason for the exception
     */
    public HttpHandlerException(String message) {
        this(message, null);
    }

    /**
     * Creates a HttpHandlerException with an error message and a
     * reference to the Throwable object responsible for the exception.
     * @param message reason for the exception
     * @param cause   another Throwable that is the cause for the exception
     */
    public HttpHandlerException(String message, Throwable cause) {
        super(message, cause);
    }
}
