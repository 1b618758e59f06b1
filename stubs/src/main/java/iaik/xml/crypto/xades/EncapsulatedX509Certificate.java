// Stand-in for an outside library class (iaik.xml.crypto.xades.EncapsulatedX509Certificate): a
// base64 DER certificate in the signature, parsed as iaik.x509.X509Certificate.
package iaik.xml.crypto.xades;

import iaik.x509.X509Certificate;

import org.w3c.dom.Element;

public class EncapsulatedX509Certificate extends XAdESProperty {
  EncapsulatedX509Certificate(Element element, XAdESSignature signature) { super(element, signature); }

  public X509Certificate getX509Certificate() {
    try {
      return new X509Certificate(base64(element.getTextContent()));
    } catch (Exception e) {
      throw new IllegalArgumentException("Invalid EncapsulatedX509Certificate: " + e.getMessage(), e);
    }
  }
}
