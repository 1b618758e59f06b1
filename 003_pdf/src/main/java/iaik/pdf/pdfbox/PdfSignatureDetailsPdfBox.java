package iaik.pdf.pdfbox;

import iaik.pdf.signature.PdfSignatureDetails;

import java.io.IOException;
import java.util.Calendar;

import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;

/**
 * Base of the PDFBox signature classes: a signature dictionary together with the signed document.
 */
public abstract class PdfSignatureDetailsPdfBox implements PdfSignatureDetails {

  /**
   * The signature dictionary.
   */
  protected PDSignature pdfboxSignature_;

  /**
   * The signed document; reset it before reading.
   */
  protected NonClosingIteratingInputStream pdfStream_;

  /**
   * The length of the signed document.
   */
  protected int documentLength_;

  /**
   * Whether the byte range is consistent and reaches to the end of the document.
   */
  protected boolean byteRangeCorrect_;

  // the name of the signature field
  private String name_;

  /**
   * @param pdfboxSignature the signature dictionary
   * @param signedPdfFilename path of the signed PDF
   * @param name the name of the signature
   * @throws IOException if the file can't be read
   */
  protected PdfSignatureDetailsPdfBox(PDSignature pdfboxSignature, String signedPdfFilename, String name)
      throws IOException {
    // Reads the whole file into memory; each object built this way holds its own copy of the
    // document.
    this(pdfboxSignature, new NonClosingIteratingInputStream(signedPdfFilename), name);
  }

  /**
   * @param pdfboxSignature the signature dictionary
   * @param signedPdfStream the signed PDF
   * @param name the name of the signature
   */
  protected PdfSignatureDetailsPdfBox(PDSignature pdfboxSignature, NonClosingIteratingInputStream signedPdfStream,
      String name) {
    pdfboxSignature_ = pdfboxSignature;
    pdfStream_ = signedPdfStream;
    // Taken once here, so the value survives a later forceClose of the stream, after which
    // getLength returns 0.
    documentLength_ = signedPdfStream.getLength();
    name_ = name;
  }

  @Override
  public String getName() {
    return name_;
  }

  @Override
  public String getSubfilter() {
    // The value as the dictionary holds it, or null if it has no SubFilter.
    return pdfboxSignature_.getSubFilter();
  }

  @Override
  public Calendar getSignatureDictionaryDate() {
    return pdfboxSignature_.getSignDate();
  }
}
