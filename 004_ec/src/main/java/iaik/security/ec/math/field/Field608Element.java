/*
 * Unsigned multiword integer arithmetic on little-endian arrays of 32-bit words, where 19 words
 * (608 bits) are the operand width and word 19 takes a carry or shifted-out bits; products and
 * wide shifts use 38-word arrays. Addition, subtraction, multiplication, squaring, doubling and
 * left shifts run through private static helpers that take a result object, so one helper serves
 * both the in-place ...Assign method and the copying variant. Multiplication and squaring build
 * their product in a new array, so the result may alias an operand; the other helpers write words
 * in an order that keeps in-place use correct. highPart, montgomeryAddAndShift and
 * montgomeryAddLowAndShift turn a 38-word value back into a 20-word one by dropping the low 19
 * words after keeping their carry, while duplicate and clone keep only the low 19 words.
 */
package iaik.security.ec.math.field;

import java.math.BigInteger;

/**
 * Keeps its value in the inherited words array with word 0 least significant. Arrays are 20 words
 * long for values and 38 for full products and wide shifts. Methods that touch words 20 to 37 need
 * a 38-word array and otherwise throw ArrayIndexOutOfBoundsException. In this class the inherited
 * negative flag is set only by subtraction.
 */
final class Field608Element extends WordInteger {

    /**
     * Leaves words unset; it is used only by square and multiply, whose helpers assign a freshly
     * allocated array before anything reads it.
     */
    private Field608Element() {
    }

    Field608Element(int[] values) {
        // Keeps the caller's array itself rather than a copy. In-place operations on this element
        // change that array, and later writes to the array change this element, until a multiply
        // or square replaces it.
        this.words = values;
    }

    Field608Element(BigInteger bigInteger) {
        // Zero gets a fresh 20-word array directly. Any other value is handed to fromBytes as the
        // big-endian two's-complement bytes from toByteArray, which include a sign bit and so may
        // start with a zero byte.
        this.words = bigInteger.signum() != 0 ? fromBytes(bigInteger.toByteArray()) : new int[20];
    }

    Field608Element(byte[] that) {
        // The bytes are passed to fromBytes unchanged, so the layout and length of the resulting
        // words array depend entirely on that conversion.
        this.words = fromBytes(that);
    }

    /**
     * Return the number of words, needed to represent the value.
     *
     * @return the number of words, needed to represent the value
     */
    @Override
    public final int wordCount() {
        // Nineteen 32-bit words hold 608 bits. The twentieth is the word that add, doubling and
        // left shifts fill with the bits carried or shifted out of word 18.
        return 20;
    }

    /**
     * Replaces this 38-word value with its words 19 to 37 moved down to words 0 to 18, plus the
     * carry out of adding words 0 to 18 of this and that; word 19 receives the final carry. The
     * low sums themselves are thrown away, and words 19 to 37 of that are never read. For example,
     * if the low 19 words of this are 1 and those of that are 2^608 - 1, they sum to exactly
     * 2^608, the carry is 1, and the new word 0 is the old word 19 plus 1.
     */
    @Override
    public final void montgomeryAddLowAndShift(WordInteger that) {
        int[] thatData = that.words;
        // carry out of the low 19 words of the sum, added to the upper words moved down
        long sum = ((long) this.words[0] & 0xFFFFFFFFL) + ((long) thatData[0] & 0xFFFFFFFFL);
        sum = (sum >>> 32) + (((long) this.words[1] & 0xFFFFFFFFL) + ((long) thatData[1] & 0xFFFFFFFFL));
        sum = (sum >>> 32) + (((long) this.words[2] & 0xFFFFFFFFL) + ((long) thatData[2] & 0xFFFFFFFFL));
        sum = (sum >>> 32) + (((long) this.words[3] & 0xFFFFFFFFL) + ((long) thatData[3] & 0xFFFFFFFFL));
        sum = (sum >>> 32) + (((long) this.words[4] & 0xFFFFFFFFL) + ((long) thatData[4] & 0xFFFFFFFFL));
        sum = (sum >>> 32) + (((long) this.words[5] & 0xFFFFFFFFL) + ((long) thatData[5] & 0xFFFFFFFFL));
        sum = (sum >>> 32) + (((long) this.words[6] & 0xFFFFFFFFL) + ((long) thatData[6] & 0xFFFFFFFFL));
        sum = (sum >>> 32) + (((long) this.words[7] & 0xFFFFFFFFL) + ((long) thatData[7] & 0xFFFFFFFFL));
        sum = (sum >>> 32) + (((long) this.words[8] & 0xFFFFFFFFL) + ((long) thatData[8] & 0xFFFFFFFFL));
        sum = (sum >>> 32) + (((long) this.words[9] & 0xFFFFFFFFL) + ((long) thatData[9] & 0xFFFFFFFFL));
        sum = (sum >>> 32) + (((long) this.words[10] & 0xFFFFFFFFL) + ((long) thatData[10] & 0xFFFFFFFFL));
        sum = (sum >>> 32) + (((long) this.words[11] & 0xFFFFFFFFL) + ((long) thatData[11] & 0xFFFFFFFFL));
        sum = (sum >>> 32) + (((long) this.words[12] & 0xFFFFFFFFL) + ((long) thatData[12] & 0xFFFFFFFFL));
        sum = (sum >>> 32) + (((long) this.words[13] & 0xFFFFFFFFL) + ((long) thatData[13] & 0xFFFFFFFFL));
        sum = (sum >>> 32) + (((long) this.words[14] & 0xFFFFFFFFL) + ((long) thatData[14] & 0xFFFFFFFFL));
        sum = (sum >>> 32) + (((long) this.words[15] & 0xFFFFFFFFL) + ((long) thatData[15] & 0xFFFFFFFFL));
        sum = (sum >>> 32) + (((long) this.words[16] & 0xFFFFFFFFL) + ((long) thatData[16] & 0xFFFFFFFFL));
        sum = (sum >>> 32) + (((long) this.words[17] & 0xFFFFFFFFL) + ((long) thatData[17] & 0xFFFFFFFFL));
        sum = (sum >>> 32) + (((long) this.words[18] & 0xFFFFFFFFL) + ((long) thatData[18] & 0xFFFFFFFFL));
        // Only this contributes word 19. The carry from the low words is added to it, and the
        // result becomes the new word 0.
        sum = (sum >>> 32) + ((long) this.words[19] & 0xFFFFFFFFL);
        // Writing starts only after words 0 to 19 have all been read, and each later write to word
        // k comes after the read of word 19 + k. Using the same array for input and output
        // therefore loses nothing.
        this.words[(0)] = (int) sum;
        long carry = sum >>> 32;
        sum = carry + ((long) this.words[(20)] & 0xFFFFFFFFL);
        this.words[(1)] = (int) sum;
        carry = sum >>> 32;
        sum = carry + ((long) this.words[(21)] & 0xFFFFFFFFL);
        this.words[(2)] = (int) sum;
        carry = sum >>> 32;
        sum = carry + ((long) this.words[(22)] & 0xFFFFFFFFL);
        this.words[(3)] = (int) sum;
        carry = sum >>> 32;
        sum = carry + ((long) this.words[(23)] & 0xFFFFFFFFL);
        this.words[(4)] = (int) sum;
        carry = sum >>> 32;
        sum = carry + ((long) this.words[(24)] & 0xFFFFFFFFL);
        this.words[(5)] = (int) sum;
        carry = sum >>> 32;
        sum = carry + ((long) this.words[(25)] & 0xFFFFFFFFL);
        this.words[(6)] = (int) sum;
        carry = sum >>> 32;
        sum = carry + ((long) this.words[(26)] & 0xFFFFFFFFL);
        this.words[(7)] = (int) sum;
        carry = sum >>> 32;
        sum = carry + ((long) this.words[(27)] & 0xFFFFFFFFL);
        this.words[(8)] = (int) sum;
        carry = sum >>> 32;
        sum = carry + ((long) this.words[(28)] & 0xFFFFFFFFL);
        this.words[(9)] = (int) sum;
        carry = sum >>> 32;
        sum = carry + ((long) this.words[(29)] & 0xFFFFFFFFL);
        this.words[(10)] = (int) sum;
        carry = sum >>> 32;
        sum = carry + ((long) this.words[(30)] & 0xFFFFFFFFL);
        this.words[(11)] = (int) sum;
        carry = sum >>> 32;
        sum = carry + ((long) this.words[(31)] & 0xFFFFFFFFL);
        this.words[(12)] = (int) sum;
        carry = sum >>> 32;
        sum = carry + ((long) this.words[(32)] & 0xFFFFFFFFL);
        this.words[(13)] = (int) sum;
        carry = sum >>> 32;
        sum = carry + ((long) this.words[(33)] & 0xFFFFFFFFL);
        this.words[(14)] = (int) sum;
        carry = sum >>> 32;
        sum = carry + ((long) this.words[(34)] & 0xFFFFFFFFL);
        this.words[(15)] = (int) sum;
        carry = sum >>> 32;
        sum = carry + ((long) this.words[(35)] & 0xFFFFFFFFL);
        this.words[(16)] = (int) sum;
        carry = sum >>> 32;
        sum = carry + ((long) this.words[(36)] & 0xFFFFFFFFL);
        this.words[(17)] = (int) sum;
        carry = sum >>> 32;
        sum = carry + ((long) this.words[(37)] & 0xFFFFFFFFL);
        this.words[(18)] = (int) sum;
        // The last carry, 0 or 1, becomes word 19, so the shifted sum fits in 20 words.
        this.words[(19)] = (int) (sum >>> 32);
    }

