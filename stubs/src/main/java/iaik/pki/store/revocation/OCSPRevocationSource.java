// Stand-in for an outside library class (iaik.pki.store.revocation.OCSPRevocationSource): an OCSP
// response (given by the caller or fetched from the responder named in the certificate) as
// revocation source; times are those of the single response for the certificate.
package iaik.pki.store.revocation;

import iaik.x509.X509Certificate;
import iaik.x509.ocsp.OCSPResponse;

import java.util.Date;

public class OCSPRevocationSource implements RevocationSource {

  private final OCSPResponse response;
  private final X509Certificate issuer;
  private final Date thisUpdate;
  private final Date nextUpdate;

  public OCSPRevocationSource(OCSPResponse response, X509Certificate issuer, Date thisUpdate,
      Date nextUpdate) {
    this.response = response;
    this.issuer = issuer;
    this.thisUpdate = thisUpdate;
    this.nextUpdate = nextUpdate;
  }

  public OCSPResponse getOCSPResponse() {
    return response;
  }

  public Date getTime() {
    return thisUpdate;
  }

  public Date getNextUpdate() {
    return nextUpdate;
  }

  public X509Certificate getIssuer() {
    return issuer;
  }
}
