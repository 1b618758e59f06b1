// Stand-in for an outside library class (iaik.pki.revocation.RevocationStatusRevoked): a certificate
// revoked before the validation time, with revocation date and reason.
package iaik.pki.revocation;

import java.util.Date;

public class RevocationStatusRevoked extends RevocationStatus {

  private final Date revocationDate;
  private final String reason;

  public RevocationStatusRevoked(Date revocationDate, String reason) {
    super(INVALID);
    this.revocationDate = revocationDate;
    this.reason = reason;
  }

  public Date getRevocationDate() {
    return revocationDate;
  }

  public String toString() {
    return "Certificate revoked at " + revocationDate + " (reason: " + reason + ")";
  }
}
