package iaik.smime.ess;

/**
 * Signals that the ESSSecurityLabel of a signed message cannot be parsed or does not allow access
 * to the content.
 *
 * @see iaik.smime.ess.utils.SecurityLabelHandler
 */
public class SecurityLabelException extends ESSException {

  /**
   * Carries only a message; no cause is kept.
   */
  public SecurityLabelException(String message) {
    super(message);
  }
}
