package iaik.esi.sva.exception;

/**
 * Thrown when a signature cannot be parsed or unmarshalled.
 */
public class SignatureUnmarshallingException extends Exception {

  /**
   * Default message for callers that have no parse detail to add.
   */
  public SignatureUnmarshallingException() {
    super("The signature could not be unmarshalled.");
  }

  public SignatureUnmarshallingException(String message) {
    super(message);
  }
}
