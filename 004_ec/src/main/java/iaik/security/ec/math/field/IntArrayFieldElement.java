/*
 * Fixed-width unsigned multiprecision arithmetic on little-endian arrays of 32-bit words, with
 * word 0 the least significant, and every operation fully unrolled over 14 or 15 words. Each word
 * is widened to an unsigned long with the 0xffffffffL mask, and carries move between words by
 * shifting that long right by 32. Elements normally hold 15 words, but multiplyTo and squareTo
 * install 28-word double-width results. The Montgomery steps, highPart and shiftLeftWideAssign
 * read or write indices up to 27, so they need such a long array. The in-place methods pass the
 * receiver to static ...To helpers as both source and destination, and each helper is written so
 * that this aliasing leaves the result unchanged.
 */
package iaik.security.ec.math.field;

import java.math.BigInteger;

/**
 * The value lives in the inherited words array and, for subtraction results, in the inherited
 * negative flag; most arithmetic looks only at words 0 to 13, while word 14 mainly carries
 * overflow and the top bit of doubling and shifting.
 */
final class IntArrayFieldElement extends WordInteger {
    /**
     * Leaves words unassigned; square and multiply use it only because squareTo and multiplyTo
     * then assign a fresh 28-word array.
     */
    private IntArrayFieldElement() {}

    /**
     * Stores the caller's array itself, so later in-place operations on this element also change
     * that array.
     */
    IntArrayFieldElement(final int[] words) {
        this.words = words;
    }

    /**
     * A zero value gets a fresh 15-word zero array; any other value is passed to fromBytes as the
     * big-endian two's-complement bytes that BigInteger.toByteArray returns.
     */
    IntArrayFieldElement(final BigInteger i) {
        this.words = (i.signum() != 0) ? fromBytes(i.toByteArray())
                                       : new int[15];
    }

    IntArrayFieldElement(final byte[] b) {
        this.words = fromBytes(b);
    }

    @Override
    public final int wordCount() {
        // The count is a constant, even after multiply or square has replaced words with a 28-word
        // array.
        return 15;
    }

    // adds the low 14 words of the addend and keeps the words from index 14
    // upwards, shifted down by 14 words
    @Override
    public final void montgomeryAddLowAndShift(final WordInteger addend) {
        // This array must have at least 28 words, because indices 14 to 27 are read below; the
        // addend needs only words 0 to 13.
        final int[] a = this.words;
        final int[] b = addend.words;

        // The sums of words 0 to 13 are never stored; the chain runs only so that its carry out of
        // word 13 can be added into the shifted high part.
        long sum = (a[0] & 0xffffffffL) + (b[0] & 0xffffffffL);
        sum = (sum >>> 32) + ((a[1] & 0xffffffffL) + (b[1] & 0xffffffffL));
        sum = (sum >>> 32) + ((a[2] & 0xffffffffL) + (b[2] & 0xffffffffL));
        sum = (sum >>> 32) + ((a[3] & 0xffffffffL) + (b[3] & 0xffffffffL));
        sum = (sum >>> 32) + ((a[4] & 0xffffffffL) + (b[4] & 0xffffffffL));
        sum = (sum >>> 32) + ((a[5] & 0xffffffffL) + (b[5] & 0xffffffffL));
        sum = (sum >>> 32) + ((a[6] & 0xffffffffL) + (b[6] & 0xffffffffL));
        sum = (sum >>> 32) + ((a[7] & 0xffffffffL) + (b[7] & 0xffffffffL));
        sum = (sum >>> 32) + ((a[8] & 0xffffffffL) + (b[8] & 0xffffffffL));
        sum = (sum >>> 32) + ((a[9] & 0xffffffffL) + (b[9] & 0xffffffffL));
        sum = (sum >>> 32) + ((a[10] & 0xffffffffL) + (b[10] & 0xffffffffL));
        sum = (sum >>> 32) + ((a[11] & 0xffffffffL) + (b[11] & 0xffffffffL));
        sum = (sum >>> 32) + ((a[12] & 0xffffffffL) + (b[12] & 0xffffffffL));
        sum = (sum >>> 32) + ((a[13] & 0xffffffffL) + (b[13] & 0xffffffffL));

        // Each high word a[14 + i] is added to the running carry and written to a[i], which moves
        // the upper half down by 14 words. The write to a[i] happens after a[i] was last read in
        // the low chain, so the order is harmless.
        sum = (sum >>> 32) + (a[14] & 0xffffffffL);
        a[0] = (int) sum;
        sum = (sum >>> 32) + (a[15] & 0xffffffffL);
        a[1] = (int) sum;
        sum = (sum >>> 32) + (a[16] & 0xffffffffL);
        a[2] = (int) sum;
        sum = (sum >>> 32) + (a[17] & 0xffffffffL);
        a[3] = (int) sum;
        sum = (sum >>> 32) + (a[18] & 0xffffffffL);
        a[4] = (int) sum;
        sum = (sum >>> 32) + (a[19] & 0xffffffffL);
        a[5] = (int) sum;
        sum = (sum >>> 32) + (a[20] & 0xffffffffL);
        a[6] = (int) sum;
        sum = (sum >>> 32) + (a[21] & 0xffffffffL);
        a[7] = (int) sum;
        sum = (sum >>> 32) + (a[22] & 0xffffffffL);
        a[8] = (int) sum;
        sum = (sum >>> 32) + (a[23] & 0xffffffffL);
        a[9] = (int) sum;
        sum = (sum >>> 32) + (a[24] & 0xffffffffL);
        a[10] = (int) sum;
        sum = (sum >>> 32) + (a[25] & 0xffffffffL);
        a[11] = (int) sum;
        sum = (sum >>> 32) + (a[26] & 0xffffffffL);
        a[12] = (int) sum;
        sum = (sum >>> 32) + (a[27] & 0xffffffffL);
        a[13] = (int) sum;
        // The last carry becomes the new word 14; words 15 to 27 still hold their old values after
        // the shift.
        a[14] = (int) (sum >>> 32);
    }

    /**
     * Adds words 0 to 14 with carry propagation and writes the sum to result. Each s[i] is written
     * only after a[i] and b[i] have been read, so result may be the same object as either addend.
     */
    private static void addTo(final IntArrayFieldElement result,
        final IntArrayFieldElement addend1, final WordInteger addend2) {
        final int[] s = result.words;
        final int[] a = addend1.words;
        final int[] b = addend2.words;

        // Each step is at most (2^32 - 1) + (2^32 - 1) + 1, which stays below 2^33, so the long
        // never overflows and its top half is always 0 or 1.
        long sum = (a[0] & 0xffffffffL) + (b[0] & 0xffffffffL);
        s[0] = (int) sum;
        sum = (sum >>> 32) + ((a[1] & 0xffffffffL) + (b[1] & 0xffffffffL));
        s[1] = (int) sum;
        sum = (sum >>> 32) + ((a[2] & 0xffffffffL) + (b[2] & 0xffffffffL));
        s[2] = (int) sum;
        sum = (sum >>> 32) + ((a[3] & 0xffffffffL) + (b[3] & 0xffffffffL));
        s[3] = (int) sum;
        sum = (sum >>> 32) + ((a[4] & 0xffffffffL) + (b[4] & 0xffffffffL));
        s[4] = (int) sum;

        sum = (sum >>> 32) + ((a[5] & 0xffffffffL) + (b[5] & 0xffffffffL));
        s[5] = (int) sum;
        sum = (sum >>> 32) + ((a[6] & 0xffffffffL) + (b[6] & 0xffffffffL));
        s[6] = (int) sum;
        sum = (sum >>> 32) + ((a[7] & 0xffffffffL) + (b[7] & 0xffffffffL));
        s[7] = (int) sum;
        sum = (sum >>> 32) + ((a[8] & 0xffffffffL) + (b[8] & 0xffffffffL));
        s[8] = (int) sum;

        sum = (sum >>> 32) + ((a[9] & 0xffffffffL) + (b[9] & 0xffffffffL));
        s[9] = (int) sum;
        sum = (sum >>> 32) + ((a[10] & 0xffffffffL) + (b[10] & 0xffffffffL));
        s[10] = (int) sum;
        sum = (sum >>> 32) + ((a[11] & 0xffffffffL) + (b[11] & 0xffffffffL));
        s[11] = (int) sum;
        sum = (sum >>> 32) + ((a[12] & 0xffffffffL) + (b[12] & 0xffffffffL));
        s[12] = (int) sum;

        sum = (sum >>> 32) + ((a[13] & 0xffffffffL) + (b[13] & 0xffffffffL));
        s[13] = (int) sum;
        // Any carry out of word 14 is dropped, so the sum is taken modulo 2^480.
        sum = (sum >>> 32) + ((a[14] & 0xffffffffL) + (b[14] & 0xffffffffL));
        s[14] = (int) sum;
    }

