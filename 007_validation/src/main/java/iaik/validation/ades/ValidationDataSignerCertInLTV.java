/*
 * Checks whether the validation material gathered in the driver is enough to validate the signer's
 * certificate on its own. internValidate takes the certificate from the driver and passes it to
 * the static checkInLTV. ValidationDataTimeStampsInLTV also calls checkInLTV, once for each time
 * stamp certificate. checkInLTV runs the PKI module of the configured profile over the shared
 * certificates, CRLs and OCSP responses, then records VALID or INCOMPLETE in the result it is
 * given. The class registers itself with ValidationDriver under NAME when it is loaded.
 */
package iaik.validation.ades;

import iaik.pki.PKIException;
import iaik.pki.PKIResult;
import iaik.pki.pathvalidation.ValidationResult;
import iaik.pki.pathvalidation.ValidationResultInvalid;
import iaik.pki.revocation.RevocationStatusRevoked;
import iaik.validation.exception.CPXLevelValidationException;
import iaik.validation.results.AdESPropertyValidationResult;
import iaik.validation.results.LevelPKIResultWrapper;
import iaik.validation.utils.AdESConstants;
import iaik.validation.utils.AdESValidationMaterial;
import iaik.validation.utils.AdESValidationUtils;
import iaik.validation.utils.ValidationDriver;
import iaik.validation.utils.ValidationSettings;
import iaik.x509.X509Certificate;

/**
 * Checks that the signature carries the validation material (certificates and revocation data)
 * for the signer's certificate: the certificate is validated with that material only, nothing is
 * fetched.
 */
public class ValidationDataSignerCertInLTV extends AdESService {

  public static String NAME = AdESConstants.SERVICE_VALIDATION_DATA_IN_LTV;

  static {
    // Loading the class puts it in the driver's registry under NAME, so that a level can build the
    // unit by that name.
    ValidationDriver.registerProperty(NAME, ValidationDataSignerCertInLTV.class);
  }

  private final ValidationDriver driver_;

  public ValidationDataSignerCertInLTV(ValidationDriver driver) {
    super(NAME);
    driver_ = driver;
  }

  protected void internValidate() throws CPXLevelValidationException {
    X509Certificate cert = driver_.getSignersCertificate();
    // Without a certificate nothing can be checked, so the unit reports INCOMPLETE rather than
    // INVALID.
    if (cert == null) {
      result_.addSubResult("Signer's certificate not found", AdESConstants.INCOMPLETE);
    } else {
      checkInLTV(driver_, cert, "signer's certificate", result_);
    }
  }

  /**
   * Validates the certificate with the signature's validation material only and adds a
   * sub-result: VALID if the material suffices to validate it (or to find it revoked), else
   * INCOMPLETE.
   */
  static void checkInLTV(ValidationDriver driver, X509Certificate cert, String what,
      AdESPropertyValidationResult result) throws CPXLevelValidationException {
    ValidationSettings settings = driver.getValidationSettings();
    AdESValidationMaterial material = driver.getValidationMaterial();
    PKIResult pkiResult;
    try {
      // Only the certificates, CRLs and OCSP responses already in the material are passed,
      // together with the settings' validation time. A PKIException becomes a
      // CPXLevelValidationException with the same message.
      pkiResult = AdESValidationUtils.getPkiModule(settings.getPKIProfile()).validateCertificate(
          settings.getValidationTime(), cert, material.getSharedCertificates(), material.getSharedCRLs(),
          material.getSharedOCSPResponses(), true, null, AdESConstants.T_ID);
    } catch (PKIException e) {
      throw new CPXLevelValidationException(e, e.getMessage());
    }
    ValidationResult validation = pkiResult.getValidationResult();
    // A revoked status still shows that the material was enough to decide the certificate's
    // status, so it counts like a valid result here. Any other invalid result is reported as
    // INCOMPLETE with the wrapped PKI result.
    boolean revoked = validation instanceof ValidationResultInvalid
        && ((ValidationResultInvalid) validation).getCertificateStatus() instanceof RevocationStatusRevoked;
    if (pkiResult.isCertificateValid() || revoked) {
      result.addSubResult("The signature carries the validation material of the " + what, AdESConstants.VALID);
    } else {
      result.addSubResult("The validation material in the signature does not suffice for the " + what + ": "
          + new LevelPKIResultWrapper(pkiResult, cert, true), AdESConstants.INCOMPLETE);
    }
  }
}
