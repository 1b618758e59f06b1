// Stand-in for an outside library class (iaik.x509.extensions.SubjectKeyIdentifier): the subject
// key identifier extension (RFC 5280 4.2.1.2), parsed from its DER value.
package iaik.x509.extensions;

import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;

public class SubjectKeyIdentifier extends V3Extension {

  public static final ObjectID oid = new ObjectID("2.5.29.14", "SubjectKeyIdentifier");

  private byte[] keyIdentifier;

  protected void init(byte[] value) throws Exception {
    keyIdentifier = (byte[]) DerCoder.decode(value).getValue();
  }

  /** The key identifier octets. */
  public byte[] get() {
    return keyIdentifier;
  }
}
