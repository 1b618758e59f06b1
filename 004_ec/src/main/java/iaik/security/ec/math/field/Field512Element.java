/*
 * Fixed-width unsigned multi-precision arithmetic on a 16-word little-endian int array, with
 * additions, subtractions, shifts and comparisons fully unrolled. Multiply and square read only
 * words 0 to 14 of each operand and replace the element's array with a fresh 30-word product. The
 * two Montgomery add-and-shift methods and highPart then consume that product by folding its upper
 * 15 words down into the low 16. The in-place methods overwrite the element's own words array, so
 * a caller that needs the old value must take duplicate first. Arithmetic runs in long, with each
 * 32-bit word zero-extended by masking with 0xFFFFFFFFL and carries moved by unsigned shifts of
 * 32.
 */
package iaik.security.ec.math.field;

import java.math.BigInteger;

/**
 * Unsigned integer held in 16 little-endian 32-bit words, with unrolled arithmetic on the
 * low 15 words; products are kept in 30 words.
 */
final class Field512Element extends WordInteger {
    /**
     * Leaves words null. Only square and multiply use it, and their helpers assign a fresh 30-word
     * array before the element is returned.
     */
    private Field512Element() {}

    /**
     * Keeps the given array itself rather than a copy, so later writes through either reference
     * are seen by both. The array must hold at least 16 words for the 16-word operations, and 30
     * for those that read product words 16 to 29, such as highPart and the Montgomery shifts.
     */
    Field512Element(int[] wordArray) {
        this.words = wordArray;
    }

    /**
     * Zero gets its own branch and becomes 16 zero words. Any other value goes through
     * BigInteger.toByteArray, which yields the minimal big-endian two's-complement bytes (a
     * positive value whose top bit is set gains a leading zero byte), and the inherited fromBytes
     * turns those bytes into words.
     */
    Field512Element(BigInteger other) {
        this.words = (other.signum() != 0) ? fromBytes(other.toByteArray()) : new int[16];
    }

    /**
     * Delegates the whole conversion to the inherited fromBytes, so the length and byte-order
     * rules are those of that method; unlike the BigInteger constructor, no zero case is singled
     * out here.
     */
    Field512Element(byte[] data) {
        this.words = fromBytes(data);
    }

    /**
     * Reports 16 regardless of the array's current length, including after multiply or square have
     * installed a 30-word product.
     */
    @Override
    public final int wordCount() { return 16; }

    /**
     * Needs this to hold a 30-word product and other to hold at least 15 words; other's words 15
     * and up are never read. The result is this value's words 15 to 29 plus the carry out of the
     * low 15-word sum, written to words 0 to 15. For instance, if this.words[0] is 0xFFFFFFFF,
     * other.words[0] is 1, and words 1 to 14 of both sum to 0xFFFFFFFF each, a carry of 1 ripples
     * up and is added to word 15 before that word becomes word 0.
     */
    @Override
    public final void montgomeryAddLowAndShift(WordInteger other) {
        int[] array = other.words;
        // the low 15 words are added only for their carry; the upper words are moved down by 15 words
        long carry = (this.words[0] & 0xFFFFFFFFL) + (array[0] & 0xFFFFFFFFL);
        // Each step adds a previous carry of at most 1 to two zero-extended words, so the long
        // never exceeds 2^33 - 1 and the >>> 32 always yields 0 or 1.
        carry = (carry >>> 32) + ((this.words[1] & 0xFFFFFFFFL) + (array[1] & 0xFFFFFFFFL));
        carry = (carry >>> 32) + ((this.words[2] & 0xFFFFFFFFL) + (array[2] & 0xFFFFFFFFL));
        carry = (carry >>> 32) + ((this.words[3] & 0xFFFFFFFFL) + (array[3] & 0xFFFFFFFFL));
        carry = (carry >>> 32) + ((this.words[4] & 0xFFFFFFFFL) + (array[4] & 0xFFFFFFFFL));
        carry = (carry >>> 32) + ((this.words[5] & 0xFFFFFFFFL) + (array[5] & 0xFFFFFFFFL));
        carry = (carry >>> 32) + ((this.words[6] & 0xFFFFFFFFL) + (array[6] & 0xFFFFFFFFL));
        carry = (carry >>> 32) + ((this.words[7] & 0xFFFFFFFFL) + (array[7] & 0xFFFFFFFFL));
        carry = (carry >>> 32) + ((this.words[8] & 0xFFFFFFFFL) + (array[8] & 0xFFFFFFFFL));
        carry = (carry >>> 32) + ((this.words[9] & 0xFFFFFFFFL) + (array[9] & 0xFFFFFFFFL));
        carry = (carry >>> 32) + ((this.words[10] & 0xFFFFFFFFL) + (array[10] & 0xFFFFFFFFL));
        carry = (carry >>> 32) + ((this.words[11] & 0xFFFFFFFFL) + (array[11] & 0xFFFFFFFFL));
        carry = (carry >>> 32) + ((this.words[12] & 0xFFFFFFFFL) + (array[12] & 0xFFFFFFFFL));
        carry = (carry >>> 32) + ((this.words[13] & 0xFFFFFFFFL) + (array[13] & 0xFFFFFFFFL));
        carry = (carry >>> 32) + ((this.words[14] & 0xFFFFFFFFL) + (array[14] & 0xFFFFFFFFL));
        // Word 15 starts the output. Only this value's word is used here, together with the carry
        // from the 15 discarded low sums, and the result lands in word 0.
        carry = (carry >>> 32) + (this.words[15] & 0xFFFFFFFFL);
        // Writing words 0 to 15 in ascending order while reading words 15 to 29 is correct because
        // every write lands 15 below its source, so each word still to be read sits above all
        // words written so far.
        this.words[0] = (int)carry;
        carry = (carry >>> 32) + (this.words[16] & 0xFFFFFFFFL);
        this.words[1] = (int)carry;
        carry = (carry >>> 32) + (this.words[17] & 0xFFFFFFFFL);
        this.words[2] = (int)carry;
        carry = (carry >>> 32) + (this.words[18] & 0xFFFFFFFFL);
        this.words[3] = (int)carry;
        carry = (carry >>> 32) + (this.words[19] & 0xFFFFFFFFL);
        this.words[4] = (int)carry;
        carry = (carry >>> 32) + (this.words[20] & 0xFFFFFFFFL);
        this.words[5] = (int)carry;
        carry = (carry >>> 32) + (this.words[21] & 0xFFFFFFFFL);
        this.words[6] = (int)carry;
        carry = (carry >>> 32) + (this.words[22] & 0xFFFFFFFFL);
        this.words[7] = (int)carry;
        carry = (carry >>> 32) + (this.words[23] & 0xFFFFFFFFL);
        this.words[8] = (int)carry;
        carry = (carry >>> 32) + (this.words[24] & 0xFFFFFFFFL);
        this.words[9] = (int)carry;
        carry = (carry >>> 32) + (this.words[25] & 0xFFFFFFFFL);
        this.words[10] = (int)carry;
        carry = (carry >>> 32) + (this.words[26] & 0xFFFFFFFFL);
        this.words[11] = (int)carry;
        carry = (carry >>> 32) + (this.words[27] & 0xFFFFFFFFL);
        this.words[12] = (int)carry;
        carry = (carry >>> 32) + (this.words[28] & 0xFFFFFFFFL);
        this.words[13] = (int)carry;
        carry = (carry >>> 32) + (this.words[29] & 0xFFFFFFFFL);
        this.words[14] = (int)carry;
        // The final carry, at most 1, becomes word 15, so the shifted result can reach one bit
        // past 15 words. Words 16 to 29 keep their pre-call values, so only words 0 to 15 are the
        // result.
        this.words[15] = (int)(carry >>> 32);
    }

    /**
     * Adds the 16 low words of source1 and source2 into destination. Destination may be either
     * source, because word i is read before it is written. Example: 0xFFFFFFFF + 0x00000001 in
     * word 0 gives 0x1_0000_0000, so 0 is stored and a carry of 1 moves into word 1. The negative
     * flag is not touched.
     */
    private static void addWords(Field512Element destination, Field512Element source1, WordInteger source2) {
        int[] result = destination.words;
        int[] array = source1.words;
        int[] other = source2.words;
        long carry = (array[0] & 0xFFFFFFFFL) + (other[0] & 0xFFFFFFFFL);
        result[0] = (int)carry;
        carry = (carry >>> 32) + ((array[1] & 0xFFFFFFFFL) + (other[1] & 0xFFFFFFFFL));
        result[1] = (int)carry;
        carry = (carry >>> 32) + ((array[2] & 0xFFFFFFFFL) + (other[2] & 0xFFFFFFFFL));
        result[2] = (int)carry;
        carry = (carry >>> 32) + ((array[3] & 0xFFFFFFFFL) + (other[3] & 0xFFFFFFFFL));
        result[3] = (int)carry;
        carry = (carry >>> 32) + ((array[4] & 0xFFFFFFFFL) + (other[4] & 0xFFFFFFFFL));
        result[4] = (int)carry;
        carry = (carry >>> 32) + ((array[5] & 0xFFFFFFFFL) + (other[5] & 0xFFFFFFFFL));
        result[5] = (int)carry;
        carry = (carry >>> 32) + ((array[6] & 0xFFFFFFFFL) + (other[6] & 0xFFFFFFFFL));
        result[6] = (int)carry;
        carry = (carry >>> 32) + ((array[7] & 0xFFFFFFFFL) + (other[7] & 0xFFFFFFFFL));
        result[7] = (int)carry;
        carry = (carry >>> 32) + ((array[8] & 0xFFFFFFFFL) + (other[8] & 0xFFFFFFFFL));
        result[8] = (int)carry;
        carry = (carry >>> 32) + ((array[9] & 0xFFFFFFFFL) + (other[9] & 0xFFFFFFFFL));
        result[9] = (int)carry;
        carry = (carry >>> 32) + ((array[10] & 0xFFFFFFFFL) + (other[10] & 0xFFFFFFFFL));
        result[10] = (int)carry;
        carry = (carry >>> 32) + ((array[11] & 0xFFFFFFFFL) + (other[11] & 0xFFFFFFFFL));
        result[11] = (int)carry;
        carry = (carry >>> 32) + ((array[12] & 0xFFFFFFFFL) + (other[12] & 0xFFFFFFFFL));
        result[12] = (int)carry;
        carry = (carry >>> 32) + ((array[13] & 0xFFFFFFFFL) + (other[13] & 0xFFFFFFFFL));
        result[13] = (int)carry;
        carry = (carry >>> 32) + ((array[14] & 0xFFFFFFFFL) + (other[14] & 0xFFFFFFFFL));
        result[14] = (int)carry;
        // Word 15 takes the sum of both word-15 values plus the incoming carry, with no further
        // carry extracted; anything past 512 bits disappears in the int cast.
        result[15] = (int)((carry >>> 32) + ((array[15] & 0xFFFFFFFFL) + (other[15] & 0xFFFFFFFFL)));
    }