    /**
     * Adds x and y over words 0 to 19 into result with ripple carry. Word k of the result is
     * written only after word k of x and of y has been read, so result may be x or y. The carry
     * out of word 19 is dropped, making the sum modulo 2^640, and y needs at least 20 words.
     */
    private static void addInto(Field608Element result, Field608Element x, WordInteger y) {
        int[] resWords = (result).words;
        int[] xWords = (x).words;
        int[] yWords = (y).words;
        long sum0;
        long sum1;
        long sum2;
        long sum3;
        long sum4;
        long sum5;
        long sum6;
        long sum7;
        long sum8;
        long sum9;
        long sum10;
        long sum11;
        long sum12;
        long sum13;
        long sum14;
        long sum15;
        long sum16;
        long sum17;
        long sum18;
        long sum19;
        // Word 0 has no incoming carry. Masking with 0xFFFFFFFFL turns each signed int into its
        // unsigned value before the long addition.
        sum0 = ((long) (xWords)[(0)] & 0xFFFFFFFFL) +
        		        ((long) (yWords)[(0)] & 0xFFFFFFFFL);
        (resWords)[(0)] = (int) sum0;
        // The carry is the bit above the low 32. For example, 0xFFFFFFFF + 1 gives 0x100000000, so
        // word 0 becomes 0 and carry becomes 1.
        long carry = sum0 >>> 32;
        sum1 = carry + ((long) (xWords)[(1)] & 0xFFFFFFFFL) +
        		        ((long) (yWords)[(1)] & 0xFFFFFFFFL);
        (resWords)[(1)] = (int) sum1;
        carry = sum1 >>> 32;
        sum2 = carry + ((long) (xWords)[(2)] & 0xFFFFFFFFL) +
        		        ((long) (yWords)[(2)] & 0xFFFFFFFFL);
        (resWords)[(2)] = (int) sum2;
        carry = sum2 >>> 32;
        sum3 = carry + ((long) (xWords)[(3)] & 0xFFFFFFFFL) +
        		        ((long) (yWords)[(3)] & 0xFFFFFFFFL);
        (resWords)[(3)] = (int) sum3;
        carry = sum3 >>> 32;
        sum4 = carry + ((long) (xWords)[(4)] & 0xFFFFFFFFL) +
        		        ((long) (yWords)[(4)] & 0xFFFFFFFFL);
        (resWords)[(4)] = (int) sum4;
        carry = sum4 >>> 32;
        sum5 = carry + ((long) (xWords)[(5)] & 0xFFFFFFFFL) +
        		        ((long) (yWords)[(5)] & 0xFFFFFFFFL);
        (resWords)[(5)] = (int) sum5;
        carry = sum5 >>> 32;
        sum6 = carry + ((long) (xWords)[(6)] & 0xFFFFFFFFL) +
        		        ((long) (yWords)[(6)] & 0xFFFFFFFFL);
        (resWords)[(6)] = (int) sum6;
        carry = sum6 >>> 32;
        sum7 = carry + ((long) (xWords)[(7)] & 0xFFFFFFFFL) +
        		        ((long) (yWords)[(7)] & 0xFFFFFFFFL);
        (resWords)[(7)] = (int) sum7;
        carry = sum7 >>> 32;
        sum8 = carry + ((long) (xWords)[(8)] & 0xFFFFFFFFL) +
        		        ((long) (yWords)[(8)] & 0xFFFFFFFFL);
        (resWords)[(8)] = (int) sum8;
        carry = sum8 >>> 32;
        sum9 = carry + ((long) (xWords)[(9)] & 0xFFFFFFFFL) +
        		        ((long) (yWords)[(9)] & 0xFFFFFFFFL);
        (resWords)[(9)] = (int) sum9;
        carry = sum9 >>> 32;
        sum10 = carry + ((long) (xWords)[(10)] & 0xFFFFFFFFL) +
        		        ((long) (yWords)[(10)] & 0xFFFFFFFFL);
        (resWords)[(10)] = (int) sum10;
        carry = sum10 >>> 32;
        sum11 = carry + ((long) (xWords)[(11)] & 0xFFFFFFFFL) +
        		        ((long) (yWords)[(11)] & 0xFFFFFFFFL);
        (resWords)[(11)] = (int) sum11;
        carry = sum11 >>> 32;
        sum12 = carry + ((long) (xWords)[(12)] & 0xFFFFFFFFL) +
        		        ((long) (yWords)[(12)] & 0xFFFFFFFFL);
        (resWords)[(12)] = (int) sum12;
        carry = sum12 >>> 32;
        sum13 = carry + ((long) (xWords)[(13)] & 0xFFFFFFFFL) +
        		        ((long) (yWords)[(13)] & 0xFFFFFFFFL);
        (resWords)[(13)] = (int) sum13;
        carry = sum13 >>> 32;
        sum14 = carry + ((long) (xWords)[(14)] & 0xFFFFFFFFL) +
        		        ((long) (yWords)[(14)] & 0xFFFFFFFFL);
        (resWords)[(14)] = (int) sum14;
        carry = sum14 >>> 32;
        sum15 = carry + ((long) (xWords)[(15)] & 0xFFFFFFFFL) +
        		        ((long) (yWords)[(15)] & 0xFFFFFFFFL);
        (resWords)[(15)] = (int) sum15;
        carry = sum15 >>> 32;
        sum16 = carry + ((long) (xWords)[(16)] & 0xFFFFFFFFL) +
        		        ((long) (yWords)[(16)] & 0xFFFFFFFFL);
        (resWords)[(16)] = (int) sum16;
        carry = sum16 >>> 32;
        sum17 = carry + ((long) (xWords)[(17)] & 0xFFFFFFFFL) +
        		        ((long) (yWords)[(17)] & 0xFFFFFFFFL);
        (resWords)[(17)] = (int) sum17;
        carry = sum17 >>> 32;
        sum18 = carry + ((long) (xWords)[(18)] & 0xFFFFFFFFL) +
        		        ((long) (yWords)[(18)] & 0xFFFFFFFFL);
        (resWords)[(18)] = (int) sum18;
        carry = sum18 >>> 32;
        // Word 19 is summed like the others, but its carry is not kept, so any overflow past 640
        // bits is discarded.
        sum19 = carry + ((long) (xWords)[(19)] & 0xFFFFFFFFL) +
        		        ((long) (yWords)[(19)] & 0xFFFFFFFFL);
        (resWords)[(19)] = (int) sum19;
    }

    @Override
    public final void addAssign(WordInteger other) {
        // Passes this as both result and first operand. addInto writes each word only after
        // reading it, so the in-place sum matches what add() returns.
        addInto(this, this, other);
    }

    /**
     * Subtracts y from x over words 0 to 19 into result with ripple borrow. It records in
     * result.negative whether x was smaller than y as 640-bit unsigned numbers, and the words then
     * hold x - y + 2^640 in that case. The same write-after-read order as addInto lets result
     * alias x or y.
     */
    private static void subtractInto(Field608Element result, Field608Element x, WordInteger y) {
        int[] resWords = (result).words;
        int[] xWords = (x).words;
        int[] yWords = (y).words;
        long diff0;
        long diff1;
        long diff2;
        long diff3;
        long diff4;
        long diff5;
        long diff6;
        long diff7;
        long diff8;
        long diff9;
        long diff10;
        long diff11;
        long diff12;
        long diff13;
        long diff14;
        long diff15;
        long diff16;
        long diff17;
        long diff18;
        long diff19;
        diff0 = ((long) (xWords)[(0)] & 0xFFFFFFFFL) -
        		        ((long) (yWords)[(0)] & 0xFFFFFFFFL);
        (resWords)[(0)] = (int) diff0;
        // Each difference lies between -2^32 and 2^32 - 1, so its sign bit tells whether a borrow
        // occurred. The arithmetic shift turns that into -1 or 0, and adding -1 to the next word's
        // difference subtracts the borrow.
        long borrow = diff0 >> 63;
        diff1 = borrow + ((long) (xWords)[(1)] & 0xFFFFFFFFL) -
        		        ((long) (yWords)[(1)] & 0xFFFFFFFFL);
        (resWords)[(1)] = (int) diff1;
        borrow = diff1 >> 63;
        diff2 = borrow + ((long) (xWords)[(2)] & 0xFFFFFFFFL) -
        		        ((long) (yWords)[(2)] & 0xFFFFFFFFL);
        (resWords)[(2)] = (int) diff2;
        borrow = diff2 >> 63;
        diff3 = borrow + ((long) (xWords)[(3)] & 0xFFFFFFFFL) -
        		        ((long) (yWords)[(3)] & 0xFFFFFFFFL);
        (resWords)[(3)] = (int) diff3;
        borrow = diff3 >> 63;
        diff4 = borrow + ((long) (xWords)[(4)] & 0xFFFFFFFFL) -
        		        ((long) (yWords)[(4)] & 0xFFFFFFFFL);
        (resWords)[(4)] = (int) diff4;
        borrow = diff4 >> 63;
        diff5 = borrow + ((long) (xWords)[(5)] & 0xFFFFFFFFL) -
        		        ((long) (yWords)[(5)] & 0xFFFFFFFFL);
        (resWords)[(5)] = (int) diff5;
        borrow = diff5 >> 63;
        diff6 = borrow + ((long) (xWords)[(6)] & 0xFFFFFFFFL) -
        		        ((long) (yWords)[(6)] & 0xFFFFFFFFL);
        (resWords)[(6)] = (int) diff6;
        borrow = diff6 >> 63;
        diff7 = borrow + ((long) (xWords)[(7)] & 0xFFFFFFFFL) -
        		        ((long) (yWords)[(7)] & 0xFFFFFFFFL);
        (resWords)[(7)] = (int) diff7;
        borrow = diff7 >> 63;
        diff8 = borrow + ((long) (xWords)[(8)] & 0xFFFFFFFFL) -
        		        ((long) (yWords)[(8)] & 0xFFFFFFFFL);
        (resWords)[(8)] = (int) diff8;
        borrow = diff8 >> 63;
        diff9 = borrow + ((long) (xWords)[(9)] & 0xFFFFFFFFL) -
        		        ((long) (yWords)[(9)] & 0xFFFFFFFFL);
        (resWords)[(9)] = (int) diff9;
        borrow = diff9 >> 63;
        diff10 = borrow + ((long) (xWords)[(10)] & 0xFFFFFFFFL) -
        		        ((long) (yWords)[(10)] & 0xFFFFFFFFL);
        (resWords)[(10)] = (int) diff10;
        borrow = diff10 >> 63;
        diff11 = borrow + ((long) (xWords)[(11)] & 0xFFFFFFFFL) -
        		        ((long) (yWords)[(11)] & 0xFFFFFFFFL);
        (resWords)[(11)] = (int) diff11;
        borrow = diff11 >> 63;
        diff12 = borrow + ((long) (xWords)[(12)] & 0xFFFFFFFFL) -
        		        ((long) (yWords)[(12)] & 0xFFFFFFFFL);
        (resWords)[(12)] = (int) diff12;
        borrow = diff12 >> 63;
        diff13 = borrow + ((long) (xWords)[(13)] & 0xFFFFFFFFL) -
        		        ((long) (yWords)[(13)] & 0xFFFFFFFFL);
        (resWords)[(13)] = (int) diff13;
        borrow = diff13 >> 63;
        diff14 = borrow + ((long) (xWords)[(14)] & 0xFFFFFFFFL) -
        		        ((long) (yWords)[(14)] & 0xFFFFFFFFL);
        (resWords)[(14)] = (int) diff14;
        borrow = diff14 >> 63;
        diff15 = borrow + ((long) (xWords)[(15)] & 0xFFFFFFFFL) -
        		        ((long) (yWords)[(15)] & 0xFFFFFFFFL);
        (resWords)[(15)] = (int) diff15;
        borrow = diff15 >> 63;
        diff16 = borrow + ((long) (xWords)[(16)] & 0xFFFFFFFFL) -
        		        ((long) (yWords)[(16)] & 0xFFFFFFFFL);
        (resWords)[(16)] = (int) diff16;
        borrow = diff16 >> 63;
        diff17 = borrow + ((long) (xWords)[(17)] & 0xFFFFFFFFL) -
        		        ((long) (yWords)[(17)] & 0xFFFFFFFFL);
        (resWords)[(17)] = (int) diff17;
        borrow = diff17 >> 63;
        diff18 = borrow + ((long) (xWords)[(18)] & 0xFFFFFFFFL) -
        		        ((long) (yWords)[(18)] & 0xFFFFFFFFL);
        (resWords)[(18)] = (int) diff18;
        borrow = diff18 >> 63;
        diff19 = borrow + ((long) (xWords)[(19)] & 0xFFFFFFFFL) -
        		        ((long) (yWords)[(19)] & 0xFFFFFFFFL);
        (resWords)[(19)] = (int) diff19;
        borrow = diff19 >> 63;
        // A borrow out of word 19 means y exceeded x. For x = 0 and y = 1, word 0 becomes
        // 0xFFFFFFFF, the borrow of -1 makes every higher word 0xFFFFFFFF too, and negative is set
        // to true.
        result.negative = (borrow < 0);

    }

