package iaik.server.modules;

/**
 * Base of the checked exceptions of the server modules. Besides message and cause it carries a
 * unique id that names the place where it was thrown (class name and a number, e.g.
 * "iaik.server.modules.crypto.CompositeCryptoModule:1").
 */
public class IAIKException extends Exception {

  /** The id of the place where this exception was thrown. */
  protected String uniqueId_;

  /**
   * @param message the detail message.
   * @param cause the cause. May be null.
   * @param uniqueId the id of the place where the exception is thrown.
   */
  public IAIKException(String message, Throwable cause, String uniqueId) {
    // cause may be null.
    super(message, cause);
    // Not checked; a null id is kept and returned by getUniqueId.
    uniqueId_ = uniqueId;
  }

  /**
   * @return the id of the place where this exception was thrown.
   */
  public String getUniqueId() {
    return uniqueId_;
  }
}
