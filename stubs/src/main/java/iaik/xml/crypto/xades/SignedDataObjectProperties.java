// Stand-in for an outside library class (iaik.xml.crypto.xades.SignedDataObjectProperties): the
// xades:SignedDataObjectProperties element; its data object time stamps.
package iaik.xml.crypto.xades;

import java.util.List;

import org.w3c.dom.Element;

public class SignedDataObjectProperties extends XAdESProperty {
  SignedDataObjectProperties(Element element, XAdESSignature signature) { super(element, signature); }

  public List<AllDataObjectsTimeStamp> getAllDataObjectsTimeStamps() {
    return all(element, AllDataObjectsTimeStamp::new, "AllDataObjectsTimeStamp");
  }
  public List<IndividualDataObjectsTimeStamp> getIndividualDataObjectsTimeStamps() {
    return all(element, IndividualDataObjectsTimeStamp::new, "IndividualDataObjectsTimeStamp");
  }
}
