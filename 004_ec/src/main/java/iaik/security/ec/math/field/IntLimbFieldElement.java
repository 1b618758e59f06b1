/*
 * Performs fixed-width unsigned arithmetic on integers held as arrays of 32-bit words, least
 * significant word first. Each word is read as unsigned through a 0xffffffffL mask, and carries or
 * borrows are passed along in a long. Ordinary values use eleven words, while multiplyInto and
 * squareInto take words 0 to 9 of their operands and replace the target's array with a fresh
 * twenty-word result. highPart, shiftLeftWideAssign and the two montgomery methods index words 11
 * to 19, so they need such a wide array, for example one left behind by a product or square. The
 * Assign methods and both montgomery methods change this element; add, subtract, multiply, square,
 * twice, shiftLeft, duplicate, highPart and topWord return a new element, and the private static
 * helpers named with Into do the work for both forms.
 */
package iaik.security.ec.math.field;

import java.math.BigInteger;

/**
 * Integer of eleven 32-bit words; products and squares are kept in twenty words.
 */
final class IntLimbFieldElement extends WordInteger {

  /**
   * Only square and multiply use this constructor, and their helpers always install their own
   * array in the new element.
   */
  private IntLimbFieldElement() {}
  
  /**
   * Keeps the given array itself, not a copy, so the caller and this element share storage; the
   * array's length decides which methods can run on it: eleven words for plain use, twenty for the
   * wide ones.
   */
  IntLimbFieldElement(int[] value) {
    words = value;
  }

  /**
   * A zero value gets a fresh eleven-word zero array; any other value passes its
   * BigInteger.toByteArray form, big-endian two's complement, to fromBytes.
   */
  IntLimbFieldElement(final BigInteger value) {
    words = (value.signum() != 0) ? fromBytes(value.toByteArray()) : new int[11];
  }

  /**
   * Hands the bytes to fromBytes unchanged.
   */
  IntLimbFieldElement(final byte[] value) {
    words = fromBytes(value);
  }
  
  /**
   * Reports eleven even when the array currently holds a twenty-word product.
   */
  @Override
  public final int wordCount() {
    return  11;
  }

  // Adds the low ten words of other, keeps only the carry and folds the upper words of this down by ten words.
  @Override
  public final void montgomeryAddLowAndShift(final WordInteger other) {
    // Words 0 to 9 are all read before any write, and word i is written only after word i + 10 has
    // been read, so the fold can run in place; the array must have at least twenty words.
    final int[] xw = other.words;
    // Masking with 0xffffffffL reads each int word as an unsigned value inside a long, and t >>>
    // 32 passes on the carry, which is at most 1 here.
    long t = (this.words[0] & 0xffffffffL) + (xw[0] & 0xffffffffL);
    t = (t >>> 32) + (this.words[1] & 0xffffffffL) + (xw[1] & 0xffffffffL);
    t = (t >>> 32) + (this.words[2] & 0xffffffffL) + (xw[2] & 0xffffffffL);
    t = (t >>> 32) + (this.words[3] & 0xffffffffL) + (xw[3] & 0xffffffffL);
    t = (t >>> 32) + (this.words[4] & 0xffffffffL) + (xw[4] & 0xffffffffL);
    t = (t >>> 32) + (this.words[5] & 0xffffffffL) + (xw[5] & 0xffffffffL);
    t = (t >>> 32) + (this.words[6] & 0xffffffffL) + (xw[6] & 0xffffffffL);
    t = (t >>> 32) + (this.words[7] & 0xffffffffL) + (xw[7] & 0xffffffffL);
    t = (t >>> 32) + (this.words[8] & 0xffffffffL) + (xw[8] & 0xffffffffL);
    t = (t >>> 32) + (this.words[9] & 0xffffffffL) + (xw[9] & 0xffffffffL);
    // Word 10 of this joins the carry out of the low ten words and becomes the new word 0; for
    // example, a carry of 1 with word 10 equal to 5 gives a new word 0 of 6.
    t = (t >>> 32) + (this.words[10] & 0xffffffffL);
    this.words[0] = (int) t;
    t = (t >>> 32) + (this.words[11] & 0xffffffffL);
    this.words[1] = (int) t;
    t = (t >>> 32) + (this.words[12] & 0xffffffffL);
    this.words[2] = (int) t;
    t = (t >>> 32) + (this.words[13] & 0xffffffffL);
    this.words[3] = (int) t;
    t = (t >>> 32) + (this.words[14] & 0xffffffffL);
    this.words[4] = (int) t;
    t = (t >>> 32) + (this.words[15] & 0xffffffffL);
    this.words[5] = (int) t;
    t = (t >>> 32) + (this.words[16] & 0xffffffffL);
    this.words[6] = (int) t;
    t = (t >>> 32) + (this.words[17] & 0xffffffffL);
    this.words[7] = (int) t;
    t = (t >>> 32) + (this.words[18] & 0xffffffffL);
    this.words[8] = (int) t;
    t = (t >>> 32) + (this.words[19] & 0xffffffffL);
    this.words[9] = (int) t;
    // The last carry becomes word 10, so the folded value can need all eleven words; words 11 to
    // 19 are not written and keep their old contents.
    this.words[10] = (int) (t >>> 32);
  }

  /**
   * Adds words 0 to 10 of x and other into r and drops any carry out of word 10, so the sum wraps
   * modulo 2^352. Each word is read before the same index of r is written, so r may be x or other.
   * Example: xw[0] = 0xffffffff and yw[0] = 1 give t = 0x100000000, so rw[0] becomes 0 and 1 is
   * carried into word 1.
   */
  private static void addInto(
      final IntLimbFieldElement r, final IntLimbFieldElement x, final WordInteger other) {
    final int[] rw = r.words;
    final int[] xw = x.words;
    final int[] yw = other.words;
    long t = (xw[0] & 0xffffffffL) + (yw[0] & 0xffffffffL);
    rw[0] = (int) t;
    t = (t >>> 32) + (xw[1] & 0xffffffffL) + (yw[1] & 0xffffffffL);
    rw[1] = (int) t;
    t = (t >>> 32) + (xw[2] & 0xffffffffL) + (yw[2] & 0xffffffffL);
    rw[2] = (int) t;
    t = (t >>> 32) + (xw[3] & 0xffffffffL) + (yw[3] & 0xffffffffL);
    rw[3] = (int) t;
    t = (t >>> 32) + (xw[4] & 0xffffffffL) + (yw[4] & 0xffffffffL);
    rw[4] = (int) t;
    t = (t >>> 32) + (xw[5] & 0xffffffffL) + (yw[5] & 0xffffffffL);
    rw[5] = (int) t;
    t = (t >>> 32) + (xw[6] & 0xffffffffL) + (yw[6] & 0xffffffffL);
    rw[6] = (int) t;
    t = (t >>> 32) + (xw[7] & 0xffffffffL) + (yw[7] & 0xffffffffL);
    rw[7] = (int) t;
    t = (t >>> 32) + (xw[8] & 0xffffffffL) + (yw[8] & 0xffffffffL);
    rw[8] = (int) t;
    t = (t >>> 32) + (xw[9] & 0xffffffffL) + (yw[9] & 0xffffffffL);
    rw[9] = (int) t;
    t = (t >>> 32) + (xw[10] & 0xffffffffL) + (yw[10] & 0xffffffffL);
    rw[10] = (int) t;
  }

  /**
   * Changes this in place; other must have at least eleven words.
   */
  @Override
  public final void addAssign(final WordInteger other) {
    addInto(this, this, other);
  }

