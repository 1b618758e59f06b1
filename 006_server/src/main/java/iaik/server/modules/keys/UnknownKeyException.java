package iaik.server.modules.keys;

import iaik.server.modules.IAIKException;

/**
 * Thrown if a key entry ID refers to no key of the key module.
 */
public class UnknownKeyException extends IAIKException {

  /**
   * The uniqueId names the class and place that threw, e.g. ":9".
   */
  public UnknownKeyException(String message, Throwable cause, String uniqueId) {
    super(message, cause, uniqueId);
  }
}
