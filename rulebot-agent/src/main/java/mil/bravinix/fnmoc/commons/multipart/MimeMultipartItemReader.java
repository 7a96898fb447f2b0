package mil.bravinix.fnmoc.commons.multipart;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/*
 * Reads a multipart MIME item. Each part is handed to a reader created by the
 * factory.
 */

public class MimeMultipartItemReader extends MimeItemReader {
    protected MimeItemReaderFactory factory;
    private Log logger = LogFactory.getLog(getClass());
    

    /**
     * Constructor for the class
     *
     * @param factory Factory used to create readers for the parts
     */
    public MimeMultipartItemReader(MimeItemReaderFactory factory) {
        this.factory = factory;
    }


    /**
     * Read one part and create a MimeItemReader to handle it
     *
     * @param headers  Map of Headers
     * @param reader Part data
     * @param boundary Boundary that ends the part
     * @exception IOException Error reading data
     */
    private MimeItem readMimeEntry(Map<String,String> headers, InputStream reader, String boundary)
            throws IOException, MimeItemException
    {
        MimeItem item = null;
        
        // Get the content type of the entry
        String contentType = headers.get("content-type");
        if (!isTerminated()) {
            if (contentType != null && contentType.toLowerCase().startsWith("multipart/")) {
                item = readMimeItem(headers, reader);
            }
            else {
                InputStream stream;
                String contentLength = headers.get("content-length");
                if (contentLength != null) {
                    int len = Integer.parseInt(contentLength);
                    stream = new InputStreamWithCount(reader, len);
                }
                else if (boundary != null) {
                    stream = new InputStreamWithBoundary(reader, boundary);
                }
                else {
                    stream = reader;
                }
                // Create a reader to handle the entry data
                MimeItemReader eReader = factory.getMimeItemReader(headers);
                cloneMimeItemListeners(eReader);
                item = eReader.readMimeItem(headers, stream);
            }
        }
        else {
            fireItemRead(null);
        }
        return item;
    }


    /**
     * Read a standard mime multipart message, and spawn other readers
     * as appropriate. A MimeItem holding the list of part items is returned.
     *
     * @exception MimeItemException Thrown on malformed multipart data
     */
    public MimeItem readMimeItem(Map<String,String> headersMap, InputStream input)
            throws IOException, MimeItemException
    {
        long baseTime = System.currentTimeMillis();
        // Bound which separates parts
        String bound = headersMap.get("boundary");
        logger.trace("Start of multipart message, boundary='" + bound + "'");
        if (bound == null) {
            throw new MimeItemException("Missing 'boundary' definition in Content-Type");
        }
        String boundCompare = "--" + bound;
        // Boundary + final delimiter
        String boundEndCompare = boundCompare + "--";
            
        String line = readLine(input);

        ArrayList<MimeItem> items = new ArrayList<MimeItem>();
        
        // Push the level because this is always multipart at this point
        firePushLevel(new MimeItem(headersMap, null));
        
        while (!isTerminated() && line != null) {
            // Skip blank lines before boundmarker
            if (line.equals("")) {
                line = readLine(input);
                logger.trace("Blank line read, next line was '" + line + "'");
                if (line == null) {
                    throw new MimeItemException("Unexpected end of file in multipart MIME message");
                }
            }
            // Ends on the end final bound marker
            if (line.startsWith(boundEndCompare)) {
                logger.trace("End marker read='" + line + "'");
                break;
            }
            if (!line.startsWith(boundCompare)) {
                logger.debug("Boundary marker missing, line='" + line + "'");
                throw new MimeItemException("Boundary marker missing");
            }
            // Read the part headers and hand the input stream to the part reader
            Map<String,String> headers = readMimeHeaders(input);
            items.add(readMimeEntry(headers, input, boundCompare));
            
            // Read the next line so we can skip the blank line.
            line = readLine(input);
            if (line == null) {
                logger.debug("Unexpected end of file in multipart MIME message");
                throw new MimeItemException("Unexpected end of file in multipart MIME message");
            }
        }
        MimeItem item = new MimeItem(headersMap, items, System.currentTimeMillis() - baseTime);
        firePopLevel(item);
        fireItemRead(item);
        return item;
    }

}
