/*
 * Implements unsigned multiword integers of a fixed size. The value is 20 little-endian 32-bit
 * words, and word 20 receives carries from addition, doubling and left shifts, so most steps are
 * unrolled to those exact indices. Digits are read with & 0xffffffffL so that Java's signed ints
 * act as unsigned values, and carries travel upward in a long. Multiplication and squaring replace
 * the words array with a fresh 40-word double-length product; highPart and the two montgomery
 * add-and-shift methods bring such a value back to 21 words by dropping its low 20 words. Methods
 * ending in Assign, and the montgomery methods, change this object's array in place, while add,
 * subtract, twice, shiftLeft, multiply and square build a new object.
 */
package iaik.security.ec.math.field;

import java.math.BigInteger;

/**
 * Optimized Integer with fixed word number and without handling of signum.
 */
final class IntArrayFieldElement2 extends WordInteger {
    /**
     * Constructor.
     */
    private IntArrayFieldElement2() {
    }


    /**
     * Constructor.
     * @param word
     *         the words of the Integer.
     */
    IntArrayFieldElement2(final int[] word) {
        // Keeps the caller's array itself rather than a copy, so later writes through either
        // reference are seen by both. The array needs at least 21 words for the unrolled methods,
        // and 40 for the methods that read a high half.
        this.words = word;
    }


    /**
     * Constructor.
     * @param source
     *         the value of this Integer.
     */
    IntArrayFieldElement2(final BigInteger source) {
        // Zero skips fromBytes and gets a fresh all-zero 21-word array. Any other value, negative
        // ones included, has its toByteArray bytes passed on as they are; this constructor checks
        // no sign itself.
        this.words = source.signum() != 0 ? fromBytes(source.toByteArray()) :
            new int[21];
    }


    /**
     * Constructor.
     * @param bytes
     *         the bytes of this Integer to create.
     */
    IntArrayFieldElement2(final byte[] bytes) {
        // Word layout and array length come entirely from the inherited fromBytes; this
        // constructor neither checks nor pads the result.
        this.words = fromBytes(bytes);
    }


    /**
     * Reports 21 even after multiply or square has left a 40-word array, because it gives the
     * fixed single-length layout, not words.length.
     */
    @Override
    public final int wordCount() {
        return 21;
    }


    /**
     * Adds the lower words of the given Integer to this double length
     * Integer and keeps only the upper half of the sum.
     */
    @Override
    public final void montgomeryAddLowAndShift(final WordInteger sub) {
        // Forms this plus the low 20 words of sub, then keeps that sum shifted down by 20 words,
        // that is, divided by 2^640. This object needs a 40-word array and sub at least 20 words;
        // sub's word 20 and above are never read. The low 20 sums are computed only for their
        // carry and are not stored, since the shift discards that half.
        int[] op = sub.words;
        long carry = (words[0] & 0xffffffffL) + (op[0] & 0xffffffffL);
        carry = (carry >>> 32) + (words[1] & 0xffffffffL) + (op[1] & 0xffffffffL);
        carry = (carry >>> 32) + (words[2] & 0xffffffffL) + (op[2] & 0xffffffffL);
        carry = (carry >>> 32) + (words[3] & 0xffffffffL) + (op[3] & 0xffffffffL);
        carry = (carry >>> 32) + (words[4] & 0xffffffffL) + (op[4] & 0xffffffffL);
        carry = (carry >>> 32) + (words[5] & 0xffffffffL) + (op[5] & 0xffffffffL);
        carry = (carry >>> 32) + (words[6] & 0xffffffffL) + (op[6] & 0xffffffffL);
        carry = (carry >>> 32) + (words[7] & 0xffffffffL) + (op[7] & 0xffffffffL);
        carry = (carry >>> 32) + (words[8] & 0xffffffffL) + (op[8] & 0xffffffffL);
        carry = (carry >>> 32) + (words[9] & 0xffffffffL) + (op[9] & 0xffffffffL);
        carry = (carry >>> 32) + (words[10] & 0xffffffffL) + (op[10] & 0xffffffffL);
        carry = (carry >>> 32) + (words[11] & 0xffffffffL) + (op[11] & 0xffffffffL);
        carry = (carry >>> 32) + (words[12] & 0xffffffffL) + (op[12] & 0xffffffffL);
        carry = (carry >>> 32) + (words[13] & 0xffffffffL) + (op[13] & 0xffffffffL);
        carry = (carry >>> 32) + (words[14] & 0xffffffffL) + (op[14] & 0xffffffffL);
        carry = (carry >>> 32) + (words[15] & 0xffffffffL) + (op[15] & 0xffffffffL);
        carry = (carry >>> 32) + (words[16] & 0xffffffffL) + (op[16] & 0xffffffffL);
        carry = (carry >>> 32) + (words[17] & 0xffffffffL) + (op[17] & 0xffffffffL);
        carry = (carry >>> 32) + (words[18] & 0xffffffffL) + (op[18] & 0xffffffffL);
        carry = (carry >>> 32) + (words[19] & 0xffffffffL) + (op[19] & 0xffffffffL);
        // From here each old word i + 20 plus the running carry lands in word i. Word i + 20 is
        // read before word i is written, and writes run upward, so no source word is overwritten
        // before it is used. Example: a carry of 1 out of word 19 is added to old word 20 as it
        // moves to word 0.
        carry = (carry >>> 32) + (words[20] & 0xffffffffL);
        words[0] = (int) carry;
        carry = (carry >>> 32) + (words[21] & 0xffffffffL);
        words[1] = (int) carry;
        carry = (carry >>> 32) + (words[22] & 0xffffffffL);
        words[2] = (int) carry;
        carry = (carry >>> 32) + (words[23] & 0xffffffffL);
        words[3] = (int) carry;
        carry = (carry >>> 32) + (words[24] & 0xffffffffL);
        words[4] = (int) carry;
        carry = (carry >>> 32) + (words[25] & 0xffffffffL);
        words[5] = (int) carry;
        carry = (carry >>> 32) + (words[26] & 0xffffffffL);
        words[6] = (int) carry;
        carry = (carry >>> 32) + (words[27] & 0xffffffffL);
        words[7] = (int) carry;
        carry = (carry >>> 32) + (words[28] & 0xffffffffL);
        words[8] = (int) carry;
        carry = (carry >>> 32) + (words[29] & 0xffffffffL);
        words[9] = (int) carry;
        carry = (carry >>> 32) + (words[30] & 0xffffffffL);
        words[10] = (int) carry;
        carry = (carry >>> 32) + (words[31] & 0xffffffffL);
        words[11] = (int) carry;
        carry = (carry >>> 32) + (words[32] & 0xffffffffL);
        words[12] = (int) carry;
        carry = (carry >>> 32) + (words[33] & 0xffffffffL);
        words[13] = (int) carry;
        carry = (carry >>> 32) + (words[34] & 0xffffffffL);
        words[14] = (int) carry;
        carry = (carry >>> 32) + (words[35] & 0xffffffffL);
        words[15] = (int) carry;
        carry = (carry >>> 32) + (words[36] & 0xffffffffL);
        words[16] = (int) carry;
        carry = (carry >>> 32) + (words[37] & 0xffffffffL);
        words[17] = (int) carry;
        carry = (carry >>> 32) + (words[38] & 0xffffffffL);
        words[18] = (int) carry;
        carry = (carry >>> 32) + (words[39] & 0xffffffffL);
        words[19] = (int) carry;
        // The final carry, at most 1, becomes word 20; words 21 to 39 keep their old values.
        words[20] = (int) (carry >>> 32);
    }


