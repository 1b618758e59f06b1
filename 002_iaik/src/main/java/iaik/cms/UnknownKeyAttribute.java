/*
 * Holds a key attribute whose identifier is not recognised, keeping the decoded ASN.1 value so
 * toASN1Object can write it back unchanged.
 */
package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;

/**
 * Instances of this class represent KeyAttributes whose KeyAttributeID cannot
 * be identified.
 */
public class UnknownKeyAttribute extends KeyAttribute {

  private ObjectID attributeId;

  private ASN1Object value;

  public UnknownKeyAttribute(ObjectID attributeId) {
    this.attributeId = attributeId;
  }

  public ObjectID getKeyAttributeID() {
    return attributeId;
  }

  public String getName() {
    return attributeId.getID();
  }

  public void decode(ASN1Object encoding) {
    value = encoding;
  }

  public ASN1Object toASN1Object() {
    return value;
  }

  public int hashCode() {
    return attributeId.hashCode();
  }

  /**
   * Always false, so an unknown attribute never equals any object, itself included.
   */
  public boolean equals(Object other) {
    return false;
  }

  /**
   * decode must run first; with no value, value.toString() throws NullPointerException.
   */
  public String toString() {
    StringBuffer s = new StringBuffer();
    s.append("Unknown key attribute:\n");
    s.append(value.toString());
    s.append("\n");
    return s.toString();
  }

}
