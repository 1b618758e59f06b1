package iaik.security.ec.math.field;

import iaik.security.ec.math.common.PrecomputationData;
import iaik.security.ec.provider.ECCelerate;
import iaik.utils.CryptoUtils;
import iaik.utils.InternalErrorException;

import java.math.BigInteger;
import java.util.Arrays;

/**
 * Implements an element of a binary field.
 */
final class BinaryPolynomial implements FieldElement2 {
	/**
	 * Mask for extracting the number of bytes left-over after an integral number of words
	 * 
	 * @see FieldTables#intMasks
	 */
	private static final int wordBytesMask = FieldTables.intMasks[3];

	/**
	 * Mask for extracting the bit number in a word.
	 * 
	 * @see FieldTables#intMasks
	 */
	private static final int wordBitMask = FieldTables.intMasks[6];

	/**
	 * Mask for extracting the bit index in a word, as a (long) field element index.
	 * 
	 * @see FieldTables#longMasks
	 */
	private static final long wordBitIndexMask = FieldTables.longMasks[6];

	/**
	 * Mask for extracting lowest-order byte.
	 * 
	 * @see FieldTables#longMasks
	 */
	private static final long byteMask = FieldTables.longMasks[8];

	private static final long[] EMPTY_WORDS = new long[0];

	/** This constant array is used for spreading bits in a word. */
	private static final long[] spreadTableLow = new long[] { 0L, 1L, 4L, 5L, 16L, 17L, 20L, 21L, 64L, 65L, 68L, 69L,
			80L, 81L, 84L, 85L, 256L, 257L, 260L, 261L, 272L, 273L, 276L, 277L, 320L, 321L, 324L, 325L, 336L, 337L,
			340L, 341L, 1024L, 1025L, 1028L, 1029L, 1040L, 1041L, 1044L, 1045L, 1088L, 1089L, 1092L, 1093L, 1104L,
			1105L, 1108L, 1109L, 1280L, 1281L, 1284L, 1285L, 1296L, 1297L, 1300L, 1301L, 1344L, 1345L, 1348L, 1349L,
			1360L, 1361L, 1364L, 1365L, 4096L, 4097L, 4100L, 4101L, 4112L, 4113L, 4116L, 4117L, 4160L, 4161L, 4164L,
			4165L, 4176L, 4177L, 4180L, 4181L, 4352L, 4353L, 4356L, 4357L, 4368L, 4369L, 4372L, 4373L, 4416L, 4417L,
			4420L, 4421L, 4432L, 4433L, 4436L, 4437L, 5120L, 5121L, 5124L, 5125L, 5136L, 5137L, 5140L, 5141L, 5184L,
			5185L, 5188L, 5189L, 5200L, 5201L, 5204L, 5205L, 5376L, 5377L, 5380L, 5381L, 5392L, 5393L, 5396L, 5397L,
			5440L, 5441L, 5444L, 5445L, 5456L, 5457L, 5460L, 5461L, 16384L, 16385L, 16388L, 16389L, 16400L, 16401L,
			16404L, 16405L, 16448L, 16449L, 16452L, 16453L, 16464L, 16465L, 16468L, 16469L, 16640L, 16641L, 16644L,
			16645L, 16656L, 16657L, 16660L, 16661L, 16704L, 16705L, 16708L, 16709L, 16720L, 16721L, 16724L, 16725L,
			17408L, 17409L, 17412L, 17413L, 17424L, 17425L, 17428L, 17429L, 17472L, 17473L, 17476L, 17477L, 17488L,
			17489L, 17492L, 17493L, 17664L, 17665L, 17668L, 17669L, 17680L, 17681L, 17684L, 17685L, 17728L, 17729L,
			17732L, 17733L, 17744L, 17745L, 17748L, 17749L, 20480L, 20481L, 20484L, 20485L, 20496L, 20497L, 20500L,
			20501L, 20544L, 20545L, 20548L, 20549L, 20560L, 20561L, 20564L, 20565L, 20736L, 20737L, 20740L, 20741L,
			20752L, 20753L, 20756L, 20757L, 20800L, 20801L, 20804L, 20805L, 20816L, 20817L, 20820L, 20821L, 21504L,
			21505L, 21508L, 21509L, 21520L, 21521L, 21524L, 21525L, 21568L, 21569L, 21572L, 21573L, 21584L, 21585L,
			21588L, 21589L, 21760L, 21761L, 21764L, 21765L, 21776L, 21777L, 21780L, 21781L, 21824L, 21825L, 21828L,
			21829L, 21840L, 21841L, 21844L, 21845L };

