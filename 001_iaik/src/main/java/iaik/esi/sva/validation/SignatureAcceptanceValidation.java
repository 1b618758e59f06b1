package iaik.esi.sva.validation;

import iaik.ades.AdESSignature;
import iaik.esi.sva.SVAConstants;
import iaik.esi.sva.exception.ValidationException;
import iaik.esi.sva.util.ReportUtil;
import iaik.esi.sva.validation.constraints.ValidationConstraint;

import java.util.Date;

/**
 * Checks whether a signature should be accepted. The decisions that are made in
 * this class are based on the signature constraints and the cryptographic
 * constraints of the policy.
 *
 */
public class SignatureAcceptanceValidation extends ValidationObject {

    // Whether the signature constraints should be checked. Since the signature is 
    // validated with the cryptographic constraints twice in some cases (e.g. in 
    // the case of past signature validation) check the signature constraints 
    // only once.
    private boolean performSignatureConstraintsCheck;
    
    /**
     * Constructor
     *
     */
    public SignatureAcceptanceValidation() {
        this(true);
    }

    /**
     * Constructor. Sets whether the signature constraints have to be checked
     *
     * @param checkSignatureConstraints Whether the signature constraints have to
     * be performed during validation
     */
    public SignatureAcceptanceValidation(boolean checkSignatureConstraints) {
        super("Signature Acceptance Validation");
        this.performSignatureConstraintsCheck = checkSignatureConstraints;
    }

    /**
     * This is a special case of validation, which implies that all found POEs
     * are to be taken into account while performing the sub-validations. 
     * @param validationData Data for the validation see also {@link ValidationData} 
     * @param validationReport The validation report
     * @throws ValidationException Thrown if errors occur during validation
     */
    public void validateWithConsiderPOEs(ValidationData validationData, ValidationReport validationReport) throws ValidationException {
        // Enabling POE use changes the constraint objects of the shared policy itself, so every
        // other user of this policy sees the change until it is reset.
        for (ValidationConstraint constraint : getPolicy().getCryptographicConstraints()) {
            constraint.setConsiderPOEs(true);
        }
        for (ValidationConstraint constraint : getPolicy().getSignatureConstraints()) {
            constraint.setConsiderPOEs(true);
        }
        // If validate throws, the reset below does not run, and the constraints stay set to
        // consider POEs.
        validate(validationData, validationReport);
        // After this, restore the POEs to not be checked!
        for (ValidationConstraint constraint : getPolicy().getCryptographicConstraints()) {
            constraint.setConsiderPOEs(false);
        }
        for (ValidationConstraint constraint : getPolicy().getSignatureConstraints()) {
            constraint.setConsiderPOEs(false);
        }
    }
    
    /**
     * Validates the signature on the given report
     *
     * @param validationData The validation data that contains the signature and
     * the signing certificate that are to be validated
     * @param validationReport The validation report where the eventual messages
     * found while validation will be stored
     * @throws ValidationException Thrown by the sub-validations if errors occur
     * during validation.
     */
    public void validate(ValidationData validationData, ValidationReport validationReport) throws ValidationException {
        AdESSignature adESSignature = validationData.getAdESSignature();
        ValidationReport signatureReport = new ValidationReport(this.getName());
        ValidationReport constraintsReport = new ValidationReport("Signature constraints");
        // The signature constraints are checked if this validation is
        // configured to perform them.
        if (performSignatureConstraintsCheck) {
            // The first failing signature constraint ends the whole validation. The cryptographic
            // constraints are then not checked at all.
            for (ValidationConstraint constraint : getPolicy().getSignatureConstraints()) {
                ValidationReport constraintResultReport = new ValidationReport(constraint.getName());
                constraint.setTimeStrategy(getTimeStrategy());
                // Each constraint writes into the caller's report, not into its own result report.
                if (constraint.validate(validationData, validationReport, adESSignature)) {
                    constraintResultReport.setMessage(constraint.getStatusMessage());
                } else {
                    ReportUtil.setStatus(new ValidationReport[]{
                        signatureReport, validationReport, constraintResultReport, constraintsReport
                    }, SVAConstants.SubStatus.SIG_CONSTRAINTS_FAILURE);
                    ReportUtil.setMessage(new ValidationReport[]{
                        signatureReport, validationReport, constraintResultReport, constraintsReport
                    }, constraint.getStatusMessage());
                    constraintsReport.addReport(constraintResultReport);
                    signatureReport.addReport(constraintsReport);
                    validationReport.addReport(signatureReport);
                    return;
                }
                constraintsReport.addReport(constraintResultReport);
            }
            signatureReport.addReport(constraintsReport);
        }
        ValidationReport cryptoConstraintsReport = new ValidationReport("Cryptographic constraints");
        Date constraintsAfter = null;
        for (ValidationConstraint constraint : getPolicy().getCryptographicConstraints()) {
            ValidationReport constraintResultReport = new ValidationReport(constraint.getName());
            constraint.setTimeStrategy(getTimeStrategy());
            // A failing cryptographic constraint does not stop the loop, so all constraints are
            // evaluated and all failures are reported. The last failure's message is the one that
            // remains on the shared reports.
            if (constraint.validate(validationData, validationReport, adESSignature)) {
            } else {
                ReportUtil.setStatus(new ValidationReport[]{
                    signatureReport, validationReport, constraintResultReport, cryptoConstraintsReport
                }, SVAConstants.SubStatus.CRYPTO_CONSTRAINTS_FAILURE_NO_POE);
                ReportUtil.setMessage(new ValidationReport[]{
                    signatureReport, validationReport, constraintResultReport, cryptoConstraintsReport
                }, constraint.getStatusMessage());
                // Here we collect the earliest restriction time
                if (constraintsAfter == null || constraintsAfter.after(constraint.getRestrictionTime())) {
                    constraintsAfter = constraint.getRestrictionTime();
                }
            }
            constraintResultReport.setMessage(constraint.getStatusMessage());
            cryptoConstraintsReport.addReport(constraintResultReport);
        }
        signatureReport.addReport(cryptoConstraintsReport);
        
        // Save the earliest restriction time of the failed constraints as attachment
        cryptoConstraintsReport.setAttachment(constraintsAfter);
        
        validationReport.addReport(signatureReport);
    }
}
