package iaik.cms;

/**
 * Signals a failure of a cryptographic operation (cipher, padding) on CMS content.
 */
public class CMSCryptoException extends CMSException {

  /**
   * Extends CMSException, so a catch of CMSException also catches it.
   */
  public CMSCryptoException(String message) {
    super(message);
  }
}
