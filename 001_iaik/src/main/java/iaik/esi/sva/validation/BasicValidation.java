package iaik.esi.sva.validation;

import iaik.ades.TimeStamp;
import iaik.esi.sva.SVAConstants.Status;
import iaik.esi.sva.SVAConstants.SubStatus;
import iaik.esi.sva.exception.ValidationException;
import iaik.esi.sva.policies.Policy;
import iaik.esi.sva.util.ConstraintUtil;
import iaik.esi.sva.util.ReportUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * This class implements the basic validation described in ETSI 102 853 "Signature Validation Service"
 * protocol.
 *
 */
public class BasicValidation extends ValidationObject {

	/**
	 * A constant defining which sub-statuses are possible in case there is
	 * a validation error is detected in any of aspects of the basic algorithm.
	 */
	private static final List<SubStatus> allowedSubStatuses;
	static {
		// Only SUCCESS, REVOKED_NO_POE and OUT_OF_BOUNDS_NO_POE are listed; nothing in this class
		// reads the list.
		allowedSubStatuses = new ArrayList<SubStatus>();
		allowedSubStatuses.add(SubStatus.SUCCESS);
		
		allowedSubStatuses.add(SubStatus.REVOKED_NO_POE);
		
		allowedSubStatuses.add(SubStatus.OUT_OF_BOUNDS_NO_POE);
	}
	
	/**
	 * The status of the X509 certificate validation will be stored in this property.
	 */
	private SubStatus certSubStatus;

	public BasicValidation(Policy policy) {
		super("Basic Validation", policy);
		// Hash-algorithm and key-length constraints go into the shared policy at construction, so
		// the later cryptographic-constraints step is checked against them.
		getPolicy().registerCryptographicConstraint(ConstraintUtil.loadHashAlgConstraints(this));
		getPolicy().registerCryptographicConstraint(ConstraintUtil.loadKeyLengthConstraints(this));
	}

	/**
	 * Validates the signature agains the basic algorithm!
	 */
	@Override
	public void validate(ValidationData data, ValidationReport report)
			throws ValidationException {
		// internValidate sets the detailed result; the switch below only turns INVALID and SUCCESS
		// into their TOTAL_ forms and leaves any other status, such as INDETERMINATE, as it is.
		internValidate(data, report);
		// set the result for the total status
		switch (report.status) {
		case INVALID:
			report.status = Status.TOTAL_FAILED;
			break;
		case SUCCESS:
			report.status = Status.TOTAL_PASSED;
			break;
		default:
			break;
		}
	}

	/**
	 * This is a helper method for checking if there exist a
	 * timestamp (from the specified set), whose signing-time is after
	 * the specified date!
	 * <p>Note: we need to validate all of the time-stamps since we need to
	 * be sure that they were all created BY the signer of the signature, to
	 * whom we trust
	 * @param tsts
	 * @param data
	 * @param after
	 * @return true if a timestamp with signingTime after <tt>date</tt> exists.
	 */
	private static boolean hasContentTimeStampAfter(Set<TimeStamp> tsts, ValidationData data, Date after) throws ValidationException {
		// An empty set gives false at once, without running the time-stamp validation.
		if (!tsts.isEmpty()) {
			TSTValidationReport tmp = new TSTValidationReport("Validation of the content time stamps");
			tmp.addCandidateTimeStamps(new ArrayList<TimeStamp>(tsts));
			// Every candidate goes through the TST validation first, and only the trusted
			// time-stamps it returns are compared, so an untrusted stamp can never prove a time.
			ValidationObject tstV = ValidationFactory.getValidation(ValidationFactory.InternalValidation.TST);
			tstV.validate(data, tmp);
			for (TimeStamp ts : tmp.getTrustedTimeStamps()) {
				// The comparison is strict: a stamp whose signing time equals the limit does not
				// count as being after it.
				if (ts.getSigningTime().after(after))
					return true;
			}
		}
		return false;
	}
	
