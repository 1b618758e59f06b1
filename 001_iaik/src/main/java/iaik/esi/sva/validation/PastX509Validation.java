package iaik.esi.sva.validation;

import iaik.esi.sva.SVAConstants;
import iaik.esi.sva.exception.ValidationException;
import iaik.esi.sva.util.ReportUtil;

/**
 * Class that has to report whether a certificate was valid in the past taking
 * into account the POE information of the revocation information provided. This
 * validation will basically perform a X509Validation and record the time used
 * for establishing whether a certificate has been revoked. This time is
 * preserved in the attachment of the resulting report.
 *
 */
public class PastX509Validation extends ValidationObject {

    /**
     * Default constructor. Sets the name to Past X509 Validation
     *
     */
    public PastX509Validation() {
        // The X509 certificate validation registered here is always at index 0 of
        // validationObjects, and validate depends on that position.
        super("Past X509 Validation");
        ValidationObject certValidation = new X509CertValidation();
        registerValidation(certValidation);
    }

    /**
     * Validates the correctness of the certificate with respect to a time in
     * the past (whether the ROIs found have a correct POE).
     *
     * @param validationData The data to be validated {@link ValidationData}
     * @param validationReport The resulting validation report
     * @throws ValidationException Thrown if the validation cannot be performed
     * successfully.
     */
    public void validate(ValidationData validationData, ValidationReport validationReport) throws ValidationException {
        ValidationReport intermediateValidationReport = new ValidationReport(getName());
        // Revocation checking is disabled for this validation
        getPolicy().getX509ValidationContext().setCheckRevocation(false);
        // This report replaces the one created on the line above, which is never used.
        intermediateValidationReport = new ValidationReport(getName());
        validationObjects.get(0).validate(validationData, intermediateValidationReport);
        // By default the attachment is the current time of the strategy. A successful control time
        // slide replaces it further down.
        validationReport.setAttachment(getTimeStrategy().getTime());

        // A result other than INDETERMINATE and SUCCESS is copied to validationReport further down.
        if (intermediateValidationReport.getStatus() == SVAConstants.Status.INDETERMINATE) {

            switch (intermediateValidationReport.getSubStatus()) {

                case OUT_OF_BOUNDS_NO_POE:

                case REVOKED_NO_POE:

                case REVOKED_CA_NO_POE:
                    // The INDETERMINATE status is cleared first, so the result of the control time
                    // sliding alone decides the status of this report.
                    ReportUtil.resetReportStatus(new ValidationReport[]{
                        intermediateValidationReport
                    });
                    ControlTimeSliding controlTimeSliding = new ControlTimeSliding();
                    registerValidation(controlTimeSliding);
                    // Judging from the code, sliding writes the slid control time as the
                    // attachment of intermediateValidationReport, which is then passed on below.
                    controlTimeSliding.validate(validationData, intermediateValidationReport);
                    validationReport.addReport(intermediateValidationReport);

                    if (intermediateValidationReport.getStatus() != SVAConstants.Status.SUCCESS) {
                        ReportUtil.setStatus(new ValidationReport[]{
                            validationReport
                        }, intermediateValidationReport.getSubStatus());
                    } else {
                        // Delete the INDETERMINATE status if the control time sliding    
                        // has been successful
                        ReportUtil.resetReportStatus(new ValidationReport[]{
                            validationReport
                        });
                    }
                    ReportUtil.setMessage(new ValidationReport[]{
                        validationReport
                    }, intermediateValidationReport.getMessage());
                    // PastSignatureValidation reads this attachment as the control time.
                    validationReport.setAttachment(intermediateValidationReport.getAttachment());
                    return;
                    
                // Other INDETERMINATE causes cannot be resolved by sliding, so they are passed on
                // unchanged, and the attachment stays at the current time.
                default:
                    ReportUtil.setStatus(new ValidationReport[]{
                        validationReport
                    }, intermediateValidationReport.getSubStatus());
                    ReportUtil.setMessage(new ValidationReport[]{
                        validationReport
                    }, intermediateValidationReport.getMessage());
                    return;
            }
        }
        if (intermediateValidationReport.getStatus() != SVAConstants.Status.SUCCESS) {
            ReportUtil.setStatus(new ValidationReport[]{
                validationReport
            }, intermediateValidationReport.getSubStatus());
            ReportUtil.setMessage(new ValidationReport[]{
                validationReport
            }, intermediateValidationReport.getMessage());
        }
    }
}
