package iaik.smime;

import iaik.asn1.CodingException;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.cms.CMSException;
import iaik.cms.CMSSignatureException;
import iaik.cms.CertificateIdentifier;
import iaik.cms.DebugCMS;
import iaik.cms.SecurityProvider;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.cms.Utils;
import iaik.smime.ess.ESSException;
import iaik.smime.ess.ESSSecurityLabel;
import iaik.smime.ess.SecurityLabelException;
import iaik.smime.ess.utils.ESSUtil;
import iaik.smime.ess.utils.SecurityLabelHandler;
import iaik.utils.EOFListener;
import iaik.utils.InternalErrorException;
import iaik.utils.LineInputStream;
import iaik.utils.NotifyEOFInputStream;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.util.Enumeration;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.BodyPart;
import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimePart;
import javax.mail.internet.MimePartDataSource;
import javax.mail.internet.MimeUtility;
import javax.mail.internet.ParseException;

/**
 * The class SignedContent provides a implementation of the MimeMultipart class to generate
 * or handle S/MIME signed messages.
 */
public class SignedContent extends MimeMultipart implements CryptoContent, EOFListener {

  /**
   * Debug flag
   */
  private static boolean debug = false;

  static {
    debug = DebugCMS.getDebugMode() && debug;
  }

  /**
   * smime-type parameter: signed-data
   */
  public static final String SIGNED_DATA = "signed-data";

  /**
   * smime-type parameter: certs-only
   */
  public static final String CERTS_ONLY = "certs-only";

  /**
   * Line buffer size for reading S/MIME messages.
   */
  private static int lineBufferSize = 8192;

  /**
   * Sets the line buffer size used to parse S/MIME messages.
   * The default buffer size is 8192.
   *
   * @param lineBufferSize the number of bytes used for the internal
   *                       line buffer or <code>&lt;= 0</code> to use the default value.
   */
  public static void setLineBufferSize(int lineBufferSize) {
    // Zero or negative values fall back to the default of 8192 bytes.
    SignedContent.lineBufferSize = lineBufferSize <= 0 ? 8192 : lineBufferSize;
  }

  /**
   * Flag indicating whether signed S/MIME contains signature and content within one block ?<br>
   * Set true if the signature blob contains both, the original data and the
   * detached signature.<br>
   * Set false if the signed message is a multipart/signed message with the first part
   * containing the original data and the second part containing the detached signature.
   */
  private boolean opaque = true;

  /**
   * The parsed or generated signed data.
   */
  private SMimeSigned signedData;

  /**
   * The contained signed data. <code>null</code> if parsed from an input stream.
   */
  private DataHandler dataHandler;

  /**
   * The smime-type parameter of the content
   */
  private String smimeType;

  /**
   * Handler for processing detected security labels in the signedData.
   */
  private SecurityLabelHandler securityLabelHandler;

  /**
   * The parsed or generated MIME message. <code>null</code> if parsed from an input stream.
   */
  private MimeMessage mimeMessage;

  /**
   * The CryptoContent object if constructed from one.
   */
  private CryptoContent cryptoContent;

  /**
   * Flag indicating wether to check for S/MIME parts.
   */
  private boolean checkSMimeParts;

  /**
   * Flag indicating wether the content or the encoding has changed.
   */
  private boolean contentChanged;

  /**
   * The LineInputStream to parse the detached signature.
   */
  private LineInputStream lineInput;

  /**
   * The Canonicalizer used to generate and verify detached signatures.
   */
  private Canonicalizer canonicalizer;

  /**
   * Header fields of an object that becomes content of a SignedContent object.
   */
  private ContentHeaders contentHeaders;

  /**
   * Buffer size used when signing the inner MIME message.
   */
  private int blockSize = 2048;

  /**
   * Creates an empty <code>SignedContent</code> object. The message parts have
   * to be set using the appropriate setContent() methods before
   * signing the message.<br>
   *
   * @param opaque Flag indicating wether the created signed content should return
   *               an opaque message, i.e a message containing both, the signed content
   *               and the detached signed data or an non-opaque message, i.e. a
   *               <code>multipart/signed</code> message with the message content
   *               as first part and the detached signed data returned as second
   *               <code>application/pkcs7-signature</code> part.
   */
  public SignedContent(boolean opaque) {
    this(opaque, (String) null);
  }

  /**
   * Creates an empty <code>SignedContent</code> object. The message parts have
   * to be set using the appropriate setContent() methods before
   * signing the message.<br>
   *
   * @param opaque    Flag indicating wether the created signed content should return
   *                  an opaque message, i.e a message containing both, the signed content
   *                  and the detached signed data or an non-opaque message, i.e. a
   *                  <code>multipart/signed</code> message with the message content
   *                  as first part and the detached signed data returned as second
   *                  <code>application/pkcs7-signature</code> part.
   * @param smimeType The smimeType used for opaque signing (content structure will be
   *                  a certs only message, if the value is set to <code>certs-only</code>).
   */
  public SignedContent(boolean opaque, String smimeType) {
    super("signed");
    this.opaque = opaque;
    contentChanged = true;
    checkSMimeParts = SMimeParameters.getCheckForSMimeParts();

    if (smimeType != null) {
      this.smimeType = smimeType.trim();
      // For certs-only, opaque mode is forced, since a certs-only message carries no separate
      // content part.
      if (this.smimeType.length() > 0 && this.smimeType.equals(CERTS_ONLY)) {
        // certs-only implies opaque signing
        this.opaque = true;
      }
    }

    if (this.opaque) {
      // create opaque signature
      signedData = new SMimeSigned((InputStream) null, 1);
      // The content type of the overall message depends on the smime-type parameter
      ContentType newContent = new ContentType("application", SMimeParameters.pkcs7MimeType, null);
      newContent.setParameter("name", "smime.p7m");
      // smime-type is added only when it is non-empty, and certs-only also changes the file name
      // to smime.p7c.
      if (this.smimeType != null && this.smimeType.length() > 0) {
        newContent.setParameter("smime-type", this.smimeType);
        if (this.smimeType.equals(CERTS_ONLY)) {
          // if certs-only, use different file extension
          newContent.setParameter("name", "smime.p7c");
        }
      }
      contentType = newContent.toString();
    }
    else {
      // create detached signature
      signedData = new JMailSMimeSigned(null, SignedDataStream.EXPLICIT);
      try {
        ContentType newContent = new ContentType(contentType);
        newContent.setParameter("protocol", SMimeParameters.signatureContentType);
        // we use micalg=sha256 as default value. If the content is signed with
        // different MIC algorithms this will be updated when a signer is added.
        newContent.setParameter("micalg", "sha256");
        contentType = newContent.toString();
      }
      catch (ParseException ex) {
        // The content type comes from this class's own "signed" constructor argument, so a parse
        // failure is treated as an internal error rather than a caller error.
        throw new InternalErrorException(ex);
      }
    }
  }

