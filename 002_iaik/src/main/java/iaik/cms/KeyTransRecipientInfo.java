package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.utils.Util;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionException;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;

import javax.crypto.SecretKey;

/**
 * A <code>KeyTransRecipientInfo</code> represents a <code>RecipientInfo</code> in which the CEK key
 * is transported encrypted with the public key of the recipient.<br>
 * <p>
 * A <code>KeyTransRecipientInfo</code> is NOT immutable.<br>
 * </p>
 * <p>
 * <em>RFC 3852 definition:</em><br>
 * 
 * <pre>
 * KeyTransRecipientInfo ::= SEQUENCE {
 *  version CMSVersion,  -- always set to 0 or 2
 *  rid RecipientIdentifier,
 *  keyEncryptionAlgorithm KeyEncryptionAlgorithmIdentifier,
 *  encryptedKey EncryptedKey }
 *
 * RecipientIdentifier ::= CHOICE {
 *  issuerAndSerialNumber IssuerAndSerialNumber,
 *  subjectKeyIdentifier [0] SubjectKeyIdentifier 
 *
 * EncryptedKey ::= OCTET STRING 
 * </pre>
 * 
 * </p>
 */
public class KeyTransRecipientInfo extends RecipientInfo {

  /**
   * The receipients identifier.
   */
  private KeyIdentifier recipientIdentifier;

  /**
   * The receipients public key. Optional.
   */
  private PublicKey recipientKey;

  /**
   * The encrypted content-encryption key.
   */
  private byte[] encryptedKey;

  /**
   * Creates a new, empty KeyTransRecipientInfo with version 0.
   */
  public KeyTransRecipientInfo() {
    super();
    version_ = 0;
  }

  /**
   * Creates a new <code>KeyTransRecipientInfo</code> in the sense of RFC 3852.
   * 
   * @param recipientIdentifier the recipient identifier, which also determines the version.
   * @param keyEncryptionAlgorithm_ the key encryption algorithm identifier.
   * @param encryptedKey the encrypted key.
   */
  public KeyTransRecipientInfo(final CertificateIdentifier recipientIdentifier,
      final AlgorithmID keyEncryptionAlgorithm_, final byte[] encryptedKey) {

    // Chaining to this() first leaves version_ at 0, so only a SubjectKeyIdentifier needs an
    // explicit change below.
    this();
    this.recipientIdentifier = recipientIdentifier;
    // The identifier is stored before its type is checked, so an unsupported type throws after the
    // field is already set on the half-built object.
    int keyIdType = recipientIdentifier.getKeyIdType();
    // 1: SubjectKeyIdentifier, 0: IssuerAndSerialNumber
    if (keyIdType == 1) {
      // RFC 3852 ties the version to the rid choice: 2 for subjectKeyIdentifier, 0 for
      // issuerAndSerialNumber.
      version_ = 2;
    } else if (keyIdType != 0) {
      throw new IllegalArgumentException("Invalid recipientIdentifier! "
          + "Expected SubjectKeyIdentifier or IssuerAndSerialNumber!");
    }

    this.keyEncryptionAlgorithm_ = keyEncryptionAlgorithm_;
    this.encryptedKey = encryptedKey;
  }

  /**
   * Create a new KeyTransRecipientInfo for a symmetric key that should be encrypted with the
   * public key of the given recipient.
   * 
   * @param recipient the recipients identifier.
   * @param keyEncryptionAlgorithm the identifier of the algorithm that should be used to encrypt
   *          the symmetric (content-encryption) key.
   * @param recipientKey the recipient's public key.
   */
  public KeyTransRecipientInfo(final CertificateIdentifier recipient,
      final AlgorithmID keyEncryptionAlgorithm, final PublicKey recipientKey) {
    // The version starts at 0 here and becomes 2 only for a SubjectKeyIdentifier recipient.
    this();

    recipientIdentifier = recipient;
    int keyIdType = recipient.getKeyIdType();
    // 1: SubjectKeyIdentifier, 0: IssuerAndSerialNumber
    if (keyIdType == 1) {
      // The version must follow the rid choice, otherwise the encoded version and identifier
      // disagree.
      version_ = 2;
    } else if (keyIdType != 0) {
      throw new IllegalArgumentException("Invalid recipientIdentifier! "
          + "Expected SubjectKeyIdentifier or IssuerAndSerialNumber!");
    }
    keyEncryptionAlgorithm_ = keyEncryptionAlgorithm;
    // No encrypted key exists yet; encryptKey must run before toASN1Object, which throws while
    // encryptedKey is null.
    this.recipientKey = recipientKey;
  }

