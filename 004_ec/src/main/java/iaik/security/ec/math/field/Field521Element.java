/*
 * Holds an unsigned integer as an int array of 32-bit words, least significant word first, and
 * does fully unrolled carry arithmetic on it. Single values span 17 words, while multiply and
 * square write 32-word products that the montgomery methods, highPart and shiftLeftWideAssign read
 * past word 16. Each private static "Into" helper computes into a dest element. The assign methods
 * pass this as dest and the plain methods pass a fresh element, so the helpers let dest and a
 * source be the same object. Subtraction records its final borrow in the inherited negative flag,
 * and comparisons treat every word as unsigned.
 */
package iaik.security.ec.math.field;

import java.math.BigInteger;

/**
 * Represents a field element stored in 17 32-bit words.
 */
final class Field521Element extends WordInteger {


  /**
   * Assigns no words itself; multiply and square replace them straight after.
   */
  private Field521Element() {}


  /**
   * Constructs a field element backed by the given words.
   * 
   * @param other field element backing words
   */
  Field521Element(int[] other) {
    // The array is stored as given, not copied, so the caller and this element share it and later
    // writes through either reference show in both; its length decides which methods can run,
    // since some of them read up to word 31.
    this.words = other;
  }


  /**
   * Constructs a FieldElement from an existing Big Integer.
   *
   * @param value the value
   */
  Field521Element(BigInteger value) {
    // Zero skips fromBytes and gets a fresh 17-word array of zeros. Any other value is passed as
    // the big-endian two's-complement bytes of toByteArray. For a positive value whose top bit is
    // set these carry an extra leading zero byte, as 255 gives the two bytes 0x00 0xFF. The array
    // length is then whatever fromBytes returns.
    this.words = value.signum() != 0 ? fromBytes(value.toByteArray()) : new int[17];
  }


  /**
   * Constructs a FieldElement from its binary representation.
   *
   * @param value the binary representation
   */
  Field521Element(byte[] value) {
    // The bytes go straight to fromBytes, so the length and layout of the resulting array follow
    // that inherited method rather than anything checked here.
    this.words = fromBytes(value);
  }


  /**
   * Reports 17 whatever the array length is, including after multiply or square have swapped in a
   * 32-word array.
   */
  @Override
  public int wordCount() {
    return 17;
  }


  /**
   * Leaves in words 0 to 16 the value held in words 16 to 31 of this, plus the carry out of adding
   * the low 16 words of this and that. The low sum itself is discarded and only its carry
   * survives. The upper words of that are not added, unlike in montgomeryAddAndShift. This needs a
   * 32-word array in this and at least 16 words in that. Example: if every low word of this is
   * 0xFFFFFFFF and word 0 of that is 1, the carry is 1 and words 0 to 16 become the upper half
   * plus one.
   */
  @Override
  public void montgomeryAddLowAndShift(WordInteger that) {
    final int[] that_f = that.words;

    // only the carry of the lower half sum is kept
    long c = ((this.words[0] & WordInteger.LONG_MASK) + (that_f[0] & WordInteger.LONG_MASK));
    // The sum of two 32-bit words is at most 2^33 - 2, so after the unsigned shift c is 0 or 1. c
    // stays that small through every step, and the next addition can never overflow the long.
    c >>>= 32;

    // Each following step adds the next pair of words to the carry alone, with nothing stored, so
    // the sixteen steps only find whether the low halves together reach 2^512.
    c += ((this.words[1] & WordInteger.LONG_MASK) + (that_f[1] & WordInteger.LONG_MASK));
    c >>>= 32;

    c += ((this.words[2] & WordInteger.LONG_MASK) + (that_f[2] & WordInteger.LONG_MASK));
    c >>>= 32;

    c += ((this.words[3] & WordInteger.LONG_MASK) + (that_f[3] & WordInteger.LONG_MASK));
    c >>>= 32;

    c += ((this.words[4] & WordInteger.LONG_MASK) + (that_f[4] & WordInteger.LONG_MASK));
    c >>>= 32;

    c += ((this.words[5] & WordInteger.LONG_MASK) + (that_f[5] & WordInteger.LONG_MASK));
    c >>>= 32;

    c += ((this.words[6] & WordInteger.LONG_MASK) + (that_f[6] & WordInteger.LONG_MASK));
    c >>>= 32;

    c += ((this.words[7] & WordInteger.LONG_MASK) + (that_f[7] & WordInteger.LONG_MASK));
    c >>>= 32;

    c += ((this.words[8] & WordInteger.LONG_MASK) + (that_f[8] & WordInteger.LONG_MASK));
    c >>>= 32;

    c += ((this.words[9] & WordInteger.LONG_MASK) + (that_f[9] & WordInteger.LONG_MASK));
    c >>>= 32;

    c += ((this.words[10] & WordInteger.LONG_MASK) + (that_f[10] & WordInteger.LONG_MASK));
    c >>>= 32;

    c += ((this.words[11] & WordInteger.LONG_MASK) + (that_f[11] & WordInteger.LONG_MASK));
    c >>>= 32;

    c += ((this.words[12] & WordInteger.LONG_MASK) + (that_f[12] & WordInteger.LONG_MASK));
    c >>>= 32;

    c += ((this.words[13] & WordInteger.LONG_MASK) + (that_f[13] & WordInteger.LONG_MASK));
    c >>>= 32;

    c += ((this.words[14] & WordInteger.LONG_MASK) + (that_f[14] & WordInteger.LONG_MASK));
    c >>>= 32;

    c += ((this.words[15] & WordInteger.LONG_MASK) + (that_f[15] & WordInteger.LONG_MASK));
    c >>>= 32;

    // the upper half plus that carry replaces the lower half
    c += (this.words[16] & WordInteger.LONG_MASK);
    // Overwriting word 0 here is fine because the first pass has already read words 0 to 15; from
    // here on each step reads index 16 + k before it writes index k.
    this.words[0] = (int)c;
    c >>>= 32;

    // Word 17 and every later index read here exist only in a 32-word array, so a 17-word element
    // throws ArrayIndexOutOfBoundsException at this step.
    c += (this.words[17] & WordInteger.LONG_MASK);
    this.words[1] = (int)c;
    c >>>= 32;

    c += (this.words[18] & WordInteger.LONG_MASK);
    this.words[2] = (int)c;
    c >>>= 32;

    c += (this.words[19] & WordInteger.LONG_MASK);
    this.words[3] = (int)c;
    c >>>= 32;

    c += (this.words[20] & WordInteger.LONG_MASK);
    this.words[4] = (int)c;
    c >>>= 32;

    c += (this.words[21] & WordInteger.LONG_MASK);
    this.words[5] = (int)c;
    c >>>= 32;

    c += (this.words[22] & WordInteger.LONG_MASK);
    this.words[6] = (int)c;
    c >>>= 32;

    c += (this.words[23] & WordInteger.LONG_MASK);
    this.words[7] = (int)c;
    c >>>= 32;

    c += (this.words[24] & WordInteger.LONG_MASK);
    this.words[8] = (int)c;
    c >>>= 32;

    c += (this.words[25] & WordInteger.LONG_MASK);
    this.words[9] = (int)c;
    c >>>= 32;

    c += (this.words[26] & WordInteger.LONG_MASK);
    this.words[10] = (int)c;
    c >>>= 32;

    c += (this.words[27] & WordInteger.LONG_MASK);
    this.words[11] = (int)c;
    c >>>= 32;

    c += (this.words[28] & WordInteger.LONG_MASK);
    this.words[12] = (int)c;
    c >>>= 32;

    c += (this.words[29] & WordInteger.LONG_MASK);
    this.words[13] = (int)c;
    c >>>= 32;

    c += (this.words[30] & WordInteger.LONG_MASK);
    this.words[14] = (int)c;
    c >>>= 32;

    c += (this.words[31] & WordInteger.LONG_MASK);
    this.words[15] = (int)c;
    c >>>= 32;

    // The last carry, 0 or 1, becomes word 16; words 17 to 31 are left as they were.
    this.words[16] = (int)c;
  }


  /**
   * Writes op1 + op2 into dest word by word with a rippling carry over 17 words. The carry out of
   * word 16 is dropped, so the result wraps modulo 2^544. Each index is read from both operands
   * before dest is written at that index, which lets dest be op1 or op2. op2 must have at least 17
   * words. Example: op1 word 0 = 0xFFFFFFFF and op2 word 0 = 1 give dest word 0 = 0 and a carry of
   * 1 into word 1.
   */
  private static void addInto(Field521Element dest, Field521Element op1, WordInteger op2) {
    final int[] op1_f = op1.words;
    final int[] op2_f = op2.words;
    final int[] dest_f = dest.words;

    // Masked words are summed as unsigned values in a long, so the low 32 bits go to dest and bit
    // 32 is the carry; two words plus a carry sum to at most 2^33 - 1.
    long c = ((op1_f[0] & WordInteger.LONG_MASK) + (op2_f[0] & WordInteger.LONG_MASK));
    dest_f[0] = (int)c;
    c >>>= 32;

    c += ((op1_f[1] & WordInteger.LONG_MASK) + (op2_f[1] & WordInteger.LONG_MASK));
    dest_f[1] = (int)c;
    c >>>= 32;

    c += ((op1_f[2] & WordInteger.LONG_MASK) + (op2_f[2] & WordInteger.LONG_MASK));
    dest_f[2] = (int)c;
    c >>>= 32;

    c += ((op1_f[3] & WordInteger.LONG_MASK) + (op2_f[3] & WordInteger.LONG_MASK));
    dest_f[3] = (int)c;
    c >>>= 32;

    c += ((op1_f[4] & WordInteger.LONG_MASK) + (op2_f[4] & WordInteger.LONG_MASK));
    dest_f[4] = (int)c;
    c >>>= 32;

    c += ((op1_f[5] & WordInteger.LONG_MASK) + (op2_f[5] & WordInteger.LONG_MASK));
    dest_f[5] = (int)c;
    c >>>= 32;

    c += ((op1_f[6] & WordInteger.LONG_MASK) + (op2_f[6] & WordInteger.LONG_MASK));
    dest_f[6] = (int)c;
    c >>>= 32;

    c += ((op1_f[7] & WordInteger.LONG_MASK) + (op2_f[7] & WordInteger.LONG_MASK));
    dest_f[7] = (int)c;
    c >>>= 32;

    c += ((op1_f[8] & WordInteger.LONG_MASK) + (op2_f[8] & WordInteger.LONG_MASK));
    dest_f[8] = (int)c;
    c >>>= 32;

    c += ((op1_f[9] & WordInteger.LONG_MASK) + (op2_f[9] & WordInteger.LONG_MASK));
    dest_f[9] = (int)c;
    c >>>= 32;

    c += ((op1_f[10] & WordInteger.LONG_MASK) + (op2_f[10] & WordInteger.LONG_MASK));
    dest_f[10] = (int)c;
    c >>>= 32;

    c += ((op1_f[11] & WordInteger.LONG_MASK) + (op2_f[11] & WordInteger.LONG_MASK));
    dest_f[11] = (int)c;
    c >>>= 32;

    c += ((op1_f[12] & WordInteger.LONG_MASK) + (op2_f[12] & WordInteger.LONG_MASK));
    dest_f[12] = (int)c;
    c >>>= 32;

    c += ((op1_f[13] & WordInteger.LONG_MASK) + (op2_f[13] & WordInteger.LONG_MASK));
    dest_f[13] = (int)c;
    c >>>= 32;

    c += ((op1_f[14] & WordInteger.LONG_MASK) + (op2_f[14] & WordInteger.LONG_MASK));
    dest_f[14] = (int)c;
    c >>>= 32;

    c += ((op1_f[15] & WordInteger.LONG_MASK) + (op2_f[15] & WordInteger.LONG_MASK));
    dest_f[15] = (int)c;
    c >>>= 32;

    c += ((op1_f[16] & WordInteger.LONG_MASK) + (op2_f[16] & WordInteger.LONG_MASK));
    // No shift follows the top word: a carry out of word 16 is discarded rather than stored
    // anywhere.
    dest_f[16] = (int)c;
  }


