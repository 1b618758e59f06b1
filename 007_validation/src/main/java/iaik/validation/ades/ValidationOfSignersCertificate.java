/*
 * Validates the signer's certificate taken from the driver. A missing certificate gives INCOMPLETE
 * and a failed key usage check gives INVALID. Otherwise the certificate is path-validated with the
 * driver's material, settings and archive flag. The resulting PKI result is stored in the driver's
 * shared PKI results before the VALID or INVALID sub-result is added.
 */
package iaik.validation.ades;

import iaik.validation.exception.CPXLevelValidationException;
import iaik.validation.results.LevelPKIResultWrapper;
import iaik.validation.utils.AdESConstants;
import iaik.validation.utils.AdESValidationUtils;
import iaik.validation.utils.ValidationDriver;
import iaik.x509.X509Certificate;

/**
 * Validates the signer's certificate (path, revocation, key usage) at the validation time; its PKI
 * result becomes the signer's one in the PKI results.
 */
public class ValidationOfSignersCertificate extends AdESService {

  public static String NAME = AdESConstants.SERVICE_VALIDATION_OF_SIGNERS_CERTIFICATE;

  static {
    ValidationDriver.registerProperty(NAME, ValidationOfSignersCertificate.class);
  }

  private final ValidationDriver driver_;

  public ValidationOfSignersCertificate(ValidationDriver driver) {
    super(NAME);
    driver_ = driver;
  }

  protected void internValidate() throws CPXLevelValidationException {
    X509Certificate cert = driver_.getSignersCertificate();
    if (cert == null) {
      result_.addSubResult("Signer's certificate not found", AdESConstants.INCOMPLETE);
      return;
    }
    try {
      // The key usage check runs first. When it fails, the method returns before path validation,
      // so no PKI result is stored for the signer.
      AdESValidationUtils.checkKeyUsage(cert);
    } catch (CPXLevelValidationException e) {
      result_.addSubResult(e.getMessage(), AdESConstants.INVALID);
      return;
    }
    // A CPXLevelValidationException thrown by validation is not caught here and leaves this
    // method.
    LevelPKIResultWrapper pkiResult = AdESValidationUtils.validateCertificate(cert, driver_.getValidationMaterial(),
        driver_.getPkiResults(), driver_.getValidationSettings(), driver_.isArchiveSignature());
    // The result is stored in the shared PKI results, which the time stamp units pass on to
    // AdESValidationUtils together with the signer's certificate.
    driver_.getPkiResults().setSignersCertificatePKIResult(pkiResult);
    result_.addSubResult("Certificate " + pkiResult + " at " + driver_.getValidationSettings().getValidationTime(),
        pkiResult.isCertificateValid() ? AdESConstants.VALID : AdESConstants.INVALID);
  }
}
