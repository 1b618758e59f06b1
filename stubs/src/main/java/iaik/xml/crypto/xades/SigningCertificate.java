// Stand-in for an outside library class (iaik.xml.crypto.xades.SigningCertificate): the
// xades:SigningCertificate property, a list of xades:Cert elements (CertID).
package iaik.xml.crypto.xades;

import java.util.List;

import org.w3c.dom.Element;

public class SigningCertificate extends XAdESProperty {
  SigningCertificate(Element element, XAdESSignature signature) { super(element, signature); }

  public List<CertID> getCertIDs() { return all(element, CertID::new, "Cert"); }
}