  /**
   * In place: this is both dest and op1, which addInto permits because each word is read before it
   * is written.
   */
  @Override
  public void addAssign(WordInteger that) {
    Field521Element.addInto(this, this, that);
  }


  /**
   * Writes op1 - op2 into dest over 17 words with a rippling borrow. It sets dest.negative when a
   * borrow is left after word 16, that is when op1 is smaller than op2 as 17-word unsigned
   * numbers; dest then holds op1 - op2 + 2^544. dest may be op1, as each index is read before it
   * is written. Example: op1 = 0 and op2 = 1 make every word 0xFFFFFFFF and set negative.
   */
  private static void subtractInto(Field521Element dest, Field521Element op1, WordInteger op2) {
    final int[] op1_f = op1.words;
    final int[] op2_f = op2.words;
    final int[] dest_f = dest.words;

    long c = ((op1_f[0] & WordInteger.LONG_MASK) - (op2_f[0] & WordInteger.LONG_MASK));
    dest_f[0] = (int)c;
    // The signed shift keeps a negative difference negative, so c becomes -1 for a borrow and 0
    // otherwise; an unsigned shift here would turn -1 into a large positive carry. Each difference
    // plus borrow lies between -2^32 and 2^32 - 1, so c never leaves those two values.
    c >>= 32;

    c += ((op1_f[1] & WordInteger.LONG_MASK) - (op2_f[1] & WordInteger.LONG_MASK));
    dest_f[1] = (int)c;
    c >>= 32;

    c += ((op1_f[2] & WordInteger.LONG_MASK) - (op2_f[2] & WordInteger.LONG_MASK));
    dest_f[2] = (int)c;
    c >>= 32;

    c += ((op1_f[3] & WordInteger.LONG_MASK) - (op2_f[3] & WordInteger.LONG_MASK));
    dest_f[3] = (int)c;
    c >>= 32;

    c += ((op1_f[4] & WordInteger.LONG_MASK) - (op2_f[4] & WordInteger.LONG_MASK));
    dest_f[4] = (int)c;
    c >>= 32;

    c += ((op1_f[5] & WordInteger.LONG_MASK) - (op2_f[5] & WordInteger.LONG_MASK));
    dest_f[5] = (int)c;
    c >>= 32;

    c += ((op1_f[6] & WordInteger.LONG_MASK) - (op2_f[6] & WordInteger.LONG_MASK));
    dest_f[6] = (int)c;
    c >>= 32;

    c += ((op1_f[7] & WordInteger.LONG_MASK) - (op2_f[7] & WordInteger.LONG_MASK));
    dest_f[7] = (int)c;
    c >>= 32;

    c += ((op1_f[8] & WordInteger.LONG_MASK) - (op2_f[8] & WordInteger.LONG_MASK));
    dest_f[8] = (int)c;
    c >>= 32;

    c += ((op1_f[9] & WordInteger.LONG_MASK) - (op2_f[9] & WordInteger.LONG_MASK));
    dest_f[9] = (int)c;
    c >>= 32;

    c += ((op1_f[10] & WordInteger.LONG_MASK) - (op2_f[10] & WordInteger.LONG_MASK));
    dest_f[10] = (int)c;
    c >>= 32;

    c += ((op1_f[11] & WordInteger.LONG_MASK) - (op2_f[11] & WordInteger.LONG_MASK));
    dest_f[11] = (int)c;
    c >>= 32;

    c += ((op1_f[12] & WordInteger.LONG_MASK) - (op2_f[12] & WordInteger.LONG_MASK));
    dest_f[12] = (int)c;
    c >>= 32;

    c += ((op1_f[13] & WordInteger.LONG_MASK) - (op2_f[13] & WordInteger.LONG_MASK));
    dest_f[13] = (int)c;
    c >>= 32;

    c += ((op1_f[14] & WordInteger.LONG_MASK) - (op2_f[14] & WordInteger.LONG_MASK));
    dest_f[14] = (int)c;
    c >>= 32;

    c += ((op1_f[15] & WordInteger.LONG_MASK) - (op2_f[15] & WordInteger.LONG_MASK));
    dest_f[15] = (int)c;
    c >>= 32;

    c += ((op1_f[16] & WordInteger.LONG_MASK) - (op2_f[16] & WordInteger.LONG_MASK));
    dest_f[16] = (int)c;
    c >>= 32;
    // c is -1 exactly when op1 < op2 over all 17 words. The flag is set on dest only, and any
    // earlier value of the flag on dest is overwritten either way.
    dest.negative = c<0;
  }


  /**
   * In place: this is both dest and op1, and the negative flag of this is replaced by the outcome
   * of this subtraction.
   */
  @Override
  public void subtractAssign(WordInteger that) {
    Field521Element.subtractInto(this, this, that);
  }


  /**
   * Adds w times the 16 words of m into t, starting at word c, and writes the top carry into t[c +
   * 16], so each call touches 17 words. w must already be a 32-bit unsigned value held in a long.
   * The sum in u is at most (2^32 - 1)^2 + 2(2^32 - 1) = 2^64 - 1, which still fits 64 bits when
   * read unsigned with >>>, so no carry is lost.
   */
  private static void multiplyAddRow(int[] t, int[] m, long w, int c) {
    long u = 0;
    u += (t[c] & WordInteger.LONG_MASK) + w * (m[0] & WordInteger.LONG_MASK);
    // The post-increment moves c to the next word, so after 16 steps it points at word c + 16 of
    // the starting value.
    t[c++] = (int)u;
    u >>>= 32;

    u += (t[c] & WordInteger.LONG_MASK) + w * (m[1] & WordInteger.LONG_MASK);
    t[c++] = (int)u;
    u >>>= 32;

    u += (t[c] & WordInteger.LONG_MASK) + w * (m[2] & WordInteger.LONG_MASK);
    t[c++] = (int)u;
    u >>>= 32;

    u += (t[c] & WordInteger.LONG_MASK) + w * (m[3] & WordInteger.LONG_MASK);
    t[c++] = (int)u;
    u >>>= 32;

    u += (t[c] & WordInteger.LONG_MASK) + w * (m[4] & WordInteger.LONG_MASK);
    t[c++] = (int)u;
    u >>>= 32;

    u += (t[c] & WordInteger.LONG_MASK) + w * (m[5] & WordInteger.LONG_MASK);
    t[c++] = (int)u;
    u >>>= 32;

    u += (t[c] & WordInteger.LONG_MASK) + w * (m[6] & WordInteger.LONG_MASK);
    t[c++] = (int)u;
    u >>>= 32;

    u += (t[c] & WordInteger.LONG_MASK) + w * (m[7] & WordInteger.LONG_MASK);
    t[c++] = (int)u;
    u >>>= 32;

    u += (t[c] & WordInteger.LONG_MASK) + w * (m[8] & WordInteger.LONG_MASK);
    t[c++] = (int)u;
    u >>>= 32;

    u += (t[c] & WordInteger.LONG_MASK) + w * (m[9] & WordInteger.LONG_MASK);
    t[c++] = (int)u;
    u >>>= 32;

    u += (t[c] & WordInteger.LONG_MASK) + w * (m[10] & WordInteger.LONG_MASK);
    t[c++] = (int)u;
    u >>>= 32;

    u += (t[c] & WordInteger.LONG_MASK) + w * (m[11] & WordInteger.LONG_MASK);
    t[c++] = (int)u;
    u >>>= 32;

    u += (t[c] & WordInteger.LONG_MASK) + w * (m[12] & WordInteger.LONG_MASK);
    t[c++] = (int)u;
    u >>>= 32;

    u += (t[c] & WordInteger.LONG_MASK) + w * (m[13] & WordInteger.LONG_MASK);
    t[c++] = (int)u;
    u >>>= 32;

    u += (t[c] & WordInteger.LONG_MASK) + w * (m[14] & WordInteger.LONG_MASK);
    t[c++] = (int)u;
    u >>>= 32;

    u += (t[c] & WordInteger.LONG_MASK) + w * (m[15] & WordInteger.LONG_MASK);
    t[c++] = (int)u;
    u >>>= 32;

    // This word is stored, not added to: it assumes t[c + 16] is still zero. That holds in
    // multiplyInto because the rows run with c rising and row c - 1 wrote no higher than t[c +
    // 15].
    t[c] = (int)u;
  }


  /**
   * Schoolbook multiplication: each of the 16 low words of op1 adds one shifted row of op2 into a
   * fresh 32-word array, giving the full 1024-bit product of the low 16 words. Word 16 of either
   * operand does not enter the product. Rows must run with rising offsets because multiplyAddRow
   * stores its top word instead of adding it. The product replaces dest's array, so dest ends up
   * with 32 words.
   */
  private static void multiplyInto(Field521Element dest, Field521Element op1,
      Field521Element op2) {
    // A fresh zeroed array is what multiplyAddRow's stored top words rely on; building into a new
    // array also keeps op1 and op2 unchanged until the end, even when dest is one of them.
    final int[] p_f = new int[32];
    final int[] op1_f = op1.words;
    final int[] op2_f = op2.words;

    // Row 0 multiplies op2 by word 0 of op1 and fills words 0 to 16; each next row starts one word
    // higher.
    Field521Element.multiplyAddRow(p_f, op2_f, op1_f[0] & WordInteger.LONG_MASK, 0);
    Field521Element.multiplyAddRow(p_f, op2_f, op1_f[1] & WordInteger.LONG_MASK, 1);
    Field521Element.multiplyAddRow(p_f, op2_f, op1_f[2] & WordInteger.LONG_MASK, 2);
    Field521Element.multiplyAddRow(p_f, op2_f, op1_f[3] & WordInteger.LONG_MASK, 3);
    Field521Element.multiplyAddRow(p_f, op2_f, op1_f[4] & WordInteger.LONG_MASK, 4);
    Field521Element.multiplyAddRow(p_f, op2_f, op1_f[5] & WordInteger.LONG_MASK, 5);
    Field521Element.multiplyAddRow(p_f, op2_f, op1_f[6] & WordInteger.LONG_MASK, 6);
    Field521Element.multiplyAddRow(p_f, op2_f, op1_f[7] & WordInteger.LONG_MASK, 7);
    Field521Element.multiplyAddRow(p_f, op2_f, op1_f[8] & WordInteger.LONG_MASK, 8);
    Field521Element.multiplyAddRow(p_f, op2_f, op1_f[9] & WordInteger.LONG_MASK, 9);
    Field521Element.multiplyAddRow(p_f, op2_f, op1_f[10] & WordInteger.LONG_MASK, 10);
    Field521Element.multiplyAddRow(p_f, op2_f, op1_f[11] & WordInteger.LONG_MASK, 11);
    Field521Element.multiplyAddRow(p_f, op2_f, op1_f[12] & WordInteger.LONG_MASK, 12);
    Field521Element.multiplyAddRow(p_f, op2_f, op1_f[13] & WordInteger.LONG_MASK, 13);
    Field521Element.multiplyAddRow(p_f, op2_f, op1_f[14] & WordInteger.LONG_MASK, 14);
    Field521Element.multiplyAddRow(p_f, op2_f, op1_f[15] & WordInteger.LONG_MASK, 15);

    // Swapping in the array only now lets multiplyAssign pass this as both dest and op1 without
    // its words changing mid-product. dest's old array is left untouched, so anything else sharing
    // it keeps the old value.
    dest.words = p_f;
  }


  /**
   * The cast means an argument of another WordInteger subclass throws ClassCastException;
   * afterwards this holds a 32-word array.
   */
  @Override
  public void multiplyAssign(WordInteger that) {
    Field521Element.multiplyInto(this, this, (Field521Element)that);
  }


