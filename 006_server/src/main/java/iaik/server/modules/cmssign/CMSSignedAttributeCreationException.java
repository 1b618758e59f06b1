package iaik.server.modules.cmssign;

/**
 * Thrown if the signed attributes of a CMS signature cannot be created.
 */
public class CMSSignedAttributeCreationException extends CMSSignatureCreationException {

  /**
   * Passes message, cause and unique id unchanged to CMSSignatureCreationException.
   */
  public CMSSignedAttributeCreationException(String message, Throwable cause, String uniqueId) {
    super(message, cause, uniqueId);
  }
}
