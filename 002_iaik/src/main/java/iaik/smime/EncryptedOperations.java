package iaik.smime;

import iaik.asn1.structures.AlgorithmID;
import iaik.cms.CMSException;
import iaik.cms.EncryptedContentInfoStream;
import iaik.cms.KeyIdentifier;
import iaik.cms.OriginatorInfo;
import iaik.cms.RecipientInfo;
import iaik.cms.SecurityProvider;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;

import javax.crypto.SecretKey;

/**
 * Interface defining all operations for an {@code SMimeEncrypted} class.
 * 
 */
interface EncryptedOperations {

  /**
   * Initializes the encryption process according to the given parameters and
   * generates a new content encryption key (CEK).
   * 
   * @param contentEncAlgID
   *          the {@code AlgorithmID} of the algorithm to be used for encrypting
   *          the data.
   * @param maxKeyLength
   *          used to specify the <code>KeyLength</code> attribute of the
   *          algID. Specify <code>0</code> if the <code>KeyLength</code>
   *          attribute does not apply.
   * @param provider
   *          the security provider to be used; may be <code>null</code>.
   * @exception NoSuchAlgorithmException
   *              if the requested algID is not supported.
   * 
   * @see iaik.cms.CMSSecurityProvider
   */
  public void setupCipher (AlgorithmID contentEncAlgID, int maxKeyLength,
      SecurityProvider provider) throws NoSuchAlgorithmException;

  /**
   * Initializes the encryption process according to the given parameters
   * using the given key as CEK.
   * 
   * @param contentEncAlgID
   *          the <code>AlgorithmID</code> of the algorithm to be used for
   *          encrypting the data.
   * @param cek
   *          the {@code SecretKey} to be used as CEK.
   * @param provider
   *          the security provider to be used; may be <code>null</code>.
   * 
   * @exception NoSuchAlgorithmException
   *              if the requested algID is not supported.
   * 
   * @see iaik.cms.CMSSecurityProvider
   */
  public void setupCipherWithKey (AlgorithmID contentEncAlgID, SecretKey cek,
      SecurityProvider provider) throws NoSuchAlgorithmException;

  /**
   * This method initializes the object.
   * 
   * @exception NoSuchAlgorithmException
   *              if any of the cryptographic algorithms used for creating the
   *              CMS object is not supported by the available JCA/JCE
   *              providers.
   */
  public void initialize () throws NoSuchAlgorithmException;

  /**
   * Get the index to the <CODE>RecipientInfo</CODE> in the SMimeEncrypted
   * object that corresponds to given X.509 <CODE>Certificate</CODE> .
   * 
   * @param cert
   *          the X.509 <CODE>Certificate</CODE> of a recipient.
   * 
   * @return the index of the <CODE>RecipientInfo </CODE> object that
   *         corresponds with the certificate or -1 if no such
   *         <CODE>RecipientInfo</CODE> object was found.
   */
  public int getRecipientInfoIndex (X509Certificate cert);

  /**
   * Given a recipient's private key, this method decrypts the CEK from the
   * <code>RecipientInfo</code> object at the corresponding index. Use
   * getRecipientInfoIndex to determine the correct index.
   * 
   * @param privateDecryptionKey
   *          the private key.
   * @param index
   *          the index of the <code>RecipientInfo</code> object.
   * 
   * @return the <code>SecretKey</code>.
   * 
   * @exception SMimeException
   *              if the key cannot be decrypted.
   * @exception InvalidKeyException
   *              if the <code>Key</code> is not valid for decryption.
   * 
   * @see #getRecipientInfoIndex(X509Certificate)
   */
  public SecretKey decryptSymmetricKeyByIndex (Key privateDecryptionKey,
      int index) throws SMimeException, InvalidKeyException;

  /**
   * Given a recipient's private key, this method decrypts the CEK from the
   * <code>RecipientInfo</code> object determined by the given <code>
   * KeyIdentifier</code>.
   * 
   * @param privateDecryptionKey
   *          the recipient's private key.
   * @param kid
   *          the KeyIdentifier; identifies a <code>RecipientInfo</code>
   *          object within the list of RecipientInfo objects.
   * 
   * @return the <code>SecretKey</code>.
   * 
   * @exception SMimeException
   *              if the key cannot be decrypted.
   * @exception InvalidKeyException
   *              if the <code>Key</code> is not valid for decryption.
   * 
   * @see #getRecipientInfoIndex(X509Certificate)
   */
  public SecretKey decryptSymmetricKeyById (Key privateDecryptionKey,
      KeyIdentifier kid) throws SMimeException, InvalidKeyException;

  /**
   * Given a recipient's private key, this method decrypts the CEK from the
   * <code>RecipientInfo</code> object determined by the given <code>
   * X509Certificate</code>.
   * 
   * @param privateDecryptionKey
   *          the recipient's private key.
   * @param cert
   *          the <code>X509Certificate</code>; identifies a <code>RecipientInfo
   *          </code> object within the list of RecipientInfo objects.
   * 
   * @return the <code>SecretKey</code>.
   * 
   * @exception SMimeException
   *              if the key cannot be decrypted.
   * @exception InvalidKeyException
   *              if the <code>Key</code> is not valid for decryption.
   * 
   * @see #getRecipientInfoIndex(X509Certificate)
   */
  public SecretKey decryptSymmetricKeyByCertificate (Key privateDecryptionKey,
      X509Certificate cert) throws SMimeException, InvalidKeyException;

