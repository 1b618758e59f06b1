package iaik.server.modules;

import iaik.esi.sva.SVAConstants;
import iaik.esi.sva.exception.ValidationException;
import iaik.esi.sva.util.SpecificTimeStrategy;
import iaik.esi.sva.validation.ValidationData;
import iaik.esi.sva.validation.ValidationFactory;
import iaik.esi.sva.validation.ValidationObject;
import iaik.esi.sva.validation.ValidationReport;
import iaik.pki.PKIProfile;

import java.util.Date;

/**
 * Base of the extended (AdES) signature validators: sets up and runs the signature validation of
 * the signature validation API (iaik.esi.sva) for a target AdES level.
 */
public abstract class ExtendedSignatureValidator {

  /**
   * Sets up the validation that a signature of the target level needs: the basic validation for
   * B-B, E-BES and E-EPES, the validation with time for B-T, E-T and E-C, the long term
   * validation for all higher levels.
   *
   * @param pkiProfile the PKI profile for the certificate validation. Must not be null.
   * @param targetLevel the target level, e.g. "B-T" or "E-T".
   * @param className the name of the calling class, for the unique id of exceptions.
   * @return the validation to run.
   * @throws IAIKException if the validation cannot be set up.
   */
  protected static ValidationObject setUp(PKIProfile pkiProfile, String targetLevel,
      String className) throws IAIKException {
    // Checked first because targetLevel.equals below would otherwise throw NullPointerException.
    if (pkiProfile == null || targetLevel == null) {
      throw new IAIKException("PKI profile and target level must be given.", null,
          className + ":1");
    }
    ValidationFactory.Validation validation;
    // Level names match only exactly and case-sensitively.
    if (targetLevel.equals("B-B") || targetLevel.equals("E-BES") || targetLevel.equals("E-EPES")) {
      validation = ValidationFactory.Validation.BASIC;
    } else if (targetLevel.equals("B-T") || targetLevel.equals("E-T") || targetLevel.equals("E-C")) {
      validation = ValidationFactory.Validation.ADEST;
    } else {
      // Every other string, including an unknown level, gets long term validation.
      validation = ValidationFactory.Validation.LONG_TERM;
    }
    ValidationObject validationObject = ValidationFactory.getValidation(validation);
    if (validationObject == null) {
      // Uses the same id as the null check above, so the id alone does not tell these two failures
      // apart.
      throw new IAIKException("Cannot set up the validation for level " + targetLevel, null,
          className + ":1");
    }
    return validationObject;
  }

  /**
   * Runs the validation on the signature's validation data at the validation time.
   *
   * @return the report; an error report if the validation failed to run.
   */
  protected static ValidationReport performSignatureValidation(ValidationObject validation,
      ValidationData validationData, Date validationTime, PKIProfile pkiProfile) {
    // Created before the run so that a failure can be recorded in it instead of being thrown.
    ValidationReport report = new ValidationReport(validation.getName());
    // Sets the profile on the caller's validation data object.
    validationData.setPKIProfile(pkiProfile);
    // Without a time, the validation keeps whatever time strategy it already has.
    if (validationTime != null) {
      validation.setTimeStrategy(new SpecificTimeStrategy(validationTime));
    }
    try {
      validation.validate(validationData, report);
    } catch (ValidationException | RuntimeException ex) {
      report.addReport(new ValidationReport(validation.getName(), SVAConstants.Status.ERROR,
          SVAConstants.SubStatus.ERROR, ex.toString()));
      // Marks the top-level report as ERROR in addition to the nested report.
      report.setStatus(SVAConstants.Status.ERROR);
    }
    return report;
  }
}
