package iaik.security.ec.math.field;

/**
 * A specialized, prime field Fp with a modulus p in the form:
 * p = 2^448 - 2^224 - 1.
 */
final class P448Field extends AbstractPrimeField {

	/**
	 * Holder idiom: the single instance is built on first use, under the JVM's thread-safe class
	 * initialization.
	 */
	static P448Field getInstance(){
		return InstanceHolder.instance;
	}

	/**
	 * Create a special Fp with a modulus: p = 2^448 - 2^224 - 1.
	 */
	private P448Field(){
		// The second argument is passed as true, matching the other special fields.
		super(FieldTables.P448, true);
		// Only three entries are prepared. reduceProduct indexes them with a non-negative top word
		// t as powers[t - 1].
		powers[0] = modulus;
		for(int i = 1; i < 3; i++){
			// powers[i] = (i + 1) * p, so powers[t - 1] = t * p.
			powers[i] = powers[i - 1].add(modulus);
		}
	}

	/**
	 * Reduces {@code a}, whose overflow is held in word 14, using
	 * 2^448 = 2^224 + 1 (mod p).
	 * @param a the value which is to be reduced to a quantity less than Fp's modulus p.
	 * @return a mod p (where p is the modulus of the providing prime finite field)
	 */
	@Override
	final WordInteger reduceShifted(final WordInteger a) {
		// 448 = 14 * 32, so words 0 to 13 hold the value below 2^448.
		final int[] aWords = a.words;
		// Word 14 holds the overflow s above 2^448. Since 2^448 is congruent to 2^224 + 1, s is
		// added at word 0 and at word 7 (224 = 7 * 32).
		final long s = aWords[14] & 0xFFFFFFFFL;
		// Without overflow, only one conditional subtraction of p is done. The input must then be
		// below 2p for the result to be fully reduced.
		if(s == 0){
			if(a.compareMagnitude(modulus) >= 0){
				a.subtractAssign(modulus);
			}
			return a;
		}
		// Only additions occur, so the unsigned shift (>>>) is enough for the carry.
		long k = ((aWords[0] & 0xFFFFFFFFL) + s);
		aWords[0] = (int) k;
		// Each step adds at most two 32-bit values and a carry of 1, so the carry stays 0 or 1.
		k >>>= 32;
		k += (aWords[1] & 0xFFFFFFFFL);
		aWords[1] = (int) k;
		k >>>= 32;
		k += (aWords[2] & 0xFFFFFFFFL);
		aWords[2] = (int) k;
		k >>>= 32;
		k += (aWords[3] & 0xFFFFFFFFL);
		aWords[3] = (int) k;
		k >>>= 32;
		k += (aWords[4] & 0xFFFFFFFFL);
		aWords[4] = (int) k;
		k >>>= 32;
		k += (aWords[5] & 0xFFFFFFFFL);
		aWords[5] = (int) k;
		k >>>= 32;
		k += (aWords[6] & 0xFFFFFFFFL);
		aWords[6] = (int) k;
		k >>>= 32;
		// Second copy of s, at 2^224.
		k += ((aWords[7] & 0xFFFFFFFFL) + s);
		aWords[7] = (int) k;
		k >>>= 32;
		k += (aWords[8] & 0xFFFFFFFFL);
		aWords[8] = (int) k;
		k >>>= 32;
		k += (aWords[9] & 0xFFFFFFFFL);
		aWords[9] = (int) k;
		k >>>= 32;
		k += (aWords[10] & 0xFFFFFFFFL);
		aWords[10] = (int) k;
		k >>>= 32;
		k += (aWords[11] & 0xFFFFFFFFL);
		aWords[11] = (int) k;
		k >>>= 32;
		k += (aWords[12] & 0xFFFFFFFFL);
		aWords[12] = (int) k;
		k >>>= 32;
		k += (aWords[13] & 0xFFFFFFFFL);
		aWords[13] = (int) k;
		k >>>= 32;
		// Word 14 now holds only the final carry, which is 0 or 1.
		aWords[14] = (int) k;
		// A carry into word 14 means the value is at least 2^448, which exceeds p.
		if(k > 0 || a.compareMagnitude(modulus) >= 0){
			a.subtractAssign(modulus);
		}
		return a;
	}