    /**
     * Add two Integers.
     * @param result
     *         the result of the addition.
     * @param first
     *         the first Integer.
     * @param second
     *         the second Integer to add.
     */
    private static void addInto(
        final IntArrayFieldElement2 result, final IntArrayFieldElement2 first,
        final WordInteger second) {
        int[] dst = result.words;
        int[] op1 = first.words;
        int[] op2 = second.words;
        // Adds word by word from the bottom; each long sum of two 32-bit digits and a carry of at
        // most 1 stays below 2^33. Each dst word is written only after that index of both inputs
        // has been read, so result may be the same object as first or second, which addAssign
        // relies on.
        long carry = (op1[0] & 0xffffffffL) + (op2[0] & 0xffffffffL);
        dst[0] = (int) carry;
        carry = (carry >>> 32) + (op1[1] & 0xffffffffL) + (op2[1] & 0xffffffffL);
        dst[1] = (int) carry;
        carry = (carry >>> 32) + (op1[2] & 0xffffffffL) + (op2[2] & 0xffffffffL);
        dst[2] = (int) carry;
        carry = (carry >>> 32) + (op1[3] & 0xffffffffL) + (op2[3] & 0xffffffffL);
        dst[3] = (int) carry;
        carry = (carry >>> 32) + (op1[4] & 0xffffffffL) + (op2[4] & 0xffffffffL);
        dst[4] = (int) carry;
        carry = (carry >>> 32) + (op1[5] & 0xffffffffL) + (op2[5] & 0xffffffffL);
        dst[5] = (int) carry;
        carry = (carry >>> 32) + (op1[6] & 0xffffffffL) + (op2[6] & 0xffffffffL);
        dst[6] = (int) carry;
        carry = (carry >>> 32) + (op1[7] & 0xffffffffL) + (op2[7] & 0xffffffffL);
        dst[7] = (int) carry;
        carry = (carry >>> 32) + (op1[8] & 0xffffffffL) + (op2[8] & 0xffffffffL);
        dst[8] = (int) carry;
        carry = (carry >>> 32) + (op1[9] & 0xffffffffL) + (op2[9] & 0xffffffffL);
        dst[9] = (int) carry;
        carry = (carry >>> 32) + (op1[10] & 0xffffffffL) + (op2[10] & 0xffffffffL);
        dst[10] = (int) carry;
        carry = (carry >>> 32) + (op1[11] & 0xffffffffL) + (op2[11] & 0xffffffffL);
        dst[11] = (int) carry;
        carry = (carry >>> 32) + (op1[12] & 0xffffffffL) + (op2[12] & 0xffffffffL);
        dst[12] = (int) carry;
        carry = (carry >>> 32) + (op1[13] & 0xffffffffL) + (op2[13] & 0xffffffffL);
        dst[13] = (int) carry;
        carry = (carry >>> 32) + (op1[14] & 0xffffffffL) + (op2[14] & 0xffffffffL);
        dst[14] = (int) carry;
        carry = (carry >>> 32) + (op1[15] & 0xffffffffL) + (op2[15] & 0xffffffffL);
        dst[15] = (int) carry;
        carry = (carry >>> 32) + (op1[16] & 0xffffffffL) + (op2[16] & 0xffffffffL);
        dst[16] = (int) carry;
        carry = (carry >>> 32) + (op1[17] & 0xffffffffL) + (op2[17] & 0xffffffffL);
        dst[17] = (int) carry;
        carry = (carry >>> 32) + (op1[18] & 0xffffffffL) + (op2[18] & 0xffffffffL);
        dst[18] = (int) carry;
        carry = (carry >>> 32) + (op1[19] & 0xffffffffL) + (op2[19] & 0xffffffffL);
        dst[19] = (int) carry;
        // Word 20 takes the last carry plus both top words, cut to 32 bits; any carry out of word
        // 20 is lost, so the sum is taken modulo 2^672.
        dst[20] = (int) ((carry >>> 32) + (op1[20] & 0xffffffffL) +
            (op2[20] & 0xffffffffL));
    }


    /**
     * Adds in place; factor needs at least 21 words because its word 20 is read.
     */
    @Override
    public final void addAssign(final WordInteger factor) {
        addInto(this, this, factor);
    }


    /**
     * Subtract two Integers.
     * @param result
     *         the result of the subtraction.
     * @param first
     *         the first Integer.
     * @param second
     *         the second Integer to subtract.
     */
    private static void subtractInto(
        final IntArrayFieldElement2 result, final IntArrayFieldElement2 first,
        final WordInteger second) {
        int[] dst = result.words;
        int[] op1 = first.words;
        int[] op2 = second.words;
        // Borrows are kept in the signed long: carry >> 63 is -1 after a negative step and 0
        // otherwise, and it is added into the next digit difference. Example: 0 - 1 in word 0
        // gives carry = -1 and dst[0] = 0xffffffff, and the next word gets -1 added.
        long carry = (op1[0] & 0xffffffffL) - (op2[0] & 0xffffffffL);
        dst[0] = (int) carry;
        carry = (carry >> 63) + (op1[1] & 0xffffffffL) - (op2[1] & 0xffffffffL);
        dst[1] = (int) carry;
        carry = (carry >> 63) + (op1[2] & 0xffffffffL) - (op2[2] & 0xffffffffL);
        dst[2] = (int) carry;
        carry = (carry >> 63) + (op1[3] & 0xffffffffL) - (op2[3] & 0xffffffffL);
        dst[3] = (int) carry;
        carry = (carry >> 63) + (op1[4] & 0xffffffffL) - (op2[4] & 0xffffffffL);
        dst[4] = (int) carry;
        carry = (carry >> 63) + (op1[5] & 0xffffffffL) - (op2[5] & 0xffffffffL);
        dst[5] = (int) carry;
        carry = (carry >> 63) + (op1[6] & 0xffffffffL) - (op2[6] & 0xffffffffL);
        dst[6] = (int) carry;
        carry = (carry >> 63) + (op1[7] & 0xffffffffL) - (op2[7] & 0xffffffffL);
        dst[7] = (int) carry;
        carry = (carry >> 63) + (op1[8] & 0xffffffffL) - (op2[8] & 0xffffffffL);
        dst[8] = (int) carry;
        carry = (carry >> 63) + (op1[9] & 0xffffffffL) - (op2[9] & 0xffffffffL);
        dst[9] = (int) carry;
        carry = (carry >> 63) + (op1[10] & 0xffffffffL) - (op2[10] & 0xffffffffL);
        dst[10] = (int) carry;
        carry = (carry >> 63) + (op1[11] & 0xffffffffL) - (op2[11] & 0xffffffffL);
        dst[11] = (int) carry;
        carry = (carry >> 63) + (op1[12] & 0xffffffffL) - (op2[12] & 0xffffffffL);
        dst[12] = (int) carry;
        carry = (carry >> 63) + (op1[13] & 0xffffffffL) - (op2[13] & 0xffffffffL);
        dst[13] = (int) carry;
        carry = (carry >> 63) + (op1[14] & 0xffffffffL) - (op2[14] & 0xffffffffL);
        dst[14] = (int) carry;
        carry = (carry >> 63) + (op1[15] & 0xffffffffL) - (op2[15] & 0xffffffffL);
        dst[15] = (int) carry;
        carry = (carry >> 63) + (op1[16] & 0xffffffffL) - (op2[16] & 0xffffffffL);
        dst[16] = (int) carry;
        carry = (carry >> 63) + (op1[17] & 0xffffffffL) - (op2[17] & 0xffffffffL);
        dst[17] = (int) carry;
        carry = (carry >> 63) + (op1[18] & 0xffffffffL) - (op2[18] & 0xffffffffL);
        dst[18] = (int) carry;
        carry = (carry >> 63) + (op1[19] & 0xffffffffL) - (op2[19] & 0xffffffffL);
        dst[19] = (int) carry;
        carry = (carry >> 63) + (op1[20] & 0xffffffffL) - (op2[20] & 0xffffffffL);
        dst[20] = (int) carry;
        // A negative final carry means a borrow out of word 20, that is, first was smaller than
        // second as 21-word unsigned values. dst then holds first - second + 2^672, and the
        // inherited flag records the borrow.
        result.negative = carry < 0;
    }