  /**
   * Subtracts other from x over words 0 to 10. A borrow is carried as the value -1, so t always
   * lies between -2^32 and 2^32 - 1 and its sign alone tells whether the word borrowed. Example: 0
   * minus 1 gives t = -1, rw[0] becomes 0xffffffff, and t >> 63 is -1, which takes one from the
   * next word.
   */
  private static void subtractInto(
      final IntLimbFieldElement r, final IntLimbFieldElement x, final WordInteger other) {
    final int[] rw = r.words;
    final int[] xw = x.words;
    final int[] yw = other.words;

    long t = (xw[0] & 0xffffffffL) - (yw[0] & 0xffffffffL);
    rw[0] = (int) t;
    // The arithmetic shift yields -1 after a borrow and 0 otherwise; a logical shift would yield 1
    // and add instead of subtract.
    t = (t >> 63) + (xw[1] & 0xffffffffL) - (yw[1] & 0xffffffffL);
    rw[1] = (int) t;
    t = (t >> 63) + (xw[2] & 0xffffffffL) - (yw[2] & 0xffffffffL);
    rw[2] = (int) t;
    t = (t >> 63) + (xw[3] & 0xffffffffL) - (yw[3] & 0xffffffffL);
    rw[3] = (int) t;
    t = (t >> 63) + (xw[4] & 0xffffffffL) - (yw[4] & 0xffffffffL);
    rw[4] = (int) t;
    t = (t >> 63) + (xw[5] & 0xffffffffL) - (yw[5] & 0xffffffffL);
    rw[5] = (int) t;
    t = (t >> 63) + (xw[6] & 0xffffffffL) - (yw[6] & 0xffffffffL);
    rw[6] = (int) t;
    t = (t >> 63) + (xw[7] & 0xffffffffL) - (yw[7] & 0xffffffffL);
    rw[7] = (int) t;
    t = (t >> 63) + (xw[8] & 0xffffffffL) - (yw[8] & 0xffffffffL);
    rw[8] = (int) t;
    t = (t >> 63) + (xw[9] & 0xffffffffL) - (yw[9] & 0xffffffffL);
    rw[9] = (int) t;
    t = (t >> 63) + (xw[10] & 0xffffffffL) - (yw[10] & 0xffffffffL);
    rw[10] = (int) t;
    // A final borrow means x was below other. In that case r holds x - other + 2^352 and negative
    // is set; otherwise negative is cleared.
    r.negative = (t < 0);
  }

  /**
   * Changes this in place and sets its negative flag from the final borrow.
   */
  @Override
  public final void subtractAssign(final WordInteger other) {
    subtractInto(this, this, other);
  }

