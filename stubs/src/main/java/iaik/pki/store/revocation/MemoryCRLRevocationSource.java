// Stand-in for an outside library class (iaik.pki.store.revocation.MemoryCRLRevocationSource): a CRL
// held in memory (given by the caller or fetched from a distribution point).
package iaik.pki.store.revocation;

import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;

public class MemoryCRLRevocationSource extends CRLRevocationSource {

  private final X509CRL crl;

  public MemoryCRLRevocationSource(X509CRL crl, java.security.cert.X509CRL parsed,
      X509Certificate issuer) {
    super(parsed, issuer);
    this.crl = crl;
  }

  public X509CRL getCRL() {
    return crl;
  }
}
