// Stand-in for an outside library class: an input stream that also reads text lines ending in
// CR, LF or CRLF (bytes taken as ISO-8859-1).
package iaik.utils;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

public class LineInputStream extends FilterInputStream {
  public LineInputStream(InputStream in) {
    super(in instanceof PushbackInputStream ? in : new PushbackInputStream(in));
  }

  /** The next line without its end, or null at the end of the stream. */
  public String readLine() throws IOException {
    ByteArrayOutputStream line = new ByteArrayOutputStream();
    int b;
    while ((b = in.read()) >= 0 && b != '\n') {
      if (b == '\r') {
        int c = in.read();
        if (c >= 0 && c != '\n')
          ((PushbackInputStream) in).unread(c);
        break;
      }
      line.write(b);
    }
    if (b < 0 && line.size() == 0)
      return null;
    return line.toString("ISO-8859-1");
  }
}