  /**
   * Squares the low 16 words of that into a fresh 32-word array in three stages. First the cross
   * products d[i]d[j] with i < j are summed once each. Then the whole sum is doubled by a one-bit
   * shift, and the diagonal squares d[i]^2 are added at word 2i. That makes 120 cross products and
   * 16 squares against the 256 products of multiplyInto. For two words a1, a0 the square is a0^2 +
   * 2a0a1 * 2^32 + a1^2 * 2^64; the middle term comes first, is then doubled, and the outer terms
   * come last.
   */
  private static void squareInto(Field521Element dest, Field521Element that) {
    // Fresh zeroed array: the first cross-product row writes without reading, and words 0 and 31
    // are still zero when the doubling stage starts.
    final int[] p_f = new int[32];
    final int[] d_f = that.words;
    // Row 0 multiplies word 0 by words 1 to 15 into p_f[1..15] and puts its carry in p_f[16].
    // Nothing is read from p_f because every word it touches is still zero.
    long u = 0;
    u += (d_f[0] & WordInteger.LONG_MASK) * (d_f[1] & WordInteger.LONG_MASK);
    p_f[1] = (int)u;
    u >>>= 32;

    u += (d_f[0] & WordInteger.LONG_MASK) * (d_f[2] & WordInteger.LONG_MASK);
    p_f[2] = (int)u;
    u >>>= 32;

    u += (d_f[0] & WordInteger.LONG_MASK) * (d_f[3] & WordInteger.LONG_MASK);
    p_f[3] = (int)u;
    u >>>= 32;

    u += (d_f[0] & WordInteger.LONG_MASK) * (d_f[4] & WordInteger.LONG_MASK);
    p_f[4] = (int)u;
    u >>>= 32;

    u += (d_f[0] & WordInteger.LONG_MASK) * (d_f[5] & WordInteger.LONG_MASK);
    p_f[5] = (int)u;
    u >>>= 32;

    u += (d_f[0] & WordInteger.LONG_MASK) * (d_f[6] & WordInteger.LONG_MASK);
    p_f[6] = (int)u;
    u >>>= 32;

    u += (d_f[0] & WordInteger.LONG_MASK) * (d_f[7] & WordInteger.LONG_MASK);
    p_f[7] = (int)u;
    u >>>= 32;

    u += (d_f[0] & WordInteger.LONG_MASK) * (d_f[8] & WordInteger.LONG_MASK);
    p_f[8] = (int)u;
    u >>>= 32;

    u += (d_f[0] & WordInteger.LONG_MASK) * (d_f[9] & WordInteger.LONG_MASK);
    p_f[9] = (int)u;
    u >>>= 32;

    u += (d_f[0] & WordInteger.LONG_MASK) * (d_f[10] & WordInteger.LONG_MASK);
    p_f[10] = (int)u;
    u >>>= 32;

    u += (d_f[0] & WordInteger.LONG_MASK) * (d_f[11] & WordInteger.LONG_MASK);
    p_f[11] = (int)u;
    u >>>= 32;

    u += (d_f[0] & WordInteger.LONG_MASK) * (d_f[12] & WordInteger.LONG_MASK);
    p_f[12] = (int)u;
    u >>>= 32;

    u += (d_f[0] & WordInteger.LONG_MASK) * (d_f[13] & WordInteger.LONG_MASK);
    p_f[13] = (int)u;
    u >>>= 32;

    u += (d_f[0] & WordInteger.LONG_MASK) * (d_f[14] & WordInteger.LONG_MASK);
    p_f[14] = (int)u;
    u >>>= 32;

    u += (d_f[0] & WordInteger.LONG_MASK) * (d_f[15] & WordInteger.LONG_MASK);
    p_f[15] = (int)u;
    u >>>= 32;
    // Storing the carry directly is right since p_f[16] has not been written yet.
    p_f[16] = (int)u;

    // Row 1 starts at word 3 and resets u with = rather than +=, since the carry of row 0 was
    // already stored. Row i in general starts at word 2i + 1 and ends by storing its carry at word
    // i + 16.
    u = (p_f[3] & WordInteger.LONG_MASK) + (d_f[1] & WordInteger.LONG_MASK) * (d_f[2]
        & WordInteger.LONG_MASK);
    p_f[3] = (int)u;
    u >>>= 32;

    // From here each step adds the earlier row's word, the new product and the carry; the bound
    // (2^32 - 1)^2 + 2(2^32 - 1) keeps u within 64 unsigned bits.
    u += (p_f[4] & WordInteger.LONG_MASK) + (d_f[1] & WordInteger.LONG_MASK) * (d_f[3]
        & WordInteger.LONG_MASK);
    p_f[4] = (int)u;
    u >>>= 32;

    u += (p_f[5] & WordInteger.LONG_MASK) + (d_f[1] & WordInteger.LONG_MASK) * (d_f[4]
        & WordInteger.LONG_MASK);
    p_f[5] = (int)u;
    u >>>= 32;

    u += (p_f[6] & WordInteger.LONG_MASK) + (d_f[1] & WordInteger.LONG_MASK) * (d_f[5]
        & WordInteger.LONG_MASK);
    p_f[6] = (int)u;
    u >>>= 32;

    u += (p_f[7] & WordInteger.LONG_MASK) + (d_f[1] & WordInteger.LONG_MASK) * (d_f[6]
        & WordInteger.LONG_MASK);
    p_f[7] = (int)u;
    u >>>= 32;

    u += (p_f[8] & WordInteger.LONG_MASK) + (d_f[1] & WordInteger.LONG_MASK) * (d_f[7]
        & WordInteger.LONG_MASK);
    p_f[8] = (int)u;
    u >>>= 32;

    u += (p_f[9] & WordInteger.LONG_MASK) + (d_f[1] & WordInteger.LONG_MASK) * (d_f[8]
        & WordInteger.LONG_MASK);
    p_f[9] = (int)u;
    u >>>= 32;

    u += (p_f[10] & WordInteger.LONG_MASK) + (d_f[1] & WordInteger.LONG_MASK) * (d_f[9]
        & WordInteger.LONG_MASK);
    p_f[10] = (int)u;
    u >>>= 32;

    u += (p_f[11] & WordInteger.LONG_MASK) + (d_f[1] & WordInteger.LONG_MASK) * (d_f[10]
        & WordInteger.LONG_MASK);
    p_f[11] = (int)u;
    u >>>= 32;

    u += (p_f[12] & WordInteger.LONG_MASK) + (d_f[1] & WordInteger.LONG_MASK) * (d_f[11]
        & WordInteger.LONG_MASK);
    p_f[12] = (int)u;
    u >>>= 32;

    u += (p_f[13] & WordInteger.LONG_MASK) + (d_f[1] & WordInteger.LONG_MASK) * (d_f[12]
        & WordInteger.LONG_MASK);
    p_f[13] = (int)u;
    u >>>= 32;

    u += (p_f[14] & WordInteger.LONG_MASK) + (d_f[1] & WordInteger.LONG_MASK) * (d_f[13]
        & WordInteger.LONG_MASK);
    p_f[14] = (int)u;
    u >>>= 32;

    u += (p_f[15] & WordInteger.LONG_MASK) + (d_f[1] & WordInteger.LONG_MASK) * (d_f[14]
        & WordInteger.LONG_MASK);
    p_f[15] = (int)u;
    u >>>= 32;

    u += (p_f[16] & WordInteger.LONG_MASK) + (d_f[1] & WordInteger.LONG_MASK) * (d_f[15]
        & WordInteger.LONG_MASK);
    p_f[16] = (int)u;
    u >>>= 32;
    // Word 17 has not been written by row 0, so the final carry of row 1 is stored, not added.
    p_f[17] = (int)u;

    // Row 2 covers d[2] times d[3..15] at words 5 to 17 and stores its carry in word 18, one word
    // past where row 1 stopped.
    u = (p_f[5] & WordInteger.LONG_MASK) + (d_f[2] & WordInteger.LONG_MASK) * (d_f[3]
        & WordInteger.LONG_MASK);
    p_f[5] = (int)u;
    u >>>= 32;

    u += (p_f[6] & WordInteger.LONG_MASK) + (d_f[2] & WordInteger.LONG_MASK) * (d_f[4]
        & WordInteger.LONG_MASK);
    p_f[6] = (int)u;
    u >>>= 32;

    u += (p_f[7] & WordInteger.LONG_MASK) + (d_f[2] & WordInteger.LONG_MASK) * (d_f[5]
        & WordInteger.LONG_MASK);
    p_f[7] = (int)u;
    u >>>= 32;

    u += (p_f[8] & WordInteger.LONG_MASK) + (d_f[2] & WordInteger.LONG_MASK) * (d_f[6]
        & WordInteger.LONG_MASK);
    p_f[8] = (int)u;
    u >>>= 32;

    u += (p_f[9] & WordInteger.LONG_MASK) + (d_f[2] & WordInteger.LONG_MASK) * (d_f[7]
        & WordInteger.LONG_MASK);
    p_f[9] = (int)u;
    u >>>= 32;

    u += (p_f[10] & WordInteger.LONG_MASK) + (d_f[2] & WordInteger.LONG_MASK) * (d_f[8]
        & WordInteger.LONG_MASK);
    p_f[10] = (int)u;
    u >>>= 32;

    u += (p_f[11] & WordInteger.LONG_MASK) + (d_f[2] & WordInteger.LONG_MASK) * (d_f[9]
        & WordInteger.LONG_MASK);
    p_f[11] = (int)u;
    u >>>= 32;

    u += (p_f[12] & WordInteger.LONG_MASK) + (d_f[2] & WordInteger.LONG_MASK) * (d_f[10]
        & WordInteger.LONG_MASK);
    p_f[12] = (int)u;
    u >>>= 32;

    u += (p_f[13] & WordInteger.LONG_MASK) + (d_f[2] & WordInteger.LONG_MASK) * (d_f[11]
        & WordInteger.LONG_MASK);
    p_f[13] = (int)u;
    u >>>= 32;

    u += (p_f[14] & WordInteger.LONG_MASK) + (d_f[2] & WordInteger.LONG_MASK) * (d_f[12]
        & WordInteger.LONG_MASK);
    p_f[14] = (int)u;
    u >>>= 32;

    u += (p_f[15] & WordInteger.LONG_MASK) + (d_f[2] & WordInteger.LONG_MASK) * (d_f[13]
        & WordInteger.LONG_MASK);
    p_f[15] = (int)u;
    u >>>= 32;

    u += (p_f[16] & WordInteger.LONG_MASK) + (d_f[2] & WordInteger.LONG_MASK) * (d_f[14]
        & WordInteger.LONG_MASK);
    p_f[16] = (int)u;
    u >>>= 32;

    u += (p_f[17] & WordInteger.LONG_MASK) + (d_f[2] & WordInteger.LONG_MASK) * (d_f[15]
        & WordInteger.LONG_MASK);
    p_f[17] = (int)u;
    u >>>= 32;
    p_f[18] = (int)u;

    u = (p_f[7] & WordInteger.LONG_MASK) + (d_f[3] & WordInteger.LONG_MASK) * (d_f[4]
        & WordInteger.LONG_MASK);
    p_f[7] = (int)u;
    u >>>= 32;

    u += (p_f[8] & WordInteger.LONG_MASK) + (d_f[3] & WordInteger.LONG_MASK) * (d_f[5]
        & WordInteger.LONG_MASK);
    p_f[8] = (int)u;
    u >>>= 32;

    u += (p_f[9] & WordInteger.LONG_MASK) + (d_f[3] & WordInteger.LONG_MASK) * (d_f[6]
        & WordInteger.LONG_MASK);
    p_f[9] = (int)u;
    u >>>= 32;

    u += (p_f[10] & WordInteger.LONG_MASK) + (d_f[3] & WordInteger.LONG_MASK) * (d_f[7]
        & WordInteger.LONG_MASK);
    p_f[10] = (int)u;
    u >>>= 32;

    u += (p_f[11] & WordInteger.LONG_MASK) + (d_f[3] & WordInteger.LONG_MASK) * (d_f[8]
        & WordInteger.LONG_MASK);
    p_f[11] = (int)u;
    u >>>= 32;

    u += (p_f[12] & WordInteger.LONG_MASK) + (d_f[3] & WordInteger.LONG_MASK) * (d_f[9]
        & WordInteger.LONG_MASK);
    p_f[12] = (int)u;
    u >>>= 32;

    u += (p_f[13] & WordInteger.LONG_MASK) + (d_f[3] & WordInteger.LONG_MASK) * (d_f[10]
        & WordInteger.LONG_MASK);
    p_f[13] = (int)u;
    u >>>= 32;

    u += (p_f[14] & WordInteger.LONG_MASK) + (d_f[3] & WordInteger.LONG_MASK) * (d_f[11]
        & WordInteger.LONG_MASK);
    p_f[14] = (int)u;
    u >>>= 32;

    u += (p_f[15] & WordInteger.LONG_MASK) + (d_f[3] & WordInteger.LONG_MASK) * (d_f[12]
        & WordInteger.LONG_MASK);
    p_f[15] = (int)u;
    u >>>= 32;

    u += (p_f[16] & WordInteger.LONG_MASK) + (d_f[3] & WordInteger.LONG_MASK) * (d_f[13]
        & WordInteger.LONG_MASK);
    p_f[16] = (int)u;
    u >>>= 32;

    u += (p_f[17] & WordInteger.LONG_MASK) + (d_f[3] & WordInteger.LONG_MASK) * (d_f[14]
        & WordInteger.LONG_MASK);
    p_f[17] = (int)u;
    u >>>= 32;

    u += (p_f[18] & WordInteger.LONG_MASK) + (d_f[3] & WordInteger.LONG_MASK) * (d_f[15]
        & WordInteger.LONG_MASK);
    p_f[18] = (int)u;
    u >>>= 32;
    p_f[19] = (int)u;

    u = (p_f[9] & WordInteger.LONG_MASK) + (d_f[4] & WordInteger.LONG_MASK) * (d_f[5]
        & WordInteger.LONG_MASK);
    p_f[9] = (int)u;
    u >>>= 32;

    u += (p_f[10] & WordInteger.LONG_MASK) + (d_f[4] & WordInteger.LONG_MASK) * (d_f[6]
        & WordInteger.LONG_MASK);
    p_f[10] = (int)u;
    u >>>= 32;

    u += (p_f[11] & WordInteger.LONG_MASK) + (d_f[4] & WordInteger.LONG_MASK) * (d_f[7]
        & WordInteger.LONG_MASK);
    p_f[11] = (int)u;
    u >>>= 32;

    u += (p_f[12] & WordInteger.LONG_MASK) + (d_f[4] & WordInteger.LONG_MASK) * (d_f[8]
        & WordInteger.LONG_MASK);
    p_f[12] = (int)u;
    u >>>= 32;

    u += (p_f[13] & WordInteger.LONG_MASK) + (d_f[4] & WordInteger.LONG_MASK) * (d_f[9]
        & WordInteger.LONG_MASK);
    p_f[13] = (int)u;
    u >>>= 32;

    u += (p_f[14] & WordInteger.LONG_MASK) + (d_f[4] & WordInteger.LONG_MASK) * (d_f[10]
        & WordInteger.LONG_MASK);
    p_f[14] = (int)u;
    u >>>= 32;

    u += (p_f[15] & WordInteger.LONG_MASK) + (d_f[4] & WordInteger.LONG_MASK) * (d_f[11]
        & WordInteger.LONG_MASK);
    p_f[15] = (int)u;
    u >>>= 32;

    u += (p_f[16] & WordInteger.LONG_MASK) + (d_f[4] & WordInteger.LONG_MASK) * (d_f[12]
        & WordInteger.LONG_MASK);
    p_f[16] = (int)u;
    u >>>= 32;

    u += (p_f[17] & WordInteger.LONG_MASK) + (d_f[4] & WordInteger.LONG_MASK) * (d_f[13]
        & WordInteger.LONG_MASK);
    p_f[17] = (int)u;
    u >>>= 32;

    u += (p_f[18] & WordInteger.LONG_MASK) + (d_f[4] & WordInteger.LONG_MASK) * (d_f[14]
        & WordInteger.LONG_MASK);
    p_f[18] = (int)u;
    u >>>= 32;

    u += (p_f[19] & WordInteger.LONG_MASK) + (d_f[4] & WordInteger.LONG_MASK) * (d_f[15]
        & WordInteger.LONG_MASK);
    p_f[19] = (int)u;
    u >>>= 32;
    p_f[20] = (int)u;

    u = (p_f[11] & WordInteger.LONG_MASK) + (d_f[5] & WordInteger.LONG_MASK) * (d_f[6]
        & WordInteger.LONG_MASK);
    p_f[11] = (int)u;
    u >>>= 32;

    u += (p_f[12] & WordInteger.LONG_MASK) + (d_f[5] & WordInteger.LONG_MASK) * (d_f[7]
        & WordInteger.LONG_MASK);
    p_f[12] = (int)u;
    u >>>= 32;

    u += (p_f[13] & WordInteger.LONG_MASK) + (d_f[5] & WordInteger.LONG_MASK) * (d_f[8]
        & WordInteger.LONG_MASK);
    p_f[13] = (int)u;
    u >>>= 32;

    u += (p_f[14] & WordInteger.LONG_MASK) + (d_f[5] & WordInteger.LONG_MASK) * (d_f[9]
        & WordInteger.LONG_MASK);
    p_f[14] = (int)u;
    u >>>= 32;

    u += (p_f[15] & WordInteger.LONG_MASK) + (d_f[5] & WordInteger.LONG_MASK) * (d_f[10]
        & WordInteger.LONG_MASK);
    p_f[15] = (int)u;
    u >>>= 32;

    u += (p_f[16] & WordInteger.LONG_MASK) + (d_f[5] & WordInteger.LONG_MASK) * (d_f[11]
        & WordInteger.LONG_MASK);
    p_f[16] = (int)u;
    u >>>= 32;

    u += (p_f[17] & WordInteger.LONG_MASK) + (d_f[5] & WordInteger.LONG_MASK) * (d_f[12]
        & WordInteger.LONG_MASK);
    p_f[17] = (int)u;
    u >>>= 32;

    u += (p_f[18] & WordInteger.LONG_MASK) + (d_f[5] & WordInteger.LONG_MASK) * (d_f[13]
        & WordInteger.LONG_MASK);
    p_f[18] = (int)u;
    u >>>= 32;

    u += (p_f[19] & WordInteger.LONG_MASK) + (d_f[5] & WordInteger.LONG_MASK) * (d_f[14]
        & WordInteger.LONG_MASK);
    p_f[19] = (int)u;
    u >>>= 32;

    u += (p_f[20] & WordInteger.LONG_MASK) + (d_f[5] & WordInteger.LONG_MASK) * (d_f[15]
        & WordInteger.LONG_MASK);
    p_f[20] = (int)u;
    u >>>= 32;
    p_f[21] = (int)u;

    u = (p_f[13] & WordInteger.LONG_MASK) + (d_f[6] & WordInteger.LONG_MASK) * (d_f[7]
        & WordInteger.LONG_MASK);
    p_f[13] = (int)u;
    u >>>= 32;

    u += (p_f[14] & WordInteger.LONG_MASK) + (d_f[6] & WordInteger.LONG_MASK) * (d_f[8]
        & WordInteger.LONG_MASK);
    p_f[14] = (int)u;
    u >>>= 32;

    u += (p_f[15] & WordInteger.LONG_MASK) + (d_f[6] & WordInteger.LONG_MASK) * (d_f[9]
        & WordInteger.LONG_MASK);
    p_f[15] = (int)u;
    u >>>= 32;

    u += (p_f[16] & WordInteger.LONG_MASK) + (d_f[6] & WordInteger.LONG_MASK) * (d_f[10]
        & WordInteger.LONG_MASK);
    p_f[16] = (int)u;
    u >>>= 32;

    u += (p_f[17] & WordInteger.LONG_MASK) + (d_f[6] & WordInteger.LONG_MASK) * (d_f[11]
        & WordInteger.LONG_MASK);
    p_f[17] = (int)u;
    u >>>= 32;

    u += (p_f[18] & WordInteger.LONG_MASK) + (d_f[6] & WordInteger.LONG_MASK) * (d_f[12]
        & WordInteger.LONG_MASK);
    p_f[18] = (int)u;
    u >>>= 32;

    u += (p_f[19] & WordInteger.LONG_MASK) + (d_f[6] & WordInteger.LONG_MASK) * (d_f[13]
        & WordInteger.LONG_MASK);
    p_f[19] = (int)u;
    u >>>= 32;

    u += (p_f[20] & WordInteger.LONG_MASK) + (d_f[6] & WordInteger.LONG_MASK) * (d_f[14]
        & WordInteger.LONG_MASK);
    p_f[20] = (int)u;
    u >>>= 32;

    u += (p_f[21] & WordInteger.LONG_MASK) + (d_f[6] & WordInteger.LONG_MASK) * (d_f[15]
        & WordInteger.LONG_MASK);
    p_f[21] = (int)u;
    u >>>= 32;
    p_f[22] = (int)u;

    u = (p_f[15] & WordInteger.LONG_MASK) + (d_f[7] & WordInteger.LONG_MASK) * (d_f[8]
        & WordInteger.LONG_MASK);
    p_f[15] = (int)u;
    u >>>= 32;

    u += (p_f[16] & WordInteger.LONG_MASK) + (d_f[7] & WordInteger.LONG_MASK) * (d_f[9]
        & WordInteger.LONG_MASK);
    p_f[16] = (int)u;
    u >>>= 32;

    u += (p_f[17] & WordInteger.LONG_MASK) + (d_f[7] & WordInteger.LONG_MASK) * (d_f[10]
        & WordInteger.LONG_MASK);
    p_f[17] = (int)u;
    u >>>= 32;

    u += (p_f[18] & WordInteger.LONG_MASK) + (d_f[7] & WordInteger.LONG_MASK) * (d_f[11]
        & WordInteger.LONG_MASK);
    p_f[18] = (int)u;
    u >>>= 32;

    u += (p_f[19] & WordInteger.LONG_MASK) + (d_f[7] & WordInteger.LONG_MASK) * (d_f[12]
        & WordInteger.LONG_MASK);
    p_f[19] = (int)u;
    u >>>= 32;

    u += (p_f[20] & WordInteger.LONG_MASK) + (d_f[7] & WordInteger.LONG_MASK) * (d_f[13]
        & WordInteger.LONG_MASK);
    p_f[20] = (int)u;
    u >>>= 32;

    u += (p_f[21] & WordInteger.LONG_MASK) + (d_f[7] & WordInteger.LONG_MASK) * (d_f[14]
        & WordInteger.LONG_MASK);
    p_f[21] = (int)u;
    u >>>= 32;

    u += (p_f[22] & WordInteger.LONG_MASK) + (d_f[7] & WordInteger.LONG_MASK) * (d_f[15]
        & WordInteger.LONG_MASK);
    p_f[22] = (int)u;
    u >>>= 32;
    p_f[23] = (int)u;

    u = (p_f[17] & WordInteger.LONG_MASK) + (d_f[8] & WordInteger.LONG_MASK) * (d_f[9]
        & WordInteger.LONG_MASK);
    p_f[17] = (int)u;
    u >>>= 32;

    u += (p_f[18] & WordInteger.LONG_MASK) + (d_f[8] & WordInteger.LONG_MASK) * (d_f[10]
        & WordInteger.LONG_MASK);
    p_f[18] = (int)u;
    u >>>= 32;

    u += (p_f[19] & WordInteger.LONG_MASK) + (d_f[8] & WordInteger.LONG_MASK) * (d_f[11]
        & WordInteger.LONG_MASK);
    p_f[19] = (int)u;
    u >>>= 32;

    u += (p_f[20] & WordInteger.LONG_MASK) + (d_f[8] & WordInteger.LONG_MASK) * (d_f[12]
        & WordInteger.LONG_MASK);
    p_f[20] = (int)u;
    u >>>= 32;

    u += (p_f[21] & WordInteger.LONG_MASK) + (d_f[8] & WordInteger.LONG_MASK) * (d_f[13]
        & WordInteger.LONG_MASK);
    p_f[21] = (int)u;
    u >>>= 32;

    u += (p_f[22] & WordInteger.LONG_MASK) + (d_f[8] & WordInteger.LONG_MASK) * (d_f[14]
        & WordInteger.LONG_MASK);
    p_f[22] = (int)u;
    u >>>= 32;

    u += (p_f[23] & WordInteger.LONG_MASK) + (d_f[8] & WordInteger.LONG_MASK) * (d_f[15]
        & WordInteger.LONG_MASK);
    p_f[23] = (int)u;
    u >>>= 32;
    p_f[24] = (int)u;

    u = (p_f[19] & WordInteger.LONG_MASK) + (d_f[9] & WordInteger.LONG_MASK) * (d_f[10]
        & WordInteger.LONG_MASK);
    p_f[19] = (int)u;
    u >>>= 32;

    u += (p_f[20] & WordInteger.LONG_MASK) + (d_f[9] & WordInteger.LONG_MASK) * (d_f[11]
        & WordInteger.LONG_MASK);
    p_f[20] = (int)u;
    u >>>= 32;

    u += (p_f[21] & WordInteger.LONG_MASK) + (d_f[9] & WordInteger.LONG_MASK) * (d_f[12]
        & WordInteger.LONG_MASK);
    p_f[21] = (int)u;
    u >>>= 32;

    u += (p_f[22] & WordInteger.LONG_MASK) + (d_f[9] & WordInteger.LONG_MASK) * (d_f[13]
        & WordInteger.LONG_MASK);
    p_f[22] = (int)u;
    u >>>= 32;

    u += (p_f[23] & WordInteger.LONG_MASK) + (d_f[9] & WordInteger.LONG_MASK) * (d_f[14]
        & WordInteger.LONG_MASK);
    p_f[23] = (int)u;
    u >>>= 32;

    u += (p_f[24] & WordInteger.LONG_MASK) + (d_f[9] & WordInteger.LONG_MASK) * (d_f[15]
        & WordInteger.LONG_MASK);
    p_f[24] = (int)u;
    u >>>= 32;
    p_f[25] = (int)u;

    u = (p_f[21] & WordInteger.LONG_MASK) + (d_f[10] & WordInteger.LONG_MASK) * (d_f[11]
        & WordInteger.LONG_MASK);
    p_f[21] = (int)u;
    u >>>= 32;

    u += (p_f[22] & WordInteger.LONG_MASK) + (d_f[10] & WordInteger.LONG_MASK) * (d_f[12]
        & WordInteger.LONG_MASK);
    p_f[22] = (int)u;
    u >>>= 32;

    u += (p_f[23] & WordInteger.LONG_MASK) + (d_f[10] & WordInteger.LONG_MASK) * (d_f[13]
        & WordInteger.LONG_MASK);
    p_f[23] = (int)u;
    u >>>= 32;

    u += (p_f[24] & WordInteger.LONG_MASK) + (d_f[10] & WordInteger.LONG_MASK) * (d_f[14]
        & WordInteger.LONG_MASK);
    p_f[24] = (int)u;
    u >>>= 32;

    u += (p_f[25] & WordInteger.LONG_MASK) + (d_f[10] & WordInteger.LONG_MASK) * (d_f[15]
        & WordInteger.LONG_MASK);
    p_f[25] = (int)u;
    u >>>= 32;
    p_f[26] = (int)u;

    u = (p_f[23] & WordInteger.LONG_MASK) + (d_f[11] & WordInteger.LONG_MASK) * (d_f[12]
        & WordInteger.LONG_MASK);
    p_f[23] = (int)u;
    u >>>= 32;

    u += (p_f[24] & WordInteger.LONG_MASK) + (d_f[11] & WordInteger.LONG_MASK) * (d_f[13]
        & WordInteger.LONG_MASK);
    p_f[24] = (int)u;
    u >>>= 32;

    u += (p_f[25] & WordInteger.LONG_MASK) + (d_f[11] & WordInteger.LONG_MASK) * (d_f[14]
        & WordInteger.LONG_MASK);
    p_f[25] = (int)u;
    u >>>= 32;

    u += (p_f[26] & WordInteger.LONG_MASK) + (d_f[11] & WordInteger.LONG_MASK) * (d_f[15]
        & WordInteger.LONG_MASK);
    p_f[26] = (int)u;
    u >>>= 32;
    p_f[27] = (int)u;

    u = (p_f[25] & WordInteger.LONG_MASK) + (d_f[12] & WordInteger.LONG_MASK) * (d_f[13]
        & WordInteger.LONG_MASK);
    p_f[25] = (int)u;
    u >>>= 32;

    u += (p_f[26] & WordInteger.LONG_MASK) + (d_f[12] & WordInteger.LONG_MASK) * (d_f[14]
        & WordInteger.LONG_MASK);
    p_f[26] = (int)u;
    u >>>= 32;

    u += (p_f[27] & WordInteger.LONG_MASK) + (d_f[12] & WordInteger.LONG_MASK) * (d_f[15]
        & WordInteger.LONG_MASK);
    p_f[27] = (int)u;
    u >>>= 32;
    p_f[28] = (int)u;

    u = (p_f[27] & WordInteger.LONG_MASK) + (d_f[13] & WordInteger.LONG_MASK) * (d_f[14]
        & WordInteger.LONG_MASK);
    p_f[27] = (int)u;
    u >>>= 32;

    u += (p_f[28] & WordInteger.LONG_MASK) + (d_f[13] & WordInteger.LONG_MASK) * (d_f[15]
        & WordInteger.LONG_MASK);
    p_f[28] = (int)u;
    u >>>= 32;
    p_f[29] = (int)u;

    // The last row has a single product, d[14] times d[15], at word 29, with its carry in word 30;
    // d[15] times itself is left for the diagonal stage.
    u = (p_f[29] & WordInteger.LONG_MASK) + (d_f[14] & WordInteger.LONG_MASK) * (d_f[15]
        & WordInteger.LONG_MASK);
    p_f[29] = (int)u;
    u >>>= 32;
    // At this point words 1 to 30 hold the cross-product sum, while words 0 and 31 are still zero.
    p_f[30] = (int)u;

    // double the cross products and add the squares on the diagonal
    u = (d_f[0] & WordInteger.LONG_MASK) * (d_f[0] & WordInteger.LONG_MASK);
    // word keeps each position's value from before it is doubled, because its top bit must still
    // be read afterwards to shift into the next word.
    int word = p_f[0];
    // Word 0 gets no incoming bit, hence the 0; it is still zero here, so p_f[0] ends up as just
    // the low half of d[0]^2. The mask strips the sign extension that appears when the shifted int
    // is widened to long.
    u += (((word << 1) | (0)) & ((1L << 32) - 1));
    p_f[0] = (int)u;
    u >>>= 32;

    // The top bit of the previous word from before doubling becomes the low bit of this word, so
    // the whole 1024-bit array shifts left by one across word borders. word >>> 31 leaves just
    // that bit, and the & with 1L widens it to a long.
    long rightShift = (word >>> (32 - 1)) & ((1L << 1) - 1);
    word = p_f[1];
    // The shifted int is ORed with the long rightShift, which first widens it with sign extension.
    // The mask with (1L << 32) - 1 removes those extra high bits, so only 32 bits are added to u.
    u += (((word << 1) | rightShift) & ((1L << 32) - 1));
    p_f[1] = (int)u;
    u >>>= 32;

    // d[i]^2 is added at word 2i, here word 2. Its high half reaches word 2i + 1 through the carry
    // in u, which is why a square is added only on every second step.
    u += (d_f[1] & WordInteger.LONG_MASK) * (d_f[1] & WordInteger.LONG_MASK);
    rightShift = (word >>> (32 - 1)) & ((1L << 1) - 1);
    word = p_f[2];
    u += (((word << 1) | rightShift) & ((1L << 32) - 1));
    p_f[2] = (int)u;
    u >>>= 32;

    rightShift = (word >>> (32 - 1)) & ((1L << 1) - 1);
    word = p_f[3];
    u += (((word << 1) | rightShift) & ((1L << 32) - 1));
    p_f[3] = (int)u;
    u >>>= 32;

    u += (d_f[2] & WordInteger.LONG_MASK) * (d_f[2] & WordInteger.LONG_MASK);
    rightShift = (word >>> (32 - 1)) & ((1L << 1) - 1);
    word = p_f[4];
    u += (((word << 1) | rightShift) & ((1L << 32) - 1));
    p_f[4] = (int)u;
    u >>>= 32;

    rightShift = (word >>> (32 - 1)) & ((1L << 1) - 1);
    word = p_f[5];
    u += (((word << 1) | rightShift) & ((1L << 32) - 1));
    p_f[5] = (int)u;
    u >>>= 32;

    u += (d_f[3] & WordInteger.LONG_MASK) * (d_f[3] & WordInteger.LONG_MASK);
    rightShift = (word >>> (32 - 1)) & ((1L << 1) - 1);
    word = p_f[6];
    u += (((word << 1) | rightShift) & ((1L << 32) - 1));
    p_f[6] = (int)u;
    u >>>= 32;

    rightShift = (word >>> (32 - 1)) & ((1L << 1) - 1);
    word = p_f[7];
    u += (((word << 1) | rightShift) & ((1L << 32) - 1));
    p_f[7] = (int)u;
    u >>>= 32;

    u += (d_f[4] & WordInteger.LONG_MASK) * (d_f[4] & WordInteger.LONG_MASK);
    rightShift = (word >>> (32 - 1)) & ((1L << 1) - 1);
    word = p_f[8];
    u += (((word << 1) | rightShift) & ((1L << 32) - 1));
    p_f[8] = (int)u;
    u >>>= 32;

    rightShift = (word >>> (32 - 1)) & ((1L << 1) - 1);
    word = p_f[9];
    u += (((word << 1) | rightShift) & ((1L << 32) - 1));
    p_f[9] = (int)u;
    u >>>= 32;

    u += (d_f[5] & WordInteger.LONG_MASK) * (d_f[5] & WordInteger.LONG_MASK);
    rightShift = (word >>> (32 - 1)) & ((1L << 1) - 1);
    word = p_f[10];
    u += (((word << 1) | rightShift) & ((1L << 32) - 1));
    p_f[10] = (int)u;
    u >>>= 32;

    rightShift = (word >>> (32 - 1)) & ((1L << 1) - 1);
    word = p_f[11];
    u += (((word << 1) | rightShift) & ((1L << 32) - 1));
    p_f[11] = (int)u;
    u >>>= 32;

    u += (d_f[6] & WordInteger.LONG_MASK) * (d_f[6] & WordInteger.LONG_MASK);
    rightShift = (word >>> (32 - 1)) & ((1L << 1) - 1);
    word = p_f[12];
    u += (((word << 1) | rightShift) & ((1L << 32) - 1));
    p_f[12] = (int)u;
    u >>>= 32;

    rightShift = (word >>> (32 - 1)) & ((1L << 1) - 1);
    word = p_f[13];
    u += (((word << 1) | rightShift) & ((1L << 32) - 1));
    p_f[13] = (int)u;
    u >>>= 32;

    u += (d_f[7] & WordInteger.LONG_MASK) * (d_f[7] & WordInteger.LONG_MASK);
    rightShift = (word >>> (32 - 1)) & ((1L << 1) - 1);
    word = p_f[14];
    u += (((word << 1) | rightShift) & ((1L << 32) - 1));
    p_f[14] = (int)u;
    u >>>= 32;

    rightShift = (word >>> (32 - 1)) & ((1L << 1) - 1);
    word = p_f[15];
    u += (((word << 1) | rightShift) & ((1L << 32) - 1));
    p_f[15] = (int)u;
    u >>>= 32;

    u += (d_f[8] & WordInteger.LONG_MASK) * (d_f[8] & WordInteger.LONG_MASK);
    rightShift = (word >>> (32 - 1)) & ((1L << 1) - 1);
    word = p_f[16];
    u += (((word << 1) | rightShift) & ((1L << 32) - 1));
    p_f[16] = (int)u;
    u >>>= 32;

    rightShift = (word >>> (32 - 1)) & ((1L << 1) - 1);
    word = p_f[17];
    u += (((word << 1) | rightShift) & ((1L << 32) - 1));
    p_f[17] = (int)u;
    u >>>= 32;

    u += (d_f[9] & WordInteger.LONG_MASK) * (d_f[9] & WordInteger.LONG_MASK);
    rightShift = (word >>> (32 - 1)) & ((1L << 1) - 1);
    word = p_f[18];
    u += (((word << 1) | rightShift) & ((1L << 32) - 1));
    p_f[18] = (int)u;
    u >>>= 32;

    rightShift = (word >>> (32 - 1)) & ((1L << 1) - 1);
    word = p_f[19];
    u += (((word << 1) | rightShift) & ((1L << 32) - 1));
    p_f[19] = (int)u;
    u >>>= 32;

    u += (d_f[10] & WordInteger.LONG_MASK) * (d_f[10] & WordInteger.LONG_MASK);
    rightShift = (word >>> (32 - 1)) & ((1L << 1) - 1);
    word = p_f[20];
    u += (((word << 1) | rightShift) & ((1L << 32) - 1));
    p_f[20] = (int)u;
    u >>>= 32;

    rightShift = (word >>> (32 - 1)) & ((1L << 1) - 1);
    word = p_f[21];
    u += (((word << 1) | rightShift) & ((1L << 32) - 1));
    p_f[21] = (int)u;
    u >>>= 32;

    u += (d_f[11] & WordInteger.LONG_MASK) * (d_f[11] & WordInteger.LONG_MASK);
    rightShift = (word >>> (32 - 1)) & ((1L << 1) - 1);
    word = p_f[22];
    u += (((word << 1) | rightShift) & ((1L << 32) - 1));
    p_f[22] = (int)u;
    u >>>= 32;

    rightShift = (word >>> (32 - 1)) & ((1L << 1) - 1);
    word = p_f[23];
    u += (((word << 1) | rightShift) & ((1L << 32) - 1));
    p_f[23] = (int)u;
    u >>>= 32;

    u += (d_f[12] & WordInteger.LONG_MASK) * (d_f[12] & WordInteger.LONG_MASK);
    rightShift = (word >>> (32 - 1)) & ((1L << 1) - 1);
    word = p_f[24];
    u += (((word << 1) | rightShift) & ((1L << 32) - 1));
    p_f[24] = (int)u;
    u >>>= 32;

    rightShift = (word >>> (32 - 1)) & ((1L << 1) - 1);
    word = p_f[25];
    u += (((word << 1) | rightShift) & ((1L << 32) - 1));
    p_f[25] = (int)u;
    u >>>= 32;

    u += (d_f[13] & WordInteger.LONG_MASK) * (d_f[13] & WordInteger.LONG_MASK);
    rightShift = (word >>> (32 - 1)) & ((1L << 1) - 1);
    word = p_f[26];
    u += (((word << 1) | rightShift) & ((1L << 32) - 1));
    p_f[26] = (int)u;
    u >>>= 32;

    rightShift = (word >>> (32 - 1)) & ((1L << 1) - 1);
    word = p_f[27];
    u += (((word << 1) | rightShift) & ((1L << 32) - 1));
    p_f[27] = (int)u;
    u >>>= 32;

    u += (d_f[14] & WordInteger.LONG_MASK) * (d_f[14] & WordInteger.LONG_MASK);
    rightShift = (word >>> (32 - 1)) & ((1L << 1) - 1);
    word = p_f[28];
    u += (((word << 1) | rightShift) & ((1L << 32) - 1));
    p_f[28] = (int)u;
    u >>>= 32;

    rightShift = (word >>> (32 - 1)) & ((1L << 1) - 1);
    word = p_f[29];
    u += (((word << 1) | rightShift) & ((1L << 32) - 1));
    p_f[29] = (int)u;
    u >>>= 32;

    u += (d_f[15] & WordInteger.LONG_MASK) * (d_f[15] & WordInteger.LONG_MASK);
    rightShift = (word >>> (32 - 1)) & ((1L << 1) - 1);
    word = p_f[30];
    u += (((word << 1) | rightShift) & ((1L << 32) - 1));
    p_f[30] = (int)u;
    u >>>= 32;

    // Word 31 receives only the top bit of word 30. The carry left in u is not stored, since the
    // square of 16 words fits in the 32 words already written.
    rightShift = (word >>> (32 - 1)) & ((1L << 1) - 1);
    word = p_f[31];
    u += (((word << 1) | rightShift) & ((1L << 32) - 1));
    p_f[31] = (int)u;
    // As in multiplyInto, the new array replaces dest's only at the end, so squareAssign may pass
    // this as both dest and source.
    dest.words = p_f;
  }


