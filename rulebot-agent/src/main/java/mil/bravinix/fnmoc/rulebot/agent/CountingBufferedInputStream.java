package mil.bravinix.fnmoc.rulebot.agent;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Counts bytes handed to the caller, not bytes pulled into the buffer from the wrapped stream. The
 * count is net of skips and of rewinds by reset. The inherited read(byte[]) goes through
 * read(byte[], int, int), so it is counted too.
 */
public class CountingBufferedInputStream extends BufferedInputStream {

  /** Counts the number of bytes read; reset() subtracts the bytes read since the mark. */
  private long byteCount = 0;

  /**
   * Creates a <code>BufferedInputStream</code>
   * and saves its argument, the input stream
   * <code>in</code>, for later use. An internal
   * buffer array is created and  stored in <code>buf</code>.
   *
   * @param   in   the underlying input stream.
   */
  public CountingBufferedInputStream(InputStream in) {
    super(in);
  }

  /**
   * Creates a <code>BufferedInputStream</code>
   * with the specified buffer size,
   * and saves its argument, the input stream
   * <code>in</code>, for later use.  An internal
   * buffer array of length  <code>size</code>
   * is created and stored in <code>buf</code>.
   *
   * @param   in     the underlying input stream.
   * @param   size   the buffer size.
   * @exception IllegalArgumentException if size <= 0.
   */
  public CountingBufferedInputStream(InputStream in, int size) {
    super(in, size);
  }

  /**
   * See
   * the general contract of the <code>read</code>
   * method of <code>InputStream</code>.
   *
   * @return     the number of bytes read, or <code>-1</code> if the end of the
   *             stream is reached.
   * @exception  IOException  if this input stream has been closed by
   *                          invoking its {@link #close()} method,
   *                          or an I/O error occurs.
   * @see        java.io.FilterInputStream#in
   */
  public synchronized int read(byte b[], int off, int len) throws IOException {
    int numRead = super.read(b, off, len);
    // A return of -1 at end of stream, or 0 for a zero-length request, leaves the count unchanged.
    if (numRead > 0) {
      byteCount += numRead;
    }
    return numRead;
  }

  /**
   * See the
   * general contract of the <code>read</code>
   * method of <code>InputStream</code>.
   *
   * @return     the next byte of data, or <code>-1</code> if the end of the
   *             stream is reached.
   * @exception  IOException  if this input stream has been closed by
   *                          invoking its {@link #close()} method,
   *                          or an I/O error occurs.
   * @see        java.io.FilterInputStream#in
   */
  public synchronized int read() throws IOException {
    int b = super.read();
    if (b != -1) {
      byteCount++;
    }
    return b;
  }

  /**
   * See the
   * general contract of the <code>skip</code>
   * method of <code>InputStream</code>.
   *
   * @exception  IOException  if the stream does not support seek,
   *                          or if this input stream has been closed by
   *                          invoking its {@link #close()} method, or an
   *                          I/O error occurs.
   */
  public synchronized long skip(long n) throws IOException {
    long actualSkip = super.skip(n);
    // skip may cover fewer than n bytes, and only the number actually skipped is added.
    byteCount += actualSkip;
    return actualSkip;
  }


  /**
   * Returns the number of bytes read from this stream.
   *
   * @return the number of bytes read from this stream.
   */
  public long getByteCount() {
    return byteCount;
  }

  /**
   * Closes this input stream and releases any system resources
   * associated with the stream.
   * Once the stream has been closed, further read(), available(), reset(),
   * or skip() invocations will throw an IOException.
   * Closing a previously closed stream has no effect.
   *
   * @exception  IOException  if an I/O error occurs.
   */
  public void close() throws IOException {
    super.close();
  }

  /**
   * See the general contract of the <code>reset</code>
   * method of <code>InputStream</code>.
   * <p>
   * If <code>markpos</code> is <code>-1</code>
   * (no mark has been set or the mark has been
   * invalidated), an <code>IOException</code>
   * is thrown. Otherwise, <code>pos</code> is
   * set equal to <code>markpos</code>.
   *
   * @exception  IOException  if this stream has not been marked or,
   *               	       if the mark has been invalidated.
   * @see        java.io.FilterInputStream#in
   * @see     java.io.BufferedInputStream#mark(int)
   * @see     java.io.BufferedInputStream#pos
   */
  public synchronized void reset() throws IOException {
    // The difference is taken before super.reset(), which moves pos back to markpos and would
    // make it 0, and subtracted only once the reset has succeeded. Example: mark at pos 10, read
    // up to pos 25, and reset subtracts 15.
    int back = pos - markpos;
    super.reset();
    byteCount -= back;
  }

}
