package iaik.server.modules.keys;

import java.util.List;

/**
 * A private key entry of a key module as its users see it: the certificate chain. The private
 * key itself stays in the key module.
 */
public class PrivateKeyEntry {

  protected List certificateChain_;

  /**
   * @param certificateChain the certificate chain of the key, the key's own certificate first.
   */
  public PrivateKeyEntry(List certificateChain) {
    // The list is kept as given, not copied; SoftwareKeyModule passes an unmodifiable list.
    certificateChain_ = certificateChain;
  }

  /**
   * @return the certificate chain (java.security.cert.X509Certificate objects), the key's own
   *         certificate first.
   */
  public List getCertificateChain() {
    return certificateChain_;
  }
}
