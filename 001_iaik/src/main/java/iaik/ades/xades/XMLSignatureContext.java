/*
 * Holds a DOM document, a XAdES signature and the DOMValidateContext used to validate it, so the
 * three travel as one object; XAdESUtil.loadCertFromKeyInfo reads the signature from it. Every
 * field can be replaced through its setter, and none is checked for null.
 */
package iaik.ades.xades;

import iaik.xml.crypto.xades.XAdESSignature;

import javax.xml.crypto.dsig.dom.DOMValidateContext;

import org.w3c.dom.Document;

public class XMLSignatureContext
{
  private DOMValidateContext valContext;

  private XAdESSignature xAdESSignature ;

  private Document doc;

  public XMLSignatureContext (
      final Document doc,
      final XAdESSignature xmlSignature,
      final DOMValidateContext valContext)
  {
    this.xAdESSignature = xmlSignature;
    this.valContext = valContext;
    this.doc = doc;
  }

  public XAdESSignature getXAdESSignature ()
  {
    return xAdESSignature;
  }

  public DOMValidateContext getValContext ()
  {
    return valContext;
  }

  public void setXAdESSignature (final XAdESSignature xmlSignature)
  {
    this.xAdESSignature = xmlSignature;
  }

  public void setValContext (final DOMValidateContext valContext)
  {
    this.valContext = valContext;
  }

  public Document getDoc() {
    return doc;
  }

  public void setDoc(Document doc) {
    this.doc = doc;
  }

  

}
