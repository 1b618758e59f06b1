package iaik.esi.sva.validation.constraints.cryptographic;

import iaik.ades.AdESSignature;
import iaik.esi.sva.util.KeyLengthMetadata;
import iaik.esi.sva.validation.ValidationData;
import iaik.esi.sva.validation.ValidationObject;
import iaik.esi.sva.validation.ValidationReport;
import iaik.esi.sva.validation.constraints.ValidationConstraint;
import iaik.x509.X509Certificate;

import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Checks if the certificates used to verify the validated object fulfill given
 * constraints on minimum key length. The type of asymmetric encryption and the
 * corresponding constraint are represented by one of the constants RSA,
 * ECC. The inception of the constraints must also be given.
 * 
 */
public class KeyLengthConstraint extends ValidationConstraint {
	/** RSA algorithm. */
	public static final String RSA = "rsa";

	/** ECC algorithm. */
	public static final String ECC = "ecc";
	
	/**
	 * Restrictions on minimum key length for the various encryption algorithms.
	 */
	Map<String, KeyLengthMetadata> restrictions;

	/**
	 * Key length restrictions that CA certificates must satisfy.
	 */
	private Map<String, KeyLengthMetadata> caRestrictions;

	/**
	 * Instantiates a new key length constraint.
	 * 
	 * @param o
	 *            the corresponding validation object.
	 */
	public KeyLengthConstraint(ValidationObject o) {
		super(o, "Key length constraint");

		this.restrictions = new HashMap<String, KeyLengthMetadata>();
		this.caRestrictions = new HashMap<String, KeyLengthMetadata>();
	}

	/**
	 * Initial setting of key length constraints for asymmetric encryption
	 * algorithms.
	 * 
	 * @param restricts
	 *            Restrictions on minimum key length for the various encryption
	 *            algorithms.
	 */
	public void addKeyLengthRestrictions(Map<String, KeyLengthMetadata> restricts) {
		this.restrictions.putAll(restricts);
	}

	/**
	 * Add key length constraints for CA certificates.
	 * 
	 * @param caRestricts
	 *            Restrictions on minimum key length for CA certificates for the
	 *            various encryption algorithms.
	 */
	public void addCAKeyLengthRestrictions(Map<String, KeyLengthMetadata> caRestricts) {
		this.caRestrictions.putAll(caRestricts);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * Checks certificates used in the certification chain for the minimum key
	 * length according to their public key.
	 */
	@Override
	public boolean validate(ValidationData valData,
			ValidationReport valReport, AdESSignature signature) {

		List<X509Certificate> chain = valData.getChain();

		if (chain == null) {
			// no certificate chain -> nothing to do here
			return true;
		}

		for (X509Certificate cert : chain) {
			// getBasicConstraints returns -1 for end-entity certificates and a path length of zero
			// or more for CAs.
			boolean isCA = cert.getBasicConstraints() >= 0;
			// With POEs on, each certificate gets its own proof-of-existence date as reference.
			Date referenceDate = this.considerPOEs ? valData.getPoeContainer()
					.getPOEbyCert(cert, this.parent) : super.getTimeStrategy()
					.getTime();

			// check certificates depending on encryption type
			PublicKey publicKey = cert.getPublicKey();
			if ((publicKey instanceof RSAPublicKey)) {
				KeyLengthMetadata restrict = null;
				// CA and end-entity certificates use separate maps; a missing entry for the key
				// type means no check. The assignment inside the condition sets restrict only when
				// the key is present.
				if (((isCA && this.caRestrictions.containsKey(RSA)) || (!isCA && this.restrictions
						.containsKey(RSA)))
						&& ((restrict = isCA ? this.caRestrictions.get(RSA)
								: this.restrictions.get(RSA)).getInceptionDate()
								.before(referenceDate))) {
					int keyBits = ((RSAPublicKey)publicKey).getModulus().bitLength();
					// A key equal to the minimum also fails, so a minimum of 1024 rejects a
					// 1024-bit modulus and needs at least 1025 bits.
					if( keyBits <= restrict.getMinKeylength()) {
						super.setStatusMessage("RSA keylength (" + keyBits + " bit) too small. " + this.restrictionsToString());
						// Save the date when this key length became
						// invalid
						this.outdatedTime = isCA ? this.caRestrictions
								.get(RSA).getInceptionDate()
								: this.restrictions.get(RSA)
										.getInceptionDate();
						return false;					
					}
				}
			} else if ((publicKey instanceof ECPublicKey)) {
				if ((isCA && this.caRestrictions.containsKey(ECC))
						|| (!isCA && this.restrictions.containsKey(ECC))) {
					KeyLengthMetadata restrict = isCA ? this.caRestrictions
							.get(ECC) : this.restrictions.get(ECC);
					if (restrict.getInceptionDate().before(referenceDate)) {
						ECPublicKey ecPublicKey = (ECPublicKey) publicKey;
						// The EC size is the field size of the curve, e.g. 256 for a 256-bit prime
						// field.
						int bitLength = ecPublicKey.getParams().getCurve().getField().getFieldSize();
						// As with RSA, equality with the minimum fails here.
						if (bitLength <= restrict.getMinKeylength()) {
							super.setStatusMessage("ECC keylength (" + bitLength + " bit) too small. " + this.restrictionsToString());
							// Save the date when this key length became
							// invalid
							this.outdatedTime = isCA ? this.caRestrictions
									.get(ECC).getInceptionDate()
									: this.restrictions.get(ECC)
											.getInceptionDate();
							return false;
						}
					}
				}
			}
		}

		// all certificates appear to be sufficiently strong
		super.setStatusMessage(this.restrictionsToString());
		return true;
	}

	/**
	 * Creates a string describing key length restrictions.
	 * 
	 * @return Key length restrictions in string representation.
	 */
	protected String restrictionsToString() {
		String result = "";
		for (String restr : this.restrictions.keySet()) {
			KeyLengthMetadata m = this.restrictions.get(restr);
			// The reference comparison with "" works only because result starts as that literal;
			// any concatenated string is a different object.
			result = (result != "" ? result + "; " : "Keylength restrictions: ")
					+ restr
					+ ", "
					+ m.getMinKeylength()
					+ ", "
					+ m.getInceptionDate();
		}
		return result;
	}

}
