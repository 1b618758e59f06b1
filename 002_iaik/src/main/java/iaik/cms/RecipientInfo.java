package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.SET;
import iaik.asn1.structures.AlgorithmID;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.util.Enumeration;
import java.util.Vector;

import javax.crypto.SecretKey;

/**
 * The abstract base class for the different RecipientInfo types:
 * (RecipientInfo ::= CHOICE {
 *   ktri    KeyTransRecipientInfo,
 *   kari    [1] KeyAgreeRecipientInfo,
 *   kekri   [2] KEKRecipientInfo,
 *   pwri    [3] PasswordRecipientInfo,
 *   ori     [4] OtherRecipientInfo }
 */
public abstract class RecipientInfo implements ASN1Type {

  /**
   * Debug flag.
   */
  private static boolean debugEnabled = false;

  static {
    // The class's own flag starts false, so debugging stays off here even when the global CMS
    // debug mode is on, unless the initial value is changed.
    debugEnabled = DebugCMS.getDebugMode() && debugEnabled;
  }

  /**
   * Recipient info type identifier for KeyTransRecipientInfo.
   */
  public static final int KEY_TRANSPORT_RECIPIENT_INFO = 0;

  /**
   * Recipient info type identifier for KeyAgreeRecipientInfo.
   */
  public static final int KEY_AGREE_RECIPIENT_INFO = 1;

  /**
   * Recipient info type identifier for KEKRecipientInfo.
   */
  public static final int KEK_RECIPIENT_INFO = 2;

  /**
   * Recipient info type identifier for PasswordRecipientInfo.
   */
  public static final int PASSWORD_RECIPIENT_INFO = 3;

  /**
   * Recipient info type identifier for OtherRecipientInfo.
   */
  public static final int OTHER_RECIPIENT_INFO = 4;

  /**
   * The version.
   */
  protected int version_;

  /**
   * The key encryption AlgorithmID identifier.
   */
  protected AlgorithmID keyEncryptionAlgorithm_;

  /**
   * The SecurityProvider.
   */
  protected SecurityProvider securityProvider_;

  /**
   * Protected constructor.
   */
  protected RecipientInfo() {
  }

  /**
   * Returns the version of this RecipientInfo as integer value.
   * @return int the version.
   */
  public int getVersion() {
    // This is the raw CMS version number, not the CHOICE type; getRecipientInfoType and
    // createRecipientInfos translate it into a type.
    return version_;
  }

  /**
   * Encrypts the session content encryption key.
   * @param cek The content encryption key.
   * @throws CMSException If an error occurs.
   */
  public abstract void encryptKey(SecretKey cek) throws CMSException;

  /**
   * Decrypts the content encryption key.
   * @param secretKey The secret key needed to decrypt the content encryption key.
   * @param recipientIdentifier The key identifier of the encrypted key, may be null.
   * @param jcaStandardKeyAlgName The JCA standard name of the content encryption key algorithm to be decrypted.
   * @return SecretKey The decrypted secret key.
   * @throws CMSException If an error occurs.
   * @throws InvalidKeyException If the identified key cannot be used for key decryption.
   */
  public abstract SecretKey decryptKey(Key secretKey, KeyIdentifier recipientIdentifier, String jcaStandardKeyAlgName) throws CMSException, InvalidKeyException;

  /**
   * Decrypts the content encryption key.
   * @param secretKey The secret key needed to decrypt the content encryption key.
   * @param recipientIdentifier The key identifier of the encrypted key, may be null.
   * @return SecretKey The decrypted secret key.
   * @throws CMSException If an error occurs.
   * @throws InvalidKeyException If the identified key cannot be used for key decryption.
   */
  public SecretKey decryptKey(Key secretKey, KeyIdentifier recipientIdentifier) throws CMSException, InvalidKeyException {
    // "RAW" is the algorithm name given to the decrypted content encryption key when the caller
    // names none.
    return decryptKey(secretKey, recipientIdentifier, "RAW");
  }

  /**
   * Decrypts the content encryption key.
   * @param secretKey The secret key needed to decrypt the content encryption key.
   * @return SecretKey The decrypted secret key.
   * @throws CMSException If an error occurs.
   * @throws InvalidKeyException If the identified key cannot be used for key decryption.
   */
  public SecretKey decryptKey(Key secretKey) throws CMSException, InvalidKeyException {
    // A null identifier leaves it to the subclass to decide which encrypted key is meant.
    return decryptKey(secretKey, (KeyIdentifier)null, "RAW");
  }

