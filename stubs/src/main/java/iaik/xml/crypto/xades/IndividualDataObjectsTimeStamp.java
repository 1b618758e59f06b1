// Stand-in for an outside library class (iaik.xml.crypto.xades.IndividualDataObjectsTimeStamp):
// a time stamp over the ds:References named by its xades:Include elements.
package iaik.xml.crypto.xades;

import org.w3c.dom.Element;

public class IndividualDataObjectsTimeStamp extends XAdESTimeStamp {
  IndividualDataObjectsTimeStamp(Element element, XAdESSignature signature) { super(element, signature); }
}
