/*
 * Implements fixed-width unsigned arithmetic on 32-bit words stored least significant first, with
 * 17 value words plus a carry word at index 17, and a 34-word layout for full products. Additions,
 * subtractions and shifts run either in place or into fresh 18-word arrays, chaining carries
 * through a long whose low half is the word written. multiplyInto and squareInto build a new
 * 34-word array row by row. highPart, montgomeryAddAndShift, montgomeryAddLowAndShift and
 * shiftLeftWideAssign read or write words 17 to 33, so they need an object holding such a 34-word
 * array. The equality, zero and one tests look only at words 0 to 16, while compareMagnitude also
 * weighs word 17.
 */
package iaik.security.ec.math.field;

import java.math.BigInteger;

/**
 * Fixed-size unsigned integer of 17 words plus one carry word.
 * 
 * The magnitude is stored in an array with its least significant word first (at index {@code 0}). The radix of the
 * representation is 2<sup>32</sup>. Products and squares are written into a 34-word array holding the full result.
 */
final class BigFieldElement extends WordInteger {
  /**
   * Default initialization of value.
   */
  private BigFieldElement() {
  }

  /**
   * Initialize the object with the given content.
   * 
   * @param value
   *          the content of the new object.
   */
  BigFieldElement(int[] value) {
    super();
    // Stores the array itself, not a copy, so the caller and this object share it. The array
    // length decides which operations may be used: 18 words suffice for sums and shifts, and 34
    // are needed for the wide ones.
    this.words = value;
  }

  /**
   * Create a new {@code BigFieldElement} from a {@code BigInteger}.
   * 
   * @param value
   *          the {@code BigInteger} from which the {@code BigFieldElement} is created.
   */
  BigFieldElement(BigInteger value) {
    // Zero gets a fresh all-zero 18-word array. Any other value goes through the big-endian form
    // from BigInteger.toByteArray and then fromBytes.
    this.words = value.signum() != 0 ? fromBytes(value.toByteArray()) : new int[18];
  }

  /**
   * Initialises this object from a big-endian byte array.
   * 
   * @param value
   *          the byte array to be interpreted as a {@code BigFieldElement}.
   */
  BigFieldElement(byte[] value) {
    this.words = fromBytes(value);
  }

  /**
   * Get the number of words
   * 
   * @return the number of words.
   */
  @Override
  public final int wordCount() {
    // Reports 18, the value words plus the carry word, even when the array holds a 34-word
    // product.
    return 18;
  }

  /**
   * Adds the low 17 words of this and {@code other} only for their carry, then adds that carry to the high words of
   * this (indices 17 to 33) and stores the result in the low words of this.
   */
  @Override
  public final void montgomeryAddLowAndShift(WordInteger other) {
    // Computes floor((this + low 17 words of other) / 2^544). The first 17 additions yield only a
    // carry, which then runs through words 17 to 33 of this into words 0 to 16. This must hold 34
    // words. Example: if words 0 to 16 of this are all 0xFFFFFFFF and other is 1, the carry is 1,
    // so the new word 0 is the old word 17 plus 1.
    final int[] j = other.words;
    long tmp;
    // Both words are masked to unsigned and the previous carry (tmp >>> 32) is added. The sum
    // stays below 2^33, so the long never overflows.
    tmp = (this.words[0] & 0xFFFFFFFFL) + (j[0] & 0xFFFFFFFFL);
    tmp =
        (tmp >>> 32) + ((this.words[1] & 0xFFFFFFFFL) + (j[1] & 0xFFFFFFFFL));
    tmp =
        (tmp >>> 32) + ((this.words[2] & 0xFFFFFFFFL) + (j[2] & 0xFFFFFFFFL));
    tmp =
        (tmp >>> 32) + ((this.words[3] & 0xFFFFFFFFL) + (j[3] & 0xFFFFFFFFL));
    tmp =
        (tmp >>> 32) + ((this.words[4] & 0xFFFFFFFFL) + (j[4] & 0xFFFFFFFFL));
    tmp =
        (tmp >>> 32) + ((this.words[5] & 0xFFFFFFFFL) + (j[5] & 0xFFFFFFFFL));
    tmp =
        (tmp >>> 32) + ((this.words[6] & 0xFFFFFFFFL) + (j[6] & 0xFFFFFFFFL));
    tmp =
        (tmp >>> 32) + ((this.words[7] & 0xFFFFFFFFL) + (j[7] & 0xFFFFFFFFL));
    tmp =
        (tmp >>> 32) + ((this.words[8] & 0xFFFFFFFFL) + (j[8] & 0xFFFFFFFFL));
    tmp =
        (tmp >>> 32) + ((this.words[9] & 0xFFFFFFFFL) + (j[9] & 0xFFFFFFFFL));
    tmp =
        (tmp >>> 32) + ((this.words[10] & 0xFFFFFFFFL) + (j[10] & 0xFFFFFFFFL));
    tmp =
        (tmp >>> 32) + ((this.words[11] & 0xFFFFFFFFL) + (j[11] & 0xFFFFFFFFL));
    tmp =
        (tmp >>> 32) + ((this.words[12] & 0xFFFFFFFFL) + (j[12] & 0xFFFFFFFFL));
    tmp =
        (tmp >>> 32) + ((this.words[13] & 0xFFFFFFFFL) + (j[13] & 0xFFFFFFFFL));
    tmp =
        (tmp >>> 32) + ((this.words[14] & 0xFFFFFFFFL) + (j[14] & 0xFFFFFFFFL));
    tmp =
        (tmp >>> 32) + ((this.words[15] & 0xFFFFFFFFL) + (j[15] & 0xFFFFFFFFL));
    tmp =
        (tmp >>> 32) + ((this.words[16] & 0xFFFFFFFFL) + (j[16] & 0xFFFFFFFFL));
    // Source indices 17 to 33 are never written, so moving them down into words 0 to 16 in place
    // loses nothing.
    tmp = (tmp >>> 32) + ((this.words[17] & 0xFFFFFFFFL));
    this.words[0] = (int) tmp;
    tmp = (tmp >>> 32) + ((this.words[18] & 0xFFFFFFFFL));
    this.words[1] = (int) tmp;
    tmp = (tmp >>> 32) + ((this.words[19] & 0xFFFFFFFFL));
    this.words[2] = (int) tmp;
    tmp = (tmp >>> 32) + ((this.words[20] & 0xFFFFFFFFL));
    this.words[3] = (int) tmp;
    tmp = (tmp >>> 32) + ((this.words[21] & 0xFFFFFFFFL));
    this.words[4] = (int) tmp;
    tmp = (tmp >>> 32) + ((this.words[22] & 0xFFFFFFFFL));
    this.words[5] = (int) tmp;
    tmp = (tmp >>> 32) + ((this.words[23] & 0xFFFFFFFFL));
    this.words[6] = (int) tmp;
    tmp = (tmp >>> 32) + ((this.words[24] & 0xFFFFFFFFL));
    this.words[7] = (int) tmp;
    tmp = (tmp >>> 32) + ((this.words[25] & 0xFFFFFFFFL));
    this.words[8] = (int) tmp;
    tmp = (tmp >>> 32) + ((this.words[26] & 0xFFFFFFFFL));
    this.words[9] = (int) tmp;
    tmp = (tmp >>> 32) + ((this.words[27] & 0xFFFFFFFFL));
    this.words[10] = (int) tmp;
    tmp = (tmp >>> 32) + ((this.words[28] & 0xFFFFFFFFL));
    this.words[11] = (int) tmp;
    tmp = (tmp >>> 32) + ((this.words[29] & 0xFFFFFFFFL));
    this.words[12] = (int) tmp;
    tmp = (tmp >>> 32) + ((this.words[30] & 0xFFFFFFFFL));
    this.words[13] = (int) tmp;
    tmp = (tmp >>> 32) + ((this.words[31] & 0xFFFFFFFFL));
    this.words[14] = (int) tmp;
    tmp = (tmp >>> 32) + ((this.words[32] & 0xFFFFFFFFL));
    this.words[15] = (int) tmp;
    tmp = (tmp >>> 32) + ((this.words[33] & 0xFFFFFFFFL));
    this.words[16] = (int) tmp;
    // The carry out of word 33 lands in word 17. Words 18 to 33 keep their old values.
    this.words[17] = (int) (tmp >>> 32);
  }

