/*
 * Performs fixed-length unsigned arithmetic on a 224-bit value held in the inherited words array
 * as 32-bit words, with word 0 least significant, since every carry moves from word i to word i +
 * 1. The private static helpers do the work. The Assign methods pass this as both target and
 * source, and the plain methods pass a new seven-word element, so each helper orders its reads and
 * writes so that an aliased target still sees every source word before overwriting it. Multiply
 * and square read the low six words of each operand and replace the target's array with a fresh
 * twelve-word array. The Montgomery helpers, highPart and shiftLeftWideAssign then use words 6 to
 * 11 of that wider array, folding results back into words 0 to 6. Subtraction records a final
 * borrow in the inherited negative flag, and comparison treats words as unsigned.
 */
package iaik.security.ec.math.field;

import java.math.BigInteger;

/**
 * A 224-bit field element stored as seven 32-bit words. Unreduced products
 * occupy twelve words.
 */
final class Field224Element extends WordInteger {

    /**
     * Private constructor. Leaves the word array unset.
     */
    private Field224Element() {
        // do not initialize anything
    }

    /**
     * Initializes the integer with the given
     * word array as an unsigned integer.
     *
     * @param words The word array to use as the internal storage array.
     */
    Field224Element(int[] words) {
        // Stores the reference itself, so later writes through this element change the caller's
        // array and vice versa; the array needs at least seven words, and twelve for the methods
        // that reach words 7 to 11.
        this.words = words;
    }

    /**
     * Initializes the integer with the given
     * {@link BigInteger} as an unsigned integer.
     *
     * @param b The {@link BigInteger} whose value is stored.
     */
    Field224Element(BigInteger b) {
        // A zero value gets a fresh seven-word array of zeros; any other value goes through
        // fromBytes on the big-endian two's-complement bytes that BigInteger.toByteArray returns,
        // which can start with a zero sign byte.
        this.words = b.signum() != 0 ? fromBytes(b.toByteArray()) : new int[7];
    }

    /**
     * Initializes the integer with the given
     * byte array as an unsigned integer.
     *
     * @param array The byte array whose value is stored.
     */
    Field224Element(byte[] array) {
        this.words = fromBytes(array);
    }

    /**
     * Reports seven even while a product or square has left a twelve-word array in place.
     */
    @Override
    public final int wordCount() {
        return 7;
    }

    /**
     * Adds the low six words of both integers, keeps only the carry of that sum
     * and adds it to words 6 to 11 of this integer, which are moved down to
     * words 0 to 6.
     *
     * @param other The integer whose low six words are added.
     */
    @Override
    public void montgomeryAddLowAndShift(WordInteger other) {
        // Requires this to hold a twelve-word array, as multiplyWords or squareWords leave it;
        // other needs only six words. Words 0 to 6 end up holding (this + low six words of other)
        // shifted right by 192 bits.
        int[] xw = this.words;
        int[] yw = other.words;

        // Words 0 to 5 of the sum are discarded; each step carries at most 1, since two words plus
        // 1 stay below 2^33.
        long c = (xw[0] & 0xFFFFFFFFL) + (yw[0] & 0xFFFFFFFFL);
        c = (c >>> 32) + (xw[1] & 0xFFFFFFFFL) + (yw[1] & 0xFFFFFFFFL);
        c = (c >>> 32) + (xw[2] & 0xFFFFFFFFL) + (yw[2] & 0xFFFFFFFFL);
        c = (c >>> 32) + (xw[3] & 0xFFFFFFFFL) + (yw[3] & 0xFFFFFFFFL);
        c = (c >>> 32) + (xw[4] & 0xFFFFFFFFL) + (yw[4] & 0xFFFFFFFFL);
        c = (c >>> 32) + (xw[5] & 0xFFFFFFFFL) + (yw[5] & 0xFFFFFFFFL);

        // The carry enters at word 6 of this alone. Output word i is written only after word i + 6
        // has been read, and i + 6 lies above every index written so far, so no source word is
        // lost.
        c = (c >>> 32) + (xw[6] & 0xFFFFFFFFL);
        xw[0] = (int) c;

        c = (c >>> 32) + (xw[7] & 0xFFFFFFFFL);
        xw[1] = (int) c;

        c = (c >>> 32) + (xw[8] & 0xFFFFFFFFL);
        xw[2] = (int) c;

        c = (c >>> 32) + (xw[9] & 0xFFFFFFFFL);
        xw[3] = (int) c;

        c = (c >>> 32) + (xw[10] & 0xFFFFFFFFL);
        xw[4] = (int) c;

        c = (c >>> 32) + (xw[11] & 0xFFFFFFFFL);
        xw[5] = (int) c;

        // The last carry, 0 or 1, becomes word 6; words 7 to 11 keep their old values.
        xw[6] = (int) (c >>> 32);
    }

    @Override
    public void addAssign(WordInteger other) {
        // addWords reads both words of each index before writing that index, so passing this as
        // result and x is harmless.
        addWords(this, this, other);
    }

