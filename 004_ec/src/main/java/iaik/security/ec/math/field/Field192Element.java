/*
 * Fixed-width unsigned arithmetic on little-endian arrays of 32-bit words, with the least
 * significant word first and every carry or borrow carried in a long after masking with LONG_MASK.
 * Add, subtract and the left shifts read at most the low five words of an operand and write six
 * words. Multiply and square build a fresh ten-word product, which montgomeryAddLowAndShift or
 * montgomeryAddAndShift fold back down to six words by adding and dropping the low words. Several
 * operations go through a static helper that writes into a target z; the Assign variant passes
 * this as target, and the returning variant passes a freshly allocated element. Instances share no
 * state beyond their own words array, but multiply, square and multiplyAdd replace that array, so
 * methods that index words 6 to 9 need a ten-word product from a prior call.
 */
package iaik.security.ec.math.field;

import java.math.BigInteger;

/**
 * Word-level arithmetic on values held in six 32-bit words, with
 * ten-word intermediate results for products.
 */
final class Field192Element extends WordInteger
{
    /**
     * ANDing a sign-extended int with this mask gives its unsigned 32-bit value as a long, so -1
     * becomes 4294967295 and sums of two words cannot go negative.
     */
    private static final long LONG_MASK = 0xffffffffL;

    /**
     * Multi-word shifts pair a shift by n with a shift by WORD_SIZE - n, which moves the bits that
     * cross into the neighbouring word.
     */
    private static final int WORD_SIZE = 32;

    /**
     * Length of every array allocated here except the ten-word products and multiplyAdd's
     * five-word array; wordCount reports this figure regardless of the actual array length.
     */
    private static final int WORDS_IN_192BIT = 6;

    /**
     * Leaves words unassigned; only square and multiply use it, and their helpers always install a
     * new ten-word array before returning.
     */
    private Field192Element()
    {
        // empty constructor
    }


    Field192Element(int[] words)
    {
        // The caller's array is adopted by reference, so later destructive operations on this
        // element write into that same array.
        this.words = words;
    }


    Field192Element(BigInteger b)
    {
        // A zero BigInteger gets an explicit six-word all-zero array instead of going through
        // fromBytes.
        if (b.signum() != 0) {
            words = fromBytes(b.toByteArray());
        } else {
            words = new int[WORDS_IN_192BIT];
        }
    }


    Field192Element(byte[] payload)
    {
        // The byte payload is decoded by the inherited fromBytes.
        words = fromBytes(payload);
    }


    @Override
    public final int wordCount()
    {
        // Stays six even after multiply or square has left a ten-word array in words.
        return WORDS_IN_192BIT;
    }


    /**
     * Propagates the carry of the low five words of <b>this</b> + <b>a</b>
     * through the upper words of <b>this</b>, destructively.
     *
     * @param      a the value whose low words are added
     */
    @Override
    public final void montgomeryAddLowAndShift(WordInteger a)
    {
        // Words 0 to 4 of a are used and words 6 to 9 of this are read, so this must hold a
        // ten-word product; words 6 to 9 themselves are never rewritten and keep their old values.
        int[] aWords = a.words;

        long x;
        // This chain keeps only the carry: the low 32 bits of each sum of words 0 to 4 are thrown
        // away.
        x = (words[0] & LONG_MASK) + (aWords[0] & LONG_MASK);
        x = (x >>> 32) + (words[1] & LONG_MASK) + (aWords[1] & LONG_MASK);
        x = (x >>> 32) + (words[2] & LONG_MASK) + (aWords[2] & LONG_MASK);
        x = (x >>> 32) + (words[3] & LONG_MASK) + (aWords[3] & LONG_MASK);
        x = (x >>> 32) + (words[4] & LONG_MASK) + (aWords[4] & LONG_MASK);
        // Word 5 of this plus the carry out of words 0 to 4 becomes the new word 0, so the value
        // moves down by five words; for example, a carry of 1 into a word 5 of 0xFFFFFFFF gives x
        // = 2^32, word 0 = 0, and a carry of 1 into word 6.
        x = (x >>> 32) + (words[5] & LONG_MASK);

        words[0] = (int) x;
        // Words 6 to 9 move down to positions 1 to 4, each with the incoming carry.
        x = (x >>> 32) + (words[6] & LONG_MASK);
        words[1] = (int) x;
        x = (x >>> 32) + (words[7] & LONG_MASK);
        words[2] = (int) x;
        x = (x >>> 32) + (words[8] & LONG_MASK);
        words[3] = (int) x;
        x = (x >>> 32) + (words[9] & LONG_MASK);
        words[4] = (int) x;
        // The final carry, at most 1 because each step adds one word to a carry of at most 1,
        // becomes the top word.
        words[5] = (int) (x >>> 32);
    }


