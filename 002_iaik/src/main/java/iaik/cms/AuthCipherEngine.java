package iaik.cms;

import javax.crypto.Cipher;

/**
 * A CipherEngine for authenticated encryption that gives its initialized cipher to the caller.
 */
public interface AuthCipherEngine extends CipherEngine, MacAADEngine {

  /**
   * Returns the initialized cipher.
   *
   * @return the cipher
   */
  public Cipher getCipher();
}
