package iaik.smime.ess;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.ChoiceOfTime;
import iaik.asn1.structures.GeneralNames;
import iaik.asn1.structures.Name;
import iaik.cms.DebugCMS;
import iaik.cms.SecurityProvider;
import iaik.utils.CryptoUtils;
import iaik.utils.Util;

import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.Date;

/**
 * This class represents the AA-ContentIdentifier attribute.
 *
 * <pre>
 * AA-ContentIdentifier ::= OCTET STRING
 * </pre>
 */
public class ContentIdentifier extends ESSAttributeValue {

  /**
   * Initialised false, so the AND below keeps debugging off whatever the global CMS debug mode
   * says.
   */
  private static boolean debug_ = false;
  static {
    debug_ = DebugCMS.getDebugMode() && debug_;
  }

  /**
   * The ObjectID of this attribute.
   */
  public static final ObjectID oid = ObjectID.contentIdentifier;
  static {
    // Registers this class with Attribute under the contentIdentifier OID, so attributes of that
    // type decode into ContentIdentifier.
    Attribute.register(ObjectID.contentIdentifier, ContentIdentifier.cachedClass == null ?
        (cachedClass = loadClass("iaik.smime.ess.ContentIdentifier")) : ContentIdentifier.cachedClass);
  }

  /**
   * The array is stored and returned by reference, not copied.
   */
  private byte[] identifier;
  
  /**
   * Creates an empty ContentIdentifier object.
   */
  public ContentIdentifier() {
  }
  
  /**
   * Creates a ContentIdentifier object from the given identifier value.
   * 
   * @param identifier the identifier value. 
   */
  public ContentIdentifier(byte[] identifier) {
    this();
    // An empty array is accepted. Only null is rejected.
    if (identifier == null) {
      throw new IllegalArgumentException(
          "Cannot create ContentIdentifier. Missing identifier value!");
    }
    this.identifier = identifier;
  }

  /** 
   * Creates a ContentIdentifier from the given subjectKey. This calculates the
   * concatenation of the subjectKey, the current time and some random bytes.
   *
   * @param subjectKey the key for creating the content identifier.
   */
  public ContentIdentifier(PublicKey subjectKey) {
    // Passing null time and null random bytes means the current time and 16 fresh random bytes are
    // used.
    this(subjectKey, null, null);
  }

  /** 
   * Creates a ContentIdentifier from the given subjectKey. This calculates the
   * concatenation of the subjectKey, the current time and some random bytes.
   *
   * @param subjectKey the key for creating the content identifier.
   * @param sp the SecurityProvider used for creating the identifier.
   */
  public ContentIdentifier(PublicKey subjectKey, SecurityProvider sp) {
    this();
    // encode key
    byte[] keyBytes = subjectKey.getEncoded();
    // add timestamp.
    this.identifier = buildIdentifier(keyBytes, null, null, sp);
  } 
  
  /** 
   * Creates a ContentIdentifier from the given subjectKey. This calculates the
   * concatenation of the subjectKey, the given timestamp and some bytes.
   *
   * @param subjectKey the key for creating the content identifier.
   * @param timestamp the timestamp included in the ContentIdentifier.
   * @param randomBytes some random data included in the identifier.
   */
  public ContentIdentifier(PublicKey subjectKey, Date timestamp, byte[] randomBytes) {
    this();
    // encode key
    byte[] keyBytes = subjectKey.getEncoded();
    // add timestamp.
    this.identifier = buildIdentifier(keyBytes, timestamp, randomBytes, null);
  }      

  /** 
   * Creates a ContentIdentifier from the given issuer GeneralNames of the signer of the
   * SignedData object. This calculates the concatenation of the encoded
   * GeneralNames, the current time and some random bytes.
   *
   * @param signerIssuerSerial the GeneralNames of the signer's issuer.
   * @exception CodingException if signerIssuerserial cannot be encoded.
   */
  public ContentIdentifier(GeneralNames signerIssuerSerial) throws CodingException {
    // The cast picks the SecurityProvider overload. A null provider makes buildIdentifier use the
    // default provider.
    this(signerIssuerSerial, (SecurityProvider)null);
  }

