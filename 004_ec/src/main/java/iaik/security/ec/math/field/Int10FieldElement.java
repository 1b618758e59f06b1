/*
 * Fixed-width unsigned integer arithmetic on little-endian arrays of 32-bit words, with word 0 the
 * least significant and the carry chains written out word by word. Most operations treat words 0
 * to 8 as the value and word 9 as a carry or spill word. Multiplication and squaring build an
 * 18-word product in a new array that replaces the target's words, and highPart and the two
 * Montgomery shift methods fold such a wide array back down by nine words. Each carry chain runs
 * in a long that holds one unsigned 32-bit digit sum plus the carry and is shifted down by 32
 * after each word. The private *To helpers take the target and the sources separately and are
 * ordered so that the target may also be a source; in-place methods pass this for both, and the
 * other methods fill a newly allocated element.
 */
package iaik.security.ec.math.field;

import java.math.BigInteger;

/**
 * Keeps its value in the inherited words array, which is 10 words long when built by a
 * constructor, add, subtract or shift, and 18 words after a multiply or square has replaced it;
 * highPart, shiftLeftWideAssign and the Montgomery shift methods read or write indices up to 17
 * and so depend on the longer form.
 */
final class Int10FieldElement extends WordInteger {

    /**
     * Leaves words unset; only square and multiply call it, and their helpers assign a new 18-word
     * array to the target.
     */
    private Int10FieldElement() {
    }

    /**
     * Stores the given array itself, not a copy, so later in-place operations write through to the
     * caller's array. Its length decides which methods can be used: 10 is enough for the
     * word-0-to-9 operations, while the Montgomery shifts and highPart need 18.
     */
    Int10FieldElement(int[] words) {
        this.words = words;
    }

    /**
     * A zero BigInteger gets a new 10-word zero array; any other value goes through fromBytes with
     * the big-endian two's-complement bytes that toByteArray returns.
     */
    Int10FieldElement(BigInteger bigInt) {
        this.words = (bigInt.signum() != 0) ? fromBytes(bigInt.toByteArray())
                : new int[10];
    }

    /**
     * Same conversion that the BigInteger constructor uses for a nonzero value, applied to the
     * caller's bytes as given.
     */
    Int10FieldElement(byte[] bytes) {
        this.words = fromBytes(bytes);
    }

    /**
     * Returns 10 whatever words.length is, including when words holds an 18-word product.
     */
    @Override
    public final int wordCount() {
        return 10;
    }

    /**
     * Computes, in place, (this + the low nine words of other) shifted right by nine words (288
     * bits). The low sums feed only the carry, and the result is words 9 to 17 of this plus that
     * carry, with the final carry in word 9. This needs words to be at least 18 long, as
     * multiplyTo or squareTo leave it, and other to have at least nine words. Words 10 to 17 of
     * this are not written and keep their old values.
     */
    @Override
    public final void montgomeryAddLowAndShift(WordInteger other) {
        int[] otherWords = other.words;
        // a holds an unsigned digit sum plus carry: two words and a carry of 1 add to at most 2^33
        // - 1, so after >>> 32 the carry is always 0 or 1.
        long a = 0;
        // only the carry out of the low nine words is kept
        a += ((long) words[0] & 0xFFFFFFFFL) + (otherWords[0] & 0xFFFFFFFFL);
        a >>>= 32;
        a += ((long) words[1] & 0xFFFFFFFFL) + (otherWords[1] & 0xFFFFFFFFL);
        a >>>= 32;
        a += ((long) words[2] & 0xFFFFFFFFL) + (otherWords[2] & 0xFFFFFFFFL);
        a >>>= 32;
        a += ((long) words[3] & 0xFFFFFFFFL) + (otherWords[3] & 0xFFFFFFFFL);
        a >>>= 32;
        a += ((long) words[4] & 0xFFFFFFFFL) + (otherWords[4] & 0xFFFFFFFFL);
        a >>>= 32;
        a += ((long) words[5] & 0xFFFFFFFFL) + (otherWords[5] & 0xFFFFFFFFL);
        a >>>= 32;
        a += ((long) words[6] & 0xFFFFFFFFL) + (otherWords[6] & 0xFFFFFFFFL);
        a >>>= 32;
        a += ((long) words[7] & 0xFFFFFFFFL) + (otherWords[7] & 0xFFFFFFFFL);
        a >>>= 32;
        a += ((long) words[8] & 0xFFFFFFFFL) + (otherWords[8] & 0xFFFFFFFFL);
        a >>>= 32;
        // the upper words of this element move down by nine words
        words[0] = (int) (a += (long) words[9] & 0xFFFFFFFFL);
        a >>>= 32;
        words[1] = (int) (a += (long) words[10] & 0xFFFFFFFFL);
        a >>>= 32;
        words[2] = (int) (a += (long) words[11] & 0xFFFFFFFFL);
        a >>>= 32;
        words[3] = (int) (a += (long) words[12] & 0xFFFFFFFFL);
        a >>>= 32;
        words[4] = (int) (a += (long) words[13] & 0xFFFFFFFFL);
        a >>>= 32;
        words[5] = (int) (a += (long) words[14] & 0xFFFFFFFFL);
        a >>>= 32;
        words[6] = (int) (a += (long) words[15] & 0xFFFFFFFFL);
        a >>>= 32;
        words[7] = (int) (a += (long) words[16] & 0xFFFFFFFFL);
        a >>>= 32;
        words[8] = (int) (a += (long) words[17] & 0xFFFFFFFFL);
        a >>>= 32;
        // words[17] plus a carry of at most 1 is below 2^33, so the final carry left in word 9 is
        // 0 or 1.
        words[9] = (int) (a);
    }

    /**
     * Adds words 0 to 9 of x and y into target with a ripple carry. The carry out of word 9 is
     * dropped by the int cast, so the sum is taken modulo 2^320. At each index x and y are read
     * before target is written, so target may be x, y, or both.
     */
    private static void addTo(Int10FieldElement target, Int10FieldElement x,
                              WordInteger y) {
        int[] targetWords = target.words,
                xWords = x.words,
                yWords = y.words;
        long a = 0;
        // Example: 0xFFFFFFFF + 1 gives a = 2^32, so word 0 becomes 0 and the shift leaves a carry
        // of 1 for word 1.
        targetWords[0] = (int) (a += ((long) xWords[0] & 0xFFFFFFFFL) + (yWords[0] & 0xFFFFFFFFL));
        a >>>= 32;
        targetWords[1] = (int) (a += ((long) xWords[1] & 0xFFFFFFFFL) + (yWords[1] & 0xFFFFFFFFL));
        a >>>= 32;
        targetWords[2] = (int) (a += ((long) xWords[2] & 0xFFFFFFFFL) + (yWords[2] & 0xFFFFFFFFL));
        a >>>= 32;
        targetWords[3] = (int) (a += ((long) xWords[3] & 0xFFFFFFFFL) + (yWords[3] & 0xFFFFFFFFL));
        a >>>= 32;
        targetWords[4] = (int) (a += ((long) xWords[4] & 0xFFFFFFFFL) + (yWords[4] & 0xFFFFFFFFL));
        a >>>= 32;
        targetWords[5] = (int) (a += ((long) xWords[5] & 0xFFFFFFFFL) + (yWords[5] & 0xFFFFFFFFL));
        a >>>= 32;
        targetWords[6] = (int) (a += ((long) xWords[6] & 0xFFFFFFFFL) + (yWords[6] & 0xFFFFFFFFL));
        a >>>= 32;
        targetWords[7] = (int) (a += ((long) xWords[7] & 0xFFFFFFFFL) + (yWords[7] & 0xFFFFFFFFL));
        a >>>= 32;
        targetWords[8] = (int) (a += ((long) xWords[8] & 0xFFFFFFFFL) + (yWords[8] & 0xFFFFFFFFL));
        a >>>= 32;
        targetWords[9] = (int) ((a += ((long) xWords[9] & 0xFFFFFFFFL) + (yWords[9] & 0xFFFFFFFFL)));
    }

