// Stand-in for an outside library class (iaik.xml.crypto.xades.TimeStampValidationData): the
// xadesv141:TimeStampValidationData property: certificate and revocation values for a time stamp.
package iaik.xml.crypto.xades;

import org.w3c.dom.Element;

public class TimeStampValidationData extends XAdESProperty {
  TimeStampValidationData(Element element, XAdESSignature signature) { super(element, signature); }

  public CertificateValues getCertificateValues() { return one("CertificateValues", CertificateValues::new); }
  public RevocationValues getRevocationValues() { return one("RevocationValues", RevocationValues::new); }
}