  /**
   * Builds the schoolbook product of words 0 to 9 of x and y, one row per word of x, in a fresh
   * twenty-word array that replaces r.words at the end, so r may be x or y and word 10 of either
   * operand is not used. Each step adds a carry, the partial word and a word product, at most
   * (2^32 - 1) + (2^32 - 1) + (2^32 - 1)^2 = 2^64 - 1, which fits when t is read unsigned with
   * >>>.
   */
  private static void multiplyInto(
      final IntLimbFieldElement r, final IntLimbFieldElement x, final IntLimbFieldElement y) {
    final int[] rw = new int[20];
    final int[] xw = x.words;
    final int[] yw = y.words;
    // xi is held unsigned, so xi times a masked word is the exact 64-bit product.
    long xi = xw[0] & 0xffffffffL;
    // The first row writes words 0 to 10 directly, since nothing has been accumulated yet.
    long t = 0L + (xi*(yw[0] & 0xffffffffL));
    rw[0] = (int) t;
    t = (t >>> 32) + (xi*(yw[1] & 0xffffffffL));
    rw[1] = (int) t;
    t = (t >>> 32) + (xi*(yw[2] & 0xffffffffL));
    rw[2] = (int) t;
    t = (t >>> 32) + (xi*(yw[3] & 0xffffffffL));
    rw[3] = (int) t;
    t = (t >>> 32) + (xi*(yw[4] & 0xffffffffL));
    rw[4] = (int) t;
    t = (t >>> 32) + (xi*(yw[5] & 0xffffffffL));
    rw[5] = (int) t;
    t = (t >>> 32) + (xi*(yw[6] & 0xffffffffL));
    rw[6] = (int) t;
    t = (t >>> 32) + (xi*(yw[7] & 0xffffffffL));
    rw[7] = (int) t;
    t = (t >>> 32) + (xi*(yw[8] & 0xffffffffL));
    rw[8] = (int) t;
    t = (t >>> 32) + (xi*(yw[9] & 0xffffffffL));
    rw[9] = (int) t;
    rw[10] = (int) (t >>> 32);
    // Row i adds xw[i] times y into words i to i + 9 and stores its last carry in word i + 10, a
    // word no earlier row has written.
    xi = xw[1] & 0xffffffffL;
    t = 0L + ((rw[1] & 0xffffffffL) + xi*(yw[0] & 0xffffffffL));
    rw[1] = (int) t;
    t = (t >>> 32) + ((rw[2] & 0xffffffffL) + xi*(yw[1] & 0xffffffffL));
    rw[2] = (int) t;
    t = (t >>> 32) + ((rw[3] & 0xffffffffL) + xi*(yw[2] & 0xffffffffL));
    rw[3] = (int) t;
    t = (t >>> 32) + ((rw[4] & 0xffffffffL) + xi*(yw[3] & 0xffffffffL));
    rw[4] = (int) t;
    t = (t >>> 32) + ((rw[5] & 0xffffffffL) + xi*(yw[4] & 0xffffffffL));
    rw[5] = (int) t;
    t = (t >>> 32) + ((rw[6] & 0xffffffffL) + xi*(yw[5] & 0xffffffffL));
    rw[6] = (int) t;
    t = (t >>> 32) + ((rw[7] & 0xffffffffL) + xi*(yw[6] & 0xffffffffL));
    rw[7] = (int) t;
    t = (t >>> 32) + ((rw[8] & 0xffffffffL) + xi*(yw[7] & 0xffffffffL));
    rw[8] = (int) t;
    t = (t >>> 32) + ((rw[9] & 0xffffffffL) + xi*(yw[8] & 0xffffffffL));
    rw[9] = (int) t;
    t = (t >>> 32) + ((rw[10] & 0xffffffffL) + xi*(yw[9] & 0xffffffffL));
    rw[10] = (int) t;
    rw[11] = (int) (t >>> 32);
    xi = xw[2] & 0xffffffffL;
    t = 0L + ((rw[2] & 0xffffffffL) + xi*(yw[0] & 0xffffffffL));
    rw[2] = (int) t;
    t = (t >>> 32) + ((rw[3] & 0xffffffffL) + xi*(yw[1] & 0xffffffffL));
    rw[3] = (int) t;
    t = (t >>> 32) + ((rw[4] & 0xffffffffL) + xi*(yw[2] & 0xffffffffL));
    rw[4] = (int) t;
    t = (t >>> 32) + ((rw[5] & 0xffffffffL) + xi*(yw[3] & 0xffffffffL));
    rw[5] = (int) t;
    t = (t >>> 32) + ((rw[6] & 0xffffffffL) + xi*(yw[4] & 0xffffffffL));
    rw[6] = (int) t;
    t = (t >>> 32) + ((rw[7] & 0xffffffffL) + xi*(yw[5] & 0xffffffffL));
    rw[7] = (int) t;
    t = (t >>> 32) + ((rw[8] & 0xffffffffL) + xi*(yw[6] & 0xffffffffL));
    rw[8] = (int) t;
    t = (t >>> 32) + ((rw[9] & 0xffffffffL) + xi*(yw[7] & 0xffffffffL));
    rw[9] = (int) t;
    t = (t >>> 32) + ((rw[10] & 0xffffffffL) + xi*(yw[8] & 0xffffffffL));
    rw[10] = (int) t;
    t = (t >>> 32) + ((rw[11] & 0xffffffffL) + xi*(yw[9] & 0xffffffffL));
    rw[11] = (int) t;
    rw[12] = (int) (t >>> 32);
    xi = xw[3] & 0xffffffffL;
    t = 0L + ((rw[3] & 0xffffffffL) + xi*(yw[0] & 0xffffffffL));
    rw[3] = (int) t;
    t = (t >>> 32) + ((rw[4] & 0xffffffffL) + xi*(yw[1] & 0xffffffffL));
    rw[4] = (int) t;
    t = (t >>> 32) + ((rw[5] & 0xffffffffL) + xi*(yw[2] & 0xffffffffL));
    rw[5] = (int) t;
    t = (t >>> 32) + ((rw[6] & 0xffffffffL) + xi*(yw[3] & 0xffffffffL));
    rw[6] = (int) t;
    t = (t >>> 32) + ((rw[7] & 0xffffffffL) + xi*(yw[4] & 0xffffffffL));
    rw[7] = (int) t;
    t = (t >>> 32) + ((rw[8] & 0xffffffffL) + xi*(yw[5] & 0xffffffffL));
    rw[8] = (int) t;
    t = (t >>> 32) + ((rw[9] & 0xffffffffL) + xi*(yw[6] & 0xffffffffL));
    rw[9] = (int) t;
    t = (t >>> 32) + ((rw[10] & 0xffffffffL) + xi*(yw[7] & 0xffffffffL));
    rw[10] = (int) t;
    t = (t >>> 32) + ((rw[11] & 0xffffffffL) + xi*(yw[8] & 0xffffffffL));
    rw[11] = (int) t;
    t = (t >>> 32) + ((rw[12] & 0xffffffffL) + xi*(yw[9] & 0xffffffffL));
    rw[12] = (int) t;
    rw[13] = (int) (t >>> 32);
    xi = xw[4] & 0xffffffffL;
    t = 0L + ((rw[4] & 0xffffffffL) + xi*(yw[0] & 0xffffffffL));
    rw[4] = (int) t;
    t = (t >>> 32) + ((rw[5] & 0xffffffffL) + xi*(yw[1] & 0xffffffffL));
    rw[5] = (int) t;
    t = (t >>> 32) + ((rw[6] & 0xffffffffL) + xi*(yw[2] & 0xffffffffL));
    rw[6] = (int) t;
    t = (t >>> 32) + ((rw[7] & 0xffffffffL) + xi*(yw[3] & 0xffffffffL));
    rw[7] = (int) t;
    t = (t >>> 32) + ((rw[8] & 0xffffffffL) + xi*(yw[4] & 0xffffffffL));
    rw[8] = (int) t;
    t = (t >>> 32) + ((rw[9] & 0xffffffffL) + xi*(yw[5] & 0xffffffffL));
    rw[9] = (int) t;
    t = (t >>> 32) + ((rw[10] & 0xffffffffL) + xi*(yw[6] & 0xffffffffL));
    rw[10] = (int) t;
    t = (t >>> 32) + ((rw[11] & 0xffffffffL) + xi*(yw[7] & 0xffffffffL));
    rw[11] = (int) t;
    t = (t >>> 32) + ((rw[12] & 0xffffffffL) + xi*(yw[8] & 0xffffffffL));
    rw[12] = (int) t;
    t = (t >>> 32) + ((rw[13] & 0xffffffffL) + xi*(yw[9] & 0xffffffffL));
    rw[13] = (int) t;
    rw[14] = (int) (t >>> 32);
    xi = xw[5] & 0xffffffffL;
    t = 0L + ((rw[5] & 0xffffffffL) + xi*(yw[0] & 0xffffffffL));
    rw[5] = (int) t;
    t = (t >>> 32) + ((rw[6] & 0xffffffffL) + xi*(yw[1] & 0xffffffffL));
    rw[6] = (int) t;
    t = (t >>> 32) + ((rw[7] & 0xffffffffL) + xi*(yw[2] & 0xffffffffL));
    rw[7] = (int) t;
    t = (t >>> 32) + ((rw[8] & 0xffffffffL) + xi*(yw[3] & 0xffffffffL));
    rw[8] = (int) t;
    t = (t >>> 32) + ((rw[9] & 0xffffffffL) + xi*(yw[4] & 0xffffffffL));
    rw[9] = (int) t;
    t = (t >>> 32) + ((rw[10] & 0xffffffffL) + xi*(yw[5] & 0xffffffffL));
    rw[10] = (int) t;
    t = (t >>> 32) + ((rw[11] & 0xffffffffL) + xi*(yw[6] & 0xffffffffL));
    rw[11] = (int) t;
    t = (t >>> 32) + ((rw[12] & 0xffffffffL) + xi*(yw[7] & 0xffffffffL));
    rw[12] = (int) t;
    t = (t >>> 32) + ((rw[13] & 0xffffffffL) + xi*(yw[8] & 0xffffffffL));
    rw[13] = (int) t;
    t = (t >>> 32) + ((rw[14] & 0xffffffffL) + xi*(yw[9] & 0xffffffffL));
    rw[14] = (int) t;
    rw[15] = (int) (t >>> 32);
    xi = xw[6] & 0xffffffffL;
    t = 0L + ((rw[6] & 0xffffffffL) + xi*(yw[0] & 0xffffffffL));
    rw[6] = (int) t;
    t = (t >>> 32) + ((rw[7] & 0xffffffffL) + xi*(yw[1] & 0xffffffffL));
    rw[7] = (int) t;
    t = (t >>> 32) + ((rw[8] & 0xffffffffL) + xi*(yw[2] & 0xffffffffL));
    rw[8] = (int) t;
    t = (t >>> 32) + ((rw[9] & 0xffffffffL) + xi*(yw[3] & 0xffffffffL));
    rw[9] = (int) t;
    t = (t >>> 32) + ((rw[10] & 0xffffffffL) + xi*(yw[4] & 0xffffffffL));
    rw[10] = (int) t;
    t = (t >>> 32) + ((rw[11] & 0xffffffffL) + xi*(yw[5] & 0xffffffffL));
    rw[11] = (int) t;
    t = (t >>> 32) + ((rw[12] & 0xffffffffL) + xi*(yw[6] & 0xffffffffL));
    rw[12] = (int) t;
    t = (t >>> 32) + ((rw[13] & 0xffffffffL) + xi*(yw[7] & 0xffffffffL));
    rw[13] = (int) t;
    t = (t >>> 32) + ((rw[14] & 0xffffffffL) + xi*(yw[8] & 0xffffffffL));
    rw[14] = (int) t;
    t = (t >>> 32) + ((rw[15] & 0xffffffffL) + xi*(yw[9] & 0xffffffffL));
    rw[15] = (int) t;
    rw[16] = (int) (t >>> 32);
    xi = xw[7] & 0xffffffffL;
    t = 0L + ((rw[7] & 0xffffffffL) + xi*(yw[0] & 0xffffffffL));
    rw[7] = (int) t;
    t = (t >>> 32) + ((rw[8] & 0xffffffffL) + xi*(yw[1] & 0xffffffffL));
    rw[8] = (int) t;
    t = (t >>> 32) + ((rw[9] & 0xffffffffL) + xi*(yw[2] & 0xffffffffL));
    rw[9] = (int) t;
    t = (t >>> 32) + ((rw[10] & 0xffffffffL) + xi*(yw[3] & 0xffffffffL));
    rw[10] = (int) t;
    t = (t >>> 32) + ((rw[11] & 0xffffffffL) + xi*(yw[4] & 0xffffffffL));
    rw[11] = (int) t;
    t = (t >>> 32) + ((rw[12] & 0xffffffffL) + xi*(yw[5] & 0xffffffffL));
    rw[12] = (int) t;
    t = (t >>> 32) + ((rw[13] & 0xffffffffL) + xi*(yw[6] & 0xffffffffL));
    rw[13] = (int) t;
    t = (t >>> 32) + ((rw[14] & 0xffffffffL) + xi*(yw[7] & 0xffffffffL));
    rw[14] = (int) t;
    t = (t >>> 32) + ((rw[15] & 0xffffffffL) + xi*(yw[8] & 0xffffffffL));
    rw[15] = (int) t;
    t = (t >>> 32) + ((rw[16] & 0xffffffffL) + xi*(yw[9] & 0xffffffffL));
    rw[16] = (int) t;
    rw[17] = (int) (t >>> 32);
    xi = xw[8] & 0xffffffffL;
    t = 0L + ((rw[8] & 0xffffffffL) + xi*(yw[0] & 0xffffffffL));
    rw[8] = (int) t;
    t = (t >>> 32) + ((rw[9] & 0xffffffffL) + xi*(yw[1] & 0xffffffffL));
    rw[9] = (int) t;
    t = (t >>> 32) + ((rw[10] & 0xffffffffL) + xi*(yw[2] & 0xffffffffL));
    rw[10] = (int) t;
    t = (t >>> 32) + ((rw[11] & 0xffffffffL) + xi*(yw[3] & 0xffffffffL));
    rw[11] = (int) t;
    t = (t >>> 32) + ((rw[12] & 0xffffffffL) + xi*(yw[4] & 0xffffffffL));
    rw[12] = (int) t;
    t = (t >>> 32) + ((rw[13] & 0xffffffffL) + xi*(yw[5] & 0xffffffffL));
    rw[13] = (int) t;
    t = (t >>> 32) + ((rw[14] & 0xffffffffL) + xi*(yw[6] & 0xffffffffL));
    rw[14] = (int) t;
    t = (t >>> 32) + ((rw[15] & 0xffffffffL) + xi*(yw[7] & 0xffffffffL));
    rw[15] = (int) t;
    t = (t >>> 32) + ((rw[16] & 0xffffffffL) + xi*(yw[8] & 0xffffffffL));
    rw[16] = (int) t;
    t = (t >>> 32) + ((rw[17] & 0xffffffffL) + xi*(yw[9] & 0xffffffffL));
    rw[17] = (int) t;
    rw[18] = (int) (t >>> 32);
    xi = xw[9] & 0xffffffffL;
    t = 0L + ((rw[9] & 0xffffffffL) + xi*(yw[0] & 0xffffffffL));
    rw[9] = (int) t;
    t = (t >>> 32) + ((rw[10] & 0xffffffffL) + xi*(yw[1] & 0xffffffffL));
    rw[10] = (int) t;
    t = (t >>> 32) + ((rw[11] & 0xffffffffL) + xi*(yw[2] & 0xffffffffL));
    rw[11] = (int) t;
    t = (t >>> 32) + ((rw[12] & 0xffffffffL) + xi*(yw[3] & 0xffffffffL));
    rw[12] = (int) t;
    t = (t >>> 32) + ((rw[13] & 0xffffffffL) + xi*(yw[4] & 0xffffffffL));
    rw[13] = (int) t;
    t = (t >>> 32) + ((rw[14] & 0xffffffffL) + xi*(yw[5] & 0xffffffffL));
    rw[14] = (int) t;
    t = (t >>> 32) + ((rw[15] & 0xffffffffL) + xi*(yw[6] & 0xffffffffL));
    rw[15] = (int) t;
    t = (t >>> 32) + ((rw[16] & 0xffffffffL) + xi*(yw[7] & 0xffffffffL));
    rw[16] = (int) t;
    t = (t >>> 32) + ((rw[17] & 0xffffffffL) + xi*(yw[8] & 0xffffffffL));
    rw[17] = (int) t;
    t = (t >>> 32) + ((rw[18] & 0xffffffffL) + xi*(yw[9] & 0xffffffffL));
    rw[18] = (int) t;
    rw[19] = (int) (t >>> 32);
    // After this assignment r holds twenty words, the form highPart and the montgomery folds
    // index.
    r.words = rw;
  }