    @Override
    public final void addAssign(final WordInteger addend) {
        addTo(this, this, addend);
    }

    /**
     * Subtracts words 0 to 14 with borrow propagation. The signed shift ss >> 63 turns a negative
     * step into a borrow of -1 and a non-negative step into 0, and that value is added into the
     * next word's difference.
     */
    private static void subtractTo(final IntArrayFieldElement result,
        final IntArrayFieldElement minuend,
        final WordInteger subtrahend) {
        final int[] diff = result.words;
        final int[] m = minuend.words;
        final int[] s = subtrahend.words;

        // Example: with m[0] = 0 and s[0] = 1, ss is -1, diff[0] becomes 0xffffffff, and the next
        // step starts with -1.
        long ss = (m[0] & 0xffffffffL) - (s[0] & 0xffffffffL);
        diff[0] = (int) ss;
        ss = (ss >> 63) + ((m[1] & 0xffffffffL) - (s[1] & 0xffffffffL));
        diff[1] = (int) ss;
        ss = (ss >> 63) + ((m[2] & 0xffffffffL) - (s[2] & 0xffffffffL));
        diff[2] = (int) ss;
        ss = (ss >> 63) + ((m[3] & 0xffffffffL) - (s[3] & 0xffffffffL));
        diff[3] = (int) ss;
        ss = (ss >> 63) + ((m[4] & 0xffffffffL) - (s[4] & 0xffffffffL));
        diff[4] = (int) ss;

        ss = (ss >> 63) + ((m[5] & 0xffffffffL) - (s[5] & 0xffffffffL));
        diff[5] = (int) ss;
        ss = (ss >> 63) + ((m[6] & 0xffffffffL) - (s[6] & 0xffffffffL));
        diff[6] = (int) ss;
        ss = (ss >> 63) + ((m[7] & 0xffffffffL) - (s[7] & 0xffffffffL));
        diff[7] = (int) ss;
        ss = (ss >> 63) + ((m[8] & 0xffffffffL) - (s[8] & 0xffffffffL));
        diff[8] = (int) ss;

        ss = (ss >> 63) + ((m[9] & 0xffffffffL) - (s[9] & 0xffffffffL));
        diff[9] = (int) ss;
        ss = (ss >> 63) + ((m[10] & 0xffffffffL) - (s[10] & 0xffffffffL));
        diff[10] = (int) ss;
        ss = (ss >> 63) + ((m[11] & 0xffffffffL) - (s[11] & 0xffffffffL));
        diff[11] = (int) ss;
        ss = (ss >> 63) + ((m[12] & 0xffffffffL) - (s[12] & 0xffffffffL));
        diff[12] = (int) ss;

        ss = (ss >> 63) + ((m[13] & 0xffffffffL) - (s[13] & 0xffffffffL));
        diff[13] = (int) ss;
        ss = (ss >> 63) + ((m[14] & 0xffffffffL) - (s[14] & 0xffffffffL));
        diff[14] = (int) ss;

        // A borrow left after word 14 means the minuend was smaller, and the flag records that;
        // the words then hold the 480-bit two's-complement wraparound.
        result.negative = ss < 0;
    }

    @Override
    public final void subtractAssign(final WordInteger subtrahend) {
        subtractTo(this, this, subtrahend);
    }

    // adds a * b (14 words) to prod, starting at word i
    private static void mulAddRow(final int[] prod, final int[] b,
        final long a,
        final int i) {
        // Adds the 14-word b times the single word a into prod at offsets i to i + 13, then stores
        // the final carry at prod[i + 14]. The caller must ensure prod has at least i + 15 words.
        int k = i;
        long prodLimb = 0;

        // The worst case is prod word plus the product plus the carry: (2^32 - 1) + (2^32 - 1)^2 +
        // (2^32 - 1) = 2^64 - 1. That fits an unsigned 64-bit value, which is why the carry is
        // taken with >>> and not >>.
        prodLimb += (prod[k] & 0xffffffffL) + (a * (b[0] & 0xffffffffL));
        prod[k++] = (int) prodLimb;
        prodLimb = (prodLimb >>> 32) + ((prod[k] & 0xffffffffL) + (a * (b[1] & 0xffffffffL)));
        prod[k++] = (int) prodLimb;
        prodLimb = (prodLimb >>> 32) + ((prod[k] & 0xffffffffL) + (a * (b[2] & 0xffffffffL)));
        prod[k++] = (int) prodLimb;
        prodLimb = (prodLimb >>> 32) + ((prod[k] & 0xffffffffL) + (a * (b[3] & 0xffffffffL)));
        prod[k++] = (int) prodLimb;
        prodLimb = (prodLimb >>> 32) + ((prod[k] & 0xffffffffL) + (a * (b[4] & 0xffffffffL)));
        prod[k++] = (int) prodLimb;

        prodLimb = (prodLimb >>> 32) + ((prod[k] & 0xffffffffL) + (a * (b[5] & 0xffffffffL)));
        prod[k++] = (int) prodLimb;
        prodLimb = (prodLimb >>> 32) + ((prod[k] & 0xffffffffL) + (a * (b[6] & 0xffffffffL)));
        prod[k++] = (int) prodLimb;
        prodLimb = (prodLimb >>> 32) + ((prod[k] & 0xffffffffL) + (a * (b[7] & 0xffffffffL)));
        prod[k++] = (int) prodLimb;
        prodLimb = (prodLimb >>> 32) + ((prod[k] & 0xffffffffL) + (a * (b[8] & 0xffffffffL)));
        prod[k++] = (int) prodLimb;

        prodLimb = (prodLimb >>> 32) + ((prod[k] & 0xffffffffL) + (a * (b[9] & 0xffffffffL)));
        prod[k++] = (int) prodLimb;
        prodLimb = (prodLimb >>> 32) + ((prod[k] & 0xffffffffL) + (a * (b[10] & 0xffffffffL)));
        prod[k++] = (int) prodLimb;
        prodLimb = (prodLimb >>> 32) + ((prod[k] & 0xffffffffL) + (a * (b[11] & 0xffffffffL)));
        prod[k++] = (int) prodLimb;
        prodLimb = (prodLimb >>> 32) + ((prod[k] & 0xffffffffL) + (a * (b[12] & 0xffffffffL)));
        prod[k++] = (int) prodLimb;

        prodLimb = (prodLimb >>> 32) + ((prod[k] & 0xffffffffL) + (a * (b[13] & 0xffffffffL)));
        prod[k++] = (int) prodLimb;
        // The carry is assigned and not added. Row i - 1 wrote at most up to prod[i + 13], so
        // prod[i + 14] is still zero when row i reaches it.
        prod[k] = (int) ((prodLimb >>> 32));
    }

    private static void multiplyTo(final IntArrayFieldElement product,
        final IntArrayFieldElement multiplicand,
        final IntArrayFieldElement multiplier) {
        // Schoolbook 14-by-14-word multiply into a new 28-word array; word 14 of both operands is
        // ignored. Because the output array is fresh, product may be the same object as either
        // operand.
        final int[] product_ = new int[28];

        final int[] multiplicand_ = multiplicand.words;
        final int[] multiplier_ = multiplier.words;

        // Row i adds multiplicand word i times the whole multiplier at offset i. For example, row
        // 13 covers indices 13 to 26 and puts its carry in index 27, the top of the 896-bit
        // product.
        mulAddRow(product_, multiplier_, (multiplicand_[0] & 0xffffffffL), 0);
        mulAddRow(product_, multiplier_, (multiplicand_[1] & 0xffffffffL), 1);
        mulAddRow(product_, multiplier_, (multiplicand_[2] & 0xffffffffL), 2);
        mulAddRow(product_, multiplier_, (multiplicand_[3] & 0xffffffffL), 3);

        mulAddRow(product_, multiplier_, (multiplicand_[4] & 0xffffffffL), 4);
        mulAddRow(product_, multiplier_, (multiplicand_[5] & 0xffffffffL), 5);
        mulAddRow(product_, multiplier_, (multiplicand_[6] & 0xffffffffL), 6);
        mulAddRow(product_, multiplier_, (multiplicand_[7] & 0xffffffffL), 7);

        mulAddRow(product_, multiplier_, (multiplicand_[8] & 0xffffffffL), 8);
        mulAddRow(product_, multiplier_, (multiplicand_[9] & 0xffffffffL), 9);
        mulAddRow(product_, multiplier_, (multiplicand_[10] & 0xffffffffL), 10);
        mulAddRow(product_, multiplier_, (multiplicand_[11] & 0xffffffffL), 11);

        mulAddRow(product_, multiplier_, (multiplicand_[12] & 0xffffffffL), 12);
        mulAddRow(product_, multiplier_, (multiplicand_[13] & 0xffffffffL), 13);

        // The receiver's array is replaced, not overwritten, so it now holds 28 words.
        product.words = product_;
    }

