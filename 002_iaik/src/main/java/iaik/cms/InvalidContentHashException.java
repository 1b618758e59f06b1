package iaik.cms;

/**
 * Signals that the content hash does not match the message digest attribute.
 */
public class InvalidContentHashException extends CMSSignatureException {

  /**
   * Message-less form for callers that report the mismatch without detail.
   */
  public InvalidContentHashException() {
    super();
  }

  public InvalidContentHashException(String message) {
    super(message);
  }

  /**
   * The signerID form tells the caller which signer failed.
   */
  public InvalidContentHashException(String message, CertificateIdentifier signerID) {
    super(message, signerID);
  }
}
