package iaik.smime.ess;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.AttributeValue;
import iaik.asn1.structures.UnknownAttributeValue;
import iaik.cms.CMSException;
import iaik.cms.CMSParsingException;
import iaik.cms.Content;
import iaik.cms.DebugCMS;
import iaik.cms.SecurityProvider;
import iaik.cms.SignerInfo;
import iaik.utils.CryptoUtils;
import iaik.utils.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

/**
 * This class represents a signed Receipt content, as defined in RFC 2634.
 */
public class Receipt implements Content {

  /**
   * Starts false and is only ANDed with the global debug flag, so it stays false.
   */
  static private boolean debugMode;
  
  /**
   * The ObjectID for the Receipt content type.
   */
  public static final ObjectID oid;
  
  /**
   * The version of this Receipt. The current version is 1.
   */
  private int version;
  
  /**
   * Content type of the original signed content the receipt refers to, not the Receipt content
   * type in oid.
   */
  private ObjectID receiptContentType;
    
  private ContentIdentifier signedContentIdentifier;
  
  private byte[] originatorSignatureValue;


  static {
    debugMode = false;
    debugMode = DebugCMS.getDebugMode() && debugMode; 
    oid = ObjectID.receipt;
  }

  /**
   * Create an empty Receipt message.
   */
  public Receipt() {
    // per default the version should be v1
    version = 1;
  }

  /**
   * Create a Receipt with then given parameters.
   *
   * @param eContentType the content types of the original encapsulated content.
   * M U S T NOT be null.
   * @param signedContentIdentifier the ContentIdentifer from the ReceiptRequest attribute included in the SignerInfo.
   * M U S T NOT be null.
   * @param originatorSignatureValue the signature value of the SignerInfo associated with the signed content
   *                                 which requests the receipt.
   */
  public Receipt(ObjectID eContentType, 
                 ContentIdentifier signedContentIdentifier,
                 byte[] originatorSignatureValue) {
    this();
    if (eContentType == null) {
      throw new IllegalArgumentException("Cannot create Receipt. Missing content type!");
    }
    if (signedContentIdentifier == null) {
      throw new IllegalArgumentException("Cannot create Receipt. Missing signed content identifier!");
    }
    if (signedContentIdentifier == null) {
      throw new IllegalArgumentException("Cannot create Receipt. Missing originator signature value!");
    }
    this.receiptContentType = eContentType;
    this.signedContentIdentifier = signedContentIdentifier;
    // The signature array is stored as given; the SignerInfo constructor copies instead.
    this.originatorSignatureValue = originatorSignatureValue;
  }

  /**
   * Create a Receipt object from a SignerInfo. The SignerInfo M U S T include
   * the contentType attribute and the ReceiptRequest attribute.
   *
   * @param signerInfo the SignerInfo.
   *
   * @exception ESSException if the given SignerInfo is not valid for building a receipt. 
   */
  public Receipt(SignerInfo signerInfo)
      throws ESSException {
    this();

    Attribute tmpAttribute = signerInfo.getSignedAttribute(ObjectID.contentType);
    if (tmpAttribute == null) {
      throw new ESSException("Cannot create Receipt. SignerInfo does not contain contentType attribute!");
    }
    // Only the first contentType value is used.
    receiptContentType = (ObjectID) tmpAttribute.getValue()[0];
    
    try {
      AttributeValue attrValue = signerInfo.getSignedAttributeValue(ReceiptRequest.oid);
      if (attrValue == null) {
        throw new ESSException("Cannot create Receipt. SignerInfo does not contain ReceiptRequest attribute!");
      }
      // When the attribute was parsed before ReceiptRequest was registered, its raw value is
      // decoded here into a ReceiptRequest.
      if (attrValue instanceof UnknownAttributeValue) {
        attrValue = new ReceiptRequest(attrValue.toASN1Object());
      }
      ReceiptRequest receiptRequest = (ReceiptRequest) attrValue;
      
      signedContentIdentifier = receiptRequest.getSignedContentIdentifier();
    } catch (CMSException ex) {
      throw new ESSException("Cannot create Receipt. Error reading ReceiptRequest attribute from SignerInfo: "
                             + ex.toString());
    } catch (CodingException ex) {
      throw new ESSException("Cannot create Receipt. Error reading ReceiptRequest attribute from SignerInfo: "
                             + ex.toString());
    }
    
    if (signerInfo.getSignatureValue() == null) {
      throw new ESSException("Cannot create Receipt. No signature value in SignerInfo!");
    }
    // Copied so later changes to the SignerInfo's array do not alter this receipt.
    this.originatorSignatureValue = (byte[])signerInfo.getSignatureValue().clone();
  }