    /**
     * Adds two integers and stores the sum in {@code result}.
     *
     * @param result The {@code Field224Element} that receives the sum.
     * @param x The first {@code Field224Element} to be added.
     * @param y The second integer to be added.
     */
    private static void addWords(Field224Element result, Field224Element x, WordInteger y) {
        int[] r = result.words;
        int[] xw = x.words;
        int[] yw = y.words;
        
        // Masking with 0xFFFFFFFFL widens each word without sign extension, and c >>> 32 is the
        // carry, 0 or 1. Example: 0xFFFFFFFF + 1 gives c = 0x100000000, so r[0] = 0 and 1 carries
        // into word 1.
        long c = (xw[0] & 0xFFFFFFFFL) + (yw[0] & 0xFFFFFFFFL);
        r[0] = (int) c;

        c = (c >>> 32) + (xw[1] & 0xFFFFFFFFL) + (yw[1] & 0xFFFFFFFFL);
        r[1] = (int) c;
        
        c = (c >>> 32) + (xw[2] & 0xFFFFFFFFL) + (yw[2] & 0xFFFFFFFFL);
        r[2] = (int) c;
        
        c = (c >>> 32) + (xw[3] & 0xFFFFFFFFL) + (yw[3] & 0xFFFFFFFFL);
        r[3] = (int) c;
        
        c = (c >>> 32) + (xw[4] & 0xFFFFFFFFL) + (yw[4] & 0xFFFFFFFFL);
        r[4] = (int) c;
        
        c = (c >>> 32) + (xw[5] & 0xFFFFFFFFL) + (yw[5] & 0xFFFFFFFFL);
        r[5] = (int) c;
        
        // The carry out of word 6 is not stored, so the sum is taken modulo 2^224; the negative
        // flag is left as it was.
        c = (c >>> 32) + (xw[6] & 0xFFFFFFFFL) + (yw[6] & 0xFFFFFFFFL);
        r[6] = (int) c;
    }

    /**
     * Subtracts {@code y} from {@code x} and stores the difference in
     * {@code result}, marking it negative on a final borrow.
     *
     * @param result The {@code Field224Element} that receives the difference.
     * @param x The {@code Field224Element} to be subtracted from.
     * @param y The integer to be subtracted.
     */
    private static void subtractWords(Field224Element result, Field224Element x, WordInteger y) {
        int[] r = result.words;
        int[] xw = x.words;
        int[] yw = y.words;

        // c holds a signed difference between -(2^32 - 1) and 2^32 - 1, whose low 32 bits are the
        // result word in two's complement.
        long c = (xw[0] & 0xFFFFFFFFL) - (yw[0] & 0xFFFFFFFFL);
        r[0] = (int) c;
        
        // c >> 63 is an arithmetic shift giving -1 after a negative step and 0 otherwise, which
        // acts as the borrow. Example: 0 - 1 gives c = -1, so r[0] = 0xFFFFFFFF and the next word
        // is lowered by 1.
        c = (c >> 63) + (xw[1] & 0xFFFFFFFFL) - (yw[1] & 0xFFFFFFFFL);
        r[1] = (int) c;
        
        c = (c >> 63) + (xw[2] & 0xFFFFFFFFL) - (yw[2] & 0xFFFFFFFFL);
        r[2] = (int) c;
        
        c = (c >> 63) + (xw[3] & 0xFFFFFFFFL) - (yw[3] & 0xFFFFFFFFL);
        r[3] = (int) c;

        c = (c >> 63) + (xw[4] & 0xFFFFFFFFL) - (yw[4] & 0xFFFFFFFFL);
        r[4] = (int) c;
        
        c = (c >> 63) + (xw[5] & 0xFFFFFFFFL) - (yw[5] & 0xFFFFFFFFL);
        r[5] = (int) c;
        
        c = (c >> 63) + (xw[6] & 0xFFFFFFFFL) - (yw[6] & 0xFFFFFFFFL);
        r[6] = (int) c;
        
        // A negative final c means a borrow left word 6, so x was below y as a seven-word unsigned
        // value and the words hold the difference plus 2^224.
        result.negative = c < 0;
    }

    @Override
    public void subtractAssign(WordInteger other) {
        // subtractWords also reads each index of x and y before writing it, so this may be both
        // result and x.
        subtractWords(this, this, other);
    }

