/*
 * Lets callers drive an SMimeEncrypted through the EncryptedOperations interface, the same
 * contract AuthEncryptedAdapter fulfils for authenticated content. Each method is one forwarding
 * call, and the wrapped object holds all keys, recipients and streams. Interface names often
 * differ from the targets they reach, so the mapping noted below matters when changing either
 * side. Nothing here checks the order of calls.
 */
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
 * Adapts a {@link SMimeEncrypted} to the interface 
 * {@code EncryptedOperations}.
 * 
 */
class EncryptedAdapter implements EncryptedOperations 
{
  /**
   * This is the only field. It is set once in the constructor and never reassigned, so every
   * adapter call acts on the same SMimeEncrypted.
   */
  private SMimeEncrypted encrypted;
  
  /**
   * A null argument is not rejected here; it fails only when the first method is forwarded.
   */
  EncryptedAdapter (SMimeEncrypted encrypted)
  {
    this.encrypted = encrypted;
  }

  /**
   * {@inheritDoc}
   */
  public void setupCipher (AlgorithmID contentEncAlgID, int maxKeyLength,
      SecurityProvider provider) throws NoSuchAlgorithmException
  {
    // Key generation is routed to initWithGeneratedKey, with the algorithm, maximum key length and
    // provider passed unchanged.
    this.encrypted.initWithGeneratedKey (contentEncAlgID, maxKeyLength, provider);
  }

  /**
   * {@inheritDoc}
   */
  public void setupCipherWithKey (AlgorithmID contentEncAlgID, SecretKey ck,
      SecurityProvider provider) throws NoSuchAlgorithmException
  {
    // With a caller-supplied CEK the call goes to initWithKey. Unlike the authenticated adapter,
    // there is no setupContentEncryption step.
    this.encrypted.initWithKey (contentEncAlgID, ck, provider);
  }

  /**
   * {@inheritDoc}
   */
  public void initialize () throws NoSuchAlgorithmException {
    // initialize only asks the wrapped object to compute its version.
    this.encrypted.computeVersion ();
  }

  /**
   * {@inheritDoc}
   */
  public int getRecipientInfoIndex (X509Certificate cert) {
    return this.encrypted.getRecipientInfoIndex (cert);
  }

  /**
   * {@inheritDoc}
   */
  public SecretKey decryptSymmetricKeyByIndex (Key privateDecryptionKey, int index)
      throws SMimeException, InvalidKeyException
  {
    // The index is passed through unchecked, so an index of -1 from getRecipientInfoIndex reaches
    // decryptSymmetricKey as is.
    return this.encrypted.decryptSymmetricKey (privateDecryptionKey, index);
  }

  /**
   * {@inheritDoc}
   */
  public SecretKey decryptSymmetricKeyById (Key privateDecryptionKey, KeyIdentifier kid)
      throws SMimeException, InvalidKeyException
  {
    // These decrypt variants reach decryptSymmetricKey overloads chosen by the static argument
    // type: a KeyIdentifier here, a certificate below.
    return this.encrypted.decryptSymmetricKey (privateDecryptionKey, kid);
  }

  /**
   * {@inheritDoc}
   */
  public SecretKey decryptSymmetricKeyByCertificate (Key privateDecryptionKey, X509Certificate rcptCert)
      throws SMimeException, InvalidKeyException
  {
    return this.encrypted.decryptSymmetricKey (privateDecryptionKey, rcptCert);
  }

  /**
   * {@inheritDoc}
   */
  public void addRecipient (X509Certificate cert, AlgorithmID keyEncAlgID)
  {
    this.encrypted.addRecipient (cert, keyEncAlgID);
  }

  /**
   * {@inheritDoc}
   */
  public KeyPair addRecipientKeyPair (X509Certificate receiverCert, AlgorithmID encAlg, 
      AlgorithmID signAlg, int signLength) throws SMimeException
  {
    // addRecipientKeyPair and addSignedRecipient both land on addRecipient overloads with four and
    // six arguments, and the KeyPair comes back unchanged.
    return this.encrypted.addRecipient (receiverCert, encAlg, signAlg, signLength);
  }

  /**
   * {@inheritDoc}
   */
  public KeyPair addSignedRecipient (X509Certificate[] signerChain, PrivateKey signerKey, 
      X509Certificate receiverCert, AlgorithmID encAlg, AlgorithmID signAlg, int signLength)
          throws SMimeException
  {
    return this.encrypted.addRecipient (signerChain, signerKey, receiverCert, encAlg, 
        signAlg, signLength);
  }

  /**
   * {@inheritDoc}
   */
  public void writeTo (OutputStream out, int blockSize) throws IOException
  {
    this.encrypted.writeTo (out, blockSize);
  }

  /**
   * {@inheritDoc}
   */
  public RecipientInfo[] getRecipientInfos () {
    return this.encrypted.getRecipientInfos ();
  }

  /**
   * {@inheritDoc}
   */
  public void setCipherKey (Key cek) throws CMSException, NoSuchAlgorithmException,
      InvalidKeyException
  {
    // The interface's setCipherKey maps to the wrapped setupCipher; do not confuse this with the
    // interface's setupCipher above.
    this.encrypted.setupCipher (cek);
  }

  /**
   * {@inheritDoc}
   */
  public InputStream getInputStream () {
    return this.encrypted.getInputStream ();
  }

  /**
   * {@inheritDoc}
   */
  public void setRecipientInfos (RecipientInfo[] recipientInfos) {
    this.encrypted.setRecipientInfos (recipientInfos);
  }

  /**
   * {@inheritDoc}
   */
  public void setOriginatorInfo (OriginatorInfo originatorInfo) {
    this.encrypted.setOriginatorInfo (originatorInfo);
  }

  /**
   * {@inheritDoc}
   */
  public void addRecipientInfo (RecipientInfo recipientInfo) {
    this.encrypted.addRecipientInfo (recipientInfo);
  }

  /**
   * {@inheritDoc}
   */
  public OriginatorInfo getOriginatorInfo () {
    return this.encrypted.getOriginatorInfo ();
  }

  /**
   * {@inheritDoc}
   */
  public EncryptedContentInfoStream getEncryptedContentInfo () {
    return this.encrypted.getEncryptedContentInfo ();
  }

  /**
   * {@inheritDoc}
   */
  public void setInputStream (InputStream in) {
    this.encrypted.setInputStream (in);
  }

}