  @Override
  public final void multiplyAssign(final WordInteger other) {
    // The cast throws ClassCastException for any other WordInteger subclass; afterwards this holds
    // a twenty-word product.
    multiplyInto(this, this, (IntLimbFieldElement) other);
  }

  /**
   * Squares words 0 to 9 of x in two passes. The first pass sums each cross product xw[i]*xw[j]
   * with i < j once into a fresh twenty-word array; the second doubles that sum and adds each
   * square xw[i]^2 at word 2i. For two words a + b*2^32, the first pass stores a*b at word 1, and
   * the second gives a^2 + 2ab*2^32 + b^2*2^64.
   */
  private static void squareInto(final IntLimbFieldElement r, final IntLimbFieldElement x) {
    final int[] xw = x.words;
    final int[] rw = new int[20];
    long xi = xw[0] & 0xffffffffL;
    // Row 0 starts at word 1, where xw[0]*xw[1] belongs; word 0 stays zero until the squares are
    // added.
    long t = 0L + (xi*(xw[1] & 0xffffffffL));
    rw[1] = (int) t;
    
    t = (t >>> 32) + (xi*(xw[2] & 0xffffffffL));
    rw[2] = (int) t;
    t = (t >>> 32) + (xi*(xw[3] & 0xffffffffL));
    rw[3] = (int) t;
    t = (t >>> 32) + (xi*(xw[4] & 0xffffffffL));
    rw[4] = (int) t;
    t = (t >>> 32) + (xi*(xw[5] & 0xffffffffL));
    rw[5] = (int) t;
    t = (t >>> 32) + (xi*(xw[6] & 0xffffffffL));
    rw[6] = (int) t;
    t = (t >>> 32) + (xi*(xw[7] & 0xffffffffL));
    rw[7] = (int) t;
    t = (t >>> 32) + (xi*(xw[8] & 0xffffffffL));
    rw[8] = (int) t;
    t = (t >>> 32) + (xi*(xw[9] & 0xffffffffL));
    rw[9] = (int) t;
    rw[10] = (int) (t >>> 32);
    // Row i starts at word 2i + 1, the position of xw[i]*xw[i+1], and ends with its carry in word
    // i + 10; each row has one product fewer than the one before.
    xi = xw[1] & 0xffffffffL;
    t = 0L + ((rw[3] & 0xffffffffL) + xi*(xw[2] & 0xffffffffL));
    rw[3] = (int) t;
    t = (t >>> 32) + ((rw[4] & 0xffffffffL) + xi*(xw[3] & 0xffffffffL));
    rw[4] = (int) t;
    t = (t >>> 32) + ((rw[5] & 0xffffffffL) + xi*(xw[4] & 0xffffffffL));
    rw[5] = (int) t;
    t = (t >>> 32) + ((rw[6] & 0xffffffffL) + xi*(xw[5] & 0xffffffffL));
    rw[6] = (int) t;
    t = (t >>> 32) + ((rw[7] & 0xffffffffL) + xi*(xw[6] & 0xffffffffL));
    rw[7] = (int) t;
    t = (t >>> 32) + ((rw[8] & 0xffffffffL) + xi*(xw[7] & 0xffffffffL));
    rw[8] = (int) t;
    t = (t >>> 32) + ((rw[9] & 0xffffffffL) + xi*(xw[8] & 0xffffffffL));
    rw[9] = (int) t;
    t = (t >>> 32) + ((rw[10] & 0xffffffffL) + xi*(xw[9] & 0xffffffffL));
    rw[10] = (int) t;
    rw[11] = (int) (t >>> 32);
    xi = xw[2] & 0xffffffffL;
    t = 0L + ((rw[5] & 0xffffffffL) + xi*(xw[3] & 0xffffffffL));
    rw[5] = (int) t;
    t = (t >>> 32) + ((rw[6] & 0xffffffffL) + xi*(xw[4] & 0xffffffffL));
    rw[6] = (int) t;
    t = (t >>> 32) + ((rw[7] & 0xffffffffL) + xi*(xw[5] & 0xffffffffL));
    rw[7] = (int) t;
    t = (t >>> 32) + ((rw[8] & 0xffffffffL) + xi*(xw[6] & 0xffffffffL));
    rw[8] = (int) t;
    t = (t >>> 32) + ((rw[9] & 0xffffffffL) + xi*(xw[7] & 0xffffffffL));
    rw[9] = (int) t;
    t = (t >>> 32) + ((rw[10] & 0xffffffffL) + xi*(xw[8] & 0xffffffffL));
    rw[10] = (int) t;
    t = (t >>> 32) + ((rw[11] & 0xffffffffL) + xi*(xw[9] & 0xffffffffL));
    rw[11] = (int) t;
    rw[12] = (int) (t >>> 32);
    xi = xw[3] & 0xffffffffL;
    t = 0L + ((rw[7] & 0xffffffffL) + xi*(xw[4] & 0xffffffffL));
    rw[7] = (int) t;
    t = (t >>> 32) + ((rw[8] & 0xffffffffL) + xi*(xw[5] & 0xffffffffL));
    rw[8] = (int) t;
    t = (t >>> 32) + ((rw[9] & 0xffffffffL) + xi*(xw[6] & 0xffffffffL));
    rw[9] = (int) t;
    t = (t >>> 32) + ((rw[10] & 0xffffffffL) + xi*(xw[7] & 0xffffffffL));
    rw[10] = (int) t;
    t = (t >>> 32) + ((rw[11] & 0xffffffffL) + xi*(xw[8] & 0xffffffffL));
    rw[11] = (int) t;
    t = (t >>> 32) + ((rw[12] & 0xffffffffL) + xi*(xw[9] & 0xffffffffL));
    rw[12] = (int) t;
    rw[13] = (int) (t >>> 32);
    xi = xw[4] & 0xffffffffL;
    t = 0L + ((rw[9] & 0xffffffffL) + xi*(xw[5] & 0xffffffffL));
    rw[9] = (int) t;
    t = (t >>> 32) + ((rw[10] & 0xffffffffL) + xi*(xw[6] & 0xffffffffL));
    rw[10] = (int) t;
    t = (t >>> 32) + ((rw[11] & 0xffffffffL) + xi*(xw[7] & 0xffffffffL));
    rw[11] = (int) t;
    t = (t >>> 32) + ((rw[12] & 0xffffffffL) + xi*(xw[8] & 0xffffffffL));
    rw[12] = (int) t;
    t = (t >>> 32) + ((rw[13] & 0xffffffffL) + xi*(xw[9] & 0xffffffffL));
    rw[13] = (int) t;
    rw[14] = (int) (t >>> 32);
    xi = xw[5] & 0xffffffffL;
    t = 0L + ((rw[11] & 0xffffffffL) + xi*(xw[6] & 0xffffffffL));
    rw[11] = (int) t;
    t = (t >>> 32) + ((rw[12] & 0xffffffffL) + xi*(xw[7] & 0xffffffffL));
    rw[12] = (int) t;
    t = (t >>> 32) + ((rw[13] & 0xffffffffL) + xi*(xw[8] & 0xffffffffL));
    rw[13] = (int) t;
    t = (t >>> 32) + ((rw[14] & 0xffffffffL) + xi*(xw[9] & 0xffffffffL));
    rw[14] = (int) t;
    rw[15] = (int) (t >>> 32);
    xi = xw[6] & 0xffffffffL;
    t = 0L + ((rw[13] & 0xffffffffL) + xi*(xw[7] & 0xffffffffL));
    rw[13] = (int) t;
    t = (t >>> 32) + ((rw[14] & 0xffffffffL) + xi*(xw[8] & 0xffffffffL));
    rw[14] = (int) t;
    t = (t >>> 32) + ((rw[15] & 0xffffffffL) + xi*(xw[9] & 0xffffffffL));
    rw[15] = (int) t;
    rw[16] = (int) (t >>> 32);
    xi = xw[7] & 0xffffffffL;
    t = 0L + ((rw[15] & 0xffffffffL) + xi*(xw[8] & 0xffffffffL));
    rw[15] = (int) t;
    t = (t >>> 32) + ((rw[16] & 0xffffffffL) + xi*(xw[9] & 0xffffffffL));
    rw[16] = (int) t;
    rw[17] = (int) (t >>> 32);
    xi = xw[8] & 0xffffffffL;
    t = 0L + ((rw[17] & 0xffffffffL) + xi*(xw[9] & 0xffffffffL));
    rw[17] = (int) t;
    // After row 8, word 19 has never been written and is still zero.
    rw[18] = (int) (t >>> 32);
    // Double the cross products and add the squares; the bit shifted in comes from the previous word before it was overwritten.
    xi = xw[0] & 0xffffffffL;
    int w = rw[0];
    // A carry, a square and one doubled word together stay at or below 2^64 - 1, the same bound as
    // in multiplyInto, so t cannot overflow.
    t = 0L + (xi*xi + ((w << 1) & 0xffffffffL));
    rw[0] = (int) t;
    int bit = w >>> 31;
    w = rw[1];
    // Odd words get no square term, because every xw[i]^2 lands at the even word 2i.
    t = (t >>> 32) + (((w << 1) | bit) & 0xffffffffL);
    rw[1] = (int) t;
    bit = w >>> 31;
    xi = xw[1] & 0xffffffffL;
    w = rw[2];
    t = (t >>> 32) + (xi*xi + (((w << 1) | bit) & 0xffffffffL));
    rw[2] = (int) t;
    bit = w >>> 31;
    w = rw[3];
    t = (t >>> 32) + (((w << 1) | bit) & 0xffffffffL);
    rw[3] = (int) t;
    bit = w >>> 31;
    xi = xw[2] & 0xffffffffL;
    w = rw[4];
    t = (t >>> 32) + (xi*xi + (((w << 1) | bit) & 0xffffffffL));
    rw[4] = (int) t;
    bit = w >>> 31;
    w = rw[5];
    t = (t >>> 32) + (((w << 1) | bit) & 0xffffffffL);
    rw[5] = (int) t;
    bit = w >>> 31;
    xi = xw[3] & 0xffffffffL;
    w = rw[6];
    t = (t >>> 32) + (xi*xi + (((w << 1) | bit) & 0xffffffffL));
    rw[6] = (int) t;
    bit = w >>> 31;
    w = rw[7];
    t = (t >>> 32) + (((w << 1) | bit) & 0xffffffffL);
    rw[7] = (int) t;
    bit = w >>> 31;
    xi = xw[4] & 0xffffffffL;
    w = rw[8];
    t = (t >>> 32) + (xi*xi + (((w << 1) | bit) & 0xffffffffL));
    rw[8] = (int) t;
    bit = w >>> 31;
    w = rw[9];
    t = (t >>> 32) + (((w << 1) | bit) & 0xffffffffL);
    rw[9] = (int) t;
    bit = w >>> 31;
    xi = xw[5] & 0xffffffffL;
    w = rw[10];
    t = (t >>> 32) + (xi*xi + (((w << 1) | bit) & 0xffffffffL));
    rw[10] = (int) t;
    bit = w >>> 31;
    w = rw[11];
    t = (t >>> 32) + (((w << 1) | bit) & 0xffffffffL);
    rw[11] = (int) t;
    bit = w >>> 31;
    xi = xw[6] & 0xffffffffL;
    w = rw[12];
    t = (t >>> 32) + (xi*xi + (((w << 1) | bit) & 0xffffffffL));
    rw[12] = (int) t;
    bit = w >>> 31;
    w = rw[13];
    t = (t >>> 32) + (((w << 1) | bit) & 0xffffffffL);
    rw[13] = (int) t;
    bit = w >>> 31;
    xi = xw[7] & 0xffffffffL;
    w = rw[14];
    t = (t >>> 32) + (xi*xi + (((w << 1) | bit) & 0xffffffffL));
    rw[14] = (int) t;
    bit = w >>> 31;
    w = rw[15];
    t = (t >>> 32) + (((w << 1) | bit) & 0xffffffffL);
    rw[15] = (int) t;
    bit = w >>> 31;
    xi = xw[8] & 0xffffffffL;
    w = rw[16];
    t = (t >>> 32) + (xi*xi + (((w << 1) | bit) & 0xffffffffL));
    rw[16] = (int) t;
    bit = w >>> 31;
    w = rw[17];
    t = (t >>> 32) + (((w << 1) | bit) & 0xffffffffL);
    rw[17] = (int) t;
    bit = w >>> 31;
    xi = xw[9] & 0xffffffffL;
    w = rw[18];
    t = (t >>> 32) + (xi*xi + (((w << 1) | bit) & 0xffffffffL));
    rw[18] = (int) t;
    // The top word takes the last carry plus the bit shifted out of word 18; doubling word 19 adds
    // nothing, since it is still zero.
    rw[19] = (int) ((t >>> 32) + (((rw[19] << 1) | (w >>> 31)) & 0xffffffffL));
    // x.words was captured in xw before this assignment, so squaring in place with r equal to x
    // works.
    r.words = rw;
  }

