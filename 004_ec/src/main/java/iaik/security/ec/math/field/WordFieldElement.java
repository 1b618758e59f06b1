/*
 * Implements fixed-length unsigned arithmetic on arrays of 32-bit words held least significant
 * first. An ordinary value uses 19 words: 18 value words plus one word that catches carries and
 * shifted-out bits. A product uses 36 words: multiplication and squaring replace the word array
 * with a fresh 36-word one, and montgomeryAddLowAndShift, montgomeryAddAndShift, highPart and
 * shiftLeftWideAssign then read or write words 18 to 35, so they need an array left by such a
 * product. Methods ending in Assign change this object's words in place, while add, subtract,
 * multiply, square, twice and shiftLeft build a new object. The private static helpers ending in
 * Into accept a result that is the same object as an operand, and their word order is chosen so
 * that this aliasing still gives the right answer.
 */
package iaik.security.ec.math.field;

import java.math.BigInteger;

final class WordFieldElement extends WordInteger
{
  /**
   * Only square and multiply use this constructor, and both pass the object to a helper that
   * assigns a new 36-word array before the object is returned.
   */
  private WordFieldElement ()
  {
    // words are assigned by the caller
  }
  
  /**
   * Keeps the given array itself rather than a copy, so later in-place operations on this object
   * are seen by anyone else holding the array.
   */
  WordFieldElement (int[] words)
  {
    this.words = words;
  }
  
  /**
   * A zero value takes the second branch and gets 19 zero words without calling fromBytes; any
   * other value passes the big-endian two's-complement bytes from BigInteger.toByteArray to
   * fromBytes.
   */
  WordFieldElement (BigInteger value)
  {
    this.words = (value.signum() != 0) ? fromBytes (value.toByteArray()) : new int[19];
  }
  
  WordFieldElement (byte[] bytes)
  {
    this.words = fromBytes (bytes);
  }

  /**
   * Reports 19, the length of an ordinary value, even while the array holds a 36-word product.
   */
  @Override
  public final int wordCount ()
  {
    return 19;
  }

  /**
   * Requires this to hold at least 36 words and y at least 18; y's words above 17 are never read.
   * The result is (this + low 18 words of y) divided by 2^576, rounded down, left in words 0 to
   * 18, while words 19 to 35 keep their old values. For example, if the low sums end with a carry
   * of 1 and word 18 is 0xFFFFFFFF, word 0 becomes 0 and a 1 carries on into word 1.
   */
  @Override
  public final void montgomeryAddLowAndShift (WordInteger y)
  {
    final int[] xw = this.words, yw = y.words;
    // only the carry out of the low 18-word sum is kept; the upper half of this is then folded onto the lower half
    long v = ((long)xw[ 0] & 0xffffffffL) + ((long)yw[ 0] & 0xffffffffL);
    v = (v >>> 32) + (((long)xw[ 1] & 0xffffffffL) + ((long)yw[ 1] & 0xffffffffL));
    v = (v >>> 32) + (((long)xw[ 2] & 0xffffffffL) + ((long)yw[ 2] & 0xffffffffL));
    v = (v >>> 32) + (((long)xw[ 3] & 0xffffffffL) + ((long)yw[ 3] & 0xffffffffL));
    v = (v >>> 32) + (((long)xw[ 4] & 0xffffffffL) + ((long)yw[ 4] & 0xffffffffL));
    v = (v >>> 32) + (((long)xw[ 5] & 0xffffffffL) + ((long)yw[ 5] & 0xffffffffL));
    v = (v >>> 32) + (((long)xw[ 6] & 0xffffffffL) + ((long)yw[ 6] & 0xffffffffL));
    v = (v >>> 32) + (((long)xw[ 7] & 0xffffffffL) + ((long)yw[ 7] & 0xffffffffL));
    v = (v >>> 32) + (((long)xw[ 8] & 0xffffffffL) + ((long)yw[ 8] & 0xffffffffL));
    v = (v >>> 32) + (((long)xw[ 9] & 0xffffffffL) + ((long)yw[ 9] & 0xffffffffL));
    v = (v >>> 32) + (((long)xw[10] & 0xffffffffL) + ((long)yw[10] & 0xffffffffL));
    v = (v >>> 32) + (((long)xw[11] & 0xffffffffL) + ((long)yw[11] & 0xffffffffL));
    v = (v >>> 32) + (((long)xw[12] & 0xffffffffL) + ((long)yw[12] & 0xffffffffL));
    v = (v >>> 32) + (((long)xw[13] & 0xffffffffL) + ((long)yw[13] & 0xffffffffL));
    v = (v >>> 32) + (((long)xw[14] & 0xffffffffL) + ((long)yw[14] & 0xffffffffL));
    v = (v >>> 32) + (((long)xw[15] & 0xffffffffL) + ((long)yw[15] & 0xffffffffL));
    v = (v >>> 32) + (((long)xw[16] & 0xffffffffL) + ((long)yw[16] & 0xffffffffL));
    v = (v >>> 32) + (((long)xw[17] & 0xffffffffL) + ((long)yw[17] & 0xffffffffL));
    // From here on the low sums are no longer stored; each upper word of this moves down 18
    // positions with the carry running through.
    v = (v >>> 32) + ((long)xw[18] & 0xffffffffL); xw[ 0] = (int)v;
    v = (v >>> 32) + ((long)xw[19] & 0xffffffffL); xw[ 1] = (int)v;
    v = (v >>> 32) + ((long)xw[20] & 0xffffffffL); xw[ 2] = (int)v;
    v = (v >>> 32) + ((long)xw[21] & 0xffffffffL); xw[ 3] = (int)v;
    v = (v >>> 32) + ((long)xw[22] & 0xffffffffL); xw[ 4] = (int)v;
    v = (v >>> 32) + ((long)xw[23] & 0xffffffffL); xw[ 5] = (int)v;
    v = (v >>> 32) + ((long)xw[24] & 0xffffffffL); xw[ 6] = (int)v;
    v = (v >>> 32) + ((long)xw[25] & 0xffffffffL); xw[ 7] = (int)v;
    v = (v >>> 32) + ((long)xw[26] & 0xffffffffL); xw[ 8] = (int)v;
    v = (v >>> 32) + ((long)xw[27] & 0xffffffffL); xw[ 9] = (int)v;
    v = (v >>> 32) + ((long)xw[28] & 0xffffffffL); xw[10] = (int)v;
    v = (v >>> 32) + ((long)xw[29] & 0xffffffffL); xw[11] = (int)v;
    v = (v >>> 32) + ((long)xw[30] & 0xffffffffL); xw[12] = (int)v;
    v = (v >>> 32) + ((long)xw[31] & 0xffffffffL); xw[13] = (int)v;
    v = (v >>> 32) + ((long)xw[32] & 0xffffffffL); xw[14] = (int)v;
    v = (v >>> 32) + ((long)xw[33] & 0xffffffffL); xw[15] = (int)v;
    v = (v >>> 32) + ((long)xw[34] & 0xffffffffL); xw[16] = (int)v;
    v = (v >>> 32) + ((long)xw[35] & 0xffffffffL); xw[17] = (int)v;
    xw[18] = (int)(v >>> 32);
  }