    /**
     * other is read only at indices 0 to 9, so from an 18-word other only the low ten words count.
     */
    @Override
    public final void addAssign(WordInteger other) {
        addTo(this, this, other);
    }

    /**
     * Subtracts y from x over words 0 to 9 and stores a negative result as its two's complement
     * modulo 2^320. Here a is signed: each step leaves a between -2^32 and 2^32 - 1, and the
     * arithmetic shift turns that into a borrow of -1 or a carry of 0. Each index is read before
     * it is written, so target may be x or y.
     */
    private static void subtractTo(Int10FieldElement target,
                                   Int10FieldElement x, WordInteger y) {
        int[] targetWords = target.words,
                xWords = x.words, yWords = y.words;

        long a = 0;
        // The first step assigns instead of adding because no borrow comes in. Example: 0 - 1
        // gives a = -1, so word 0 becomes 0xFFFFFFFF and a >> 32 stays -1 as the borrow into word
        // 1.
        targetWords[0] = (int) (a = ((long) xWords[0] & 0xFFFFFFFFL) - (yWords[0] & 0xFFFFFFFFL));
        // The shift must be arithmetic, because >>> would turn a borrow of -1 into a carry of
        // 0xFFFFFFFF.
        a >>= 32;
        targetWords[1] = (int) (a += ((long) xWords[1] & 0xFFFFFFFFL) - (yWords[1] & 0xFFFFFFFFL));
        a >>= 32;
        targetWords[2] = (int) (a += ((long) xWords[2] & 0xFFFFFFFFL) - (yWords[2] & 0xFFFFFFFFL));
        a >>= 32;
        targetWords[3] = (int) (a += ((long) xWords[3] & 0xFFFFFFFFL) - (yWords[3] & 0xFFFFFFFFL));
        a >>= 32;
        targetWords[4] = (int) (a += ((long) xWords[4] & 0xFFFFFFFFL) - (yWords[4] & 0xFFFFFFFFL));
        a >>= 32;
        targetWords[5] = (int) (a += ((long) xWords[5] & 0xFFFFFFFFL) - (yWords[5] & 0xFFFFFFFFL));
        a >>= 32;
        targetWords[6] = (int) (a += ((long) xWords[6] & 0xFFFFFFFFL) - (yWords[6] & 0xFFFFFFFFL));
        a >>= 32;
        targetWords[7] = (int) (a += ((long) xWords[7] & 0xFFFFFFFFL) - (yWords[7] & 0xFFFFFFFFL));
        a >>= 32;
        targetWords[8] = (int) (a += ((long) xWords[8] & 0xFFFFFFFFL) - (yWords[8] & 0xFFFFFFFFL));
        a >>= 32;
        targetWords[9] = (int) (a += ((long) xWords[9] & 0xFFFFFFFFL) - (yWords[9] & 0xFFFFFFFFL));
        // a is not shifted after word 9, so it is negative exactly when a borrow leaves word 9,
        // that is, when x is below y in words 0 to 9. The flag is also written as false, which
        // clears any earlier negative state of target.
        target.negative = a < 0;
    }

    /**
     * Overwrites the negative flag of this on every call.
     */
    @Override
    public final void subtractAssign(WordInteger other) {
        subtractTo(this, this, other);
    }

