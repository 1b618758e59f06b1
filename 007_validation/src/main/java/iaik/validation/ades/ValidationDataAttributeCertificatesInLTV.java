/*
 * For each attribute certificate registered as valid, looks up its issuing authority among the
 * public-key certificates the validation material holds for attribute certificates. If none is
 * found, the result is marked INCOMPLETE; otherwise the check is handed to
 * ValidationDataSignerCertInLTV.checkInLTV for that authority. As a service, it is always present.
 */
package iaik.validation.ades;

import iaik.validation.exception.CPXLevelValidationException;
import iaik.validation.utils.AdESConstants;
import iaik.validation.utils.AdESValidationUtils;
import iaik.validation.utils.ValidationDriver;
import iaik.x509.X509Certificate;
import iaik.x509.attr.AttributeCertificate;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks that the signature carries the validation material for the authorities of its valid
 * attribute certificates.
 */
public class ValidationDataAttributeCertificatesInLTV extends AdESService {

  public static String NAME = AdESConstants.SERVICE_VALIDATION_DATA_FOR_ATTR_CERTS_IN_LTV;

  static {
    // Registration runs once, when the class is initialized, so the driver can create the unit by
    // this name.
    ValidationDriver.registerProperty(NAME, ValidationDataAttributeCertificatesInLTV.class);
  }

  private final ValidationDriver driver_;
  private final List<AttributeCertificate> attributeCertificates_ = new ArrayList<AttributeCertificate>();

  public ValidationDataAttributeCertificatesInLTV(ValidationDriver driver) {
    super(NAME);
    driver_ = driver;
  }

  public void registerValidAttributeCertificates(List<AttributeCertificate> attributeCertificates) {
    // Calls add to the list, so repeated registrations accumulate and duplicates are checked
    // twice.
    attributeCertificates_.addAll(attributeCertificates);
  }

  protected void internValidate() throws CPXLevelValidationException {
    // Messages count from 1, so the first certificate is "AttributeCertificate 1"; an empty list
    // adds no sub-result.
    for (int i = 0; i < attributeCertificates_.size(); i++) {
      X509Certificate authority = AdESValidationUtils.findAttributeAuthority(attributeCertificates_.get(i),
          driver_.getValidationMaterial().getPKCertificatesForAC());
      if (authority == null) {
        result_.addSubResult("The authority of AttributeCertificate " + (i + 1) + " is not in the signature",
            AdESConstants.INCOMPLETE);
      } else {
        ValidationDataSignerCertInLTV.checkInLTV(driver_, authority,
            "authority of AttributeCertificate " + (i + 1), result_);
      }
    }
  }
}