	/** This constant array is used for spreading bits in a word. */
	private static final long[] spreadTableHigh = new long[] { 0x0L, 0x10000L, 0x40000L, 0x50000L, 0x100000L, 0x110000L,
			0x140000L, 0x150000L, 0x400000L, 0x410000L, 0x440000L, 0x450000L, 0x500000L, 0x510000L, 0x540000L,
			0x550000L, 0x1000000L, 0x1010000L, 0x1040000L, 0x1050000L, 0x1100000L, 0x1110000L, 0x1140000L, 0x1150000L,
			0x1400000L, 0x1410000L, 0x1440000L, 0x1450000L, 0x1500000L, 0x1510000L, 0x1540000L, 0x1550000L, 0x4000000L,
			0x4010000L, 0x4040000L, 0x4050000L, 0x4100000L, 0x4110000L, 0x4140000L, 0x4150000L, 0x4400000L, 0x4410000L,
			0x4440000L, 0x4450000L, 0x4500000L, 0x4510000L, 0x4540000L, 0x4550000L, 0x5000000L, 0x5010000L, 0x5040000L,
			0x5050000L, 0x5100000L, 0x5110000L, 0x5140000L, 0x5150000L, 0x5400000L, 0x5410000L, 0x5440000L, 0x5450000L,
			0x5500000L, 0x5510000L, 0x5540000L, 0x5550000L, 0x10000000L, 0x10010000L, 0x10040000L, 0x10050000L,
			0x10100000L, 0x10110000L, 0x10140000L, 0x10150000L, 0x10400000L, 0x10410000L, 0x10440000L, 0x10450000L,
			0x10500000L, 0x10510000L, 0x10540000L, 0x10550000L, 0x11000000L, 0x11010000L, 0x11040000L, 0x11050000L,
			0x11100000L, 0x11110000L, 0x11140000L, 0x11150000L, 0x11400000L, 0x11410000L, 0x11440000L, 0x11450000L,
			0x11500000L, 0x11510000L, 0x11540000L, 0x11550000L, 0x14000000L, 0x14010000L, 0x14040000L, 0x14050000L,
			0x14100000L, 0x14110000L, 0x14140000L, 0x14150000L, 0x14400000L, 0x14410000L, 0x14440000L, 0x14450000L,
			0x14500000L, 0x14510000L, 0x14540000L, 0x14550000L, 0x15000000L, 0x15010000L, 0x15040000L, 0x15050000L,
			0x15100000L, 0x15110000L, 0x15140000L, 0x15150000L, 0x15400000L, 0x15410000L, 0x15440000L, 0x15450000L,
			0x15500000L, 0x15510000L, 0x15540000L, 0x15550000L, 0x40000000L, 0x40010000L, 0x40040000L, 0x40050000L,
			0x40100000L, 0x40110000L, 0x40140000L, 0x40150000L, 0x40400000L, 0x40410000L, 0x40440000L, 0x40450000L,
			0x40500000L, 0x40510000L, 0x40540000L, 0x40550000L, 0x41000000L, 0x41010000L, 0x41040000L, 0x41050000L,
			0x41100000L, 0x41110000L, 0x41140000L, 0x41150000L, 0x41400000L, 0x41410000L, 0x41440000L, 0x41450000L,
			0x41500000L, 0x41510000L, 0x41540000L, 0x41550000L, 0x44000000L, 0x44010000L, 0x44040000L, 0x44050000L,
			0x44100000L, 0x44110000L, 0x44140000L, 0x44150000L, 0x44400000L, 0x44410000L, 0x44440000L, 0x44450000L,
			0x44500000L, 0x44510000L, 0x44540000L, 0x44550000L, 0x45000000L, 0x45010000L, 0x45040000L, 0x45050000L,
			0x45100000L, 0x45110000L, 0x45140000L, 0x45150000L, 0x45400000L, 0x45410000L, 0x45440000L, 0x45450000L,
			0x45500000L, 0x45510000L, 0x45540000L, 0x45550000L, 0x50000000L, 0x50010000L, 0x50040000L, 0x50050000L,
			0x50100000L, 0x50110000L, 0x50140000L, 0x50150000L, 0x50400000L, 0x50410000L, 0x50440000L, 0x50450000L,
			0x50500000L, 0x50510000L, 0x50540000L, 0x50550000L, 0x51000000L, 0x51010000L, 0x51040000L, 0x51050000L,
			0x51100000L, 0x51110000L, 0x51140000L, 0x51150000L, 0x51400000L, 0x51410000L, 0x51440000L, 0x51450000L,
			0x51500000L, 0x51510000L, 0x51540000L, 0x51550000L, 0x54000000L, 0x54010000L, 0x54040000L, 0x54050000L,
			0x54100000L, 0x54110000L, 0x54140000L, 0x54150000L, 0x54400000L, 0x54410000L, 0x54440000L, 0x54450000L,
			0x54500000L, 0x54510000L, 0x54540000L, 0x54550000L, 0x55000000L, 0x55010000L, 0x55040000L, 0x55050000L,
			0x55100000L, 0x55110000L, 0x55140000L, 0x55150000L, 0x55400000L, 0x55410000L, 0x55440000L, 0x55450000L,
			0x55500000L, 0x55510000L, 0x55540000L, 0x55550000L };

	/** The primary multiplier */
	static PrecomputedMultiplier primaryMultiplier;
	/** The secondary multiplier, also used for creating precomputation data */
	private static PrecomputedMultiplier secondaryMultiplier;
	static {
		// initialize values
		switch (ECCelerate.getOptimizationLevel()) {
		// Memory-saving levels use a 4-entry table for everyday products and the 16-entry table
		// for precomputation; otherwise the 16-entry table is primary and a 256-entry table is
		// built for precomputation.
		case MEMORY:
		case LIMITED_MEMORY:
			primaryMultiplier = new VariableWindowTable(2);
			secondaryMultiplier = Window4Table.getInstance();
			break;
		default:
			primaryMultiplier = Window4Table.getInstance();
			secondaryMultiplier = new VariableWindowTable(8);
			break;
		}
	}

	/** The underlying word-vector of the element. */
	long[] words;

	/**
	 * Creates a field element with the value given in bytes.
	 * 
	 * @param bytes
	 *            The bytes, using big-endian byte ordering to represent the element's polynomial representation.
	 */
	public BinaryPolynomial(byte[] bytes) {
		this(bytesToWords(bytes));
	}

	/**
	 * Creates a field element with the value given in words.
	 * 
	 * @param words
	 *            the words corresponding to the little-endian representation of the value, where <code>v[i]</code>
	 *            corresponds to <code>v * 2<sup>64i</sup></code>
	 */
	private BinaryPolynomial(long[] words) {
		// A zero value gives degree -1, and (-1 >>> 6) + 1 wraps to a huge length, so copyPrefix
		// then returns the array unchanged.
		this(words, degree(words));
	}

	/**
	 * Creates a field element from the given words, keeping only the words up to the one containing the given bit.
	 */
	BinaryPolynomial(final long[] words, final int highBitBelow) {
		// Only words up to the one holding highBitBelow are kept; for highBitBelow 130 that is
		// (130 >>> 6) + 1 = 3 words, and a shorter array is kept as is.
		this.words = copyPrefix(words, (highBitBelow >>> 6) + 1);
	}

	/**
	 * Creates a field element with the value given in the field magnitude. A negative magnitude is replaced by its
	 * absolute value.
	 */
	public BinaryPolynomial(BigInteger magnitude) {
		if (magnitude.signum() < 0) {
			magnitude = magnitude.negate();
		}

		// One word more than bitLength / 64 is allocated, so a 128-bit value gets 3 words and zero
		// gets 1; the spare top word stays zero.
		this.words = new long[(magnitude.bitLength() >>> 6) + 1];

		for (int i = 0; i <= words.length - 1; i++) {
			this.words[i] = magnitude.longValue();
			magnitude = magnitude.shiftRight(64);
		}
	}

