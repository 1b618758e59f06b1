// Stand-in for an outside library class (iaik.xml.crypto.xades.CertificateValues): the
// xades:CertificateValues element; its xades:EncapsulatedX509Certificate entries.
package iaik.xml.crypto.xades;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

public class CertificateValues extends XAdESProperty {
  CertificateValues(Element element, XAdESSignature signature) { super(element, signature); }

  /** The EncapsulatedX509Certificate entries (OtherCertificate entries are not given); raw, as callers take it. */
  @SuppressWarnings("rawtypes")
  public List getCertificates() {
    return new ArrayList<>(all(element, EncapsulatedX509Certificate::new, "EncapsulatedX509Certificate"));
  }
}