  /**
   * Decrypts the content encryption key.
   * @param secretKey The secret key needed to decrypt the content encryption key.
   * @param jcaStandardKeyAlgName The JCA standard name of the content encryption key algorithm to be decrypted.
   * @return SecretKey The decrypted secret key.
   * @throws CMSException If an error occurs.
   * @throws InvalidKeyException If the identified key cannot be used for key decryption.
   */
  public SecretKey decryptKey(Key secretKey, String jcaStandardKeyAlgName) throws CMSException, InvalidKeyException {
    return decryptKey(secretKey, (KeyIdentifier)null, jcaStandardKeyAlgName);
  }

  /**
   * Gets the encrypted key.
   * @param recipientKeyIdentifier The identifier of the key, may be null.
   * @return byte[] The encrypted key.
   * @throws CMSException If an error occurs.
   */
  public abstract byte[] getEncryptedKey(KeyIdentifier recipientKeyIdentifier) throws CMSException;

  /**
   * Returns the identifiers of all recipients referenced by this
   * RecipientInfo.
   * @return KeyIdentifier[] The array of KeyIdentifier objects of all recipients.
   */
  public abstract KeyIdentifier[] getRecipientIdentifiers();

  /**
   * Returns whether this RecipientInfo is a RecipientInfo for the given
   * recipient identified by the key identifier.
   * @param keyIdentifier The recipient's key identifier.
   * @return boolean True if this RecipientInfo is for the given recipient, false otherwise.
   */
  public abstract boolean isRecipientInfoFor(KeyIdentifier keyIdentifier);

  /**
   * Returns whether this RecipientInfo is a RecipientInfo for the given
   * recipient with the given certificate.
   * @param certificate The recipient's certificate.
   * @return CertificateIdentifier The identifier matching the given certificate.
   */
  public abstract CertificateIdentifier isRecipientInfoFor(X509Certificate certificate);

  /**
   * Returns RecipientInfo type, e.g.
   * KEY_TRANSPORT_RECIPIENT_INFO, KEY_AGREE_RECIPIENT_INFO, KEK_RECIPIENT_INFO, PASSWORD_RECIPIENT_INFO,
   * OTHER_RECIPIENT_INFO.
   * @return int The type of this RecipientInfo.
   */
  public int getRecipientInfoType() {
    // Any version not listed below is returned unchanged, so callers may get a number that matches
    // none of the type constants.
    int result = version_;
    switch (version_) {
      // Version 0 is shared by two CHOICE alternatives, so the runtime class decides: only a
      // KeyTransRecipientInfo is key transport, and every other version 0 instance is taken to be
      // a password recipient.
      case 0:
        if (this instanceof KeyTransRecipientInfo) {
          result = KEY_TRANSPORT_RECIPIENT_INFO;
        } else {
          result = PASSWORD_RECIPIENT_INFO;
        }
        break;
      case 2:
        // Version 2 is taken to be key transport without checking the runtime class.
        result = KEY_TRANSPORT_RECIPIENT_INFO;
        break;
      case 3:
        result = KEY_AGREE_RECIPIENT_INFO;
        break;
      case 4:
        result = KEK_RECIPIENT_INFO;
        break;
      // Version -1 is the marker for OtherRecipientInfo, which has no version field of its own.
      case -1:
        result = OTHER_RECIPIENT_INFO;
        break;
      default:
        break;
    }
    return result;
  }

  /**
   * Gets the key encryption algorithm.
   * @return AlgorithmID The used key encryption AlgorithmID identifier.
   */
  public AlgorithmID getKeyEncryptionAlgorithm() {
    return keyEncryptionAlgorithm_;
  }

  /**
   * Sets the security provider.
   */
  public void setSecurityProvider(SecurityProvider sp) {
    securityProvider_ = sp;
  }

  /**
   * Gets the security provider.
   */
  public SecurityProvider getSecurityProvider() {
    return securityProvider_;
  }

  /**
   * Parse a RecipientInfo from the given RecipientInfoSet.
   * @param recipientInfoSet The SET OF RecipientInfo, encoded in an DerInputStream.
   * @return RecipientInfo[] RecipientInfo[] parsed from given RecipientInfoSet.
   * @exception IOException if an I/O related exception occurs.
   * @exception CMSParsingException if the given recipientInfoSet can not be parsed.
   */
  public static RecipientInfo[] parseRecipientInfos(InputStream recipientInfoSet) throws IOException,
      CMSParsingException {
    return parseRecipientInfos(recipientInfoSet, null);
  }