    /**
     * Schoolbook product of words 0 to 8 of x and y, written into a new 18-word array that then
     * replaces target.words; word 9 of either operand is not read. Row i adds x[i] times each y[j]
     * into product[i + j] and puts its final carry in product[i + 9]. No earlier row reached that
     * slot, so it is assigned rather than added. Because target.words is set only at the end,
     * target may be x or y.
     */
    private static void multiplyTo(Int10FieldElement target, Int10FieldElement x,
                                   Int10FieldElement y) {
        int[] product = new int[18];
        int[] xWords = x.words,
                yWords = y.words;
        // Every shift is >>> because a is treated as unsigned: a product word + d * y word + carry
        // is at most (2^32 - 1) + (2^32 - 1)^2 + (2^32 - 1) = 2^64 - 1. That fits in 64 bits but
        // can exceed Long.MAX_VALUE.
        long a = 0;
        // Row 0 starts on a new zero-filled array, so it stores products and carries without
        // reading product back.
        long d = (long) xWords[0] & 0xFFFFFFFFL;
        // Example: with x word 0 and y word 0 both 0xFFFFFFFF, d * y is 0xFFFFFFFE00000001, so
        // product[0] becomes 1 and the carry 0xFFFFFFFE moves on into product[1].
        product[0] = (int) (a += d * (yWords[0] & 0xFFFFFFFFL));
        a >>>= 32;
        product[1] = (int) (a += d * (yWords[1] & 0xFFFFFFFFL));
        a >>>= 32;
        product[2] = (int) (a += d * (yWords[2] & 0xFFFFFFFFL));
        a >>>= 32;
        product[3] = (int) (a += d * (yWords[3] & 0xFFFFFFFFL));
        a >>>= 32;
        product[4] = (int) (a += d * (yWords[4] & 0xFFFFFFFFL));
        a >>>= 32;
        product[5] = (int) (a += d * (yWords[5] & 0xFFFFFFFFL));
        a >>>= 32;
        product[6] = (int) (a += d * (yWords[6] & 0xFFFFFFFFL));
        a >>>= 32;
        product[7] = (int) (a += d * (yWords[7] & 0xFFFFFFFFL));
        a >>>= 32;
        product[8] = (int) (a += d * (yWords[8] & 0xFFFFFFFFL));
        a >>>= 32;
        product[9] = (int) (a);
        // a is reset at the start of each row, and d is loaded with the row's word of x inside the
        // row's first multiply-add.
        a = 0;
        product[1] = (int) (a += (product[1] & 0xFFFFFFFFL)
                + (d = (long) xWords[1] & 0xFFFFFFFFL)
                * (yWords[0] & 0xFFFFFFFFL));
        a >>>= 32;
        product[2] = (int) (a += (product[2] & 0xFFFFFFFFL) + d * (yWords[1] & 0xFFFFFFFFL));
        a >>>= 32;
        product[3] = (int) (a += (product[3] & 0xFFFFFFFFL) + d * (yWords[2] & 0xFFFFFFFFL));
        a >>>= 32;
        product[4] = (int) (a += (product[4] & 0xFFFFFFFFL) + d * (yWords[3] & 0xFFFFFFFFL));
        a >>>= 32;
        product[5] = (int) (a += (product[5] & 0xFFFFFFFFL) + d * (yWords[4] & 0xFFFFFFFFL));
        a >>>= 32;
        product[6] = (int) (a += (product[6] & 0xFFFFFFFFL) + d * (yWords[5] & 0xFFFFFFFFL));
        a >>>= 32;
        product[7] = (int) (a += (product[7] & 0xFFFFFFFFL) + d * (yWords[6] & 0xFFFFFFFFL));
        a >>>= 32;
        product[8] = (int) (a += (product[8] & 0xFFFFFFFFL) + d * (yWords[7] & 0xFFFFFFFFL));
        a >>>= 32;
        product[9] = (int) (a += (product[9] & 0xFFFFFFFFL) + d * (yWords[8] & 0xFFFFFFFFL));
        a >>>= 32;
        product[10] = (int) (a);
        a = 0;
        product[2] = (int) (a += (product[2] & 0xFFFFFFFFL)
                + (d = (long) xWords[2] & 0xFFFFFFFFL)
                * (yWords[0] & 0xFFFFFFFFL));
        a >>>= 32;
        product[3] = (int) (a += (product[3] & 0xFFFFFFFFL) + d * (yWords[1] & 0xFFFFFFFFL));
        a >>>= 32;
        product[4] = (int) (a += (product[4] & 0xFFFFFFFFL) + d * (yWords[2] & 0xFFFFFFFFL));
        a >>>= 32;
        product[5] = (int) (a += (product[5] & 0xFFFFFFFFL) + d * (yWords[3] & 0xFFFFFFFFL));
        a >>>= 32;
        product[6] = (int) (a += (product[6] & 0xFFFFFFFFL) + d * (yWords[4] & 0xFFFFFFFFL));
        a >>>= 32;
        product[7] = (int) (a += (product[7] & 0xFFFFFFFFL) + d * (yWords[5] & 0xFFFFFFFFL));
        a >>>= 32;
        product[8] = (int) (a += (product[8] & 0xFFFFFFFFL) + d * (yWords[6] & 0xFFFFFFFFL));
        a >>>= 32;
        product[9] = (int) (a += (product[9] & 0xFFFFFFFFL) + d * (yWords[7] & 0xFFFFFFFFL));
        a >>>= 32;
        product[10] = (int) (a += (product[10] & 0xFFFFFFFFL) + d * (yWords[8] & 0xFFFFFFFFL));
        a >>>= 32;
        product[11] = (int) (a);
        a = 0;
        product[3] = (int) (a += (product[3] & 0xFFFFFFFFL)
                + (d = (long) xWords[3] & 0xFFFFFFFFL)
                * (yWords[0] & 0xFFFFFFFFL));
        a >>>= 32;
        product[4] = (int) (a += (product[4] & 0xFFFFFFFFL) + d * (yWords[1] & 0xFFFFFFFFL));
        a >>>= 32;
        product[5] = (int) (a += (product[5] & 0xFFFFFFFFL) + d * (yWords[2] & 0xFFFFFFFFL));
        a >>>= 32;
        product[6] = (int) (a += (product[6] & 0xFFFFFFFFL) + d * (yWords[3] & 0xFFFFFFFFL));
        a >>>= 32;
        product[7] = (int) (a += (product[7] & 0xFFFFFFFFL) + d * (yWords[4] & 0xFFFFFFFFL));
        a >>>= 32;
        product[8] = (int) (a += (product[8] & 0xFFFFFFFFL) + d * (yWords[5] & 0xFFFFFFFFL));
        a >>>= 32;
        product[9] = (int) (a += (product[9] & 0xFFFFFFFFL) + d * (yWords[6] & 0xFFFFFFFFL));
        a >>>= 32;
        product[10] = (int) (a += (product[10] & 0xFFFFFFFFL) + d * (yWords[7] & 0xFFFFFFFFL));
        a >>>= 32;
        product[11] = (int) (a += (product[11] & 0xFFFFFFFFL) + d * (yWords[8] & 0xFFFFFFFFL));
        a >>>= 32;
        product[12] = (int) (a);
        a = 0;
        product[4] = (int) (a += (product[4] & 0xFFFFFFFFL)
                + (d = (long) xWords[4] & 0xFFFFFFFFL)
                * (yWords[0] & 0xFFFFFFFFL));
        a >>>= 32;
        product[5] = (int) (a += (product[5] & 0xFFFFFFFFL) + d * (yWords[1] & 0xFFFFFFFFL));
        a >>>= 32;
        product[6] = (int) (a += (product[6] & 0xFFFFFFFFL) + d * (yWords[2] & 0xFFFFFFFFL));
        a >>>= 32;
        product[7] = (int) (a += (product[7] & 0xFFFFFFFFL) + d * (yWords[3] & 0xFFFFFFFFL));
        a >>>= 32;
        product[8] = (int) (a += (product[8] & 0xFFFFFFFFL) + d * (yWords[4] & 0xFFFFFFFFL));
        a >>>= 32;
        product[9] = (int) (a += (product[9] & 0xFFFFFFFFL) + d * (yWords[5] & 0xFFFFFFFFL));
        a >>>= 32;
        product[10] = (int) (a += (product[10] & 0xFFFFFFFFL) + d * (yWords[6] & 0xFFFFFFFFL));
        a >>>= 32;
        product[11] = (int) (a += (product[11] & 0xFFFFFFFFL) + d * (yWords[7] & 0xFFFFFFFFL));
        a >>>= 32;
        product[12] = (int) (a += (product[12] & 0xFFFFFFFFL) + d * (yWords[8] & 0xFFFFFFFFL));
        a >>>= 32;
        product[13] = (int) (a);
        a = 0;
        product[5] = (int) (a += (product[5] & 0xFFFFFFFFL)
                + (d = (long) xWords[5] & 0xFFFFFFFFL)
                * (yWords[0] & 0xFFFFFFFFL));
        a >>>= 32;
        product[6] = (int) (a += (product[6] & 0xFFFFFFFFL) + d * (yWords[1] & 0xFFFFFFFFL));
        a >>>= 32;
        product[7] = (int) (a += (product[7] & 0xFFFFFFFFL) + d * (yWords[2] & 0xFFFFFFFFL));
        a >>>= 32;
        product[8] = (int) (a += (product[8] & 0xFFFFFFFFL) + d * (yWords[3] & 0xFFFFFFFFL));
        a >>>= 32;
        product[9] = (int) (a += (product[9] & 0xFFFFFFFFL) + d * (yWords[4] & 0xFFFFFFFFL));
        a >>>= 32;
        product[10] = (int) (a += (product[10] & 0xFFFFFFFFL) + d * (yWords[5] & 0xFFFFFFFFL));
        a >>>= 32;
        product[11] = (int) (a += (product[11] & 0xFFFFFFFFL) + d * (yWords[6] & 0xFFFFFFFFL));
        a >>>= 32;
        product[12] = (int) (a += (product[12] & 0xFFFFFFFFL) + d * (yWords[7] & 0xFFFFFFFFL));
        a >>>= 32;
        product[13] = (int) (a += (product[13] & 0xFFFFFFFFL) + d * (yWords[8] & 0xFFFFFFFFL));
        a >>>= 32;
        product[14] = (int) (a);
        a = 0;
        product[6] = (int) (a += (product[6] & 0xFFFFFFFFL)
                + (d = (long) xWords[6] & 0xFFFFFFFFL)
                * (yWords[0] & 0xFFFFFFFFL));
        a >>>= 32;
        product[7] = (int) (a += (product[7] & 0xFFFFFFFFL) + d * (yWords[1] & 0xFFFFFFFFL));
        a >>>= 32;
        product[8] = (int) (a += (product[8] & 0xFFFFFFFFL) + d * (yWords[2] & 0xFFFFFFFFL));
        a >>>= 32;
        product[9] = (int) (a += (product[9] & 0xFFFFFFFFL) + d * (yWords[3] & 0xFFFFFFFFL));
        a >>>= 32;
        product[10] = (int) (a += (product[10] & 0xFFFFFFFFL) + d * (yWords[4] & 0xFFFFFFFFL));
        a >>>= 32;
        product[11] = (int) (a += (product[11] & 0xFFFFFFFFL) + d * (yWords[5] & 0xFFFFFFFFL));
        a >>>= 32;
        product[12] = (int) (a += (product[12] & 0xFFFFFFFFL) + d * (yWords[6] & 0xFFFFFFFFL));
        a >>>= 32;
        product[13] = (int) (a += (product[13] & 0xFFFFFFFFL) + d * (yWords[7] & 0xFFFFFFFFL));
        a >>>= 32;
        product[14] = (int) (a += (product[14] & 0xFFFFFFFFL) + d * (yWords[8] & 0xFFFFFFFFL));
        a >>>= 32;
        product[15] = (int) (a);
        a = 0;
        product[7] = (int) (a += (product[7] & 0xFFFFFFFFL)
                + (d = (long) xWords[7] & 0xFFFFFFFFL)
                * (yWords[0] & 0xFFFFFFFFL));
        a >>>= 32;
        product[8] = (int) (a += (product[8] & 0xFFFFFFFFL) + d * (yWords[1] & 0xFFFFFFFFL));
        a >>>= 32;
        product[9] = (int) (a += (product[9] & 0xFFFFFFFFL) + d * (yWords[2] & 0xFFFFFFFFL));
        a >>>= 32;
        product[10] = (int) (a += (product[10] & 0xFFFFFFFFL) + d * (yWords[3] & 0xFFFFFFFFL));
        a >>>= 32;
        product[11] = (int) (a += (product[11] & 0xFFFFFFFFL) + d * (yWords[4] & 0xFFFFFFFFL));
        a >>>= 32;
        product[12] = (int) (a += (product[12] & 0xFFFFFFFFL) + d * (yWords[5] & 0xFFFFFFFFL));
        a >>>= 32;
        product[13] = (int) (a += (product[13] & 0xFFFFFFFFL) + d * (yWords[6] & 0xFFFFFFFFL));
        a >>>= 32;
        product[14] = (int) (a += (product[14] & 0xFFFFFFFFL) + d * (yWords[7] & 0xFFFFFFFFL));
        a >>>= 32;
        product[15] = (int) (a += (product[15] & 0xFFFFFFFFL) + d * (yWords[8] & 0xFFFFFFFFL));
        a >>>= 32;
        product[16] = (int) (a);
        a = 0;
        product[8] = (int) (a += (product[8] & 0xFFFFFFFFL)
                + (d = (long) xWords[8] & 0xFFFFFFFFL)
                * (yWords[0] & 0xFFFFFFFFL));
        a >>>= 32;
        product[9] = (int) (a += (product[9] & 0xFFFFFFFFL) + d * (yWords[1] & 0xFFFFFFFFL));
        a >>>= 32;
        product[10] = (int) (a += (product[10] & 0xFFFFFFFFL) + d * (yWords[2] & 0xFFFFFFFFL));
        a >>>= 32;
        product[11] = (int) (a += (product[11] & 0xFFFFFFFFL) + d * (yWords[3] & 0xFFFFFFFFL));
        a >>>= 32;
        product[12] = (int) (a += (product[12] & 0xFFFFFFFFL) + d * (yWords[4] & 0xFFFFFFFFL));
        a >>>= 32;
        product[13] = (int) (a += (product[13] & 0xFFFFFFFFL) + d * (yWords[5] & 0xFFFFFFFFL));
        a >>>= 32;
        product[14] = (int) (a += (product[14] & 0xFFFFFFFFL) + d * (yWords[6] & 0xFFFFFFFFL));
        a >>>= 32;
        product[15] = (int) (a += (product[15] & 0xFFFFFFFFL) + d * (yWords[7] & 0xFFFFFFFFL));
        a >>>= 32;
        product[16] = (int) (a += (product[16] & 0xFFFFFFFFL) + d * (yWords[8] & 0xFFFFFFFFL));
        a >>>= 32;
        product[17] = (int) (a);

        // The old words array is not modified but target no longer refers to it; words.length is
        // now 18 while wordCount still reports 10.
        target.words = product;
    }

