// Stand-in for an outside library class: a context-specific tagged value, explicitly or
// implicitly tagged; a decoded one can be re-read as implicitly tagged of a given type.
package iaik.asn1;

import java.util.List;

public class CON_SPEC extends ASN1Object {
  ASN1Object value;
  boolean implicit;
  // decoded form: components of a constructed encoding, or content octets of a primitive one
  private List<ASN1Object> decodedComponents;
  private byte[] decodedOctets;

  public CON_SPEC(int tag, ASN1Object value) {
    this(tag, value, false);
  }

  public CON_SPEC(int tag, ASN1Object value, boolean implicitlyTagged) {
    asnType = new ASN(tag, "CONTEXT SPECIFIC", ASN.CONTEXT_SPECIFIC);
    this.value = value;
    this.implicit = implicitlyTagged;
  }

  CON_SPEC(int tag, byte[] octets) {
    this(tag, new OCTET_STRING(octets), true);
    decodedOctets = octets;
  }

  CON_SPEC(int tag, List<ASN1Object> comps) {
    this(tag, (ASN1Object) null, false);
    decodedComponents = comps;
    if (comps.size() == 1) {
      value = comps.get(0);
    } else {
      SEQUENCE s = new SEQUENCE();
      s.content.addAll(comps);
      value = s;
      implicit = true;
    }
  }

  public Object getValue() {
    return value;
  }

  /** Re-reads a decoded value as implicitly tagged value of the given universal type. */
  public void forceImplicitlyTagged(ASN type) throws CodingException {
    if (implicit && value != null && value.isA(type) && decodedComponents == null && decodedOctets == null)
      return;
    ASN1Object o = DerCoder.newUniversal(type.tag);
    if (o == null)
      throw new CodingException("Cannot read implicitly tagged " + type);
    if (decodedOctets != null) {
      o.decodeContent(decodedOctets);
    } else if (decodedComponents != null) {
      if (o.content == null && !(o instanceof OCTET_STRING))
        throw new CodingException("Constructed encoding cannot be read as " + type);
      o.content = new java.util.ArrayList<>(decodedComponents);
      o.indefinite_length = indefinite_length;
    } else {
      return;
    }
    if (o instanceof SET)
      ((SET) o).sort = false;
    value = o;
    implicit = true;
  }

  boolean constructed() {
    return true;
  }
}