    /**
     * Multiplies the low six words of two {@code Field224Element}s and
     * stores the twelve-word product in {@code result}.
     *
     * @param result The {@code Field224Element} that receives the product.
     * @param x The first {@code Field224Element} to be multiplied.
     * @param y The second {@code Field224Element} to be multiplied.
     */
    private static void multiplyWords(Field224Element result, Field224Element x, Field224Element y) {
        // The product goes into a fresh array, so x and y are only read, which lets multiplyAssign
        // pass this as both result and x; word 6 of neither operand is read.
        int[] product = new int[12];
        int[] xw = x.words;
        int[] yw = y.words;
        
        long a0 = xw[0] & 0xFFFFFFFFL;

        // Each step fits an unsigned long because (2^32 - 1)^2 plus two 32-bit terms is at most
        // 2^64 - 1, which is why >>> rather than >> takes the carry.
        long c = (a0 * (yw[0] & 0xFFFFFFFFL));
        product[0] = (int) c;
        
        c  = (c >>> 32) + a0 * (yw[1] & 0xFFFFFFFFL);
        product[1] = (int) c;

        c = (c >>> 32) + a0 * (yw[2] & 0xFFFFFFFFL);
        product[2] = (int) c;

        c = (c >>> 32) + a0 * (yw[3] & 0xFFFFFFFFL);
        product[3] = (int) c;

        c = (c >>> 32) + a0 * (yw[4] & 0xFFFFFFFFL);
        product[4] = (int) c;

        c = (c >>> 32) + a0 * (yw[5] & 0xFFFFFFFFL);
        product[5] = (int) c;

        // The row's final carry fills word 6; each later row i starts at word i and ends by
        // writing word i + 6.
        product[6] = (int)(c >>> 32);

        long a1 = xw[1] & 0xFFFFFFFFL;

        // Rows 1 to 5 add into the partial product already stored, with the stored word as the
        // second 32-bit term in the same bound. For row 1, product[1] gains a1 * y0, product[2]
        // gains a1 * y1, and so on up to product[7].
        c = (product[1] & 0xFFFFFFFFL) + a1 * (yw[0] & 0xFFFFFFFFL);
        product[1] = (int) c;

        c = (c >>> 32) + (product[2] & 0xFFFFFFFFL) + a1 * (yw[1] & 0xFFFFFFFFL);
        product[2] = (int) c;

        c = (c >>> 32) + (product[3] & 0xFFFFFFFFL) + a1 * (yw[2] & 0xFFFFFFFFL);
        product[3] = (int) c;

        c = (c >>> 32) + (product[4] & 0xFFFFFFFFL) + a1 * (yw[3] & 0xFFFFFFFFL);
        product[4] = (int) c;

        c = (c >>> 32) + (product[5] & 0xFFFFFFFFL) + a1 * (yw[4] & 0xFFFFFFFFL);
        product[5] = (int) c;

        c = (c >>> 32) + (product[6] & 0xFFFFFFFFL) + a1 * (yw[5] & 0xFFFFFFFFL);
        product[6] = (int) c;

        product[7] = (int)(c >>> 32);

        long a2 = xw[2] & 0xFFFFFFFFL;

        c = (product[2] & 0xFFFFFFFFL) + a2 * (yw[0] & 0xFFFFFFFFL);
        product[2] = (int) c;

        c = (c >>> 32) + (product[3] & 0xFFFFFFFFL) + a2 * (yw[1] & 0xFFFFFFFFL);
        product[3] = (int) c;

        c = (c >>> 32) + (product[4] & 0xFFFFFFFFL) + a2 * (yw[2] & 0xFFFFFFFFL);
        product[4] = (int) c;

        c = (c >>> 32) + (product[5] & 0xFFFFFFFFL) + a2 * (yw[3] & 0xFFFFFFFFL);
        product[5] = (int) c;

        c = (c >>> 32) + (product[6] & 0xFFFFFFFFL) + a2 * (yw[4] & 0xFFFFFFFFL);
        product[6] = (int) c;

        c = (c >>> 32) + (product[7] & 0xFFFFFFFFL) + a2 * (yw[5] & 0xFFFFFFFFL);
        product[7] = (int) c;

        product[8] = (int)(c >>> 32);

        long a3 = xw[3] & 0xFFFFFFFFL;

        c = (product[3] & 0xFFFFFFFFL) + a3 * (yw[0] & 0xFFFFFFFFL);
        product[3] = (int) c;

        c = (c >>> 32) + (product[4] & 0xFFFFFFFFL) + a3 * (yw[1] & 0xFFFFFFFFL);
        product[4] = (int) c;

        c = (c >>> 32) + (product[5] & 0xFFFFFFFFL) + a3 * (yw[2] & 0xFFFFFFFFL);
        product[5] = (int) c;

        c = (c >>> 32) + (product[6] & 0xFFFFFFFFL) + a3 * (yw[3] & 0xFFFFFFFFL);
        product[6] = (int) c;

        c = (c >>> 32) + (product[7] & 0xFFFFFFFFL) + a3 * (yw[4] & 0xFFFFFFFFL);
        product[7] = (int) c;

        c = (c >>> 32) + (product[8] & 0xFFFFFFFFL) + a3 * (yw[5] & 0xFFFFFFFFL);
        product[8] = (int) c;

        product[9] = (int)(c >>> 32);

        long a4 = xw[4] & 0xFFFFFFFFL;

        c = (product[4] & 0xFFFFFFFFL) + a4 * (yw[0] & 0xFFFFFFFFL);
        product[4] = (int) c;

        c = (c >>> 32) + (product[5] & 0xFFFFFFFFL) + a4 * (yw[1] & 0xFFFFFFFFL);
        product[5] = (int) c;

        c = (c >>> 32) + (product[6] & 0xFFFFFFFFL) + a4 * (yw[2] & 0xFFFFFFFFL);
        product[6] = (int) c;

        c = (c >>> 32) + (product[7] & 0xFFFFFFFFL) + a4 * (yw[3] & 0xFFFFFFFFL);
        product[7] = (int) c;

        c = (c >>> 32) + (product[8] & 0xFFFFFFFFL) + a4 * (yw[4] & 0xFFFFFFFFL);
        product[8] = (int) c;

        c = (c >>> 32) + (product[9] & 0xFFFFFFFFL) + a4 * (yw[5] & 0xFFFFFFFFL);
        product[9] = (int) c;

        product[10] = (int)(c >>> 32);

        long a5 = xw[5] & 0xFFFFFFFFL;

        c = (product[5] & 0xFFFFFFFFL) + a5 * (yw[0] & 0xFFFFFFFFL);
        product[5] = (int) c;

        c = (c >>> 32) + (product[6] & 0xFFFFFFFFL) + a5 * (yw[1] & 0xFFFFFFFFL);
        product[6] = (int) c;

        c = (c >>> 32) + (product[7] & 0xFFFFFFFFL) + a5 * (yw[2] & 0xFFFFFFFFL);
        product[7] = (int) c;

        c = (c >>> 32) + (product[8] & 0xFFFFFFFFL) + a5 * (yw[3] & 0xFFFFFFFFL);
        product[8] = (int) c;

        c = (c >>> 32) + (product[9] & 0xFFFFFFFFL) + a5 * (yw[4] & 0xFFFFFFFFL);
        product[9] = (int) c;

        c = (c >>> 32) + (product[10] & 0xFFFFFFFFL) + a5 * (yw[5] & 0xFFFFFFFFL);
        product[10] = (int) c;

        // The last row's carry is the top word; two six-word operands give a product below 2^384,
        // which twelve words always hold.
        product[11] = (int)(c >>> 32);
        
        // From here on this element holds twelve words. Methods that index words 7 to 11, such as
        // montgomeryAddLowAndShift, montgomeryAddAndShift and highPart, depend on that length.
        result.words = product;
    }

