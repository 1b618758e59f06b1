package iaik.security.ec.math.field;

/**
 * Reduces binary polynomials modulo the reduction polynomial of one binary field, taken at
 * construction.
 */
final class BinaryFieldReducer implements iaik.security.ec.math.field.Reducer {

	final static BinaryPolynomial reduce(final BinaryPolynomial a, final long[] reducer, final int m, final int midterm){
		// 2(m - 1) is the highest degree of a product of two reduced polynomials, for example 324
		// for m = 163.
		return BinaryFieldReducer.reduceWithPolynomial(a, reducer, m, (m - 1) << 1, midterm);
	}

	@Override
	public final FieldElement2 reduce(final BinaryPolynomial a) {
		return BinaryFieldReducer.reduceWithPolynomial(a, reductionPolynomialWords, degree, bitLimit, midTerm);
	}

	public BinaryFieldReducer(final BinaryField activeBinaryField) {
		reductionPolynomialWords = activeBinaryField.getIrreducible().words;
		degree = activeBinaryField.getM();
		bitLimit = (degree - 1) << 1;
		// Only the highest middle term is used, because it bounds how far each reduction pass
		// lowers the degree.
		midTerm = activeBinaryField.getMidTermsOfReductionPolynomial()[0];
	}

	/**
	 * Reduces a polynomial modulo the reduction polynomial.
	 * @param wa the polynomial to reduce; its words are replaced by the result
	 * @param reducer the words of the reduction polynomial
	 * @param m the degree of the reduction polynomial
	 * @param dbm1 the bit from which the degree of {@code wa} is searched
	 * @param midterm the highest middle term of the reduction polynomial
	 * @return the reduced polynomial
	 */
	private static BinaryPolynomial reduceWithPolynomial(final BinaryPolynomial wa, final long[] reducer, final int m, 
			final int dbm1, final int midterm) {
		// nwmod is the degree of wa, and it is negative when wa is zero.
		int nwmod = wa.highestBitBelow(dbm1);
		final long[] a = wa.words;
		// The input is already of degree below m. It is only trimmed when it uses more words than
		// the reduction polynomial, and a negative degree means zero.
		if(nwmod < m){
			// An input no wider than the reduction polynomial is returned unchanged, even when it
			// is zero.
			if(a.length > reducer.length){
				if(nwmod < 0){
					return BinaryPolynomial.zero();
				}
				wa.words = BinaryPolynomial.copyPrefix(a, (nwmod >>> 6) + 1);
			}
			return wa;
		}
		long[] result;
		// With degree exactly m, one addition of the reduction polynomial clears bit m.
		if(nwmod == m){
			result = BinaryPolynomial.addWords(a, reducer, true);
		}else{
			result = a;
			// Copied so that flipping bit m leaves the field's own reduction polynomial words
			// unchanged.
			final long[] reducerCopy = new long[reducer.length];
			System.arraycopy(reducer, 0, reducerCopy, 0, reducerCopy.length);
			// The tail is the reduction polynomial without bit m, which is congruent to x^m.
			final long[] tail = BinaryPolynomial.flipBit(reducerCopy, m);
			while(nwmod > m){
				// replace the part from bit 'split' upwards by its product with the shifted tail
				final int split = Math.max(m, nwmod - (m - midterm) + 1);
				final long[] resultCopy = new long[result.length];
				System.arraycopy(result, 0, resultCopy, 0, resultCopy.length);
				final long[] low = BinaryPolynomial.truncateWords(resultCopy, split);
				final long[] high = BinaryPolynomial.shiftRightWords(result, split);
				final int shift = split - m;
				final long[] tailCopy = new long[tail.length];
				System.arraycopy(tail, 0, tailCopy, 0, tailCopy.length);
				final long[] shiftedTail = BinaryPolynomial.shiftLeftWords(tailCopy, midterm, shift);
				// + binds tighter than >>>, so this is ((shift + midterm) >>> 6) + 1 words, enough
				// for the shifted tail's degree.
				final long[] product = BinaryPolynomial.primaryMultiplier.multiply(shiftedTail, (shift + midterm >>> 6) + 1,
						high, Math.max(nwmod - split, -1));
				result = BinaryPolynomial.addWords(product, low, false);
				// Each pass lowers the degree by at least m - midterm, so the loop ends.
				nwmod = BinaryPolynomial.degreeBelow(result, nwmod);
			}
			if(nwmod == m){
				result = BinaryPolynomial.addWords(result, reducer, true);
				// Adding the reduction polynomial cleared bit m, so the degree is now below m.
				nwmod--;
			}
		}
		// The result is trimmed to whole 64-bit words, for example 3 words for degree 162.
		wa.words = BinaryPolynomial.copyPrefix(result, (nwmod >>> 6) + 1);
		return wa;
	}

	private final long[] reductionPolynomialWords;

	private final int degree, midTerm;

	private final int bitLimit;
}
