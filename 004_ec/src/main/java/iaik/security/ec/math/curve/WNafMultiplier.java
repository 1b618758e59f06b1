package iaik.security.ec.math.curve;

import iaik.security.ec.math.common.PrecomputationData;
import iaik.security.ec.provider.ECCelerate;

import java.math.BigInteger;
import java.util.Arrays;

/**
 * <p>
 * An efficient elliptic curve point multiplier which uses a width-w
 * non-adjacent form (wNAF) with static precomputed data.
 * </p>
 * <p>
 * This multiplier caches the precomputation data, i.e. the same point is used
 * for further multiplications. The precomputed points may be scaled for faster
 * point operations.
 * </p>
 * <p>
 * If points are to be scaled, the window width is extended to further speed up
 * point multiplication.
 * </p>
 */
final class WNafMultiplier extends PrecomputedMultiplier {

	/**
	 * <p>
	 * Precomputation data used for the wNAF point multiplication. It stores the
	 * precomputed table of odd multiples of the point and the width of the
	 * non-adjacent form.
	 * </p>
	 */
	static final class WNafPrecomputation implements PrecomputationData {

		/**
		 * Returns the number of precomputed points.
		 * 
		 * @return the length of the precomputation table
		 */
		@Override
		public final int getDataSize() {
			return points.length;
		}

		/**
		 * Returns the precomputed points.
		 */
		@Override
		public final Object getData() {
			return points;
		}

		/**
		 * Returns the original point, i.e. the first table entry.
		 */
		@Override
		public final Object getOriginalValue() {
			return points[0];
		}

		/**
		 * This object's window width.
		 * 
		 * @return int
		 */
		final int getWindow() {
			return window;
		}

		/**
		 * Precomputed odd multiples of the original point.
		 * 
		 * @return ECPoint[]
		 */
		public final ECPoint[] getPoints() {
			return points;
		}

		/**
		 * Window of this precomputation.
		 */
		private final int window;

		/**
		 * Precomputed odd multiples of the original point. The points can be
		 * scaled to reduce the number of multiplications.
		 */
		private final ECPoint[] points;

		/**
		 * <p>
		 * Constructs a new precomputation for the w-NAF multiplication. The
		 * precomputation table is filled with the first {@code preCompLen} odd
		 * multiples P, 3P, 5P, ... of {@code pointOfReg}.
		 * </p>
		 * 
		 * @param pointOfReg
		 *            the point to be used for the point multiplication.
		 * @param preCompLen
		 *            the length of this object's precomputation table
		 * @param w
		 *            the window width
		 * @param doScale
		 *            whether a scaled version of the points is required
		 */
		WNafPrecomputation(ECPoint pointOfReg, int preCompLen, int w, boolean doScale) {
			this.window = w;
			ECPoint[] preComp = new ECPoint[preCompLen];
			final ECPoint twoP;

			// let's store 2*point to easily create the precomputation table
			preComp[0] = pointOfReg.clone();
			ECPoint entry = preComp[0];
			if (pointOfReg.isScaled()) {
				// For scaled input the doubling keeps its result scaled, so the second entry can
				// use a mixed addition.
				twoP = pointOfReg.getCurve().scaledDoublePoint(pointOfReg.clone());
				// A single-entry table holds only the point itself.
				if (preComp.length > 1) {
					preComp[1] = twoP.clone().mixedAddPoint(pointOfReg);
					entry = preComp[1];
					for (int i = 2; i < preComp.length; i++) {
						preComp[i] = entry.clone().addPoint(twoP);
						entry = preComp[i];
					}
				}

			} else {
				twoP = pointOfReg.clone().doublePoint();
				for (int i = 1; i < preComp.length; i++) {
					preComp[i] = entry.clone().addPoint(twoP);
					entry = preComp[i];
				}
			}

			// Scaling the whole table at once lets later additions with these points be mixed
			// additions.
			this.points = doScale ? pointOfReg.getCurve().scalePoints(preComp) : preComp;
		}
	}

	/**
	 * Curve of precomputed points.
	 */
	private EllipticCurve curve;

	/**
	 * Bit lengths of the numbers 0 to 15.
	 */
	private final static byte[] bitLengthTable = { 0, 1, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4, 4, 4, 4, 4 };

	/**
	 * Whether the precomputed points are scaled.
	 */
	private final boolean scalePoints;

	/**
	 * <p>
	 * Constructs a new Multiplier with window size that suits the current
	 * {@link ECCelerate optimization} scheme.
	 * </p>
	 * 
	 * @param curve
	 *            the underlying elliptic curve
	 * @param alwaysScalePoints
	 *            whether to use the larger window width intended for scaled
	 *            points
	 */
	public WNafMultiplier(EllipticCurve curve, boolean alwaysScalePoints) {
		this(curve, chooseWidth(alwaysScalePoints), true);
	}

