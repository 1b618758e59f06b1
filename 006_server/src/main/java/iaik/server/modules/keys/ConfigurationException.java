package iaik.server.modules.keys;

/**
 * Thrown if the configuration of a key module is invalid, e.g. its key store cannot be read.
 * Unchecked, so that it may be thrown where configuration data is read; carries the unique
 * id of the place where it was thrown like the checked module exceptions.
 */
public class ConfigurationException extends RuntimeException {

  /** The id of the place where this exception was thrown. */
  protected String uniqueId_;

  /**
   * The message and cause go to RuntimeException; the unique id is stored as given, null included.
   */
  public ConfigurationException(String message, Throwable cause, String uniqueId) {
    super(message, cause);
    uniqueId_ = uniqueId;
  }

  /**
   * @return the id of the place where this exception was thrown.
   */
  public String getUniqueId() {
    return uniqueId_;
  }
}
