// Stand-in for an outside library class (iaik.xml.crypto.xades.XAdESTimeStamp): a XAdES time stamp
// property (SignatureTimeStamp, SigAndRefs/RefsOnly, ArchiveTimeStamp, All/IndividualDataObjects)
// with its EncapsulatedTimeStamp token; validate() checks the token's message imprint against the
// input that this kind of time stamp covers, built as ETSI XAdES says: referenced data dereferenced
// and transformed by the JDK's XML-DSig, elements canonicalised with the time stamp's
// ds:CanonicalizationMethod (default inclusive C14N 1.0), all concatenated.
package iaik.xml.crypto.xades;

import iaik.xml.crypto.xades.timestamp.TimeStampToken;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.URIReference;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Rebuilds the input that a XAdES time stamp covers and checks the encapsulated token's message
 * imprint against it. validate chooses the pieces by the element's local name and appends them to
 * one buffer in a fixed order: reference data, dereferenced and transformed through the JDK's
 * XML-DSig, then signature elements and earlier sibling properties, canonicalised.
 * Canonicalisation uses the time stamp's own ds:CanonicalizationMethod, or inclusive C14N 1.0 if
 * it has none. The token is decoded on first request and then kept. Any failure while building the
 * input or checking the imprint is rethrown as an XMLSignatureException.
 */
public class XAdESTimeStamp extends XAdESProperty {
  private static final String REFS = " CompleteCertificateRefs CompleteCertificateRefsV2 CompleteRevocationRefs"
      + " AttributeCertificateRefs AttributeCertificateRefsV2 AttributeRevocationRefs ";
  private TimeStampToken token;

  XAdESTimeStamp(Element element, XAdESSignature signature) { super(element, signature); }

  /** The token of the xades:EncapsulatedTimeStamp, or null if there is none. */
  public TimeStampToken getTimeStampToken() {
    String t = token == null ? text(element, XADES, "EncapsulatedTimeStamp") : null;
    if (t != null)
      token = new TimeStampToken(base64(t));
    return token;
  }

  /** True if the token's message imprint is the digest of the input this time stamp covers. */
  public boolean validate(DOMValidateContext context) throws XMLSignatureException {
    String kind = element.getLocalName();
    boolean archive = kind.equals("ArchiveTimeStamp");
    Element sig = signature.element;
    ByteArrayOutputStream in = new ByteArrayOutputStream();
    try {
      List<Reference> refs = signature.getSignedInfo().getReferences();
      if (archive || kind.equals("AllDataObjectsTimeStamp"))
        for (Reference r : refs)
          if (archive || !isSignedProperties(r))
            in.write(data(r, context));
      if (kind.equals("IndividualDataObjectsTimeStamp"))
        for (Element inc : elements(element, XADES, "Include"))
          for (Reference r : refs)
            if (inc.getAttribute("URI").equals("#" + r.getId()))
              in.write(data(r, context));
      if (archive)
        for (Element e : elements(sig, XMLSignature.XMLNS, "SignedInfo"))
          in.write(c14n(e, context));
      if (archive || kind.equals("SignatureTimeStamp") || kind.startsWith("SigAndRefsTimeStamp"))
        for (Element e : elements(sig, XMLSignature.XMLNS, "SignatureValue"))
          in.write(c14n(e, context));
      if (archive)
        for (Element e : elements(sig, XMLSignature.XMLNS, "KeyInfo"))
          in.write(c14n(e, context));
      if (archive || kind.startsWith("SigAndRefsTimeStamp") || kind.startsWith("RefsOnlyTimeStamp"))
        for (Node n = element.getParentNode().getFirstChild(); n != element; n = n.getNextSibling())
          if (n instanceof Element && (archive || REFS.contains(" " + n.getLocalName() + " ")
              || kind.startsWith("SigAndRefs") && n.getLocalName().equals("SignatureTimeStamp")))
            in.write(c14n((Element) n, context));
      if (archive)
        for (Element o : elements(sig, XMLSignature.XMLNS, "Object"))
          if (elements(o, XADES, "QualifyingProperties").isEmpty() && !(element.getNamespaceURI().contains("v1.3.2")
              && refs.stream().anyMatch(r -> ("#" + o.getAttribute("Id")).equals(r.getURI()))))
            in.write(c14n(o, context));
      return getTimeStampToken().verifyImprint(in.toByteArray());
    } catch (Exception e) {
      throw new XMLSignatureException(e);
    }
  }

  private boolean isSignedProperties(Reference r) {
    if ("http://uri.etsi.org/01903#SignedProperties".equals(r.getType()))
      return true;
    QualifyingProperties qp = signature.getQualifyingProperties();
    SignedProperties sp = qp == null ? null : qp.getSignedProperties();
    return sp != null && sp.element.hasAttribute("Id") && ("#" + sp.element.getAttribute("Id")).equals(r.getURI());
  }

  /** The reference's data, dereferenced and transformed; a node-set result canonicalised. */
  private byte[] data(Reference r, DOMValidateContext context) throws Exception {
    URIDereferencer d = context.getURIDereferencer() != null ? context.getURIDereferencer()
        : signature.factory.getURIDereferencer();
    Data data = d.dereference((URIReference) r, context);
    for (Transform t : r.getTransforms())
      data = t.transform(data, context);
    return data instanceof OctetStreamData ? ((OctetStreamData) data).getOctetStream().readAllBytes()
        : c14n(data, context);
  }

  /** The element's subtree (its nodes and attributes) canonicalised. */
  private byte[] c14n(Element e, DOMValidateContext context) throws Exception {
    List<Node> nodes = new ArrayList<>();
    collect(e, nodes);
    return c14n((NodeSetData<Node>) nodes::iterator, context);
  }

  private static void collect(Node n, List<Node> nodes) {
    nodes.add(n);
    NamedNodeMap a = n.getAttributes();
    for (int i = 0; a != null && i < a.getLength(); i++)
      nodes.add(a.item(i));
    for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling())
      collect(c, nodes);
  }

  private byte[] c14n(Data data, DOMValidateContext context) throws Exception {
    List<Element> m = elements(element, XMLSignature.XMLNS, "CanonicalizationMethod");
    CanonicalizationMethod c = m.isEmpty()
        ? signature.factory.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null)
        : signature.factory.newCanonicalizationMethod(m.get(0).getAttribute("Algorithm"), new DOMStructure(m.get(0)));
    return ((OctetStreamData) c.transform(data, context)).getOctetStream().readAllBytes();
  }
}
