package iaik.server.modules.cmssign;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.UTF8String;
import iaik.asn1.structures.AttributeValue;

/**
 * The signed MimeType attribute (ETSI id-aa-ets-mimeType): the mime type of the signed content,
 * a UTF8String.
 */
public class MimeType extends AttributeValue {

  /** The attribute type: 0.4.0.1733.2.1. */
  public static final ObjectID oid = new ObjectID("0.4.0.1733.2.1", "MimeType");

  /**
   * Null until set by the constructor or by decode(); toASN1Object() then encodes it as a
   * UTF8String.
   */
  protected String mimeType_;

  /** Creates an empty MimeType, to be decoded. */
  public MimeType() {
  }

  public MimeType(String mimeType) {
    mimeType_ = mimeType;
  }

  public ObjectID getAttributeType() {
    return oid;
  }

  /**
   * Only one MimeType value may appear in the attribute.
   */
  public boolean multipleAllowed() {
    return false;
  }

  public void decode(ASN1Object obj) throws CodingException {
    // Only the decoded value is checked to be a String; the ASN.1 string type itself is not
    // checked.
    if (!(obj.getValue() instanceof String)) {
      throw new CodingException("MimeType: no string");
    }
    mimeType_ = (String) obj.getValue();
  }

  public ASN1Object toASN1Object() {
    return new UTF8String(mimeType_);
  }

  public String toString() {
    return mimeType_;
  }
}
