package iaik.cms;

/**
 * Signals that the signature value does not verify.
 */
public class InvalidSignatureValueException extends CMSSignatureException {

  public InvalidSignatureValueException(String message) {
    super(message);
  }

  /**
   * Prefer this form when the failing signer is known.
   */
  public InvalidSignatureValueException(String message, CertificateIdentifier signerID) {
    super(message, signerID);
  }
}