    @Override
    public final void multiplyAssign(final WordInteger e) {
        // The factor must be an IntArrayFieldElement; the cast fails for any other WordInteger.
        multiplyTo(this, this, (IntArrayFieldElement) e);
    }

    /**
     * Squares words 0 to 13 into a new 28-word array in two phases. First it sums each cross
     * product a[i] * a[j] with i < j once. Then it doubles that sum with a one-bit carry chain and
     * adds each square a[i]^2 at word 2i.
     */
    private static void squareTo(final IntArrayFieldElement result,
        final IntArrayFieldElement e) {
        final int[] a = e.words;
        // Cross products never land in r[0] or r[27], so those words stay zero until the second
        // phase.
        final int[] r = new int[28];
        long p;
        int c;
        int top;

        // cross products a[i] * a[j] with i < j
        p = (a[0] & 0xffffffffL) * (a[1] & 0xffffffffL);
        // Row 0 multiplies a[0] by a[1] to a[13] and starts at r[1], because the lowest product
        // with i < j sits at word 0 + 1.
        r[1] = (int) p;
        p = (p >>> 32) + (a[0] & 0xffffffffL) * (a[2] & 0xffffffffL);
        r[2] = (int) p;
        p = (p >>> 32) + (a[0] & 0xffffffffL) * (a[3] & 0xffffffffL);
        r[3] = (int) p;
        p = (p >>> 32) + (a[0] & 0xffffffffL) * (a[4] & 0xffffffffL);
        r[4] = (int) p;
        p = (p >>> 32) + (a[0] & 0xffffffffL) * (a[5] & 0xffffffffL);
        r[5] = (int) p;
        p = (p >>> 32) + (a[0] & 0xffffffffL) * (a[6] & 0xffffffffL);
        r[6] = (int) p;
        p = (p >>> 32) + (a[0] & 0xffffffffL) * (a[7] & 0xffffffffL);
        r[7] = (int) p;
        p = (p >>> 32) + (a[0] & 0xffffffffL) * (a[8] & 0xffffffffL);
        r[8] = (int) p;
        p = (p >>> 32) + (a[0] & 0xffffffffL) * (a[9] & 0xffffffffL);
        r[9] = (int) p;
        p = (p >>> 32) + (a[0] & 0xffffffffL) * (a[10] & 0xffffffffL);
        r[10] = (int) p;
        p = (p >>> 32) + (a[0] & 0xffffffffL) * (a[11] & 0xffffffffL);
        r[11] = (int) p;
        p = (p >>> 32) + (a[0] & 0xffffffffL) * (a[12] & 0xffffffffL);
        r[12] = (int) p;
        p = (p >>> 32) + (a[0] & 0xffffffffL) * (a[13] & 0xffffffffL);
        r[13] = (int) p;
        // Each row's final carry is assigned, not added, because no earlier row has written that
        // word yet. Here that word is r[14].
        r[14] = (int) (p >>> 32);

        // Row i starts at r[2i + 1] and adds into words already written by earlier rows. The bound
        // (2^32 - 1) + (2^32 - 1) + (2^32 - 1)^2 = 2^64 - 1 keeps every step within an unsigned
        // long.
        p = (r[3] & 0xffffffffL) + (a[1] & 0xffffffffL) * (a[2] & 0xffffffffL);
        r[3] = (int) p;
        p = (p >>> 32) + ((r[4] & 0xffffffffL) + (a[1] & 0xffffffffL) * (a[3] & 0xffffffffL));
        r[4] = (int) p;
        p = (p >>> 32) + ((r[5] & 0xffffffffL) + (a[1] & 0xffffffffL) * (a[4] & 0xffffffffL));
        r[5] = (int) p;
        p = (p >>> 32) + ((r[6] & 0xffffffffL) + (a[1] & 0xffffffffL) * (a[5] & 0xffffffffL));
        r[6] = (int) p;
        p = (p >>> 32) + ((r[7] & 0xffffffffL) + (a[1] & 0xffffffffL) * (a[6] & 0xffffffffL));
        r[7] = (int) p;
        p = (p >>> 32) + ((r[8] & 0xffffffffL) + (a[1] & 0xffffffffL) * (a[7] & 0xffffffffL));
        r[8] = (int) p;
        p = (p >>> 32) + ((r[9] & 0xffffffffL) + (a[1] & 0xffffffffL) * (a[8] & 0xffffffffL));
        r[9] = (int) p;
        p = (p >>> 32) + ((r[10] & 0xffffffffL) + (a[1] & 0xffffffffL) * (a[9] & 0xffffffffL));
        r[10] = (int) p;
        p = (p >>> 32) + ((r[11] & 0xffffffffL) + (a[1] & 0xffffffffL) * (a[10] & 0xffffffffL));
        r[11] = (int) p;
        p = (p >>> 32) + ((r[12] & 0xffffffffL) + (a[1] & 0xffffffffL) * (a[11] & 0xffffffffL));
        r[12] = (int) p;
        p = (p >>> 32) + ((r[13] & 0xffffffffL) + (a[1] & 0xffffffffL) * (a[12] & 0xffffffffL));
        r[13] = (int) p;
        p = (p >>> 32) + ((r[14] & 0xffffffffL) + (a[1] & 0xffffffffL) * (a[13] & 0xffffffffL));
        r[14] = (int) p;
        r[15] = (int) (p >>> 32);

        p = (r[5] & 0xffffffffL) + (a[2] & 0xffffffffL) * (a[3] & 0xffffffffL);
        r[5] = (int) p;
        p = (p >>> 32) + ((r[6] & 0xffffffffL) + (a[2] & 0xffffffffL) * (a[4] & 0xffffffffL));
        r[6] = (int) p;
        p = (p >>> 32) + ((r[7] & 0xffffffffL) + (a[2] & 0xffffffffL) * (a[5] & 0xffffffffL));
        r[7] = (int) p;
        p = (p >>> 32) + ((r[8] & 0xffffffffL) + (a[2] & 0xffffffffL) * (a[6] & 0xffffffffL));
        r[8] = (int) p;
        p = (p >>> 32) + ((r[9] & 0xffffffffL) + (a[2] & 0xffffffffL) * (a[7] & 0xffffffffL));
        r[9] = (int) p;
        p = (p >>> 32) + ((r[10] & 0xffffffffL) + (a[2] & 0xffffffffL) * (a[8] & 0xffffffffL));
        r[10] = (int) p;
        p = (p >>> 32) + ((r[11] & 0xffffffffL) + (a[2] & 0xffffffffL) * (a[9] & 0xffffffffL));
        r[11] = (int) p;
        p = (p >>> 32) + ((r[12] & 0xffffffffL) + (a[2] & 0xffffffffL) * (a[10] & 0xffffffffL));
        r[12] = (int) p;
        p = (p >>> 32) + ((r[13] & 0xffffffffL) + (a[2] & 0xffffffffL) * (a[11] & 0xffffffffL));
        r[13] = (int) p;
        p = (p >>> 32) + ((r[14] & 0xffffffffL) + (a[2] & 0xffffffffL) * (a[12] & 0xffffffffL));
        r[14] = (int) p;
        p = (p >>> 32) + ((r[15] & 0xffffffffL) + (a[2] & 0xffffffffL) * (a[13] & 0xffffffffL));
        r[15] = (int) p;
        r[16] = (int) (p >>> 32);

        p = (r[7] & 0xffffffffL) + (a[3] & 0xffffffffL) * (a[4] & 0xffffffffL);
        r[7] = (int) p;
        p = (p >>> 32) + ((r[8] & 0xffffffffL) + (a[3] & 0xffffffffL) * (a[5] & 0xffffffffL));
        r[8] = (int) p;
        p = (p >>> 32) + ((r[9] & 0xffffffffL) + (a[3] & 0xffffffffL) * (a[6] & 0xffffffffL));
        r[9] = (int) p;
        p = (p >>> 32) + ((r[10] & 0xffffffffL) + (a[3] & 0xffffffffL) * (a[7] & 0xffffffffL));
        r[10] = (int) p;
        p = (p >>> 32) + ((r[11] & 0xffffffffL) + (a[3] & 0xffffffffL) * (a[8] & 0xffffffffL));
        r[11] = (int) p;
        p = (p >>> 32) + ((r[12] & 0xffffffffL) + (a[3] & 0xffffffffL) * (a[9] & 0xffffffffL));
        r[12] = (int) p;
        p = (p >>> 32) + ((r[13] & 0xffffffffL) + (a[3] & 0xffffffffL) * (a[10] & 0xffffffffL));
        r[13] = (int) p;
        p = (p >>> 32) + ((r[14] & 0xffffffffL) + (a[3] & 0xffffffffL) * (a[11] & 0xffffffffL));
        r[14] = (int) p;
        p = (p >>> 32) + ((r[15] & 0xffffffffL) + (a[3] & 0xffffffffL) * (a[12] & 0xffffffffL));
        r[15] = (int) p;
        p = (p >>> 32) + ((r[16] & 0xffffffffL) + (a[3] & 0xffffffffL) * (a[13] & 0xffffffffL));
        r[16] = (int) p;
        r[17] = (int) (p >>> 32);

        p = (r[9] & 0xffffffffL) + (a[4] & 0xffffffffL) * (a[5] & 0xffffffffL);
        r[9] = (int) p;
        p = (p >>> 32) + ((r[10] & 0xffffffffL) + (a[4] & 0xffffffffL) * (a[6] & 0xffffffffL));
        r[10] = (int) p;
        p = (p >>> 32) + ((r[11] & 0xffffffffL) + (a[4] & 0xffffffffL) * (a[7] & 0xffffffffL));
        r[11] = (int) p;
        p = (p >>> 32) + ((r[12] & 0xffffffffL) + (a[4] & 0xffffffffL) * (a[8] & 0xffffffffL));
        r[12] = (int) p;
        p = (p >>> 32) + ((r[13] & 0xffffffffL) + (a[4] & 0xffffffffL) * (a[9] & 0xffffffffL));
        r[13] = (int) p;
        p = (p >>> 32) + ((r[14] & 0xffffffffL) + (a[4] & 0xffffffffL) * (a[10] & 0xffffffffL));
        r[14] = (int) p;
        p = (p >>> 32) + ((r[15] & 0xffffffffL) + (a[4] & 0xffffffffL) * (a[11] & 0xffffffffL));
        r[15] = (int) p;
        p = (p >>> 32) + ((r[16] & 0xffffffffL) + (a[4] & 0xffffffffL) * (a[12] & 0xffffffffL));
        r[16] = (int) p;
        p = (p >>> 32) + ((r[17] & 0xffffffffL) + (a[4] & 0xffffffffL) * (a[13] & 0xffffffffL));
        r[17] = (int) p;
        r[18] = (int) (p >>> 32);

        p = (r[11] & 0xffffffffL) + (a[5] & 0xffffffffL) * (a[6] & 0xffffffffL);
        r[11] = (int) p;
        p = (p >>> 32) + ((r[12] & 0xffffffffL) + (a[5] & 0xffffffffL) * (a[7] & 0xffffffffL));
        r[12] = (int) p;
        p = (p >>> 32) + ((r[13] & 0xffffffffL) + (a[5] & 0xffffffffL) * (a[8] & 0xffffffffL));
        r[13] = (int) p;
        p = (p >>> 32) + ((r[14] & 0xffffffffL) + (a[5] & 0xffffffffL) * (a[9] & 0xffffffffL));
        r[14] = (int) p;
        p = (p >>> 32) + ((r[15] & 0xffffffffL) + (a[5] & 0xffffffffL) * (a[10] & 0xffffffffL));
        r[15] = (int) p;
        p = (p >>> 32) + ((r[16] & 0xffffffffL) + (a[5] & 0xffffffffL) * (a[11] & 0xffffffffL));
        r[16] = (int) p;
        p = (p >>> 32) + ((r[17] & 0xffffffffL) + (a[5] & 0xffffffffL) * (a[12] & 0xffffffffL));
        r[17] = (int) p;
        p = (p >>> 32) + ((r[18] & 0xffffffffL) + (a[5] & 0xffffffffL) * (a[13] & 0xffffffffL));
        r[18] = (int) p;
        r[19] = (int) (p >>> 32);

        p = (r[13] & 0xffffffffL) + (a[6] & 0xffffffffL) * (a[7] & 0xffffffffL);
        r[13] = (int) p;
        p = (p >>> 32) + ((r[14] & 0xffffffffL) + (a[6] & 0xffffffffL) * (a[8] & 0xffffffffL));
        r[14] = (int) p;
        p = (p >>> 32) + ((r[15] & 0xffffffffL) + (a[6] & 0xffffffffL) * (a[9] & 0xffffffffL));
        r[15] = (int) p;
        p = (p >>> 32) + ((r[16] & 0xffffffffL) + (a[6] & 0xffffffffL) * (a[10] & 0xffffffffL));
        r[16] = (int) p;
        p = (p >>> 32) + ((r[17] & 0xffffffffL) + (a[6] & 0xffffffffL) * (a[11] & 0xffffffffL));
        r[17] = (int) p;
        p = (p >>> 32) + ((r[18] & 0xffffffffL) + (a[6] & 0xffffffffL) * (a[12] & 0xffffffffL));
        r[18] = (int) p;
        p = (p >>> 32) + ((r[19] & 0xffffffffL) + (a[6] & 0xffffffffL) * (a[13] & 0xffffffffL));
        r[19] = (int) p;
        r[20] = (int) (p >>> 32);

        p = (r[15] & 0xffffffffL) + (a[7] & 0xffffffffL) * (a[8] & 0xffffffffL);
        r[15] = (int) p;
        p = (p >>> 32) + ((r[16] & 0xffffffffL) + (a[7] & 0xffffffffL) * (a[9] & 0xffffffffL));
        r[16] = (int) p;
        p = (p >>> 32) + ((r[17] & 0xffffffffL) + (a[7] & 0xffffffffL) * (a[10] & 0xffffffffL));
        r[17] = (int) p;
        p = (p >>> 32) + ((r[18] & 0xffffffffL) + (a[7] & 0xffffffffL) * (a[11] & 0xffffffffL));
        r[18] = (int) p;
        p = (p >>> 32) + ((r[19] & 0xffffffffL) + (a[7] & 0xffffffffL) * (a[12] & 0xffffffffL));
        r[19] = (int) p;
        p = (p >>> 32) + ((r[20] & 0xffffffffL) + (a[7] & 0xffffffffL) * (a[13] & 0xffffffffL));
        r[20] = (int) p;
        r[21] = (int) (p >>> 32);

        p = (r[17] & 0xffffffffL) + (a[8] & 0xffffffffL) * (a[9] & 0xffffffffL);
        r[17] = (int) p;
        p = (p >>> 32) + ((r[18] & 0xffffffffL) + (a[8] & 0xffffffffL) * (a[10] & 0xffffffffL));
        r[18] = (int) p;
        p = (p >>> 32) + ((r[19] & 0xffffffffL) + (a[8] & 0xffffffffL) * (a[11] & 0xffffffffL));
        r[19] = (int) p;
        p = (p >>> 32) + ((r[20] & 0xffffffffL) + (a[8] & 0xffffffffL) * (a[12] & 0xffffffffL));
        r[20] = (int) p;
        p = (p >>> 32) + ((r[21] & 0xffffffffL) + (a[8] & 0xffffffffL) * (a[13] & 0xffffffffL));
        r[21] = (int) p;
        r[22] = (int) (p >>> 32);

        p = (r[19] & 0xffffffffL) + (a[9] & 0xffffffffL) * (a[10] & 0xffffffffL);
        r[19] = (int) p;
        p = (p >>> 32) + ((r[20] & 0xffffffffL) + (a[9] & 0xffffffffL) * (a[11] & 0xffffffffL));
        r[20] = (int) p;
        p = (p >>> 32) + ((r[21] & 0xffffffffL) + (a[9] & 0xffffffffL) * (a[12] & 0xffffffffL));
        r[21] = (int) p;
        p = (p >>> 32) + ((r[22] & 0xffffffffL) + (a[9] & 0xffffffffL) * (a[13] & 0xffffffffL));
        r[22] = (int) p;
        r[23] = (int) (p >>> 32);

        p = (r[21] & 0xffffffffL) + (a[10] & 0xffffffffL) * (a[11] & 0xffffffffL);
        r[21] = (int) p;
        p = (p >>> 32) + ((r[22] & 0xffffffffL) + (a[10] & 0xffffffffL) * (a[12] & 0xffffffffL));
        r[22] = (int) p;
        p = (p >>> 32) + ((r[23] & 0xffffffffL) + (a[10] & 0xffffffffL) * (a[13] & 0xffffffffL));
        r[23] = (int) p;
        r[24] = (int) (p >>> 32);

        p = (r[23] & 0xffffffffL) + (a[11] & 0xffffffffL) * (a[12] & 0xffffffffL);
        r[23] = (int) p;
        p = (p >>> 32) + ((r[24] & 0xffffffffL) + (a[11] & 0xffffffffL) * (a[13] & 0xffffffffL));
        r[24] = (int) p;
        r[25] = (int) (p >>> 32);

        // The last row has a single cross product, a[12] * a[13], which lands at r[25] with its
        // carry in r[26].
        p = (r[25] & 0xffffffffL) + (a[12] & 0xffffffffL) * (a[13] & 0xffffffffL);
        r[25] = (int) p;
        r[26] = (int) (p >>> 32);

        // double the cross products and add the squares a[i] * a[i]
        c = r[0];
        // Doubling happens word by word: (c << 1) | top shifts the word left and brings in the bit
        // that fell off the word below. Word 0 has no incoming bit, and its square a[0]^2 is added
        // here.
        p = (a[0] & 0xffffffffL) * (a[0] & 0xffffffffL) + ((c << 1) & 0xffffffffL);
        r[0] = (int) p;
        // Saves the bit shifted out of the top of this word, for use as the low bit of the next
        // doubled word.
        top = c >>> 31;

        c = r[1];
        // Odd word positions receive no square term, because a[i]^2 always lands at the even word
        // 2i.
        p = (p >>> 32) + (((c << 1) | top) & 0xffffffffL);
        r[1] = (int) p;
        top = c >>> 31;

        c = r[2];
        // Worst case: a square below 2^64 - 2^33 + 2, plus a doubled word below 2^32, plus a carry
        // below 2^32, still fits in 64 unsigned bits.
        p = (p >>> 32) + ((a[1] & 0xffffffffL) * (a[1] & 0xffffffffL) + (((c << 1) | top) & 0xffffffffL));
        r[2] = (int) p;
        top = c >>> 31;

        c = r[3];
        p = (p >>> 32) + (((c << 1) | top) & 0xffffffffL);
        r[3] = (int) p;
        top = c >>> 31;

        c = r[4];
        p = (p >>> 32) + ((a[2] & 0xffffffffL) * (a[2] & 0xffffffffL) + (((c << 1) | top) & 0xffffffffL));
        r[4] = (int) p;
        top = c >>> 31;

        c = r[5];
        p = (p >>> 32) + (((c << 1) | top) & 0xffffffffL);
        r[5] = (int) p;
        top = c >>> 31;

        c = r[6];
        p = (p >>> 32) + ((a[3] & 0xffffffffL) * (a[3] & 0xffffffffL) + (((c << 1) | top) & 0xffffffffL));
        r[6] = (int) p;
        top = c >>> 31;

        c = r[7];
        p = (p >>> 32) + (((c << 1) | top) & 0xffffffffL);
        r[7] = (int) p;
        top = c >>> 31;

        c = r[8];
        p = (p >>> 32) + ((a[4] & 0xffffffffL) * (a[4] & 0xffffffffL) + (((c << 1) | top) & 0xffffffffL));
        r[8] = (int) p;
        top = c >>> 31;

        c = r[9];
        p = (p >>> 32) + (((c << 1) | top) & 0xffffffffL);
        r[9] = (int) p;
        top = c >>> 31;

        c = r[10];
        p = (p >>> 32) + ((a[5] & 0xffffffffL) * (a[5] & 0xffffffffL) + (((c << 1) | top) & 0xffffffffL));
        r[10] = (int) p;
        top = c >>> 31;

        c = r[11];
        p = (p >>> 32) + (((c << 1) | top) & 0xffffffffL);
        r[11] = (int) p;
        top = c >>> 31;

        c = r[12];
        p = (p >>> 32) + ((a[6] & 0xffffffffL) * (a[6] & 0xffffffffL) + (((c << 1) | top) & 0xffffffffL));
        r[12] = (int) p;
        top = c >>> 31;

        c = r[13];
        p = (p >>> 32) + (((c << 1) | top) & 0xffffffffL);
        r[13] = (int) p;
        top = c >>> 31;

        c = r[14];
        p = (p >>> 32) + ((a[7] & 0xffffffffL) * (a[7] & 0xffffffffL) + (((c << 1) | top) & 0xffffffffL));
        r[14] = (int) p;
        top = c >>> 31;

        c = r[15];
        p = (p >>> 32) + (((c << 1) | top) & 0xffffffffL);
        r[15] = (int) p;
        top = c >>> 31;

        c = r[16];
        p = (p >>> 32) + ((a[8] & 0xffffffffL) * (a[8] & 0xffffffffL) + (((c << 1) | top) & 0xffffffffL));
        r[16] = (int) p;
        top = c >>> 31;

        c = r[17];
        p = (p >>> 32) + (((c << 1) | top) & 0xffffffffL);
        r[17] = (int) p;
        top = c >>> 31;

        c = r[18];
        p = (p >>> 32) + ((a[9] & 0xffffffffL) * (a[9] & 0xffffffffL) + (((c << 1) | top) & 0xffffffffL));
        r[18] = (int) p;
        top = c >>> 31;

        c = r[19];
        p = (p >>> 32) + (((c << 1) | top) & 0xffffffffL);
        r[19] = (int) p;
        top = c >>> 31;

        c = r[20];
        p = (p >>> 32) + ((a[10] & 0xffffffffL) * (a[10] & 0xffffffffL) + (((c << 1) | top) & 0xffffffffL));
        r[20] = (int) p;
        top = c >>> 31;

        c = r[21];
        p = (p >>> 32) + (((c << 1) | top) & 0xffffffffL);
        r[21] = (int) p;
        top = c >>> 31;

        c = r[22];
        p = (p >>> 32) + ((a[11] & 0xffffffffL) * (a[11] & 0xffffffffL) + (((c << 1) | top) & 0xffffffffL));
        r[22] = (int) p;
        top = c >>> 31;

        c = r[23];
        p = (p >>> 32) + (((c << 1) | top) & 0xffffffffL);
        r[23] = (int) p;
        top = c >>> 31;

        c = r[24];
        p = (p >>> 32) + ((a[12] & 0xffffffffL) * (a[12] & 0xffffffffL) + (((c << 1) | top) & 0xffffffffL));
        r[24] = (int) p;
        top = c >>> 31;

        c = r[25];
        p = (p >>> 32) + (((c << 1) | top) & 0xffffffffL);
        r[25] = (int) p;
        top = c >>> 31;

        c = r[26];
        p = (p >>> 32) + ((a[13] & 0xffffffffL) * (a[13] & 0xffffffffL) + (((c << 1) | top) & 0xffffffffL));
        r[26] = (int) p;
        top = c >>> 31;

        // r[27] was still zero, so this is the final carry plus the last shifted-out bit.
        r[27] = (int) ((p >>> 32) + (((r[27] << 1) | top) & 0xffffffffL));
        // The receiver's array is replaced by the 28-word square, so result may be the same object
        // as e.
        result.words = r;
    }

