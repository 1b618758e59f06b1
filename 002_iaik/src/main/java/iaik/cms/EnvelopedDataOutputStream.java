package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.utils.Util;

import java.io.IOException;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.Vector;

import javax.crypto.SecretKey;

/**
 * This class writes an EnvelopedData content to an output stream.
 *  
 */
public class EnvelopedDataOutputStream extends OutputStream {

  /**
   * Version 0 holds until updateVersion raises it from the originator info, the recipients and the
   * unprotected attributes.
   */
  private int version = 0;

  private OriginatorInfo originatorInfo;

  private Vector recipientInfos = new Vector<RecipientInfo>();

  private EncryptedContentOutputStream contentStream;

  private SecretKey symmetricKey;

  private Attribute[] unprotectedAttributes;

  private SecurityProvider securityProvider;

  private OutputStream outputStream;

  private boolean headerWritten;

  /**
   * By default close() also closes the wrapped stream; turn this off to keep writing to it
   * afterwards.
   */
  private boolean passThroughClose = true;
  
  private boolean closed;

  private EnvelopedDataOutputStream() {

  }

  /**
   * Constructor for the EnvelopedDataOutputStream.
   * 
   * @param outputStream
   *          OutputStream where the EnvelopedData content should to be written
   *          to.
   * @param cipherAlg
   *          ID representing the desired content algorithm.
   * @exception NoSuchAlgorithmException
   *              The algorithm is not supported or not a valid content
   *              algorithm.
   */
  public EnvelopedDataOutputStream(OutputStream outputStream,
      AlgorithmID cipherAlg) throws NoSuchAlgorithmException {

    this(ObjectID.cms_data, outputStream, cipherAlg, -1, null);
  }

  /**
   * Constructor for the EnvelopedDataOutputStream.
   * 
   * @param contentType
   *          OID representing the content type of the content that is to be
   *          processed.
   * @param outputStream
   *          OutputStream where the EnvelopedData content should to be written
   *          to.
   * @param cipherAlg
   *          ID representing the desired content algorithm.
   * @exception NoSuchAlgorithmException
   *              The algorithm is not supported or not a valid content
   *              algorithm.
   */
  public EnvelopedDataOutputStream(ObjectID contentType,
      OutputStream outputStream, AlgorithmID cipherAlg)
      throws NoSuchAlgorithmException {

    this(contentType, outputStream, cipherAlg, -1, null);
  }

  /**
   * Constructor for the EnvelopedDataOutputStream.
   * 
   * @param outputStream
   *          OutputStream where the EnvelopedData content should to be written
   *          to.
   * @param cipherAlg
   *          ID representing the desired content algorithm.
   * @param keySize
   *          the length of the secret key. -1 lets the provider chose the
   *          default key size.
   * @exception NoSuchAlgorithmException
   *              The algorithm is not supported or not a valid content
   *              algorithm.
   */
  public EnvelopedDataOutputStream(OutputStream outputStream,
      AlgorithmID cipherAlg, int keySize) throws NoSuchAlgorithmException {

    this(ObjectID.cms_data, outputStream, cipherAlg, keySize, null);
  }

  /**
   * Constructor for the EnvelopedDataOutputStream.
   * 
   * @param contentType
   *          OID representing the content type of the content that is to be
   *          processed.
   * @param outputStream
   *          OutputStream where the EnvelopedData content should to be written
   *          to.
   * @param cipherAlg
   *          ID representing the desired content algorithm.
   * @param keySize
   *          the length of the secret key. -1 lets the provider chose the
   *          default key size.
   * @exception NoSuchAlgorithmException
   *              The algorithm is not supported or not a valid content
   *              algorithm.
   */
  public EnvelopedDataOutputStream(ObjectID contentType,
      OutputStream outputStream, AlgorithmID cipherAlg, int keySize)
      throws NoSuchAlgorithmException {

    this(contentType, outputStream, cipherAlg, keySize, null);
  }

