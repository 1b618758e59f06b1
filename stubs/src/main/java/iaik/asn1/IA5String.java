// Stand-in for an outside library class: ASN.1 IA5String.
package iaik.asn1;

public class IA5String extends ASN1String {
  public IA5String() {
    super(ASN.IA5String, "");
  }

  public IA5String(String value) {
    super(ASN.IA5String, value);
  }
}
