package iaik.smime.attributes;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.AttributeValue;
import iaik.cms.IssuerAndSerialNumber;

/**
 * The encryption key preference attribute of Microsoft Outlook Express (OID 1.3.6.1.4.1.311.16.4):
 * the IssuerAndSerialNumber of the certificate whose key the sender wants to be used when
 * messages are encrypted for it; sent besides {@link SMIMEEncryptionKeyPreference}.
 */
public class MSOEEncryptionKeyPreference extends AttributeValue {

  /** The object identifier of this attribute. */
  public static final ObjectID oid = new ObjectID("1.3.6.1.4.1.311.16.4", "MSOE Encryption CertID");

  static {
    // Registering lets Attribute decode values of this OID into this class. It runs only once the
    // class has been loaded.
    Attribute.register(oid, MSOEEncryptionKeyPreference.class);
  }

  /**
   * Null after the no-argument constructor until decode is called; toString then gives "null".
   */
  private IssuerAndSerialNumber issuerAndSerialNumber;

  /**
   * Creates an empty attribute, to be decoded.
   */
  public MSOEEncryptionKeyPreference() {
  }

  /**
   * Creates the attribute for the given preferred encryption certificate.
   */
  public MSOEEncryptionKeyPreference(IssuerAndSerialNumber issuerAndSerialNumber) {
    this.issuerAndSerialNumber = issuerAndSerialNumber;
  }

  public void decode(ASN1Object obj) throws CodingException {
    // The value is the IssuerAndSerialNumber itself, with no tag around it.
    issuerAndSerialNumber = new IssuerAndSerialNumber(obj);
  }

  public ASN1Object toASN1Object() throws CodingException {
    return issuerAndSerialNumber.toASN1Object();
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
    return String.valueOf(issuerAndSerialNumber);
  }
}
