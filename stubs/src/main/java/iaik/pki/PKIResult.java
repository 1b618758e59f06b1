// Stand-in for an outside library class (iaik.pki.PKIResult): the outcome of one validation: path
// construction, path validation (null when no path was found) and the key usage check.
package iaik.pki;

import iaik.pki.pathconstruction.ConstructionResult;
import iaik.pki.pathvalidation.ValidationResult;
import iaik.pki.pathvalidation.ValidationResultInvalid;

public class PKIResult {

  private final ConstructionResult constructionResult;
  private final ValidationResult validationResult;
  private final boolean keyUsageValid;

  public PKIResult(ConstructionResult constructionResult, ValidationResult validationResult,
      boolean keyUsageValid) {
    this.constructionResult = constructionResult;
    this.validationResult = validationResult;
    this.keyUsageValid = keyUsageValid;
  }

  public ConstructionResult getConstructionResult() {
    return constructionResult;
  }

  public ValidationResult getValidationResult() {
    return validationResult;
  }

  public boolean isKeyUsageValid() {
    return keyUsageValid;
  }

  /** True when a path was built, validated without failure and the key usage fits. */
  public boolean isCertificateValid() {
    return validationResult != null && !(validationResult instanceof ValidationResultInvalid)
        && keyUsageValid;
  }
}
