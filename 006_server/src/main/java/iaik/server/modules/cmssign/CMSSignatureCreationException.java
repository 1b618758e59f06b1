package iaik.server.modules.cmssign;

import iaik.server.modules.IAIKException;

/**
 * Thrown if a CMS signature cannot be created.
 */
public class CMSSignatureCreationException extends IAIKException {

  /**
   * uniqueId names the place of the throw, as in IAIKException; cause may be null.
   */
  public CMSSignatureCreationException(String message, Throwable cause, String uniqueId) {
    super(message, cause, uniqueId);
  }
}