  /**
   * Adds a new key transport recipient.
   * 
   * @param cert
   *          the X.509 <code>Certificate</code> of the new recipient.
   * @param keyEncAlgID
   *          the AlgorithmID of the key encryption algorithm to be used.
   * 
   * @see #addRecipientInfo(RecipientInfo)
   */
  public void addRecipient (X509Certificate cert, AlgorithmID keyEncAlgID);

  /**
   * Adds a new key agreement recipient and returns the key pair generated
   * for it.
   * 
   * @param receiverCert
   *          the X.509 <code>Certificate</code> of the new key agreement
   *          recipient.
   * @param encAlg
   *          the AlgorithmID of the key encryption algorithm to be used.
   * @param signAlg
   *          the AlgorithmID of the signature algorithm to be used.
   * @param keySize
   *          the bit size of the requested key.
   * 
   * @return the generated KeyPair.
   * 
   * @exception SMimeException
   *              if an error in creating the recipient <code>
   *                               RecipientInfo</code> object occurs.
   * 
   * @see #addRecipientInfo(RecipientInfo)
   * @see #addSignedRecipient
   */
  public KeyPair addRecipientKeyPair (X509Certificate receiverCert,
      AlgorithmID encAlg, AlgorithmID signAlg, int keySize)
      throws SMimeException;

  /**
   * Adds a new key agreement recipient using the sender's certificate chain
   * and private key and returns the key pair generated for it.
   * 
   * @param signerCertPath
   *          the certificate path of the sender.
   * @param signerKey
   *          the private key of the sender for signing.
   * @param receiverCert
   *          the X.509 <code>Certificate</code> of the new key agreement
   *          recipient.
   * @param encAlg
   *          the AlgorithmID of the key encryption algorithm to be used.
   * @param signAlg
   *          the AlgorithmID of the signature algorithm to be used.
   * @param signLength
   *          the requested key length.
   * 
   * @return the generated KeyPair.
   * 
   * @exception SMimeException
   *              if an error in creating the recipient <code>
   *                                      RecipientInfo</code> object occurs.
   * 
   * @see #addRecipientInfo(RecipientInfo)
   * @see #addRecipientKeyPair
   */
  public KeyPair addSignedRecipient (X509Certificate[] signerCertPath,
      PrivateKey signerKey, X509Certificate receiverCert, AlgorithmID encAlg,
      AlgorithmID signAlg, int signLength) throws SMimeException;

  /**
   * Writes the encrypted data to the specified OutputStream.
   * 
   * @param out
   *          the OutputStream to write to.
   * @param blockSize
   *          the size of BER blocks used for encrypted content.
   * 
   * @exception IOException
   *              if an error occurred during reading the input stream or
   *              writing an the output stream.
   */
  public void writeTo (OutputStream out, int blockSize) throws IOException;

  /**
   * Returns the RecipientInfo objects.
   * 
   * @return the <code>RecipientInfo</code> objects.
   */
  public RecipientInfo[] getRecipientInfos ();

  /**
   * Sets up the cipher with the given content encryption key.
   * 
   * @param cek
   *          the CEK for decryption/encryption.
   * 
   * @exception CMSException
   *              if the cipher cannot be set up.
   * @exception InvalidKeyException
   *              if the cek is not valid.
   * @exception NoSuchAlgorithmException
   *              if no such algorithm is supported.
   * 
   * @see #setInputStream(InputStream)
   */
  public void setCipherKey (Key cek) throws CMSException,
      NoSuchAlgorithmException, InvalidKeyException;

  /**
   * Return the InputStream to be encrypted.
   * 
   * @return the <code>InputStream</code> with data to be encrypted.
   */
  public InputStream getInputStream ();

  /**
   * Set the <code>RecipientInfo</code> objects to be included for this
   * object.
   * 
   * @param recipientInfos
   *          the <code>RecipientInfo</code> objects that should be included.
   */
  public void setRecipientInfos (RecipientInfo[] recipientInfos);

  /**
   * Set the <code>OriginatorInfo</code> object to be included for this
   * object.
   * 
   * @param originatorInfo
   *          the <code>OriginatorInfo</code> object that should be included.
   */
  public void setOriginatorInfo (OriginatorInfo originatorInfo);

  /**
   * Adds a <code>RecipientInfo</code>.
   * 
   * @param recipientInfo
   *          the <code>RecipientInfo</code> to be added.
   * 
   * @see #setRecipientInfos(iaik.cms.RecipientInfo[])
   */
  public void addRecipientInfo (RecipientInfo recipientInfo);

  /**
   * Return the <code>OriginatorInfo</code> object to be included for this
   * object.
   * 
   * @return the <code>OriginatorInfo</code> object to be included or
   *         <code>null</code> if it was not set.
   */
  public OriginatorInfo getOriginatorInfo ();

  /**
   * Return the <code>EncryptedContentInfo</code> of this object.
   * 
   * @return the <code>EncryptedContentInfoStream</code>.
   */
  public EncryptedContentInfoStream getEncryptedContentInfo ();

  /**
   * Set the inputStream with data to be encrypted.
   * 
   * @param in
   *          the <code>InputStream</code> with data to be encrypted.
   * 
   * @see #setCipherKey(java.security.Key)
   */
  public void setInputStream (InputStream in);

}
