package iaik.smime;

/**
 * Signals an S/MIME error in a method that declares no checked exception.
 */
public class SMimeRuntimeException extends RuntimeException {

  public SMimeRuntimeException(String message) {
    super(message);
  }

  public SMimeRuntimeException(String message, Throwable cause) {
    super(message, cause);
  }
}
