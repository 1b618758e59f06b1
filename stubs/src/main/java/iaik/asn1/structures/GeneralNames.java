// Stand-in for an outside library class: a SEQUENCE OF GeneralName.
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;

import java.util.Enumeration;
import java.util.Vector;

/**
 * An ordered list of GeneralName entries that is decoded from and encoded to a SEQUENCE. decode
 * drops any earlier entries.
 */
public class GeneralNames implements ASN1Type {
  private final Vector<GeneralName> names = new Vector<>();

  public GeneralNames(GeneralName name) {
    names.addElement(name);
  }

  public GeneralNames(ASN1Object obj) throws CodingException {
    decode(obj);
  }

  public void decode(ASN1Object obj) throws CodingException {
    names.clear();
    for (int i = 0; i < obj.countComponents(); i++)
      names.addElement(new GeneralName(obj.getComponentAt(i)));
  }

  public ASN1Object toASN1Object() throws CodingException {
    SEQUENCE s = new SEQUENCE();
    for (GeneralName n : names)
      s.addComponent(n.toASN1Object());
    return s;
  }

  public Enumeration getNames() {
    return names.elements();
  }

  public boolean equals(Object o) {
    return o instanceof GeneralNames && names.equals(((GeneralNames) o).names);
  }

  public int hashCode() {
    return names.hashCode();
  }

  public String toString() {
    return names.toString();
  }
}
