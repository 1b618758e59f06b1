// Stand-in for an outside library class (iaik.x509.extensions.BasicConstraints): the basic
// constraints extension (RFC 5280 4.2.1.9), parsed from its DER value by BouncyCastle.
package iaik.x509.extensions;

import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;

public class BasicConstraints extends V3Extension {

  public static final ObjectID oid = new ObjectID("2.5.29.19", "BasicConstraints");

  private boolean ca;

  protected void init(byte[] value) {
    ca = org.bouncycastle.asn1.x509.BasicConstraints.getInstance(value).isCA();
  }

  /** Whether the subject is a CA. */
  public boolean ca() {
    return ca;
  }
}
