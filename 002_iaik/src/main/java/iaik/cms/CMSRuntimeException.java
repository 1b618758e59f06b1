package iaik.cms;

/**
 * Unchecked exception for CMS errors where no checked exception can be thrown.
 */
public class CMSRuntimeException extends RuntimeException {

  public CMSRuntimeException(String message) {
    super(message);
  }

  /**
   * Keeps the cause, e.g. the CodingException from ASN1Support.decode.
   */
  public CMSRuntimeException(String message, Throwable cause) {
    super(message, cause);
  }
}
