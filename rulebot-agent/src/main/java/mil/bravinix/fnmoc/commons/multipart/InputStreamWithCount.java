package mil.bravinix.fnmoc.commons.multipart;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * This class is an AutoBuffering <code>InputStream</code> that can read an InputStream for a
 * given length.
 */
public class InputStreamWithCount extends FilterInputStream {
    private int count;
    
    
    /**
     * Constructor for the class.
     *
     * @param in The InputStream to read from
     * @param count The number of bytes that may be read
     */
    public InputStreamWithCount(InputStream in, int count) {
        super(in);
        this.count = count;
    }
    
    
    /**
     * Read, providing full buffering logic
     *
     * @param b Byte array to place result into
     * @param off Offset from start of b
     * @param len Number of bytes to read
     * @exception IOException Thrown on error
     */
    public int read(byte[] b, int off, int len)
        throws IOException
    {
        if (count <= 0) {
            return -1;
        }
        if (len > count) {
            len = count;
        }

        int nread = super.read(b, off, len);
        if (nread > 0) {
            count -= nread;
        }
        return nread;
    }


    /**
     * Read a single byte
     *
     * @return The byte that was read, -1 when the count is exhausted
     * @exception IOException Thrown on error
     */
    public int read()
        throws IOException
    {
        if (count <= 0) {
            return -1;
        }

        count--;
        return super.read();
    }
    
    
    /**
     * Predict number of available bytes to be read.
     *
     * @return The number of bytes available to be read
     * @exception IOException Thrown on error
     */
    public int available()
        throws IOException
    {
        int amt = super.available();
        if (amt > count) {
            amt = count;
        }
        return amt;
    }


    public void close()
        throws IOException
    {
    }

}