    /**
     * Subtracts in place and sets this object's negative flag from the borrow; aliasing works for
     * the same reason as in addInto.
     */
    @Override
    public final void subtractAssign(final WordInteger sub) {
        subtractInto(this, this, sub);
    }


    /**
     * Multiply-add.
     * @param dst
     *         the destination of the addition.
     * @param src
     *         the source of the multiplication.
     * @param k
     *         the factor.
     * @param offs
     *         the offset to add the product.
     */
    private static void multiplyRowAdd(final int[] dst, final int[] src,
                                       final long k, int offs) {
        // Adds k times the 20 low words of src into dst, starting at word offs. No step can
        // overflow: a dst digit, a carry and a 32-by-32-bit product are at most (2^32 - 1) + (2^32
        // - 1) + (2^32 - 1)^2 = 2^64 - 1, which >>> reads as unsigned.
        long carry =
            (dst[offs] & 0xffffffffL) + k * (src[0] & 0xffffffffL);
        dst[offs++] = (int) carry;
        carry = (carry >>> 32) + (dst[offs] & 0xffffffffL) + k * (src[1] &
            0xffffffffL);
        dst[offs++] = (int) carry;
        carry = (carry >>> 32) + (dst[offs] & 0xffffffffL) + k * (src[2] &
            0xffffffffL);
        dst[offs++] = (int) carry;
        carry = (carry >>> 32) + (dst[offs] & 0xffffffffL) + k * (src[3] &
            0xffffffffL);
        dst[offs++] = (int) carry;
        carry = (carry >>> 32) + (dst[offs] & 0xffffffffL) + k * (src[4] &
            0xffffffffL);
        dst[offs++] = (int) carry;
        carry = (carry >>> 32) + (dst[offs] & 0xffffffffL) + k * (src[5] &
            0xffffffffL);
        dst[offs++] = (int) carry;
        carry = (carry >>> 32) + (dst[offs] & 0xffffffffL) + k * (src[6] &
            0xffffffffL);
        dst[offs++] = (int) carry;
        carry = (carry >>> 32) + (dst[offs] & 0xffffffffL) + k * (src[7] &
            0xffffffffL);
        dst[offs++] = (int) carry;
        carry = (carry >>> 32) + (dst[offs] & 0xffffffffL) + k * (src[8] &
            0xffffffffL);
        dst[offs++] = (int) carry;
        carry = (carry >>> 32) + (dst[offs] & 0xffffffffL) + k * (src[9] &
            0xffffffffL);
        dst[offs++] = (int) carry;
        carry = (carry >>> 32) + (dst[offs] & 0xffffffffL) + k * (src[10] &
            0xffffffffL);
        dst[offs++] = (int) carry;
        carry = (carry >>> 32) + (dst[offs] & 0xffffffffL) + k * (src[11] &
            0xffffffffL);
        dst[offs++] = (int) carry;
        carry = (carry >>> 32) + (dst[offs] & 0xffffffffL) + k * (src[12] &
            0xffffffffL);
        dst[offs++] = (int) carry;
        carry = (carry >>> 32) + (dst[offs] & 0xffffffffL) + k * (src[13] &
            0xffffffffL);
        dst[offs++] = (int) carry;
        carry = (carry >>> 32) + (dst[offs] & 0xffffffffL) + k * (src[14] &
            0xffffffffL);
        dst[offs++] = (int) carry;
        carry = (carry >>> 32) + (dst[offs] & 0xffffffffL) + k * (src[15] &
            0xffffffffL);
        dst[offs++] = (int) carry;
        carry = (carry >>> 32) + (dst[offs] & 0xffffffffL) + k * (src[16] &
            0xffffffffL);
        dst[offs++] = (int) carry;
        carry = (carry >>> 32) + (dst[offs] & 0xffffffffL) + k * (src[17] &
            0xffffffffL);
        dst[offs++] = (int) carry;
        carry = (carry >>> 32) + (dst[offs] & 0xffffffffL) + k * (src[18] &
            0xffffffffL);
        dst[offs++] = (int) carry;
        carry = (carry >>> 32) + (dst[offs] & 0xffffffffL) + k * (src[19] &
            0xffffffffL);
        dst[offs++] = (int) carry;
        // The last carry is stored, not added, into dst[offs + 20]. That is only correct while the
        // word is still zero, which holds when rows run in rising offs over a fresh array, because
        // the row before reached only word offs + 19.
        dst[offs] = (int) (carry >>> 32);
    }


    /**
     * Multiply Integers.
     * @param result
     *         the result of the multiplication.
     * @param first
     *         the first Integer.
     * @param second
     *         the second Integer to multiply.
     */
    private static void multiplyInto(
        final IntArrayFieldElement2 result, final IntArrayFieldElement2 first,
        final IntArrayFieldElement2 second) {
        // A fresh 40-word array holds the full product of two 20-word values, so result may be
        // first or second without harm. It replaces result's array, which is why multiplyAssign
        // leaves a double-length array behind. Word 20 of either input is not read.
        int[] dst = new int[40];
        int[] x = first.words;
        int[] y = second.words;
        // Schoolbook method: row i adds x[i] times y at word i. Rows must run in this rising order
        // for the stored final carry in multiplyRowAdd to be correct.
        multiplyRowAdd(dst, y, x[0] & 0xffffffffL, 0);
        multiplyRowAdd(dst, y, x[1] & 0xffffffffL, 1);
        multiplyRowAdd(dst, y, x[2] & 0xffffffffL, 2);
        multiplyRowAdd(dst, y, x[3] & 0xffffffffL, 3);
        multiplyRowAdd(dst, y, x[4] & 0xffffffffL, 4);
        multiplyRowAdd(dst, y, x[5] & 0xffffffffL, 5);
        multiplyRowAdd(dst, y, x[6] & 0xffffffffL, 6);
        multiplyRowAdd(dst, y, x[7] & 0xffffffffL, 7);
        multiplyRowAdd(dst, y, x[8] & 0xffffffffL, 8);
        multiplyRowAdd(dst, y, x[9] & 0xffffffffL, 9);
        multiplyRowAdd(dst, y, x[10] & 0xffffffffL, 10);
        multiplyRowAdd(dst, y, x[11] & 0xffffffffL, 11);
        multiplyRowAdd(dst, y, x[12] & 0xffffffffL, 12);
        multiplyRowAdd(dst, y, x[13] & 0xffffffffL, 13);
        multiplyRowAdd(dst, y, x[14] & 0xffffffffL, 14);
        multiplyRowAdd(dst, y, x[15] & 0xffffffffL, 15);
        multiplyRowAdd(dst, y, x[16] & 0xffffffffL, 16);
        multiplyRowAdd(dst, y, x[17] & 0xffffffffL, 17);
        multiplyRowAdd(dst, y, x[18] & 0xffffffffL, 18);
        multiplyRowAdd(dst, y, x[19] & 0xffffffffL, 19);
        // The product fills words 0 to 39, and the array is not cut back to 21 words, so highPart
        // and the montgomery methods can read its top half.
        result.words = dst;
    }


    @Override
    public final void multiplyAssign(final WordInteger value) {
        multiplyInto(this, this, (IntArrayFieldElement2) value);
    }


