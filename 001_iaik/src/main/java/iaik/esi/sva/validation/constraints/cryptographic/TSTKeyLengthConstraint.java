package iaik.esi.sva.validation.constraints.cryptographic;

import iaik.ades.AdESSignature;
import iaik.ades.TimeStamp;
import iaik.esi.sva.util.KeyLengthMetadata;
import iaik.esi.sva.validation.TSTValidationReport;
import iaik.esi.sva.validation.ValidationData;
import iaik.esi.sva.validation.ValidationObject;
import iaik.esi.sva.validation.ValidationReport;
import iaik.x509.X509Certificate;

import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Removes trusted timestamps whose signature certificates use keys of
 * insufficient length.
 * 
 */
public class TSTKeyLengthConstraint extends KeyLengthConstraint {
	/** If set to true, the timestamps using keys of insufficient length are deleted subsequent to the expiration date
	 * of the key. */
	private boolean deleteSubsequent;

	/**
	 * Instantiates a new TST key length constraint.
	 * 
	 * @param o the corresponding validation object.
	 */
	public TSTKeyLengthConstraint(ValidationObject o) {
		super(o);
		this.deleteSubsequent = false;

		// Replaces the map the parent constructor filled; caRestrictions stays but is not read
		// here.
		restrictions = new HashMap<String, KeyLengthMetadata>();
	}

	@Override
	public boolean validate(ValidationData valData, ValidationReport valReport,
			AdESSignature signature) {
		List<TimeStamp> tstamps = ((TSTValidationReport) valReport).getTrustedTimeStamps();

		List<TimeStamp> described = new ArrayList<TimeStamp>();
		boolean result = true;

		// Iterate over all timestamps
		for (TimeStamp tst : tstamps) {
			X509Certificate tstampCert = tst.getSignatureCertificate();

			Date referenceDate = null;
			// With deleteSubsequent, once one weak key is found the reference date stays null for
			// the following timestamps.
			if (!this.deleteSubsequent) {
				referenceDate = (considerPOEs) ? valData.getPoeContainer()
						.getPOEbyCert(tstampCert, parent) : super
						.getTimeStrategy().getTime();
			} else if (result) {
				// only if no key lengths lower than the minimum
				// have already been encountered
				referenceDate = (considerPOEs) ? valData.getPoeContainer()
						.getPOEbyCert(tstampCert, parent) : super
						.getTimeStrategy().getTime();
			}

			// check certificates depending on encryption type
			PublicKey publicKey = tstampCert.getPublicKey();
			KeyLengthMetadata restrict = null;
			if ((publicKey instanceof RSAPublicKey)) {
				if (this.restrictions.containsKey(RSA)
						&& ((restrict = this.restrictions.get(RSA)) != null)
						&& (referenceDate == null || restrict
								.getInceptionDate().before(referenceDate))) {
					int keyBits = ((RSAPublicKey)publicKey).getModulus().bitLength();
					// Here the comparison is strict: a key exactly at the minimum passes, unlike
					// in the base class.
					if ( keyBits < restrict
							.getMinKeylength()) {
						// key too weak
						// store invalid tstamp
						described.add(tst);
						
						super.setStatusMessage("RSA keylength (" + keyBits + " bit) too small. " + this.restrictionsToString());
						result = false;
					} else {
						// The result reflects only the last timestamp that was checked, so an
						// earlier failure can be overwritten by a later pass.
						result = true;
					}
				}
			} else if ((publicKey instanceof ECPublicKey)) {
				if (this.restrictions.containsKey(ECC)) {
					restrict = this.restrictions.get(ECC);
					if (referenceDate == null || restrict.getInceptionDate().before(referenceDate)) {
						ECPublicKey ecPublicKey = (ECPublicKey) publicKey;
						int bitLength = ecPublicKey.getParams().getCurve().getField().getFieldSize();
						if ( bitLength < restrict.getMinKeylength()) {
							// key too weak
							// store invalid tstamp
							described.add(tst);
							
							super.setStatusMessage("ECC keylength (" + bitLength + " bit) too small. " + this.restrictionsToString());
							result = false;
						} else {
							result = true;
						}
					}
				}
			}
		}

		// remove invalid timestamps from trusted list
		tstamps.removeAll(described);

		return result;
	}

	/**
	 * Enables the deletion behavior subsequent to the expiration date of a key.
	 * If this is set, then all timestamps using keys of insufficient length at
	 * a time subsequent to the expiration date of that key are regarded as
	 * invalid.
	 */
	public void enableDeleteSubsequent() {
		this.deleteSubsequent = true;
	}
}
