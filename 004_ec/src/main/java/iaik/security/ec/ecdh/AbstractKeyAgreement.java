/*
 * Hands out the result of an elliptic-curve key agreement and wipes it afterwards. Subclasses fill
 * in the parameters, key, curve and raw secret and set initialized; this class only reads those
 * fields and clears them. Each output method refuses to run until initialized is true and secret
 * is non-null. It then returns the secret either raw or passed through a key derivation function
 * chosen by the type of kdfParameters. Finally it calls reset, so the same secret is not handed
 * out twice.
 */
package iaik.security.ec.ecdh;

import iaik.security.ec.common.AbstractECPrivateKey;
import iaik.security.ec.common.EllipticCurve;
import iaik.security.ec.common.HKDF;
import iaik.security.ec.common.HKDFParameterSpec;
import iaik.security.ec.common.KDFParameterSpec;
import iaik.security.ec.common.KeyDerivationFunction;
import iaik.security.ec.common.SecurityStrength;
import iaik.security.ec.common.X963KDFParameterSpec;
import iaik.security.ec.common.X963KeyDerivationFunction;
import iaik.security.ec.provider.ECCelerate;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.KeyAgreementSpi;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

abstract class AbstractKeyAgreement<T extends AlgorithmParameterSpec, S extends AbstractECPrivateKey> extends KeyAgreementSpi {

	/**
	 * Parameters provided by the user
	 */
	T parameters;
	/**
	 * Key derivation function parameters
	 */
	KDFParameterSpec kdfParameters;
	private KeyDerivationFunction kdf;

	boolean initialized = false;
	/**
	 * Secret key provided by the user
	 */
	transient S key;

	transient byte[] secret;

	private transient byte[] derivedKey;

	EllipticCurve curve;

	private transient SecurityStrength strength;
	transient SecureRandom random;

	/**
	 * Keeps random in step with the strength the subclass reports. A new generator is made only
	 * when side-channel protection is on and either none exists yet or the strength differs from
	 * the one last used. With protection off, random is left as it is, possibly null.
	 */
	final void prepareRandom() {
		if (ECCelerate.isSideChannelProtectionEnabled()) {
			final SecurityStrength securityStrength = getSecurityStrength();
			if (random == null || !securityStrength.equals(strength)) {
				strength = securityStrength;
				random = SecurityStrength.getSecureRandom(strength);
			}
		}
	}

	abstract SecurityStrength getSecurityStrength();

	/**
	 * Zero-fills both secret arrays before dropping the references, so the bytes do not stay in
	 * memory until collection. curve, random, strength and the cached kdf are kept across a reset.
	 */
	final void reset() {
		this.initialized = false;
		if (this.secret != null) {
			Arrays.fill(this.secret, (byte) 0x00);
		}
		if (this.derivedKey != null) {
			Arrays.fill(this.derivedKey, (byte) 0x00);
		}
		this.parameters = null;
		this.key = null;
		this.secret = null;
		this.derivedKey = null;
		this.kdfParameters = null;
	}

	/**
	 * Generates the secret from the key agreement.
	 *
	 * @return the (shared) secret.
	 * @throws IllegalStateException if not initialized, or if the secret
	 *                               generation has not completed yet.
	 */
	@Override
	protected byte[] engineGenerateSecret() throws IllegalStateException {
		if (!initialized) {
			throw new IllegalStateException("Not initialized!");
		} else if (this.secret == null) {
			throw new IllegalStateException("Secret generation has not completed yet!");
		} else {
			// The clone is needed because reset zero-fills this.secret; returning the field itself
			// would give the caller an array of zeros.
			final byte[] result = this.secret.clone();
			reset();
			return result;
		}
	}

	@Override
	protected int engineGenerateSecret(byte[] sharedSecret, int offset) throws IllegalStateException, ShortBufferException {
		if (!initialized) {
			throw new IllegalStateException("Not initialized!");
		} else if (this.secret == null) {
			throw new IllegalStateException("Secret generation has not completed yet!");
		} else if (sharedSecret.length - offset < this.secret.length) {
			throw new ShortBufferException("Output buffer is too small to hold the secret!");
		} else {
			final int result = this.secret.length;
			System.arraycopy(this.secret, 0, sharedSecret, offset, result);
			reset();
			return result;
		}
	}

	/**
	 * Chooses the function from the runtime type of params on first use and stores it in kdf,
	 * which reset does not clear. Later calls return the stored function whatever params they
	 * pass; other parameter types leave kdf null.
	 */
	final KeyDerivationFunction getKeyDerivationFunction(final KDFParameterSpec params) {
		if (this.kdf == null) {
			if (params instanceof X963KDFParameterSpec) {
				this.kdf = new X963KeyDerivationFunction();
			} else if (params instanceof HKDFParameterSpec) {
				this.kdf = new HKDF();
			}
		}
		return this.kdf;
	}

	@Override
	protected SecretKey engineGenerateSecret(final String algorithm) throws IllegalStateException, InvalidKeyException {
		if (!initialized) {
			throw new IllegalStateException("Not initialized!");
		} else if (this.secret == null) {
			throw new IllegalStateException("Secret generation has not completed yet!");
		}
		try {
			final SecretKeyFactory factory = SecretKeyFactory.getInstance(algorithm);
			final SecretKeySpec keySpec;
			if (this.kdfParameters != null) {
				if (this.derivedKey == null) {
					this.derivedKey = getKeyDerivationFunction(this.kdfParameters).engineGenerateKey(this.secret);
				}
				// The clone keeps the key spec apart from derivedKey, which the reset below
				// zero-fills.
				keySpec = new SecretKeySpec(this.derivedKey.clone(), algorithm);
			} else {
				throw new IllegalStateException("No KDF parameters have been specified!");
			}
			reset();
			return factory.generateSecret(keySpec);
		} catch (NoSuchAlgorithmException e) {
			// If no SecretKeyFactory exists for the algorithm name, the exception comes before any
			// reset, so the raw secret is still present. The raw secret, not a derived key, is
			// then wrapped directly, and the no-argument overload performs the reset.
			return new SecretKeySpec(engineGenerateSecret(), algorithm);
		} catch (InvalidKeySpecException e) {
			throw new InvalidKeyException("Invalid key: " + e, e);
		}
	}

}
