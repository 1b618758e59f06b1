// Stand-in for an outside library class (iaik.xml.crypto.xades.SignedProperties): the xades:SignedProperties
// element, giving its signed signature and signed data object properties.
package iaik.xml.crypto.xades;

import org.w3c.dom.Element;

public class SignedProperties extends XAdESProperty {
  SignedProperties(Element element, XAdESSignature signature) { super(element, signature); }

  public SignedSignatureProperties getSignedSignatureProperties() {
    return one("SignedSignatureProperties", SignedSignatureProperties::new);
  }
  public SignedDataObjectProperties getSignedDataObjectProperties() {
    return one("SignedDataObjectProperties", SignedDataObjectProperties::new);
  }
}
