// Stand-in for an outside library class (iaik.pki.store.revocation.RevocationInfo): the revocation
// status of one certificate of a path and the sources it rests on.
package iaik.pki.store.revocation;

import iaik.pki.revocation.RevocationStatus;
import iaik.x509.X509Certificate;

import java.util.Collection;

public class RevocationInfo {

  private final X509Certificate certificate;
  private final Collection<RevocationSource> sources;
  private final RevocationStatus status;

  public RevocationInfo(X509Certificate certificate, Collection<RevocationSource> sources,
      RevocationStatus status) {
    this.certificate = certificate;
    this.sources = sources;
    this.status = status;
  }

  public X509Certificate getCertificate() {
    return certificate;
  }

  public Collection<RevocationSource> getRevocationSources() {
    return sources;
  }

  public RevocationStatus getRevocationStatus() {
    return status;
  }
}
