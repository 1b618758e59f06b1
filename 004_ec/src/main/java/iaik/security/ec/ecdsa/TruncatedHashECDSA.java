package iaik.security.ec.ecdsa;

import iaik.security.ec.common.SecurityStrength;

import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * Signature variant that turns a digest into an integer by keeping only its leftmost bits, as many
 * as the curve order has, and encodes signatures in DER form.
 */
abstract class TruncatedHashECDSA extends
		AbstractECDSASignature {

	/**
	 * This variant truncates the hash of the signed data.
	 * 
	 * @param digest
	 *            a hash algorithm to calculate the digest
	 * @param securityStrength
	 *            the security strength for key generation
	 */
	public TruncatedHashECDSA(String digest, SecurityStrength securityStrength) {
		super(digest, securityStrength, DerSignatureCodec.getInstance());
	}

	/**
	 * This variant truncates the hash of the signed data.
	 * 
	 * @param hash
	 *            a hash algorithm to calculate the digest
	 * @param securityStrength
	 *            the security strength for key generation
	 */
	public TruncatedHashECDSA(MessageDigest hash, SecurityStrength securityStrength) {
		super(hash, securityStrength, DerSignatureCodec.getInstance());
	}

	/**
	 * {@inheritDoc} This implementation truncates the hash.
	 */
	@Override
	final BigInteger digestToInteger(byte[] dgst) {
		final int orderLen = params.getOrder().bitLength();
		final int dgstLen = dgst.length << 3;

		// Signum 1 reads the bytes as an unsigned big-endian value, so a leading 0x80 byte never
		// yields a negative number.
		BigInteger e = new BigInteger(1, dgst);
		// Only a digest longer than the order is cut; e.g. a 512-bit digest on a 256-bit order is
		// shifted right by 256, keeping the top 256 bits. Shorter digests are used whole.
		if (orderLen < dgstLen) {
			e = e.shiftRight(dgstLen - orderLen);
		}

		return e;
	}
}