    @Override
    public void multiplyAssign(WordInteger other) {
        // The cast throws ClassCastException if other is another WordInteger type.
        multiplyWords(this, this, (Field224Element) other);
    }

    /**
     * Follows the same row-by-row schedule as multiplyWords with x as both operands, forming all
     * 36 word products from words 0 to 5 of x and installing a fresh twelve-word array in result.
     */
    private static void squareWords(Field224Element result, Field224Element x) {
        int[] xw = x.words;
        int[] product = new int[12];

        long a0 = xw[0] & 0xFFFFFFFFL;

        long c = (a0 * (xw[0] & 0xFFFFFFFFL));
        product[0] = (int) c;
        
        c  = (c >>> 32) + a0 * (xw[1] & 0xFFFFFFFFL);
        product[1] = (int) c;

        c = (c >>> 32) + a0 * (xw[2] & 0xFFFFFFFFL);
        product[2] = (int) c;

        c = (c >>> 32) + a0 * (xw[3] & 0xFFFFFFFFL);
        product[3] = (int) c;

        c = (c >>> 32) + a0 * (xw[4] & 0xFFFFFFFFL);
        product[4] = (int) c;

        c = (c >>> 32) + a0 * (xw[5] & 0xFFFFFFFFL);
        product[5] = (int) c;

        product[6] = (int)(c >>> 32);

        long a1 = xw[1] & 0xFFFFFFFFL;

        c = (product[1] & 0xFFFFFFFFL) + a1 * (xw[0] & 0xFFFFFFFFL);
        product[1] = (int) c;

        c = (c >>> 32) + (product[2] & 0xFFFFFFFFL) + a1 * (xw[1] & 0xFFFFFFFFL);
        product[2] = (int) c;

        c = (c >>> 32) + (product[3] & 0xFFFFFFFFL) + a1 * (xw[2] & 0xFFFFFFFFL);
        product[3] = (int) c;

        c = (c >>> 32) + (product[4] & 0xFFFFFFFFL) + a1 * (xw[3] & 0xFFFFFFFFL);
        product[4] = (int) c;

        c = (c >>> 32) + (product[5] & 0xFFFFFFFFL) + a1 * (xw[4] & 0xFFFFFFFFL);
        product[5] = (int) c;

        c = (c >>> 32) + (product[6] & 0xFFFFFFFFL) + a1 * (xw[5] & 0xFFFFFFFFL);
        product[6] = (int) c;

        product[7] = (int)(c >>> 32);

        long a2 = xw[2] & 0xFFFFFFFFL;

        c = (product[2] & 0xFFFFFFFFL) + a2 * (xw[0] & 0xFFFFFFFFL);
        product[2] = (int) c;

        c = (c >>> 32) + (product[3] & 0xFFFFFFFFL) + a2 * (xw[1] & 0xFFFFFFFFL);
        product[3] = (int) c;

        c = (c >>> 32) + (product[4] & 0xFFFFFFFFL) + a2 * (xw[2] & 0xFFFFFFFFL);
        product[4] = (int) c;

        c = (c >>> 32) + (product[5] & 0xFFFFFFFFL) + a2 * (xw[3] & 0xFFFFFFFFL);
        product[5] = (int) c;

        c = (c >>> 32) + (product[6] & 0xFFFFFFFFL) + a2 * (xw[4] & 0xFFFFFFFFL);
        product[6] = (int) c;

        c = (c >>> 32) + (product[7] & 0xFFFFFFFFL) + a2 * (xw[5] & 0xFFFFFFFFL);
        product[7] = (int) c;

        product[8] = (int)(c >>> 32);

        long a3 = xw[3] & 0xFFFFFFFFL;

        c = (product[3] & 0xFFFFFFFFL) + a3 * (xw[0] & 0xFFFFFFFFL);
        product[3] = (int) c;

        c = (c >>> 32) + (product[4] & 0xFFFFFFFFL) + a3 * (xw[1] & 0xFFFFFFFFL);
        product[4] = (int) c;

        c = (c >>> 32) + (product[5] & 0xFFFFFFFFL) + a3 * (xw[2] & 0xFFFFFFFFL);
        product[5] = (int) c;

        c = (c >>> 32) + (product[6] & 0xFFFFFFFFL) + a3 * (xw[3] & 0xFFFFFFFFL);
        product[6] = (int) c;

        c = (c >>> 32) + (product[7] & 0xFFFFFFFFL) + a3 * (xw[4] & 0xFFFFFFFFL);
        product[7] = (int) c;

        c = (c >>> 32) + (product[8] & 0xFFFFFFFFL) + a3 * (xw[5] & 0xFFFFFFFFL);
        product[8] = (int) c;

        product[9] = (int)(c >>> 32);

        long a4 = xw[4] & 0xFFFFFFFFL;

        c = (product[4] & 0xFFFFFFFFL) + a4 * (xw[0] & 0xFFFFFFFFL);
        product[4] = (int) c;

        c = (c >>> 32) + (product[5] & 0xFFFFFFFFL) + a4 * (xw[1] & 0xFFFFFFFFL);
        product[5] = (int) c;

        c = (c >>> 32) + (product[6] & 0xFFFFFFFFL) + a4 * (xw[2] & 0xFFFFFFFFL);
        product[6] = (int) c;

        c = (c >>> 32) + (product[7] & 0xFFFFFFFFL) + a4 * (xw[3] & 0xFFFFFFFFL);
        product[7] = (int) c;

        c = (c >>> 32) + (product[8] & 0xFFFFFFFFL) + a4 * (xw[4] & 0xFFFFFFFFL);
        product[8] = (int) c;

        c = (c >>> 32) + (product[9] & 0xFFFFFFFFL) + a4 * (xw[5] & 0xFFFFFFFFL);
        product[9] = (int) c;

        product[10] = (int)(c >>> 32);

        long a5 = xw[5] & 0xFFFFFFFFL;

        c = (product[5] & 0xFFFFFFFFL) + a5 * (xw[0] & 0xFFFFFFFFL);
        product[5] = (int) c;

        c = (c >>> 32) + (product[6] & 0xFFFFFFFFL) + a5 * (xw[1] & 0xFFFFFFFFL);
        product[6] = (int) c;

        c = (c >>> 32) + (product[7] & 0xFFFFFFFFL) + a5 * (xw[2] & 0xFFFFFFFFL);
        product[7] = (int) c;

        c = (c >>> 32) + (product[8] & 0xFFFFFFFFL) + a5 * (xw[3] & 0xFFFFFFFFL);
        product[8] = (int) c;

        c = (c >>> 32) + (product[9] & 0xFFFFFFFFL) + a5 * (xw[4] & 0xFFFFFFFFL);
        product[9] = (int) c;

        c = (c >>> 32) + (product[10] & 0xFFFFFFFFL) + a5 * (xw[5] & 0xFFFFFFFFL);
        product[10] = (int) c;

        product[11] = (int)(c >>> 32);
        
        result.words = product;
    }

