// Stand-in for an outside library class (iaik.xml.crypto.xades.QualifyingProperties): the
// xades:QualifyingProperties element of a signature, giving its signed and unsigned properties.
package iaik.xml.crypto.xades;

import org.w3c.dom.Element;

public class QualifyingProperties extends XAdESProperty {
  QualifyingProperties(Element element, XAdESSignature signature) { super(element, signature); }

  public SignedProperties getSignedProperties() { return one("SignedProperties", SignedProperties::new); }
  public UnsignedProperties getUnsignedProperties() { return one("UnsignedProperties", UnsignedProperties::new); }
}
