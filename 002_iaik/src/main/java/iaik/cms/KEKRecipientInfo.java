package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.Key;

import javax.crypto.SecretKey;

/**
 * The RecipientInfo holding the symmetric key encrypted by
 * a symmetric key encryption key.
 *
 */
public class KEKRecipientInfo extends RecipientInfo
{


  /**
   * Debug mode.
   */
  private static boolean debugMode = false;


  static {
    debugMode = DebugCMS.getDebugMode() && debugMode;

  }



  /**
   * The KekIdentifier which identifies the recipient.
   */
  KEKIdentifier kekIdentifier;


  /**
   * The key encrytion key.
   */
  SecretKey keyEncryptionKey;


  /**
   * The encrypted symmetric key.
   */
  byte[] encryptedKey;


  /**
   * The AlgorithmParamaters for the key encryption algorithm.
   */
  AlgorithmParameters algorithmParameters;
  
  
  
  
  
  /**
   * Constructor for use by the decryption side.
   */
  public KEKRecipientInfo()
  {
    // Every constructor chains here, so version 4 is the default until decode overwrites it with
    // the encoded value.
    version_ = 4;
  }
  
  
  

  /**
   * Constructor with given recipient only, and the data for decryption.
   *
   * @param kekIdentifier the KEKIdentifier of the <code>Recipient</code>.
   * @param encryptionAlgorithm the identifier of the key-encryption-algorithm.
   * @param encryptedKey the encrypted key.
   */
  public KEKRecipientInfo(KEKIdentifier kekIdentifier, AlgorithmID encryptionAlgorithm,
                          byte[] encryptedKey)
  {
    this();

    this.kekIdentifier = kekIdentifier;
    // The algorithm ID is cloned so later changes to the caller's object do not affect this
    // recipient info; a null argument throws NullPointerException.
    this.keyEncryptionAlgorithm_ = (AlgorithmID) encryptionAlgorithm.clone();
    this.encryptedKey = encryptedKey;
  }




  /**
   * Constructor for use by the sender.
   *
   * @param kekIdentifier the KEKIdentifier of the <code>Recipient</code>.
   * @param encryptionAlgorithm the identifier of the key-encryption-algorithm.
   * @param keyEncryptionKey the key which is used for the encryption of the symmetric key.
   * @param algorithmParameters the algorithm parameters for the key encryption algorithm.
   *                            This is maybe <code>null</code> if no parameters are used.
   */
  public KEKRecipientInfo(KEKIdentifier kekIdentifier, AlgorithmID encryptionAlgorithm,
                      SecretKey keyEncryptionKey, AlgorithmParameters algorithmParameters)
  {
    this();

    this.kekIdentifier = kekIdentifier;
    this.keyEncryptionAlgorithm_ = (AlgorithmID) encryptionAlgorithm.clone();
    this.keyEncryptionKey = keyEncryptionKey;
    this.algorithmParameters = algorithmParameters;
  }



  /**
   * Constructor for use by the sender.
   *
   * @param kekIdentifier the key identifier of the <code>Recipient</code>.
   * @param keyEncryptionAlgorithm the identifier of the key-encryption-algorithm.
   * @param keyEncryptionKey the key which is used for the encryption of the symmetric key.
   */
  public KEKRecipientInfo(KEKIdentifier kekIdentifier, AlgorithmID keyEncryptionAlgorithm,
                          SecretKey keyEncryptionKey)
  {
    this(kekIdentifier, keyEncryptionAlgorithm, keyEncryptionKey, null);
  }




  /**
   * Creates a <code>KEKRecipientInfo</code> object from
   * its ASN.1 encoded form.
   *
   * @param asn1 this <code>KEKRecipientInfo</code> in its ASN.1 encoded form.
   * @exception CodingException if this structure could not be decoded.
   */
  public KEKRecipientInfo(ASN1Object asn1)
    throws CodingException
  {
    this();

    decode(asn1);
  }




  /**
   * Constructor to create a KEKRecipientInfo with the given
   * ASN1Object and SecurityProvider object.
   *
   * @param asn1 this <code>KEKRecipientInfo</code> in its ASN.1 encoded form.
   * @param securityProvider the security provider used for the underlying operation.
   *                         if set to <code>null</code> the default security provider
   *                         is used.
   * @exception CodingException if this structure could not be decoded.
   */
  public KEKRecipientInfo(ASN1Object asn1, SecurityProvider securityProvider)
    throws CodingException
  {
    this();
    this.securityProvider_ = securityProvider;

    decode(asn1);
  }




