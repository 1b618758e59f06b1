// Stand-in for an outside library class: an attribute value of a type without a registered
// class; keeps the ASN.1 value as it is.
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;

public class UnknownAttributeValue extends AttributeValue {
  private final ObjectID type;
  private ASN1Object value;

  public UnknownAttributeValue(ObjectID type) {
    this.type = type;
  }

  public UnknownAttributeValue(ObjectID type, ASN1Object value) {
    this.type = type;
    this.value = value;
  }

  public ObjectID getAttributeType() {
    return type;
  }

  public void decode(ASN1Object obj) {
    value = obj;
  }

  public ASN1Object toASN1Object() {
    return value;
  }

  public String toString() {
    return String.valueOf(value);
  }
}