  /**
   * Adds all 18 words of i and j into result with a rippled carry, and the carry out of word 17 is
   * dropped, so the sum wraps modulo 2^576. Each index is read before it is written, so result may
   * be i or j. The negative flag is not touched here.
   */
  private static void addInto(BigFieldElement result, BigFieldElement i,
      WordInteger j) {
    final int[] k = result.words;
    final int[] l = i.words;
    final int[] m = j.words;
    long tmp;
    tmp = (l[0] & 0xFFFFFFFFL) + (m[0] & 0xFFFFFFFFL);
    k[0] = (int) (tmp);
    // Two masked words plus a carry of at most 1 stay below 2^33, so tmp >>> 32 is always 0 or 1.
    tmp = (tmp >>> 32) + ((l[1] & 0xFFFFFFFFL) + (m[1] & 0xFFFFFFFFL));
    k[1] = (int) (tmp);
    tmp = (tmp >>> 32) + ((l[2] & 0xFFFFFFFFL) + (m[2] & 0xFFFFFFFFL));
    k[2] = (int) (tmp);
    tmp = (tmp >>> 32) + ((l[3] & 0xFFFFFFFFL) + (m[3] & 0xFFFFFFFFL));
    k[3] = (int) (tmp);
    tmp = (tmp >>> 32) + ((l[4] & 0xFFFFFFFFL) + (m[4] & 0xFFFFFFFFL));
    k[4] = (int) (tmp);
    tmp = (tmp >>> 32) + ((l[5] & 0xFFFFFFFFL) + (m[5] & 0xFFFFFFFFL));
    k[5] = (int) (tmp);
    tmp = (tmp >>> 32) + ((l[6] & 0xFFFFFFFFL) + (m[6] & 0xFFFFFFFFL));
    k[6] = (int) (tmp);
    tmp = (tmp >>> 32) + ((l[7] & 0xFFFFFFFFL) + (m[7] & 0xFFFFFFFFL));
    k[7] = (int) (tmp);
    tmp = (tmp >>> 32) + ((l[8] & 0xFFFFFFFFL) + (m[8] & 0xFFFFFFFFL));
    k[8] = (int) (tmp);
    tmp = (tmp >>> 32) + ((l[9] & 0xFFFFFFFFL) + (m[9] & 0xFFFFFFFFL));
    k[9] = (int) (tmp);
    tmp = (tmp >>> 32) + ((l[10] & 0xFFFFFFFFL) + (m[10] & 0xFFFFFFFFL));
    k[10] = (int) (tmp);
    tmp = (tmp >>> 32) + ((l[11] & 0xFFFFFFFFL) + (m[11] & 0xFFFFFFFFL));
    k[11] = (int) (tmp);
    tmp = (tmp >>> 32) + ((l[12] & 0xFFFFFFFFL) + (m[12] & 0xFFFFFFFFL));
    k[12] = (int) (tmp);
    tmp = (tmp >>> 32) + ((l[13] & 0xFFFFFFFFL) + (m[13] & 0xFFFFFFFFL));
    k[13] = (int) (tmp);
    tmp = (tmp >>> 32) + ((l[14] & 0xFFFFFFFFL) + (m[14] & 0xFFFFFFFFL));
    k[14] = (int) (tmp);
    tmp = (tmp >>> 32) + ((l[15] & 0xFFFFFFFFL) + (m[15] & 0xFFFFFFFFL));
    k[15] = (int) (tmp);
    tmp = (tmp >>> 32) + ((l[16] & 0xFFFFFFFFL) + (m[16] & 0xFFFFFFFFL));
    k[16] = (int) (tmp);
    tmp = (tmp >>> 32) + ((l[17] & 0xFFFFFFFFL) + (m[17] & 0xFFFFFFFFL));
    k[17] = (int) (tmp);
  }

  /**
   * Adds {@code other} to this.
   */
  @Override
  public final void addAssign(WordInteger other) {
    addInto(this, this, other);
  }

  /**
   * Subtracts j from i over 18 words. Each masked difference lies in (-2^32, 2^32), and the
   * arithmetic shift tmp >> 32 turns a negative step into a borrow of -1 for the next word.
   * Example: 0 - 1 gives k[0] = 0xFFFFFFFF and a borrow that turns every higher word into
   * 0xFFFFFFFF, ending with tmp = -1.
   */
  private static void subtractInto(BigFieldElement result, BigFieldElement i,
      WordInteger j) {
    final int[] k = result.words;
    final int[] l = i.words;
    final int[] m = j.words;
    long tmp = 0;
    tmp = (l[0] & 0xFFFFFFFFL) - (m[0] & 0xFFFFFFFFL);
    k[0] = (int) (tmp);
    tmp = (tmp >> 32) + ((l[1] & 0xFFFFFFFFL) - (m[1] & 0xFFFFFFFFL));
    k[1] = (int) (tmp);
    tmp = (tmp >> 32) + ((l[2] & 0xFFFFFFFFL) - (m[2] & 0xFFFFFFFFL));
    k[2] = (int) (tmp);
    tmp = (tmp >> 32) + ((l[3] & 0xFFFFFFFFL) - (m[3] & 0xFFFFFFFFL));
    k[3] = (int) (tmp);
    tmp = (tmp >> 32) + ((l[4] & 0xFFFFFFFFL) - (m[4] & 0xFFFFFFFFL));
    k[4] = (int) (tmp);
    tmp = (tmp >> 32) + ((l[5] & 0xFFFFFFFFL) - (m[5] & 0xFFFFFFFFL));
    k[5] = (int) (tmp);
    tmp = (tmp >> 32) + ((l[6] & 0xFFFFFFFFL) - (m[6] & 0xFFFFFFFFL));
    k[6] = (int) (tmp);
    tmp = (tmp >> 32) + ((l[7] & 0xFFFFFFFFL) - (m[7] & 0xFFFFFFFFL));
    k[7] = (int) (tmp);
    tmp = (tmp >> 32) + ((l[8] & 0xFFFFFFFFL) - (m[8] & 0xFFFFFFFFL));
    k[8] = (int) (tmp);
    tmp = (tmp >> 32) + ((l[9] & 0xFFFFFFFFL) - (m[9] & 0xFFFFFFFFL));
    k[9] = (int) (tmp);
    tmp = (tmp >> 32) + ((l[10] & 0xFFFFFFFFL) - (m[10] & 0xFFFFFFFFL));
    k[10] = (int) (tmp);
    tmp = (tmp >> 32) + ((l[11] & 0xFFFFFFFFL) - (m[11] & 0xFFFFFFFFL));
    k[11] = (int) (tmp);
    tmp = (tmp >> 32) + ((l[12] & 0xFFFFFFFFL) - (m[12] & 0xFFFFFFFFL));
    k[12] = (int) (tmp);
    tmp = (tmp >> 32) + ((l[13] & 0xFFFFFFFFL) - (m[13] & 0xFFFFFFFFL));
    k[13] = (int) (tmp);
    tmp = (tmp >> 32) + ((l[14] & 0xFFFFFFFFL) - (m[14] & 0xFFFFFFFFL));
    k[14] = (int) (tmp);
    tmp = (tmp >> 32) + ((l[15] & 0xFFFFFFFFL) - (m[15] & 0xFFFFFFFFL));
    k[15] = (int) (tmp);
    tmp = (tmp >> 32) + ((l[16] & 0xFFFFFFFFL) - (m[16] & 0xFFFFFFFFL));
    k[16] = (int) (tmp);
    tmp = (tmp >> 32) + ((l[17] & 0xFFFFFFFFL) - (m[17] & 0xFFFFFFFFL));
    k[17] = (int) (tmp);
    // A negative final tmp means j exceeded i within 18 words. The words then hold 2^576 minus the
    // difference, and negative is set.
    result.negative = tmp < 0L;
  }

