package iaik.smime.ess;

/**
 * Signals an ESS error in a method that declares no checked exception.
 */
public class ESSRuntimeException extends RuntimeException {

  /**
   * No message is set, so getMessage returns null.
   */
  public ESSRuntimeException() {
    super();
  }

  public ESSRuntimeException(String message) {
    super(message);
  }
}
