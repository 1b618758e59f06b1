package iaik.cms;

import java.io.InputStream;

/**
 * An engine that compresses or decompresses the data read from a stream.
 */
public interface InputStreamCompressEngine {

  /**
   * Returns the stream giving the compressed/decompressed data.
   *
   * @return the stream
   */
  public InputStream getInputStream();
}