  /**
   * Every call throws UnsupportedOperationException.
   */
  @Override
  public final WordInteger multiplyAdd(final long me, final WordInteger m) {
    throw new UnsupportedOperationException();
  }

  /**
   * Checks words 0 to 9 only: word 0 must be 1 and words 1 to 9 zero. Word 10 and any wide words
   * are not examined.
   */
  @Override
  public final boolean isOne() {
    if (words[0] != 1 || words[1] != 0 || words[2] != 0 || words[3] != 0
        || words[4] != 0 || words[5] != 0 || words[6] != 0 || words[7] != 0
        || words[8] != 0 || words[9] != 0) return  false;
    return true;
  }

  /**
   * Uses the same scan as isOne, except that word 0 must be zero.
   */
  @Override
  public final boolean isZero() {
    if (words[0] != 0 || words[1] != 0 || words[2] != 0 || words[3] != 0
        || words[4] != 0 || words[5] != 0 || words[6] != 0 || words[7] != 0
        || words[8] != 0 || words[9] != 0) return  false;
    return true;
  }

  /**
   * Shifts words 0 to 9 of x left by shift bits into words 0 to 10 of r, with the bits pushed out
   * of word 9 forming word 10; word 10 of x is not read. Writes go from the top down, and rw[k]
   * needs only xw[k] and xw[k-1], so r may be x. shift must be 1 to 31, since Java reduces int
   * shift counts modulo 32 and a down of 32 would act as 0. Example: shift 4 with xw[9] =
   * 0xf0000000 gives rw[10] = 0xf.
   */
  private static void shiftLeftInto(
      final IntLimbFieldElement r, final IntLimbFieldElement x, final int shift) {
    final int[] rw = r.words;
    final int[] xw = x.words;
    final int down = 32 - shift;
    rw[10] = (xw[9] >>> down);
    rw[9] = (xw[9] << shift) | (xw[8] >>> down);
    rw[8] = (xw[8] << shift) | (xw[7] >>> down);
    rw[7] = (xw[7] << shift) | (xw[6] >>> down);
    rw[6] = (xw[6] << shift) | (xw[5] >>> down);
    rw[5] = (xw[5] << shift) | (xw[4] >>> down);
    rw[4] = (xw[4] << shift) | (xw[3] >>> down);
    rw[3] = (xw[3] << shift) | (xw[2] >>> down);
    rw[2] = (xw[2] << shift) | (xw[1] >>> down);
    rw[1] = (xw[1] << shift) | (xw[0] >>> down);
    rw[0] = (xw[0] << shift);
  }

