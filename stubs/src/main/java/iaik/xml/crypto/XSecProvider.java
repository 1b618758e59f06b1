// Stand-in for an outside library class (iaik.xml.crypto.XSecProvider): a JCA provider whose
// XMLSignatureFactory "DOM" hands the XML-DSig core (references, digests, signature value,
// validation) on to the JDK's own XML-DSig implementation (provider "XMLDSig") and returns each
// unmarshalled signature as a XAdESSignature, which reads the XAdES properties from its DOM.
package iaik.xml.crypto;

import iaik.xml.crypto.xades.XAdESSignature;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.*;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.DigestMethodParameterSpec;
import javax.xml.crypto.dsig.spec.SignatureMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class XSecProvider extends Provider {

  public XSecProvider() {
    super("XSecProvider", "1.0", "XML signatures with XAdES properties (over the JDK's XMLDSig)");
    // Only the DOM XMLSignatureFactory is registered, so KeyInfoFactory and TransformService
    // instances have to come from other installed providers.
    put("XMLSignatureFactory.DOM", Factory.class.getName());
  }

  /** The "DOM" factory: all of it handed on to the JDK's factory; signatures come out as XAdESSignature. */
  public static final class Factory extends XMLSignatureFactory {
    /**
     * Security.getProvider gives null when no provider named XMLDSig is installed, and getInstance
     * then throws IllegalArgumentException, so this factory can only be created where the JDK's
     * XMLDSig provider is present.
     */
    private final XMLSignatureFactory f = XMLSignatureFactory.getInstance("DOM", Security.getProvider("XMLDSig"));

    public XMLSignature unmarshalXMLSignature(XMLValidateContext context) throws MarshalException {
      Element el = (Element) ((DOMValidateContext) context).getNode();
      // the XAdES elements are referenced by their Id attributes (e.g. the SignedProperties)
      NodeList all = el.getOwnerDocument().getElementsByTagName("*");
      // Registering each unqualified Id attribute lets the JDK's dereferencer resolve
      // same-document URIs such as #id; it covers every element of the document, not only those
      // under the signature.
      for (int i = 0; i < all.getLength(); i++)
        if (((Element) all.item(i)).hasAttributeNS(null, "Id"))
          ((DOMValidateContext) context).setIdAttributeNS((Element) all.item(i), null, "Id");
      return new XAdESSignature(f.unmarshalXMLSignature(context), el, f);
    }
    public XMLSignature unmarshalXMLSignature(XMLStructure s) throws MarshalException {
      return new XAdESSignature(f.unmarshalXMLSignature(s), (Element) ((DOMStructure) s).getNode(), f);
    }
    public XMLSignature newXMLSignature(SignedInfo si, KeyInfo ki) { return f.newXMLSignature(si, ki); }
    public XMLSignature newXMLSignature(SignedInfo si, KeyInfo ki, List<? extends XMLObject> objects, String id, String svId) {
      return f.newXMLSignature(si, ki, objects, id, svId);
    }
    public Reference newReference(String uri, DigestMethod dm) { return f.newReference(uri, dm); }
    public Reference newReference(String uri, DigestMethod dm, List<? extends Transform> t, String type, String id) {
      return f.newReference(uri, dm, t, type, id);
    }
    public Reference newReference(String uri, DigestMethod dm, List<? extends Transform> t, String type, String id, byte[] digest) {
      return f.newReference(uri, dm, t, type, id, digest);
    }
    public Reference newReference(String uri, DigestMethod dm, List<? extends Transform> applied, Data result,
        List<? extends Transform> t, String type, String id) {
      return f.newReference(uri, dm, applied, result, t, type, id);
    }
    public SignedInfo newSignedInfo(CanonicalizationMethod cm, SignatureMethod sm, List<? extends Reference> refs) {
      return f.newSignedInfo(cm, sm, refs);
    }
    public SignedInfo newSignedInfo(CanonicalizationMethod cm, SignatureMethod sm, List<? extends Reference> refs, String id) {
      return f.newSignedInfo(cm, sm, refs, id);
    }
    public XMLObject newXMLObject(List<? extends XMLStructure> c, String id, String mime, String enc) {
      return f.newXMLObject(c, id, mime, enc);
    }
    public Manifest newManifest(List<? extends Reference> refs) { return f.newManifest(refs); }
    public Manifest newManifest(List<? extends Reference> refs, String id) { return f.newManifest(refs, id); }
    public SignatureProperty newSignatureProperty(List<? extends XMLStructure> c, String target, String id) {
      return f.newSignatureProperty(c, target, id);
    }
    public SignatureProperties newSignatureProperties(List<? extends SignatureProperty> p, String id) {
      return f.newSignatureProperties(p, id);
    }
    public DigestMethod newDigestMethod(String alg, DigestMethodParameterSpec p)
        throws NoSuchAlgorithmException, InvalidAlgorithmParameterException { return f.newDigestMethod(alg, p); }
    public SignatureMethod newSignatureMethod(String alg, SignatureMethodParameterSpec p)
        throws NoSuchAlgorithmException, InvalidAlgorithmParameterException { return f.newSignatureMethod(alg, p); }
    public Transform newTransform(String alg, TransformParameterSpec p)
        throws NoSuchAlgorithmException, InvalidAlgorithmParameterException { return f.newTransform(alg, p); }
    public Transform newTransform(String alg, XMLStructure p)
        throws NoSuchAlgorithmException, InvalidAlgorithmParameterException { return f.newTransform(alg, p); }
    public CanonicalizationMethod newCanonicalizationMethod(String alg, C14NMethodParameterSpec p)
        throws NoSuchAlgorithmException, InvalidAlgorithmParameterException { return f.newCanonicalizationMethod(alg, p); }
    public CanonicalizationMethod newCanonicalizationMethod(String alg, XMLStructure p)
        throws NoSuchAlgorithmException, InvalidAlgorithmParameterException { return f.newCanonicalizationMethod(alg, p); }
    public boolean isFeatureSupported(String feature) { return f.isFeatureSupported(feature); }
    public URIDereferencer getURIDereferencer() { return f.getURIDereferencer(); }
  }
}