    /**
     * z may be the same object as x or y, because each index is read before it is written at that
     * same index.
     */
    private static void addInto(Field192Element z, Field192Element x,
                                WordInteger y)
    {
        int[] zWords = z.words;
        int[] xWords = x.words;
        int[] yWords = y.words;

        // The sum of two masked words is at most 2^33 - 2, so the carry shifted down for the next
        // word is 0 or 1.
        long addend = (xWords[0] & LONG_MASK) + (yWords[0] & LONG_MASK);
        zWords[0] = (int) addend;
        addend = (addend >>> 32) + (xWords[1] & LONG_MASK) + (yWords[1] & LONG_MASK);
        zWords[1] = (int) addend;
        addend = (addend >>> 32) + (xWords[2] & LONG_MASK) + (yWords[2] & LONG_MASK);
        zWords[2] = (int) addend;
        addend = (addend >>> 32) + (xWords[3] & LONG_MASK) + (yWords[3] & LONG_MASK);
        zWords[3] = (int) addend;
        addend = (addend >>> 32) + (xWords[4] & LONG_MASK) + (yWords[4] & LONG_MASK);
        zWords[4] = (int) addend;
        // A carry out of word 5 is lost in the int cast, so the sum wraps modulo 2^192; for
        // example, all ones plus 1 gives zero.
        zWords[5] = (int) ((addend >>> 32) + (xWords[5] & LONG_MASK) +
                        (yWords[5] & LONG_MASK));
    }


    /**
     * Adds another value to <b>this</b> destructively.
     *
     * @param      a the value to add
     */
    @Override
    public final void addAssign(WordInteger a)
    {
        addInto(this, this, a);
    }


    private static void subtractInto(Field192Element z, Field192Element x,
                                     WordInteger y)
    {
        int[] zWords = z.words;
        int[] xWords = x.words;
        int[] yWords = y.words;

        // The difference can be negative; the signed shift >> 32 turns it into a borrow of -1 or 0
        // for the next word, so 0 - 1 leaves word 0 as 0xFFFFFFFF and passes -1 upward.
        long total = (xWords[0] & LONG_MASK) - (yWords[0] & LONG_MASK);
        zWords[0] = (int) total;
        total = (total >> 32) + (xWords[1] & LONG_MASK) - (yWords[1] & LONG_MASK);
        zWords[1] = (int) total;
        total = (total >> 32) + (xWords[2] & LONG_MASK) - (yWords[2] & LONG_MASK);
        zWords[2] = (int) total;
        total = (total >> 32) + (xWords[3] & LONG_MASK) - (yWords[3] & LONG_MASK);
        zWords[3] = (int) total;
        total = (total >> 32) + (xWords[4] & LONG_MASK) - (yWords[4] & LONG_MASK);
        zWords[4] = (int) total;
        total = (total >> 32) + (xWords[5] & LONG_MASK) - (yWords[5] & LONG_MASK);
        zWords[5] = (int) total;
        // A borrow still pending after word 5 means x was smaller than y; z then holds the wrapped
        // two's-complement value and the inherited negative flag is set.
        z.negative = (total < 0);
    }


    /**
     * Subtracts another value from <b>this</b>.
     *
     * @param      a the value to subtract
     */
    @Override
    public final void subtractAssign(WordInteger a)
    {
        subtractInto(this, this, a);
    }


