package iaik.smime.ess;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.Attribute;
import iaik.cms.DebugCMS;
import iaik.utils.CryptoUtils;
import iaik.utils.Util;

/**
 * This class represents the <code>content-reference</code> attribute.
 */
public class ContentReference extends ESSAttributeValue {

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
  public static final ObjectID oid = ObjectID.contentReference;
  
  static {
    // Registers this class with Attribute under the contentReference OID, so attributes of that
    // type decode into ContentReference.
    Attribute.register(ObjectID.contentReference,
          ContentReference.cachedClass == null ?
          (cachedClass = loadClass("iaik.smime.ess.ContentReference")) : ContentReference.cachedClass);
  }

  private ObjectID contentType;
  private ContentIdentifier signedContentIdentifier;
  private byte[] originatorSignatureValue;
    
  /**
   * Creates an empty ContentReference object.
   */
  public ContentReference() {
  }

  /**
   * Creates a ContentReference attribute from the given data.
   * 
   * @param contentType the content type of the content.
   * @param signedContentIdentifier the value of the "AA-ContentIdentifier" attribute 
   * present in the signed data protected by this attribute.
   * @param originatorSignatureValue the value of the "signatureValue" field of the SignerInfo 
   * of the countersignature.
   */
  public ContentReference(ObjectID contentType, 
      ContentIdentifier signedContentIdentifier, 
      byte[] originatorSignatureValue) {
    this();
    // All three fields are written into the SEQUENCE by toASN1Object, so each must be present when
    // the attribute is encoded.
    if (contentType == null) {
      throw new IllegalArgumentException(
          "Cannot create ContentReference. Missing content type!");
    }
    
    if (signedContentIdentifier == null) {
      throw new IllegalArgumentException(
          "Cannot create ContentReference. Missing signed content identifier!");
    }
    
    if (signedContentIdentifier == null) {
      throw new IllegalArgumentException(
          "Cannot create ContentReference. Missing originator signature value!");
    }
    
    this.contentType = contentType;
    this.signedContentIdentifier = signedContentIdentifier;
    // Stored by reference, not copied. getOriginatorSignatureValue hands out the same array.
    this.originatorSignatureValue = originatorSignatureValue;
  }

  /**
   * Creates a ContentReference attribute from its encoding.
   * 
   * @param encoding the DER encoding of a contentReference attribute value.
   */
  public ContentReference(ASN1Object encoding) throws CodingException {
    this();
    decode(encoding);
  }
  
  /**
   * Gets the content type of the content protected by this attribute.
   * 
   * @return the content type of the content protected by this attribute.
   */
  public ObjectID getContentType() {
    return this.contentType;
  }
  
  /**
   * Gets the value of the <code>AA-ContentIdentifier</code> attribute of the signed content 
   * that is protected by this attribute. 
   * 
   * @return the value of the <code>AA-ContentIdentifier</code> attribute of the signed content 
   * that is protected by this attribute.
   */
  public ContentIdentifier getSignedContentIdentifier() {
    return this.signedContentIdentifier;
  }
  
  /**
   * Gets the value of the <code>signatureValue</code> of the <code>SignerInfo</code> of the 
   * countersignature with the value of the <code>AA-ContentIdentifier</code> attribute of the 
   * signed content that is protected by this attribute. 
   * 
   * @return the value of the <code>signatureValue</code> of the <code>SignerInfo</code> of the 
   * countersignature with the value of the <code>AA-ContentIdentifier</code> attribute of the 
   * signed content that is protected by this attribute.
   */
  public byte[] getOriginatorSignatureValue() {
    return this.originatorSignatureValue;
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
    
    if (!(obj instanceof ContentReference)) {
      return false;
    }

    ContentReference other = (ContentReference) obj;

    // check content type values.
    if ((this.contentType != null) && (other.contentType != null)) {
      if (!this.contentType.equals(other.contentType)) {
        return false;
      }
    } else {
      // both are null.
      if (!((this.contentType == null) && (other.contentType == null))) {
        return false;
      }
    }
    
    // check content identifier values.
    if ((this.signedContentIdentifier != null) && (other.signedContentIdentifier != null)) {
      if (!this.signedContentIdentifier.equals(other.signedContentIdentifier)) {
        return false;
      }
    } else {
      // both are null.
      if (!((this.signedContentIdentifier == null) && (other.signedContentIdentifier == null))) {
        return false;
      }
    }

    // check signature values.
    if ((this.originatorSignatureValue != null) && (other.originatorSignatureValue != null)) {
      return CryptoUtils.equalsBlock(this.originatorSignatureValue, 
          other.originatorSignatureValue);
    } else {
      // both are null.
      return ((this.originatorSignatureValue == null) && 
          (other.originatorSignatureValue == null));
    }
  }

  /**
   * Returns the hashCode of this object.
   *
   * @return the hashCode.
   */
  public int hashCode() {
    // Throws a NullPointerException on an empty object, whose identifier is null.
    return this.signedContentIdentifier.hashCode();
  }
  
  /**
   * Decodes a ContentReference from its ASN.1 encoding.
   *
   * @param encoding an ASN.1 object holding the ASN.1 encoding of this.
   * @exception CodingException if the encoding is not valid
   */
  public void decode(ASN1Object encoding) throws CodingException {
    // Positional decoding with unchecked casts. The order is contentType, identifier, signature
    // value, and a wrong type or missing component throws a runtime exception.
    this.contentType = (ObjectID) encoding.getComponentAt(0);
    // The identifier component is taken as a plain OCTET STRING, the same form ContentIdentifier
    // encodes.
    this.signedContentIdentifier = new ContentIdentifier(encoding.getComponentAt(1));
    ASN1Object signValue = encoding.getComponentAt(2);
    // signValue is OCTET STRING.
    this.originatorSignatureValue = (byte[])signValue.getValue();
  }

  /**
   * Returns the ASN1Object of this object.
   *
   * @return the ASN1Object of this object.
   */
  public ASN1Object toASN1Object() {
    // Uses the same component order that decode reads.
    SEQUENCE result = new SEQUENCE();
    result.addComponent(this.contentType);
    result.addComponent(this.signedContentIdentifier.toASN1Object());
    result.addComponent(new OCTET_STRING(this.originatorSignatureValue));
    return result;
  }

  /**
   * Returns the ObjectID contentReference.
   *
   * @return the ObjectID contentReference.
   */
  public ObjectID getAttributeType() {
    return oid;
  }

  /**
   * Returns this attribute object as a String value.
   *
   * @return a valid String representation of this object.
   */
  public String toString() {
    StringBuffer buf = new StringBuffer();
    // Throws a NullPointerException if no content type is set.
    buf.append("contentType: " + this.contentType.getName() + "\n");
    buf.append("signedContentIdentifier: " + this.signedContentIdentifier + "\n");
    buf.append("originatorSignatureValue: " + Util.toString(this.originatorSignatureValue));
    return buf.toString();
  }


  // loads a class by name, turning a missing class into a NoClassDefFoundError
  static Class cachedClass;
  
  static Class loadClass(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException ex) {
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }
}
