/*
 * Lets callers drive an SMimeAuthEncrypted through the AuthEncryptedOperations interface, so code
 * written against that interface or its parent EncryptedOperations can use it. Each method is a
 * single forwarding call on the wrapped object, and that object holds all the state; the adapter
 * keeps only a reference to it. Several interface names differ from the methods they reach, so
 * check the mapping below before renaming either side. Nothing here checks the order of calls;
 * that is left to the wrapped object.
 */
package iaik.smime;

import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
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
 * Adapts a {@link SMimeAuthEncrypted} to the interface 
 * {@code AuthEncryptedOperations}.
 * 
 */
class AuthEncryptedAdapter implements AuthEncryptedOperations {
  /**
   * This is the adapter's only state. Every call is forwarded to this object, so two adapters
   * built over the same instance share its keys, recipients and streams.
   */
  private SMimeAuthEncrypted authEncrypted;
  
  /**
   * There is no null check here. A null argument is accepted and only shows up as a
   * NullPointerException on the first forwarded call.
   */
  AuthEncryptedAdapter (SMimeAuthEncrypted authEncrypted) {
    this.authEncrypted = authEncrypted;
  }

  /**
   * {@inheritDoc}
   */
  public void setupCipher (AlgorithmID contentEncAlgID, int maxKeyLength, SecurityProvider provider)
      throws NoSuchAlgorithmException
  {
    // The interface's setupCipher maps to generateContentKey, which receives the algorithm,
    // maximum key length and provider unchanged.
    this.authEncrypted.generateContentKey (contentEncAlgID, maxKeyLength, provider);
  }

  /**
   * {@inheritDoc}
   */
  public void setupCipherWithKey (AlgorithmID contentEncAlgID, SecretKey cek, SecurityProvider provider)
      throws NoSuchAlgorithmException
  {
    // On the path with a caller-supplied key, the CEK goes to setupContentEncryption instead of a
    // new key being generated.
    this.authEncrypted.setupContentEncryption (contentEncAlgID, cek, provider);
  }

  /**
   * {@inheritDoc}
   */
  public void initialize () throws NoSuchAlgorithmException {
    // initialize only triggers computeVersion on the wrapped object; nothing else is prepared
    // here.
    this.authEncrypted.computeVersion ();
  }

  /**
   * {@inheritDoc}
   */
  public int getRecipientInfoIndex (X509Certificate cert) {
    return this.authEncrypted.getRecipientInfoIndex (cert);
  }

  /**
   * {@inheritDoc}
   */
  public SecretKey decryptSymmetricKeyByIndex (Key privateDecryptionKey, int index)
      throws SMimeException, InvalidKeyException
  {
    // The three decrypt methods choose among decryptSymmetricKey overloads only by the static type
    // of the second argument: an int index, a KeyIdentifier or a certificate. Exceptions pass
    // through unchanged.
    return this.authEncrypted.decryptSymmetricKey (privateDecryptionKey, index);
  }

  /**
   * {@inheritDoc}
   */
  public SecretKey decryptSymmetricKeyById (Key privateDecryptionKey, KeyIdentifier kid)
      throws SMimeException, InvalidKeyException
  {
    return this.authEncrypted.decryptSymmetricKey (privateDecryptionKey, kid);
  }

  /**
   * {@inheritDoc}
   */
  public SecretKey decryptSymmetricKeyByCertificate (Key privateDecryptionKey,
      X509Certificate rcptCert) throws SMimeException, InvalidKeyException
  {
    return this.authEncrypted.decryptSymmetricKey (privateDecryptionKey,
        rcptCert);
  }

  /**
   * {@inheritDoc}
   */
  public void addRecipient (X509Certificate cert, AlgorithmID keyEncAlgID) {
    this.authEncrypted.addRecipient (cert, keyEncAlgID);
  }

  /**
   * {@inheritDoc}
   */
  public KeyPair addRecipientKeyPair (X509Certificate receiverCert,
      AlgorithmID encAlg, AlgorithmID signAlg, int keySize) throws SMimeException
  {
    // For a key agreement recipient, the call goes to the four-argument addRecipient overload, and
    // its KeyPair is returned as is.
    return this.authEncrypted.addRecipient (receiverCert, encAlg, signAlg, keySize);
  }

  /**
   * {@inheritDoc}
   */
  public KeyPair addSignedRecipient (X509Certificate[] signerChain, PrivateKey signerKey,
      X509Certificate receiverCert, AlgorithmID encAlg, AlgorithmID signAlg, int signLength)
      throws SMimeException
  {
    // The signed variant reaches the six-argument addRecipient overload, with the arguments kept
    // in the same order.
    return this.authEncrypted.addRecipient (signerChain, signerKey, receiverCert,
        encAlg, signAlg, signLength);
  }

  /**
   * {@inheritDoc}
   */
  public void writeTo (OutputStream out, int blockSize) throws IOException {
    this.authEncrypted.writeTo (out, blockSize);
  }

  /**
   * {@inheritDoc}
   */
  public RecipientInfo[] getRecipientInfos () {
    return this.authEncrypted.getRecipientInfos ();
  }

  /**
   * {@inheritDoc}
   */
  public void setCipherKey (Key cek) throws CMSException,
      NoSuchAlgorithmException, InvalidKeyException
  {
    // Note the crossover in names: the interface's setCipherKey calls the wrapped setupCipher,
    // while the interface's setupCipher calls generateContentKey.
    this.authEncrypted.setupCipher (cek);
  }

  /**
   * {@inheritDoc}
   */
  public InputStream getInputStream () {
    return this.authEncrypted.getInputStream ();
  }

  /**
   * {@inheritDoc}
   */
  public void setRecipientInfos (RecipientInfo[] recipientInfos) {
    this.authEncrypted.setRecipientInfos (recipientInfos);
  }

  /**
   * {@inheritDoc}
   */
  public void setOriginatorInfo (OriginatorInfo originatorInfo) {
    this.authEncrypted.setOriginatorInfo (originatorInfo);
  }

  /**
   * {@inheritDoc}
   */
  public void addRecipientInfo (RecipientInfo recipientInfo) {
    this.authEncrypted.addRecipientInfo (recipientInfo);
  }

  /**
   * {@inheritDoc}
   */
  public OriginatorInfo getOriginatorInfo () {
    return this.authEncrypted.getOriginatorInfo ();
  }

  /**
   * {@inheritDoc}
   */
  public EncryptedContentInfoStream getEncryptedContentInfo () {
    return this.authEncrypted.getEncryptedContentInfo ();
  }

  /**
   * {@inheritDoc}
   */
  public void setInputStream (InputStream in) {
    this.authEncrypted.setInputStream (in);
  }

  /** {@inheritDoc} */
  public void setAuthenticatedAttributes (Attribute[] authatts) {
    // The two attribute setters come from AuthEncryptedOperations and do not exist on
    // EncryptedAdapter. Null arrays are passed on as given.
    this.authEncrypted.setAuthenticatedAttributes (authatts);
  }

  /** {@inheritDoc} */
  public void setUnauthenticatedAttributes (Attribute[] unauthatts) {
    this.authEncrypted.setUnauthenticatedAttributes (unauthatts);
  }

}
