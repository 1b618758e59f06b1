package iaik.server.modules.cmssign;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Base64;

/**
 * Writes the bytes written to it base64 encoded to the wrapped stream; closing it writes the
 * last characters and closes the wrapped stream.
 */
class Base64Output extends FilterOutputStream {

  /**
   * @param out the stream to write the encoding to.
   * @param lineBreakChars the characters that end each line of 76 characters; null for no line
   *          breaks.
   */
  Base64Output(OutputStream out, byte[] lineBreakChars) {
    // The MIME encoder writes lineBreakChars after every 76 characters; the basic encoder writes a
    // single unbroken line.
    super(lineBreakChars == null ? Base64.getEncoder().wrap(out)
        : Base64.getMimeEncoder(76, lineBreakChars).wrap(out));
  }

  /**
   * Passes the whole range on; FilterOutputStream's own version would write one byte at a time.
   */
  public void write(byte[] b, int off, int len) throws IOException {
    out.write(b, off, len);
  }
}