    /**
     * The cast means a WordInteger of another subclass causes a ClassCastException. Afterwards
     * this holds the full 18-word product.
     */
    @Override
    public final void multiplyAssign(WordInteger other) {
        multiplyTo(this, this, (Int10FieldElement) other);
    }

    /**
     * Uses the same 81 word products as multiplyTo with x as both operands and does not pair the
     * symmetric cross terms, so it does the same work as a general multiply. The result goes into
     * a new 18-word array that is assigned last, so target may be x.
     */
    private static void squareTo(Int10FieldElement target, Int10FieldElement x) {
        int[] xWords = x.words;
        int[] product = new int[18];
        long a = 0;
        long d = (long) xWords[0] & 0xFFFFFFFFL;
        product[0] = (int) (a += d * (xWords[0] & 0xFFFFFFFFL));
        a >>>= 32;
        product[1] = (int) (a += d * (xWords[1] & 0xFFFFFFFFL));
        a >>>= 32;
        product[2] = (int) (a += d * (xWords[2] & 0xFFFFFFFFL));
        a >>>= 32;
        product[3] = (int) (a += d * (xWords[3] & 0xFFFFFFFFL));
        a >>>= 32;
        product[4] = (int) (a += d * (xWords[4] & 0xFFFFFFFFL));
        a >>>= 32;
        product[5] = (int) (a += d * (xWords[5] & 0xFFFFFFFFL));
        a >>>= 32;
        product[6] = (int) (a += d * (xWords[6] & 0xFFFFFFFFL));
        a >>>= 32;
        product[7] = (int) (a += d * (xWords[7] & 0xFFFFFFFFL));
        a >>>= 32;
        product[8] = (int) (a += d * (xWords[8] & 0xFFFFFFFFL));
        a >>>= 32;
        product[9] = (int) (a);
        a = 0;
        product[1] = (int) (a += (product[1] & 0xFFFFFFFFL)
                + (d = (long) xWords[1] & 0xFFFFFFFFL)
                * (xWords[0] & 0xFFFFFFFFL));
        a >>>= 32;
        product[2] = (int) (a += (product[2] & 0xFFFFFFFFL) + d * (xWords[1] & 0xFFFFFFFFL));
        a >>>= 32;
        product[3] = (int) (a += (product[3] & 0xFFFFFFFFL) + d * (xWords[2] & 0xFFFFFFFFL));
        a >>>= 32;
        product[4] = (int) (a += (product[4] & 0xFFFFFFFFL) + d * (xWords[3] & 0xFFFFFFFFL));
        a >>>= 32;
        product[5] = (int) (a += (product[5] & 0xFFFFFFFFL) + d * (xWords[4] & 0xFFFFFFFFL));
        a >>>= 32;
        product[6] = (int) (a += (product[6] & 0xFFFFFFFFL) + d * (xWords[5] & 0xFFFFFFFFL));
        a >>>= 32;
        product[7] = (int) (a += (product[7] & 0xFFFFFFFFL) + d * (xWords[6] & 0xFFFFFFFFL));
        a >>>= 32;
        product[8] = (int) (a += (product[8] & 0xFFFFFFFFL) + d * (xWords[7] & 0xFFFFFFFFL));
        a >>>= 32;
        product[9] = (int) (a += (product[9] & 0xFFFFFFFFL) + d * (xWords[8] & 0xFFFFFFFFL));
        a >>>= 32;
        product[10] = (int) (a);
        a = 0;
        product[2] = (int) (a += (product[2] & 0xFFFFFFFFL)
                + (d = (long) xWords[2] & 0xFFFFFFFFL)
                * (xWords[0] & 0xFFFFFFFFL));
        a >>>= 32;
        product[3] = (int) (a += (product[3] & 0xFFFFFFFFL) + d * (xWords[1] & 0xFFFFFFFFL));
        a >>>= 32;
        product[4] = (int) (a += (product[4] & 0xFFFFFFFFL) + d * (xWords[2] & 0xFFFFFFFFL));
        a >>>= 32;
        product[5] = (int) (a += (product[5] & 0xFFFFFFFFL) + d * (xWords[3] & 0xFFFFFFFFL));
        a >>>= 32;
        product[6] = (int) (a += (product[6] & 0xFFFFFFFFL) + d * (xWords[4] & 0xFFFFFFFFL));
        a >>>= 32;
        product[7] = (int) (a += (product[7] & 0xFFFFFFFFL) + d * (xWords[5] & 0xFFFFFFFFL));
        a >>>= 32;
        product[8] = (int) (a += (product[8] & 0xFFFFFFFFL) + d * (xWords[6] & 0xFFFFFFFFL));
        a >>>= 32;
        product[9] = (int) (a += (product[9] & 0xFFFFFFFFL) + d * (xWords[7] & 0xFFFFFFFFL));
        a >>>= 32;
        product[10] = (int) (a += (product[10] & 0xFFFFFFFFL) + d * (xWords[8] & 0xFFFFFFFFL));
        a >>>= 32;
        product[11] = (int) (a);
        a = 0;
        product[3] = (int) (a += (product[3] & 0xFFFFFFFFL)
                + (d = (long) xWords[3] & 0xFFFFFFFFL)
                * (xWords[0] & 0xFFFFFFFFL));
        a >>>= 32;
        product[4] = (int) (a += (product[4] & 0xFFFFFFFFL) + d * (xWords[1] & 0xFFFFFFFFL));
        a >>>= 32;
        product[5] = (int) (a += (product[5] & 0xFFFFFFFFL) + d * (xWords[2] & 0xFFFFFFFFL));
        a >>>= 32;
        product[6] = (int) (a += (product[6] & 0xFFFFFFFFL) + d * (xWords[3] & 0xFFFFFFFFL));
        a >>>= 32;
        product[7] = (int) (a += (product[7] & 0xFFFFFFFFL) + d * (xWords[4] & 0xFFFFFFFFL));
        a >>>= 32;
        product[8] = (int) (a += (product[8] & 0xFFFFFFFFL) + d * (xWords[5] & 0xFFFFFFFFL));
        a >>>= 32;
        product[9] = (int) (a += (product[9] & 0xFFFFFFFFL) + d * (xWords[6] & 0xFFFFFFFFL));
        a >>>= 32;
        product[10] = (int) (a += (product[10] & 0xFFFFFFFFL) + d * (xWords[7] & 0xFFFFFFFFL));
        a >>>= 32;
        product[11] = (int) (a += (product[11] & 0xFFFFFFFFL) + d * (xWords[8] & 0xFFFFFFFFL));
        a >>>= 32;
        product[12] = (int) (a);
        a = 0;
        product[4] = (int) (a += (product[4] & 0xFFFFFFFFL)
                + (d = (long) xWords[4] & 0xFFFFFFFFL)
                * (xWords[0] & 0xFFFFFFFFL));
        a >>>= 32;
        product[5] = (int) (a += (product[5] & 0xFFFFFFFFL) + d * (xWords[1] & 0xFFFFFFFFL));
        a >>>= 32;
        product[6] = (int) (a += (product[6] & 0xFFFFFFFFL) + d * (xWords[2] & 0xFFFFFFFFL));
        a >>>= 32;
        product[7] = (int) (a += (product[7] & 0xFFFFFFFFL) + d * (xWords[3] & 0xFFFFFFFFL));
        a >>>= 32;
        product[8] = (int) (a += (product[8] & 0xFFFFFFFFL) + d * (xWords[4] & 0xFFFFFFFFL));
        a >>>= 32;
        product[9] = (int) (a += (product[9] & 0xFFFFFFFFL) + d * (xWords[5] & 0xFFFFFFFFL));
        a >>>= 32;
        product[10] = (int) (a += (product[10] & 0xFFFFFFFFL) + d * (xWords[6] & 0xFFFFFFFFL));
        a >>>= 32;
        product[11] = (int) (a += (product[11] & 0xFFFFFFFFL) + d * (xWords[7] & 0xFFFFFFFFL));
        a >>>= 32;
        product[12] = (int) (a += (product[12] & 0xFFFFFFFFL) + d * (xWords[8] & 0xFFFFFFFFL));
        a >>>= 32;
        product[13] = (int) (a);
        a = 0;
        product[5] = (int) (a += (product[5] & 0xFFFFFFFFL)
                + (d = (long) xWords[5] & 0xFFFFFFFFL)
                * (xWords[0] & 0xFFFFFFFFL));
        a >>>= 32;
        product[6] = (int) (a += (product[6] & 0xFFFFFFFFL) + d * (xWords[1] & 0xFFFFFFFFL));
        a >>>= 32;
        product[7] = (int) (a += (product[7] & 0xFFFFFFFFL) + d * (xWords[2] & 0xFFFFFFFFL));
        a >>>= 32;
        product[8] = (int) (a += (product[8] & 0xFFFFFFFFL) + d * (xWords[3] & 0xFFFFFFFFL));
        a >>>= 32;
        product[9] = (int) (a += (product[9] & 0xFFFFFFFFL) + d * (xWords[4] & 0xFFFFFFFFL));
        a >>>= 32;
        product[10] = (int) (a += (product[10] & 0xFFFFFFFFL) + d * (xWords[5] & 0xFFFFFFFFL));
        a >>>= 32;
        product[11] = (int) (a += (product[11] & 0xFFFFFFFFL) + d * (xWords[6] & 0xFFFFFFFFL));
        a >>>= 32;
        product[12] = (int) (a += (product[12] & 0xFFFFFFFFL) + d * (xWords[7] & 0xFFFFFFFFL));
        a >>>= 32;
        product[13] = (int) (a += (product[13] & 0xFFFFFFFFL) + d * (xWords[8] & 0xFFFFFFFFL));
        a >>>= 32;
        product[14] = (int) (a);
        a = 0;
        product[6] = (int) (a += (product[6] & 0xFFFFFFFFL)
                + (d = (long) xWords[6] & 0xFFFFFFFFL)
                * (xWords[0] & 0xFFFFFFFFL));
        a >>>= 32;
        product[7] = (int) (a += (product[7] & 0xFFFFFFFFL) + d * (xWords[1] & 0xFFFFFFFFL));
        a >>>= 32;
        product[8] = (int) (a += (product[8] & 0xFFFFFFFFL) + d * (xWords[2] & 0xFFFFFFFFL));
        a >>>= 32;
        product[9] = (int) (a += (product[9] & 0xFFFFFFFFL) + d * (xWords[3] & 0xFFFFFFFFL));
        a >>>= 32;
        product[10] = (int) (a += (product[10] & 0xFFFFFFFFL) + d * (xWords[4] & 0xFFFFFFFFL));
        a >>>= 32;
        product[11] = (int) (a += (product[11] & 0xFFFFFFFFL) + d * (xWords[5] & 0xFFFFFFFFL));
        a >>>= 32;
        product[12] = (int) (a += (product[12] & 0xFFFFFFFFL) + d * (xWords[6] & 0xFFFFFFFFL));
        a >>>= 32;
        product[13] = (int) (a += (product[13] & 0xFFFFFFFFL) + d * (xWords[7] & 0xFFFFFFFFL));
        a >>>= 32;
        product[14] = (int) (a += (product[14] & 0xFFFFFFFFL) + d * (xWords[8] & 0xFFFFFFFFL));
        a >>>= 32;
        product[15] = (int) (a);
        a = 0;
        product[7] = (int) (a += (product[7] & 0xFFFFFFFFL)
                + (d = (long) xWords[7] & 0xFFFFFFFFL)
                * (xWords[0] & 0xFFFFFFFFL));
        a >>>= 32;
        product[8] = (int) (a += (product[8] & 0xFFFFFFFFL) + d * (xWords[1] & 0xFFFFFFFFL));
        a >>>= 32;
        product[9] = (int) (a += (product[9] & 0xFFFFFFFFL) + d * (xWords[2] & 0xFFFFFFFFL));
        a >>>= 32;
        product[10] = (int) (a += (product[10] & 0xFFFFFFFFL) + d * (xWords[3] & 0xFFFFFFFFL));
        a >>>= 32;
        product[11] = (int) (a += (product[11] & 0xFFFFFFFFL) + d * (xWords[4] & 0xFFFFFFFFL));
        a >>>= 32;
        product[12] = (int) (a += (product[12] & 0xFFFFFFFFL) + d * (xWords[5] & 0xFFFFFFFFL));
        a >>>= 32;
        product[13] = (int) (a += (product[13] & 0xFFFFFFFFL) + d * (xWords[6] & 0xFFFFFFFFL));
        a >>>= 32;
        product[14] = (int) (a += (product[14] & 0xFFFFFFFFL) + d * (xWords[7] & 0xFFFFFFFFL));
        a >>>= 32;
        product[15] = (int) (a += (product[15] & 0xFFFFFFFFL) + d * (xWords[8] & 0xFFFFFFFFL));
        a >>>= 32;
        product[16] = (int) (a);
        a = 0;
        product[8] = (int) (a += (product[8] & 0xFFFFFFFFL)
                + (d = (long) xWords[8] & 0xFFFFFFFFL)
                * (xWords[0] & 0xFFFFFFFFL));
        a >>>= 32;
        product[9] = (int) (a += (product[9] & 0xFFFFFFFFL) + d * (xWords[1] & 0xFFFFFFFFL));
        a >>>= 32;
        product[10] = (int) (a += (product[10] & 0xFFFFFFFFL) + d * (xWords[2] & 0xFFFFFFFFL));
        a >>>= 32;
        product[11] = (int) (a += (product[11] & 0xFFFFFFFFL) + d * (xWords[3] & 0xFFFFFFFFL));
        a >>>= 32;
        product[12] = (int) (a += (product[12] & 0xFFFFFFFFL) + d * (xWords[4] & 0xFFFFFFFFL));
        a >>>= 32;
        product[13] = (int) (a += (product[13] & 0xFFFFFFFFL) + d * (xWords[5] & 0xFFFFFFFFL));
        a >>>= 32;
        product[14] = (int) (a += (product[14] & 0xFFFFFFFFL) + d * (xWords[6] & 0xFFFFFFFFL));
        a >>>= 32;
        product[15] = (int) (a += (product[15] & 0xFFFFFFFFL) + d * (xWords[7] & 0xFFFFFFFFL));
        a >>>= 32;
        product[16] = (int) (a += (product[16] & 0xFFFFFFFFL) + d * (xWords[8] & 0xFFFFFFFFL));
        a >>>= 32;
        product[17] = (int) (a);

        // As in multiplyTo, target.words is replaced, so squareAssign leaves this with an 18-word
        // array.
        target.words = product;
    }

