/*
 * Checked exception raised by the CAdES signature and timestamp code; each constructor passes its
 * message and cause straight to Exception.
 */
package iaik.pdf.cmscades;

public class CmsCadesException extends Exception {

  public CmsCadesException() {
    super();
  }


  public CmsCadesException(String message) {
    super(message);
  }


  public CmsCadesException(Throwable cause) {
    super(cause);
  }


  public CmsCadesException(String message, Throwable cause) {
    super(message, cause);
  }

}
