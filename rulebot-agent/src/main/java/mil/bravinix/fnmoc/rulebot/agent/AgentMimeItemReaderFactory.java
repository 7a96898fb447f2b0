package mil.bravinix.fnmoc.rulebot.agent;

import java.util.Map;

import mil.bravinix.fnmoc.commons.multipart.MimeItemReader;
import mil.bravinix.fnmoc.commons.multipart.MimeItemReaderFactory;
import mil.bravinix.fnmoc.commons.multipart.MimeMultipartItemReader;

public class AgentMimeItemReaderFactory extends MimeItemReaderFactory {

    /**
     * Gets the implementation of {@link MimeItemReader} that parses the
     * content associated with the given parameter in accordance with the
     * given <code>Map</code> of headers.
     *
     * @param headers The <code>Map</code> of headers that describe the content.
     * @return The {@link MimeItemReader}.
     * @see mil.bravinix.fnmoc.commons.multipart.MimeItemReaderFactory#getMimeItemReader(java.util.Map)
     */
    @Override
    public MimeItemReader getMimeItemReader(Map headers) {
        // The key lookup is exact, so headers must use the lower-case name.
        String contentType = (String)headers.get("content-type");
        if (contentType != null) {
            contentType = contentType.toLowerCase();
            if (contentType.startsWith("multipart/")) {
                // Passes this factory so nested parts are read with the same selection rules.
                return new MimeMultipartItemReader(this);
            }
            else if (contentType.equals("text/xml") && "subscription/meta-data".equals(headers.get("content-description"))) {
                return new MimeSubscriptionReader();
            }
        }
        // Used when the content type is missing or unrecognised.
        return new MimeFileItemReader();
    }
}