  /**
   * Create a new KeyTransRecipientInfo that contains the identifier of the given X.509 certificate
   * and allows to encrypt a symmetric key with the public key contained in the certificate.
   * 
   * @param recipientCert the certificate of the recipient.
   * @param keyEncryptionAlgorithm the identifier of the algorithm that should be used to encrypt
   *          the symmetric (content-encryption) key.
   */
  public KeyTransRecipientInfo(X509Certificate recipientCert, AlgorithmID keyEncryptionAlgorithm) {
    this();
    // Type 0 never needs the SubjectKeyIdentifier extension, so the X509ExtensionException cannot
    // come from createIdentifier here.
    try {
      // identify the recipient by IssuerAndSerialNumber (type 0)
      initFromCertificate(recipientCert, 0, keyEncryptionAlgorithm);
    } catch (X509ExtensionException ex) {
      // should not occur, but ...
    }
  }

  /**
   * Create a new KeyTransRecipientInfo that contains the identifier of the given X.509 certificate
   * and allows to encrypt a symmetric key with the public key contained in the certificate.
   * 
   * @param recipientCert the certificate of the recipient.
   * @param recipientIdentifierType either 0 (IssuerAndSerialNumber) or 1 (SubjectKeyIdentifier),
   *          depending on how the recipient shall be identified.
   * @param keyEncryptionAlgorithm the identifier of the algorithm that should be used to encrypt
   *          the symmetric (content-encryption) key.
   * @throws X509ExtensionException in case that the recipientIdentifierType SubjectKeyIdentifier
   *           was chosen and the certificate contains no SubjectKeyIdentifier extension.
   */
  public KeyTransRecipientInfo(X509Certificate recipientCert, int recipientIdentifierType,
      AlgorithmID keyEncryptionAlgorithm) throws X509ExtensionException {
    // The version starts at 0 here and becomes 2 only for a SubjectKeyIdentifier recipient.
    this();
    initFromCertificate(recipientCert, recipientIdentifierType, keyEncryptionAlgorithm);
    if (recipientIdentifierType == 1) {
      version_ = 2;
    }
  }

  /**
   * Initialze this instance from a X509 certificate, just like
   * <code>KeyTransRecipientInfo(X509Certificate, int, AlgorithmID)</code>.
   * 
   * @param recipientCert the certificate of the recipient.
   * @param recipientIdentifierType the type of the recipient identifier.
   * @param keyEncryptionAlgorithm the key encryption algorithm identifier.
   * @throws X509ExtensionException if the identifier cannot be created from the certificate.
   */
  private void initFromCertificate(X509Certificate recipientCert, int recipientIdentifierType,
      AlgorithmID keyEncryptionAlgorithm) throws X509ExtensionException {
    // The public key is taken before the identifier is built, so a missing SubjectKeyIdentifier
    // still leaves recipientKey set when the exception propagates.
    recipientKey = recipientCert.getPublicKey();
    recipientIdentifier = createIdentifier(recipientCert, recipientIdentifierType);
    keyEncryptionAlgorithm_ = keyEncryptionAlgorithm;
  }

  /**
   * Create a new CertificateIdentifier for this X.509 certificate.
   * 
   * @param recipientCert the certificate.
   * @param recipientIdentifierType either 0 (IssuerAndSerialNumber) or 1 (SubjectKeyIdentifier),
   *          depending on how the recipient shall be identified.
   * 
   * @throws X509ExtensionException in case that the recipientIdentifierType SubjectKeyIdentifier
   *           was chosen and the certificate contains no SubjectKeyIdentifier extension.
   * @throws IllegalArgumentException if the recipientIdentifierType is not supported.
   */
  private static CertificateIdentifier createIdentifier(X509Certificate recipientCert,
      int recipientIdentifierType) throws X509ExtensionException {

    // Type 0 builds an IssuerAndSerialNumber and type 1 a SubjectKeyID; these match the values
    // getKeyIdType reports elsewhere in this class.
    if (recipientIdentifierType == 0) {
      return new IssuerAndSerialNumber(recipientCert);
    } else if (recipientIdentifierType == 1) {
      return new SubjectKeyID(recipientCert);
    }
    throw new IllegalArgumentException(
        "Cannot create KeyTransRecipientInfo: " + "illegal recipient identifier type: "
            + recipientIdentifierType);

  }

  /**
   * Creates a new <code>KeyTransRecipientInfo</code> from the given ASN.1 object.
   * 
   * @param source the DER encoded source.
   * 
   * @throws CodingException if the given object is invalid.
   */
  public KeyTransRecipientInfo(final ASN1Object source) throws CodingException {
    // Every field is filled from the source, including the version, so the no-argument defaults
    // are not needed.
    decode(source);
  }