	/**
	 * Creates the polynomial x<sup>magnitude</sup>, or zero if {@code magnitude} is negative.
	 */
	private BinaryPolynomial(int magnitude) {
		if (magnitude < 0) {
			words = EMPTY_WORDS;
		} else {
			words = new long[(magnitude >>> 6) + 1];
			// Only the bit within the top word is set; for magnitude 70 the array has 2 words and
			// bit 6 of word 1 is set.
			words[words.length - 1] |= 1l << (magnitude & wordBitMask);
		}
	}

	/**
	 * The empty constructor creates an empty {@link BinaryPolynomial}.
	 */
	public BinaryPolynomial() {
		this.words = new long[0];
	}

	/**
	 * Converts big-endian bytes into words, least significant word first. An incomplete leading word is padded with
	 * zeroes. If {@code bytes} is null or empty, an empty array is returned.
	 * 
	 * @param bytes
	 *            A byte array of big-endian bytes
	 * @return the words, least significant word first
	 */
	private static long[] bytesToWords(byte[] bytes) {
		if (bytes == null || bytes.length == 0) {
			return new long[0];
		}

		byte[] b2;
		// The remainder is the byte count modulo 8, the bytes that do not fill a whole word.
		int byteRemainder = bytes.length & wordBytesMask;
		int size = bytes.length >>> 3;
		if (byteRemainder != 0) {
			size++;
			b2 = new byte[size << 3];
			// Leading zero bytes pad the front so the value keeps its magnitude; for 10 bytes,
			// byteRemainder is 2, size is 2, and the input starts at offset 6 of a 16-byte buffer.
			System.arraycopy(bytes, 0, b2, 8 - byteRemainder, bytes.length);
		} else {
			b2 = bytes;
		}

		final long[] values = new long[size];
		// Words are filled from the top index down because the first big-endian byte group is the
		// most significant word; each pass consumes exactly 8 bytes, so b2 must be a multiple of 8
		// long.
		for (int j = values.length - 1, i = 0, max = i + (size << 3); i < max; j--) {
			values[j] = (b2[i++] & byteMask) << 56 | (b2[i++] & byteMask) << 48 | (b2[i++] & byteMask) << 40 | (b2[i++] & byteMask) << 32
					| (b2[i++] & byteMask) << 24 | (b2[i++] & byteMask) << 16 | (b2[i++] & byteMask) << 8 | (b2[i++] & byteMask);
		}

		return values;
	}

	/** @see FieldElement2#bitLength() */
	@Override
	public final int bitLength() {
		return degree(words);
	}

	/** @see FieldElement2#highestBitBelow(int) */
	@Override
	public final int highestBitBelow(final int bitIndex) {
		return degreeBelow(words, bitIndex);
	}

	/** @see FieldElement2#flipBit(int) */
	@Override
	public final BinaryPolynomial flipBit(final int n) {
		words = flipBit(words, n);
		return this;
	}

	/** @see FieldElement2#shiftLeft(int) */
	@Override
	public final BinaryPolynomial shiftLeft(final int n) {
		words = shiftLeftWords(words, degree(words), n);

		return this;
	}

	/** @see FieldElement2#shiftRight(int) */
	@Override
	public final BinaryPolynomial shiftRight(final int n) {
		words = shiftRightWords(words, n);

		return this;
	}

	/** @see FieldElement2#lowestSetBit(int) */
	@Override
	public final int lowestSetBit(final int upperLimit) {
		// shortcut
		if ((words.length == 0) || ((words[0] & 1) != 0)) {
			return 0;
		} else if (upperLimit == 1) {
			return 1;
		}

		int wordIndex = 0;
		// Words are scanned up to the one holding upperLimit, so upperLimit must lie below 64 *
		// words.length or the read goes past the array.
		final int maxWordIndex = upperLimit >>> 6;
		do {
			final long w = words[wordIndex];
			if (w != 0) {
				final int w2 = (wordIndex << 6) + Long.numberOfTrailingZeros(w);
				return Math.min(w2, upperLimit);
			}
		} while (++wordIndex <= maxWordIndex);

		// When every scanned word is zero the count of scanned bits is returned, capped at
		// upperLimit.
		return Math.min(wordIndex << 6, upperLimit);
	}

	/** @see FieldElement2#isBitSet(int) */
	@Override
	public final boolean isBitSet(final int n) {
		if (getBit(n) != 0) {
			return true;
		}
		return false;
	}

	/** @see FieldElement2#getBit(int) */
	@Override
	public final int getBit(final int n) {
		if (words.length == 0) {
			return 0;
		}
		int wordIndex = n >>> 6;
		if (wordIndex >= words.length) {
			return 0;
		}
		// The int cast of the long mask keeps the bit index in 0..63.
		final int bitIndex = n & (int) wordBitIndexMask;
		return (int) ((words[wordIndex] >>> bitIndex) & 1);
	}

	/** Returns the polynomial x<sup>power</sup>, or zero if {@code power} is negative. */
	public static BinaryPolynomial xPower(final int power) {
		return new BinaryPolynomial(power);
	}

	/** @see FieldElement2#truncate(int) */
	@Override
	public final BinaryPolynomial truncate(final int highBitBelow) {
		words = truncateWords(words, highBitBelow);
		return this;
	}

	/** Adds the given words to this element. */
	final BinaryPolynomial addWords(final long[] rhs) {
		words = addWords(words, rhs, true);
		return this;
	}

	/** @see FieldElement2#add(FieldElement2, boolean) */
	@Override
	public final BinaryPolynomial add(final BinaryPolynomial rhs, boolean forceBig) {
		words = addWords(words, rhs.words, forceBig);

		return this;
	}

	/** @see FieldElement2#add(FieldElement2) */
	@Override
	public final BinaryPolynomial add(final BinaryPolynomial rhs) {
		return add(rhs, true);
	}

	/**
	 * {@inheritDoc} {@link #multiply(BinaryPolynomial, FieldElement2)} delegates the multiplication to the primary
	 * multiplier and stores the product in {@code lhs}.
	 * 
	 * @see FieldElement2#multiply(FieldElement2, FieldElement2)
	 */
	@Override
	public final BinaryPolynomial multiply(final BinaryPolynomial lhs, final FieldElement2 rhs) {
		final BinaryPolynomial product = lhs;

		final long[] otherWords = ((BinaryPolynomial) rhs).words;
		// The result array replaces the product's words, so lhs may be this object or another;
		// trailing zero words of this are not multiplied.
		product.words = primaryMultiplier.multiply(words, wordCount(words), otherWords, degree(otherWords));

		return product;
	}

