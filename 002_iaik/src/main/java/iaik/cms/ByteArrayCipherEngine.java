package iaik.cms;

/**
 * A CipherEngine that de-/encrypts a whole byte array at once.
 */
public interface ByteArrayCipherEngine extends CipherEngine {

  /**
   * Ciphers the given data.
   *
   * @param content the data to de-/encrypt
   * @return the de-/encrypted data
   * @exception CMSCryptoException if the cipher operation fails
   */
  public byte[] cipher(byte[] content) throws CMSCryptoException;
}
