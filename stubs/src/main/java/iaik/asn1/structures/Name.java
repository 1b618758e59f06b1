// Stand-in for an outside library class: an X.500 distinguished name (RDNSequence) read from and
// printed as RFC 2253 through javax.security.auth.x500.X500Principal; equal when the encodings
// are equal.
package iaik.asn1.structures;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.utils.RFC2253NameParserException;

import java.security.Principal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.security.auth.x500.X500Principal;

public class Name implements ASN1Type, Principal, Cloneable {
  private ASN1Object rdns;

  public Name(ASN1Object obj) throws CodingException {
    decode(obj);
  }

  public void decode(ASN1Object obj) throws CodingException {
    if (!obj.isA(ASN.SEQUENCE))
      throw new CodingException("Name must be a SEQUENCE");
    rdns = obj;
  }

  public ASN1Object toASN1Object() {
    return rdns;
  }

  public byte[] getEncoded() {
    return DerCoder.encode(rdns);
  }

  public String getRFC2253String() throws RFC2253NameParserException {
    try {
      return new X500Principal(getEncoded()).getName(X500Principal.RFC2253);
    } catch (IllegalArgumentException e) {
      throw new RFC2253NameParserException("Cannot print name: " + e.getMessage());
    }
  }

  public String getName() {
    try {
      return getRFC2253String();
    } catch (RFC2253NameParserException e) {
      return "";
    }
  }

  /** The values of all attributes of the given type, or null if there is none. */
  public String[] getRDNs(ObjectID type) {
    List<String> res = new ArrayList<>();
    try {
      for (int i = 0; i < rdns.countComponents(); i++) {
        ASN1Object rdn = rdns.getComponentAt(i);
        for (int j = 0; j < rdn.countComponents(); j++) {
          ASN1Object atv = rdn.getComponentAt(j);
          if (atv.countComponents() == 2 && type.equals(atv.getComponentAt(0)))
            res.add(String.valueOf(atv.getComponentAt(1).getValue()));
        }
      }
    } catch (CodingException e) {
      // not a well-formed name: no values
    }
    return res.isEmpty() ? null : res.toArray(new String[0]);
  }

  /** The value of the first attribute of the given type, or null. */
  public String getRDN(ObjectID type) {
    String[] v = getRDNs(type);
    return v == null ? null : v[0];
  }

  public Object clone() {
    try {
      Name n = (Name) super.clone();
      n.rdns = (ASN1Object) rdns.clone();
      return n;
    } catch (CloneNotSupportedException e) {
      throw new InternalError(e);
    }
  }

  public boolean equals(Object o) {
    return o instanceof Name && Arrays.equals(getEncoded(), ((Name) o).getEncoded());
  }

  public int hashCode() {
    return Arrays.hashCode(getEncoded());
  }

  public String toString() {
    return getName();
  }
}
