package iaik.cms;

import java.io.InputStream;

/**
 * A MacEngine that MACs the data read through its stream.
 */
public interface InputStreamMacEngine extends MacEngine {

  /**
   * Returns the stream whose read data is MACed.
   *
   * @return the MACing input stream
   */
  public InputStream getInputStream();
}
