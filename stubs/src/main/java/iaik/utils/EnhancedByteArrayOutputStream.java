// Stand-in for an outside library class: a ByteArrayOutputStream whose buffer subclasses may
// read directly.
package iaik.utils;

import java.io.ByteArrayOutputStream;

public class EnhancedByteArrayOutputStream extends ByteArrayOutputStream {
  public EnhancedByteArrayOutputStream() {
  }

  public EnhancedByteArrayOutputStream(int size) {
    super(size);
  }
}