  /**
   * Not supported for this class: any call throws UnsupportedOperationException without looking at
   * its arguments.
   */
  @Override
  public WordInteger multiplyAdd(long that, WordInteger inact) {
    throw new UnsupportedOperationException();
  }


  /**
   * True when word 0 is 1 and words 1 to 15 are 0. Word 16 is not read, and the && chain stops at
   * the first word that differs.
   */
  @Override
  public boolean isOne() {
    return (this.words[0] == 1) && (this.words[1] == 0) && (this.words[2] == 0)
        && (this.words[3] == 0) && (this.words[4] == 0) && (this.words[5] == 0)
        && (this.words[6] == 0) && (this.words[7] == 0) && (this.words[8] == 0)
        && (this.words[9] == 0) && (this.words[10] == 0) && (this.words[11] == 0)
        && (this.words[12] == 0) && (this.words[13] == 0) && (this.words[14] == 0)
        && (this.words[15] == 0);
  }


  /**
   * Compares words 0 to 15 with zero and, like isOne, leaves word 16 unread; it stops at the first
   * nonzero word.
   */
  @Override
  public boolean isZero() {
    return (this.words[0] == 0) && (this.words[1] == 0) && (this.words[2] == 0)
        && (this.words[3] == 0) && (this.words[4] == 0) && (this.words[5] == 0)
        && (this.words[6] == 0) && (this.words[7] == 0) && (this.words[8] == 0)
        && (this.words[9] == 0) && (this.words[10] == 0) && (this.words[11] == 0)
        && (this.words[12] == 0) && (this.words[13] == 0) && (this.words[14] == 0)
        && (this.words[15] == 0);
  }