  /**
   * Adds all 19 words of x and y with a running carry into result, and the carry out of word 18 is
   * not stored, so the sum is taken modulo 2^608. Each step reads xw[i] and yw[i] before writing
   * rw[i], and later steps read only higher indices, so result may be x or y. y needs at least 19
   * words.
   */
  private static void addInto (final WordFieldElement result, final WordFieldElement x, final WordInteger y)
  {
    final int[] rw = result.words, xw = x.words, yw = y.words;
    // Masking with 0xffffffffL reads each int as unsigned; without it a word such as 0x80000000
    // would be sign-extended to a negative long and corrupt the sum.
    long v = ((long)xw[ 0] & 0xffffffffL) + ((long)yw[ 0] & 0xffffffffL); rw[ 0] = (int)v;
    v = (v >>> 32) + (((long)xw[ 1] & 0xffffffffL) + ((long)yw[ 1] & 0xffffffffL)); rw[ 1] = (int)v;
    v = (v >>> 32) + (((long)xw[ 2] & 0xffffffffL) + ((long)yw[ 2] & 0xffffffffL)); rw[ 2] = (int)v;
    v = (v >>> 32) + (((long)xw[ 3] & 0xffffffffL) + ((long)yw[ 3] & 0xffffffffL)); rw[ 3] = (int)v;
    v = (v >>> 32) + (((long)xw[ 4] & 0xffffffffL) + ((long)yw[ 4] & 0xffffffffL)); rw[ 4] = (int)v;
    v = (v >>> 32) + (((long)xw[ 5] & 0xffffffffL) + ((long)yw[ 5] & 0xffffffffL)); rw[ 5] = (int)v;
    v = (v >>> 32) + (((long)xw[ 6] & 0xffffffffL) + ((long)yw[ 6] & 0xffffffffL)); rw[ 6] = (int)v;
    v = (v >>> 32) + (((long)xw[ 7] & 0xffffffffL) + ((long)yw[ 7] & 0xffffffffL)); rw[ 7] = (int)v;
    v = (v >>> 32) + (((long)xw[ 8] & 0xffffffffL) + ((long)yw[ 8] & 0xffffffffL)); rw[ 8] = (int)v;
    v = (v >>> 32) + (((long)xw[ 9] & 0xffffffffL) + ((long)yw[ 9] & 0xffffffffL)); rw[ 9] = (int)v;
    v = (v >>> 32) + (((long)xw[10] & 0xffffffffL) + ((long)yw[10] & 0xffffffffL)); rw[10] = (int)v;
    v = (v >>> 32) + (((long)xw[11] & 0xffffffffL) + ((long)yw[11] & 0xffffffffL)); rw[11] = (int)v;
    v = (v >>> 32) + (((long)xw[12] & 0xffffffffL) + ((long)yw[12] & 0xffffffffL)); rw[12] = (int)v;
    v = (v >>> 32) + (((long)xw[13] & 0xffffffffL) + ((long)yw[13] & 0xffffffffL)); rw[13] = (int)v;
    v = (v >>> 32) + (((long)xw[14] & 0xffffffffL) + ((long)yw[14] & 0xffffffffL)); rw[14] = (int)v;
    v = (v >>> 32) + (((long)xw[15] & 0xffffffffL) + ((long)yw[15] & 0xffffffffL)); rw[15] = (int)v;
    v = (v >>> 32) + (((long)xw[16] & 0xffffffffL) + ((long)yw[16] & 0xffffffffL)); rw[16] = (int)v;
    v = (v >>> 32) + (((long)xw[17] & 0xffffffffL) + ((long)yw[17] & 0xffffffffL)); rw[17] = (int)v;
    v = (v >>> 32) + (((long)xw[18] & 0xffffffffL) + ((long)yw[18] & 0xffffffffL)); rw[18] = (int)v;
  }

  /**
   * In-place sum this += y, kept modulo 2^608 as addInto does.
   */
  @Override
  public final void addAssign (WordInteger y)
  {
    addInto (this, this, y);
  }

  /**
   * Subtracts word by word. The difference of two unsigned words plus the previous borrow lies
   * between -2^32 and 2^32-1, so v is negative exactly when a borrow is needed, and v >> 63, an
   * arithmetic shift, gives -1 then and 0 otherwise. Example: 0 - 1 gives v = -1, stores
   * 0xFFFFFFFF, and passes a borrow of -1 to the next word. As in addInto, result may be x or y.
   */
  private static void subtractInto (final WordFieldElement result, final WordFieldElement x, final WordInteger y)
  {
    final int[] rw = result.words, xw = x.words, yw = y.words;
    long v = ((long)xw[ 0] & 0xffffffffL) - ((long)yw[ 0] & 0xffffffffL); rw[ 0] = (int)v;
    v = (v >> 63) + (((long)xw[ 1] & 0xffffffffL) - ((long)yw[ 1] & 0xffffffffL)); rw[ 1] = (int)v;
    v = (v >> 63) + (((long)xw[ 2] & 0xffffffffL) - ((long)yw[ 2] & 0xffffffffL)); rw[ 2] = (int)v;
    v = (v >> 63) + (((long)xw[ 3] & 0xffffffffL) - ((long)yw[ 3] & 0xffffffffL)); rw[ 3] = (int)v;
    v = (v >> 63) + (((long)xw[ 4] & 0xffffffffL) - ((long)yw[ 4] & 0xffffffffL)); rw[ 4] = (int)v;
    v = (v >> 63) + (((long)xw[ 5] & 0xffffffffL) - ((long)yw[ 5] & 0xffffffffL)); rw[ 5] = (int)v;
    v = (v >> 63) + (((long)xw[ 6] & 0xffffffffL) - ((long)yw[ 6] & 0xffffffffL)); rw[ 6] = (int)v;
    v = (v >> 63) + (((long)xw[ 7] & 0xffffffffL) - ((long)yw[ 7] & 0xffffffffL)); rw[ 7] = (int)v;
    v = (v >> 63) + (((long)xw[ 8] & 0xffffffffL) - ((long)yw[ 8] & 0xffffffffL)); rw[ 8] = (int)v;
    v = (v >> 63) + (((long)xw[ 9] & 0xffffffffL) - ((long)yw[ 9] & 0xffffffffL)); rw[ 9] = (int)v;
    v = (v >> 63) + (((long)xw[10] & 0xffffffffL) - ((long)yw[10] & 0xffffffffL)); rw[10] = (int)v;
    v = (v >> 63) + (((long)xw[11] & 0xffffffffL) - ((long)yw[11] & 0xffffffffL)); rw[11] = (int)v;
    v = (v >> 63) + (((long)xw[12] & 0xffffffffL) - ((long)yw[12] & 0xffffffffL)); rw[12] = (int)v;
    v = (v >> 63) + (((long)xw[13] & 0xffffffffL) - ((long)yw[13] & 0xffffffffL)); rw[13] = (int)v;
    v = (v >> 63) + (((long)xw[14] & 0xffffffffL) - ((long)yw[14] & 0xffffffffL)); rw[14] = (int)v;
    v = (v >> 63) + (((long)xw[15] & 0xffffffffL) - ((long)yw[15] & 0xffffffffL)); rw[15] = (int)v;
    v = (v >> 63) + (((long)xw[16] & 0xffffffffL) - ((long)yw[16] & 0xffffffffL)); rw[16] = (int)v;
    v = (v >> 63) + (((long)xw[17] & 0xffffffffL) - ((long)yw[17] & 0xffffffffL)); rw[17] = (int)v;
    v = (v >> 63) + (((long)xw[18] & 0xffffffffL) - ((long)yw[18] & 0xffffffffL)); rw[18] = (int)v;
    // The words hold the two's-complement wrap and this flag records a borrow left after word 18;
    // for example 1 - 2 gives all nineteen words 0xFFFFFFFF with negative set.
    result.negative = v < 0;
  }

