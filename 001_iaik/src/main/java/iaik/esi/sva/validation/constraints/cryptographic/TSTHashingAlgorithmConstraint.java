package iaik.esi.sva.validation.constraints.cryptographic;

import iaik.ades.AdESSignature;
import iaik.ades.TimeStamp;
import iaik.esi.sva.validation.TSTValidationReport;
import iaik.esi.sva.validation.ValidationData;
import iaik.esi.sva.validation.ValidationObject;
import iaik.esi.sva.validation.ValidationReport;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Removes trusted timestamps that use outdated hashing algorithms.
 */
public class TSTHashingAlgorithmConstraint extends HashingAlgorithmConstraint {
	/** Maps timestamp algorithm names to the names used in the list of outdated algorithms. */
	private Map<String, String> algorithmNames;
	
	/** If set to true, the timestamps using insufficient hashing algorithms are deleted subsequent to the expiration
	 * date of the algorithm. */
	private boolean deleteSubsequent;

	/**
	 * Instantiates a new TST hashing algorithm constraint.
	 *
	 * @param o the corresponding validation object.
	 */
	public TSTHashingAlgorithmConstraint(ValidationObject o) {
		super(o);
		
		this.deleteSubsequent = false;
		
		this.algorithmNames = new HashMap<String, String>();
		// Maps the timestamp's upper-case names onto the lower-case keys used by the base class;
		// other names are looked up unchanged.
		this.algorithmNames.put("SHA1", SHA1);
		this.algorithmNames.put("MD5", MD5);
	}

	@Override
	public boolean validate(ValidationData valData, ValidationReport valReport,
			AdESSignature signature) {
		List<TimeStamp> tstamps = ((TSTValidationReport) valReport).getTrustedTimeStamps();
		if (this.deleteSubsequent) {
			// In this mode the reference date starts at the strategy time and then moves back to
			// each kept timestamp's signing time, so later timestamps are judged against the one
			// before them.
			Date referenceDate = super.getTimeStrategy().getTime();
			// Iterate over all timestamps
			for (int i = 0; i < tstamps.size(); i++) {
				TimeStamp tstamp = tstamps.get(i);
				
				String alg = tstamp.getSignatureAlgorithm();
				if (this.algorithmNames.containsKey(alg)) {
					alg = this.algorithmNames.get(alg);
				}
	
				if (super.outdatedAlgorithms.containsKey(alg)) {
					// An outdated algorithm removes the timestamp while the reference date stays
					// unchanged, so only timestamps that survive move it.
					if (super.outdatedAlgorithms.get(alg).before(referenceDate)) {
						// delete this timestamp from the list of trusted ones
						tstamps.remove(i);
						// Steps back after removal so the element moved into slot i is not
						// skipped.
						i--;
					} else {
						// The base signature check and status message are not used here; the
						// result only says whether any trusted timestamp remains.
						referenceDate = tstamp.getSigningTime();
					}
				}
			}
			// Returns false only when every timestamp was removed; an empty list on entry also
			// gives false.
			if (tstamps.size() == 0) {
				return false;
			}
		} else {
			// Iterate over all timestamps
			for (int i = 0; i < tstamps.size(); i++) {
				TimeStamp tstamp = tstamps.get(i);
				
				String alg = tstamp.getSignatureAlgorithm();
				if (this.algorithmNames.containsKey(alg)) {
					alg = this.algorithmNames.get(alg);
				}
	
				if (super.outdatedAlgorithms.containsKey(alg)) {
					// algorithm was outdated at the signing time of the timestamp
					if (super.outdatedAlgorithms.get(alg).before(tstamp.getSigningTime())) {
						// delete this timestamp from the list of trusted ones
						tstamps.remove(i);
						i--;
					}
				}
			}
			if (tstamps.size() == 0) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Enables the deletion behavior subsequent to the expiration date of a
	 * hashing algorithm. If this is set, then all timestamps using insufficient
	 * algorithms at a time subsequent to the expiration date of that algorithm
	 * are regarded as invalid.
	 */
	public void enableDeleteSubsequent() {
		this.deleteSubsequent = true;
	}
}
