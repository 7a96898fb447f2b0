/*
 * Signals malformed MIME data, such as a missing boundary marker, optionally wrapping a cause.
 */
package mil.bravinix.fnmoc.commons.multipart;

public class MimeItemException extends Exception {

    public MimeItemException(String msg) {
        this(msg, null);
    }
    
    public MimeItemException(String msg, Throwable t) {
        super(msg, t);
    }

}
