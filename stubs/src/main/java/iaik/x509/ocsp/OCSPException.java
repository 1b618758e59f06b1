// Stand-in for an outside library class (iaik.x509.ocsp.OCSPException): signals an OCSP request or
// response that cannot be built, signed or read.
package iaik.x509.ocsp;

public class OCSPException extends Exception {

  public OCSPException(String message) {
    super(message);
  }
}