    /**
     * Shifted multiply-add.
     * @param dst
     *         the destination of the addition.
     * @param src
     *         the source of the multiplication.
     * @param k
     *         the factor.
     * @param offs
     *         the offset to add the product.
     */
    private static void multiplyRowShifted(final int[] dst, final int[] src,
                                           final long k, final int offs) {
        // Adds k times src[i] for each i above offs at word offs + i, the weight of the cross
        // product of words offs and i. The diagonal terms and the doubling are left to squareInto.
        // Example: offs = 2 covers i = 3 to 19 at words 5 to 21 and stores its carry into word 22.
        long carry = 0;
        for (int i = offs + 1; i < 20; i++) {
            carry = carry + (dst[offs + i] & 0xffffffffL) + k * (src[i] &
                0xffffffffL);
            dst[offs + i] = (int) carry;
            carry >>>= 32;
        }
        // Stored, not added: the previous row reached only word offs + 19, so this word is still
        // zero in the fresh array.
        dst[offs + 20] = (int) carry;
    }


    /**
     * Square an Integer.
     * @param result
     *         the result of the squaring.
     * @param operand
     *         the Integer to square.
     */
    private static void squareInto(
        final IntArrayFieldElement2 result,
        final IntArrayFieldElement2 operand) {
        // Squares the low 20 words into a fresh 40-word array in two passes. The first pass adds
        // each cross product op[i] * op[j] with i < j once; the second doubles that sum and adds
        // each op[i]^2. Because op keeps pointing to the old array while dst is new, squareAssign
        // can pass one object as both result and operand.
        int[] dst = new int[40];
        int[] op = operand.words;
        // Holds the undoubled value of the previous pair's high word, so its top bit can still
        // move into the next word after that word has been overwritten.
        int prevHigh = 0;
        multiplyRowShifted(dst, op, op[0] & 0xffffffffL, 0);
        multiplyRowShifted(dst, op, op[1] & 0xffffffffL, 1);
        multiplyRowShifted(dst, op, op[2] & 0xffffffffL, 2);
        multiplyRowShifted(dst, op, op[3] & 0xffffffffL, 3);
        multiplyRowShifted(dst, op, op[4] & 0xffffffffL, 4);
        multiplyRowShifted(dst, op, op[5] & 0xffffffffL, 5);
        multiplyRowShifted(dst, op, op[6] & 0xffffffffL, 6);
        multiplyRowShifted(dst, op, op[7] & 0xffffffffL, 7);
        multiplyRowShifted(dst, op, op[8] & 0xffffffffL, 8);
        multiplyRowShifted(dst, op, op[9] & 0xffffffffL, 9);
        multiplyRowShifted(dst, op, op[10] & 0xffffffffL, 10);
        multiplyRowShifted(dst, op, op[11] & 0xffffffffL, 11);
        multiplyRowShifted(dst, op, op[12] & 0xffffffffL, 12);
        multiplyRowShifted(dst, op, op[13] & 0xffffffffL, 13);
        multiplyRowShifted(dst, op, op[14] & 0xffffffffL, 14);
        multiplyRowShifted(dst, op, op[15] & 0xffffffffL, 15);
        multiplyRowShifted(dst, op, op[16] & 0xffffffffL, 16);
        multiplyRowShifted(dst, op, op[17] & 0xffffffffL, 17);
        // Row 19 is not called: no words lie above 19, so it would add nothing, and word 39 stays
        // zero from the allocation.
        multiplyRowShifted(dst, op, op[18] & 0xffffffffL, 18);
        // Assigned before the doubling pass, but dst is still this same array, so the pass below
        // updates result directly.
        result.words = dst;
        // double the cross products and add the squares of the words
        long carry = 0;
        // Each turn handles word pair 2i and 2i + 1: it shifts the cross-product sum left by one
        // bit, passing the bit that falls out of one word into the next, and adds op[i]^2 at
        // weight 2i.
        for (int i = 0; i < 20; i++) {
            long t = op[i] & 0xffffffffL;
            int lo = i << 1;
            // prevHigh is the original word 2i - 1, saved before that word was rewritten, so its
            // top bit is the one doubling moves into word 2i; for i = 0 it is 0.
            int shiftIn = prevHigh >>> 31;
            int low = dst[lo];
            // Fits in a long: the carry coming in is at most 1, t * t is at most 2^64 - 2^33 + 1,
            // and the doubled word is below 2^32. Example: low = 0x80000001 with an incoming top
            // bit of 1 gives (low << 1) | 1 = 0x00000003, and lowTop = 1 goes into word 2i + 1.
            long sum = carry + (t * t + (((low << 1) | shiftIn) & 0xffffffffL));
            dst[lo] = (int) sum;
            carry = sum >>> 32;
            int lowTop = low >>> 31;
            // Saved before dst[lo + 1] is rewritten, to serve as the next turn's shiftIn.
            prevHigh = dst[lo + 1];
            sum = carry + (((prevHigh << 1) | lowTop) & 0xffffffffL);
            dst[lo + 1] = (int) sum;
            // The carry after the last turn is not kept; the square of a 20-word value fits in 40
            // words.
            carry = sum >>> 32;
        }
    }


    /**
     * Left shift a source Integer by a number of bits (less than bits per
     * word) into a destination Integer.
     * @param dst
     *         the destination Integer.
     * @param src
     *         the source Integer,
     * @param bits
     *         number of bits.
     */
    private static void shiftLeftInto(
        final IntArrayFieldElement2 dst, final IntArrayFieldElement2 src,
        final int bits) {
        // Words are written from the top down so that src and dst may be one object: each d[i]
        // reads s[i] and s[i - 1] before either is overwritten. bits must lie between 1 and 31; at
        // 0, shift would be 32, which Java's int shift treats as 0. Example: bits = 4 moves the
        // top 4 bits of word 0 into the low 4 bits of word 1. Word 20 of src is not read, and
        // d[20] gets only the bits pushed out of word 19.
        int[] d = dst.words;
        int[] s = src.words;
        int shift = 32 - bits;
        d[20] = (s[19] >>> shift);
        d[19] = (s[19] << bits) | (s[18] >>> shift);
        d[18] = (s[18] << bits) | (s[17] >>> shift);
        d[17] = (s[17] << bits) | (s[16] >>> shift);
        d[16] = (s[16] << bits) | (s[15] >>> shift);
        d[15] = (s[15] << bits) | (s[14] >>> shift);
        d[14] = (s[14] << bits) | (s[13] >>> shift);
        d[13] = (s[13] << bits) | (s[12] >>> shift);
        d[12] = (s[12] << bits) | (s[11] >>> shift);
        d[11] = (s[11] << bits) | (s[10] >>> shift);
        d[10] = (s[10] << bits) | (s[9] >>> shift);
        d[9] = (s[9] << bits) | (s[8] >>> shift);
        d[8] = (s[8] << bits) | (s[7] >>> shift);
        d[7] = (s[7] << bits) | (s[6] >>> shift);
        d[6] = (s[6] << bits) | (s[5] >>> shift);
        d[5] = (s[5] << bits) | (s[4] >>> shift);
        d[4] = (s[4] << bits) | (s[3] >>> shift);
        d[3] = (s[3] << bits) | (s[2] >>> shift);
        d[2] = (s[2] << bits) | (s[1] >>> shift);
        d[1] = (s[1] << bits) | (s[0] >>> shift);
        d[0] = s[0] << bits;
    }


    /**
     * Shifts in place; index follows the same 1 to 31 range as shiftLeftInto's bits.
     */
    @Override
    public final void shiftLeftAssign(final int index) {
        shiftLeftInto(this, this, index);
    }


