package iaik.smime.attributes;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.AttributeValue;
import iaik.cms.IssuerAndSerialNumber;
import iaik.cms.KeyIdentifier;
import iaik.cms.RecipientKeyIdentifier;
import iaik.cms.SubjectKeyID;

/**
 * The S/MIME encryption key preference attribute (RFC 8551, 2.5.3): the certificate whose key
 * the sender wants to be used when messages are encrypted for it.
 * <pre>
 * SMIMEEncryptionKeyPreference ::= CHOICE {
 *   issuerAndSerialNumber   [0] IssuerAndSerialNumber,
 *   receipentKeyId          [1] RecipientKeyIdentifier,
 *   subjectAltKeyIdentifier [2] SubjectKeyIdentifier }
 * </pre>
 */
public class SMIMEEncryptionKeyPreference extends AttributeValue {

  /** The object identifier of this attribute: encrypKeyPref. */
  public static final ObjectID oid = ObjectID.encrypKeyPref;

  static {
    Attribute.register(oid, SMIMEEncryptionKeyPreference.class);
  }

  /**
   * Null after the no-argument constructor until decode is called.
   */
  private KeyIdentifier keyId;

  /**
   * Creates an empty attribute, to be decoded.
   */
  public SMIMEEncryptionKeyPreference() {
  }

  /**
   * Creates the attribute for the given identifier (IssuerAndSerialNumber, RecipientKeyIdentifier
   * or SubjectKeyID) of the preferred encryption certificate.
   */
  public SMIMEEncryptionKeyPreference(KeyIdentifier keyId) {
    // Only the three alternatives of the CHOICE are accepted; any other identifier type would have
    // no tag.
    int type = keyId.getKeyIdType();
    if (type != KeyIdentifier.ISSUER_AND_SERIALNUMBER && type != KeyIdentifier.SUBJECT_KEY_IDENTIFIER
        && type != KeyIdentifier.RECIPIENT_KEY_IDENTIFIER) {
      throw new IllegalArgumentException("Invalid key identifier type: " + keyId.getKeyIdTypeName());
    }
    this.keyId = keyId;
  }

  /**
   * Returns the identifier of the preferred encryption certificate.
   */
  public KeyIdentifier getKeyIdentifier() {
    return keyId;
  }

  public void decode(ASN1Object obj) throws CodingException {
    if (!obj.isA(ASN.CON_SPEC)) {
      throw new CodingException("Invalid SMIMEEncryptionKeyPreference encoding!");
    }
    CON_SPEC conSpec = (CON_SPEC) obj;
    int tag = conSpec.getAsnType().getTag();
    // The tags are implicit, so the inner tag is replaced and the decoder must be told what lies
    // under it: OCTET STRING for [2], SEQUENCE for [0] and [1]. Any other tag is decoded as a
    // SEQUENCE and then rejected below.
    conSpec.forceImplicitlyTagged(tag == 2 ? ASN.OCTET_STRING : ASN.SEQUENCE);
    ASN1Object value = (ASN1Object) conSpec.getValue();
    if (tag == 0) {
      keyId = new IssuerAndSerialNumber(value);
    } else if (tag == 1) {
      keyId = new RecipientKeyIdentifier(value);
    } else if (tag == 2) {
      keyId = new SubjectKeyID(value);
    } else {
      throw new CodingException("Invalid tag (" + tag + ") in SMIMEEncryptionKeyPreference!");
    }
  }

  public ASN1Object toASN1Object() throws CodingException {
    int type = keyId.getKeyIdType();
    // Mapping: ISSUER_AND_SERIALNUMBER to [0], RECIPIENT_KEY_IDENTIFIER to [1], anything else to
    // [2]. The constructor and decode leave only SubjectKeyID for [2].
    int tag = type == KeyIdentifier.ISSUER_AND_SERIALNUMBER ? 0
        : (type == KeyIdentifier.RECIPIENT_KEY_IDENTIFIER ? 1 : 2);
    // Implicit tagging, matching what decode expects.
    return new CON_SPEC(tag, keyId.toASN1Object(), true);
  }

  public ObjectID getAttributeType() {
    return oid;
  }

  /**
   * SINGLE VALUE
   */
  public boolean multipleAllowed() {
    // Only one value per attribute.
    return false;
  }

  public String toString() {
    return String.valueOf(keyId);
  }
}