    /**
     * Works in place, with the same array serving as source and destination; other must have at
     * least 16 words.
     */
    @Override
    public final void addAssign(WordInteger other) {
        addWords(this, this, other);
    }

    /**
     * Computes source1 minus source2 over all 16 words into destination, which may alias source1.
     * Each masked difference lies between -(2^32 - 1) and 2^32 - 1, and a borrow of -1 lowers the
     * floor to -2^32. The int cast therefore keeps the correct two's-complement word, and only the
     * sign of the long decides the next borrow. Example: 0 minus 1 gives 0xFFFFFFFF in every word
     * with negative set to true, which is the 512-bit two's-complement form of -1.
     */
    private static void subtractWords(Field512Element destination, Field512Element source1, WordInteger source2) {
        int[] result = destination.words;
        int[] array = source1.words;
        int[] other = source2.words;
        long difference = (array[0] & 0xFFFFFFFFL) - (other[0] & 0xFFFFFFFFL);
        result[0] = (int)difference;
        // the arithmetic shift turns a negative difference into a borrow of -1
        difference = (difference >> 63) + ((array[1] & 0xFFFFFFFFL) - (other[1] & 0xFFFFFFFFL));
        result[1] = (int)difference;
        difference = (difference >> 63) + ((array[2] & 0xFFFFFFFFL) - (other[2] & 0xFFFFFFFFL));
        result[2] = (int)difference;
        difference = (difference >> 63) + ((array[3] & 0xFFFFFFFFL) - (other[3] & 0xFFFFFFFFL));
        result[3] = (int)difference;
        difference = (difference >> 63) + ((array[4] & 0xFFFFFFFFL) - (other[4] & 0xFFFFFFFFL));
        result[4] = (int)difference;
        difference = (difference >> 63) + ((array[5] & 0xFFFFFFFFL) - (other[5] & 0xFFFFFFFFL));
        result[5] = (int)difference;
        difference = (difference >> 63) + ((array[6] & 0xFFFFFFFFL) - (other[6] & 0xFFFFFFFFL));
        result[6] = (int)difference;
        difference = (difference >> 63) + ((array[7] & 0xFFFFFFFFL) - (other[7] & 0xFFFFFFFFL));
        result[7] = (int)difference;
        difference = (difference >> 63) + ((array[8] & 0xFFFFFFFFL) - (other[8] & 0xFFFFFFFFL));
        result[8] = (int)difference;
        difference = (difference >> 63) + ((array[9] & 0xFFFFFFFFL) - (other[9] & 0xFFFFFFFFL));
        result[9] = (int)difference;
        difference = (difference >> 63) + ((array[10] & 0xFFFFFFFFL) - (other[10] & 0xFFFFFFFFL));
        result[10] = (int)difference;
        difference = (difference >> 63) + ((array[11] & 0xFFFFFFFFL) - (other[11] & 0xFFFFFFFFL));
        result[11] = (int)difference;
        difference = (difference >> 63) + ((array[12] & 0xFFFFFFFFL) - (other[12] & 0xFFFFFFFFL));
        result[12] = (int)difference;
        difference = (difference >> 63) + ((array[13] & 0xFFFFFFFFL) - (other[13] & 0xFFFFFFFFL));
        result[13] = (int)difference;
        difference = (difference >> 63) + ((array[14] & 0xFFFFFFFFL) - (other[14] & 0xFFFFFFFFL));
        result[14] = (int)difference;
        difference = (difference >> 63) + ((array[15] & 0xFFFFFFFFL) - (other[15] & 0xFFFFFFFFL));
        result[15] = (int)difference;
        // The flag is assigned on every call, so a later non-negative result clears an earlier
        // true.
        destination.negative = (difference < 0L);
    }

    /**
     * Subtracts in place and updates negative; the words hold the result modulo 2^512 even when it
     * went below zero.
     */
    @Override
    public final void subtractAssign(WordInteger other) {
        subtractWords(this, this, other);
    }

    /**
     * Adds value times words 0 to 14 of other into values, starting at offset and touching 16
     * words. An old word, a carry and a 32-by-32-bit product total at most (2^32 - 1) + (2^32 - 1)
     * + (2^32 - 1)^2 = 2^64 - 1, so the unsigned long never overflows and >>> 32 recovers the
     * carry. The last word, at offset + 15, is assigned rather than added, so earlier rows must
     * not have written it. multiplyWords keeps that rule by giving row i the slice i to i + 15.
     */
    private static void multiplyAddRow(int[] values, int[] other, long value, int offset) {
        long carry = (values[(offset)] & 0xFFFFFFFFL) + value * (other[0] & 0xFFFFFFFFL);
        values[(offset++)] = (int)carry;
        carry = (carry >>> 32) + (values[(offset)] & 0xFFFFFFFFL) + value * (other[1] & 0xFFFFFFFFL);
        values[(offset++)] = (int)carry;
        carry = (carry >>> 32) + (values[(offset)] & 0xFFFFFFFFL) + value * (other[2] & 0xFFFFFFFFL);
        values[(offset++)] = (int)carry;
        carry = (carry >>> 32) + (values[(offset)] & 0xFFFFFFFFL) + value * (other[3] & 0xFFFFFFFFL);
        values[(offset++)] = (int)carry;
        carry = (carry >>> 32) + (values[(offset)] & 0xFFFFFFFFL) + value * (other[4] & 0xFFFFFFFFL);
        values[(offset++)] = (int)carry;
        carry = (carry >>> 32) + (values[(offset)] & 0xFFFFFFFFL) + value * (other[5] & 0xFFFFFFFFL);
        values[(offset++)] = (int)carry;
        carry = (carry >>> 32) + (values[(offset)] & 0xFFFFFFFFL) + value * (other[6] & 0xFFFFFFFFL);
        values[(offset++)] = (int)carry;
        carry = (carry >>> 32) + (values[(offset)] & 0xFFFFFFFFL) + value * (other[7] & 0xFFFFFFFFL);
        values[(offset++)] = (int)carry;
        carry = (carry >>> 32) + (values[(offset)] & 0xFFFFFFFFL) + value * (other[8] & 0xFFFFFFFFL);
        values[(offset++)] = (int)carry;
        carry = (carry >>> 32) + (values[(offset)] & 0xFFFFFFFFL) + value * (other[9] & 0xFFFFFFFFL);
        values[(offset++)] = (int)carry;
        carry = (carry >>> 32) + (values[(offset)] & 0xFFFFFFFFL) + value * (other[10] & 0xFFFFFFFFL);
        values[(offset++)] = (int)carry;
        carry = (carry >>> 32) + (values[(offset)] & 0xFFFFFFFFL) + value * (other[11] & 0xFFFFFFFFL);
        values[(offset++)] = (int)carry;
        carry = (carry >>> 32) + (values[(offset)] & 0xFFFFFFFFL) + value * (other[12] & 0xFFFFFFFFL);
        values[(offset++)] = (int)carry;
        carry = (carry >>> 32) + (values[(offset)] & 0xFFFFFFFFL) + value * (other[13] & 0xFFFFFFFFL);
        values[(offset++)] = (int)carry;
        carry = (carry >>> 32) + (values[(offset)] & 0xFFFFFFFFL) + value * (other[14] & 0xFFFFFFFFL);
        values[(offset++)] = (int)carry;
        values[offset] = (int)(carry >>> 32);
    }

    /**
     * Forms the schoolbook product of the low 15 words of each source. Row i adds array[i] times
     * other into values from index i, so the result fills indices 0 to 29, and source word 15 is
     * ignored. The product is built in a new array that is assigned only after every row finishes,
     * which lets destination be source1 or source2, or both sources be one element. Afterwards
     * destination holds 30 words, the layout that the Montgomery add-and-shift methods and
     * highPart read.
     */
    private static void multiplyWords(Field512Element destination, Field512Element source1, Field512Element source2) {
        // A fresh zeroed array is required: the first row adds into it, and each row's top word
        // relies on that slot still being zero.
        int[] values = new int[30];
        int[] array = source1.words;
        int[] other = source2.words;
        multiplyAddRow(values, other, array[0] & 0xFFFFFFFFL, 0);
        multiplyAddRow(values, other, array[1] & 0xFFFFFFFFL, 1);
        multiplyAddRow(values, other, array[2] & 0xFFFFFFFFL, 2);
        multiplyAddRow(values, other, array[3] & 0xFFFFFFFFL, 3);
        multiplyAddRow(values, other, array[4] & 0xFFFFFFFFL, 4);
        multiplyAddRow(values, other, array[5] & 0xFFFFFFFFL, 5);
        multiplyAddRow(values, other, array[6] & 0xFFFFFFFFL, 6);
        multiplyAddRow(values, other, array[7] & 0xFFFFFFFFL, 7);
        multiplyAddRow(values, other, array[8] & 0xFFFFFFFFL, 8);
        multiplyAddRow(values, other, array[9] & 0xFFFFFFFFL, 9);
        multiplyAddRow(values, other, array[10] & 0xFFFFFFFFL, 10);
        multiplyAddRow(values, other, array[11] & 0xFFFFFFFFL, 11);
        multiplyAddRow(values, other, array[12] & 0xFFFFFFFFL, 12);
        multiplyAddRow(values, other, array[13] & 0xFFFFFFFFL, 13);
        multiplyAddRow(values, other, array[14] & 0xFFFFFFFFL, 14);
        // Replacing the array rather than copying into it means any other holder of the old array
        // no longer sees this element's value.
        destination.words = values;
    }

