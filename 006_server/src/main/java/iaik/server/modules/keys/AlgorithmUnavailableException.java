package iaik.server.modules.keys;

import iaik.server.modules.IAIKException;

/**
 * Thrown if a key module does not support a requested signature algorithm for a key.
 */
public class AlgorithmUnavailableException extends IAIKException {

  /**
   * The unique id names the place thrown and is passed on unchanged.
   */
  public AlgorithmUnavailableException(String message, Throwable cause, String uniqueId) {
    super(message, cause, uniqueId);
  }
}
