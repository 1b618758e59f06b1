package iaik.server.modules;

import iaik.validation.results.AdESLevelValidationResult;

/**
 * The result of the validation of a signature's AdES level (form).
 */
public class AdESFormVerificationResultImplementation {

  protected AdESLevelValidationResult levelValidationResult_;

  /**
   * @param levelValidationResult the result of the AdES level validation.
   */
  public AdESFormVerificationResultImplementation(AdESLevelValidationResult levelValidationResult) {
    // Stored as given, not checked for null.
    levelValidationResult_ = levelValidationResult;
  }

  /**
   * @return the result of the AdES level validation.
   */
  public AdESLevelValidationResult getLevelValidationResult() {
    return levelValidationResult_;
  }
}