  /**
   * Shifts the low 16 words of src left by count bits into words 0 to 16 of dest. Word 16 gets the
   * bits pushed out of word 15, and word 16 of src is not read. Words go from the top down, so
   * each src word is read before dest, possibly the same array, overwrites it. Only counts 1 to 31
   * give a plain shift: count 0 makes r 32, which Java reduces to a shift by 0, so every word
   * would be ORed with its whole lower neighbour. Example: count 4 with src word 15 = 0xF0000001
   * gives dest word 16 = 0xF.
   */
  private static void shiftLeftInto(Field521Element dest, Field521Element src, int count) {
    final int[] d_f = dest.words;
    final int[] s_f = src.words;
    final int r = 32 - count;
    d_f[16] = (s_f[15]) >>> (r);
    d_f[15] = (s_f[15]) << (count) | (s_f[14] >>> (r));
    d_f[14] = (s_f[14]) << (count) | (s_f[13] >>> (r));
    d_f[13] = (s_f[13]) << (count) | (s_f[12] >>> (r));
    d_f[12] = (s_f[12]) << (count) | (s_f[11] >>> (r));
    d_f[11] = (s_f[11]) << (count) | (s_f[10] >>> (r));
    d_f[10] = (s_f[10]) << (count) | (s_f[9] >>> (r));
    d_f[9] = (s_f[9]) << (count) | (s_f[8] >>> (r));
    d_f[8] = (s_f[8]) << (count) | (s_f[7] >>> (r));
    d_f[7] = (s_f[7]) << (count) | (s_f[6] >>> (r));
    d_f[6] = (s_f[6]) << (count) | (s_f[5] >>> (r));
    d_f[5] = (s_f[5]) << (count) | (s_f[4] >>> (r));
    d_f[4] = (s_f[4]) << (count) | (s_f[3] >>> (r));
    d_f[3] = (s_f[3]) << (count) | (s_f[2] >>> (r));
    d_f[2] = (s_f[2]) << (count) | (s_f[1] >>> (r));
    d_f[1] = (s_f[1]) << (count) | (s_f[0] >>> (r));
    d_f[0] = (s_f[0]) << (count);
  }


