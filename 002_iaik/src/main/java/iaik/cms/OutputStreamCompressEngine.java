package iaik.cms;

import java.io.OutputStream;

/**
 * An engine that compresses or decompresses the data written to its stream.
 */
public interface OutputStreamCompressEngine {

  /**
   * Returns the stream to write the data to; closing it finishes the compressed data.
   *
   * @return the stream
   */
  public OutputStream getOutputStream();
}