	protected void internValidate(ValidationData data, ValidationReport report)
			throws ValidationException {
		// When the policy is not configured, the report is left as isConfigured set it and no step
		// runs.
		if (!isConfigured(report)) {
			return;
		}
		
		/*
		 * NOTE: Vital part of the baisic algorithm is the implicit assumption, that the signer
		 * 		 certificate can be found within the ADES signature.
		 * Specifically all of the checks for revocation of the X509 certificate are made according
		 * to the signer certificate!
		 * 
		 * If the Signer Cert Identification step cannot find it, the algorithm terminates.
		 */
		ValidationObject signCertId = new SignerCertIdValidation();
		registerValidation(signCertId);
		signCertId.validate(data, report);
		// Every later step needs the signer certificate, so the algorithm stops here when it was
		// not found.
		if (report.getSubStatus() == SubStatus.NO_SIGNING_CERTIFICATE_FOUND) {
			return;
		}

		ValidationObject x509Cert = new BasicX509CertValidation();
		registerValidation(x509Cert);
		x509Cert.validate(data, report);
		
		// Normally if the process ends at this point, the report.status is SubStatus.SUCCESS, 
		// but if the only error is an PER/CA, or OUT-of-bounds POE then in general this means
		// that the evaluation shall expand that form the expected lines of the algorithm.
		// So the correct thing to do is to precede according to the next step.
		// That why i store the sub-status into a local variable here.
		ValidationReport x509Report = report.getSpecificResult("X509 Cerfificate validation for basic validation");
		// The X509 sub-status is kept in a field so the branches below and the final decision can
		// still see it after the cryptographic step has written to the report.
		certSubStatus = x509Report.getSubStatus();
		
		///////////////////////////////////////////////////////////////////////////////
		// This is verbatim the special check-list part of the algorithm.
		// Basically all of the reponsabilities has been moved to the X509 Cert. validation.
		//
		// NOTE: there are however some checks left here.
		//
		// notice that the source described in the algorithm is the content TimeStamp.
		
		if (certSubStatus == SubStatus.REVOKED_NO_POE) {
			// The attachment is the revocation time, taken from the X509 report; without it the
			// content time-stamps cannot be compared and REVOKED_NO_POE stays.
			Date revocationTime = (Date) x509Report.getAttachment();
			Set<TimeStamp> tsts = data.getAdESSignature().getContentTimeStamp();
			
			// REVOKED is set only when a trusted content time-stamp proves the signature was made
			// after revocation; otherwise the NO_POE status is kept.
			if (revocationTime != null && !tsts.isEmpty()) {
				if (hasContentTimeStampAfter(tsts, data, revocationTime)) {
					ReportUtil.setMessage(new ValidationReport[]{report}, "The signature was created with a revoked certificate");
					ReportUtil.setStatus(new ValidationReport[]{report}, SubStatus.REVOKED);
					certSubStatus = SubStatus.REVOKED;
				}
			}
		} else if (certSubStatus == SubStatus.OUT_OF_BOUNDS_NO_POE) {
				Set<TimeStamp> tsts = data.getAdESSignature().getContentTimeStamp();
				// The limit for the expiry check is the signer certificate's notAfter date.
				Date expirationDate = data.getAdESSignature().getSignerCertificate().getNotAfter();
				if (!tsts.isEmpty()) {
					if (hasContentTimeStampAfter(tsts, data, expirationDate)) {
						ReportUtil.setMessage(new ValidationReport[]{report}, "The signature was created with an an expired certificate");
						ReportUtil.setStatus(new ValidationReport[]{report}, SubStatus.EXPIRED);
						certSubStatus = SubStatus.EXPIRED;
					}
				}
		}
		// End of check-list work!
		///////////////////////////////////////////////////////////////////////////////
		
		ValidationObject cryptographicVer = new CryptographicVerification();
		registerValidation(cryptographicVer);
		cryptographicVer.validate(data, report);
		ValidationReport tmpReport = report.getSpecificResult("Cryptographic Verification");
		// A failed cryptographic verification takes precedence over the certificate result.
		if (tmpReport.getSubStatus() != SubStatus.SUCCESS) {
			ReportUtil.setStatus(new ValidationReport[]{report}, tmpReport.getSubStatus());			
		} else {
			
			// Any non-SUCCESS certificate result is reported as the final status and acceptance
			// checks are skipped.
			if (certSubStatus != SubStatus.SUCCESS) { // the certificate validation result is taken over
				ReportUtil.setStatus(new ValidationReport[]{report}, certSubStatus);
				return;
			}
			
			ValidationObject acceptCheck = new SignatureAcceptanceValidation();
			registerValidation(acceptCheck);
			acceptCheck.validate(data, report);
			
			// The only sub-status which shall need to be evaluated here, i.e.
			// in the basic validation is the CRYPTO_CONSTRAINTS_FAILURE_NO_POE sub-status.
			
			// first we have to retrieve the date which marks the expiration of the algorithm.
			if (report.getSpecificResult("Cryptographic constraints").getSubStatus() == SubStatus.CRYPTO_CONSTRAINTS_FAILURE_NO_POE) {
				// The attachment of the constraints report is the date the algorithm stopped being
				// acceptable; a content time-stamp after it turns the NO_POE result into a
				// definite CRYPTO_CONSTRAINTS_FAILURE.
				Date expirationDate = (Date) report.getSpecificResult("Cryptographic constraints").getAttachment();
				Set<TimeStamp> tsts = data.getAdESSignature().getContentTimeStamp();
				if (!tsts.isEmpty()) {
					if (hasContentTimeStampAfter(tsts, data, expirationDate)) {
						ReportUtil.setStatus(new ValidationReport[]{report}, SubStatus.CRYPTO_CONSTRAINTS_FAILURE);
						report.setMessage("The signature was created by an algorithm that is forbidden by the constraints! " +
								"The creation time of the signature has been proven to be after the expiration date of the " +
								"algorithm used (" + expirationDate + ")");
					}
				}
			}
		}
	}
}