  /**
   * Shortcut for {@link #subtract(WordInteger j)} that writes into this.
   */
  @Override
  public final void subtractAssign(WordInteger other) {
    subtractInto(this, this, other);
  }

  /**
   * Adds j times the words k[0..16] into result starting at offset, covering words offset to
   * offset+17. Each step sums the old word, j*k[n] and the carry. At their maxima this is
   * (2^32-1)^2 + 2(2^32-1) = 2^64-1, so the unsigned long holds it exactly and >>> yields the
   * carry.
   */
  private static void multiplyAddRow(final int[] result, final int[] k,
      long j, int offset) {
    long tmp = 0;
    tmp += (result[offset] & 0xFFFFFFFFL) + j * (k[0] & 0xFFFFFFFFL);
    result[offset++] = (int) tmp;
    tmp >>>= 32;
    tmp +=
        ((result[offset] & 0xFFFFFFFFL) + j * (k[1] & 0xFFFFFFFFL));
    result[offset++] = (int) tmp;
    tmp >>>= 32;
    tmp +=
        ((result[offset] & 0xFFFFFFFFL) + j * (k[2] & 0xFFFFFFFFL));
    result[offset++] = (int) tmp;
    tmp >>>= 32;
    tmp +=
        ((result[offset] & 0xFFFFFFFFL) + j * (k[3] & 0xFFFFFFFFL));
    result[offset++] = (int) tmp;
    tmp >>>= 32;
    tmp +=
        ((result[offset] & 0xFFFFFFFFL) + j * (k[4] & 0xFFFFFFFFL));
    result[offset++] = (int) tmp;
    tmp >>>= 32;
    tmp +=
        ((result[offset] & 0xFFFFFFFFL) + j * (k[5] & 0xFFFFFFFFL));
    result[offset++] = (int) tmp;
    tmp >>>= 32;
    tmp +=
        ((result[offset] & 0xFFFFFFFFL) + j * (k[6] & 0xFFFFFFFFL));
    result[offset++] = (int) tmp;
    tmp >>>= 32;
    tmp +=
        ((result[offset] & 0xFFFFFFFFL) + j * (k[7] & 0xFFFFFFFFL));
    result[offset++] = (int) tmp;
    tmp >>>= 32;
    tmp +=
        ((result[offset] & 0xFFFFFFFFL) + j * (k[8] & 0xFFFFFFFFL));
    result[offset++] = (int) tmp;
    tmp >>>= 32;
    tmp +=
        ((result[offset] & 0xFFFFFFFFL) + j * (k[9] & 0xFFFFFFFFL));
    result[offset++] = (int) tmp;
    tmp >>>= 32;
    tmp +=
        ((result[offset] & 0xFFFFFFFFL) + j * (k[10] & 0xFFFFFFFFL));
    result[offset++] = (int) tmp;
    tmp >>>= 32;
    tmp +=
        ((result[offset] & 0xFFFFFFFFL) + j * (k[11] & 0xFFFFFFFFL));
    result[offset++] = (int) tmp;
    tmp >>>= 32;
    tmp +=
        ((result[offset] & 0xFFFFFFFFL) + j * (k[12] & 0xFFFFFFFFL));
    result[offset++] = (int) tmp;
    tmp >>>= 32;
    tmp +=
        ((result[offset] & 0xFFFFFFFFL) + j * (k[13] & 0xFFFFFFFFL));
    result[offset++] = (int) tmp;
    tmp >>>= 32;
    tmp +=
        ((result[offset] & 0xFFFFFFFFL) + j * (k[14] & 0xFFFFFFFFL));
    result[offset++] = (int) tmp;
    tmp >>>= 32;
    tmp +=
        ((result[offset] & 0xFFFFFFFFL) + j * (k[15] & 0xFFFFFFFFL));
    result[offset++] = (int) tmp;
    tmp >>>= 32;
    tmp +=
        ((result[offset] & 0xFFFFFFFFL) + j * (k[16] & 0xFFFFFFFFL));
    result[offset++] = (int) tmp;
    tmp >>>= 32;
    // The last carry is stored, not added. Rows run upward one word at a time, so word offset+17
    // has not been written by any earlier row.
    result[offset] = (int) (tmp);
  }

  /**
   * Writes the full 34-word product of i and j into result.
   */
  private static void multiplyInto(BigFieldElement result,
      BigFieldElement i, BigFieldElement j) {
    // A fresh array lets result alias i or j, as multiplyAssign does, because the operands are
    // only read until the final assignment.
    final int[] productWords = new int[34];
    final int[] iWords = i.words, jWords = j.words;

    // Schoolbook multiplication: add j times each word of i, one word further up each row
    multiplyAddRow(productWords, jWords, iWords[0] & 0xFFFFFFFFL, 0);
    multiplyAddRow(productWords, jWords, iWords[1] & 0xFFFFFFFFL, 1);
    multiplyAddRow(productWords, jWords, iWords[2] & 0xFFFFFFFFL, 2);
    multiplyAddRow(productWords, jWords, iWords[3] & 0xFFFFFFFFL, 3);
    multiplyAddRow(productWords, jWords, iWords[4] & 0xFFFFFFFFL, 4);
    multiplyAddRow(productWords, jWords, iWords[5] & 0xFFFFFFFFL, 5);
    multiplyAddRow(productWords, jWords, iWords[6] & 0xFFFFFFFFL, 6);
    multiplyAddRow(productWords, jWords, iWords[7] & 0xFFFFFFFFL, 7);
    multiplyAddRow(productWords, jWords, iWords[8] & 0xFFFFFFFFL, 8);
    multiplyAddRow(productWords, jWords, iWords[9] & 0xFFFFFFFFL, 9);
    multiplyAddRow(productWords, jWords, iWords[10] & 0xFFFFFFFFL, 10);
    multiplyAddRow(productWords, jWords, iWords[11] & 0xFFFFFFFFL, 11);
    multiplyAddRow(productWords, jWords, iWords[12] & 0xFFFFFFFFL, 12);
    multiplyAddRow(productWords, jWords, iWords[13] & 0xFFFFFFFFL, 13);
    multiplyAddRow(productWords, jWords, iWords[14] & 0xFFFFFFFFL, 14);
    multiplyAddRow(productWords, jWords, iWords[15] & 0xFFFFFFFFL, 15);
    // Row 16 ends at word 33, the top of the array. The 17 rows together form the full product of
    // two 17-word values.
    multiplyAddRow(productWords, jWords, iWords[16] & 0xFFFFFFFFL, 16);
    // After this the result holds 34 words, so the wide operations such as montgomeryAddLowAndShift
    // and highPart, which read up to index 33, may be applied to it.
    result.words = productWords;
  }

