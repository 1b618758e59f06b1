package iaik.esi.sva.validation;

import iaik.esi.sva.ConfigurationAdapter;
import iaik.esi.sva.SVAConstants;
import iaik.esi.sva.exception.ValidationException;
import iaik.esi.sva.policies.Policy;
import iaik.esi.sva.util.CurrentTimeStrategy;
import iaik.esi.sva.util.ITimeStrategy;
import iaik.esi.sva.util.ReportUtil;

import java.util.ArrayList;

/**
 * Abstract validation object class which handles the basic validation data
 * structures.
 */
public abstract class ValidationObject {

  /**
   * name of this validation context.
   */
  private String name;

  /**
   * The policy or policies relevant for this validation scope.
   */
  private Policy policy;

  /**
   * Defines the current time strategy.
   */
  private ITimeStrategy timeStrategy;

  /**
   * list of validation elements attached to this validation step.
   */
  protected ArrayList<ValidationObject> validationObjects;

  /**
   * Constructor ValidationObject.
   * 
   * @param name of Object
   * @param p Validation Policy
   */
  public ValidationObject(String name, Policy p) {
    // Children registered later receive this policy through registerValidation.
    this(name);
    policy = p;
  }

  /**
   * Constructor ValidationObject.
   * 
   * @param name of Object
   */
  public ValidationObject(String name) {
    this.name = name;
    validationObjects = new ArrayList<ValidationObject>();
    // The current time is used by default until setTimeStrategy replaces it.
    timeStrategy = new CurrentTimeStrategy();
  }

  /**
   * Registers a new validation object to the list of validations (including
   * policy and time strategy).
   * 
   * @param validationObject
   */
  protected void registerValidation(ValidationObject validationObject) {
    // A child takes on the parent's current policy and time strategy. Later changes also reach it
    // through the setters, which propagate to all children.
    validationObject.setPolicy(policy);
    validationObject.setTimeStrategy(timeStrategy);
    validationObjects.add(validationObject);
  }

  /**
   * This validation step contains a list of subsequent validation steps
   * configured within the policy. This method executes all registered
   * subsequent validation steps.
   * 
   * @param ctx This validation step's validation data
   * @param parentReport current validation report holding the status value of
   *          the complete process
   * @throws ValidationException
   */
  public void validate(ValidationData ctx, ValidationReport parentReport)
      throws ValidationException {
    if (!isConfigured(parentReport)) {
      return;
    }
    // The parent status is checked before each child. After a failure the run either stops
    // (STOP_ON_ERROR) or flags the report critical and keeps going.
    for (ValidationObject sub : validationObjects) {
      if (parentReport.getStatus() == SVAConstants.Status.SUCCESS) {

        sub.validate(ctx, parentReport);
      } else {
        if (SVAConstants.STOP_ON_ERROR) {
          return;
        } else {
          parentReport.setCriticalError();
          sub.validate(ctx, parentReport);

        }
      }
    }
  }

  /**
   * Returns the name of the current validation context.
   * 
   * @return the name.
   */
  public String getName() {
    return name;
  }

  /**
   * Returns the policy instance.
   * 
   * @return the policy instance
   */
  public Policy getPolicy() {
    return policy;
  }

  /**
   * Sets the policy instance to the current validation step and all referenced
   * subsequent validation steps.
   * 
   * @param p policy instance
   */
  public void setPolicy(Policy p) {
    policy = p;
    // propagate to subsequent validation objects
    for (ValidationObject validation : validationObjects) {
      validation.setPolicy(p);
    }
  }

  public ITimeStrategy getTimeStrategy() {
    return timeStrategy;
  }

  public void setTimeStrategy(ITimeStrategy timeStrategy) {
    this.timeStrategy = timeStrategy;
    // Propagates down the whole tree, like setPolicy.
    for (ValidationObject validation : validationObjects) {
      validation.setTimeStrategy(timeStrategy);
    }
  }

  /**
   * Sets the name of the current validation object.
   * 
   * @param name name of the validation object.
   */
  public void setName(String name) {
    this.name = name;
  }

  /**
   * Checks if values in configuration are set. In case of missing / invalid
   * configuration an error report is added to the given report.
   * 
   * @return True if configuration is loaded.
   */
  protected boolean isConfigured(ValidationReport parentReport) {
    // A missing configuration marks the report with INVALID_SVA_CONFIGURATION and makes the caller
    // skip all of its steps.
    if (!ConfigurationAdapter.instance().isConfigured()) {
      ValidationReport configValidationReport = new ValidationReport(
          "Configuration");
      configValidationReport.setMessage("No (or invalid) configuration found.");
      ReportUtil.setStatus(new ValidationReport[] { parentReport,
          configValidationReport }, SVAConstants.SubStatus.INVALID_SVA_CONFIGURATION);
      ReportUtil.setMessage(new ValidationReport[] { parentReport,
          configValidationReport }, "No (or invalid) configuration found.");
      parentReport.addReport(configValidationReport);
      return false;
    }
    return true;
  }
}
