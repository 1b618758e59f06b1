// Part of the stand-in for the outside package iaik.xml.crypto.xades: the common base of the XAdES
// property classes, each an element of the signature's DOM (ETSI XAdES 1.3.2 / 1.4.1 namespaces)
// read on demand.
package iaik.xml.crypto.xades;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.function.BiFunction;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

abstract class XAdESProperty {
  /** Prefix of the ETSI XAdES namespaces (v1.3.2#, v1.4.1#). */
  static final String XADES = "http://uri.etsi.org/01903/";
  final Element element;
  final XAdESSignature signature;

  XAdESProperty(Element element, XAdESSignature signature) {
    this.element = element;
    this.signature = signature;
  }

  /** The child elements of parent with one of the local names, in a namespace starting with ns. */
  static List<Element> elements(Node parent, String ns, String... names) {
    List<Element> l = new ArrayList<>();
    for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling())
      if (n instanceof Element && n.getNamespaceURI() != null && n.getNamespaceURI().startsWith(ns)
          && Arrays.asList(names).contains(n.getLocalName()))
        l.add((Element) n);
    return l;
  }

  /** The trimmed text of the first such child element, or null. */
  static String text(Node parent, String ns, String name) {
    List<Element> l = elements(parent, ns, name);
    return l.isEmpty() ? null : l.get(0).getTextContent().trim();
  }

  static byte[] base64(String text) { return Base64.getMimeDecoder().decode(text); }

  <T> List<T> all(Node parent, BiFunction<Element, XAdESSignature, T> make, String... names) {
    List<T> l = new ArrayList<>();
    for (Element e : elements(parent, XADES, names))
      l.add(make.apply(e, signature));
    return l;
  }

  <T> T one(String name, BiFunction<Element, XAdESSignature, T> make) {
    List<T> l = all(element, make, name);
    return l.isEmpty() ? null : l.get(0);
  }
}
