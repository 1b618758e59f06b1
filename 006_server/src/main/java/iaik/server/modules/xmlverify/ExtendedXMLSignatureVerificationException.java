package iaik.server.modules.xmlverify;

import iaik.server.modules.IAIKException;

/**
 * Thrown if the extended validation of an XML signature cannot be made.
 */
public class ExtendedXMLSignatureVerificationException extends IAIKException {

  /**
   * The uniqueId names the class and the place the exception came from.
   */
  public ExtendedXMLSignatureVerificationException(String message, Throwable cause,
      String uniqueId) {
    super(message, cause, uniqueId);
  }
}