  /**
   * Creates an empty <code>SignedContent</code> object. The message parts have
   * to be set using the appropriate setContent() methods before
   * signing the message.<br>
   *
   * @param opaque         Flag indicating wether the created signed content should return
   *                       an opaque message, i.e a message containing both, the signed content
   *                       and the detached signed data or an non-opaque message, i.e. a
   *                       <code>multipart/signed</code> message with the message content
   *                       as first part and the detached signed data returned as second
   *                       <code>application/pkcs7-signature</code> part.
   * @param canonicalizer  The <code>Canonicalizer</code> used to generate detached signatures.
   */
  public SignedContent(boolean opaque, Canonicalizer canonicalizer) {
    this(opaque, (String) null);
    this.canonicalizer = canonicalizer;
  }

  /**
   * Creates a <code>SignedContent</code> object for the specified MIME content.
   *
   * @param content the content to be signed.
   * @param opaque  Flag indicating wether the created signed content should return
   *                an opaque message, i.e a message containing both, the signed content
   *                and the detached signed data or an non-opaque message, i.e. a
   *                <code>multipart/signed</code> message with the message content
   *                as first part and the detached signed data returned as second
   *                <code>application/pkcs7-signature</code> part.
   */
  public SignedContent(CryptoContent content, boolean opaque)
      throws MessagingException {
    // Opaque content is always labelled signed-data here; detached content gets no smime-type.
    this(opaque, opaque ? (String) SIGNED_DATA : (String) null);
    setContent(content, content.getContentType());
  }

  /**
   * Constructs an S/MIME signed message, that parses the supplied data source.
   *
   * @param ds the data source to parse.
   * @throws IOException if an I/O error occurs when accessing the stream or
   *                     the DataSource does not contain a supported S/MIME type
   */
  public SignedContent(DataSource ds) throws IOException {
    this(ds, null);
  }

  /**
   * Constructs an S/MIME signed message, that parses the supplied data source.
   *
   * @param ds            the data source to parse.
   * @param canonicalizer The <code>Canonicalizer</code> used to parse detached signatures.
   *                      If this parameter is <code>null</code>, a Canonicalizer configured
   *                      with {@link SMimeParameters#setCanonicalizer(iaik.smime.Canonicalizer) SMimeParameters#setCanonicalizer(Canonicalizer)}
   *                      is used.
   * @throws IOException if an I/O error occurs when accessing the stream or
   *                     the DataSource does not contain a supported S/MIME type
   */
  public SignedContent(DataSource ds, Canonicalizer canonicalizer) throws IOException {
    this.canonicalizer = canonicalizer;
    checkSMimeParts = SMimeParameters.getCheckForSMimeParts();

    try {
      this.ds = ds;
      // parse and save the content type
      ContentType newContent = new ContentType(ds.getContentType());
      contentType = newContent.toString();

      // check the structure of the S/MIME message
      if (newContent.match("multipart/signed")) {
        this.opaque = false;
        // This is a detached signature

        String boundary = newContent.getParameter("boundary");
        String micalg = newContent.getParameter("micalg");

        // check MIC algs
        SecurityProvider securityProvider = SecurityProvider.getSecurityProvider();
        AlgorithmID[] digestAlgs = securityProvider.getMicAlgs(micalg);
        // An empty or unknown micalg yields no digest algorithms, and the message is rejected as
        // IOException rather than parsed without digests.
        if (digestAlgs != null && digestAlgs.length > 0) {

          // skip till first part of this multipart/signed message
          lineInput = new PushbackLineReader(ds.getInputStream(), lineBufferSize);
          // The line stream must sit right after the first boundary before it is wrapped. The same
          // lineInput is later read by notifyEOF for the signature part, so both readers share one
          // position in the stream.
          SMimeUtil.skipToBoundary(lineInput, boundary);

          if (this.canonicalizer == null) {
            // use the generally configured Canonicalizer
            this.canonicalizer = SMimeParameters.getCanonicalizer();
          }

          // notify at end of first part
          NotifyEOFInputStream bodyPartInput = new NotifyEOFInputStream(
              this.canonicalizer.canonicalizeInputStream(lineInput, boundary));
          // At the end of the first (content) part, notifyEOF is called on this object. Only then
          // is the detached signature part read and decoded, so the SignedData is complete only
          // once the content stream has been fully consumed.
          bodyPartInput.addEOFListener(this);

          // parse the signature but do not complete, because detached signature
          signedData = new SMimeSigned(bodyPartInput, digestAlgs);
        }
        else {
          throw new IOException("Unknown MIC algorithm: " + micalg);
        }
      }
      else if (newContent.match("application/x-pkcs7-mime") ||
          newContent.match("application/pkcs7-mime")) {
        // This is an opaque or certs-only signature, i.e already the entire body
        smimeType = newContent.getParameter("smime-type");
        if (smimeType == null) {
          // default signed-data
          smimeType = SIGNED_DATA;
        }

        // parse the signature
        signedData = new SMimeSigned(ds.getInputStream());
      }
      else {
        throw new IOException("Unknown mime type: " + contentType);
      }
    }
    catch (MessagingException ex) {
      throw new IOException("Error reading message content: " + ex.toString());
    }
  }

  /**
   * Constructs an S/MIME signed message, that parses the supplied input stream.
   *
   * @param in the input stream to be parsed.
   * @throws IOException if an I/O error occurs when accessing the stream
   */
  public SignedContent(InputStream in) throws IOException {
    this(in, null);
  }

  /**
   * Constructs an S/MIME signed message, that parses the supplied input stream.
   *
   * @param in            the input stream to be parsed.
   * @param canonicalizer The <code>Canonicalizer</code> used to parse detached signatures.
   *                      If this parameter is <code>null</code>, a Canonicalizer configured
   *                      with {@link SMimeParameters#setCanonicalizer(iaik.smime.Canonicalizer) SMimeParameters#setCanonicalizer(Canonicalizer)}
   *                      is used.
   * @throws IOException if an I/O error occurs when accessing the stream
   */
  public SignedContent(InputStream in, Canonicalizer canonicalizer) throws IOException {
    this(new MimePartDataSource(SMimeUtil.parseMessage(in)), canonicalizer);
  }