  /**
   * In-place difference this -= y, setting negative when y was larger.
   */
  @Override
  public final void subtractAssign (WordInteger y)
  {
    subtractInto (this, this, y);
  }

  /**
   * Adds the 18-word y times the single word x into r at positions offset to offset+17, then
   * stores the final carry in r[offset+18] by plain assignment, so that position must hold nothing
   * still needed. Each step fits in a long read as unsigned: r word plus product plus carry is at
   * most (2^32-1) + (2^32-1)^2 + (2^32-1) = 2^64-1, and v >>> 32 takes the carry logically even
   * when v looks negative as a signed long.
   */
  private static void multiplyAddRow (final int[] r, final int[] y, final long x, int offset)
  {
    long v = 0; // init carry
    v = (v >>> 32) + (((long)r[offset] & 0xffffffffL) + x * ((long)y[0] & 0xffffffffL));
    r[offset++] = (int)v;
    v = (v >>> 32) + (((long)r[offset] & 0xffffffffL) + x * ((long)y[1] & 0xffffffffL));
    r[offset++] = (int)v;
    v = (v >>> 32) + (((long)r[offset] & 0xffffffffL) + x * ((long)y[2] & 0xffffffffL));
    r[offset++] = (int)v;
    v = (v >>> 32) + (((long)r[offset] & 0xffffffffL) + x * ((long)y[3] & 0xffffffffL));
    r[offset++] = (int)v;
    v = (v >>> 32) + (((long)r[offset] & 0xffffffffL) + x * ((long)y[4] & 0xffffffffL));
    r[offset++] = (int)v;
    v = (v >>> 32) + (((long)r[offset] & 0xffffffffL) + x * ((long)y[5] & 0xffffffffL));
    r[offset++] = (int)v;
    v = (v >>> 32) + (((long)r[offset] & 0xffffffffL) + x * ((long)y[6] & 0xffffffffL));
    r[offset++] = (int)v;
    v = (v >>> 32) + (((long)r[offset] & 0xffffffffL) + x * ((long)y[7] & 0xffffffffL));
    r[offset++] = (int)v;
    v = (v >>> 32) + (((long)r[offset] & 0xffffffffL) + x * ((long)y[8] & 0xffffffffL));
    r[offset++] = (int)v;
    v = (v >>> 32) + (((long)r[offset] & 0xffffffffL) + x * ((long)y[9] & 0xffffffffL));
    r[offset++] = (int)v;
    v = (v >>> 32) + (((long)r[offset] & 0xffffffffL) + x * ((long)y[10] & 0xffffffffL));
    r[offset++] = (int)v;
    v = (v >>> 32) + (((long)r[offset] & 0xffffffffL) + x * ((long)y[11] & 0xffffffffL));
    r[offset++] = (int)v;
    v = (v >>> 32) + (((long)r[offset] & 0xffffffffL) + x * ((long)y[12] & 0xffffffffL));
    r[offset++] = (int)v;
    v = (v >>> 32) + (((long)r[offset] & 0xffffffffL) + x * ((long)y[13] & 0xffffffffL));
    r[offset++] = (int)v;
    v = (v >>> 32) + (((long)r[offset] & 0xffffffffL) + x * ((long)y[14] & 0xffffffffL));
    r[offset++] = (int)v;
    v = (v >>> 32) + (((long)r[offset] & 0xffffffffL) + x * ((long)y[15] & 0xffffffffL));
    r[offset++] = (int)v;
    v = (v >>> 32) + (((long)r[offset] & 0xffffffffL) + x * ((long)y[16] & 0xffffffffL));
    r[offset++] = (int)v;
    v = (v >>> 32) + (((long)r[offset] & 0xffffffffL) + x * ((long)y[17] & 0xffffffffL));
    r[offset++] = (int)v;
    r[offset] = (int)(v >>> 32);
  }