  /**
   * Decode this CMS object from the given ASN1Object.
   *
   * @param asn1 this CMS object in its ASN.1 encoded form.
   * @exception CodingException if this CMS object could not be decoded.
   */
  public void decode(ASN1Object asn1)
    throws CodingException
  {
    // Falls back to the default provider when none was supplied, which is the case for every
    // constructor except the one taking a SecurityProvider.
    SecurityProvider securityProvider = (securityProvider_ != null) ? securityProvider_
                                                                    : SecurityProvider.getSecurityProvider();

    int i = 0;

    // Components are read in fixed order: version, kekid, keyEncryptionAlgorithm, encryptedKey; a
    // missing one fails in getComponentAt.
    version_ = ((BigInteger) asn1.getComponentAt(i++).getValue()).intValue();

    kekIdentifier = new KEKIdentifier((ASN1Object) asn1.getComponentAt(i++));

    keyEncryptionAlgorithm_ = new AlgorithmID((ASN1Object) asn1.getComponentAt(i++));

    encryptedKey = (byte[]) asn1.getComponentAt(i++).getValue();

    try {
      // Failing to obtain parameters is not fatal: it is only logged in debug mode, and
      // algorithmParameters stays null for the later unwrap.
      algorithmParameters = securityProvider.getAlgorithmParameters(keyEncryptionAlgorithm_);
    }
    catch (Exception ex) {
      if (debugMode) {
        System.out.println("Cannot create AlgorithmParameters for " +
          keyEncryptionAlgorithm_.getAlgorithm().getName());
      }
    }
  }




  /**
   * Return an ASN1Object for this object.
   *
   * @return the ASN.1 encoded form of this CMS object.
   */
  public ASN1Object toASN1Object()
  {
    // All three mandatory fields are checked before building the sequence, so a partly built
    // SEQUENCE is never returned.
    if (kekIdentifier == null)
      throw new NullPointerException("kekid field of this KEKRecipientInfo not set!");

    if (keyEncryptionAlgorithm_ == null)
      throw new NullPointerException("keyEncryptionAlgorithm field of this KEKRecipientInfo not set!");

    if (encryptedKey == null)
      throw new NullPointerException("encryptedKey field of this KEKRecipientInfo not set!");

    SEQUENCE ret = new SEQUENCE();

    ret.addComponent(new INTEGER(version_));
    ret.addComponent(kekIdentifier.toASN1Object());
    ret.addComponent(keyEncryptionAlgorithm_.toASN1Object());
    ret.addComponent(new OCTET_STRING(encryptedKey));

    return ret;
  }


  
  
  
  /**
   * Decryptes the (already retrieved) encrypted key contained in this RecipientInfo, using the given symmetric decryption key.
   * 
   * @param key the key to use for the decryption of the encrypted key contained in this RecipientInfo. 
   *            This key must be a symmetric key (<code>SecretKey</code>).
   * @param keyIdentifier the identifier of the recipient; may be <code>null</code>.
   * @param keyAlgorithmName the name of the algorithm of the decrypted key; if <code>null</code> or "RAW"
   *                         it is derived from the key encryption algorithm.
   * @return The decrypted symmetric key.
   * @exception CMSException if the given RecipientIdentifier does not belong to this RecipientInfo.
   * @exception InvalidKeyException if the given key is inappropriate for decrypting the encrypted content-encryption (symmetric) key
    */
  public SecretKey decryptKey(Key key, KeyIdentifier keyIdentifier, String keyAlgorithmName)
    throws CMSException,
           InvalidKeyException
  {
    SecurityProvider securityProvider = (securityProvider_ != null) ? securityProvider_
                                                                    : SecurityProvider.getSecurityProvider();
    // A null identifier skips the recipient check, so the given key is tried without it.
    if ((keyIdentifier != null) && !isRecipientInfoFor(keyIdentifier)) {
      throw new CMSException("KEKRecipientInfo does not belong to given recipient.");
    }

    SecretKey decryptedKey = null;

    if (key instanceof SecretKey) {
      try {
        String rawImpl = keyAlgorithmName;
        
        if ((rawImpl == null) || rawImpl.equalsIgnoreCase("RAW")) {
          // get type of key from key algorithm for unwrapping
          rawImpl = keyEncryptionAlgorithm_.getRawImplementationName();
          // indexOf returns -1 when "Wrap" is absent, which makes index 3. For example, a name
          // ending "WrapAES" gives the suffix "AES". When "Wrap" is absent or ends the name, the
          // whole raw name is kept.
          int index = rawImpl.indexOf("Wrap") + 4;
          // use the part following "Wrap", if there is any
          if (index != 3 && index < rawImpl.length()) {
            rawImpl = rawImpl.substring(index);
          }
        }

        decryptedKey = securityProvider.unwrapKey(encryptedKey, keyEncryptionAlgorithm_, 
            (SecretKey) key, algorithmParameters, rawImpl);
        
      }
      catch (Exception ex) {
        // Every unwrap failure is reported as a CMSException, with only the cause's message kept.
        throw new CMSException("Unable to decrypt encrypted content-encryption key: " + ex.getMessage());
      }
    }
    else {
      // A non-secret key is rejected with InvalidKeyException rather than CMSException, so callers
      // can tell a wrong key type from an unwrap failure.
      throw new InvalidKeyException("Need a secret key for decrypting the content encryption key!");
    }

    return decryptedKey;
  }




