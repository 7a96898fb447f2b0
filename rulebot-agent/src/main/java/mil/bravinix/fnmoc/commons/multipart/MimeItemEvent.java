package mil.bravinix.fnmoc.commons.multipart;

import java.util.EventObject;

/**
 * Event object that encapsulates notification of a read MIME item.
 */
public class MimeItemEvent extends EventObject {
    public MimeItem item;
    
    public MimeItemEvent(Object source) {
        this(source, null);
    }
    
    public MimeItemEvent(Object source, MimeItem item) {
        super(source);
        this.item = item;
    }

}
