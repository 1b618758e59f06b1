// Stand-in for an outside library class (iaik.pki.revocation.RevocationStatusUnknown): no status
// could be determined; reasons: "ServiceUnavailable" (a responder or distribution point failed),
// "CertificateOnHold", "UnknownCertificate" (OCSP "unknown"), "NoRevocationInformation".
package iaik.pki.revocation;

public class RevocationStatusUnknown extends RevocationStatus {

  private final String unknownReason;

  public RevocationStatusUnknown(String unknownReason) {
    super(UNKNOWN);
    this.unknownReason = unknownReason;
  }

  public String getUnknownReason() {
    return unknownReason;
  }

  public String toString() {
    return "Revocation status unknown: " + unknownReason;
  }
}