  /**
   * Encrypts the symmetric key using the specified key encryption key and the 
   * key encryption algorithm. This method sets the encrypted key, 
   * i.e. <code>getEncryptedKey()</code> returns the symmetric key 
   * encrypted with the specified key encryption key after successfull 
   * encryption.
   *
   * @param key the symmetric key which is encrypted.
   * @exception CMSException if <code>encryptKey</code> could not be performed successfully.
   * @exception NullPointerException if the key is <code>null</code>.
   */
  public void encryptKey(SecretKey key)
    throws CMSException
  {
    SecurityProvider securityProvider = (securityProvider_ != null) ? securityProvider_
                                                                    : SecurityProvider.getSecurityProvider();
    // The key encryption algorithm and key are only set by the sender constructors, so a recipient
    // info that was decoded cannot encrypt until they are provided.
    if (keyEncryptionAlgorithm_ == null)
      throw new NullPointerException("Unable to encrypt symmetric key. Content-encryption algorithm is not set!");
    if (keyEncryptionKey == null)
      throw new NullPointerException("Unable to encrypt symmetric key. Key encryption key is not set!");
    if (key == null)
      throw new NullPointerException("Cannot encrypt a null key!");

    try {
      // On success the encrypted key is replaced; on failure the previous value is left untouched.
      encryptedKey = securityProvider.wrapKey(key, keyEncryptionAlgorithm_, keyEncryptionKey, algorithmParameters);
    }
    catch (Exception ex) {
      throw new CMSException("Unable to encrypt the symmetric key: " + ex.getMessage());
    }
  }




  /**
   * Get the recipient identifier of this RecipientInfo.
   *
   * @return the recipient identifier of this RecipientInfo.
   */
  public KeyIdentifier getRecipientIdentifier()
  {
    return kekIdentifier;
  }




  /**
   * Get the recipient identifiers of this RecipientInfo.
   * Note, since a CMS RecipientInfo object can contain only one
   * recipient, only one identifier is returned.
   *
   * @return the recipient identifiers of this RecipientInfo.
   */
  public KeyIdentifier[] getRecipientIdentifiers()
  {
    return new KeyIdentifier[] { kekIdentifier };
  }




  /**
   * Check if this KEKRecipientInfo object holds all needed information to perform
   * decryption of the symmetric, content-encryption key for the given
   * key identifier (recipient). 
   *
   * @param keyIdentifier the key identifier.
   * @return true if this KEKRecipientInfo is for the given key identifier, 
   * false otherwise.
   */
  public boolean isRecipientInfoFor(KeyIdentifier keyIdentifier)
  {
    // Relies on KEKIdentifier.equals, so the date and other attribute must match as well as the
    // key identifier.
    return kekIdentifier.equals(keyIdentifier);
  }

  
  
  
  /**
   * No certificate identifier kept ... return <code>null</code>.
   * 
   * {@inheritDoc}
   */
  public CertificateIdentifier isRecipientInfoFor(X509Certificate x509cert) {
    // A KEK recipient is identified by a key identifier rather than a certificate, so a
    // certificate never matches.
    return null;
  }



  /**
   * Get the encrypted key. This method might return null, if
   * it is called before the content-encryption key is encrypted (i.e. before <code>encryptKey</code> is called).
   *
   * @return the encrypted key.
   */
  public byte[] getEncryptedKey()
  {
    return encryptedKey;
  }


  
  
  /**
   * Get the encrypted key for the given identifier. 
   *
   * @return the encrypted key.
   */
  public byte[] getEncryptedKey(KeyIdentifier identifier) throws CMSException
  {
    if ((identifier != null) && !isRecipientInfoFor(identifier)) {
      throw new CMSException("KEKRecipientInfo does not belong to given recipient.");
    }
    
    return encryptedKey;
  }


  /**
   * Returns a human readable form of this CMSObject.
   *
   * @return a human readable form of this CMSObject.
   */
  public String toString()
  {
    StringBuffer buf = new StringBuffer();

    buf.append("version: " + version_ + "\n");
    buf.append("kekid: " + kekIdentifier + "\n");
    buf.append("keyEncryptionAlgorithm: " + keyEncryptionAlgorithm_ + "\n");
    // Only the first five bytes of the encrypted key are shown.
    buf.append("encryptedKey: " +
               ((encryptedKey == null) ? "not set" : Util.toString(encryptedKey, 0, 5)) + "...");

    return buf.toString();
  }



}
