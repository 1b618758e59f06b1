package iaik.pdf.itext;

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
import java.util.Arrays;
import java.util.Calendar;

import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfReader;

/**
 * A document time stamp (SubFilter ETSI.RFC3161) read with iText.
 */
public class DocumentTimestampItext extends PdfSignatureDetailsItext implements DocumentTimestamp {

  /**
   * @param signature the signature dictionary of the time stamp
   * @param pdf the document
   * @param name the name of the signature field
   */
  DocumentTimestampItext(PdfDictionary signature, byte[] pdf, String name) {
    super(signature, pdf, name);
  }

  @Override
  public TimeStampToken getDocumentTimeStamp() throws PdfSignatureException, IOException {
    // DerCoder reads one object from the stream, so the zero padding after the token is never
    // parsed.
    try {
      // the Contents are padded with zeros after the token
      return new TimeStampToken(DerCoder.decode(new ByteArrayInputStream(getContents())));
    } catch (CMSException e) {
      throw new PdfSignatureException("Document time stamp can't be parsed.", e);
    } catch (CodingException e) {
      throw new PdfSignatureException("Document time stamp can't be parsed.", e);
    }
  }

  @Override
  public void verifyDocumentTimestamp() throws TspVerificationException, PdfSignatureException, IOException {
    try {
      // The TSA certificate comes from the token, and the imprint is checked against the hash of
      // the signed byte ranges.
      TimeStampTokenUtil.verifyTimestamp(getDocumentTimeStamp(), null, getSignedContent());
    } catch (CmsCadesException e) {
      throw new PdfSignatureException("Document time stamp invalid: " + e.getMessage(), e);
    }
  }

  @Override
  public Calendar getSigningTime() {
    try {
      Calendar calendar = Calendar.getInstance();
      calendar.setTime(getDocumentTimeStamp().getTSTInfo().getGenTime());
      return calendar;
    } catch (Exception e) {
      // Any failure to read the token falls back to the signature dictionary date.
      return getSignatureDictionaryDate();
    }
  }

  /**
   * @return the DSS of the document revision that ends with this time stamp
   */
  @Override
  public PadesLTVParameters getLTVParams() throws PdfSignatureException, IOException {
    // ByteRange is [offset1, length1, offset2, length2], so the revision ends at offset2 +
    // length2. For example, [0, 1000, 9000, 500] keeps the first 9500 bytes.
    int[] byteRange = getByteRange();
    // Cutting the document at that point limits the DSS to what existed in this revision, without
    // later updates.
    PdfReader revision = new PdfReader(Arrays.copyOf(pdf_, byteRange[2] + byteRange[3]));
    try {
      return PdfSignatureInstanceItext.readDss(revision);
    } finally {
      // Closed even when reading the DSS fails.
      revision.close();
    }
  }
}