  /**
   * In place; the rules on count given for shiftLeftInto hold here too.
   */
  @Override
  public void shiftLeftAssign(int count) {
    shiftLeftInto(this, this, count);
  }


  /**
   * Shifts the low 16 words left by count bits inside a 32-word array. ishift is the number of
   * whole words, count >>> 5, so count 70 gives 2; bshift is the remaining bit count taken with
   * BIT_INDEX_MASK. The array must have 32 words, and 16 + ishift must stay at most 31. Words 17
   * to 31 are cleared first and the ishift lowest words last.
   */
  @Override
  public void shiftLeftWideAssign(int count) {
    final int ishift = count >>> 5;
    final int bshift = count & BIT_INDEX_MASK;

    // Cleared before the shift so that words above 16 + ishift, which the shift never writes, hold
    // zero rather than an earlier product's upper half.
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
    this.words[17] = 0;

    int dend = 0;
    // The bshift > 0 test matters: with bshift 0, dend would be 32 and Java would shift by 0
    // instead of 32, mixing whole words together, so that case takes the plain word copy below.
    if (bshift > 0) {
      dend = 32 - bshift;
      // Writes run from the highest target down. Each target index is at least its source index,
      // so no source word is overwritten before it is read.
      this.words[16 + ishift] = (this.words[15]) >>> (dend);
      this.words[15 + ishift] = (this.words[15]) << (bshift) | (this.words[14] >>> (dend));
      this.words[14 + ishift] = (this.words[14]) << (bshift) | (this.words[13] >>> (dend));
      this.words[13 + ishift] = (this.words[13]) << (bshift) | (this.words[12] >>> (dend));
      this.words[12 + ishift] = (this.words[12]) << (bshift) | (this.words[11] >>> (dend));
      this.words[11 + ishift] = (this.words[11]) << (bshift) | (this.words[10] >>> (dend));
      this.words[10 + ishift] = (this.words[10]) << (bshift) | (this.words[9] >>> (dend));
      this.words[9 + ishift] = (this.words[9]) << (bshift) | (this.words[8] >>> (dend));
      this.words[8 + ishift] = (this.words[8]) << (bshift) | (this.words[7] >>> (dend));
      this.words[7 + ishift] = (this.words[7]) << (bshift) | (this.words[6] >>> (dend));
      this.words[6 + ishift] = (this.words[6]) << (bshift) | (this.words[5] >>> (dend));
      this.words[5 + ishift] = (this.words[5]) << (bshift) | (this.words[4] >>> (dend));
      this.words[4 + ishift] = (this.words[4]) << (bshift) | (this.words[3] >>> (dend));
      this.words[3 + ishift] = (this.words[3]) << (bshift) | (this.words[2] >>> (dend));
      this.words[2 + ishift] = (this.words[2]) << (bshift) | (this.words[1] >>> (dend));
      this.words[1 + ishift] = (this.words[1]) << (bshift) | (this.words[0] >>> (dend));
      this.words[0 + ishift] = (this.words[0]) << (bshift);
    } else {
      // Pure word move by ishift places, top down as above; with ishift 0 every line copies a word
      // onto itself, so only the clearing of words 17 to 31 changes anything.
      this.words[15 + ishift] = (this.words[15]);
      this.words[14 + ishift] = (this.words[14]);
      this.words[13 + ishift] = (this.words[13]);
      this.words[12 + ishift] = (this.words[12]);
      this.words[11 + ishift] = (this.words[11]);
      this.words[10 + ishift] = (this.words[10]);
      this.words[9 + ishift] = (this.words[9]);
      this.words[8 + ishift] = (this.words[8]);
      this.words[7 + ishift] = (this.words[7]);
      this.words[6 + ishift] = (this.words[6]);
      this.words[5 + ishift] = (this.words[5]);
      this.words[4 + ishift] = (this.words[4]);
      this.words[3 + ishift] = (this.words[3]);
      this.words[2 + ishift] = (this.words[2]);
      this.words[1 + ishift] = (this.words[1]);
      this.words[0 + ishift] = (this.words[0]);
    }

    // The ishift lowest words were vacated by the word shift but still hold old data, so they are
    // zeroed last.
    for (int i = 0; i < ishift; i++) {
      this.words[i] = 0;
    }
  }


