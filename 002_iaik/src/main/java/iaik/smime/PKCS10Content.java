package iaik.smime;

import iaik.cms.DebugCMS;
import iaik.pkcs.PKCSParsingException;
import iaik.pkcs.pkcs10.CertificateRequest;
import iaik.utils.InternalErrorException;

import java.io.IOException;
import java.io.OutputStream;

import javax.activation.DataSource;
import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.internet.ContentType;

/**
 * This class represents a certificate request as S/MIME content.
 * 
 */

public class PKCS10Content {

  /**
   * Debug flag.
   */
  private static boolean debugMode;

  static {
    // Always false: the debug setting is ANDed with false.
    debugMode = false;
    debugMode = DebugCMS.getDebugMode() && debugMode;
  }

  /**
   * The encoded certificate request.
   */
  private CertificateRequest certRequest;


  private ContentType contentType;

  /**
   * Creates a new instance of PKCS10Content.
   */
  public PKCS10Content() {
      // The name parameter matches the file name that setHeaders puts on the part.
      contentType = new ContentType("application", SMimeParameters.certificateRequestContentType, null);
      contentType.setParameter("name", "smime.p10");
  }


  /**
   * Creates a new instance of PKCS10Content from an encoding stored
   * in the given <code>DataSource</code>.
   * 
   * @param content contains the content of the certificate request
   * @exception IOException if there is an I/O error
   */
  public PKCS10Content(DataSource content) throws IOException {
    // The content type is set up first. A request that cannot be parsed surfaces as an IOException
    // with the parser's message.
    this();
    try {
      certRequest = new CertificateRequest(content.getInputStream());
    } catch (PKCSParsingException ex) {
      throw new IOException(ex.getMessage());
    }
  }


  /**
   * Get the content type of this part.
   * 
   * @return the content type
   */
  public String getContentType() {
    return contentType.toString();
  }

  /**
   * Sets the certificate request.
   * 
   * @param certRequest the certificate request
   */
  public void setCertRequest(CertificateRequest certRequest) {
    this.certRequest = certRequest;
  }

  /**
   * Gets the certificate request.
   * 
   * @return the certificate request
   */
  public CertificateRequest getCertRequest() {
    return certRequest;
  }


    /**
     * Marks the part as a base64 attachment named smime.p10. A MessagingException becomes the
     * unchecked InternalErrorException.
     */
    public void setHeaders(Part part) {
        try {
            part.setDisposition(Part.ATTACHMENT);
            part.setFileName("smime.p10");
            part.setHeader("Content-Transfer-Encoding", "base64");
        } catch (MessagingException ex) {
            throw new InternalErrorException(ex);
        }
  }

    /**
     * Requires a request, set by the DataSource constructor or by setCertRequest. After the
     * no-argument constructor alone it is null.
     */
    public void writeTo(OutputStream out)
  throws IOException, MessagingException {
    certRequest.writeTo(out);
  }

} // PKCS10Content
