/*
 * Detects unsigned attributes with the OID held in oid. The unit's outcome is its presence as
 * decided by internLoad, since internValidate adds nothing.
 */
package iaik.validation.ades.cpades;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.Attribute;
import iaik.validation.utils.ValidationDriver;

/**
 * Detects time-stamped-certs-crls-references; it only reports presence, so B-LT can require that it
 * is absent.
 */
public class CAdESTimeStampedCertsCrlsReferences extends CAdESProperty {

  public static String NAME = "time-stamped-certs-crls-references";

  static {
    ValidationDriver.registerProperty(NAME, CAdESTimeStampedCertsCrlsReferences.class);
  }

  public CAdESTimeStampedCertsCrlsReferences(SignedDataValidationDriver context) {
    super(NAME, context.getSignerInfo());
  }

  public static final ObjectID oid = new ObjectID("1.2.840.113549.1.9.16.2.26");

  private Attribute[] attributes;

  protected boolean internLoad() {
    // Found means one or more attributes. A null or empty array counts as absent.
    attributes = signerInfo_.getUnsignedAttributes(oid);
    return (attributes != null) && (attributes.length > 0);
  }

  protected void internValidate() {

  }


}