  /**
   * Schoolbook product of the low 18 words of x and y into a fresh 36-word array; word 18 of
   * either operand is not read. Row i adds word i of x times y at offset i, and its last carry
   * lands in r[i+18], which no earlier row has written since row j reaches only j+18. Row i+1 then
   * adds into that word, so the rows chain correctly in this order. Because r is new and is
   * assigned to result only at the end, result may be x or y. An 18 by 18 word product is below
   * 2^1152, so 36 words hold it exactly.
   */
  private static void multiplyInto (final WordFieldElement result, final WordFieldElement x, final WordFieldElement y)
  {
    final int[] r = new int[36], xw = x.words, yw = y.words;
    multiplyAddRow (r, yw, ((long)xw[ 0] & 0xffffffffL),  0);
    multiplyAddRow (r, yw, ((long)xw[ 1] & 0xffffffffL),  1);
    multiplyAddRow (r, yw, ((long)xw[ 2] & 0xffffffffL),  2);
    multiplyAddRow (r, yw, ((long)xw[ 3] & 0xffffffffL),  3);
    multiplyAddRow (r, yw, ((long)xw[ 4] & 0xffffffffL),  4);
    multiplyAddRow (r, yw, ((long)xw[ 5] & 0xffffffffL),  5);
    multiplyAddRow (r, yw, ((long)xw[ 6] & 0xffffffffL),  6);
    multiplyAddRow (r, yw, ((long)xw[ 7] & 0xffffffffL),  7);
    multiplyAddRow (r, yw, ((long)xw[ 8] & 0xffffffffL),  8);
    multiplyAddRow (r, yw, ((long)xw[ 9] & 0xffffffffL),  9);
    multiplyAddRow (r, yw, ((long)xw[10] & 0xffffffffL), 10);
    multiplyAddRow (r, yw, ((long)xw[11] & 0xffffffffL), 11);
    multiplyAddRow (r, yw, ((long)xw[12] & 0xffffffffL), 12);
    multiplyAddRow (r, yw, ((long)xw[13] & 0xffffffffL), 13);
    multiplyAddRow (r, yw, ((long)xw[14] & 0xffffffffL), 14);
    multiplyAddRow (r, yw, ((long)xw[15] & 0xffffffffL), 15);
    multiplyAddRow (r, yw, ((long)xw[16] & 0xffffffffL), 16);
    multiplyAddRow (r, yw, ((long)xw[17] & 0xffffffffL), 17);
    result.words = r;
  }

  /**
   * Replaces this object's array with the 36-word product, ready for the methods that fold the
   * upper half back. y must be a WordFieldElement or the cast throws ClassCastException.
   */
  @Override
  public final void multiplyAssign (WordInteger y)
  {
    multiplyInto (this, this, (WordFieldElement)y);
  }

  /**
   * Adds word offset times each word j above it into column offset+j, so each product of two
   * distinct words is added once; squareInto doubles them afterwards to account for the mirrored
   * product. Row i writes columns 2i+1 to i+17 and assigns its final carry to r[i+18], which no
   * earlier row reaches. The sum per step is bounded as in multiplyAddRow.
   */
  private static void squareAddRow (final int[] r, final int[] y, final long x, final int offset)
  {
    long v = 0; // init carry
    for (int j = offset+1; j < 18; ++j)
    {
      v = (v >>> 32) + (((long)r[offset+j] & 0xffffffffL) + x * ((long)y[j] & 0xffffffffL));
      r[offset+j] = (int)v;
    }
    r[offset+18] = (int)(v >>> 32);
  }

  /**
   * Squares the low 18 words of x into a fresh 36-word array in two passes. Rows 0 to 16 first add
   * each product of distinct words once; row 17 would have no word above it. A second pass then
   * doubles that sum by shifting it left one bit and adds each word squared at its even position
   * 2j. Because r is new, result may be x, which squareAssign relies on.
   */
  private static void squareInto (final WordFieldElement result, final WordFieldElement x)
  {
    final int[] xw = x.words, r = new int[36];
    // prev keeps the original value of the previous odd-position word, because r[lo+1] is
    // overwritten before its top bit is needed as the bit shifted into the next even word.
    int prev = 0;
    squareAddRow (r, xw, ((long)xw[ 0] & 0xffffffffL),  0);
    squareAddRow (r, xw, ((long)xw[ 1] & 0xffffffffL),  1);
    squareAddRow (r, xw, ((long)xw[ 2] & 0xffffffffL),  2);
    squareAddRow (r, xw, ((long)xw[ 3] & 0xffffffffL),  3);
    squareAddRow (r, xw, ((long)xw[ 4] & 0xffffffffL),  4);
    squareAddRow (r, xw, ((long)xw[ 5] & 0xffffffffL),  5);
    squareAddRow (r, xw, ((long)xw[ 6] & 0xffffffffL),  6);
    squareAddRow (r, xw, ((long)xw[ 7] & 0xffffffffL),  7);
    squareAddRow (r, xw, ((long)xw[ 8] & 0xffffffffL),  8);
    squareAddRow (r, xw, ((long)xw[ 9] & 0xffffffffL),  9);
    squareAddRow (r, xw, ((long)xw[10] & 0xffffffffL), 10);
    squareAddRow (r, xw, ((long)xw[11] & 0xffffffffL), 11);
    squareAddRow (r, xw, ((long)xw[12] & 0xffffffffL), 12);
    squareAddRow (r, xw, ((long)xw[13] & 0xffffffffL), 13);
    squareAddRow (r, xw, ((long)xw[14] & 0xffffffffL), 14);
    squareAddRow (r, xw, ((long)xw[15] & 0xffffffffL), 15);
    squareAddRow (r, xw, ((long)xw[16] & 0xffffffffL), 16);
    // double the cross products and add the squares of the words
    long v = 0; // init carry
    // Each pass handles positions 2j and 2j+1. The even word is doubled with the top bit of the
    // word below it shifted in, and x_j squared is added. The odd word is then doubled with the
    // top bit of the even word shifted in. The first sum is at most (2^32-1)^2 + (2^32-1) +
    // (2^32-1) = 2^64-1, and >>> reads the carry as unsigned. The square of an 18-word value fits
    // in 36 words, so the carry left after j = 17 is zero.
    for (int j = 0; j < 18; ++j)
    {
      final long xj = (long)xw[j] & 0xffffffffL;
      final int lo = j << 1;
      final int shiftIn = prev >>> 31;
      final int w = r[lo];
      // w << 1 is done on the int, so its top bit falls off here and reenters r[lo+1] through w
      // >>> 31 in the next step.
      v = v + (xj * xj + (((w << 1) | shiftIn) & 0xffffffffL));
      r[lo] = (int)v;
      v = v >>> 32;
      prev = r[lo+1];
      v = v + (((prev << 1) | (w >>> 31)) & 0xffffffffL);
      r[lo+1] = (int)v;
      v = v >>> 32;
    }
    result.words = r;
  }

  /**
   * Always throws UnsupportedOperationException, so no caller can get a multiply-add by a single
   * word from this class.
   */
  @Override
  public final WordInteger multiplyAdd (long mult, WordInteger y)
  {
    throw new UnsupportedOperationException();
  }

  /**
   * Checks word 0 for 1 and words 1 to 17 for 0; word 18 and the negative flag are not examined.
   */
  @Override
  public final boolean isOne ()
  {
    return ((this.words[0] == 1) && (this.words[1] == 0) && (this.words[2] == 0) && (this.words[3] == 0) &&
            (this.words[4] == 0) && (this.words[5] == 0) && (this.words[6] == 0) && (this.words[7] == 0) &&
            (this.words[8] == 0) && (this.words[9] == 0) && (this.words[10] == 0) && (this.words[11] == 0) &&
            (this.words[12] == 0) && (this.words[13] == 0) && (this.words[14] == 0) && (this.words[15] == 0) &&
            (this.words[16] == 0) && (this.words[17] == 0));
  }

