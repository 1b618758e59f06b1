package iaik.smime;

import iaik.utils.LineInputStream;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The canonicalizer used by default: lines end with CRLF (RFC 8551, 3.1.1). Content with the
 * "binary" transfer encoding is left as it is.
 */
public class DefaultCanonicalizer implements Canonicalizer {

  /**
   * Returns the lines before the line equal to "--" plus the boundary (trailing whitespace ignored
   * on both), joined by CRLF. No CRLF is added before the first line or after the last. For
   * example, lines "a", "b" and then the delimiter give a CR LF b, then -1.
   */
  public InputStream canonicalizeInputStream(final LineInputStream in, String boundary) {
    final String delimiter = "--" + SMimeUtil.trimTrailing(boundary);
    return new InputStream() {
      private byte[] buf = new byte[0];
      private int pos;
      private boolean first = true;
      private boolean eof;

      public int read() throws IOException {
        // A loop, not an if, because an empty line adds no bytes. An empty first line leaves buf
        // empty, and the next line is read at once.
        while (pos == buf.length) {
          if (eof) {
            return -1;
          }
          String line = in.readLine();
          if (line == null || SMimeUtil.trimTrailing(line).equals(delimiter)) {
            // the line break before the boundary belongs to the boundary
            eof = true;
            return -1;
          }
          // A plain String line is turned back into bytes as ISO-8859-1, which maps each char 0 to
          // 255 to exactly one byte.
          byte[] bytes = (in instanceof PushbackLineReader)
              ? ((PushbackLineReader) in).getBuffer() : line.getBytes("ISO-8859-1");
          // each line but the first is preceded by the CRLF ending the line before
          int off = first ? 0 : 2;
          buf = new byte[bytes.length + off];
          if (off == 2) {
            buf[0] = '\r';
            buf[1] = '\n';
          }
          System.arraycopy(bytes, 0, buf, off, bytes.length);
          pos = 0;
          first = false;
        }
        // Masking keeps bytes of 0x80 and above from being returned as negative values, which
        // callers could take for the end of the stream.
        return buf[pos++] & 0xFF;
      }
    };
  }

  public OutputStream canonicalizeOutputStream(OutputStream out, String contentType,
      String contentEncoding) {
    // Binary content is passed through unchanged: the given stream itself is returned, not a
    // wrapper.
    if (contentEncoding != null && contentEncoding.trim().equalsIgnoreCase("binary")) {
      return out;
    }
    return new FilterOutputStream(out) {
      // Starts at -1 so that an LF as the very first byte also gets a CR.
      private int last = -1;

      public void write(int b) throws IOException {
        // a bare LF becomes CRLF
        if (b == '\n' && last != '\r') {
          out.write('\r');
        }
        out.write(b);
        last = b;
      }

      public void write(byte[] b, int off, int len) throws IOException {
        for (int i = off; i < off + len; i++) {
          // Every byte goes through write(int), so last carries over between calls. A CR ending
          // one call and an LF starting the next stay a single CRLF.
          write(b[i] & 0xFF);
        }
      }
    };
  }
}
