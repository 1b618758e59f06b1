// Stand-in for an outside library class: ASN.1 SEQUENCE (definite or indefinite length).
package iaik.asn1;

import java.util.ArrayList;

public class SEQUENCE extends ASN1Object {
  public SEQUENCE() {
    this(false);
  }

  public SEQUENCE(boolean indefiniteLength) {
    asnType = ASN.SEQUENCE;
    content = new ArrayList<>();
    indefinite_length = indefiniteLength;
  }

  public ASN1Object getComponentAt(int index) {
    return content.get(index);
  }
}
