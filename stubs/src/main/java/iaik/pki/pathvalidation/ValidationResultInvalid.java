// Stand-in for an outside library class (iaik.pki.pathvalidation.ValidationResultInvalid): a path
// that failed, with the reason ("CERTIFICATE EXPIRED", "CERTIFICATE NOT YET VALID", "REVOCATION",
// "CHAINING", "EXTENSIONS"), the failing certificate's 1-based chain position (1 = end entity) and
// its revocation status.
package iaik.pki.pathvalidation;

import iaik.pki.revocation.RevocationStatus;
import iaik.pki.store.revocation.RevocationInfo;
import iaik.x509.X509Certificate;

import java.util.List;

public class ValidationResultInvalid extends ValidationResult {

  private final String failedReason;
  private final int index;
  private final RevocationStatus certificateStatus;

  public ValidationResultInvalid(List<X509Certificate> chain, List<RevocationInfo> revocationInfos,
      String failedReason, int index, RevocationStatus certificateStatus) {
    super(chain, revocationInfos);
    this.failedReason = failedReason;
    this.index = index;
    this.certificateStatus = certificateStatus;
  }

  public String getValidationResult() {
    return "INVALID";
  }

  public String getFailedReason() {
    return failedReason;
  }

  public int getIndex() {
    return index;
  }

  public RevocationStatus getCertificateStatus() {
    return certificateStatus;
  }
}
