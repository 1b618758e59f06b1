package iaik.pdf.signature;

import iaik.pdf.parameters.PadesLTVParameters;
import iaik.tsp.TimeStampToken;
import iaik.tsp.TspVerificationException;

import java.io.IOException;

/**
 * A document time stamp (SubFilter ETSI.RFC3161) of a PDF document.
 */
public interface DocumentTimestamp extends PdfSignatureDetails {

  /**
   * @return the time stamp token held in the signature dictionary.
   * @throws PdfSignatureException if the token can't be parsed
   * @throws IOException if the document can't be read
   */
  public TimeStampToken getDocumentTimeStamp() throws PdfSignatureException, IOException;

  /**
   * Verifies the signature of the time stamp token and that its imprint is the digest of the
   * bytes the time stamp covers.
   * @throws TspVerificationException if the token signature is invalid
   * @throws PdfSignatureException if the token can't be parsed or its imprint does not match
   * @throws IOException if the document can't be read
   */
  public void verifyDocumentTimestamp() throws TspVerificationException, PdfSignatureException, IOException;

  /**
   * @return the long term validation data (DSS) of the document revision this time stamp covers.
   * @throws PdfSignatureException if the validation data can't be parsed
   * @throws IOException if the document can't be read
   */
  public PadesLTVParameters getLTVParams() throws PdfSignatureException, IOException;
}
