package iaik.security.ec.common;

import iaik.security.ec.provider.ECCelerate;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECPoint;

/**
 * The <code>ECKeyPairGenerator</code> generates elliptic curve key pairs with the given key size. By means of
 * <code>ECStandardizedParameterFactory</code> a curve suitable for the given key size is chosen. If no key size is given, a default
 * size of 256 bits is used.
 * <p>
 * Consult the Javadoc of <code>java.security.KeyPairGenerator</code> for general information about the methods and modifiers
 * of this class.
 * </p>
 * 
 * @see java.security.KeyPairGenerator
 */

public final class ECKeyPairGenerator extends KeyPairGenerator {

	/** The maximum allowed private scalar value, the order of the base point minus one. */
	private BigInteger maxScalar;

	/**
	 * The source of cryptographically strong random data.
	 * 
	 * @see java.security.SecureRandom
	 */
	private SecureRandom random;

	/** The key size, that has been set during <code>initialize</code>. */
	private int keySize;

	/** The encapsulated parameters of the elliptic curve. */
	private ECParameterSpec params;

	/** The elliptic curve, contained in the parameters, for faster access. */
	private EllipticCurve curve;

	/**
	 * Creates a new {@link ECKeyPairGenerator}.
	 */
	public ECKeyPairGenerator() {
		super("EC");
	}

	/**
	 * Initializes the {@link ECKeyPairGenerator} with an elliptic curve, whose parameters are determined by its length. <br>
	 * <i>{@link #initialize(int, SecureRandom)} cf.</i>
	 * 
	 * @param keySize
	 *            The size of the key in bit.
	 * 
	 * @see java.security.KeyPairGenerator#initialize(int)
	 */
	@Override
	public final void initialize(final int keySize) {
		initialize(keySize, null);
	}

	/**
	 * Initializes the {@link ECKeyPairGenerator} with an elliptic curve, whose parameters are chosen according to the given
	 * <code>keySize</code> and <code>random</code>.
	 * <p>
	 * If <code>random</code> is <code>null</code> a <code>SecureRandom</code> object matching the security strength of
	 * <code>keySize</code> is used.<br>
	 * Note that a given <code>random</code> is checked according to SP 800-57 if these recommendations are enforced.
	 * </p>
	 * 
	 * @param keySize
	 *            The size of the key in bit (the minimum length is 160 bits).
	 * @param random
	 *            The source of cryptographically strong random data or <code>null</code> in which case an appropriate one is
	 *            selected.
	 * @throws IllegalArgumentException
	 *             <code>keySize < 160</code> or no appropriate parameters for the given key size were found.
	 * 
	 * @see java.security.KeyPairGenerator#initialize(int, java.security.SecureRandom)
	 */
	@Override
	public final void initialize(final int keySize, final SecureRandom random) {

		if (keySize < 160) {
			throw new IllegalArgumentException("The key size must be at least 160 bits!");
		}

		// SP 800-57 check of the random source:
		SecureRandom tmpRNG;
		if (random == null) {
			// Without a caller random, one matching the strength of the key size is chosen, so no
			// check is needed.
			tmpRNG = SecurityStrength.getSecureRandom(SecurityStrength.getSecurityStrength(keySize));
		} else if (ECCelerate.areSP80057RecommendationsEnforced()) {
			Util.checkSecureRandom(random, SecurityStrength.getSecurityStrength(keySize));
			tmpRNG = random;
		} else {
			tmpRNG = random;
		}

		// The curve is selected purely by bit length; a size with no registered curve is rejected
		// below.
		ECParameterSpec tmpParams = ECStandardizedParameterFactory.getParametersByBitLength(keySize);

		if (tmpParams == null) {
			throw new IllegalArgumentException("No parameters available for key size " + keySize + " bits!");
		}
		
		// Fields are only assigned after all checks pass, so a failed initialize leaves the
		// previous state intact.
		params = tmpParams;
		this.random = tmpRNG;
		this.keySize = keySize;
		
		this.curve = tmpParams.getCurve();
		// The generator is registered on the curve object so multiplyGenerator can use it later;
		// this mutates the shared curve.
		this.curve.setGenerator(tmpParams.getGenerator());
		
		// Largest valid private scalar, n - 1; for n = 7 the range is 1 to 6.
		this.maxScalar = tmpParams.getOrder().subtract(Constants.BIG_1);

	}

