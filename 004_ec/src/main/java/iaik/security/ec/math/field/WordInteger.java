package iaik.security.ec.math.field;

import java.math.BigInteger;
import java.util.Arrays;

/**
 * A variable length integer consisting of multiple 32 bit unsigned integer words,
 * arranged little endian.
 */
abstract class WordInteger implements BigNumber, Comparable {

    /**
     * With bitIndex & 31 (assuming a 5 bit mask), this picks the bit within a 32 bit word;
     * bitIndex >>> 5 picks the word.
     */
    static final int BIT_INDEX_MASK = FieldTables.intMasks[5];

    /** Masks a word read into a long to its unsigned value. */
    static final long LONG_MASK = 0xffffffffL;

    // the i'th word is words[i]
    int[] words;
    private final int wordLength;
    boolean negative;

    private static int BYTE_MASK = FieldTables.intMasks[8];

    WordInteger() {
        // wordCount() is overridden by subclasses and runs here before their own fields are set,
        // so it must not rely on subclass instance state.
        this.wordLength = this.wordCount();
    }

    final int[] fromBytes(final byte[] data) {
        int[] wordArr = new int[wordLength];
        if (data != null && data.length != 0) {
            int startIndex;
            // Leading zero bytes are skipped so that they never count as data.
            for (startIndex = 0;
                 startIndex < data.length && data[startIndex] == 0;
                 startIndex++);

            int wordIndex = 0;
            int currIndex = data.length - 1;
            while (currIndex >= startIndex) {
                // current byte to be placed at lowest position
                int word = data[currIndex--] & BYTE_MASK;
                // A partial top word is stored and the loop stops as soon as the bytes run out.
                if (currIndex < startIndex) {
                    wordArr[wordIndex] = word;
                    break;
                }
                word |= (data[currIndex--] & BYTE_MASK) << 8;
                if (currIndex < startIndex) {
                    wordArr[wordIndex] = word;
                    break;
                }
                word |= (data[currIndex--] & BYTE_MASK) << 16;
                if (currIndex < startIndex) {
                    wordArr[wordIndex] = word;
                    break;
                }
                word |= (data[currIndex--] & BYTE_MASK) << 24;
                // The input must fit in wordLength words, or this write goes past the array.
                wordArr[wordIndex++] = word;
            }
        }
        return wordArr;
    }

    final void clearTopWord() {
        this.words[this.wordLength - 1] = 0;
    }

    public abstract WordInteger montgomeryAddAndShift(WordInteger otherRep);

    public abstract void montgomeryAddLowAndShift(WordInteger otherRep);

    public abstract WordInteger add(WordInteger otherRep);

    public abstract void addAssign(WordInteger otherRep);

    public abstract void subtractAssign(WordInteger otherRep);

    public abstract WordInteger subtract(WordInteger otherRep);

    public abstract void shiftLeftWideAssign(int n);

    public abstract void multiplyAssign(WordInteger otherRep);

    public abstract WordInteger multiply(WordInteger otherRep);

    public abstract WordInteger squareAssign();

    public abstract WordInteger multiplyAdd(long a, WordInteger otherRep);

    public abstract WordInteger square();

    public abstract int wordCount();

    public abstract boolean isOne();

    public abstract boolean isZero();

    /**
     * Returns the boolean value, i.e. the value of bitIndex'th bit in this integer.
     *
     * @param bitIndex the index of the bit to test
     * @return true if the bitIndex'th bit in this integer is set, false otherwise
     */
    final boolean testBit(final int bitIndex) {
        return getBit(bitIndex) != 0;
    }

    /**
     * Returns the int value, i.e. the value of bitIndex'th bit in this integer, either 1 or 0.
     *
     * @param bitIndex the index of the bit to test
     * @return 1 if bitIndex'th bit is set, 0 otherwise
     */
    final int getBit(final int bitIndex) {
        return (words[bitIndex >>> 5] >>> (bitIndex & BIT_INDEX_MASK)) & 1;
    }

    /**
     * @return true if this integer is even, false otherwise
     */
    final boolean isEven() {
        return (words[0] & 0x01) == 0; // is 1 the lowest order bit?
    }

    abstract public void shiftLeftAssign(final int i);

    public abstract WordInteger shiftLeft(final int n);

    public abstract void doubleAssign();

