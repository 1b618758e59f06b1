package iaik.cms;

/**
 * Signals that the certificate of a signer cannot be found.
 */
public class CertificateNotFoundException extends CMSSignatureException {

  /**
   * Passes the signer's identifier on to CMSSignatureException with the message.
   */
  public CertificateNotFoundException(String message, CertificateIdentifier signerID) {
    super(message, signerID);
  }
}
