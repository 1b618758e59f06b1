package iaik.smime;

import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.cms.DebugCMS;
import iaik.cms.IssuerAndSerialNumber;
import iaik.cms.KeyTransRecipientInfo;
import iaik.cms.RecipientInfo;
import iaik.cms.SecurityProvider;
import iaik.cms.SignerInfo;
import iaik.utils.SmtpException;
import iaik.utils.SmtpMailer;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

/**
 * S/MIME mailer class.
 * 
 */
public class SMimeMailer extends SmtpMailer {

  /**
   * debugMode starts false and is only ever ANDed, so the static block always leaves it false
   * whatever DebugCMS reports.
   */
  private static boolean debugMode = false;
  static {
    debugMode = DebugCMS.getDebugMode() && debugMode;
  }

  /**
   * If you want to send an encrypted mail, use this mode.
   */
  public static final int ENCRYPTED = 1;

  /**
   * If you want to send a signed mail, use this mode.
   */
  public static final int SIGNED = 2;

  /**
   * If you want to send a signed and encrypted mail, use this mode.
   */
  public static final int SIGNED_AND_ENCRYPTED = 3;

  /**
   * The Vector holding the additional (user-defined) header fields.
   */
  private Vector additionalFields_;

  /**
   * The Vector holding the recipient informations.
   */
  private Vector recipientInfos_;

  /**
   * The encryption algorithm for the message content.
   */
  private AlgorithmID encryptionAlgorithm_;

  /**
   * The key length for the encryption algorithms.
   */
  private int keyLength_;

  /**
   * The mode (ENCRYPTED, SIGNED, SIGNED_AND_ENCRYPTED).
   */
  private int mode_;

  /**
   * The random number generator.
   */
  private SecureRandom secureRandom_;

  /**
   * The signer info.
   */
  private SignerInfo signerInfo_;

  /**
   * The certificates for signing.
   */
  private X509Certificate[] signingCertificates_;


  /**
   * Creates a new S/MIMEMailer instance.
   * 
   * @param introduction
   *          the value passed to the SmtpMailer constructor.
   * @param mode
   *          the mode (ENCRYPTED, SIGNED or SIGNED_AND_ENCRYPTED).
   */
  public SMimeMailer(String introduction, int mode) {
    // The introduction text goes to SmtpMailer unchanged; this class adds only the S/MIME state.
    super(introduction);
    additionalFields_ = new Vector();
    mode_ = 0;
    // The mode is stored without range checking; a value outside ENCRYPTED, SIGNED and
    // SIGNED_AND_ENCRYPTED is only rejected later, when sendMail throws SmtpException.
    mode_ = mode;
    // Recipient infos accumulate in call order across setFrom, addTo, addCc and addBcc, and each
    // call appends a new entry even for a certificate already added.
    recipientInfos_ = new Vector();
  }

  /**
   * Sets the from-field of this message and adds the sender as recipient for encryption.
   * 
   * @param personal
   *          the personal name of the sender.
   * @param email
   *          the e-mail address of the sender.
   * @param reciptient
   *          the certificate of the sender used for encryption.
   * @param keyEncryptionAlgorithm
   *          the key encryption algorithm.
   */
  public void setFrom(String personal, String email, X509Certificate reciptient,
      AlgorithmID keyEncryptionAlgorithm) {

    setFrom(personal, email);
    // The sender is always added as an encryption recipient here, in any mode; in SIGNED mode the
    // entry is collected but never used.
    recipientInfos_.addElement(new KeyTransRecipientInfo(reciptient, keyEncryptionAlgorithm));
  }

