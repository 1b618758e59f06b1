package iaik.security.ec.math.field;

import iaik.security.ec.common.Constants;

import java.math.BigInteger;

/**
 * A prime field whose modulus p has a bit length L that is a multiple of 32 and
 * for which 2^L - p has exactly 33 bits.
 */
final class SpecialModulusField extends AbstractPrimeField {

	SpecialModulusField(final BigInteger modulus)
			throws IllegalArgumentException {
		this(modulus, true);
	}

	private SpecialModulusField(final BigInteger modulus, boolean copy) throws IllegalArgumentException {
		super(modulus, true);
		// The base constructor runs before this check, so an invalid modulus still reaches super
		// before the exception is thrown.
		if(!isSpecialModulus(modulus)){
			throw new IllegalArgumentException(modulus.toString(16) + " is not a valid special-modulus prime!");
		}
		final BigInteger twoToWordSizeWidth = BigInteger.ZERO.setBit(bitLength);
		final BigInteger r = (twoToWordSizeWidth.subtract(getP()));
		// 2^L - p has 33 bits, so only its low 32 bits are kept here as an unsigned word.
		inverseModulusWord = (long)elementFactory.fromBigInteger(r).words[0] & 0xFFFFFFFFL;
	}

	/**
	 * @return true iff the bit length L of the term is a multiple of 32 and
	 *  2^L - term has a bit length of 33.
	 */
	final static boolean isSpecialModulus(final BigInteger termToCheck) {
		final int mod;
		// The bit length L must be a whole number of 32-bit words.
		if((mod = termToCheck.bitLength()) % Integer.SIZE != 0){
			return false;
		}
		final BigInteger bp;
		// Since p is below 2^L the difference is always negative. Example: p = 2^256 - 2^32 - 977
		// gives 2^32 + 977, which has 33 bits.
		return (bp = termToCheck.subtract(Constants.BIG_0.setBit(mod))).signum() < 0 && bp.negate().bitLength() == 33;
	}

	@Override
	final WordInteger reduceShifted(WordInteger a) {
		// The copy is taken before reduceLoop clears a's top word, so it still contains that word.
		final WordInteger iP = a.topWord();
		return reduceLoop(a, iP);
	}

	private WordInteger reduceLoop(final WordInteger a, WordInteger twiceReduced) {
		WordInteger result = a;
		a.clearTopWord();
		int i = 0;
		// At most three multiplyAdd passes run, and they stop early once twiceReduced is one.
		while (i < 3 && !twiceReduced.isZero()) {
			result = twiceReduced.multiplyAdd(inverseModulusWord, result);
			++i;
		}
		// A loop rather than a single check, since the value left after the passes may still be
		// several multiples of p.
		while (result.compareMagnitude(modulus) >= 0) {
			result.subtractAssign(modulus);
		}
		return result;
	}

	@Override
	final WordInteger reduceProduct(final WordInteger a) {
		return reduceLoop(a, a.highPart());
	}

	private final long inverseModulusWord;
}
