// Stand-in for an outside library class: an input stream that feeds every byte read into a Mac.
package iaik.utils;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.crypto.Mac;

public class MacInputStream extends FilterInputStream {
  private final Mac mac;

  public MacInputStream(InputStream in, Mac mac) {
    super(in);
    this.mac = mac;
  }

  public int read() throws IOException {
    int b = in.read();
    if (b >= 0)
      mac.update((byte) b);
    return b;
  }

  public int read(byte[] b, int off, int len) throws IOException {
    int n = in.read(b, off, len);
    if (n > 0)
      mac.update(b, off, n);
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

  public Mac getMac() {
    return mac;
  }
}
