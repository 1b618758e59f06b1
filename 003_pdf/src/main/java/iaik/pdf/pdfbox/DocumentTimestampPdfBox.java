package iaik.pdf.pdfbox;

import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.cms.CMSException;
import iaik.pdf.cmscades.CmsCadesException;
import iaik.pdf.cmscades.TimeStampTokenUtil;
import iaik.pdf.parameters.PadesLTVParameters;
import iaik.pdf.signature.DocumentTimestamp;
import iaik.pdf.signature.PdfSignatureException;
import iaik.tsp.TimeStampToken;
import iaik.tsp.TspVerificationException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Calendar;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;

/**
 * A document time stamp (SubFilter ETSI.RFC3161), read with PDFBox.
 */
public class DocumentTimestampPdfBox extends PdfSignatureDetailsPdfBox implements DocumentTimestamp {

  /**
   * @param pdfboxSignature the signature dictionary of the time stamp
   * @param signedPdfStream the document
   * @param name the name of the signature field
   */
  protected DocumentTimestampPdfBox(PDSignature pdfboxSignature, NonClosingIteratingInputStream signedPdfStream,
      String name) {
    super(pdfboxSignature, signedPdfStream, name);
  }

  @Override
  public TimeStampToken getDocumentTimeStamp() throws PdfSignatureException, IOException {
    // the Contents are padded with zeros after the token
    byte[] contents = ((COSString) pdfboxSignature_.getCOSObject().getDictionaryObject(COSName.CONTENTS)).getBytes();
    try {
      return new TimeStampToken(DerCoder.decode(new ByteArrayInputStream(contents)));
    } catch (CMSException e) {
      throw new PdfSignatureException("Document time stamp can't be parsed.", e);
    } catch (CodingException e) {
      throw new PdfSignatureException("Document time stamp can't be parsed.", e);
    }
  }

  @Override
  public void verifyDocumentTimestamp() throws TspVerificationException, PdfSignatureException, IOException {
    // Reset rewinds to the mark, and the new mark with Integer.MAX_VALUE lets the whole document
    // be read again by a later call.
    pdfStream_.reset();
    pdfStream_.mark(Integer.MAX_VALUE);
    byte[] signedContent = pdfboxSignature_.getSignedContent(pdfStream_);
    try {
      TimeStampTokenUtil.verifyTimestamp(getDocumentTimeStamp(), null, signedContent);
    } catch (CmsCadesException e) {
      throw new PdfSignatureException("Document time stamp invalid: " + e.getMessage(), e);
    }
  }

  /**
   * @return the time of the time stamp, or the signing time of the dictionary if the token can't
   *         be read
   */
  @Override
  public Calendar getSigningTime() {
    // On any failure this falls back to the M entry of the dictionary, which may be null.
    try {
      Calendar calendar = Calendar.getInstance();
      calendar.setTime(getDocumentTimeStamp().getTSTInfo().getGenTime());
      return calendar;
    } catch (Exception e) {
      return pdfboxSignature_.getSignDate();
    }
  }

  /**
   * @return the DSS of the document revision that ends with this time stamp
   */
  @Override
  public PadesLTVParameters getLTVParams() throws PdfSignatureException, IOException {
    int[] byteRange = pdfboxSignature_.getByteRange();
    pdfStream_.reset();
    pdfStream_.mark(Integer.MAX_VALUE);
    // The byte range ends where this revision ends. Example: [0, 1000, 9192, 808] loads the first
    // 10000 bytes, which excludes DSS updates added later.
    PDDocument revision = PDDocument.load(pdfStream_.readNBytes(byteRange[2] + byteRange[3]));
    try {
      return new PadesLTVParametersPdfBox(revision);
    } finally {
      // The parameters are built before the revision is closed.
      revision.close();
    }
  }
}