    /**
     * Works on the low six words A of this. Each step adds a(i) * multiplier, the previous word
     * a(i - 1) and the carry, so the words formed are those of A * multiplier + A * 2^32. With
     * multiplier at most 2^32 - 1 a step stays at most (2^32 - 1)^2 + 2(2^32 - 1) = 2^64 - 1.
     */
    @Override
    public WordInteger multiplyAdd(long multiplier, WordInteger carry) {
        int[] product = new int[6];
        int[] xw = carry.words;

        long a0 = this.words[0] & 0xFFFFFFFFL;
        long a1 = this.words[1] & 0xFFFFFFFFL;
        long a2 = this.words[2] & 0xFFFFFFFFL;
        long a3 = this.words[3] & 0xFFFFFFFFL;
        long a4 = this.words[4] & 0xFFFFFFFFL;
        long a5 = this.words[5] & 0xFFFFFFFFL;

        long c = a0 * multiplier;
        int p0 = (int) c;

        // Example with a0 = 1, the other words zero, and multiplier = 3: p0 = 3 and p1 = 0 + 1 =
        // 1, giving 3 + 2^32.
        c = (c >>> 32) + (a0 + a1 * multiplier);
        int p1 = (int) c;

        c = (c >>> 32) + (a1 + a2 * multiplier);
        int p2 = (int) c;

        c = (c >>> 32) + (a2 + a3 * multiplier);
        int p3 = (int) c;

        c = (c >>> 32) + (a3 + a4 * multiplier);
        int p4 = (int) c;

        c = (c >>> 32) + (a4 + a5 * multiplier);
        int p5 = (int) c;

        // a5 moved up one word lands in word 6; product[0] and product[1] take words 6 and 7 of
        // the result, and the other four words of the new array stay zero.
        c = (c >>> 32) + a5;
        product[0] = (int) c;
        product[1] = (int)(c >>> 32);
        // From here this holds only the part above word 5; the low part p0 to p5 is added into
        // carry in place, and carry itself is returned.
        this.words = product;

        c = (xw[0] & 0xFFFFFFFFL) + (p0 & 0xFFFFFFFFL);
        xw[0] = (int) c;

        c = (c >>> 32) + (xw[1] & 0xFFFFFFFFL) + (p1 & 0xFFFFFFFFL);
        xw[1] = (int) c;

        c = (c >>> 32) + (xw[2] & 0xFFFFFFFFL) + (p2 & 0xFFFFFFFFL);
        xw[2] = (int) c;

        c = (c >>> 32) + (xw[3] & 0xFFFFFFFFL) + (p3 & 0xFFFFFFFFL);
        xw[3] = (int) c;

        c = (c >>> 32) + (xw[4] & 0xFFFFFFFFL) + (p4 & 0xFFFFFFFFL);
        xw[4] = (int) c;

        c = (c >>> 32) + (xw[5] & 0xFFFFFFFFL) + (p5 & 0xFFFFFFFFL);
        xw[5] = (int) c;
        // The carry out of word 5 is added to word 6 of carry; the int cast drops anything beyond
        // 32 bits, and words above 6 are not touched.
        xw[6] = (int)((c >>> 32) + (xw[6] & 0xFFFFFFFFL));
        return carry;
    }

