/*
 * Sets up Adobe PKCS#7 signature parameters, using the detached sub-filter or the SHA-1 one, and
 * leaves the digest and signature algorithms null.
 */
package iaik.pdf.parameters;

import iaik.pdf.signature.Constants;

/**
 * container for PAdES BASIC parameters.
 */
public class PadesBasicParameters extends PdfSignatureParameters {
  public PadesBasicParameters(boolean detached) {
    if (detached) {
      setSignatureEncoding(Constants.SubFilter.ADOBE_PKCS7_DETACHED);
    } else {
      setSignatureEncoding(Constants.SubFilter.ADOBE_PKCS7_SHA1);
      // The inherited length estimate grows by 20 only in the non-detached case.
      estLength_ += 20;
    }
    // Both algorithms are cleared after the encoding is chosen, whichever value the flag has.
    setDigestAlgorithm(null);
    setSignatureAlgorithm(null);
  }
}
