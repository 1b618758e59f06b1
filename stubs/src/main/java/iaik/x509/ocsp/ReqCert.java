// Stand-in for an outside library class (iaik.x509.ocsp.ReqCert): the certificate an OCSP request
// or single response is about, given as a CertID.
package iaik.x509.ocsp;

public class ReqCert {

  /** The type of a ReqCert given as a CertID. */
  public static final int certID = 0;

  final CertID id;

  public ReqCert(int type, Object value) {
    if (type != certID || !(value instanceof CertID)) {
      throw new IllegalArgumentException("Only a ReqCert of type certID with a CertID is supported");
    }
    id = (CertID) value;
  }

  public boolean equals(Object obj) {
    return obj instanceof ReqCert && id.equals(((ReqCert) obj).id);
  }

  public int hashCode() {
    return id.hashCode();
  }
}
