package iaik.cms;

/**
 * Signals that the content type attribute is missing or does not match the content type.
 */
public class InvalidContentTypeException extends CMSSignatureException {

  public InvalidContentTypeException() {
    super();
  }

  public InvalidContentTypeException(String message) {
    super(message);
  }

  /**
   * The signerID form tells the caller which signer's attribute failed.
   */
  public InvalidContentTypeException(String message, CertificateIdentifier signerID) {
    super(message, signerID);
  }
}