    @Override
    public final void shiftLeftWideAssign(final int n) {
        // Shifts the low 20 words left by n bits inside a 40-word array, as nw whole words plus ns
        // bits within a word. Example: n = 70 gives nw = 2 whole words.
        int nw = n >>> 5;
        int ns = n & BIT_INDEX_MASK;
        // Words 21 to 39 are cleared first, so stale high words do not survive above the shifted
        // value. The array must have 40 words, and nw must keep the top write, word 20 + nw,
        // inside it.
        words[39] = 0;
        words[38] = 0;
        words[37] = 0;
        words[36] = 0;
        words[35] = 0;
        words[34] = 0;
        words[33] = 0;
        words[32] = 0;
        words[31] = 0;
        words[30] = 0;
        words[29] = 0;
        words[28] = 0;
        words[27] = 0;
        words[26] = 0;
        words[25] = 0;
        words[24] = 0;
        words[23] = 0;
        words[22] = 0;
        words[21] = 0;
        // As in shiftLeftInto, writes run from the top down: each target k + nw is at or above its
        // sources k and k - 1, so no source is overwritten before it is read.
        if (ns > 0) {
            int shift = 32 - ns;
            words[20 + nw] = (words[19] >>> shift);
            words[19 + nw] = (words[19] << ns) | (words[18] >>> shift);
            words[18 + nw] = (words[18] << ns) | (words[17] >>> shift);
            words[17 + nw] = (words[17] << ns) | (words[16] >>> shift);
            words[16 + nw] = (words[16] << ns) | (words[15] >>> shift);
            words[15 + nw] = (words[15] << ns) | (words[14] >>> shift);
            words[14 + nw] = (words[14] << ns) | (words[13] >>> shift);
            words[13 + nw] = (words[13] << ns) | (words[12] >>> shift);
            words[12 + nw] = (words[12] << ns) | (words[11] >>> shift);
            words[11 + nw] = (words[11] << ns) | (words[10] >>> shift);
            words[10 + nw] = (words[10] << ns) | (words[9] >>> shift);
            words[9 + nw] = (words[9] << ns) | (words[8] >>> shift);
            words[8 + nw] = (words[8] << ns) | (words[7] >>> shift);
            words[7 + nw] = (words[7] << ns) | (words[6] >>> shift);
            words[6 + nw] = (words[6] << ns) | (words[5] >>> shift);
            words[5 + nw] = (words[5] << ns) | (words[4] >>> shift);
            words[4 + nw] = (words[4] << ns) | (words[3] >>> shift);
            words[3 + nw] = (words[3] << ns) | (words[2] >>> shift);
            words[2 + nw] = (words[2] << ns) | (words[1] >>> shift);
            words[1 + nw] = (words[1] << ns) | (words[0] >>> shift);
            words[nw] = words[0] << ns;
        } else {
            words[19 + nw] = words[19];
            words[18 + nw] = words[18];
            words[17 + nw] = words[17];
            words[16 + nw] = words[16];
            words[15 + nw] = words[15];
            words[14 + nw] = words[14];
            words[13 + nw] = words[13];
            words[12 + nw] = words[12];
            words[11 + nw] = words[11];
            words[10 + nw] = words[10];
            words[9 + nw] = words[9];
            words[8 + nw] = words[8];
            words[7 + nw] = words[7];
            words[6 + nw] = words[6];
            words[5 + nw] = words[5];
            words[4 + nw] = words[4];
            words[3 + nw] = words[3];
            words[2 + nw] = words[2];
            words[1 + nw] = words[1];
            words[0 + nw] = words[0];
        }
        // The nw words freed at the bottom are zeroed last, after the move has read them.
        for (int i = 0; i < nw; i++) {
            words[i] = 0;
        }
    }


    /**
     * Double an Integer.
     * @param dst
     *         the destination Integer to store 2 * src.
     * @param src
     *         the Integer to double.
     */
    private static void doubleInto(
        final IntArrayFieldElement2 dst, final IntArrayFieldElement2 src) {
        // Follows the top-down in-place scheme of shiftLeftInto with bits fixed at 1; the top bit
        // of word 19 becomes word 20, and src's own word 20 is dropped. Example: s[0] = 0x80000000
        // gives d[0] = 0 and sets the low bit of d[1].
        int[] d = dst.words;
        int[] s = src.words;
        d[20] = (s[19] >>> 31);
        d[19] = (s[19] << 1) | (s[18] >>> 31);
        d[18] = (s[18] << 1) | (s[17] >>> 31);
        d[17] = (s[17] << 1) | (s[16] >>> 31);
        d[16] = (s[16] << 1) | (s[15] >>> 31);
        d[15] = (s[15] << 1) | (s[14] >>> 31);
        d[14] = (s[14] << 1) | (s[13] >>> 31);
        d[13] = (s[13] << 1) | (s[12] >>> 31);
        d[12] = (s[12] << 1) | (s[11] >>> 31);
        d[11] = (s[11] << 1) | (s[10] >>> 31);
        d[10] = (s[10] << 1) | (s[9] >>> 31);
        d[9] = (s[9] << 1) | (s[8] >>> 31);
        d[8] = (s[8] << 1) | (s[7] >>> 31);
        d[7] = (s[7] << 1) | (s[6] >>> 31);
        d[6] = (s[6] << 1) | (s[5] >>> 31);
        d[5] = (s[5] << 1) | (s[4] >>> 31);
        d[4] = (s[4] << 1) | (s[3] >>> 31);
        d[3] = (s[3] << 1) | (s[2] >>> 31);
        d[2] = (s[2] << 1) | (s[1] >>> 31);
        d[1] = (s[1] << 1) | (s[0] >>> 31);
        d[0] = s[0] << 1;
    }


    /**
     * Doubles in place, replacing word 20 with the bit carried out of word 19.
     */
    @Override
    public final void doubleAssign() {
        doubleInto(this, this);
    }


    /**
     * Multiplies by 2^32: copies from the top down, so each word is moved before it is
     * overwritten. Old word 20 is lost, and any words above 20 are left alone.
     */
    @Override
    public final void shiftLeftWordAssign() {
        words[20] = words[19];
        words[19] = words[18];
        words[18] = words[17];
        words[17] = words[16];
        words[16] = words[15];
        words[15] = words[14];
        words[14] = words[13];
        words[13] = words[12];
        words[12] = words[11];
        words[11] = words[10];
        words[10] = words[9];
        words[9] = words[8];
        words[8] = words[7];
        words[7] = words[6];
        words[6] = words[5];
        words[5] = words[4];
        words[4] = words[3];
        words[3] = words[2];
        words[2] = words[1];
        words[1] = words[0];
        words[0] = 0;
    }


    /**
     * Shifts right by n within a word: each word keeps its own bits shifted down and takes the low
     * bits of the next word at its top. Rising order reads words[i + 1] before it changes. Java
     * uses only the low five bits of n in >>> n; when n & BIT_INDEX_MASK is 0, t is 32, which Java
     * treats as 0, so n needs a nonzero bit part.
     */
    @Override
    public final void shiftRightAssign(final int n) {
        int t = 32 - (n & BIT_INDEX_MASK);
        words[0] = (words[0] >>> n) | (words[1] << t);
        words[1] = (words[1] >>> n) | (words[2] << t);
        words[2] = (words[2] >>> n) | (words[3] << t);
        words[3] = (words[3] >>> n) | (words[4] << t);
        words[4] = (words[4] >>> n) | (words[5] << t);
        words[5] = (words[5] >>> n) | (words[6] << t);
        words[6] = (words[6] >>> n) | (words[7] << t);
        words[7] = (words[7] >>> n) | (words[8] << t);
        words[8] = (words[8] >>> n) | (words[9] << t);
        words[9] = (words[9] >>> n) | (words[10] << t);
        words[10] = (words[10] >>> n) | (words[11] << t);
        words[11] = (words[11] >>> n) | (words[12] << t);
        words[12] = (words[12] >>> n) | (words[13] << t);
        words[13] = (words[13] >>> n) | (words[14] << t);
        words[14] = (words[14] >>> n) | (words[15] << t);
        words[15] = (words[15] >>> n) | (words[16] << t);
        words[16] = (words[16] >>> n) | (words[17] << t);
        words[17] = (words[17] >>> n) | (words[18] << t);
        words[18] = (words[18] >>> n) | (words[19] << t);
        words[19] = (words[19] >>> n) | (words[20] << t);
        // Zeros enter at the top, because >>> is unsigned.
        words[20] = words[20] >>> n;
    }


