package iaik.cms;

import java.io.InputStream;

/**
 * A HashEngine that digests the data read through its stream.
 */
public interface InputStreamHashEngine extends HashEngine {

  /**
   * Returns the stream whose read data is digested.
   *
   * @return the digesting input stream
   */
  public InputStream getInputStream();
}