  /**
   * Handles the notify EOF event sent by the first body part of a Multipart message
   * containing the signature blob. Reads the headers of the signature part and
   * decodes the signature data.
   *
   * @throws IOException on read errors
   */
  public void notifyEOF()
      throws IOException {

    // 7bit is the default when the signature part has no Content-Transfer-Encoding header.
    String encoding = "7bit";
    String line;

    // parse the remaining header
    do {
      // header line ?
      line = lineInput.readLine();
      // Headers are matched by lowercased substring, not parsed. If a header line names more than
      // one of these words, the first match in the order binary, base64, 8bit, quoted-printable
      // wins.
      String tmp = line.toLowerCase();
      if (tmp.indexOf("content-transfer-encoding") != -1) {
        if (tmp.indexOf("binary") != -1) {
          encoding = "binary";
        }
        else if (tmp.indexOf("base64") != -1) {
          encoding = "base64";
        }
        else if (tmp.indexOf("8bit") != -1) {
          encoding = "8bit";
        }
        else if (tmp.indexOf("quoted-printable") != -1) {
          encoding = "quoted-printable";
        }
      }
      if (debug) {
        System.out.println(line);
      }

      // empty line (delimiter) ?
    } while (line.length() > 0);

    try {
      // decode the detached signature
      signedData.decode(MimeUtility.decode(lineInput, encoding));
    }
    catch (CMSException ex) {
      throw new IOException("SignedData decoding error: " + ex.toString());
    }
    catch (MessagingException ex) {
      throw new IOException("Error in content transfer encoding: " + ex.toString());
    }
  }

  /**
   * Sets the content of this Part given by the DataHandler.
   *
   * @param dh the DataHandler object
   * @throws MessagingException message exception
   */
  public void setDataHandler(DataHandler dh)
      throws MessagingException {
    applyDataHandler(dh, true, true, true, null);
  }

  /**
   * Sets the content of this S/MIME signed part.
   *
   * @param dh                The content.
   * @param updateCryptoContent if <code>true</code> the CryptoContent is updated.
   * @param saveChanges       if <code>true</code> changes to the content are saved
   *                          when adding it to this message.
   * @param copyContentHeaders if <code>true</code> the stored content headers are
   *                           added to the content
   * @param additionalHeaders an <code>Enumeration</code> of additional headers to be added
   *                          to the content.
   * @throws javax.mail.MessagingException on error
   */
  private void applyDataHandler(DataHandler dh, boolean updateCryptoContent, boolean saveChanges,
      boolean copyContentHeaders, Enumeration additionalHeaders)
      throws MessagingException {

    if (dh == null) {
      throw new NullPointerException("Cannot set null content!");
    }

    // The handler is unwrapped before any checks, so the checks and stored state refer to the
    // inner handler.
    dh = SMimeContent.unwrapDataHandler(dh);

    SMimeParameters.setDataHandlerCommandMap(dh);

    if (checkSMimeParts) {
      // a multipart content that is not multipart/signed has to be an SMimeMultipart
      String contentType = dh.getContentType();
      // This rule applies only to multipart content other than multipart/signed. A plain
      // MimeMultipart is rejected with a runtime exception, while nested signed multiparts are
      // allowed.
      if (contentType.startsWith("multipart") && !contentType.startsWith("multipart/signed")) {

        Object content = null;
        try {
          content = dh.getContent();
          if (!(content instanceof SMimeMultipart)) {
            throw new SMimeRuntimeException(
                "Please use SMimeMultipart instead of MimeMultipart!");
          }
        }
        catch (IOException ex) {
          throw new SMimeRuntimeException("Error accessing content: " + ex.toString());
        }
        finally {
          // getContent may return a stream that is opened just for this check; it is closed here
          // so the handler can still be read later.
          if (content != null) {
            if (content instanceof InputStream) {
              try {
                ((InputStream)content).close();
              }
              catch (IOException ex) {
              }
            }
          }
        }
      }
    }

    dataHandler = dh;

    if (updateCryptoContent) {
      this.cryptoContent = SMimeParameters.getCryptoContent(dh);
    }

    // Marking the content as changed makes writeTo discard any parsed data source and sign again.
    contentChanged = true;
    if (opaque) {
      // smime-type is set to signed-data once, and the header is updated only when no type was
      // given at construction.
      if (smimeType == null) {
        // set smime-type to default signed-data
        smimeType = SIGNED_DATA;
        ContentType ct = new ContentType(this.contentType);
        ct.setParameter("smime-type", smimeType);
        this.contentType = ct.toString();
      }

      boolean foundMessage = false;
      if (dataHandler.getContentType().startsWith("message")) {
        // set message headers
        Object content = null;
        try {
          content = dataHandler.getContent();
          if (content instanceof MimeMessage) {
            mimeMessage = (MimeMessage) content;
            foundMessage = true;
          }
        }
        catch (IOException ex) {
          throw new MessagingException(ex.getMessage());
        }
        finally {
          if (content != null) {
            if (content instanceof InputStream) {
              try {
                ((InputStream)content).close();
              }
              catch (IOException ex) {
              }
            }
          }
        }
      }

      if (!foundMessage) {
        // wrap the DataHandler into a new message
        mimeMessage = SMimeUtil.newMessage((InputStream) null);
        mimeMessage.setDataHandler(dataHandler);
      }

      // update headers
      if (additionalHeaders != null) {
        while (additionalHeaders.hasMoreElements()) {
          Header h = (Header)additionalHeaders.nextElement();
          mimeMessage.setHeader(h.getName(), h.getValue());
        }
      }
      if (contentHeaders != null && copyContentHeaders) {
        SMimeUtil.copyHeaders(mimeMessage, contentHeaders.getHeaders(), false);
      }
      if (cryptoContent != null) {
        cryptoContent.setHeaders(mimeMessage);
      }
      // saveChanges runs after all headers are set so that derived headers reflect the final
      // state.
      if (saveChanges) {
        mimeMessage.saveChanges();
      }

      // A wrapper created here gets Message-ID and MIME-Version from saveChanges. These are
      // removed so that only the wrapped content's own headers are signed.
      if (!foundMessage) {
        // remove message id as a new one was created by the MimeMessage
        mimeMessage.removeHeader("Message-ID");
        // remove MIME-Version as this was added by saveChanges()
        mimeMessage.removeHeader("Mime-Version");
      }
    }
    else {
      // detached signature; create the part containing the signature
      MimeBodyPart signatureContent = new MimeBodyPart();
      // The second part holds the detached signature. Its data handler is backed by signedData, so
      // the signature is produced when this part is written.
      ContentType ct = new ContentType(SMimeParameters.signatureContentType);
      ct.setParameter("name", "smime.p7s");
      DataHandler sigHandler = new DataHandler(signedData, ct.toString());
      SMimeParameters.setDataHandlerCommandMap(sigHandler);
      signatureContent.setDataHandler(sigHandler);
      signatureContent.setDisposition("attachment");
      signatureContent.setFileName("smime.p7s");
      signatureContent.setHeader("Content-Transfer-Encoding", "base64");

      // create the new body part
      SMimeBodyPart bodyPart = new SMimeBodyPart(dataHandler, (JMailSMimeSigned) signedData);
      // set canonicalizer to be used for detached signature generation
      // and verification
      bodyPart.setCanonicalizer(canonicalizer);

      // Additional, stored and crypto content headers go onto the first (content) part, in that
      // order, because that part is what gets canonicalized and signed.
      if (additionalHeaders != null) {
        while (additionalHeaders.hasMoreElements()) {
          Header h = (Header)additionalHeaders.nextElement();
          bodyPart.setHeader(h.getName(), h.getValue());
        }
      }
      if (contentHeaders != null && copyContentHeaders) {
        SMimeUtil.copyHeaders(bodyPart, contentHeaders.getHeaders(), false);
      }
      if (cryptoContent != null) {
        cryptoContent.setHeaders(bodyPart);
      }

      ((JMailSMimeSigned) signedData).setBodyPart(bodyPart);

      // super is called directly because this class overrides addBodyPart to do nothing. Index 0
      // is the content and index 1 is the signature.
      while (super.getCount() > 0) {
        super.removeBodyPart(0);
      }
      super.addBodyPart(bodyPart, 0);
      super.addBodyPart(signatureContent, 1);

      // super.updateHeaders is called because this class's own updateHeaders is empty.
      super.updateHeaders();
    }
  }

