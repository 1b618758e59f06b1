package iaik.security.ec.math.field;

/**
 * A specialized, prime field Fp with a modulus p in the form:
 * p = 2^384 - 2^128 - 2^96 + 2^32 - 1, defined in the SECG and NIST standards.
 */
final class NistP384Field extends AbstractPrimeField {

	/**
	 * Descriptive label only; nothing in the arithmetic depends on it.
	 */
	@Override
	public final String toString() {
		return "NIST F_p384";
	}

	static NistP384Field getInstance(){
		return InstanceHolder.instance;
	}

	/**
	 * Create a special Fp with a modulus: p = 2^384 - 2^128 - 2^96 + 2^32 - 1.
	 */
	private NistP384Field(){
		// The second argument is passed as true in every special field shown here.
		super(FieldTables.P384, true);
		// The table is filled once from the modulus. reduceProduct selects an entry by the signed
		// top word, so it holds six entries.
		powers[0] = modulus;
		for(int i = 1; i < 6; i++){
			powers[i] = powers[i - 1].add(modulus);
		}
	}

	/**
	 * Reduces {@code a}, whose overflow is held in word 12, using
	 * 2^384 = 2^128 + 2^96 - 2^32 + 1 (mod p).
	 * @param a the value which is to be reduced to a quantity lower than p.
	 * @return a mod p (where p is the providing special prime finite field's modulus)
	 */
	@Override
	final WordInteger reduceShifted(final WordInteger a) {
		// 2^384 mod p = 2^128 + 2^96 - 2^32 + 1 mod p
		final int[] aWords = a.words;
		// Word 12 holds the overflow s above 2^384. The value is low + s * 2^384, which is
		// congruent to low + s * (2^128 + 2^96 - 2^32 + 1).
		final long s = aWords[12] & 0xFFFFFFFFL;
		// With no overflow, a single comparison against p is all that remains.
		if(s == 0){
			if(a.compareMagnitude(modulus) >= 0){
				a.subtractAssign(modulus);
			}
			return a;
		}
		// The terms of s land at word 0 (+1), word 1 (-2^32), word 3 (+2^96) and word 4 (+2^128).
		long carry = ((aWords[0] & 0xFFFFFFFFL) + s);
		aWords[0] = (int) carry;
		// The shift must stay arithmetic (>>), because subtracting s at word 1 can make the
		// running sum negative and the borrow has to propagate.
		carry >>= 32;
		carry += ((aWords[1] & 0xFFFFFFFFL) - s);
		aWords[1] = (int) carry;
		carry >>= 32;
		carry += (aWords[2] & 0xFFFFFFFFL);
		aWords[2] = (int) carry;
		carry >>= 32;
		carry += ((aWords[3] & 0xFFFFFFFFL) + s);
		aWords[3] = (int) carry;
		carry >>= 32;
		carry += ((aWords[4] & 0xFFFFFFFFL) + s);
		aWords[4] = (int) carry;
		carry >>= 32;
		carry += (aWords[5] & 0xFFFFFFFFL);
		aWords[5] = (int) carry;
		carry >>= 32;
		carry += (aWords[6] & 0xFFFFFFFFL);
		aWords[6] = (int) carry;
		carry >>= 32;
		carry += (aWords[7] & 0xFFFFFFFFL);
		aWords[7] = (int) carry;
		carry >>= 32;
		carry += (aWords[8] & 0xFFFFFFFFL);
		aWords[8] = (int) carry;
		carry >>= 32;
		carry += (aWords[9] & 0xFFFFFFFFL);
		aWords[9] = (int) carry;
		carry >>= 32;
		carry += (aWords[10] & 0xFFFFFFFFL);
		aWords[10] = (int) carry;
		carry >>= 32;
		carry += (aWords[11] & 0xFFFFFFFFL);
		aWords[11] = (int) carry;
		carry >>= 32;
		// The total is positive, so the final carry is not negative; it is stored back as the new
		// top word.
		aWords[12] = (int) carry;
		// A carry into word 12 means the value is at least 2^384, which exceeds p.
		if(carry > 0 || a.compareMagnitude(modulus) >= 0){
			a.subtractAssign(modulus);
		}
		return a;	
	}

