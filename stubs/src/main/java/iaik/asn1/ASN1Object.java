// Stand-in for an outside library class: base of all ASN.1 values; holds the type, the
// components of constructed types, the indefinite-length flag and encode listeners.
package iaik.asn1;

import java.util.ArrayList;
import java.util.List;

public abstract class ASN1Object implements Cloneable {
  protected ASN asnType;
  protected boolean indefinite_length;
  protected List<ASN1Object> content;
  // listeners: {listener, id, component index (-1: before encoding this object)}
  List<Object[]> listeners;

  public ASN getAsnType() {
    return asnType;
  }

  public boolean isA(ASN type) {
    if (type == ASN.CON_SPEC)
      return asnType.tagClass == ASN.CONTEXT_SPECIFIC;
    return asnType.equals(type);
  }

  /** The components of a constructed type; other types override this. */
  public Object getValue() {
    return content.toArray(new ASN1Object[0]);
  }

  public void setValue(Object value) {
    throw new UnsupportedOperationException("setValue not supported for " + asnType);
  }

  public int countComponents() {
    return content == null ? 0 : content.size();
  }

  public ASN1Object getComponentAt(int index) throws CodingException {
    if (content == null || index < 0 || index >= content.size())
      throw new CodingException("No component " + index + " in " + asnType);
    return content.get(index);
  }

  public void addComponent(ASN1Object component) {
    if (content == null)
      throw new UnsupportedOperationException(asnType + " has no components");
    content.add(component);
  }

  public void setIndefiniteLength(boolean indefinite) {
    indefinite_length = indefinite;
  }

  public boolean indefiniteLength() {
    return indefinite_length;
  }

  /** The listener is called before this object is encoded. */
  public void addEncodeListener(EncodeListener listener, int id) {
    addEncodeListener(listener, id, -1);
  }

  /** The listener is called after the component at the given index has been encoded. */
  public void addEncodeListener(EncodeListener listener, int id, int componentIndex) {
    if (listeners == null)
      listeners = new ArrayList<>();
    listeners.add(new Object[] { listener, id, componentIndex });
  }

  void fire(int index) throws CodingException {
    if (listeners != null)
      for (Object[] l : new ArrayList<>(listeners))
        if ((Integer) l[2] == index)
          ((EncodeListener) l[0]).encodeCalled(this, (Integer) l[1]);
  }

  /** Whether the encoding uses the constructed form. */
  boolean constructed() {
    return content != null;
  }

  /** Content octets of a primitive encoding. */
  byte[] encodeContent() throws CodingException {
    throw new CodingException("No primitive encoding for " + asnType);
  }

  /** Sets the value from the content octets of a primitive encoding. */
  void decodeContent(byte[] octets) throws CodingException {
    throw new CodingException("No primitive decoding for " + asnType);
  }

  public Object clone() {
    try {
      ASN1Object o = (ASN1Object) super.clone();
      if (content != null)
        o.content = new ArrayList<>(content);
      if (listeners != null)
        o.listeners = new ArrayList<>(listeners);
      return o;
    } catch (CloneNotSupportedException e) {
      throw new InternalError(e);
    }
  }

  public boolean equals(Object o) {
    if (this == o)
      return true;
    if (!(o instanceof ASN1Object) || !((ASN1Object) o).asnType.equals(asnType))
      return false;
    return java.util.Arrays.equals(DerCoder.encode(this), DerCoder.encode((ASN1Object) o));
  }

  public int hashCode() {
    return java.util.Arrays.hashCode(DerCoder.encode(this));
  }

  public String toString() {
    if (content == null)
      return asnType + ": " + getValue();
    StringBuilder sb = new StringBuilder(asnType + " {");
    for (ASN1Object c : content)
      sb.append("\n  ").append(String.valueOf(c).replace("\n", "\n  "));
    return sb.append("\n}").toString();
  }
}