  /** 
   * Creates a ContentIdentifier from the given issuer GeneralNames of the signer of the
   * SignedData object. This calculates the concatenation of the encoded
   * GeneralNames, the current time and some random bytes.
   *
   * @param signerIssuerSerial the GeneralNames of the signer's issuer.
   * @param sp the SecurityProvider used for creating the identifier.
   * @exception CodingException if signerIssuerserial cannot be encoded.
   */
  public ContentIdentifier(GeneralNames signerIssuerSerial, SecurityProvider sp) 
  throws CodingException {
    this();
    // encode key
    byte[] keyBytes = DerCoder.encode(signerIssuerSerial.toASN1Object());
    // add timestamp.
    this.identifier = buildIdentifier(keyBytes, null, null, sp);
  }  
  
  /** 
   * Creates a ContentIdentifier from the given issuer GeneralNames of the signer of the
   * SignedData object. This calculates the concatenation of the encoded
   * GeneralNames, the given timeStamp and randomBytes.
   *
   * @param signerIssuerSerial the GeneralNames of the signer's issuer.
   * @param timestamp the timestamp included in the ContentIdentifier.
   * @param randomBytes some random data included in the identifier.
   * @exception CodingException if signerIssuerserial cannot be encoded.
   */
  public ContentIdentifier(GeneralNames signerIssuerSerial, Date timestamp, 
      byte[] randomBytes) 
  throws CodingException {
    this();
    // encode key
    byte[] keyBytes = DerCoder.encode(signerIssuerSerial.toASN1Object());
    // add timestamp.
    this.identifier = buildIdentifier(keyBytes, timestamp, randomBytes, null);
  }    
  
  /** 
   * Creates a ContentIdentifier from the given subjectName of the signer of the
   * SignedData object. This calculates the concatenation of the  
   * signer's subjectName, the current time and some random bytes.
   *
   * @param subjectName the signer's subject Name
   * @exception CodingException if subjectName cannot be encoded.
   */
  public ContentIdentifier(Name subjectName) throws CodingException {
    // Passing null time and null random bytes means the current time and 16 fresh random bytes are
    // used.
    this(subjectName, null, null);
  }

  /** 
   * Creates a ContentIdentifier from the given subjectName of the signer of the
   * SignedData object. This calculates the concatenation of the  
   * signer's subjectName, the current time and some random bytes.
   *
   * @param subjectName the signer's subject Name
   * @param sp the SecurityProvider used for creating the identifier.
   * @exception CodingException if subjectName cannot be encoded.
   */
  public ContentIdentifier(Name subjectName, SecurityProvider sp) throws CodingException {
    this();
    // encode key
    byte[] keyBytes = DerCoder.encode(subjectName.toASN1Object());
    // add timestamp.
    this.identifier = buildIdentifier(keyBytes, null, null, sp);
  }  
  
  /** 
   * Creates a ContentIdentifier from the given subjectName of the signer of the
   * SignedData object. This calculates the concatenation of the  
   * signer's subjectName, the given timeStamp and randomBytes.
   *
   * @param subjectName the signer's subject Name
   * @param timestamp the timestamp included in the ContentIdentifier.
   * @param randomBytes some random data included in the identifier.
   * @exception CodingException if subjectName cannot be encoded.
   */
  public ContentIdentifier(Name subjectName, Date timestamp, byte[] randomBytes) 
  throws CodingException {
    this();
    // encode key
    byte[] keyBytes = DerCoder.encode(subjectName.toASN1Object());
    // add timestamp.
    this.identifier = buildIdentifier(keyBytes, timestamp, randomBytes, null);
  }    
  
