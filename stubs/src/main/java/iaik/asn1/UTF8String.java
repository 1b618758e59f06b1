// Stand-in for an outside library class: ASN.1 UTF8String.
package iaik.asn1;

public class UTF8String extends ASN1String {
  public UTF8String() {
    super(ASN.UTF8String, "");
  }

  public UTF8String(String value) {
    super(ASN.UTF8String, value);
  }

  public static byte[] getUTF8EncodingFromCharArray(char[] chars) {
    java.nio.ByteBuffer b = java.nio.charset.StandardCharsets.UTF_8.encode(java.nio.CharBuffer.wrap(chars));
    byte[] r = new byte[b.remaining()];
    b.get(r);
    return r;
  }
}
