// Stand-in for an outside library class: an input stream that keeps a copy of every byte read.
package iaik.utils;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class TracedInputStream extends FilterInputStream {
  private final ByteArrayOutputStream trace;

  public TracedInputStream(InputStream in) {
    this(in, 1024);
  }

  public TracedInputStream(InputStream in, int initialSize) {
    super(in);
    trace = new ByteArrayOutputStream(Math.max(initialSize, 32));
  }

  public int read() throws IOException {
    int b = in.read();
    if (b >= 0)
      trace.write(b);
    return b;
  }

  public int read(byte[] b, int off, int len) throws IOException {
    int n = in.read(b, off, len);
    if (n > 0)
      trace.write(b, off, n);
    return n;
  }

  public long skip(long n) throws IOException {
    byte[] b = new byte[4096];
    long s = 0;
    for (int r; s < n && (r = read(b, 0, (int) Math.min(b.length, n - s))) > 0; )
      s += r;
    return s;
  }

  public boolean markSupported() {
    return false;
  }

  /** All bytes read so far. */
  public byte[] getTracedData() {
    return trace.toByteArray();
  }
}
