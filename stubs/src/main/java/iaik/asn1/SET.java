// Stand-in for an outside library class: ASN.1 SET; components are sorted by their encodings
// (DER SET OF) when encoded, unless created with sorting off. Decoded SETs keep their order.
package iaik.asn1;

import java.util.ArrayList;

public class SET extends ASN1Object {
  boolean sort;

  public SET() {
    this(true);
  }

  public SET(boolean sortWhenEncoding) {
    asnType = ASN.SET;
    content = new ArrayList<>();
    sort = sortWhenEncoding;
  }
}
