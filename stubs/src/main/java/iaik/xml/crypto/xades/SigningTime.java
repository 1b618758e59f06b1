// Stand-in for an outside library class (iaik.xml.crypto.xades.SigningTime): the xades:SigningTime
// property, an xs:dateTime.
package iaik.xml.crypto.xades;

import java.util.Date;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;

import org.w3c.dom.Element;

public class SigningTime extends XAdESProperty {
  SigningTime(Element element, XAdESSignature signature) { super(element, signature); }

  public Date getDate() {
    try {
      return DatatypeFactory.newInstance().newXMLGregorianCalendar(element.getTextContent().trim())
          .toGregorianCalendar().getTime();
    } catch (DatatypeConfigurationException e) {
      throw new IllegalStateException(e);
    }
  }
}
