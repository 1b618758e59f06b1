package iaik.server.modules.keys;

import iaik.server.modules.IAIKException;

/**
 * Thrown if a key of a key module cannot be used with the requested signature algorithm.
 */
public class InvalidKeyException extends IAIKException {

  /**
   * The uniqueId names the place that threw, e.g. class name plus ":7".
   */
  public InvalidKeyException(String message, Throwable cause, String uniqueId) {
    super(message, cause, uniqueId);
  }
}