  /**
   * Constructor for the EnvelopedDataOutputStream using a specified
   * SecurityProvider.
   * 
   * @param contentType
   *          OID representing the content type of the content that is to be
   *          processed.
   * @param outputStream
   *          OutputStream where the EnvelopedData content should to be written
   *          to.
   * @param cipherAlg
   *          ID representing the desired content algorithm.
   * @param keySize
   *          the length of the secret key. -1 lets the provider chose the
   *          default key size.
   * @param secProvider
   *          the SecurityProvider that should be used for this object.
   * @exception NoSuchAlgorithmException
   *              The algorithm is not supported or not a valid content
   *              algorithm.
   */
  public EnvelopedDataOutputStream(ObjectID contentType,
      OutputStream outputStream, AlgorithmID cipherAlg, int keySize,
      SecurityProvider secProvider) throws NoSuchAlgorithmException {

    this();
    this.outputStream = outputStream;
    this.securityProvider = secProvider;
    contentStream = new EncryptedContentOutputStream(contentType, outputStream);
    // The content stream must leave the wrapped stream open, because close() still writes the
    // unprotected attributes and the final end-of-contents bytes to it.
    contentStream.setCloseOutput(false);
    contentStream.setSecurityProvider(securityProvider); 
    // The content key is created here, so the cipher algorithm and key size are fixed when the
    // stream is built.
    symmetricKey = contentStream.generateContentKey(cipherAlg, keySize);
  }

  /**
   * Writes the content to the underlying OutputStream.
   * 
   * @param buf
   *          the byte array containing the content.
   * @param off
   *          the start offset of the content in the buffer.
   * @param len
   *          the length of the content.
   * @exception IOException
   *              if an I/O error occurs.
   */
  public void write(byte[] buf, int off, int len) throws IOException {
    checkNotClosed();
    // The header, including every encrypted key, is written before the first content byte, so
    // recipients and the originator info must be set before any write or flush.
    writeHeader();
    contentStream.write(buf, off, len);
  }

  /**
   * Writes the content to the underlying OutputStream.
   * 
   * @param buf
   *          the byte array containing the content.
   * @exception IOException
   *              if an I/O error occurs.
   */
  public void write(byte[] buf) throws IOException {
    write(buf, 0, buf.length);
  }

  /**
   * Writes a single byte of content to the underlying OutputStream.
   * 
   * @param b
   *          the content byte to be written.
   * @exception IOException
   *              if an I/O error occurs.
   */
  public void write(int b) throws IOException {
    checkNotClosed();
    // Only the low 8 bits of b are written, as OutputStream requires.
    write(new byte[] {
      (byte) (b & 0xff)
    }, 0, 1);
  }

  /**
   * Flushes internal buffers.
   * 
   * @exception IOException
   *              if an I/O error occurs.
   */
  public void flush() throws IOException {
    checkNotClosed();
    // A flush also writes the header, so recipients can no longer be changed after it.
    writeHeader();
    contentStream.flush();
  }

  /**
   * Closes this output stream, all underlying streams and releases any system
   * resources associated with this stream.
   * 
   * @exception IOException
   *              if an I/O error occurs.
   */
  public void close() throws IOException {
    checkNotClosed();
    // The stream is marked closed first, so a second close() throws even if this one fails part
    // way.
    closed = true;
    // needed for zero-length-content
    writeHeader();

    // Closing the content stream ends the EncryptedContentInfo; the unprotected attributes [1]
    // must follow it.
    this.contentStream.close();
    if (unprotectedAttributes != null && unprotectedAttributes.length > 0) {
      try {
        ASN1Object unprotAttrsAsn = ASN.createSetOf((ASN1Type[]) (Object) unprotectedAttributes);
        outputStream.write(DerCoder.encode(new CON_SPEC(1, unprotAttrsAsn, true)));
      } catch (CodingException ex) {
        throw new IOException(ex.toString());
      }
    }
    // These two zero bytes are the end-of-contents marker for the indefinite-length SEQUENCE
    // started by 0x30 0x80 in writeHeader.
    outputStream.write(new byte[] { 0, 0 });
    if (passThroughClose) {
      outputStream.close();
    }
  }

