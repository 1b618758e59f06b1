package iaik.cms;

/**
 * Signals an error when verifying the MAC of an AuthenticatedData object.
 */
public class CMSMacException extends CMSException {

  /**
   * Extends CMSException, so a catch of CMSException also catches it.
   */
  public CMSMacException(String message) {
    super(message);
  }
}
