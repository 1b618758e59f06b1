/*
 * Discards every byte written to it; close and flush are inherited from OutputStream and do
 * nothing.
 */
package iaik.cms;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Null output stream simulating /dev/null.
 */
class NullOutputStream extends OutputStream {

  public void write(byte[] b, int off, int len) throws IOException {
  }

  public void write(byte[] b) throws IOException {
  }

  public void write(int b) throws IOException {
  }

}