  /**
   * Get the content of this S/MIME signed message as a Java object.
   *
   * @return the Java object that represents the content of this signed message.
   * @throws IOException    on error
   * @throws MessagingException on error
   * @throws SecurityLabelException on error handling security label of the message.
   */
  public Object getContent()
      throws IOException, MessagingException, SecurityLabelException {

    Object content = null;
    DataHandler dh = parseDataHandler(true);
    if (dh != null) {
      content = dh.getContent();
    }
    return content;
  }

  /**
   * Convenience method that sets the specified String as this bodypart's
   * content, with a MIME type of "text/plain".
   *
   * @param text the text to set the content of this Part to.
   */
  public void setText(String text)
      throws MessagingException {
    setDataHandler(new DataHandler(text, "text/plain"));
  }

  /**
   * Convenience method that sets the given Multipart object as
   * this body part's content.
   *
   * @param mp The multipart object that is the Message's content
   */
  public void setContent(Multipart mp)
      throws MessagingException {
    if (mp instanceof SignedContent) {
      cryptoContent = (SignedContent) mp;
    }
    else {
      cryptoContent = null;
    }
    // updateCryptoContent is false because cryptoContent was just set from mp itself; deriving it
    // from the handler would overwrite that.
    applyDataHandler(new DataHandler(mp, mp.getContentType()), false, true, true, null);
  }

  /**
   * Set the S/MIME content of this object.
   *
   * @param content           the content data.
   * @param type              MIME type of the object, suitable for use in the
   *                          Content-Type header field.
   * @throws javax.mail.MessagingException on error
   */
  public void setContent(Object content, String type)
      throws MessagingException {

    boolean configured = false;

    if (content instanceof Part) {
      try {
        Part part = (Part) content;
        DataHandler handler = part.getDataHandler();
        if (handler != null) {
          if (part.getContentType() == null) {
            // A missing Content-Type on the part is filled from type before its headers are
            // copied.
            part.setHeader("Content-Type", type);
          }
          // The part's own headers are passed on, so they end up on the signed inner content.
          applyDataHandler(handler, true, true, true, ((Part) content).getAllHeaders());
          configured = true;
        }
      }
      catch (Exception ex) {
        if (debug) {
          System.out.println("Error setting content data handler: ");
          ex.printStackTrace();
        }
      }
    }

    if (!configured) {
      // When the content is wrapped as a plain object, cryptoContent is taken from the object
      // itself, or cleared otherwise.
      if (content instanceof CryptoContent) {
        cryptoContent = (CryptoContent) content;
      }
      else {
        cryptoContent = null;
      }
      applyDataHandler(new DataHandler(content, type), false, true, true, null);
    }
  }

  /**
   * Does nothing; the headers of this message are maintained when the
   * content is set.
   */
  protected void updateHeaders()
      throws MessagingException {
  }

  /**
   * Does nothing; the parts of this multipart are managed internally.
   *
   * @param part the BodyPart to be added
   * @throws javax.mail.MessagingException on error
   */
  public void addBodyPart(BodyPart part)
      throws MessagingException {
    // do nothing. detached signatures have SMime and SMimeSigned parts
    // which must not be removed!
  }

  /**
   * Does nothing; the parts of this multipart are managed internally.
   *
   * @param part the BodyPart to be added
   * @param index  location of the BodyPart to be inserted
   * @throws javax.mail.MessagingException on error
   */
  public void addBodyPart(BodyPart part, int index)
      throws MessagingException {
    // do nothing. detached signatures have SMime and SMimeSigned parts
    // which must not be removed!
  }

  /**
   * Sets the content transfer encoding of the content.
   *
   * @param contentTransferEncoding The content transfer encoding.
   */
  public void setContentContentTransferEncoding(String contentTransferEncoding) {

    if (contentHeaders == null) {
      contentHeaders = new ContentHeaders();
    }

    // The header is touched only when the stored encoding actually changed.
    if (contentHeaders.setContentTransferEncoding(contentTransferEncoding)) {
      contentChanged = true;

      // In opaque mode the header goes on the wrapped message. This is null if no content has been
      // set yet, in which case only the stored headers change.
      MimePart mimePart = mimeMessage;
      if (!opaque) {
        // get header from the first mime body part
        try {
          // Two parts exist only after detached content has been set. Otherwise the target stays
          // mimeMessage, which is null in detached mode.
          if (super.getCount() == 2) {
            mimePart = (MimePart) super.getBodyPart(0);
          }
        }
        catch (Exception ex) {
          if (debug) {
            System.out.println("Cannot set content content transfer encoding: ");
            ex.printStackTrace();
          }
        }
      }

      if (mimePart != null) {
        try {
          mimePart.setHeader("Content-Transfer-Encoding",
              contentTransferEncoding);
          if (mimePart instanceof MimeMessage) {
            // Only a message needs saveChanges for the new encoding to take effect on its headers.
            mimeMessage.saveChanges();
          }
        }
        catch (MessagingException ex) {
          throw new SMimeRuntimeException("Error setting header: " +
              ex.toString(), ex);
        }
      }
    }
  }

