package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.utils.Util;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;

import javax.crypto.SecretKey;

/**
 * 
 * This class represents RecipientEncryptedKey:
 * 
 * <pre>
 * RecipientEncryptedKey ::= SEQUENCE {
 * 		rid 		CertificateIdentifier,
 * 		encryptedKey 	EncryptedKey
 * }
 * 
 * 
 * EncryptedKey ::= OCTET STRING
 * </pre>
 */
class RecipientEncryptedKey implements ASN1Type {

  /**
  * Debug flag
  */
  private static boolean debug = false;

  static {
    debug = DebugCMS.getDebugMode() && debug;
  }

  /**
   * The certificate identifier of the RecipientInfo.
   */
  CertificateIdentifier rid;

  /**
   * The encrypted key.
   */
  byte[] encryptedKey;
  
  /**
   * The public key used for the key agreement when wrapping a key.
   */
  PublicKey originatorPublicKey;

  /**
   * Default constructor.
   *
   */
  public RecipientEncryptedKey() {}

  /**
   * Contructs a RecipientEncryptdKey object.
   * 
   * @param rid the recipient's CertificateIdentifier.
   * @param encryptedKey the encrypted key.
   */
  public RecipientEncryptedKey(CertificateIdentifier rid, byte[] encryptedKey) {
    this.rid = rid;
    this.encryptedKey = encryptedKey;
  }
  
  /**
   * Contructs a RecipientEncryptdKey object. Used when wrapping a content encryption key.
   * 
   * @param rid the recipient's CertificateIdentifier.
   * @param originatorPublicKey the public key used for the key agreement.
   */
  public RecipientEncryptedKey(CertificateIdentifier rid, PublicKey originatorPublicKey) {
    this.rid = rid;
    this.originatorPublicKey = originatorPublicKey;
  }

  /**
   * Contruct a RecipientEncryptdKey object from the given encoded object. An
   * exception is thrown if the given object does not conform to a valid
   * RecipientEncryptedKey definition.
   * 
   * @param asn the encoded object to create this object from.
   * @throws CodingException
   *           if the given object does not conform to a valid
   *           RecipientEncryptedKey structure.
   */
  public RecipientEncryptedKey(ASN1Object asn) throws CodingException {
    decode(asn);
  }

  /**
   * Set the value of this RecipientEncryptedKey to the content of the
   * ASN.1 encoded object. An exception is thrown, if the given objecct
   * is not a valid RecipientEncryptedKey structure.
   * 
   * @param asn the ASN.1 encoded object to set this object from.
   * @throws CodingException
   *           if the object does not conform to the defined format.
   */
  public void decode(ASN1Object asn) throws CodingException {
    // The identifier choice
    rid = new CertificateIdentifierImpl(asn.getComponentAt(0)).getDelegate();

    // The encrypted key
    encryptedKey = (byte[])asn.getComponentAt(1).getValue();
  }

  /**
   * Create a new ASN.1 representation of this type.
   * 
   * @return the ASN.1 representation of this type.
   */
  public ASN1Object toASN1Object() {
    SEQUENCE seq = new SEQUENCE();
    // The identifier choice
    seq.addComponent(new CertificateIdentifierImpl(rid).toASN1Object());
    // The encrypted key
    seq.addComponent(new OCTET_STRING(encryptedKey));

    return seq;
  }