    /**
     * Casts other to Field512Element, so a different WordInteger subclass raises
     * ClassCastException. Afterwards this holds a 30-word product.
     */
    @Override
    public final void multiplyAssign(WordInteger v) {
        multiplyWords(this, this, (Field512Element)v);
    }

    /**
     * Squares the low 15 words of source into a new 30-word array in two passes. The first pass
     * sums each cross product array[i] * array[j] with i < j once, with row i starting at index 2i
     * + 1. The second pass doubles those sums and adds each square array[i]^2 at index 2i, using
     * 120 word multiplications where multiplyWords uses 225. Example with array = {3, 5, 0, ...}:
     * the first pass leaves 15 at index 1, and the second gives 9, 30 and 25 at indices 0 to 2,
     * matching (3 + 5 * 2^32)^2.
     */
    private static void squareWords(Field512Element destination, Field512Element source) {
        int[] array = source.words;
        int[] values = new int[30];
        // Row 0 writes into an all-zero array, so unlike later rows it adds no old values.
        // values[0] stays 0 here because array[0]^2 belongs to the second pass.
        long factor0 = array[0] & 0xFFFFFFFFL;
        long carry = 0L + factor0 * (array[1] & 0xFFFFFFFFL);
        values[1] = (int)carry;
        carry = (carry >>> 32) + factor0 * (array[2] & 0xFFFFFFFFL);
        values[2] = (int)carry;
        carry = (carry >>> 32) + factor0 * (array[3] & 0xFFFFFFFFL);
        values[3] = (int)carry;
        carry = (carry >>> 32) + factor0 * (array[4] & 0xFFFFFFFFL);
        values[4] = (int)carry;
        carry = (carry >>> 32) + factor0 * (array[5] & 0xFFFFFFFFL);
        values[5] = (int)carry;
        carry = (carry >>> 32) + factor0 * (array[6] & 0xFFFFFFFFL);
        values[6] = (int)carry;
        carry = (carry >>> 32) + factor0 * (array[7] & 0xFFFFFFFFL);
        values[7] = (int)carry;
        carry = (carry >>> 32) + factor0 * (array[8] & 0xFFFFFFFFL);
        values[8] = (int)carry;
        carry = (carry >>> 32) + factor0 * (array[9] & 0xFFFFFFFFL);
        values[9] = (int)carry;
        carry = (carry >>> 32) + factor0 * (array[10] & 0xFFFFFFFFL);
        values[10] = (int)carry;
        carry = (carry >>> 32) + factor0 * (array[11] & 0xFFFFFFFFL);
        values[11] = (int)carry;
        carry = (carry >>> 32) + factor0 * (array[12] & 0xFFFFFFFFL);
        values[12] = (int)carry;
        carry = (carry >>> 32) + factor0 * (array[13] & 0xFFFFFFFFL);
        values[13] = (int)carry;
        carry = (carry >>> 32) + factor0 * (array[14] & 0xFFFFFFFFL);
        values[14] = (int)carry;
        // The top word of each row is assigned rather than added, because no earlier row reached
        // that index: row i ends at index i + 15, one past where row i - 1 ended.
        values[15] = (int)(carry >>> 32);
        // Row 1 starts at index 3, the weight of array[1] * array[2]. From here on, each row adds
        // onto what earlier rows left.
        long factor1 = array[1] & 0xFFFFFFFFL;
        carry = 0L + (values[3] & 0xFFFFFFFFL) + factor1 * (array[2] & 0xFFFFFFFFL);
        values[3] = (int)carry;
        carry = (carry >>> 32) + (values[4] & 0xFFFFFFFFL) + factor1 * (array[3] & 0xFFFFFFFFL);
        values[4] = (int)carry;
        carry = (carry >>> 32) + (values[5] & 0xFFFFFFFFL) + factor1 * (array[4] & 0xFFFFFFFFL);
        values[5] = (int)carry;
        carry = (carry >>> 32) + (values[6] & 0xFFFFFFFFL) + factor1 * (array[5] & 0xFFFFFFFFL);
        values[6] = (int)carry;
        carry = (carry >>> 32) + (values[7] & 0xFFFFFFFFL) + factor1 * (array[6] & 0xFFFFFFFFL);
        values[7] = (int)carry;
        carry = (carry >>> 32) + (values[8] & 0xFFFFFFFFL) + factor1 * (array[7] & 0xFFFFFFFFL);
        values[8] = (int)carry;
        carry = (carry >>> 32) + (values[9] & 0xFFFFFFFFL) + factor1 * (array[8] & 0xFFFFFFFFL);
        values[9] = (int)carry;
        carry = (carry >>> 32) + (values[10] & 0xFFFFFFFFL) + factor1 * (array[9] & 0xFFFFFFFFL);
        values[10] = (int)carry;
        carry = (carry >>> 32) + (values[11] & 0xFFFFFFFFL) + factor1 * (array[10] & 0xFFFFFFFFL);
        values[11] = (int)carry;
        carry = (carry >>> 32) + (values[12] & 0xFFFFFFFFL) + factor1 * (array[11] & 0xFFFFFFFFL);
        values[12] = (int)carry;
        carry = (carry >>> 32) + (values[13] & 0xFFFFFFFFL) + factor1 * (array[12] & 0xFFFFFFFFL);
        values[13] = (int)carry;
        carry = (carry >>> 32) + (values[14] & 0xFFFFFFFFL) + factor1 * (array[13] & 0xFFFFFFFFL);
        values[14] = (int)carry;
        carry = (carry >>> 32) + (values[15] & 0xFFFFFFFFL) + factor1 * (array[14] & 0xFFFFFFFFL);
        values[15] = (int)carry;
        values[16] = (int)(carry >>> 32);
        long factor2 = array[2] & 0xFFFFFFFFL;
        carry = 0L + (values[5] & 0xFFFFFFFFL) + factor2 * (array[3] & 0xFFFFFFFFL);
        values[5] = (int)carry;
        carry = (carry >>> 32) + (values[6] & 0xFFFFFFFFL) + factor2 * (array[4] & 0xFFFFFFFFL);
        values[6] = (int)carry;
        carry = (carry >>> 32) + (values[7] & 0xFFFFFFFFL) + factor2 * (array[5] & 0xFFFFFFFFL);
        values[7] = (int)carry;
        carry = (carry >>> 32) + (values[8] & 0xFFFFFFFFL) + factor2 * (array[6] & 0xFFFFFFFFL);
        values[8] = (int)carry;
        carry = (carry >>> 32) + (values[9] & 0xFFFFFFFFL) + factor2 * (array[7] & 0xFFFFFFFFL);
        values[9] = (int)carry;
        carry = (carry >>> 32) + (values[10] & 0xFFFFFFFFL) + factor2 * (array[8] & 0xFFFFFFFFL);
        values[10] = (int)carry;
        carry = (carry >>> 32) + (values[11] & 0xFFFFFFFFL) + factor2 * (array[9] & 0xFFFFFFFFL);
        values[11] = (int)carry;
        carry = (carry >>> 32) + (values[12] & 0xFFFFFFFFL) + factor2 * (array[10] & 0xFFFFFFFFL);
        values[12] = (int)carry;
        carry = (carry >>> 32) + (values[13] & 0xFFFFFFFFL) + factor2 * (array[11] & 0xFFFFFFFFL);
        values[13] = (int)carry;
        carry = (carry >>> 32) + (values[14] & 0xFFFFFFFFL) + factor2 * (array[12] & 0xFFFFFFFFL);
        values[14] = (int)carry;
        carry = (carry >>> 32) + (values[15] & 0xFFFFFFFFL) + factor2 * (array[13] & 0xFFFFFFFFL);
        values[15] = (int)carry;
        carry = (carry >>> 32) + (values[16] & 0xFFFFFFFFL) + factor2 * (array[14] & 0xFFFFFFFFL);
        values[16] = (int)carry;
        values[17] = (int)(carry >>> 32);
        // Each further row k begins two indices higher than the last, at 2k + 1, and has one fewer
        // term, since it pairs array[k] only with array[k + 1] to array[14].
        long factor3 = array[3] & 0xFFFFFFFFL;
        carry = 0L + (values[7] & 0xFFFFFFFFL) + factor3 * (array[4] & 0xFFFFFFFFL);
        values[7] = (int)carry;
        carry = (carry >>> 32) + (values[8] & 0xFFFFFFFFL) + factor3 * (array[5] & 0xFFFFFFFFL);
        values[8] = (int)carry;
        carry = (carry >>> 32) + (values[9] & 0xFFFFFFFFL) + factor3 * (array[6] & 0xFFFFFFFFL);
        values[9] = (int)carry;
        carry = (carry >>> 32) + (values[10] & 0xFFFFFFFFL) + factor3 * (array[7] & 0xFFFFFFFFL);
        values[10] = (int)carry;
        carry = (carry >>> 32) + (values[11] & 0xFFFFFFFFL) + factor3 * (array[8] & 0xFFFFFFFFL);
        values[11] = (int)carry;
        carry = (carry >>> 32) + (values[12] & 0xFFFFFFFFL) + factor3 * (array[9] & 0xFFFFFFFFL);
        values[12] = (int)carry;
        carry = (carry >>> 32) + (values[13] & 0xFFFFFFFFL) + factor3 * (array[10] & 0xFFFFFFFFL);
        values[13] = (int)carry;
        carry = (carry >>> 32) + (values[14] & 0xFFFFFFFFL) + factor3 * (array[11] & 0xFFFFFFFFL);
        values[14] = (int)carry;
        carry = (carry >>> 32) + (values[15] & 0xFFFFFFFFL) + factor3 * (array[12] & 0xFFFFFFFFL);
        values[15] = (int)carry;
        carry = (carry >>> 32) + (values[16] & 0xFFFFFFFFL) + factor3 * (array[13] & 0xFFFFFFFFL);
        values[16] = (int)carry;
        carry = (carry >>> 32) + (values[17] & 0xFFFFFFFFL) + factor3 * (array[14] & 0xFFFFFFFFL);
        values[17] = (int)carry;
        values[18] = (int)(carry >>> 32);
        long factor4 = array[4] & 0xFFFFFFFFL;
        carry = 0L + (values[9] & 0xFFFFFFFFL) + factor4 * (array[5] & 0xFFFFFFFFL);
        values[9] = (int)carry;
        carry = (carry >>> 32) + (values[10] & 0xFFFFFFFFL) + factor4 * (array[6] & 0xFFFFFFFFL);
        values[10] = (int)carry;
        carry = (carry >>> 32) + (values[11] & 0xFFFFFFFFL) + factor4 * (array[7] & 0xFFFFFFFFL);
        values[11] = (int)carry;
        carry = (carry >>> 32) + (values[12] & 0xFFFFFFFFL) + factor4 * (array[8] & 0xFFFFFFFFL);
        values[12] = (int)carry;
        carry = (carry >>> 32) + (values[13] & 0xFFFFFFFFL) + factor4 * (array[9] & 0xFFFFFFFFL);
        values[13] = (int)carry;
        carry = (carry >>> 32) + (values[14] & 0xFFFFFFFFL) + factor4 * (array[10] & 0xFFFFFFFFL);
        values[14] = (int)carry;
        carry = (carry >>> 32) + (values[15] & 0xFFFFFFFFL) + factor4 * (array[11] & 0xFFFFFFFFL);
        values[15] = (int)carry;
        carry = (carry >>> 32) + (values[16] & 0xFFFFFFFFL) + factor4 * (array[12] & 0xFFFFFFFFL);
        values[16] = (int)carry;
        carry = (carry >>> 32) + (values[17] & 0xFFFFFFFFL) + factor4 * (array[13] & 0xFFFFFFFFL);
        values[17] = (int)carry;
        carry = (carry >>> 32) + (values[18] & 0xFFFFFFFFL) + factor4 * (array[14] & 0xFFFFFFFFL);
        values[18] = (int)carry;
        values[19] = (int)(carry >>> 32);
        long factor5 = array[5] & 0xFFFFFFFFL;
        carry = 0L + (values[11] & 0xFFFFFFFFL) + factor5 * (array[6] & 0xFFFFFFFFL);
        values[11] = (int)carry;
        carry = (carry >>> 32) + (values[12] & 0xFFFFFFFFL) + factor5 * (array[7] & 0xFFFFFFFFL);
        values[12] = (int)carry;
        carry = (carry >>> 32) + (values[13] & 0xFFFFFFFFL) + factor5 * (array[8] & 0xFFFFFFFFL);
        values[13] = (int)carry;
        carry = (carry >>> 32) + (values[14] & 0xFFFFFFFFL) + factor5 * (array[9] & 0xFFFFFFFFL);
        values[14] = (int)carry;
        carry = (carry >>> 32) + (values[15] & 0xFFFFFFFFL) + factor5 * (array[10] & 0xFFFFFFFFL);
        values[15] = (int)carry;
        carry = (carry >>> 32) + (values[16] & 0xFFFFFFFFL) + factor5 * (array[11] & 0xFFFFFFFFL);
        values[16] = (int)carry;
        carry = (carry >>> 32) + (values[17] & 0xFFFFFFFFL) + factor5 * (array[12] & 0xFFFFFFFFL);
        values[17] = (int)carry;
        carry = (carry >>> 32) + (values[18] & 0xFFFFFFFFL) + factor5 * (array[13] & 0xFFFFFFFFL);
        values[18] = (int)carry;
        carry = (carry >>> 32) + (values[19] & 0xFFFFFFFFL) + factor5 * (array[14] & 0xFFFFFFFFL);
        values[19] = (int)carry;
        values[20] = (int)(carry >>> 32);
        long factor6 = array[6] & 0xFFFFFFFFL;
        carry = 0L + (values[13] & 0xFFFFFFFFL) + factor6 * (array[7] & 0xFFFFFFFFL);
        values[13] = (int)carry;
        carry = (carry >>> 32) + (values[14] & 0xFFFFFFFFL) + factor6 * (array[8] & 0xFFFFFFFFL);
        values[14] = (int)carry;
        carry = (carry >>> 32) + (values[15] & 0xFFFFFFFFL) + factor6 * (array[9] & 0xFFFFFFFFL);
        values[15] = (int)carry;
        carry = (carry >>> 32) + (values[16] & 0xFFFFFFFFL) + factor6 * (array[10] & 0xFFFFFFFFL);
        values[16] = (int)carry;
        carry = (carry >>> 32) + (values[17] & 0xFFFFFFFFL) + factor6 * (array[11] & 0xFFFFFFFFL);
        values[17] = (int)carry;
        carry = (carry >>> 32) + (values[18] & 0xFFFFFFFFL) + factor6 * (array[12] & 0xFFFFFFFFL);
        values[18] = (int)carry;
        carry = (carry >>> 32) + (values[19] & 0xFFFFFFFFL) + factor6 * (array[13] & 0xFFFFFFFFL);
        values[19] = (int)carry;
        carry = (carry >>> 32) + (values[20] & 0xFFFFFFFFL) + factor6 * (array[14] & 0xFFFFFFFFL);
        values[20] = (int)carry;
        values[21] = (int)(carry >>> 32);
        long factor7 = array[7] & 0xFFFFFFFFL;
        carry = 0L + (values[15] & 0xFFFFFFFFL) + factor7 * (array[8] & 0xFFFFFFFFL);
        values[15] = (int)carry;
        carry = (carry >>> 32) + (values[16] & 0xFFFFFFFFL) + factor7 * (array[9] & 0xFFFFFFFFL);
        values[16] = (int)carry;
        carry = (carry >>> 32) + (values[17] & 0xFFFFFFFFL) + factor7 * (array[10] & 0xFFFFFFFFL);
        values[17] = (int)carry;
        carry = (carry >>> 32) + (values[18] & 0xFFFFFFFFL) + factor7 * (array[11] & 0xFFFFFFFFL);
        values[18] = (int)carry;
        carry = (carry >>> 32) + (values[19] & 0xFFFFFFFFL) + factor7 * (array[12] & 0xFFFFFFFFL);
        values[19] = (int)carry;
        carry = (carry >>> 32) + (values[20] & 0xFFFFFFFFL) + factor7 * (array[13] & 0xFFFFFFFFL);
        values[20] = (int)carry;
        carry = (carry >>> 32) + (values[21] & 0xFFFFFFFFL) + factor7 * (array[14] & 0xFFFFFFFFL);
        values[21] = (int)carry;
        values[22] = (int)(carry >>> 32);
        long factor8 = array[8] & 0xFFFFFFFFL;
        carry = 0L + (values[17] & 0xFFFFFFFFL) + factor8 * (array[9] & 0xFFFFFFFFL);
        values[17] = (int)carry;
        carry = (carry >>> 32) + (values[18] & 0xFFFFFFFFL) + factor8 * (array[10] & 0xFFFFFFFFL);
        values[18] = (int)carry;
        carry = (carry >>> 32) + (values[19] & 0xFFFFFFFFL) + factor8 * (array[11] & 0xFFFFFFFFL);
        values[19] = (int)carry;
        carry = (carry >>> 32) + (values[20] & 0xFFFFFFFFL) + factor8 * (array[12] & 0xFFFFFFFFL);
        values[20] = (int)carry;
        carry = (carry >>> 32) + (values[21] & 0xFFFFFFFFL) + factor8 * (array[13] & 0xFFFFFFFFL);
        values[21] = (int)carry;
        carry = (carry >>> 32) + (values[22] & 0xFFFFFFFFL) + factor8 * (array[14] & 0xFFFFFFFFL);
        values[22] = (int)carry;
        values[23] = (int)(carry >>> 32);
        long factor9 = array[9] & 0xFFFFFFFFL;
        carry = 0L + (values[19] & 0xFFFFFFFFL) + factor9 * (array[10] & 0xFFFFFFFFL);
        values[19] = (int)carry;
        carry = (carry >>> 32) + (values[20] & 0xFFFFFFFFL) + factor9 * (array[11] & 0xFFFFFFFFL);
        values[20] = (int)carry;
        carry = (carry >>> 32) + (values[21] & 0xFFFFFFFFL) + factor9 * (array[12] & 0xFFFFFFFFL);
        values[21] = (int)carry;
        carry = (carry >>> 32) + (values[22] & 0xFFFFFFFFL) + factor9 * (array[13] & 0xFFFFFFFFL);
        values[22] = (int)carry;
        carry = (carry >>> 32) + (values[23] & 0xFFFFFFFFL) + factor9 * (array[14] & 0xFFFFFFFFL);
        values[23] = (int)carry;
        values[24] = (int)(carry >>> 32);
        long factor10 = array[10] & 0xFFFFFFFFL;
        carry = 0L + (values[21] & 0xFFFFFFFFL) + factor10 * (array[11] & 0xFFFFFFFFL);
        values[21] = (int)carry;
        carry = (carry >>> 32) + (values[22] & 0xFFFFFFFFL) + factor10 * (array[12] & 0xFFFFFFFFL);
        values[22] = (int)carry;
        carry = (carry >>> 32) + (values[23] & 0xFFFFFFFFL) + factor10 * (array[13] & 0xFFFFFFFFL);
        values[23] = (int)carry;
        carry = (carry >>> 32) + (values[24] & 0xFFFFFFFFL) + factor10 * (array[14] & 0xFFFFFFFFL);
        values[24] = (int)carry;
        values[25] = (int)(carry >>> 32);
        long factor11 = array[11] & 0xFFFFFFFFL;
        carry = 0L + (values[23] & 0xFFFFFFFFL) + factor11 * (array[12] & 0xFFFFFFFFL);
        values[23] = (int)carry;
        carry = (carry >>> 32) + (values[24] & 0xFFFFFFFFL) + factor11 * (array[13] & 0xFFFFFFFFL);
        values[24] = (int)carry;
        carry = (carry >>> 32) + (values[25] & 0xFFFFFFFFL) + factor11 * (array[14] & 0xFFFFFFFFL);
        values[25] = (int)carry;
        values[26] = (int)(carry >>> 32);
        long factor12 = array[12] & 0xFFFFFFFFL;
        carry = 0L + (values[25] & 0xFFFFFFFFL) + factor12 * (array[13] & 0xFFFFFFFFL);
        values[25] = (int)carry;
        carry = (carry >>> 32) + (values[26] & 0xFFFFFFFFL) + factor12 * (array[14] & 0xFFFFFFFFL);
        values[26] = (int)carry;
        values[27] = (int)(carry >>> 32);
        // Row 13 is the last with a cross product, array[13] * array[14] at index 27. array[14]
        // pairs with no later word, so values[28] is the final cross-product word and values[29]
        // is still 0.
        long factor13 = array[13] & 0xFFFFFFFFL;
        carry = 0L + (values[27] & 0xFFFFFFFFL) + factor13 * (array[14] & 0xFFFFFFFFL);
        values[27] = (int)carry;
        values[28] = (int)(carry >>> 32);
        // double the cross products (shifting in the top bit of the previous original word) and add the squares
        long lowest = array[0] & 0xFFFFFFFFL;
        int word = values[0];
        // Each step adds at most a full square, (2^32 - 1)^2 = 2^64 - 2^33 + 1, plus a doubled
        // word and a carry, each below 2^32, for a total of at most 2^64 - 1. The unsigned long
        // therefore never overflows.
        carry = 0L + (lowest * lowest + ((word << 1) & 0xFFFFFFFFL));
        values[0] = (int)carry;
        carry = carry >>> 32;
        // topBit saves the bit that doubling pushes out of the original word. It must come from
        // word, because values[i] has already been overwritten with the new sum.
        int topBit = word >>> 31;
        word = values[1];
        // Odd indices receive only the doubled cross products; squares land on even indices 2i,
        // where array[i]^2 carries weight 2^(64i).
        carry += ((word << 1 | topBit) & 0xFFFFFFFFL);
        values[1] = (int)carry;
        carry = carry >>> 32;
        topBit = word >>> 31;
        word = values[2];
        carry += (array[1] & 0xFFFFFFFFL) * (array[1] & 0xFFFFFFFFL) + ((word << 1 | topBit) & 0xFFFFFFFFL);
        values[2] = (int)carry;
        carry = carry >>> 32;
        topBit = word >>> 31;
        word = values[3];
        carry += ((word << 1 | topBit) & 0xFFFFFFFFL);
        values[3] = (int)carry;
        carry = carry >>> 32;
        topBit = word >>> 31;
        word = values[4];
        carry += (array[2] & 0xFFFFFFFFL) * (array[2] & 0xFFFFFFFFL) + ((word << 1 | topBit) & 0xFFFFFFFFL);
        values[4] = (int)carry;
        carry = carry >>> 32;
        topBit = word >>> 31;
        word = values[5];
        carry += ((word << 1 | topBit) & 0xFFFFFFFFL);
        values[5] = (int)carry;
        carry = carry >>> 32;
        topBit = word >>> 31;
        word = values[6];
        carry += (array[3] & 0xFFFFFFFFL) * (array[3] & 0xFFFFFFFFL) + ((word << 1 | topBit) & 0xFFFFFFFFL);
        values[6] = (int)carry;
        carry = carry >>> 32;
        topBit = word >>> 31;
        word = values[7];
        carry += ((word << 1 | topBit) & 0xFFFFFFFFL);
        values[7] = (int)carry;
        carry = carry >>> 32;
        topBit = word >>> 31;
        word = values[8];
        carry += (array[4] & 0xFFFFFFFFL) * (array[4] & 0xFFFFFFFFL) + ((word << 1 | topBit) & 0xFFFFFFFFL);
        values[8] = (int)carry;
        carry = carry >>> 32;
        topBit = word >>> 31;
        word = values[9];
        carry += ((word << 1 | topBit) & 0xFFFFFFFFL);
        values[9] = (int)carry;
        carry = carry >>> 32;
        topBit = word >>> 31;
        word = values[10];
        carry += (array[5] & 0xFFFFFFFFL) * (array[5] & 0xFFFFFFFFL) + ((word << 1 | topBit) & 0xFFFFFFFFL);
        values[10] = (int)carry;
        carry = carry >>> 32;
        topBit = word >>> 31;
        word = values[11];
        carry += ((word << 1 | topBit) & 0xFFFFFFFFL);
        values[11] = (int)carry;
        carry = carry >>> 32;
        topBit = word >>> 31;
        word = values[12];
        carry += (array[6] & 0xFFFFFFFFL) * (array[6] & 0xFFFFFFFFL) + ((word << 1 | topBit) & 0xFFFFFFFFL);
        values[12] = (int)carry;
        carry = carry >>> 32;
        topBit = word >>> 31;
        word = values[13];
        carry += ((word << 1 | topBit) & 0xFFFFFFFFL);
        values[13] = (int)carry;
        carry = carry >>> 32;
        topBit = word >>> 31;
        word = values[14];
        carry += (array[7] & 0xFFFFFFFFL) * (array[7] & 0xFFFFFFFFL) + ((word << 1 | topBit) & 0xFFFFFFFFL);
        values[14] = (int)carry;
        carry = carry >>> 32;
        topBit = word >>> 31;
        word = values[15];
        carry += ((word << 1 | topBit) & 0xFFFFFFFFL);
        values[15] = (int)carry;
        carry = carry >>> 32;
        topBit = word >>> 31;
        word = values[16];
        carry += (array[8] & 0xFFFFFFFFL) * (array[8] & 0xFFFFFFFFL) + ((word << 1 | topBit) & 0xFFFFFFFFL);
        values[16] = (int)carry;
        carry = carry >>> 32;
        topBit = word >>> 31;
        word = values[17];
        carry += ((word << 1 | topBit) & 0xFFFFFFFFL);
        values[17] = (int)carry;
        carry = carry >>> 32;
        topBit = word >>> 31;
        word = values[18];
        carry += (array[9] & 0xFFFFFFFFL) * (array[9] & 0xFFFFFFFFL) + ((word << 1 | topBit) & 0xFFFFFFFFL);
        values[18] = (int)carry;
        carry = carry >>> 32;
        topBit = word >>> 31;
        word = values[19];
        carry += ((word << 1 | topBit) & 0xFFFFFFFFL);
        values[19] = (int)carry;
        carry = carry >>> 32;
        topBit = word >>> 31;
        word = values[20];
        carry += (array[10] & 0xFFFFFFFFL) * (array[10] & 0xFFFFFFFFL) + ((word << 1 | topBit) & 0xFFFFFFFFL);
        values[20] = (int)carry;
        carry = carry >>> 32;
        topBit = word >>> 31;
        word = values[21];
        carry += ((word << 1 | topBit) & 0xFFFFFFFFL);
        values[21] = (int)carry;
        carry = carry >>> 32;
        topBit = word >>> 31;
        word = values[22];
        carry += (array[11] & 0xFFFFFFFFL) * (array[11] & 0xFFFFFFFFL) + ((word << 1 | topBit) & 0xFFFFFFFFL);
        values[22] = (int)carry;
        carry = carry >>> 32;
        topBit = word >>> 31;
        word = values[23];
        carry += ((word << 1 | topBit) & 0xFFFFFFFFL);
        values[23] = (int)carry;
        carry = carry >>> 32;
        topBit = word >>> 31;
        word = values[24];
        carry += (array[12] & 0xFFFFFFFFL) * (array[12] & 0xFFFFFFFFL) + ((word << 1 | topBit) & 0xFFFFFFFFL);
        values[24] = (int)carry;
        carry = carry >>> 32;
        topBit = word >>> 31;
        word = values[25];
        carry += ((word << 1 | topBit) & 0xFFFFFFFFL);
        values[25] = (int)carry;
        carry = carry >>> 32;
        topBit = word >>> 31;
        word = values[26];
        carry += (array[13] & 0xFFFFFFFFL) * (array[13] & 0xFFFFFFFFL) + ((word << 1 | topBit) & 0xFFFFFFFFL);
        values[26] = (int)carry;
        carry = carry >>> 32;
        topBit = word >>> 31;
        word = values[27];
        carry += ((word << 1 | topBit) & 0xFFFFFFFFL);
        values[27] = (int)carry;
        carry = carry >>> 32;
        topBit = word >>> 31;
        word = values[28];
        carry += (array[14] & 0xFFFFFFFFL) * (array[14] & 0xFFFFFFFFL) + ((word << 1 | topBit) & 0xFFFFFFFFL);
        values[28] = (int)carry;
        carry = carry >>> 32;
        topBit = word >>> 31;
        word = values[29];
        // values[29] takes the last doubled word plus the carry, and the carry beyond it is
        // dropped. That is sound because the square of a number below 2^480 is below 2^960, which
        // fits in 30 words.
        carry += ((word << 1 | topBit) & 0xFFFFFFFFL);
        values[29] = (int)carry;
        // As in multiplyWords, the array is swapped in only at the end, so destination may be the
        // source itself, as squareAssign relies on.
        destination.words = values;
    }

