package iaik.esi.sva.validation.constraints;

import iaik.ades.AdESSignature;
import iaik.esi.sva.util.ITimeStrategy;
import iaik.esi.sva.validation.ValidationData;
import iaik.esi.sva.validation.ValidationObject;
import iaik.esi.sva.validation.ValidationReport;

import java.util.Date;

/**
 * Base class which all constraints must extend.
 * 
 */
public abstract class ValidationConstraint {

	/** Corresponding validation object returning the constraint. */
	protected ValidationObject parent;
	
	/** If true the POEs relative to the respective checks are considered during the validation. */	
	protected boolean considerPOEs;
	
	/** Constraint name. */
	private String name;

	/** Message of the validation status. */
	private String statusMessage = "";

	/** If the constraint is not satisfied, the time from which the violating object is restricted. */
	protected Date outdatedTime = null;
	
	/** Used to obtain the reference date for the checks. */
	private ITimeStrategy timeStrategy;
	
	/**
	 * Instantiates a new validation constraint.
	 *
	 * @param o the corresponding validation object.
	 * @param name the constraint name.
	 */
	public ValidationConstraint(ValidationObject o, String name) {
		parent = o;
		// The strategy is read from the validation object once, here; a later setTimeStrategy
		// replaces it for this constraint only.
		timeStrategy = o.getTimeStrategy();
		// POEs are off by default, so checks compare against the strategy's time until
		// setConsiderPOEs(true) is called.
		considerPOEs = false;
		this.name = name;
	}

	/**
	 * Validate.
	 * 
	 * @param valData the validation data.
	 * @param valReport the validation report.
	 * @param signature the signature under validation.
	 * 
	 * @return true, if successful.
	 */
	public abstract boolean validate(ValidationData valData,
			ValidationReport valReport,AdESSignature signature);


	/**
	 * Gets the status.
	 * 
	 * @return the status.
	 */
	public String getStatusMessage() {
		// Starts as the empty string, not null, so it can be shown before validate has run.
		return statusMessage;
	}

	/**
	 * Getter method to the time strategy object.
	 * 
	 * @return time strategy object.
	 */
	protected ITimeStrategy getTimeStrategy() {
		return timeStrategy;
	}
	
	/**
	 * Setter method for the status of the constraint.
	 * 
	 * @param statusMessage the new status message.
	 */
	protected void setStatusMessage(String statusMessage) {
		this.statusMessage = statusMessage;
	}

	/**
	 * Setter method for the consider POEs flag.
	 * 
	 * @param considerPOEs the new value.
	 */
	public void setConsiderPOEs(boolean considerPOEs) {
		this.considerPOEs = considerPOEs;
	}

	/**
	 * Setter method for time strategy.
	 * 
	 * @param timeStrategy the new time strategy object.
	 */
	public void setTimeStrategy(ITimeStrategy timeStrategy) {
		this.timeStrategy = timeStrategy;
	}
	
	/**
	 * Getter method to the name of the constraint.
	 *
	 * @return the name.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Getter method for the restriction time.
	 * 
	 * @return the time from which the validated object is restricted (null if there is no restriction).
	 */
	public Date getRestrictionTime() {
		// Stays null until a validate call fails, and a later successful call does not reset it.
		return outdatedTime;
	}

}
