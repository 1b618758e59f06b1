// Stand-in for an outside library class (iaik.xml.crypto.xades.EncapsulatedCRLValue): a base64
// DER CRL in the signature, parsed as iaik.x509.X509CRL.
package iaik.xml.crypto.xades;

import iaik.x509.X509CRL;

import org.w3c.dom.Element;

public class EncapsulatedCRLValue extends XAdESProperty {
  EncapsulatedCRLValue(Element element, XAdESSignature signature) { super(element, signature); }

  public X509CRL getCRL() {
    try {
      return new X509CRL(base64(element.getTextContent()));
    } catch (Exception e) {
      throw new IllegalArgumentException("Invalid EncapsulatedCRLValue: " + e.getMessage(), e);
    }
  }
}
