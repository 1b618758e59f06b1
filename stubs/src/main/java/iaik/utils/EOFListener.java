// Stand-in for an outside library interface: told when a NotifyEOFInputStream reaches its end.
package iaik.utils;

import java.io.IOException;

public interface EOFListener {
  void notifyEOF() throws IOException;
}