  /**
   * Sets the from-field of this message. This method is only allowed when mode is SIGNED or
   * SIGNED_AND_ENCRYPTED. Note that the SignerInfo is set immediately, so if you set special
   * signed/unsigned attribute after calling this method, this will not be respected. So do not call
   * setSignedAttributes, setUnsignedAttributes or similar methods on the SignerInfo!
   * 
   * @param personal
   *          the personal name of the sender.
   * @param email
   *          the e-mail address of the sender.
   * @param signingCertificates
   *          the certificates included in the signed message.
   * @param signingCertificate
   *          the signer's certificate.
   * @param encryptionReciptient
   *          the encryption certificate of the sender. If this is NULL, the sender is not added
   *          as recipient for encryption.
   * @param keyEncryptionAlgorithm
   *          the key encryption algorithm.
   * @param signerKey
   *          the signer's private key.
   * @param digestAlgorithm
   *          the digest algorithm.
   * @param signatureAlgorithm
   *          the signature algorithm.
   */
  public void setFrom(String personal, String email, X509Certificate[] signingCertificates,
      X509Certificate signingCertificate, X509Certificate encryptionReciptient,
      AlgorithmID keyEncryptionAlgorithm, PrivateKey signerKey, AlgorithmID digestAlgorithm,
      AlgorithmID signatureAlgorithm) throws SMimeException {

    // This check comes before any state changes, so a wrong mode leaves the sender, the
    // certificates and the recipient list untouched.
    if ((mode_ != SIGNED) && (mode_ != SIGNED_AND_ENCRYPTED)) {
      throw new IllegalArgumentException(
          "Mode has to be SMimeMailer.SIGNED or SMimeMailer.SIGNED_AND_ENCRYPTED!");
    }
    // The array reference is kept as given and read again only when sendMail runs.
    signingCertificates_ = signingCertificates;

    setFrom(personal, email);
    // The sender's encryption certificate is carried as an IssuerAndSerialNumber inside the signed
    // attributes; with a null certificate, null is passed to SMimeUtil instead.
    Attribute[] signedAttributes = SMimeUtil.createStandardAttributes(
        encryptionReciptient == null ? null : new IssuerAndSerialNumber(encryptionReciptient), true);
    // The SignerInfo is built here, once, so later changes to its attributes made by callers are
    // not reflected in the attributes set below.
    signerInfo_ = new SignerInfo(new IssuerAndSerialNumber(signingCertificate), digestAlgorithm,
        signatureAlgorithm, signerKey);
    signerInfo_.setSignedAttributes(signedAttributes);

    // The sender becomes an encryption recipient only when both the certificate and the key
    // encryption algorithm are given and the mode also encrypts; otherwise the sender cannot
    // decrypt their own sent copy.
    if ((mode_ == SIGNED_AND_ENCRYPTED) && (encryptionReciptient != null)
        && (keyEncryptionAlgorithm != null)) {
      recipientInfos_.addElement(new KeyTransRecipientInfo(encryptionReciptient,
          keyEncryptionAlgorithm));
    }

  }

  /**
   * Adds a reciptient to the to-field of this message.
   * 
   * @param personal
   *          the personal name of the recipient.
   * @param email
   *          the e-mail address of the recipient.
   * @param reciptient
   *          the certificate of the recipient.
   * @param keyEncryptionAlgorithm
   *          the key encryption algorithm.
   */
  public void addTo(String personal, String email, X509Certificate reciptient,
      AlgorithmID keyEncryptionAlgorithm) {

    // The address goes into the to-field and the certificate into the recipient list in one step,
    // so both stay paired.
    addTo(personal, email);
    recipientInfos_.addElement(new KeyTransRecipientInfo(reciptient, keyEncryptionAlgorithm));
  }

  /**
   * Adds a reciptient to the cc-field of this message.
   * 
   * @param personal
   *          the personal name of the recipient.
   * @param email
   *          the e-mail address of the recipient.
   * @param reciptient
   *          the certificate of the recipient.
   * @param keyEncryptionAlgorithm
   *          the key encryption algorithm.
   */
  public void addCc(String personal, String email, X509Certificate reciptient,
      AlgorithmID keyEncryptionAlgorithm) {

    // Same pairing as addTo, for the cc-field.
    addCc(personal, email);
    recipientInfos_.addElement(new KeyTransRecipientInfo(reciptient, keyEncryptionAlgorithm));
  }

