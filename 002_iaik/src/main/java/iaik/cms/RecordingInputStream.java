package iaik.cms;

import iaik.asn1.DerInputStream;
import iaik.utils.EnhancedByteArrayOutputStream;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Provides the ability to record data while a CMS structure is decoded.
 */
class RecordingInputStream extends FilterInputStream {

  /**
   * The internal buffer that keeps the recorded data.
   */
  private OffsetByteBuffer buffer;

  /**
   * The DerInputStream that uses this RecordingInputStream.
   */
  private DerInputStream derInputStream;

  /**
   * Constructor.
   * 
   * @param in
   *          The InputStream to wrap.
   */
  public RecordingInputStream(InputStream in) {
    this(in, -1);
  }

  /**
   * Constructor.
   * 
   * @param in
   *          The InputStream to wrap.
   * @param expectedLength
   *          The total length of the data to be recorded. must be a positive number or -1 if unknown
   * 
   */
  public RecordingInputStream(InputStream in, int expectedLength) {
    super(in);
    if (expectedLength <= 0) {
      // A zero or negative hint, including the -1 for unknown, falls back to an 8192-byte start;
      // the buffer grows as needed either way.
      this.buffer = new OffsetByteBuffer(8192);
    } else {
      this.buffer = new OffsetByteBuffer(expectedLength);
    }

  }

  /**
   * Read some bytes from the underlying InputStream and record the read data into the internal buffer.
   * 
   * @param buf
   *          the buffer receiving the bytes read.
   * @param off
   *          the offset in the buffer.
   * @param len
   *          the number of bytes to read.
   * @return the total number of bytes read into the buffer, these bytes have and are already written to the internal
   *         buffer.
   * @exception IOException
   *              IO error
   */
  public int read(byte[] buf, int off, int len) throws IOException {
    int n = in.read(buf, off, len);
    // Only positive counts are recorded, so end of stream (-1) and zero-length reads add nothing
    // to the buffer.
    if (n > 0) {
      this.buffer.write(buf, off, n);
    }
    return n;
  }

  /**
   * Read one byte and record it.
   * 
   * @return one byte read from the underlying input stream.
   * @exception IOException
   *              IO error
   */
  public int read() throws IOException {
    int b;

    b = in.read();
    // The end-of-stream marker is not recorded, so the buffer holds exactly the bytes handed to
    // the caller.
    if (b != -1) {
      this.buffer.write(b);
    }
    return b;
  }

  /**
   * Get all recorded data.
   * 
   * @return the recorded data.
   */
  public byte[] getData() {
    return this.buffer.toByteArray();
  }

  /**
   * Get all recorded data from and including the specified offset.
   * 
   * @param start
   *          The offset to start at.
   * 
   * @return the recorded data from the specified offset. The returned array might be empty in case the start position
   *         is equal to the size of the data or it might contain all data if the start position is zero.
   * 
   * @exception IndexOutOfBoundsException
   *              in case the start position is < 0 or > the size of the data.
   */
  public byte[] getDataFrom(int start) {
    // Offsets are absolute positions in the recording, e.g. after 100 bytes a start of 40 returns
    // the last 60.
    return this.buffer.copyFrom(start);
  }

  /**
   * Returns the number of valid bytes in the internal buffer, e. g. the number of bytes recorded so far.
   * 
   * @return The number of valid recorded bytes in the internal buffer.
   */
  public int getSize() {
    return this.buffer.size();
  }

  /**
   * Sets the DerInputStream that works on this RecordingInputStream.
   * 
   * @param derInputStream
   *          The DerInputStream.
   */
  public void setDerInputStream(DerInputStream derInputStream) {
    this.derInputStream = derInputStream;
  }

  /**
   * Returns the DerInputStream that uses this Stream.
   * 
   * @return the DerInputStream that uses this Stream.
   */
  public DerInputStream getDerInputStream() {
    return this.derInputStream;
  }

  /**
   * Byte buffer that can return its contents starting at a given offset.
   */
  private static final class OffsetByteBuffer extends EnhancedByteArrayOutputStream {
    /**
     * Creates a new <CODE>OffsetByteBuffer</CODE> using the default buffer size.
     */
    public OffsetByteBuffer() {
      super();
    }

    /**
     * Creates a new <CODE>OffsetByteBuffer</CODE> with the given initial size.
     * 
     * @param size
     *          The initial size of the underlying byte array.
     */
    public OffsetByteBuffer(int size) {
      super(size);
    }

    /**
     * Copies all data of this buffer into a new byte array from the given offset.
     * 
     * @param sourceOffset
     *          The offset to start at.
     * @return A byte array containing all recorded data from and including the given offset.
     * 
     * @exception IndexOutOfBoundsException
     *              in case the start position is < 0 or > the size of the data.
     */
    public byte[] copyFrom(int sourceOffset) {
      // Offset zero skips the bounds checks, since it is always valid and the whole buffer is
      // wanted.
      if (sourceOffset == 0) {
        // just to be a bit faster:
        return super.toByteArray();
      }

      if (sourceOffset < 0) {
        throw new IndexOutOfBoundsException("Start pos must not be < 0!");
      }

      // An offset equal to count is allowed and yields an empty array; only offsets beyond it are
      // rejected.
      if (sourceOffset > super.count) {
        throw new IndexOutOfBoundsException("Start pos to large!");
      }

      // Only the valid bytes up to count are copied, never the unused capacity of the backing
      // array.
      int copySize = super.count - sourceOffset;

      byte[] result = new byte[copySize];

      System.arraycopy(super.buf, sourceOffset, result, 0, copySize);

      return result;
    }
  }

}