	/**
	 * Reduces a product of 28 words by folding the words 14 to 27 into the lower
	 * 14 words and then correcting the remaining top word.
	 * @param a the product which is to be reduced.
	 * @return a mod p
	 */
	@Override
	final WordInteger reduceProduct(final WordInteger a) {
		// The product has 28 words and is below 2^896; word 14 is reused to hold the final carry.
		final int[] aWords = a.words;
		// overflowA to overflowN are words 27 down to 14, read before the low words are
		// overwritten.
		final long overflowA = aWords[27] & 0xFFFFFFFFL;
		final long overflowB = aWords[26] & 0xFFFFFFFFL;
		final long overflowC = aWords[25] & 0xFFFFFFFFL;
		final long overflowD = aWords[24] & 0xFFFFFFFFL;
		final long overflowE = aWords[23] & 0xFFFFFFFFL;
		final long overflowF = aWords[22] & 0xFFFFFFFFL;
		final long overflowG = aWords[21] & 0xFFFFFFFFL;
		final long overflowH = aWords[20] & 0xFFFFFFFFL;
		final long overflowI = aWords[19] & 0xFFFFFFFFL;
		final long overflowJ = aWords[18] & 0xFFFFFFFFL;
		final long overflowK = aWords[17] & 0xFFFFFFFFL;
		final long overflowL = aWords[16] & 0xFFFFFFFFL;
		final long overflowM = aWords[15] & 0xFFFFFFFFL;
		final long overflowN = aWords[14] & 0xFFFFFFFFL;

		// Word 14 + i folds into words i and i + 7. For words 21 to 27 (G to A) this lands at 14
		// or above, so they are folded a second time.
		final long k = (aWords[0] & 0xFFFFFFFFL) + overflowN + overflowG;
		aWords[0] = (int) k;
		// In words 0 to 6 each sum is at most three 32-bit values plus a carry, so the carry stays
		// at most 2.
		long carry = k >>> 32;
		carry += (aWords[1] & 0xFFFFFFFFL) + overflowM + overflowF;
		aWords[1] = (int) carry;
		carry = carry >>> 32;
		carry += (aWords[2] & 0xFFFFFFFFL) + overflowL + overflowE;
		aWords[2] = (int) carry;
		carry = carry >>> 32;
		carry += (aWords[3] & 0xFFFFFFFFL) + overflowK + overflowD;
		aWords[3] = (int) carry;
		carry = carry >>> 32;
		carry += (aWords[4] & 0xFFFFFFFFL) + overflowJ + overflowC;
		aWords[4] = (int) carry;
		carry = carry >>> 32;
		carry += (aWords[5] & 0xFFFFFFFFL) + overflowI + overflowB;
		aWords[5] = (int) carry;
		carry = carry >>> 32;
		carry += (aWords[6] & 0xFFFFFFFFL) + overflowH + overflowA;
		aWords[6] = (int) carry;
		carry = carry >>> 32;
		// Example for word 21 (G): 2^672 = 2^224 * 2^448, congruent to 2^448 + 2^224, which is
		// congruent to 2 * 2^224 + 1. So G is added once at word 0 and twice at word 7.
		carry += (aWords[7] & 0xFFFFFFFFL) + overflowN + (overflowG << 1);
		aWords[7] = (int) carry;
		carry = carry >>> 32;
		carry += (aWords[8] & 0xFFFFFFFFL) + overflowM + (overflowF << 1);
		aWords[8] = (int) carry;
		carry = carry >>> 32;
		carry += (aWords[9] & 0xFFFFFFFFL) + overflowL + (overflowE << 1);
		aWords[9] = (int) carry;
		carry = carry >>> 32;
		carry += (aWords[10] & 0xFFFFFFFFL) + overflowK + (overflowD << 1);
		aWords[10] = (int) carry;
		carry = carry >>> 32;
		carry += (aWords[11] & 0xFFFFFFFFL) + overflowJ + (overflowC << 1);
		aWords[11] = (int) carry;
		carry = carry >>> 32;
		carry += (aWords[12] & 0xFFFFFFFFL) + overflowI + (overflowB << 1);
		aWords[12] = (int) carry;
		carry = carry >>> 32;
		carry += (aWords[13] & 0xFFFFFFFFL) + overflowH + (overflowA << 1);
		aWords[13] = (int) carry;
		carry = carry >>>  32;
		// Only additions were made, so t is never negative and at most one table subtraction is
		// needed.
		final int t = aWords[14] = (int) carry;
		// t is at most 3. Words 7 to 13 each add four 32-bit values and a carry of at most 3,
		// which stays below 4 * 2^32, so powers[t - 1] is in range.
		if(t > 0){
			a.subtractAssign(powers[t - 1]);
		}
		// After subtracting t * p, the value is at most 2^448 + 3 * 2^224 + 2, which is below 2p.
		// One more conditional subtraction therefore reduces it fully.
		if(a.compareMagnitude(modulus) >= 0){
			a.subtractAssign(modulus);
		}
		return a;
	}

	/**
	 * Index t - 1 holds t * p, for t = 1 to 3.
	 */
	private final WordInteger[] powers = new WordInteger[3];

	static final class InstanceHolder{
		static final P448Field instance = new P448Field();
	}
}