    /**
     * Shifts right by one bit: each word's low bit moves to the top of the word below, and rising
     * order leaves the next word unchanged until its turn. Example: words[1] = 1 and words[0] = 0
     * give words[0] = 0x80000000 and words[1] = 0. The low bit of word 0 is dropped, so odd values
     * round down.
     */
    @Override
    public final void halveAssign() {
        words[0] = (words[0] >>> 1) | (words[1] << 31);
        words[1] = (words[1] >>> 1) | (words[2] << 31);
        words[2] = (words[2] >>> 1) | (words[3] << 31);
        words[3] = (words[3] >>> 1) | (words[4] << 31);
        words[4] = (words[4] >>> 1) | (words[5] << 31);
        words[5] = (words[5] >>> 1) | (words[6] << 31);
        words[6] = (words[6] >>> 1) | (words[7] << 31);
        words[7] = (words[7] >>> 1) | (words[8] << 31);
        words[8] = (words[8] >>> 1) | (words[9] << 31);
        words[9] = (words[9] >>> 1) | (words[10] << 31);
        words[10] = (words[10] >>> 1) | (words[11] << 31);
        words[11] = (words[11] >>> 1) | (words[12] << 31);
        words[12] = (words[12] >>> 1) | (words[13] << 31);
        words[13] = (words[13] >>> 1) | (words[14] << 31);
        words[14] = (words[14] >>> 1) | (words[15] << 31);
        words[15] = (words[15] >>> 1) | (words[16] << 31);
        words[16] = (words[16] >>> 1) | (words[17] << 31);
        words[17] = (words[17] >>> 1) | (words[18] << 31);
        words[18] = (words[18] >>> 1) | (words[19] << 31);
        words[19] = (words[19] >>> 1) | (words[20] << 31);
        words[20] = words[20] >>> 1;
    }


    /**
     * Divides by 2^32, dropping word 0; rising order copies each word down before it is
     * overwritten, and word 20 is cleared.
     */
    @Override
    public final void shiftRightWordAssign() {
        words[0] = words[1];
        words[1] = words[2];
        words[2] = words[3];
        words[3] = words[4];
        words[4] = words[5];
        words[5] = words[6];
        words[6] = words[7];
        words[7] = words[8];
        words[8] = words[9];
        words[9] = words[10];
        words[10] = words[11];
        words[11] = words[12];
        words[12] = words[13];
        words[13] = words[14];
        words[14] = words[15];
        words[15] = words[16];
        words[16] = words[17];
        words[17] = words[18];
        words[18] = words[19];
        words[19] = words[20];
        words[20] = 0;
    }


    /**
     * Compares only words 0 to 19; word 20, any words above it and the negative flag are ignored.
     * obj must be an instance of this class, since it is cast without a check.
     */
    @Override
    public final boolean equals(final Object obj) {
        IntArrayFieldElement2 other = (IntArrayFieldElement2)obj;
        int[] d = other.words;
        return words[0] == d[0] && words[1] == d[1] && words[2] == d[2] &&
            words[3] == d[3] && words[4] == d[4] && words[5] == d[5] &&
            words[6] == d[6] && words[7] == d[7] && words[8] == d[8] &&
            words[9] == d[9] && words[10] == d[10] && words[11] == d[11] &&
            words[12] == d[12] && words[13] == d[13] && words[14] == d[14] &&
            words[15] == d[15] && words[16] == d[16] && words[17] == d[17] &&
            words[18] == d[18] && words[19] == d[19];
    }


    /**
     * Gives the 32 bits from bitIndex only when that index falls in word 19; any other word index
     * returns word 20 as it is. Example: bitIndex = 616 is word 19 with shift 8, so the result has
     * the low 8 bits of word 20 on top and the high 24 bits of word 19 below.
     */
    @Override
    final int getWord(final int bitIndex) {
        int index = bitIndex >>> 5;
        if (index != 19) {
            return words[20];
        }
        int shift = bitIndex & 0x1f;
        // This gives the 32 bits starting at bitIndex across words 19 and 20. Word 20 is shifted as
        // a long, so at shift 0 none of it is left and word 19 is returned alone.
        return (int) ((long) words[20] << (32 - shift)) | (words[19] >>> shift);
    }


    /**
     * Copy this Integer.
     * @return the copy of this Integer.
     */
    private IntArrayFieldElement2 copyLow() {
        // The new 21-word array is separate from this one, so later changes to either do not reach
        // the other. Only words 0 to 19 are copied, so any high product half is dropped as well.
        int[] data = new int[21];
        System.arraycopy(words, 0, data, 0, 20);
        return new IntArrayFieldElement2(data);
    }


    /**
     * Unsigned comparison from word 20 down to word 0, returning at the first word that differs;
     * the negative flag is not read, and integer needs at least 21 words. Flipping the top bit
     * with ^ 0x80000000 maps unsigned order onto signed int order: 0xffffffff becomes 0x7fffffff,
     * the largest int, while 1 becomes 0x80000001, a negative int, so 0xffffffff still ranks above
     * 1.
     */
    @Override
    public final int compareMagnitude(final WordInteger integer) {
        int t = words[20] ^ 0x80000000;
        int s = integer.words[20] ^ 0x80000000;
        if (t < s) {
            return -1;
        } else if (t > s) {
            return 1;
        }
        t = words[19] ^ 0x80000000;
        s = integer.words[19] ^ 0x80000000;
        if (t < s) {
            return -1;
        } else if (t > s) {
            return 1;
        }
        t = words[18] ^ 0x80000000;
        s = integer.words[18] ^ 0x80000000;
        if (t < s) {
            return -1;
        } else if (t > s) {
            return 1;
        }
        t = words[17] ^ 0x80000000;
        s = integer.words[17] ^ 0x80000000;
        if (t < s) {
            return -1;
        } else if (t > s) {
            return 1;
        }
        t = words[16] ^ 0x80000000;
        s = integer.words[16] ^ 0x80000000;
        if (t < s) {
            return -1;
        } else if (t > s) {
            return 1;
        }
        t = words[15] ^ 0x80000000;
        s = integer.words[15] ^ 0x80000000;
        if (t < s) {
            return -1;
        } else if (t > s) {
            return 1;
        }
        t = words[14] ^ 0x80000000;
        s = integer.words[14] ^ 0x80000000;
        if (t < s) {
            return -1;
        } else if (t > s) {
            return 1;
        }
        t = words[13] ^ 0x80000000;
        s = integer.words[13] ^ 0x80000000;
        if (t < s) {
            return -1;
        } else if (t > s) {
            return 1;
        }
        t = words[12] ^ 0x80000000;
        s = integer.words[12] ^ 0x80000000;
        if (t < s) {
            return -1;
        } else if (t > s) {
            return 1;
        }
        t = words[11] ^ 0x80000000;
        s = integer.words[11] ^ 0x80000000;
        if (t < s) {
            return -1;
        } else if (t > s) {
            return 1;
        }
        t = words[10] ^ 0x80000000;
        s = integer.words[10] ^ 0x80000000;
        if (t < s) {
            return -1;
        } else if (t > s) {
            return 1;
        }
        t = words[9] ^ 0x80000000;
        s = integer.words[9] ^ 0x80000000;
        if (t < s) {
            return -1;
        } else if (t > s) {
            return 1;
        }
        t = words[8] ^ 0x80000000;
        s = integer.words[8] ^ 0x80000000;
        if (t < s) {
            return -1;
        } else if (t > s) {
            return 1;
        }
        t = words[7] ^ 0x80000000;
        s = integer.words[7] ^ 0x80000000;
        if (t < s) {
            return -1;
        } else if (t > s) {
            return 1;
        }
        t = words[6] ^ 0x80000000;
        s = integer.words[6] ^ 0x80000000;
        if (t < s) {
            return -1;
        } else if (t > s) {
            return 1;
        }
        t = words[5] ^ 0x80000000;
        s = integer.words[5] ^ 0x80000000;
        if (t < s) {
            return -1;
        } else if (t > s) {
            return 1;
        }
        t = words[4] ^ 0x80000000;
        s = integer.words[4] ^ 0x80000000;
        if (t < s) {
            return -1;
        } else if (t > s) {
            return 1;
        }
        t = words[3] ^ 0x80000000;
        s = integer.words[3] ^ 0x80000000;
        if (t < s) {
            return -1;
        } else if (t > s) {
            return 1;
        }
        t = words[2] ^ 0x80000000;
        s = integer.words[2] ^ 0x80000000;
        if (t < s) {
            return -1;
        } else if (t > s) {
            return 1;
        }
        t = words[1] ^ 0x80000000;
        s = integer.words[1] ^ 0x80000000;
        if (t < s) {
            return -1;
        } else if (t > s) {
            return 1;
        }
        t = words[0] ^ 0x80000000;
        s = integer.words[0] ^ 0x80000000;
        if (t < s) {
            return -1;
        } else if (t > s) {
            return 1;
        }
        // Reached only when all 21 words match, word 20 included, unlike equals.
        return 0;
    }


