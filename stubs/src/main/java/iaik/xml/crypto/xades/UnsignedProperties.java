// Stand-in for an outside library class (iaik.xml.crypto.xades.UnsignedProperties): the
// xades:UnsignedProperties element, giving its unsigned signature properties.
package iaik.xml.crypto.xades;

import org.w3c.dom.Element;

public class UnsignedProperties extends XAdESProperty {
  UnsignedProperties(Element element, XAdESSignature signature) { super(element, signature); }

  public UnsignedSignatureProperties getUnsignedSignatureProperties() {
    return one("UnsignedSignatureProperties", UnsignedSignatureProperties::new);
  }
}
