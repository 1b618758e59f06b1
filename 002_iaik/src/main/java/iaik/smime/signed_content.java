package iaik.smime;

import java.awt.datatransfer.DataFlavor;
import java.io.IOException;
import java.io.OutputStream;

import javax.activation.ActivationDataFlavor;
import javax.activation.DataContentHandler;
import javax.activation.DataSource;
import javax.mail.MessagingException;

/**
 * The <code>DataContentHandler</code> for the MIME type "multipart/signed" (a
 * <code>SignedContent</code>) and for its detached signature part,
 * "application/pkcs7-signature" (the <code>SMimeSigned</code> the SignedContent puts there).
 */
public class signed_content implements DataContentHandler {

  /**
   * The only flavor offered; its representation class is SignedContent.
   */
  private ActivationDataFlavor dataFlavor = new ActivationDataFlavor(SignedContent.class,
      "multipart/signed", "multipart/signed");

  public DataFlavor[] getTransferDataFlavors() {
    return new DataFlavor[] { dataFlavor };
  }

  public Object getTransferData(DataFlavor df, DataSource ds) throws IOException {
    // Any other flavor gives null, not an exception.
    return dataFlavor.equals(df) ? getContent(ds) : null;
  }

  /**
   * Returns a <code>SignedContent</code> for a multipart/signed source, else (the signature
   * part) the source's stream.
   */
  public Object getContent(DataSource ds) throws IOException {
    String contentType = ds.getContentType();
    // The check is a case-insensitive prefix match, because the type carries parameters such as
    // protocol. A null content type is treated as the signature part.
    if (contentType != null && contentType.toLowerCase().startsWith("multipart/signed")) {
      return new SignedContent(ds);
    }
    // The signature part is handed out raw, as the source's stream.
    return ds.getInputStream();
  }

  public void writeTo(Object obj, String mimeType, OutputStream os) throws IOException {
    if (obj instanceof SMimeSigned) {
      ((SMimeSigned) obj).writeTo(os);
    } else if (obj instanceof SignedContent) {
      try {
        ((SignedContent) obj).writeTo(os);
      } catch (MessagingException ex) {
        // DataContentHandler.writeTo declares only IOException, so the MessagingException is
        // wrapped with its cause kept.
        throw new IOException(ex.toString(), ex);
      }
    } else {
      throw new IOException("Cannot write this object. It has to be an instance of "
          + "iaik.smime.SignedContent or iaik.smime.SMimeSigned!");
    }
  }
}
