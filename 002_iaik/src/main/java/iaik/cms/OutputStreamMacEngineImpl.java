package iaik.cms;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.crypto.Mac;

/**
 * Computes a MAC over everything written through the returned stream.
 */
class OutputStreamMacEngineImpl implements OutputStreamMacEngine {

  private Mac mac;

  private OutputStream macStream;

  public OutputStreamMacEngineImpl(OutputStream output, final Mac mac) {
    this.mac = mac;
    // Both overrides feed the MAC before passing data on, so the MAC covers exactly the bytes
    // given to output.
    this.macStream = new FilterOutputStream(output) {
      public void write(int b) throws IOException {
        mac.update((byte)b);
        out.write(b);
      }
      // Overridden so arrays are not passed on byte by byte through write(int).
      public void write(byte[] b, int off, int len) throws IOException {
        mac.update(b, off, len);
        out.write(b, off, len);
      }
    };
  }

  public byte[] getMac() {
    // doFinal resets the Mac; write all data before calling this.
    return this.mac.doFinal();
  }

  public OutputStream getOutputStream() {
    return this.macStream;
  }

}