  /**
   * 0x30 0x80 starts a SEQUENCE of indefinite length, so nothing needs buffering to learn its
   * size; close() ends it with 0x00 0x00.
   */
  private void writeHeader() throws IOException {
    // headerWritten stays false if writing fails, so the next call writes the header again from
    // the start.
    if (!headerWritten) {
      try {
        // just set the indefinite length byte manually to prevent computing
        // the length
        outputStream.write(new byte[] { (byte) 0x30, (byte) 0x80 });
        // now write the fields that do not need length encoding
        outputStream.write(DerCoder.encode(new INTEGER(version)));
        if (originatorInfo != null && !originatorInfo.isEmpty()) {
          outputStream.write(DerCoder.encode(new CON_SPEC(
                  0, originatorInfo.toASN1Object(), true)));
        }
        // Each recipient's key is encrypted just before the recipient infos are encoded; adding a
        // recipient after this has no effect on the output.
        if (symmetricKey != null) {
          // encrypt CEK for all recipients
          Enumeration e = recipientInfos.elements();
          while (e.hasMoreElements()) {
            RecipientInfo recipientInfo = (RecipientInfo) e.nextElement();
            recipientInfo.encryptKey(symmetricKey);
          }
        }
        outputStream.write(DerCoder.encode(RecipientInfo
            .createRecipientInfos(recipientInfos)));
        headerWritten = true;
      } catch (CMSException ex) {
        throw new IOException(ex.toString());
      }
    }
  }

  /**
   * Query whether the given output stream should be closed by calling the
   * close() method.
   * 
   * @return false if the output stream should not be closed on close() otherwise
   *         true.
   */
  public boolean isPassThroughClose() {
    return passThroughClose;
  }

  /**
   * Set whether the given output stream should be closed .
   * 
   * @param value
   *          if false the output stream will not be closed on close() otherwise
   *          the output stream will be closed.
   */
  public void setPassThroughClose(boolean value) {
    this.passThroughClose = value;
  }

  /**
   * Set the specified SecurityProvider. This security provider will be used for
   * all cryptographic operations.
   * 
   * @param secProvider
   *          SecurityProvider to be used for all crypto operations.
   */
  public void setSecurityProvider(SecurityProvider secProvider) {
    this.securityProvider = secProvider;

    // set security provider
    if (recipientInfos != null) {
      Object[] info = Util.toArray(recipientInfos);
      for (int i = 0; i < info.length; i++) {
        RecipientInfo recipient = (RecipientInfo) info[i];
        if (recipient.getSecurityProvider() == null) {
          recipient.setSecurityProvider(this.securityProvider);
        }
      }
    }
    if (contentStream != null && contentStream.getSecurityProvider() == null) {
      contentStream.setSecurityProvider(secProvider);
    }
  }

  /**
   * Get the SecurityProvider to be used for all cryptographic operations.
   * 
   * @return the SecurityProvider to be used for all crypto operations.
   */
  public SecurityProvider getSecurityProvider() {
    return securityProvider;
  }

  /**
   * Set the OriginatorInfo.
   * 
   * @param origInfo
   *          the OriginatorInfo.
   */
  public void setOriginatorInfo(OriginatorInfo origInfo) {
    this.originatorInfo = origInfo;
    updateVersion();
  }

  /**
   * Set the list of RecipientInfos.
   * 
   * @param recipientInfos_
   *          the list of RecipientInfos.
   */
  public void setRecipientInfos(RecipientInfo[] recipientInfos_) {
    // The list is cleared first, so this call replaces the recipients; updateVersion runs again as
    // each one is added.
    recipientInfos.removeAllElements();
    for (int i = 0; i < recipientInfos_.length; i++) {
      addRecipientInfo(recipientInfos_[i]);
    }
  }

  /**
   * Add a RecipientInfo to the list of RecipientInfos.
   * 
   * @param recipientInfo
   *          the RecipientInfo to be added.
   */
  public void addRecipientInfo(RecipientInfo recipientInfo) {
    // A recipient without its own provider takes this stream's provider at the moment it is added.
    if (recipientInfo.getSecurityProvider() == null) {
      recipientInfo.setSecurityProvider(securityProvider);
    }
    recipientInfos.addElement(recipientInfo);
    updateVersion();
  }

