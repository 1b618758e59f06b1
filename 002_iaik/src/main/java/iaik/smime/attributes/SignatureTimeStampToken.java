package iaik.smime.attributes;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.AttributeValue;

/**
 * The signature time-stamp token attribute (RFC 3161, appendix A), an unsigned attribute holding a
 * time-stamp token (a ContentInfo with SignedData over a TSTInfo) whose message imprint is the
 * hash of the signature value of the SignerInfo.
 */
public class SignatureTimeStampToken extends AttributeValue {

  /** The object identifier of this attribute: id-aa-signatureTimeStampToken. */
  public static final ObjectID oid = ObjectID.timeStampToken;

  static {
    Attribute.register(oid, SignatureTimeStampToken.class);
  }

  /**
   * Kept as undecoded ASN.1; decode and toASN1Object pass the same object through, so the encoding
   * returns what was decoded.
   */
  private ASN1Object timeStampToken;

  /**
   * Creates an empty attribute, to be decoded.
   */
  protected SignatureTimeStampToken() {
  }

  /**
   * Creates the attribute for the given time-stamp token.
   *
   * @param timeStampToken the ASN.1 time-stamp token (ContentInfo)
   */
  public SignatureTimeStampToken(ASN1Object timeStampToken) {
    this.timeStampToken = timeStampToken;
  }

  /**
   * The structure is not checked here; any ASN.1 object is accepted.
   */
  public void decode(ASN1Object obj) {
    timeStampToken = obj;
  }

  /**
   * Returns the time-stamp token (ContentInfo).
   */
  public ASN1Object toASN1Object() {
    return timeStampToken;
  }

  public ObjectID getAttributeType() {
    return oid;
  }
}
