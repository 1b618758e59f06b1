package iaik.cms;

/**
 * An engine that computes a Message Authentication Code.
 */
public interface MacEngine {

  /**
   * Returns the MAC computed over the data processed so far.
   *
   * @return the MAC value
   * @exception CMSCryptoException if the MAC cannot be obtained
   */
  public byte[] getMac() throws CMSCryptoException;
}
