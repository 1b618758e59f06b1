package iaik.cms;

/**
 * Signals an error when creating or processing a CMS object.
 */
public class CMSException extends Exception {

  /**
   * Checked base of the CMS exceptions; catch it to handle all.
   */
  public CMSException(String message) {
    super(message);
  }
}
