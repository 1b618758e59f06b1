// Stand-in for an outside library class (iaik.xml.crypto.xades.SigningCertificateV2): the
// xades:SigningCertificateV2 property, a list of xades:Cert elements (CertID, with IssuerSerialV2).
package iaik.xml.crypto.xades;

import org.w3c.dom.Element;

public class SigningCertificateV2 extends SigningCertificate {
  SigningCertificateV2(Element element, XAdESSignature signature) { super(element, signature); }
}
