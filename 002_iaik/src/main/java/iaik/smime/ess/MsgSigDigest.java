package iaik.smime.ess;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.cms.DebugCMS;
import iaik.cms.SecurityProvider;
import iaik.cms.SignerInfo;
import iaik.utils.CryptoUtils;
import iaik.utils.Util;

import java.security.NoSuchAlgorithmException;

/**
 * The MsgSigDigest attribute, holding the digest calculated over the
 * DER-encoded signed attributes of a SignerInfo.<p>
 *
 */
public class MsgSigDigest extends ESSAttributeValue {

  /**
   * Starts false and is only ANDed with the global debug flag, so it stays false.
   */
  private static boolean debugMode;
  
  /**
   * The object identifier for MessageSignatureDigest.
   */
  public static final ObjectID oid;

  /**
   * The message signature digest value.
   */
  private byte[] digest;

  // internal class cache
  static Class msgSigDigestClass;

  
  static {
    debugMode = false;

    /**
     * Register extension for the MessageSignatureDigest attribute.
     */
    debugMode = DebugCMS.getDebugMode() && debugMode;
    // Registering here lets attribute parsing build MsgSigDigest values for msgSigDigest once the
    // class is loaded.
    Attribute.register(ObjectID.msgSigDigest,
                       (msgSigDigestClass == null) ? (msgSigDigestClass = classForName("iaik.smime.ess.MsgSigDigest"))
                                                   : msgSigDigestClass);
    oid = ObjectID.msgSigDigest;
  }

  /**
   * Create an empty MessageSignatureDigest.
   */
  public MsgSigDigest() {
  }

  /**
   * Create a MessageSignatureDigest with the given digest value.
   *
   * @param digest the hash digest value.
   */
  public MsgSigDigest(byte [] digest) {
    this();
    // The array is stored as given, not copied.
    this.digest = digest;
  }

  /**
   * Create a MsgSigDigest from the given SignerInfo using the system's
   * default security provider to calculate the message digest.
   *
   * @param signerInfo the SignerInfo.
   */
  public MsgSigDigest(SignerInfo signerInfo) throws ESSException {
    this(signerInfo, null);
  }

  /**
   * Create a MsgSigDigest from the given SignerInfo using the given
   * security provider to calculate the message digest.
   *
   * @param signerInfo the SignerInfo.
   * @param provider the security provider used to calculate the digest;
   * if null, the default security provider is used.
   */
  public MsgSigDigest(SignerInfo signerInfo, 
                      SecurityProvider provider)
      throws ESSException {
    this();
    
    SecurityProvider securityProvider = provider; 
    if (securityProvider == null) {
      securityProvider = SecurityProvider.getSecurityProvider();
    }
    
    Attribute[] signedAttributes = signerInfo.getSignedAttributes();
    // The digest is computed over the signed attributes, so a SignerInfo without them cannot give
    // one.
    if (signedAttributes == null || signedAttributes.length == 0) {
      throw new ESSException("Cannot create MsgSigDigest from SignerInfo. No signed attributes included!");
    }
    AlgorithmID digAlg = signerInfo.getDigestAlgorithm();
    try {
      /**
       * To calculate the MsgSigDigest, the DER-encoded attributes included 
       * need to be hashed, using the digest 
       * algorithm identified in the SignerInfo digestAlgorithm field. 
       */
      digest =
          securityProvider.getHash(digAlg, 
                                   DerCoder.encode(ASN.createSetOf((ASN1Type[]) signedAttributes)));
    } catch (NoSuchAlgorithmException ex) {
      // No space separates the algorithm name from "not supported".
      throw new ESSException("Cannot calculate hash over signed attributes. Digest algorithm "
                             + digAlg.getAlgorithm().getName()+ "not supported!");
    } catch (CodingException ex) {
      throw new ESSException("Error encoding signed attributes: " + ex.getMessage());
    }
  }

  /**
   * Create a MsgSigDigest from the given data.
   *
   * @param asn1 the ASN.1 encoded MsgSigDigest.
   */
  public MsgSigDigest(ASN1Object asn1) {
    this();
    decode(asn1);
  }

  /**
   * Get the message signature digest value contained in this
   * MessageSignatureDigest object.
   *
   * @return the message signature digest value.
   */
  public byte[] getDigest() {
    return digest;
  }

  /**
   * Compare this MsgSigDigest with the given one.
   *
   * @param obj the object to compare.
   *
   * @return true if both MsgSigDigests are equal.
   */
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    
    if (!(obj instanceof MsgSigDigest)) {
      return false;
    }

    MsgSigDigest compDigest = (MsgSigDigest) obj;
    // Two empty digests are equal; a null digest never equals a non-null one.
    if (digest != null && compDigest.digest != null) {
      return CryptoUtils.equalsBlock(digest, compDigest.digest);
    } else {
      return digest == null && compDigest.digest == null;
    }
  }

  /**
   * Returns the hash code for this MsgSigDigest.
   *
   *@return int the hash code for this object.
   */
  public int hashCode() {
    return Util.calculateHashCode(digest);
  }

  //*******************************************************************************************
  // ASN1Type interface implementation
  //*******************************************************************************************

  /**
   * Decode this MsgSigDigest from the ASN1Object provided and store the data
   * in the local member variables.
   *
   * @param asn the ASN1 object containing an encoded MsgSigDigest.
   */
  public void decode(ASN1Object asn) {
    // MessageSignatureDigest ::= OCTET STRING
    digest = (byte[]) asn.getValue();
  }

  /**
   * Get the ASN.1 structure of this message signature digest.
   *
   * @return an ASN1Object representing the MsgSigDigest.
   */
  public ASN1Object toASN1Object() {
    return new OCTET_STRING(digest);
  }
  //*******************************************************************************************
  // end of ASN1Type implementation
  //*******************************************************************************************

  /**
   * Get the object ID of this ESSAttribute.
   *
   * @return the attrribute's object ID.
   */
  public ObjectID getAttributeType() {
    return oid;
  }

  /**
   * Get a string representation of this MessageSignatureDigest object.
   *
   * @return a string representation of this object.
   */
  public String toString() {
    StringBuffer buffer = new StringBuffer();
    buffer.append(Util.toString(digest));
    return buffer.toString();
  }


  /**
   * Internal helper method.
   *
   * @param className the class name.
   *
   */
  static Class classForName(String className) {
    try {
      return Class.forName(className);
    }
    catch(ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

}
