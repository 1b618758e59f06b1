package iaik.esi.sva.validation;

import iaik.esi.sva.SVAConstants;
import iaik.esi.sva.SVAConstants.SubStatus;
import iaik.esi.sva.exception.ValidationException;
import iaik.esi.sva.util.ReportUtil;
import iaik.esi.sva.util.X509Utils;
import iaik.logging.TransactionId;
import iaik.pki.KeyUsageParam;
import iaik.pki.KeyUsageParams;
import iaik.pki.PKIException;
import iaik.pki.PKIModule;
import iaik.pki.PKIResult;
import iaik.pki.pathvalidation.ValidationResult;
import iaik.pki.pathvalidation.ValidationResultInvalid;
import iaik.pki.revocation.RevocationStatusRevoked;
import iaik.pki.store.revocation.CRLRevocationSource;
import iaik.pki.store.revocation.DBCRLRevocationSource;
import iaik.pki.store.revocation.MemoryCRLRevocationSource;
import iaik.pki.store.revocation.OCSPRevocationSource;
import iaik.pki.store.revocation.RevocationInfo;
import iaik.pki.store.revocation.RevocationSource;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.extensions.KeyUsage;

import java.io.IOException;
import java.security.cert.CRLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * This class has the reponsability to "slide" the control time, in case an
 * error was found. The control time is slided down to the latest evidence (POE)
 * about the correctness of the signature at that time.
 *
 */
public class ControlTimeSliding extends ValidationObject {

	public ControlTimeSliding() {
		super("Control time sliding");
	}

	@Override
	public void validate(ValidationData data, ValidationReport report)
			throws ValidationException {
		ValidationReport tmpReport = new ValidationReport(getName());
		// slideControlTime may return null when the data has no revocation infos; the temporary
		// report then carries CONTROL_TIME_NOT_SLIDED.
		Date slidedTime = slideControlTime(data, tmpReport);
		// The slid time is given to the caller through the report attachment.
		report.setAttachment(slidedTime);
		if (tmpReport.getStatus() == SVAConstants.Status.SUCCESS) {
			ReportUtil.setMessage(new ValidationReport[]{report, tmpReport}, "Control time slided to " + slidedTime.toString());
		} else {
			ReportUtil.setStatus(new ValidationReport[]{report}, tmpReport.getSubStatus());
		}
		
		report.addReport(tmpReport);

	}
	
	/**
	 * This is the implementation of the central functionality/logic of the algorithm basic
	 * implementation of the {@link ControlTimeSliding} validation-object.
	 * Its responsibility is to return... a time-instance which shall be used as a control-time
	 * for any of the following revocation checks!
	 * @param validationData "all" we know about this sheet
	 * @param valRep the report which is going to store it's result after this execution is terminated
	 * @return the time-instance we slid-out with (this might be also known as "now"/the current system time)
	 */
	private Date slideControlTime(ValidationData validationData, 
			                      ValidationReport valRep) { 
		// NOTE: It basically comprises a new sliding computation FOR EACH of the 
		//       invalid certificates in the chain
		
		Date now = getTimeStrategy().getTime();
		// Starts at the current strategy time; if nothing moves it, the result stays equal to now
		// and CONTROL_TIME_NOT_SLIDED is reported.
		Date slidedTime = new Date(now.getTime());

		List<RevocationInfo> revocationInfos = validationData.getRevocationInfos();
		
		// first some assertions that we have at least what is needed to start this procedure
		if (revocationInfos == null) {
			ReportUtil.setStatus(new ValidationReport[]{valRep}, SubStatus.CONTROL_TIME_NOT_SLIDED);
			return null;
		}
		
		
		// lets create the kind of a pkiModule we need!
		PKIModule pkiModule;
		TransactionId transRevId;
		try {
			// lets get the module!
			transRevId = X509Utils.initPkiModule("X509 Chain Validation");
			pkiModule = X509Utils.createPkiModule(this, validationData.getPKIProfile());
		} catch (PKIException e) {
			// The comparison always holds here, because slidedTime has not been changed yet.
			if (now.equals(slidedTime)) {
				ReportUtil.setStatus(new ValidationReport[]{valRep}, SubStatus.CONTROL_TIME_NOT_SLIDED);
			}
			return slidedTime;
		}

		// lets get a copy of the chain to work with
		List<X509Certificate> chain = new ArrayList<X509Certificate>();
		chain.addAll(validationData.getChain());
		
		// Now we have all of the stuff under control we have to simply start the
		// slide-down-procedure
		// But before that a final check whether we have revoked certificate
		if (!(validationData.getValidationResult() instanceof ValidationResultInvalid)) {
			// Without an invalid path result there is nothing to slide, so the time stays as it
			// is.
			ReportUtil.setStatus(new ValidationReport[]{valRep}, SubStatus.CONTROL_TIME_NOT_SLIDED);
			return slidedTime; // the sliding mechanism does nothing in this case!
		}
		
		ValidationResultInvalid valResult = (ValidationResultInvalid) validationData.getValidationResult();
        // let's check what we need to re-check...
		boolean done = false;
		// The result index is taken as one-based; subtracting 1 gives the chain position, so an
		// index of 1 is position 0.
		int revokedCertPos = valResult.getIndex()-1; // NOTE: API says index relative to chain... 
		while(revokedCertPos >= 0 && !done) { // re-consider all certs. from the invalid one to the last one
		
			slidedTime = slideForRevocation(revocationInfos, validationData, valResult, slidedTime);
			
			// check whether there is a reason to proceed with the validation loop... or if we are done...
			if (revokedCertPos == 0) {
				// Position 0 is the last certificate to look at, so the loop ends after it has
				// been handled.
				done = true;
				continue;
			}
			
			KeyUsage tmpKeyUsage = new KeyUsage();
			// Sets key-usage bits 1 and 2 with STRICT matching for the re-validation.
			tmpKeyUsage.set(2); // just a default one!
			tmpKeyUsage.set(1); // just a default one!
			KeyUsageParams kups = new KeyUsageParams();
			kups.addParam(new KeyUsageParam(tmpKeyUsage.getBooleanArray(), KeyUsageParam.STRICT));
			// lets start the path-validation over again.
			PKIResult result = null;
			try {
				
				// The chain is validated again at the slid time, to see whether another
				// certificate still fails at that earlier time.
				result = pkiModule.validateCertificateChain(slidedTime, false, 
						 				chain.toArray(new X509Certificate[0]), 
						 				validationData.getSuppliedCertificates(), 
						 				validationData.getSuppliedCRLs(), 
						 				validationData.getSuppliedOCSPResponses(), 
						 				getPolicy().getX509ValidationContext().isArchiveSignature(), 
						 				kups, 
						 				transRevId
			 				);
			} catch (PKIException e) {
				// no result: the sliding stops with the time reached so far
			}

			// A failed call or a result that is no longer invalid ends the sliding at the time
			// reached so far.
			if (result == null || !(result.getValidationResult() instanceof ValidationResultInvalid)) {
				done = true;
				continue;
			}

			// else.... lets update the tmp structures!
			
			valResult = (ValidationResultInvalid) result.getValidationResult();
			if (valResult.getFailedReason() == null) {
				done = true;
			} else {
				
				revokedCertPos = valResult.getIndex()-1;
				revocationInfos = valResult.getRevocationInfoList();

				// Cuts the chain down to revokedCertPos certificates. For example, with a chain of
				// 4 and an index of 3, two certificates are left.
				while(revokedCertPos < chain.size()) {
					chain.remove(chain.size()-1);
				}
			}
		}

		if (now.equals(slidedTime))
			ReportUtil.setStatus(new ValidationReport[]{valRep}, SubStatus.CONTROL_TIME_NOT_SLIDED);
		
		return slidedTime;
	}
	
