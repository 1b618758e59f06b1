// Stand-in for an outside library class (iaik.xml.crypto.xades.DigestAlgAndValue): an element of
// xades:DigestAlgAndValueType (ds:DigestMethod and ds:DigestValue).
package iaik.xml.crypto.xades;

import java.security.spec.AlgorithmParameterSpec;

import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.XMLSignature;

import org.w3c.dom.Element;

public class DigestAlgAndValue extends XAdESProperty {
  DigestAlgAndValue(Element element, XAdESSignature signature) { super(element, signature); }

  public DigestMethod getDigestMethod() {
    String alg = elements(element, XMLSignature.XMLNS, "DigestMethod").get(0).getAttribute("Algorithm");
    return new DigestMethod() {
      public String getAlgorithm() { return alg; }
      public AlgorithmParameterSpec getParameterSpec() { return null; }
      // This answers false even for a null feature, where the XMLStructure contract throws
      // NullPointerException.
      public boolean isFeatureSupported(String feature) { return false; }
    };
  }

  public byte[] getDigestValue() { return base64(text(element, XMLSignature.XMLNS, "DigestValue")); }
}
