package mil.bravinix.fnmoc.rulebot.agent;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import mil.bravinix.fnmoc.commons.multipart.MimeItem;
import mil.bravinix.fnmoc.commons.multipart.MimeItemException;
import mil.bravinix.fnmoc.commons.multipart.MimeItemReader;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads a subscription metadata part, an XML document such as
 * <pre>
 * &lt;subscription&gt;
 *   &lt;action mimetype="text/.*" type="save"&gt;%{aoiname}/%{filename}&lt;/action&gt;
 * &lt;/subscription&gt;
 * </pre>
 * into an item whose contents is a {@link SubscriptionMetadata}.
 */
public class MimeSubscriptionReader extends MimeItemReader {

    /**
     * Reads and parses the metadata part and notifies the listeners.
     *
     * @param headers the part's MIME headers
     * @param reader  the part's contents
     * @return the item holding the SubscriptionMetadata
     * @throws MimeItemException if the metadata is not a well-formed document
     */
    public MimeItem readMimeItem(Map<String, String> headers, InputStream reader)
            throws IOException, MimeItemException {
        // A reader with no listeners only collects the bytes
        MimeItem item = new MimeItemReader().readMimeItem(headers, reader);
        try {
            NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream((byte[]) item.getContents()))
                    .getElementsByTagName("action");
            SubscriptionMetadata.Action[] actions = new SubscriptionMetadata.Action[nodes.getLength()];
            for (int i = 0; i < actions.length; i++) {
                Element action = (Element) nodes.item(i);
                actions[i] = new SubscriptionMetadata.Action(action.getAttribute("mimetype"),
                        action.getAttribute("type"), action.getTextContent());
            }
            item.setContents(new SubscriptionMetadata(actions));
        } catch (Exception e) {
            throw new MimeItemException("Invalid subscription metadata: " + e.getMessage(), e);
        }
        fireItemRead(item);
        return item;
    }
}
