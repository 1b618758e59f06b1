// Stand-in for an outside library class (iaik.xml.crypto.xades.XAdESSignature): an XML signature
// whose XML-DSig core is the JDK's (validation, SignedInfo, objects and signature value are handed
// on to it) and whose XAdES qualifying properties are read from the ds:Signature element's DOM.
// Its KeyInfo gives the X509Data certificates as iaik.x509.X509Certificate.
package iaik.xml.crypto.xades;

import java.util.ArrayList;
import java.util.List;

import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignContext;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.XMLValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.X509Data;

import javax.xml.crypto.MarshalException;

import org.w3c.dom.Element;

public class XAdESSignature implements XMLSignature {
  final XMLSignature signature;
  final Element element;
  final XMLSignatureFactory factory;
  private KeyInfo keyInfo;

  /** Wraps the JDK's signature unmarshalled from the ds:Signature element; factory is the JDK's. */
  public XAdESSignature(XMLSignature signature, Element element, XMLSignatureFactory factory) {
    this.signature = signature;
    this.element = element;
    this.factory = factory;
  }

  /** The xades:QualifyingProperties in one of the signature's ds:Object elements, or null. */
  public QualifyingProperties getQualifyingProperties() {
    for (Element o : XAdESProperty.elements(element, XMLNS, "Object"))
      for (Element q : XAdESProperty.elements(o, XAdESProperty.XADES, "QualifyingProperties"))
        return new QualifyingProperties(q, this);
    return null;
  }

  public KeyInfo getKeyInfo() {
    KeyInfo ki = signature.getKeyInfo();
    if (keyInfo != null || ki == null)
      return keyInfo != null ? keyInfo : ki;
    KeyInfoFactory kif = factory.getKeyInfoFactory();
    List<XMLStructure> content = new ArrayList<>();
    for (Object o : ki.getContent()) {
      if (o instanceof X509Data) {
        List<Object> data = new ArrayList<>();
        for (Object c : ((X509Data) o).getContent()) {
          if (c instanceof java.security.cert.X509Certificate && !(c instanceof iaik.x509.X509Certificate))
            try {
              c = new iaik.x509.X509Certificate(((java.security.cert.X509Certificate) c).getEncoded());
            } catch (Exception e) {
              // not parsable as iaik certificate: kept as the JDK gave it
            }
          data.add(c);
        }
        o = kif.newX509Data(data);
      }
      content.add((XMLStructure) o);
    }
    return keyInfo = kif.newKeyInfo(content, ki.getId());
  }

  public boolean validate(XMLValidateContext context) throws XMLSignatureException { return signature.validate(context); }
  public SignedInfo getSignedInfo() { return signature.getSignedInfo(); }
  public List<XMLObject> getObjects() { return signature.getObjects(); }
  public String getId() { return signature.getId(); }
  public SignatureValue getSignatureValue() { return signature.getSignatureValue(); }
  public void sign(XMLSignContext context) throws MarshalException, XMLSignatureException { signature.sign(context); }
  public KeySelectorResult getKeySelectorResult() { return signature.getKeySelectorResult(); }
  public boolean isFeatureSupported(String feature) { return signature.isFeatureSupported(feature); }
}
