package iaik.security.ec.ecdsa;

import iaik.security.ec.common.AbstractECPrivateKey;
import iaik.security.ec.common.Constants;
import iaik.security.ec.common.ECParameterSpec;
import iaik.security.ec.common.ECPrivateKey;
import iaik.security.ec.common.EllipticCurve;
import iaik.security.ec.common.Util;
import iaik.security.ec.provider.ECCelerate;
import iaik.security.provider.IAIK;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.ECPoint;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Derives deterministic ECDSA nonces from the private key and message digest with an HMAC-based
 * DRBG, and returns each nonce with its public point.
 */
final class NonceGenerator {
	// DRBG internal state
	private byte[] hmacKey, hmacValue;
	private boolean seeded = false;

	// provides the MAC algorithm
	private final Mac hmac;

	// context for nonce calculation
	private final ECParameterSpec params;
	private final EllipticCurve curve;

	// bit and byte length of the curve order
	private final int fieldBits, fieldBytes;

	// upper bound for generated nonces
	private final BigInteger orderMinusOne;

	/**
	 * Initializes this instance.
	 * 
	 * @param hash
	 *            the name of the hash algorithm, it must be a concrete
	 *            algorithm, like "SHA224"
	 * @param params
	 *            the domain parameters of the curve
	 * @throws NoSuchAlgorithmException
	 *             if the HMAC algorithm is not available
	 * @throws InvalidKeyException
	 *             declared by the constructor signature
	 */
	NonceGenerator(String hash, ECParameterSpec params)
			throws NoSuchAlgorithmException, InvalidKeyException {
		this.params = params;
		this.curve = params.getCurve();
		// The generator is set on the curve so multiplyGenerator in generateKeyPair uses this
		// parameter set's base point.
		this.curve.setGenerator(params.getGenerator());

		this.fieldBits = params.getOrder().bitLength();
		// Rounds the order's bit length up to whole bytes; e.g. 521 bits gives 66 bytes.
		this.fieldBytes = (fieldBits + 7) >>> 3;
		this.orderMinusOne = params.getOrder().subtract(Constants.BIG_1);
		this.hmac = Mac.getInstance("Hmac" + hash, IAIK.getInstance());
	}

	/**
	 * Seeds this generator from the private key and the message digest.
	 */
	public final void seedFromKey(ECPrivateKey privateKey, byte[] msgDigest) {
		final int hashLen = this.hmac.getMacLength();
		this.hmacKey = new byte[hashLen];
		this.hmacValue = new byte[hashLen];
		// The DRBG starts with an all-zero key and a value of all 0x01 bytes, each as long as the
		// HMAC output.
		Arrays.fill(hmacValue, (byte) 0x01);

		byte[] input0 = toOctets(((AbstractECPrivateKey) privateKey).getS());
		// Reduces the truncated digest by the order at most once; one subtraction is enough
		// because truncation leaves no more bits than the order has.
		byte[] input1 = toOctets(bitsToInteger(msgDigest).subtract(
				params.getOrder()).signum() < 0 ? //
				bitsToInteger(msgDigest) : //
				bitsToInteger(msgDigest).subtract(params.getOrder()));

		try {
			this.hmac.init(new SecretKeySpec(hmacKey, hmac.getAlgorithm()));
			// Two rounds with separator bytes 0x00 and 0x01 mix the private key and digest into
			// the key, each followed by a value refresh under the new key.
			for (byte sep = (byte) 0x00; sep != (byte) 0x02; ++sep) {
				this.hmac.update(this.hmacValue);
				this.hmac.update(sep);
				this.hmac.update(input0);
				this.hmacKey = this.hmac.doFinal(input1);

				this.hmac.init(new SecretKeySpec(hmacKey, hmac.getAlgorithm()));
				this.hmacValue = this.hmac.doFinal(this.hmacValue);
			}

		} catch (InvalidKeyException iex) {
			// this should not happen
			throw new IllegalArgumentException(iex);
		}

		// Wipes the encoded private scalar once it has been absorbed.
		Arrays.fill(input0, (byte) 0);
		// Cleared so the first generateKeyPair call uses the fresh state without another update
		// step.
		this.seeded = false;
	}

	/**
	 * Generates the next nonce key pair from the DRBG state.
	 * 
	 * @param rand
	 *            the random source for side-channel protected multiplication
	 * @return the generated key pair
	 */
	public final KeyPair generateKeyPair(SecureRandom rand) {
		final byte[] tmp = new byte[this.fieldBytes];

		BigInteger s;

		do {
			// Every try after the first, including retries after a rejected candidate, first
			// re-keys the DRBG with the 0x00 separator before drawing new output.
			if (this.seeded) {
				// update the DRBG state before generating another value

				this.hmac.update(this.hmacValue);
				this.hmac.update((byte) 0x00);
				this.hmacKey = this.hmac.doFinal();

				try {
					this.hmac.init(new SecretKeySpec(this.hmacKey, this.hmac
							.getAlgorithm()));
				} catch (InvalidKeyException iex) {
					// this should not happen
					throw new IllegalArgumentException(iex);
				}

				this.hmacValue = this.hmac.doFinal(this.hmacValue);
			}

			// this ensures, that the DRBG is seeded at least once
			this.seeded = true;

			// calculate x-value
			for (int bytePos = 0; bytePos < this.fieldBytes;) {
				// HMAC output is concatenated until fieldBytes are filled; the final block is cut
				// to what is still needed.
				this.hmacValue = this.hmac.doFinal(this.hmacValue);

				// copy as much bytes as required
				final int left = Math.min(this.hmacValue.length, tmp.length
						- bytePos);
				System.arraycopy(this.hmacValue, 0, tmp, bytePos, left);
				bytePos += left;
			}

			// ensure 0 < x < order
			s = bitsToInteger(tmp);
		} while (s.signum() == 0 || s.compareTo(this.orderMinusOne) > 0);
		
		ECPoint w;
		// The randomized multiplication uses rand when side-channel protection is on; the nonce
		// itself stays deterministic either way.
		if (ECCelerate.isSideChannelProtectionEnabled()) {
			w = curve.secureMultiplyGenerator(s, rand);
		} else {
			w = curve.multiplyGenerator(s);
		}

		ECPrivateKey sk = new ECPrivateKey(params, s, w);
		return new KeyPair(sk.getPublicKey(), sk);
	}

	/**
	 * This method calculates an integer value from a string of bits. This
	 * method does not reduce the calculated value to the order.
	 * 
	 * @param b
	 *            the bit-string
	 * @return the corresponding integer value
	 */
	private BigInteger bitsToInteger(byte[] b) {
		BigInteger z = new BigInteger(1, b);
		// Keeps the leftmost fieldBits bits; e.g. 66 bytes for a 521-bit order shift right by 7.
		final int shift = b.length * 8 - this.fieldBits;
		if (shift > 0) {
			z = z.shiftRight(shift);
		}
		return z;
	}

	/**
	 * Encodes the given integer to an octet string.
	 * 
	 * @param i
	 *            the integer to encode
	 * @return the octet string representation.
	 */
	private byte[] toOctets(BigInteger i) {
		return Util.intToOctetString(i, this.fieldBytes);
	}
}
