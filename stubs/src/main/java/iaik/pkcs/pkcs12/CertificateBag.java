// Stand-in for an outside library class (iaik.pkcs.pkcs12.CertificateBag): an X.509 certificate
// from a PKCS#12 file.
package iaik.pkcs.pkcs12;

import iaik.x509.X509Certificate;

public class CertificateBag {

  private final X509Certificate certificate;

  CertificateBag(X509Certificate certificate) {
    this.certificate = certificate;
  }

  /** The certificates of the given bags; null if bags is null. */
  public static X509Certificate[] getCertificates(CertificateBag[] bags) {
    if (bags == null) {
      return null;
    }
    X509Certificate[] certificates = new X509Certificate[bags.length];
    for (int i = 0; i < bags.length; i++) {
      certificates[i] = bags[i].certificate;
    }
    return certificates;
  }
}
