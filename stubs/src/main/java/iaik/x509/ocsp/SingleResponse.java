// Stand-in for an outside library class (iaik.x509.ocsp.SingleResponse): the status of one
// certificate in a basic OCSP response (RFC 6960 4.2.1).
package iaik.x509.ocsp;

import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.SingleResp;

public class SingleResponse {

  private final SingleResp response;

  SingleResponse(SingleResp response) {
    this.response = response;
  }

  public ReqCert getReqCert() {
    return new ReqCert(ReqCert.certID, new CertID(response.getCertID().toASN1Primitive()));
  }

  public CertStatus getCertStatus() {
    Object status = response.getCertStatus();
    return new CertStatus(status == null ? CertStatus.good
        : status instanceof RevokedStatus ? CertStatus.revoked : CertStatus.unknown);
  }
}
