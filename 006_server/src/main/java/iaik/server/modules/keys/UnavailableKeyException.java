package iaik.server.modules.keys;

import iaik.server.modules.IAIKException;

/**
 * Thrown if none of the given keys can be used, e.g. none passes the certificate filter.
 */
public class UnavailableKeyException extends IAIKException {

  /**
   * The uniqueId names the class and place that threw, e.g. ":2".
   */
  public UnavailableKeyException(String message, Throwable cause, String uniqueId) {
    super(message, cause, uniqueId);
  }
}