  /**
   * Like isOne, tests only words 0 to 17, here all for zero; the negative flag is not consulted.
   */
  @Override
  public final boolean isZero ()
  {
    return ((this.words[0] == 0) && (this.words[1] == 0) && (this.words[2] == 0) && (this.words[3] == 0) &&
            (this.words[4] == 0) && (this.words[5] == 0) && (this.words[6] == 0) && (this.words[7] == 0) &&
            (this.words[8] == 0) && (this.words[9] == 0) && (this.words[10] == 0) && (this.words[11] == 0) &&
            (this.words[12] == 0) && (this.words[13] == 0) && (this.words[14] == 0) && (this.words[15] == 0) &&
            (this.words[16] == 0) && (this.words[17] == 0));
  }

  /**
   * Shifts the 18 low words of x left by shift bits into result. The bits pushed out of word 17
   * land in word 18, and x's old word 18 is dropped. Words are written from the top down, so each
   * rw[i] is computed from xw[i] and xw[i-1] before either is overwritten, which lets result be x.
   * Java masks an int shift count to five bits, so a shift of 0 would make the count 32 - shift
   * act as 0 and OR every word with its lower neighbour. Example: shift 4 with xw[17] = 0xF0000000
   * gives rw[18] = 0xF.
   */
  private static void shiftLeftInto (final WordFieldElement result, final WordFieldElement x, final int shift)
  {
    final int[] rw = result.words, xw = x.words;
    int v;
    v = 32 - shift;
    rw[18] = (xw[17] >>> v);
    rw[17] = (xw[17] << shift) | (xw[16] >>> v);
    rw[16] = (xw[16] << shift) | (xw[15] >>> v);
    rw[15] = (xw[15] << shift) | (xw[14] >>> v);
    rw[14] = (xw[14] << shift) | (xw[13] >>> v);
    rw[13] = (xw[13] << shift) | (xw[12] >>> v);
    rw[12] = (xw[12] << shift) | (xw[11] >>> v);
    rw[11] = (xw[11] << shift) | (xw[10] >>> v);
    rw[10] = (xw[10] << shift) | (xw[9] >>> v);
    rw[9] = (xw[9] << shift) | (xw[8] >>> v);
    rw[8] = (xw[8] << shift) | (xw[7] >>> v);
    rw[7] = (xw[7] << shift) | (xw[6] >>> v);
    rw[6] = (xw[6] << shift) | (xw[5] >>> v);
    rw[5] = (xw[5] << shift) | (xw[4] >>> v);
    rw[4] = (xw[4] << shift) | (xw[3] >>> v);
    rw[3] = (xw[3] << shift) | (xw[2] >>> v);
    rw[2] = (xw[2] << shift) | (xw[1] >>> v);
    rw[1] = (xw[1] << shift) | (xw[0] >>> v);
    rw[0] = (xw[0] << shift);
  }

  /**
   * In-place shift by i bits, with the same limits on i as shiftLeftInto.
   */
  @Override
  public final void shiftLeftAssign (final int i)
  {
    shiftLeftInto (this, this, i);
  }

  /**
   * Works on a 36-word array, moving the 18 low words up by n bits: skip is the whole-word part n
   * >>> 5, so n = 64 gives skip 2, and bits is the remainder selected by BIT_INDEX_MASK. Clearing
   * words 19 to 35 first makes those the shift does not reach read zero afterwards. Targets skip+k
   * are written from the top down, and skip+k is never below k, so no source word is overwritten
   * before it is read. The bits branch writes words[skip+18], which must stay within 35, so n must
   * be below 18*32 = 576.
   */
  @Override
  public final void shiftLeftWideAssign (int n)
  {
    final int skip = n >>> 5;
    final int bits = n & BIT_INDEX_MASK;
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
    words[20] = 0;
    words[19] = 0;
    // The bits == 0 case is split off because inv would be 32, which Java treats as a shift of 0,
    // ORing whole words together instead of contributing nothing.
    if (bits > 0)
    {
      final int inv = 32 - bits;
      words[skip+18] = (words[17] >>> inv);
      words[skip+17] = (words[17] << bits) | (words[16] >>> inv);
      words[skip+16] = (words[16] << bits) | (words[15] >>> inv);
      words[skip+15] = (words[15] << bits) | (words[14] >>> inv);
      words[skip+14] = (words[14] << bits) | (words[13] >>> inv);
      words[skip+13] = (words[13] << bits) | (words[12] >>> inv);
      words[skip+12] = (words[12] << bits) | (words[11] >>> inv);
      words[skip+11] = (words[11] << bits) | (words[10] >>> inv);
      words[skip+10] = (words[10] << bits) | (words[9] >>> inv);
      words[skip+9] = (words[9] << bits) | (words[8] >>> inv);
      words[skip+8] = (words[8] << bits) | (words[7] >>> inv);
      words[skip+7] = (words[7] << bits) | (words[6] >>> inv);
      words[skip+6] = (words[6] << bits) | (words[5] >>> inv);
      words[skip+5] = (words[5] << bits) | (words[4] >>> inv);
      words[skip+4] = (words[4] << bits) | (words[3] >>> inv);
      words[skip+3] = (words[3] << bits) | (words[2] >>> inv);
      words[skip+2] = (words[2] << bits) | (words[1] >>> inv);
      words[skip+1] = (words[1] << bits) | (words[0] >>> inv);
      words[skip] = (words[0] << bits);
    }
    else
    {
      // Plain word copy; word skip+18 is not written in this branch.
      words[skip+17] = words[17];
      words[skip+16] = words[16];
      words[skip+15] = words[15];
      words[skip+14] = words[14];
      words[skip+13] = words[13];
      words[skip+12] = words[12];
      words[skip+11] = words[11];
      words[skip+10] = words[10];
      words[skip+9] = words[9];
      words[skip+8] = words[8];
      words[skip+7] = words[7];
      words[skip+6] = words[6];
      words[skip+5] = words[5];
      words[skip+4] = words[4];
      words[skip+3] = words[3];
      words[skip+2] = words[2];
      words[skip+1] = words[1];
      words[skip] = words[0];
    }
    // Runs after the move so the zeros do not overwrite source words that still had to be moved.
    for (int j = 0; j < skip; ++j)
      words[j] = 0;
  }