    /**
     * Schoolbook product of words 0 to 4 of x and y into ten words; word 5 of either operand is
     * never read.
     */
    private static void multiplyInto(Field192Element z, Field192Element x,
                                     Field192Element y)
    {
        int[] xWords = x.words;
        int[] yWords = y.words;
        // The product goes into a fresh array that is assigned to z only at the end, so z may be
        // the same object as x or y.
        int[] our = new int[10];
        // Row 0 writes straight into the empty array: carry plus a product is at most (2^32 - 1) +
        // (2^32 - 1)^2 = 2^64 - 2^32, which still fits in an unsigned long read with >>>.
        long product = (xWords[0] & LONG_MASK) * (yWords[0] & LONG_MASK);
        long carry = 0;
        our[0] = (int) product;
        carry = product >>> 32;

        product = (xWords[0] & LONG_MASK) * (yWords[1] & LONG_MASK);
        carry += product;
        our[1] = (int) carry;
        carry = carry >>> 32;

        product = (xWords[0] & LONG_MASK) * (yWords[2] & LONG_MASK);
        carry += product;
        our[2] = (int)carry;
        carry = carry >>> 32;

        product = (xWords[0] & LONG_MASK) * (yWords[3] & LONG_MASK);
        carry += product;
        our[3] = (int)carry;
        carry = carry >>> 32;

        product = (xWords[0] & LONG_MASK) * (yWords[4] & LONG_MASK);
        carry += product;
        our[4] = (int)carry;
        // The remaining carry of row 0 becomes word 5, the column just above x0·y4.
        our[5] = (int)(carry >>> 32);

        // Rows 1 to 4 add x_i·y_j into column i + j, splitting the product into its low and high
        // halves so that the existing word, the low half and the carry stay well under 2^64 when
        // added.
        product = (xWords[1] & LONG_MASK) * (yWords[0] & LONG_MASK);
        long addend = (our[1] & LONG_MASK) + (product & LONG_MASK);
        // The carry for the next column is the overflow of the addend plus the high half of the
        // product, which stays within 32 bits plus a small overflow.
        carry = (addend >>> 32) + (product >>> 32);
        our[1] = (int)addend;

        product = (xWords[1] & LONG_MASK) * (yWords[1] & LONG_MASK);
        addend = (our[2] & LONG_MASK) + (product & LONG_MASK) + carry;
        carry = (addend >>> 32) + (product >>> 32);
        our[2] = (int)addend;

        product = (xWords[1] & LONG_MASK) * (yWords[2] & LONG_MASK);
        addend = (our[3] & LONG_MASK) + (product & LONG_MASK) + carry;
        carry = (addend >>> 32) + (product >>> 32);
        our[3] = (int)addend;

        product = (xWords[1] & LONG_MASK) * (yWords[3] & LONG_MASK);
        addend = (our[4] & LONG_MASK) + (product & LONG_MASK) + carry;
        carry = (addend >>> 32) + (product >>> 32);
        our[4] = (int)addend;

        product = (xWords[1] & LONG_MASK) * (yWords[4] & LONG_MASK);
        addend = (our[5] & LONG_MASK) + (product & LONG_MASK) + carry;
        carry = (addend >>> 32) + (product >>> 32);
        our[5] = (int)addend;
        // The last carry of row 1 starts column 6, which no earlier row has written.
        our[6] = (int)carry;

        product = (xWords[2] & LONG_MASK) * (yWords[0] & LONG_MASK);
        addend = (our[2] & LONG_MASK) + (product & LONG_MASK);
        carry = (addend >>> 32) + (product >>> 32);
        our[2] = (int)addend;

        product = (xWords[2] & LONG_MASK) * (yWords[1] & LONG_MASK);
        addend = (our[3] & LONG_MASK) + (product & LONG_MASK) + carry;
        carry = (addend >>> 32) + (product >>> 32);
        our[3] = (int)addend;

        product = (xWords[2] & LONG_MASK) * (yWords[2] & LONG_MASK);
        addend = (our[4] & LONG_MASK) + (product & LONG_MASK) + carry;
        carry = (addend >>> 32) + (product >>> 32);
        our[4] = (int)addend;

        product = (xWords[2] & LONG_MASK) * (yWords[3] & LONG_MASK);
        addend = (our[5] & LONG_MASK) + (product & LONG_MASK) + carry;
        carry = (addend >>> 32) + (product >>> 32);
        our[5] = (int)addend;

        product = (xWords[2] & LONG_MASK) * (yWords[4] & LONG_MASK);
        addend = (our[6] & LONG_MASK) + (product & LONG_MASK) + carry;
        carry = (addend >>> 32) + (product >>> 32);
        our[6] = (int)addend;
        // As in row 1, the last carry of the row opens the next untouched column.
        our[7] = (int)carry;

        product = (xWords[3] & LONG_MASK) * (yWords[0] & LONG_MASK);
        addend = (our[3] & LONG_MASK) + (product & LONG_MASK);
        carry = (addend >>> 32) + (product >>> 32);
        our[3] = (int)addend;

        product = (xWords[3] & LONG_MASK) * (yWords[1] & LONG_MASK);
        addend = (our[4] & LONG_MASK) + (product & LONG_MASK) + carry;
        carry = (addend >>> 32) + (product >>> 32);
        our[4] = (int)addend;

        product = (xWords[3] & LONG_MASK) * (yWords[2] & LONG_MASK);
        addend = (our[5] & LONG_MASK) + (product & LONG_MASK) + carry;
        carry = (addend >>> 32) + (product >>> 32);
        our[5] = (int)addend;

        product = (xWords[3] & LONG_MASK) * (yWords[3] & LONG_MASK);
        addend = (our[6] & LONG_MASK) + (product & LONG_MASK) + carry;
        carry = (addend >>> 32) + (product >>> 32);
        our[6] = (int)addend;

        product = (xWords[3] & LONG_MASK) * (yWords[4] & LONG_MASK);
        addend = (our[7] & LONG_MASK) + (product & LONG_MASK) + carry;
        carry = (addend >>> 32) + (product >>> 32);
        our[7] = (int)addend;
        our[8] = (int)carry;


        product = (xWords[4] & LONG_MASK) * (yWords[0] & LONG_MASK);
        addend = (our[4] & LONG_MASK) + (product & LONG_MASK);
        carry = (addend >>> 32) + (product >>> 32);
        our[4] = (int)addend;

        product = (xWords[4] & LONG_MASK) * (yWords[1] & LONG_MASK);
        addend = (our[5] & LONG_MASK) + (product & LONG_MASK) + carry;
        carry = (addend >>> 32) + (product >>> 32);
        our[5] = (int)addend;

        product = (xWords[4] & LONG_MASK) * (yWords[2] & LONG_MASK);
        addend = (our[6] & LONG_MASK) + (product & LONG_MASK) + carry;
        carry = (addend >>> 32) + (product >>> 32);
        our[6] = (int)addend;

        product = (xWords[4] & LONG_MASK) * (yWords[3] & LONG_MASK);
        addend = (our[7] & LONG_MASK) + (product & LONG_MASK) + carry;
        carry = (addend >>> 32) + (product >>> 32);
        our[7] = (int)addend;

        product = (xWords[4] & LONG_MASK) * (yWords[4] & LONG_MASK);
        addend = (our[8] & LONG_MASK) + (product & LONG_MASK) + carry;
        carry = (addend >>> 32) + (product >>> 32);
        our[8] = (int)addend;
        // Column 9 receives the final carry; a product of two five-word values always fits in ten
        // words.
        our[9] = (int)carry;

        // Only z's reference changes, so any other holder of z's old array still sees the old
        // value.
        z.words = our;
    }


