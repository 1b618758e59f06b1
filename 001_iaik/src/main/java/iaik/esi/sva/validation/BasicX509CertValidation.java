package iaik.esi.sva.validation;

import iaik.ades.AdESSignature;
import iaik.ades.TimeStamp;
import iaik.esi.sva.SVAConstants.Status;
import iaik.esi.sva.SVAConstants.SubStatus;
import iaik.esi.sva.exception.ValidationException;
import iaik.esi.sva.util.ReportUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

/**
 * This class implemts part (let say check-list) of the basic algorithm validation
 * it basically issues the X509Certificate validation facility to be triggered and
 * then post-processes it's results and executes a series (if necessary) of additional
 * checks.
 *
 */
public class BasicX509CertValidation extends ValidationObject {
    
	public BasicX509CertValidation() {
		// This name is the key BasicValidation uses with getSpecificResult, so both must stay the
		// same.
		super("X509 Cerfificate validation for basic validation");
		// first register the basic X509 Certificate validation
		registerValidation(new X509CertValidation());
	}
	
	@Override
	public void validate(ValidationData data, ValidationReport report)
			throws ValidationException {
		ValidationReport x509Report = new ValidationReport(getName());
		// Index 0 is the X509CertValidation registered in the constructor.
		validationObjects.get(0).validate(data, x509Report);

		// Only an INDETERMINATE result caused by a missing POE for revocation or expiry can be
		// settled with content time-stamps; any other result goes straight to the end.
		if (x509Report.getStatus() == Status.INDETERMINATE
		    && ( x509Report.getSubStatus() == SubStatus.REVOKED_NO_POE
		    	 || x509Report.getSubStatus() == SubStatus.OUT_OF_BOUNDS_NO_POE
		       )
		   ) {
			// the only remaining problem here is the issue that no POEs are allowed...
			// but we do have tsts available
			// the algorithm decides that the contentTimeStamps shall be used!!!
			
			// lets first check whether we have them at all
			// then we have to verify them since this is not the adESLTF eval method...
			
			// get the tsts
			AdESSignature adESSig = data.getAdESSignature();
			ArrayList<TimeStamp> listTSTS = new ArrayList<TimeStamp>(adESSig.getContentTimeStamp());
			
			if (!listTSTS.isEmpty()) {
				// lets verify them
				TSTValidationReport tmpReport = new TSTValidationReport("Validation of the content time stamps");
				tmpReport.addCandidateTimeStamps(listTSTS);
				ValidationObject tst = ValidationFactory.getValidation(ValidationFactory.InternalValidation.TST);
				tst.validate(data, tmpReport);
				
				// Adding the time-stamp report to the X509 report lets its messages appear in the
				// output.
				x509Report.addReport(tmpReport); // basically we have just appended a report item so the customized
				                                 // message output from this report can also pe printed out
				if (tmpReport.getStatus() == Status.SUCCESS) {
						// get the revocation date
						if (x509Report.getAttachment() != null && x509Report.getAttachment() instanceof Date
									&& x509Report.getSubStatus() == SubStatus.REVOKED_NO_POE) {
							// REVOKED is reported only when a trusted stamp lies strictly after
							// the revocation date; if none does, the loop ends and the NO_POE
							// result is copied below.
							Date revocationDate = (Date) x509Report.getAttachment();
							
							Iterator<TimeStamp> iter = tmpReport.getTrustedTimeStamps().iterator();
							while(iter.hasNext()) {
								TimeStamp ts = iter.next();
								if (ts.getSigningTime().after(revocationDate)) {
									ReportUtil.setStatus(new ValidationReport[]{report}, SubStatus.REVOKED);
									ReportUtil.setMessage(new ValidationReport[]{report}, x509Report.getMessage());
									report.addReport(x509Report);
									return;
								}
							}
						} else if (x509Report.getSubStatus() == SubStatus.OUT_OF_BOUNDS_NO_POE) { 
							for (TimeStamp ts : tmpReport.getTrustedTimeStamps()) {
								// The limit here is the signer certificate taken from the
								// validation data, not the one taken from the AdES signature.
								if (ts.getSigningTime().after(data.getSignerCert().getNotAfter())) {	
									ReportUtil.setStatus(new ValidationReport[]{report}, SubStatus.EXPIRED);
									ReportUtil.setMessage(new ValidationReport[]{report}, x509Report.getMessage());
									report.addReport(x509Report);
									return;
								}
							}
						}
				}
			}
		} 
		
		// If no time-stamp proof was found, the X509 result is passed on unchanged.
		ReportUtil.setStatus(new ValidationReport[]{report}, x509Report.getSubStatus());
		ReportUtil.setMessage(new ValidationReport[]{report}, x509Report.getMessage());
		report.addReport(x509Report);
	}
}