    @Override
    public final void subtractAssign(WordInteger other) {
        // Passes this as both result and minuend, so both the words and the negative flag of this
        // are overwritten.
        subtractInto(this, this, other);
    }

    /**
     * Adds y times words 0 to 18 of x into result starting at word index, then stores the final
     * carry into word index + 19. y must be an unsigned 32-bit value held in a long.
     */
    private static void multiplyAddRow(int[] result, int[] x, long y, int index) {
        long carry;
        long sum;
        // Each step adds an old result word, a carry and a 32-by-32-bit product. The most this can
        // reach is (2^32 - 1) + (2^32 - 1) + (2^32 - 1)^2 = 2^64 - 1, so the sum fits in the long
        // read as unsigned, and >>> extracts the high half without sign extension.
        carry = ((long) (result)[index] & 0xFFFFFFFFL) + (y * ((long) (x)[(0)] & 0xFFFFFFFFL));
        (result)[index] = (int) carry;
        sum = carry >>> 32;
        carry = sum + ((long) (result)[(index + (1))] & 0xFFFFFFFFL) +
        		(y * ((long) (x)[(1)] & 0xFFFFFFFFL));
        (result)[(index + (1))] = (int) carry;
        sum = carry >>> 32;
        carry = sum + ((long) (result)[(index + (2))] & 0xFFFFFFFFL) +
        		(y * ((long) (x)[(2)] & 0xFFFFFFFFL));
        (result)[(index + (2))] = (int) carry;
        sum = carry >>> 32;
        carry = sum + ((long) (result)[(index + (3))] & 0xFFFFFFFFL) +
        		(y * ((long) (x)[(3)] & 0xFFFFFFFFL));
        (result)[(index + (3))] = (int) carry;
        sum = carry >>> 32;
        carry = sum + ((long) (result)[(index + (4))] & 0xFFFFFFFFL) +
        		(y * ((long) (x)[(4)] & 0xFFFFFFFFL));
        (result)[(index + (4))] = (int) carry;
        sum = carry >>> 32;
        carry = sum + ((long) (result)[(index + (5))] & 0xFFFFFFFFL) +
        		(y * ((long) (x)[(5)] & 0xFFFFFFFFL));
        (result)[(index + (5))] = (int) carry;
        sum = carry >>> 32;
        carry = sum + ((long) (result)[(index + (6))] & 0xFFFFFFFFL) +
        		(y * ((long) (x)[(6)] & 0xFFFFFFFFL));
        (result)[(index + (6))] = (int) carry;
        sum = carry >>> 32;
        carry = sum + ((long) (result)[(index + (7))] & 0xFFFFFFFFL) +
        		(y * ((long) (x)[(7)] & 0xFFFFFFFFL));
        (result)[(index + (7))] = (int) carry;
        sum = carry >>> 32;
        carry = sum + ((long) (result)[(index + (8))] & 0xFFFFFFFFL) +
        		(y * ((long) (x)[(8)] & 0xFFFFFFFFL));
        (result)[(index + (8))] = (int) carry;
        sum = carry >>> 32;
        carry = sum + ((long) (result)[(index + (9))] & 0xFFFFFFFFL) +
        		(y * ((long) (x)[(9)] & 0xFFFFFFFFL));
        (result)[(index + (9))] = (int) carry;
        sum = carry >>> 32;
        carry = sum + ((long) (result)[(index + (10))] & 0xFFFFFFFFL) +
        		(y * ((long) (x)[(10)] & 0xFFFFFFFFL));
        (result)[(index + (10))] = (int) carry;
        sum = carry >>> 32;
        carry = sum + ((long) (result)[(index + (11))] & 0xFFFFFFFFL) +
        		(y * ((long) (x)[(11)] & 0xFFFFFFFFL));
        (result)[(index + (11))] = (int) carry;
        sum = carry >>> 32;
        carry = sum + ((long) (result)[(index + (12))] & 0xFFFFFFFFL) +
        		(y * ((long) (x)[(12)] & 0xFFFFFFFFL));
        (result)[(index + (12))] = (int) carry;
        sum = carry >>> 32;
        carry = sum + ((long) (result)[(index + (13))] & 0xFFFFFFFFL) +
        		(y * ((long) (x)[(13)] & 0xFFFFFFFFL));
        (result)[(index + (13))] = (int) carry;
        sum = carry >>> 32;
        carry = sum + ((long) (result)[(index + (14))] & 0xFFFFFFFFL) +
        		(y * ((long) (x)[(14)] & 0xFFFFFFFFL));
        (result)[(index + (14))] = (int) carry;
        sum = carry >>> 32;
        carry = sum + ((long) (result)[(index + (15))] & 0xFFFFFFFFL) +
        		(y * ((long) (x)[(15)] & 0xFFFFFFFFL));
        (result)[(index + (15))] = (int) carry;
        sum = carry >>> 32;
        carry = sum + ((long) (result)[(index + (16))] & 0xFFFFFFFFL) +
        		(y * ((long) (x)[(16)] & 0xFFFFFFFFL));
        (result)[(index + (16))] = (int) carry;
        sum = carry >>> 32;
        carry = sum + ((long) (result)[(index + (17))] & 0xFFFFFFFFL) +
        		(y * ((long) (x)[(17)] & 0xFFFFFFFFL));
        (result)[(index + (17))] = (int) carry;
        sum = carry >>> 32;
        carry = sum + ((long) (result)[(index + (18))] & 0xFFFFFFFFL) +
        		(y * ((long) (x)[(18)] & 0xFFFFFFFFL));
        (result)[(index + (18))] = (int) carry;
        // The top carry is stored, not added. When rows run with index rising from 0, word index +
        // 19 has not yet been written, because row index - 1 reaches only word index + 18, so that
        // word is still zero.
        sum = carry >>> 32;
        (result)[(index + (19))] = (int) sum;
    }