  /**
   * Set the unprotected attributes for this EnvelopedData object.
   * 
   * @param unprotAttrs
   *          array of Attributes to be set as unprotected attributes of
   *          this EnvelopedData.
   */
  public void setUnprotectedAttributes(Attribute[] unprotAttrs) {
    this.unprotectedAttributes = unprotAttrs;
    updateVersion();
  }

  /*
   * Update the version field from the originator info, the recipient infos
   * and the unprotected attributes.
   */
  private void updateVersion() {
    // The version is worked out again in full each time, so removing a feature can lower it.
    version = 0;
    if (originatorInfo != null) {
      version = 2;
      // Other revocation infos or other certificates give version 4; attribute certificates of
      // type 2 give version 3; any other originator info gives 2.
      if (originatorInfo.getRevocationInfoChoices()
          .containsOtherRevocationInfos()) {
        version = 4;
      } else {
        CertificateSet cs = originatorInfo.getCertificateSet();
        if (cs.containsOtherCertificates()) {
          version = 4;
        } else if (cs.getAttributeCertificateType() == 2) {
          version = 3;
        }
      }
    }

    // Recipients and attributes can only raise the version to 3, so they are checked only while it
    // is below 3.
    if (version < 3) {
      // check RecipientInfos
      Enumeration e = recipientInfos.elements();
      while (e.hasMoreElements()) {
        RecipientInfo recipientInfo = (RecipientInfo) e.nextElement();
        int recipientType = recipientInfo.getRecipientInfoType();
        // A recipient type above 2 gives version 3 at once; types 1 and 2 give 2, and type 0 leaves
        // it at 0 only in version 0. For example, types {0, 1} give version 2, and {1, 4} give 3.
        if (recipientType > 2) {
          version = 3;
          break;
        } else if (recipientType > 0 || recipientInfo.getVersion() != 0) {
          version = 2;
        }
      }
      if (version < 2 && unprotectedAttributes != null
          && unprotectedAttributes.length > 0) {
        // unprotected attributes require at least version 2
        version = 2;
      }
    }
  }

  /**
   * Get the version of the EnvelopedData object.
   * 
   * @return the version of this EnvelopedData object.
   */
  public int getVersion() {
    return version;
  }
  
  private void checkNotClosed() throws IOException {
    if (closed) {
      throw new IOException("Stream already closed!");
    }
  }

  /**
   * Get a string representation of this EnvelopedDataOutputStream.
   * 
   * @return a string representation of this EnvelopedDataOutputStream.
   */
  public String toString() {
    return toString(false);
  }

  /**
   * Get a string representation of this EnvelopedDataOutputStream.
   * 
   * @param verbose
   *          if true print the whole object.
   * @return a string representation of this EnvelopedDataOutputStream.
   */
  public String toString(boolean verbose) {
    StringBuffer sb = new StringBuffer();
    sb.append("Version: " + version + "\n");
    if (originatorInfo != null && !originatorInfo.isEmpty()) {
      sb.append("originatorInfo: " + originatorInfo + "\n");
    }
    if (verbose) {
      // print recipient Infos
      for (int i = 0; i < recipientInfos.size(); i++) {
        sb.append("RecipientInfo " + (i + 1) + ": {\n");
        Utils.printIndented(((RecipientInfo) recipientInfos.elementAt(i))
            .toString(), true, sb);
        sb.append("\n}\n");
      }
    } else {
      sb.append("RecipientInfos: " + recipientInfos.size() + "\n");
    }
    sb.append("EncryptedContentInfo: {\n");
    Utils.printIndented(contentStream.toString(), true, sb);
    sb.append("\n}");
    if (unprotectedAttributes != null && unprotectedAttributes.length > 0) {
      sb.append("\nUnprotected attributes: {\n");
      for (int j = 0; j < unprotectedAttributes.length; j++) {
        Utils.printIndented(unprotectedAttributes[j].toString(), false, sb);
      }
      sb.append("\n}");
    }

    return sb.toString();
  }

  static private boolean debug = false;

  static {
    // Debug is on only when both this flag and the global debug mode are true; the flag is false,
    // so it stays off.
    debug = DebugCMS.getDebugMode() && debug;
  }

} /* end EnvelopedDataOutputStream */
