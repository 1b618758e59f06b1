// Stand-in for an outside library class: an input stream that tells its EOFListeners once, when
// the end of the wrapped stream is reached.
package iaik.utils;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class NotifyEOFInputStream extends FilterInputStream {
  private final List<EOFListener> listeners = new ArrayList<>();
  private boolean notified;

  public NotifyEOFInputStream(InputStream in) {
    super(in);
  }

  public void addEOFListener(EOFListener listener) {
    listeners.add(listener);
  }

  private int eof(int n) throws IOException {
    if (n < 0 && !notified) {
      notified = true;
      for (EOFListener l : listeners)
        l.notifyEOF();
    }
    return n;
  }

  public int read() throws IOException {
    return eof(in.read());
  }

  public int read(byte[] b, int off, int len) throws IOException {
    return eof(len == 0 ? 0 : in.read(b, off, len));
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
}
