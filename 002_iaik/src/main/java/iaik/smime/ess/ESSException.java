package iaik.smime.ess;

/**
 * Signals an error when creating or processing Enhanced Security Services (RFC 2634) structures.
 */
public class ESSException extends Exception {

  /**
   * No message is set, so getMessage returns null.
   */
  public ESSException() {
    super();
  }

  public ESSException(String message) {
    super(message);
  }
}
