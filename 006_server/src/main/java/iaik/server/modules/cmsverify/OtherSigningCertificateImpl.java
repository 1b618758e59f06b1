package iaik.server.modules.cmsverify;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AttributeValue;

/**
 * The OtherSigningCertificate attribute value (id-aa-ets-otherSigCert, RFC 3126):
 * SEQUENCE { certs SEQUENCE OF OtherCertID, policies SEQUENCE OF PolicyInformation OPTIONAL }.
 * It is kept as decoded, so that a signature carrying it can be parsed and re-encoded.
 */
public class OtherSigningCertificateImpl extends AttributeValue {

  /** The attribute type: 1.2.840.113549.1.9.16.2.19. */
  public static final ObjectID oid = new ObjectID("1.2.840.113549.1.9.16.2.19",
      "OtherSigningCertificate");

  /**
   * Null until decode() succeeds; toASN1Object() returns null before that.
   */
  protected ASN1Object value_;

  public ObjectID getAttributeType() {
    return oid;
  }

  public boolean multipleAllowed() {
    return false;
  }

  public void decode(ASN1Object obj) throws CodingException {
    // Only the outer SEQUENCE is checked. The certs and policies inside are not parsed, and
    // toASN1Object() returns this same object.
    if (!obj.isA(ASN.SEQUENCE)) {
      throw new CodingException("OtherSigningCertificate: SEQUENCE expected");
    }
    value_ = obj;
  }

  public ASN1Object toASN1Object() {
    return value_;
  }
}