    /**
     * Always throws UnsupportedOperationException; this type offers no multiply-and-add with a
     * long factor.
     */
    @Override
    public final WordInteger multiplyAdd(long value, WordInteger other) {
        throw new UnsupportedOperationException();
    }

    /**
     * True when word 0 is 1 and words 1 to 14 are 0. Word 15 and any product words above it are
     * not examined, matching the 15-word width of the multiply and square inputs.
     */
    @Override
    public final boolean isOne() {
        if ((this.words[0] == 1) && (this.words[1] == 0) && (this.words[2] == 0) && (this.words[3] == 0) && (this.words[4] == 0) && (this.words[5] == 0) && (this.words[6] == 0) && (this.words[7] == 0) && (this.words[8] == 0) && (this.words[9] == 0) && (this.words[10] == 0) && (this.words[11] == 0) && (this.words[12] == 0) && (this.words[13] == 0) && (this.words[14] == 0)) {
            return true;
        }
        return false;
    }

    /**
     * Zero here means words 0 to 14 are all 0; word 15 is not consulted.
     */
    @Override
    public final boolean isZero() {
        if ((this.words[0] == 0) && (this.words[1] == 0) && (this.words[2] == 0) && (this.words[3] == 0) && (this.words[4] == 0) && (this.words[5] == 0) && (this.words[6] == 0) && (this.words[7] == 0) && (this.words[8] == 0) && (this.words[9] == 0) && (this.words[10] == 0) && (this.words[11] == 0) && (this.words[12] == 0) && (this.words[13] == 0) && (this.words[14] == 0)) {
            return true;
        }
        return false;
    }