    @Override
    public final void doubleAssign() {
        // Doubles in place; see doubleTo for why aliasing does not change the result.
        doubleTo(this, this);
    }

    /**
     * Shifts words 0 to 13 left by one bit into words 0 to 14. Word 14 of the operand is never
     * read, and the destination's word 14 gets only the top bit of word 13.
     */
    private static void doubleTo(final IntArrayFieldElement destination,
        final IntArrayFieldElement operand) {
        final int[] d = destination.words;
        final int[] o = operand.words;

        // Words are written from the top down, so o[i - 1] is still unread-over when d[i] needs
        // its high bit. That keeps the result unchanged when destination and operand are the same
        // element.
        d[14] = o[13] >>> 31;
        d[13] = (o[13] << 1) | (o[12] >>> 31);
        d[12] = (o[12] << 1) | (o[11] >>> 31);
        d[11] = (o[11] << 1) | (o[10] >>> 31);
        d[10] = (o[10] << 1) | (o[9] >>> 31);

        d[9] = (o[9] << 1) | (o[8] >>> 31);
        d[8] = (o[8] << 1) | (o[7] >>> 31);
        d[7] = (o[7] << 1) | (o[6] >>> 31);
        d[6] = (o[6] << 1) | (o[5] >>> 31);
        d[5] = (o[5] << 1) | (o[4] >>> 31);

        d[4] = (o[4] << 1) | (o[3] >>> 31);
        d[3] = (o[3] << 1) | (o[2] >>> 31);
        d[2] = (o[2] << 1) | (o[1] >>> 31);
        d[1] = (o[1] << 1) | (o[0] >>> 31);
        d[0] = (o[0] << 1);
    }

