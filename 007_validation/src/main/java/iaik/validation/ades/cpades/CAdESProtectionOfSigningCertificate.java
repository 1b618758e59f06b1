/*
 * Loads the ESS signing certificate attribute from the SignerInfo, preferring the V2 form. On
 * validation it compares the attribute with the signer's certificate that the SignedData driver
 * supplies. internLoad must have returned true before internValidate runs, because validation uses
 * the loaded attribute directly.
 */
package iaik.validation.ades.cpades;

import iaik.cms.CMSException;
import iaik.smime.ess.SigningCertificate;
import iaik.validation.utils.ValidationDriver;
import iaik.x509.X509Certificate;

import java.security.NoSuchAlgorithmException;

/**
 * Validation unit for the ESS signing-certificate-v2 (or, if the settings allow V1 properties,
 * signing-certificate) signed attribute: it must identify the signer's certificate.
 */
public class CAdESProtectionOfSigningCertificate extends CAdESProperty {

  public static String NAME = "signing-certificate";

  static {
    ValidationDriver.registerProperty(NAME, CAdESProtectionOfSigningCertificate.class);
  }

  private SignedDataValidationDriver context;
  private SigningCertificate signingCertificate;
  /**
   * True when the V2 attribute was found. It selects the attribute name used in messages and
   * decides whether the V1 setting is consulted.
   */
  private boolean v2;

  public CAdESProtectionOfSigningCertificate(SignedDataValidationDriver context) {
    super(NAME, context.getSignerInfo());
    this.context = context;
  }

  /**
   * signing-certificate-v2 is looked for first; an attribute that cannot be read counts as absent.
   */
  protected boolean internLoad() {
    try {
      // If either attribute cannot be read, the resulting CMSException makes the property count as
      // absent rather than as a failure.
      signingCertificate = signerInfo_.getSigningCertificateV2Attribute();
      v2 = signingCertificate != null;
      if (!v2) {
        signingCertificate = signerInfo_.getSigningCertificateAttribute();
      }
    } catch (CMSException e) {
      return false;
    }
    return signingCertificate != null;
  }

  protected void internValidate() {
    // A V1 attribute is refused with INCOMPLETE unless the settings allow V1 properties. A V2
    // attribute skips this test.
    if (!v2 && !context.getValidationSettings().areV1PropertiesAllowed()) {
      result_.addSubResult("signing-certificate (V1) is not allowed, signing-certificate-v2 is required",
          "INCOMPLETE");
      return;
    }
    String attribute = v2 ? "signing-certificate-v2" : "signing-certificate";
    X509Certificate signersCertificate = context.getSignersCertificate();
    try {
      // A missing signer's certificate is reported as INVALID, the same as a mismatch.
      if ((signersCertificate != null) && signingCertificate.isSignerCertificate(signersCertificate)) {
        result_.addSubResult(attribute + " identifies the signer's certificate", "VALID");
      } else {
        result_.addSubResult(attribute + " doesn't identify the signer's certificate", "INVALID");
      }
    } catch (NoSuchAlgorithmException e) {
      result_.addSubResult("Hash algorithm of " + attribute + " not available", "INCOMPLETE");
    }
  }
}