  /**
   * Wraps the given ContentEncryptionKey with a key encryption key derived
   * from a key agreement and stores the result as the encrypted key.
   * 
   * @param contentKey the ContentEncryptionKey to wrap.
   * @param keyAgreementId the used key agreement algorithm.
   * @param senderPrivateKey the sender's private key.
   * @param keyWrapId the key wrap algorithm to use.
   * @param length the optional keysize to be used when deriving the key encryption key.
   *        May be -1 to indicate the default keysize for the key encryption algorithm.
   * @param ukm the optional additional inputke keying material. May be null
   * @param securityProvider the used security provider
   * @return the used key encryption key.
   * @throws CMSException if an error occurs.
   */
  public SecretKey wrapContentKey(SecretKey contentKey, AlgorithmID keyAgreementId, PrivateKey senderPrivateKey,
        AlgorithmID keyWrapId, int length, byte[] ukm, SecurityProvider securityProvider)
        throws CMSException {

    // A null provider is replaced by the default one, so every later call can use it without a
    // null check.
    if (securityProvider == null)
      securityProvider = SecurityProvider.getSecurityProvider();

    // "RAW" is used as the KEK algorithm only when the wrap id matches no known case and its
    // implementation name has no "Wrap" part.
    String keyEncryptionAlgorighm = "RAW";
    SecretKey keyEncryptionKey = null;
    // A negative length means "use the default"; for fixed-size wraps a non-negative length must
    // equal the wrap's size or the call fails.
    int kekLength = length;
    // This is the same object as keyWrapId, so RC2 parameters set on keyWrapId are also seen by
    // the key derivation.
    AlgorithmID usedKeyWrapAlgorithmID = keyWrapId;
    AlgorithmParameters keyWrapAlgorithmParameter = null;

    // find kek algorithm and length
    try {
      if (keyWrapId.equals(AlgorithmID.cms_3DES_wrap)) {
        if (kekLength >= 0 && kekLength != 192) {
          throw new CMSException("Invalid kek length for kea.getName(): "+kekLength+". Must be 192!");
        }
        keyEncryptionAlgorighm = "3DES";
        kekLength = 192;
      } else if (keyWrapId.equals(AlgorithmID.cms_rc2_wrap)) {
        if (kekLength >= 0 && kekLength != 128) {
          throw new CMSException("Invalid kek length for kea.getName(): "+kekLength+". Must be 128!");
        }
        keyEncryptionAlgorighm = "RC2";
        kekLength = 128;
        // we use the special RC2 wrap algorithm with version
        INTEGER keyLengthBits = new INTEGER(kekLength);
        keyWrapAlgorithmParameter = securityProvider.getAlgorithmParameters("RC2WrapRC2");
        keyWrapAlgorithmParameter.init(DerCoder.encode(keyLengthBits));
        // This changes the caller's AlgorithmID object, so the RC2 parameters stay on it after the
        // call returns.
        keyWrapId.setAlgorithmParameters(keyWrapAlgorithmParameter);
      } else if (keyWrapId.equals(AlgorithmID.cms_idea_wrap)) {
        // IDEA accepts any length of 128 or more; smaller values, including -1, become 128.
        if (kekLength < 128) {
          // use default
          kekLength = 128;
        }
        keyEncryptionAlgorighm = "IDEA";
      } else if (keyWrapId.equals(AlgorithmID.cms_cast5_wrap)) {
        if (kekLength >= 0 && kekLength != 128) {
          throw new CMSException("Invalid kek length for kea.getName(): "+kekLength+". Must be 128!");
        }
        keyEncryptionAlgorighm = "CAST128";
        kekLength = 128;
      } else if (keyWrapId.equals(CMSAlgorithmID.cms_aes128_wrap) ||
                 keyWrapId.equals(CMSAlgorithmID.aes128_wrap_pad)) {
        if (kekLength >= 0 && kekLength != 128) {
          throw new CMSException("Invalid kek length for kea.getName(): "+kekLength+". Must be 128!");
        }
        keyEncryptionAlgorighm = "AES";
        kekLength = 128;
      } else if (keyWrapId.equals(CMSAlgorithmID.cms_aes192_wrap) ||
                 keyWrapId.equals(CMSAlgorithmID.aes192_wrap_pad)) {
        if (kekLength >= 0 && kekLength != 192) {
          throw new CMSException("Invalid kek length for kea.getName(): "+kekLength+". Must be 192!");
        }
        keyEncryptionAlgorighm = "AES";
        kekLength = 192;
      } else if (keyWrapId.equals(CMSAlgorithmID.cms_aes256_wrap) ||
                 keyWrapId.equals(CMSAlgorithmID.aes256_wrap_pad)) {
        if (kekLength >= 0 && kekLength != 256) {
          throw new CMSException("Invalid kek length for kea.getName(): "+kekLength+". Must be 256!");
        }
        keyEncryptionAlgorighm = "AES";
        kekLength = 256;
      } else if (keyWrapId.equals(CMSAlgorithmID.cms_camellia128_wrap)) {
        if (kekLength >= 0 && kekLength != 128) {
          throw new CMSException("Invalid kek length for kea.getName(): "+kekLength+". Must be 128!");
        }
        keyEncryptionAlgorighm = "Camellia";
        kekLength = 128;
      } else if (keyWrapId.equals(CMSAlgorithmID.cms_camellia192_wrap)) {
        if (kekLength >= 0 && kekLength != 192) {
          throw new CMSException("Invalid kek length for kea.getName(): "+kekLength+". Must be 192!");
        }
        keyEncryptionAlgorighm = "Camellia";
        kekLength = 192;
      } else if (keyWrapId.equals(CMSAlgorithmID.cms_camellia256_wrap)) {
        if (kekLength >= 0 && kekLength != 256) {
          throw new CMSException("Invalid kek length for kea.getName(): "+kekLength+". Must be 256!");
        }
        keyEncryptionAlgorighm = "Camellia";
        kekLength = 256;
       } else if (keyWrapId.equals(CMSAlgorithmID.cms_HMACwith3DES_wrap)) {
        if (kekLength >= 0 && kekLength != 192) {
          throw new CMSException("Invalid kek length for kea.getName(): "+kekLength+". Must be 192!");
        }
        keyEncryptionAlgorighm = "3DES";
        kekLength = 192;
      } else if (keyWrapId.equals(CMSAlgorithmID.cms_HMACwithAES_wrap)) {
        if (kekLength >= 0 && kekLength != 128) {
          throw new CMSException("Invalid kek length for kea.getName(): "+kekLength+". Must be 128!");
        }
        keyEncryptionAlgorighm = "AES";
        kekLength = 128;
      } else {
        // we try to do extract the necessary parameter from the impl name.
        String keyWrapAlgID = keyWrapId.getRawImplementationName();
        // For example, an implementation name "AESWrapAES" gives the KEK algorithm "AES", the part
        // before "Wrap".
        int wrapIndex = keyWrapAlgID.indexOf("Wrap");
        if (wrapIndex != -1 && wrapIndex < keyWrapAlgID.length()) {
          keyEncryptionAlgorighm = keyWrapAlgID.substring(0, wrapIndex);
        }
      }

      // The recipient public key comes from the field set by the wrapping constructor; without it
      // no shared key can be agreed.
      keyEncryptionKey = createSharedKeyEncryptionKey(keyAgreementId, senderPrivateKey, originatorPublicKey,
          usedKeyWrapAlgorithmID, kekLength, ukm, keyEncryptionAlgorighm, securityProvider);

    } catch (Exception ex) {
      // Every failure in this block, including the length checks, is wrapped again, so the caller
      // sees only the message text and not the cause.
      throw new CMSException("Error creating shared key encryption key: "+ex.getMessage());
    }

    // key encryption key computed with kek key:
    // store the encrypted content encryption key
    try {
      // The wrap must come first; only after it succeeds is the key agreement id updated.
      encryptedKey = securityProvider.wrapKey(contentKey, keyWrapId, keyEncryptionKey, keyWrapAlgorithmParameter);

      // set the algorithm paramteres for key agreement
      ASN1Object wrapParams = keyAgreementId.getParameter();
      // Empty key agreement parameters are filled with the wrap id, so the recipient can find the
      // wrap algorithm later.
      if (wrapParams == null) {
        keyAgreementId.setParameter(keyWrapId.toASN1Object());
      } else {
        AlgorithmID absParams = new AlgorithmID(wrapParams);
        // If parameters are already present they must match the wrap id exactly, which includes
        // its parameters (the true flag).
        if (!absParams.equals(keyWrapId, true)) {
          // AlgrithmParameters from keyAgreement do not match to keyWrapID. Can't handle.
          throw new CMSException("KeyAgreement algorithm parameters do not match to key wrap algorithm!");
        }
      }
    } catch (Exception ex) {
      throw new CMSException("Error wrapping content encryption key: "+ex.getMessage());
    }

    // The KEK is returned so the caller can use it again, for example for other recipients.
    return keyEncryptionKey;
  }

