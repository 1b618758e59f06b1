package iaik.cms;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This class copies all data read from a given input into a
 * given output stream.
 */
class TeeInputStream extends FilterInputStream {

  /** Buffer for the one byte read method. */
  private byte[] oneByteBuffer = new byte[1];

  /** Copy of the data read from the original input. */
  private OutputStream copyStream;

  /**
   * Create a TeeInputStream that reads from the given input stream and writes
   * all data read to the given output stream.
   * 
   * @param input the source input stream.
   * @param copy the copy output stream where the data read will be written to.
   */
  public TeeInputStream(InputStream input, OutputStream copy) {
    super(input);
    this.copyStream = copy;
  }

  /**
   * Reads a number of bytes from this stream and copies the data read to
   * the output stream supplied during creation.
   * 
   * @param b the destination buffer for the data.
   * @param off the offset into b where the data is copied.
   * @param len the maximum number of bytes to read.
   * @throws IOException if an I/O error occurred reading the input.
   */
  public int read(byte[] b, int off, int len) throws IOException {
    // Only bytes actually delivered are copied, so a -1 at end of stream or a zero-length read
    // writes nothing to the copy stream.
    int readCount = in.read(b, off, len);
    if (readCount > 0) {
      this.copyStream.write(b, off, readCount);
    }
    return readCount;
  }

  public int read() throws IOException {
    // Locking the shared one-byte buffer keeps concurrent single-byte reads from overwriting each
    // other's byte.
    synchronized (this.oneByteBuffer) {
      int readCount;
      // A read of zero bytes is retried, so this method returns only a byte value or -1, never 0.
      do {
        readCount = read(this.oneByteBuffer, 0, 1);
      } while (readCount == 0);
      if (readCount <= 0) {
        return -1;
      }
      // The mask maps the signed byte to 0..255; without it a 0xFF byte would come back as -1 and
      // look like end of stream.
      return this.oneByteBuffer[0] & 0xff;
    }
  }
  
  /**
   * Mark the current position of this TeeInputStream.
   * Marking is not supported, so this method does nothing.
   * Use the {@link #markSupported()} method to determine if marking is supported.
   * @param readLimit the maximum limit of bytes that can be read before
   *              the mark position becomes invalid.
   */
  public void mark(int readLimit) {
    // nothing
  }
  
  /**
   * Returns if mark or reset are supported.
   * 
   * @return always false.
   */
  public boolean markSupported() {
    // The copy stream cannot be rewound, so reset would replay bytes that were already written to
    // it.
    return false;
  }

}
