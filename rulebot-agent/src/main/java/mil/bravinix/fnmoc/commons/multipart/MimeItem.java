/*
 * Holds one MIME item: its header map, its contents as an untyped object, a time and a count.
 * Fields keep the references passed in, so changes to the map show through getHeaders.
 */
package mil.bravinix.fnmoc.commons.multipart;

import java.util.Map;

public class MimeItem {
    private Map<String, String> headers;
    /**
     * The readers here store a byte array for a single part, or a list of MimeItem for a multipart
     * item.
     */
    private Object contents;
    /**
     * No constructor sets count, so it stays 0 until setCount is called.
     */
    private long time, count;

    
    public MimeItem(Map<String, String> headers, Object contents) {
        this(headers, contents, 0);
    }

    
    public MimeItem(Map<String, String> headers, Object contents, long time) {
        this.headers = headers;
        this.contents = contents;
        this.time = time;
    }

    
    public Object getContents() {
        return contents;
    }

    
    public Map<String, String> getHeaders() {
        return headers;
    }
    

    public void setContents(Object contents) {
        this.contents = contents;
    }
    

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }


    public long getCount() {
        return count;
    }


    public long getTime() {
        return time;
    }
    
    
    public void setCount(long count) {
        this.count = count;
    }

    
    public void setTime(long time) {
        this.time = time;
    }

}
