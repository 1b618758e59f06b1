// Stand-in for an outside library class: ASN.1 BMPString.
package iaik.asn1;

public class BMPString extends ASN1String {
  public BMPString() {
    super(ASN.BMPString, "");
  }

  public BMPString(String value) {
    super(ASN.BMPString, value);
  }
}