    @Override
    public final boolean isOne() {
        // Tests words 0 to 5 only; word 6 is not read.
        if (words[0] != 1 || (words[1] != 0) || (words[2] != 0) ||
                            (words[3] != 0) || (words[4] != 0) || 
                            (words[5] != 0))
            return false;

        return true;
    }

    @Override
    public final boolean isZero() {
        // Tests words 0 to 5 only; word 6 is not read.
        if (words[0] != 0 || (words[1] != 0) || (words[2] != 0) ||
                            (words[3] != 0) || (words[4] != 0) ||
                            (words[5] != 0))
            return false;

        return true;
    }

    /**
     * Shifts {@code x} {@code n} bits to the left and stores the result in
     * {@code result}.
     *
     * @param result The {@code Field224Element} that receives the shifted value.
     * @param x The {@code Field224Element} to be shifted.
     * @param n The number of bits to be shifted.
     */
    private static void shiftLeftInto(Field224Element result, Field224Element x, int n) {
        int[] r = result.words;
        int[] xw = x.words;

        // nBar is the shift that brings the top n bits of a word down to the bottom of the word
        // above; Java applies int shift counts modulo 32.
        int nBar = 32 - n;

        // Words are written from the top down, so when result and x are the same element each
        // source word is read before it is replaced. Word 6 of x is not read; with n = 4, r[6]
        // gets the top four bits of word 5.
        r[6] = xw[5] >>> nBar;
        r[5] =  (xw[5] << n) | (xw[4] >>> nBar);
        r[4] =  (xw[4] << n) | (xw[3] >>> nBar);
        r[3] =  (xw[3] << n) | (xw[2] >>> nBar);
        r[2] =  (xw[2] << n) | (xw[1] >>> nBar);
        r[1] =  (xw[1] << n) | (xw[0] >>> nBar);
        r[0] =  (xw[0] << n);
    }

    @Override
    public void shiftLeftAssign(int n) {
        shiftLeftInto(this, this, n);
    }

    @Override
    public void shiftLeftWideAssign(int n) {
        // nWords is n divided by 32, the whole-word part of the shift; nBits keeps the bits of n
        // selected by BIT_INDEX_MASK.
        int nBits = n & BIT_INDEX_MASK;
        int nWords = n >>> 5;
        // Requires a twelve-word array. Words 7 to 11 are cleared first because the shift writes
        // no higher than word nWords + 6, so the words above would otherwise keep old product
        // words; for that top write to fit, nWords is at most 5.
        words[11] = 0;
        words[10] = 0;
        words[9] = 0;
        words[8] = 0;
        words[7] = 0;

        // Same top-down order as shiftLeftInto, offset by nWords; each target index is at or above
        // its source index, so sources are read before being overwritten. With nWords = 1, word 0
        // moves into word 1 and bits from word 5 reach word 7.
        if (nBits > 0) {
            int nBitsRev = 32 - nBits;

            words[nWords + 6] = words[5] >>> nBitsRev;
            words[nWords + 5] =  (words[5] << nBits) | (words[4] >>> nBitsRev);
            words[nWords + 4] =  (words[4] << nBits) | (words[3] >>> nBitsRev);
            words[nWords + 3] =  (words[3] << nBits) | (words[2] >>> nBitsRev);
            words[nWords + 2] =  (words[2] << nBits) | (words[1] >>> nBitsRev);
            words[nWords + 1] =  (words[1] << nBits) | (words[0] >>> nBitsRev);
            words[nWords] =  (words[0] << nBits);
        } else {
            // A zero bit count takes this branch because 32 - 0 = 32 would act as a shift by 0 in
            // Java and mix the whole lower word into each result.
            words[nWords + 5] = words[5];
            words[nWords + 4] = words[4];
            words[nWords + 3] = words[3];
            words[nWords + 2] = words[2];
            words[nWords + 1] = words[1];
            words[nWords + 0] = words[0];
        }
        // Clears the nWords lowest words that the shift vacated.
        for (int i = 0; i < nWords; i++)
            words[i] = 0;
    }

    /**
     * Doubles {@code x}, i.e. shifts it one bit to the left, and stores the
     * result in {@code result}.
     *
     * @param result The {@code Field224Element} that receives the doubled value.
     * @param x The {@code Field224Element} to be doubled.
     */
    private static void doubleInto(Field224Element result, Field224Element x) {
        int[] r = result.words;
        int[] xw = x.words;
        // shiftLeftInto with n = 1, in the same top-down order: the top bit of word 5 becomes word
        // 6, and word 6 of x is dropped.
        r[6] = xw[5] >>> 31;
        r[5] =  (xw[5] << 1) | (xw[4] >>> 31);
        r[4] =  (xw[4] << 1) | (xw[3] >>> 31);
        r[3] =  (xw[3] << 1) | (xw[2] >>> 31);
        r[2] =  (xw[2] << 1) | (xw[1] >>> 31);
        r[1] =  (xw[1] << 1) | (xw[0] >>> 31);
        r[0] =  (xw[0] << 1);
    }

