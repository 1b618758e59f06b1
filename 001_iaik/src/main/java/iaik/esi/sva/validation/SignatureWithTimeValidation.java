/*
 * Decides whether a signature holds at its best signature time. It runs the basic validation and
 * goes on only for sub-statuses that an earlier time proof could change, then lowers the best
 * signature time to the earliest trusted signature timestamp. That earlier time is used to resolve
 * revoked, out-of-bounds, cryptographic and try-later results, after which timestamp order, the
 * configured timestamping delay and the cryptographic constraints at that time are checked.
 * Results are written into the given report through ReportUtil, and the best time is stored both
 * as the report attachment and in the validation data. validate wraps internValidate and maps
 * SUCCESS and INVALID to their total forms.
 */
package iaik.esi.sva.validation;

import iaik.ades.AdESSignature;
import iaik.ades.TimeStamp;
import iaik.esi.sva.ConfigurationAdapter;
import iaik.esi.sva.PolicyConfiguration;
import iaik.esi.sva.SVAConstants;
import iaik.esi.sva.exception.ValidationException;
import iaik.esi.sva.policies.Policy;
import iaik.esi.sva.util.ReportUtil;
import iaik.esi.sva.util.SpecificTimeStrategy;
import iaik.pki.store.revocation.RevocationInfo;
import iaik.pki.store.revocation.RevocationSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

/**
 * This class verifies if a given signature is to be accepted as consistent and
 * valid at a given time. This verification includes the basic signature
 * validation. If the basic signature validation succeeds, the signature
 * timestamps are to be verified and the coherence of the timestamps verified.
 * After this, one has to verify whether the signature was valid at the best
 * signature time found.
 *
 */
public class SignatureWithTimeValidation extends ValidationObject {

    /**
     * indicates the substatus codes for which a further validation is possible.
     */
    private static final List<SVAConstants.SubStatus> acceptedSubStatuses = new ArrayList<SVAConstants.SubStatus>();

    static {
        // SUCCESS is listed so that a fully passed basic validation still goes on to the timestamp
        // and best-signature-time checks below.
        acceptedSubStatuses.add(SVAConstants.SubStatus.SUCCESS);

        // The remaining entries are the indeterminate sub-statuses handled by the switch in
        // internValidate; any sub-status not in this list ends validation with the basic result
        // unchanged.
        acceptedSubStatuses.add(SVAConstants.SubStatus.CRYPTO_CONSTRAINTS_FAILURE_NO_POE);
        acceptedSubStatuses.add(SVAConstants.SubStatus.REVOKED_NO_POE);
        acceptedSubStatuses.add(SVAConstants.SubStatus.REVOKED_CA_NO_POE);
        acceptedSubStatuses.add(SVAConstants.SubStatus.TRY_LATER);
        acceptedSubStatuses.add(SVAConstants.SubStatus.OUT_OF_BOUNDS_NO_POE);
    }

    /**
     * Constructor that receives the policy that drives the validation.
     *
     * @param policy The policy driving the validation process.
     */
    public SignatureWithTimeValidation(Policy policy) {
        super("Signature with time validation", policy);
    }

