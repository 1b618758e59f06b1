package iaik.esi.sva.validation;

import iaik.esi.sva.SVAConstants;
import iaik.esi.sva.exception.ValidationException;
import iaik.esi.sva.util.ReportUtil;

import java.util.Date;

/**
 * Class that has to report whether a signature was valid in the past taking
 * into account the POE information of the revocation information provided.
 *
 */
public class PastSignatureValidation extends ValidationObject {

    /**
     * Default constructor. Sets the name to Past signature validation
     *
     */
    public PastSignatureValidation() {
        super("Past signature validation");
    }

    /**
     * Validates the correctness of a signature with respect to the time where
     * the signature was accepted (whether the ROIs found have a correct POE).
     *
     * @param validationData The data to be validated {@link ValidationData}
     * @param validationReport The resulting validation report
     * @throws ValidationException Thrown if the validation cannot be performed
     * successfully.
     */
    public void validate(ValidationData validationData, ValidationReport validationReport) throws ValidationException {
        // The intermediate report is attached to the caller's report before it is filled, so
        // everything written to it later shows up as a sub-report of validationReport.
        ValidationReport intermediateValidationReport = new ValidationReport(getName());
        validationReport.addReport(intermediateValidationReport);
        // Instead of registering this validation and overwriting the implementation
        // if already present we use a separate instance
        PastX509Validation pastX509Validation = new PastX509Validation();
        // The separate instance takes this validation's policy and time strategy, so the past
        // certificate check runs under the same rules and the same current time as the caller.
        pastX509Validation.setPolicy(getPolicy());
        pastX509Validation.setTimeStrategy(getTimeStrategy());
        pastX509Validation.validate(validationData, intermediateValidationReport);
        // This looks up the result that SignatureWithTimeValidation stored under its report name,
        // so that validation must already have written to validationReport. The lookup result is
        // dereferenced in the fallback condition below without a null check.
        ValidationReport signatureWithTimeValidationReport = validationReport.getSpecificResult("Signature with time validation");

        // Go on if the past certificate check succeeded. Also go on if the control time could not
        // be slid back while the signature-with-time result is INDETERMINATE for a reason a POE
        // could resolve (validity bounds or crypto constraints). Every other outcome is copied to
        // the caller's report in the final else branch.
        if (intermediateValidationReport.getStatus() == SVAConstants.Status.SUCCESS || 
            (intermediateValidationReport.getSubStatus() == SVAConstants.SubStatus.CONTROL_TIME_NOT_SLIDED &&
            signatureWithTimeValidationReport.getStatus() == SVAConstants.Status.INDETERMINATE &&
            (signatureWithTimeValidationReport.getSubStatus() == SVAConstants.SubStatus.OUT_OF_BOUNDS_NO_POE ||
             signatureWithTimeValidationReport.getSubStatus() == SVAConstants.SubStatus.CRYPTO_CONSTRAINTS_FAILURE_NO_POE))) {
            
            // PastX509Validation stores the control time as the attachment of the report it
            // receives. With no control time there is nothing to compare the POE with, so the
            // caller's report is left as it is.
            Date controlTime = (Date) intermediateValidationReport.getAttachment();
            if (controlTime == null) {
                return;
            }
            // The returned POE is used without a null check, so the POE container is expected to
            // always yield a date for the signature.
            Date poe = validationData.getPoeContainer().getPOEbyAdESSignature(validationData.getAdESSignature(), this);
            
            // Only a POE strictly before the control time can rescue the signature. An equal or
            // later POE falls to the else branch, which adopts the signature-with-time result.
            if (poe.before(controlTime)) {
                
                // The POE lies before the control time, so the signature is
                // checked again at POE time.
                if (signatureWithTimeValidationReport.getStatus() == SVAConstants.Status.INDETERMINATE) {
                    // The message records both times, POE first and then control time, and is only
                    // attached when the signature is accepted at POE time.
                    String message = new StringBuilder("POE of the signature value exists before control time (")
                            .append(poe.toString()).append("/").append(controlTime.toString()).append(")")
                            .toString();

                    switch (signatureWithTimeValidationReport.getSubStatus()) {
                        case OUT_OF_BOUNDS_NO_POE:
                            // In the validity-bounds case the POE is checked against the signer
                            // certificate's validity period. Before notBefore gives NOT_YET_VALID,
                            // after notAfter keeps OUT_OF_BOUNDS_NO_POE, and only a POE inside the
                            // period leads to a re-check of acceptance.
                            if (poe.before(validationData.getSignerCert().getNotBefore())) {

                                // If the certificate wasn't valid yet at POE time,
                                // then the signature has also not been made valid
                                // before that

                                ReportUtil.setStatus(new ValidationReport[]{
                                    intermediateValidationReport, validationReport
                                }, SVAConstants.SubStatus.NOT_YET_VALID);
                                return;
                            } else if (poe.after(validationData.getSignerCert().getNotAfter())) {

                                // The certificate had already expired at POE time

                                ReportUtil.setStatus(new ValidationReport[]{
                                    intermediateValidationReport, validationReport
                                }, SVAConstants.SubStatus.OUT_OF_BOUNDS_NO_POE);
                                return;
                            } else {
                                // If the certificate is valid at POE time, we validate if the
                                // signature was acceptable at POE time
                                validateSignatureAcceptanceOnPoeTime(validationData, intermediateValidationReport);

                                // A crypto failure at POE time goes to the outer report only,
                                // because the intermediate report already carries it from
                                // validateSignatureAcceptanceOnPoeTime.
                                if (intermediateValidationReport.getStatus() == SVAConstants.Status.INDETERMINATE &&
                                    intermediateValidationReport.getSubStatus() == SVAConstants.SubStatus.CRYPTO_CONSTRAINTS_FAILURE_NO_POE) {

                                    ReportUtil.setStatus(new ValidationReport[]{
                                        validationReport
                                    }, intermediateValidationReport.getSubStatus());
                                    return;
                                } else {
                                    // Any other outcome clears the status of both reports, which
                                    // accepts the signature at POE time.
                                    ReportUtil.resetReportStatus(new ValidationReport[]{
                                        intermediateValidationReport, validationReport
                                    });
                                    ReportUtil.setMessage(new ValidationReport[]{
                                        intermediateValidationReport, validationReport
                                    }, message);
                                    return;
                                
                                }
                            }
        
                        // No statement before this label falls through, because every path in the
                        // case above ends with return.
                        case CRYPTO_CONSTRAINTS_FAILURE_NO_POE:
                            
                            // Here only the cryptographic constraints are the problem, so the
                            // POE-aware acceptance check alone decides the result.
                            ReportUtil.resetReportStatus(new ValidationReport[] {
                                intermediateValidationReport
                            });
                            validateSignatureAcceptanceOnPoeTime(validationData, intermediateValidationReport);
                            if (intermediateValidationReport.getStatus() == SVAConstants.Status.SUCCESS) {
                                // The cryptographic constraints hold at POE time, so the
                                // failure is cleared
                                ReportUtil.resetReportStatus(new ValidationReport[] {
                                    intermediateValidationReport, validationReport
                                });
                                ReportUtil.setMessage(new ValidationReport[] {
                                    validationReport
                                }, "POE found where cryptographic constraints are valid.");
                                return;
                            } else {
                                // The cryptographic constraints still fail at POE time
                                ReportUtil.setStatus(new ValidationReport[] {
                                    validationReport, intermediateValidationReport
                                }, SVAConstants.SubStatus.CRYPTO_CONSTRAINTS_FAILURE_NO_POE);
                                return;
                            }
                        case REVOKED_CA_NO_POE:
                        // The status of the caller's report is cleared before the re-check, so
                        // only a crypto failure found at POE time can mark it again.
                        case REVOKED_NO_POE:

                            // Revoked certificate: check the signature at POE time
                            ReportUtil.resetReportStatus(new ValidationReport[]{
                                validationReport
                            });
                            validateSignatureAcceptanceOnPoeTime(validationData, intermediateValidationReport);

                            if (intermediateValidationReport.getStatus() == SVAConstants.Status.INDETERMINATE &&
                                intermediateValidationReport.getSubStatus() == SVAConstants.SubStatus.CRYPTO_CONSTRAINTS_FAILURE_NO_POE) {

                                ReportUtil.setStatus(new ValidationReport[]{
                                    validationReport
                                }, intermediateValidationReport.getSubStatus());
                                return;
                            } else {
                                // If acceptance succeeds at POE time, only the message is set. The
                                // status of the caller's report stays reset.
                                ReportUtil.setMessage(new ValidationReport[]{
                                    intermediateValidationReport, validationReport
                                }, message);
                                return;
                            
                            }
                        // Other sub-statuses leave the reports unchanged. A non-INDETERMINATE
                        // signature-with-time result also leaves them unchanged, since the if
                        // above has no else.
                        default:
                            return;
                    }
                }
            } else {
                // With no earlier POE, the outer result is taken from the signature-with-time
                // report, both its sub-status and its message.
                ReportUtil.resetReportStatus(new ValidationReport[]{
                    validationReport
                });
                ReportUtil.setStatus(new ValidationReport[]{
                    validationReport
                }, signatureWithTimeValidationReport.getSubStatus());
                ReportUtil.setMessage(new ValidationReport[]{
                    validationReport
                }, signatureWithTimeValidationReport.getMessage());
                return;
            }
        } else {
            // The past certificate check failed for a reason a POE cannot resolve, so its
            // sub-status and message are passed on to the caller's report.
            ReportUtil.resetReportStatus(new ValidationReport[]{
                validationReport
            });
            ReportUtil.setStatus(new ValidationReport[]{
                validationReport
            }, intermediateValidationReport.getSubStatus());
            ReportUtil.setMessage(new ValidationReport[]{
                validationReport
            }, intermediateValidationReport.getMessage());
        }
    }

