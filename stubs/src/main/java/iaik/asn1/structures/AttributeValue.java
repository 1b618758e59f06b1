// Stand-in for an outside library class: base of attribute value types; each knows its
// attribute type OID and whether an attribute may hold several values of it.
package iaik.asn1.structures;

import iaik.asn1.ASN1Type;
import iaik.asn1.ObjectID;

public abstract class AttributeValue implements ASN1Type {

  public abstract ObjectID getAttributeType();

  public boolean multipleAllowed() {
    return true;
  }
}