    /**
     * Schoolbook product of words 0 to 18 of x and y, built row by row in a new 38-word array.
     * Word 19 of either operand takes no part.
     */
    private static void multiplyInto(Field608Element result, Field608Element x, Field608Element y) {
        // A fresh zeroed array is needed for two reasons: multiplyAddRow stores rather than adds
        // its top carry, and writing into x or y while rows still read them would corrupt the
        // product. 38 words hold any product of two 608-bit values.
        int[] resWords = new int[38];
        int[] xWords = (x).words;
        int[] yWords = (y).words;
        // Row i adds word i of x times y at an offset of i words. The rows must run in this rising
        // order for the top-word store in multiplyAddRow to be correct.
        multiplyAddRow(resWords, yWords, ((long) (xWords)[(0)] & 0xFFFFFFFFL), 0);
        multiplyAddRow(resWords, yWords, ((long) (xWords)[(1)] & 0xFFFFFFFFL), 1);
        multiplyAddRow(resWords, yWords, ((long) (xWords)[(2)] & 0xFFFFFFFFL), 2);
        multiplyAddRow(resWords, yWords, ((long) (xWords)[(3)] & 0xFFFFFFFFL), 3);
        multiplyAddRow(resWords, yWords, ((long) (xWords)[(4)] & 0xFFFFFFFFL), 4);
        multiplyAddRow(resWords, yWords, ((long) (xWords)[(5)] & 0xFFFFFFFFL), 5);
        multiplyAddRow(resWords, yWords, ((long) (xWords)[(6)] & 0xFFFFFFFFL), 6);
        multiplyAddRow(resWords, yWords, ((long) (xWords)[(7)] & 0xFFFFFFFFL), 7);
        multiplyAddRow(resWords, yWords, ((long) (xWords)[(8)] & 0xFFFFFFFFL), 8);
        multiplyAddRow(resWords, yWords, ((long) (xWords)[(9)] & 0xFFFFFFFFL), 9);
        multiplyAddRow(resWords, yWords, ((long) (xWords)[(10)] & 0xFFFFFFFFL), 10);
        multiplyAddRow(resWords, yWords, ((long) (xWords)[(11)] & 0xFFFFFFFFL), 11);
        multiplyAddRow(resWords, yWords, ((long) (xWords)[(12)] & 0xFFFFFFFFL), 12);
        multiplyAddRow(resWords, yWords, ((long) (xWords)[(13)] & 0xFFFFFFFFL), 13);
        multiplyAddRow(resWords, yWords, ((long) (xWords)[(14)] & 0xFFFFFFFFL), 14);
        multiplyAddRow(resWords, yWords, ((long) (xWords)[(15)] & 0xFFFFFFFFL), 15);
        multiplyAddRow(resWords, yWords, ((long) (xWords)[(16)] & 0xFFFFFFFFL), 16);
        multiplyAddRow(resWords, yWords, ((long) (xWords)[(17)] & 0xFFFFFFFFL), 17);
        multiplyAddRow(resWords, yWords, ((long) (xWords)[(18)] & 0xFFFFFFFFL), 18);
        // Replacing the array, rather than copying into it, leaves any array that result held
        // before untouched, including one passed to the int[] constructor.
        result.words = resWords;
    }

    @Override
    public final void multiplyAssign(WordInteger other) {
        // The cast throws ClassCastException when other is a different WordInteger subclass.
        // Afterwards this holds a new 38-word array.
        multiplyInto(this, this, (Field608Element)other);
    }

    /**
     * Adds y times each word of x above position index into result at word index + i, then stores
     * the carry at word index + 19. Starting at index + 1 means each cross product x[i]·x[j] with
     * i < j is added once; the squares and the doubling are handled later in squareInto. As in
     * multiplyAddRow, the top word is stored rather than added, which works because earlier rows
     * reach only word index + 18.
     */
    private static void squareAddRow(int[] result, int[] x, long y, int index) {
        long carry = 0;
        for (int i = (index + (1)); i < 19; i++) {
            // Old word plus carry plus a 32-by-32-bit product stays at or below 2^64 - 1, so
            // treating the long as unsigned is enough.
            carry += ((long) (result)[(index + i)] & 0xFFFFFFFFL) + y * ((long) (x)[(i)] & 0xFFFFFFFFL);
            (result)[(index + i)] = (int) carry;
            carry >>>= 32;
        }
        (result)[(index + 19)] = (int) carry;
    }

    /**
     * Squares words 0 to 18 of x into a new 38-word array in two passes. The first adds the cross
     * products with i < j. The second doubles that sum by shifting it left one bit while adding
     * each word's square at words 2i and 2i + 1.
     */
    private static void squareInto(Field608Element result, Field608Element x) {
        int[] resWords = new int[38];
        int[] xWords = (x).words;
        // Rows stop at 17 because row 18 has no higher word to pair with. Its loop would be empty,
        // and it would only store a zero carry into word 37, which is already zero.
        squareAddRow(resWords, xWords, ((long) (xWords)[(0)] & 0xFFFFFFFFL), 0);
        squareAddRow(resWords, xWords, ((long) (xWords)[(1)] & 0xFFFFFFFFL), 1);
        squareAddRow(resWords, xWords, ((long) (xWords)[(2)] & 0xFFFFFFFFL), 2);
        squareAddRow(resWords, xWords, ((long) (xWords)[(3)] & 0xFFFFFFFFL), 3);
        squareAddRow(resWords, xWords, ((long) (xWords)[(4)] & 0xFFFFFFFFL), 4);
        squareAddRow(resWords, xWords, ((long) (xWords)[(5)] & 0xFFFFFFFFL), 5);
        squareAddRow(resWords, xWords, ((long) (xWords)[(6)] & 0xFFFFFFFFL), 6);
        squareAddRow(resWords, xWords, ((long) (xWords)[(7)] & 0xFFFFFFFFL), 7);
        squareAddRow(resWords, xWords, ((long) (xWords)[(8)] & 0xFFFFFFFFL), 8);
        squareAddRow(resWords, xWords, ((long) (xWords)[(9)] & 0xFFFFFFFFL), 9);
        squareAddRow(resWords, xWords, ((long) (xWords)[(10)] & 0xFFFFFFFFL), 10);
        squareAddRow(resWords, xWords, ((long) (xWords)[(11)] & 0xFFFFFFFFL), 11);
        squareAddRow(resWords, xWords, ((long) (xWords)[(12)] & 0xFFFFFFFFL), 12);
        squareAddRow(resWords, xWords, ((long) (xWords)[(13)] & 0xFFFFFFFFL), 13);
        squareAddRow(resWords, xWords, ((long) (xWords)[(14)] & 0xFFFFFFFFL), 14);
        squareAddRow(resWords, xWords, ((long) (xWords)[(15)] & 0xFFFFFFFFL), 15);
        squareAddRow(resWords, xWords, ((long) (xWords)[(16)] & 0xFFFFFFFFL), 16);
        squareAddRow(resWords, xWords, ((long) (xWords)[(17)] & 0xFFFFFFFFL), 17);
        // double the cross products and add the squares of the words
        long carry = 0;
        // lastVal keeps the unshifted value of the word just below the current one, so its top bit
        // can be moved into the doubled current word.
        int lastVal = 0;
        // Worked example: for x = 2^32 + 3 (word 0 = 3, word 1 = 1), the cross pass leaves word 1
        // = 3. At i = 0, word 0 becomes 9 and word 1 becomes 3 doubled, which is 6. At i = 1, word
        // 2 becomes 1 squared, which is 1. The result 2^64 + 6·2^32 + 9 equals (2^32 + 3)^2.
        for (int i = 0; i < 19; i++) {
            long word = (long) (xWords)[(i)] & 0xFFFFFFFFL;
            int byIndex = i << 1;
            int lowVal = (resWords)[(byIndex)];
            // The square is at most 2^64 - 2^33 + 1. Adding a doubled word below 2^32 and a carry
            // of 0 or 1 keeps the total below 2^64, so the unsigned long does not wrap.
            long sum = carry + (word * word + ((long) ((lowVal << 1) | (lastVal >>> 31)) & 0xFFFFFFFFL));
            (resWords)[(byIndex)] = (int) sum;
            // nextVal is read before its slot is overwritten, and it becomes lastVal instead of
            // the written value. The bit to move upward is the top bit of the undoubled
            // cross-product word.
            int nextVal = (resWords)[(byIndex + 1)];
            sum = (sum >>> 32) + ((long) ((nextVal << 1) | (lowVal >>> 31)) & 0xFFFFFFFFL);
            (resWords)[(byIndex + 1)] = (int) sum;
            // The second sum is below 2^33, so the carry into the next pair is 0 or 1. The carry
            // after word 37 is dropped, which loses nothing because a 608-bit square fits in 1216
            // bits.
            carry = sum >>> 32;
            lastVal = nextVal;
        }
        // As in multiplyInto, the new array replaces the old one, so result may be x itself.
        result.words = resWords;
    }

    @Override
    public final WordInteger multiplyAdd(long factor, WordInteger that) {
        // Every call throws UnsupportedOperationException, so callers cannot use this operation
        // with this class.
        throw new UnsupportedOperationException();
    }

    @Override
    public final boolean isOne() {
        // True when word 0 is 1 and words 1 to 18 are 0. Word 19 and any words above it are not
        // examined.
        if (this.words[0] == 1 && this.words[1] == 0 && this.words[2] == 0 && this.words[3] == 0
                && this.words[4] == 0 && this.words[5] == 0 && this.words[6] == 0 && this.words[7] == 0
                && this.words[8] == 0 && this.words[9] == 0 && this.words[10] == 0 && this.words[11] == 0
                && this.words[12] == 0 && this.words[13] == 0 && this.words[14] == 0 && this.words[15] == 0
                && this.words[16] == 0 && this.words[17] == 0 && this.words[18] == 0) {
            return true;
        }
        return false;
    }

    @Override
    public final boolean isZero() {
        // True when words 0 to 18 are 0. As in isOne, word 19 and higher words do not enter the
        // test.
        if (this.words[0] == 0 && this.words[1] == 0 && this.words[2] == 0 && this.words[3] == 0
                && this.words[4] == 0 && this.words[5] == 0 && this.words[6] == 0 && this.words[7] == 0
                && this.words[8] == 0 && this.words[9] == 0 && this.words[10] == 0 && this.words[11] == 0
                && this.words[12] == 0 && this.words[13] == 0 && this.words[14] == 0 && this.words[15] == 0
                && this.words[16] == 0 && this.words[17] == 0 && this.words[18] == 0) {
            return true;
        }
        return false;
    }

