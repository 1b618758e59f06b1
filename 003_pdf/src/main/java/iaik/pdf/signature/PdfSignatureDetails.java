package iaik.pdf.signature;

import java.util.Calendar;

/**
 * A signature (or document time stamp) found in a PDF document.
 */
public interface PdfSignatureDetails {

  /**
   * @return the name of the signature field holding the signature.
   */
  public String getName();

  /**
   * @return the SubFilter of the signature dictionary, e.g. "ETSI.CAdES.detached".
   */
  public String getSubfilter();

  /**
   * @return the signing time (entry M) of the signature dictionary, or null if there is none.
   */
  public Calendar getSignatureDictionaryDate();

  /**
   * @return the time of the signature: the time of its time stamp if there is one, else the
   *         signing time of the signature dictionary.
   */
  public Calendar getSigningTime();
}
