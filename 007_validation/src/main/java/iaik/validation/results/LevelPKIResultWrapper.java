package iaik.validation.results;

import iaik.pki.PKIResult;
import iaik.pki.pathvalidation.ValidationResultInvalid;
import iaik.x509.X509Certificate;

/**
 * The PKI result of one certificate as level validation got it, with whether it was validated
 * during level validation on the shared path of the signature's validation material (then it is
 * reused as is) or comes from elsewhere, e.g. results given in the settings.
 */
public class LevelPKIResultWrapper {

  private final PKIResult pkiResult_;
  private final X509Certificate certificate_;
  private final boolean validatedDuringLevelValidation_;

  /**
   * pkiResult may be null: getPkiResult then returns null and the certificate counts as not valid.
   */
  public LevelPKIResultWrapper(PKIResult pkiResult, X509Certificate certificate,
      boolean validatedDuringLevelValidation) {
    pkiResult_ = pkiResult;
    certificate_ = certificate;
    validatedDuringLevelValidation_ = validatedDuringLevelValidation;
  }

  public PKIResult getPkiResult() {
    return pkiResult_;
  }

  public X509Certificate getCertificate() {
    return certificate_;
  }

  public boolean isValidatedDuringLevelValidation() {
    return validatedDuringLevelValidation_;
  }

  /**
   * No PKI result counts as not valid.
   */
  public boolean isCertificateValid() {
    return pkiResult_ != null && pkiResult_.isCertificateValid();
  }

  public String toString() {
    String state = isCertificateValid() ? "valid" : "invalid";
    // A failed path validation shows its reason, no validation result reads as no path to a trust
    // anchor, and a result that is present but still leaves the certificate invalid is labelled
    // key usage.
    Object validation = pkiResult_ == null ? null : pkiResult_.getValidationResult();
    if (validation instanceof ValidationResultInvalid) {
      state += " (" + ((ValidationResultInvalid) validation).getFailedReason() + ")";
    } else if (validation == null) {
      state += " (no path to a trust anchor)";
    } else if (!isCertificateValid()) {
      state += " (key usage)";
    }
    return certificate_.getSubjectDN() + ": " + state;
  }
}
