package iaik.esi.sva.exception;

/**
 * Thrown when a validation step cannot be carried out (no PKI module, no usable result ...).
 */
public class ValidationException extends Exception {

  /**
   * Checked, so every validation step must handle or declare it.
   */
  public ValidationException(String message) {
    super(message);
  }
}