  /**
   * Unwrap the ContentEncryptionKey using a KeyEncryptionKey (kek) derived by key agreement
   * from the given private and public keys.
   * 
   * @param keyAgreementId the used key agreement algorithm.
   * @param keyWrapId the key wrap algorithm to use, null if derived from keyAgreementId
   * @param senderPrivateKey the private key, needed for determining the kek.
   * @param senderPublicKey the senders public key.
   * @param ukm the optional additional inputke keying material, may be null.
   * @param contentEncryptionAlgorithm the content encryption algorithm this key is to be used for.
   * @param securityProvider the used security provider or null to use the default security provider.
   * @return the unwrapped ContentEncryptionKey.
   * @throws CMSException if an error occurs.
   */
  public SecretKey unwrapContentKey(AlgorithmID keyAgreementId, AlgorithmID keyWrapId, PrivateKey senderPrivateKey,
      PublicKey senderPublicKey, byte[] ukm, String contentEncryptionAlgorithm,
        SecurityProvider securityProvider) throws CMSException {

    if (securityProvider == null)
      securityProvider = SecurityProvider.getSecurityProvider();

    SecretKey symmetricKey = null;
    int kekLength = -1;

    // By default the KEK and the unwrapped key use the content encryption algorithm; the cases
    // below override this.
    String keyEncryptionAlgorighm = contentEncryptionAlgorithm;
    String secretKeyAlg = contentEncryptionAlgorithm;

    AlgorithmParameters keyWrapAlgorithmParameter = null;

    try {
      // A null wrap id is read from the key agreement parameters, which is where wrapContentKey
      // stores it.
      if (keyWrapId == null) {
        // determine key wrap algorithm from keyAgreement algorithm parameters
        ASN1Object keyWrapAlgID = keyAgreementId.getParameter();
        // Both a missing parameter and an ASN.1 NULL count as no wrap algorithm.
        if (keyWrapAlgID == null || keyWrapAlgID.isA(ASN.NULL)) {
          // no parameters, can't determine keyWrapAlgID!
          throw new CMSException("Missing key wrap algorithm id!");
        }
        keyWrapId = new AlgorithmID(keyWrapAlgID);
      }
      // Parameters are looked up from the final wrap id, so this must run after a null wrap id has
      // been resolved.
      keyWrapAlgorithmParameter = securityProvider.getAlgorithmParameters(keyWrapId);

      // find kek algorithm and length
      if (keyWrapId.equals(AlgorithmID.cms_3DES_wrap)) {
        keyEncryptionAlgorighm = "3DES";
        secretKeyAlg = "3DES";
        kekLength = 192;
      } else if (keyWrapId.equals(AlgorithmID.cms_rc2_wrap)) {
        keyEncryptionAlgorighm = "RC2";
        secretKeyAlg = "RC2";
        kekLength = 128;
      } else if (keyWrapId.equals(AlgorithmID.cms_idea_wrap)) {
        keyEncryptionAlgorighm = "IDEA";
        secretKeyAlg = "IDEA";
        kekLength = 128;
      } else if (keyWrapId.equals(AlgorithmID.cms_cast5_wrap)) {
        // For CAST5, an INTEGER parameter gives the KEK length in bits; otherwise 128 is used.
        ASN1Object casrt5kekLengthBits = keyWrapId.getParameter();
        if (casrt5kekLengthBits != null && casrt5kekLengthBits.isA(ASN.INTEGER)) {
          // maybe version is set
          kekLength = ((BigInteger)casrt5kekLengthBits.getValue()).intValue();
        } else {
          // use default
          kekLength = 128;
        }
        keyEncryptionAlgorighm = "CAST128";
        secretKeyAlg = "CAST128";
      } else if (keyWrapId.equals(CMSAlgorithmID.cms_aes128_wrap) ||
                 keyWrapId.equals(CMSAlgorithmID.aes128_wrap_pad)) {
        // For AES, Camellia and HMAC wraps only the KEK algorithm changes; the unwrapped key keeps
        // the content encryption algorithm name.
        keyEncryptionAlgorighm = "AES";
        kekLength = 128;
      } else if (keyWrapId.equals(CMSAlgorithmID.cms_aes192_wrap) ||
                 keyWrapId.equals(CMSAlgorithmID.aes192_wrap_pad)) {
        keyEncryptionAlgorighm = "AES";
        kekLength = 192;
      } else if (keyWrapId.equals(CMSAlgorithmID.cms_aes256_wrap) ||
                 keyWrapId.equals(CMSAlgorithmID.aes256_wrap_pad)) {
        keyEncryptionAlgorighm = "AES";
        kekLength = 256;
      } else if (keyWrapId.equals(CMSAlgorithmID.cms_camellia128_wrap)) {
        keyEncryptionAlgorighm = "Camellia";
        kekLength = 128;
      } else if (keyWrapId.equals(CMSAlgorithmID.cms_camellia192_wrap)) {
        keyEncryptionAlgorighm = "Camellia";
        kekLength = 192;
      } else if (keyWrapId.equals(CMSAlgorithmID.cms_camellia256_wrap)) {
        keyEncryptionAlgorighm = "Camellia";
        kekLength = 256;
      } else if (keyWrapId.equals(CMSAlgorithmID.cms_HMACwith3DES_wrap)) {
        keyEncryptionAlgorighm = "3DES";
        kekLength = 192;
      } else if (keyWrapId.equals(CMSAlgorithmID.cms_HMACwithAES_wrap)) {
        keyEncryptionAlgorighm = "AES";
        kekLength = 128;
      } else {
        // we try to do extract the necessary parameter from the impl name.
        String keyWrapAlgID = keyWrapId.getRawImplementationName();
        int wrapIndex = keyWrapAlgID.indexOf("Wrap");
        if (wrapIndex != -1 && wrapIndex < keyWrapAlgID.length()) {
          String wrapImpl = keyWrapAlgID.substring(0, wrapIndex);
          keyEncryptionAlgorighm = wrapImpl;
          // without a given content encryption algorithm, take it from the part after "Wrap"
          if (contentEncryptionAlgorithm == null || contentEncryptionAlgorithm.equalsIgnoreCase("RAW")) {
            secretKeyAlg = keyWrapAlgID.substring(wrapIndex+"Wrap".length());
          }
        }
      }

      symmetricKey = createSharedKeyEncryptionKey(keyAgreementId, senderPrivateKey, senderPublicKey,
          keyWrapId, kekLength, ukm, keyEncryptionAlgorighm, securityProvider);
    } catch (Exception ex) {
      throw new CMSException("Error creating shared key encryption key: "+ex.toString());
    }

    try {
      return securityProvider.unwrapKey(encryptedKey, keyWrapId, symmetricKey, keyWrapAlgorithmParameter, secretKeyAlg);
    } catch (Exception ex) {
      throw new CMSException("Error unwrapping content encryption key: "+ex.toString());
    }
  }