    @Override
    public final void shiftLeftWordAssign() {
        // Moves every word up one place, from the top down so that each word is read before it is
        // overwritten. The old word 14 is lost.
        final int[] a = this.words;

        a[14] = a[13];
        a[13] = a[12];
        a[12] = a[11];
        a[11] = a[10];

        a[10] = a[9];
        a[9] = a[8];
        a[8] = a[7];
        a[7] = a[6];
        a[6] = a[5];

        a[5] = a[4];
        a[4] = a[3];
        a[3] = a[2];
        a[2] = a[1];
        a[1] = a[0];

        a[0] = 0;
    }

    @Override
    public final void shiftRightAssign(final int y) {
        // The bits shifted out of the top of word i + 1 fill the top of word i. Java uses only the
        // low five bits of an int shift count.
        final int sl = 32 - (y & BIT_INDEX_MASK);
        final int[] r = this.words;
        // Runs from the bottom up, because r[i] needs the original r[i + 1], which has not yet
        // been overwritten.
        r[0] = (r[0] >>> y) | (r[1] << sl);
        r[1] = (r[1] >>> y) | (r[2] << sl);
        r[2] = (r[2] >>> y) | (r[3] << sl);
        r[3] = (r[3] >>> y) | (r[4] << sl);
        r[4] = (r[4] >>> y) | (r[5] << sl);
        r[5] = (r[5] >>> y) | (r[6] << sl);
        r[6] = (r[6] >>> y) | (r[7] << sl);
        r[7] = (r[7] >>> y) | (r[8] << sl);
        r[8] = (r[8] >>> y) | (r[9] << sl);
        r[9] = (r[9] >>> y) | (r[10] << sl);
        r[10] = (r[10] >>> y) | (r[11] << sl);
        r[11] = (r[11] >>> y) | (r[12] << sl);
        r[12] = (r[12] >>> y) | (r[13] << sl);
        r[13] = (r[13] >>> y) | (r[14] << sl);

        // Only the top word loses bits without a refill, so words above 14 are never read.
        r[14] = (r[14] >>> y);
    }

