/*
 * Checks the message-digest signed attribute. internLoad reads the signed digest and fails when it
 * cannot be obtained. internValidate compares it byte by byte with signerInfo_.getDigest(). It
 * records VALID on a match, and INCOMPLETE on a mismatch or when computing the digest throws.
 */
package iaik.validation.ades.cpades;

import iaik.cms.CMSException;
import iaik.validation.utils.ValidationDriver;

import java.util.Arrays;

/**
 * Validation unit for the message-digest signed attribute.
 */
public class CAdESMessageDigest extends CAdESProperty {

  public static String NAME = "message-digest";

  static {
    ValidationDriver.registerProperty(NAME, CAdESMessageDigest.class);
  }

  
  /**
   * Stays null until internLoad obtains it; a null value makes loading fail.
   */
  private byte[] signedDigest;

  public CAdESMessageDigest(SignedDataValidationDriver context) {
    super(NAME, context.getSignerInfo());
  }

  protected boolean internLoad() {

    try {
      signedDigest = signerInfo_.getSignedDigest();
    } catch (CMSException ex) {
      // signedDigest stays null, so loading fails
    }

    return signedDigest != null;
  }

  protected void internValidate() {
    try {
      if (Arrays.equals(signedDigest, signerInfo_.getDigest())) {
        result_.addSubResult("message-digest contains the correct digest", "VALID");
      } else {
        result_.addSubResult("message-digest DOESN'T contain the correct digest", "INCOMPLETE");
      }
    } catch (CMSException e) {
      result_.addSubResult("error while calculating the message digest", "INCOMPLETE");
    }
  }
}