    @Override
    public void doubleAssign() {
        doubleInto(this, this);
    }

    @Override
    public void shiftLeftWordAssign() {
        // Top-down so each word is copied before it is overwritten; the old word 6 is discarded
        // and word 0 becomes zero.
        words[6] = words[5];
        words[5] = words[4];
        words[4] = words[3];
        words[3] = words[2];
        words[2] = words[1];
        words[1] = words[0];
        words[0] = 0;
    }

    @Override
    public void shiftRightAssign(int n) {
        // Ascending order is needed: each word takes low bits of the word above before that word
        // is shifted. With n = 8, the low 8 bits of word 1 become the top 8 bits of word 0, and
        // word 6 gets zeros in its top 8 bits.
        int nBar = 32 - (n & BIT_INDEX_MASK);
        words[0] =  (words[0] >>> n) | (words[1] << nBar);
        words[1] =  (words[1] >>> n) | (words[2] << nBar);
        words[2] =  (words[2] >>> n) | (words[3] << nBar);
        words[3] =  (words[3] >>> n) | (words[4] << nBar);
        words[4] =  (words[4] >>> n) | (words[5] << nBar);
        words[5] =  (words[5] >>> n) | (words[6] << nBar);
        words[6] =  (words[6] >>> n);
    }

    @Override
    public void halveAssign() {
        // The one-bit form of shiftRightAssign, in the same ascending order; the low bit of each
        // word above moves into bit 31.
        words[0] =  (words[0] >>> 1) | (words[1] << 31);
        words[1] =  (words[1] >>> 1) | (words[2] << 31);
        words[2] =  (words[2] >>> 1) | (words[3] << 31);
        words[3] =  (words[3] >>> 1) | (words[4] << 31);
        words[4] =  (words[4] >>> 1) | (words[5] << 31);
        words[5] =  (words[5] >>> 1) | (words[6] << 31);
        words[6] =  (words[6] >>> 1);
    }

    @Override
    public void shiftRightWordAssign() {
        // Ascending order so each word is copied before it is overwritten; the old word 0 is
        // dropped and word 6 becomes zero.
        words[0] = words[1];
        words[1] = words[2];
        words[2] = words[3];
        words[3] = words[4];
        words[4] = words[5];
        words[5] = words[6];
        words[6] = 0;
    }

    @Override
    public boolean equals(Object obj) {
        // The cast throws ClassCastException for other types, and a null obj fails with
        // NullPointerException when its words are read. Only words 0 to 5 are compared; word 6 and
        // the negative flag are not consulted.
        Field224Element other = (Field224Element) obj;
        int[] otherWords = other.words;
        if (this.words[0] != otherWords[0])
            return false;
        if (this.words[1] != otherWords[1])
            return false;
        if (this.words[2] != otherWords[2])
            return false;
        if (this.words[3] != otherWords[3])
            return false;
        if (this.words[4] != otherWords[4])
            return false;
        if (this.words[5] != otherWords[5])
            return false;

        return true;
    }

    @Override
    int getWord(int n) {
        int nWords = n >>> 5;
        // Only a word index of 5 takes the bit-aligned path; any other n returns word 6 unchanged.
        if (nWords != 5) {
            return words[6];
        }

        int nBits = n & 0x1F;
        // Returns 32 bits starting at bit n: word 5 shifted down by nBits, with the low nBits of
        // word 6 above them. The long shift makes nBits = 0 shift by 32 so the int cast leaves 0,
        // where an int shift by 32 would keep word 6 whole. With n = 164, nBits is 4.
        return (int) ((long) words[6] << (32 - nBits)) | (words[5] >>> nBits);
    }

    /**
     * Internally returns a copy of this object.
     *
     * @return A copy of this object.
     */
    private Field224Element copyInternal() {
        // Copies words 0 to 5 into a fresh seven-word array, so the copy shares no storage with
        // this; word 6 of the copy is zero.
        int[] r = new int[7];
        System.arraycopy(words, 0, r, 0, 6);
        return new Field224Element(r);
    }

    @Override
    public int compareMagnitude(WordInteger other) {
        int val1, val2;

        // Flipping the sign bit maps unsigned order onto signed int order: 0 becomes the smallest
        // int and 0xFFFFFFFF the largest. Words are compared from 6 down to 0, the first
        // difference decides, and the negative flag is ignored.
        val1 = words[6] ^ 0x80000000;
        val2 = other.words[6] ^ 0x80000000;

        if (val1 < val2)
            return -1;
        if (val1 > val2)
            return 1;

        val1 = words[5] ^ 0x80000000;
        val2 = other.words[5] ^ 0x80000000;

        if (val1 < val2)
            return -1;
        if (val1 > val2)
            return 1;

        val1 = words[4] ^ 0x80000000;
        val2 = other.words[4] ^ 0x80000000;

        if (val1 < val2)
            return -1;
        if (val1 > val2)
            return 1;

        val1 = words[3] ^ 0x80000000;
        val2 = other.words[3] ^ 0x80000000;

        if (val1 < val2)
            return -1;
        if (val1 > val2)
            return 1;

        val1 = words[2] ^ 0x80000000;
        val2 = other.words[2] ^ 0x80000000;

        if (val1 < val2)
            return -1;
        if (val1 > val2)
            return 1;

        val1 = words[1] ^ 0x80000000;
        val2 = other.words[1] ^ 0x80000000;

        if (val1 < val2)
            return -1;
        if (val1 > val2)
            return 1;

        val1 = words[0] ^ 0x80000000;
        val2 = other.words[0] ^ 0x80000000;

        if (val1 < val2)
            return -1;
        if (val1 > val2)
            return 1;

        return 0;
    }

