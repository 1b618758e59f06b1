// Stand-in for an outside library class: a private key with its certificate chain.
package iaik.utils;

import iaik.x509.X509Certificate;

import java.security.PrivateKey;

public class KeyAndCertificate {
  private final PrivateKey privateKey;
  private final X509Certificate[] certificateChain;

  public KeyAndCertificate(PrivateKey privateKey, X509Certificate[] certificateChain) {
    this.privateKey = privateKey;
    this.certificateChain = certificateChain;
  }
}
