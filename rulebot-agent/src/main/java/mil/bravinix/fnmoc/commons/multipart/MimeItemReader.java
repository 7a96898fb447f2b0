package mil.bravinix.fnmoc.commons.multipart;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.swing.event.EventListenerList;

/**
 * Reads a MIME item and notifies the registered listeners.
 * This is the base class for the MIME item readers.
 */
public class MimeItemReader {
    private boolean terminated = false;
    private EventListenerList listenerList = new EventListenerList();

    
    public MimeItem readMimeItem(Map<String, String> headers, InputStream reader)
            throws IOException, MimeItemException
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte b[] = new byte[4096];
        long baseTime = System.currentTimeMillis();
        int nread;
        while ((nread = reader.read(b)) > 0) {
            baos.write(b, 0, nread);
        }
        baos.close();
        MimeItem item = new MimeItem(headers,
            baos.toByteArray(), System.currentTimeMillis() - baseTime);
        fireItemRead(item);
        return item;
    }
    
    /**
     * Convert Map<String,List<String>> of HTTP request message headers
     * into a Map<String,String> of MIME headers.
     *
     * @param httpHeaders Map<String,List<String>> of MIME headers
     * @return Map<String,String> Map of MIME headers
     */
    public static Map<String,String> getMimeHeaders(Map<String,List<String>> httpHeaders) {
        Map<String,String> outputMap = new HashMap<String,String>();
        Set<Map.Entry<String,List<String>>> set = httpHeaders.entrySet();
        for (Map.Entry<String,List<String>> entry : set) {
            String name = entry.getKey();
            List<String> values = entry.getValue();
            if (name != null) {
                name = name.toLowerCase();
            }
            for (String value : values) {
                outputMap.put(name, value);
            }
        }
        
        decodeContentTypeParameterList(outputMap);
        return outputMap;
    }


    /**
     * Read MIME headers from a MIME encoded messages.
     *
     * @return A Map of MIME headers
     */
    public static Map<String,String> readMimeHeaders(InputStream in)
            throws MimeItemException, IOException
    {
        String line = null;
        Map<String,String> headersMap = new HashMap<String,String>();

        // Skip any extra newlines once.  Extras are from the previous MIME section.
        line = readLine(in);
        if (line != null && line.equals("")) {
            line = readLine(in);
        }
        while (line != null && !line.equals("")) {
            addToHeadersMap(headersMap, line);
            line = readLine(in);
        }
        
        // If line == null, EOF was reached before the end of the headers.
        if (line == null) {
            throw new MimeItemException("Unexpected end of file in headers");
        }
        decodeContentTypeParameterList(headersMap);
        return headersMap;
    }    

    
    /**
     * Read a line from input, allowing for CR, LF or CRLF terminators
     *
     * @exception IOException Thrown on I/O error
     * @return The line read, null is EOF.
     */
    protected static String readLine(InputStream in)
            throws IOException
    {
        StringBuffer line = new StringBuffer();
        int c = -1; // Keeps the scope outside of the loop below

        // Read till \n, \r or -1
        while ((c = in.read()) >= 0 && c != '\n') {
            if (c == '\r') {
                // A CR alone ends the line too: the byte after it is put back where the stream can
                in.mark(1);
                if ((c = in.read()) != '\n' && c >= 0 && in.markSupported()) {
                    in.reset();
                }
                break;
            }
            line.append((char)c);
        }
        
        if (c == -1 && line.length() == 0) {
            return null;// No more to read 
        }
        return line.toString();  // each byte is already one ISO-8859-1 character
    }

    
    /**
     * Decode the headers structure and convert from rfc2045/2069 to name = value. Parse
     * the Content-Type header values.
     *
     * @param outputMap Map of MIME headers to decode; parameters are added to it
     */
    protected static void decodeContentTypeParameterList(Map<String,String> outputMap) {
        String value = outputMap.get("content-type");

        if (value == null) {
            return;
        }
        int paramloc = value.indexOf(';');
        if (paramloc < 0) {
            return;
        }
        outputMap.put("content-type", value.substring(0, paramloc));
        value = value.substring(paramloc + 1);
        StringTokenizer tokenizer = new StringTokenizer(value, "=;\"\\", true);
        while (tokenizer.hasMoreTokens()) {
            String name = tokenizer.nextToken().trim();
            
            // Read value, unmunge quoted-strings
            boolean fail = false;
            
            if (!tokenizer.hasMoreTokens() || !tokenizer.nextToken().equals("=")) {
                fail = true;
            }
            if (!fail) {
                value = "";
                while (tokenizer.hasMoreTokens()) {
                    String tmp = tokenizer.nextToken();
                    if (tmp.equals(";")) {
                        break;// End of parameter flag
                    }
                    if (tmp.equals("\\")) {
                        if (tokenizer.hasMoreTokens()) {
                            value += tokenizer.nextToken();
                        }
                        else {
                            value += tmp;
                        }
                    }
                    else if (tmp.equals("\"")) {
                        // Handle whole quoted string
                        while (tokenizer.hasMoreTokens()) {
                            tmp = tokenizer.nextToken();
                            if (tmp.equals("\"")) {
                                break;// End of quoted string
                            }
                            if (tmp.equals("\\")) {
                                if (tokenizer.hasMoreElements()) {
                                    value += tokenizer.nextToken();
                                }
                                else {
                                    value += tmp;
                                }
                            }
                            else {
                                value += tmp;
                            }
                        }
                    }
                    else {
                        value += tmp;
                    }
                }
                outputMap.put(name.toLowerCase(), value);
            }
        }
    }
    

    /**
     * Add a header to headersMap.
     *
     * @return boolean True if headersMap was properly parsed, false if a weirdness in the data.
     */
    private static boolean addToHeadersMap(Map<String,String> headersMap, String line) {
        int location = line.indexOf(':');
        
        if (location > 1) {
            String leftOfColon = line.substring(0,location).trim();
            String rightOfColon = line.substring(location+1).trim();
            headersMap.put(leftOfColon.toLowerCase(), rightOfColon);
            return true;
        }
        else {
            return false;
        }
    }

    
    /**
     * Add MimeItemListener
     */
    public void addMimeItemListener(MimeItemListener listener) {
        listenerList.add(MimeItemListener.class, listener);
    }


    /**
     * Remove MimeItemListener
     */
    public void removeMimeItemListener(MimeItemListener listener) {
        listenerList.remove(MimeItemListener.class, listener);
    }


    /**
     * Copy this reader's MimeItemListeners to another reader
     *
     * @param reader MimeItemReader receiving the listeners
     */
    public void cloneMimeItemListeners(MimeItemReader reader) {
        Object [] list = listenerList.getListenerList();

        for (int i = list.length - 2; i >= 0; i -= 2) {
            if (list[i] == MimeItemListener.class) {
                reader.addMimeItemListener((MimeItemListener) list[i + 1]);
            }
        }
    }


    /**
     * Fire an item read event to all listeners.
     */
    protected void fireItemRead(MimeItem item) {
        Object [] list = listenerList.getListenerList();
        MimeItemEvent event = null;

        for (int i = list.length - 2; i >= 0; i -= 2) {
            if (list[i] == MimeItemListener.class) {
                if (event == null) {
                    event = new MimeItemEvent(this, item);
                }
                ((MimeItemListener)list[i + 1]).itemRead(event);
            }
        }
    }


    /**
     * Fire a push level event to all listeners.
     */
    protected void firePushLevel(MimeItem item) {
        Object [] list = listenerList.getListenerList();
        MimeItemEvent event = null;

        for (int i = list.length - 2; i >= 0; i -= 2) {
            if (list[i] == MimeItemListener.class) {
                if (event == null) {
                    event = new MimeItemEvent(this, item);
                }
                ((MimeItemListener)list[i + 1]).pushLevel(event);
            }
        }
    }


    /**
     * Fire a pop level event to all listeners.
     */
    protected void firePopLevel(MimeItem item) {
        Object [] list = listenerList.getListenerList();
        MimeItemEvent event = null;

        for (int i = list.length - 2; i >= 0; i -= 2) {
            if (list[i] == MimeItemListener.class) {
                if (event == null) {
                    event = new MimeItemEvent(this, item);
                }
                ((MimeItemListener)list[i + 1]).popLevel(event);
            }
        }
    }


    /**
     * Return true if this reader has terminated.
     *
     * @return The termination flag
     */
    public boolean isTerminated() {
        return terminated;
    }

    
    /**
     * Set the termination flag. Setting it to true stops the reader
     * prematurely. It is typically called by event handlers
     *
     * @param terminated New value
     */
    public void setTerminated(boolean terminated) {
        this.terminated = terminated;
    }

}