    /**
     * The result is a new 21-word object even when this one holds a 40-word product, so later
     * in-place work on the copy leaves this object unchanged.
     */
    @Override
    public final WordInteger duplicate() {
        // This returns copyLow, so word 20 is not carried over.
        return copyLow();
    }


    /**
     * Returns the upper half of a double-length value as a new 21-word integer: words 20 to 39
     * move to 0 to 19, and the new word 20 is zero. This needs the 40-word array left by multiply
     * or square, because the copy reads up to word 39.
     */
    @Override
    public final WordInteger highPart() {
        WordInteger val = this;
        int[] data = new int[21];
        System.arraycopy(val.words, 20, data, 0, 20);
        return new IntArrayFieldElement2(data);
    }


    /**
     * A new integer whose whole value is word 20 of this one, such as the carry word left by add
     * or twice.
     */
    @Override
    public final WordInteger topWord() {
        int[] data = new int[21];
        data[0] = this.words[20];
        return new IntArrayFieldElement2(data);
    }


    /**
     * The same computation as doubleInto, but into a new zeroed array, so this object is
     * unchanged; word 20 of this is not read.
     */
    @Override
    public final WordInteger twice() {
        IntArrayFieldElement2 result =
            new IntArrayFieldElement2(new int[21]);
        int[] dst = result.words;
        int[] src = this.words;
        dst[20] = src[19] >>> 31;
        dst[19] = (src[19] << 1) | (src[18] >>> 31);
        dst[18] = (src[18] << 1) | (src[17] >>> 31);
        dst[17] = (src[17] << 1) | (src[16] >>> 31);
        dst[16] = (src[16] << 1) | (src[15] >>> 31);
        dst[15] = (src[15] << 1) | (src[14] >>> 31);
        dst[14] = (src[14] << 1) | (src[13] >>> 31);
        dst[13] = (src[13] << 1) | (src[12] >>> 31);
        dst[12] = (src[12] << 1) | (src[11] >>> 31);
        dst[11] = (src[11] << 1) | (src[10] >>> 31);
        dst[10] = (src[10] << 1) | (src[9] >>> 31);
        dst[9] = (src[9] << 1) | (src[8] >>> 31);
        dst[8] = (src[8] << 1) | (src[7] >>> 31);
        dst[7] = (src[7] << 1) | (src[6] >>> 31);
        dst[6] = (src[6] << 1) | (src[5] >>> 31);
        dst[5] = (src[5] << 1) | (src[4] >>> 31);
        dst[4] = (src[4] << 1) | (src[3] >>> 31);
        dst[3] = (src[3] << 1) | (src[2] >>> 31);
        dst[2] = (src[2] << 1) | (src[1] >>> 31);
        dst[1] = (src[1] << 1) | (src[0] >>> 31);
        dst[0] = src[0] << 1;
        return result;
    }


    /**
     * The result is a fresh 21-word object, so this one is untouched, but bits must still lie in
     * the 1 to 31 range of shiftLeftInto.
     */
    @Override
    public final WordInteger shiftLeft(final int bits) {
        IntArrayFieldElement2 result = new IntArrayFieldElement2(new int[21]);
        shiftLeftInto(result, this, bits);
        return result;
    }


    /**
     * The no-argument constructor leaves words unset; squareInto then gives the result its own
     * 40-word array.
     */
    @Override
    public final WordInteger square() {
        final IntArrayFieldElement2 result = new IntArrayFieldElement2();
        squareInto(result, this);
        return result;
    }


    /**
     * Squares in place: squareInto reads the old array and installs a new 40-word one in this
     * object, which is also what is returned.
     */
    @Override
    public final WordInteger squareAssign() {
        IntArrayFieldElement2 result = this;
        squareInto(this, result);
        return result;
    }


    /**
     * As with square, result starts without an array and receives a fresh 40-word product; integer
     * must be an instance of this class, since it is cast.
     */
    @Override
    public final WordInteger multiply(final WordInteger integer) {
        IntArrayFieldElement2 result = new IntArrayFieldElement2();
        multiplyInto(result, this, (IntArrayFieldElement2)integer);
        return result;
    }


    /**
     * The difference modulo 2^672 goes into a new object whose negative flag shows whether this
     * was smaller than integer.
     */
    @Override
    public final WordInteger subtract(final WordInteger integer) {
        IntArrayFieldElement2 result = new IntArrayFieldElement2(new int[21]);
        subtractInto(result, this, integer);
        return result;
    }


    /**
     * A new 21-word sum; as in addInto, any carry out of word 20 is lost.
     */
    @Override
    public final WordInteger add(final WordInteger integer) {
        IntArrayFieldElement2 result = new IntArrayFieldElement2(new int[21]);
        addInto(result, this, integer);
        return result;
    }