  /**
   * Parse a RecipientInfo from the given RecipientInfoSet.
   * @param recipientInfoSet The SET OF RecipientInfo, encoded in an DerInputStream.
   * @param securityProvider The security provider.
   * @return RecipientInfo[] RecipientInfo[] parsed from given RecipientInfoSet.
   * @exception IOException if an I/O related exception occurs.
   * @exception CMSParsingException if the given recipientInfoSet can not be parsed.
   */
  public static RecipientInfo[] parseRecipientInfos(InputStream recipientInfoSet, SecurityProvider securityProvider) throws IOException,
      CMSParsingException {
    // An existing DerInputStream is reused so that its position is kept; any other stream is
    // wrapped.
    DerInputStream derIn = null;
    if (recipientInfoSet instanceof DerInputStream) {
      derIn = (DerInputStream)recipientInfoSet;
    } else {
      derIn = new DerInputStream(recipientInfoSet);
    }
    // The reader now points into the SET, and each loop pass consumes one complete RecipientInfo.
    derIn = derIn.readSet();
    Vector recipientInfos = new Vector();
    // The loop ends when nextTag reports no further element. An empty SET gives an empty array,
    // not null.
    while (derIn.nextTag() > -1) {
      // A single element that fails to parse aborts the whole SET, so no partial array is ever
      // returned.
      recipientInfos.addElement(parseRecipientInfo(derIn, securityProvider));
    }
    RecipientInfo[] result = new RecipientInfo[recipientInfos.size()];
    recipientInfos.copyInto(result);
    return result;
  }

  /**
   * Parse a RecipientInfo from the given recipientInfo.
   * @param recipientInfo DerInputStream.
   * @return RecipientInfo recipientInfo.
   * @exception IOException if an I/O related exception occurs.
   * @exception CMSParsingException if the given recipientInfo can not be parsed.
   */
  public static RecipientInfo parseRecipientInfo(InputStream recipientInfo) throws IOException,
      CMSParsingException {
    return parseRecipientInfo(recipientInfo, null);
  }

  /**
   * Parse a RecipientInfo from the given recipientInfo.
   * @param recipientInfo DerInputStream.
   * @param securityProvider The security provider.
   * @return RecipientInfo recipientInfo.
   * @exception IOException if an I/O related exception occurs.
   * @exception CMSParsingException if the given recipientInfo can not be parsed.
   */
  public static RecipientInfo parseRecipientInfo(InputStream recipientInfo, SecurityProvider securityProvider) throws IOException,
  CMSParsingException {

    DerInputStream derIn = null;
    if (recipientInfo instanceof DerInputStream) {
      derIn = (DerInputStream)recipientInfo;
    } else {
      derIn = new DerInputStream(recipientInfo);
    }
    try {
      // The whole element is decoded into an ASN1Object first, then dispatched by its tag. Coding
      // errors are rethrown as CMSParsingException with only the message kept.
      return parseRecipientInfo(DerCoder.decode(derIn), securityProvider);
    } catch (CodingException ex) {
      throw new CMSParsingException("Error parsing recipient infos: " + ex.getMessage());
    }
  }

  /**
   * Parse a RecipientInfo from the given recipientInfoASN.
   * @param recipientInfoASN ASN1Object.
   * @return RecipientInfo recipientInfo.
   * @exception CMSParsingException if the given recipientInfo can not be parsed.
   */
  public static RecipientInfo parseRecipientInfo(ASN1Object recipientInfoASN) throws CMSParsingException {
    return parseRecipientInfo(recipientInfoASN, null);
  }

  /**
   * Parse a RecipientInfo from the given recipientInfoASN.
   * @param recipientInfoASN ASN1Object.
   * @param securityProvider The security provider.
   * @return RecipientInfo recipientInfo.
   * @exception CMSParsingException if the given recipientInfo can not be parsed.
   */
  public static RecipientInfo parseRecipientInfo(ASN1Object recipientInfoASN, SecurityProvider securityProvider) throws CMSParsingException {

     // This stays null only if the OTHER case produced no object; every other path either assigns
     // it or throws.
     RecipientInfo recipientInfo = null;

     try {
      // KeyTransRecipientInfo is the only CHOICE alternative without a context tag, so a plain
      // SEQUENCE always means key transport.
      if (recipientInfoASN.isA(ASN.SEQUENCE)) {
        // KeyTransRecipientInfo can be identified by its SEQUENCE tag
        recipientInfo = new KeyTransRecipientInfo(recipientInfoASN);
        // Unlike the tagged alternatives, this constructor takes no provider, so the provider is
        // set afterwards.
        recipientInfo.setSecurityProvider(securityProvider);
      } else {
        // KeyAgreeRecipientInfo, KEKRecipientInfo, PasswordRecipientInfo, and OtherRecipientInfo
        // can be identified by their implicit tags
        CON_SPEC certConSpec = (CON_SPEC)recipientInfoASN;
        // The context tag numbers 1 to 4 are the same as the type constants, which is why the
        // constants can be used as case labels.
        int tag = certConSpec.getAsnType().getTag();
        // The tags are implicit, so the content must be reinterpreted as a SEQUENCE before the
        // subclass constructors read it.
        certConSpec.forceImplicitlyTagged(ASN.SEQUENCE);
        switch(tag) {
          case KEY_AGREE_RECIPIENT_INFO: {
            recipientInfo = new KeyAgreeRecipientInfo((ASN1Object)certConSpec.getValue(), securityProvider);
          } break;

          case KEK_RECIPIENT_INFO: {
            recipientInfo = new KEKRecipientInfo((ASN1Object)certConSpec.getValue(), securityProvider);
          } break;

          case PASSWORD_RECIPIENT_INFO: {
            recipientInfo = new PasswordRecipientInfo((ASN1Object)certConSpec.getValue(), securityProvider);
          } break;

          case OTHER_RECIPIENT_INFO: {
            // OtherRecipientInfo is built without the security provider, so its securityProvider_
            // stays null.
            OtherRecipientInfo obj = new OtherRecipientInfo((ASN1Object)certConSpec.getValue());
            recipientInfo = obj;
          } break;

          default:
            throw new CMSParsingException("Invalid RecipientInfo tag: " + tag);
        }
      }
    } catch(Exception ex) {
      // Every failure, including the invalid-tag exception thrown just above, is wrapped again
      // here. Only the message text of the inner exception survives.
      throw new CMSParsingException("Error parsing recipient info: " + ex.getMessage());
    }
    return recipientInfo;
  }

