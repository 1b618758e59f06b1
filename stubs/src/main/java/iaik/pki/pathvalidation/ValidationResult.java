// Stand-in for an outside library class (iaik.pki.pathvalidation.ValidationResult): a validated
// path (end entity first, trust anchor last) with the revocation information of its certificates.
package iaik.pki.pathvalidation;

import iaik.pki.store.revocation.RevocationInfo;
import iaik.x509.X509Certificate;

import java.util.List;

public class ValidationResult {

  private final List<X509Certificate> chain;
  private final List<RevocationInfo> revocationInfos;

  public ValidationResult(List<X509Certificate> chain, List<RevocationInfo> revocationInfos) {
    this.chain = chain;
    this.revocationInfos = revocationInfos;
  }

  /** "VALID" or "INVALID". */
  public String getValidationResult() {
    return "VALID";
  }

  public List<X509Certificate> getCertificateChain() {
    return chain;
  }

  public List<RevocationInfo> getRevocationInfoList() {
    return revocationInfos;
  }
}
