/*
 * Checks the content-type signed attribute of one signer. internLoad fetches the attribute's
 * values and succeeds only when there is exactly one. internValidate compares that value with the
 * identifier of CMS data and records a VALID or INCOMPLETE sub-result.
 */
package iaik.validation.ades.cpades;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AttributeValue;
import iaik.cms.attributes.CMSContentType;
import iaik.validation.utils.ValidationDriver;

/**
 * Validation unit for the content-type signed attribute.
 */
public class CAdESContentType extends CAdESProperty {

  public static String NAME = "content-type";

  static {
    ValidationDriver.registerProperty(NAME, CAdESContentType.class);
  }

  private AttributeValue[] values;

  public CAdESContentType(SignedDataValidationDriver context) {
    super(NAME, context.getSignerInfo());
  }

  protected boolean checkContentType(AttributeValue av) throws CodingException {
    ASN1Object value = av.toASN1Object();

    // Any content type other than CMS data returns false; a value that cannot be decoded throws
    // CodingException instead.
    return value.getValue().equals(ObjectID.cms_data.getID());
  }

  protected boolean internLoad() {

    try {
      // Any exception at this step makes loading fail rather than propagating.
      values = signerInfo_.getSignedAttribute(CMSContentType.oid).getAttributeValues();
    } catch (Exception e) {
      return false;
    }

    // Zero or several values are rejected, so internValidate can safely read values[0].
    return values.length == 1;
  }

  protected void internValidate() {
    try {
      if (checkContentType(values[0])) {
        result_.addSubResult("ContentType matches eContentType of SignedData", "VALID");
      } else {
        result_.addSubResult("ContentType doesn't match eContentType of SignedData", "INCOMPLETE");
      }
    } catch (CodingException e) {
      result_.addSubResult("Error while parsing ContentType", "INCOMPLETE");
    }
  }
}
