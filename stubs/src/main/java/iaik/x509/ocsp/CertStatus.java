// Stand-in for an outside library class (iaik.x509.ocsp.CertStatus): the status of a certificate in
// an OCSP single response (RFC 6960 4.2.1): good, revoked or unknown.
package iaik.x509.ocsp;

public class CertStatus {

  public static final int good = 0;

  public static final int revoked = 1;

  public static final int unknown = 2;

  private final int status;

  CertStatus(int status) {
    this.status = status;
  }

  public int getCertStatus() {
    return status;
  }

  public String toString() {
    return status == good ? "good" : status == revoked ? "revoked" : "unknown";
  }
}