  /**
   * Builds the identifier value as the concatenation of the given key (or name)
   * bytes, the DER encoded GeneralizedTime of the timestamp (current time if
   * <code>null</code>) and the random bytes (16 fresh random bytes if
   * <code>null</code>).
   */
  private static byte[] buildIdentifier(byte[] keyBytes, 
      Date timestamp, byte[] randomBytes, SecurityProvider sp) {
    
    // snapshot current date.
    if (timestamp == null) {
      // Two identifiers built from the same key in the same second share the time part. Only the
      // random bytes then set them apart.
      timestamp = new Date();
    }
    
    if (randomBytes == null) {
      // add some random bytes.
      SecurityProvider sprov = sp;
      if (sprov == null) {
        // When no provider is given, the default SecurityProvider supplies the SecureRandom.
        sprov = SecurityProvider.getSecurityProvider();
      }
      
      // There are 16 random bytes. Caller-supplied randomBytes may have any length, including
      // zero.
      randomBytes = new byte[16];
      SecureRandom rand = sprov.getSecureRandom();
      rand.nextBytes(randomBytes);
    }
    
    // encode time: use GeneralizedTime
    ChoiceOfTime time = new ChoiceOfTime(timestamp);
    // The time is forced to GeneralizedTime, so the encoding does not depend on the year range, as
    // a UTCTime choice would.
    time.setEncodingType(ASN.GeneralizedTime);
    byte[] timeBytes = DerCoder.encode(time.toASN1Object());

    // now concat key, time and randomBytes.
    byte[] identifier = new byte[keyBytes.length + timeBytes.length + randomBytes.length];
    System.arraycopy(keyBytes, 0, identifier, 0, keyBytes.length);
    System.arraycopy(timeBytes, 0, identifier, keyBytes.length, timeBytes.length);
    System.arraycopy(randomBytes, 0, identifier, keyBytes.length+timeBytes.length, 
        randomBytes.length);
    
    return identifier;
  }

  /**
   * Creates a ContentIdentifier object from its decoding.
   *
   * @param encoding the ASN.1 decoding of this object.
   */
  public ContentIdentifier(ASN1Object encoding) {
    this();
    // No type check is made. A non-OCTET STRING value makes the byte[] cast in decode throw a
    // ClassCastException.
    decode(encoding);
  }
  
  /**
   * Gets the content identifier contained in this attribute.
   * 
   * @return the content identifier contained in this attribute.
   */
  public byte[] get() {
    // Returns the internal array, so changes made by the caller alter this attribute.
    return this.identifier;
  }
  
  /**
   * Check for equivalence.
   *
   * @param obj this object is checked for equality to that one.
   * @return true if this object and the given object is equal.
   */
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    
    if (!(obj instanceof ContentIdentifier)) {
      return false;
    }

    ContentIdentifier other = (ContentIdentifier) obj;

    // check identifier values.
    if ((this.identifier != null) && (other.identifier != null)) {
      // A byte-by-byte comparison, because arrays are otherwise compared by reference.
      return CryptoUtils.equalsBlock(this.identifier, other.identifier);
    } else {
      // both are null.
      return ((this.identifier == null) && (other.identifier == null));
    }
  }

  /**
   * Returns the hashCode of this object.
   *
   * @return the hashCode.
   */
  public int hashCode() {
    // Derived from the bytes, consistent with the block comparison in equals.
    return Util.calculateHashCode(identifier);
  }
  
  /**
   * Decodes an ContentIdentifier from its ASN.1 encoding.
   *
   * @param encoding an ASN.1 object holding the ASN.1 encoding of this.
   */
  public void decode(ASN1Object encoding) {
    // Replaces the current identifier with the value of the encoding. That value is taken as a
    // byte array.
    this.identifier = (byte[]) encoding.getValue();
  }

  /**
   * Returns the ASN1Object of this object.
   *
   * @return the ASN1Object of this object.
   */
  public ASN1Object toASN1Object() {
    if (this.identifier == null) {
      // An empty ContentIdentifier cannot be encoded. Use the byte or key constructors first.
      throw new NullPointerException("Identifier must not be null!");
    }
    return new OCTET_STRING(this.identifier);
  }

  /**
   * Returns the ObjectID contentIdentifier.
   *
   * @return the ObjectID contentIdentifier.
   */
  public ObjectID getAttributeType() {
    return oid;
  }

  /**
   * Returns a String representation of the content identifier contained in 
   * this object.
   * 
   * @return a String representation of the content identifier contained in 
   * this object.
   */
  public String toString() {
    StringBuffer buf = new StringBuffer();
    buf.append(Util.toString(this.identifier));
    return buf.toString();
  }

  static Class cachedClass;
  
  // loads a class by name, turning a missing class into a NoClassDefFoundError
  static Class loadClass(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException ex) {
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }
}