	/**
	 * Reduces a product of 24 words by folding the words 12 to 23 into the lower
	 * 12 words and then correcting the remaining top word.
	 * @param a the product which is to be reduced.
	 * @return a mod p
	 */
	@Override
	final WordInteger reduceProduct(final WordInteger a) {
		final int aWords[] = a.words;
		// overflowA to overflowL are words 23 down to 12, read before any low word is overwritten.
		// The sums below fold each of them into words 0 to 11 with signed coefficients.
		final long overflowA = aWords[23] & 0xFFFFFFFFL;
		final long overflowB = aWords[22] & 0xFFFFFFFFL;
		final long overflowC = aWords[21] & 0xFFFFFFFFL;
		final long overflowD = aWords[20] & 0xFFFFFFFFL;
		final long overflowE = aWords[19] & 0xFFFFFFFFL;
		final long overflowF = aWords[18] & 0xFFFFFFFFL;
		final long overflowG = aWords[17] & 0xFFFFFFFFL;
		final long overflowH = aWords[16] & 0xFFFFFFFFL;
		final long overflowI = aWords[15] & 0xFFFFFFFFL;
		final long overflowJ = aWords[14] & 0xFFFFFFFFL;
		final long overflowK = aWords[13] & 0xFFFFFFFFL;
		final long overflowL = aWords[12] & 0xFFFFFFFFL;

		// The carry is signed here as well, since several terms are subtracted.
		long carry = ((aWords[0] & 0xFFFFFFFFL) + (overflowC + overflowL - overflowA) + overflowD);
		aWords[0] = (int) carry;
		carry >>= 32;
		carry += ((aWords[1] & 0xFFFFFFFFL) + (overflowA + overflowB + overflowK) - overflowD - overflowL);
		aWords[1] = (int) carry;
		carry >>= 32;
		carry += ((aWords[2] & 0xFFFFFFFFL) + (overflowA + overflowJ) - overflowC - overflowK);
		aWords[2] = (int) carry;
		carry >>= 32;
		carry += ((aWords[3] & 0xFFFFFFFFL) + (overflowD + overflowL + overflowI - overflowA - overflowB - overflowJ) + overflowC);
		aWords[3] = (int) carry;
		carry >>= 32;
		carry += ((aWords[4] & 0xFFFFFFFFL) + (overflowB + overflowD + overflowL + overflowK + overflowH
				+ ((overflowC - overflowA) << 1)) - overflowI);
		aWords[4] = (int) carry;
		carry >>= 32;
		carry += ((aWords[5] & 0xFFFFFFFFL) + (overflowC + overflowK + overflowJ + overflowG + (overflowB << 1)
				- overflowH) + overflowA);
		aWords[5] = (int) carry;
		carry >>= 32;
		carry += ((aWords[6] & 0xFFFFFFFFL) + (overflowJ + overflowI + overflowF + (overflowA << 1) - overflowG) + overflowB);
		aWords[6] = (int) carry;
		carry >>= 32;
		carry += ((aWords[7] & 0xFFFFFFFFL) + (overflowI + overflowH + overflowE - overflowF) + overflowA);
		aWords[7] = (int) carry;
		carry >>= 32;
		carry += ((aWords[8] & 0xFFFFFFFFL) + (overflowG + overflowD - overflowE) + overflowH);
		aWords[8] = (int) carry;
		carry >>= 32;
		carry += ((aWords[9] & 0xFFFFFFFFL) + (overflowF + overflowC - overflowD) + overflowG);
		aWords[9] = (int) carry;
		carry >>= 32;
		carry += ((aWords[10] & 0xFFFFFFFFL) + (overflowE + overflowB - overflowC) + overflowF);
		aWords[10] = (int) carry;
		carry >>= 32;
		carry += ((aWords[11] & 0xFFFFFFFFL) + (overflowD + overflowA - overflowB) + overflowE);
		aWords[11] = (int) carry;
		carry >>= 32;
		// The leftover top word b may be negative, zero or positive. It picks the table entry used
		// for the correction.
		final int b = aWords[12] = (int) carry;
		// A negative b uses index -(b + 1), so b = -1 maps to entry 0 and b = -6 maps to entry 5.
		if(b < 0){
			a.addAssign(powers[-(b + 1)]);
			// Checked again because the first correction can leave the top word negative.
			if(aWords[12] < 0){
				a.addAssign(modulus);
			}
			return a;
		}else if( b > 0){
			a.subtractAssign(powers[b - 1]);
		}
		if(a.compareMagnitude(modulus) >= 0){
			a.subtractAssign(modulus);
		}
		return a;
	}

	/**
	 * Filled by the constructor, with entry i built from entry i - 1 and the modulus.
	 */
	private final WordInteger[] powers = new WordInteger[6];

	static final class InstanceHolder{
		static final NistP384Field instance = new NistP384Field();
	}
}
