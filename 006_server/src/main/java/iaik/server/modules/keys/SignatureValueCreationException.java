package iaik.server.modules.keys;

import iaik.server.modules.IAIKException;

/**
 * Thrown if a signature value cannot be created with a key of the key module.
 */
public class SignatureValueCreationException extends IAIKException {

  /**
   * The uniqueId names the class and place that threw, e.g. ":8" or ":10".
   */
  public SignatureValueCreationException(String message, Throwable cause, String uniqueId) {
    super(message, cause, uniqueId);
  }
}
