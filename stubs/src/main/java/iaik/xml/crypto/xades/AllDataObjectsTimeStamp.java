// Stand-in for an outside library class (iaik.xml.crypto.xades.AllDataObjectsTimeStamp): a
// time stamp over all signed data objects (every ds:Reference but the SignedProperties one).
package iaik.xml.crypto.xades;

import org.w3c.dom.Element;

public class AllDataObjectsTimeStamp extends XAdESTimeStamp {
  AllDataObjectsTimeStamp(Element element, XAdESSignature signature) { super(element, signature); }
}
