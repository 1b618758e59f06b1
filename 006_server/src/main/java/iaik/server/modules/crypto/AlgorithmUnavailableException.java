package iaik.server.modules.crypto;

import iaik.server.modules.IAIKException;

/**
 * Thrown if a crypto module does not support a requested hash or signature algorithm.
 */
public class AlgorithmUnavailableException extends IAIKException {

  /**
   * The unique id names the place thrown, e.g. the class name plus ":1".
   */
  public AlgorithmUnavailableException(String message, Throwable cause, String uniqueId) {
    super(message, cause, uniqueId);
  }
}