  /**
   * Create a Receipt object from the given encoded Receipt.
   *
   * @param inStream the input stream providing the encoded Receipt value (not the whole SignerInfo).
   *
   * @exception IOException if errors during reading occur.
   * @exception CMSParsingException if <code>inStream</code> contains no valid Receipt.
   */
  public Receipt(InputStream inStream)
      throws IOException, CMSParsingException {
    // Unlike the other constructors this does not call this(), so version comes only from the
    // decoded data.
    decode(inStream);
  }

  /**
   * Create a Receipt from an ASN1Object.
   *
   * @param asn the ASN1Object to decode.
   *
   * @exception CMSParsingException if <code>asn</code> does not represent a
   * valid Receipt.
   */
  public Receipt(ASN1Object asn) throws CMSParsingException {
    this();
    decode(asn);
  }

  /**
   * Sets the security provider used by this <code>Content</code> object.
   * A Receipt uses no security provider, so this call is ignored.
   *
   * @param securityProvider the security provider to set.
   */
  public void setSecurityProvider(SecurityProvider securityProvider) {
    // there is no siganture and hence no need for a security provider.
  }

  /**
   * Get the security provider used by this <code>Content</code> object.
   *
   * @return null since no security provider is used.
   */
  public SecurityProvider getSecurityProvider() {
    return null;
  }

  /**
   * Get the version of this Receipt. The current version is 1.
   *
   * @return the version number of this Receipt.
   */
  public int getVersion() {
    return version;
  }

  /**
   * Get the block size in bytes used for encoding and decoding the signed
   * Receipt. Currently a Receipt has no content and no block size. In this case
   * a block size of -1 is used.
   *
   * @return -1.
   */
  public int getBlockSize() {
    return -1;
  }

  /**
   * Set the block size in bytes used for decoding the signed
   * Receipt. A Receipt has no block size, so the given value
   * is ignored.
   *
   * @param blockSize ignored.
   */
  public void setBlockSize(int blockSize) {
  }


  /**
   * Get the received's content type, i.e. what type is this message.
   *
   * @return the type of this receipt.
   */
  public ObjectID getReceiptContentType() {
    return receiptContentType;
  }
  