    /**
     * Shifts the low 15 words of source left by bitNumber into destination's 16 words; the old
     * word 15 is discarded, and the bits leaving word 14 become the new word 15. Words are written
     * from 15 down to 0, and each source word is last read for its own index, so destination may
     * alias source. bitNumber is expected to be from 1 to 31: Java masks int shift counts to five
     * bits, so with 0 a shift of 32 would act as no shift. Example: shifting word 0 = 0x80000001
     * by 4 gives 0x10 in word 0 and ORs 0x8 into word 1.
     */
    private static void shiftLeftInto(Field512Element destination, Field512Element source, int bitNumber) {
        int shift = 32 - bitNumber;
        int[] result = destination.words;
        int[] array = source.words;
        result[15] = array[14] >>> shift;
        result[14] = (array[14] << bitNumber | array[13] >>> shift);
        result[13] = (array[13] << bitNumber | array[12] >>> shift);
        result[12] = (array[12] << bitNumber | array[11] >>> shift);
        result[11] = (array[11] << bitNumber | array[10] >>> shift);
        result[10] = (array[10] << bitNumber | array[9] >>> shift);
        result[9] = (array[9] << bitNumber | array[8] >>> shift);
        result[8] = (array[8] << bitNumber | array[7] >>> shift);
        result[7] = (array[7] << bitNumber | array[6] >>> shift);
        result[6] = (array[6] << bitNumber | array[5] >>> shift);
        result[5] = (array[5] << bitNumber | array[4] >>> shift);
        result[4] = (array[4] << bitNumber | array[3] >>> shift);
        result[3] = (array[3] << bitNumber | array[2] >>> shift);
        result[2] = (array[2] << bitNumber | array[1] >>> shift);
        result[1] = (array[1] << bitNumber | array[0] >>> shift);
        result[0] = (array[0] << bitNumber);
    }

