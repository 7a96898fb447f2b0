package mil.bravinix.fnmoc.commons.multipart;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * This class is an AutoBuffering <code>InputStream</code> that can read an InputStream until the
 * delimiter string is encountered. This buffers the input prior to passing it along to the
 * caller. This is a useful way to read MIME items.
 */
public class InputStreamWithBoundary extends FilterInputStream {
    private byte[] boundBytes;
    private int[] failLink;
    
    
    /**
     * Constructor for the class.
     *
     * @param in The InputStream to read from
     * @param boundary The delimiter string
     * @exception UnsupportedEncodingException Thrown if ISO-8859-1 is not supported
     */
    public InputStreamWithBoundary(InputStream in, String boundary)
        throws UnsupportedEncodingException
    {
        super(in);
        boundBytes = boundary.getBytes("8859_1");
        failLink = new int[boundBytes.length];
        kmpBuild();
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
        if (amt >= boundBytes.length) {
            super.mark(boundBytes.length);
            byte[] b = new byte[boundBytes.length];
            int nread = super.read(b);
            super.reset();
            if (nread < amt) {
                amt = Math.max(nread, 0);
            }
        }
        return amt;
    }


    /**
     * Set the mark position. Not supported.
     */
    public synchronized void mark(int readlimit)
    {
    }


    /**
     * Determine if mark is supported. Not supported.
     */
    public boolean markSupported()
    {
        return false;
    }


    /**
     * Read a single byte
     *
     * @return The byte that was read, -1 is delimiter
     * @exception IOException Thrown on error
     */
    public int read()
        throws IOException
    {
        super.mark(boundBytes.length);
        byte[] b = new byte[boundBytes.length];
        int nread = read(b);
        super.reset();
        if (nread < 0) {
            return -1;
        }
        return super.read();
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
        if (len > 0 && len < boundBytes.length) {
            // Too short to hold the delimiter: read() looks ahead for it, one byte at a time
            int c = read();
            if (c < 0) {
                return -1;
            }
            b[off] = (byte) c;
            return 1;
        }
        super.mark(len);
        
        int nread = 0;
        do {
            int amt = super.read(b, off+nread, len-nread);
            if (amt <= 0) {
                return nread > 0 ? nread : amt;
            }
            nread += amt;
        } while (nread < boundBytes.length);
        
        // Search the buffered bytes for the delimiter (KMP)
        int li = 0;
        int i;
        for (i = 0; i < nread && li < boundBytes.length; i++, li++) {
            while (li >= 0 && boundBytes[li] != b[off + i]) {
                li = failLink[li];
            }
        }
        int newCount = i - li;
        if (newCount < nread) {
            super.reset();
            if (newCount == 0) {
                nread = -1;
            }
            else {
                nread = super.read(b, off, newCount);
            }
        }
        return nread;
    }


    /**
     * Reset the read position.
     *
     * @exception IOException Not supported.
     */
    public synchronized void reset()
        throws IOException
    {
    }
    
    /**
     * Build KMP table
     */
    private void kmpBuild() {
        this.failLink[0] = -1;
        for (int i = 1; i < boundBytes.length; i++) {
            int ll = failLink[i - 1];
            while (ll >= 0 && boundBytes[ll] != boundBytes[i - 1]) {
                ll = failLink[ll];
            }
            failLink[i] = ll + 1;
        }
    }
    
    
    public void close()
        throws IOException
    {
    }

}