  /**
   * Replaces this with the full product of this and {@code i}.
   * 
   * @param i
   *          the other {@code BigFieldElement}.
   */
  @Override
  public final void multiplyAssign(WordInteger i) {
    // The cast requires a BigFieldElement argument. Only words 0 to 16 of both factors are used,
    // so their carry words do not enter the product.
    BigFieldElement.multiplyInto(this, this, (BigFieldElement) i);
  }

  /**
   * Adds the products of {@code j} with the words of {@code k} above {@code offset} into {@code result}; used for the
   * off-diagonal part of a square.
   */
  private static void multiplyAddRowShifted(final int[] result, int[] k,
      long j, int offset) {
    long tmp = 0;
    // Only the products l[offset]*l[n] with n above offset are formed, each placed at index
    // offset+n, and the square loop doubles them later. Row 0 fills indices 1 to 16 and carries
    // into 17; row 15 handles only n = 16 at index 31 and carries into 32.
    for (int i1 = offset + 1; i1 < 17; i1++) {
      tmp =
          (tmp + ((result[offset + i1] & 0xFFFFFFFFL) + (j * (k[i1] & 0xFFFFFFFFL))));
      result[offset + i1] = ((int) tmp);
      tmp >>>= 32;
    }
    // As in multiplyAddRow, word offset+17 is still untouched by earlier rows, so the carry is
    // assigned rather than added.
    result[offset + 17] = ((int) tmp);
  }

  /**
   * Calculates the full 34-word square of i and stores it into result.
   */
  private static void squareInto(BigFieldElement result, BigFieldElement i) {
    final int[] l = i.words;
    final int[] k = new int[34];
    // Keeps the original odd word from the previous iteration, whose top bit must shift into the
    // next even word after the odd word itself has been overwritten.
    int previousHigh = 0;

    // Accumulate the off-diagonal products once
    multiplyAddRowShifted(k, l, l[0] & 0xFFFFFFFFL, 0);
    multiplyAddRowShifted(k, l, l[1] & 0xFFFFFFFFL, 1);
    multiplyAddRowShifted(k, l, l[2] & 0xFFFFFFFFL, 2);
    multiplyAddRowShifted(k, l, l[3] & 0xFFFFFFFFL, 3);
    multiplyAddRowShifted(k, l, l[4] & 0xFFFFFFFFL, 4);
    multiplyAddRowShifted(k, l, l[5] & 0xFFFFFFFFL, 5);
    multiplyAddRowShifted(k, l, l[6] & 0xFFFFFFFFL, 6);
    multiplyAddRowShifted(k, l, l[7] & 0xFFFFFFFFL, 7);
    multiplyAddRowShifted(k, l, l[8] & 0xFFFFFFFFL, 8);
    multiplyAddRowShifted(k, l, l[9] & 0xFFFFFFFFL, 9);
    multiplyAddRowShifted(k, l, l[10] & 0xFFFFFFFFL, 10);
    multiplyAddRowShifted(k, l, l[11] & 0xFFFFFFFFL, 11);
    multiplyAddRowShifted(k, l, l[12] & 0xFFFFFFFFL, 12);
    multiplyAddRowShifted(k, l, l[13] & 0xFFFFFFFFL, 13);
    multiplyAddRowShifted(k, l, l[14] & 0xFFFFFFFFL, 14);
    // Row 16 would have no word above it, so it is not called. Words 0 and 33 therefore stay zero
    // after this phase.
    multiplyAddRowShifted(k, l, l[15] & 0xFFFFFFFFL, 15);
    // tmp carries across the two-word steps. Each step adds at most (2^32-1)^2 plus two values
    // below 2^32, which stays within 2^64-1.
    long tmp = 0;
    for (int i1 = 0; i1 < 17; ++i1) {
      // Double the off-diagonal entries and add the diagonal square
      final long word = l[i1] & 0xFFFFFFFFL;
      // The square of l[i1] belongs at word 2*i1, and the doubled off-diagonal pair occupies words
      // index and index+1.
      final int index = i1 << 1;
      final int carryBit = previousHigh >>> 31;
      final int low = k[index];
      // Example: with l[0] = 3 and l[1] = 2, the off-diagonal pass leaves k[1] = 6. Iteration 0
      // gives k[0] = 9 and k[1] = 12, and iteration 1 gives k[2] = 4, matching (3 + 2·2^32)^2 = 9
      // + 12·2^32 + 4·2^64.
      tmp = tmp + (word * word + ((low << 1 | carryBit) & 0xFFFFFFFFL));
      k[index] = ((int) tmp);
      tmp >>>= 32;
      // The top bit of the even word moves into the odd word above it as part of the doubling.
      final int lowCarryBit = low >>> 31;
      previousHigh = k[index + 1];
      tmp = tmp + ((previousHigh << 1 | lowCarryBit) & 0xFFFFFFFFL);
      k[index + 1] = ((int) tmp);
      tmp >>>= 32;
    }
    // The carry after the last iteration is dropped, because the square of a 17-word value fits in
    // 34 words.
    result.words = k;
  }

  /**
   * Multiplication by a single word is not supported.
   */
  @Override
  public final WordInteger multiplyAdd(long factor, WordInteger other) {
    // Every call throws, so no caller may reach this through a BigFieldElement.
    throw new UnsupportedOperationException();
  }

  /**
   * @return whether the low 17 words represent one.
   */
  @Override
  public final boolean isOne() {
    // Words 17 and up are not examined, so a set carry word or wide words do not stop the value
    // counting as one.
    if (this.words[0] == 1 && this.words[1] == 0 && this.words[2] == 0
        && this.words[3] == 0 && this.words[4] == 0 && this.words[5] == 0
        && this.words[6] == 0 && this.words[7] == 0 && this.words[8] == 0
        && this.words[9] == 0 && this.words[10] == 0 && this.words[11] == 0
        && this.words[12] == 0 && this.words[13] == 0 && this.words[14] == 0
        && this.words[15] == 0 && this.words[16] == 0) {
      return true;
    }
    return false;
  }

  /**
   * @return whether the low 17 words represent zero.
   */
  @Override
  public final boolean isZero() {
    // Uses the same low-17-word rule as isOne, and the negative flag is not consulted.
    if (this.words[0] == 0 && this.words[1] == 0 && this.words[2] == 0
        && this.words[3] == 0 && this.words[4] == 0 && this.words[5] == 0
        && this.words[6] == 0 && this.words[7] == 0 && this.words[8] == 0
        && this.words[9] == 0 && this.words[10] == 0 && this.words[11] == 0
        && this.words[12] == 0 && this.words[13] == 0 && this.words[14] == 0
        && this.words[15] == 0 && this.words[16] == 0) {
      return true;
    }
    return false;
  }

