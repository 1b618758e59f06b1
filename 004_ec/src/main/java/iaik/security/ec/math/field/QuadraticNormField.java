package iaik.security.ec.math.field;

import iaik.security.ec.common.Constants;

import java.math.BigInteger;

/**
 * Prime field whose modulus is re^2 + 3 * im^2 for the given parts.
 */
final class QuadraticNormField extends WindowedPrimeField {

	/**
	 * The modulus is derived from the two parts. The parts are kept only until the checker has
	 * been built.
	 */
	QuadraticNormField(final BigInteger re, final BigInteger im) {
		super(norm(re, im));
		real = re;
		imaginary = im;
	}

	/**
	 * Computes re^2 + 3 * im^2.
	 * @param re the real part.
	 * @param im the imaginary part.
	 * @return re^2 + 3 * im^2.
	 */
	static BigInteger norm(final BigInteger re, final BigInteger im){
		// Example: re = 2, im = 1 gives 4 + 3 = 7.
		final BigInteger uno = re.pow(2);
		final BigInteger dos = im.pow(2).multiply(Constants.BIG_3);
		return uno.add(dos);
	}

	/**
	 * Lazily creates the checker from the stored parts, which are dropped afterwards.
	 * @return the checker for this field.
	 */
	@Override
	final PrimeFieldChecker getResiduosityTester() {
		// Double-checked creation. The volatile field lets readers outside the lock see a fully
		// built checker.
		PrimeFieldChecker checker = cachedElement;
		if (checker == null) {
			synchronized (this) {
				if ((checker = cachedElement) == null) {
					cachedElement = checker = new SmallPrimeFieldChecker(this, real, imaginary);
					// The parts are read only here, while the cache is still empty, so they can be
					// dropped once the checker exists.
					real = imaginary = null;
				}
			}
		}
		return checker;
	}

	private volatile PrimeFieldChecker cachedElement;
	private BigInteger real, imaginary;
}