  /**
   * Sets the content headers of this S/MIME signed content.
   *
   * @param headers The content headers.
   */
  public void setContentContentHeaders(Header[] headers) {

    if (contentHeaders == null) {
      contentHeaders = new ContentHeaders();
    }

    if (contentHeaders.updateHeaders(headers)) {
      contentChanged = true;

      InternetHeaders internetHeaders = contentHeaders.getHeaders();
      if (internetHeaders != null) {
        MimePart mimePart = mimeMessage;
        if (!opaque) {
          // get header from the first mime body part
          try {
            if (super.getCount() == 2) {
              mimePart = (MimePart) super.getBodyPart(0);
            }
          }
          catch (Exception ex) {
            if (debug) {
              System.out.println("Cannot set content content headers: ");
              ex.printStackTrace();
            }
          }
        }
        try {
          // Unlike in applyDataHandler, the copy here passes true, presumably to replace existing
          // values on the part.
          SMimeUtil.copyHeaders(mimePart, internetHeaders, true);
        }
        catch (MessagingException ex) {
          throw new SMimeRuntimeException("Error setting header: " +
              ex.toString(), ex);
        }
      }
    }
  }

  /**
   * Verify the signature of the first SignerInfo of the S/MIME SignedData stored
   * in this object.
   * <p>
   * Note that this method does not verify the user certificate, i.e. if the
   * certificate was not issued by a "trusted" CA this is not detected.
   * </p>
   *
   * @return the signer's certificate, if signature verification succeeded
   * @throws CMSSignatureException if signature is invalid or could not be processed.
   * @throws NullPointerException if no SignedData are available
   * @see #verify(int)
   * @see #verify(PublicKey)
   * @see #verify(X509Certificate)
   */
  public X509Certificate verify()
      throws CMSSignatureException {
    return verify(0);
  }

  /**
   * Verify the signature of the SignerInfo of the S/MIME SignedData stored
   * in this object according to the given index.<br>
   *
   * @param index the index of the SignerInfo that should be verified.
   * @return the signer's certificate, if signature verification succeeded
   * @throws NullPointerException if no SignedData are available
   * @throws CMSSignatureException           if signature is invalid or could not be processed.
   * @see #verify()
   * @see #verify(PublicKey)
   * @see #verify(X509Certificate)
   */
  public X509Certificate verify(int index)
      throws CMSSignatureException {
    // A certs-only message has no signature, so verification is refused up front.
    if (smimeType != null && smimeType.equals(CERTS_ONLY)) {
      throw new CMSSignatureException("S/MIME message contains only certificates!");
    }

    if (signedData == null) {
      throw new NullPointerException("Cannot verify signature; no SignedData set!");
    }

    if (dataHandler == null) {
      // parse nested data
      try {
        parseDataHandler(false);
      }
      catch (Exception ex) {
        if (debug) {
          ex.printStackTrace();
        }
        // A failure to parse the nested content is tolerated as long as SignerInfos are already
        // present. Only when there are none is the failure reported as a signature error.
        if (signedData.getSignerInfos().length == 0) {
          throw new CMSSignatureException(ex);
        }
      }
    }

    return signedData.verify(index);
  }

  /**
   * Verify the signature of the first SignerInfo of the S/MIME SignedData stored
   * in this object.
   *
   * @param key the public key of the signer for whom to verify the signature.
   * @throws NullPointerException if no SignedData are available
   * @throws CMSSignatureException           if signature is invalid or could not be processed.
   * @see #verify()
   * @see #verify(int)
   * @see #verify(X509Certificate)
   */
  public void verify(PublicKey key)
      throws CMSSignatureException {
    verify(key, 0);
  }

  /**
   * Verify the signature of the SignerInfo of the S/MIME SignedData stored
   * in this object according to the given index.<br>
   *
   * @param key   the public key of the signer for whom to verify the signature.
   * @param index the index of the SignerInfo that should be verified.
   * @throws NullPointerException if no SignedData are available
   * @throws CMSSignatureException           if signature is invalid or could not be processed.
   * @see #verify()
   * @see #verify(PublicKey)
   * @see #verify(X509Certificate)
   */
  public void verify(PublicKey key, int index)
      throws CMSSignatureException {
    if (smimeType != null && smimeType.equals(CERTS_ONLY)) {
      throw new CMSSignatureException("S/MIME message contains only certificates!");
    }

    if (signedData == null) {
      throw new NullPointerException("Cannot verify signature; no SignedData set!");
    }

    if (dataHandler == null) {
      // parse nested data
      try {
        parseDataHandler(false);
      }
      catch (Exception ex) {
        if (debug) {
          ex.printStackTrace();
        }
        if (signedData.getSignerInfos().length == 0) {
          throw new CMSSignatureException(ex);
        }
      }
    }

    signedData.verify(key, index);
  }

  /**
   * Verify the signature of the SignerInfo of the S/MIME SignedData stored
   * in this object whose signer matches the given user certificate.
   * <p>
   * Note that this method does not verify the user certificate, i.e. if the
   * certificate was not issued by a "trusted" CA this is not detected.
   * </p>
   *
   * @param cert the certificate containing information to identify the signer.
   * @return the SignerInfo which signer's identifier matches
   *         the supplied user certificate, if signature verification succeeded
   * @throws CMSSignatureException if signature is invalid or could not be processed.
   * @throws NullPointerException if no SignedData are available
   * @see #verify()
   * @see #verify(int)
   * @see #verify(PublicKey)
   */
  public SignerInfo verify(X509Certificate cert)
      throws CMSSignatureException {

    if (smimeType != null && smimeType.equals(CERTS_ONLY)) {
      throw new CMSSignatureException("S/MIME message contains only certificates!");
    }

    if (signedData == null) {
      throw new NullPointerException("Cannot verify signature; no SignedData parsed!");
    }

    if (dataHandler == null) {
      // parse nested data
      try {
        // Parse failures are ignored here even when no SignerInfos exist; signedData.verify(cert)
        // then decides the outcome.
        parseDataHandler(false);
      }
      catch (Exception ex) {
        if (debug) {
          ex.printStackTrace();
        }
      }
    }

    return signedData.verify(cert);
  }

  /**
   * Get the contained S/MIME content as an DataHandler object.
   *
   * @return a DataHandler object that allows to access the contained S/MIME content
   * @throws MessagingException on error
   * @throws SecurityLabelException on error handling security label of the message.
   */
  public DataHandler getDataHandler()
      throws MessagingException, SecurityLabelException {
    return parseDataHandler(true);
  }

  /**
   * Get the signed S/MIME content as an DataHandler object, parsing it from the
   * SignedData if not yet done.
   *
   * @param processSecurityLabels whether to process security labels first
   * @return a DataHandler object that allows to access the content of the signed message
   * @throws MessagingException on error
   * @throws SecurityLabelException on error handling security label of the message.
   */
  private DataHandler parseDataHandler(boolean processSecurityLabels)
      throws MessagingException, SecurityLabelException {

    // Security labels are handled before the content is exposed, so a handler can reject a message
    // before its data is read.
    if (processSecurityLabels) {
      // do security label handling prior to check for the existence of the data handler
      processSecurityLabels();
    }

    // The content is parsed lazily and only once. Afterwards dataHandler is non-null and later
    // calls return the same handler.
    if (dataHandler == null && signedData != null) {
      // the MIME header is included in the message part stored inside SignedData

      InputStream in = new BufferedInputStream(signedData.getInputStream());
      // With a temp directory configured, the content is buffered first so that it can be read
      // again independent of the SignedData stream.
      if (SMimeParameters.isTempDirectorySet()) {
        try {
          in = SMimeUtil.bufferStream(in);
        }
        catch (IOException ex) {
          throw new MessagingException(ex.toString());
        }
      }

      // parse the headers of the signed content
      mimeMessage = SMimeUtil.newMessage(in);
      dataHandler = mimeMessage.getDataHandler();

      SMimeParameters.setDataHandlerCommandMap(dataHandler);
    }

    return dataHandler;
  }

