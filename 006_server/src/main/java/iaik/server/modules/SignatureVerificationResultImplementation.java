package iaik.server.modules;

import iaik.esi.sva.validation.ValidationReport;

/**
 * Base of the signature verification results that carry the results of an extended validation:
 * the report of the signature validation and the result of the AdES form validation.
 */
public class SignatureVerificationResultImplementation {

  /**
   * null until setExtendedValidationReport is called.
   */
  protected ValidationReport extendedValidationReport_;

  /**
   * null until setAdESFormVerificationResult is called.
   */
  protected AdESFormVerificationResultImplementation adesFormVerificationResult_;

  /**
   * @return the report of the signature validation, or null if none was made.
   */
  public ValidationReport getExtendedValidationReport() {
    return extendedValidationReport_;
  }

  /**
   * Accepts null, meaning that no validation was made.
   */
  public void setExtendedValidationReport(ValidationReport extendedValidationReport) {
    extendedValidationReport_ = extendedValidationReport;
  }

  /**
   * @return the result of the AdES form validation, or null if none was made.
   */
  public AdESFormVerificationResultImplementation getAdESFormVerificationResult() {
    return adesFormVerificationResult_;
  }

  public void setAdESFormVerificationResult(
      AdESFormVerificationResultImplementation adesFormVerificationResult) {
    adesFormVerificationResult_ = adesFormVerificationResult;
  }
}