    /**
     * Every call throws UnsupportedOperationException, so callers working at this width must not
     * rely on it.
     */
    @Override
    public final WordInteger multiplyAdd(long value, WordInteger other) {
        throw new UnsupportedOperationException();
    }

    /**
     * Decides from words 0 to 8 alone; word 9 and any words past it are not read.
     */
    @Override
    public final boolean isOne() {
        return words[0] == 1 && words[1] == 0 && words[2] == 0
                && words[3] == 0 && words[4] == 0 && words[5] == 0
                && words[6] == 0 && words[7] == 0 && words[8] == 0;
    }

    /**
     * Same nine-word test as isOne, with every word compared to zero.
     */
    @Override
    public final boolean isZero() {
        return words[0] == 0 && words[1] == 0 && words[2] == 0
                && words[3] == 0 && words[4] == 0 && words[5] == 0
                && words[6] == 0 && words[7] == 0 && words[8] == 0;
    }

    /**
     * Shifts the value in words 0 to 8 of x left by num bits; the bits pushed out of word 8 land
     * in target word 9, and x word 9 is not read. Java reduces int shift counts modulo 32, so comp
     * = 32 - num is a true complement only for num from 1 to 31. Words are written from 9 down to
     * 0, and each write reads only source words at the same or lower index, so target may be x.
     */
    private static void shiftLeftTo(Int10FieldElement target,
                                    Int10FieldElement x, int num) {
        int[] targetWords = target.words,
                xWords = x.words;
        int comp = 32 - num;

        // Example with num = 4: x word 8 = 0xF0000001 gives target word 9 = 0xF and target word 8
        // = 0x10 OR (x word 7 >>> 28).
        targetWords[9] = xWords[8] >>> comp;
        targetWords[8] = xWords[8] << num | xWords[7] >>> comp;
        targetWords[7] = xWords[7] << num | xWords[6] >>> comp;
        targetWords[6] = xWords[6] << num | xWords[5] >>> comp;
        targetWords[5] = xWords[5] << num | xWords[4] >>> comp;
        targetWords[4] = xWords[4] << num | xWords[3] >>> comp;
        targetWords[3] = xWords[3] << num | xWords[2] >>> comp;
        targetWords[2] = xWords[2] << num | xWords[1] >>> comp;
        targetWords[1] = xWords[1] << num | xWords[0] >>> comp;
        targetWords[0] = xWords[0] << num;
    }

