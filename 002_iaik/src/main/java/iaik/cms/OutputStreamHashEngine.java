package iaik.cms;

import java.io.OutputStream;

/**
 * A HashEngine that digests the data written through its stream.
 */
public interface OutputStreamHashEngine extends HashEngine {

  /**
   * Returns the stream whose written data is digested.
   *
   * @return the digesting output stream
   */
  public OutputStream getOutputStream();
}