  /**
   * Creates the RecipientInfos SET from given Vector of RecipientInfo instances.
   * @param recipientInfos Vector with RecipientInfo objects.
   * @exception iaik.cms.CMSException if this RecipientInfos SET could not be created from the given Vector.
   */
  public static SET createRecipientInfos(Vector recipientInfos) throws CMSException {
    // Elements are added in Vector order. The caller must pass only RecipientInfo objects; the
    // first other object aborts with CMSException.
    SET recipientInfoSet = new SET();
    // the version of each RecipientInfo determines the CHOICE tag it is encoded with
    Enumeration iter = recipientInfos.elements();
    try {
      while (iter.hasMoreElements()) {
        Object ri = iter.nextElement();
        if (ri instanceof RecipientInfo) {
          // The version, not the runtime class, chooses the context tag. Subclasses must therefore
          // keep version_ consistent with the mapping used in getRecipientInfoType.
          int type = ((RecipientInfo)ri).getVersion();
          switch(type) {
          case -1:
            // The boolean argument true marks the tag as implicit, matching forceImplicitlyTagged
            // on the parsing side.
            recipientInfoSet.addComponent(new CON_SPEC(RecipientInfo.OTHER_RECIPIENT_INFO, ((RecipientInfo)ri).toASN1Object(), true));
            break;
          case 0:
            // KeyTransRecipientInfo does not have a tag (sequence)
            if (ri instanceof KeyTransRecipientInfo) {
              recipientInfoSet.addComponent(((RecipientInfo)ri).toASN1Object());
            } else {
              // A version 0 object that is not key transport is encoded under the password tag
              // [3], mirroring getRecipientInfoType.
              recipientInfoSet.addComponent(new CON_SPEC(RecipientInfo.PASSWORD_RECIPIENT_INFO, ((RecipientInfo)ri).toASN1Object(), true));
            }
            break;
          case 2:
            // KeyTransRecipientInfo does not have a tag (sequence)
            recipientInfoSet.addComponent(((RecipientInfo)ri).toASN1Object());
            break;
          case 3:
            recipientInfoSet.addComponent(new CON_SPEC(RecipientInfo.KEY_AGREE_RECIPIENT_INFO, ((RecipientInfo)ri).toASN1Object(), true));
            break;
          case 4:
            recipientInfoSet.addComponent(new CON_SPEC(RecipientInfo.KEK_RECIPIENT_INFO, ((RecipientInfo)ri).toASN1Object(), true));
            break;
          default:
            // Version 1 and any value outside -1 and 0 to 4 are rejected, so such an object cannot
            // be encoded even though getRecipientInfoType would return it unchanged.
            throw new CMSException("Invalid RecipientInfo version: " + type);
          }
        } else {
          throw new CMSException("Only can add RecipientInfos to a SET OF RecipientInfos!");
        }
      }
    } catch (CodingException ex) {
      // Only CodingException from toASN1Object is translated here; a CMSException thrown above
      // passes through unchanged.
      throw new CMSException("Error creating recipientInfo ASN1Object: " + ex.getMessage());
    }
    return recipientInfoSet;
  }

  /**
   * Returns the string representation of this RecipientInfo type.
   * @return String the string.
   */
  public abstract String toString();

}
