// Stand-in for an outside library class: ASN.1 VisibleString.
package iaik.asn1;

public class VisibleString extends ASN1String {
  public VisibleString() {
    super(ASN.VisibleString, "");
  }

  public VisibleString(String value) {
    super(ASN.VisibleString, value);
  }
}
