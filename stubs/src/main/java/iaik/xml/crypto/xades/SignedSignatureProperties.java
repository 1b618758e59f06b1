// Stand-in for an outside library class (iaik.xml.crypto.xades.SignedSignatureProperties): the
// xades:SignedSignatureProperties element: signing time and signing certificate (V1 or V2).
package iaik.xml.crypto.xades;

import org.w3c.dom.Element;

public class SignedSignatureProperties extends XAdESProperty {
  SignedSignatureProperties(Element element, XAdESSignature signature) { super(element, signature); }

  public SigningTime getSigningTime() { return one("SigningTime", SigningTime::new); }
  public SigningCertificate getSigningCertificate() { return one("SigningCertificate", SigningCertificate::new); }
  public SigningCertificateV2 getSigningCertificateV2() { return one("SigningCertificateV2", SigningCertificateV2::new); }
}