    /**
     * Shifts words 0 to 18 of number left by shiftBits bits into words 0 to 19 of result. Word 19
     * of number is not read, so word 19 of the result holds just the bits shifted out of word 18.
     */
    private static void shiftLeftInto(Field608Element result, Field608Element number, int shiftBits) {
        int[] resWords = (result).words;
        int[] uWords = (number).words;
        // shiftL brings the top shiftBits bits of a word down to the bottom of the next word. With
        // shiftBits = 4, shiftL is 28, and a word 0xF0000001 becomes 0x00000010 while 0xF moves
        // into the low bits of the word above. Words are written from 19 down to 0, so each source
        // word is read before it is overwritten and result may be number.
        int shiftL = 32 - shiftBits;
        (resWords)[(19)] = (uWords[(18)] >>> shiftL);
        (resWords)[(18)] = (uWords[(18)] << shiftBits) | (uWords[(17)] >>> shiftL);
        (resWords)[(17)] = (uWords[(17)] << shiftBits) | (uWords[(16)] >>> shiftL);
        (resWords)[(16)] = (uWords[(16)] << shiftBits) | (uWords[(15)] >>> shiftL);
        (resWords)[(15)] = (uWords[(15)] << shiftBits) | (uWords[(14)] >>> shiftL);
        (resWords)[(14)] = (uWords[(14)] << shiftBits) | (uWords[(13)] >>> shiftL);
        (resWords)[(13)] = (uWords[(13)] << shiftBits) | (uWords[(12)] >>> shiftL);
        (resWords)[(12)] = (uWords[(12)] << shiftBits) | (uWords[(11)] >>> shiftL);
        (resWords)[(11)] = (uWords[(11)] << shiftBits) | (uWords[(10)] >>> shiftL);
        (resWords)[(10)] = (uWords[(10)] << shiftBits) | (uWords[(9)] >>> shiftL);
        (resWords)[(9)] = (uWords[(9)] << shiftBits) | (uWords[(8)] >>> shiftL);
        (resWords)[(8)] = (uWords[(8)] << shiftBits) | (uWords[(7)] >>> shiftL);
        (resWords)[(7)] = (uWords[(7)] << shiftBits) | (uWords[(6)] >>> shiftL);
        (resWords)[(6)] = (uWords[(6)] << shiftBits) | (uWords[(5)] >>> shiftL);
        (resWords)[(5)] = (uWords[(5)] << shiftBits) | (uWords[(4)] >>> shiftL);
        (resWords)[(4)] = (uWords[(4)] << shiftBits) | (uWords[(3)] >>> shiftL);
        (resWords)[(3)] = (uWords[(3)] << shiftBits) | (uWords[(2)] >>> shiftL);
        (resWords)[(2)] = (uWords[(2)] << shiftBits) | (uWords[(1)] >>> shiftL);
        (resWords)[(1)] = (uWords[(1)] << shiftBits) | (uWords[(0)] >>> shiftL);
        (resWords)[(0)] = (uWords[(0)] << shiftBits);
    }

    @Override
    public final void shiftLeftAssign(int n) {
        // Uses this as both result and source, which the top-down write order in shiftLeftInto
        // allows.
        shiftLeftInto(this, this, n);
    }

    /**
     * Shifts words 0 to 18 left by n bits within a 38-word array, moving byteShift whole words
     * plus offset bits. The array must be 38 words long, since words 20 to 37 are cleared and the
     * highest write lands at byteShift + 19.
     */
    @Override
    public final void shiftLeftWideAssign(int n) {
    	// byteShift counts whole 32-bit words. For n = 64 it is 2, and the loop at the end clears
    	// words 0 and 1.
    	int byteShift = n >>> 5;
    	int offset = n & BIT_INDEX_MASK;
        // Clearing words 20 to 37 first drops whatever they held, such as the top half of an
        // earlier product, so nothing stays above the moved words. The sources, words 0 to 18, are
        // not touched by this.
        this.words[(37)] = 0;
        this.words[(36)] = 0;
        this.words[(35)] = 0;
        this.words[(34)] = 0;
        this.words[(33)] = 0;
        this.words[(32)] = 0;
        this.words[(31)] = 0;
        this.words[(30)] = 0;
        this.words[(29)] = 0;
        this.words[(28)] = 0;
        this.words[(27)] = 0;
        this.words[(26)] = 0;
        this.words[(25)] = 0;
        this.words[(24)] = 0;
        this.words[(23)] = 0;
        this.words[(22)] = 0;
        this.words[(21)] = 0;
        this.words[(20)] = 0;
        // A zero offset takes the plain word copy. The bit path would shift by shiftLeft = 32,
        // which Java reduces to a shift by 0, so the lower word would be merged in whole instead
        // of contributing nothing.
        if ((offset) > (0)) {
        	int shiftLeft = 32 - offset;
            // Writes go from the highest destination down, and each destination index is at least
            // as high as the sources it reads, so no source is overwritten before it is used. Word
            // 19 of the source is not read.
            this.words[(byteShift + 19)] = (this.words[(18)] >>> shiftLeft);
            this.words[(byteShift + 18)] = (this.words[(18)] << offset) | (this.words[(18 - 1)] >>> shiftLeft);
            this.words[(byteShift + 17)] = (this.words[(18 - 1)] << offset) | (this.words[(18 - 2)] >>> shiftLeft);
            this.words[(byteShift + 16)] = (this.words[(18 - 2)] << offset) | (this.words[(18 - 3)] >>> shiftLeft);
            this.words[(byteShift + 15)] = (this.words[(18 - 3)] << offset) | (this.words[(18 - 4)] >>> shiftLeft);
            this.words[(byteShift + 14)] = (this.words[(18 - 4)] << offset) | (this.words[(18 - 5)] >>> shiftLeft);
            this.words[(byteShift + 13)] = (this.words[(18 - 5)] << offset) | (this.words[(18 - 6)] >>> shiftLeft);
            this.words[(byteShift + 12)] = (this.words[(18 - 6)] << offset) | (this.words[(18 - 7)] >>> shiftLeft);
            this.words[(byteShift + 11)] = (this.words[(18 - 7)] << offset) | (this.words[(18 - 8)] >>> shiftLeft);
            this.words[(byteShift + 10)] = (this.words[(18 - 8)] << offset) | (this.words[(18 - 9)] >>> shiftLeft);
            this.words[(byteShift + 9)] = (this.words[(18 - 9)] << offset) | (this.words[(18 - 10)] >>> shiftLeft);
            this.words[(byteShift + 8)] = (this.words[(18 - 10)] << offset) | (this.words[(18 - 11)] >>> shiftLeft);
            this.words[(byteShift + 7)] = (this.words[(18 - 11)] << offset) | (this.words[(18 - 12)] >>> shiftLeft);
            this.words[(byteShift + 6)] = (this.words[(18 - 12)] << offset) | (this.words[(18 - 13)] >>> shiftLeft);
            this.words[(byteShift + 5)] = (this.words[(18 - 13)] << offset) | (this.words[(18 - 14)] >>> shiftLeft);
            this.words[(byteShift + 4)] = (this.words[(18 - 14)] << offset) | (this.words[(18 - 15)] >>> shiftLeft);
            this.words[(byteShift + 3)] = (this.words[(18 - 15)] << offset) | (this.words[(18 - 16)] >>> shiftLeft);
            this.words[(byteShift + 2)] = (this.words[(18 - 16)] << offset) | (this.words[(18 - 17)] >>> shiftLeft);
            this.words[(byteShift + 1)] = (this.words[(18 - 17)] << offset) | (this.words[(18 - 18)] >>> shiftLeft);
            this.words[(byteShift)] = (this.words[(18 - 18)] << offset);
        } else {
            // Whole-word move: word k goes to byteShift + k, highest first, so each source is read
            // before any write reaches it.
            this.words[(byteShift + 18)] = this.words[(18)];
            this.words[(byteShift + 17)] = this.words[(17)];
            this.words[(byteShift + 16)] = this.words[(16)];
            this.words[(byteShift + 15)] = this.words[(15)];
            this.words[(byteShift + 14)] = this.words[(14)];
            this.words[(byteShift + 13)] = this.words[(13)];
            this.words[(byteShift + 12)] = this.words[(12)];
            this.words[(byteShift + 11)] = this.words[(11)];
            this.words[(byteShift + 10)] = this.words[(10)];
            this.words[(byteShift + 9)] = this.words[(9)];
            this.words[(byteShift + 8)] = this.words[(8)];
            this.words[(byteShift + 7)] = this.words[(7)];
            this.words[(byteShift + 6)] = this.words[(6)];
            this.words[(byteShift + 5)] = this.words[(5)];
            this.words[(byteShift + 4)] = this.words[(4)];
            this.words[(byteShift + 3)] = this.words[(3)];
            this.words[(byteShift + 2)] = this.words[(2)];
            this.words[(byteShift + 1)] = this.words[(1)];
            this.words[(byteShift + 0)] = this.words[(0)];
        }
        // The vacated words below byteShift are zero-filled. When byteShift is 0 the loop does
        // nothing.
        for (int i = 0; i < byteShift; i++) {
        	this.words[(i)] = 0;
        }
    }