  /**
   * Get the getSignedContentIdentifier.
   *
   * @return the SignedContentIdentifier.
   */
  public ContentIdentifier getSignedContentIdentifier() {
    return signedContentIdentifier;
  }
  
  
  /**
   * Get the originatorSignatureValue.
   *
   * @return the OriginatorSignatureValue.
   */
  public byte[] getOriginatorSignatureValue() {
    return originatorSignatureValue;
  }

  
  /**
   * Compare this Receipt with the given one.
   *
   * @param obj the object to compare.
   *
   * @return true, if this Receipt equals <code>obj</code>, false otherwise.
   */
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }

    if (obj instanceof Receipt) {
      Receipt receipt = (Receipt) obj;
       
      // Null fields on both sides count as equal; the signature bytes are compared by content.
      return (version == receipt.version &&
              (receiptContentType == null && receipt.receiptContentType == null ||
               receiptContentType != null && receipt.receiptContentType != null && receiptContentType.equals(receipt.receiptContentType)) &&
              (signedContentIdentifier == null && receipt.signedContentIdentifier == null ||
               signedContentIdentifier != null && receipt.signedContentIdentifier != null && signedContentIdentifier.equals(receipt.signedContentIdentifier)) &&
               (originatorSignatureValue == null && receipt.originatorSignatureValue == null ||
                originatorSignatureValue != null && receipt.originatorSignatureValue != null &&
                CryptoUtils.equalsBlock(originatorSignatureValue, receipt.originatorSignatureValue)) 
              );
    } else {
      return false;
    }
  }

  /**
   * Returns a hash code value for this Receipt.
   *
   * @return a hash code value for this Receipt.
   */
  public int hashCode() {
    // Throws NullPointerException for an empty Receipt, whose signedContentIdentifier is still
    // null.
    return (signedContentIdentifier.hashCode());
  }

  /**
   * Read and decode an encoded Receipt from the given input stream.
   *
   * @exception IOException if errors during reading occur.
   * @exception CMSParsingException if <code>inStream</code> contains no valid encoded Receipt.
   */
  public void decode(InputStream in)
      throws IOException, CMSParsingException {
    try {
      decode(DerCoder.decode(in));
    } catch (CodingException ex) {
      throw new CMSParsingException("Error decoding Receipt: " + ex.toString());
    }
  }

  //*******************************************************************************************
  // ASN1Type interface implementation
  //*******************************************************************************************
  /**
   * Decode this Receipt from the ASN1Object provided and store the data
   * in the local member variables.
   *
   * @param asn the ASN1 object containing an encoded Receipt.
   */
  public void decode(ASN1Object asn) throws CMSParsingException {
    try {
      //  Receipt ::= SEQUENCE {
      //          version                 ReceiptVersion,
      //          contentType             EXPLICIT CONTENT-TYPE.&id,
      //          signedContentIdentifier ContentIdentifier,
      //          originatorSignatureValue  OCTET STRING }
      
      version = ((BigInteger)asn.getComponentAt(0).getValue()).intValue();
      // The contentType component is taken as an ObjectID directly; any other type fails with
      // ClassCastException rather than CMSParsingException.
      receiptContentType = (ObjectID) asn.getComponentAt(1);
      signedContentIdentifier = new ContentIdentifier(asn.getComponentAt(2));
      originatorSignatureValue = (byte[]) asn.getComponentAt(3).getValue();
    } catch (CodingException ex) {
      throw new CMSParsingException("Error parsing ASN.1 Receipt: " + ex.toString());
    }
  }

  /**
   * Get the ASN.1 structure of this receipt.
   *
   * @return an ASN1Object representing the Receipt.
   */
  public ASN1Object toASN1Object() {
    SEQUENCE asn1 = new SEQUENCE();
    // Receipt ::= SEQUENCE {
    //         version                 ReceiptVersion,
    //         contentType             EXPLICIT CONTENT-TYPE.&id,
    //         signedContentIdentifier ContentIdentifier,
    //         originatorSignatureValue  OCTET STRING }
    asn1.addComponent(new INTEGER(version));
    // Component order must stay as in decode: version, content type, identifier, signature.
    asn1.addComponent(receiptContentType);
    asn1.addComponent(signedContentIdentifier.toASN1Object());
    asn1.addComponent(new OCTET_STRING(originatorSignatureValue));
    return asn1;
  }
  //*******************************************************************************************
  // end of ASN1Type implementation
  //*******************************************************************************************

  /**
   * Returns the content type of this Receipt object. This is
   * always the receipt content type.
   *
   * @return the content type of this receipt.
   */
  public ObjectID getContentType() {
    return oid;
  }

  /**
   * Returns a string representation of this Receipt intended for getting
   * a quick overview about this object.
   *
   * @return a string representation of this Receipt
   */
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("version: " + version + "\n");
    // Needs a content type; printing an empty Receipt throws.
    sb.append("contentType: " +  receiptContentType.getName() + "\n");
    sb.append("signedContentIdentifier: " + signedContentIdentifier + "\n");
    sb.append("originatorSignatureValue: " + Util.toString(originatorSignatureValue));
    return sb.toString();
  }

  /**
   * Returns a string representation of this Receipt intended for getting
   * a quick overview about this object.
   *
   * @param encapContent ignored
   *
   * @return a string representation of this Receipt
   */
  public String toString(boolean encapContent) {
    return toString();
  }

  
  /**
   * Get the encoded Receipt. 
   *
   * @return a byte array containing the encoded Receipt.
   */
  public byte[] getEncoded() throws CMSException {
    return DerCoder.encode(toASN1Object());
  }

  /**
   * Writes the DER encoded receipt to the given <code>OutputStream</code>.
   *
   * @param out the <code>OutputStream</code>, where to write the receipt to.
   *
   * @exception IOException if the <code>OutputStream</code> could not be written to.
   */
  public void writeTo(OutputStream out)
      throws IOException {
    DerCoder.encodeTo(toASN1Object(),  out);
  }

}