	/** @see FieldElement2#multiplyPrecomputed(FieldElement2, PrecomputationData) */
	@Override
	public final BinaryPolynomial multiplyPrecomputed(final BinaryPolynomial lhs, final PrecomputationData rhsData) {

		final BinaryPolynomial product = lhs;

		// The table size alone decides which multiplier consumes the data, so the two multipliers
		// must never share a table size.
		if (rhsData.getDataSize() == primaryMultiplier.getTableSize()) {
			product.words = primaryMultiplier.multiplyPrecomputed(words, wordCount(words), rhsData);
		} else {
			product.words = secondaryMultiplier.multiplyPrecomputed(words, wordCount(words), rhsData);
		}
		return product;
	}

	/** @see FieldElement2#multiplyPrecomputed(PrecomputationData) */
	@Override
	public final BinaryPolynomial multiplyPrecomputed(final PrecomputationData rhs) {
		return multiplyPrecomputed(this, rhs);
	}

	/** @see FieldElement2#precompute() */
	@Override
	public final PrecomputationData precompute() {
		return secondaryMultiplier.precompute(words);
	}

	/** Creates a polynomial with the given bits set; the first index must be the highest one. */
	public static BinaryPolynomial fromBitIndices(final int[] bitIndices) {
		if (bitIndices.length == 0) {
			return zero();
		}

		// The array is sized from the first index only, so a later index larger than the first
		// overflows the array.
		final int highestBit = bitIndices[0];
		final long[] newMag = new long[(highestBit >>> 6) + 1];

		for (final int n : bitIndices) {
			final int wordIndex = n >>> 6;
			final int bitIndex = n & (int) wordBitIndexMask;
			newMag[wordIndex] |= 1L << bitIndex;
		}

		return new BinaryPolynomial(newMag, highestBit);
	}

	/** @see FieldElement2#squareInto(FieldElement2) */
	@Override
	public final BinaryPolynomial squareInto(final BinaryPolynomial target) {
		target.words = spreadBits(words);
		return target;
	}

	/** @see FieldElement2#square() */
	@Override
	public final BinaryPolynomial square() {
		return squareInto(this);
	}

	/** @see FieldElement2#takeAlternateBits(boolean) */
	@Override
	public final BinaryPolynomial takeAlternateBits(final boolean firstElement) {
		// The result is a new element; this element is left unchanged.
		long[] outWords = unspreadBits(words, degree(words), firstElement);
		return new BinaryPolynomial(outWords);
	}

	/** @see FieldElement2#isOne() */
	@Override
	public final boolean isOne() {
		final int l = words.length;
		// One is any array whose first word is 1 and all higher words are zero, so trailing zero
		// words are allowed.
		boolean knownOne = (l > 0) && (words[0] == 1L);
		if (knownOne) {
			for (int i = 1; i < l; i++) {
				if (words[i] != 0) {
					return false;
				}
			}
		}
		return knownOne;
	}

	/** @see FieldElement2#isZero() */
	@Override
	public final boolean isZero() {
		if (words.length == 0) {
			return true;
		}

		for (final long w : words) {
			if (w != 0) {
				return false;
			}
		}

		return true;
	}

	/** Returns the polynomial 1. */
	public static BinaryPolynomial one() {
		return new BinaryPolynomial(new long[] { 1 });
	}

	/** Returns the zero polynomial. */
	public static BinaryPolynomial zero() {
		return new BinaryPolynomial(new long[1]);
	}

	/** @see FieldElement2#toBytes(int) */
	@Override
	public final byte[] toBytes(final int byteLength) {
		boolean done = false;
		int i = 0;
		final byte[] b = new byte[byteLength];
		do {
			// bytes from least- to most-significant
			for (int j = 0; j < 8; j++) {
				// Bytes past byteLength are dropped and missing words leave leading zero bytes;
				// the loop stops after the first word that reaches either limit.
				if (((i << 3) + j < byteLength) && (i < words.length)) {
					// Byte j of word i lands at big-endian position byteLength - 1 - 8i - j.
					b[byteLength - 1 - (i << 3) - j] = (byte) ((words[i] >>> (j << 3)) & byteMask);
				} else {
					done = true;
				}
			}
			i++;
		} while (!done);
		return b;
	}

	/** Checks whether the given polynomial is irreducible. */
	public static boolean isIrreducible(final BinaryPolynomial poly) {
		// The polynomial is tested by checking gcd(poly, x^(2^i) + x) for i up to half the degree,
		// with x^(2^i) kept reduced modulo poly.
		int degree = degree(poly.words);
		if (degree < 0) {
			return false;
		}
		final int half = degree >>> 1;
		// Clearing the leading bit leaves the reduction terms, whose highest bit is passed to the
		// modular multiplication.
		BinaryPolynomial x = (BinaryPolynomial) poly.copy().flipBit(degree);
		int secondHighestBit = x.highestBitBelow(degree - 1);
		if (secondHighestBit <= 0) {
			// polynomials of the form x^d and x^d + 1 are rejected
			return false;
		}
		// u starts as x, and each round squares it modulo poly, giving x^(2^i).
		BinaryPolynomial u = new BinaryPolynomial(1), v;
		BinaryPolynomial g, g_temp;
		for (int i = 1; i <= half; i++) {
			u = BinaryFieldReducer.reduce((BinaryPolynomial) u.squareInto(u), poly.words, degree, secondHighestBit);
			// Adding x yields x^(2^i) + x, whose gcd with poly exposes factors of degree dividing
			// i.
			v = (BinaryPolynomial) u.copy().flipBit(1);
			// calculate gcd of poly and v
			g = (BinaryPolynomial) v.copy();
			g_temp = (BinaryPolynomial) poly.copy();
			while (!g.isZero()) {
				// Each step cancels the leading term of the higher-degree operand by adding the
				// lower one shifted to match; operands are swapped so g is never the lower one.
				int shift = degree(g.words) - degree(g_temp.words);
				if (shift < 0) {
					BinaryPolynomial temp = g;
					g = g_temp;
					g_temp = temp;
					shift = -shift;
				}
				// shift-left and add
				final BinaryPolynomial shifted = (BinaryPolynomial) g_temp.copy().shiftLeft(shift);
				g.add(shifted);
			}

			// check whether gcd is one
			if (!g_temp.isOne()) {
				return false;
			}
		}
		return true;
	}