  /**
   * Decode the given KeyTransRecipientInfo, and populate the fields of this KeyTransRecipientInfo.
   * 
   * @param source the DER encoded source.
   * 
   * @throws CodingException if the given Object is invalid.
   */
  public void decode(final ASN1Object source) throws CodingException {
    // parse ASN.1 object
    version_ = ((BigInteger) source.getComponentAt(0).getValue()).intValue();
    // The CHOICE wrapper decides from the encoding which identifier form is present.
    recipientIdentifier = (new CertificateIdentifierChoice(source.getComponentAt(1)))
        .getCertificateIdentifier();
    keyEncryptionAlgorithm_ = new AlgorithmID((ASN1Object) source.getComponentAt(2));
    // The component at index 3 is taken to be an OCTET STRING whose value is the raw encrypted key
    // bytes.
    encryptedKey = (byte[]) source.getComponentAt(3).getValue();
  }

  /**
   * Returns the ASN.1 representation of this <code>KeyTransRecipientInfo</code>.
   * 
   * @return the ASN.1 representation of this <code>KeyTransRecipientInfo</code>.
   */
  public ASN1Object toASN1Object() {

    // All three fields must be present because the SEQUENCE has no optional members.
    if (recipientIdentifier == null) {
      throw new NullPointerException("recipientIdentifier field of this "
          + "KeyTransRecipientInfo not set!");
    }
    if (keyEncryptionAlgorithm_ == null) {
      throw new NullPointerException("keyEncryptionAlgorithm field of this "
          + "KeyTransRecipientInfo not set!");
    }
    if (encryptedKey == null) {
      throw new NullPointerException("encryptedKey field of this " + "KeyTransRecipientInfo not set!");
    }

    SEQUENCE result = new SEQUENCE();
    // version_ is written as stored and is not recomputed from the identifier type.
    result.addComponent(new INTEGER(version_));

    // The cast assumes the identifier is a CertificateIdentifier; any other KeyIdentifier causes a
    // ClassCastException.
    result.addComponent(
        (new CertificateIdentifierChoice((CertificateIdentifier) recipientIdentifier)).toASN1Object());

    result.addComponent(keyEncryptionAlgorithm_.toASN1Object());
    result.addComponent(new OCTET_STRING(encryptedKey));
    return result;
  }

  /**
   * Decrypt the enclosed symmetric content-encryption key with the private key of the recipient,
   * i.e. with this private key.
   * 
   * @param myPrivateKey the private key (of the recipient) used to decrypt the secret key.
   * @param recipientIdentifier the KeyIdentifier of the recipient.
   * @param requiredProvider the name of the JCE provider that the requested SecretKey object should
   *          use. If this parameter is set to <code>null</code>, an implementation of the
   *          requested algorithm is chosen from among the installed providers.
   * 
   * @return the decrypted content-encryption key.
   * @throws CMSException if the RecipientInfo does not belong to the given recipient or the key
   *           cannot be decrypted.
   * @throws InvalidKeyException if the specified Key is not a <code>PrivateKey</code>.
   */
  public SecretKey decryptKey(Key myPrivateKey, KeyIdentifier recipientIdentifier,
      String requiredProvider) throws CMSException, InvalidKeyException {
    // An instance provider, when one is set, takes precedence over the global default.
    SecurityProvider provider = securityProvider_;
    if (provider == null) {
      provider = SecurityProvider.getSecurityProvider();
    }

    // A null identifier skips the ownership check, and decryption is attempted anyway.
    if (recipientIdentifier != null) {
      if (!isRecipientInfoFor(recipientIdentifier)) {
        throw new CMSException("KeyTransRecipientInfo does not " + "belong to given recipient.");
      }
    }

    // A null key passes this check and goes on to the provider as null.
    if ((myPrivateKey != null) && !(myPrivateKey instanceof PrivateKey)) {
      throw new InvalidKeyException("Need a private key for "
          + "decrypting the content encryption key!");
    }

    try {
      return provider.decryptKey(encryptedKey, keyEncryptionAlgorithm_, (PrivateKey) myPrivateKey,
          requiredProvider);
    } catch (Exception ex) {
      // Any provider failure, including a wrong key or bad padding, becomes a CMSException that
      // carries only the message text.
      throw new CMSException("Unable to decrypt encrypted " + "content-encryption key: "
          + ex.getMessage());
    }
  }

