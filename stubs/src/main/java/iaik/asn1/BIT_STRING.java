// Stand-in for an outside library class: ASN.1 BIT STRING (value bytes plus unused bit count).
package iaik.asn1;

public class BIT_STRING extends ASN1Object {
  private byte[] value = new byte[0];
  private int unusedBits;

  public BIT_STRING() {
    asnType = ASN.BIT_STRING;
  }

  public BIT_STRING(byte[] value) {
    this();
    this.value = value;
  }

  public Object getValue() {
    return value;
  }

  byte[] encodeContent() {
    byte[] c = new byte[value.length + 1];
    c[0] = (byte) unusedBits;
    System.arraycopy(value, 0, c, 1, value.length);
    return c;
  }

  void decodeContent(byte[] c) throws CodingException {
    if (c.length == 0)
      throw new CodingException("Empty BIT STRING encoding");
    unusedBits = c[0];
    value = java.util.Arrays.copyOfRange(c, 1, c.length);
  }

  public String toString() {
    return "BIT STRING: " + iaik.utils.Util.toString(value);
  }
}