    /**
     * Shifts words 0 to 18 of number left by one bit into result, writing words 19 down to 0 so
     * result may be number. Word 19 receives the top bit of word 18, and the old word 19 is not
     * read. For example, word 18 = 0x80000000 gives word 19 = 1 and word 18 = 0.
     */
    private static void doubleInto(Field608Element result, Field608Element number) {
        int[] resWords = (result).words;
        int[] uWords = (number).words;
        (resWords)[(19)] = (uWords[(18)] >>> 31);
        (resWords)[(18)] = (uWords[(18)] << 1) | (uWords[(17)] >>> 31);
        (resWords)[(17)] = (uWords[(17)] << 1) | (uWords[(16)] >>> 31);
        (resWords)[(16)] = (uWords[(16)] << 1) | (uWords[(15)] >>> 31);
        (resWords)[(15)] = (uWords[(15)] << 1) | (uWords[(14)] >>> 31);
        (resWords)[(14)] = (uWords[(14)] << 1) | (uWords[(13)] >>> 31);
        (resWords)[(13)] = (uWords[(13)] << 1) | (uWords[(12)] >>> 31);
        (resWords)[(12)] = (uWords[(12)] << 1) | (uWords[(11)] >>> 31);
        (resWords)[(11)] = (uWords[(11)] << 1) | (uWords[(10)] >>> 31);
        (resWords)[(10)] = (uWords[(10)] << 1) | (uWords[(9)] >>> 31);
        (resWords)[(9)] = (uWords[(9)] << 1) | (uWords[(8)] >>> 31);
        (resWords)[(8)] = (uWords[(8)] << 1) | (uWords[(7)] >>> 31);
        (resWords)[(7)] = (uWords[(7)] << 1) | (uWords[(6)] >>> 31);
        (resWords)[(6)] = (uWords[(6)] << 1) | (uWords[(5)] >>> 31);
        (resWords)[(5)] = (uWords[(5)] << 1) | (uWords[(4)] >>> 31);
        (resWords)[(4)] = (uWords[(4)] << 1) | (uWords[(3)] >>> 31);
        (resWords)[(3)] = (uWords[(3)] << 1) | (uWords[(2)] >>> 31);
        (resWords)[(2)] = (uWords[(2)] << 1) | (uWords[(1)] >>> 31);
        (resWords)[(1)] = (uWords[(1)] << 1) | (uWords[(0)] >>> 31);
        (resWords)[(0)] = (uWords[(0)] << 1);
    }

    @Override
    public final void doubleAssign() {
        // In-place doubling, which relies on the top-down write order of doubleInto.
        doubleInto(this, this);
    }

    @Override
    public final void shiftLeftWordAssign() {
        // Multiplies by 2^32 within 20 words: each of words 18 down to 0 moves up one place, the
        // old word 19 is dropped and word 0 becomes zero. The downward order reads each word
        // before it is overwritten.
        this.words[(19)] = this.words[(18)];
        this.words[(18)] = this.words[(17)];
        this.words[(17)] = this.words[(16)];
        this.words[(16)] = this.words[(15)];
        this.words[(15)] = this.words[(14)];
        this.words[(14)] = this.words[(13)];
        this.words[(13)] = this.words[(12)];
        this.words[(12)] = this.words[(11)];
        this.words[(11)] = this.words[(10)];
        this.words[(10)] = this.words[(9)];
        this.words[(9)] = this.words[(8)];
        this.words[(8)] = this.words[(7)];
        this.words[(7)] = this.words[(6)];
        this.words[(6)] = this.words[(5)];
        this.words[(5)] = this.words[(4)];
        this.words[(4)] = this.words[(3)];
        this.words[(3)] = this.words[(2)];
    	this.words[(2)] = this.words[(1)];
    	this.words[(1)] = this.words[(0)];
    	this.words[(0)] = 0;
    }

    @Override
    public final void shiftRightAssign(int n) {
    	// Shifts all 20 words right without any whole-word move. Each word shift uses Java's rule
    	// of taking the int shift count modulo 32, and shiftL moves the low bits of the next word
    	// into the top of the current one.
    	int shiftL = 32 - (n & BIT_INDEX_MASK);
    	// Words are written from 0 upward, so word k + 1 is still unshifted when word k takes its
    	// low bits.
    	this.words[(0)] = (this.words[(0)] >>> n) | (this.words[(1)] << shiftL);
    	this.words[(1)] = (this.words[(1)] >>> n) | (this.words[(2)] << shiftL);
    	this.words[(2)] = (this.words[(2)] >>> n) | (this.words[(3)] << shiftL);
    	this.words[(3)] = (this.words[(3)] >>> n) | (this.words[(4)] << shiftL);
    	this.words[(4)] = (this.words[(4)] >>> n) | (this.words[(5)] << shiftL);
    	this.words[(5)] = (this.words[(5)] >>> n) | (this.words[(6)] << shiftL);
    	this.words[(6)] = (this.words[(6)] >>> n) | (this.words[(7)] << shiftL);
    	this.words[(7)] = (this.words[(7)] >>> n) | (this.words[(8)] << shiftL);
    	this.words[(8)] = (this.words[(8)] >>> n) | (this.words[(9)] << shiftL);
    	this.words[(9)] = (this.words[(9)] >>> n) | (this.words[(10)] << shiftL);
    	this.words[(10)] = (this.words[(10)] >>> n) | (this.words[(11)] << shiftL);
    	this.words[(11)] = (this.words[(11)] >>> n) | (this.words[(12)] << shiftL);
    	this.words[(12)] = (this.words[(12)] >>> n) | (this.words[(13)] << shiftL);
    	this.words[(13)] = (this.words[(13)] >>> n) | (this.words[(14)] << shiftL);
    	this.words[(14)] = (this.words[(14)] >>> n) | (this.words[(15)] << shiftL);
    	this.words[(15)] = (this.words[(15)] >>> n) | (this.words[(16)] << shiftL);
    	this.words[(16)] = (this.words[(16)] >>> n) | (this.words[(17)] << shiftL);
    	this.words[(17)] = (this.words[(17)] >>> n) | (this.words[(18)] << shiftL);
    	this.words[(18)] = (this.words[(18)] >>> n) | (this.words[(19)] << shiftL);
    	// Word 19 has nothing above it and is zero-filled by the unsigned shift.
    	this.words[(19)] = (this.words[(19)] >>> n);
    }

    @Override
    public final void halveAssign() {
    	// Divides the 20-word value by 2, rounding down. Each word takes the low bit of the word
    	// above as its new top bit, working upward so that bit is read before its word is shifted.
    	// For example, word 1 = 1 and word 0 = 0 give word 0 = 0x80000000 and word 1 = 0.
    	this.words[(0)] = (this.words[(0)] >>> (1)) | (this.words[(1)] << (32 - (1)));
    	this.words[(1)] = (this.words[(1)] >>> (1)) | (this.words[(2)] << (32 - (1)));
    	this.words[(2)] = (this.words[(2)] >>> (1)) | (this.words[(3)] << (32 - (1)));
    	this.words[(3)] = (this.words[(3)] >>> (1)) | (this.words[(4)] << (32 - (1)));
    	this.words[(4)] = (this.words[(4)] >>> (1)) | (this.words[(5)] << (32 - (1)));
    	this.words[(5)] = (this.words[(5)] >>> (1)) | (this.words[(6)] << (32 - (1)));
    	this.words[(6)] = (this.words[(6)] >>> (1)) | (this.words[(7)] << (32 - (1)));
    	this.words[(7)] = (this.words[(7)] >>> (1)) | (this.words[(8)] << (32 - (1)));
    	this.words[(8)] = (this.words[(8)] >>> (1)) | (this.words[(9)] << (32 - (1)));
    	this.words[(9)] = (this.words[(9)] >>> (1)) | (this.words[(10)] << (32 - (1)));
    	this.words[(10)] = (this.words[(10)] >>> (1)) | (this.words[(11)] << (32 - (1)));
    	this.words[(11)] = (this.words[(11)] >>> (1)) | (this.words[(12)] << (32 - (1)));
    	this.words[(12)] = (this.words[(12)] >>> (1)) | (this.words[(13)] << (32 - (1)));
    	this.words[(13)] = (this.words[(13)] >>> (1)) | (this.words[(14)] << (32 - (1)));
    	this.words[(14)] = (this.words[(14)] >>> (1)) | (this.words[(15)] << (32 - (1)));
    	this.words[(15)] = (this.words[(15)] >>> (1)) | (this.words[(16)] << (32 - (1)));
    	this.words[(16)] = (this.words[(16)] >>> (1)) | (this.words[(17)] << (32 - (1)));
    	this.words[(17)] = (this.words[(17)] >>> (1)) | (this.words[(18)] << (32 - (1)));
    	this.words[(18)] = (this.words[(18)] >>> (1)) | (this.words[(19)] << (32 - (1)));
    	// The unsigned shift puts a zero in the top bit, since there is no sign to keep.
    	this.words[(19)] = (this.words[(19)] >>> (1));
    }

    /**
     * This moves words 1 to 19 down one position, which divides by 2^32. The old word 0 is
     * dropped, and word 19 ends up zero.
     */
    @Override
    public final void shiftRightWordAssign() {
        // Copying in ascending order reads word k + 1 before the step that overwrites it.
        this.words[(0)] = this.words[(1)];
        this.words[(1)] = this.words[(2)];
        this.words[(2)] = this.words[(3)];
        this.words[(3)] = this.words[(4)];
        this.words[(4)] = this.words[(5)];
        this.words[(5)] = this.words[(6)];
        this.words[(6)] = this.words[(7)];
        this.words[(7)] = this.words[(8)];
        this.words[(8)] = this.words[(9)];
        this.words[(9)] = this.words[(10)];
        this.words[(10)] = this.words[(11)];
        this.words[(11)] = this.words[(12)];
        this.words[(12)] = this.words[(13)];
        this.words[(13)] = this.words[(14)];
        this.words[(14)] = this.words[(15)];
        this.words[(15)] = this.words[(16)];
        this.words[(16)] = this.words[(17)];
        this.words[(17)] = this.words[(18)];
    	this.words[(18)] = this.words[(19)];
    	this.words[(19)] = 0;
    }

    @Override
    public final boolean equals(Object obj) {
        // The cast throws ClassCastException for an object of any other class. A null argument
        // passes the cast but throws NullPointerException at the words access.
        Field608Element other = (Field608Element) obj;
        int[] thatWords = (other).words;
        // Compares words 0 to 18 only; word 19 and the negative flag do not affect equality.
        if (this.words[0] == thatWords[0] && this.words[1] == thatWords[1] && this.words[2] == thatWords[2]
                && this.words[3] == thatWords[3] && this.words[4] == thatWords[4] && this.words[5] == thatWords[5]
                && this.words[6] == thatWords[6] && this.words[7] == thatWords[7] && this.words[8] == thatWords[8]
                && this.words[9] == thatWords[9] && this.words[10] == thatWords[10]
                && this.words[11] == thatWords[11] && this.words[12] == thatWords[12]
                && this.words[13] == thatWords[13] && this.words[14] == thatWords[14]
                && this.words[15] == thatWords[15] && this.words[16] == thatWords[16]
                && this.words[17] == thatWords[17] && this.words[18] == thatWords[18]) {
            return true;
        }
        return false;
    }

