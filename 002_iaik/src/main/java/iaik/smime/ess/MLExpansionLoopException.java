package iaik.smime.ess;

/**
 * Signals a mail list expansion loop: a mail list agent finds its own identifier in the
 * MLExpansionHistory of a message it is to expand (RFC 2634, 4.3).
 */
public class MLExpansionLoopException extends ESSException {

  /**
   * @param mlaIdentifier the identifier of the mail list agent found in the history
   */
  public MLExpansionLoopException(EntityIdentifier mlaIdentifier) {
    // The identifier is appended through its toString; a null identifier shows as "null".
    super("the mail list agent is already in the MLExpansionHistory: " + mlaIdentifier);
  }
}