  /**
   * Adds a reciptient to the bcc-field of this message.
   * 
   * @param personal
   *          the personal name of the recipient.
   * @param email
   *          the e-mail address of the recipient.
   * @param reciptient
   *          the certificate of the recipient.
   * @param keyEncryptionAlgorithm
   *          the key encryption algorithm.
   */
  public void addBcc(String personal, String email, X509Certificate reciptient,
      AlgorithmID keyEncryptionAlgorithm) {

    // Bcc recipients also get a RecipientInfo, so the encrypted content names every recipient,
    // including the blind ones.
    addBcc(personal, email);
    recipientInfos_.addElement(new KeyTransRecipientInfo(reciptient, keyEncryptionAlgorithm));
  }

  /**
   * Adds an a additional field to the message.
   * 
   * @param field
   *          must contain a valid header field.
   */
  public void addAdditionalField(String field) {

    // The field is stored verbatim without validation; the caller must supply a complete header
    // line.
    additionalFields_.addElement(field);
    super.addAdditionalField(field);
  }

  /**
   * Adds a date field in the format "EEE, d MMM yyyy HH:mm:ss Z", e.g "Tue, 29 Jun 1999 15:26:38
   * +0100". The date string contains the timezone offset from GMT (RFC 822). This value is taken
   * from the actual system date and time.
   */
  public void addDate() {

    // Uses the current system time and the default time zone of the JVM.
    addDate(new Date());
  }

  /**
   * Adds a date field in the format "EEE, d MMM yyyy HH:mm:ss Z", e.g "Tue, 29 Jun 1999 15:26:38
   * +0100". The date string contains the timezone offset from GMT (RFC 822).
   * 
   * @param date
   *          the date
   */
  public void addDate(Date date) {

    StringBuffer header = new StringBuffer();
    header.append("Date: ");
    // The zone is the RFC 822 offset at the given date, daylight saving time included.
    SimpleDateFormat formatter = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z");
    String dateString = formatter.format(date);
    header.append(dateString);

    // Routed through this class's own list and on to the superclass fields that are sent.
    addAdditionalField(header.toString());
  }

  /**
   * Sets the used encryption algorithm object identifier and the key length.
   * 
   * @param algorithm
   *          the object identifier of the algorithm.
   * @param keyLength
   *          the key length in bits.
   */
  public void setEncryption(AlgorithmID algorithm, int keyLength) {

    // The values are not checked; a null algorithm only fails once SMimeEncrypted is built in
    // sendMail.
    encryptionAlgorithm_ = algorithm;
    keyLength_ = keyLength;
  }

  /**
   * Sets the SecureRandom.
   */
  public void setSecureRandom(SecureRandom sr) {

    // If this is never set, sendMail fetches a SecureRandom from the SecurityProvider on first use
    // and keeps it.
    secureRandom_ = sr;
  }