  /**
   * Left shift by one bit, the count-1 case of shiftLeftInto written out: dest word 16 takes the
   * top bit of src word 15, and src word 16 is not read. Top-down order lets dest be src. Example:
   * src word 0 = 0x80000000 gives dest word 0 = 0 and sets bit 0 of dest word 1.
   */
  private static void doubleInto(Field521Element dest, Field521Element src) {
    final int[] d_f = dest.words;
    final int[] s_f = src.words;

    d_f[16] = (s_f[15]) >>> (31);
    d_f[15] = (s_f[15]) << (1) | (s_f[14] >>> (31));
    d_f[14] = (s_f[14]) << (1) | (s_f[13] >>> (31));
    d_f[13] = (s_f[13]) << (1) | (s_f[12] >>> (31));
    d_f[12] = (s_f[12]) << (1) | (s_f[11] >>> (31));
    d_f[11] = (s_f[11]) << (1) | (s_f[10] >>> (31));
    d_f[10] = (s_f[10]) << (1) | (s_f[9] >>> (31));
    d_f[9] = (s_f[9]) << (1) | (s_f[8] >>> (31));
    d_f[8] = (s_f[8]) << (1) | (s_f[7] >>> (31));
    d_f[7] = (s_f[7]) << (1) | (s_f[6] >>> (31));
    d_f[6] = (s_f[6]) << (1) | (s_f[5] >>> (31));
    d_f[5] = (s_f[5]) << (1) | (s_f[4] >>> (31));
    d_f[4] = (s_f[4]) << (1) | (s_f[3] >>> (31));
    d_f[3] = (s_f[3]) << (1) | (s_f[2] >>> (31));
    d_f[2] = (s_f[2]) << (1) | (s_f[1] >>> (31));
    d_f[1] = (s_f[1]) << (1) | (s_f[0] >>> (31));
    d_f[0] = (s_f[0]) << (1);
  }


  /**
   * In-place doubling within 17 words, with word 16 handled as in doubleInto.
   */
  @Override
  public void doubleAssign() {
    doubleInto(this, this);
  }


  /**
   * Multiplies by 2^32 within 17 words: every word moves up one place, the old word 16 is lost and
   * word 0 becomes zero. The top-down order reads each word before the line that overwrites it.
   */
  @Override
  public void shiftLeftWordAssign() {
    this.words[16] = (this.words[15]);
    this.words[15] = (this.words[14]);
    this.words[14] = (this.words[13]);
    this.words[13] = (this.words[12]);
    this.words[12] = (this.words[11]);
    this.words[11] = (this.words[10]);
    this.words[10] = (this.words[9]);
    this.words[9] = (this.words[8]);
    this.words[8] = (this.words[7]);
    this.words[7] = (this.words[6]);
    this.words[6] = (this.words[5]);
    this.words[5] = (this.words[4]);
    this.words[4] = (this.words[3]);
    this.words[3] = (this.words[2]);
    this.words[2] = (this.words[1]);
    this.words[1] = (this.words[0]);
    this.words[0] = (0);
  }


  /**
   * Shifts all 17 words right by count bits, bottom up, so each word pulls in bits from its upper
   * neighbour before that neighbour is shifted; word 16 gets zeros at the top. r is 32 minus the
   * masked count. When the mask leaves 0, r is 32 and Java shifts by 0, so each word is ORed with
   * its whole upper neighbour; a plain shift needs a nonzero masked count. The >>> (count) shifts
   * use only the low 5 bits of count, as Java does for int shifts.
   */
  @Override
  public void shiftRightAssign(int count) {
    final int r = 32 - (count & BIT_INDEX_MASK);
    this.words[0] = (this.words[0]) >>> (count) | (this.words[1]) << (r);
    this.words[1] = (this.words[1]) >>> (count) | (this.words[2]) << (r);
    this.words[2] = (this.words[2]) >>> (count) | (this.words[3]) << (r);
    this.words[3] = (this.words[3]) >>> (count) | (this.words[4]) << (r);
    this.words[4] = (this.words[4]) >>> (count) | (this.words[5]) << (r);
    this.words[5] = (this.words[5]) >>> (count) | (this.words[6]) << (r);
    this.words[6] = (this.words[6]) >>> (count) | (this.words[7]) << (r);
    this.words[7] = (this.words[7]) >>> (count) | (this.words[8]) << (r);
    this.words[8] = (this.words[8]) >>> (count) | (this.words[9]) << (r);
    this.words[9] = (this.words[9]) >>> (count) | (this.words[10]) << (r);
    this.words[10] = (this.words[10]) >>> (count) | (this.words[11]) << (r);
    this.words[11] = (this.words[11]) >>> (count) | (this.words[12]) << (r);
    this.words[12] = (this.words[12]) >>> (count) | (this.words[13]) << (r);
    this.words[13] = (this.words[13]) >>> (count) | (this.words[14]) << (r);
    this.words[14] = (this.words[14]) >>> (count) | (this.words[15]) << (r);
    this.words[15] = (this.words[15]) >>> (count) | (this.words[16]) << (r);
    this.words[16] = (this.words[16]) >>> (count);
  }


  /**
   * Divides by two, rounding down, over all 17 words. Going bottom up, each word takes its upper
   * neighbour's low bit as its new top bit, and word 16 gets a zero there. Example: word 1 = 1 and
   * word 0 = 0 become word 0 = 0x80000000 and word 1 = 0.
   */
  @Override
  public void halveAssign() {
    this.words[0] = (this.words[0]) >>> (1) | (this.words[1]) << (31);
    this.words[1] = (this.words[1]) >>> (1) | (this.words[2]) << (31);
    this.words[2] = (this.words[2]) >>> (1) | (this.words[3]) << (31);
    this.words[3] = (this.words[3]) >>> (1) | (this.words[4]) << (31);
    this.words[4] = (this.words[4]) >>> (1) | (this.words[5]) << (31);
    this.words[5] = (this.words[5]) >>> (1) | (this.words[6]) << (31);
    this.words[6] = (this.words[6]) >>> (1) | (this.words[7]) << (31);
    this.words[7] = (this.words[7]) >>> (1) | (this.words[8]) << (31);
    this.words[8] = (this.words[8]) >>> (1) | (this.words[9]) << (31);
    this.words[9] = (this.words[9]) >>> (1) | (this.words[10]) << (31);
    this.words[10] = (this.words[10]) >>> (1) | (this.words[11]) << (31);
    this.words[11] = (this.words[11]) >>> (1) | (this.words[12]) << (31);
    this.words[12] = (this.words[12]) >>> (1) | (this.words[13]) << (31);
    this.words[13] = (this.words[13]) >>> (1) | (this.words[14]) << (31);
    this.words[14] = (this.words[14]) >>> (1) | (this.words[15]) << (31);
    this.words[15] = (this.words[15]) >>> (1) | (this.words[16]) << (31);
    this.words[16] = (this.words[16]) >>> (1);
  }


  /**
   * Moves words 1..16 down one word and drops word 0. Word 16 becomes zero. Runs from the bottom up
   * so each word is read before it is overwritten.
   */
  @Override
  public void shiftRightWordAssign() {
    // The result is the 17-word value divided by 2^32, with the remainder, the old word 0,
    // discarded.
    this.words[0] = (this.words[1]);
    this.words[1] = (this.words[2]);
    this.words[2] = (this.words[3]);
    this.words[3] = (this.words[4]);
    this.words[4] = (this.words[5]);
    this.words[5] = (this.words[6]);
    this.words[6] = (this.words[7]);
    this.words[7] = (this.words[8]);
    this.words[8] = (this.words[9]);
    this.words[9] = (this.words[10]);
    this.words[10] = (this.words[11]);
    this.words[11] = (this.words[12]);
    this.words[12] = (this.words[13]);
    this.words[13] = (this.words[14]);
    this.words[14] = (this.words[15]);
    this.words[15] = (this.words[16]);
    this.words[16] = (0);
  }


  /**
   * Compares words 0 to 15 of both elements and stops at the first mismatch; word 16 is not
   * compared. The cast throws ClassCastException for an argument of another type, and null fails
   * with NullPointerException when its words are read.
   */
  @Override
  public boolean equals(Object that) {
    final int[] f = ((Field521Element)that).words;
    return (this.words[0] == f[0]) && (this.words[1] == f[1]) && (this.words[2] == f[2])
        && (this.words[3] == f[3]) && (this.words[4] == f[4]) && (this.words[5] == f[5])
        && (this.words[6] == f[6]) && (this.words[7] == f[7]) && (this.words[8] == f[8])
        && (this.words[9] == f[9]) && (this.words[10] == f[10]) && (this.words[11] == f[11])
        && (this.words[12] == f[12]) && (this.words[13] == f[13]) && (this.words[14] == f[14])
        && (this.words[15] == f[15]);
  }


  /**
   * pos is a bit position: index is its word, pos / 32, and offset its bit within that word. Only
   * when index is 15, that is pos 480 to 511, does it extract the 32 bits starting at bit pos, low
   * bits from word 15 and the rest from word 16. For every other pos it returns word 16 unchanged.
   */
  @Override
  int getWord(int pos) {
    final int index = (pos >>> 5);
    if (index == (16 - 1)) {
      final int offset = pos & 0x1f;
      // The shift is done on a long so that offset 0 gives a real shift by 32, which empties the
      // word-16 part and returns word 15 alone; an int shift by 32 would act as a shift by 0.
      // Example: pos 490 gives offset 10, so the result is word 16 shifted left 22 ORed with word
      // 15 shifted right 10.
      return (int) ((long) (this.words[index + 1]) << (32 - offset)) | ((this.words[index]) >>> (offset));
    }
    return this.words[16];
  }


  /**
   * Builds a new 17-word array holding words 0 to 15 of this, so word 16 of the copy is zero.
   */
  private Field521Element copyWords() {
    final int[] f = new int[(16 + 1)];
    // Length 16 copies the low words only. The two arrays are independent afterwards, so changing
    // the copy leaves this untouched.
    System.arraycopy(this.words, 0, f, 0, 16);
    return new Field521Element(f);
  }


