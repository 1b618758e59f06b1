package iaik.security.ec.ecdsa;

import iaik.security.ec.errorhandling.DecodingException;

import java.math.BigInteger;

/**
 * Interface for classes representing signature codecs.
 */
interface SignatureCodec {

	/**
	 * Encode an ECDSA signature.
	 * 
	 * @param r
	 *            the r component of the signature
	 * @param s
	 *            the s component of the signature
	 * @param order
	 *            the order of the curve's base point
	 * @return the encoded signature
	 */
	byte[] encodeSignature(BigInteger r, BigInteger s, BigInteger order);

	/**
	 * Decode an ECDSA signature.
	 * 
	 * @param sig
	 *            the encoded signature
	 * @return BigInteger[] containing [r,s]
	 * @throws DecodingException
	 *             if the signature cannot be decoded
	 */
	BigInteger[] decodeSignature(byte[] sig) throws DecodingException;
}