    @Override
    public final void halveAssign() {
        // Bottom up, like shiftRightAssign: bit 0 of a[i + 1] becomes bit 31 of a[i] before a[i +
        // 1] is itself shifted.
        final int[] a = this.words;

        a[0] = (a[0] >>> 1) | (a[1] << 31);
        a[1] = (a[1] >>> 1) | (a[2] << 31);
        a[2] = (a[2] >>> 1) | (a[3] << 31);
        a[3] = (a[3] >>> 1) | (a[4] << 31);
        a[4] = (a[4] >>> 1) | (a[5] << 31);
        a[5] = (a[5] >>> 1) | (a[6] << 31);
        a[6] = (a[6] >>> 1) | (a[7] << 31);
        a[7] = (a[7] >>> 1) | (a[8] << 31);
        a[8] = (a[8] >>> 1) | (a[9] << 31);
        a[9] = (a[9] >>> 1) | (a[10] << 31);
        a[10] = (a[10] >>> 1) | (a[11] << 31);
        a[11] = (a[11] >>> 1) | (a[12] << 31);
        a[12] = (a[12] >>> 1) | (a[13] << 31);
        a[13] = (a[13] >>> 1) | (a[14] << 31);

        // A logical shift, so a set top bit of word 14 is not copied back in.
        a[14] = (a[14] >>> 1);
    }

    /**
     * Shifts right by 32 bits; word 14 moves into word 13 and is cleared.
     */
    @Override
    public final void shiftRightWordAssign() {
        final int[] a = this.words;

        // Bottom-up order reads each a[i + 1] before it is overwritten. The old word 0 is dropped.
        a[0] = a[1];
        a[1] = a[2];
        a[2] = a[3];
        a[3] = a[4];
        a[4] = a[5];
        a[5] = a[6];
        a[6] = a[7];
        a[7] = a[8];
        a[8] = a[9];
        a[9] = a[10];
        a[10] = a[11];
        a[11] = a[12];
        a[12] = a[13];

        a[13] = a[14];
        a[14] = 0;
    }

    @Override
    public final boolean equals(Object o) {
        // The argument is cast directly, so it must be an IntArrayFieldElement.
        final int[] e = ((IntArrayFieldElement) o).words;
        final int[] r = this.words;

        // Only words 0 to 13 are compared; word 14 and the negative flag take no part.
        return (r[0] == e[0])
               && (r[1] == e[1])
               && (r[2] == e[2])
               && (r[3] == e[3])
               && (r[4] == e[4])
               && (r[5] == e[5])
               && (r[6] == e[6])
               && (r[7] == e[7])
               && (r[8] == e[8])
               && (r[9] == e[9])
               && (r[10] == e[10])
               && (r[11] == e[11])
               && (r[12] == e[12])
               && (r[13] == e[13]);
    }

    @Override
    final int getWord(final int wordIndex) {
        // Bits 5 and up of wordIndex give the word number a.
        int a, r;

        // For any index outside word 13, that is, outside 416 to 447, the method returns words[14]
        // unchanged.
        if ((a = wordIndex >>> 5) != 13) {
            return (this.words[14]);
        } else {
            // mod 32
            r = wordIndex & 0x1f;
            // words[14] is shifted as a long, so with r = 0 none of it is left and this returns
            // words[13].
            return ((int) ((long) this.words[14] << (32 - r)) | (this.words[13] >>> r));
        }
    }

    private IntArrayFieldElement copyWords() {
        // Copies words 0 to 13 into a fresh 15-word array, so the copy's word 14 is zero and any
        // words above 14 are not carried over.
        final int[] r = new int[15];
        System.arraycopy(this.words, 0, r, 0, 14);
        return (new IntArrayFieldElement(r));
    }

