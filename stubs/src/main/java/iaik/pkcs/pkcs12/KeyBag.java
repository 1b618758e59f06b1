// Stand-in for an outside library class (iaik.pkcs.pkcs12.KeyBag): a private key from a PKCS#12
// file, with the name the file gives it (the KeyStore alias).
package iaik.pkcs.pkcs12;

import java.security.PrivateKey;

public class KeyBag {

  private final PrivateKey privateKey;

  private final String friendlyName;

  KeyBag(PrivateKey privateKey, String friendlyName) {
    this.privateKey = privateKey;
    this.friendlyName = friendlyName;
  }

  public PrivateKey getPrivateKey() {
    return privateKey;
  }

  public String getFriendlyName() {
    return friendlyName;
  }
}
