package iaik.cms;

import java.io.InputStream;

/**
 * A CipherEngine that de-/encrypts the data read from a stream.
 */
public interface InputStreamCipherEngine extends CipherEngine {

  /**
   * Returns a stream giving the de-/encrypted data read from the given stream.
   *
   * @param in the stream to read the input data from
   * @param blockSize the block size of the encoding the data goes to (not positive: none)
   * @return the stream giving the de-/encrypted data
   */
  public InputStream cipher(InputStream in, int blockSize);
}