    @Override
    public final int compareMagnitude(final WordInteger x) {
        int a, b;

        // XOR with Integer.MIN_VALUE flips the sign bit, so the signed comparison that follows
        // orders the words as unsigned. For example, 0xffffffff becomes 0x7fffffff, and 0 becomes
        // Integer.MIN_VALUE.
        a = this.words[14] ^ Integer.MIN_VALUE; // cast to unsigned
        b = x.words[14] ^ Integer.MIN_VALUE; // cast to unsigned

        if (a < b) {
            return (-1);
        } else if (a > b) {
            return (1);
        }

        a = this.words[13] ^ Integer.MIN_VALUE; // cast to unsigned
        b = x.words[13] ^ Integer.MIN_VALUE; // cast to unsigned

        if (a < b) {
            return (-1);
        } else if (a > b) {
            return (1);
        }

        a = this.words[12] ^ Integer.MIN_VALUE; // cast to unsigned
        b = x.words[12] ^ Integer.MIN_VALUE; // cast to unsigned

        if (a < b) {
            return (-1);
        } else if (a > b) {
            return (1);
        }

        a = this.words[11] ^ Integer.MIN_VALUE; // cast to unsigned
        b = x.words[11] ^ Integer.MIN_VALUE; // cast to unsigned

        if (a < b) {
            return (-1);
        } else if (a > b) {
            return (1);
        }

        a = this.words[10] ^ Integer.MIN_VALUE; // cast to unsigned
        b = x.words[10] ^ Integer.MIN_VALUE; // cast to unsigned

        if (a < b) {
            return (-1);
        } else if (a > b) {
            return (1);
        }

        a = this.words[9] ^ Integer.MIN_VALUE; // cast to unsigned
        b = x.words[9] ^ Integer.MIN_VALUE; // cast to unsigned

        if (a < b) {
            return (-1);
        } else if (a > b) {
            return (1);
        }

        a = this.words[8] ^ Integer.MIN_VALUE; // cast to unsigned
        b = x.words[8] ^ Integer.MIN_VALUE; // cast to unsigned

        if (a < b) {
            return (-1);
        } else if (a > b) {
            return (1);
        }

        a = this.words[7] ^ Integer.MIN_VALUE; // cast to unsigned
        b = x.words[7] ^ Integer.MIN_VALUE; // cast to unsigned

        if (a < b) {
            return (-1);
        } else if (a > b) {
            return (1);
        }

        a = this.words[6] ^ Integer.MIN_VALUE; // cast to unsigned
        b = x.words[6] ^ Integer.MIN_VALUE; // cast to unsigned

        if (a < b) {
            return (-1);
        } else if (a > b) {
            return (1);
        }

        a = this.words[5] ^ Integer.MIN_VALUE; // cast to unsigned
        b = x.words[5] ^ Integer.MIN_VALUE; // cast to unsigned

        if (a < b) {
            return (-1);
        } else if (a > b) {
            return (1);
        }

        a = this.words[4] ^ Integer.MIN_VALUE; // cast to unsigned
        b = x.words[4] ^ Integer.MIN_VALUE; // cast to unsigned

        if (a < b) {
            return (-1);
        } else if (a > b) {
            return (1);
        }

        a = this.words[3] ^ Integer.MIN_VALUE; // cast to unsigned
        b = x.words[3] ^ Integer.MIN_VALUE; // cast to unsigned

        if (a < b) {
            return (-1);
        } else if (a > b) {
            return (1);
        }

        a = this.words[2] ^ Integer.MIN_VALUE; // cast to unsigned
        b = x.words[2] ^ Integer.MIN_VALUE; // cast to unsigned

        if (a < b) {
            return (-1);
        } else if (a > b) {
            return (1);
        }

        a = this.words[1] ^ Integer.MIN_VALUE; // cast to unsigned
        b = x.words[1] ^ Integer.MIN_VALUE; // cast to unsigned

        if (a < b) {
            return (-1);
        } else if (a > b) {
            return (1);
        }

        a = this.words[0] ^ Integer.MIN_VALUE; // cast to unsigned
        b = x.words[0] ^ Integer.MIN_VALUE; // cast to unsigned

        if (a < b) {
            return (-1);
        } else if (a > b) {
            return (1);
        }

        // All 15 words are equal; the negative flag is not consulted.
        return (0);
    }

    @Override
    public final WordInteger duplicate() {
        // A new element with words 0 to 13 copied and word 14 zero.
        return (this.copyWords());
    }

    // the words from index 14 upwards as a new element
    @Override
    public final WordInteger highPart() {
        // The source must hold at least 28 words. Words 14 to 27 go to indices 0 to 13 of a fresh
        // 15-word array, which leaves word 14 zero.
        final int[] h = new int[15];
        System.arraycopy(this.words, 14, h, 0, 14);

        return (new IntArrayFieldElement(h));
    }

    @Override
    public final WordInteger topWord() {
        final int[] d = new int[15];
        // The result's value is this element's word 14 alone, placed in word 0.
        d[0] = this.words[14];

        return (new IntArrayFieldElement(d));
    }

    @Override
    public final WordInteger twice() {
        // The fresh zero array is needed because doubleTo writes into the destination's existing
        // words.
        final IntArrayFieldElement d = new IntArrayFieldElement(new int[15]);
        doubleTo(d, this);

        return (d);
    }

    @Override
    public final WordInteger shiftLeft(final int y) {
        // See shiftLeftTo for how y is used; this element is left unchanged.
        final IntArrayFieldElement d = new IntArrayFieldElement(new int[15]);
        shiftLeftTo(d, this, y);

        return (d);
    }

    @Override
    public final WordInteger square() {
        // The no-arg constructor leaves words unset, and squareTo assigns a 28-word array.
        final IntArrayFieldElement x = new IntArrayFieldElement();
        squareTo(x, this);

        return (x);
    }

    @Override
    public final WordInteger squareAssign() {
        // Squares in place and returns the receiver itself, now backed by 28 words.
        final IntArrayFieldElement e = this;
        squareTo(this, e);
        return (e);
    }

    @Override
    public final WordInteger multiply(final WordInteger factor) {
        // This element is left unchanged; the product gets its own 28-word array.
        final IntArrayFieldElement p = new IntArrayFieldElement();
        multiplyTo(p, this, (IntArrayFieldElement) factor);

        return (p);
    }

    @Override
    public final WordInteger subtract(WordInteger subtrahend) {
        // A fresh 15-word result, so this element and the subtrahend are left unchanged; the
        // result's negative flag reports the borrow.
        final IntArrayFieldElement difference = new IntArrayFieldElement(new int[15]);
        subtractTo(difference, this, subtrahend);

        return (difference);
    }

    @Override
    public final WordInteger add(WordInteger addend) {
        // A fresh 15-word result; any carry out of word 14 is dropped.
        final IntArrayFieldElement sum = new IntArrayFieldElement(new int[15]);
        addTo(sum, this, addend);

        return (sum);
    }

    // adds the addend and keeps the words from index 14 upwards, shifted
    // down by 14 words
    @Override
    public final WordInteger montgomeryAddAndShift(WordInteger addend) {
        // Adds two 28-word values and keeps words 14 to 27 of the sum plus the final carry, which
        // is a division by 2^448. Both arrays need at least 28 words.
        final int[] s = this.words;
        final int[] a = addend.words;

        long w = (s[0] & 0xffffffffL) + (a[0] & 0xffffffffL);
        w = (w >>> 32) + ((s[1] & 0xffffffffL) + (a[1] & 0xffffffffL));
        w = (w >>> 32) + ((s[2] & 0xffffffffL) + (a[2] & 0xffffffffL));
        w = (w >>> 32) + ((s[3] & 0xffffffffL) + (a[3] & 0xffffffffL));
        w = (w >>> 32) + ((s[4] & 0xffffffffL) + (a[4] & 0xffffffffL));
        w = (w >>> 32) + ((s[5] & 0xffffffffL) + (a[5] & 0xffffffffL));
        w = (w >>> 32) + ((s[6] & 0xffffffffL) + (a[6] & 0xffffffffL));
        w = (w >>> 32) + ((s[7] & 0xffffffffL) + (a[7] & 0xffffffffL));
        w = (w >>> 32) + ((s[8] & 0xffffffffL) + (a[8] & 0xffffffffL));
        w = (w >>> 32) + ((s[9] & 0xffffffffL) + (a[9] & 0xffffffffL));
        w = (w >>> 32) + ((s[10] & 0xffffffffL) + (a[10] & 0xffffffffL));
        w = (w >>> 32) + ((s[11] & 0xffffffffL) + (a[11] & 0xffffffffL));
        w = (w >>> 32) + ((s[12] & 0xffffffffL) + (a[12] & 0xffffffffL));
        w = (w >>> 32) + ((s[13] & 0xffffffffL) + (a[13] & 0xffffffffL));

        // From word 14 on, each sum word is stored at index i - 14. Every s[i - 14] was last read
        // in the low chain, so writing it now does not disturb later reads.
        w = (w >>> 32) + ((s[14] & 0xffffffffL) + (a[14] & 0xffffffffL));
        s[0] = (int) w;

        w = (w >>> 32) + ((s[15] & 0xffffffffL) + (a[15] & 0xffffffffL));
        s[1] = (int) w;

        w = (w >>> 32) + ((s[16] & 0xffffffffL) + (a[16] & 0xffffffffL));
        s[2] = (int) w;

        w = (w >>> 32) + ((s[17] & 0xffffffffL) + (a[17] & 0xffffffffL));
        s[3] = (int) w;

        w = (w >>> 32) + ((s[18] & 0xffffffffL) + (a[18] & 0xffffffffL));
        s[4] = (int) w;

        w = (w >>> 32) + ((s[19] & 0xffffffffL) + (a[19] & 0xffffffffL));
        s[5] = (int) w;

        w = (w >>> 32) + ((s[20] & 0xffffffffL) + (a[20] & 0xffffffffL));
        s[6] = (int) w;

        w = (w >>> 32) + ((s[21] & 0xffffffffL) + (a[21] & 0xffffffffL));
        s[7] = (int) w;

        w = (w >>> 32) + ((s[22] & 0xffffffffL) + (a[22] & 0xffffffffL));
        s[8] = (int) w;

        w = (w >>> 32) + ((s[23] & 0xffffffffL) + (a[23] & 0xffffffffL));
        s[9] = (int) w;

        w = (w >>> 32) + ((s[24] & 0xffffffffL) + (a[24] & 0xffffffffL));
        s[10] = (int) w;

        w = (w >>> 32) + ((s[25] & 0xffffffffL) + (a[25] & 0xffffffffL));
        s[11] = (int) w;

        w = (w >>> 32) + ((s[26] & 0xffffffffL) + (a[26] & 0xffffffffL));
        s[12] = (int) w;

        w = (w >>> 32) + ((s[27] & 0xffffffffL) + (a[27] & 0xffffffffL));
        s[13] = (int) w;

        // The final carry becomes word 14; s[15] to s[27] keep their earlier contents.
        s[14] = (int) (w >>> 32);

        return (this);
    }