    /**
     * In-place form of shiftLeftTo; num must be from 1 to 31 here as well.
     */
    @Override
    public final void shiftLeftAssign(int num) {
        shiftLeftTo(this, this, num);
    }

    /**
     * Shifts the value in words 0 to 8 left by num bits inside an array of at least 18 words,
     * which it needs because it first clears words 10 to 17. num >>> 5 gives the whole-word part,
     * and BIT_INDEX_MASK gives the bit part. Words move from the top down, so every source word is
     * read before it is overwritten, and the loop then zeroes the low words left empty. Example:
     * with wordShift 1 and bitShift 8, words 0 to 8 end up shifted 8 bits within words 1 to 10,
     * and word 0 becomes 0.
     */
    @Override
    public final void shiftLeftWideAssign(int num) {
        int wordShift = num >>> 5;
        int bitShift = num & WordInteger.BIT_INDEX_MASK;
        words[17] = 0;
        words[16] = 0;
        words[15] = 0;
        words[14] = 0;
        words[13] = 0;
        words[12] = 0;
        words[11] = 0;
        words[10] = 0;
        // The zero case needs its own branch because comp would then be 32, which Java reduces to
        // 0, and each lower word would be ORed back in unshifted.
        if (bitShift > 0) {
            int comp = 32 - bitShift;
            // The highest index written is wordShift + 9, so in an 18-word array wordShift may be
            // at most 8 on this branch.
            words[wordShift + 9] = words[8] >>> comp;
            words[wordShift + 8] = words[8] << bitShift | words[7] >>> comp;
            words[wordShift + 7] = words[7] << bitShift | words[6] >>> comp;
            words[wordShift + 6] = words[6] << bitShift | words[5] >>> comp;
            words[wordShift + 5] = words[5] << bitShift | words[4] >>> comp;
            words[wordShift + 4] = words[4] << bitShift | words[3] >>> comp;
            words[wordShift + 3] = words[3] << bitShift | words[2] >>> comp;
            words[wordShift + 2] = words[2] << bitShift | words[1] >>> comp;
            words[wordShift + 1] = words[1] << bitShift | words[0] >>> comp;
            words[wordShift] = words[0] << bitShift;
        } else {
            // Index wordShift + 9 is not written here; when wordShift is 1 or more it is one of
            // the words cleared above.
            words[wordShift + 8] = words[8];
            words[wordShift + 7] = words[7];
            words[wordShift + 6] = words[6];
            words[wordShift + 5] = words[5];
            words[wordShift + 4] = words[4];
            words[wordShift + 3] = words[3];
            words[wordShift + 2] = words[2];
            words[wordShift + 1] = words[1];
            words[wordShift] = words[0];
        }
        // Zeroes the wordShift low words vacated by the move; when wordShift is 0 the loop does
        // not run.
        for (int i = 0; i < wordShift; i++) {
            words[i] = 0;
        }
    }

