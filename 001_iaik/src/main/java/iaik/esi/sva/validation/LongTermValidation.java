package iaik.esi.sva.validation;

import iaik.esi.sva.SVAConstants.Status;
import iaik.esi.sva.SVAConstants.SubStatus;
import iaik.esi.sva.exception.ValidationException;
import iaik.esi.sva.policies.Policy;
import iaik.esi.sva.util.ConstraintUtil;
import iaik.esi.sva.util.ReportUtil;

import java.util.Date;
import java.util.List;

/**
 * This class implements the long term validation algorithm, described in ETSI 102 853
 * "Signature Validation Service" document.
 *
 */
public class LongTermValidation extends ValidationObject {

	/*
	 * The strategies used to extract POEs.
	 */
	private List<IPOEExctractionStrategy> strategies;
	
	public LongTermValidation(Policy policy) {
		super("Long Term Validation", policy);
		this.strategies = POEExtractionStrategyProvider.instance().getStrategies();
		getPolicy().registerCryptographicConstraint(ConstraintUtil.loadHashAlgConstraints(this));
		getPolicy().registerCryptographicConstraint(ConstraintUtil.loadKeyLengthConstraints(this));
	}
	
	@Override
	public void validate(ValidationData data, ValidationReport report) throws ValidationException {
		if (isConfigured(report)) {
			// First lets run the signature with time validation
			SignatureWithTimeValidation longTermEval = (SignatureWithTimeValidation)
			    ValidationFactory.getValidation(ValidationFactory.Validation.ADEST);
			longTermEval.setPolicy(getPolicy());
			longTermEval.setTimeStrategy(getTimeStrategy());
			ValidationReport tmpReport = new ValidationReport("Signature with time validation");
			longTermEval.internValidate(data, tmpReport);
			report.addReport(tmpReport);
			// adEST validation will identify whether we have to search for POEs or not?!?!
			
			Status status = tmpReport.getStatus();
			SubStatus subStatus = tmpReport.getSubStatus();
			
			boolean executePOEExtraction = false;
			
			if (status == Status.INDETERMINATE) {
				switch (subStatus) {
                // Only a missing-POE INDETERMINATE result can be settled by looking for proof of
                // existence.
                case CRYPTO_CONSTRAINTS_FAILURE_NO_POE:
                case OUT_OF_BOUNDS_NO_POE:
				case REVOKED_CA_NO_POE:
				case REVOKED_NO_POE:
					executePOEExtraction = true;
					break;
				default:
					break;
				}
			}
			
			if (!executePOEExtraction) {
				// just set the status and message the same...
				ReportUtil.setStatus(new ValidationReport[]{report}, tmpReport.getSubStatus()); // mark this longtermValidation as well!, but refer to the inner test-one entry...
				ReportUtil.setMessage(new ValidationReport[]{report}, tmpReport.getMessage());
			} else { // performe the long-term evaluation
				POEContainer cont = new POEContainer();
				// first lets introduce the one which we already have
				cont.addPOE(data.getAdESSignature(), (Date) tmpReport.getAttachment());
				
				// Lets now go over the different strategies so we get the 
				// chance to extract different POEs and to store them together into a POEContainer
				for(IPOEExctractionStrategy strat : strategies) {
					// Each strategy adds its POEs to the container, which keeps all of them
					// together.
					cont.addAll(strat.extractPOEs(data, this, report));
				}
				
				// finally lets extract the POEs that might possibly exist within
				// the usnsigned signature properties and build our container from it
				 cont.addAll(data.getAdESSignature().getTimeStamps().extractPOES(
										getTimeStrategy().getTime(), 
										data,
										report));

				// Now the container that has been fed with all of the stuff we found
				// shall lay at the disposal of the validation data field of same name
				data.setPoeContainer(cont);
				
				// Finally lets run the Past Signature Validation...
				PastSignatureValidation pastVal = new PastSignatureValidation();
				pastVal.setPolicy(getPolicy());
				pastVal.setTimeStrategy(getTimeStrategy());
				pastVal.validate(data, report);
				// When past validation ends INVALID only because the control time did not slide,
				// the result of the signature-with-time validation is reported instead.
				if (report.getStatus() == Status.INVALID &&
						report.getSubStatus() == SubStatus.CONTROL_TIME_NOT_SLIDED) {
							ReportUtil.setStatus(new ValidationReport[]{report}, tmpReport.getSubStatus());
							ReportUtil.setMessage(new ValidationReport[]{report}, tmpReport.getMessage());
				}
			}
		}
		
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
}
