package iaik.server.modules.keys;

import java.util.List;

/**
 * A private key entry of a key module as its users see it: the ID and the certificate chain. The
 * private key itself stays in the key module.
 */
public class PrivateKeyEntry {

  protected KeyEntryID keyEntryID_;

  protected List certificateChain_;

  /**
   * @param keyEntryID the ID of the entry.
   * @param certificateChain the certificate chain of the key, the key's own certificate first.
   */
  public PrivateKeyEntry(KeyEntryID keyEntryID, List certificateChain) {
    keyEntryID_ = keyEntryID;
    certificateChain_ = certificateChain;
  }

  public KeyEntryID getKeyEntryID() {
    return keyEntryID_;
  }

  /**
   * @return the certificate chain (java.security.cert.X509Certificate objects), the key's own
   *         certificate first.
   */
  public List getCertificateChain() {
    return certificateChain_;
  }
}
