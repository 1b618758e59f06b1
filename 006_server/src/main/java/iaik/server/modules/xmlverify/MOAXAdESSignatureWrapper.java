package iaik.server.modules.xmlverify;

import iaik.ades.xades.XAdESSignatureWrapper;
import iaik.xml.crypto.xades.XAdESSignature;

import javax.xml.crypto.dsig.dom.DOMValidateContext;

import org.w3c.dom.Document;

/**
 * The XAdES signature wrapper the server's extended XML validation hands to the signature
 * validation: an XML signature the server has already parsed, with its validate context and
 * document.
 */
class MOAXAdESSignatureWrapper extends XAdESSignatureWrapper {

  /**
   * @param signature the XAdES signature.
   * @param validateContext the context the signature was validated with.
   * @param document the document holding the signature.
   * @param manifestCheck whether the references of manifests are checked too.
   */
  MOAXAdESSignatureWrapper(XAdESSignature signature, DOMValidateContext validateContext,
      Document document, boolean manifestCheck) {
    // The parsed signature, its validate context and its document are passed on unchanged.
    // manifestCheck decides whether manifest references are checked too.
    super(signature, validateContext, document, manifestCheck);
  }
}