  /**
   * Compares as unsigned numbers from word 16 down to word 0 and returns -1, 1 or 0 at the first
   * differing word; the negative flag is not consulted and that needs at least 17 words. XOR with
   * 0x80000000 flips the sign bit, which turns Java's signed int order into unsigned order.
   * Example: 0xFFFFFFFF against 1 is -1 < 1 when signed, but after flipping they become 0x7FFFFFFF
   * and 0x80000001, and the first is larger, as it is unsigned.
   */
  @Override
  public int compareMagnitude(WordInteger that) {
    final int signA = (this.words[16] ^ 0x80000000);
    final int signB = (that.words[16] ^ 0x80000000);
    // The top word decides first; lower words are checked only while all higher ones are equal.
    if (signA < signB) {
      return -1;
    } else if (signA > signB) {
      return 1;
    }

    int a = (this.words[15] ^ 0x80000000);
    int b = (that.words[15] ^ 0x80000000);
    if (a < b) {
      return -1;
    } else if (a > b) {
      return 1;
    }

    a = (this.words[14] ^ 0x80000000);
    b = (that.words[14] ^ 0x80000000);
    if (a < b) {
      return -1;
    } else if (a > b) {
      return 1;
    }

    a = (this.words[13] ^ 0x80000000);
    b = (that.words[13] ^ 0x80000000);
    if (a < b) {
      return -1;
    } else if (a > b) {
      return 1;
    }

    a = (this.words[12] ^ 0x80000000);
    b = (that.words[12] ^ 0x80000000);
    if (a < b) {
      return -1;
    } else if (a > b) {
      return 1;
    }

    a = (this.words[11] ^ 0x80000000);
    b = (that.words[11] ^ 0x80000000);
    if (a < b) {
      return -1;
    } else if (a > b) {
      return 1;
    }

    a = (this.words[10] ^ 0x80000000);
    b = (that.words[10] ^ 0x80000000);
    if (a < b) {
      return -1;
    } else if (a > b) {
      return 1;
    }

    a = (this.words[9] ^ 0x80000000);
    b = (that.words[9] ^ 0x80000000);
    if (a < b) {
      return -1;
    } else if (a > b) {
      return 1;
    }

    a = (this.words[8] ^ 0x80000000);
    b = (that.words[8] ^ 0x80000000);
    if (a < b) {
      return -1;
    } else if (a > b) {
      return 1;
    }

    a = (this.words[7] ^ 0x80000000);
    b = (that.words[7] ^ 0x80000000);
    if (a < b) {
      return -1;
    } else if (a > b) {
      return 1;
    }

    a = (this.words[6] ^ 0x80000000);
    b = (that.words[6] ^ 0x80000000);
    if (a < b) {
      return -1;
    } else if (a > b) {
      return 1;
    }

    a = (this.words[5] ^ 0x80000000);
    b = (that.words[5] ^ 0x80000000);
    if (a < b) {
      return -1;
    } else if (a > b) {
      return 1;
    }

    a = (this.words[4] ^ 0x80000000);
    b = (that.words[4] ^ 0x80000000);
    if (a < b) {
      return -1;
    } else if (a > b) {
      return 1;
    }

    a = (this.words[3] ^ 0x80000000);
    b = (that.words[3] ^ 0x80000000);
    if (a < b) {
      return -1;
    } else if (a > b) {
      return 1;
    }

    a = (this.words[2] ^ 0x80000000);
    b = (that.words[2] ^ 0x80000000);
    if (a < b) {
      return -1;
    } else if (a > b) {
      return 1;
    }

    a = (this.words[1] ^ 0x80000000);
    b = (that.words[1] ^ 0x80000000);
    if (a < b) {
      return -1;
    } else if (a > b) {
      return 1;
    }

    a = (this.words[0] ^ 0x80000000);
    b = (that.words[0] ^ 0x80000000);
    if (a < b) {
      return -1;
    } else if (a > b) {
      return 1;
    }

    return 0;
  }


  /**
   * Returns a new element with a fresh 17-word array and leaves this and that unchanged; the carry
   * out of word 16 is dropped as in addInto.
   */
  @Override
  public WordInteger add(WordInteger that) {
    final Field521Element dest = new Field521Element(new int[17]);
    Field521Element.addInto(dest, this, that);
    return dest;
  }


  /**
   * Returns a new element holding the 17-word difference, with its negative flag set when this is
   * smaller than that; this is unchanged.
   */
  @Override
  public WordInteger subtract(WordInteger that) {
    final Field521Element dest = new Field521Element(new int[17]);
    Field521Element.subtractInto(dest, this, that);
    return dest;
  }


  /**
   * Uses the private constructor because multiplyInto replaces dest's array with a new 32-word
   * one. The cast throws ClassCastException for other WordInteger types.
   */
  @Override
  public WordInteger multiply(WordInteger that) {
    final Field521Element dest = new Field521Element();
    Field521Element.multiplyInto(dest, this, (Field521Element)that);
    return dest;
  }


  /**
   * Returns a new element with a 32-word array holding the square of the low 16 words; this keeps
   * its own array.
   */
  @Override
  public WordInteger square() {
    final Field521Element dest = new Field521Element();
    Field521Element.squareInto(dest, this);
    return dest;
  }


  /**
   * New 17-word result of shiftLeftInto; count must lie in 1 to 31 for the reasons given there.
   */
  @Override
  public WordInteger shiftLeft(int count) {
    final Field521Element dest = new Field521Element(new int[17]);
    Field521Element.shiftLeftInto(dest, this, count);
    return dest;
  }


  /**
   * New 17-word element holding this shifted left by one; word 16 of this is not carried into it.
   */
  @Override
  public WordInteger twice() {
    final Field521Element dest = new Field521Element(new int[17]);
    Field521Element.doubleInto(dest, this);
    return dest;
  }


  /**
   * Gives the copyWords result: an independent 17-word element with words 0 to 15 of this.
   */
  @Override
  public WordInteger duplicate() {
    return this.copyWords();
  }


  /**
   * Squares in place by passing this as both dest and source. That works because squareInto reads
   * the old array and swaps in the new 32-word array only at the end. Returns this, now 32 words
   * long.
   */
  @Override
  public WordInteger squareAssign() {
    final Field521Element dest = this;
    Field521Element.squareInto(this, dest);
    return dest;
  }


  /**
   * Copies words 16 to 31 into words 0 to 15 of a new 17-word element, whose word 16 is zero. this
   * must hold a 32-word array, as after multiply or square, or System.arraycopy throws
   * IndexOutOfBoundsException.
   */
  @Override
  public WordInteger highPart() {
    final Field521Element that = this;
    final int[] s = new int[17];
    System.arraycopy(that.words, 16, s, 0, 16);
    final Field521Element dest = new Field521Element(s);
    return dest;
  }


  /**
   * New 17-word element whose word 0 is word 16 of this and all other words zero. For a 17-word
   * value that is this divided by 2^512.
   */
  @Override
  public WordInteger topWord() {
    final int[] s = new int[17];
    s[0] = this.words[16];
    return new Field521Element(s);
  }


  /**
   * Orders by compareMagnitude; a non-WordInteger argument throws ClassCastException.
   */
  @Override
  public int compareTo(Object o) {
    return compareMagnitude((WordInteger)o);
  }


  /**
   * Does not call Object.clone and never throws the declared exception; it returns copyWords, an
   * independent 17-word copy of words 0 to 15.
   */
  @Override
  public Object clone() throws CloneNotSupportedException {
    return copyWords();
  }


  /**
   * Like montgomeryAddLowAndShift, it adds the low 16 words of this and that only for their carry.
   * Here the upper halves, words 16 to 31 of both, are added as well, and that sum plus the carry
   * replaces words 0 to 16 of this. Both arrays need 32 words. Words 17 to 31 of this keep their
   * old values. Returns this, so calls can chain.
   */
  @Override
  public WordInteger montgomeryAddAndShift(WordInteger that) {
    final int[] that_f = that.words;

    // only the carry of the lower half sum is kept
    long c = ((this.words[0] & WordInteger.LONG_MASK) + (that_f[0] & WordInteger.LONG_MASK));
    // As in montgomeryAddLowAndShift, c is 0 or 1 after each shift, so each step's sum stays below
    // 2^33.
    c >>>= 32;

    c += ((this.words[1] & WordInteger.LONG_MASK) + (that_f[1] & WordInteger.LONG_MASK));
    c >>>= 32;

    c += ((this.words[2] & WordInteger.LONG_MASK) + (that_f[2] & WordInteger.LONG_MASK));
    c >>>= 32;

    c += ((this.words[3] & WordInteger.LONG_MASK) + (that_f[3] & WordInteger.LONG_MASK));
    c >>>= 32;

    c += ((this.words[4] & WordInteger.LONG_MASK) + (that_f[4] & WordInteger.LONG_MASK));
    c >>>= 32;

    c += ((this.words[5] & WordInteger.LONG_MASK) + (that_f[5] & WordInteger.LONG_MASK));
    c >>>= 32;

    c += ((this.words[6] & WordInteger.LONG_MASK) + (that_f[6] & WordInteger.LONG_MASK));
    c >>>= 32;

    c += ((this.words[7] & WordInteger.LONG_MASK) + (that_f[7] & WordInteger.LONG_MASK));
    c >>>= 32;

    c += ((this.words[8] & WordInteger.LONG_MASK) + (that_f[8] & WordInteger.LONG_MASK));
    c >>>= 32;

    c += ((this.words[9] & WordInteger.LONG_MASK) + (that_f[9] & WordInteger.LONG_MASK));
    c >>>= 32;

    c += ((this.words[10] & WordInteger.LONG_MASK) + (that_f[10] & WordInteger.LONG_MASK));
    c >>>= 32;

    c += ((this.words[11] & WordInteger.LONG_MASK) + (that_f[11] & WordInteger.LONG_MASK));
    c >>>= 32;

    c += ((this.words[12] & WordInteger.LONG_MASK) + (that_f[12] & WordInteger.LONG_MASK));
    c >>>= 32;

    c += ((this.words[13] & WordInteger.LONG_MASK) + (that_f[13] & WordInteger.LONG_MASK));
    c >>>= 32;

    c += ((this.words[14] & WordInteger.LONG_MASK) + (that_f[14] & WordInteger.LONG_MASK));
    c >>>= 32;

    c += ((this.words[15] & WordInteger.LONG_MASK) + (that_f[15] & WordInteger.LONG_MASK));
    c >>>= 32;

    // the sum of both upper halves plus that carry replaces the lower half
    c += ((this.words[16] & WordInteger.LONG_MASK) + (that_f[16] & WordInteger.LONG_MASK));
    // Word 0 may be overwritten now because words 0 to 15 were read in the first pass; each later
    // step reads index 16 + k before writing index k.
    this.words[0] = (int)c;
    c >>>= 32;

    // Two upper-half words plus a carry sum to at most 2^33 - 1, so the carry into the next word
    // is again 0 or 1.
    c += ((this.words[17] & WordInteger.LONG_MASK) + (that_f[17] & WordInteger.LONG_MASK));
    this.words[1] = (int)c;
    c >>>= 32;

    c += ((this.words[18] & WordInteger.LONG_MASK) + (that_f[18] & WordInteger.LONG_MASK));
    this.words[2] = (int)c;
    c >>>= 32;

    c += ((this.words[19] & WordInteger.LONG_MASK) + (that_f[19] & WordInteger.LONG_MASK));
    this.words[3] = (int)c;
    c >>>= 32;

    c += ((this.words[20] & WordInteger.LONG_MASK) + (that_f[20] & WordInteger.LONG_MASK));
    this.words[4] = (int)c;
    c >>>= 32;

    c += ((this.words[21] & WordInteger.LONG_MASK) + (that_f[21] & WordInteger.LONG_MASK));
    this.words[5] = (int)c;
    c >>>= 32;

    c += ((this.words[22] & WordInteger.LONG_MASK) + (that_f[22] & WordInteger.LONG_MASK));
    this.words[6] = (int)c;
    c >>>= 32;

    c += ((this.words[23] & WordInteger.LONG_MASK) + (that_f[23] & WordInteger.LONG_MASK));
    this.words[7] = (int)c;
    c >>>= 32;

    c += ((this.words[24] & WordInteger.LONG_MASK) + (that_f[24] & WordInteger.LONG_MASK));
    this.words[8] = (int)c;
    c >>>= 32;

    c += ((this.words[25] & WordInteger.LONG_MASK) + (that_f[25] & WordInteger.LONG_MASK));
    this.words[9] = (int)c;
    c >>>= 32;

    c += ((this.words[26] & WordInteger.LONG_MASK) + (that_f[26] & WordInteger.LONG_MASK));
    this.words[10] = (int)c;
    c >>>= 32;

    c += ((this.words[27] & WordInteger.LONG_MASK) + (that_f[27] & WordInteger.LONG_MASK));
    this.words[11] = (int)c;
    c >>>= 32;

    c += ((this.words[28] & WordInteger.LONG_MASK) + (that_f[28] & WordInteger.LONG_MASK));
    this.words[12] = (int)c;
    c >>>= 32;

    c += ((this.words[29] & WordInteger.LONG_MASK) + (that_f[29] & WordInteger.LONG_MASK));
    this.words[13] = (int)c;
    c >>>= 32;

    c += ((this.words[30] & WordInteger.LONG_MASK) + (that_f[30] & WordInteger.LONG_MASK));
    this.words[14] = (int)c;
    c >>>= 32;

    c += ((this.words[31] & WordInteger.LONG_MASK) + (that_f[31] & WordInteger.LONG_MASK));
    this.words[15] = (int)c;
    c >>>= 32;

    // The final carry, 0 or 1, becomes word 16; it is the only bit the upper-half sum can carry
    // beyond word 15.
    this.words[16] = (int)c;
    return this;
  }


}