	@Override
	public final boolean equals(final Object obj) {
		if (obj == this) {
			return true;
		}

		if ((obj == null) || (obj.getClass() != BinaryPolynomial.class)) {
			return false;
		}
		final BinaryPolynomial other = (BinaryPolynomial) obj;

		// Arrays of different lengths are equal when the common prefix matches and the longer
		// array holds only zero words beyond it.
		boolean v = true;
		if (words.length == other.words.length) {
			v = CryptoUtils.equalsBlock(words, other.words);
		} else {
			int shortLen = Math.min(words.length, other.words.length);
			v = CryptoUtils.equalsBlock(words, 0, other.words, 0, shortLen);
			if (v) {
				// the larger array should consist of only zeros after
				// shortLen
				long[] larger = words.length > other.words.length ? words : other.words;
				for (int idx = shortLen, max = larger.length; v && (idx < max); idx++) {
					v &= (larger[idx] == 0);
				}
			}
		}
		return v;
	}

	@Override
	public final int hashCode() {
		// The hash covers every word, so two equal values with different numbers of trailing zero
		// words can hash differently.
		return Arrays.hashCode(words);
	}

	/**
	 * Returns a deep copy of this field element.
	 */
	public final BinaryPolynomial copy() {
		long[] w = new long[words.length];
		System.arraycopy(words, 0, w, 0, w.length);
		return new BinaryPolynomial(w);
	}

	/** @see Object#toString() */
	@Override
	public final String toString() {
		final StringBuilder b = new StringBuilder(words.length << 3);
		for (int i = words.length - 1; i >= 0; i--) {
			final String s = Long.toHexString(words[i]);
			// pad with zeros to ensure each word literal takes 16 characters
			for (int j = s.length(); j < 16; j++) {
				b.append('0');
			}
			b.append(s);
		}
		return b.toString();
	}

	/** Returns the index of the highest set bit, or -1 if no bit is set. */
	static int degree(final long[] words) {
		int size = words.length;
		if (size == 0) {
			return -1;
		}
		int degree = -1;
		do {
			size--;
			if (words[size] != 0) {
				// For the top nonzero word at index size, the degree is 64 * size + 63 - leading
				// zeros; 0x10 in word 1 gives 64 + 4 = 68.
				degree = (size << 6) + 64 - Long.numberOfLeadingZeros(words[size]) - 1;
				break;
			}
		} while (size > 0);
		return degree;
	}

	/** Returns the degree, considering only the words up to the one containing the given bit. */
	static int degreeBelow(final long[] words, final int highBitBelow) {
		final int size = words.length;
		if (size == 0) {
			return -1;
		}

		// The scan starts at the word holding highBitBelow or the last word, whichever is lower;
		// bits above highBitBelow inside that word still count.
		int idx = Math.min(highBitBelow >>> 6, size - 1);
		while (idx > 0 && words[idx] == 0) {
			idx--;
		}
		// An all-zero array ends on word 0 and returns 64 - 64 - 1 = -1.
		return ((idx + 1) << 6) - Long.numberOfLeadingZeros(words[idx]) - 1;
	}

	private static int wordCount(final long[] words) {
		int l = words.length - 1;
		while (l >= 0 && words[l] == 0) {
			l--;
		}

		return l + 1;
	}

	/** @see FieldElement2#flipBit(int) */
	static long[] flipBit(long[] words, final int n) {
		if (n < 0) {
			return words;
		}
		int index = n >>> 6;
		final int bitIndex = n & wordBitMask;

		// Flipping a bit above the current length grows the array, so callers must store the
		// returned array.
		if (index >= words.length) {
			// an additional word is needed
			final long[] old = words;
			words = new long[index + 1];
			System.arraycopy(old, 0, words, 0, old.length);
		}
		// perform bit toggle by XOR
		words[index] ^= (1L << bitIndex);

		return words;
	}

	/** @see #shiftLeft(int) */
	static long[] shiftLeftWords(long[] words, final int degree, final int shiftCount) {
		if (shiftCount <= 0) {
			return words;
		}

		// The array grows to hold bit degree + shiftCount; for degree 60 shifted by 10, bit 70
		// needs 2 words.
		int size = (degree + shiftCount >>> 6) + 1;
		if (size > words.length) {
			long[] old = words;
			words = new long[size];
			System.arraycopy(old, 0, words, 0, old.length);
		}

		return shiftLeftWithin(words, shiftCount);
	}

	private static long[] shiftLeftWithin(long[] words, int shiftCount) {
		// Shifts of 64 or more first move whole words into a fresh array, dropping words pushed
		// past the end, then shift by the remaining 0..63 bits.
		if (shiftCount >= 64) {
			int newIndex = shiftCount >>> 6;
			shiftCount &= wordBitIndexMask;
			long[] tmp = new long[words.length];
			if (newIndex < words.length) {
				System.arraycopy(words, 0, tmp, newIndex, words.length - newIndex);
			}
			words = tmp;
		}
		if (shiftCount > 0) {

			long temp = 0;
			// Bits leaving the top of each word carry into the next higher word; bits leaving the
			// last word are lost, so the array must already be large enough.
			int complement = 64 - shiftCount;
			for (int i = 0, max = words.length; i < max; i++) {
				final long w = (words[i] >>> complement);
				words[i] <<= shiftCount;
				words[i] |= temp;
				temp = w;
			}
		}

		return words;
	}

	/** @see #shiftRight(int) */
	static long[] shiftRightWords(long[] words, int counter) {
		// Whole words below the shift count are dropped first; a shift removing every word yields
		// the shared empty array.
		if (counter >= 64) {
			// shift by multiple words
			final int addLen = (counter >>> 6);
			final int len = words.length - addLen;
			if (len <= 0) {
				return EMPTY_WORDS;
			}
			final long[] buffer = new long[len];
			System.arraycopy(words, addLen, buffer, 0, len);
			words = buffer;
			counter &= wordBitIndexMask;
		}

		if (counter > 0) {
			int complement = 64 - counter;
			long temp = 0;
			// The mask keeps the low counter bits, which carry into the top of the next lower
			// word.
			final long mask = FieldTables.longMasks[(int) counter];
			for (int i = words.length - 1; i >= 0; i--) {
				final long w = (words[i] & mask);
				words[i] >>>= counter;
				words[i] |= temp;
				temp = w << complement;
			}
		}
		return words;
	}

