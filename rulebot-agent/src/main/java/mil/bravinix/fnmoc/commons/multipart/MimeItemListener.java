package mil.bravinix.fnmoc.commons.multipart;

import java.util.EventListener;

/**
 * Listener for MIME item events. The event's item is a public field and
 * may be modified by listeners.
 */
public interface MimeItemListener extends EventListener {
    
    /**
     * Called when a MIME item has been read.
     *
     * @param event The event holding the item
     */
    public void itemRead(MimeItemEvent event);

    
    /**
     * Called when reading of a multipart MIME item starts.
     *
     * @param event The event holding the item
     */
    public void pushLevel(MimeItemEvent event);

    
    /**
     * Called after all parts of a multipart MIME item have been read.
     *
     * @param event The event holding the item
     */
    public void popLevel(MimeItemEvent event);

}