    /**
     * Shift left by one bit with the constant counts 1 and 31, in the same top-down order as
     * shiftLeftTo so target may be x. The top bit of x word 8 goes into target word 9, and x word
     * 9 is not read. Example: x word 0 = 0x80000000 gives target word 0 = 0 and puts a 1 into bit
     * 0 of target word 1.
     */
    private static void doubleTo(Int10FieldElement target,
                                 Int10FieldElement x) {
        int[] targetWords = target.words,
                xWords = x.words;

        targetWords[9] = xWords[8] >>> 31;
        targetWords[8] = xWords[8] << 1 | xWords[7] >>> 31;
        targetWords[7] = xWords[7] << 1 | xWords[6] >>> 31;
        targetWords[6] = xWords[6] << 1 | xWords[5] >>> 31;
        targetWords[5] = xWords[5] << 1 | xWords[4] >>> 31;
        targetWords[4] = xWords[4] << 1 | xWords[3] >>> 31;
        targetWords[3] = xWords[3] << 1 | xWords[2] >>> 31;
        targetWords[2] = xWords[2] << 1 | xWords[1] >>> 31;
        targetWords[1] = xWords[1] << 1 | xWords[0] >>> 31;
        targetWords[0] = xWords[0] << 1;
    }

    /**
     * In place; the old content of word 9 is replaced by the top bit of word 8.
     */
    @Override
    public final void doubleAssign() {
        doubleTo(this, this);
    }

    /**
     * Moves words 0 to 8 up one word from the top down, so each word is copied before its slot is
     * overwritten. The old word 9 is discarded and word 0 becomes 0, which multiplies by 2^32
     * modulo 2^320.
     */
    @Override
    public final void shiftLeftWordAssign() {
        this.words[9] = this.words[8];
        this.words[8] = this.words[7];
        this.words[7] = this.words[6];
        this.words[6] = this.words[5];
        this.words[5] = this.words[4];
        this.words[4] = this.words[3];
        this.words[3] = this.words[2];
        this.words[2] = this.words[1];
        this.words[1] = this.words[0];
        this.words[0] = 0;
    }

    /**
     * Shifts all ten words right by num bits in place, with word i taking the bits it gains from
     * the bottom of word i + 1. Ascending order reads word i + 1 before it is rewritten. Because
     * of Java's modulo-32 int shifts, the OR with the next word is a true complement only for num
     * from 1 to 31. Word 9 uses >>>, so zeros enter at the top whatever the negative flag says.
     * Example: num = 8 moves the low 8 bits of word 1 into the top 8 bits of word 0.
     */
    @Override
    public final void shiftRightAssign(int num) {
        int comp = 32 - (num & WordInteger.BIT_INDEX_MASK);
        words[0] = (words[0] >>> num) | (words[1] << comp);
        words[1] = (words[1] >>> num) | (words[2] << comp);
        words[2] = (words[2] >>> num) | (words[3] << comp);
        words[3] = (words[3] >>> num) | (words[4] << comp);
        words[4] = (words[4] >>> num) | (words[5] << comp);
        words[5] = (words[5] >>> num) | (words[6] << comp);
        words[6] = (words[6] >>> num) | (words[7] << comp);
        words[7] = (words[7] >>> num) | (words[8] << comp);
        words[8] = (words[8] >>> num) | (words[9] << comp);
        words[9] >>>= num;
    }

    /**
     * Unsigned right shift by one bit over all ten words, in the same ascending order as
     * shiftRightAssign: bit 0 of word i + 1 becomes bit 31 of word i, and word 9 gets a zero top
     * bit. An odd value loses its low bit.
     */
    @Override
    public final void halveAssign() {
        words[0] = ((words[0]) >>> 1) | ((words[1]) << 31);
        words[1] = ((words[1]) >>> 1) | ((words[2]) << 31);
        words[2] = ((words[2]) >>> 1) | ((words[3]) << 31);
        words[3] = ((words[3]) >>> 1) | ((words[4]) << 31);
        words[4] = ((words[4]) >>> 1) | ((words[5]) << 31);
        words[5] = ((words[5]) >>> 1) | ((words[6]) << 31);
        words[6] = ((words[6]) >>> 1) | ((words[7]) << 31);
        words[7] = ((words[7]) >>> 1) | ((words[8]) << 31);
        words[8] = ((words[8]) >>> 1) | ((words[9]) << 31);
        words[9] >>>= 1;
    }

    /**
     * Moves words 1..9 down by one word; word 9 is cleared.
     */
    @Override
    public final void shiftRightWordAssign() {
        // Ascending order copies each word down before its own slot is overwritten; the old word 0
        // is dropped.
        words[0] = words[1];
        words[1] = words[2];
        words[2] = words[3];
        words[3] = words[4];
        words[4] = words[5];
        words[5] = words[6];
        words[6] = words[7];
        words[7] = words[8];
        words[8] = words[9];
        words[9] = 0;
    }

    /**
     * Compares words 0 to 8 only; word 9 and the negative flag do not take part. The cast and the
     * field access mean that an argument which is not an Int10FieldElement, or null, throws an
     * exception instead of giving false.
     */
    @Override
    public final boolean equals(Object other) {
        final int[] oword = ((Int10FieldElement) other).words;
        return oword[0] == words[0] && oword[1] == words[1]
                && oword[2] == words[2] && oword[3] == words[3]
                && oword[4] == words[4] && oword[5] == words[5]
                && oword[6] == words[6] && oword[7] == words[7]
                && oword[8] == words[8];
    }

    /**
     * Splits num into a word index, num >>> 5, and a bit offset, num & 0x1f. For index 8 it
     * returns the 32 bits that start at bit num across words 8 and 9. Example: num = 264 gives
     * index 8 and offset 8, so the result is word 8 >>> 8 with the low 8 bits of word 9 in its top
     * byte.
     */
    @Override
    final int getWord(int num) {
        int wordInt = num >>> 5;
        if (wordInt != 8) { // outside word 8 only the top word is returned
            return this.words[9];
        }

        int bitIndex = num & 0x1f;

        // The long cast matters when bitIndex is 0. An int shift by 32 would leave word 9 in
        // place, whereas the long shift moves it wholly above bit 31, so the int cast drops it and
        // word 8 comes back alone.
        return (int) ((long) this.words[9] << (32 - bitIndex)) | (this.words[8] >>> bitIndex);
    }

    /**
     * Compares words from 9 down to 0 as unsigned values and returns -1, 0 or 1 at the first
     * difference; the negative flag and any words past 9 are ignored. XOR with 0x80000000 flips
     * the sign bit so that Java's signed int comparison follows unsigned order. For example,
     * 0xFFFFFFFF becomes 0x7FFFFFFF and 1 becomes 0x80000001, so the first now compares greater,
     * as it does unsigned.
     */
    @Override
    public final int compareMagnitude(WordInteger other) {
        int[] mag = other.words;
        int a, b;
        a = this.words[9] ^ 0x80000000;
        b = mag[9] ^ 0x80000000;
        if (a < b) {
            return -1;
        }
        if (a > b) {
            return 1;
        }

        a = this.words[8] ^ 0x80000000;
        b = mag[8] ^ 0x80000000;
        if (a < b) {
            return -1;
        }
        if (a > b) {
            return 1;
        }

        a = this.words[7] ^ 0x80000000;
        b = mag[7] ^ 0x80000000;
        if (a < b) {
            return -1;
        }
        if (a > b) {
            return 1;
        }

        a = this.words[6] ^ 0x80000000;
        b = mag[6] ^ 0x80000000;
        if (a < b) {
            return -1;
        }
        if (a > b) {
            return 1;
        }

        a = this.words[5] ^ 0x80000000;
        b = mag[5] ^ 0x80000000;
        if (a < b) {
            return -1;
        }
        if (a > b) {
            return 1;
        }

        a = this.words[4] ^ 0x80000000;
        b = mag[4] ^ 0x80000000;
        if (a < b) {
            return -1;
        }
        if (a > b) {
            return 1;
        }

        a = this.words[3] ^ 0x80000000;
        b = mag[3] ^ 0x80000000;
        if (a < b) {
            return -1;
        }
        if (a > b) {
            return 1;
        }

        a = this.words[2] ^ 0x80000000;
        b = mag[2] ^ 0x80000000;
        if (a < b) {
            return -1;
        }
        if (a > b) {
            return 1;
        }

        a = this.words[1] ^ 0x80000000;
        b = mag[1] ^ 0x80000000;
        if (a < b) {
            return -1;
        }
        if (a > b) {
            return 1;
        }

        a = this.words[0] ^ 0x80000000;
        b = mag[0] ^ 0x80000000;
        if (a < b) {
            return -1;
        }
        if (a > b) {
            return 1;
        }

        return 0;
    }

