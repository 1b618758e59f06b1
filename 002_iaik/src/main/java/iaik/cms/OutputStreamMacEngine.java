package iaik.cms;

import java.io.OutputStream;

/**
 * A MacEngine that MACs the data written through its stream.
 */
public interface OutputStreamMacEngine extends MacEngine {

  /**
   * Returns the stream whose written data is MACed.
   *
   * @return the MACing output stream
   */
  public OutputStream getOutputStream();
}