  /**
   * Signs and/or encrypts the mail according to the mode and sends it.
   */
  public boolean sendMail() throws SmtpException {

    try {
      if (mode_ == ENCRYPTED) {

        // The plain-text body is wrapped with its own MIME headers before encryption, so the
        // recipient gets a complete MIME entity after decryption.
        SMimeEncrypted encryption = new SMimeEncrypted(
            new ByteArrayInputStream(encodeBody()), encryptionAlgorithm_,
            keyLength_);
        // The RecipientInfo array is sized from the current list, so every recipient added before
        // this call is included; one added later is not.
        RecipientInfo[] reciptients = new RecipientInfo[recipientInfos_.size()];
        recipientInfos_.copyInto(reciptients);
        encryption.setRecipientInfos(reciptients);

        // The random source is used only for the Message-ID bytes below.
        if (secureRandom_ == null) {
          secureRandom_ = SecurityProvider.getSecurityProvider().getSecureRandom();
        }

        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        encryption.writeTo(buffer);
        // The CMS structure is base64 encoded to match the Content-Transfer-Encoding header added
        // below.
        byte[] encodedBody = Util.Base64Encode(buffer.toByteArray());
        setText(new String(encodedBody));

        // MIME headers.
        byte[] random = new byte[10];
        // Ten random bytes give a fresh Message-ID for each send.
        secureRandom_.nextBytes(random);
        String randomId = Util.toString(random);
        // These go to the superclass directly, not to additionalFields_; the user fields reach
        // the superclass through addAdditionalField.
        super.addAdditionalField("Message-ID: <" + randomId + ">");
        super.addAdditionalField("MIME-Version: 1.0");
        // Only the encrypted-only path uses the x-pkcs7-mime type; the other two paths use
        // pkcs7-mime.
        super.addAdditionalField("Content-Type: application/x-pkcs7-mime; smime-type=enveloped-data;");
        super.addAdditionalField("\tname=\"smime.p7m\"");
        super.addAdditionalField("Content-Transfer-Encoding: base64");
        super.addAdditionalField("Content-Disposition: attachment;");
        super.addAdditionalField("\tfilename=\"smime.p7m\"");

        // Each call adds its headers again, so sending the same instance twice repeats them.
        return super.sendMail();
      } else if (mode_ == SIGNED) {
        // The mode value 1 is passed directly to SignedDataStream; toString of SMimeSigned treats
        // 1 as implicit, so the content is embedded in the signature.
        SMimeSigned signedStream = new SMimeSigned(new ByteArrayInputStream(encodeBody()), 1);
        // With a null signerInfo_, which happens when the signing setFrom was never called, the
        // failure surfaces as an SmtpException.
        signedStream.setCertificates(signingCertificates_);
        signedStream.addSignerInfo(signerInfo_);
        if (secureRandom_ == null) {
          secureRandom_ = SecurityProvider.getSecurityProvider().getSecureRandom();
        }
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        signedStream.writeTo(buffer);
        byte[] encodedBody = Util.Base64Encode(buffer.toByteArray());
        setText(new String(encodedBody));

        // MIME headers.
        byte[] random = new byte[10];
        secureRandom_.nextBytes(random);
        String randomId = Util.toString(random);
        super.addAdditionalField("Message-ID: <" + randomId + ">");
        super.addAdditionalField("MIME-Version: 1.0");
        super.addAdditionalField("Content-Type: application/pkcs7-mime; smime-type=signed-data;");
        super.addAdditionalField("\tname=\"smime.p7m\"");
        super.addAdditionalField("Content-Transfer-Encoding: base64");
        super.addAdditionalField("Content-Disposition: attachment;");
        super.addAdditionalField("\tfilename=\"smime.p7m\"");

        return super.sendMail();
      } else if (mode_ == SIGNED_AND_ENCRYPTED) {
        SMimeSigned signedStream = new SMimeSigned(new ByteArrayInputStream(encodeBody()), 1);
        signedStream.setCertificates(signingCertificates_);
        signedStream.addSignerInfo(signerInfo_);
        if (secureRandom_ == null) {
          secureRandom_ = SecurityProvider.getSecurityProvider().getSecureRandom();
        }
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        signedStream.writeTo(buffer);
        // The signed data is base64 encoded first, so it can be wrapped as an inner MIME entity.
        byte[] encodedBody = Util.Base64Encode(buffer.toByteArray());
        // The buffer is reused: it is cleared here and then filled with the inner MIME entity.
        buffer.reset();
        PrintWriter writer = new PrintWriter(buffer, true);
        writer.println("Content-Type: application/pkcs7-mime; smime-type=signed-data;");
        writer.println("\tname=\"smime.p7m\"");
        writer.println("Content-Transfer-Encoding: base64");
        writer.println("Content-Disposition: attachment;");
        writer.println("\tfilename=\"smime.p7m\"");
        // The empty line ends the inner headers, before the body starts.
        writer.println();
        writer.println(new String(encodedBody) + "\n");

        // Sign then encrypt: the whole signed entity, headers included, becomes the encrypted
        // content.
        SMimeEncrypted encryption = new SMimeEncrypted(
            new ByteArrayInputStream(buffer.toByteArray()), encryptionAlgorithm_, keyLength_);
        RecipientInfo[] reciptients = new RecipientInfo[recipientInfos_.size()];
        recipientInfos_.copyInto(reciptients);
        encryption.setRecipientInfos(reciptients);

        // This null check can never be true here, because the same check ran above.
        if (secureRandom_ == null) {
          secureRandom_ = SecurityProvider.getSecurityProvider().getSecureRandom();
        }

        // The buffer is cleared a second time so only the enveloped data is encoded.
        buffer.reset();
        encryption.writeTo(buffer);
        encodedBody = Util.Base64Encode(buffer.toByteArray());
        setText(new String(encodedBody));

        // MIME headers.
        byte[] random = new byte[10];
        secureRandom_.nextBytes(random);
        String randomId = Util.toString(random);
        super.addAdditionalField("Message-ID: <" + randomId + ">");
        super.addAdditionalField("MIME-Version: 1.0");
        // The outer type is enveloped-data; the signed-data type is only visible after decryption.
        super.addAdditionalField("Content-Type: application/pkcs7-mime; smime-type=enveloped-data;");
        super.addAdditionalField("\tname=\"smime.p7m\"");
        super.addAdditionalField("Content-Transfer-Encoding: base64");
        super.addAdditionalField("Content-Disposition: attachment;");
        super.addAdditionalField("\tfilename=\"smime.p7m\"");

        return super.sendMail();
      } else {
        // Thrown inside the try block, so it is caught below and turned into an "Encryption Error"
        // SmtpException that carries this message.
        throw new SmtpException("Unsupported mode: " + mode_);
      }
    } catch (NoSuchAlgorithmException ex) {
      // Every failure becomes an SmtpException; the original exception is kept only as message
      // text.
      throw new SmtpException("Encryption Error: " + ex.getMessage());
    } catch (Exception ex) {
      throw new SmtpException("Encryption Error: " + ex.getMessage());
    }
  }