  SecretKey createSharedKeyEncryptionKey(AlgorithmID keyAgreementId, PrivateKey senderPrivateKey, PublicKey senderPublicKey,
      AlgorithmID keyWrapId, int kekLength, byte[] ukm, String keyEncryptionAlgorighm, SecurityProvider securityProvider)
        throws NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException {

    // let the provider do it
    return securityProvider.createSharedKeyEncryptionKey(keyAgreementId, senderPrivateKey, senderPublicKey,
        keyWrapId, kekLength, ukm, keyEncryptionAlgorighm);
  }

  /**
   * Does this RecpientInfo match the given CertificateIdentifier?
   *
   * @param ci the CertificateIdentifier to check for.
   * @return true if the given identifier matches the recipient, false otherwise.
   */
  public boolean matchesIdentifier(CertificateIdentifier ci) {
    // This throws if rid was never set.
    return rid.equals(ci);
  }
  
  /**
   * Gets the encrypted key.
   * 
   * @return the encrypted key.
   */
  public byte[] getEncryptedKey() {
    return encryptedKey;
  }

  /**
   * Gets the CertificateIdentifier.
   * 
   * @return the CertificateIdentifier.
   */
  public CertificateIdentifier getRid() {
  	return rid;
  }
  
  /**
   * Return a string representation of this object for
   * debugging purposes.
   *
   * @return a String showing the contents of this object.
   */
  public String toString() {
    StringBuffer s = new StringBuffer();

    s.append("rid: " + rid + "\n");
    // Only the first 5 bytes are shown.
    s.append("encryptedKey: "
        + (encryptedKey == null ? "not set" : Util.toString(encryptedKey, 0, 5)) + "...");
    return s.toString();
  }
}
