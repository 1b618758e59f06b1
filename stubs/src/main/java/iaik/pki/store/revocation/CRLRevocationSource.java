// Stand-in for an outside library class (iaik.pki.store.revocation.CRLRevocationSource): a CRL
// (checked against its issuer) as revocation source.
package iaik.pki.store.revocation;

import iaik.x509.X509Certificate;

import java.util.Date;

public abstract class CRLRevocationSource implements RevocationSource {

  private final java.security.cert.X509CRL crl;
  private final X509Certificate issuer;

  protected CRLRevocationSource(java.security.cert.X509CRL crl, X509Certificate issuer) {
    this.crl = crl;
    this.issuer = issuer;
  }

  public Date getTime() {
    return crl.getThisUpdate();
  }

  public Date getNextUpdate() {
    return crl.getNextUpdate();
  }

  public X509Certificate getIssuer() {
    return issuer;
  }
}