  /**
   * Get the contained S/MIME content as an <code>InputStream</code>.
   *
   * @return the S/MIME content data packaged as <code>InputStream</code>.
   * @throws IOException    on error
   * @throws MessagingException on error
   * @throws SecurityLabelException on error handling security label of the message.
   * @see #getContentInputStream
   */
  public InputStream getInputStream()
      throws IOException, MessagingException, SecurityLabelException {
    InputStream in = null;
    DataHandler dh = getDataHandler();
    if (dh != null) {
      in = dh.getInputStream();
    }
    return in;
  }

  /**
   * Get the content of this S/MIME signed message as an <code>InputStream</code>.
   *
   * @return the stream of the content of the signed message
   * @throws SecurityLabelException on error handling security label of the message.
   * @throws IOException on error
   */
  public InputStream getContentInputStream()
      throws IOException, SecurityLabelException {

    // do security label handling prior to check for the existence of the data handler
    processSecurityLabels();

    InputStream in;

    // With no parsed handler, the raw SignedData content is returned, including its MIME headers.
    if (dataHandler == null) {
      in = signedData.getInputStream();
    }
    else {
      // no internal stream => we have to create one from the message
      if (mimeMessage == null) {
        throw new NullPointerException("No content to read!");
      }

      // create a stream that includes the headers
      PartWriterThread cw = null;
      // The message is written by a separate thread into a pipe, and the caller reads the other
      // end. The writer's error is checked right after start, so errors raised later are not
      // reported here.
      try {
        PipedOutputStream tmpContentOutput = new PipedOutputStream();
        in = new PipedInputStream(tmpContentOutput);
        cw = new PartWriterThread(mimeMessage, tmpContentOutput);
        cw.start();
      }
      finally {
        if (cw != null) {
          Exception ex;
          if ((ex = cw.getWriteError()) != null) {
            throw new IOException("Error reading content: " + ex.toString());
          }
        }
      }
    }
    return in;
  }

  /**
   * Passes the ESSSecurityLabel of the signer infos to the assigned
   * security label handler, if any.
   *
   * @throws SecurityLabelException thrown if the security label attribute cannot be parsed
   *                                or differs between the signer infos.
   */
  private void processSecurityLabels()
      throws SecurityLabelException {
    if (securityLabelHandler != null) {
      SignerInfo[] signerInfos = getSignerInfos();
      // Labels are checked only when there is at least one SignerInfo. All signers must carry the
      // same label, or a SecurityLabelException is raised.
      if (signerInfos.length > 0) {
        ESSSecurityLabel label;

        try {
          label = ESSUtil.getESSSecurityLabel(signerInfos);
        }
        catch (CodingException ex) {
          throw new SecurityLabelException("Error parsing ESSSecurityLabel attribute: " +
              ex.toString());
        }
        catch (ESSException ex) {
          throw new SecurityLabelException("Not all SignerInfos contain the same ESSSecurityLabel" +
              " attribute as required.");
        }

        securityLabelHandler.processESSSecurityLabel(label, signerInfos);
      }
    }
  }

  /**
   * Includes the given certificates in the S/MIME SignedData object.
   *
   * @param certs the certificates to be included.
   */
  public void setCertificates(Certificate[] certs) {
    signedData.setCertificates(certs);
    contentChanged = true;
  }

  /**
   * Includes the given CRLs in the S/MIME SignedData object.
   *
   * @param crls the CRLs to be included.
   */
  public void setCRLs(X509CRL[] crls) {
    signedData.setCRLs(crls);
    contentChanged = true;
  }

  /**
   * Sets the required headers to the Part in order to handle the signature.
   *
   * @param part the Part the headers should be set
   */
  public void setHeaders(Part part) {
    try {
      // Only opaque messages need these part headers. For multipart/signed the part is left
      // unchanged.
      if (opaque) {
        part.setDisposition("attachment");
        if (CERTS_ONLY.equals(smimeType)) {
          // if certs-only, use different file extension
          part.setFileName("smime.p7c");
        }
        else {
          part.setFileName("smime.p7m");
        }
        part.setHeader("Content-Transfer-Encoding", "base64");
      }
    }
    catch (MessagingException ex) {
      throw new InternalErrorException(ex);
    }
  }

  /**
   * Retrieves the first CMS certificate matching the given identifier.
   *
   * @param certId The identifier to be matched with a CMS certificate.
   * @return the found CMS certificate, if any.
   * @throws CMSException on certificate access errors
   */
  public X509Certificate getCertificate(CertificateIdentifier certId)
      throws CMSException {

    X509Certificate cert = null;
    if (signedData != null) {

      // The content is parsed only if no certificates are known yet, since the lookup may need
      // data that becomes available after parsing.
      if (dataHandler == null && signedData.getCertificates().length == 0) {
        // the certificates may be included in content => parse here
        try {
          parseDataHandler(false);
        }
        catch (Exception ex) {
          if (debug) {
            ex.printStackTrace();
          }
        }
      }
      cert = signedData.getCertificate(certId);
    }
    return cert;
  }

  /**
   * Returns the user certificates that are included in the S/MIME SignedData.
   *
   * @return the user certificates (possibly empty).
   */
  public Certificate[] getCertificates() {

    Certificate[] certs = null;
    if (signedData != null) {
      certs = signedData.getCertificates();
      // With no certificates found and content not yet parsed, the method parses and reads them
      // again; parse errors are ignored. The result is never null.
      if (certs.length == 0 && dataHandler == null) {
        // the certificates may be included in content => parse here
        try {
          parseDataHandler(false);
        }
        catch (Exception ex) {
          if (debug) {
            ex.printStackTrace();
          }
        }
        certs = signedData.getCertificates();
      }
    }

    if (certs == null) {
      certs = new Certificate[0];
    }

    return certs;
  }

