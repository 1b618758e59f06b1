package iaik.server.modules.crypto;

import java.io.InputStream;
import java.security.DigestException;

/**
 * Hashes data that is read from a wrapped input stream.
 */
public interface InputStreamHashEngine {
  /**
   * @return the hash value of the data hashed up to the current moment. Hashes
   * the data from the wrapped input stream as far as necessary for calculating
   * the hash value.
   * 
   * <P>
   * The hashing algorithm must not be used for anything else beyond the lifetime
   * of the object that returns the instance of this class.
   */
  public byte[] getHash();

  /**
   * @return the hash value of the data hashed up to the current moment. Hashes
   * the data from the wrapped input stream as far as necessary for calculating
   * the hash value.
   * 
   * <P>
   * The hashing algorithm must not be used for anything else beyond the lifetime
   * of the object that returns the instance of this class.
   * 
   * @param hashLen
   *          the length that asked for the hash. Must be the length of the hash
   *          output size of the algorithm used.
   * 
   * @throws DigestException
   *           if the internal digest() method fails for some reason.
   */
  public byte[] getHash(int hashLen) throws DigestException;

  /**
   * @return the input stream which when read hashes the data that comes from
   *         the stream wrapped by it.
   * 
   * <P>
   * The stream implementation must not be used for anything else beyond the
   * lifetime of the object that returns the instance of this class.
   */
  public InputStream getInputStream();

  /**
   * @return a boolean value if the hashinput stream is closed or not.
   */
  public boolean isStreamClosed();

  /**
   * @return a boolean value if the hashinput stream is at EOF or not.
   */
  public boolean isStreamAtEOF();

  /**
   * @return the number of bytes that were read from the input stream since the
   *         last call to this method or calculation of the last hash value.
   */
  public int getBytesHashed();

  /**
   * Resets the "bytes hashed" counter.
   * 
   * @return the value that preceded the reset.
   */
  public int clearBytesHashed();
}
