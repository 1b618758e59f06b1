package iaik.esi.sva.exception;

/**
 * The failures of the cryptographic verification of a signature.
 */
public final class CryptoVerification {

  /**
   * Holder of the nested exception types only; the private constructor keeps it from being
   * instantiated.
   */
  private CryptoVerification() {
  }

  /** The signed data (object) could not be found. */
  public static class NoSignedObjectFoundException extends Exception {
    public NoSignedObjectFoundException(String message) {
      super(message);
    }
  }

  /** The digest of a signed data object does not match. */
  public static class ObjectIntegrityCheckFailedException extends Exception {
    public ObjectIntegrityCheckFailedException(String message) {
      super(message);
    }
  }

  /** The signature value does not verify. */
  public static class SignatureNotVerifiedException extends Exception {
    public SignatureNotVerifiedException(String message) {
      super(message);
    }
  }
}
