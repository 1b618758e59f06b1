package iaik.esi.sva.validation.constraints.cryptographic;

import iaik.ades.AdESSignature;
import iaik.esi.sva.validation.ValidationData;
import iaik.esi.sva.validation.ValidationObject;
import iaik.esi.sva.validation.ValidationReport;
import iaik.esi.sva.validation.constraints.ValidationConstraint;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Checks if hashing algorithms used in the signature are sufficiently strong
 * according to the respective lists of algorithms and their
 * expiration dates.
 */
public class HashingAlgorithmConstraint extends ValidationConstraint {

	/** MD5. **/
	public static final String MD5 = "md5";

	/** SHA1. **/
	public static final String SHA1 = "sha1";

	/** Hashing algorithms that are not strong enough. **/
	protected Map<String, Date> outdatedAlgorithms;

	/**
	 * Instantiates a new hashing algorithm constraint.
	 * 
	 * @param o
	 *            the corresponding validation object.
	 */
	public HashingAlgorithmConstraint(ValidationObject o) {
		super(o, "Hashing algorithm constraint");
		this.outdatedAlgorithms = new HashMap<String, Date>();
	}

	/**
	 * Adds the given algorithm name to the list of hashing algorithms that are
	 * outdated from the respective date.
	 * 
	 * @param algorithmName
	 *            Name of the algorithm.
	 * @param notValidAfter
	 *            Date from which the algorithm is considered outdated.
	 */
	public void addOutdatedAlgorithm(String algorithmName, Date notValidAfter) {
		this.outdatedAlgorithms.put(algorithmName, notValidAfter);
	}

	/**
	 * Adds the hashing algorithms in the given map to the list of insufficient
	 * algorithms. For each algorithm its expiration date must also be given.
	 * 
	 * @param outdatedAlgorithms
	 *            hashing algorithms to add with expiration date.
	 */
	public void addOutdatedAlgorithms(Map<String, Date> outdatedAlgorithms) {
		this.outdatedAlgorithms.putAll(outdatedAlgorithms);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean validate(ValidationData valData,
			ValidationReport valReport, AdESSignature signature) {

		// With POEs on, the signature's proof-of-existence date replaces the strategy time, so an
		// algorithm outdated only after that proof still passes.
		Date referenceDate = this.considerPOEs ? valData.getPoeContainer()
				.getPOEbyAdESSignature(signature, this.parent) : super
				.getTimeStrategy().getTime();

		// HashMap order is unspecified, so when several outdated algorithms are violated, which
		// one is reported and stored in outdatedTime may vary.
		for (String alg : this.outdatedAlgorithms.keySet()) {
			// this algorithm is outdated at the reference date
			if (this.outdatedAlgorithms.get(alg).before(referenceDate)) {
				boolean violated = false;
				String algorithm = alg;
				// A match is a case-insensitive substring test, so keys must be lower case, as MD5
				// and SHA1 are.
				if (signature.getSignatureAlgorithm().toLowerCase()
						.contains(algorithm)
						|| !signature.doHashingAlgorithmConstraintCheck(algorithm)) {
					violated = true;
				}
				if (violated) {
					// hashing constraints violated for this algorithm
					super.setStatusMessage(alg
							+ "-hash used even though it is forbidden by constraint. "
							+ outdatedAlgorithmsToString());
					// save date when this algorithm became outdated
					this.outdatedTime = this.outdatedAlgorithms.get(alg);
					// Stops at the first violation; the rest of the algorithms are not checked.
					return false;
				}
			}
		}
		super.setStatusMessage(outdatedAlgorithmsToString());
		return true;
	}

	/**
	 * Returns a string representation of the map of insufficient algorithms and
	 * their respective expiration date.
	 * 
	 * @return String representation of the list of insufficient algorithms.
	 */
	private String outdatedAlgorithmsToString() {
		StringBuilder result = new StringBuilder();

		for (String alg : this.outdatedAlgorithms.keySet()) {
			// An empty builder means no entry has been written yet, so the prefix is added instead
			// of a separator; an empty map yields "".
			if (!result.toString().equals("")) {
				result.append("; ");
			} else {
				result = new StringBuilder("Outdated algorithms: ");
			}
			result.append(alg).append(", ")
					.append(this.outdatedAlgorithms.get(alg));
		}
		return result.toString();

	}
}