	/**
	 * Initializes the {@link ECKeyPairGenerator} with explicitly given <code>params</code> and <code>random</code>.
	 * <p>
	 * If a {@link ECGenParameterSpec} is given, the corresponding curve is retrieved by means of
	 * {@link ECStandardizedParameterFactory#getParameters(ECGenParameterSpec)}.<br>
	 * If instead <code>params</code> is a subtype of {@link java.security.spec.ECParameterSpec} the corresponding parameters are
	 * derived by means of {@link ECParameterSpec#getParameterSpec(java.security.spec.ECParameterSpec)}.<br>
	 * {@link iaik.security.ec.common.ECParameterSpec} is passed without any changes.
	 * </p>
	 * <p>
	 * The key size is the bit length of the order of the given <code>params</code>' base point.
	 * </p>
	 * <p>
	 * If <code>random</code> is <code>null</code> a <code>SecureRandom</code> object matching the security strength of the
	 * key size is used.<br>
	 * Note that a given <code>random</code> is checked according to SP 800-57 if these recommendations are enforced.
	 * </p>
	 * 
	 * @param params
	 *            The parameters to initialize this KeyPairGenerator with.
	 * @param random
	 *            The source of cryptographically strong random data or <code>null</code> in which case an appropriate one is
	 *            selected.
	 * @throws InvalidAlgorithmParameterException
	 *             if <code>params</code> does not correspond to a valid curve descriptor, or is not its subtype.
	 * @throws NullPointerException
	 *           If <code>params == null</code>.
	 * @throws IllegalArgumentException
	 *           If the order of the base point has less than 160 bits.
	 * 
	 * @see java.security.KeyPairGenerator#initialize(java.security.spec.AlgorithmParameterSpec, SecureRandom)
	 */
	@Override
	public final void initialize(final AlgorithmParameterSpec params, final SecureRandom random)
			throws InvalidAlgorithmParameterException {
		
		if (params == null) {
			throw new NullPointerException("params is null!");
		}
		
		EllipticCurve tmpCurve;
		ECParameterSpec tmpParams;
		
		// Process parameters
		if (params instanceof ECParameterSpec) {
			
			tmpParams = (ECParameterSpec) params;
			tmpCurve = tmpParams.getCurve();
			
		} else if (params instanceof java.security.spec.ECParameterSpec) {
			
			try {
				tmpParams = ECParameterSpec.getParameterSpec((java.security.spec.ECParameterSpec)params);
				tmpCurve = tmpParams.getCurve();
			} catch (Exception e) {
				throw new InvalidAlgorithmParameterException(e);
			}
			
		} else if (params instanceof ECGenParameterSpec) {
			
			tmpParams = ECStandardizedParameterFactory.getParameters((ECGenParameterSpec) params);
			if (tmpParams == null) {
				throw new InvalidAlgorithmParameterException("Curve " + ((ECGenParameterSpec) params).getName() + " not supported!");
			}
			tmpCurve = tmpParams.getCurve();
			
		} else {		// Neither of type ECParameterSpec, java.security.spec.ECParameterSpec, nor ECGenParameterSpec
	
			throw new InvalidAlgorithmParameterException("params must be either a subtype of java.security.spec.ECParameterSpec or of type ECGenParameterSpec!");
		}

		// Process random and key size
		SecureRandom tmpRNG;
		// Key size is the bit length of the order, e.g. 192 for prime192v2.
		int tmpKeySize = tmpParams.getOrder().bitLength();
	
		if (random == null) {
			tmpRNG = SecurityStrength.getSecureRandom(SecurityStrength.getSecurityStrength(tmpKeySize));
		} else {
			tmpRNG = random;
		}

		// Checked after choosing a default random, so the strength lookup runs even for too-small
		// orders before this throws.
		if (tmpKeySize < 160) {
			throw new IllegalArgumentException("The key size must be at least 160 bits!");
		}

		// Only a caller-supplied random is checked
		if (random != null && ECCelerate.areSP80057RecommendationsEnforced()) {
			Util.checkSecureRandom(random, SecurityStrength.getSecurityStrength(tmpKeySize));
		}
		
		// Store the results
		this.params = tmpParams;
		this.curve = tmpCurve;
		this.curve.setGenerator(tmpParams.getGenerator());
		this.random = tmpRNG;
		this.keySize = tmpKeySize;
		
		this.maxScalar = tmpParams.getOrder().subtract(Constants.BIG_1);
	}

	/**
	 * Initializes the {@link ECKeyPairGenerator} key with explicitly given <code>params</code> and an implicitly chosen
	 * <code>random</code>.
	 * <p>
	 * See {@link #initialize(AlgorithmParameterSpec, SecureRandom)} for how <code>params</code> are processed.
	 * </p>
	 * 
	 * @param params
	 *            The parameters to initialize this KeyPairGenerator with.
	 * @throws InvalidAlgorithmParameterException
	 *             if <code>params</code> does not correspond to a valid curve descriptor, or is not its subtype.
	 * @throws NullPointerException
	 *           If <code>params == null</code>.
	 * 
	 * @see java.security.KeyPairGenerator#initialize(java.security.spec.AlgorithmParameterSpec)
	 */
	@Override
	public final void initialize(final AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException {
		initialize(params, null);		
	}

	/**
	 * Generates a key pair for elliptic curve cryptography.
	 * 
	 * @return The newly generated {@link ECPrivateKey ECPrivateKey}/{@link ECPublicKey ECPublicKey} key pair.
	 * @see java.security.KeyPairGenerator#generateKeyPair()
	 */
	@Override
	public final KeyPair generateKeyPair() {
		boolean valid = false;
		if (this.params == null) {
			// Uses a 256-bit curve if the generator was never initialized.
			initialize(256, null);
		}

		BigInteger s = null;

		// draw until 0 < s <= order - 1
		while (!valid) {
			// Draws keySize random bits, uniform in [0, 2^keySize); rejection keeps only 1..n-1,
			// so the result stays uniform. Since n has keySize bits, at least half of the draws
			// are accepted.
			s = new BigInteger(keySize, random);
			valid = ((s.signum() != 0) && (s.compareTo(maxScalar) <= 0));
			
		}

		ECPoint w;

		if (ECCelerate.isSideChannelProtectionEnabled()) {
			// The randomized multiplication is used when side-channel protection is on; both paths
			// yield w = s*G.
			w = curve.secureMultiplyGenerator(s, random); // calculate w

		} else {
			w = curve.multiplyGenerator(s); // calculate w
		}

		ECPrivateKey privateKey = new ECPrivateKey(params, s, w);
		// The point check is skipped because w was just computed from the generator.
		ECPublicKey publicKey = new ECPublicKey(params, w, false);

		return new KeyPair(publicKey, privateKey);

	}
}
