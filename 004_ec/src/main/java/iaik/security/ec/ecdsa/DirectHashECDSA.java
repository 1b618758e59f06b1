package iaik.security.ec.ecdsa;

import iaik.security.ec.common.SecurityStrength;

import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * Used by the ECDSA variants that use the digest without truncation.
 */
abstract class DirectHashECDSA extends
		AbstractECDSASignature {

	/**
	 * This variant does not truncate the digest.
	 * 
	 * @param digest
	 *            a hash algorithm to calculate the digest
	 * @param securityStrength
	 *            the security strength for key generation
	 */
	public DirectHashECDSA(String digest, SecurityStrength securityStrength) {
		// Pairs this variant with the plain concatenated r||s codec rather than DER.
		super(digest, securityStrength, SignatureEncoder.getInstance());
	}

	/**
	 * This variant does not truncate the digest.
	 * 
	 * @param hash
	 *            a hash algorithm to calculate the digest
	 * @param securityStrength
	 *            the security strength for key generation
	 */
	public DirectHashECDSA(MessageDigest hash, SecurityStrength securityStrength) {
		super(hash, securityStrength, SignatureEncoder.getInstance());
	}

	/**
	 * {@inheritDoc} This implementation just converts the digest to a positive integer.
	 */
	@Override
	final BigInteger digestToInteger(byte[] dgst) {
		// The whole digest becomes an unsigned integer even when it has more bits than the curve
		// order; signatures use the fixed-length r||s encoding.
		return new BigInteger(1, dgst);
	}
}
