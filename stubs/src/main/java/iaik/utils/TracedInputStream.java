// Stand-in for an outside library class: an input stream that keeps a copy of every byte read.
package iaik.utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.bouncycastle.util.io.TeeInputStream;

public class TracedInputStream extends TeeInputStream {
  public TracedInputStream(InputStream in) {
    this(in, 1024);
  }

  public TracedInputStream(InputStream in, int initialSize) {
    super(in, new ByteArrayOutputStream(initialSize));
  }

  /** All bytes read so far. */
  public byte[] getTracedData() {
    return ((ByteArrayOutputStream) getOutputStream()).toByteArray();
  }
}