	/**
	 * Determines a suitable window size based on the {@link ECCelerate
	 * optimization level}.
	 * 
	 * @param scaleAlways
	 *            whether to use the larger window width intended for scaled
	 *            points
	 * @return this multiplier's window size
	 */
	private static int chooseWidth(boolean scaleAlways) {
		// table size gets shorter and shorter from top to bottom
		int scaledWindow, window;
		switch (ECCelerate.getOptimizationLevel()) {
		case FULL_SPEED:
			scaledWindow = 11;
			window = 6;
			break;
		case IMPROVED_SPEED:
			scaledWindow = 9;
			window = 5;
			break;
		case SPEED:
			scaledWindow = 8;
			window = 5;
			break;
		case MEMORY:
			scaledWindow = 4;
			window = 3;
			break;
		case LIMITED_MEMORY:
			scaledWindow = 3;
			window = 2;
			break;
		default:
			window = 4;
			scaledWindow = 7;
			break;
		}
		// Scaled tables use larger windows since the points allow cheaper mixed additions.
		return (scaleAlways) ? scaledWindow : window;
	}

	/**
	 * Constructs a new wNaF multiplier.
	 * 
	 * @param curve
	 *            the underlying elliptic curve
	 * @param width
	 *            the point multiplication algorithm's bit window width
	 * @param alwaysScalePoints
	 *            whether to scale the precomputed points
	 */
	private WNafMultiplier(EllipticCurve curve, int width, boolean alwaysScalePoints) {
		this.curve = curve;
		// A width below 2 would give a table of fewer than one entry.
		if (width < 2) {
			throw new IllegalArgumentException("w is too small!");
		}
		if (width != this.width) {
			this.width = width;
			// The table stores 2^(w-2) odd multiples; for example w = 4 gives 4 points P, 3P, 5P
			// and 7P.
			this.tableSize = (1 << width - 2);
		}
		this.scalePoints = alwaysScalePoints;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @return ECPoint
	 */
	@Override
	public final ECPoint multiplyWith(PrecomputationData precomputation, BigInteger k) {
		// this is the time-critical loop which computes k*p
		// instead of one doubling per zero digit, the number of 0's is
		// collected and the doublings are performed after each digit

		WNafPrecomputation preCompClass = (WNafPrecomputation) precomputation;
		final int window = preCompClass.getWindow();
		BigInteger scalar = k;

		// This sizes the digit array for at most one nonzero digit per window of bits plus one;
		// the array is trimmed to the used length afterwards.
		int length = (k.bitLength() / window) + 1;
		int[] zeroEntries = new int[length];

		final int pow2wB = 1 << window;
		final int halfPowWindow = 1 << window - 1;
		final int mask = pow2wB - 1;

		int msw = scalar.bitLength();
		int j;
		int count = 0;

		int digit;
		boolean carry = false;

		j = Math.max(scalar.getLowestSetBit(), 0);

		while (j <= msw) {
			// A bit equal to the pending carry yields a zero digit, so the scan only advances to
			// the next position.
			if (scalar.testBit(j) == carry) {
				j++;
			} else {
				scalar = scalar.shiftRight(j);
				msw -= j;
				digit = (scalar.intValue() & mask) + (carry ? 1 : 0);
				// Digits at or above 2^(w-1) become negative with a carry into the next window,
				// which keeps every digit odd and within (-2^(w-1), 2^(w-1)).
				carry = digit >= halfPowWindow;
				if (carry) {
					digit -= pow2wB;
				}
				// After the first digit, one doubling is done by the main loop itself, so one
				// fewer zero is stored.
				int zeros = (count > 0) ? j - 1 : j;
				// digit in the upper 16 bits, number of zeros in the lower 16 bits
				zeroEntries[count++] = digit << 16 | zeros;
				// A window of w bits was consumed, so the next nonzero digit cannot lie inside it.
				j = window;
			}
		}

		if (zeroEntries.length > count) {
			zeroEntries = Arrays.copyOf(zeroEntries, count);
		}

		ECPoint ret;
		// the precomputation values are cached here
		ECPoint[] precomp = preCompClass.getPoints();

		int index;
		int entry;
		int zeros;

		index = zeroEntries.length - 1;
		// With a single entry the loop below does all the work, starting from the neutral point.
		if (index > 0) {
			// start with the most significant digit
			entry = zeroEntries[index--];
			zeros = entry & 0xFFFF;
			digit = entry >> 16;

			final int absDigit = Math.abs(digit);
			// The leading digit is split into its top power of two and a smaller odd remainder,
			// both looked up in the table, which saves doublings.
			if (absDigit < precomp.length) {
				// compute the bit length of absDigit
				int rest = absDigit;
				int bitLength = 0;
				while (rest > 0xFF) {
					rest >>>= 8;
					bitLength += 8;
				}

				if (rest > 0x0F) {
					rest >>>= 4;
					bitLength += 4;
				}
				// For example absDigit 5 gives rest 5 and table value 3, so bitLength is 3.
				bitLength = bitLength + bitLengthTable[rest];

				// the precomputed value to be added is given with respect to
				// the largest power of 2 <= digit

				// delta determines how many 0's are missing after the value
				// with respect to the next doubling operations
				final int delta = window - bitLength;

				ret = curve.scaledAddPoint(precomp[(1 << window - 1) - 2 >>> 1].clone(),
						precomp[(absDigit ^ 1 << bitLength - 1) << delta >>> 1]);
				// The leading term was scaled up by 2^delta, so delta fewer doublings follow.
				zeros = zeros - delta;
			} else {
				ret = precomp[absDigit - 1 >>> 1].clone();
				ret = digit < 0 ? curve.negatePoint(ret) : ret;
			}

			for (int i = zeros; i > 0; i--) {
				ret = curve.doublePoint(ret);
			}
		} else {
			ret = curve.getNeutralPoint();
		}

		while (index >= 0) {
			entry = zeroEntries[index];
			zeros = entry & 0xFFFF;
			digit = entry >> 16;
			// the result is doubled
			ret = curve.doublePoint(ret);
			// now we add the precomputed value with respect to the sign of
			// digit
			if (digit != 0) {
				// precomp[i] holds (2i+1)P, so digit d maps to index (d-1)/2, for example 7 maps
				// to 3.
				ret = digit > 0 ? curve.mixedAddPoint(ret, precomp[digit - 1 >>> 1]) : curve.mixedSubtractPoint(ret,
						precomp[-digit - 1 >>> 1]);
			}

			// fill zeros
			for (int i = zeros; i > 0; i--) {
				ret = curve.doublePoint(ret);
			}
			index--;
		}

		return ret;
	}

	/**
	 * Computes a new precomputation table with the given point.
	 * 
	 * @param point
	 *            the point to compute the precomputation table with this
	 *            multiplier
	 * @return this multiplier's precomputation table
	 */
	@Override
	final PrecomputationData computePrecomputation(ECPoint point) {
		return newPrecomputation(point);
	}

	/**
	 * Returns this multiplier's precomputation table.
	 */
	@Override
	final PrecomputationData getPrecomputation() {
		return (WNafPrecomputation) super.getPrecomputation();
	}

	/**
	 * Bit width for the wNAF algorithm, i.e. value of 'w' for the width-w
	 * non-adjacent form (wNAF) of the scalar.
	 */
	int width;

	/**
	 * Length of the precomputation table.
	 */
	private int tableSize;

	/**
	 * <p>
	 * Returns this multiplier's precomputation table.
	 * </p>
	 * 
	 * @return the cached precomputation
	 */
	final WNafPrecomputation cachedPrecomputation() {
		return ((WNafPrecomputation) super.getPrecomputation());
	}

	/**
	 * Creates a precomputation for the given point with this multiplier's
	 * table size, width and scaling.
	 * 
	 * @return WNafPrecomputation
	 */
	final WNafPrecomputation newPrecomputation(ECPoint p) {
		return new WNafPrecomputation(p, tableSize, width, scalePoints);
	}

	/**
	 * <p>
	 * Computes the representation of the scalar in the wNAF.
	 * </p>
	 * 
	 * @param s
	 *            the scalar
	 * @param width
	 *            the width of the wNAF
	 * @return the wNAF array
	 */
	static int[] toNaf(BigInteger s, int width) {
		int arrayLen = 0;
		// A wNAF has at most one more digit than the scalar has bits.
		int[] wNaf = new int[s.bitLength() + 1];

		int k = s.getLowestSetBit();

		final int pow2wB = 1 << width;
		final int halfPowWidth = 1 << width - 1;
		final int mask = pow2wB - 1;
		int d_i;

		while (k >= 0) {
			if (k == 0) {
				// the least significant bit is set: extract the next signed
				// digit
				d_i = s.intValue() & mask;
				if (d_i >= halfPowWidth) {
					d_i -= pow2wB;
				}
				// Subtracting the signed digit clears the low w bits, so the next nonzero digit is
				// at least w positions higher.
				s = s.subtract(BigInteger.valueOf(d_i));
				k = s.getLowestSetBit();
				wNaf[arrayLen] = d_i;
				if (k < 0) {
					arrayLen++;
					break;
				}
			}
			s = s.shiftRight(k);
			arrayLen += k;
			k = 0;
		}
		int[] result = wNaf;
		if (wNaf.length > arrayLen) {
			result = Arrays.copyOf(wNaf, arrayLen);
		}

		return result;
	}
}