    /**
     * Multiplies the low five words of <b>this</b> by those of another value
     * destructively.
     *
     * @param      a the value to multiply with
     */
    @Override
    public final void multiplyAssign(WordInteger a)
    {
        // a must be a Field192Element or the cast throws ClassCastException; afterwards this holds
        // ten words.
        multiplyInto(this, this, (Field192Element)a);
    }


    /**
     * Computes x·x with the same row layout as multiplyInto, forming each cross product x_i·x_j
     * separately in both rows rather than doubling it once.
     */
    private static void squareInto(Field192Element z, Field192Element x)
    {
        int[] xWords = x.words;

        // As in multiplyInto, the fresh array lets z be x itself, which squareAssign relies on.
        int[] our = new int[10];
        long product = (xWords[0] & LONG_MASK) * (xWords[0] & LONG_MASK);
        long carry = 0;
        our[0] = (int) product;
        carry = product >>> 32;

        product = (xWords[0] & LONG_MASK) * (xWords[1] & LONG_MASK);
        carry += product;
        our[1] = (int) carry;
        carry = carry >>> 32;

        product = (xWords[0] & LONG_MASK) * (xWords[2] & LONG_MASK);
        carry += product;
        our[2] = (int)carry;
        carry = carry >>> 32;

        product = (xWords[0] & LONG_MASK) * (xWords[3] & LONG_MASK);
        carry += product;
        our[3] = (int)carry;
        carry = carry >>> 32;

        product = (xWords[0] & LONG_MASK) * (xWords[4] & LONG_MASK);
        carry += product;
        our[4] = (int)carry;
        our[5] = (int)(carry >>> 32);

        product = (xWords[1] & LONG_MASK) * (xWords[0] & LONG_MASK);
        long addend = (our[1] & LONG_MASK) + (product & LONG_MASK);
        carry = (addend >>> 32) + (product >>> 32);
        our[1] = (int)addend;

        product = (xWords[1] & LONG_MASK) * (xWords[1] & LONG_MASK);
        addend = (our[2] & LONG_MASK) + (product & LONG_MASK) + carry;
        carry = (addend >>> 32) + (product >>> 32);
        our[2] = (int)addend;

        product = (xWords[1] & LONG_MASK) * (xWords[2] & LONG_MASK);
        addend = (our[3] & LONG_MASK) + (product & LONG_MASK) + carry;
        carry = (addend >>> 32) + (product >>> 32);
        our[3] = (int)addend;

        product = (xWords[1] & LONG_MASK) * (xWords[3] & LONG_MASK);
        addend = (our[4] & LONG_MASK) + (product & LONG_MASK) + carry;
        carry = (addend >>> 32) + (product >>> 32);
        our[4] = (int)addend;

        product = (xWords[1] & LONG_MASK) * (xWords[4] & LONG_MASK);
        addend = (our[5] & LONG_MASK) + (product & LONG_MASK) + carry;
        carry = (addend >>> 32) + (product >>> 32);
        our[5] = (int)addend;
        our[6] = (int)carry;


        product = (xWords[2] & LONG_MASK) * (xWords[0] & LONG_MASK);
        addend = (our[2] & LONG_MASK) + (product & LONG_MASK);
        carry = (addend >>> 32) + (product >>> 32);
        our[2] = (int)addend;

        product = (xWords[2] & LONG_MASK) * (xWords[1] & LONG_MASK);
        addend = (our[3] & LONG_MASK) + (product & LONG_MASK) + carry;
        carry = (addend >>> 32) + (product >>> 32);
        our[3] = (int)addend;

        product = (xWords[2] & LONG_MASK) * (xWords[2] & LONG_MASK);
        addend = (our[4] & LONG_MASK) + (product & LONG_MASK) + carry;
        carry = (addend >>> 32) + (product >>> 32);
        our[4] = (int)addend;

        product = (xWords[2] & LONG_MASK) * (xWords[3] & LONG_MASK);
        addend = (our[5] & LONG_MASK) + (product & LONG_MASK) + carry;
        carry = (addend >>> 32) + (product >>> 32);
        our[5] = (int)addend;

        product = (xWords[2] & LONG_MASK) * (xWords[4] & LONG_MASK);
        addend = (our[6] & LONG_MASK) + (product & LONG_MASK) + carry;
        carry = (addend >>> 32) + (product >>> 32);
        our[6] = (int)addend;
        our[7] = (int)carry;


        product = (xWords[3] & LONG_MASK) * (xWords[0] & LONG_MASK);
        addend = (our[3] & LONG_MASK) + (product & LONG_MASK);
        carry = (addend >>> 32) + (product >>> 32);
        our[3] = (int)addend;

        product = (xWords[3] & LONG_MASK) * (xWords[1] & LONG_MASK);
        addend = (our[4] & LONG_MASK) + (product & LONG_MASK) + carry;
        carry = (addend >>> 32) + (product >>> 32);
        our[4] = (int)addend;

        product = (xWords[3] & LONG_MASK) * (xWords[2] & LONG_MASK);
        addend = (our[5] & LONG_MASK) + (product & LONG_MASK) + carry;
        carry = (addend >>> 32) + (product >>> 32);
        our[5] = (int)addend;

        product = (xWords[3] & LONG_MASK) * (xWords[3] & LONG_MASK);
        addend = (our[6] & LONG_MASK) + (product & LONG_MASK) + carry;
        carry = (addend >>> 32) + (product >>> 32);
        our[6] = (int)addend;

        product = (xWords[3] & LONG_MASK) * (xWords[4] & LONG_MASK);
        addend = (our[7] & LONG_MASK) + (product & LONG_MASK) + carry;
        carry = (addend >>> 32) + (product >>> 32);
        our[7] = (int)addend;
        our[8] = (int)carry;


        product = (xWords[4] & LONG_MASK) * (xWords[0] & LONG_MASK);
        addend = (our[4] & LONG_MASK) + (product & LONG_MASK);
        carry = (addend >>> 32) + (product >>> 32);
        our[4] = (int)addend;

        product = (xWords[4] & LONG_MASK) * (xWords[1] & LONG_MASK);
        addend = (our[5] & LONG_MASK) + (product & LONG_MASK) + carry;
        carry = (addend >>> 32) + (product >>> 32);
        our[5] = (int)addend;

        product = (xWords[4] & LONG_MASK) * (xWords[2] & LONG_MASK);
        addend = (our[6] & LONG_MASK) + (product & LONG_MASK) + carry;
        carry = (addend >>> 32) + (product >>> 32);
        our[6] = (int)addend;

        product = (xWords[4] & LONG_MASK) * (xWords[3] & LONG_MASK);
        addend = (our[7] & LONG_MASK) + (product & LONG_MASK) + carry;
        carry = (addend >>> 32) + (product >>> 32);
        our[7] = (int)addend;

        product = (xWords[4] & LONG_MASK) * (xWords[4] & LONG_MASK);
        addend = (our[8] & LONG_MASK) + (product & LONG_MASK) + carry;
        carry = (addend >>> 32) + (product >>> 32);
        our[8] = (int)addend;
        our[9] = (int)carry;

        // z gets the ten-word square; x's array is unchanged.
        z.words = our;
    }


