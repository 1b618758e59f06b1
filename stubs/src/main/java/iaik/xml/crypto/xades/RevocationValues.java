// Stand-in for an outside library class (iaik.xml.crypto.xades.RevocationValues): the
// xades:RevocationValues element: the encapsulated CRLs and OCSP responses.
package iaik.xml.crypto.xades;

import java.util.List;

import org.w3c.dom.Element;

public class RevocationValues extends XAdESProperty {
  RevocationValues(Element element, XAdESSignature signature) { super(element, signature); }

  /** The CRLValues' entries; empty if there are none. */
  public List<EncapsulatedCRLValue> getCRLValues() {
    List<Element> l = elements(element, XADES, "CRLValues");
    return all(l.isEmpty() ? null : l.get(0), EncapsulatedCRLValue::new, "EncapsulatedCRLValue");
  }

  /** The OCSPValues' entries; empty if there are none. */
  public List<EncapsulatedOCSPValue> getOCSPValues() {
    List<Element> l = elements(element, XADES, "OCSPValues");
    return all(l.isEmpty() ? null : l.get(0), EncapsulatedOCSPValue::new, "EncapsulatedOCSPValue");
  }
}
