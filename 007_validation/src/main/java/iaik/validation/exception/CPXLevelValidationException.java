package iaik.validation.exception;

/**
 * Thrown when a level validation cannot be carried out, e.g. the PKI module is not available or a
 * validation unit cannot be created or read its input.
 */
public class CPXLevelValidationException extends Exception {

  private static final long serialVersionUID = 1L;

  public CPXLevelValidationException(String message) {
    super(message);
  }

  /**
   * The cause comes first here, unlike the (message, cause) order of Exception's own constructor.
   */
  public CPXLevelValidationException(Throwable cause, String message) {
    super(message, cause);
  }
}