	/** @see FieldElement2#truncate(int) */
	static long[] truncateWords(long[] words, final int highBitBelow) {
		final int reqLength = (highBitBelow >>> 6) + 1;
		final int length = words.length;

		// A request at or above the current length leaves the words unchanged.
		if (reqLength > length) {
			return words;
		} else if (reqLength == length) {
			final int bitMask = highBitBelow & wordBitMask;
			// Bits above highBitBelow in its word are cleared; whether bit highBitBelow itself
			// stays depends on the mask table.
			words[length - 1] &= FieldTables.longMasks[bitMask];
			return words;
		}

		// reqLength < length
		final int bitMask = highBitBelow & wordBitMask;
		final int index = reqLength - 1;

		long[] newWords = new long[reqLength];
		// Words below the one holding highBitBelow are copied whole, and the top word is masked
		// the same way as when the length matches.
		System.arraycopy(words, 0, newWords, 0, index);
		newWords[index] = words[index] & FieldTables.longMasks[bitMask];
		return newWords;
	}

	/**
	 * Adds two word arrays. If {@code rhs} is longer than {@code lhs}, the result is written into a new array when
	 * {@code bigEndian} is set, and into {@code rhs} otherwise.
	 */
	static long[] addWords(long[] lhs, long[] rhs, final boolean bigEndian) {
		final int lhsLength = lhs.length;
		final int rhsLength = rhs.length;
		// When lhs is at least as long, it is changed in place and returned.
		if (lhsLength >= rhsLength) {
			for (int j = 0; j < rhsLength; j++) {
				lhs[j] ^= rhs[j];
			}
			return lhs;
		} else if (bigEndian) {
			final long[] sum = new long[rhsLength];
			System.arraycopy(rhs, 0, sum, 0, rhsLength);
			for (int i = 0; i < lhsLength; i++) {
				sum[i] ^= lhs[i];
			}
			return sum;
		} else {
			// Without bigEndian the longer rhs array is overwritten and becomes the result, so the
			// caller's rhs is changed.
			for (int i = 0; i < lhsLength; i++) {
				rhs[i] ^= lhs[i];
			}
			return rhs;
		}
	}

	/** Returns the first {@code length} words of {@code data}, or {@code data} itself if it is not longer. */
	static long[] copyPrefix(final long[] data, final int length) {
		// No copy is made when length is not below data.length, so the result may share storage
		// with data.
		if (length < data.length) {
			final long[] newData = new long[length];
			System.arraycopy(data, 0, newData, 0, length);
			return newData;
		}
		return data;
	}

	/** Squares the polynomial by inserting a zero bit between every two bits. */
	private static long[] spreadBits(final long[] words) {
		final int length = words.length;
		// Squaring over GF(2) only interleaves zeros, so n words give 2n words; bit k of the input
		// becomes bit 2k.
		final long[] result = new long[length << 1];
		int j = 0;
		for (int i = 0; i < length; i++) {
			// Byte 0 spreads to bits 0..15 and byte 1 to bits 16..31 of the low output word; the
			// higher two bytes use the high table shifted by 16 and 32.
			result[j] = spreadTableLow[(int) (words[i] & byteMask)] | spreadTableHigh[(int) (words[i] >>> 8 & byteMask)];
			result[j++] |= spreadTableHigh[(int) (words[i] >>> 16 & byteMask)] << 16
					| spreadTableHigh[(int) (words[i] >>> 24 & byteMask)] << 32;
			// The upper four bytes of each input word fill the next output word in the same way.
			result[j] = spreadTableLow[(int) (words[i] >>> 32 & byteMask)] | spreadTableHigh[(int) (words[i] >>> 40 & byteMask)];
			result[j++] |= spreadTableHigh[(int) (words[i] >>> 48 & byteMask)] << 16
					| spreadTableHigh[(int) (words[i] >>> 56 & byteMask)] << 32;
		}
		return result;
	}

	/** Compresses the even or the odd bits of a masked byte into a nibble. */
	private static long extractNibble(final int value) {
		switch (value) {
		case 0:
			return 0L;
		case 1:
		case 2:
			return 1L;
		case 4:
		case 8:
			return 2L;
		case 5:
		case 10:
			return 3L;
		case 16:
		case 32:
			return 4L;
		case 17:
		case 34:
			return 5L;
		case 20:
		case 40:
			return 6L;
		case 21:
		case 42:
			return 7L;
		case 64:
		case 128:
			return 8L;
		case 65:
		case 130:
			return 9L;
		case 68:
		case 136:
			return 10L;
		case 69:
		case 138:
			return 11L;
		case 80:
		case 160:
			return 12L;
		case 81:
		case 162:
			return 13L;
		case 84:
		case 168:
			return 14L;
		case 85:
		case 170:
			return 15L;
		default:
			// Only bytes masked with 85 or 170 reach here, and every such value is listed, so
			// other values point to a masking error.
			throw new InternalErrorException("invalid value");
		}
	}