  /**
   * Encode the mail body for encyption.
   */
  private byte[] encodeBody() {

    ByteArrayOutputStream output = new ByteArrayOutputStream();
    PrintWriter writer = new PrintWriter(output, true);
    writer.println("Content-Type: text/plain;");
    writer.println("\tcharset=\"iso-8859-1\"");
    writer.println("Content-Transfer-Encoding: 7bit");
    writer.println();
    // The writer autoflushes only on println, so whatever writeBody leaves in the PrintWriter's
    // buffer may not reach output before toByteArray.
    super.writeBody(writer);

    return output.toByteArray();
  }

  /**
   * Debugging method.
   */
  public String toString() {

    StringBuffer buffer = new StringBuffer();
    buffer.append("S/MIME EMail type: ");
    switch (mode_) {
    case ENCRYPTED:
      buffer.append("ENCRYPTED\n");
      break;
    case SIGNED:
      buffer.append("SIGNED\n");
      break;
    case SIGNED_AND_ENCRYPTED:
      buffer.append("SIGNED_AND_ENCRYPTED\n");
      break;
    default:
      buffer.append("undefined\n");
    }
    buffer.append("Content encryption algorithm: ");
    // Throws NullPointerException if setEncryption was never called, which is normal in SIGNED
    // mode.
    buffer.append(encryptionAlgorithm_.getName() + "\n");
    buffer.append("Key length [bits]: " + keyLength_ + "\n\n");
    buffer.append(super.toString());

    return buffer.toString();
  }

}