    /**
     * Multiply-accumulate step with one machine word: the low five words of
     * the running product are added into b, and the two top words replace the
     * words of <b>this</b>.
     *
     * @param      a one machine word
     * @param      b the value to add to; it is modified and returned
     * @return     b
     */
    @Override
    public final WordInteger multiplyAdd(long a, WordInteger b)
    {
        // The arithmetic keeps each w·a plus two 32-bit terms under 2^64 only when a is below
        // 2^32.
        int[] our = new int[5];

        long w0 = words[0] & LONG_MASK;
        long w1 = words[1] & LONG_MASK;
        long w2 = words[2] & LONG_MASK;
        long w3 = words[3] & LONG_MASK;
        long w4 = words[4] & LONG_MASK;

        long product = w0 * a;
        int c0 = (int)product;
        long carry = product >>> 32;
        // Each column j adds this's word j - 1 along with w_j·a, so c0 to c6 are the digits of
        // this·a plus this shifted up one word; for this = 1 and a = 3, c0 = 3 and c1 = 1, which
        // is 3 + 2^32.
        product = w0 + (w1 * a) + carry;
        int c1 = (int)product;
        carry = w1 + (w2 * a) + (product >>> 32);
        int c2 = (int)carry;
        carry = w2 + (w3 * a) + (carry >>> 32);
        int c3 = (int)carry;
        carry = w3 + (w4 * a) + (carry >>> 32);
        int c4 = (int)carry;
        carry = w4 + (carry >>> 32);
        int c5 = (int)carry;
        int c6 = (int)(carry >>> 32);
        // Only the top two digits stay in this, as a new five-word array; the old array is left as
        // it was.
        our[0] = c5;
        our[1] = c6;
        words = our;

        // c0 to c4 are added into words 0 to 4 of b, with the carry running into word 5; b needs
        // at least six words and the carry out of word 5 is dropped.
        carry = (b.words[0] & LONG_MASK) + (c0 & LONG_MASK);
        b.words[0] = (int)carry;
        carry = (carry >>> 32) + (b.words[1] & LONG_MASK) + (c1 & LONG_MASK);
        b.words[1] = (int)carry;
        carry = (carry >>> 32) + (b.words[2] & LONG_MASK) + (c2 & LONG_MASK);
        b.words[2] = (int)carry;
        carry = (carry >>> 32) + (b.words[3] & LONG_MASK) + (c3 & LONG_MASK);
        b.words[3] = (int)carry;
        carry = (carry >>> 32) + (b.words[4] & LONG_MASK) + (c4 & LONG_MASK);
        b.words[4] = (int)carry;
        carry = (carry >>> 32) + (b.words[5] & LONG_MASK);
        b.words[5] = (int)carry;

        return b;
    }