	/** Collects the even ({@code evenBits} set) or the odd bits of the words into a new word array. */
	private static long[] unspreadBits(final long[] words, final int degree, final boolean evenBits) {
		if (degree < 0) {
			return EMPTY_WORDS;
		}
		// A constant polynomial has only bit 0, which is an even bit.
		if (degree == 0) {
			if (evenBits) {
				return new long[] { 1L };
			}
			return EMPTY_WORDS;
		}
		// 85 keeps the even bits of each byte and 170 the odd bits, so each byte gives a 4-bit
		// nibble.
		final int mask = evenBits ? 85 : 170;
		final int count = (degree >>> 6) + 1;
		// Two input words yield one output word, since each keeps half its bits; 3 input words
		// need 2 output words.
		final long[] result = new long[(count >>> 1) + 1];
		int j = 0;
		int i = 0;
		// Each pass packs two input words, eight nibbles each, into one output word; a last odd
		// word fills only the lower 32 bits.
		while (i < count - 1) {
			result[j] = extractNibble((int) words[i] & mask) | extractNibble((int) (words[i] >>> 8) & mask) << 4
					| extractNibble((int) (words[i] >>> 16) & mask) << 8
					| extractNibble((int) (words[i] >>> 24) & mask) << 12
					| extractNibble((int) (words[i] >>> 32) & mask) << 16
					| extractNibble((int) (words[i] >>> 40) & mask) << 20
					| extractNibble((int) (words[i] >>> 48) & mask) << 24
					| extractNibble((int) (words[i++] >>> 56) & mask) << 28;
			result[j] |= extractNibble((int) words[i] & mask) << 32 | extractNibble((int) (words[i] >>> 8) & mask) << 36
					| extractNibble((int) (words[i] >>> 16) & mask) << 40
					| extractNibble((int) (words[i] >>> 24) & mask) << 44
					| extractNibble((int) (words[i] >>> 32) & mask) << 48
					| extractNibble((int) (words[i] >>> 40) & mask) << 52
					| extractNibble((int) (words[i] >>> 48) & mask) << 56
					| extractNibble((int) (words[i++] >>> 56) & mask) << 60;
			j++;
		}
		if (i < count) {
			result[j] = extractNibble((int) words[i] & mask) | extractNibble((int) (words[i] >>> 8) & mask) << 4
					| extractNibble((int) (words[i] >>> 16) & mask) << 8
					| extractNibble((int) (words[i] >>> 24) & mask) << 12
					| extractNibble((int) (words[i] >>> 32) & mask) << 16
					| extractNibble((int) (words[i] >>> 40) & mask) << 20
					| extractNibble((int) (words[i] >>> 48) & mask) << 24
					| extractNibble((int) (words[i] >>> 56) & mask) << 28;
		}
		return result;
	}

	@Override
	public final Object clone() throws CloneNotSupportedException {
		return copy();
	}

	/*********************************************************************************** INNER CLASSES
	 **********************************************************************************************/

	/**
	 * A {@link BinaryPolynomial.PrecomputationTable} is a {@link Multiplier} that uses a lookup table of the products
	 * of an element with all window-sized polynomials.
	 */
	static abstract class PrecomputationTable implements PrecomputedMultiplier {

		static final long[] EMPTY = new long[0];

		/**
		 * The window size in bits - this determines the number of subproducts into which the product is split, and the
		 * number of elements in the multiplication table.
		 */
		private final int windowSize;
		/** The binary logarithm of {@link #windowSize}, used to compute window offsets. */
		private final int windowShift;
		/** The index of the highest window in a word. */
		private final int maxWindowIndex;
		/** The bit mask for the window. */
		private final long windowMask;
		/** The size of the table, equal to {@code 1 << windowSize}. */
		final int tableSize;

		/** Determines the number of subproducts into which the product is split, and the window size in bits */
		PrecomputationTable(final int windowSize) {
			this.windowSize = windowSize;
			// windowShift is exact only when windowSize is a power of two; window 4 gives shift 2
			// and 16 windows per word.
			this.windowShift = Integer.numberOfTrailingZeros(windowSize);
			this.maxWindowIndex = (64 >>> windowShift) - 1;
			this.windowMask = FieldTables.longMasks[windowSize];
			this.tableSize = 1 << windowSize;
		}

		/** @see Multiplier#multiply(long[], int, long[], int) */
		@Override
		public final long[] multiply(final long[] lhs, final int lhsWordLength, final long[] rhs, final int rhsHighBitBelow) {
			long[] y = copyPrefix(rhs, (rhsHighBitBelow >>> 6) + 1);

			// The product needs at most the sum of the operand word counts.
			final long[] result = new long[lhsWordLength + y.length];

			final long[][] preComp = new long[tableSize][];
			fillTable(y, rhsHighBitBelow, preComp);

			return multiplyWindowed(lhs, lhsWordLength, result, preComp);
		}

		/** @see PrecomputedMultiplier#multiplyPrecomputed(long[], int, PrecomputationData) */
		@Override
		public final long[] multiplyPrecomputed(final long[] lhs, final int lhsWordLength, final PrecomputationData rhsTable) {
			final PrecomputedTable pTable = (PrecomputedTable) rhsTable;
			final long[][] table = pTable.getTable();
			// table[1] holds the operand itself, so its length sets the result size.
			final long[] result = new long[lhsWordLength + table[1].length];
			return multiplyWindowed(lhs, lhsWordLength, result, table);
		}

		/** @see PrecomputedMultiplier#precompute(long[]) */
		@Override
		public final PrecomputationData precompute(final long[] rhs) {
			return new PrecomputedTable(rhs, BinaryPolynomial.degree(rhs));
		}

		/** @see PrecomputedMultiplier#getTableSize() */
		@Override
		public final int getTableSize() {
			return tableSize;
		}

		/** Fills {@code preComp} with the products of {@code rhs} with all window-sized polynomials. */
		abstract void fillTable(final long[] rhs, final int highBitBelow, final long[][] preComp);

		private long[] multiplyWindowed(final long[] lhs, final int lhsWordLength, long[] result, final long[][] preComp) {
			// Windows are processed from the highest; after each one the accumulator is shifted by
			// windowSize, Horner style, so the lowest window needs no shift.
			for (int yWindowIdx = maxWindowIndex; yWindowIdx > 0; yWindowIdx--) {
				final int shift = yWindowIdx << windowShift;
				for (int j = 0; j < lhsWordLength; j++) {
					final int val = (int) ((lhs[j] >>> shift) & windowMask);
					if (val != 0) {
						int resOffset = j;
						for (int k = 0, vLength = preComp[val].length; k < vLength; k++) {
							// The table entry is added starting at word j, since it multiplies the
							// window at that word.
							result[resOffset++] ^= preComp[val][k];
						}
					}
				}
				result = shiftLeftInPlace(result, windowSize);
			}
			// final shift-and-add subphase does not shift
			for (int j = 0; j < lhsWordLength; j++) {
				final int val = (int) (lhs[j] & windowMask);
				if (val != 0) {
					int resOffset = j;
					for (int k = 0, vLength = preComp[val].length; k < vLength; k++) {
						result[resOffset++] ^= preComp[val][k];
					}
				}
			}
			return result;
		}

		private static long[] shiftLeftInPlace(final long[] words, final int counter) {
			// LeftShift of this element by the counter
			long temp = 0;
			// Only used with counter from 1 to 63; a shift of 0 would give a complement of 64,
			// which Java reduces to 0.
			final int complement = 64 - counter;
			for (int i = 0, max = words.length; i < max; i++) {
				final long w = (words[i] >>> complement);
				words[i] <<= counter;
				words[i] |= temp;
				temp = w;
			}
			return words;
		}

