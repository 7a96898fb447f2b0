package mil.bravinix.fnmoc.commons.multipart;

import java.util.Map;

public class MimeItemReaderFactory {

    public MimeItemReaderFactory() {
    }
    
    /**
     * Creates the appropriate <code>MimeItemReader</code> based on headers.
     * Creates <code>MimeMultipartItemReader</code> if "multipart" and a
     * <code>MimeItemReader</code> otherwise.
     *
     * @param headers Map of MIME headers.
     * @return MimeItemReader The created MimeItemReader object.
     */
    public MimeItemReader getMimeItemReader(Map headers) {
        String contentType = (String) headers.get("content-type");
        
        if (contentType != null && contentType.toLowerCase().startsWith("multipart/")) {
            return new MimeMultipartItemReader(this);
        }
        else {
            return new MimeItemReader();
        }
    }
    
}