  /**
   * Shift l left n bit positions and stores it into result. The shift count may be anything in the [1,31] range.
   * 
   * @param n
   *          number of bits to shift left.
   */
  private static void shiftLeftInto(BigFieldElement result, BigFieldElement l,
      int n) {
    // Writes from word 17 down, so each target reads j[n] and j[n-1] before either is overwritten,
    // which lets result equal l. The top n bits of word 16 become word 17, and the old word 17 is
    // not read. Java reduces an int shift distance modulo 32, so n = 0 would OR a whole lower word
    // into each word; hence the 1-to-31 range.
    final int[] k = result.words;
    final int[] j = l.words;
    int offset = 32 - n;
    k[17] = j[16] >>> offset;
    k[16] = (j[16] << n) | j[15] >>> offset;
    k[15] = (j[15] << n) | j[14] >>> offset;
    k[14] = (j[14] << n) | j[13] >>> offset;
    k[13] = (j[13] << n) | j[12] >>> offset;
    k[12] = (j[12] << n) | j[11] >>> offset;
    k[11] = (j[11] << n) | j[10] >>> offset;
    k[10] = (j[10] << n) | j[9] >>> offset;
    k[9] = (j[9] << n) | j[8] >>> offset;
    k[8] = (j[8] << n) | j[7] >>> offset;
    k[7] = (j[7] << n) | j[6] >>> offset;
    k[6] = (j[6] << n) | j[5] >>> offset;
    k[5] = (j[5] << n) | j[4] >>> offset;
    k[4] = (j[4] << n) | j[3] >>> offset;
    k[3] = (j[3] << n) | j[2] >>> offset;
    k[2] = (j[2] << n) | j[1] >>> offset;
    k[1] = (j[1] << n) | j[0] >>> offset;
    k[0] = (j[0] << n);
  }

  /**
   * Shifts this left by the given number of bits.
   */
  @Override
  public final void shiftLeftAssign(int i) {
    // The same 1-to-31 bit range as shiftLeftInto applies.
    BigFieldElement.shiftLeftInto(this, this, i);
  }

  /**
   * Shifts the low 18 words of this left by {@code i} bits into the 34-word buffer, clearing the upper words first.
   */
  @Override
  public final void shiftLeftWideAssign(int i) {
    // j is the whole-word part of the shift (i divided by 32), and i keeps the bit part left by
    // BIT_INDEX_MASK. Example: a shift of 40 gives j = 1, so words move up one index and are then
    // shifted by the masked remainder.
    final int j = i >>> 5;
    i &= BIT_INDEX_MASK;
    // The array must have 34 words, and j must stay at or below 16 so index j+17 fits. Words 18 to
    // 33 are cleared first, so the positions the moved value does not reach read as zero.
    this.words[33] = 0;
    this.words[32] = 0;
    this.words[31] = 0;
    this.words[30] = 0;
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
    // Targets are written from the top down and always lie at or above their sources, so no word
    // is overwritten before it is read.
    if (i > 0) {
      final int in = (32 - i);
      this.words[j + 17] = this.words[16] >>> in;
      this.words[j + 16] = (this.words[16] << i) | (this.words[15] >>> in);
      this.words[j + 15] = (this.words[15] << i) | (this.words[14] >>> in);
      this.words[j + 14] = (this.words[14] << i) | (this.words[13] >>> in);
      this.words[j + 13] = (this.words[13] << i) | (this.words[12] >>> in);
      this.words[j + 12] = (this.words[12] << i) | (this.words[11] >>> in);
      this.words[j + 11] = (this.words[11] << i) | (this.words[10] >>> in);
      this.words[j + 10] = (this.words[10] << i) | (this.words[9] >>> in);
      this.words[j + 9] = (this.words[9] << i) | (this.words[8] >>> in);
      this.words[j + 8] = (this.words[8] << i) | (this.words[7] >>> in);
      this.words[j + 7] = (this.words[7] << i) | (this.words[6] >>> in);
      this.words[j + 6] = (this.words[6] << i) | (this.words[5] >>> in);
      this.words[j + 5] = (this.words[5] << i) | (this.words[4] >>> in);
      this.words[j + 4] = (this.words[4] << i) | (this.words[3] >>> in);
      this.words[j + 3] = (this.words[3] << i) | (this.words[2] >>> in);
      this.words[j + 2] = (this.words[2] << i) | (this.words[1] >>> in);
      this.words[j + 1] = ((this.words[1] << i) | (this.words[0] >>> in));
      this.words[j] = ((this.words[0] << i));
    } else {
      this.words[j + 16] = this.words[16];
      this.words[j + 15] = this.words[15];
      this.words[j + 14] = this.words[14];
      this.words[j + 13] = this.words[13];
      this.words[j + 12] = this.words[12];
      this.words[j + 11] = this.words[11];
      this.words[j + 10] = this.words[10];
      this.words[j + 9] = this.words[9];
      this.words[j + 8] = this.words[8];
      this.words[j + 7] = this.words[7];
      this.words[j + 6] = this.words[6];
      this.words[j + 5] = this.words[5];
      this.words[j + 4] = this.words[4];
      this.words[j + 3] = this.words[3];
      this.words[j + 2] = this.words[2];
      this.words[j + 1] = this.words[1];
      this.words[j + 0] = this.words[0];
    }
    // Words below j take the zeros that a whole-word shift brings in.
    for (int i1 = 0; i1 < j; i1++) {
      this.words[i1] = 0;
    }
  }

  /**
   * Works like a one-bit shiftLeftInto: bit 31 of each word moves to bit 0 of the next, and the
   * top bit of word 16 becomes word 17. Writing from the top lets k equal l, and the old word 17
   * is not read.
   */
  private static void doubleInto(BigFieldElement k, BigFieldElement l) {
    final int[] m = k.words;
    final int[] j = l.words;
    m[17] = j[16] >>> 31;
    m[16] = (j[16] << 1) | j[15] >>> 31;
    m[15] = (j[15] << 1) | j[14] >>> 31;
    m[14] = (j[14] << 1) | j[13] >>> 31;
    m[13] = (j[13] << 1) | j[12] >>> 31;
    m[12] = (j[12] << 1) | j[11] >>> 31;
    m[11] = (j[11] << 1) | j[10] >>> 31;
    m[10] = (j[10] << 1) | j[9] >>> 31;
    m[9] = (j[9] << 1) | j[8] >>> 31;
    m[8] = (j[8] << 1) | j[7] >>> 31;
    m[7] = (j[7] << 1) | j[6] >>> 31;
    m[6] = (j[6] << 1) | j[5] >>> 31;
    m[5] = (j[5] << 1) | j[4] >>> 31;
    m[4] = (j[4] << 1) | j[3] >>> 31;
    m[3] = (j[3] << 1) | j[2] >>> 31;
    m[2] = (j[2] << 1) | j[1] >>> 31;
    m[1] = (j[1] << 1) | j[0] >>> 31;
    m[0] = (j[0] << 1);
  }

  /**
   * Multiplies this by 2.
   */
  @Override
  public final void doubleAssign() {
    BigFieldElement.doubleInto(this, this);
  }

  /**
   * Shifts this left by one word (multiplies by 2<sup>32</sup>).
   */
  @Override
  public final void shiftLeftWordAssign() {
    // Copies from the top down, so each word is moved before it is overwritten. The old word 17 is
    // lost and word 0 becomes zero.
    int[] next = this.words;
    next[17] = next[16];
    next[16] = next[15];
    next[15] = next[14];
    next[14] = next[13];
    next[13] = next[12];
    next[12] = next[11];
    next[11] = next[10];
    next[10] = next[9];
    next[9] = next[8];
    next[8] = next[7];
    next[7] = next[6];
    next[6] = next[5];
    next[5] = next[4];
    next[4] = next[3];
    next[3] = next[2];
    next[2] = next[1];
    next[1] = next[0];
    next[0] = 0;
  }

