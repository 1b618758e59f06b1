// Stand-in for an outside library class (iaik.x509.extensions.AuthorityInfoAccess): the authority
// information access extension (RFC 5280 4.2.2.1), parsed from its DER value.
package iaik.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AccessDescription;
import iaik.x509.V3Extension;

public class AuthorityInfoAccess extends V3Extension {

  public static final ObjectID oid = new ObjectID("1.3.6.1.5.5.7.1.1", "AuthorityInfoAccess");

  private AccessDescription[] descriptions;

  protected void init(byte[] value) throws Exception {
    ASN1Object sequence = DerCoder.decode(value);
    descriptions = new AccessDescription[sequence.countComponents()];
    for (int i = 0; i < descriptions.length; i++) {
      descriptions[i] = new AccessDescription(sequence.getComponentAt(i));
    }
  }

  /** The first access description with the given access method, or null. */
  public AccessDescription getAccessDescription(ObjectID accessMethod) {
    for (AccessDescription description : descriptions) {
      if (accessMethod.equals(description.getAccessMethod())) {
        return description;
      }
    }
    return null;
  }
}