    /**
     * Internally performs the Signature validation on a given timestamp
     *
     * @param validationData The data to be validated {@link ValidationData}
     * @param validationReport The validation report
     * @throws ValidationException Thrown if errors occur
     */
    protected void internValidate(ValidationData validationData, ValidationReport validationReport)
            throws ValidationException {

        // When the object is not configured, the report is left as isConfigured filled it and
        // nothing else runs.
        if (!isConfigured(validationReport)) {
            return;
        }

        // Starts as the time strategy's time and can only move earlier, once trusted timestamps
        // are known.
        Date bestSignatureTime = getTimeStrategy().getTime();

        // First we perform the basic validation and if its result is not one
        // of the accepted sub-statuses we do not further process the signature
        BasicValidation basicValidation = (BasicValidation) ValidationFactory.getValidation(ValidationFactory.Validation.BASIC);
        registerValidation(basicValidation);
        ValidationReport basicValidationReport = new ValidationReport("basic report");
        // The basic report is attached before its result is checked, so it is kept in the output
        // even when validation stops here.
        basicValidation.internValidate(validationData, basicValidationReport);
        validationReport.addReport(basicValidationReport);

        if (!acceptedSubStatuses.contains(basicValidationReport.getSubStatus())) {
            ReportUtil.setStatus(new ValidationReport[]{
                validationReport
            }, basicValidationReport.getSubStatus());
            ReportUtil.setMessage(new ValidationReport[]{
                validationReport
            }, basicValidationReport.getMessage());
            return;
        }

        AdESSignature adESSignature = validationData.getAdESSignature();

        List<TimeStamp> candidateTimeStamps = new ArrayList<TimeStamp>(adESSignature.getTimeStamps().getSignatureTimeStamps());

        // Stored before any timestamp is looked at, so even the early returns below leave a best
        // signing time in both the report and the validation data.
        validationReport.setAttachment(bestSignatureTime);
        validationData.setBestSigningTime(bestSignatureTime);

        
        // Without signature timestamps there is no earlier time to use, so the basic result is
        // final.
        if (candidateTimeStamps.size() == 0) {
            ReportUtil.setStatus(new ValidationReport[]{
                validationReport
            }, basicValidationReport.getSubStatus());
            ReportUtil.setMessage(new ValidationReport[]{
                validationReport
            }, basicValidationReport.getMessage());
            return;
        }

        TSTValidationReport tstValidationReport = new TSTValidationReport("TST Validation");
        tstValidationReport.addCandidateTimeStamps(candidateTimeStamps);

        ValidationObject tstValidation = ValidationFactory.getValidation(ValidationFactory.InternalValidation.TST);
        // The TST validation is given the same time strategy, so timestamps are judged at the same
        // time as the signature.
        tstValidation.setTimeStrategy(getTimeStrategy());

        tstValidation.validate(validationData, tstValidationReport);

        // Add timestamp report only if the library configuration requires it.
        if (ValidationFactory.getLibraryConfiguration().isTimeStampReportRequired()) {
            validationReport.addReport(tstValidationReport);
        }

        // Keeps the earliest trusted timestamp time; e.g. with the strategy time T and trusted
        // timestamps at T minus 5 days and T minus 2 days, the best time ends at T minus 5 days.
        for (TimeStamp timeStamp : tstValidationReport.getTrustedTimeStamps()) {
            if (timeStamp.getSigningTime().before(bestSignatureTime)) {
                bestSignatureTime = timeStamp.getSigningTime();
            }
        }

        // If no timestamp was valid or none lay before the strategy time, the best time brings
        // nothing new and the basic result is copied.
        if (tstValidationReport.getSubStatus() == SVAConstants.SubStatus.NO_VALID_TIMESTAMPS_FOUND || 
                bestSignatureTime.equals(getTimeStrategy().getTime())) {
            ReportUtil.setStatus(new ValidationReport[]{
                validationReport
            }, basicValidationReport.getSubStatus());
            ReportUtil.setMessage(new ValidationReport[]{
                validationReport
            }, basicValidationReport.getMessage());
            return;
        }

        // Overwrites the values set above with the earlier time found from the timestamps.
        validationReport.setAttachment(bestSignatureTime);
        validationData.setBestSigningTime(bestSignatureTime);

        // Resolve the indeterminate results of the basic validation using the best signature time
        switch (basicValidationReport.getSubStatus()) {
            // In the case where the chain has been revoked with no POE
            // available, the best signature time has to lie before the
            // time recorded by the certificate validation
            case REVOKED_NO_POE:
            case REVOKED_CA_NO_POE:
                // Looks up by name the certificate validation report among those gathered under
                // this report, which includes the basic report added earlier; its attachment holds
                // the time recorded by the certificate validation.
                ValidationReport x509ValidationReport = validationReport.getSpecificResult("X509 Certificate Validation");
                Date poe = (Date) x509ValidationReport.getAttachment();
                // A missing time, or one before the best time, leaves the revocation result
                // standing; only when the best time is not after it does control go on to the
                // coherence checks.
                if (poe == null || poe.before(bestSignatureTime)) {
                    ReportUtil.setStatus(new ValidationReport[]{
                        validationReport
                    }, basicValidationReport.getSubStatus());
                    validationReport.setMessage(basicValidationReport.getMessage());
                    return;
                }
                break;

            // Every branch of this case returns: a best time before the signer certificate's
            // notBefore is reported as NOT_YET_VALID, anything else keeps the out-of-bounds
            // result.
            case OUT_OF_BOUNDS_NO_POE:
                if (bestSignatureTime.before(adESSignature.getSignerCertificate().getNotBefore())) {
                    ReportUtil.setStatus(new ValidationReport[]{
                        validationReport
                    }, SVAConstants.SubStatus.NOT_YET_VALID);
                } else {
                    ReportUtil.setStatus(new ValidationReport[]{
                        validationReport
                    }, basicValidationReport.getSubStatus());
                }
                validationReport.setMessage(basicValidationReport.getMessage());
                return;

            case CRYPTO_CONSTRAINTS_FAILURE_NO_POE:
                // The attachment is the earliest restriction time of the failed cryptographic
                // constraints, set by SignatureAcceptanceValidation.
                ValidationReport cryptoConstraintsReport = validationReport.getSpecificResult("Cryptographic constraints");
                Date constraintsAfterDate = (Date) cryptoConstraintsReport.getAttachment();
                // When the best time is at or before that restriction time the failure is lifted
                // and processing continues; if it is later, the failure stands.
                if (constraintsAfterDate == null || !bestSignatureTime.after(constraintsAfterDate)) {
                    // The best signature time does not lie after the restriction time
                    break;
                }
                ReportUtil.setStatus(new ValidationReport[]{
                    validationReport
                }, SVAConstants.SubStatus.CRYPTO_CONSTRAINTS_FAILURE_NO_POE);
                return;

            case TRY_LATER:
                /*
                 * iterate over RIs; if an RI has no revocation sources =>
                 * TRY_LATER, otherwise if a revocation source is not fresh =>
                 * TRY_LATER with its next update.
                 */
                List<RevocationInfo> revocationInfos = validationData.getRevocationInfos();
                // Each revocation info must have at least one source and every source must be
                // fresh; if all pass, the switch ends and the normal checks continue.
                for (RevocationInfo revocationInfo : revocationInfos) {
                    Collection<RevocationSource> revocationSources = revocationInfo.getRevocationSources();
                    if (revocationSources.isEmpty()) {
                        ReportUtil.setStatus(new ValidationReport[]{
                            validationReport
                        }, SVAConstants.SubStatus.TRY_LATER);
                        ReportUtil.setMessage(new ValidationReport[]{
                            validationReport
                        }, basicValidationReport.getMessage());
                        return;
                    } else {
                        Iterator<RevocationSource> revocationSourcesIter = revocationSources.iterator();
                        while (revocationSourcesIter.hasNext()) {
                            RevocationSource revocationSource = revocationSourcesIter.next();
                            // Freshness is judged against the strategy time, not the best
                            // signature time; the CA grace period applies to any certificate other
                            // than the first entry of the chain.
                            if (!RevocationFreshnessChecker.checkFreshness(
                                    revocationSource,
                                    revocationInfo.getCertificate(),
                                    getTimeStrategy().getTime(),
                                    !(revocationInfo.getCertificate().equals(validationData.getChain().get(0))))) {
                                ReportUtil.setStatus(new ValidationReport[]{
                                    validationReport
                                }, SVAConstants.SubStatus.TRY_LATER);
                                ReportUtil.setMessage(new ValidationReport[]{
                                    validationReport
                                }, "Next update: " + revocationSource.getNextUpdate());
                                return;
                            }
                        }
                    }
                }

        }

        // The coherence validation writes into the TST report, and only a timestamp order failure
        // stops validation.
        TSTCoherenceValidation coherenceValidation = new TSTCoherenceValidation();
        coherenceValidation.validate(validationData, tstValidationReport);

        if (tstValidationReport.getStatus() == SVAConstants.Status.INVALID && tstValidationReport.getSubStatus() == SVAConstants.SubStatus.TIMESTAMP_ORDER_FAILURE) {
            ReportUtil.setStatus(new ValidationReport[]{
                validationReport
            }, tstValidationReport.getSubStatus());
            ReportUtil.setMessage(new ValidationReport[]{
                validationReport
            }, tstValidationReport.getMessage());
            return;
        }

        // The delay is read in hours; zero or a negative value turns the delay check off.
        int timestampingDelay = ConfigurationAdapter.instance().getInt(PolicyConfiguration.TIME_STAMP_DELAY);

        if (timestampingDelay > 0) {
            // A positive delay needs the claimed signing time, so its absence counts as a
            // signature constraints failure.
            if (adESSignature.getSigningTime() == null) {
                ReportUtil.setStatus(new ValidationReport[]{
                    validationReport
                }, SVAConstants.SubStatus.SIG_CONSTRAINTS_FAILURE);
                ReportUtil.setMessage(new ValidationReport[]{
                    validationReport
                }, "Time stamp delay specified, but no signing time property present");
                return;
            }
            GregorianCalendar dateWithDelay = new GregorianCalendar();
            dateWithDelay.setTime(adESSignature.getSigningTime());
            dateWithDelay.add(GregorianCalendar.HOUR_OF_DAY, timestampingDelay);
            // E.g. claimed time 10:00 with a delay of 2 gives 12:00; a best time of 13:00 fails,
            // while 11:00 or exactly 12:00 passes.
            if (dateWithDelay.getTime().before(bestSignatureTime)) {
                ReportUtil.setStatus(new ValidationReport[]{
                    validationReport
                }, SVAConstants.SubStatus.SIG_CONSTRAINTS_FAILURE);
                ReportUtil.setMessage(new ValidationReport[]{
                    validationReport
                }, "Time stamp delay specified and claimed time + delay is after the best signature time");
                return;
            }
        }

        ValidationReport bestSignatureTimeReport = new ValidationReport("Best signature time");
        // Signature constraints are skipped here and only the cryptographic constraints are
        // checked, evaluated at the best signature time through a fixed time strategy.
        SignatureAcceptanceValidation signatureAcceptanceWithBestSignatureTime = new SignatureAcceptanceValidation(false);
        registerValidation(signatureAcceptanceWithBestSignatureTime);
        signatureAcceptanceWithBestSignatureTime.setTimeStrategy(new SpecificTimeStrategy(bestSignatureTime));
        signatureAcceptanceWithBestSignatureTime.validate(validationData, bestSignatureTimeReport);
        // On failure only the message is copied to this report; the sub-report is added in both
        // branches.
        if (bestSignatureTimeReport.getStatus() != SVAConstants.Status.SUCCESS) {
            ReportUtil.setMessage(new ValidationReport[]{
                validationReport
            }, bestSignatureTimeReport.getMessage());
            validationReport.addReport(bestSignatureTimeReport);
            return;
        }
        validationReport.addReport(bestSignatureTimeReport);
    }

    /**
     * @see iaik.esi.sva.validation.ValidationObject
     */
    public void validate(ValidationData validationData, ValidationReport validationReport)
            throws ValidationException {
        internValidate(validationData, validationReport);
        // Only SUCCESS and INVALID are mapped to their total forms; any other status, such as
        // INDETERMINATE, is kept as internValidate left it.
        switch (validationReport.status) {

            case SUCCESS:
                validationReport.status = SVAConstants.Status.TOTAL_PASSED;
                break;

            case INVALID:
                validationReport.status = SVAConstants.Status.TOTAL_FAILED;
                break;
        }

    }
}