  /**
   * Shifts this right by the given number of bits.
   * 
   * @param n
   *          number of bits to shift.
   */
  @Override
  public final void shiftRightAssign(int n) {
    // Each word takes its high bits from the word above. Ascending order means that word is still
    // unmodified when it is read. n must lie in 1 to 31, since a complementOffset of 32 would be
    // taken by Java as a shift of 0.
    int complementOffset = (32 - (n & BIT_INDEX_MASK));

    this.words[0] = (this.words[0] >>> n) | (this.words[1] << complementOffset);
    this.words[1] = (this.words[1] >>> n) | (this.words[2] << complementOffset);
    this.words[2] = (this.words[2] >>> n) | (this.words[3] << complementOffset);
    this.words[3] = (this.words[3] >>> n) | (this.words[4] << complementOffset);
    this.words[4] = (this.words[4] >>> n) | (this.words[5] << complementOffset);
    this.words[5] = (this.words[5] >>> n) | (this.words[6] << complementOffset);
    this.words[6] = (this.words[6] >>> n) | (this.words[7] << complementOffset);
    this.words[7] = (this.words[7] >>> n) | (this.words[8] << complementOffset);
    this.words[8] = (this.words[8] >>> n) | (this.words[9] << complementOffset);
    this.words[9] =
        (this.words[9] >>> n) | (this.words[10] << complementOffset);
    this.words[10] =
        (this.words[10] >>> n) | (this.words[11] << complementOffset);
    this.words[11] =
        (this.words[11] >>> n) | (this.words[12] << complementOffset);
    this.words[12] =
        (this.words[12] >>> n) | (this.words[13] << complementOffset);
    this.words[13] =
        (this.words[13] >>> n) | (this.words[14] << complementOffset);
    this.words[14] =
        (this.words[14] >>> n) | (this.words[15] << complementOffset);
    this.words[15] =
        (this.words[15] >>> n) | (this.words[16] << complementOffset);
    this.words[16] =
        (this.words[16] >>> n) | (this.words[17] << complementOffset);
    // Word 17 has no word above it, so its vacated high bits become zero.
    this.words[17] = (this.words[17] >>> n);
  }

  /**
   * Divides this by 2.
   */
  @Override
  public final void halveAssign() {
    // An unsigned one-bit right shift over all 18 words in ascending order. The lowest bit is
    // lost, so odd values round down; for example, 5 becomes 2.
    this.words[0] = (this.words[0] >>> 1) | (this.words[1] << 31);
    this.words[1] = (this.words[1] >>> 1) | (this.words[2] << 31);
    this.words[2] = (this.words[2] >>> 1) | (this.words[3] << 31);
    this.words[3] = (this.words[3] >>> 1) | (this.words[4] << 31);
    this.words[4] = (this.words[4] >>> 1) | (this.words[5] << 31);
    this.words[5] = (this.words[5] >>> 1) | (this.words[6] << 31);
    this.words[6] = (this.words[6] >>> 1) | (this.words[7] << 31);
    this.words[7] = (this.words[7] >>> 1) | (this.words[8] << 31);
    this.words[8] = (this.words[8] >>> 1) | (this.words[9] << 31);
    this.words[9] = (this.words[9] >>> 1) | (this.words[10] << 31);
    this.words[10] = (this.words[10] >>> 1) | (this.words[11] << 31);
    this.words[11] = (this.words[11] >>> 1) | (this.words[12] << 31);
    this.words[12] = (this.words[12] >>> 1) | (this.words[13] << 31);
    this.words[13] = (this.words[13] >>> 1) | (this.words[14] << 31);
    this.words[14] = (this.words[14] >>> 1) | (this.words[15] << 31);
    this.words[15] = (this.words[15] >>> 1) | (this.words[16] << 31);
    this.words[16] = (this.words[16] >>> 1) | (this.words[17] << 31);
    this.words[17] = (this.words[17] >>> 1);
  }

  /**
   * Shifts this right by one word and clears the top word.
   */
  @Override
  public final void shiftRightWordAssign() {
    // Copies go upward in index, so each word is read before it is overwritten. Word 0 is dropped,
    // which divides by 2^32 and rounds down.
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
    this.words[15] = this.words[16];
    this.words[16] = this.words[17];
    this.words[17] = 0;
  }

  /**
   * Compares the low 17 words of this and the given object.
   */
  @Override
  public final boolean equals(Object i) {
    // Only words 0 to 16 are compared. Two values differing only in word 17 are equal here, while
    // compareMagnitude tells them apart.
    final BigFieldElement k = (BigFieldElement) i;
    final int[] l = k.words;
    return (this.words[0] == l[0] && this.words[1] == l[1]
        && this.words[2] == l[2] && this.words[3] == l[3]
        && this.words[4] == l[4] && this.words[5] == l[5]
        && this.words[6] == l[6] && this.words[7] == l[7]
        && this.words[8] == l[8] && this.words[9] == l[9]
        && this.words[10] == l[10] && this.words[11] == l[11]
        && this.words[12] == l[12] && this.words[13] == l[13]
        && this.words[14] == l[14] && this.words[15] == l[15]
        && this.words[16] == l[16]);
  }

  /**
   * Returns the top word; if {@code x} falls into word 16, the top word and word 16 are combined at bit offset
   * {@code x & 31}.
   */
  @Override
  final int getWord(int x) {
    // x is a bit position and x >>> 5 gives its word index. Example: x = 520 gives word 16 and
    // offset 8, so the result holds bits 8 to 31 of word 16 in its low 24 bits and the low 8 bits
    // of word 17 above them.
    int w1 = x >>> 5;
    if (w1 != 16) {
      return this.words[17];
    }
    int bitOffset = x & 0x1f;
    // The top word is shifted as a long, so for a bit offset of 0 the shift by 32 leaves none of it
    // and word 16 is returned alone.
    return (int) ((long) this.words[17] << (32 - bitOffset)) | (this.words[16] >>> bitOffset);
  }

  /**
   * @return a copy of the lower order words
   */
  private BigFieldElement copyLow() {
    // Word 17 of the copy stays zero, so the carry word and any wide words are dropped, and the
    // new object gets its own array.
    int[] result = new int[18];
    System.arraycopy(this.words, 0, result, 0, 17);
    return new BigFieldElement(result);
  }

