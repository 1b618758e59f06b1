package iaik.server.modules.crypto;

import java.io.OutputStream;
import java.security.DigestException;

/**
 * (Abstract) OutputStream-based hash engine.
 */

public interface OutputStreamHashEngine {

  /**
   * Gets the calculated hash value and finishes the hash calculation. Depending on the actual implementation, this method may be called only once.
   * @return the calculated hash value.
   */

  public byte[] getHash();


  /**
   * Gets the calculated hash value with the fixed hash byte length and finishes the hash calculation. Depending on the actual implementation, this method may be
   * called only once.
   * @return the calculated hash value.
   * @throws DigestException if the hash byte length is an invalid value
   */

  public byte[] getHash(int hashLen) throws DigestException;


  /**
   * Gets the <code>OutputStream</code> which must be used for writing the data to be hashed.
   * @return the <code>OutputStream</code> which must be used for writing the data to be hashed.
   */

  public OutputStream getOutputStream();


  /**
   * Query the stream state.
   * @return true when the stream is in status closed, otherwise false.
   */

  public boolean isStreamClosed();


  /**
   * Queries the number of processed bytes.
   * @return the number of processed bytes.
   */

  public int getBytesHashed();


  /**
   * Clears the the number of processed bytes to 0.
   * @return the number of processed bytes before clearing.
   */

  public int clearBytesHashed();
}