    @Override
    final int getWord(int n) {
        int byIndex;
        // byIndex is the word holding bit n. Only n from 576 to 607, which falls in word 18, takes
        // the shifted path below; any other n returns word 19 unchanged.
        if ((byIndex = n >>> 5) != 18) {
            return this.words[19];
        }
        // offset is the bit position within word 18. For n = 580, offset is 4: word 18 shifted
        // right by 4 gives its top 28 bits, and word 19 shifted left by 28 supplies its low 4 bits
        // above them, giving bits 580 to 611 of the value.
        int offset = n & (0x1F);
        // Word 19 is shifted as a long, so if offset is 0 none of it is left and the result is word
        // 18 alone.
        return (int) ((long) this.words[19] << 32 - offset) | (this.words[18] >>> offset);
    }

    /**
     * Makes a new 20-word element from words 0 to 18. Word 19 of the copy is zero, so neither a
     * carry word nor the high half of a 38-word product is carried over.
     */
    private Field608Element copyTruncated() {
        int[] newWords = new int[20];
        System.arraycopy(this.words, 0, newWords, 0, 19);
        return new Field608Element(newWords);
    }

    @Override
    public final int compareMagnitude(WordInteger y) {
        int xWord;
        int yWord;
        // XOR with Integer.MIN_VALUE flips the sign bit, so signed int comparison orders words as
        // unsigned. For example, 0xFFFFFFFF becomes 0x7FFFFFFF and 1 becomes 0x80000001, so
        // 0xFFFFFFFF compares above 1. Words are compared from 19 down, and the first difference
        // decides.
        if ((xWord = (this.words[19]) ^ Integer.MIN_VALUE) < (yWord = (y.words[19]) ^ Integer.MIN_VALUE)) {
            return -1;
        }
        if (xWord > yWord) {
            return 1;
        }
        if ((xWord = (this.words[18]) ^ Integer.MIN_VALUE) < (yWord = (y.words[18]) ^ Integer.MIN_VALUE)) {
            return -1;
        }
        if (xWord > yWord) {
            return 1;
        }
        if ((xWord = (this.words[17]) ^ Integer.MIN_VALUE) < (yWord = (y.words[17]) ^ Integer.MIN_VALUE)) {
            return -1;
        }
        if (xWord > yWord) {
            return 1;
        }
        if ((xWord = (this.words[16]) ^ Integer.MIN_VALUE) < (yWord = (y.words[16]) ^ Integer.MIN_VALUE)) {
            return -1;
        }
        if (xWord > yWord) {
            return 1;
        }
        if ((xWord = (this.words[15]) ^ Integer.MIN_VALUE) < (yWord = (y.words[15]) ^ Integer.MIN_VALUE)) {
            return -1;
        }
        if (xWord > yWord) {
            return 1;
        }
        if ((xWord = (this.words[14]) ^ Integer.MIN_VALUE) < (yWord = (y.words[14]) ^ Integer.MIN_VALUE)) {
            return -1;
        }
        if (xWord > yWord) {
            return 1;
        }
        if ((xWord = (this.words[13]) ^ Integer.MIN_VALUE) < (yWord = (y.words[13]) ^ Integer.MIN_VALUE)) {
            return -1;
        }
        if (xWord > yWord) {
            return 1;
        }
        if ((xWord = (this.words[12]) ^ Integer.MIN_VALUE) < (yWord = (y.words[12]) ^ Integer.MIN_VALUE)) {
            return -1;
        }
        if (xWord > yWord) {
            return 1;
        }
        if ((xWord = (this.words[11]) ^ Integer.MIN_VALUE) < (yWord = (y.words[11]) ^ Integer.MIN_VALUE)) {
            return -1;
        }
        if (xWord > yWord) {
            return 1;
        }
        if ((xWord = (this.words[10]) ^ Integer.MIN_VALUE) < (yWord = (y.words[10]) ^ Integer.MIN_VALUE)) {
            return -1;
        }
        if (xWord > yWord) {
            return 1;
        }
        if ((xWord = (this.words[9]) ^ Integer.MIN_VALUE) < (yWord = (y.words[9]) ^ Integer.MIN_VALUE)) {
            return -1;
        }
        if (xWord > yWord) {
            return 1;
        }
        if ((xWord = (this.words[8]) ^ Integer.MIN_VALUE) < (yWord = (y.words[8]) ^ Integer.MIN_VALUE)) {
            return -1;
        }
        if (xWord > yWord) {
            return 1;
        }
        if ((xWord = (this.words[7]) ^ Integer.MIN_VALUE) < (yWord = (y.words[7]) ^ Integer.MIN_VALUE)) {
            return -1;
        }
        if (xWord > yWord) {
            return 1;
        }
        if ((xWord = (this.words[6]) ^ Integer.MIN_VALUE) < (yWord = (y.words[6]) ^ Integer.MIN_VALUE)) {
            return -1;
        }
        if (xWord > yWord) {
            return 1;
        }
        if ((xWord = (this.words[5]) ^ Integer.MIN_VALUE) < (yWord = (y.words[5]) ^ Integer.MIN_VALUE)) {
            return -1;
        }
        if (xWord > yWord) {
            return 1;
        }
        if ((xWord = (this.words[4]) ^ Integer.MIN_VALUE) < (yWord = (y.words[4]) ^ Integer.MIN_VALUE)) {
            return -1;
        }
        if (xWord > yWord) {
            return 1;
        }
        if ((xWord = (this.words[3]) ^ Integer.MIN_VALUE) < (yWord = (y.words[3]) ^ Integer.MIN_VALUE)) {
            return -1;
        }
        if (xWord > yWord) {
            return 1;
        }
        if ((xWord = (this.words[2]) ^ Integer.MIN_VALUE) < (yWord = (y.words[2]) ^ Integer.MIN_VALUE)) {
            return -1;
        }
        if (xWord > yWord) {
            return 1;
        }
        if ((xWord = (this.words[1]) ^ Integer.MIN_VALUE) < (yWord = (y.words[1]) ^ Integer.MIN_VALUE)) {
            return -1;
        }
        if (xWord > yWord) {
            return 1;
        }
        if ((xWord = (this.words[0]) ^ Integer.MIN_VALUE) < (yWord = (y.words[0]) ^ Integer.MIN_VALUE)) {
            return -1;
        }
        if (xWord > yWord) {
            return 1;
        }
        // All 20 words match; the negative flags are not consulted.
        return 0;
    }

    @Override
    public final WordInteger duplicate() {
        // Returns a truncated copy, so duplicating a 38-word product keeps only its low 19 words.
        return copyTruncated();
    }

    @Override
    public final WordInteger highPart() {
    	// helper is only this under another name.
    	WordInteger helper = this;
        int[] newWords = new int[20];
        // Copies words 19 to 37 into a new 20-word element, which is the 38-word value divided by
        // 2^608 and rounded down. The source array must therefore be 38 words long.
        System.arraycopy(helper.words, 19, newWords, 0, 19);
        return new Field608Element(newWords);
    }

    @Override
    public final WordInteger topWord() {
        // Returns a new element whose word 0 is word 19 of this and whose other words are zero,
        // which is a 20-word value divided by 2^608.
        int[] newWords = new int[20];
        newWords[(0)] = this.words[(19)];
        return new Field608Element(newWords);
    }

    @Override
    public final WordInteger twice() {
        // Doubles into a fresh 20-word element, leaving this unchanged.
        Field608Element result = new Field608Element(new int[20]);
        doubleInto(result, this);
        return result;
    }

    @Override
    public final WordInteger shiftLeft(int n) {
        // Shifts left by n bits into a fresh element; the same source and word-19 rules as
        // shiftLeftInto apply.
        Field608Element result = new Field608Element(new int[20]);
        shiftLeftInto(result, this, n);
        return result;
    }

    @Override
    public final WordInteger square() {
    	// The no-argument constructor is enough here because squareInto assigns the new 38-word
    	// array to result.
    	Field608Element result = new Field608Element();
        squareInto(result, this);
        return result;
    }

    @Override
    public final WordInteger squareAssign() {
    	// number is only this under another name. squareInto replaces this.words with a new
    	// 38-word array, and the method returns this.
    	Field608Element number = this;
        squareInto(this, number);
        return number;
    }

    @Override
    public final WordInteger multiply(WordInteger y) {
    	// No array is allocated here because multiplyInto sets result.words itself. The cast
    	// throws ClassCastException for another WordInteger subclass.
    	Field608Element result = new Field608Element();
        multiplyInto(result, this, (Field608Element) y);
        return result;
    }

    @Override
    public final WordInteger subtract(WordInteger y) {
    	// Writes into a fresh 20-word element, so this is unchanged, and the negative flag of the
    	// result reports whether y was larger.
    	Field608Element result = new Field608Element(new int[20]);
        subtractInto(result, this, y);
        return result;
    }

    @Override
    public final WordInteger add(WordInteger y) {
    	// Writes into a fresh 20-word element; a carry out of word 19 is lost.
    	Field608Element result = new Field608Element(new int[20]);
        addInto(result, this, y);
        return result;
    }

