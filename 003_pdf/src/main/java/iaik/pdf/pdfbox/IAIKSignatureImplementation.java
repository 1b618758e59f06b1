package iaik.pdf.pdfbox;

import iaik.pdf.parameters.PdfSignatureParameters;
import iaik.pdf.signature.ContentsSigner;
import iaik.x509.X509Certificate;

import java.security.PrivateKey;

import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureInterface;

/**
 * The {@link ContentsSigner} as PDFBox calls it while it saves the document.
 */
public class IAIKSignatureImplementation extends ContentsSigner implements SignatureInterface {

  /** @see ContentsSigner#ContentsSigner(PrivateKey, X509Certificate[], PdfSignatureParameters, int) */
  public IAIKSignatureImplementation(PrivateKey privateKey, X509Certificate[] certChain,
      PdfSignatureParameters params, int signedDataMode) {
    // Nothing else is needed: ContentsSigner.sign(InputStream) matches SignatureInterface.sign, so
    // PDFBox calls the inherited method with the signed byte ranges.
    super(privateKey, certChain, params, signedDataMode);
  }

  /** @see ContentsSigner#ContentsSigner(String, String, String, String) */
  public IAIKSignatureImplementation(String tsaUrl, String username, String password, String digestAlgorithm) {
    super(tsaUrl, username, password, digestAlgorithm);
  }
}