	private Date slideForRevocation(List<RevocationInfo> revocationInfos,
									ValidationData validationData, 
									ValidationResult valResult, 
									Date currentSlidedTime) {
		if (!(valResult instanceof ValidationResultInvalid)) {
			return currentSlidedTime;
		}
		
		ValidationResultInvalid result = (ValidationResultInvalid) valResult;
		
		for(RevocationInfo info : revocationInfos) {
			// Only revocation infos for the failing certificate, at position index-1 of the
			// original chain, are used.
			if (info.getCertificate().equals(validationData.getChain().get(result.getIndex()-1))) {
				
				// first lets check whether the current certificate is signer or not!
				boolean eeCert = false;
				if (info.getCertificate().equals(validationData.getSignerCert())) {
					eeCert = true;
				}
				
				Collection<RevocationSource> sources = info.getRevocationSources();
				
				// get the Proof of Existence
				// NOTE: ASSUMPTION: no POE-EXPIRATION will take place!
				//  lets get the POE of the certBy
				Date certPOE = validationData.getPoeContainer().getPOEbyCert(info.getCertificate(), this);
				
				
				for(RevocationSource source : sources) { // find the relevant source and check freshness...
					// first get the POE
					Date poeDate = null;
					
					if (source instanceof CRLRevocationSource) {
						CRLRevocationSource crlRevSource = (CRLRevocationSource) source;
						X509CRL crl = null;
						// CRL sources of any other type leave crl null, and the POE lookup then
						// runs with null.
						if (crlRevSource instanceof MemoryCRLRevocationSource) {
							crl = ((MemoryCRLRevocationSource) crlRevSource).getCRL();
						} else if (crlRevSource instanceof DBCRLRevocationSource) {
							try {
								crl = new X509CRL(((DBCRLRevocationSource) crlRevSource).getCRL());
							} catch (CRLException e) {
								continue;
							} catch (IOException e) {
								continue;
							}
						}
						poeDate = validationData.getPoeContainer().getPOEbyCRL(crl, this);
					} else if (source instanceof OCSPRevocationSource) {
						poeDate = validationData.getPoeContainer().getPOEbyOCSP(
									((OCSPRevocationSource) source).getOCSPResponse(), this);
					}

					// A source counts only when the POE of the source and the POE of the
					// certificate both lie before the current time, so the time can only move
					// earlier.
					if (poeDate != null 
							&& certPOE != null
							&& poeDate.before(currentSlidedTime) 
							&& certPOE.before(currentSlidedTime)) {
						// A revocation failure moves the time to the revocation date; any other
						// failure moves it to the source time, but only when the source is not
						// fresh.
						if (result.getFailedReason().equals("REVOCATION")) {
							if (result.getCertificateStatus() instanceof RevocationStatusRevoked) {
								RevocationStatusRevoked revStat = (RevocationStatusRevoked) result.getCertificateStatus();
								if (revStat.getRevocationDate().before(currentSlidedTime)) {
									currentSlidedTime = revStat.getRevocationDate();
								}
							}
						} else if (eeCert 
								&& !RevocationFreshnessChecker.checkFreshness(source, source.getIssuer(), getTimeStrategy().getTime(), !eeCert)
								|| 
								!eeCert 
								&& !RevocationFreshnessChecker.checkFreshness(source, source.getIssuer(), getTimeStrategy().getTime(), !eeCert)) {
							if (source.getTime().before(currentSlidedTime)) {
								currentSlidedTime = source.getTime();
							}
						}
					}
				} // for revocation source						
			}
		}
		return currentSlidedTime;
	}
}
