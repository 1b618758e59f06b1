package iaik.smime;

import iaik.asn1.structures.AlgorithmID;
import iaik.cms.KeyIdentifier;
import iaik.cms.OriginatorInfo;
import iaik.cms.RecipientInfo;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.activation.DataSource;
import javax.crypto.SecretKey;
import javax.mail.MessagingException;

/**
 * S/MIME enveloped (encrypted) content, application/pkcs7-mime with smime-type enveloped-data.
 * The content set is encrypted for the added recipients when the content is written; a parsed
 * content is decrypted with {@link #decryptSymmetricKey(Key, X509Certificate) decryptSymmetricKey}
 * and then read with {@link #getContent()} or {@link #getDataHandler()}.
 */
public class EncryptedContent extends WrappedContent {

  /**
   * The CMS object behind this content.
   */
  EncryptedOperations encrypted;

  /**
   * Set only through the SMimeEncrypted constructor; it is the same object the adapter in
   * encrypted wraps.
   */
  private SMimeEncrypted envelopedData;

  /**
   * Creates an empty EncryptedContent; set the content, the encryption algorithm and the
   * recipients before writing it.
   */
  public EncryptedContent() {
    this(new SMimeEncrypted());
  }

  /**
   * Keeps the SMimeEncrypted besides its adapter because resetCipher needs the SMimeEncrypted
   * itself.
   */
  private EncryptedContent(SMimeEncrypted envelopedData) {
    this(new EncryptedAdapter(envelopedData), "enveloped-data");
    // Assigned after the delegating call, since Java allows no statement before this(...).
    this.envelopedData = envelopedData;
  }

  /**
   * Parses an EncryptedContent from the given data source.
   *
   * @param ds the data source holding the DER encoded enveloped data
   * @exception IOException if the data cannot be parsed
   */
  public EncryptedContent(DataSource ds) throws IOException {
    // Parses first. The source's content type and the source itself are kept afterwards, so an
    // unchanged parsed content is written back byte for byte.
    this(new SMimeEncrypted(ds.getInputStream()));
    parsedFrom(ds);
  }

  /**
   * smimeType becomes the smime-type parameter; the file name is always smime.p7m.
   */
  EncryptedContent(EncryptedOperations encrypted, String smimeType) {
    super(smimeType, "smime.p7m");
    this.encrypted = encrypted;
  }

  /**
   * Sets the content encryption algorithm and creates a new content encryption key.
   *
   * @param algorithm the content encryption algorithm, e.g. AlgorithmID.aes256_CBC
   * @param keyLength the key length in bits, or 0 for the algorithm's default
   * @exception NoSuchAlgorithmException if the algorithm is not supported
   */
  public void setEncryptionAlgorithm(AlgorithmID algorithm, int keyLength)
      throws NoSuchAlgorithmException {
    encrypted.setupCipher(algorithm, keyLength, null);
    // Any change drops the parsed source, so writeTo encodes anew instead of copying the old
    // bytes.
    dataSource = null;
  }

  /**
   * Adds a recipient whose key (from the certificate) is used to encrypt the content
   * encryption key.
   *
   * @param cert the certificate of the recipient
   * @param keyEncAlg the key encryption algorithm, e.g. AlgorithmID.rsaEncryption
   */
  public void addRecipient(X509Certificate cert, AlgorithmID keyEncAlg) {
    encrypted.addRecipient(cert, keyEncAlg);
    // Cleared for the same reason as in setEncryptionAlgorithm.
    dataSource = null;
  }

  /**
   * Sets the recipients.
   */
  public void setRecipients(RecipientInfo[] recipientInfos) {
    encrypted.setRecipientInfos(recipientInfos);
    dataSource = null;
  }

  /**
   * Returns the recipients.
   */
  public RecipientInfo[] getRecipientInfos() {
    return encrypted.getRecipientInfos();
  }

  /**
   * Sets the originator information (may be null).
   */
  public void setOriginatorInfo(OriginatorInfo originatorInfo) {
    encrypted.setOriginatorInfo(originatorInfo);
    dataSource = null;
  }

  /**
   * Decrypts the content encryption key with the private key of the recipient given by its
   * certificate.
   *
   * @return the content encryption key
   * @exception SMimeException if there is no such recipient or the key cannot be decrypted
   * @exception InvalidKeyException if the key is not valid for decryption
   */
  public SecretKey decryptSymmetricKey(Key key, X509Certificate recipientCert)
      throws SMimeException, InvalidKeyException {
    return encrypted.decryptSymmetricKeyByCertificate(key, recipientCert);
  }

  /**
   * Decrypts the content encryption key with the private key of the recipient given by its
   * key identifier.
   */
  public SecretKey decryptSymmetricKey(Key key, KeyIdentifier recipientId)
      throws SMimeException, InvalidKeyException {
    return encrypted.decryptSymmetricKeyById(key, recipientId);
  }

  /**
   * Decrypts the content encryption key with the private key of the recipient at the given
   * index.
   */
  public SecretKey decryptSymmetricKey(Key key, int recipientInfoIndex)
      throws SMimeException, InvalidKeyException {
    return encrypted.decryptSymmetricKeyByIndex(key, recipientInfoIndex);
  }

  /**
   * The decrypted message of a parsed content (decrypt the content encryption key first).
   */
  InputStream getMessageStream() throws MessagingException {
    InputStream in = encrypted.getInputStream();
    // With a temporary directory set, the decrypted stream is buffered through
    // SMimeUtil.bufferStream before it is handed out.
    if (SMimeParameters.isTempDirectorySet()) {
      try {
        in = SMimeUtil.bufferStream(in);
      } catch (IOException ex) {
        // Wrapped because this method declares only MessagingException.
        throw new MessagingException(ex.toString());
      }
    }
    return in;
  }

  /**
   * Sets the cipher up again for a further encryption with the same key.
   */
  void resetCipher() throws NoSuchAlgorithmException {
    envelopedData.resetCipher();
  }

  /**
   * The order matters: the cipher is reset, the CMS object is initialized, and only then is the
   * message stream set and written in blocks of blockSize.
   */
  void encode(InputStream message, OutputStream out) throws IOException, NoSuchAlgorithmException {
    // Resetting first lets the same content be written more than once with the same key.
    resetCipher();
    encrypted.initialize();
    encrypted.setInputStream(message);
    encrypted.writeTo(out, blockSize);
  }
}