  /**
   * Returns all CRLs that are included in this S/MIME SignedData.
   *
   * @return all CRLs (possibly empty).
   */
  public X509CRL[] getCRLs() {

    X509CRL[] crls = null;
    if (signedData != null) {
      crls = signedData.getCRLs();
      // This follows the same parse-then-retry rule as getCertificates; the result is never null.
      if (crls.length == 0 && dataHandler == null) {
        // the CRls may be included in content => parse here
        try {
          parseDataHandler(false);
        }
        catch (Exception ex) {
          if (debug) {
            ex.printStackTrace();
          }
        }
        crls = signedData.getCRLs();
      }
    }
    if (crls == null) {
      crls = new X509CRL[0];
    }

    return crls;
  }

  /**
   * smime-type parameter.
   *
   * @return the smime-type parameter.
   */
  public String getSMimeType() {
    // A missing smime-type is reported and stored as signed-data.
    if (smimeType == null) {
      smimeType = SIGNED_DATA;
    }
    return smimeType;
  }

  /**
   * Returns all SignerInfos that are included in this S/MIME SignedData.<br>
   *
   * @return all SignerInfos (possibly empty).
   */
  public SignerInfo[] getSignerInfos() {

    SignerInfo[] infos = null;
    if (signedData != null) {
      infos = signedData.getSignerInfos();
      // This follows the same parse-then-retry rule; an empty array is returned when no SignedData
      // exists.
      if (infos.length == 0 && dataHandler == null) {
        // the SignerInfos may be included in content => parse here
        try {
          parseDataHandler(false);
        }
        catch (Exception ex) {
          if (debug) {
            ex.printStackTrace();
          }
        }
        infos = signedData.getSignerInfos();
      }
    }
    if (infos == null) {
      infos = new SignerInfo[0];
    }

    return infos;
  }

  /**
   * Sign the signed data with assigned key and corresponding certificate.
   *
   * @param signerPrivateKey  the corresponding private key for the given certificate.
   * @param signerCertificate the certificate of signer.
   * @throws NoSuchAlgorithmException If the algorithms defined inside the given certificate
   *                                  are not supported.
   */
  public void addSigner(PrivateKey signerPrivateKey,
      X509Certificate signerCertificate)
      throws NoSuchAlgorithmException {

    signedData.addSigner(signerPrivateKey, signerCertificate, null, false);
    // micalg must be refreshed after every signer change so that a multipart/signed header lists
    // all digest algorithms in use.
    updateMicAlg();
    contentChanged = true;
  }

  /**
   * Sign the signed data with assigned key and corresponding certificate.
   *
   * @param signerPrivateKey   the corresponding private key for the given certificate.
   * @param signerCertificate  the certificate of signer.
   * @param issuerCertificate  the certificate of the signer's certification authority.
   * @param includeCertificate flag indicating, if certificate(s) should be included
   *                           in the SignedData.
   * @throws NoSuchAlgorithmException If the algorithms defined inside the given certificate
   *                                  are not supported.
   */
  public void addSigner(PrivateKey signerPrivateKey,
      X509Certificate signerCertificate, X509Certificate issuerCertificate,
      boolean includeCertificate)
      throws NoSuchAlgorithmException {

    // The certificate is included only when an issuer certificate is also given.
    signedData.addSigner(signerPrivateKey, signerCertificate, issuerCertificate,
        (issuerCertificate != null && includeCertificate));
    updateMicAlg();
    contentChanged = true;
  }

  /**
   * Sign the signed data with assigned key and corresponding certificate.
   *
   * @param signerPrivateKey   the corresponding private key for the given certificate.
   * @param signerCertificate  the certificate of signer.
   * @param digestAlgorithmID  the digest algorithm id to be used to create the signature.
   * @param signAlgorithmID    the signature algorithm id to be used to create the signature.
   * @throws NoSuchAlgorithmException If the algorithms defined inside the given certificate
   *                                  are not supported.
   */
  public void addSigner(PrivateKey signerPrivateKey,
      X509Certificate signerCertificate,
      AlgorithmID digestAlgorithmID,
      AlgorithmID signAlgorithmID)
      throws NoSuchAlgorithmException {

    signedData.addSigner(signerPrivateKey, signerCertificate,
        digestAlgorithmID, signAlgorithmID,
        (X509Certificate) null, false);
    updateMicAlg();
    contentChanged = true;
  }

  /**
   * Sign the signed data with assigned key and corresponding certificate.
   *
   * @param signerPrivateKey   the corresponding private key for the given certificate.
   * @param signerCertificate  the certificate of signer.
   * @param digestAlgorithmID  the digest algorithm id to be used to create the signature.
   * @param signAlgorithmID    the signature algorithm id to be used to create the signature.
   * @param issuerCertificate  the certificate of the signer's certification authority.
   * @param includeCertificate flag indicating, if certificate(s) should be included
   *                           in the SignedData.
   * @throws NoSuchAlgorithmException If the algorithms defined inside the given certificate
   *                                  are not supported.
   */
  public void addSigner(PrivateKey signerPrivateKey,
      X509Certificate signerCertificate,
      AlgorithmID digestAlgorithmID,
      AlgorithmID signAlgorithmID,
      X509Certificate issuerCertificate,
      boolean includeCertificate)
      throws NoSuchAlgorithmException {

    signedData.addSigner(signerPrivateKey, signerCertificate,
        digestAlgorithmID, signAlgorithmID, issuerCertificate,
        includeCertificate);
    updateMicAlg();
    contentChanged = true;
  }

  /**
   * Sign the signed data with assigned key and corresponding certificate.
   *
   * @param signerPrivateKey   the corresponding private key for the given certificate.
   * @param signerCertificate  the certificate of signer.
   * @param digestAlgorithmID  the digest algorithm id to be used to create the signature.
   * @param signAlgorithmID    the signature algorithm id to be used to create the signature.
   * @param issuerKeyIdentifierd The identifier of the signer's issuer.
   * @param includeCertificate flag indicating, if the signer certificate should be included
   *                           in the SignedData.
   * @throws NoSuchAlgorithmException If the algorithms defined inside the given certificate
   *                                  are not supported.
   */
  public void addSigner(PrivateKey signerPrivateKey,
      X509Certificate signerCertificate,
      AlgorithmID digestAlgorithmID,
      AlgorithmID signAlgorithmID,
      CertificateIdentifier issuerKeyIdentifierd,
      boolean includeCertificate)
      throws NoSuchAlgorithmException {

    signedData.addSigner(signerPrivateKey, signerCertificate,
        digestAlgorithmID, signAlgorithmID, issuerKeyIdentifierd,
        includeCertificate);
    updateMicAlg();
    contentChanged = true;
  }

