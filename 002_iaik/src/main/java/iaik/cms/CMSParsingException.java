package iaik.cms;

/**
 * Signals an error when parsing (decoding) a CMS object.
 */
public class CMSParsingException extends CMSException {

  /**
   * Extends CMSException, so a catch of CMSException also catches it.
   */
  public CMSParsingException(String message) {
    super(message);
  }
}