  /**
   * In-place form; n has the same 1 to 31 range.
   */
  @Override
  public final void shiftLeftAssign(final int n) {
    shiftLeftInto(this, this, n);
  }

  /**
   * Shifts words 0 to 9 left by n bits inside an array of at least twenty words. wo is the
   * whole-word part of n, for example 2 for n = 70, and bs is the bit offset within a word.
   */
  @Override
  public final void shiftLeftWideAssign(final int n) {
    final int wo = n >>> 5;
    final int bs = n & BIT_INDEX_MASK;
    // Words 11 to 19 are cleared before the copy, so they read zero wherever the shifted value
    // does not reach; clearing them afterwards would erase the value's top words.
    words[19] = 0;
    words[18] = 0;
    words[17] = 0;
    words[16] = 0;
    words[15] = 0;
    words[14] = 0;
    words[13] = 0;
    words[12] = 0;
    words[11] = 0;
    // When bs is zero, the bit-shift form would use a shift of 32, which Java treats as 0, so
    // whole words are moved instead. With bs above zero, the top target wo + 10 must stay inside
    // the array.
    if (bs > 0) {
      final int down = 32 - bs;
      // Targets sit at or above their sources and are written from the top down, so every source
      // word is read before it can be overwritten.
      words[wo + 10] = (words[9] >>> down);
      words[wo + 9] = (words[9] << bs) | (words[8] >>> down);
      words[wo + 8] = (words[8] << bs) | (words[7] >>> down);
      words[wo + 7] = (words[7] << bs) | (words[6] >>> down);
      words[wo + 6] = (words[6] << bs) | (words[5] >>> down);
      words[wo + 5] = (words[5] << bs) | (words[4] >>> down);
      words[wo + 4] = (words[4] << bs) | (words[3] >>> down);
      words[wo + 3] = (words[3] << bs) | (words[2] >>> down);
      words[wo + 2] = (words[2] << bs) | (words[1] >>> down);
      words[wo + 1] = (words[1] << bs) | (words[0] >>> down);
      words[wo] = (words[0] << bs);
    } else {
      // Moves ten words up by wo, highest first, so no source is overwritten before it is read.
      words[wo + 9] = words[9];
      words[wo + 8] = words[8];
      words[wo + 7] = words[7];
      words[wo + 6] = words[6];
      words[wo + 5] = words[5];
      words[wo + 4] = words[4];
      words[wo + 3] = words[3];
      words[wo + 2] = words[2];
      words[wo + 1] = words[1];
      words[wo + 0] = words[0];
    }
    // The words below wo still hold old low words after the move and are zeroed here; when wo is 0
    // the loop does nothing.
    for (int i = 0; i < wo; i++) {
      words[i] = 0;
    }
  }

