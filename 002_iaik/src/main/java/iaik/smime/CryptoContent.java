package iaik.smime;

import javax.mail.Part;

/**
 * Common type of the S/MIME contents (signed, encrypted, compressed, receipt) that can be
 * set as the content of a mail part.
 */
public interface CryptoContent {

  /**
   * Returns the Content-Type of this S/MIME content.
   */
  public String getContentType();

  /**
   * Sets the headers (disposition, file name, transfer encoding) this content needs on the
   * part that carries it.
   */
  public void setHeaders(Part part);
}