    @Override
    public final WordInteger multiplyAdd(final long factor,
        final WordInteger addend) {
        // Always throws UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }

    @Override
    public final boolean isOne() {
        boolean result = true;
        final int[] a = this.words;

        // Word 14 is not checked, so only words 0 to 13 must spell the value 1.
        result = (a[0] == 1) && (a[1] == 0) && (a[2] == 0) && (a[3] == 0)
                 && (a[4] == 0) && (a[5] == 0) && (a[6] == 0) && (a[7] == 0)
                 && (a[8] == 0) && (a[9] == 0) && (a[10] == 0) && (a[11] == 0)
                 && (a[12] == 0) && (a[13] == 0);

        return result;
    }

    @Override
    public final boolean isZero() {
        boolean result = true;
        final int[] a = this.words;

        // As with isOne, word 14 is not checked.
        result = (a[0] == 0) && (a[1] == 0) && (a[2] == 0) && (a[3] == 0)
                 && (a[4] == 0) && (a[5] == 0) && (a[6] == 0) && (a[7] == 0)
                 && (a[8] == 0) && (a[9] == 0) && (a[10] == 0) && (a[11] == 0)
                 && (a[12] == 0) && (a[13] == 0);

        return result;
    }

    private static void shiftLeftTo(final IntArrayFieldElement destination,
        final IntArrayFieldElement operand, final int y) {
        // Shifts words 0 to 13 left by y bits into words 0 to 14; the operand's word 14 is never
        // read.
        int s, sl;
        final int[] d, o;
        d = destination.words;
        o = operand.words;

        s = y;
        // sl is the right-shift count that brings the top y bits of the word below into the low
        // bits of the current word. Java applies only the low five bits of an int shift count.
        sl = 32 - s;

        // Writes run from the top down, so o[i - 1] is still unchanged when d[i] reads it, and
        // destination may be the same element as operand.
        d[14] = o[13] >>> sl;
        d[13] = (o[13] << s) | (o[12] >>> sl);
        d[12] = (o[12] << s) | (o[11] >>> sl);
        d[11] = (o[11] << s) | (o[10] >>> sl);
        d[10] = (o[10] << s) | (o[9] >>> sl);

        d[9] = (o[9] << s) | (o[8] >>> sl);
        d[8] = (o[8] << s) | (o[7] >>> sl);
        d[7] = (o[7] << s) | (o[6] >>> sl);
        d[6] = (o[6] << s) | (o[5] >>> sl);
        d[5] = (o[5] << s) | (o[4] >>> sl);

        d[4] = (o[4] << s) | (o[3] >>> sl);
        d[3] = (o[3] << s) | (o[2] >>> sl);
        d[2] = (o[2] << s) | (o[1] >>> sl);
        d[1] = (o[1] << s) | (o[0] >>> sl);
        d[0] = (o[0] << s);
    }

    @Override
    public final void shiftLeftAssign(int y) {
        // In place; shiftLeftTo's top-down order allows this.
        shiftLeftTo(this, this, y);
    }

    @Override
    public final void shiftLeftWideAssign(int y) {
        // Shifts the 14-word value in words 0 to 13 left by y bits within a double-width array.
        // The array needs at least 28 words, since r[27] is cleared, and at least wordShift + 15
        // words when bitShift is nonzero.
        final int[] r = this.words;
        // y >>> 5 is y divided by 32; for example, y = 37 gives a word offset of 1.
        final int wordShift = y >>> 5;
        final int bitShift = y & BIT_INDEX_MASK;
        int s, sl;

        // clear the upper words
        r[27] = 0;
        r[26] = 0;
        r[25] = 0;
        r[24] = 0;
        r[23] = 0;
        r[22] = 0;
        r[21] = 0;
        r[20] = 0;
        r[19] = 0;
        r[18] = 0;
        r[17] = 0;
        r[16] = 0;
        r[15] = 0;

        // Whole-word shifts take the plain copy branch below, which avoids a right shift by 32 in
        // the bit branch.
        if (bitShift > 0) {
            s = bitShift;
            sl = 32 - s;

            // Top-down order: the write to r[wordShift + k] happens only after r[k] and r[k - 1]
            // have been read, and later reads use only lower indices. This keeps the in-place move
            // correct for every wordShift.
            r[wordShift + 14] = r[13] >>> sl;
            r[wordShift + 13] = (r[13] << s) | (r[12] >>> sl);
            r[wordShift + 12] = (r[12] << s) | (r[11] >>> sl);
            r[wordShift + 11] = (r[11] << s) | (r[10] >>> sl);
            r[wordShift + 10] = (r[10] << s) | (r[9] >>> sl);

            r[wordShift + 9] = (r[9] << s) | (r[8] >>> sl);
            r[wordShift + 8] = (r[8] << s) | (r[7] >>> sl);
            r[wordShift + 7] = (r[7] << s) | (r[6] >>> sl);
            r[wordShift + 6] = (r[6] << s) | (r[5] >>> sl);
            r[wordShift + 5] = (r[5] << s) | (r[4] >>> sl);

            r[wordShift + 4] = (r[4] << s) | (r[3] >>> sl);
            r[wordShift + 3] = (r[3] << s) | (r[2] >>> sl);
            r[wordShift + 2] = (r[2] << s) | (r[1] >>> sl);
            r[wordShift + 1] = (r[1] << s) | (r[0] >>> sl);
            r[wordShift] =
                    (r[0] << s);
        } else {
            // In this branch index wordShift + 14 is not written; for wordShift of 1 or more it
            // was already cleared above.
            r[wordShift + 13] = r[13];
            r[wordShift + 12] = r[12];
            r[wordShift + 11] = r[11];
            r[wordShift + 10] = r[10];

            r[wordShift + 9] = r[9];
            r[wordShift + 8] = r[8];
            r[wordShift + 7] = r[7];
            r[wordShift + 6] = r[6];
            r[wordShift + 5] = r[5];

            r[wordShift + 4] = r[4];
            r[wordShift + 3] = r[3];
            r[wordShift + 2] = r[2];
            r[wordShift + 1] = r[1];
            r[wordShift + 0] = r[0];
        }

        // clear the vacated lower words
        for (int i = 0; i < wordShift; ++i) {
            // These low words still hold parts of the original value and are zeroed last, after
            // the move has read them.
            r[i] = 0;
        }
    }

    @Override
    public final int compareTo(Object obj) {
        // Orders by unsigned magnitude of all 15 words and ignores the negative flag; a
        // non-WordInteger argument fails the cast.
        return compareMagnitude((WordInteger) obj);
    }

    @Override
    public final Object clone() throws CloneNotSupportedException {
        // Returns a new element with words 0 to 13 copied and word 14 zero, and never throws
        // CloneNotSupportedException.
        return copyWords();
    }
}
