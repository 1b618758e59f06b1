// Stand-in for an outside library class (iaik.x509.extensions.AuthorityKeyIdentifier): the
// authority key identifier extension (RFC 5280 4.2.1.1), parsed from its DER value by BouncyCastle.
package iaik.x509.extensions;

import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;

public class AuthorityKeyIdentifier extends V3Extension {

  public static final ObjectID oid = new ObjectID("2.5.29.35", "AuthorityKeyIdentifier");

  private byte[] keyIdentifier;

  protected void init(byte[] value) {
    keyIdentifier = org.bouncycastle.asn1.x509.AuthorityKeyIdentifier.getInstance(value)
        .getKeyIdentifier();
  }

  /** The key identifier, or null if the extension names the issuer and serial number only. */
  public byte[] getKeyIdentifier() {
    return keyIdentifier;
  }
}
