// Stand-in for an outside library class (iaik.xml.crypto.xades.EncapsulatedOCSPValue): a base64
// DER OCSPResponse in the signature, given decoded as ASN.1 (for iaik.x509.ocsp.OCSPResponse).
package iaik.xml.crypto.xades;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;

import org.w3c.dom.Element;

public class EncapsulatedOCSPValue extends XAdESProperty {
  EncapsulatedOCSPValue(Element element, XAdESSignature signature) { super(element, signature); }

  public ASN1Object getOCSPResponse() throws CodingException {
    return DerCoder.decode(base64(element.getTextContent()));
  }
}
