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

  public ASN1Object getComponentAt(int index) {
    return content.get(index);
  }

  public Object getValue() {
    return content.toArray(new ASN1Object[0]);
  }

  public void setValue(Object v) {
    content = new ArrayList<>(java.util.Arrays.asList((ASN1Object[]) v));
  }
}