    /**
     * Works in place; the top-down write order in shiftLeftInto is what makes reading and writing
     * the same array correct.
     */
    @Override
    public final void shiftLeftAssign(int bitNumber) {
        shiftLeftInto(this, this, bitNumber);
    }

    /**
     * Shifts the low 15 words left by any number of bits within a 30-word array, splitting
     * bitNumber into whole words (bitNumber >>> 5) and a remaining bit part. The array must
     * already have 30 words, and the highest target index, wordShift + 15, must stay within 29,
     * which caps wordShift at 14 when a bit part remains. Example: 70 gives wordShift 2, so with a
     * non-zero bit part source word k spreads over indices k + 2 and k + 3.
     */
    @Override
    public final void shiftLeftWideAssign(int bitNumber) {
        int wordShift = bitNumber >>> 5;
        bitNumber &= BIT_INDEX_MASK;
        // Words 16 to 29 are cleared first so positions above the shifted value read as zero; no
        // source word lives there, because only words 0 to 14 are shifted.
        this.words[29] = 0;
        this.words[28] = 0;
        this.words[27] = 0;
        this.words[26] = 0;
        this.words[25] = 0;
        this.words[24] = 0;
        this.words[23] = 0;
        this.words[22] = 0;
        this.words[21] = 0;
        this.words[20] = 0;
        this.words[19] = 0;
        this.words[18] = 0;
        this.words[17] = 0;
        this.words[16] = 0;
        // A zero bit part takes the whole-word copy branch, because a shift of 32 - 0 would act as
        // a shift of 0 in Java and OR each word with its neighbour.
        if (bitNumber > 0) {
            int shift = 32 - bitNumber;
            // Targets are written from highest to lowest and each lands at or above its sources,
            // so a word is overwritten only after every statement that reads it has run.
            this.words[(wordShift + 15)] = (int)(this.words[14] >>> shift);
            this.words[(wordShift + 14)] = (int)(this.words[14] << bitNumber | this.words[13] >>> shift);
            this.words[(wordShift + 13)] = (int)(this.words[13] << bitNumber | this.words[12] >>> shift);
            this.words[(wordShift + 12)] = (int)(this.words[12] << bitNumber | this.words[11] >>> shift);
            this.words[(wordShift + 11)] = (int)(this.words[11] << bitNumber | this.words[10] >>> shift);
            this.words[(wordShift + 10)] = (int)(this.words[10] << bitNumber | this.words[9] >>> shift);
            this.words[(wordShift + 9)] = (int)(this.words[9] << bitNumber | this.words[8] >>> shift);
            this.words[(wordShift + 8)] = (int)(this.words[8] << bitNumber | this.words[7] >>> shift);
            this.words[(wordShift + 7)] = (int)(this.words[7] << bitNumber | this.words[6] >>> shift);
            this.words[(wordShift + 6)] = (int)(this.words[6] << bitNumber | this.words[5] >>> shift);
            this.words[(wordShift + 5)] = (int)(this.words[5] << bitNumber | this.words[4] >>> shift);
            this.words[(wordShift + 4)] = (int)(this.words[4] << bitNumber | this.words[3] >>> shift);
            this.words[(wordShift + 3)] = (int)(this.words[3] << bitNumber | this.words[2] >>> shift);
            this.words[(wordShift + 2)] = (int)(this.words[2] << bitNumber | this.words[1] >>> shift);
            this.words[(wordShift + 1)] = (int)(this.words[1] << bitNumber | this.words[0] >>> shift);
            this.words[wordShift] = (int)(this.words[0] << bitNumber);
        } else {
            // The same descending order keeps every source word intact until it has been copied
            // when wordShift is above 0.
            this.words[(wordShift + 14)] = this.words[14];
            this.words[(wordShift + 13)] = this.words[13];
            this.words[(wordShift + 12)] = this.words[12];
            this.words[(wordShift + 11)] = this.words[11];
            this.words[(wordShift + 10)] = this.words[10];
            this.words[(wordShift + 9)] = this.words[9];
            this.words[(wordShift + 8)] = this.words[8];
            this.words[(wordShift + 7)] = this.words[7];
            this.words[(wordShift + 6)] = this.words[6];
            this.words[(wordShift + 5)] = this.words[5];
            this.words[(wordShift + 4)] = this.words[4];
            this.words[(wordShift + 3)] = this.words[3];
            this.words[(wordShift + 2)] = this.words[2];
            this.words[(wordShift + 1)] = this.words[1];
            this.words[(wordShift + 0)] = this.words[0];
        }
        // The vacated low wordShift words are zeroed last, after all sources in that range have
        // been read.
        for (int i = 0; i < wordShift; i++) {
            this.words[i] = 0;
        }
    }

    /**
     * Doubles the low 15 words into 16 words. This is the one-bit case of shiftLeftInto, written
     * in the same top-down order so destination may be source. The old word 15 is dropped, and
     * word 15 becomes the top bit of word 14. Example: word 0 = 0x80000000 becomes 0 and puts 1
     * into word 1.
     */
    private static void doubleWords(Field512Element destination, Field512Element source) {
        int[] result = destination.words;
        int[] array = source.words;
        result[15] = array[14] >>> 31;
        result[14] = array[14] << 1 | array[13] >>> 31;
        result[13] = array[13] << 1 | array[12] >>> 31;
        result[12] = array[12] << 1 | array[11] >>> 31;
        result[11] = array[11] << 1 | array[10] >>> 31;
        result[10] = array[10] << 1 | array[9] >>> 31;
        result[9] = array[9] << 1 | array[8] >>> 31;
        result[8] = array[8] << 1 | array[7] >>> 31;
        result[7] = array[7] << 1 | array[6] >>> 31;
        result[6] = array[6] << 1 | array[5] >>> 31;
        result[5] = array[5] << 1 | array[4] >>> 31;
        result[4] = array[4] << 1 | array[3] >>> 31;
        result[3] = array[3] << 1 | array[2] >>> 31;
        result[2] = array[2] << 1 | array[1] >>> 31;
        result[1] = array[1] << 1 | array[0] >>> 31;
        result[0] = array[0] << 1;
    }

    /**
     * Works in place; the bit shifted out of word 14 is kept in word 15 rather than lost.
     */
    @Override
    public final void doubleAssign() {
        doubleWords(this, this);
    }

