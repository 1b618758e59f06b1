package iaik.security.ec.math.field;

/**
 * The binary finite field F_2^571 with a modulo reduction in
 * {@link BinaryField#reduce(BinaryPolynomial)} that is optimized for the NIST F_2^571 irreducible.
 *
 * @see BinaryField
 * @see BinaryField#reduce(BinaryPolynomial)
 * @see FieldTables
 */
final class Nist571Field extends BinaryField {

    private static Nist571Field INSTANCE;

    /**
     * Returns the singleton instance of this class.
     */
    static Nist571Field getInstance() {
        // The null check and assignment are not synchronized, so two threads calling this at once
        // may each build an instance; the field is never reassigned after that.
        if (INSTANCE == null) {
            INSTANCE = new Nist571Field();
        }
        return INSTANCE;
    }

    /**
     * Creates a new instance of this class representing the binary finite field F_2^571.
     */
    private Nist571Field() {
        super(BinaryFieldParams.getReductionPolynomial(571), BinaryFieldParams.getMidTerms(571), null, true, false);
    }

    /**
     * {@inheritDoc}
     *
     * <p>
     * Does not create a new polynomial object. The given polynomial {@code polynomial} is modified.
     * </p>
     *
     * @see BinaryField#reduce(BinaryPolynomial)
     * @see BinaryPolynomial#copyPrefix(long[], int)
     */
    @Override
    final BinaryPolynomial reduce(final BinaryPolynomial polynomial) {
        long[] words = polynomial.words;
        // Only words 0 to 17 are folded, which covers any product of two reduced 571 bit elements
        // (at most 1141 bits, 18 words).
        final int len = Math.min(words.length, 18);
        if (len > 8) {
            // fold one word above word 8 back into the lower words at every loop pass
            for (int i = len - 1; i > 8; i--) {
                final long q = words[i];
                // Bit 64*i + k lands 571 bits lower; 64*i - 571 = 64*(i-9) + 5, so the reduction
                // terms x^0, x^2, x^5, x^10 appear here shifted by 5, giving shifts 5, 7, 10 and
                // 15.
                words[i - 9] ^= (q << 5) ^ (q << 7) ^ (q << 10) ^ (q << 15);
                // These are the bits of the same shifts that cross into the next word: 64-5=59,
                // 64-7=57, 64-10=54, 64-15=49.
                words[i - 8] ^= (q >>> 59) ^ (q >>> 57) ^ (q >>> 54) ^ (q >>> 49);
            }
            // reduce leftover bits from word 8
            final long leftOvers = words[8] >>> 59;
            words[0] ^= leftOvers ^ (leftOvers << 2) ^ (leftOvers << 5) ^ (leftOvers << 10);
            words[8] &= TOP_MASK;

            // The result is cut to 9 words (576 bits), dropping the words that were folded away.
            polynomial.words = BinaryPolynomial.copyPrefix(words, 9);
        }
        return polynomial;
    }

    @Override
    public final int getTrace(final BinaryFieldElement elem) {
        int result = 0;
        long[] words = elem.polynomial.words;
        if (words.length > 8) {
            // The trace is read from bits 0, 561 and 569 only; these are bits 49 and 57 of word 8.
            result = (int) ((words[0] ^ (words[8] >>> 49) ^ (words[8] >>> 57)) & 0x01L);
        } else if (words.length > 0) {
            result = (int) (words[0] & 0x01L);
        }
        return result;
    }

    @Override
    public final String toString() {
        return "NIST F_2^571";
    }

    private static final long TOP_MASK = FieldTables.longMasks[59]; // keeps the lower 59 bits of the top word
}