    public abstract WordInteger twice();

    public abstract void shiftLeftWordAssign();

    public abstract void shiftRightAssign(int n);

    public abstract void halveAssign();

    public abstract void shiftRightWordAssign();

    public abstract WordInteger topWord();

    public abstract WordInteger highPart();

    abstract int getWord(final int index);

    /**
     * Converts this WordInteger to a non-negative BigInteger.
     *
     * @return the BigInteger representing this WordInteger
     */
    final BigInteger toBigInteger() {
        // Four bytes per word make the array exactly large enough for all words; signum 1 keeps
        // the value non-negative whatever the top bit.
        final byte[] b = this.toBigEndianBytes(words.length << 2);
        return new BigInteger(1, b);
    }

    /**
     * Converts this bitsring to a big endian bytearray of given length. If data contains
     * more bytes than destLength, data is truncated.
     *
     * @param destLength number of bytes to be written
     * @return the big endian bytearray representation of this bitstring
     */
    public final byte[] toBigEndianBytes(final int destLength) {
        final byte[] result = new byte[destLength];
        boolean finished = false;
        int i = 0;
        do {
            int j = 0;
            do {
                // Writing stops at whichever runs out first, the destination or the words; higher
                // bytes stay zero or are dropped.
                if ((((i << 2) + j) < destLength) && (i < wordLength)) {
                    result[destLength - 1 - (i << 2) - j] = (byte) ((words[i] >>> (j << 3)) & BYTE_MASK);
                } else {
                    finished = true;
                }
                ++j;
            } while (!finished && j < 4);
            ++i;
        } while (!finished);

        return result;
    }

    /**
     * Converts this bitsring to a little endian bytearray of given length.
     *
     * @param destLength number of bytes to be written
     * @return the little endian bytearray representation of this bitstring
     */
    final byte[] toLittleEndianBytes(final int destLength) {
        byte[] result = new byte[destLength];
        boolean finished = false;
        int i = 0;
        do {
            int j = 0;
            do {
                if ((((i << 2) + j) < destLength) && (i < wordLength)) {
                    result[(i << 2) + j] = (byte) ((words[i] >>> (j << 3)) & BYTE_MASK);
                } else {
                    finished = true;
                }
                ++j;
            } while (!finished && j < 4);
            ++i;
        } while (!finished);

        return result;
    }

    @Override
    public abstract boolean equals(Object other);

    /**
     * Returns a the hash code of this field element.
     * <p>
     * This implementation calls {@code Arrays.hashCode(int[])} with the
     * field elements internal word array, without the final element at
     * {@code words[wordLength - 1]}.
     *
     * @return the hash code of this field element
     */
    @Override
    public final int hashCode() {
        // The top word is left out of the hash, so equal values must agree in the lower
        // wordLength-1 words; wordLength must be at least 1.
        int[] wArr = new int[wordLength - 1];
        System.arraycopy(this.words, 0, wArr, 0, wordLength - 1);
        return Arrays.hashCode(wArr);
    }

    public abstract WordInteger duplicate();

    public abstract int compareMagnitude(WordInteger otherRep);

    /**
     * Returns a string representation of this WordInteger in hexadecimal format:
     * The i'th word (0-(n-1)) consists of the hex letters (n-1-i)*8, (n-1-i)*8+1, ..., (n-i)*8-1
     *
     * @return a hexadecimal string representation of this WordInteger.
     */
    @Override
    public final String toString() {
        boolean topZero = true;
        StringBuilder sb = new StringBuilder(wordLength << 3);
        for (int i = wordLength - 1; i >= 0; i--) {
            // Leading zero words are skipped, but word 0 is always printed, so zero prints as
            // "00000000".
            if (!topZero || i <= 0 || words[i] != 0) {
                topZero = false;
                sb.append(String.format("%08x", words[i]));
            }
        }
        return sb.toString();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return duplicate();
    }

    /**
     * Compares the absolute value of this integer with the absolute value
     * of the other.
     *
     * @param o the other {@code WordInteger} instance.
     * @return the result of {@link #compareMagnitude(WordInteger)}
     */
    @Override
    public int compareTo(Object o) {
        // This throws ClassCastException for anything that is not a WordInteger, and the sign is
        // ignored.
        return this.compareMagnitude((WordInteger) o);
    }
}
