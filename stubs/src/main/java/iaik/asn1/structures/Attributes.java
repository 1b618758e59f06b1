// Stand-in for an outside library class: a SET OF Attribute with lookup, add (replacing an
// attribute of the same type unless its values may occur more than once) and removal by type.
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.SET;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class Attributes {
  protected Vector attributes_ = new Vector();

  public Attributes() {
  }

  public Attributes(Attribute[] attributes) {
    addAttributes(attributes);
  }

  public Attributes(byte[] encoded) throws CodingException {
    ASN1Object set = DerCoder.decode(encoded);
    for (int i = 0; i < set.countComponents(); i++)
      attributes_.addElement(new Attribute(set.getComponentAt(i)));
  }

  public void clearAll() {
    attributes_.removeAllElements();
  }

  private Attribute at(int i) {
    return (Attribute) attributes_.elementAt(i);
  }

  /** The first attribute of the given type, or null. */
  public Attribute getAttribute(ObjectID type) {
    for (int i = 0; i < attributes_.size(); i++)
      if (type.equals(at(i).getType()))
        return at(i);
    return null;
  }

  /** All attributes of the given type, or null if there is none. */
  public Attribute[] getAttributes(ObjectID type) {
    List<Attribute> res = new ArrayList<>();
    for (int i = 0; i < attributes_.size(); i++)
      if (type.equals(at(i).getType()))
        res.add(at(i));
    return res.isEmpty() ? null : res.toArray(new Attribute[0]);
  }

  public Attribute[] toArray() {
    Attribute[] res = new Attribute[attributes_.size()];
    attributes_.copyInto(res);
    return res;
  }

  /**
   * Adds the attribute, replacing the first one of the same type if there is one, unless its
   * value may occur more than once (a time stamp, a countersignature).
   */
  public void addAttribute(Attribute attribute) {
    try {
      AttributeValue value = attribute.getAttributeValue();
      addAttribute(attribute, value != null && value.multipleAllowed());
    } catch (CodingException e) {
      throw new IllegalArgumentException(e);
    }
  }

  /** Adds the attribute; unless addNew, the first one of the same type is replaced. */
  public void addAttribute(Attribute attribute, boolean addNew) {
    if (!addNew)
      for (int i = 0; i < attributes_.size(); i++)
        if (at(i).getType().equals(attribute.getType())) {
          attributes_.setElementAt(attribute, i);
          return;
        }
    attributes_.addElement(attribute);
  }

  public void addAttributes(Attribute[] attributes) {
    if (attributes != null)
      for (Attribute a : attributes)
        addAttribute(a);
  }

  public void insertAttributeAt(Attribute attribute, int index) {
    attributes_.insertElementAt(attribute, index);
  }

  public boolean removeAttribute(Attribute attribute) {
    return attributes_.removeElement(attribute);
  }

  public Attribute removeAttribute(ObjectID type) {
    Attribute a = getAttribute(type);
    if (a != null)
      attributes_.removeElement(a);
    return a;
  }

  public boolean removeAttributes(Attribute attribute) {
    boolean removed = false;
    while (attributes_.removeElement(attribute))
      removed = true;
    return removed;
  }

  public Attribute[] removeAttributes(ObjectID type) {
    Attribute[] res = getAttributes(type);
    if (res == null)
      return new Attribute[0];
    for (Attribute a : res)
      attributes_.removeElement(a);
    return res;
  }

  public SET toAsn1SET() throws CodingException {
    return toAsn1SET(true);
  }

  /** @param sort whether the attributes are sorted by their encodings (DER SET OF) */
  public SET toAsn1SET(boolean sort) throws CodingException {
    SET set = new SET(sort);
    for (int i = 0; i < attributes_.size(); i++)
      set.addComponent(at(i).toASN1Object());
    return set;
  }

  public byte[] encodeAsAsn1SET(boolean sort) throws CodingException {
    return DerCoder.encode(toAsn1SET(sort));
  }

  public String toString() {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < attributes_.size(); i++)
      sb.append(at(i)).append('\n');
    return sb.toString();
  }
}