    /**
     * Adds two 38-word values and keeps only the part above bit 608. The low 19 words are summed
     * only for their carry, and the sum of words 19 to 37 of both, plus that carry, is written to
     * words 0 to 19 of this, which is returned. Both arrays must be 38 words long. For example, if
     * both high parts are zero and the low parts sum to 2^608 or more, the result is 1.
     */
    @Override
    public final WordInteger montgomeryAddAndShift(WordInteger that) {
    	WordInteger thatIt = that;
    	Field608Element helper = this;
        int[] thatWords = (thatIt).words;
        int[] thisWords = (helper).words;
        long carry;
        long sum;
        // carry out of the low 19 words, added to the sum of the upper words moved down
        carry = ((long) (thisWords)[(0)] & 0xFFFFFFFFL) + ((long) (thatWords)[(0)] & 0xFFFFFFFFL);
        // Each running sum is below 2^33, so carry is 0 or 1. The low 32 bits of these sums are
        // not stored anywhere.
        sum = carry >>> 32;
        carry = sum + ((long) (thisWords)[(1)] & 0xFFFFFFFFL) +
        		((long) (thatWords)[(1)] & 0xFFFFFFFFL);
        sum = carry >>> 32;
        carry = sum + ((long) (thisWords)[(2)] & 0xFFFFFFFFL) +
        		((long) (thatWords)[(2)] & 0xFFFFFFFFL);
        sum = carry >>> 32;
        carry = sum + ((long) (thisWords)[(3)] & 0xFFFFFFFFL) +
        		((long) (thatWords)[(3)] & 0xFFFFFFFFL);
        sum = carry >>> 32;
        carry = sum + ((long) (thisWords)[(4)] & 0xFFFFFFFFL) +
        		((long) (thatWords)[(4)] & 0xFFFFFFFFL);
        sum = carry >>> 32;
        carry = sum + ((long) (thisWords)[(5)] & 0xFFFFFFFFL) +
        		((long) (thatWords)[(5)] & 0xFFFFFFFFL);
        sum = carry >>> 32;
        carry = sum + ((long) (thisWords)[(6)] & 0xFFFFFFFFL) +
        		((long) (thatWords)[(6)] & 0xFFFFFFFFL);
        sum = carry >>> 32;
        carry = sum + ((long) (thisWords)[(7)] & 0xFFFFFFFFL) +
        		((long) (thatWords)[(7)] & 0xFFFFFFFFL);
        sum = carry >>> 32;
        carry = sum + ((long) (thisWords)[(8)] & 0xFFFFFFFFL) +
        		((long) (thatWords)[(8)] & 0xFFFFFFFFL);
        sum = carry >>> 32;
        carry = sum + ((long) (thisWords)[(9)] & 0xFFFFFFFFL) +
        		((long) (thatWords)[(9)] & 0xFFFFFFFFL);
        sum = carry >>> 32;
        carry = sum + ((long) (thisWords)[(10)] & 0xFFFFFFFFL) +
        		((long) (thatWords)[(10)] & 0xFFFFFFFFL);
        sum = carry >>> 32;
        carry = sum + ((long) (thisWords)[(11)] & 0xFFFFFFFFL) +
        		((long) (thatWords)[(11)] & 0xFFFFFFFFL);
        sum = carry >>> 32;
        carry = sum + ((long) (thisWords)[(12)] & 0xFFFFFFFFL) +
        		((long) (thatWords)[(12)] & 0xFFFFFFFFL);
        sum = carry >>> 32;
        carry = sum + ((long) (thisWords)[(13)] & 0xFFFFFFFFL) +
        		((long) (thatWords)[(13)] & 0xFFFFFFFFL);
        sum = carry >>> 32;
        carry = sum + ((long) (thisWords)[(14)] & 0xFFFFFFFFL) +
        		((long) (thatWords)[(14)] & 0xFFFFFFFFL);
        sum = carry >>> 32;
        carry = sum + ((long) (thisWords)[(15)] & 0xFFFFFFFFL) +
        		((long) (thatWords)[(15)] & 0xFFFFFFFFL);
        sum = carry >>> 32;
        carry = sum + ((long) (thisWords)[(16)] & 0xFFFFFFFFL) +
        		((long) (thatWords)[(16)] & 0xFFFFFFFFL);
        sum = carry >>> 32;
        carry = sum + ((long) (thisWords)[(17)] & 0xFFFFFFFFL) +
        		((long) (thatWords)[(17)] & 0xFFFFFFFFL);
        sum = carry >>> 32;
        carry = sum + ((long) (thisWords)[(18)] & 0xFFFFFFFFL) +
        		((long) (thatWords)[(18)] & 0xFFFFFFFFL);
        sum = carry >>> 32;
        // Unlike montgomeryAddLowAndShift, word 19 of that is included here, and words 20 to 37 of
        // both operands are added.
        carry = sum + ((long) (thisWords)[(19)] & 0xFFFFFFFFL) +
        		((long) (thatWords)[(19)] & 0xFFFFFFFFL);
        (thisWords)[(0)] = (int) carry;
        // From here on, the sum for word 19 + k goes to word k. Each write follows the reads it
        // depends on, so that may be this same object.
        sum = carry >>> 32;
        carry = sum + ((long) (thisWords)[(20)] & 0xFFFFFFFFL) +
        		((long) (thatWords)[(20)] & 0xFFFFFFFFL);
        (thisWords)[(1)] = (int) carry;
        sum = carry >>> 32;
        carry = sum + ((long) (thisWords)[(21)] & 0xFFFFFFFFL) +
        		((long) (thatWords)[(21)] & 0xFFFFFFFFL);
        (thisWords)[(2)] = (int) carry;
        sum = carry >>> 32;
        carry = sum + ((long) (thisWords)[(22)] & 0xFFFFFFFFL) +
        		((long) (thatWords)[(22)] & 0xFFFFFFFFL);
        (thisWords)[(3)] = (int) carry;
        sum = carry >>> 32;
        carry = sum + ((long) (thisWords)[(23)] & 0xFFFFFFFFL) +
        		((long) (thatWords)[(23)] & 0xFFFFFFFFL);
        (thisWords)[(4)] = (int) carry;
        sum = carry >>> 32;
        carry = sum + ((long) (thisWords)[(24)] & 0xFFFFFFFFL) +
        		((long) (thatWords)[(24)] & 0xFFFFFFFFL);
        (thisWords)[(5)] = (int) carry;
        sum = carry >>> 32;
        carry = sum + ((long) (thisWords)[(25)] & 0xFFFFFFFFL) +
        		((long) (thatWords)[(25)] & 0xFFFFFFFFL);
        (thisWords)[(6)] = (int) carry;
        sum = carry >>> 32;
        carry = sum + ((long) (thisWords)[(26)] & 0xFFFFFFFFL) +
        		((long) (thatWords)[(26)] & 0xFFFFFFFFL);
        (thisWords)[(7)] = (int) carry;
        sum = carry >>> 32;
        carry = sum + ((long) (thisWords)[(27)] & 0xFFFFFFFFL) +
        		((long) (thatWords)[(27)] & 0xFFFFFFFFL);
        (thisWords)[(8)] = (int) carry;
        sum = carry >>> 32;
        carry = sum + ((long) (thisWords)[(28)] & 0xFFFFFFFFL) +
        		((long) (thatWords)[(28)] & 0xFFFFFFFFL);
        (thisWords)[(9)] = (int) carry;
        sum = carry >>> 32;
        carry = sum + ((long) (thisWords)[(29)] & 0xFFFFFFFFL) +
        		((long) (thatWords)[(29)] & 0xFFFFFFFFL);
        (thisWords)[(10)] = (int) carry;
        sum = carry >>> 32;
        carry = sum + ((long) (thisWords)[(30)] & 0xFFFFFFFFL) +
        		((long) (thatWords)[(30)] & 0xFFFFFFFFL);
        (thisWords)[(11)] = (int) carry;
        sum = carry >>> 32;
        carry = sum + ((long) (thisWords)[(31)] & 0xFFFFFFFFL) +
        		((long) (thatWords)[(31)] & 0xFFFFFFFFL);
        (thisWords)[(12)] = (int) carry;
        sum = carry >>> 32;
        carry = sum + ((long) (thisWords)[(32)] & 0xFFFFFFFFL) +
        		((long) (thatWords)[(32)] & 0xFFFFFFFFL);
        (thisWords)[(13)] = (int) carry;
        sum = carry >>> 32;
        carry = sum + ((long) (thisWords)[(33)] & 0xFFFFFFFFL) +
        		((long) (thatWords)[(33)] & 0xFFFFFFFFL);
        (thisWords)[(14)] = (int) carry;
        sum = carry >>> 32;
        carry = sum + ((long) (thisWords)[(34)] & 0xFFFFFFFFL) +
        		((long) (thatWords)[(34)] & 0xFFFFFFFFL);
        (thisWords)[(15)] = (int) carry;
        sum = carry >>> 32;
        carry = sum + ((long) (thisWords)[(35)] & 0xFFFFFFFFL) +
        		((long) (thatWords)[(35)] & 0xFFFFFFFFL);
        (thisWords)[(16)] = (int) carry;
        sum = carry >>> 32;
        carry = sum + ((long) (thisWords)[(36)] & 0xFFFFFFFFL) +
        		((long) (thatWords)[(36)] & 0xFFFFFFFFL);
        (thisWords)[(17)] = (int) carry;
        sum = carry >>> 32;
        carry = sum + ((long) (thisWords)[(37)] & 0xFFFFFFFFL) +
        		((long) (thatWords)[(37)] & 0xFFFFFFFFL);
        (thisWords)[(18)] = (int) carry;
        (thisWords)[(19)] = (int) (carry >>> 32);
        // Returns this, now holding the shifted sum; that is left unchanged unless it is the same
        // object.
        return helper;
    }

    @Override
    public final int compareTo(Object o) {
        // Orders by the unsigned magnitude of words 19 down to 0, ignoring the negative flag. An
        // argument that is not a WordInteger throws ClassCastException.
        return compareMagnitude((WordInteger)o);
    }

    @Override
    public final Object clone() throws CloneNotSupportedException {
        // Does not call Object.clone. It returns the same truncated 20-word copy as duplicate, so
        // no CloneNotSupportedException is thrown here.
        return copyTruncated();
    }
}
