package iaik.cms;

import java.security.DigestException;

/**
 * HashEngine interface which must be implemented by classes which calculate
 * the message digest of a signedData content stream.
 */
public interface HashEngine {

  /**
   * Returns the digest of the input stream.
   * The digest value is reset. So a new hash can be calculated afterwards.
   *
   * @return the digest of the input stream.
   */
  byte[] getHash(); 

  /**
   * Returns the digest of the input stream with given virtual length.
   * Note that the content input stream has to provide content data of the given
   * length with \r\n line breaks!
   * The digest value is reset. So a new hash can be calculated afterwards.
   *
   * @param contentLength the virtual length of the content. i.e. the length of
   * the content with \r\n line breaks.
   * @return the digest of the input stream with given virtual length.
   * @exception DigestException if getting the message digest fails.
   */
  byte[] getHash(int contentLength) throws DigestException;

}