  /**
   * Encrypt the provided key with the public key of the specified recipient.
   * 
   * @param keyToEncrypt The key that shall be encrypted.
   * 
   * @throws CMSException if the symmetric key could not be encrypted.
   */
  public void encryptKey(SecretKey keyToEncrypt) throws CMSException {

    SecurityProvider provider = securityProvider_;
    if (provider == null) {
      provider = SecurityProvider.getSecurityProvider();
    }

    // All inputs are checked before the provider is called, so a missing field throws
    // NullPointerException rather than CMSException.
    if (keyEncryptionAlgorithm_ == null) {
      throw new NullPointerException("Unable to encrypt symmetric key. "
          + "Key-encryption algorithm not set!");
    }

    if (recipientKey == null) {
      throw new NullPointerException("Unable to encrypt symmetric key. "
          + "Public key of the recipient not set!");
    }
    if (keyToEncrypt == null) {
      throw new NullPointerException("Cannot encrypt a null key!");
    }

    try {
      // encryptedKey is replaced only on success; if encryption fails, the previous value stays.
      encryptedKey = provider.encryptKey(keyToEncrypt, keyEncryptionAlgorithm_, recipientKey);
    } catch (Exception ex) {
      throw new CMSException("Unable to encrypt the symmetric key: " + ex.getMessage());
    }
  }

  /**
   * Get the identifier of this recipient.
   * 
   * @return an array of one KeyIdentifier instance describing this recipient.
   */
  public KeyIdentifier[] getRecipientIdentifiers() {
    // Always returns a one-element array, even when the identifier is null.
    return new KeyIdentifier[] { recipientIdentifier };
  }

  /**
   * Check whether this RecipientInfo is for a certain recipient identified by a KeyIdentifier.
   * 
   * @param probableRecipient the KewyIdentifier to check.
   * @return <code>true</code>in case that this RecipientInfo belongs to a certain recipient
   *         identified by the given KeyIdentifier; <code>false</code> otherwise.
   */
  public boolean isRecipientInfoFor(final KeyIdentifier probableRecipient) {
    // This throws NullPointerException if recipientIdentifier has not been set, for example on an
    // empty instance.
    return recipientIdentifier.equals(probableRecipient);
  }

  /**
   * Check if the given certificate matches the RecipientInfo. If yes, return an identifier for the
   * recipient, otherwise return <code>null</code>.
   * 
   * @param probableRecipientCert the suspicious recipient.
   * @return a CertificateIdentifier for the recipient if the given certificate matches, otherwise
   *         <code>null</code>.
   */
  public CertificateIdentifier isRecipientInfoFor(X509Certificate probableRecipientCert) {
    CertificateIdentifier certIdentifier;
    try {
      // The identifier is built in the same form this info uses, so equals compares like with
      // like.
      certIdentifier = createIdentifier(probableRecipientCert,
          recipientIdentifier.getKeyIdType());
    } catch (X509ExtensionException ex) {
      // A certificate without a SubjectKeyIdentifier extension cannot match a SubjectKeyIdentifier
      // recipient.
      return null;
    }
    if (isRecipientInfoFor(certIdentifier)) {
      return certIdentifier;
    }
    return null;
  }

  /**
   * Set the encrypted content-encryption key.
   * 
   * @param encryptedKey the new encrypted key.
   */
  public void setEncryptedKey(final byte[] encryptedKey) {
    // The array is stored as given, so later changes by the caller show through.
    this.encryptedKey = encryptedKey;
  }

  /**
   * Get the encrypted content-encryption key.
   * 
   * @return the encrypted key of this RecipientInfo or <code>null</code> if it is not set.
   */
  public byte[] getEncryptedKey() {
    return encryptedKey;
  }

  /**
   * Get the recipients public key, e.g. from the certificate of the recipient.
   * 
   * @return the public key of the recipient of this RecipientInfo or <code>null</code> if the
   *         publick key was not set.
   */
  public PublicKey getRecipientKey() {
    return recipientKey;
  }

  /**
   * Get the encrypted symmetric key, i.e. the symmetric key as encrypted by the sender, using the
   * public key of the recipient.
   * 
   * @param recipientKeyId the recipient's KeyIdentifier. Could for example be the certificate
   *          serialNumber.
   * 
   * @return the encrypted symmetric key.
   * 
   * @throws CMSException if this RecipientInfo does not belong to the given recipient.
   */
  public byte[] getEncryptedKey(KeyIdentifier recipientKeyId) throws CMSException {
    if (recipientKeyId != null) {
      if (!isRecipientInfoFor(recipientKeyId)) {
        throw new CMSException("KeyTransRecipientInfo does not " + "belong to given recipient.");
      }
    }
    return encryptedKey;
  }

  /**
   * Get a string representation of this object.
   * 
   * @return a String representation of this KeyTransRecipientInfo.
   */
  public String toString() {
    StringBuffer buffer = new StringBuffer();
    buffer.append("version: " + version_ + "\n");
    buffer.append("recipientIdentifier: " + recipientIdentifier + "\n");
    buffer.append("keyEncryptionAlgorithm: " + keyEncryptionAlgorithm_ + "\n");
    // Only a prefix of the key bytes is printed.
    buffer.append(
        "encryptedKey: " + ((encryptedKey == null) ? "not set" : Util.toString(encryptedKey, 0, 5))
            + "...");
    return buffer.toString();
  }
}
