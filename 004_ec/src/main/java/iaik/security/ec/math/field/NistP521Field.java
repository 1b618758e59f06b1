package iaik.security.ec.math.field;

/**
 * A specialized (Mersenne), prime field Fp with a modulus p in the form:
 * p = 2^521 - 1, defined in the SECG and NIST standards.
 */
final class NistP521Field extends AbstractPrimeField {

	@Override
	public final String toString() {
		return "NIST F_p521";
	}

	static NistP521Field getInstance(){
		return InstanceHolder.instance;
	}

	static final class InstanceHolder{
		static final NistP521Field instance = new NistP521Field();
	}

	/**
	 * Create a special Fp with a modulus: p = 2^521 -1.
	 */
	private NistP521Field(){
		super(FieldTables.P521, true);
	}

	/**
	 * Reduces {@code a} using 2^521 = 1 (mod p): the bits from 2^521 upwards are
	 * cut off and added to the lower 521 bits.
	 */
	@Override
	final WordInteger reduceShifted(WordInteger a)  {
		final int[] aWords = a.words;

		// 521 = 16 * 32 + 9, so bit 521 is bit 9 of word 16. This gathers the bits above it, taken
		// from words 16 and 17.
		final WordInteger s = elementFactory.fromInts(new int[] { 
				aWords[16] >>> 9 | aWords[17] << 23,
				aWords[17] >>> 9, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 });

		// Word 16 is masked with topWordMask and word 17 is cleared, so only the bits below 2^521
		// remain before s is added back (2^521 is congruent to 1).
		aWords[16] &= topWordMask;
		aWords[17] = 0;

		a.addAssign(s);
		if(a.compareMagnitude(modulus) >= 0){
			a.subtractAssign(modulus);
		}
		return a;	
	}

	private static final int topWordMask = FieldTables.intMasks[9];

	/**
	 * Reduces a product using 2^521 = 1 (mod p): the bits from 2^521 upwards are
	 * shifted down, cut off and added to the lower 521 bits.
	 */
	@Override
	final WordInteger reduceProduct(final WordInteger a) {
		final int[] aWords = a.words;
		// A product has 34 words, and shifted takes the 17 pairs of words 16 to 33 plus the top
		// part of word 33.
		final int[] shifted = new int[18];
		for(int i = 16, j = 0; j < 17; j++){
			// shift the words from bit 521 upwards down by nine bits
			shifted[j] = aWords[i++] >>> 9 | aWords[i] << 23;
		}
		shifted[17] = aWords[33] >>> 9;
		final WordInteger s = elementFactory.fromInts(shifted);
		aWords[16] &= topWordMask;
		aWords[17] = 0;
		a.addAssign(s);
		if(a.compareMagnitude(modulus) >= 0){
			a.subtractAssign(modulus);
		}
		return a;
	}
}
