// Stand-in for an outside library class: base of the ASN.1 character string types; the content
// octets are the string in the type's character set.
package iaik.asn1;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public abstract class ASN1String extends ASN1Object {
  private String value;

  protected ASN1String(ASN type, String value) {
    asnType = type;
    this.value = value;
  }

  public Object getValue() {
    return value;
  }

  public void setValue(Object v) {
    value = (String) v;
  }

  private Charset charset() {
    switch (asnType.tag) {
      case 12: return StandardCharsets.UTF_8;
      case 30: return StandardCharsets.UTF_16BE;
      case 28: return Charset.forName("UTF-32BE");
      default: return StandardCharsets.ISO_8859_1;
    }
  }

  byte[] encodeContent() {
    return value.getBytes(charset());
  }

  void decodeContent(byte[] c) {
    value = new String(c, charset());
  }

  /** String types without a class of their own (PrintableString, UTCTime, ...). */
  static final class Str extends ASN1String {
    Str(ASN type) {
      super(type, "");
    }
  }
}
