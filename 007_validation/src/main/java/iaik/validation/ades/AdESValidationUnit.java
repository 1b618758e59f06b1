package iaik.validation.ades;

import iaik.validation.exception.CPXLevelValidationException;
import iaik.validation.results.AdESPropertyValidationResult;
import iaik.validation.utils.AdESConstants;

/**
 * A unit of level validation: a property of the signature ({@link AdESProperty}) or a service
 * ({@link AdESService}) checking something over several properties. A unit is validated once;
 * later calls of {@link #validate()} give the same result. A unit that is not present is not
 * validated: its result is INCOMPLETE.
 */
public abstract class AdESValidationUnit {

  private final String name_;
  protected AdESPropertyValidationResult result_;
  private boolean validated_;

  protected AdESValidationUnit(String name) {
    name_ = name;
    // Created with the name, so getResult gives an empty result before validate has run.
    result_ = new AdESPropertyValidationResult(name);
  }

  public String getName() {
    return name_;
  }

  /**
   * @return whether the unit is present in the signature (services always are)
   */
  public abstract boolean isPresent();

  /**
   * Checks the unit and puts sub-results into {@link #result_}.
   */
  protected abstract void internValidate() throws CPXLevelValidationException;

  public AdESPropertyValidationResult validate() throws CPXLevelValidationException {
    if (!validated_) {
      // Set before internValidate, so a unit that fails or calls itself again is not rerun. Later
      // calls give the result as far as it got.
      validated_ = true;
      if (isPresent()) {
        internValidate();
      } else {
        result_.addSubResult("not present", AdESConstants.INCOMPLETE);
      }
    }
    // The same object on every call, so sub-results added later show up everywhere.
    return result_;
  }

  public AdESPropertyValidationResult getResult() {
    return result_;
  }
}
