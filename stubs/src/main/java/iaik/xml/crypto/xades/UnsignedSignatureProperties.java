// Stand-in for an outside library class (iaik.xml.crypto.xades.UnsignedSignatureProperties): the
// xades:UnsignedSignatureProperties element: certificate and revocation values, the time stamps of
// each kind, and the xadesv141:TimeStampValidationData that goes with a time stamp.
package iaik.xml.crypto.xades;

import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class UnsignedSignatureProperties extends XAdESProperty {
  UnsignedSignatureProperties(Element element, XAdESSignature signature) { super(element, signature); }

  public CertificateValues getCertificateValues() { return one("CertificateValues", CertificateValues::new); }
  public RevocationValues getRevocationValues() { return one("RevocationValues", RevocationValues::new); }
  public List<XAdESTimeStamp> getSignatureTimeStamps() { return all(element, XAdESTimeStamp::new, "SignatureTimeStamp"); }
  public List<XAdESTimeStamp> getArchiveTimeStamps() { return all(element, XAdESTimeStamp::new, "ArchiveTimeStamp"); }
  /** The SigAndRefs and RefsOnly time stamps (also their V2 forms). */
  public List<XAdESTimeStamp> getRefsTimeStamps() {
    return all(element, XAdESTimeStamp::new, "SigAndRefsTimeStamp", "SigAndRefsTimeStampV2", "RefsOnlyTimeStamp",
        "RefsOnlyTimeStampV2");
  }

  /**
   * The TimeStampValidationData whose URI points at the time stamp's Id, else the one right after
   * the time stamp; null if there is none.
   */
  public TimeStampValidationData getTimestampValidationData(XAdESTimeStamp timeStamp) {
    String id = timeStamp.element.getAttribute("Id");
    for (Element e : elements(element, XADES, "TimeStampValidationData"))
      if (!id.isEmpty() && e.getAttribute("URI").equals("#" + id))
        return new TimeStampValidationData(e, signature);
    Node n = timeStamp.element.getNextSibling();
    while (n != null && !(n instanceof Element))
      n = n.getNextSibling();
    return n != null && "TimeStampValidationData".equals(n.getLocalName()) && !((Element) n).hasAttribute("URI")
        ? new TimeStampValidationData((Element) n, signature) : null;
  }
}
