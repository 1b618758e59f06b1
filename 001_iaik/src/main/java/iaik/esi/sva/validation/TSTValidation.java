package iaik.esi.sva.validation;

import iaik.esi.sva.SVAConstants;
import iaik.esi.sva.exception.ValidationException;
import iaik.esi.sva.policies.Policy;
import iaik.esi.sva.util.ConstraintUtil;
import iaik.esi.sva.validation.constraints.cryptographic.TSTHashingAlgorithmConstraint;
import iaik.esi.sva.validation.constraints.cryptographic.TSTKeyLengthConstraint;

/**
 * Validation page of the Time-stamp Token (TST).
 */
public class TSTValidation extends ValidationObject {

  /**
   * hash algorithm constraint to be checked during cryptographic verification
   */
  private TSTHashingAlgorithmConstraint hashAlgConstraint;
  /**
   * key length constraint to be checked during cryptographic verification
   */
  private TSTKeyLengthConstraint keyLengthConstraint;

  /**
   * Cryptographic verification is registered before acceptance validation, and the children run in
   * that order. The constraints are registered on the shared policy instance.
   */
  public TSTValidation(Policy policy) {
    super("Time Stamp Token Validation", policy);
    hashAlgConstraint = ConstraintUtil.loadTSTHashAlgConstraints(this);
    keyLengthConstraint = ConstraintUtil.loadTSTKeyLengthConstraints(this);
    registerValidation(new TSTCryptographicVerification());
    registerValidation(new SignatureAcceptanceValidation());
    getPolicy().registerCryptographicConstraint(keyLengthConstraint);
    getPolicy().registerCryptographicConstraint(hashAlgConstraint);

  }

  /**
   * Enables the deletion of subsequent time-stamp tokens in the hash algorithm
   * and key length constraints.
   */
  public void enableDeleteSubsequent() {
    // Both constraints must be loaded by the constructor, otherwise this call throws
    // NullPointerException.
    hashAlgConstraint.enableDeleteSubsequent();
    keyLengthConstraint.enableDeleteSubsequent();
  }

  public void validate(ValidationData ctx, ValidationReport parent) throws ValidationException {
    if (!isConfigured(parent)) {
      return;
    }
    // A parent marked NO_VALID_TIMESTAMPS_FOUND is treated like an error even when its overall
    // status is success.
    for (ValidationObject CXV : validationObjects) {
      if (parent.getStatus() != SVAConstants.Status.SUCCESS
          || parent.getSubStatus() == SVAConstants.SubStatus.NO_VALID_TIMESTAMPS_FOUND) {
        if (SVAConstants.STOP_ON_ERROR) {
          return;
        }
        // When not stopping on error, the report is flagged critical and the remaining steps still
        // run.
        parent.setCriticalError();
        CXV.validate(ctx, parent);
      } else {
        CXV.validate(ctx, parent);
      }
    }
  }

}
