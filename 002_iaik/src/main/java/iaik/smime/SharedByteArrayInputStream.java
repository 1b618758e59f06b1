package iaik.smime;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.mail.internet.SharedInputStream;

/**
 * This class implements a <CODE>javax.mail.internet.SharedInputStream</CODE>
 * extending the <CODE>ByteArrayInputStream</CODE>.
 * 
 */
public class SharedByteArrayInputStream extends ByteArrayInputStream 
  implements SharedInputStream
{
  /**
   * The offset to begin to read from the bytes.
   */
  private int offset;

  /**
   * Constructor: creates a <CODE>SharedByteArrayInputStream</CODE>
   * with a buffer created from the given bytes.
   * 
   * @param bytes the bytes to create the buffer from.
   */
  public SharedByteArrayInputStream(byte[] bytes) 
  {
    super(bytes);
    // Positions are counted from the start of the given bytes.
    offset = 0;
  }

  /**
   * Constructor: creates a <CODE>SharedByteArrayInputStream</CODE>
   * with the given buffer.
   * 
   * @param bytes the bytes to create the buffer from.
   * @param off the offset of the first byte to use from <CODE>bytes</CODE>.
   * @param len the number of bytes in <CODE>bytes</CODE> to use.
   */
  public SharedByteArrayInputStream(byte[] bytes, int off, int len)
  {
    super(bytes, off, len);
    // Remembers off so that positions and substreams are relative to this stream's first byte
    // rather than to the start of the shared array.
    offset = off;
  }

  /**
   * Gets the current position in this stream. The position is the position 
   * of the next byte of data to be read. The return value is relative to 
   * the beginning of this stream.
   * 
   * @return the current position in this stream.
   */
  public long getPosition()
  {
    // pos is an absolute index into buf, so the offset is subtracted. Example: off 5 and pos 8
    // give position 3.
    return pos - offset;
  }

  /**
   * Return a new <CODE>InputStream</CODE> representing a subset of the data
   * from this <CODE>InputStream</CODE>, starting at <CODE>start</CODE>
   * (inclusive) up to <CODE>end</CODE> (exclusive). The specified 
   * <CODE>start</CODE> becomes position 0 in the new stream. It can be read
   * ar reset just like any other <CODE>InputStream</CODE>. Note that the 
   * new stream may refer to the same underlying data as this stream. However,
   * there is some additional overhead in using the new stream. It may not be
   * possible to do a <CODE>reset()</CODE> operation on the returned stream.
   * 
   * @param start the start position.
   * @param end the end position or -1 for no upper bound.
   * @return the new stream representing the subset used.
   */ 
  public InputStream newStream(long start, long end)
  {
    if (start < 0){
 	 throw new IllegalArgumentException("start ("+start+") must not be negative!");
    }

    // Substreams share buf and count positions from this stream's start. Example: offset 5 and
    // start 2 give absolute index 7.
    int offset2 = offset + (int)start;
    // With end -1 the length runs to count, the absolute end of valid data. Otherwise end - start
    // is used with no check against count or against end being less than start.
    long length = (end == -1) ? (count - offset2) : (end - start);
    // The length is cast to int; ByteArrayInputStream limits count to buf.length.
    return new SharedByteArrayInputStream(buf, offset2, (int)length);
  }

}
