// Stand-in for an outside library class: ASN.1 NULL.
package iaik.asn1;

public class NULL extends ASN1Object {
  public NULL() {
    asnType = ASN.NULL;
  }

  public Object getValue() {
    return null;
  }

  byte[] encodeContent() {
    return new byte[0];
  }

  void decodeContent(byte[] c) throws CodingException {
    if (c.length != 0)
      throw new CodingException("NULL with content");
  }
}