    @Override
    public WordInteger duplicate() {
        return copyInternal();
    }

    @Override
    public WordInteger highPart() {
        // Requires a twelve-word array: words 6 to 11 become words 0 to 5 of a new element, the
        // value of this shifted right by 192 bits.
        int[] r = new int[7];
        System.arraycopy(words, 6, r, 0, 6);
        return new Field224Element(r);
    }

    @Override
    public WordInteger topWord() {
        int[] r = new int[7];
        // The new element's value is word 6 of this alone, placed in word 0.
        r[0] = words[6];
        return new Field224Element(r);
    }

    @Override
    public WordInteger twice() {
        // The fresh seven-word target leaves this unchanged.
        int[] r = new int[7];
        Field224Element sum = new Field224Element(r);
        doubleInto(sum, this);
        return sum;
    }

    @Override
    public WordInteger shiftLeft(int nBits) {
        int[] r = new int[7];
        Field224Element sum = new Field224Element(r);
        shiftLeftInto(sum, this, nBits);
        return sum;
    }

    @Override
    public WordInteger square() {
        // The private constructor leaves words unset because squareWords installs its own
        // twelve-word array.
        Field224Element sum = new Field224Element();
        squareWords(sum, this);
        return sum;
    }

    @Override
    public WordInteger squareAssign() {
        // squareWords reads x before replacing its array, so this may be both target and source;
        // this ends up with twelve words.
        squareWords(this, this);
        return this;
    }

    @Override
    public WordInteger multiply(WordInteger divisor) {
        // As in square, the target's array comes from multiplyWords, and divisor must be a
        // Field224Element for the cast.
        Field224Element quotient = new Field224Element();
        multiplyWords(quotient, this, (Field224Element) divisor);
        return quotient;
    }

    @Override
    public WordInteger subtract(WordInteger other) {
        // subtractWords sets the negative flag of the new element; this is unchanged.
        int[] r = new int[7];
        Field224Element sum = new Field224Element(r);
        subtractWords(sum, this, other);
        return sum;
    }

    @Override
    public WordInteger add(WordInteger other) {
        // The carry out of word 6 is dropped, as in addWords.
        int[] r = new int[7];
        Field224Element product = new Field224Element(r);
        addWords(product, this, other);
        return product;
    }

    @Override
    public WordInteger montgomeryAddAndShift(WordInteger other) {
        // Requires twelve-word arrays in both this and other; words 0 to 6 end up holding (this +
        // other) shifted right by 192 bits, while words 7 to 11 of this keep their old values.
        int[] xw = this.words;
        int[] yw = other.words;

        // only the carry out of the low six words is kept
        long c = (xw[0] & 0xFFFFFFFFL) + (yw[0] & 0xFFFFFFFFL);
        c = (c >>> 32) + (xw[1] & 0xFFFFFFFFL) + (yw[1] & 0xFFFFFFFFL);
        c = (c >>> 32) + (xw[2] & 0xFFFFFFFFL) + (yw[2] & 0xFFFFFFFFL);
        c = (c >>> 32) + (xw[3] & 0xFFFFFFFFL) + (yw[3] & 0xFFFFFFFFL);
        c = (c >>> 32) + (xw[4] & 0xFFFFFFFFL) + (yw[4] & 0xFFFFFFFFL);
        c = (c >>> 32) + (xw[5] & 0xFFFFFFFFL) + (yw[5] & 0xFFFFFFFFL);

        // Unlike montgomeryAddLowAndShift, the high words of other are added too; output word i is
        // written after words i + 6 of both have been read, so ascending order loses nothing.
        c = (c >>> 32) + (xw[6] & 0xFFFFFFFFL) + (yw[6] & 0xFFFFFFFFL);
        xw[0] = (int) c;

        c = (c >>> 32) + (xw[7] & 0xFFFFFFFFL) + (yw[7] & 0xFFFFFFFFL);
        xw[1] = (int) c;

        c = (c >>> 32) + (xw[8] & 0xFFFFFFFFL) + (yw[8] & 0xFFFFFFFFL);
        xw[2] = (int) c;

        c = (c >>> 32) + (xw[9] & 0xFFFFFFFFL) + (yw[9] & 0xFFFFFFFFL);
        xw[3] = (int) c;

        c = (c >>> 32) + (xw[10] & 0xFFFFFFFFL) + (yw[10] & 0xFFFFFFFFL);
        xw[4] = (int) c;

        c = (c >>> 32) + (xw[11] & 0xFFFFFFFFL) + (yw[11] & 0xFFFFFFFFL);
        xw[5] = (int) c;

        // The final carry is 0 or 1, since two words plus a carry of at most 1 stay below 2^33.
        xw[6] = (int) (c >>> 32);

        return this;
    }

    @Override
    public int compareTo(Object obj) {
        // Orders by magnitude only; the cast throws ClassCastException for objects that are not
        // WordInteger.
        return compareMagnitude((WordInteger) obj);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Builds the copy through copyInternal rather than Object.clone, so no
        // CloneNotSupportedException arises here.
        return copyInternal();
    }
}
