// Stand-in for an outside library class: ASN.1 INTEGER holding a BigInteger.
package iaik.asn1;

import java.math.BigInteger;

public class INTEGER extends ASN1Object {
  private BigInteger value = BigInteger.ZERO;

  public INTEGER() {
    asnType = ASN.INTEGER;
  }

  public INTEGER(int value) {
    this(BigInteger.valueOf(value));
  }

  public INTEGER(BigInteger value) {
    this();
    this.value = value;
  }

  public Object getValue() {
    return value;
  }

  byte[] encodeContent() {
    return value.toByteArray();
  }

  void decodeContent(byte[] c) throws CodingException {
    if (c.length == 0)
      throw new CodingException("Empty INTEGER encoding");
    value = new BigInteger(c);
  }
}