  /**
   * Sign the signed data with specified key, corresponding certificate,
   * digest algorithm id, signature algorithm id and the given attributes.
   *
   * @param signerPrivateKey  the corresponding private key for the given certificate.
   * @param signerCertificate the certificate of signer.
   * @param digestAlgorithmID the digest algorithm id to be used to create the signature.
   * @param signAlgorithmID   the signature algorithm id to be used to create the signature.
   * @param attr              extended signed data attributes.
   * @throws NoSuchAlgorithmException If the algorithms defined inside the given certificate
   *                                  are not supported.
   * @see Attribute
   */
  public void addSigner(PrivateKey signerPrivateKey,
      X509Certificate signerCertificate,
      AlgorithmID digestAlgorithmID,
      AlgorithmID signAlgorithmID,
      Attribute[] attr)
      throws NoSuchAlgorithmException {

    signedData.addSigner(signerPrivateKey, signerCertificate,
        digestAlgorithmID, signAlgorithmID, attr);
    updateMicAlg();
    contentChanged = true;
  }

  /**
   * Add given signer info to the current signed data object.
   *
   * @exception NoSuchAlgorithmException If the digest algorithm used for signature generation
   *                                     is not supported.
   */
  public void addSigner(SignerInfo signerInfo)
      throws NoSuchAlgorithmException {
    signedData.addSignerInfo(signerInfo);
    updateMicAlg();
    contentChanged = true;
  }

  /**
   * Removes all signers.
   */
  public void clearAllSigners() {
    try {
      // Errors are ignored, and contentChanged is not set here.
      signedData.setSignerInfos(new SignerInfo[0]);
    }
    catch (Exception ex) {
    }
  }

  /**
   * Sets the handler used to process detected security labels.
   */
  public void setSecurityLabelHandler(SecurityLabelHandler handler) {
    this.securityLabelHandler = handler;
  }

  /**
   * Gets the handler used to process detected security labels.
   */
  public SecurityLabelHandler getSecurityLabelHandler() {
    return securityLabelHandler;
  }

  /**
   * Sets the size of the internal block buffer used for signing the inner
   * MIME message. The default value is 2048.
   *
   * @param blockSize the size of the buffer in which the data to be signed are read.
   */
  public void setBlockSize(int blockSize) {
    this.blockSize = blockSize;
    // The size is passed on immediately if SignedData exists, and also again at write time for
    // detached signing.
    if (signedData != null) {
      signedData.setBlockSize(this.blockSize);
    }
  }

  /**
   * Writes the complete signed MIME body to the given OutputStream. If the
   * message was parsed and not changed since, the parsed data is copied to
   * the stream; otherwise the content is signed and written.
   *
   * @param out the output stream to write the message to.
   * @throws IOException    on error
   * @throws MessagingException on error
   */
  public void writeTo(OutputStream out)
      throws IOException, MessagingException {

    // check if content has been changed
    if (contentChanged) {
      // reset ds
      ds = null;
    }

    // Unchanged parsed input is copied byte for byte, which keeps existing signatures intact.
    if (ds != null) {
      InputStream in = ds.getInputStream();
      if (in != null) {
        try {
          Utils.copyStream(in, out, new byte[8192]);
        }
        finally {
          if (in != null) {
            try {
              in.close();
            }
            catch (IOException ex) {
            }
          }
        }
        return;
      }
    }

    if (opaque) {
      InputStream tmpInput = null;
      PartWriterThread tmpCW = null;

      if (CERTS_ONLY.equals(smimeType)) {
        // A certs-only message needs at least one certificate or CRL, and no content is required.
        if ((signedData.getCertificates() == null || signedData.getCertificates().length == 0) &&
            (signedData.getCRLs() == null || signedData.getCRLs().length == 0)) {
          throw new IOException("Cannot create certs-only message. No certificates or crls are set!");
        }
      }
      else {
        if (dataHandler == null || mimeMessage == null) {
          throw new NullPointerException("Cannot send message! No content data available!");
        }
        if (signedData == null) {
          throw new NullPointerException("Cannot sign message! Missing signer information!");
        }

        // create a stream that includes the headers
        PipedOutputStream tmpContentOutput;
        tmpContentOutput = new PipedOutputStream();
        // The content, with its headers, is streamed through a pipe by a writer thread while
        // signedData reads the other end during writeTo.
        tmpInput = new PipedInputStream(tmpContentOutput);
        tmpCW = new PartWriterThread(mimeMessage, tmpContentOutput);
        tmpCW.start();

        // Earlier signature values are cleared so that each write signs the current content
        // afresh.
        signedData.clearSignatures(false, true);
        // signedData reads the content from the piped stream
        signedData.setInputStream(tmpInput);
      }

      // The flag is cleared before writing, so a failed write still leaves the object marked as
      // unchanged.
      contentChanged = false;

      try {
        signedData.writeTo(out, blockSize);
      }
      catch (Exception ex) {
        throw new MessagingException(ex.toString());
      }
      finally {
        if (tmpInput != null) {
          tmpInput.close();
        }
        if (tmpCW != null) {
          Exception ex;
          // A writer thread failure is reported after the stream has been closed, even if signing
          // appeared to succeed.
          if ((ex = tmpCW.getWriteError()) != null) {
            throw new MessagingException(ex.toString());
          }
        }
      }
    }
    else {
      // detached signature
      if (this.signedData != null) {
        // The block size is applied here because the detached signature is computed while super
        // writes the parts.
        this.signedData.setBlockSize(blockSize);
      }
      this.contentChanged = false;
      super.writeTo(out);
    }
  }

  /**
   * Switch on or off checking for S/MIME parts.
   *
   * @param b flag indicating, whether this class should check for S/MIME parts in the content data.
   */
  public void checkForSMimeParts(boolean b) {
    this.checkSMimeParts = b;
  }
  
  /**
   * Updates the micalg parameter of the content type header according to the digest
   * algs used by the signer infos.
   */
  private void updateMicAlg() {
    
    // Only multipart/signed carries micalg. Opaque content keeps its header unchanged.
    if (!opaque) {
      try {
        AlgorithmID[] digestAlgs = signedData.getDigestAlgorithms();
        if (digestAlgs != null) {
          StringBuffer micAlgs = new StringBuffer();
          // Names are lowercased and joined with commas and no spaces. For example, two digests
          // named A and B give micalg=a,b.
          for (int i=0; i<digestAlgs.length; i++) {
            if (i > 0) {
              micAlgs.append(",");
            }
            String algName = digestAlgs[i].getAlgorithm().getName();
            // If the OID has no name, the implementation name is tried. If that also fails,
            // nothing is appended, which leaves an empty entry between commas.
            if (algName == null) {
              // try short algorithm name
              try {
                algName = digestAlgs[i].getImplementationName();
              }
              catch (NoSuchAlgorithmException ex) {}
            }
            if (algName != null) {
              micAlgs.append(algName.toLowerCase());
            }
          }
          ContentType ct = new ContentType(contentType);
          ct.setParameter("micalg", micAlgs.toString());
          contentType = ct.toString();
        }
      }
      catch (ParseException ex) {
        throw new InternalErrorException(ex);
      }
    }
  }
}
