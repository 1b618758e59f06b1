/*
 * Fixed-width unsigned arithmetic on little-endian arrays of 32-bit int words, with word 0 least
 * significant and twelve words (384 bits) as the normal width. Addition, subtraction, doubling,
 * shifts and comparison work across twelve words, while multiplication and squaring read words 0
 * to 10 of their inputs and give the result a fresh 22-word product array. The Montgomery
 * add-and-shift steps, highPart and shiftLeftWideAssign read or write words up to index 21, so
 * they need an element that holds such a 22-word array. Methods ending in Assign, and both
 * montgomery steps, change this element's array in place. Other methods returning a WordInteger
 * build a new element, except montgomeryAddAndShift, which returns this, and multiplyAdd, which
 * throws.
 */
package iaik.security.ec.math.field;

import java.math.BigInteger;

/**
 * Holds its value in the inherited words array, least significant word first. Most operations
 * treat words 0 to 10 as the operand and word 11 as room for a carry, a top bit or a shifted-out
 * word. After a multiply or square, words 11 to 21 hold the upper half of the product.
 */
final class Field384Element
extends WordInteger
{

    /**
     * Leaves words as WordInteger initializes it. square and multiply use this constructor because
     * squareTo and multiplyTo give the element a newly built 22-word array before it is returned,
     * so allocating one here would be wasted.
     */
    private Field384Element() {
        /* empty */
    }
    
    /**
     * Keeps the caller's array itself, so later in-place operations write into that same array.
     * The array needs at least 12 words, or 22 for the methods that touch the upper product words.
     */
    Field384Element(int[] words) {
        this.words = words;
    }

    /**
     * Zero is built directly as twelve zero words. Any other value is passed to fromBytes as the
     * big-endian two's-complement bytes that toByteArray returns.
     */
    Field384Element(BigInteger value) {
        if (value.signum() != 0) {
            byte[] byteArray = value.toByteArray();
            this.words = fromBytes(byteArray);
        } else {
            this.words = new int[12];
        }
    }
    
    /**
     * The bytes go to fromBytes unchanged. The array length and layout come from that inherited
     * method.
     */
    Field384Element(byte[] value) {
        this.words = fromBytes(value);
    }
    
    @Override
    final public int wordCount() {
        // Twelve 32-bit words give the 384-bit width that addTo, subtractTo, compareMagnitude and
        // the shift methods cover.
        return 12;
    }
    
    /**
     * Computes (this + low eleven words of arg) divided by 2^352 and rounded down. this must hold
     * a 22-word array, such as the one multiplyTo or squareTo leaves. Words 12 to 21 keep their
     * old values after the call, and only words 0 to 11 carry the result.
     */
    @Override
    final public void montgomeryAddLowAndShift(WordInteger arg) {
        long temp;
        int[] thisWords = this.words;
        int[] argWords = arg.words;
        // The sums of words 0 to 10 are kept only for their carry, because those eleven words are
        // shifted out. Each sum is at most 2*(2^32-1)+1, which fits in a long, and >>> 32 leaves a
        // carry of 0 or 1.
        temp = (thisWords[0] & 0xFFFFFFFFl) + (argWords[0] & 0xFFFFFFFFl);
        temp = (temp >>> 32) + (thisWords[1] & 0xFFFFFFFFl) + (argWords[1] & 0xFFFFFFFFl);
        temp = (temp >>> 32) + (thisWords[2] & 0xFFFFFFFFl) + (argWords[2] & 0xFFFFFFFFl);
        temp = (temp >>> 32) + (thisWords[3] & 0xFFFFFFFFl) + (argWords[3] & 0xFFFFFFFFl);
        temp = (temp >>> 32) + (thisWords[4] & 0xFFFFFFFFl) + (argWords[4] & 0xFFFFFFFFl);
        temp = (temp >>> 32) + (thisWords[5] & 0xFFFFFFFFl) + (argWords[5] & 0xFFFFFFFFl);
        temp = (temp >>> 32) + (thisWords[6] & 0xFFFFFFFFl) + (argWords[6] & 0xFFFFFFFFl);
        temp = (temp >>> 32) + (thisWords[7] & 0xFFFFFFFFl) + (argWords[7] & 0xFFFFFFFFl);
        temp = (temp >>> 32) + (thisWords[8] & 0xFFFFFFFFl) + (argWords[8] & 0xFFFFFFFFl);
        temp = (temp >>> 32) + (thisWords[9] & 0xFFFFFFFFl) + (argWords[9] & 0xFFFFFFFFl);
        temp = (temp >>> 32) + (thisWords[10] & 0xFFFFFFFFl) + (argWords[10] & 0xFFFFFFFFl);
        // Word 11 of arg is not added; only the carry joins this word. Its sum is stored in word
        // 0, which begins moving words 11 to 21 down by eleven places. Example: if the low words
        // of this are 2^352-1 and arg's low words are 1, the carry of 1 is added to old word 11.
        temp = (temp >>> 32) + (thisWords[11] & 0xFFFFFFFFl);
        thisWords[0] = (int) temp;
        temp = (temp >>> 32) + (thisWords[12] & 0xFFFFFFFFl);
        thisWords[1] = (int) temp;
        temp = (temp >>> 32) + (thisWords[13] & 0xFFFFFFFFl);
        thisWords[2] = (int) temp;
        temp = (temp >>> 32) + (thisWords[14] & 0xFFFFFFFFl);
        thisWords[3] = (int) temp;
        temp = (temp >>> 32) + (thisWords[15] & 0xFFFFFFFFl);
        thisWords[4] = (int) temp;
        temp = (temp >>> 32) + (thisWords[16] & 0xFFFFFFFFl);
        thisWords[5] = (int) temp;
        temp = (temp >>> 32) + (thisWords[17] & 0xFFFFFFFFl);
        thisWords[6] = (int) temp;
        temp = (temp >>> 32) + (thisWords[18] & 0xFFFFFFFFl);
        thisWords[7] = (int) temp;
        temp = (temp >>> 32) + (thisWords[19] & 0xFFFFFFFFl);
        thisWords[8] = (int) temp;
        temp = (temp >>> 32) + (thisWords[20] & 0xFFFFFFFFl);
        thisWords[9] = (int) temp;
        temp = (temp >>> 32) + (thisWords[21] & 0xFFFFFFFFl);
        thisWords[10] = (int) temp;
        // The carry out of old word 21 becomes the new word 11.
        thisWords[11] = (int) (temp >>> 32);
    }

    /**
     * Adds twelve words and writes them to result, dropping the carry out of word 11, so the sum
     * is taken modulo 2^384. result may be term1, as in addAssign, because each index is read
     * before it is written. term2 must have at least twelve words.
     */
    private static void addTo(Field384Element result, Field384Element term1, WordInteger term2) {
        long temp;
        int[] resultWords = result.words;
        int[] term1Words = term1.words;
        int[] term2Words = term2.words;
        // The masks read each word as unsigned. Without them a word with its top bit set would be
        // sign-extended and would corrupt both the sum and the carry.
        temp = (term1Words[0] & 0xFFFFFFFFl) + (term2Words[0] & 0xFFFFFFFFl);
        resultWords[0] = (int) temp;
        temp = (temp >>> 32) + (term1Words[1] & 0xFFFFFFFFl) + (term2Words[1] & 0xFFFFFFFFl);
        resultWords[1] = (int) temp;
        temp = (temp >>> 32) + (term1Words[2] & 0xFFFFFFFFl) + (term2Words[2] & 0xFFFFFFFFl);
        resultWords[2] = (int) temp;
        temp = (temp >>> 32) + (term1Words[3] & 0xFFFFFFFFl) + (term2Words[3] & 0xFFFFFFFFl);
        resultWords[3] = (int) temp;
        temp = (temp >>> 32) + (term1Words[4] & 0xFFFFFFFFl) + (term2Words[4] & 0xFFFFFFFFl);
        resultWords[4] = (int) temp;
        temp = (temp >>> 32) + (term1Words[5] & 0xFFFFFFFFl) + (term2Words[5] & 0xFFFFFFFFl);
        resultWords[5] = (int) temp;
        temp = (temp >>> 32) + (term1Words[6] & 0xFFFFFFFFl) + (term2Words[6] & 0xFFFFFFFFl);
        resultWords[6] = (int) temp;
        temp = (temp >>> 32) + (term1Words[7] & 0xFFFFFFFFl) + (term2Words[7] & 0xFFFFFFFFl);
        resultWords[7] = (int) temp;
        temp = (temp >>> 32) + (term1Words[8] & 0xFFFFFFFFl) + (term2Words[8] & 0xFFFFFFFFl);
        resultWords[8] = (int) temp;
        temp = (temp >>> 32) + (term1Words[9] & 0xFFFFFFFFl) + (term2Words[9] & 0xFFFFFFFFl);
        resultWords[9] = (int) temp;
        temp = (temp >>> 32) + (term1Words[10] & 0xFFFFFFFFl) + (term2Words[10] & 0xFFFFFFFFl);
        resultWords[10] = (int) temp;
        temp = (temp >>> 32) + (term1Words[11] & 0xFFFFFFFFl) + (term2Words[11] & 0xFFFFFFFFl);
        // This is the last carry step. The bit above word 11 is not kept anywhere, and no flag
        // records it.
        resultWords[11] = (int) temp;
    }

    @Override
    final public void addAssign(WordInteger arg) {
        // Adds arg in place through addTo, with this as both result and first term.
        addTo(this, this, arg);
    }

    /**
     * Subtracts term2 from term1 across twelve words and stores the borrow in result.negative.
     * When that flag is true, the words hold term1 - term2 + 2^384. result may be term1, because
     * each index is read before it is written.
     */
    private static void subtractTo(Field384Element result, Field384Element term1, WordInteger term2) {
        long temp;
        int[] resultWords = result.words;
        int[] term1Words = term1.words;
        int[] term2Words = term2.words;
        // the borrow is propagated by the arithmetic shift of the sign bit
        temp = (term1Words[0] & 0xFFFFFFFFl) - (term2Words[0] & 0xFFFFFFFFl);
        resultWords[0] = (int) temp;
        // temp always lies between -2^32 and 2^32-1. Shifting it right by 63 with sign extension
        // therefore gives -1 after a borrow and 0 otherwise. Example: 0 - 1 in word 0 gives temp =
        // -1, so 0xFFFFFFFF is stored and -1 goes into word 1.
        temp = (temp >> 63) + (term1Words[1] & 0xFFFFFFFFl) - (term2Words[1] & 0xFFFFFFFFl);
        resultWords[1] = (int) temp;
        temp = (temp >> 63) + (term1Words[2] & 0xFFFFFFFFl) - (term2Words[2] & 0xFFFFFFFFl);
        resultWords[2] = (int) temp;
        temp = (temp >> 63) + (term1Words[3] & 0xFFFFFFFFl) - (term2Words[3] & 0xFFFFFFFFl);
        resultWords[3] = (int) temp;
        temp = (temp >> 63) + (term1Words[4] & 0xFFFFFFFFl) - (term2Words[4] & 0xFFFFFFFFl);
        resultWords[4] = (int) temp;
        temp = (temp >> 63) + (term1Words[5] & 0xFFFFFFFFl) - (term2Words[5] & 0xFFFFFFFFl);
        resultWords[5] = (int) temp;
        temp = (temp >> 63) + (term1Words[6] & 0xFFFFFFFFl) - (term2Words[6] & 0xFFFFFFFFl);
        resultWords[6] = (int) temp;
        temp = (temp >> 63) + (term1Words[7] & 0xFFFFFFFFl) - (term2Words[7] & 0xFFFFFFFFl);
        resultWords[7] = (int) temp;
        temp = (temp >> 63) + (term1Words[8] & 0xFFFFFFFFl) - (term2Words[8] & 0xFFFFFFFFl);
        resultWords[8] = (int) temp;
        temp = (temp >> 63) + (term1Words[9] & 0xFFFFFFFFl) - (term2Words[9] & 0xFFFFFFFFl);
        resultWords[9] = (int) temp;
        temp = (temp >> 63) + (term1Words[10] & 0xFFFFFFFFl) - (term2Words[10] & 0xFFFFFFFFl);
        resultWords[10] = (int) temp;
        temp = (temp >> 63) + (term1Words[11] & 0xFFFFFFFFl) - (term2Words[11] & 0xFFFFFFFFl);
        resultWords[11] = (int) temp;
        // The final borrow is true exactly when term1 < term2 as twelve-word unsigned numbers. For
        // 0 - 1, every word becomes 0xFFFFFFFF and negative is true.
        result.negative = (temp < 0);
    }

    @Override
    final public void subtractAssign(WordInteger arg) {
        // Subtracts in place through subtractTo. this may end up with negative set, and the words
        // then hold the wrapped difference.
        subtractTo(this, this, arg);
    }

    /**
     * Schoolbook product of words 0 to 10 of term1 and term2 into 22 words. Each term1 word forms
     * one row added at its offset, and words 11 of both inputs are not read. Each step adds a
     * product, the word already stored and a carry, at most (2^32-1)^2 + 2*(2^32-1) = 2^64-1. That
     * fits in a long only when read as unsigned, which is why every carry is taken with >>> rather
     * than >>.
     */
    private static void multiplyTo(Field384Element result, Field384Element term1, Field384Element term2) {
        long temp;
        // The product goes into a new array that is assigned to result only at the end. result may
        // then be term1 or term2, as in multiplyAssign, without its input words being overwritten
        // mid-product. The old array of result is left unchanged.
        int[] resultWords = new int[22];
        int[] term1Words = term1.words;
        int[] term2Words = term2.words;
        long factor;
        // Row 0 writes words 0 to 11 without reading them, because the new array is all zero.
        factor = term1Words[0] & 0xFFFFFFFFl;
        temp = factor * (term2Words[0] & 0xFFFFFFFFl);
        resultWords[0] = (int) temp;
        temp = temp >>> 32;
        temp = temp + factor * (term2Words[1] & 0xFFFFFFFFl);
        resultWords[1] = (int) temp;
        temp = temp >>> 32;
        temp = temp + factor * (term2Words[2] & 0xFFFFFFFFl);
        resultWords[2] = (int) temp;
        temp = temp >>> 32;
        temp = temp + factor * (term2Words[3] & 0xFFFFFFFFl);
        resultWords[3] = (int) temp;
        temp = temp >>> 32;
        temp = temp + factor * (term2Words[4] & 0xFFFFFFFFl);
        resultWords[4] = (int) temp;
        temp = temp >>> 32;
        temp = temp + factor * (term2Words[5] & 0xFFFFFFFFl);
        resultWords[5] = (int) temp;
        temp = temp >>> 32;
        temp = temp + factor * (term2Words[6] & 0xFFFFFFFFl);
        resultWords[6] = (int) temp;
        temp = temp >>> 32;
        temp = temp + factor * (term2Words[7] & 0xFFFFFFFFl);
        resultWords[7] = (int) temp;
        temp = temp >>> 32;
        temp = temp + factor * (term2Words[8] & 0xFFFFFFFFl);
        resultWords[8] = (int) temp;
        temp = temp >>> 32;
        temp = temp + factor * (term2Words[9] & 0xFFFFFFFFl);
        resultWords[9] = (int) temp;
        temp = temp >>> 32;
        temp = temp + factor * (term2Words[10] & 0xFFFFFFFFl);
        resultWords[10] = (int) temp;
        // The carry out of row 0 becomes word 11, the first word no row has written yet.
        resultWords[11] = (int) (temp >>> 32);
        // Row 1 adds term1 word 1 times term2 into words 1 to 11, and its carry fills word 12.
        // Each later row i works the same way on words i to i+10 and puts its carry into word
        // i+11.
        factor = term1Words[1] & 0xFFFFFFFFl;
        temp = (resultWords[1] & 0xFFFFFFFFl) + factor * (term2Words[0] & 0xFFFFFFFFl);
        resultWords[1] = (int) temp;
        temp = temp >>> 32;
        temp = temp + (resultWords[2] & 0xFFFFFFFFl) + factor * (term2Words[1] & 0xFFFFFFFFl);
        resultWords[2] = (int) temp;
        temp = temp >>> 32;
        temp = temp + (resultWords[3] & 0xFFFFFFFFl) + factor * (term2Words[2] & 0xFFFFFFFFl);
        resultWords[3] = (int) temp;
        temp = temp >>> 32;
        temp = temp + (resultWords[4] & 0xFFFFFFFFl) + factor * (term2Words[3] & 0xFFFFFFFFl);
        resultWords[4] = (int) temp;
        temp = temp >>> 32;
        temp = temp + (resultWords[5] & 0xFFFFFFFFl) + factor * (term2Words[4] & 0xFFFFFFFFl);
        resultWords[5] = (int) temp;
        temp = temp >>> 32;
        temp = temp + (resultWords[6] & 0xFFFFFFFFl) + factor * (term2Words[5] & 0xFFFFFFFFl);
        resultWords[6] = (int) temp;
        temp = temp >>> 32;
        temp = temp + (resultWords[7] & 0xFFFFFFFFl) + factor * (term2Words[6] & 0xFFFFFFFFl);
        resultWords[7] = (int) temp;
        temp = temp >>> 32;
        temp = temp + (resultWords[8] & 0xFFFFFFFFl) + factor * (term2Words[7] & 0xFFFFFFFFl);
        resultWords[8] = (int) temp;
        temp = temp >>> 32;
        temp = temp + (resultWords[9] & 0xFFFFFFFFl) + factor * (term2Words[8] & 0xFFFFFFFFl);
        resultWords[9] = (int) temp;
        temp = temp >>> 32;
        temp = temp + (resultWords[10] & 0xFFFFFFFFl) + factor * (term2Words[9] & 0xFFFFFFFFl);
        resultWords[10] = (int) temp;
        temp = temp >>> 32;
        temp = temp + (resultWords[11] & 0xFFFFFFFFl) + factor * (term2Words[10] & 0xFFFFFFFFl);
        resultWords[11] = (int) temp;
        resultWords[12] = (int) (temp >>> 32);
        factor = term1Words[2] & 0xFFFFFFFFl;
        temp = (resultWords[2] & 0xFFFFFFFFl) + factor * (term2Words[0] & 0xFFFFFFFFl);
        resultWords[2] = (int) temp;
        temp = temp >>> 32;
        temp = temp + (resultWords[3] & 0xFFFFFFFFl) + factor * (term2Words[1] & 0xFFFFFFFFl);
        resultWords[3] = (int) temp;
        temp = temp >>> 32;
        temp = temp + (resultWords[4] & 0xFFFFFFFFl) + factor * (term2Words[2] & 0xFFFFFFFFl);
        resultWords[4] = (int) temp;
        temp = temp >>> 32;
        temp = temp + (resultWords[5] & 0xFFFFFFFFl) + factor * (term2Words[3] & 0xFFFFFFFFl);
        resultWords[5] = (int) temp;
        temp = temp >>> 32;
        temp = temp + (resultWords[6] & 0xFFFFFFFFl) + factor * (term2Words[4] & 0xFFFFFFFFl);
        resultWords[6] = (int) temp;
        temp = temp >>> 32;
        temp = temp + (resultWords[7] & 0xFFFFFFFFl) + factor * (term2Words[5] & 0xFFFFFFFFl);
        resultWords[7] = (int) temp;
        temp = temp >>> 32;
        temp = temp + (resultWords[8] & 0xFFFFFFFFl) + factor * (term2Words[6] & 0xFFFFFFFFl);
        resultWords[8] = (int) temp;
        temp = temp >>> 32;
        temp = temp + (resultWords[9] & 0xFFFFFFFFl) + factor * (term2Words[7] & 0xFFFFFFFFl);
        resultWords[9] = (int) temp;
        temp = temp >>> 32;
        temp = temp + (resultWords[10] & 0xFFFFFFFFl) + factor * (term2Words[8] & 0xFFFFFFFFl);
        resultWords[10] = (int) temp;
        temp = temp >>> 32;
        temp = temp + (resultWords[11] & 0xFFFFFFFFl) + factor * (term2Words[9] & 0xFFFFFFFFl);
        resultWords[11] = (int) temp;
        temp = temp >>> 32;
        temp = temp + (resultWords[12] & 0xFFFFFFFFl) + factor * (term2Words[10] & 0xFFFFFFFFl);
        resultWords[12] = (int) temp;
        resultWords[13] = (int) (temp >>> 32);
        factor = term1Words[3] & 0xFFFFFFFFl;
        temp = (resultWords[3] & 0xFFFFFFFFl) + factor * (term2Words[0] & 0xFFFFFFFFl);
        resultWords[3] = (int) temp;
        temp = temp >>> 32;
        temp = temp + (resultWords[4] & 0xFFFFFFFFl) + factor * (term2Words[1] & 0xFFFFFFFFl);
        resultWords[4] = (int) temp;
        temp = temp >>> 32;
        temp = temp + (resultWords[5] & 0xFFFFFFFFl) + factor * (term2Words[2] & 0xFFFFFFFFl);
        resultWords[5] = (int) temp;
        temp = temp >>> 32;
        temp = temp + (resultWords[6] & 0xFFFFFFFFl) + factor * (term2Words[3] & 0xFFFFFFFFl);
        resultWords[6] = (int) temp;
        temp = temp >>> 32;
        temp = temp + (resultWords[7] & 0xFFFFFFFFl) + factor * (term2Words[4] & 0xFFFFFFFFl);
        resultWords[7] = (int) temp;
        temp = temp >>> 32;
        temp = temp + (resultWords[8] & 0xFFFFFFFFl) + factor * (term2Words[5] & 0xFFFFFFFFl);
        resultWords[8] = (int) temp;
        temp = temp >>> 32;
        temp = temp + (resultWords[9] & 0xFFFFFFFFl) + factor * (term2Words[6] & 0xFFFFFFFFl);
        resultWords[9] = (int) temp;
        temp = temp >>> 32;
        temp = temp + (resultWords[10] & 0xFFFFFFFFl) + factor * (term2Words[7] & 0xFFFFFFFFl);
        resultWords[10] = (int) temp;
        temp = temp >>> 32;
        temp = temp + (resultWords[11] & 0xFFFFFFFFl) + factor * (term2Words[8] & 0xFFFFFFFFl);
        resultWords[11] = (int) temp;
        temp = temp >>> 32;
        temp = temp + (resultWords[12] & 0xFFFFFFFFl) + factor * (term2Words[9] & 0xFFFFFFFFl);
        resultWords[12] = (int) temp;
        temp = temp >>> 32;
        temp = temp + (resultWords[13] & 0xFFFFFFFFl) + factor * (term2Words[10] & 0xFFFFFFFFl);
        resultWords[13] = (int) temp;
        resultWords[14] = (int) (temp >>> 32);
        factor = term1Words[4] & 0xFFFFFFFFl;
        temp = (resultWords[4] & 0xFFFFFFFFl) + factor * (term2Words[0] & 0xFFFFFFFFl);
        resultWords[4] = (int) temp;
        temp = temp >>> 32;
        temp = temp + (resultWords[5] & 0xFFFFFFFFl) + factor * (term2Words[1] & 0xFFFFFFFFl);
        resultWords[5] = (int) temp;
        temp = temp >>> 32;
        temp = temp + (resultWords[6] & 0xFFFFFFFFl) + factor * (term2Words[2] & 0xFFFFFFFFl);
        resultWords[6] = (int) temp;
        temp = temp >>> 32;
        temp = temp + (resultWords[7] & 0xFFFFFFFFl) + factor * (term2Words[3] & 0xFFFFFFFFl);
        resultWords[7] = (int) temp;
        temp = temp >>> 32;
        temp = temp + (resultWords[8] & 0xFFFFFFFFl) + factor * (term2Words[4] & 0xFFFFFFFFl);
        resultWords[8] = (int) temp;
        temp = temp >>> 32;
        temp = temp + (resultWords[9] & 0xFFFFFFFFl) + factor * (term2Words[5] & 0xFFFFFFFFl);
        resultWords[9] = (int) temp;
        temp = temp >>> 32;
        temp = temp + (resultWords[10] & 0xFFFFFFFFl) + factor * (term2Words[6] & 0xFFFFFFFFl);
        resultWords[10] = (int) temp;
        temp = temp >>> 32;
        temp = temp + (resultWords[11] & 0xFFFFFFFFl) + factor * (term2Words[7] & 0xFFFFFFFFl);
        resultWords[11] = (int) temp;
        temp = temp >>> 32;
        temp = temp + (resultWords[12] & 0xFFFFFFFFl) + factor * (term2Words[8] & 0xFFFFFFFFl);
        resultWords[12] = (int) temp;
        temp = temp >>> 32;
        temp = temp + (resultWords[13] & 0xFFFFFFFFl) + factor * (term2Words[9] & 0xFFFFFFFFl);
        resultWords[13] = (int) temp;
        temp = temp >>> 32;
        temp = temp + (resultWords[14] & 0xFFFFFFFFl) + factor * (term2Words[10] & 0xFFFFFFFFl);
        resultWords[14] = (int) temp;
        resultWords[15] = (int) (temp >>> 32);
        factor = term1Words[5] & 0xFFFFFFFFl;
        temp = (resultWords[5] & 0xFFFFFFFFl) + factor * (term2Words[0] & 0xFFFFFFFFl);
        resultWords[5] = (int) temp;
        temp = temp >>> 32;
        temp = temp + (resultWords[6] & 0xFFFFFFFFl) + factor * (term2Words[1] & 0xFFFFFFFFl);
        resultWords[6] = (int) temp;
        temp = temp >>> 32;
        temp = temp + (resultWords[7] & 0xFFFFFFFFl) + factor * (term2Words[2] & 0xFFFFFFFFl);
        resultWords[7] = (int) temp;
        temp = temp >>> 32;
        temp = temp + (resultWords[8] & 0xFFFFFFFFl) + factor * (term2Words[3] & 0xFFFFFFFFl);
        resultWords[8] = (int) temp;
        temp = temp >>> 32;
        temp = temp + (resultWords[9] & 0xFFFFFFFFl) + factor * (term2Words[4] & 0xFFFFFFFFl);
        resultWords[9] = (int) temp;
        temp = temp >>> 32;
        temp = temp + (resultWords[10] & 0xFFFFFFFFl) + factor * (term2Words[5] & 0xFFFFFFFFl);
        resultWords[10] = (int) temp;
        temp = temp >>> 32;
        temp = temp + (resultWords[11] & 0xFFFFFFFFl) + factor * (term2Words[6] & 0xFFFFFFFFl);
        resultWords[11] = (int) temp;
        temp = temp >>> 32;
        temp = temp + (resultWords[12] & 0xFFFFFFFFl) + factor * (term2Words[7] & 0xFFFFFFFFl);
        resultWords[12] = (int) temp;
        temp = temp >>> 32;
        temp = temp + (resultWords[13] & 0xFFFFFFFFl) + factor * (term2Words[8] & 0xFFFFFFFFl);
        resultWords[13] = (int) temp;
        temp = temp >>> 32;
        temp = temp + (resultWords[14] & 0xFFFFFFFFl) + factor * (term2Words[9] & 0xFFFFFFFFl);
        resultWords[14] = (int) temp;
        temp = temp >>> 32;
        temp = temp + (resultWords[15] & 0xFFFFFFFFl) + factor * (term2Words[10] & 0xFFFFFFFFl);
        resultWords[15] = (int) temp;
        resultWords[16] = (int) (temp >>> 32);
        factor = term1Words[6] & 0xFFFFFFFFl;
        temp = (resultWords[6] & 0xFFFFFFFFl) + factor * (term2Words[0] & 0xFFFFFFFFl);
        resultWords[6] = (int) temp;
        temp = temp >>> 32;
        temp = temp + (resultWords[7] & 0xFFFFFFFFl) + factor * (term2Words[1] & 0xFFFFFFFFl);
        resultWords[7] = (int) temp;
        temp = temp >>> 32;
        temp = temp + (resultWords[8] & 0xFFFFFFFFl) + factor * (term2Words[2] & 0xFFFFFFFFl);
        resultWords[8] = (int) temp;
        temp = temp >>> 32;
        temp = temp + (resultWords[9] & 0xFFFFFFFFl) + factor * (term2Words[3] & 0xFFFFFFFFl);
        resultWords[9] = (int) temp;
        temp = temp >>> 32;
        temp = temp + (resultWords[10] & 0xFFFFFFFFl) + factor * (term2Words[4] & 0xFFFFFFFFl);
        resultWords[10] = (int) temp;
        temp = temp >>> 32;
        temp = temp + (resultWords[11] & 0xFFFFFFFFl) + factor * (term2Words[5] & 0xFFFFFFFFl);
        resultWords[11] = (int) temp;
        temp = temp >>> 32;
        temp = temp + (resultWords[12] & 0xFFFFFFFFl) + factor * (term2Words[6] & 0xFFFFFFFFl);
        resultWords[12] = (int) temp;
        temp = temp >>> 32;
        temp = temp + (resultWords[13] & 0xFFFFFFFFl) + factor * (term2Words[7] & 0xFFFFFFFFl);
        resultWords[13] = (int) temp;
        temp = temp >>> 32;
        temp = temp + (resultWords[14] & 0xFFFFFFFFl) + factor * (term2Words[8] & 0xFFFFFFFFl);
        resultWords[14] = (int) temp;
        temp = temp >>> 32;
        temp = temp + (resultWords[15] & 0xFFFFFFFFl) + factor * (term2Words[9] & 0xFFFFFFFFl);
        resultWords[15] = (int) temp;
        temp = temp >>> 32;
        temp = temp + (resultWords[16] & 0xFFFFFFFFl) + factor * (term2Words[10] & 0xFFFFFFFFl);
        resultWords[16] = (int) temp;
        resultWords[17] = (int) (temp >>> 32);
        factor = term1Words[7] & 0xFFFFFFFFl;
        temp = (resultWords[7] & 0xFFFFFFFFl) + factor * (term2Words[0] & 0xFFFFFFFFl);
        resultWords[7] = (int) temp;
        temp = temp >>> 32;
        temp = temp + (resultWords[8] & 0xFFFFFFFFl) + factor * (term2Words[1] & 0xFFFFFFFFl);
        resultWords[8] = (int) temp;
        temp = temp >>> 32;
        temp = temp + (resultWords[9] & 0xFFFFFFFFl) + factor * (term2Words[2] & 0xFFFFFFFFl);
        resultWords[9] = (int) temp;
        temp = temp >>> 32;
        temp = temp + (resultWords[10] & 0xFFFFFFFFl) + factor * (term2Words[3] & 0xFFFFFFFFl);
        resultWords[10] = (int) temp;
        temp = temp >>> 32;
        temp = temp + (resultWords[11] & 0xFFFFFFFFl) + factor * (term2Words[4] & 0xFFFFFFFFl);
        resultWords[11] = (int) temp;
        temp = temp >>> 32;
        temp = temp + (resultWords[12] & 0xFFFFFFFFl) + factor * (term2Words[5] & 0xFFFFFFFFl);
        resultWords[12] = (int) temp;
        temp = temp >>> 32;
        temp = temp + (resultWords[13] & 0xFFFFFFFFl) + factor * (term2Words[6] & 0xFFFFFFFFl);
        resultWords[13] = (int) temp;
        temp = temp >>> 32;
        temp = temp + (resultWords[14] & 0xFFFFFFFFl) + factor * (term2Words[7] & 0xFFFFFFFFl);
        resultWords[14] = (int) temp;
        temp = temp >>> 32;
        temp = temp + (resultWords[15] & 0xFFFFFFFFl) + factor * (term2Words[8] & 0xFFFFFFFFl);
        resultWords[15] = (int) temp;
        temp = temp >>> 32;
        temp = temp + (resultWords[16] & 0xFFFFFFFFl) + factor * (term2Words[9] & 0xFFFFFFFFl);
        resultWords[16] = (int) temp;
        temp = temp >>> 32;
        temp = temp + (resultWords[17] & 0xFFFFFFFFl) + factor * (term2Words[10] & 0xFFFFFFFFl);
        resultWords[17] = (int) temp;
        resultWords[18] = (int) (temp >>> 32);
        factor = term1Words[8] & 0xFFFFFFFFl;
        temp = (resultWords[8] & 0xFFFFFFFFl) + factor * (term2Words[0] & 0xFFFFFFFFl);
        resultWords[8] = (int) temp;
        temp = temp >>> 32;
        temp = temp + (resultWords[9] & 0xFFFFFFFFl) + factor * (term2Words[1] & 0xFFFFFFFFl);
        resultWords[9] = (int) temp;
        temp = temp >>> 32;
        temp = temp + (resultWords[10] & 0xFFFFFFFFl) + factor * (term2Words[2] & 0xFFFFFFFFl);
        resultWords[10] = (int) temp;
        temp = temp >>> 32;
        temp = temp + (resultWords[11] & 0xFFFFFFFFl) + factor * (term2Words[3] & 0xFFFFFFFFl);
        resultWords[11] = (int) temp;
        temp = temp >>> 32;
        temp = temp + (resultWords[12] & 0xFFFFFFFFl) + factor * (term2Words[4] & 0xFFFFFFFFl);
        resultWords[12] = (int) temp;
        temp = temp >>> 32;
        temp = temp + (resultWords[13] & 0xFFFFFFFFl) + factor * (term2Words[5] & 0xFFFFFFFFl);
        resultWords[13] = (int) temp;
        temp = temp >>> 32;
        temp = temp + (resultWords[14] & 0xFFFFFFFFl) + factor * (term2Words[6] & 0xFFFFFFFFl);
        resultWords[14] = (int) temp;
        temp = temp >>> 32;
        temp = temp + (resultWords[15] & 0xFFFFFFFFl) + factor * (term2Words[7] & 0xFFFFFFFFl);
        resultWords[15] = (int) temp;
        temp = temp >>> 32;
        temp = temp + (resultWords[16] & 0xFFFFFFFFl) + factor * (term2Words[8] & 0xFFFFFFFFl);
        resultWords[16] = (int) temp;
        temp = temp >>> 32;
        temp = temp + (resultWords[17] & 0xFFFFFFFFl) + factor * (term2Words[9] & 0xFFFFFFFFl);
        resultWords[17] = (int) temp;
        temp = temp >>> 32;
        temp = temp + (resultWords[18] & 0xFFFFFFFFl) + factor * (term2Words[10] & 0xFFFFFFFFl);
        resultWords[18] = (int) temp;
        resultWords[19] = (int) (temp >>> 32);
        factor = term1Words[9] & 0xFFFFFFFFl;
        temp = (resultWords[9] & 0xFFFFFFFFl) + factor * (term2Words[0] & 0xFFFFFFFFl);
        resultWords[9] = (int) temp;
        temp = temp >>> 32;
        temp = temp + (resultWords[10] & 0xFFFFFFFFl) + factor * (term2Words[1] & 0xFFFFFFFFl);
        resultWords[10] = (int) temp;
        temp = temp >>> 32;
        temp = temp + (resultWords[11] & 0xFFFFFFFFl) + factor * (term2Words[2] & 0xFFFFFFFFl);
        resultWords[11] = (int) temp;
        temp = temp >>> 32;
        temp = temp + (resultWords[12] & 0xFFFFFFFFl) + factor * (term2Words[3] & 0xFFFFFFFFl);
        resultWords[12] = (int) temp;
        temp = temp >>> 32;
        temp = temp + (resultWords[13] & 0xFFFFFFFFl) + factor * (term2Words[4] & 0xFFFFFFFFl);
        resultWords[13] = (int) temp;
        temp = temp >>> 32;
        temp = temp + (resultWords[14] & 0xFFFFFFFFl) + factor * (term2Words[5] & 0xFFFFFFFFl);
        resultWords[14] = (int) temp;
        temp = temp >>> 32;
        temp = temp + (resultWords[15] & 0xFFFFFFFFl) + factor * (term2Words[6] & 0xFFFFFFFFl);
        resultWords[15] = (int) temp;
        temp = temp >>> 32;
        temp = temp + (resultWords[16] & 0xFFFFFFFFl) + factor * (term2Words[7] & 0xFFFFFFFFl);
        resultWords[16] = (int) temp;
        temp = temp >>> 32;
        temp = temp + (resultWords[17] & 0xFFFFFFFFl) + factor * (term2Words[8] & 0xFFFFFFFFl);
        resultWords[17] = (int) temp;
        temp = temp >>> 32;
        temp = temp + (resultWords[18] & 0xFFFFFFFFl) + factor * (term2Words[9] & 0xFFFFFFFFl);
        resultWords[18] = (int) temp;
        temp = temp >>> 32;
        temp = temp + (resultWords[19] & 0xFFFFFFFFl) + factor * (term2Words[10] & 0xFFFFFFFFl);
        resultWords[19] = (int) temp;
        resultWords[20] = (int) (temp >>> 32);
        // Row 10 is the last row, since only eleven words of term1 take part.
        factor = term1Words[10] & 0xFFFFFFFFl;
        temp = (resultWords[10] & 0xFFFFFFFFl) + factor * (term2Words[0] & 0xFFFFFFFFl);
        resultWords[10] = (int) temp;
        temp = temp >>> 32;
        temp = temp + (resultWords[11] & 0xFFFFFFFFl) + factor * (term2Words[1] & 0xFFFFFFFFl);
        resultWords[11] = (int) temp;
        temp = temp >>> 32;
        temp = temp + (resultWords[12] & 0xFFFFFFFFl) + factor * (term2Words[2] & 0xFFFFFFFFl);
        resultWords[12] = (int) temp;
        temp = temp >>> 32;
        temp = temp + (resultWords[13] & 0xFFFFFFFFl) + factor * (term2Words[3] & 0xFFFFFFFFl);
        resultWords[13] = (int) temp;
        temp = temp >>> 32;
        temp = temp + (resultWords[14] & 0xFFFFFFFFl) + factor * (term2Words[4] & 0xFFFFFFFFl);
        resultWords[14] = (int) temp;
        temp = temp >>> 32;
        temp = temp + (resultWords[15] & 0xFFFFFFFFl) + factor * (term2Words[5] & 0xFFFFFFFFl);
        resultWords[15] = (int) temp;
        temp = temp >>> 32;
        temp = temp + (resultWords[16] & 0xFFFFFFFFl) + factor * (term2Words[6] & 0xFFFFFFFFl);
        resultWords[16] = (int) temp;
        temp = temp >>> 32;
        temp = temp + (resultWords[17] & 0xFFFFFFFFl) + factor * (term2Words[7] & 0xFFFFFFFFl);
        resultWords[17] = (int) temp;
        temp = temp >>> 32;
        temp = temp + (resultWords[18] & 0xFFFFFFFFl) + factor * (term2Words[8] & 0xFFFFFFFFl);
        resultWords[18] = (int) temp;
        temp = temp >>> 32;
        temp = temp + (resultWords[19] & 0xFFFFFFFFl) + factor * (term2Words[9] & 0xFFFFFFFFl);
        resultWords[19] = (int) temp;
        temp = temp >>> 32;
        temp = temp + (resultWords[20] & 0xFFFFFFFFl) + factor * (term2Words[10] & 0xFFFFFFFFl);
        resultWords[20] = (int) temp;
        // The carry of row 10 fills word 21, which completes the 22-word product.
        resultWords[21] = (int) (temp >>> 32);
        // From here on, result holds 22 words. This is what montgomeryAddLowAndShift,
        // montgomeryAddAndShift, highPart and shiftLeftWideAssign need.
        result.words = resultWords;
    }

    @Override
    final public void multiplyAssign(WordInteger arg) {
        // The cast requires arg to be a Field384Element, and any other WordInteger type throws
        // ClassCastException. this then holds the new 22-word product.
        multiplyTo(this, this, (Field384Element) arg);
    }

    /**
     * Squares words 0 to 10 into 22 words. It first sums every cross product of two distinct words
     * once, then doubles that sum and adds each word squared. This needs about half the word
     * multiplications of multiplyTo.
     */
    private static void squareTo(Field384Element result, Field384Element factor1) {
        // factor2Words holds the words of factor1, the only input.
        int[] factor2Words = factor1.words;
        // As in multiplyTo, a fresh array lets result be factor1 itself, as in squareAssign, and
        // replaces result's array only at the end.
        int[] resultWords = new int[22];
        long temp;
        long factor;
        // cross products of distinct words
        factor = factor2Words[0] & 0xFFFFFFFFl;
        // Row i multiplies word i by words i+1 to 10 and starts at word 2i+1. Row 0 starts at word
        // 1, so word 0 stays zero in this pass. No row writes word 21.
        temp = factor * (factor2Words[1] & 0xFFFFFFFFl);
        resultWords[1] = (int) temp;
        temp = temp >>> 32;
        temp = temp + factor * (factor2Words[2] & 0xFFFFFFFFl);
        resultWords[2] = (int) temp;
        temp = temp >>> 32;
        temp = temp + factor * (factor2Words[3] & 0xFFFFFFFFl);
        resultWords[3] = (int) temp;
        temp = temp >>> 32;
        temp = temp + factor * (factor2Words[4] & 0xFFFFFFFFl);
        resultWords[4] = (int) temp;
        temp = temp >>> 32;
        temp = temp + factor * (factor2Words[5] & 0xFFFFFFFFl);
        resultWords[5] = (int) temp;
        temp = temp >>> 32;
        temp = temp + factor * (factor2Words[6] & 0xFFFFFFFFl);
        resultWords[6] = (int) temp;
        temp = temp >>> 32;
        temp = temp + factor * (factor2Words[7] & 0xFFFFFFFFl);
        resultWords[7] = (int) temp;
        temp = temp >>> 32;
        temp = temp + factor * (factor2Words[8] & 0xFFFFFFFFl);
        resultWords[8] = (int) temp;
        temp = temp >>> 32;
        temp = temp + factor * (factor2Words[9] & 0xFFFFFFFFl);
        resultWords[9] = (int) temp;
        temp = temp >>> 32;
        temp = temp + factor * (factor2Words[10] & 0xFFFFFFFFl);
        resultWords[10] = (int) temp;
        resultWords[11] = (int) (temp >>> 32);
        // Row 1 starts at word 3, where word 1 times word 2 lands. Its carry goes into word 12,
        // which row 0 left unwritten.
        factor = factor2Words[1] & 0xFFFFFFFFl;
        temp = (resultWords[3] & 0xFFFFFFFFl) + factor * (factor2Words[2] & 0xFFFFFFFFl);
        resultWords[3] = (int) temp;
        temp = temp >>> 32;
        temp = temp + (resultWords[4] & 0xFFFFFFFFl) + factor * (factor2Words[3] & 0xFFFFFFFFl);
        resultWords[4] = (int) temp;
        temp = temp >>> 32;
        temp = temp + (resultWords[5] & 0xFFFFFFFFl) + factor * (factor2Words[4] & 0xFFFFFFFFl);
        resultWords[5] = (int) temp;
        temp = temp >>> 32;
        temp = temp + (resultWords[6] & 0xFFFFFFFFl) + factor * (factor2Words[5] & 0xFFFFFFFFl);
        resultWords[6] = (int) temp;
        temp = temp >>> 32;
        temp = temp + (resultWords[7] & 0xFFFFFFFFl) + factor * (factor2Words[6] & 0xFFFFFFFFl);
        resultWords[7] = (int) temp;
        temp = temp >>> 32;
        temp = temp + (resultWords[8] & 0xFFFFFFFFl) + factor * (factor2Words[7] & 0xFFFFFFFFl);
        resultWords[8] = (int) temp;
        temp = temp >>> 32;
        temp = temp + (resultWords[9] & 0xFFFFFFFFl) + factor * (factor2Words[8] & 0xFFFFFFFFl);
        resultWords[9] = (int) temp;
        temp = temp >>> 32;
        temp = temp + (resultWords[10] & 0xFFFFFFFFl) + factor * (factor2Words[9] & 0xFFFFFFFFl);
        resultWords[10] = (int) temp;
        temp = temp >>> 32;
        temp = temp + (resultWords[11] & 0xFFFFFFFFl) + factor * (factor2Words[10] & 0xFFFFFFFFl);
        resultWords[11] = (int) temp;
        resultWords[12] = (int) (temp >>> 32);
        factor = factor2Words[2] & 0xFFFFFFFFl;
        temp = (resultWords[5] & 0xFFFFFFFFl) + factor * (factor2Words[3] & 0xFFFFFFFFl);
        resultWords[5] = (int) temp;
        temp = temp >>> 32;
        temp = temp + (resultWords[6] & 0xFFFFFFFFl) + factor * (factor2Words[4] & 0xFFFFFFFFl);
        resultWords[6] = (int) temp;
        temp = temp >>> 32;
        temp = temp + (resultWords[7] & 0xFFFFFFFFl) + factor * (factor2Words[5] & 0xFFFFFFFFl);
        resultWords[7] = (int) temp;
        temp = temp >>> 32;
        temp = temp + (resultWords[8] & 0xFFFFFFFFl) + factor * (factor2Words[6] & 0xFFFFFFFFl);
        resultWords[8] = (int) temp;
        temp = temp >>> 32;
        temp = temp + (resultWords[9] & 0xFFFFFFFFl) + factor * (factor2Words[7] & 0xFFFFFFFFl);
        resultWords[9] = (int) temp;
        temp = temp >>> 32;
        temp = temp + (resultWords[10] & 0xFFFFFFFFl) + factor * (factor2Words[8] & 0xFFFFFFFFl);
        resultWords[10] = (int) temp;
        temp = temp >>> 32;
        temp = temp + (resultWords[11] & 0xFFFFFFFFl) + factor * (factor2Words[9] & 0xFFFFFFFFl);
        resultWords[11] = (int) temp;
        temp = temp >>> 32;
        temp = temp + (resultWords[12] & 0xFFFFFFFFl) + factor * (factor2Words[10] & 0xFFFFFFFFl);
        resultWords[12] = (int) temp;
        resultWords[13] = (int) (temp >>> 32);
        factor = factor2Words[3] & 0xFFFFFFFFl;
        temp = (resultWords[7] & 0xFFFFFFFFl) + factor * (factor2Words[4] & 0xFFFFFFFFl);
        resultWords[7] = (int) temp;
        temp = temp >>> 32;
        temp = temp + (resultWords[8] & 0xFFFFFFFFl) + factor * (factor2Words[5] & 0xFFFFFFFFl);
        resultWords[8] = (int) temp;
        temp = temp >>> 32;
        temp = temp + (resultWords[9] & 0xFFFFFFFFl) + factor * (factor2Words[6] & 0xFFFFFFFFl);
        resultWords[9] = (int) temp;
        temp = temp >>> 32;
        temp = temp + (resultWords[10] & 0xFFFFFFFFl) + factor * (factor2Words[7] & 0xFFFFFFFFl);
        resultWords[10] = (int) temp;
        temp = temp >>> 32;
        temp = temp + (resultWords[11] & 0xFFFFFFFFl) + factor * (factor2Words[8] & 0xFFFFFFFFl);
        resultWords[11] = (int) temp;
        temp = temp >>> 32;
        temp = temp + (resultWords[12] & 0xFFFFFFFFl) + factor * (factor2Words[9] & 0xFFFFFFFFl);
        resultWords[12] = (int) temp;
        temp = temp >>> 32;
        temp = temp + (resultWords[13] & 0xFFFFFFFFl) + factor * (factor2Words[10] & 0xFFFFFFFFl);
        resultWords[13] = (int) temp;
        resultWords[14] = (int) (temp >>> 32);
        factor = factor2Words[4] & 0xFFFFFFFFl;
        temp = (resultWords[9] & 0xFFFFFFFFl) + factor * (factor2Words[5] & 0xFFFFFFFFl);
        resultWords[9] = (int) temp;
        temp = temp >>> 32;
        temp = temp + (resultWords[10] & 0xFFFFFFFFl) + factor * (factor2Words[6] & 0xFFFFFFFFl);
        resultWords[10] = (int) temp;
        temp = temp >>> 32;
        temp = temp + (resultWords[11] & 0xFFFFFFFFl) + factor * (factor2Words[7] & 0xFFFFFFFFl);
        resultWords[11] = (int) temp;
        temp = temp >>> 32;
        temp = temp + (resultWords[12] & 0xFFFFFFFFl) + factor * (factor2Words[8] & 0xFFFFFFFFl);
        resultWords[12] = (int) temp;
        temp = temp >>> 32;
        temp = temp + (resultWords[13] & 0xFFFFFFFFl) + factor * (factor2Words[9] & 0xFFFFFFFFl);
        resultWords[13] = (int) temp;
        temp = temp >>> 32;
        temp = temp + (resultWords[14] & 0xFFFFFFFFl) + factor * (factor2Words[10] & 0xFFFFFFFFl);
        resultWords[14] = (int) temp;
        resultWords[15] = (int) (temp >>> 32);
        factor = factor2Words[5] & 0xFFFFFFFFl;
        temp = (resultWords[11] & 0xFFFFFFFFl) + factor * (factor2Words[6] & 0xFFFFFFFFl);
        resultWords[11] = (int) temp;
        temp = temp >>> 32;
        temp = temp + (resultWords[12] & 0xFFFFFFFFl) + factor * (factor2Words[7] & 0xFFFFFFFFl);
        resultWords[12] = (int) temp;
        temp = temp >>> 32;
        temp = temp + (resultWords[13] & 0xFFFFFFFFl) + factor * (factor2Words[8] & 0xFFFFFFFFl);
        resultWords[13] = (int) temp;
        temp = temp >>> 32;
        temp = temp + (resultWords[14] & 0xFFFFFFFFl) + factor * (factor2Words[9] & 0xFFFFFFFFl);
        resultWords[14] = (int) temp;
        temp = temp >>> 32;
        temp = temp + (resultWords[15] & 0xFFFFFFFFl) + factor * (factor2Words[10] & 0xFFFFFFFFl);
        resultWords[15] = (int) temp;
        resultWords[16] = (int) (temp >>> 32);
        factor = factor2Words[6] & 0xFFFFFFFFl;
        temp = (resultWords[13] & 0xFFFFFFFFl) + factor * (factor2Words[7] & 0xFFFFFFFFl);
        resultWords[13] = (int) temp;
        temp = temp >>> 32;
        temp = temp + (resultWords[14] & 0xFFFFFFFFl) + factor * (factor2Words[8] & 0xFFFFFFFFl);
        resultWords[14] = (int) temp;
        temp = temp >>> 32;
        temp = temp + (resultWords[15] & 0xFFFFFFFFl) + factor * (factor2Words[9] & 0xFFFFFFFFl);
        resultWords[15] = (int) temp;
        temp = temp >>> 32;
        temp = temp + (resultWords[16] & 0xFFFFFFFFl) + factor * (factor2Words[10] & 0xFFFFFFFFl);
        resultWords[16] = (int) temp;
        resultWords[17] = (int) (temp >>> 32);
        factor = factor2Words[7] & 0xFFFFFFFFl;
        temp = (resultWords[15] & 0xFFFFFFFFl) + factor * (factor2Words[8] & 0xFFFFFFFFl);
        resultWords[15] = (int) temp;
        temp = temp >>> 32;
        temp = temp + (resultWords[16] & 0xFFFFFFFFl) + factor * (factor2Words[9] & 0xFFFFFFFFl);
        resultWords[16] = (int) temp;
        temp = temp >>> 32;
        temp = temp + (resultWords[17] & 0xFFFFFFFFl) + factor * (factor2Words[10] & 0xFFFFFFFFl);
        resultWords[17] = (int) temp;
        resultWords[18] = (int) (temp >>> 32);
        factor = factor2Words[8] & 0xFFFFFFFFl;
        temp = (resultWords[17] & 0xFFFFFFFFl) + factor * (factor2Words[9] & 0xFFFFFFFFl);
        resultWords[17] = (int) temp;
        temp = temp >>> 32;
        temp = temp + (resultWords[18] & 0xFFFFFFFFl) + factor * (factor2Words[10] & 0xFFFFFFFFl);
        resultWords[18] = (int) temp;
        resultWords[19] = (int) (temp >>> 32);
        // The last cross row is the single product of word 9 and word 10. It lands in word 19 and
        // carries into word 20.
        factor = factor2Words[9] & 0xFFFFFFFFl;
        temp = (resultWords[19] & 0xFFFFFFFFl) + factor * (factor2Words[10] & 0xFFFFFFFFl);
        resultWords[19] = (int) temp;
        resultWords[20] = (int) (temp >>> 32);
        // double the cross products and add the squares of the single words
        factor = factor2Words[0] & 0xFFFFFFFFl;
        // Each stored word is shifted left by one bit. topBit carries the bit pushed out of the
        // previous word, which doubles the cross-product sum across all words. Word 0 is zero, so
        // its doubled value is zero and only word 0 squared is added.
        int word = resultWords[0];
        temp = factor * factor + (word << 1 & 0xFFFFFFFFl);
        resultWords[0] = (int) temp;
        temp = temp >>> 32;
        int topBit = word >>> 31;
        word = resultWords[1];
        // Odd positions get only the carry and the doubled word. A square of word i lands at even
        // position 2i.
        temp = temp + ((word << 1 | topBit) & 0xFFFFFFFFl);
        resultWords[1] = (int) temp;
        temp = temp >>> 32;
        factor = factor2Words[1] & 0xFFFFFFFFl;
        topBit = word >>> 31;
        word = resultWords[2];
        // A square plus a doubled word plus a carry stays within 2^64-1, so the unsigned long
        // cannot overflow.
        temp = temp + factor * factor + ((word << 1 | topBit) & 0xFFFFFFFFl);
        resultWords[2] = (int) temp;
        temp = temp >>> 32;
        topBit = word >>> 31;
        word = resultWords[3];
        temp = temp + ((word << 1 | topBit) & 0xFFFFFFFFl);
        resultWords[3] = (int) temp;
        temp = temp >>> 32;
        factor = factor2Words[2] & 0xFFFFFFFFl;
        topBit = word >>> 31;
        word = resultWords[4];
        temp = temp + factor * factor + ((word << 1 | topBit) & 0xFFFFFFFFl);
        resultWords[4] = (int) temp;
        temp = temp >>> 32;
        topBit = word >>> 31;
        word = resultWords[5];
        temp = temp + ((word << 1 | topBit) & 0xFFFFFFFFl);
        resultWords[5] = (int) temp;
        temp = temp >>> 32;
        factor = factor2Words[3] & 0xFFFFFFFFl;
        topBit = word >>> 31;
        word = resultWords[6];
        temp = temp + factor * factor + ((word << 1 | topBit) & 0xFFFFFFFFl);
        resultWords[6] = (int) temp;
        temp = temp >>> 32;
        topBit = word >>> 31;
        word = resultWords[7];
        temp = temp + ((word << 1 | topBit) & 0xFFFFFFFFl);
        resultWords[7] = (int) temp;
        temp = temp >>> 32;
        factor = factor2Words[4] & 0xFFFFFFFFl;
        topBit = word >>> 31;
        word = resultWords[8];
        temp = temp + factor * factor + ((word << 1 | topBit) & 0xFFFFFFFFl);
        resultWords[8] = (int) temp;
        temp = temp >>> 32;
        topBit = word >>> 31;
        word = resultWords[9];
        temp = temp + ((word << 1 | topBit) & 0xFFFFFFFFl);
        resultWords[9] = (int) temp;
        temp = temp >>> 32;
        factor = factor2Words[5] & 0xFFFFFFFFl;
        topBit = word >>> 31;
        word = resultWords[10];
        temp = temp + factor * factor + ((word << 1 | topBit) & 0xFFFFFFFFl);
        resultWords[10] = (int) temp;
        temp = temp >>> 32;
        topBit = word >>> 31;
        word = resultWords[11];
        temp = temp + ((word << 1 | topBit) & 0xFFFFFFFFl);
        resultWords[11] = (int) temp;
        temp = temp >>> 32;
        factor = factor2Words[6] & 0xFFFFFFFFl;
        topBit = word >>> 31;
        word = resultWords[12];
        temp = temp + factor * factor + ((word << 1 | topBit) & 0xFFFFFFFFl);
        resultWords[12] = (int) temp;
        temp = temp >>> 32;
        topBit = word >>> 31;
        word = resultWords[13];
        temp = temp + ((word << 1 | topBit) & 0xFFFFFFFFl);
        resultWords[13] = (int) temp;
        temp = temp >>> 32;
        factor = factor2Words[7] & 0xFFFFFFFFl;
        topBit = word >>> 31;
        word = resultWords[14];
        temp = temp + factor * factor + ((word << 1 | topBit) & 0xFFFFFFFFl);
        resultWords[14] = (int) temp;
        temp = temp >>> 32;
        topBit = word >>> 31;
        word = resultWords[15];
        temp = temp + ((word << 1 | topBit) & 0xFFFFFFFFl);
        resultWords[15] = (int) temp;
        temp = temp >>> 32;
        factor = factor2Words[8] & 0xFFFFFFFFl;
        topBit = word >>> 31;
        word = resultWords[16];
        temp = temp + factor * factor + ((word << 1 | topBit) & 0xFFFFFFFFl);
        resultWords[16] = (int) temp;
        temp = temp >>> 32;
        topBit = word >>> 31;
        word = resultWords[17];
        temp = temp + ((word << 1 | topBit) & 0xFFFFFFFFl);
        resultWords[17] = (int) temp;
        temp = temp >>> 32;
        factor = factor2Words[9] & 0xFFFFFFFFl;
        topBit = word >>> 31;
        word = resultWords[18];
        temp = temp + factor * factor + ((word << 1 | topBit) & 0xFFFFFFFFl);
        resultWords[18] = (int) temp;
        temp = temp >>> 32;
        topBit = word >>> 31;
        word = resultWords[19];
        temp = temp + ((word << 1 | topBit) & 0xFFFFFFFFl);
        resultWords[19] = (int) temp;
        temp = temp >>> 32;
        factor = factor2Words[10] & 0xFFFFFFFFl;
        topBit = word >>> 31;
        word = resultWords[20];
        temp = temp + factor * factor + ((word << 1 | topBit) & 0xFFFFFFFFl);
        resultWords[20] = (int) temp;
        // Word 21 is still zero from the allocation. This step therefore takes only the carry and
        // the top bit of the old word 20. Example: with word 0 = 3, word 1 = 2 and the rest zero,
        // the cross pass puts 6 into word 1, and this pass gives words 9, 12, 4, which is (3 +
        // 2*2^32)^2.
        resultWords[21] = (int) ((temp >>> 32) + ((resultWords[21] << 1 | word >>> 31) & 0xFFFFFFFFl));
        result.words = resultWords;
    }

    /**
     * Shifts words 0 to 10 of factor1 left by one bit into result's existing twelve words. Word 11
     * gets the top bit of word 10, and word 11 of the input is not read. Writes go from high to
     * low, so each source word is read before its slot is overwritten. That makes result = factor1
     * possible, as in doubleAssign.
     */
    private static void doubleTo(Field384Element result, Field384Element factor1) {
        int[] factor2Words = factor1.words;
        int[] resultWords = result.words;
        // Example: word 10 = 0x80000000 gives word 11 = 1, and word 10 keeps only the bits shifted
        // up from word 9.
        resultWords[11] = factor2Words[10] >>> 31;
        resultWords[10] = factor2Words[10] << 1 | factor2Words[9] >>> 31;
        resultWords[9] = factor2Words[9] << 1 | factor2Words[8] >>> 31;
        resultWords[8] = factor2Words[8] << 1 | factor2Words[7] >>> 31;
        resultWords[7] = factor2Words[7] << 1 | factor2Words[6] >>> 31;
        resultWords[6] = factor2Words[6] << 1 | factor2Words[5] >>> 31;
        resultWords[5] = factor2Words[5] << 1 | factor2Words[4] >>> 31;
        resultWords[4] = factor2Words[4] << 1 | factor2Words[3] >>> 31;
        resultWords[3] = factor2Words[3] << 1 | factor2Words[2] >>> 31;
        resultWords[2] = factor2Words[2] << 1 | factor2Words[1] >>> 31;
        resultWords[1] = factor2Words[1] << 1 | factor2Words[0] >>> 31;
        resultWords[0] = factor2Words[0] << 1;
    }
    
    @Override
    final public void doubleAssign() {
        // Doubles in place through doubleTo, which needs the existing twelve-word array.
        doubleTo(this, this);
    }
    
    /**
     * Multiplies by 2^32 within twelve words, and the old word 11 is lost. The copies go from high
     * to low, so each word is read before being overwritten.
     */
    @Override
    final public void shiftLeftWordAssign() {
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
     * Adds all 22 words of arg to this's 22 words. It keeps the carry out of the low eleven sums,
     * then moves the sums of words 11 to 21 down to words 0 to 10, with the final carry in word
     * 11. The result is (this + arg) divided by 2^352 and rounded down. Both arrays need 22 words,
     * and words 12 to 21 of this keep their old values.
     */
    @Override
    final public WordInteger montgomeryAddAndShift(WordInteger arg) {
        long temp;
        WordInteger res = this;
        int[] resWords = res.words;
        int[] argWords = arg.words;
        // The low eleven sums are not stored, because those words are shifted out. Only the carry
        // they produce moves on.
        temp = (resWords[0] & 0xFFFFFFFFl) + (argWords[0] & 0xFFFFFFFFl);
        temp = (temp >>> 32) + (resWords[1] & 0xFFFFFFFFl) + (argWords[1] & 0xFFFFFFFFl);
        temp = (temp >>> 32) + (resWords[2] & 0xFFFFFFFFl) + (argWords[2] & 0xFFFFFFFFl);
        temp = (temp >>> 32) + (resWords[3] & 0xFFFFFFFFl) + (argWords[3] & 0xFFFFFFFFl);
        temp = (temp >>> 32) + (resWords[4] & 0xFFFFFFFFl) + (argWords[4] & 0xFFFFFFFFl);
        temp = (temp >>> 32) + (resWords[5] & 0xFFFFFFFFl) + (argWords[5] & 0xFFFFFFFFl);
        temp = (temp >>> 32) + (resWords[6] & 0xFFFFFFFFl) + (argWords[6] & 0xFFFFFFFFl);
        temp = (temp >>> 32) + (resWords[7] & 0xFFFFFFFFl) + (argWords[7] & 0xFFFFFFFFl);
        temp = (temp >>> 32) + (resWords[8] & 0xFFFFFFFFl) + (argWords[8] & 0xFFFFFFFFl);
        temp = (temp >>> 32) + (resWords[9] & 0xFFFFFFFFl) + (argWords[9] & 0xFFFFFFFFl);
        temp = (temp >>> 32) + (resWords[10] & 0xFFFFFFFFl) + (argWords[10] & 0xFFFFFFFFl);
        // Unlike montgomeryAddLowAndShift, word 11 of arg is added here. The sum is stored in word
        // 0.
        temp = (temp >>> 32) + (resWords[11] & 0xFFFFFFFFl) + (argWords[11] & 0xFFFFFFFFl);
        resWords[0] = (int) temp;
        temp = (temp >>> 32) + (resWords[12] & 0xFFFFFFFFl) + (argWords[12] & 0xFFFFFFFFl);
        resWords[1] = (int) temp;
        temp = (temp >>> 32) + (resWords[13] & 0xFFFFFFFFl) + (argWords[13] & 0xFFFFFFFFl);
        resWords[2] = (int) temp;
        temp = (temp >>> 32) + (resWords[14] & 0xFFFFFFFFl) + (argWords[14] & 0xFFFFFFFFl);
        resWords[3] = (int) temp;
        temp = (temp >>> 32) + (resWords[15] & 0xFFFFFFFFl) + (argWords[15] & 0xFFFFFFFFl);
        resWords[4] = (int) temp;
        temp = (temp >>> 32) + (resWords[16] & 0xFFFFFFFFl) + (argWords[16] & 0xFFFFFFFFl);
        resWords[5] = (int) temp;
        temp = (temp >>> 32) + (resWords[17] & 0xFFFFFFFFl) + (argWords[17] & 0xFFFFFFFFl);
        resWords[6] = (int) temp;
        temp = (temp >>> 32) + (resWords[18] & 0xFFFFFFFFl) + (argWords[18] & 0xFFFFFFFFl);
        resWords[7] = (int) temp;
        temp = (temp >>> 32) + (resWords[19] & 0xFFFFFFFFl) + (argWords[19] & 0xFFFFFFFFl);
        resWords[8] = (int) temp;
        temp = (temp >>> 32) + (resWords[20] & 0xFFFFFFFFl) + (argWords[20] & 0xFFFFFFFFl);
        resWords[9] = (int) temp;
        temp = (temp >>> 32) + (resWords[21] & 0xFFFFFFFFl) + (argWords[21] & 0xFFFFFFFFl);
        resWords[10] = (int) temp;
        resWords[11] = (int) (temp >>> 32);
        // Returns this itself, not a copy, so the caller and this element share the changed array.
        return res;
    }

    /**
     * Throws UnsupportedOperationException on every call, so this operation is not available on
     * this class.
     */
    @Override
    final public WordInteger multiplyAdd(long wordFactor, WordInteger arg) {
        throw new UnsupportedOperationException();
    }

    /**
     * True when word 0 is 1 and words 1 to 10 are zero. Word 11 is not examined, and neither is
     * the negative flag.
     */
    @Override
    final public boolean isOne() {
        int[] words = this.words;
        return ( (words[0] == 1)  &&  (words[1] == 0)  &&  (words[2] == 0)  &&  (words[3] == 0)  &&  (words[4] == 0)  &&  (words[5] == 0)  &&  (words[6] == 0)  &&  (words[7] == 0)  &&  (words[8] == 0)  &&  (words[9] == 0)  &&  (words[10] == 0) );
    }
    
    /**
     * Tests words 0 to 10 only, matching the eleven words that multiplyTo, squareTo and copyLow
     * take as the value.
     */
    @Override
    final public boolean isZero() {
        int[] words = this.words;
        return ( (words[0] == 0)  &&  (words[1] == 0)  &&  (words[2] == 0)  &&  (words[3] == 0)  &&  (words[4] == 0)  &&  (words[5] == 0)  &&  (words[6] == 0)  &&  (words[7] == 0)  &&  (words[8] == 0)  &&  (words[9] == 0)  &&  (words[10] == 0) );
    }
    
    /**
     * Shifts words 0 to 10 of operand left by shiftBits into result's twelve words. Word 11
     * receives the bits shifted out of word 10. shiftBits should be 1 to 31: Java takes an int
     * shift count modulo 32, so 0 would make shiftInverse 32 and that shift would act as a shift
     * by 0. The descending order lets result be operand.
     */
    private static void shiftLeftSmallTo(Field384Element result, Field384Element operand, int shiftBits) {
        int[] resultWords = result.words;
        int[] operantWords = operand.words;
        int shiftInverse = 32 - shiftBits;
        // Example: with shiftBits 4, word 11 gets the top four bits of word 10, and word 0 ends
        // with four zero bits.
        resultWords[11] = operantWords[10] >>> shiftInverse;
        resultWords[10] = operantWords[10] << shiftBits | operantWords[9] >>> shiftInverse;
        resultWords[9] = operantWords[9] << shiftBits | operantWords[8] >>> shiftInverse;
        resultWords[8] = operantWords[8] << shiftBits | operantWords[7] >>> shiftInverse;
        resultWords[7] = operantWords[7] << shiftBits | operantWords[6] >>> shiftInverse;
        resultWords[6] = operantWords[6] << shiftBits | operantWords[5] >>> shiftInverse;
        resultWords[5] = operantWords[5] << shiftBits | operantWords[4] >>> shiftInverse;
        resultWords[4] = operantWords[4] << shiftBits | operantWords[3] >>> shiftInverse;
        resultWords[3] = operantWords[3] << shiftBits | operantWords[2] >>> shiftInverse;
        resultWords[2] = operantWords[2] << shiftBits | operantWords[1] >>> shiftInverse;
        resultWords[1] = operantWords[1] << shiftBits | operantWords[0] >>> shiftInverse;
        resultWords[0] = (operantWords[0] << shiftBits);
    }
    
    @Override
    final public void shiftLeftAssign(int bitIndex) {
        // Passes bitIndex on as the shift count in bits, so the 1 to 31 range of shiftLeftSmallTo
        // applies.
        shiftLeftSmallTo(this, this, bitIndex);
    }

    @Override
    final public void shiftLeftWideAssign(int shiftBits)
    {
        // Splits the count into whole words and the remaining bits. For example, shiftBits 40
        // gives wordsToShift = 1. The array needs 22 words, and wordsToShift can be at most 10,
        // because index 11 + wordsToShift must stay within 21.
        int bitsToShift = shiftBits & WordInteger.BIT_INDEX_MASK;
        int wordsToShift = shiftBits >>> 5;
        // Words 12 to 21 are cleared first, because the moves below write only indexes
        // wordsToShift to 11 + wordsToShift. Higher words must read as zero. Words 0 to 10 are the
        // sources and are not touched by this clearing.
        this.words[21] = 0;
        this.words[20] = 0;
        this.words[19] = 0;
        this.words[18] = 0;
        this.words[17] = 0;
        this.words[16] = 0;
        this.words[15] = 0;
        this.words[14] = 0;
        this.words[13] = 0;
        this.words[12] = 0;
        // A zero bit count takes the plain word-copy branch. There, 32 - 0 would be a shift count
        // that Java treats as 0, which would mix in whole neighbour words.
        if (bitsToShift > 0) {
            int bitsToSpread = 32 - bitsToShift;
            // The moves go from high to low, so each source word is read before a move may
            // overwrite it.
            this.words[11 + wordsToShift] = this.words[10] >>> bitsToSpread;
            this.words[10 + wordsToShift] = (this.words[10] << bitsToShift) | (this.words[9] >>> bitsToSpread);
            this.words[9 + wordsToShift] = (this.words[9] << bitsToShift) | (this.words[8] >>> bitsToSpread);
            this.words[8 + wordsToShift] = (this.words[8] << bitsToShift) | (this.words[7] >>> bitsToSpread);
            this.words[7 + wordsToShift] = (this.words[7] << bitsToShift) | (this.words[6] >>> bitsToSpread);
            this.words[6 + wordsToShift] = (this.words[6] << bitsToShift) | (this.words[5] >>> bitsToSpread);
            this.words[5 + wordsToShift] = (this.words[5] << bitsToShift) | (this.words[4] >>> bitsToSpread);
            this.words[4 + wordsToShift] = (this.words[4] << bitsToShift) | (this.words[3] >>> bitsToSpread);
            this.words[3 + wordsToShift] = (this.words[3] << bitsToShift) | (this.words[2] >>> bitsToSpread);
            this.words[2 + wordsToShift] = (this.words[2] << bitsToShift) | (this.words[1] >>> bitsToSpread);
            this.words[1 + wordsToShift] = (this.words[1] << bitsToShift) | (this.words[0] >>> bitsToSpread);
            this.words[wordsToShift] = (this.words[0] << bitsToShift);
        } else {
            // Index 11 + wordsToShift is not written in this branch. It keeps the zero set above
            // when wordsToShift is at least 1, and when wordsToShift is 0 word 11 keeps its
            // previous value.
            this.words[10 + wordsToShift] = this.words[10];
            this.words[9 + wordsToShift] = this.words[9];
            this.words[8 + wordsToShift] = this.words[8];
            this.words[7 + wordsToShift] = this.words[7];
            this.words[6 + wordsToShift] = this.words[6];
            this.words[5 + wordsToShift] = this.words[5];
            this.words[4 + wordsToShift] = this.words[4];
            this.words[3 + wordsToShift] = this.words[3];
            this.words[2 + wordsToShift] = this.words[2];
            this.words[1 + wordsToShift] = this.words[1];
            this.words[wordsToShift] = this.words[0];
        }
        // Clears the words below the shifted value. The moves left stale source words there.
        for (int i = 0; i < wordsToShift; i++) {
            this.words[i] = 0;
        }
    }
    
    @Override
    final public void shiftRightAssign(int bitsToShift) {
        // Shifts all twelve words right by bitsToShift bits, filling zeros from the top. The count
        // should be 1 to 31: with 0, bitsToSpread would be 32, which Java treats as 0, so whole
        // neighbour words would be ORed in. Example: a count of 8 makes word 0 equal to word 0 >>>
        // 8 joined with word 1 << 24.
        int bitsToSpread = 32 - (bitsToShift & WordInteger.BIT_INDEX_MASK);
        // The words go from low to high. Each word is updated before the next one, whose unshifted
        // value it still reads, is changed.
        this.words[0] = (this.words[0] >>> bitsToShift) | (this.words[1] << bitsToSpread);
        this.words[1] = (this.words[1] >>> bitsToShift) | (this.words[2] << bitsToSpread);
        this.words[2] = (this.words[2] >>> bitsToShift) | (this.words[3] << bitsToSpread);
        this.words[3] = (this.words[3] >>> bitsToShift) | (this.words[4] << bitsToSpread);
        this.words[4] = (this.words[4] >>> bitsToShift) | (this.words[5] << bitsToSpread);
        this.words[5] = (this.words[5] >>> bitsToShift) | (this.words[6] << bitsToSpread);
        this.words[6] = (this.words[6] >>> bitsToShift) | (this.words[7] << bitsToSpread);
        this.words[7] = (this.words[7] >>> bitsToShift) | (this.words[8] << bitsToSpread);
        this.words[8] = (this.words[8] >>> bitsToShift) | (this.words[9] << bitsToSpread);
        this.words[9] = (this.words[9] >>> bitsToShift) | (this.words[10] << bitsToSpread);
        this.words[10] = (this.words[10] >>> bitsToShift) | (this.words[11] << bitsToSpread);
        this.words[11] = (this.words[11] >>> bitsToShift);
    }
    
    @Override
    final public void halveAssign() {
        // Divides by two, rounding down, across twelve words. The low bit of each higher word
        // becomes the top bit of the word below. Example: word 1 = 1 and word 0 = 0 give word 0 =
        // 0x80000000 and word 1 = 0.
        this.words[0] = this.words[0] >>> 1 | this.words[1] << 31;
        this.words[1] = this.words[1] >>> 1 | this.words[2] << 31;
        this.words[2] = this.words[2] >>> 1 | this.words[3] << 31;
        this.words[3] = this.words[3] >>> 1 | this.words[4] << 31;
        this.words[4] = this.words[4] >>> 1 | this.words[5] << 31;
        this.words[5] = this.words[5] >>> 1 | this.words[6] << 31;
        this.words[6] = this.words[6] >>> 1 | this.words[7] << 31;
        this.words[7] = this.words[7] >>> 1 | this.words[8] << 31;
        this.words[8] = this.words[8] >>> 1 | this.words[9] << 31;
        this.words[9] = this.words[9] >>> 1 | this.words[10] << 31;
        this.words[10] = this.words[10] >>> 1 | this.words[11] << 31;
        // Word 11 has no word above it, so its top bit becomes zero.
        this.words[11] = this.words[11] >>> 1;
    }
    
    @Override
    final public void shiftRightWordAssign() {
        // Divides by 2^32 rounding down: word 0 is dropped and word 11 becomes zero. The copies go
        // from low to high so each word is read before being overwritten.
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
        this.words[11] = 0;
    }
    
    /**
     * o must be a Field384Element, or the cast throws ClassCastException. Only words 0 to 10 are
     * compared; word 11 and the negative flag do not affect the result.
     */
    @Override
    final public boolean equals(Object o) {
        Field384Element arg = (Field384Element) o;
        int[] thisWords = this.words;
        int[] argWords = arg.words;
        return ((thisWords[0] == argWords[0])  &&  (thisWords[1] == argWords[1])  &&  (thisWords[2] == argWords[2])  &&  (thisWords[3] == argWords[3])  &&  (thisWords[4] == argWords[4])  &&  (thisWords[5] == argWords[5])  &&  (thisWords[6] == argWords[6])  &&  (thisWords[7] == argWords[7])  &&  (thisWords[8] == argWords[8])  &&  (thisWords[9] == argWords[9])  &&  (thisWords[10] == argWords[10]));
    }
    
    @Override
    final int getWord(int index) {
        // Returns 32 bits of the value starting at bit index when that index lies in word 10,
        // joining the top of word 10 with the bottom of word 11. Any other word index returns word
        // 11 as a whole.
        int wordIndex = index >>> 5;
        if (wordIndex == 10) {
            int bitIndex = index & 0x1F;
            // The shift is done on a long, because a count of 32 (bitIndex 0) would act as 0 on an
            // int. On a long, the low 32 bits become zero and the result is exactly word 10.
            // Example: bitIndex 8 gives word 11 << 24 joined with word 10 >>> 8.
            return (int) ((long) this.words[11] << 32 - bitIndex) | this.words[10] >>> bitIndex;
        }
        return this.words[11];
    }

    /**
     * Copies words 0 to 10 into a new twelve-word array, so word 11 of the copy is zero. Any upper
     * product words beyond index 11 are also left out. The copy shares no array with this.
     */
    private Field384Element copyLow() {
        int[] copyWords = new int[12];
        System.arraycopy(this.words, 0, copyWords, 0, 11);
        return new Field384Element(copyWords);
    }
    
    /**
     * Compares the twelve words as unsigned numbers, from word 11 down, and returns -1, 0 or 1 at
     * the first word that differs. The negative flag is not considered.
     */
    @Override
    final public int compareMagnitude(WordInteger arg) {
        int temp;
        // XOR with 0x80000000 flips the sign bit, so signed int comparison follows unsigned order.
        // Example: 0xFFFFFFFF becomes 0x7FFFFFFF, the largest int, while 1 becomes 0x80000001, a
        // negative int, so 0xFFFFFFFF ranks above 1.
        temp = (this.words[11] ^ 0x80000000);
        int argtemp = (arg.words[11] ^ 0x80000000);
        if (temp < argtemp) return -1;
        if (temp > argtemp) return 1;
        temp = (this.words[10] ^ 0x80000000);
        argtemp = (arg.words[10] ^ 0x80000000);
        if (temp < argtemp) return -1;
        if (temp > argtemp) return 1;
        temp = (this.words[9] ^ 0x80000000);
        argtemp = (arg.words[9] ^ 0x80000000);
        if (temp < argtemp) return -1;
        if (temp > argtemp) return 1;
        temp = (this.words[8] ^ 0x80000000);
        argtemp = (arg.words[8] ^ 0x80000000);
        if (temp < argtemp) return -1;
        if (temp > argtemp) return 1;
        temp = (this.words[7] ^ 0x80000000);
        argtemp = (arg.words[7] ^ 0x80000000);
        if (temp < argtemp) return -1;
        if (temp > argtemp) return 1;
        temp = (this.words[6] ^ 0x80000000);
        argtemp = (arg.words[6] ^ 0x80000000);
        if (temp < argtemp) return -1;
        if (temp > argtemp) return 1;
        temp = (this.words[5] ^ 0x80000000);
        argtemp = (arg.words[5] ^ 0x80000000);
        if (temp < argtemp) return -1;
        if (temp > argtemp) return 1;
        temp = (this.words[4] ^ 0x80000000);
        argtemp = (arg.words[4] ^ 0x80000000);
        if (temp < argtemp) return -1;
        if (temp > argtemp) return 1;
        temp = (this.words[3] ^ 0x80000000);
        argtemp = (arg.words[3] ^ 0x80000000);
        if (temp < argtemp) return -1;
        if (temp > argtemp) return 1;
        temp = (this.words[2] ^ 0x80000000);
        argtemp = (arg.words[2] ^ 0x80000000);
        if (temp < argtemp) return -1;
        if (temp > argtemp) return 1;
        temp = (this.words[1] ^ 0x80000000);
        argtemp = (arg.words[1] ^ 0x80000000);
        if (temp < argtemp) return -1;
        if (temp > argtemp) return 1;
        temp = (this.words[0] ^ 0x80000000);
        argtemp = (arg.words[0] ^ 0x80000000);
        if (temp < argtemp) return -1;
        if (temp > argtemp) return 1;
        return 0;
    }

    @Override
    final public WordInteger duplicate() {
        // Goes through copyLow, so the duplicate has twelve words with word 11 zero, even when
        // this holds a 22-word product.
        return copyLow();
    }

    @Override
    final public WordInteger highPart() {
        // this must hold a 22-word array, such as a product from multiplyTo or squareTo. The new
        // element then holds the product divided by 2^352 and rounded down, in words 0 to 10.
        WordInteger res = this;
        int[] origWords = res.words;
        // The new element holds the old words 11 to 21, moved to words 0 to 10. this is not changed.
        int[] resWords = new int[12];
        System.arraycopy(origWords, 11, resWords, 0, 11);
        return new Field384Element(resWords);
    }

    @Override
    final public WordInteger topWord() {
        // Moves word 11 into word 0 of a new zero element. This lets a carry or overflow word be
        // used on its own as a small value.
        int[] resWords;
        (resWords = new int[12])[0] = this.words[11];
        return new Field384Element(resWords);
    }

    @Override
    final public WordInteger twice() {
        // doubleTo writes into result's existing array, so a zeroed twelve-word array is supplied
        // first.
        Field384Element res = new Field384Element(new int[12]);
        doubleTo(res, this);
        return res;
    }

    @Override
    final public WordInteger shiftLeft(int shiftBits) {
        // shiftLeftSmallTo also writes into an existing array, so twelve zero words are allocated.
        // The 1 to 31 range for shiftBits still applies.
        Field384Element res = new Field384Element(new int[12]);
        shiftLeftSmallTo(res, this, shiftBits);
        return res;
    }

    @Override
    final public WordInteger square() {
        // Uses the private constructor because squareTo installs its own 22-word array in res.
        Field384Element res = new Field384Element();
        squareTo(res, this);
        return res;
    }

    @Override
    final public WordInteger squareAssign() {
        // this receives a new 22-word array from squareTo and is returned itself. The previous
        // array is not modified, so anything else still holding it keeps the old value.
        Field384Element res = this;
        squareTo(this, res);
        return res;
    }

    @Override
    final public WordInteger multiply(WordInteger modulus) {
        // The argument is used as the second factor, and the cast rejects any WordInteger other
        // than Field384Element. res gets the 22-word product array from multiplyTo.
        Field384Element res = new Field384Element();
        multiplyTo(res, this, (Field384Element) modulus);
        return res;
    }

    @Override
    final public WordInteger subtract(WordInteger arg) {
        // The new element receives twelve difference words and the negative flag, which records
        // whether this was smaller than arg.
        Field384Element res = new Field384Element(new int[12]);
        subtractTo(res, this, arg);
        return res;
    }

    @Override
    final public WordInteger add(WordInteger arg) {
        // The sum is modulo 2^384; a carry out of word 11 is not reported.
        Field384Element res = new Field384Element(new int[12]);
        addTo(res, this, arg);
        return res;
    }

    @Override
    final public int compareTo(Object arg) {
        // The cast requires a WordInteger. The order is the unsigned magnitude from
        // compareMagnitude and ignores the negative flag.
        return compareMagnitude((WordInteger) arg);
    }

    @Override
    final public Object clone() throws CloneNotSupportedException {
        // Returns a copyLow copy instead of calling super.clone. No CloneNotSupportedException can
        // arise here, and the copy keeps only words 0 to 10.
        return copyLow();
    }
}
