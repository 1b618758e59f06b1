// Stand-in for an outside library class (iaik.pki.PKIException): the checked exception of the PKI
// module (configuration, trust stores, path construction and validation).
package iaik.pki;

public class PKIException extends Exception {

  public PKIException(String message) {
    super(message);
  }

  public PKIException(String message, Throwable cause) {
    super(message, cause);
  }
}