    /**
     * Execute the Signature Acceptance validation with the verifications being
     * performed also considering the POE information
     *
     * @param validationData The data to be validated {@link ValidationData}
     * @param intermediateValidationReport The resulting validation report
     * @throws ValidationException Thrown if the validation cannot be performed
     * successfully.
     */
    private void validateSignatureAcceptanceOnPoeTime(ValidationData validationData, 
                                                      ValidationReport intermediateValidationReport) throws ValidationException {

        // The acceptance check runs without signature constraints (false), so it re-checks only
        // the cryptographic constraints, this time taking POEs into account.
        ValidationReport signatureAcceptanceOnPoeTime = new ValidationReport("Signature Acceptance on POE time");
        SignatureAcceptanceValidation signatureAcceptanceValidation = new SignatureAcceptanceValidation(false);
        // The validation is registered before it runs, presumably so it shares this object's
        // policy and time strategy.
        registerValidation(signatureAcceptanceValidation);
        signatureAcceptanceValidation.validateWithConsiderPOEs(validationData, signatureAcceptanceOnPoeTime);

        // Only a failure is copied to the intermediate report. On success that report keeps
        // whatever status it already had.
        if (signatureAcceptanceOnPoeTime.getStatus() != SVAConstants.Status.SUCCESS) {
            ReportUtil.setMessage(new ValidationReport[]{
                intermediateValidationReport
            }, signatureAcceptanceOnPoeTime.getMessage());
            ReportUtil.setStatus(new ValidationReport[]{
                intermediateValidationReport
            }, signatureAcceptanceOnPoeTime.getSubStatus());
        }
        intermediateValidationReport.addReport(signatureAcceptanceOnPoeTime);
    }

}
