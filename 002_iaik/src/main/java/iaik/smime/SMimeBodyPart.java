/*
 * Writes a MIME body part with canonical line endings, and when the part is bound to a
 * JMailSMimeSigned it also hashes the written bytes and stores each digest in that signed data.
 * JMailSMimeSigned.writeTo writes the bound part first, unless isWritten reports it was already
 * written, so the digests are set before the signed data is encoded. setDataHandler can reject a
 * plain MimeMultipart so that nested S/MIME content uses the library's multipart types.
 */
package iaik.smime;

import iaik.asn1.structures.AlgorithmID;
import iaik.cms.CMSRuntimeException;
import iaik.cms.DebugCMS;
import iaik.cms.OutputStreamHashEngine;
import iaik.cms.SecurityProvider;
import iaik.cms.Utils;
import iaik.utils.InternalErrorException;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.DigestException;
import java.security.NoSuchAlgorithmException;

import javax.activation.DataHandler;
import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;

/**
 * This class represents a MIME body part on its own. It stores the signed data
 * content to be able to calculate the digest including correct line endings to
 * prevent the system from converting line endings.
 * 
 */

public class SMimeBodyPart extends MimeBodyPart {

  /**
   * Debug flag.
   */
  private static boolean debugMode;

  static {
    // The AND with a false value keeps debugMode false whatever DebugCMS reports.
    debugMode = false;
    debugMode = DebugCMS.getDebugMode() && debugMode;
  }

  /**
   * The signed data whose message digests are calculated from this part.
   */
  private JMailSMimeSigned signedData = null;

  /**
   * Flag highlighting wether to convert the content including CRLF line endings.
   */
    private boolean canonicalizeContent = true;

    /**
     * When null, writeTo takes the canonicalizer from SMimeParameters at its first canonicalized
     * write and keeps it.
     */
    private Canonicalizer canonicalizer;

    /**
     * Set at the start of writeTo, so it stays true even if that write fails.
     */
    private boolean written = false;

    /**
     * Every constructor takes the default from SMimeParameters; checkForSMimeParts can override it
     * per part.
     */
    private boolean checkSMimeParts;

  /**
   * Create a new SMimeBodyPart.
   */
  public SMimeBodyPart() {
    super();
    checkSMimeParts = SMimeParameters.getCheckForSMimeParts();
  }


    public SMimeBodyPart(InternetHeaders headers, byte[] content) throws MessagingException {
        super(headers, content);
        checkSMimeParts = SMimeParameters.getCheckForSMimeParts();
    }


    /**
   * Create the body part to be signed.
   */
    SMimeBodyPart(DataHandler dh, JMailSMimeSigned signedData)  {
        this.signedData = signedData;
        // Assigns the field directly, so the multipart check in setDataHandler is not applied to
        // this handler.
        this.dh = dh;
        SMimeParameters.setDataHandlerCommandMap(this.dh);
        checkSMimeParts = SMimeParameters.getCheckForSMimeParts();
    }

    public void checkForSMimeParts(boolean doCheck) {
        checkSMimeParts = doCheck;
    }

    public void setDataHandler(DataHandler dh) throws MessagingException {
        // A null handler is ignored, and the current one stays in place.
        if (dh != null) {
            SMimeParameters.setDataHandlerCommandMap(dh);
            if (checkSMimeParts) {
                String contentType = getContentType();
                // The content type comes from this part's headers, not from the new handler.
                if ((contentType != null) && (contentType.startsWith("multipart"))) {
                    // check the content for S/MIME types
                    Object content = null;
                    try {
                        content = dh.getContent();
                    } catch (IOException ex) {
                        throw new MessagingException("Error accessing content of DataHandler: " + ex.toString());
                    }
                    if (content instanceof MimeMultipart) {
                        // Only the SignedContent and SMimeMultipart subclasses pass, and a plain
                        // MimeMultipart is refused.
                        if (!((content instanceof SignedContent) || (content instanceof SMimeMultipart))) {
                            throw new MessagingException("Please use SMimeMultipart instead of MimeMultipart!");
                        }
                    }
                }
            }
            super.setDataHandler(dh);
        }
  }