    /**
     * Adds two double length Integers and keeps only the upper half of the
     * sum in this Integer.
     */
    @Override
    public final WordInteger montgomeryAddAndShift(final WordInteger integer) {
        // Computes this plus integer over 40 words and keeps the sum shifted down by 20 words,
        // writing into this object and returning it. Both arrays need 40 words. Unlike
        // montgomeryAddLowAndShift, the words of integer above 19 are added as well.
        WordInteger val = integer;
        WordInteger num = this;
        int[] sum = val.words;
        // Words 0 to 19 of the sum are not stored; only their carry moves on.
        long carry = (num.words[0] & 0xffffffffL) + (sum[0] & 0xffffffffL);
        carry = (carry >>> 32) + (num.words[1] & 0xffffffffL) +
            (sum[1] & 0xffffffffL);
        carry = (carry >>> 32) + (num.words[2] & 0xffffffffL) +
            (sum[2] & 0xffffffffL);
        carry = (carry >>> 32) + (num.words[3] & 0xffffffffL) +
            (sum[3] & 0xffffffffL);
        carry = (carry >>> 32) + (num.words[4] & 0xffffffffL) +
            (sum[4] & 0xffffffffL);
        carry = (carry >>> 32) + (num.words[5] & 0xffffffffL) +
            (sum[5] & 0xffffffffL);
        carry = (carry >>> 32) + (num.words[6] & 0xffffffffL) +
            (sum[6] & 0xffffffffL);
        carry = (carry >>> 32) + (num.words[7] & 0xffffffffL) +
            (sum[7] & 0xffffffffL);
        carry = (carry >>> 32) + (num.words[8] & 0xffffffffL) +
            (sum[8] & 0xffffffffL);
        carry = (carry >>> 32) + (num.words[9] & 0xffffffffL) +
            (sum[9] & 0xffffffffL);
        carry = (carry >>> 32) + (num.words[10] & 0xffffffffL) +
            (sum[10] & 0xffffffffL);
        carry = (carry >>> 32) + (num.words[11] & 0xffffffffL) +
            (sum[11] & 0xffffffffL);
        carry = (carry >>> 32) + (num.words[12] & 0xffffffffL) +
            (sum[12] & 0xffffffffL);
        carry = (carry >>> 32) + (num.words[13] & 0xffffffffL) +
            (sum[13] & 0xffffffffL);
        carry = (carry >>> 32) + (num.words[14] & 0xffffffffL) +
            (sum[14] & 0xffffffffL);
        carry = (carry >>> 32) + (num.words[15] & 0xffffffffL) +
            (sum[15] & 0xffffffffL);
        carry = (carry >>> 32) + (num.words[16] & 0xffffffffL) +
            (sum[16] & 0xffffffffL);
        carry = (carry >>> 32) + (num.words[17] & 0xffffffffL) +
            (sum[17] & 0xffffffffL);
        carry = (carry >>> 32) + (num.words[18] & 0xffffffffL) +
            (sum[18] & 0xffffffffL);
        carry = (carry >>> 32) + (num.words[19] & 0xffffffffL) +
            (sum[19] & 0xffffffffL);
        carry = (carry >>> 32) + (num.words[20] & 0xffffffffL) +
            (sum[20] & 0xffffffffL);
        // Sum word 20 + i goes into word i. Index 20 + i is read before word i is written, and
        // writes run upward, so no source word is overwritten before it is used.
        num.words[0] = (int) carry;
        carry = (carry >>> 32) + (num.words[21] & 0xffffffffL) +
            (sum[21] & 0xffffffffL);
        num.words[1] = (int) carry;
        carry = (carry >>> 32) + (num.words[22] & 0xffffffffL) +
            (sum[22] & 0xffffffffL);
        num.words[2] = (int) carry;
        carry = (carry >>> 32) + (num.words[23] & 0xffffffffL) +
            (sum[23] & 0xffffffffL);
        num.words[3] = (int) carry;
        carry = (carry >>> 32) + (num.words[24] & 0xffffffffL) +
            (sum[24] & 0xffffffffL);
        num.words[4] = (int) carry;
        carry = (carry >>> 32) + (num.words[25] & 0xffffffffL) +
            (sum[25] & 0xffffffffL);
        num.words[5] = (int) carry;
        carry = (carry >>> 32) + (num.words[26] & 0xffffffffL) +
            (sum[26] & 0xffffffffL);
        num.words[6] = (int) carry;
        carry = (carry >>> 32) + (num.words[27] & 0xffffffffL) +
            (sum[27] & 0xffffffffL);
        num.words[7] = (int) carry;
        carry = (carry >>> 32) + (num.words[28] & 0xffffffffL) +
            (sum[28] & 0xffffffffL);
        num.words[8] = (int) carry;
        carry = (carry >>> 32) + (num.words[29] & 0xffffffffL) +
            (sum[29] & 0xffffffffL);
        num.words[9] = (int) carry;
        carry = (carry >>> 32) + (num.words[30] & 0xffffffffL) +
            (sum[30] & 0xffffffffL);
        num.words[10] = (int) carry;
        carry = (carry >>> 32) + (num.words[31] & 0xffffffffL) +
            (sum[31] & 0xffffffffL);
        num.words[11] = (int) carry;
        carry = (carry >>> 32) + (num.words[32] & 0xffffffffL) +
            (sum[32] & 0xffffffffL);
        num.words[12] = (int) carry;
        carry = (carry >>> 32) + (num.words[33] & 0xffffffffL) +
            (sum[33] & 0xffffffffL);
        num.words[13] = (int) carry;
        carry = (carry >>> 32) + (num.words[34] & 0xffffffffL) +
            (sum[34] & 0xffffffffL);
        num.words[14] = (int) carry;
        carry = (carry >>> 32) + (num.words[35] & 0xffffffffL) +
            (sum[35] & 0xffffffffL);
        num.words[15] = (int) carry;
        carry = (carry >>> 32) + (num.words[36] & 0xffffffffL) +
            (sum[36] & 0xffffffffL);
        num.words[16] = (int) carry;
        carry = (carry >>> 32) + (num.words[37] & 0xffffffffL) +
            (sum[37] & 0xffffffffL);
        num.words[17] = (int) carry;
        carry = (carry >>> 32) + (num.words[38] & 0xffffffffL) +
            (sum[38] & 0xffffffffL);
        num.words[18] = (int) carry;
        carry = (carry >>> 32) + (num.words[39] & 0xffffffffL) +
            (sum[39] & 0xffffffffL);
        num.words[19] = (int) carry;
        // The last carry, at most 1, becomes word 20; words 21 to 39 of this keep their old
        // values.
        num.words[20] = (int) (carry >>> 32);
        return num;
    }


    /**
     * Every call throws UnsupportedOperationException; neither argument is read.
     */
    @Override
    public final WordInteger multiplyAdd(final long factor,
                                         final WordInteger addend) {
        throw new UnsupportedOperationException();
    }


    /**
     * Tests only words 0 to 19, so a nonzero word 20 or high product half does not change the
     * answer; the negative flag is not read.
     */
    @Override
    public final boolean isOne() {
        return (words[0] == 1) && (words[1] == 0) && (words[2] == 0) &&
            (words[3] == 0) && (words[4] == 0) && (words[5] == 0) &&
            (words[6] == 0) && (words[7] == 0) && (words[8] == 0) &&
            (words[9] == 0) && (words[10] == 0) && (words[11] == 0) &&
            (words[12] == 0) && (words[13] == 0) && (words[14] == 0) &&
            (words[15] == 0) && (words[16] == 0) && (words[17] == 0) &&
            (words[18] == 0) && (words[19] == 0);
    }


    /**
     * Uses the same 20-word test as isOne: for example, words[20] = 1 with all lower words 0
     * reports true.
     */
    @Override
    public final boolean isZero() {
        return (words[0] == 0) && (words[1] == 0) && (words[2] == 0) &&
            (words[3] == 0) && (words[4] == 0) && (words[5] == 0) &&
            (words[6] == 0) && (words[7] == 0) && (words[8] == 0) &&
            (words[9] == 0) && (words[10] == 0) && (words[11] == 0) &&
            (words[12] == 0) && (words[13] == 0) && (words[14] == 0) &&
            (words[15] == 0) && (words[16] == 0) && (words[17] == 0) &&
            (words[18] == 0) && (words[19] == 0);
    }


    /**
     * Orders by unsigned magnitude over all 21 words; o must be a WordInteger with at least 21
     * words, since it is cast.
     */
    @Override
    public final int compareTo(final Object o) {
        return compareMagnitude((WordInteger) o);
    }


    /**
     * The copy has its own array, so in-place changes to it leave this object as it was.
     */
    @Override
    public final Object clone() throws CloneNotSupportedException {
        // The copy comes from copyLow, not Object.clone, so CloneNotSupportedException is never
        // thrown here. Word 20 is not carried over.
        return copyLow();
    }
}