		static long[] addWords(long[] lhs, long[] rhs) {
			final int lhsLength = lhs.length;
			final int rhsLength = rhs.length;
			final long[] sum = new long[lhsLength];
			System.arraycopy(lhs, 0, sum, 0, lhsLength);
			// the length of lhs is always >= the length of rhs
			for (int i = 0; i < rhsLength; i++) {
				sum[i] ^= rhs[i];
			}
			return sum;
		}

		/** Returns a copy of {@code words} shifted left by one bit, with room for the new highest bit. */
		static long[] shiftLeftPadded(final long[] words, final int newHighBitBelow, final int shiftCount) {
			// The new array has room for bit newHighBitBelow + 1 and is never shorter than the
			// input.
			long[] words1 = new long[Math.max((newHighBitBelow + 1 >>> 6) + 1, words.length)];
			System.arraycopy(words, 0, words1, 0, words.length);
			// The shift count argument is not used; the copy is always shifted by exactly one bit.
			return shiftLeftInPlace(words1, 1);
		}

		final class PrecomputedTable implements PrecomputationData {
			/**
			 * Each table uses its creating multiplier's window size and fill rule, which is why
			 * getDataSize reports the owner's size.
			 */
			private PrecomputationTable owner = PrecomputationTable.this;
			final private long[] source;
			final private long[][] entries;

			/**
			 * Creates a precomputation table for a given argument.
			 */
			PrecomputedTable(final long[] data, final int highBitBelow) {
				this.entries = new long[owner.tableSize][];
				// The source is trimmed to the words holding the degree so table entries carry no
				// trailing zero words.
				this.source = BinaryPolynomial.copyPrefix(data, (highBitBelow >>> 6) + 1);
				owner.fillTable(source, highBitBelow, entries);
			}

			public final long[][] getTable() {
				return entries;
			}

			/** @see PrecomputationData#getDataSize() */
			@Override
			public final int getDataSize() {
				return owner.tableSize;
			}

			/** @see PrecomputationData#getOriginalValue() */
			@Override
			public final Object getOriginalValue() {
				return source;
			}

			/** @see PrecomputationData#getData() */
			@Override
			public final Object getData() {
				return entries;
			}

		}
	}

	/** Table multiplier with a fixed window size of four bits */
	final static class Window4Table extends PrecomputationTable {
		private static Window4Table instance;

		/** @see PrecomputationTable#fillTable(long[], int, long[][]) */
		@Override
		final void fillTable(final long[] rhs, final int highBitBelow, final long[][] preComp) {
			// each new shift op is performed on the preceding one's result
			preComp[0] = EMPTY;
			// Entry 1 is the operand array itself, not a copy, so later changes to that array
			// change the table.
			preComp[1] = rhs;

			// Each doubling is sized from one bit higher than the previous entry, matching its
			// degree.
			preComp[2] = shiftLeftPadded(preComp[1], highBitBelow, 1);
			// Odd and mixed entries are sums of a power-of-two entry and smaller entries, so 13 =
			// 8 + 5.
			preComp[3] = addWords(preComp[2], preComp[1]);
			preComp[4] = shiftLeftPadded(preComp[2], highBitBelow + 1, 1);
			preComp[5] = addWords(preComp[4], preComp[1]);
			preComp[6] = addWords(preComp[4], preComp[2]);
			preComp[7] = addWords(preComp[4], preComp[3]);
			preComp[8] = shiftLeftPadded(preComp[4], highBitBelow + 2, 1);
			preComp[9] = addWords(preComp[8], preComp[1]);
			preComp[10] = addWords(preComp[8], preComp[2]);
			preComp[11] = addWords(preComp[8], preComp[3]);
			preComp[12] = addWords(preComp[8], preComp[4]);
			preComp[13] = addWords(preComp[8], preComp[5]);
			preComp[14] = addWords(preComp[8], preComp[6]);
			preComp[15] = addWords(preComp[8], preComp[7]);
		}

		/**
		 * Returns the shared instance.
		 */
		static Window4Table getInstance() {
			// Creation is not synchronized, so concurrent first calls can build separate
			// instances; they hold no state besides the window size.
			if (instance == null) {
				instance = new Window4Table();
			}
			return instance;
		}

		private Window4Table() {
			super(4);
		}

	}

	final static class VariableWindowTable extends PrecomputationTable {

		/** Creates a new table with a given window length */
		VariableWindowTable(final int windowLength) {
			super(windowLength);
		}

		/** @see PrecomputationTable#fillTable(long[], int, long[][]) */
		@Override
		final void fillTable(final long[] rhs, int highBitBelow, final long[][] preComp) {
			preComp[0] = EMPTY;
			preComp[1] = rhs;

			int nextPowerOf2 = 2;
			int previousWord = 1;
			int indexInPrevious = 1;
			// Each power of two doubles the previous one; the entries that follow add that power
			// to entries 1, 2, 3 and so on, so 6 = 4 + 2.
			for (int i = 2; i < tableSize; i++) {
				if (i == nextPowerOf2) {
					// powers of two are the previous power shifted by one bit
					preComp[i] = shiftLeftPadded(preComp[previousWord], highBitBelow, 1);
					// The degree rises by one with each doubling so the next shift gets enough
					// room.
					highBitBelow++;

					previousWord = nextPowerOf2;
					nextPowerOf2 = nextPowerOf2 << 1;
					indexInPrevious = 1;
				} else {
					preComp[i] = addWords(preComp[previousWord], preComp[indexInPrevious++]);
				}
			}
		}
	}

	/** Serves for precomputation of multiplication operands */
	static interface PrecomputedMultiplier extends Multiplier {
		/** Multiplies by an operand whose table has been precomputed. */
		long[] multiplyPrecomputed(long[] lhs, int lhsWordLength, PrecomputationData rhs);

		/** Returns a data structure with all possible values for this argument precomputed */
		PrecomputationData precompute(long[] rhs);

		/** The size of the precomputation table */
		int getTableSize();
	}

	/** Multiplies polynomials given as word arrays */
	static interface Multiplier {

		long[] multiply(long[] lhs, int lhsWordLength, long[] rhs, int rhsHighBitBelow);

	}

}