    void setCanonicalizer(Canonicalizer canonicalizer) {
        this.canonicalizer = canonicalizer;
    }


    /**
     * Writes this body part canonicalized. If signed data is set, the message
     * digests of the written content are calculated and set on it.
     */
    @Override
    public void writeTo(OutputStream out)
            throws IOException, MessagingException {
        written = true;
      if (!canonicalizeContent) {
          super.writeTo(out);
      } else {
          if (canonicalizer == null)
          canonicalizer = SMimeParameters.getCanonicalizer();

          String cType = getContentType();
          OutputStream workOut = null;
          try {
              if (signedData == null) {
                  String contentEncoding = this.getEncoding();
                  // Without signed data, the output is only canonicalized and nothing is hashed.
                  workOut = canonicalizer.canonicalizeOutputStream(new BufferedOutputStream(out), cType, contentEncoding);
                  super.writeTo(workOut);
              } else {
                  AlgorithmID[] digestAlgorithms = signedData.getDigestAlgorithms();
                  OutputStreamHashEngine[] hashStreams = new OutputStreamHashEngine[digestAlgorithms.length];
                  SecurityProvider securityProvider = SecurityProvider.getSecurityProvider();
                  // Each hash engine wraps the stream before it. With algorithms [A, B],
                  // hashStreams[0] wraps out, hashStreams[1] wraps the stream of hashStreams[0],
                  // and out ends as the outermost stream, so every engine sees the same bytes.
                  for (int i=0; i<digestAlgorithms.length; i++) {
                      hashStreams[i] = securityProvider.getOutputStreamHashEngine(digestAlgorithms[i], new BufferedOutputStream(out));
                      out = hashStreams[i].getOutputStream();
                  }

                  // Multipart content is written without the canonicalizer; only a single part's
                  // body is canonicalized before hashing.
                  if ((cType != null) && (cType.startsWith("multipart"))) {
                      super.writeTo(out);
                  } else {
                      String contentEncoding = this.getEncoding();
                      OutputStream outVerbatim = canonicalizer.canonicalizeOutputStream(out, cType, contentEncoding);
                      super.writeTo(outVerbatim);
                  }

                  for (int i=0; i<hashStreams.length; i++) {
                      signedData.clearSignatures(false, true);
                      byte[] digest;
                      AlgorithmID digestAlgorithm = digestAlgorithms[i];
                      // A value of -1 marks a fixed-length digest. Any other value is a requested
                      // output length: for 64, getHash(64) must return 64 bytes, or a
                      // CMSRuntimeException is thrown.
                      int digestValueLen = Utils.getShakeOutputLen(digestAlgorithm);
                      if (digestValueLen == -1) {
                          digest = hashStreams[i].getHash();
                      } else {
                          try {
                              digest = hashStreams[i].getHash(digestValueLen);
                          } catch (DigestException ex) {
                              throw new CMSRuntimeException("Error calculating hash value: " + ex.toString(), ex);
                          }
                          if (digest.length != digestValueLen) {
                              throw new CMSRuntimeException("Invalid length (" + digest.length + ") of hash value. Must be " + digestValueLen + "!");
                          }
                      }
                      // Stores the digest under its algorithm so the signed data can use it when
                      // it is encoded.
                      signedData.setMessageDigest(digestAlgorithm, digest);
                  }
              }
          } catch (NoSuchAlgorithmException ex) {
              // A missing digest algorithm in the provider becomes an unchecked
              // InternalErrorException.
              throw new InternalErrorException(ex);
          }
      }
  }

   /**
    * Package-private; JMailSMimeSigned reads it to avoid writing the part twice.
    */
   boolean isWritten() {
      return written;
  }
}