  /**
   * Returns &lt;0 if this&lt;k, 0 if this==k, &gt;0 if this&gt;k, respectively. Only the absolute values of the operands are compared.
   */
  @Override
  public final int compareMagnitude(WordInteger i) {
    int a1, b1;
    final int[] k = i.words;
    // Flipping the sign bit maps unsigned order onto signed int order. For example, 0xFFFFFFFF
    // against 1 becomes 0x7FFFFFFF against 0x80000001, so the larger unsigned word also compares
    // larger as an int. Words are compared from 17 down and the first difference decides. Words
    // above 17 and the negative flag are ignored.
    a1 = this.words[17] ^ 0x80000000;
    b1 = k[17] ^ 0x80000000;
    if (a1 < b1) {
      return -1;
    }
    if (a1 > b1) {
      return 1;
    }
    a1 = this.words[16] ^ 0x80000000;
    b1 = k[16] ^ 0x80000000;
    if (a1 < b1) {
      return -1;
    }
    if (a1 > b1) {
      return 1;
    }
    a1 = this.words[15] ^ 0x80000000;
    b1 = k[15] ^ 0x80000000;
    if (a1 < b1) {
      return -1;
    }
    if (a1 > b1) {
      return 1;
    }
    a1 = this.words[14] ^ 0x80000000;
    b1 = k[14] ^ 0x80000000;
    if (a1 < b1) {
      return -1;
    }
    if (a1 > b1) {
      return 1;
    }
    a1 = this.words[13] ^ 0x80000000;
    b1 = k[13] ^ 0x80000000;
    if (a1 < b1) {
      return -1;
    }
    if (a1 > b1) {
      return 1;
    }
    a1 = this.words[12] ^ 0x80000000;
    b1 = k[12] ^ 0x80000000;
    if (a1 < b1) {
      return -1;
    }
    if (a1 > b1) {
      return 1;
    }
    a1 = this.words[11] ^ 0x80000000;
    b1 = k[11] ^ 0x80000000;
    if (a1 < b1) {
      return -1;
    }
    if (a1 > b1) {
      return 1;
    }
    a1 = this.words[10] ^ 0x80000000;
    b1 = k[10] ^ 0x80000000;
    if (a1 < b1) {
      return -1;
    }
    if (a1 > b1) {
      return 1;
    }
    a1 = this.words[9] ^ 0x80000000;
    b1 = k[9] ^ 0x80000000;
    if (a1 < b1) {
      return -1;
    }
    if (a1 > b1) {
      return 1;
    }
    a1 = this.words[8] ^ 0x80000000;
    b1 = k[8] ^ 0x80000000;
    if (a1 < b1) {
      return -1;
    }
    if (a1 > b1) {
      return 1;
    }
    a1 = this.words[7] ^ 0x80000000;
    b1 = k[7] ^ 0x80000000;
    if (a1 < b1) {
      return -1;
    }
    if (a1 > b1) {
      return 1;
    }
    a1 = this.words[6] ^ 0x80000000;
    b1 = k[6] ^ 0x80000000;
    if (a1 < b1) {
      return -1;
    }
    if (a1 > b1) {
      return 1;
    }
    a1 = this.words[5] ^ 0x80000000;
    b1 = k[5] ^ 0x80000000;
    if (a1 < b1) {
      return -1;
    }
    if (a1 > b1) {
      return 1;
    }
    a1 = this.words[4] ^ 0x80000000;
    b1 = k[4] ^ 0x80000000;
    if (a1 < b1) {
      return -1;
    }
    if (a1 > b1) {
      return 1;
    }
    a1 = this.words[3] ^ 0x80000000;
    b1 = k[3] ^ 0x80000000;
    if (a1 < b1) {
      return -1;
    }
    if (a1 > b1) {
      return 1;
    }
    a1 = this.words[2] ^ 0x80000000;
    b1 = k[2] ^ 0x80000000;
    if (a1 < b1) {
      return -1;
    }
    if (a1 > b1) {
      return 1;
    }
    a1 = this.words[1] ^ 0x80000000;
    b1 = k[1] ^ 0x80000000;
    if (a1 < b1) {
      return -1;
    }
    if (a1 > b1) {
      return 1;
    }
    a1 = this.words[0] ^ 0x80000000;
    b1 = k[0] ^ 0x80000000;
    // Equality in all 18 words yields 0.
    return a1 < b1 ? -1 : a1 > b1 ? 1 : 0;
  }

  /**
   * Makes a new copy of the object, discarding the words above index 16.
   * 
   * @return the new object.
   */
  @Override
  public final WordInteger duplicate() {
    return copyLow();
  }

  /**
   * Copies words 17 to 33 into a new object.
   * 
   * @return the new object.
   */
  @Override
  public final WordInteger highPart() {
    // The source needs 34 words, as after a multiply or square. The high words land in words 0 to
    // 16 and word 17 is zero, so a product equals this value times 2^544 plus its low words.
    WordInteger k = this;
    int[] result = new int[18];
    System.arraycopy(k.words, 17, result, 0, 17);
    return new BigFieldElement(result);
  }

  /**
   * Copies the top word into the lowest word of a new object.
   * 
   * @return the new object.
   */
  @Override
  public final WordInteger topWord() {
    // The carry word becomes a small value in a fresh 18-word array.
    int[] result = new int[18];
    result[0] = this.words[17];
    return new BigFieldElement(result);
  }

  /**
   * @return a new object holding twice this value.
   */
  @Override
  public final WordInteger twice() {
    // The doubled value, including the bit carried into word 17, goes into a fresh array, and this
    // is left unchanged.
    BigFieldElement result = new BigFieldElement(new int[18]);
    BigFieldElement.doubleInto(result, this);
    return result;
  }

  /**
   * Return a new object holding this shifted left by i bits.
   */
  @Override
  public final WordInteger shiftLeft(int i) {
    // The same 1-to-31 bit limit as shiftLeftInto applies. The shifted value goes into a new
    // object.
    BigFieldElement result = new BigFieldElement(new int[18]);
    BigFieldElement.shiftLeftInto(result, this, i);
    return result;
  }

  /**
   * @return a new object holding the full square of this.
   */
  @Override
  public final WordInteger square() {
    // squareInto always assigns a new 34-word array, so the array of the empty object is never
    // read.
    BigFieldElement result = new BigFieldElement();
    BigFieldElement.squareInto(result, this);
    return result;
  }

  /**
   * Replaces this with its full square.
   * 
   * @return this.
   */
  @Override
  public final WordInteger squareAssign() {
    // squareInto reads this.words fully before replacing the reference, so squaring in place needs
    // no copy. The object returned is this, now holding 34 words.
    BigFieldElement i = this;
    BigFieldElement.squareInto(this, i);
    return i;
  }

  /**
   * @return a new object holding the full product of this and j.
   */
  @Override
  public final WordInteger multiply(WordInteger j) {
    // j must be a BigFieldElement for the cast, and the result gets a new 34-word array.
    BigFieldElement result = new BigFieldElement();
    BigFieldElement.multiplyInto(result, this, (BigFieldElement) j);
    return result;
  }

  /**
   * Returns a new object with the 18-word difference, whose negative flag records whether j was
   * larger. This object is unchanged.
   */
  @Override
  public final WordInteger subtract(WordInteger j) {
    BigFieldElement result = new BigFieldElement(new int[18]);
    BigFieldElement.subtractInto(result, this, j);
    return result;
  }

  /**
   * Returns a new object with the 18-word sum modulo 2^576, and this object is unchanged.
   */
  @Override
  public final WordInteger add(WordInteger j) {
    BigFieldElement result = new BigFieldElement(new int[18]);
    BigFieldElement.addInto(result, this, j);
    return result;
  }