  /**
   * The fixed one-bit form of shiftLeftInto: the top bit of each word moves into the bottom of the
   * next word up, word 17's top bit becomes word 18, and x's old word 18 is dropped. Top-down
   * order lets result be x. Example: xw[0] = 0x80000001 gives rw[0] = 2 and sets the low bit of
   * rw[1].
   */
  private static void doubleInto (final WordFieldElement result, final WordFieldElement x)
  {
    final int[] rw = result.words, xw = x.words;
    rw[18] = (xw[17] >>> 31);
    rw[17] = (xw[17] << 1) | (xw[16] >>> 31);
    rw[16] = (xw[16] << 1) | (xw[15] >>> 31);
    rw[15] = (xw[15] << 1) | (xw[14] >>> 31);
    rw[14] = (xw[14] << 1) | (xw[13] >>> 31);
    rw[13] = (xw[13] << 1) | (xw[12] >>> 31);
    rw[12] = (xw[12] << 1) | (xw[11] >>> 31);
    rw[11] = (xw[11] << 1) | (xw[10] >>> 31);
    rw[10] = (xw[10] << 1) | (xw[9] >>> 31);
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

  /**
   * Doubles the 18-word value in place; the result needs at most 577 bits, so word 18 receives the
   * one overflow bit.
   */
  @Override
  public final void doubleAssign ()
  {
    doubleInto (this, this);
  }

  /**
   * Multiplies by 2^32 in place by moving each word up one position: word 17 becomes word 18, and
   * the old word 18 is lost. Copying from the top down keeps each source word intact until it has
   * been moved.
   */
  @Override
  public final void shiftLeftWordAssign ()
  {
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
   * Shifts all 19 words right by i bits: the low bits of each higher word move into the top of the
   * word below, and word 18 is filled with zeros from the top. Words are updated from the bottom
   * up, so words[k+1] is read before it changes. When i & BIT_INDEX_MASK is 0, inv is 32, which
   * Java treats as a shift of 0, so each word would be ORed with its upper neighbour. Example: i =
   * 4 with words[1] = 0xF puts 0xF in the top four bits of words[0].
   */
  @Override
  public final void shiftRightAssign (final int i)
  {
    int v,inv;
    inv = 32 - (i & BIT_INDEX_MASK);
    v = words[0]; words[0] = (v >>> i) | (words[1] << inv);
    v = words[1]; words[1] = (v >>> i) | (words[2] << inv);
    v = words[2]; words[2] = (v >>> i) | (words[3] << inv);
    v = words[3]; words[3] = (v >>> i) | (words[4] << inv);
    v = words[4]; words[4] = (v >>> i) | (words[5] << inv);
    v = words[5]; words[5] = (v >>> i) | (words[6] << inv);
    v = words[6]; words[6] = (v >>> i) | (words[7] << inv);
    v = words[7]; words[7] = (v >>> i) | (words[8] << inv);
    v = words[8]; words[8] = (v >>> i) | (words[9] << inv);
    v = words[9]; words[9] = (v >>> i) | (words[10] << inv);
    v = words[10]; words[10] = (v >>> i) | (words[11] << inv);
    v = words[11]; words[11] = (v >>> i) | (words[12] << inv);
    v = words[12]; words[12] = (v >>> i) | (words[13] << inv);
    v = words[13]; words[13] = (v >>> i) | (words[14] << inv);
    v = words[14]; words[14] = (v >>> i) | (words[15] << inv);
    v = words[15]; words[15] = (v >>> i) | (words[16] << inv);
    v = words[16]; words[16] = (v >>> i) | (words[17] << inv);
    v = words[17]; words[17] = (v >>> i) | (words[18] << inv);
    words[18] >>>= i;
  }

  /**
   * Halves the 19-word value in place, rounding down, as the fixed one-bit form of
   * shiftRightAssign: bit 0 of each word moves into bit 31 of the word below, bit 0 of word 0 is
   * dropped, and word 18 gets a zero top bit. Bottom-up order reads each higher word before it
   * changes.
   */
  @Override
  public final void halveAssign ()
  {
    int v;
    v = words[0]; words[0] = (v >>> 1) | (words[1] << 31);
    v = words[1]; words[1] = (v >>> 1) | (words[2] << 31);
    v = words[2]; words[2] = (v >>> 1) | (words[3] << 31);
    v = words[3]; words[3] = (v >>> 1) | (words[4] << 31);
    v = words[4]; words[4] = (v >>> 1) | (words[5] << 31);
    v = words[5]; words[5] = (v >>> 1) | (words[6] << 31);
    v = words[6]; words[6] = (v >>> 1) | (words[7] << 31);
    v = words[7]; words[7] = (v >>> 1) | (words[8] << 31);
    v = words[8]; words[8] = (v >>> 1) | (words[9] << 31);
    v = words[9]; words[9] = (v >>> 1) | (words[10] << 31);
    v = words[10]; words[10] = (v >>> 1) | (words[11] << 31);
    v = words[11]; words[11] = (v >>> 1) | (words[12] << 31);
    v = words[12]; words[12] = (v >>> 1) | (words[13] << 31);
    v = words[13]; words[13] = (v >>> 1) | (words[14] << 31);
    v = words[14]; words[14] = (v >>> 1) | (words[15] << 31);
    v = words[15]; words[15] = (v >>> 1) | (words[16] << 31);
    v = words[16]; words[16] = (v >>> 1) | (words[17] << 31);
    v = words[17]; words[17] = (v >>> 1) | (words[18] << 31);
    words[18] >>>= 1;
  }

  /**
   * Moves every word down one position. Word 18 ends up as zero.
   */
  @Override
  public final void shiftRightWordAssign ()
  {
    // Bottom-up order copies each word before its own position is overwritten; the old word 0 is
    // discarded, so this divides by 2^32, rounding down.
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
    words[18] = 0;
  }

  /**
   * Casts x, so an argument of another type throws ClassCastException and null throws
   * NullPointerException when its words are read. Only words 0 to 17 are compared; word 18 and the
   * negative flag play no part.
   */
  @Override
  public final boolean equals (Object x)
  {
    final int[] other = ((WordFieldElement)x).words;
    return ((words[0] == other[0]) && (words[1] == other[1]) && (words[2] == other[2]) && (words[3] == other[3]) &&
            (words[4] == other[4]) && (words[5] == other[5]) && (words[6] == other[6]) && (words[7] == other[7]) &&
            (words[8] == other[8]) && (words[9] == other[9]) && (words[10] == other[10]) && (words[11] == other[11]) &&
            (words[12] == other[12]) && (words[13] == other[13]) && (words[14] == other[14]) && (words[15] == other[15]) &&
            (words[16] == other[16]) && (words[17] == other[17]));
  }
  
  /**
   * Returns the top word, shifted together with word 17 by the bit offset of <code>n</code>
   * when <code>n</code> lies in word 17.
   * 
   * @param    n the ordinal of the bit starting by zero for the LSB.
   * @return    the top word, possibly combined with word 17.
   */
  @Override
  final int getWord (int n)
  {
    // idx is the word holding bit n, and any n outside word 17 returns word 18 unchanged. Example:
    // n = 552 is bit 8 of word 17, so the result puts the low 8 bits of word 18 above the top 24
    // bits of word 17, that is (w18 << 24) | (w17 >>> 8).
    int idx = n >>> 5;
    if (idx != 17)
      return this.words[18];
    n &= 31;
    // Word 18 is shifted as a long, so for n in word 17 with a bit offset of 0 none of it is left
    // and word 17 is returned alone.
    return (int) ((long) this.words[18] << (32-n)) | (this.words[17] >>> n);
  }

  /**
   * Builds a new 19-word array holding words 0 to 17 of this, with word 18 zero, so the copy
   * shares no array with this object.
   */
  private WordFieldElement copyWords ()
  {
    final int[] w = new int[19];
    System.arraycopy (words, 0x0, w, 0x0, 18);
    return new WordFieldElement (w);
  }
  
  /**
   * Compares the 19 words as unsigned numbers from word 18 down, returning at the first word that
   * differs; the negative flag is ignored. XOR with 0x80000000 flips the sign bit so that a signed
   * int comparison gives unsigned order: 0xFFFFFFFF becomes 0x7FFFFFFF, the largest int, and 0
   * becomes 0x80000000, the smallest.
   */
  @Override
  public final int compareMagnitude (WordInteger other)
  {
    int a,b;
    a = words[18]^0x80000000; b = other.words[18]^0x80000000;
    if (a < b) return -1;
    if (a > b) return 1;
    a = words[17]^0x80000000; b = other.words[17]^0x80000000;
    if (a < b) return -1;
    if (a > b) return 1;
    a = words[16]^0x80000000; b = other.words[16]^0x80000000;
    if (a < b) return -1;
    if (a > b) return 1;
    a = words[15]^0x80000000; b = other.words[15]^0x80000000;
    if (a < b) return -1;
    if (a > b) return 1;
    a = words[14]^0x80000000; b = other.words[14]^0x80000000;
    if (a < b) return -1;
    if (a > b) return 1;
    a = words[13]^0x80000000; b = other.words[13]^0x80000000;
    if (a < b) return -1;
    if (a > b) return 1;
    a = words[12]^0x80000000; b = other.words[12]^0x80000000;
    if (a < b) return -1;
    if (a > b) return 1;
    a = words[11]^0x80000000; b = other.words[11]^0x80000000;
    if (a < b) return -1;
    if (a > b) return 1;
    a = words[10]^0x80000000; b = other.words[10]^0x80000000;
    if (a < b) return -1;
    if (a > b) return 1;
    a = words[9]^0x80000000; b = other.words[9]^0x80000000;
    if (a < b) return -1;
    if (a > b) return 1;
    a = words[8]^0x80000000; b = other.words[8]^0x80000000;
    if (a < b) return -1;
    if (a > b) return 1;
    a = words[7]^0x80000000; b = other.words[7]^0x80000000;
    if (a < b) return -1;
    if (a > b) return 1;
    a = words[6]^0x80000000; b = other.words[6]^0x80000000;
    if (a < b) return -1;
    if (a > b) return 1;
    a = words[5]^0x80000000; b = other.words[5]^0x80000000;
    if (a < b) return -1;
    if (a > b) return 1;
    a = words[4]^0x80000000; b = other.words[4]^0x80000000;
    if (a < b) return -1;
    if (a > b) return 1;
    a = words[3]^0x80000000; b = other.words[3]^0x80000000;
    if (a < b) return -1;
    if (a > b) return 1;
    a = words[2]^0x80000000; b = other.words[2]^0x80000000;
    if (a < b) return -1;
    if (a > b) return 1;
    a = words[1]^0x80000000; b = other.words[1]^0x80000000;
    if (a < b) return -1;
    if (a > b) return 1;
    a = words[0]^0x80000000; b = other.words[0]^0x80000000;
    if (a < b) return -1;
    if (a > b) return 1;
    return 0;
  }
  
  /**
   * Returns a separate copy through copyWords, so changing either object leaves the other alone.
   */
  @Override
  public final WordInteger duplicate ()
  {
    return copyWords();
  }

  /**
   * Copies words 18 to 35 of a 36-word product into words 0 to 17 of a new object, leaving its
   * word 18 zero; the result is the product divided by 2^576, rounded down. This object's array
   * must have at least 36 words.
   */
  @Override
  public final WordInteger highPart ()
  {
    final WordFieldElement p = this;
    final int[] xw = new int[19];
    System.arraycopy (p.words, 18, xw, 0, 18);
    return new WordFieldElement(xw);
  }

  /**
   * Returns a new object whose value is word 18 of this alone, placed in word 0.
   */
  @Override
  public final WordInteger topWord ()
  {
    int[] w = new int[19];
    w[0] = this.words[18];
    return new WordFieldElement (w);
  }

  /**
   * Same as doubleAssign but into a new 19-word object, leaving this unchanged.
   */
  @Override
  public final WordInteger twice ()
  {
    final WordFieldElement result = new WordFieldElement (new int[19]);
    doubleInto (result, this);
    return result;
  }
  
  /**
   * Like shiftLeftAssign but into a new object, with the same limits on n as shiftLeftInto.
   */
  @Override
  public final WordInteger shiftLeft (int n)
  {
    final WordFieldElement result = new WordFieldElement (new int[19]);
    shiftLeftInto (result, this, n);
    return result;
  }

  /**
   * The private constructor leaves words unset, and squareInto assigns the 36-word result, so the
   * returned object holds the full double-length square.
   */
  @Override
  public final WordInteger square ()
  {
    WordFieldElement result = new WordFieldElement();
    squareInto (result, this);
    return result;
  }

  /**
   * Replaces this object's array with the 36-word square and returns this. Passing this as both
   * arguments is sound because squareInto writes into a fresh array and assigns it only at the
   * end.
   */
  @Override
  public final WordInteger squareAssign ()
  {
    final WordFieldElement result = this;
    squareInto (this, result);
    return result;
  }

  /**
   * Leaves this unchanged and returns a new object holding the 36-word product; x must be a
   * WordFieldElement because of the cast.
   */
  @Override
  public final WordInteger multiply (WordInteger x)
  {
    final WordFieldElement c = this;
    final WordFieldElement r = new WordFieldElement ();
    multiplyInto (r, c, (WordFieldElement)x);
    return r;
  }
  
  /**
   * Returns this minus x in a new object; when x is larger the words are wrapped and the negative
   * flag is set.
   */
  @Override
  public final WordInteger subtract (WordInteger x)
  {
    WordFieldElement result = new WordFieldElement (new int[19]);
    subtractInto (result, this, x);
    return result;
  }

  /**
   * Returns the sum in a new 19-word object; a carry out of word 18 is lost, as in addInto.
   */
  @Override
  public final WordInteger add (WordInteger x)
  {
    WordFieldElement result = new WordFieldElement (new int[19]);
    addInto (result, this, x);
    return result;
  }

  /**
   * Both this and y must hold 36 words. The result, written into words 0 to 18 of this, is (this +
   * y) divided by 2^576, rounded down; words 19 to 35 keep their old values. Returns this, not a
   * copy.
   */
  @Override
  public final WordInteger montgomeryAddAndShift (WordInteger y)
  {
    final int[] x = this.words, yw = y.words;
    long v;
    // only the carry out of the low 18-word sum is kept; the upper halves are then added onto the lower half
    v = ((long)x[0]&0xffffffffL) + ((long)yw[0]&0xffffffffL);
    v = (v >>> 32) + (((long)x[1]&0xffffffffL) + ((long)yw[1]&0xffffffffL));
    v = (v >>> 32) + (((long)x[2]&0xffffffffL) + ((long)yw[2]&0xffffffffL));
    v = (v >>> 32) + (((long)x[3]&0xffffffffL) + ((long)yw[3]&0xffffffffL));
    v = (v >>> 32) + (((long)x[4]&0xffffffffL) + ((long)yw[4]&0xffffffffL));
    v = (v >>> 32) + (((long)x[5]&0xffffffffL) + ((long)yw[5]&0xffffffffL));
    v = (v >>> 32) + (((long)x[6]&0xffffffffL) + ((long)yw[6]&0xffffffffL));
    v = (v >>> 32) + (((long)x[7]&0xffffffffL) + ((long)yw[7]&0xffffffffL));
    v = (v >>> 32) + (((long)x[8]&0xffffffffL) + ((long)yw[8]&0xffffffffL));
    v = (v >>> 32) + (((long)x[9]&0xffffffffL) + ((long)yw[9]&0xffffffffL));
    v = (v >>> 32) + (((long)x[10]&0xffffffffL) + ((long)yw[10]&0xffffffffL));
    v = (v >>> 32) + (((long)x[11]&0xffffffffL) + ((long)yw[11]&0xffffffffL));
    v = (v >>> 32) + (((long)x[12]&0xffffffffL) + ((long)yw[12]&0xffffffffL));
    v = (v >>> 32) + (((long)x[13]&0xffffffffL) + ((long)yw[13]&0xffffffffL));
    v = (v >>> 32) + (((long)x[14]&0xffffffffL) + ((long)yw[14]&0xffffffffL));
    v = (v >>> 32) + (((long)x[15]&0xffffffffL) + ((long)yw[15]&0xffffffffL));
    v = (v >>> 32) + (((long)x[16]&0xffffffffL) + ((long)yw[16]&0xffffffffL));
    v = (v >>> 32) + (((long)x[17]&0xffffffffL) + ((long)yw[17]&0xffffffffL));
    v = (v >>> 32) + (((long)x[18]&0xffffffffL) + ((long)yw[18]&0xffffffffL)); x[0] = (int)v;
    v = (v >>> 32) + (((long)x[19]&0xffffffffL) + ((long)yw[19]&0xffffffffL)); x[1] = (int)v;
    v = (v >>> 32) + (((long)x[20]&0xffffffffL) + ((long)yw[20]&0xffffffffL)); x[2] = (int)v;
    v = (v >>> 32) + (((long)x[21]&0xffffffffL) + ((long)yw[21]&0xffffffffL)); x[3] = (int)v;
    v = (v >>> 32) + (((long)x[22]&0xffffffffL) + ((long)yw[22]&0xffffffffL)); x[4] = (int)v;
    v = (v >>> 32) + (((long)x[23]&0xffffffffL) + ((long)yw[23]&0xffffffffL)); x[5] = (int)v;
    v = (v >>> 32) + (((long)x[24]&0xffffffffL) + ((long)yw[24]&0xffffffffL)); x[6] = (int)v;
    v = (v >>> 32) + (((long)x[25]&0xffffffffL) + ((long)yw[25]&0xffffffffL)); x[7] = (int)v;
    v = (v >>> 32) + (((long)x[26]&0xffffffffL) + ((long)yw[26]&0xffffffffL)); x[8] = (int)v;
    v = (v >>> 32) + (((long)x[27]&0xffffffffL) + ((long)yw[27]&0xffffffffL)); x[9] = (int)v;
    v = (v >>> 32) + (((long)x[28]&0xffffffffL) + ((long)yw[28]&0xffffffffL)); x[10] = (int)v;
    v = (v >>> 32) + (((long)x[29]&0xffffffffL) + ((long)yw[29]&0xffffffffL)); x[11] = (int)v;
    v = (v >>> 32) + (((long)x[30]&0xffffffffL) + ((long)yw[30]&0xffffffffL)); x[12] = (int)v;
    v = (v >>> 32) + (((long)x[31]&0xffffffffL) + ((long)yw[31]&0xffffffffL)); x[13] = (int)v;
    v = (v >>> 32) + (((long)x[32]&0xffffffffL) + ((long)yw[32]&0xffffffffL)); x[14] = (int)v;
    v = (v >>> 32) + (((long)x[33]&0xffffffffL) + ((long)yw[33]&0xffffffffL)); x[15] = (int)v;
    v = (v >>> 32) + (((long)x[34]&0xffffffffL) + ((long)yw[34]&0xffffffffL)); x[16] = (int)v;
    v = (v >>> 32) + (((long)x[35]&0xffffffffL) + ((long)yw[35]&0xffffffffL)); x[17] = (int)v;
    x[18] = (int)(v >>> 32);
    return this;
  }

  /**
   * Orders by compareMagnitude, so the negative flag plays no part; x must be a WordInteger or the
   * cast throws.
   */
  @Override
  public final int compareTo (Object x)
  {
    return compareMagnitude((WordInteger)x);
  }

  /**
   * Returns copyWords rather than calling Object.clone, so the CloneNotSupportedException in the
   * signature is never thrown here.
   */
  @Override
  public final Object clone () throws CloneNotSupportedException
  {
    return copyWords();
  }

}
