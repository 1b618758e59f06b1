/*
 * Checks the signing-time signed attribute: internLoad finds it, and internValidate accepts a
 * single occurrence whose value parses, reporting the parsed time.
 */
package iaik.validation.ades.cpades;

import iaik.asn1.CodingException;
import iaik.asn1.structures.Attribute;
import iaik.cms.attributes.SigningTime;
import iaik.validation.utils.ValidationDriver;

/**
 * Validation unit for the signing-time signed attribute: present once, with one value that
 * parses.
 */
public class CAdESSigningTime extends CAdESProperty {

  public static String NAME = "signing-time";

  static {
    ValidationDriver.registerProperty(NAME, CAdESSigningTime.class);
  }

  private Attribute[] attributes;

  public CAdESSigningTime(SignedDataValidationDriver context) {
    super(NAME, context.getSignerInfo());
  }

  protected boolean internLoad() {
    attributes = signerInfo_.getSignedAttributes(SigningTime.oid);
    return (attributes != null) && (attributes.length > 0);
  }

  protected void internValidate() {
    // Two or more signing-time attributes make the time ambiguous, so the unit reports INCOMPLETE
    // without parsing any of them.
    if (attributes.length > 1) {
      result_.addSubResult("signing-time is present more than once", "INCOMPLETE");
      return;
    }
    try {
      // Only the first value of the single attribute is parsed. A CodingException gives
      // INCOMPLETE.
      SigningTime signingTime = new SigningTime(attributes[0].getAttributeValue().toASN1Object());
      result_.addSubResult("signing-time present and set to " + signingTime.get(), "VALID");
    } catch (CodingException e) {
      result_.addSubResult("Error while parsing signing-time", "INCOMPLETE");
    }
  }
}