    /**
     * Multiplies by 2^32 in place: word 14 moves into word 15, and the old word 15 is lost.
     * Copying from the top down keeps each word intact until it has been moved up.
     */
    @Override
    public final void shiftLeftWordAssign() {
        this.words[15] = this.words[14];
        this.words[14] = this.words[13];
        this.words[13] = this.words[12];
        this.words[12] = this.words[11];
        this.words[11] = this.words[10];
        this.words[10] = this.words[9];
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
     * Shifts all 16 words right by bitNumber, filling each word from the one above it, while zero
     * enters word 15 through the unsigned shift. Words are handled from 0 upward, and each
     * statement reads word i + 1 before that word is rewritten. rightBitNumber is 32 minus the bit
     * count masked with BIT_INDEX_MASK. Example: with 4, word 0 becomes w0 >>> 4 | w1 << 28.
     */
    @Override
    public final void shiftRightAssign(int bitNumber) {
        int rightBitNumber = 32 - (bitNumber & BIT_INDEX_MASK);
        this.words[0] = (this.words[0] >>> bitNumber | this.words[1] << rightBitNumber);
        this.words[1] = (this.words[1] >>> bitNumber | this.words[2] << rightBitNumber);
        this.words[2] = (this.words[2] >>> bitNumber | this.words[3] << rightBitNumber);
        this.words[3] = (this.words[3] >>> bitNumber | this.words[4] << rightBitNumber);
        this.words[4] = (this.words[4] >>> bitNumber | this.words[5] << rightBitNumber);
        this.words[5] = (this.words[5] >>> bitNumber | this.words[6] << rightBitNumber);
        this.words[6] = (this.words[6] >>> bitNumber | this.words[7] << rightBitNumber);
        this.words[7] = (this.words[7] >>> bitNumber | this.words[8] << rightBitNumber);
        this.words[8] = (this.words[8] >>> bitNumber | this.words[9] << rightBitNumber);
        this.words[9] = (this.words[9] >>> bitNumber | this.words[10] << rightBitNumber);
        this.words[10] = (this.words[10] >>> bitNumber | this.words[11] << rightBitNumber);
        this.words[11] = (this.words[11] >>> bitNumber | this.words[12] << rightBitNumber);
        this.words[12] = (this.words[12] >>> bitNumber | this.words[13] << rightBitNumber);
        this.words[13] = (this.words[13] >>> bitNumber | this.words[14] << rightBitNumber);
        this.words[14] = (this.words[14] >>> bitNumber | this.words[15] << rightBitNumber);
        this.words[15] >>>= bitNumber;
    }

    /**
     * Divides by two in place, dropping the lowest bit, while bit 0 of each higher word moves into
     * bit 31 of the word below. Ascending order reads each higher word before it changes. Example:
     * word 1 = 1 and word 0 = 0, with higher words zero, give word 0 = 0x80000000 and word 1 = 0.
     */
    @Override
    public final void halveAssign() {
        this.words[0] = (this.words[0] >>> 1 | this.words[1] << 31);
        this.words[1] = (this.words[1] >>> 1 | this.words[2] << 31);
        this.words[2] = (this.words[2] >>> 1 | this.words[3] << 31);
        this.words[3] = (this.words[3] >>> 1 | this.words[4] << 31);
        this.words[4] = (this.words[4] >>> 1 | this.words[5] << 31);
        this.words[5] = (this.words[5] >>> 1 | this.words[6] << 31);
        this.words[6] = (this.words[6] >>> 1 | this.words[7] << 31);
        this.words[7] = (this.words[7] >>> 1 | this.words[8] << 31);
        this.words[8] = (this.words[8] >>> 1 | this.words[9] << 31);
        this.words[9] = (this.words[9] >>> 1 | this.words[10] << 31);
        this.words[10] = (this.words[10] >>> 1 | this.words[11] << 31);
        this.words[11] = (this.words[11] >>> 1 | this.words[12] << 31);
        this.words[12] = (this.words[12] >>> 1 | this.words[13] << 31);
        this.words[13] = (this.words[13] >>> 1 | this.words[14] << 31);
        this.words[14] = (this.words[14] >>> 1 | this.words[15] << 31);
        this.words[15] >>>= 1;
    }

    /**
     * Ascending order copies each word down before it is itself overwritten; the old word 0 is
     * lost.
     */
    @Override
    public final void shiftRightWordAssign() {
        // Moves words 1..15 down one word (division by 2^32), and word 15 becomes zero.
        this.words[0] = this.words[1];
        this.words[1] = this.words[2];
        this.words[2] = this.words[3];
        this.words[3] = this.words[4];
        this.words[4] = this.words[5];
        this.words[5] = this.words[6];
        this.words[6] = this.words[7];
        this.words[7] = this.words[8];
        this.words[8] = this.words[9];
        this.words[9] = this.words[10];
        this.words[10] = this.words[11];
        this.words[11] = this.words[12];
        this.words[12] = this.words[13];
        this.words[13] = this.words[14];
        this.words[14] = this.words[15];
        this.words[15] = 0;
    }

    /**
     * Compares words 0 to 14 only, so word 15 and the negative flag do not affect equality. The
     * argument is cast directly to Field512Element.
     */
    @Override
    public final boolean equals(Object o) {
        Field512Element other = (Field512Element)o;
        int[] array = other.words;
        if ((this.words[0] == array[0]) && (this.words[1] == array[1]) && (this.words[2] == array[2]) && (this.words[3] == array[3]) && (this.words[4] == array[4]) && (this.words[5] == array[5]) && (this.words[6] == array[6]) && (this.words[7] == array[7]) && (this.words[8] == array[8]) && (this.words[9] == array[9]) && (this.words[10] == array[10]) && (this.words[11] == array[11]) && (this.words[12] == array[12]) && (this.words[13] == array[13]) && (this.words[14] == array[14])) {
            return true;
        }
        return false;
    }

    /**
     * Returns 32 bits of the value. For wordIndex 448 to 479, whose index >>> 5 is 14, it joins
     * words 15 and 14 into one long and shifts right by wordIndex & 31, giving the 32 bits that
     * start at bit wordIndex. Every other index returns word 15 unchanged. Example: 452 gives a
     * shift of 4, so the result holds bits 452 to 483.
     */
    @Override
    final int getWord(int wordIndex) {
        if ((wordIndex >>> 5) != 14) {
            return this.words[15];
        }
        int bitShift = wordIndex & 0x1F;
        return (int)(((this.words[15] & 0xFFFFFFFFL) << 32 | (this.words[14] & 0xFFFFFFFFL)) >>> bitShift);
    }

    /**
     * Copies words 0 to 14 into a fresh 16-word array and leaves word 15 zero, so word 15 and any
     * upper product words are dropped. The copy shares no array with this.
     */
    private Field512Element copyLow() {
        int[] newWords = new int[16];
        System.arraycopy(this.words, 0, newWords, 0, 15);
        return new Field512Element(newWords);
    }

    /**
     * Orders the two values as unsigned 16-word integers and returns -1, 0 or 1 from the first
     * word pair that differs. Flipping the sign bit with 0x80000000 maps unsigned order onto
     * signed int order: 0xFFFFFFFF becomes 0x7FFFFFFF and 1 becomes 0x80000001, so 0xFFFFFFFF
     * correctly ranks above 1. The negative flags are not consulted, and other needs at least 16
     * words.
     */
    @Override
    public final int compareMagnitude(WordInteger other) {
        int thisWord;
        int otherWord;
        // unsigned comparison from the most significant word down
        if ((thisWord = this.words[15] ^ 0x80000000) < (otherWord = other.words[15] ^ 0x80000000)) {
            return -1;
        }
        if (thisWord > otherWord) {
            return 1;
        }
        // Each later pair repeats the same test one word lower and returns at the first word that
        // differs.
        if ((thisWord = this.words[14] ^ 0x80000000) < (otherWord = other.words[14] ^ 0x80000000)) {
            return -1;
        }
        if (thisWord > otherWord) {
            return 1;
        }
        if ((thisWord = this.words[13] ^ 0x80000000) < (otherWord = other.words[13] ^ 0x80000000)) {
            return -1;
        }
        if (thisWord > otherWord) {
            return 1;
        }
        if ((thisWord = this.words[12] ^ 0x80000000) < (otherWord = other.words[12] ^ 0x80000000)) {
            return -1;
        }
        if (thisWord > otherWord) {
            return 1;
        }
        if ((thisWord = this.words[11] ^ 0x80000000) < (otherWord = other.words[11] ^ 0x80000000)) {
            return -1;
        }
        if (thisWord > otherWord) {
            return 1;
        }
        if ((thisWord = this.words[10] ^ 0x80000000) < (otherWord = other.words[10] ^ 0x80000000)) {
            return -1;
        }
        if (thisWord > otherWord) {
            return 1;
        }
        if ((thisWord = this.words[9] ^ 0x80000000) < (otherWord = other.words[9] ^ 0x80000000)) {
            return -1;
        }
        if (thisWord > otherWord) {
            return 1;
        }
        if ((thisWord = this.words[8] ^ 0x80000000) < (otherWord = other.words[8] ^ 0x80000000)) {
            return -1;
        }
        if (thisWord > otherWord) {
            return 1;
        }
        if ((thisWord = this.words[7] ^ 0x80000000) < (otherWord = other.words[7] ^ 0x80000000)) {
            return -1;
        }
        if (thisWord > otherWord) {
            return 1;
        }
        if ((thisWord = this.words[6] ^ 0x80000000) < (otherWord = other.words[6] ^ 0x80000000)) {
            return -1;
        }
        if (thisWord > otherWord) {
            return 1;
        }
        if ((thisWord = this.words[5] ^ 0x80000000) < (otherWord = other.words[5] ^ 0x80000000)) {
            return -1;
        }
        if (thisWord > otherWord) {
            return 1;
        }
        if ((thisWord = this.words[4] ^ 0x80000000) < (otherWord = other.words[4] ^ 0x80000000)) {
            return -1;
        }
        if (thisWord > otherWord) {
            return 1;
        }
        if ((thisWord = this.words[3] ^ 0x80000000) < (otherWord = other.words[3] ^ 0x80000000)) {
            return -1;
        }
        if (thisWord > otherWord) {
            return 1;
        }
        if ((thisWord = this.words[2] ^ 0x80000000) < (otherWord = other.words[2] ^ 0x80000000)) {
            return -1;
        }
        if (thisWord > otherWord) {
            return 1;
        }
        if ((thisWord = this.words[1] ^ 0x80000000) < (otherWord = other.words[1] ^ 0x80000000)) {
            return -1;
        }
        if (thisWord > otherWord) {
            return 1;
        }
        if ((thisWord = this.words[0] ^ 0x80000000) < (otherWord = other.words[0] ^ 0x80000000)) {
            return -1;
        }
        if (thisWord > otherWord) {
            return 1;
        }
        // Reached only when all 16 word pairs are equal.
        return 0;
    }

    /**
     * Goes through copyLow, so the duplicate keeps only words 0 to 14 and has a plain 16-word
     * array even when this holds a product.
     */
    @Override
    public final WordInteger duplicate() {
        return copyLow();
    }

    /**
     * Returns words 15 to 29 moved down to words 0 to 14 of a new 16-word element, which is the
     * product divided by 2^480. This must hold a 30-word product, or arraycopy throws
     * IndexOutOfBoundsException.
     */
    @Override
    public final WordInteger highPart() {
        WordInteger thiz = this;
        int[] values = new int[16];
        System.arraycopy(thiz.words, 15, values, 0, 15);
        return new Field512Element(values);
    }

    /**
     * Builds a new element whose value is the current word 15 alone, placed in word 0 as an
     * unsigned number.
     */
    @Override
    public final WordInteger topWord() {
        int[] values = new int[16];
        values[0] = words[15];
        return new Field512Element(values);
    }

    /**
     * Leaves this unchanged and returns the doubled value in a new 16-word element.
     */
    @Override
    public final WordInteger twice() {
        Field512Element result = new Field512Element(new int[16]);
        doubleWords(result, this);
        return result;
    }

    /**
     * Non-mutating form of shiftLeftAssign, with the same 1-to-31 bit range and the same loss of
     * the old word 15.
     */
    @Override
    public final WordInteger shiftLeft(int bitNumber) {
        Field512Element result = new Field512Element(new int[16]);
        shiftLeftInto(result, this, bitNumber);
        return result;
    }

    /**
     * The private constructor suffices because squareWords installs the 30-word array before the
     * result is returned; this is left unchanged.
     */
    @Override
    public final WordInteger square() {
        Field512Element result = new Field512Element();
        squareWords(result, this);
        return result;
    }

    /**
     * Replaces this element's array with the 30-word square and returns this same object; temp is
     * only another reference to it, not a copy.
     */
    @Override
    public final WordInteger squareAssign() {
        Field512Element temp = this;
        squareWords(this, temp);
        return temp;
    }

    /**
     * Returns the 30-word product in a new element and leaves both operands unchanged; other must
     * be a Field512Element.
     */
    @Override
    public final WordInteger multiply(WordInteger other) {
        Field512Element result = new Field512Element();
        multiplyWords(result, this, (Field512Element)other);
        return result;
    }

    /**
     * Returns the result in a new 16-word element whose negative flag records whether other was
     * larger; this is not modified.
     */
    @Override
    public final WordInteger subtract(WordInteger other) {
        Field512Element result = new Field512Element(new int[16]);
        subtractWords(result, this, other);
        return result;
    }

    /**
     * Returns the sum in a new 16-word element; overflow out of word 15 is lost, as in addWords.
     */
    @Override
    public final WordInteger add(WordInteger other) {
        Field512Element result = new Field512Element(new int[16]);
        addWords(result, this, other);
        return result;
    }

    /**
     * Both this and other must hold 30 words. Stores floor((this + other) / 2^480), with both
     * taken as 30-word values, in words 0 to 15 of this and returns this. Sum word k lands in word
     * k - 15, so sum word 15 becomes word 0 and the top carry becomes word 15.
     */
    @Override
    public final WordInteger montgomeryAddAndShift(WordInteger other) {
        // addend and result are only aliases of other and this; result is written in place and
        // returned.
        WordInteger addend = other;
        WordInteger result = this;
        int[] otherValues = addend.words;
        // the low 16 words are added only for their carry; the upper words are moved down by 15 words
        long carry = (result.words[0] & 0xFFFFFFFFL) + (otherValues[0] & 0xFFFFFFFFL);
        carry = (carry >>> 32) + ((result.words[1] & 0xFFFFFFFFL) + (otherValues[1] & 0xFFFFFFFFL));
        carry = (carry >>> 32) + ((result.words[2] & 0xFFFFFFFFL) + (otherValues[2] & 0xFFFFFFFFL));
        carry = (carry >>> 32) + ((result.words[3] & 0xFFFFFFFFL) + (otherValues[3] & 0xFFFFFFFFL));
        carry = (carry >>> 32) + ((result.words[4] & 0xFFFFFFFFL) + (otherValues[4] & 0xFFFFFFFFL));
        carry = (carry >>> 32) + ((result.words[5] & 0xFFFFFFFFL) + (otherValues[5] & 0xFFFFFFFFL));
        carry = (carry >>> 32) + ((result.words[6] & 0xFFFFFFFFL) + (otherValues[6] & 0xFFFFFFFFL));
        carry = (carry >>> 32) + ((result.words[7] & 0xFFFFFFFFL) + (otherValues[7] & 0xFFFFFFFFL));
        carry = (carry >>> 32) + ((result.words[8] & 0xFFFFFFFFL) + (otherValues[8] & 0xFFFFFFFFL));
        carry = (carry >>> 32) + ((result.words[9] & 0xFFFFFFFFL) + (otherValues[9] & 0xFFFFFFFFL));
        carry = (carry >>> 32) + ((result.words[10] & 0xFFFFFFFFL) + (otherValues[10] & 0xFFFFFFFFL));
        carry = (carry >>> 32) + ((result.words[11] & 0xFFFFFFFFL) + (otherValues[11] & 0xFFFFFFFFL));
        carry = (carry >>> 32) + ((result.words[12] & 0xFFFFFFFFL) + (otherValues[12] & 0xFFFFFFFFL));
        carry = (carry >>> 32) + ((result.words[13] & 0xFFFFFFFFL) + (otherValues[13] & 0xFFFFFFFFL));
        carry = (carry >>> 32) + ((result.words[14] & 0xFFFFFFFFL) + (otherValues[14] & 0xFFFFFFFFL));
        carry = (carry >>> 32) + ((result.words[15] & 0xFFFFFFFFL) + (otherValues[15] & 0xFFFFFFFFL));
        // Word 15's sum, including the carry out of words 0 to 14, becomes word 0, the lowest word
        // kept after the 15-word shift.
        result.words[0] = (int)carry;
        // Unlike montgomeryAddLowAndShift, the upper words 16..29 of both operands are summed,
        // together with the carry from the low 16 words.
        carry = (carry >>> 32) + ((result.words[16] & 0xFFFFFFFFL) + (otherValues[16] & 0xFFFFFFFFL));
        result.words[1] = (int)carry;
        carry = (carry >>> 32) + ((result.words[17] & 0xFFFFFFFFL) + (otherValues[17] & 0xFFFFFFFFL));
        result.words[2] = (int)carry;
        carry = (carry >>> 32) + ((result.words[18] & 0xFFFFFFFFL) + (otherValues[18] & 0xFFFFFFFFL));
        result.words[3] = (int)carry;
        carry = (carry >>> 32) + ((result.words[19] & 0xFFFFFFFFL) + (otherValues[19] & 0xFFFFFFFFL));
        result.words[4] = (int)carry;
        carry = (carry >>> 32) + ((result.words[20] & 0xFFFFFFFFL) + (otherValues[20] & 0xFFFFFFFFL));
        result.words[5] = (int)carry;
        carry = (carry >>> 32) + ((result.words[21] & 0xFFFFFFFFL) + (otherValues[21] & 0xFFFFFFFFL));
        result.words[6] = (int)carry;
        carry = (carry >>> 32) + ((result.words[22] & 0xFFFFFFFFL) + (otherValues[22] & 0xFFFFFFFFL));
        result.words[7] = (int)carry;
        carry = (carry >>> 32) + ((result.words[23] & 0xFFFFFFFFL) + (otherValues[23] & 0xFFFFFFFFL));
        result.words[8] = (int)carry;
        carry = (carry >>> 32) + ((result.words[24] & 0xFFFFFFFFL) + (otherValues[24] & 0xFFFFFFFFL));
        result.words[9] = (int)carry;
        carry = (carry >>> 32) + ((result.words[25] & 0xFFFFFFFFL) + (otherValues[25] & 0xFFFFFFFFL));
        result.words[10] = (int)carry;
        carry = (carry >>> 32) + ((result.words[26] & 0xFFFFFFFFL) + (otherValues[26] & 0xFFFFFFFFL));
        result.words[11] = (int)carry;
        carry = (carry >>> 32) + ((result.words[27] & 0xFFFFFFFFL) + (otherValues[27] & 0xFFFFFFFFL));
        result.words[12] = (int)carry;
        carry = (carry >>> 32) + ((result.words[28] & 0xFFFFFFFFL) + (otherValues[28] & 0xFFFFFFFFL));
        result.words[13] = (int)carry;
        carry = (carry >>> 32) + ((result.words[29] & 0xFFFFFFFFL) + (otherValues[29] & 0xFFFFFFFFL));
        result.words[14] = (int)carry;
        // The final carry becomes word 15. Words 16 to 29 still hold their pre-call values, so
        // only words 0 to 15 are the result.
        result.words[15] = (int)(carry >>> 32);
        return result;
    }

    /**
     * Casts to WordInteger and uses compareMagnitude, so the ordering is unsigned and ignores
     * negative; an argument that is not a WordInteger raises ClassCastException.
     */
    @Override
    public final int compareTo(Object o) {
        return compareMagnitude((WordInteger)o);
    }

    /**
     * Never throws despite the declared CloneNotSupportedException, and returns the same 15-word
     * copy as duplicate.
     */
    @Override
    public final Object clone() throws CloneNotSupportedException {
        return copyLow();
    }
}