    /**
     * Builds a new element on a new 10-word array that holds words 0 to 8 of this. The copy's word
     * 9 is 0, and the negative flag is not copied.
     */
    private Int10FieldElement truncatedCopy() {
        int[] copy = new int[10];
        System.arraycopy(this.words, 0, copy, 0, 9);
        return new Int10FieldElement(copy);
    }

    /**
     * Uses the same nine-word copy as clone, so a carry in word 9 or the upper half of an 18-word
     * product does not carry over.
     */
    @Override
    public final WordInteger duplicate() {
        return truncatedCopy();
    }

    /**
     * Returns words 9 to 17 as words 0 to 8 of a new 10-word element, which is the value shifted
     * right by 288 bits. It reads index 17, so words must be the 18-word array that a multiply or
     * square leaves.
     */
    @Override
    public final WordInteger highPart() {
        int[] copy = new int[10];
        System.arraycopy(this.words, 9, copy, 0, 9);
        return new Int10FieldElement(copy);
    }

    /**
     * New element whose word 0 is word 9 of this and whose other words are zero.
     */
    @Override
    public final WordInteger topWord() {
        int[] copy = new int[10];
        copy[0] = this.words[9];
        return new Int10FieldElement(copy);
    }

    /**
     * Doubles into a new zero-filled 10-word element and leaves this unchanged.
     */
    @Override
    public final WordInteger twice() {
        WordInteger result = new Int10FieldElement(
                new int[10]);
        doubleTo((Int10FieldElement) result, this);
        return result;
    }

    /**
     * Non-mutating form of shiftLeftAssign; num must still be from 1 to 31.
     */
    @Override
    public final WordInteger shiftLeft(int num) {
        WordInteger result = new Int10FieldElement(
                new int[10]);
        shiftLeftTo((Int10FieldElement) result, this,
                num);
        return result;
    }

    /**
     * Uses the no-argument constructor because squareTo supplies the 18-word array; the result
     * keeps the full product and this is unchanged.
     */
    @Override
    public final WordInteger square() {
        WordInteger result = new Int10FieldElement();
        squareTo((Int10FieldElement) result, this);
        return result;
    }

    /**
     * Squares in place and returns this itself, not a copy, now holding an 18-word array.
     */
    @Override
    public final WordInteger squareAssign() {
        WordInteger result = this;
        squareTo((Int10FieldElement) result, this);
        return result;
    }

    /**
     * As with square, the result holds a new 18-word product; other must be an Int10FieldElement
     * or the cast throws.
     */
    @Override
    public final WordInteger multiply(WordInteger other) {
        WordInteger result = new Int10FieldElement();
        multiplyTo((Int10FieldElement) result, this, (Int10FieldElement) other);
        return result;
    }

    /**
     * The result gets its own negative flag from subtractTo, while this keeps its words and flag.
     */
    @Override
    public final WordInteger subtract(WordInteger other) {
        WordInteger result = new Int10FieldElement(
                new int[10]);
        subtractTo(((Int10FieldElement) result), this, other);
        return result;
    }

    /**
     * Sum modulo 2^320 of words 0 to 9 into a new element; other is read only at indices 0 to 9.
     */
    @Override
    public final WordInteger add(WordInteger other) {
        WordInteger result = new Int10FieldElement(
                new int[10]);
        addTo(((Int10FieldElement) result), this, other);
        return result;
    }

    /**
     * Like montgomeryAddLowAndShift but adds all 18 words of other, so this becomes (this + other)
     * shifted right by 288 bits, computed in place and returned. Both arrays must be at least 18
     * words long. Word 9 gets the final carry, which is 0 or 1, and words 10 to 17 of this keep
     * their old contents.
     */
    @Override
    public final WordInteger montgomeryAddAndShift(WordInteger other) {
        int[] otherWords = other.words;
        // As in montgomeryAddLowAndShift, this pass leaves at most a carry of 1 for the upper
        // half.
        long a = 0;
        // only the carry out of the low nine words is kept
        a += ((long) words[0] & 0xFFFFFFFFL) + (otherWords[0] & 0xFFFFFFFFL);
        a >>>= 32;
        a += ((long) words[1] & 0xFFFFFFFFL) + (otherWords[1] & 0xFFFFFFFFL);
        a >>>= 32;
        a += ((long) words[2] & 0xFFFFFFFFL) + (otherWords[2] & 0xFFFFFFFFL);
        a >>>= 32;
        a += ((long) words[3] & 0xFFFFFFFFL) + (otherWords[3] & 0xFFFFFFFFL);
        a >>>= 32;
        a += ((long) words[4] & 0xFFFFFFFFL) + (otherWords[4] & 0xFFFFFFFFL);
        a >>>= 32;
        a += ((long) words[5] & 0xFFFFFFFFL) + (otherWords[5] & 0xFFFFFFFFL);
        a >>>= 32;
        a += ((long) words[6] & 0xFFFFFFFFL) + (otherWords[6] & 0xFFFFFFFFL);
        a >>>= 32;
        a += ((long) words[7] & 0xFFFFFFFFL) + (otherWords[7] & 0xFFFFFFFFL);
        a >>>= 32;
        a += ((long) words[8] & 0xFFFFFFFFL) + (otherWords[8] & 0xFFFFFFFFL);
        a >>>= 32;
        // the sum of the upper words moves down by nine words
        words[0] = (int) (a += ((long) words[9] & 0xFFFFFFFFL) + (otherWords[9] & 0xFFFFFFFFL));
        a >>>= 32;
        words[1] = (int) (a += ((long) words[10] & 0xFFFFFFFFL) + (otherWords[10] & 0xFFFFFFFFL));
        a >>>= 32;
        words[2] = (int) (a += ((long) words[11] & 0xFFFFFFFFL) + (otherWords[11] & 0xFFFFFFFFL));
        a >>>= 32;
        words[3] = (int) (a += ((long) words[12] & 0xFFFFFFFFL) + (otherWords[12] & 0xFFFFFFFFL));
        a >>>= 32;
        words[4] = (int) (a += ((long) words[13] & 0xFFFFFFFFL) + (otherWords[13] & 0xFFFFFFFFL));
        a >>>= 32;
        words[5] = (int) (a += ((long) words[14] & 0xFFFFFFFFL) + (otherWords[14] & 0xFFFFFFFFL));
        a >>>= 32;
        words[6] = (int) (a += ((long) words[15] & 0xFFFFFFFFL) + (otherWords[15] & 0xFFFFFFFFL));
        a >>>= 32;
        words[7] = (int) (a += ((long) words[16] & 0xFFFFFFFFL) + (otherWords[16] & 0xFFFFFFFFL));
        a >>>= 32;
        words[8] = (int) (a += ((long) words[17] & 0xFFFFFFFFL) + (otherWords[17] & 0xFFFFFFFFL));
        a >>>= 32;
        words[9] = (int) (a);
        return this;
    }

    /**
     * Orders by unsigned magnitude over words 9 down to 0 through compareMagnitude; an argument
     * that is not a WordInteger causes a ClassCastException.
     */
    @Override
    public final int compareTo(Object other) {
        return compareMagnitude((WordInteger) other);
    }

    /**
     * Returns the nine-word truncated copy instead of calling Object.clone, so this method never
     * throws CloneNotSupportedException.
     */
    @Override
    public final Object clone() throws CloneNotSupportedException {
        return truncatedCopy();
    }
}
