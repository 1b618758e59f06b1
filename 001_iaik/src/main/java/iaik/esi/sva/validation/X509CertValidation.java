/*
 * Validates a signature's signer certificate by building and checking its chain with a PKI module,
 * then records the outcome in the caller's report. The PKI result, chain, revocation data and (for
 * invalid certificates) the validation result are stored on the shared ValidationData for later
 * steps. A child report named after this validation is added to the caller's report, with a nested
 * report per chain certificate. Each early return leaves both reports carrying the same sub
 * status, while setup, key usage, missing-result and unhandled failure-reason errors surface as
 * ValidationException.
 */
package iaik.esi.sva.validation;

import iaik.esi.sva.FileContainer;
import iaik.esi.sva.SVAConstants.Status;
import iaik.esi.sva.SVAConstants.SubStatus;
import iaik.esi.sva.exception.ValidationException;
import iaik.esi.sva.util.ConfigurationUtil;
import iaik.esi.sva.util.ReportUtil;
import iaik.esi.sva.util.X509Utils;
import iaik.logging.TransactionId;
import iaik.pki.PKIException;
import iaik.pki.PKIModule;
import iaik.pki.PKIResult;
import iaik.pki.pathconstruction.ConstructionResult;
import iaik.pki.pathvalidation.ValidationResult;
import iaik.pki.pathvalidation.ValidationResultInvalid;
import iaik.pki.revocation.RevocationStatusRevoked;
import iaik.pki.revocation.RevocationStatusUnknown;
import iaik.pki.store.revocation.RevocationInfo;
import iaik.pki.store.revocation.RevocationSource;
import iaik.x509.X509Certificate;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class X509CertValidation extends ValidationObject {

    /**
     * Instantiates a new x509 cert validation.
     */
    public X509CertValidation() {
        super("X509 Certificate Validation");
    }

    /* (non-Javadoc)
     * @see iaik.esi.sva.validation.ValidationObject#validate(iaik.esi.sva.validation.ValidationData, iaik.esi.sva.validation.ValidationReport)
     */
    public void validate(ValidationData data, ValidationReport report) throws ValidationException {
        PKIModule module = null;
        TransactionId id = null;
        try {
            // The returned transaction id is passed through to validateCertificate so the PKI call
            // runs under this transaction.
            id = X509Utils.initPkiModule("X509 Chain Validation");
            module = X509Utils.createPkiModule(this, data.getPKIProfile());
        } catch (PKIException e) {
            // without a PKI module no validation is possible, abort
            throw new ValidationException(e.getMessage());
        }

        // An explicitly supplied signer certificate takes precedence over the one embedded in the
        // AdES signature.
        X509Certificate cert;
        if (data.getSignerCert() != null) {
            cert = data.getSignerCert();
        } else {
            cert = data.getAdESSignature().getSignerCertificate();
        }

        // no signer certificate available
        if (cert == null) {
            // Both the new child report and the caller's report get the same sub status, so the
            // parent reflects the failure without inspecting children.
            ValidationReport missingCertReport = new ValidationReport(getName());
            ReportUtil.setStatus(new ValidationReport[] { missingCertReport, report },
                    SubStatus.NO_CERTIFICATE_CHAIN_FOUND);
            report.addReport(missingCertReport);
            return;
        }

        // The validation time comes from the configured time strategy rather than the system
        // clock; the freshness check below asks the strategy again.
        Date now = this.getTimeStrategy().getTime();

        PKIResult result;
        // Supplied certificates go through a HashSet to drop duplicates; a null array yields an
        // empty array, not null, for the module.
        Set<X509Certificate> certSet = new HashSet<X509Certificate>();
        X509Certificate[] suppliedCertificates = data.getSuppliedCertificates();
        if (suppliedCertificates != null) {
            certSet.addAll(Arrays.asList(suppliedCertificates));
        }
        X509Certificate[] certs = certSet.toArray(new X509Certificate[0]);

        ValidationReport certReport = new ValidationReport(getName());

        // checking intended key usages
        if (!isKeyUsageValid(cert)) {
            // Key usage is checked before any PKI call, so a certificate failing it is never
            // path-validated and no report is added.
            throw new ValidationException("Key usage of end entity not valid!");
        }

        try {
            result = module.validateCertificate(now, cert, certs, data.getSuppliedCRLs(), data
                    .getSuppliedOCSPResponses(), this.getPolicy()
                    .getX509ValidationContext().isArchiveSignature(), null, id);
            // The raw PKI result is stored per certificate on the shared data, even when the
            // checks below later fail.
            data.setPKIResult(cert, result);
        } catch (PKIException e) {
            throw new ValidationException(e.getMessage());
        }

        ConstructionResult constructionResult = result.getConstructionResult();
        ValidationResult validationResult = result.getValidationResult();

        // check construction result
        if (constructionResult == null
                || (constructionResult.getChainsCount() == 0 && validationResult == null)) {
            // No construction result, or zero chains with no validation result, means no path was
            // found; this is reported rather than thrown.
            ReportUtil.setStatus(new ValidationReport[] { certReport, report },
                    SubStatus.NO_CERTIFICATE_CHAIN_FOUND);
            report.addReport(certReport);
            return;
        }

        // Reached when chains were constructed but no validation result exists, which is treated
        // as an error.
        if (validationResult == null) {
            throw new ValidationException("Error validating Certificate");
        }
        List<X509Certificate> chain = validationResult.getCertificateChain();
        data.setChain(chain);
        List<RevocationInfo> revInfos = validationResult.getRevocationInfoList();
        data.setRevocationInfos(revInfos);

        // check the validation state
        if (result.isCertificateValid()) {

            // check revocation info <- check if they are still fresh
            for (Iterator it = revInfos.iterator(); it.hasNext();) {
                RevocationInfo info = (RevocationInfo) it.next();
                Collection<RevocationSource> sources = info.getRevocationSources();
                for (Iterator sourceIt = sources.iterator(); sourceIt.hasNext();) {
                    RevocationSource source = (RevocationSource) sourceIt.next();
                    // The last argument is true for every revocation info whose certificate is not
                    // chain element 0; a single stale source aborts with TRY_LATER and the
                    // source's next update time as message.
                    if (!RevocationFreshnessChecker.checkFreshness(source, info.getCertificate(),
                            this.getTimeStrategy().getTime(), !info.getCertificate().equals(
                                    chain.get(0)))) {
                        ReportUtil.setStatus(new ValidationReport[] { certReport, report },
                                SubStatus.TRY_LATER);
                        ReportUtil.setMessage(new ValidationReport[] { certReport, report }, "Next update: "
                                + source.getNextUpdate().toString());
                        report.addReport(certReport);
                        return;
                    }
                }
            }

            // Index -1 matches no chain position, so none of the nested certificate reports gets
            // its sub status changed.
            addChainReports(certReport, chain, -1, Status.SUCCESS, SubStatus.SUCCESS);
            ReportUtil.setStatus(new ValidationReport[] { certReport, report }, SubStatus.SUCCESS);
            report.addReport(certReport);

        } else {
            // The cast assumes any non-valid result is a ValidationResultInvalid; its failed
            // reason string selects the handling branch.
            ValidationResultInvalid invalidResult = (ValidationResultInvalid) validationResult;
            data.setValidationResult(validationResult);
            data.setChain(chain);
            // The reported index is used minus one to address the chain list; for example index 1
            // selects chain.get(0).
            if (invalidResult.getFailedReason().equals("CERTIFICATE EXPIRED")) {
                ReportUtil.setStatus(new ValidationReport[] { certReport, report },
                        SubStatus.OUT_OF_BOUNDS_NO_POE);
                ReportUtil.setMessage(new ValidationReport[] { certReport, report }, invalidResult
                                .getFailedReason());
                report.addReport(certReport);
                // The caller's report carries the failing certificate's notAfter date as
                // attachment, so later steps can compare it with a time.
                report
                        .setAttachment(chain.get(invalidResult.getIndex() - 1)
                                .getNotAfter());
                addChainReports(certReport, chain, invalidResult.getIndex() - 1,
                        Status.INDETERMINATE, SubStatus.OUT_OF_BOUNDS_NO_POE);
                return;
            } else if (invalidResult.getFailedReason().equals("CERTIFICATE NOT YET VALID")) {
                // Same handling as expiry, except the attachment is the certificate's notBefore
                // date.
                ReportUtil.setStatus(new ValidationReport[] { certReport, report },
                        SubStatus.OUT_OF_BOUNDS_NO_POE);
                ReportUtil.setMessage(new ValidationReport[] { certReport, report }, invalidResult
                        .getFailedReason());
                report.addReport(certReport);
                report.setAttachment(chain.get(invalidResult.getIndex() - 1)
                        .getNotBefore());
                addChainReports(certReport, chain, invalidResult.getIndex() - 1,
                        Status.INDETERMINATE, SubStatus.OUT_OF_BOUNDS_NO_POE);

                return;
            } else if (invalidResult.getFailedReason().equals("REVOCATION")) {
                // Starts as REVOKED_NO_POE and is only changed by the status checks below; any
                // other unknown reason keeps this default.
                SubStatus revSubStatus = SubStatus.REVOKED_NO_POE;
                if (invalidResult.getCertificateStatus() instanceof RevocationStatusUnknown) {
                    RevocationStatusUnknown unknownStatus = (RevocationStatusUnknown) invalidResult
                            .getCertificateStatus();
                    // ServiceUnavailable and CertificateOnHold both turn the unknown revocation
                    // status into TRY_LATER.
                    if (unknownStatus.getUnknownReason().equals("ServiceUnavailable")) {
                        revSubStatus = SubStatus.TRY_LATER;
                    } else if (unknownStatus
                            .getUnknownReason()
                            .equals(
                                    "CertificateOnHold")) {
                        revSubStatus = SubStatus.TRY_LATER;
                    }
                } else if (invalidResult.getCertificateStatus() instanceof RevocationStatusRevoked) {
                    RevocationStatusRevoked revokedStatus = (RevocationStatusRevoked) invalidResult
                            .getCertificateStatus();
                    certReport.setAttachment(revokedStatus.getRevocationDate());
                    report.setAttachment(revokedStatus.getRevocationDate());
                    // With index 1 the failing certificate is chain element 0; any other index
                    // marks a certificate higher in the chain as revoked.
                    if (invalidResult.getIndex() != 1) {
                        //Revocation of a CA certificate
                        revSubStatus = SubStatus.REVOKED_CA_NO_POE;
                    }
                }
                ReportUtil.setStatus(new ValidationReport[] { certReport, report }, revSubStatus);
                ReportUtil.setMessage(new ValidationReport[] { certReport, report },
                        invalidResult
                        .getCertificateStatus().toString());
                report.addReport(certReport);
                addChainReports(certReport, chain, invalidResult
                        .getIndex() - 1, Status.INDETERMINATE, revSubStatus);
                return;
            } else {
                // Failed reasons other than the three handled strings abort the whole validation
                // instead of producing a report.
                throw new ValidationException("Certificate not valid: "
                        + invalidResult.getFailedReason());
            }
        }
    }

    /**
     * Adds a sub report for each Certificate in the chain.
     *
     * @param report
     *            the report
     * @param chain
     *            the chain
     * @param index
     *            the index
     * @param status
     *            the status
     * @param subStatus
     *            the sub status
     */
    private static void addChainReports(ValidationReport report, List<X509Certificate> chain,
            int index, Status status, SubStatus subStatus) {

        // tempReport tracks the most recently added element, so each certificate report is nested
        // inside the previous one instead of being a sibling.
        ValidationReport tempReport = report;
        // Walking from the last chain element down to index 0 puts the last element at the top of
        // the nesting; with a chain of 3 the result is report > Certificate2 > Certificate1 >
        // Certificate0.
        for (int i = (chain.size() - 1); i >= 0; i--) {
            X509Certificate cert = (X509Certificate) chain.get(i);
            ValidationReport reportElem = new ValidationReport("Certificate" + i);
            reportElem.setMessage("Subject DN: " + cert.getSubjectDN());
            reportElem.setLongText(cert.toString());
            // The attachment holds the DER encoding named after the subject DN; element 1 gets the
            // user-certificate MIME type, all others the CA type.
            reportElem.setAttachment(new FileContainer(cert.getSubjectDN().getName() + ".der", cert
                    .toByteArray(), (i == 1) ? "application/x-x509-user-cert"
                    : "application/x-x509-ca-cert"));
            // Only the element at the given index gets the sub status; for a chain of 3 and index
            // 0, Certificate0 is marked while Certificate2 and Certificate1 keep their defaults.
            if (i == index) {
                ReportUtil.setStatus(new ValidationReport[] { reportElem }, subStatus);
            }
            tempReport.addReport(reportElem);
            tempReport = reportElem;
        }
    }

    /**
     * Check if the certificate has at least one of the configured key usages.
     *
     * @param cert
     *            the cert
     * @return true, if is key usage valid
     */
    private static boolean isKeyUsageValid(X509Certificate cert) {

        // The configured usages and the certificate's usages are compared position by position,
        // each position standing for one key usage bit.
        boolean[] requiredKeyUsage = ConfigurationUtil.getKeyUsage();
        boolean[] keyUsage = cert.getKeyUsage();

        // An empty configured array means no key usage is required, so any certificate passes.
        if (requiredKeyUsage.length > 0) {
            // A certificate without a key usage value fails whenever usages are configured.
            if (keyUsage == null) {
                return false;
            }
            // One shared bit suffices; for example required {false, true} and certificate {true,
            // true} return true at position 1, while required {true, false} with certificate
            // {false, true} returns false.
            for (int i = 0; i < requiredKeyUsage.length; i++) {
                if (requiredKeyUsage[i] && keyUsage[i]) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

}
