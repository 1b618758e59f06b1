package iaik.pdf.itext;

import iaik.pdf.signature.PdfSignatureDetails;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Calendar;

import com.itextpdf.text.pdf.PdfArray;
import com.itextpdf.text.pdf.PdfDate;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfString;

/**
 * Base of the iText signature classes: a signature dictionary read with iText together with the
 * signed document.
 */
abstract class PdfSignatureDetailsItext implements PdfSignatureDetails {

  /**
   * The signature dictionary.
   */
  protected PdfDictionary signature_;

  /**
   * The signed document.
   */
  protected byte[] pdf_;

  private String name_;

  /**
   * @param signature the signature dictionary
   * @param pdf the document
   * @param name the name of the signature field
   */
  PdfSignatureDetailsItext(PdfDictionary signature, byte[] pdf, String name) {
    signature_ = signature;
    pdf_ = pdf;
    name_ = name;
  }

  @Override
  public String getName() {
    return name_;
  }

  @Override
  public String getSubfilter() {
    PdfName subFilter = signature_.getAsName(PdfName.SUBFILTER);
    // toString gives the name as written in the file; decodeName turns it into the plain name,
    // without the leading slash.
    return subFilter == null ? null : PdfName.decodeName(subFilter.toString());
  }

  @Override
  public Calendar getSignatureDictionaryDate() {
    PdfString date = signature_.getAsString(PdfName.M);
    return date == null ? null : PdfDate.decode(date.toString());
  }

  /**
   * @return the byte range of the signature
   */
  public int[] getByteRange() {
    PdfArray array = signature_.getAsArray(PdfName.BYTERANGE);
    int[] byteRange = new int[array.size()];
    for (int i = 0; i < byteRange.length; i++) {
      byteRange[i] = array.getAsNumber(i).intValue();
    }
    return byteRange;
  }

  /**
   * @return true if the byte range is consistent and reaches to the end of the document
   */
  public boolean isWholeDocumentCoveredByByteRange() {
    int[] byteRange = getByteRange();
    // Only the first four entries are read, so a shorter array throws
    // ArrayIndexOutOfBoundsException. Example: [0, 1000, 9192, 808] in a document of 10000 bytes
    // passes, since 9192 + 808 = 10000.
    return byteRange[0] == 0 && byteRange[1] > 0 && byteRange[2] > 0 && byteRange[3] > 0
        && byteRange[2] + byteRange[3] == pdf_.length;
  }

  /**
   * @return the bytes of the document covered by the byte range
   * @throws IOException if the byte range is outside the document
   */
  byte[] getSignedContent() throws IOException {
    int[] byteRange = getByteRange();
    ByteArrayOutputStream content = new ByteArrayOutputStream();
    // Entries are taken as offset/length pairs, and an odd last entry is ignored. Example: [0,
    // 1000, 9192, 808] gives 1000 + 808 = 1808 bytes.
    for (int i = 0; i + 1 < byteRange.length; i += 2) {
      // The bounds are checked before writing, so that a bad range is reported as IOException
      // rather than IndexOutOfBoundsException from write.
      if (byteRange[i] < 0 || byteRange[i + 1] < 0 || byteRange[i] + byteRange[i + 1] > pdf_.length) {
        throw new IOException("Byte range outside the document.");
      }
      content.write(pdf_, byteRange[i], byteRange[i + 1]);
    }
    return content.toByteArray();
  }

  /**
   * @return the Contents of the signature dictionary
   */
  byte[] getContents() {
    // These are the raw bytes of the string, including any zero padding after the signature.
    return signature_.getAsString(PdfName.CONTENTS).getOriginalBytes();
  }
}