    /**
     * Tells whether or not the low five words of <b>this</b> hold the value one.
     *
     * @return     true if the low five words of <b>this</b> are one, false otherwise
     */
    @Override
    public final boolean isOne()
    {
        // Word 5 and any words above it are not examined.
        if (words[0] == 1 && words[1] == 0 && words[2] == 0
                    && words[3] == 0 && words[4] == 0) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Tells whether or not the low five words of <b>this</b> are all zero.
     *
     * @return     true if the low five words of <b>this</b> are zero, false otherwise
     */
    @Override
    public final boolean isZero()
    {
        if (words[0] == 0 && words[1] == 0 && words[2] == 0
                    && words[3] == 0 && words[4] == 0) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * y must be between 1 and 31: Java takes int shift distances mod 32, so y = 0 would make
     * rshift 32 and OR each lower word in unshifted.
     */
    private static void shiftLeftInto(Field192Element z, Field192Element x,
                                      int y)
    {
        int[] zWords = z.words;
        int[] xWords = x.words;
        int rshift = WORD_SIZE - y;
        // Words are written from the top down, so each zWords[k] reads xWords[k] and xWords[k - 1]
        // before either is overwritten, even when z is x.
        zWords[5] = xWords[4] >>> rshift;
        zWords[4] = (xWords[4] << y) | (xWords[3] >>> rshift);
        zWords[3] = (xWords[3] << y) | (xWords[2] >>> rshift);
        zWords[2] = (xWords[2] << y) | (xWords[1] >>> rshift);
        zWords[1] = (xWords[1] << y) | (xWords[0] >>> rshift);
        // Bits leaving word 4 go into word 5, which is never read from x; for y = 4 and xWords[4]
        // = 0xF0000000, zWords[5] = 0xF.
        zWords[0] = (xWords[0] << y);
    }


    /**
     * Shifts the low five words of <b>this</b> left by <b>i</b> bits destructively.
     *
     * @param      i the number of bits to shift by
     */
    @Override
    public final void shiftLeftAssign(int i)
    {
        shiftLeftInto(this, this, i);
    }


    /**
     * Shifts this object left destructively, clearing words 6 to 9 first.
     *
     * @param    i how far to shift
     */
    @Override
    public final void shiftLeftWideAssign(int i)
    {
        // nWords is the whole-word part of i (i = 40 gives 1), and nBits is the within-word
        // remainder that BIT_INDEX_MASK keeps.
        int nWords = i >>> 5;
        int nBits = i & BIT_INDEX_MASK;

        // Indexing up to word 9 requires a ten-word array, such as a product from multiply or
        // square.
        words[9] = 0;
        words[8] = 0;
        words[7] = 0;
        words[6] = 0;

        if (nBits > 0) {
            final int rshift = WORD_SIZE - nBits;
            // The bits shifted out of word 4 land in word nWords + 5, which stays inside a
            // ten-word array only while nWords is at most 4.
            words[nWords + 5] = words[4] >>> rshift;

            // dst starts at or above src and both move down together, so each source word is read
            // before the loop overwrites it.
            for (int src = 4, dst = nWords + 4; dst > nWords; src--, dst--) {
                words[dst] = (words[src] << nBits) | (words[src - 1] >>> rshift);
            }

            words[nWords] = words[0] << nBits;

        } else {
            // A whole-word move with no bit shift, copied high to low for the same reason as the
            // loop.
            words[nWords + 4] = words[4];
            words[nWords + 3] = words[3];
            words[nWords + 2] = words[2];
            words[nWords + 1] = words[1];
            words[nWords + 0] = words[0];
        }

        // The nWords vacated low words are zeroed.
        for (int i2 = 0; i2 < nWords; i2++) {
            words[i2] = 0;
        }
    }


    private static void doubleInto(Field192Element z, Field192Element x)
    {
        int[] zWords = z.words;
        int[] xWords = x.words;
        // The one-bit case of shiftLeftInto, written top down so z may be x; bit 31 of word 4
        // becomes word 5.
        zWords[5] = (xWords[4] >>> (WORD_SIZE - 1));
        zWords[4] = (xWords[4] << 1) | (xWords[3] >>> (WORD_SIZE - 1));
        zWords[3] = (xWords[3] << 1) | (xWords[2] >>> (WORD_SIZE - 1));
        zWords[2] = (xWords[2] << 1) | (xWords[1] >>> (WORD_SIZE - 1));
        zWords[1] = (xWords[1] << 1) | (xWords[0] >>> (WORD_SIZE - 1));
        zWords[0] = (xWords[0] << 1);
    }


    /**
     * Doubles the low five words of <b>this</b> destructively.
     */
    @Override
    public final void doubleAssign()
    {
        doubleInto(this, this);
    }


    /**
     * Shifts <b>this</b> left by one word.
     */
    @Override
    public final void shiftLeftWordAssign()
    {
        // Moving from the top down moves each word before the one below it overwrites its slot;
        // the old word 5 is discarded and word 0 becomes zero.
        words[5] = words[4];
        words[4] = words[3];
        words[3] = words[2];
        words[2] = words[1];
        words[1] = words[0];
        words[0] = 0;
    }

    /**
     * Shifts <b>this</b> right by <b>i</b> bits destructively.
     */
    @Override
    public final void shiftRightAssign(int i)
    {
        // i must be between 1 and 31: with i = 0, rshift is 32, which Java treats as 0, so each
        // higher word would be ORed in whole.
        int small = i & BIT_INDEX_MASK;
        int rshift = WORD_SIZE - small;
        // Words are updated from the bottom up, so each words[k + 1] is still unshifted when its
        // low bits are moved into word k.
        words[0] = (words[0] >>> i) | (words[1] << rshift);
        words[1] = (words[1] >>> i) | (words[2] << rshift);
        words[2] = (words[2] >>> i) | (words[3] << rshift);
        words[3] = (words[3] >>> i) | (words[4] << rshift);
        words[4] = (words[4] >>> i) | (words[5] << rshift);
        words[5] >>>= i;
    }


    /**
     * Shifts <b>this</b> right by one bit destructively.
     */
    @Override
    public final void halveAssign()
    {
        words[0] = (words[0] >>> 1) | (words[1] << (WORD_SIZE - 1));
        words[1] = (words[1] >>> 1) | (words[2] << (WORD_SIZE - 1));
        words[2] = (words[2] >>> 1) | (words[3] << (WORD_SIZE - 1));
        words[3] = (words[3] >>> 1) | (words[4] << (WORD_SIZE - 1));
        words[4] = (words[4] >>> 1) | (words[5] << (WORD_SIZE - 1));
        // Word 5 is shifted with zero fill, so the value is halved with rounding down; bit 0 of
        // word 0 is lost.
        words[5] >>>= 1;
    }


    /**
     * Shifts <b>this</b> right by one word, clearing the top word.
     */
    @Override
    public final void shiftRightWordAssign()
    {
        // Going from the bottom up copies each word before it is overwritten; the old word 0 is
        // discarded.
        words[0] = words[1];
        words[1] = words[2];
        words[2] = words[3];
        words[3] = words[4];
        words[4] = words[5];
        words[5] = 0;
    }


    /**
     * Compares <b>this</b> to another object for equality
     *
     * @return     true if the low five words of <b>this</b> and o are equal
     */
    @Override
    public final boolean equals(Object o) {
        // The cast throws ClassCastException for objects of any other class, and a null o fails at
        // z.words.
        Field192Element z = (Field192Element)o;
        int[] zWords = z.words;
        // Only words 0 to 4 take part, so values differing only in word 5 compare as equal.
        if (words[0] == zWords[0]
                    && words[1] == zWords[1]
                    && words[2] == zWords[2]
                    && words[3] == zWords[3]
                    && words[4] == zWords[4]) {
            return true;
        } else {
            return false;
        }
    }


    @Override
    final int getWord(int fromBit)
    {
        // Any word index other than 4 returns word 5 unchanged; only index 4 combines words 4 and
        // 5.
        int wNo = fromBit >>> 5;
        if (wNo != 4) {
            return words[5];
        } else {
            // For fromBit = 136, rem is 8: the low 8 bits of words[5] become bits 24 to 31 and
            // words[4] >>> 8 fills bits 0 to 23, giving the 32 bits starting at bit 136.
            int rem = fromBit & 31;
            // words[5] is shifted as a long, so when rem is 0 none of it is left and the result is
            // words[4].
            return (int) ((long) words[5] << (32-rem)) | (words[4] >>> rem);
        }
    }


    /**
     * Creates a copy of the low five words of <b>this</b>.
     *
     * @return     a copy of the low five words of <b>this</b>
     */
    private Field192Element copyValue()
    {
        // The copy is always six words with word 5 zero, even when this holds a ten-word product,
        // so it cannot be passed to methods that index words 6 to 9.
        int[] copy = new int[WORDS_IN_192BIT];
        System.arraycopy(words, 0, copy, 0, WORDS_IN_192BIT - 1);
        return new Field192Element(copy);
    }


    @Override
    public final int compareMagnitude(WordInteger z)
    {
        // Flipping the sign bit lets signed int comparison order words as unsigned: 0xFFFFFFFF
        // becomes 0x7FFFFFFF, the largest, and 0 becomes 0x80000000, the smallest.
        int aUE = words[5] ^ 0x80000000;
        int bUE = z.words[5] ^ 0x80000000;
        if (aUE < bUE)
            return -1;

        if (aUE > bUE)
            return 1;

        // Words are compared from most to least significant, and the first difference decides the
        // result, -1 or 1.
        aUE = words[4] ^ 0x80000000;
        bUE = z.words[4] ^ 0x80000000;
        if (aUE < bUE)
            return -1;

        if (aUE > bUE)
            return 1;

        aUE = words[3] ^ 0x80000000;
        bUE = z.words[3] ^ 0x80000000;
        if (aUE < bUE)
            return -1;

        if (aUE > bUE)
            return 1;

        aUE = words[2] ^ 0x80000000;
        bUE = z.words[2] ^ 0x80000000;
        if (aUE < bUE)
            return -1;

        if (aUE > bUE)
            return 1;

        aUE = words[1] ^ 0x80000000;
        bUE = z.words[1] ^ 0x80000000;
        if (aUE < bUE)
            return -1;

        if (aUE > bUE)
            return 1;

        aUE = words[0] ^ 0x80000000;
        bUE = z.words[0] ^ 0x80000000;
        if (aUE < bUE)
            return -1;

        if (aUE > bUE)
            return 1;
        // All six words are equal; the negative flag and any words above 5 are not consulted.
        return 0;
    }


    @Override
    public final WordInteger duplicate()
    {
        // Same copy as clone, with only words 0 to 4 carried over.
        return copyValue();
    }

    /**
     * Returns words 5 to 9 of <b>this</b> as a new element.
     */
    @Override
    public final WordInteger highPart()
    {
        // this must hold at least ten words; words 5 to 9 move down to positions 0 to 4 and word 5
        // of the result is zero.
        Field192Element a = this;
        int[] ourWords = new int[WORDS_IN_192BIT];
        System.arraycopy(a.words, WORDS_IN_192BIT - 1, ourWords, 0, WORDS_IN_192BIT - 1);
        return new Field192Element(ourWords);
    }


    @Override
    public final WordInteger topWord()
    {
        // For a six-word value this gives this divided by 2^160: a word 5 of 7 yields an element
        // equal to 7.
        int[] ourWords = new int[WORDS_IN_192BIT];
        ourWords[0] = words[WORDS_IN_192BIT - 1];
        return new Field192Element(ourWords);
    }

    @Override
    public final WordInteger twice()
    {
        // The result gets its own zeroed array, so this is not changed.
        Field192Element result = new Field192Element(new int[WORDS_IN_192BIT]);
        doubleInto(result, this);
        return result;
    }


    @Override
    public final WordInteger shiftLeft(int i)
    {
        // Same contract as shiftLeftAssign, including the range 1 to 31 for i, but this is left
        // unchanged.
        Field192Element result = new Field192Element(new int[WORDS_IN_192BIT]);
        shiftLeftInto(result, this, i);
        return result;
    }


    @Override
    public final WordInteger square()
    {
        // The no-argument constructor suffices because squareInto installs the ten-word array.
        Field192Element result = new Field192Element();
        squareInto(result, this);
        return result;
    }

    @Override
    public final WordInteger squareAssign()
    {
        // Squaring into this is sound because squareInto reads x.words throughout and swaps in the
        // fresh array only at the end.
        Field192Element a = this;
        Field192Element result = this;
        squareInto(result, a);
        return result;
    }


    @Override
    public final WordInteger multiply(WordInteger y)
    {
        // y must be a Field192Element; the ten-word product goes to a new element and this is not
        // changed.
        Field192Element result = new Field192Element();
        multiplyInto(result, this, (Field192Element)y);
        return result;
    }


    @Override
    public final WordInteger subtract(WordInteger y)
    {
        // The result's negative flag records whether this was smaller than y; this is not changed.
        Field192Element result = new Field192Element(new int[WORDS_IN_192BIT]);
        subtractInto(result, this, y);
        return result;
    }


    @Override
    public final WordInteger add(WordInteger y)
    {
        // The result wraps modulo 2^192 like addAssign; this is not changed.
        Field192Element result = new Field192Element(new int[WORDS_IN_192BIT]);
        addInto(result, this, y);
        return result;
    }


    @Override
    public final WordInteger montgomeryAddAndShift(WordInteger b)
    {
        // Unlike montgomeryAddLowAndShift, b contributes all ten words, so both this and b must
        // hold ten-word arrays.
        WordInteger a = b;
        WordInteger c = this;
        int[] bWords = a.words;

        long carry = (c.words[0] & LONG_MASK) + (bWords[0] & LONG_MASK);
        carry = (carry >>> 32) + (c.words[1] & LONG_MASK) + (bWords[1] & LONG_MASK);
        carry = (carry >>> 32) + (c.words[2] & LONG_MASK) + (bWords[2] & LONG_MASK);
        carry = (carry >>> 32) + (c.words[3] & LONG_MASK) + (bWords[3] & LONG_MASK);
        carry = (carry >>> 32) + (c.words[4] & LONG_MASK) + (bWords[4] & LONG_MASK);
        // As in montgomeryAddLowAndShift, the low six words of the sum are discarded, and only
        // their carry feeds the shifted-down words 6 to 9.
        carry = (carry >>> 32) + (c.words[5] & LONG_MASK) + (bWords[5] & LONG_MASK);

        // The sum of words 5 becomes word 0, and the sums of words 6 to 9 become words 1 to 4, so
        // the result sits five words lower.
        c.words[0] = (int) carry;
        carry = (carry >>> 32) + (c.words[6] & LONG_MASK) + (bWords[6] & LONG_MASK);
        c.words[1] = (int) carry;
        carry = (carry >>> 32) + (c.words[7] & LONG_MASK) + (bWords[7] & LONG_MASK);
        c.words[2] = (int) carry;
        carry = (carry >>> 32) + (c.words[8] & LONG_MASK) + (bWords[8] & LONG_MASK);
        c.words[3] = (int) carry;
        carry = (carry >>> 32) + (c.words[9] & LONG_MASK) + (bWords[9] & LONG_MASK);
        c.words[4] = (int) carry;
        // The last carry fills word 5; this is modified and returned.
        c.words[5] = (int) (carry >>> 32);

        return c;
    }


    @Override
    public final int compareTo(Object o)
    {
        // o must be a WordInteger; the ordering is the unsigned magnitude from compareMagnitude.
        WordInteger b = (WordInteger)o;
        return compareMagnitude(b);
    }


    @Override
    public final Object clone() throws CloneNotSupportedException
    {
        // copyValue declares no checked exception, so this clone never throws
        // CloneNotSupportedException and returns the same copy as duplicate.
        return copyValue();
    }

}
