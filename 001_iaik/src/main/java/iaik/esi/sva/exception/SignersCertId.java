package iaik.esi.sva.exception;

/**
 * The failures of the identification of the signer's certificate by the signing-certificate
 * attribute (CAdES) or property (XAdES).
 */
public final class SignersCertId {

  /**
   * Holder of the signing-certificate failure types only; never instantiated.
   */
  private SignersCertId() {
  }

  /** The signature has no signer certificate. */
  public static class NoSignerCertFoundException extends Exception {
    public NoSignerCertFoundException(String message) {
      super(message);
    }
  }

  /** The signature holds no digest of its signer certificate. */
  public static class NoCertDigestIncludedException extends Exception {
    public NoCertDigestIncludedException(String message) {
      super(message);
    }
  }

  /** No certificate digest in the signature matches the signer certificate. */
  public static class DigestVerificationFailedException extends Exception {
    public DigestVerificationFailedException(String message) {
      super(message);
    }
  }

  /** An issuer and serial number in the signature does not match the signer certificate. */
  public static class IssuerSerialNotMatchingException extends Exception {
    public IssuerSerialNotMatchingException(String message) {
      super(message);
    }
  }

  /** The signature holds no issuer and serial number of its signer certificate. */
  public static class NoIssuerSerialFoundException extends Exception {
    public NoIssuerSerialFoundException(String message) {
      super(message);
    }
  }
}
