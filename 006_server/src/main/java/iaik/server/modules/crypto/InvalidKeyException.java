package iaik.server.modules.crypto;

import iaik.server.modules.IAIKException;

/**
 * Thrown if a verification key cannot be used with the requested signature algorithm.
 */
public class InvalidKeyException extends IAIKException {

  public InvalidKeyException(String message, Throwable cause, String uniqueId) {
    super(message, cause, uniqueId);
  }
}