  /**
   * Adds the low 17 words of this and {@code j} only for their carry, then adds the high words (indices 17 to 33) of
   * both into the low words of this.
   * 
   * @return this.
   */
  @Override
  public final WordInteger montgomeryAddAndShift(WordInteger j) {
    // Computes floor((this + j) / 2^544) over two 34-word operands. Words 0 to 16 produce only a
    // carry, words 17 to 33 of both are summed into words 0 to 16, and the final carry goes to
    // word 17. Each step adds two words and a carry of at most 1, so tmp stays under 2^33.
    final int[] jBuffer = j.words;
    long tmp = (this.words[0] & 0xFFFFFFFFL) + (jBuffer[0] & 0xFFFFFFFFL);
    tmp =
        (tmp >>> 32)
            + ((this.words[1] & 0xFFFFFFFFL) + (jBuffer[1] & 0xFFFFFFFFL));
    tmp =
        (tmp >>> 32)
            + ((this.words[2] & 0xFFFFFFFFL) + (jBuffer[2] & 0xFFFFFFFFL));
    tmp =
        (tmp >>> 32)
            + ((this.words[3] & 0xFFFFFFFFL) + (jBuffer[3] & 0xFFFFFFFFL));
    tmp =
        (tmp >>> 32)
            + ((this.words[4] & 0xFFFFFFFFL) + (jBuffer[4] & 0xFFFFFFFFL));
    tmp =
        (tmp >>> 32)
            + ((this.words[5] & 0xFFFFFFFFL) + (jBuffer[5] & 0xFFFFFFFFL));
    tmp =
        (tmp >>> 32)
            + ((this.words[6] & 0xFFFFFFFFL) + (jBuffer[6] & 0xFFFFFFFFL));
    tmp =
        (tmp >>> 32)
            + ((this.words[7] & 0xFFFFFFFFL) + (jBuffer[7] & 0xFFFFFFFFL));
    tmp =
        (tmp >>> 32)
            + ((this.words[8] & 0xFFFFFFFFL) + (jBuffer[8] & 0xFFFFFFFFL));
    tmp =
        (tmp >>> 32)
            + ((this.words[9] & 0xFFFFFFFFL) + (jBuffer[9] & 0xFFFFFFFFL));
    tmp =
        (tmp >>> 32)
            + ((this.words[10] & 0xFFFFFFFFL) + (jBuffer[10] & 0xFFFFFFFFL));
    tmp =
        (tmp >>> 32)
            + ((this.words[11] & 0xFFFFFFFFL) + (jBuffer[11] & 0xFFFFFFFFL));
    tmp =
        (tmp >>> 32)
            + ((this.words[12] & 0xFFFFFFFFL) + (jBuffer[12] & 0xFFFFFFFFL));
    tmp =
        (tmp >>> 32)
            + ((this.words[13] & 0xFFFFFFFFL) + (jBuffer[13] & 0xFFFFFFFFL));
    tmp =
        (tmp >>> 32)
            + ((this.words[14] & 0xFFFFFFFFL) + (jBuffer[14] & 0xFFFFFFFFL));
    tmp =
        (tmp >>> 32)
            + ((this.words[15] & 0xFFFFFFFFL) + (jBuffer[15] & 0xFFFFFFFFL));
    tmp =
        (tmp >>> 32)
            + ((this.words[16] & 0xFFFFFFFFL) + (jBuffer[16] & 0xFFFFFFFFL));
    // Unlike montgomeryAddLowAndShift, word 17 of both operands is added here, and the high words
    // of j are added as well, so both operands must have 34 words.
    tmp =
        (tmp >>> 32)
            + ((this.words[17] & 0xFFFFFFFFL) + (jBuffer[17] & 0xFFFFFFFFL));
    this.words[0] = ((int) tmp);
    tmp =
        (tmp >>> 32)
            + ((this.words[18] & 0xFFFFFFFFL) + (jBuffer[18] & 0xFFFFFFFFL));
    this.words[1] = ((int) tmp);
    tmp =
        (tmp >>> 32)
            + ((this.words[19] & 0xFFFFFFFFL) + (jBuffer[19] & 0xFFFFFFFFL));
    this.words[2] = ((int) tmp);
    tmp =
        (tmp >>> 32)
            + ((this.words[20] & 0xFFFFFFFFL) + (jBuffer[20] & 0xFFFFFFFFL));
    this.words[3] = ((int) tmp);
    tmp =
        (tmp >>> 32)
            + ((this.words[21] & 0xFFFFFFFFL) + (jBuffer[21] & 0xFFFFFFFFL));
    this.words[4] = ((int) tmp);
    tmp =
        (tmp >>> 32)
            + ((this.words[22] & 0xFFFFFFFFL) + (jBuffer[22] & 0xFFFFFFFFL));
    this.words[5] = ((int) tmp);
    tmp =
        (tmp >>> 32)
            + ((this.words[23] & 0xFFFFFFFFL) + (jBuffer[23] & 0xFFFFFFFFL));
    this.words[6] = ((int) tmp);
    tmp =
        (tmp >>> 32)
            + ((this.words[24] & 0xFFFFFFFFL) + (jBuffer[24] & 0xFFFFFFFFL));
    this.words[7] = ((int) tmp);
    tmp =
        (tmp >>> 32)
            + ((this.words[25] & 0xFFFFFFFFL) + (jBuffer[25] & 0xFFFFFFFFL));
    this.words[8] = ((int) tmp);
    tmp =
        (tmp >>> 32)
            + ((this.words[26] & 0xFFFFFFFFL) + (jBuffer[26] & 0xFFFFFFFFL));
    this.words[9] = ((int) tmp);
    tmp =
        (tmp >>> 32)
            + ((this.words[27] & 0xFFFFFFFFL) + (jBuffer[27] & 0xFFFFFFFFL));
    this.words[10] = ((int) tmp);
    tmp =
        (tmp >>> 32)
            + ((this.words[28] & 0xFFFFFFFFL) + (jBuffer[28] & 0xFFFFFFFFL));
    this.words[11] = ((int) tmp);
    tmp =
        (tmp >>> 32)
            + ((this.words[29] & 0xFFFFFFFFL) + (jBuffer[29] & 0xFFFFFFFFL));
    this.words[12] = ((int) tmp);
    tmp =
        (tmp >>> 32)
            + ((this.words[30] & 0xFFFFFFFFL) + (jBuffer[30] & 0xFFFFFFFFL));
    this.words[13] = ((int) tmp);
    tmp =
        (tmp >>> 32)
            + ((this.words[31] & 0xFFFFFFFFL) + (jBuffer[31] & 0xFFFFFFFFL));
    this.words[14] = ((int) tmp);
    tmp =
        (tmp >>> 32)
            + ((this.words[32] & 0xFFFFFFFFL) + (jBuffer[32] & 0xFFFFFFFFL));
    this.words[15] = ((int) tmp);
    tmp =
        (tmp >>> 32)
            + ((this.words[33] & 0xFFFFFFFFL) + (jBuffer[33] & 0xFFFFFFFFL));
    this.words[16] = ((int) tmp);
    // Words 18 to 33 of this keep their old values, so only words 0 to 17 hold the result.
    this.words[17] = ((int) (tmp >>> 32));
    return this;
  }

  /**
   * Compares this with i by magnitude.
   * 
   * @see java.lang.Comparable#compareTo(java.lang.Object)
   */
  @Override
  public final int compareTo(Object i) {
    // The argument must be a WordInteger. As in compareMagnitude, the negative flag plays no part.
    return compareMagnitude((WordInteger) i);
  }

  /**
   * Returns a copy of the low 17 words of this object.
   * 
   * @see java.lang.Object#clone()
   */
  @Override
  public final Object clone() throws CloneNotSupportedException {
    // Same as duplicate: a new 18-word array holding words 0 to 16, with word 17 cleared.
    return copyLow();
  }
}
