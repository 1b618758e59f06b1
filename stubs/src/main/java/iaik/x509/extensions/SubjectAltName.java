// Stand-in for an outside library class (iaik.x509.extensions.SubjectAltName): the subject
// alternative name extension (RFC 5280 4.2.1.6), parsed from its DER value.
package iaik.x509.extensions;

import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.GeneralNames;
import iaik.x509.V3Extension;

public class SubjectAltName extends V3Extension {

  public static final ObjectID oid = new ObjectID("2.5.29.17", "SubjectAltName");

  private GeneralNames generalNames;

  protected void init(byte[] value) throws Exception {
    generalNames = new GeneralNames(DerCoder.decode(value));
  }

  public GeneralNames getGeneralNames() {
    return generalNames;
  }
}