  /**
   * Doubles by shifting words 0 to 9 of x left one bit into words 0 to 10 of r: the top bit of
   * word 9 becomes word 10, and word 10 of x is dropped. Writing from the top down lets r be x.
   */
  private static void doubleInto(final IntLimbFieldElement r, final IntLimbFieldElement x) {
    final int[] rw = r.words;
    final int[] xw = x.words;
    rw[10] = (xw[9] >>> 31);
    rw[9] = (xw[9] << 1) | (xw[8] >>> 31);
    rw[8] = (xw[8] << 1) | (xw[7] >>> 31);
    rw[7] = (xw[7] << 1) | (xw[6] >>> 31);
    rw[6] = (xw[6] << 1) | (xw[5] >>> 31);
    rw[5] = (xw[5] << 1) | (xw[4] >>> 31);
    rw[4] = (xw[4] << 1) | (xw[3] >>> 31);
    rw[3] = (xw[3] << 1) | (xw[2] >>> 31);
    rw[2] = (xw[2] << 1) | (xw[1] >>> 31);
    rw[1] = (xw[1] << 1) | (xw[0] >>> 31);
    rw[0] = (xw[0] << 1);
  }

  @Override
  public final void doubleAssign() {
    doubleInto(this, this);
  }

  /**
   * Moves words 0 to 9 up by one word, multiplying by 2^32 within eleven words; the old word 10 is
   * lost and word 0 becomes zero. Copying from the top down keeps each word readable until it has
   * been moved.
   */
  @Override
  public final void shiftLeftWordAssign() {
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
   * Shifts all eleven words right by n bits, bringing into each word the low bits of the next
   * higher word and zeros into the top. Java uses only the low five bits of an int shift count, so
   * if down comes out as 32 it acts as a shift of 0. Words are updated from the bottom up, so each
   * one reads its higher neighbour before that neighbour changes. Example: n = 8 moves the low
   * byte of words[1] into the top byte of words[0].
   */
  @Override
  public final void shiftRightAssign(final int n) {
    final int down = 32 - (n & BIT_INDEX_MASK);
    words[0] = (words[0] >>> n) | (words[1] << down);
    words[1] = (words[1] >>> n) | (words[2] << down);
    words[2] = (words[2] >>> n) | (words[3] << down);
    words[3] = (words[3] >>> n) | (words[4] << down);
    words[4] = (words[4] >>> n) | (words[5] << down);
    words[5] = (words[5] >>> n) | (words[6] << down);
    words[6] = (words[6] >>> n) | (words[7] << down);
    words[7] = (words[7] >>> n) | (words[8] << down);
    words[8] = (words[8] >>> n) | (words[9] << down);
    words[9] = (words[9] >>> n) | (words[10] << down);
    words[10] = (words[10] >>> n);
  }

  /**
   * Halves with a one-bit right shift over eleven words. The low bit of each higher word moves
   * into bit 31 of the word below, and the lowest bit is dropped, so odd values round down.
   * Example: words[1] = 1 and words[0] = 0 become words[0] = 0x80000000 and words[1] = 0.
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
    words[10] = (words[10] >>> 1);
  }

  /**
   * Divides by 2^32 by dropping word 0 and moving each word down; word 10 becomes zero.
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
    words[10] = 0;
  }

  /**
   * Compares words 0 to 9 only, so values that differ only in word 10 or in the negative flag
   * count as equal. obj of another type throws ClassCastException, and null throws
   * NullPointerException when its words are read.
   */
  @Override
  public final boolean equals(final Object obj) {
    int[] otherWords = ((IntLimbFieldElement) obj).words;
    if (words[0] != otherWords[0] || words[1] != otherWords[1] || words[2] != otherWords[2] || words[3] != otherWords[3] 
        || words[4] != otherWords[4] || words[5] != otherWords[5] || words[6] != otherWords[6] || words[7] != otherWords[7] 
        || words[8] != otherWords[8] || words[9] != otherWords[9]) return false; 
    return true;
  }

  /**
   * Returns a 32-bit window only when n falls in word 9, that is n from 288 to 319; the window
   * then holds bits n to n + 31, taken from words 9 and 10. For any other n it returns words[10]
   * whole. Example: n = 300 gives bs = 12 and words[9] >>> 12 joined with words[10] << 20.
   */
  @Override
  final int getWord(final int n) {
    int wo = n >>> 5;
    if (wo != 9) return words[10];
    int bs = n & 0x1f;
    // Widening to long makes bs = 0 work: a long shift by 32 moves words[10] out of the low 32
    // bits, so the cast yields 0 and the result is words[9]. An int shift by 32 would leave
    // words[10] in place.
    return (int) ((long) words[10] << (32 - bs)) | (words[9] >>> bs);
  }

  /**
   * Builds a new eleven-word element from words 0 to 9 in a new array, so it shares no storage
   * with this; its word 10 is zero and nothing above word 9 is copied.
   */
  private IntLimbFieldElement copyLow() {
    int[] w =  new int[11];
    System.arraycopy(words, 0, w, 0, 10);
    return new IntLimbFieldElement(w);
  }

  /**
   * Orders the two values as unsigned eleven-word integers, scanning from word 10 down and
   * deciding at the first word that differs; the negative flag is ignored. XOR with 0x80000000
   * flips the sign bit so that signed int comparison gives the unsigned order: 0xffffffff becomes
   * 0x7fffffff and 1 becomes 0x80000001, so 0xffffffff ranks above 1.
   */
  @Override
  public final int compareMagnitude(final WordInteger x) {
    int ai = words[10] ^ 0x80000000;
    int xi = x.words[10] ^ 0x80000000;
    if (ai < xi) return -1;
    if (ai > xi) return 1;

    ai = words[9] ^ 0x80000000;
    xi = x.words[9] ^ 0x80000000;
    if (ai < xi) return -1;
    if (ai > xi) return 1;

    ai = words[8] ^ 0x80000000;
    xi = x.words[8] ^ 0x80000000;
    if (ai < xi) return -1;
    if (ai > xi) return 1;

    ai = words[7] ^ 0x80000000;
    xi = x.words[7] ^ 0x80000000;
    if (ai < xi) return -1;
    if (ai > xi) return 1;

    ai = words[6] ^ 0x80000000;
    xi = x.words[6] ^ 0x80000000;
    if (ai < xi) return -1;
    if (ai > xi) return 1;

    ai = words[5] ^ 0x80000000;
    xi = x.words[5] ^ 0x80000000;
    if (ai < xi) return -1;
    if (ai > xi) return 1;

    ai = words[4] ^ 0x80000000;
    xi = x.words[4] ^ 0x80000000;
    if (ai < xi) return -1;
    if (ai > xi) return 1;

    ai = words[3] ^ 0x80000000;
    xi = x.words[3] ^ 0x80000000;
    if (ai < xi) return -1;
    if (ai > xi) return 1;

    ai = words[2] ^ 0x80000000;
    xi = x.words[2] ^ 0x80000000;
    if (ai < xi) return -1;
    if (ai > xi) return 1;

    ai = words[1] ^ 0x80000000;
    xi = x.words[1] ^ 0x80000000;
    if (ai < xi) return -1;
    if (ai > xi) return 1;

    ai = words[0] ^ 0x80000000;
    xi = x.words[0] ^ 0x80000000;
    if (ai < xi) return -1;
    if (ai > xi) return 1;

    return 0;
  }

  /**
   * Gives the same result as clone: a copy of words 0 to 9 with word 10 zero.
   */
  @Override
  public final WordInteger duplicate() {
    return copyLow();
  }

  /**
   * Returns words 10 to 19 as a new eleven-word element, which is the twenty-word value shifted
   * right by 320 bits; word 10 of the result is zero. The array must have at least twenty words.
   */
  @Override
  public final WordInteger highPart() {
    int[] x = new int[11];
    int[] w = words;
    System.arraycopy(w, 10, x, 0, 10);
    return new IntLimbFieldElement(x);
  }

  /**
   * Returns a new element whose value is words[10] alone.
   */
  @Override
  public final WordInteger topWord() {
    int[] w = new int[11];
    w[0] = words[10];
    return new IntLimbFieldElement(w);
  }

  /**
   * Writes the doubled value into a fresh eleven-word element, so this is unchanged; word 10 of
   * this is not used.
   */
  @Override
  public final WordInteger twice() {
    final WordInteger temp = new IntLimbFieldElement(new int[11]);
    doubleInto((IntLimbFieldElement) temp, this);
    return temp;
  }

  /**
   * New-element form of shiftLeftAssign, with the same 1 to 31 range for n.
   */
  @Override
  public final WordInteger shiftLeft(final int n) {
    final WordInteger temp = new IntLimbFieldElement(new int[11]);
    shiftLeftInto((IntLimbFieldElement) temp, this, n);
    return temp;
  }

  /**
   * No array is passed, because squareInto installs its own twenty-word array in the result.
   */
  @Override
  public final WordInteger square() {
    final WordInteger temp = new IntLimbFieldElement();
    squareInto((IntLimbFieldElement) temp, this);
    return temp;
  }

  /**
   * Squares this in place, leaving a twenty-word array in words, and returns this rather than a
   * new element.
   */
  @Override
  public final WordInteger squareAssign() {
    final WordInteger temp = this;
    squareInto(this, (IntLimbFieldElement) temp);
    return temp;
  };

  @Override
  public final WordInteger multiply(final WordInteger m) {
    // m must be an IntLimbFieldElement or the cast throws ClassCastException; the result holds a
    // twenty-word product, and this is unchanged.
    final WordInteger temp = new IntLimbFieldElement();
    multiplyInto((IntLimbFieldElement) temp, this, (IntLimbFieldElement) m);
    return temp;
  }

  @Override
  public final WordInteger subtract(final WordInteger other) {
    // The new element carries the negative flag from the final borrow, while this keeps its own
    // value and flag.
    final WordInteger temp = new IntLimbFieldElement(new int[11]);
    subtractInto((IntLimbFieldElement) temp, this, other);
    return temp;
  }

  @Override
  public final WordInteger add(final WordInteger other) {
    // Returns a fresh sum modulo 2^352; this and other are unchanged.
    final WordInteger temp = new IntLimbFieldElement(new int[11]);
    addInto((IntLimbFieldElement) temp, this, other);
    return temp;
  }

  // Adds the low eleven words, keeps only the carry and folds the sum of the upper words down by ten words.
  @Override
  public final WordInteger montgomeryAddAndShift(final WordInteger other) {
    // Unlike montgomeryAddLowAndShift, words 10 to 19 of other join the sum too, so both arrays
    // need twenty words. The result overwrites this, and the same object is returned, not a copy.
    final int[] xw = other.words;
    final WordInteger temp = this;
    long t = (temp.words[0] & 0xffffffffL) + (xw[0] & 0xffffffffL);
    t = (t >>> 32) + (temp.words[1] & 0xffffffffL) + (xw[1] & 0xffffffffL);
    t = (t >>> 32) + (temp.words[2] & 0xffffffffL) + (xw[2] & 0xffffffffL);
    t = (t >>> 32) + (temp.words[3] & 0xffffffffL) + (xw[3] & 0xffffffffL);
    t = (t >>> 32) + (temp.words[4] & 0xffffffffL) + (xw[4] & 0xffffffffL);
    t = (t >>> 32) + (temp.words[5] & 0xffffffffL) + (xw[5] & 0xffffffffL);
    t = (t >>> 32) + (temp.words[6] & 0xffffffffL) + (xw[6] & 0xffffffffL);
    t = (t >>> 32) + (temp.words[7] & 0xffffffffL) + (xw[7] & 0xffffffffL);
    t = (t >>> 32) + (temp.words[8] & 0xffffffffL) + (xw[8] & 0xffffffffL);
    t = (t >>> 32) + (temp.words[9] & 0xffffffffL) + (xw[9] & 0xffffffffL);
    // Word 10 is the first word kept: its sum plus the carry from the ten words below becomes the
    // new word 0.
    t = (t >>> 32) + (temp.words[10] & 0xffffffffL) + (xw[10] & 0xffffffffL);
    temp.words[0] = (int) t;
    // Each write to word i follows the read of word i + 10, so folding in place never reads a word
    // that was already overwritten.
    t = (t >>> 32) + (temp.words[11] & 0xffffffffL) + (xw[11] & 0xffffffffL);
    temp.words[1] = (int) t;
    t = (t >>> 32) + (temp.words[12] & 0xffffffffL) + (xw[12] & 0xffffffffL);
    temp.words[2] = (int) t;
    t = (t >>> 32) + (temp.words[13] & 0xffffffffL) + (xw[13] & 0xffffffffL);
    temp.words[3] = (int) t;
    t = (t >>> 32) + (temp.words[14] & 0xffffffffL) + (xw[14] & 0xffffffffL);
    temp.words[4] = (int) t;
    t = (t >>> 32) + (temp.words[15] & 0xffffffffL) + (xw[15] & 0xffffffffL);
    temp.words[5] = (int) t;
    t = (t >>> 32) + (temp.words[16] & 0xffffffffL) + (xw[16] & 0xffffffffL);
    temp.words[6] = (int) t;
    t = (t >>> 32) + (temp.words[17] & 0xffffffffL) + (xw[17] & 0xffffffffL);
    temp.words[7] = (int) t;
    t = (t >>> 32) + (temp.words[18] & 0xffffffffL) + (xw[18] & 0xffffffffL);
    temp.words[8] = (int) t;
    t = (t >>> 32) + (temp.words[19] & 0xffffffffL) + (xw[19] & 0xffffffffL);
    temp.words[9] = (int) t;
    // The final carry becomes word 10; words 11 to 19 of this keep their old contents.
    temp.words[10] = (int) (t >>> 32);
    return temp;
  }

  @Override
  public final int compareTo(final Object arg0) {
    // arg0 must be a WordInteger or the cast throws ClassCastException.
    return compareMagnitude((WordInteger) arg0);
  }

  @Override
  public final Object clone() throws CloneNotSupportedException {
    // Returns copyLow's eleven-word copy of words 0 to 9 instead of calling Object.clone, so no
    // CloneNotSupportedException is thrown here.
    return copyLow();
  }
}
