// Stand-in for an outside library interface: a type that converts to and from an ASN1Object.
package iaik.asn1;

public interface ASN1Type {
  void decode(ASN1Object obj) throws CodingException;

  ASN1Object toASN1Object() throws CodingException;
}
