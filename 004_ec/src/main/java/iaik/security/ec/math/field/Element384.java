/*
 * Unsigned arithmetic on fixed-size integers held as 32-bit words, with words[0] least
 * significant. A normal value uses 13 words: words 0..11 hold 384 bits and word 12 takes the bits
 * that spill over. Multiply and square instead build a 24-word, 768-bit product, which highPart
 * and the two montgomery add-and-shift methods read and turn back into a value in words 0..12.
 * Each operation has a static helper taking a destination and its sources; the *Assign methods
 * pass this as both, and the value-returning methods pass a newly allocated element. The state
 * these methods share is the words array, which the int[] constructor takes without copying, and
 * the negative flag that subtraction sets.
 */
package iaik.security.ec.math.field;

import java.math.BigInteger;

/**
 * Element384 keeps no fields of its own; it works on the inherited words array and negative flag.
 * Which methods may be called depends on the array length: most need at least 13 words, and
 * montgomeryAddLowAndShift, montgomeryAddAndShift, highPart and shiftLeftWideAssign index up to
 * word 23, so they need 24.
 */
@SuppressWarnings("cast")
final class Element384 extends WordInteger {

  /**
   * Leaves words null. Only square() and multiply() use it, and their helpers assign a new 24-word
   * array right away, so a half-built element never escapes.
   */
  private Element384() {
  }

  // constructors
  Element384(int[] words) {
    // The array is stored as given, so the caller and this element share it, and later in-place
    // operations change the caller's array too. Its length must suit the methods that will be
    // called; 13 words is the normal size.
    this.words = words;
  }

  /**
   * A nonzero value goes through the inherited fromBytes on its big-endian two's-complement bytes.
   */
  Element384(BigInteger value) {
    // Zero does not go through fromBytes. It gets an array of wordCount() zeros, that is 13 words.
    this.words = value.signum() != 0 ? fromBytes(value.toByteArray()) : new int[wordCount()];
  }
  
  Element384(byte[] bytes) {
    // Same conversion as the BigInteger constructor, but the bytes are used as given and there is
    // no separate zero case.
    this.words = fromBytes(bytes);
  }
  
  /**
   * Returns 32 bits of the value starting at bit index. When the window starts in word 11 it
   * straddles words 11 and 12; any other index returns word 12 unchanged.
   */
  @Override
  final int getWord(int index) {
    // index >>> 5 is index / 32 for non-negative index, i.e. the number of the word that holds bit
    // index.
    int nWord = index >>> 5;
    if (nWord == 11) {
      // get the bits where nWord is the right and nWord+1 is the left
      int lw = 32 - (index & 0x1f);
      // Example: index 360 gives nWord 11, offset 8 and lw 24, so bits 8..31 of word 11 become
      // bits 0..23 and bits 0..7 of word 12 become bits 24..31. Word 12 is widened to long first
      // because with offset 0 lw is 32, and an int shift by 32 is a no-op in Java. The long shift
      // moves word 12 fully out of the low 32 bits instead, so the result is just word 11.
      return (int) ((long) this.words[12] << lw) | this.words[11] >>> (index & 0x1f);
    }
    // Any index outside word 11 returns word 12 unchanged, without bit alignment.
    return this.words[12];
  }
  
  @Override
  public final int wordCount() {
    // 12 words for 384 bits plus word 12 for the overflow bits. The BigInteger constructor also
    // uses this count to size a zero value.
    return 13;
  }

  // adds the low 12 words of other to this (24 words) and keeps the upper part of the sum
  @Override
  public final void montgomeryAddLowAndShift(WordInteger other) {
    // Needs this to hold 24 words. The result is (this + (other mod 2^384)) / 2^384, rounded down,
    // written to words 0..12. Only words 0..11 of other are read, and words 13..23 of this keep
    // their old values.
    int[] oWords = other.words;
    // only the carry out of the low 12 words is kept
    long dw = (this.words[0] & 0x0FFFFFFFFL) + (oWords[0] & 0x0FFFFFFFFL);
    // Each low-word sum is at most 2 * (2^32 - 1) plus a carry of at most 1, so shifting right by
    // 32 leaves 0 or 1. For example, 0xFFFFFFFF + 0x00000001 = 0x1_00000000 gives carry 1.
    dw >>>= 32;
    dw += (this.words[1] & 0x0FFFFFFFFL) + (oWords[1] & 0x0FFFFFFFFL);
    dw >>>= 32;
    dw += (this.words[2] & 0x0FFFFFFFFL) + (oWords[2] & 0x0FFFFFFFFL);
    dw >>>= 32;
    dw += (this.words[3] & 0x0FFFFFFFFL) + (oWords[3] & 0x0FFFFFFFFL);
    dw >>>= 32;
    dw += (this.words[4] & 0x0FFFFFFFFL) + (oWords[4] & 0x0FFFFFFFFL);
    dw >>>= 32;
    dw += (this.words[5] & 0x0FFFFFFFFL) + (oWords[5] & 0x0FFFFFFFFL);
    dw >>>= 32;
    dw += (this.words[6] & 0x0FFFFFFFFL) + (oWords[6] & 0x0FFFFFFFFL);
    dw >>>= 32;
    dw += (this.words[7] & 0x0FFFFFFFFL) + (oWords[7] & 0x0FFFFFFFFL);
    dw >>>= 32;
    dw += (this.words[8] & 0x0FFFFFFFFL) + (oWords[8] & 0x0FFFFFFFFL);
    dw >>>= 32;
    dw += (this.words[9] & 0x0FFFFFFFFL) + (oWords[9] & 0x0FFFFFFFFL);
    dw >>>= 32;
    dw += (this.words[10] & 0x0FFFFFFFFL) + (oWords[10] & 0x0FFFFFFFFL);
    dw >>>= 32;
    dw += (this.words[11] & 0x0FFFFFFFFL) + (oWords[11] & 0x0FFFFFFFFL);
    dw >>>= 32;
    // From word 12 up, other adds nothing. Each word of this plus the carry is written 12 places
    // lower, into words 0..11 that the first pass has already finished reading, so working in
    // place loses nothing.
    dw += (this.words[12] & 0x0FFFFFFFFL);
    this.words[0] = (int) (dw);
    dw >>>= 32;
    dw += (this.words[13] & 0x0FFFFFFFFL);
    this.words[1] = (int) (dw);
    dw >>>= 32;
    dw += (this.words[14] & 0x0FFFFFFFFL);
    this.words[2] = (int) (dw);
    dw >>>= 32;
    dw += (this.words[15] & 0x0FFFFFFFFL);
    this.words[3] = (int) (dw);
    dw >>>= 32;
    dw += (this.words[16] & 0x0FFFFFFFFL);
    this.words[4] = (int) (dw);
    dw >>>= 32;
    dw += (this.words[17] & 0x0FFFFFFFFL);
    this.words[5] = (int) (dw);
    dw >>>= 32;
    dw += (this.words[18] & 0x0FFFFFFFFL);
    this.words[6] = (int) (dw);
    dw >>>= 32;
    dw += (this.words[19] & 0x0FFFFFFFFL);
    this.words[7] = (int) (dw);
    dw >>>= 32;
    dw += (this.words[20] & 0x0FFFFFFFFL);
    this.words[8] = (int) (dw);
    dw >>>= 32;
    dw += (this.words[21] & 0x0FFFFFFFFL);
    this.words[9] = (int) (dw);
    dw >>>= 32;
    dw += (this.words[22] & 0x0FFFFFFFFL);
    this.words[10] = (int) (dw);
    dw >>>= 32;
    dw += (this.words[23] & 0x0FFFFFFFFL);
    this.words[11] = (int) (dw);
    // The final carry, 0 or 1, becomes word 12, so the result has at most 385 significant bits.
    this.words[12] = (int) (dw >>> 32);
  }

  /**
   * Adds these and other word by word over all 13 words into into. Each index is read before it is
   * written, so into may be the same element as either source. A carry out of word 12 is dropped,
   * so the sum wraps modulo 2^416. other must have at least 13 words.
   */
  private static void addInto(final Element384 into, final Element384 these, final WordInteger other) {
    int[] cWords = into.words;
    int[] tWords = these.words;
    int[] oWords = other.words;
    // Masking with 0x0FFFFFFFFL turns the signed int into its unsigned 32-bit value. Without it a
    // word 0xFFFFFFFF would be added as -1 and the carry would be wrong.
    long dw0 = (tWords[0] & 0x0FFFFFFFFL) + (oWords[0] & 0x0FFFFFFFFL);
    cWords[0] = (int) (dw0);
    dw0 >>>= 32;
    long dw1 = (tWords[1] & 0x0FFFFFFFFL) + (oWords[1] & 0x0FFFFFFFFL) + dw0;
    cWords[1] = (int) (dw1);
    dw1 >>>= 32;
    long dw2 = (tWords[2] & 0x0FFFFFFFFL) + (oWords[2] & 0x0FFFFFFFFL) + dw1;
    cWords[2] = (int) (dw2);
    dw2 >>>= 32;
    long dw3 = (tWords[3] & 0x0FFFFFFFFL) + (oWords[3] & 0x0FFFFFFFFL) + dw2;
    cWords[3] = (int) (dw3);
    dw3 >>>= 32;
    long dw4 = (tWords[4] & 0x0FFFFFFFFL) + (oWords[4] & 0x0FFFFFFFFL) + dw3;
    cWords[4] = (int) (dw4);
    dw4 >>>= 32;
    long dw5 = (tWords[5] & 0x0FFFFFFFFL) + (oWords[5] & 0x0FFFFFFFFL) + dw4;
    cWords[5] = (int) (dw5);
    dw5 >>>= 32;
    long dw6 = (tWords[6] & 0x0FFFFFFFFL) + (oWords[6] & 0x0FFFFFFFFL) + dw5;
    cWords[6] = (int) (dw6);
    dw6 >>>= 32;
    long dw7 = (tWords[7] & 0x0FFFFFFFFL) + (oWords[7] & 0x0FFFFFFFFL) + dw6;
    cWords[7] = (int) (dw7);
    dw7 >>>= 32;
    long dw8 = (tWords[8] & 0x0FFFFFFFFL) + (oWords[8] & 0x0FFFFFFFFL) + dw7;
    cWords[8] = (int) (dw8);
    dw8 >>>= 32;
    long dw9 = (tWords[9] & 0x0FFFFFFFFL) + (oWords[9] & 0x0FFFFFFFFL) + dw8;
    cWords[9] = (int) (dw9);
    dw9 >>>= 32;
    long dw10 = (tWords[10] & 0x0FFFFFFFFL) + (oWords[10] & 0x0FFFFFFFFL) + dw9;
    cWords[10] = (int) (dw10);
    dw10 >>>= 32;
    long dw11 = (tWords[11] & 0x0FFFFFFFFL) + (oWords[11] & 0x0FFFFFFFFL) + dw10;
    cWords[11] = (int) (dw11);
    dw11 >>>= 32;
    // The high half of dw12 is never used, so no carry leaves word 12.
    long dw12 = (tWords[12] & 0x0FFFFFFFFL) + (oWords[12] & 0x0FFFFFFFFL) + dw11;
    cWords[12] = (int) (dw12);
  }

  @Override
  public final void addAssign(final WordInteger other) {
    // Adds other in place, using this as both destination and first operand.
    addInto(this, this, other);
  }

  /**
   * Computes t - f over 13 words into c, which may be the same element as t or f, and records in
   * c.negative whether the result went below zero.
   */
  private static void subtractInto(final Element384 c, final Element384 t, final WordInteger f) {
    long dw0 = (t.words[0] & 0x0FFFFFFFFL) - (f.words[0] & 0x0FFFFFFFFL);
    c.words[0] = (int) (dw0);
    // dw0 lies between -(2^32 - 1) and 2^32 - 1. An arithmetic shift by 63 turns a negative
    // difference into -1 and anything else into 0, and the next word adds that as its borrow. For
    // example, 0 - 1 gives -1, so word 0 becomes 0xFFFFFFFF and borrow -1 goes upward.
    dw0 >>= 63;
    long dw1 = (t.words[1] & 0x0FFFFFFFFL) - (f.words[1] & 0x0FFFFFFFFL) + dw0;
    c.words[1] = (int) (dw1);
    dw1 >>= 63;
    long dw2 = (t.words[2] & 0x0FFFFFFFFL) - (f.words[2] & 0x0FFFFFFFFL) + dw1;
    c.words[2] = (int) (dw2);
    dw2 >>= 63;
    long dw3 = (t.words[3] & 0x0FFFFFFFFL) - (f.words[3] & 0x0FFFFFFFFL) + dw2;
    c.words[3] = (int) (dw3);
    dw3 >>= 63;
    long dw4 = (t.words[4] & 0x0FFFFFFFFL) - (f.words[4] & 0x0FFFFFFFFL) + dw3;
    c.words[4] = (int) (dw4);
    dw4 >>= 63;
    long dw5 = (t.words[5] & 0x0FFFFFFFFL) - (f.words[5] & 0x0FFFFFFFFL) + dw4;
    c.words[5] = (int) (dw5);
    dw5 >>= 63;
    long dw6 = (t.words[6] & 0x0FFFFFFFFL) - (f.words[6] & 0x0FFFFFFFFL) + dw5;
    c.words[6] = (int) (dw6);
    dw6 >>= 63;
    long dw7 = (t.words[7] & 0x0FFFFFFFFL) - (f.words[7] & 0x0FFFFFFFFL) + dw6;
    c.words[7] = (int) (dw7);
    dw7 >>= 63;
    long dw8 = (t.words[8] & 0x0FFFFFFFFL) - (f.words[8] & 0x0FFFFFFFFL) + dw7;
    c.words[8] = (int) (dw8);
    dw8 >>= 63;
    long dw9 = (t.words[9] & 0x0FFFFFFFFL) - (f.words[9] & 0x0FFFFFFFFL) + dw8;
    c.words[9] = (int) (dw9);
    dw9 >>= 63;
    long dw10 = (t.words[10] & 0x0FFFFFFFFL) - (f.words[10] & 0x0FFFFFFFFL) + dw9;
    c.words[10] = (int) (dw10);
    dw10 >>= 63;
    long dw11 = (t.words[11] & 0x0FFFFFFFFL) - (f.words[11] & 0x0FFFFFFFFL) + dw10;
    c.words[11] = (int) (dw11);
    dw11 >>= 63;
    // Even in the lowest case, 0 - 0xFFFFFFFF - 1 = -2^32, the sign bit still marks the borrow
    // correctly.
    long dw12 = (t.words[12] & 0x0FFFFFFFFL) - (f.words[12] & 0x0FFFFFFFFL) + dw11;
    c.words[12] = (int) (dw12);
    // dw12 is negative exactly when t < f as 13-word unsigned numbers. The stored words are then
    // the two's complement of the difference modulo 2^416. Example: t = 1, f = 2 sets every word
    // to 0xFFFFFFFF and negative to true.
    c.negative = dw12 < 0;
  }

  @Override
  public final void subtractAssign(final WordInteger other) {
    // Subtracts other in place and updates this.negative.
    subtractInto(this, this, other);
  }
  
  /**
   * Multiplies the low 12 words of those and those2 into a full 24-word product; word 12 of both
   * inputs is ignored. Both arguments must be Element384.
   */
  private static void multiplyInto(final Element384 into, final Element384 those, final Element384 those2) {
    // The product goes to a new array, and into.words is replaced only at the end. So into may be
    // either input, and both inputs are read unchanged throughout.
    int[] mWords = new int[24];
    // schoolbook
    int[] words = those.words;
    int[] paramWords = those2.words;
    long dw0 = 0, w;
    // Row 0 multiplies word 0 of those by each word of those2. It fills mWords 0..12 directly
    // because nothing is stored there yet.
    w = (words[0] & 0x0FFFFFFFFL);
    // The sum cannot overflow an unsigned long. With all inputs at 2^32 - 1, a product is 2^64 -
    // 2^33 + 1; adding a 32-bit word and a 32-bit carry gives at most 2^64 - 1. Using >>> reads
    // that as unsigned.
    dw0 += w * (paramWords[0] & 0x0FFFFFFFFL);
    mWords[0] = (int) (dw0);
    dw0 >>>= 32;
    dw0 += w * (paramWords[1] & 0x0FFFFFFFFL);
    mWords[1] = (int) (dw0);
    dw0 >>>= 32;
    dw0 += w * (paramWords[2] & 0x0FFFFFFFFL);
    mWords[2] = (int) (dw0);
    dw0 >>>= 32;
    dw0 += w * (paramWords[3] & 0x0FFFFFFFFL);
    mWords[3] = (int) (dw0);
    dw0 >>>= 32;
    dw0 += w * (paramWords[4] & 0x0FFFFFFFFL);
    mWords[4] = (int) (dw0);
    dw0 >>>= 32;
    dw0 += w * (paramWords[5] & 0x0FFFFFFFFL);
    mWords[5] = (int) (dw0);
    dw0 >>>= 32;
    dw0 += w * (paramWords[6] & 0x0FFFFFFFFL);
    mWords[6] = (int) (dw0);
    dw0 >>>= 32;
    dw0 += w * (paramWords[7] & 0x0FFFFFFFFL);
    mWords[7] = (int) (dw0);
    dw0 >>>= 32;
    dw0 += w * (paramWords[8] & 0x0FFFFFFFFL);
    mWords[8] = (int) (dw0);
    dw0 >>>= 32;
    dw0 += w * (paramWords[9] & 0x0FFFFFFFFL);
    mWords[9] = (int) (dw0);
    dw0 >>>= 32;
    dw0 += w * (paramWords[10] & 0x0FFFFFFFFL);
    mWords[10] = (int) (dw0);
    dw0 >>>= 32;
    dw0 += w * (paramWords[11] & 0x0FFFFFFFFL);
    mWords[11] = (int) (dw0);
    // The carry left after the twelfth word of the row becomes mWords[12], which no earlier row
    // has written.
    mWords[12] = (int) (dw0 >>> 32);
    long dw1 = 0;
    // Row i adds words[i] times each word of those2 into mWords from index i upward and ends by
    // writing its carry into mWords[i + 12], a slot still empty at this point.
    w = (words[1] & 0x0FFFFFFFFL);
    // Here a stored word, a 32-bit product term and the carry meet. This is the 2^64 - 1 bound
    // from row 0, so the long never wraps.
    dw1 += (mWords[1] & 0x0FFFFFFFFL) + w * (paramWords[0] & 0x0FFFFFFFFL);
    mWords[1] = (int) (dw1);
    dw1 >>>= 32;
    dw1 += (mWords[2] & 0x0FFFFFFFFL) + w * (paramWords[1] & 0x0FFFFFFFFL);
    mWords[2] = (int) (dw1);
    dw1 >>>= 32;
    dw1 += (mWords[3] & 0x0FFFFFFFFL) + w * (paramWords[2] & 0x0FFFFFFFFL);
    mWords[3] = (int) (dw1);
    dw1 >>>= 32;
    dw1 += (mWords[4] & 0x0FFFFFFFFL) + w * (paramWords[3] & 0x0FFFFFFFFL);
    mWords[4] = (int) (dw1);
    dw1 >>>= 32;
    dw1 += (mWords[5] & 0x0FFFFFFFFL) + w * (paramWords[4] & 0x0FFFFFFFFL);
    mWords[5] = (int) (dw1);
    dw1 >>>= 32;
    dw1 += (mWords[6] & 0x0FFFFFFFFL) + w * (paramWords[5] & 0x0FFFFFFFFL);
    mWords[6] = (int) (dw1);
    dw1 >>>= 32;
    dw1 += (mWords[7] & 0x0FFFFFFFFL) + w * (paramWords[6] & 0x0FFFFFFFFL);
    mWords[7] = (int) (dw1);
    dw1 >>>= 32;
    dw1 += (mWords[8] & 0x0FFFFFFFFL) + w * (paramWords[7] & 0x0FFFFFFFFL);
    mWords[8] = (int) (dw1);
    dw1 >>>= 32;
    dw1 += (mWords[9] & 0x0FFFFFFFFL) + w * (paramWords[8] & 0x0FFFFFFFFL);
    mWords[9] = (int) (dw1);
    dw1 >>>= 32;
    dw1 += (mWords[10] & 0x0FFFFFFFFL) + w * (paramWords[9] & 0x0FFFFFFFFL);
    mWords[10] = (int) (dw1);
    dw1 >>>= 32;
    dw1 += (mWords[11] & 0x0FFFFFFFFL) + w * (paramWords[10] & 0x0FFFFFFFFL);
    mWords[11] = (int) (dw1);
    dw1 >>>= 32;
    dw1 += (mWords[12] & 0x0FFFFFFFFL) + w * (paramWords[11] & 0x0FFFFFFFFL);
    mWords[12] = (int) (dw1);
    mWords[13] = (int) (dw1 >>> 32);
    long dw2 = 0;
    w = (words[2] & 0x0FFFFFFFFL);
    dw2 += (mWords[2] & 0x0FFFFFFFFL) + (w * (paramWords[0] & 0x0FFFFFFFFL));
    mWords[2] = (int) (dw2);
    dw2 >>>= 32;
    dw2 += (mWords[3] & 0x0FFFFFFFFL) + w * (paramWords[1] & 0x0FFFFFFFFL);
    mWords[3] = (int) (dw2);
    dw2 >>>= 32;
    dw2 += (mWords[4] & 0x0FFFFFFFFL) + w * (paramWords[2] & 0x0FFFFFFFFL);
    mWords[4] = (int) (dw2);
    dw2 >>>= 32;
    dw2 += (mWords[5] & 0x0FFFFFFFFL) + w * (paramWords[3] & 0x0FFFFFFFFL);
    mWords[5] = (int) (dw2);
    dw2 >>>= 32;
    dw2 += (mWords[6] & 0x0FFFFFFFFL) + w * (paramWords[4] & 0x0FFFFFFFFL);
    mWords[6] = (int) (dw2);
    dw2 >>>= 32;
    dw2 += (mWords[7] & 0x0FFFFFFFFL) + w * (paramWords[5] & 0x0FFFFFFFFL);
    mWords[7] = (int) (dw2);
    dw2 >>>= 32;
    dw2 += (mWords[8] & 0x0FFFFFFFFL) + w * (paramWords[6] & 0x0FFFFFFFFL);
    mWords[8] = (int) (dw2);
    dw2 >>>= 32;
    dw2 += (mWords[9] & 0x0FFFFFFFFL) + w * (paramWords[7] & 0x0FFFFFFFFL);
    mWords[9] = (int) (dw2);
    dw2 >>>= 32;
    dw2 += (mWords[10] & 0x0FFFFFFFFL) + w * (paramWords[8] & 0x0FFFFFFFFL);
    mWords[10] = (int) (dw2);
    dw2 >>>= 32;
    dw2 += (mWords[11] & 0x0FFFFFFFFL) + w * (paramWords[9] & 0x0FFFFFFFFL);
    mWords[11] = (int) (dw2);
    dw2 >>>= 32;
    dw2 += (mWords[12] & 0x0FFFFFFFFL) + w * (paramWords[10] & 0x0FFFFFFFFL);
    mWords[12] = (int) (dw2);
    dw2 >>>= 32;
    dw2 += (mWords[13] & 0x0FFFFFFFFL) + w * (paramWords[11] & 0x0FFFFFFFFL);
    mWords[13] = (int) (dw2);
    mWords[14] = (int) (dw2 >>> 32);
    long dw3 = 0;
    w = (words[3] & 0x0FFFFFFFFL);
    dw3 += (mWords[3] & 0x0FFFFFFFFL) + (w * (paramWords[0] & 0x0FFFFFFFFL));
    mWords[3] = (int) (dw3);
    dw3 >>>= 32;
    dw3 += (mWords[4] & 0x0FFFFFFFFL) + w * (paramWords[1] & 0x0FFFFFFFFL);
    mWords[4] = (int) (dw3);
    dw3 >>>= 32;
    dw3 += (mWords[5] & 0x0FFFFFFFFL) + w * (paramWords[2] & 0x0FFFFFFFFL);
    mWords[5] = (int) (dw3);
    dw3 >>>= 32;
    dw3 += (mWords[6] & 0x0FFFFFFFFL) + w * (paramWords[3] & 0x0FFFFFFFFL);
    mWords[6] = (int) (dw3);
    dw3 >>>= 32;
    dw3 += (mWords[7] & 0x0FFFFFFFFL) + w * (paramWords[4] & 0x0FFFFFFFFL);
    mWords[7] = (int) (dw3);
    dw3 >>>= 32;
    dw3 += (mWords[8] & 0x0FFFFFFFFL) + w * (paramWords[5] & 0x0FFFFFFFFL);
    mWords[8] = (int) (dw3);
    dw3 >>>= 32;
    dw3 += (mWords[9] & 0x0FFFFFFFFL) + w * (paramWords[6] & 0x0FFFFFFFFL);
    mWords[9] = (int) (dw3);
    dw3 >>>= 32;
    dw3 += (mWords[10] & 0x0FFFFFFFFL) + w * (paramWords[7] & 0x0FFFFFFFFL);
    mWords[10] = (int) (dw3);
    dw3 >>>= 32;
    dw3 += (mWords[11] & 0x0FFFFFFFFL) + w * (paramWords[8] & 0x0FFFFFFFFL);
    mWords[11] = (int) (dw3);
    dw3 >>>= 32;
    dw3 += (mWords[12] & 0x0FFFFFFFFL) + w * (paramWords[9] & 0x0FFFFFFFFL);
    mWords[12] = (int) (dw3);
    dw3 >>>= 32;
    dw3 += (mWords[13] & 0x0FFFFFFFFL) + w * (paramWords[10] & 0x0FFFFFFFFL);
    mWords[13] = (int) (dw3);
    dw3 >>>= 32;
    dw3 += (mWords[14] & 0x0FFFFFFFFL) + w * (paramWords[11] & 0x0FFFFFFFFL);
    mWords[14] = (int) (dw3);
    mWords[15] = (int) (dw3 >>> 32);
    long dw4 = 0;
    w = (words[4] & 0x0FFFFFFFFL);
    dw4 += (mWords[4] & 0x0FFFFFFFFL) + (w * (paramWords[0] & 0x0FFFFFFFFL));
    mWords[4] = (int) (dw4);
    dw4 >>>= 32;
    dw4 += (mWords[5] & 0x0FFFFFFFFL) + w * (paramWords[1] & 0x0FFFFFFFFL);
    mWords[5] = (int) (dw4);
    dw4 >>>= 32;
    dw4 += (mWords[6] & 0x0FFFFFFFFL) + w * (paramWords[2] & 0x0FFFFFFFFL);
    mWords[6] = (int) (dw4);
    dw4 >>>= 32;
    dw4 += (mWords[7] & 0x0FFFFFFFFL) + w * (paramWords[3] & 0x0FFFFFFFFL);
    mWords[7] = (int) (dw4);
    dw4 >>>= 32;
    dw4 += (mWords[8] & 0x0FFFFFFFFL) + w * (paramWords[4] & 0x0FFFFFFFFL);
    mWords[8] = (int) (dw4);
    dw4 >>>= 32;
    dw4 += (mWords[9] & 0x0FFFFFFFFL) + w * (paramWords[5] & 0x0FFFFFFFFL);
    mWords[9] = (int) (dw4);
    dw4 >>>= 32;
    dw4 += (mWords[10] & 0x0FFFFFFFFL) + w * (paramWords[6] & 0x0FFFFFFFFL);
    mWords[10] = (int) (dw4);
    dw4 >>>= 32;
    dw4 += (mWords[11] & 0x0FFFFFFFFL) + w * (paramWords[7] & 0x0FFFFFFFFL);
    mWords[11] = (int) (dw4);
    dw4 >>>= 32;
    dw4 += (mWords[12] & 0x0FFFFFFFFL) + w * (paramWords[8] & 0x0FFFFFFFFL);
    mWords[12] = (int) (dw4);
    dw4 >>>= 32;
    dw4 += (mWords[13] & 0x0FFFFFFFFL) + w * (paramWords[9] & 0x0FFFFFFFFL);
    mWords[13] = (int) (dw4);
    dw4 >>>= 32;
    dw4 += (mWords[14] & 0x0FFFFFFFFL) + w * (paramWords[10] & 0x0FFFFFFFFL);
    mWords[14] = (int) (dw4);
    dw4 >>>= 32;
    dw4 += (mWords[15] & 0x0FFFFFFFFL) + w * (paramWords[11] & 0x0FFFFFFFFL);
    mWords[15] = (int) (dw4);
    mWords[16] = (int) (dw4 >>> 32);
    long dw5 = 0;
    w = (words[5] & 0x0FFFFFFFFL);
    dw5 += (mWords[5] & 0x0FFFFFFFFL) + (w * (paramWords[0] & 0x0FFFFFFFFL));
    mWords[5] = (int) (dw5);
    dw5 >>>= 32;
    dw5 += (mWords[6] & 0x0FFFFFFFFL) + w * (paramWords[1] & 0x0FFFFFFFFL);
    mWords[6] = (int) (dw5);
    dw5 >>>= 32;
    dw5 += (mWords[7] & 0x0FFFFFFFFL) + w * (paramWords[2] & 0x0FFFFFFFFL);
    mWords[7] = (int) (dw5);
    dw5 >>>= 32;
    dw5 += (mWords[8] & 0x0FFFFFFFFL) + w * (paramWords[3] & 0x0FFFFFFFFL);
    mWords[8] = (int) (dw5);
    dw5 >>>= 32;
    dw5 += (mWords[9] & 0x0FFFFFFFFL) + w * (paramWords[4] & 0x0FFFFFFFFL);
    mWords[9] = (int) (dw5);
    dw5 >>>= 32;
    dw5 += (mWords[10] & 0x0FFFFFFFFL) + w * (paramWords[5] & 0x0FFFFFFFFL);
    mWords[10] = (int) (dw5);
    dw5 >>>= 32;
    dw5 += (mWords[11] & 0x0FFFFFFFFL) + w * (paramWords[6] & 0x0FFFFFFFFL);
    mWords[11] = (int) (dw5);
    dw5 >>>= 32;
    dw5 += (mWords[12] & 0x0FFFFFFFFL) + w * (paramWords[7] & 0x0FFFFFFFFL);
    mWords[12] = (int) (dw5);
    dw5 >>>= 32;
    dw5 += (mWords[13] & 0x0FFFFFFFFL) + w * (paramWords[8] & 0x0FFFFFFFFL);
    mWords[13] = (int) (dw5);
    dw5 >>>= 32;
    dw5 += (mWords[14] & 0x0FFFFFFFFL) + w * (paramWords[9] & 0x0FFFFFFFFL);
    mWords[14] = (int) (dw5);
    dw5 >>>= 32;
    dw5 += (mWords[15] & 0x0FFFFFFFFL) + w * (paramWords[10] & 0x0FFFFFFFFL);
    mWords[15] = (int) (dw5);
    dw5 >>>= 32;
    dw5 += (mWords[16] & 0x0FFFFFFFFL) + w * (paramWords[11] & 0x0FFFFFFFFL);
    mWords[16] = (int) (dw5);
    mWords[17] = (int) (dw5 >>> 32);
    long dw6 = 0;
    w = (words[6] & 0x0FFFFFFFFL);
    dw6 += (mWords[6] & 0x0FFFFFFFFL) + (w * (paramWords[0] & 0x0FFFFFFFFL));
    mWords[6] = (int) (dw6);
    dw6 >>>= 32;
    dw6 += (mWords[7] & 0x0FFFFFFFFL) + w * (paramWords[1] & 0x0FFFFFFFFL);
    mWords[7] = (int) (dw6);
    dw6 >>>= 32;
    dw6 += (mWords[8] & 0x0FFFFFFFFL) + w * (paramWords[2] & 0x0FFFFFFFFL);
    mWords[8] = (int) (dw6);
    dw6 >>>= 32;
    dw6 += (mWords[9] & 0x0FFFFFFFFL) + w * (paramWords[3] & 0x0FFFFFFFFL);
    mWords[9] = (int) (dw6);
    dw6 >>>= 32;
    dw6 += (mWords[10] & 0x0FFFFFFFFL) + w * (paramWords[4] & 0x0FFFFFFFFL);
    mWords[10] = (int) (dw6);
    dw6 >>>= 32;
    dw6 += (mWords[11] & 0x0FFFFFFFFL) + w * (paramWords[5] & 0x0FFFFFFFFL);
    mWords[11] = (int) (dw6);
    dw6 >>>= 32;
    dw6 += (mWords[12] & 0x0FFFFFFFFL) + w * (paramWords[6] & 0x0FFFFFFFFL);
    mWords[12] = (int) (dw6);
    dw6 >>>= 32;
    dw6 += (mWords[13] & 0x0FFFFFFFFL) + w * (paramWords[7] & 0x0FFFFFFFFL);
    mWords[13] = (int) (dw6);
    dw6 >>>= 32;
    dw6 += (mWords[14] & 0x0FFFFFFFFL) + w * (paramWords[8] & 0x0FFFFFFFFL);
    mWords[14] = (int) (dw6);
    dw6 >>>= 32;
    dw6 += (mWords[15] & 0x0FFFFFFFFL) + w * (paramWords[9] & 0x0FFFFFFFFL);
    mWords[15] = (int) (dw6);
    dw6 >>>= 32;
    dw6 += (mWords[16] & 0x0FFFFFFFFL) + w * (paramWords[10] & 0x0FFFFFFFFL);
    mWords[16] = (int) (dw6);
    dw6 >>>= 32;
    dw6 += (mWords[17] & 0x0FFFFFFFFL) + w * (paramWords[11] & 0x0FFFFFFFFL);
    mWords[17] = (int) (dw6);
    mWords[18] = (int) (dw6 >>> 32);
    long dw7 = 0;
    w = (words[7] & 0x0FFFFFFFFL);
    dw7 += (mWords[7] & 0x0FFFFFFFFL) + (w * (paramWords[0] & 0x0FFFFFFFFL));
    mWords[7] = (int) (dw7);
    dw7 >>>= 32;
    dw7 += (mWords[8] & 0x0FFFFFFFFL) + w * (paramWords[1] & 0x0FFFFFFFFL);
    mWords[8] = (int) (dw7);
    dw7 >>>= 32;
    dw7 += (mWords[9] & 0x0FFFFFFFFL) + w * (paramWords[2] & 0x0FFFFFFFFL);
    mWords[9] = (int) (dw7);
    dw7 >>>= 32;
    dw7 += (mWords[10] & 0x0FFFFFFFFL) + w * (paramWords[3] & 0x0FFFFFFFFL);
    mWords[10] = (int) (dw7);
    dw7 >>>= 32;
    dw7 += (mWords[11] & 0x0FFFFFFFFL) + w * (paramWords[4] & 0x0FFFFFFFFL);
    mWords[11] = (int) (dw7);
    dw7 >>>= 32;
    dw7 += (mWords[12] & 0x0FFFFFFFFL) + w * (paramWords[5] & 0x0FFFFFFFFL);
    mWords[12] = (int) (dw7);
    dw7 >>>= 32;
    dw7 += (mWords[13] & 0x0FFFFFFFFL) + w * (paramWords[6] & 0x0FFFFFFFFL);
    mWords[13] = (int) (dw7);
    dw7 >>>= 32;
    dw7 += (mWords[14] & 0x0FFFFFFFFL) + w * (paramWords[7] & 0x0FFFFFFFFL);
    mWords[14] = (int) (dw7);
    dw7 >>>= 32;
    dw7 += (mWords[15] & 0x0FFFFFFFFL) + w * (paramWords[8] & 0x0FFFFFFFFL);
    mWords[15] = (int) (dw7);
    dw7 >>>= 32;
    dw7 += (mWords[16] & 0x0FFFFFFFFL) + w * (paramWords[9] & 0x0FFFFFFFFL);
    mWords[16] = (int) (dw7);
    dw7 >>>= 32;
    dw7 += (mWords[17] & 0x0FFFFFFFFL) + w * (paramWords[10] & 0x0FFFFFFFFL);
    mWords[17] = (int) (dw7);
    dw7 >>>= 32;
    dw7 += (mWords[18] & 0x0FFFFFFFFL) + w * (paramWords[11] & 0x0FFFFFFFFL);
    mWords[18] = (int) (dw7);
    mWords[19] = (int) (dw7 >>> 32);
    long dw8 = 0;
    w = (words[8] & 0x0FFFFFFFFL);
    dw8 += (mWords[8] & 0x0FFFFFFFFL) + (w * (paramWords[0] & 0x0FFFFFFFFL));
    mWords[8] = (int) (dw8);
    dw8 >>>= 32;
    dw8 += (mWords[9] & 0x0FFFFFFFFL) + w * (paramWords[1] & 0x0FFFFFFFFL);
    mWords[9] = (int) (dw8);
    dw8 >>>= 32;
    dw8 += (mWords[10] & 0x0FFFFFFFFL) + w * (paramWords[2] & 0x0FFFFFFFFL);
    mWords[10] = (int) (dw8);
    dw8 >>>= 32;
    dw8 += (mWords[11] & 0x0FFFFFFFFL) + w * (paramWords[3] & 0x0FFFFFFFFL);
    mWords[11] = (int) (dw8);
    dw8 >>>= 32;
    dw8 += (mWords[12] & 0x0FFFFFFFFL) + w * (paramWords[4] & 0x0FFFFFFFFL);
    mWords[12] = (int) (dw8);
    dw8 >>>= 32;
    dw8 += (mWords[13] & 0x0FFFFFFFFL) + w * (paramWords[5] & 0x0FFFFFFFFL);
    mWords[13] = (int) (dw8);
    dw8 >>>= 32;
    dw8 += (mWords[14] & 0x0FFFFFFFFL) + w * (paramWords[6] & 0x0FFFFFFFFL);
    mWords[14] = (int) (dw8);
    dw8 >>>= 32;
    dw8 += (mWords[15] & 0x0FFFFFFFFL) + w * (paramWords[7] & 0x0FFFFFFFFL);
    mWords[15] = (int) (dw8);
    dw8 >>>= 32;
    dw8 += (mWords[16] & 0x0FFFFFFFFL) + w * (paramWords[8] & 0x0FFFFFFFFL);
    mWords[16] = (int) (dw8);
    dw8 >>>= 32;
    dw8 += (mWords[17] & 0x0FFFFFFFFL) + w * (paramWords[9] & 0x0FFFFFFFFL);
    mWords[17] = (int) (dw8);
    dw8 >>>= 32;
    dw8 += (mWords[18] & 0x0FFFFFFFFL) + w * (paramWords[10] & 0x0FFFFFFFFL);
    mWords[18] = (int) (dw8);
    dw8 >>>= 32;
    dw8 += (mWords[19] & 0x0FFFFFFFFL) + w * (paramWords[11] & 0x0FFFFFFFFL);
    mWords[19] = (int) (dw8);
    mWords[20] = (int) (dw8 >>> 32);
    long dw9 = 0;
    w = (words[9] & 0x0FFFFFFFFL);
    dw9 += (mWords[9] & 0x0FFFFFFFFL) + (w * (paramWords[0] & 0x0FFFFFFFFL));
    mWords[9] = (int) (dw9);
    dw9 >>>= 32;
    dw9 += (mWords[10] & 0x0FFFFFFFFL) + w * (paramWords[1] & 0x0FFFFFFFFL);
    mWords[10] = (int) (dw9);
    dw9 >>>= 32;
    dw9 += (mWords[11] & 0x0FFFFFFFFL) + w * (paramWords[2] & 0x0FFFFFFFFL);
    mWords[11] = (int) (dw9);
    dw9 >>>= 32;
    dw9 += (mWords[12] & 0x0FFFFFFFFL) + w * (paramWords[3] & 0x0FFFFFFFFL);
    mWords[12] = (int) (dw9);
    dw9 >>>= 32;
    dw9 += (mWords[13] & 0x0FFFFFFFFL) + w * (paramWords[4] & 0x0FFFFFFFFL);
    mWords[13] = (int) (dw9);
    dw9 >>>= 32;
    dw9 += (mWords[14] & 0x0FFFFFFFFL) + w * (paramWords[5] & 0x0FFFFFFFFL);
    mWords[14] = (int) (dw9);
    dw9 >>>= 32;
    dw9 += (mWords[15] & 0x0FFFFFFFFL) + w * (paramWords[6] & 0x0FFFFFFFFL);
    mWords[15] = (int) (dw9);
    dw9 >>>= 32;
    dw9 += (mWords[16] & 0x0FFFFFFFFL) + w * (paramWords[7] & 0x0FFFFFFFFL);
    mWords[16] = (int) (dw9);
    dw9 >>>= 32;
    dw9 += (mWords[17] & 0x0FFFFFFFFL) + w * (paramWords[8] & 0x0FFFFFFFFL);
    mWords[17] = (int) (dw9);
    dw9 >>>= 32;
    dw9 += (mWords[18] & 0x0FFFFFFFFL) + w * (paramWords[9] & 0x0FFFFFFFFL);
    mWords[18] = (int) (dw9);
    dw9 >>>= 32;
    dw9 += (mWords[19] & 0x0FFFFFFFFL) + w * (paramWords[10] & 0x0FFFFFFFFL);
    mWords[19] = (int) (dw9);
    dw9 >>>= 32;
    dw9 += (mWords[20] & 0x0FFFFFFFFL) + w * (paramWords[11] & 0x0FFFFFFFFL);
    mWords[20] = (int) (dw9);
    mWords[21] = (int) (dw9 >>> 32);
    long dw10 = 0;
    w = (words[10] & 0x0FFFFFFFFL);
    dw10 += (mWords[10] & 0x0FFFFFFFFL) + (w * (paramWords[0] & 0x0FFFFFFFFL));
    mWords[10] = (int) (dw10);
    dw10 >>>= 32;
    dw10 += (mWords[11] & 0x0FFFFFFFFL) + w * (paramWords[1] & 0x0FFFFFFFFL);
    mWords[11] = (int) (dw10);
    dw10 >>>= 32;
    dw10 += (mWords[12] & 0x0FFFFFFFFL) + w * (paramWords[2] & 0x0FFFFFFFFL);
    mWords[12] = (int) (dw10);
    dw10 >>>= 32;
    dw10 += (mWords[13] & 0x0FFFFFFFFL) + w * (paramWords[3] & 0x0FFFFFFFFL);
    mWords[13] = (int) (dw10);
    dw10 >>>= 32;
    dw10 += (mWords[14] & 0x0FFFFFFFFL) + w * (paramWords[4] & 0x0FFFFFFFFL);
    mWords[14] = (int) (dw10);
    dw10 >>>= 32;
    dw10 += (mWords[15] & 0x0FFFFFFFFL) + w * (paramWords[5] & 0x0FFFFFFFFL);
    mWords[15] = (int) (dw10);
    dw10 >>>= 32;
    dw10 += (mWords[16] & 0x0FFFFFFFFL) + w * (paramWords[6] & 0x0FFFFFFFFL);
    mWords[16] = (int) (dw10);
    dw10 >>>= 32;
    dw10 += (mWords[17] & 0x0FFFFFFFFL) + w * (paramWords[7] & 0x0FFFFFFFFL);
    mWords[17] = (int) (dw10);
    dw10 >>>= 32;
    dw10 += (mWords[18] & 0x0FFFFFFFFL) + w * (paramWords[8] & 0x0FFFFFFFFL);
    mWords[18] = (int) (dw10);
    dw10 >>>= 32;
    dw10 += (mWords[19] & 0x0FFFFFFFFL) + w * (paramWords[9] & 0x0FFFFFFFFL);
    mWords[19] = (int) (dw10);
    dw10 >>>= 32;
    dw10 += (mWords[20] & 0x0FFFFFFFFL) + w * (paramWords[10] & 0x0FFFFFFFFL);
    mWords[20] = (int) (dw10);
    dw10 >>>= 32;
    dw10 += (mWords[21] & 0x0FFFFFFFFL) + w * (paramWords[11] & 0x0FFFFFFFFL);
    mWords[21] = (int) (dw10);
    mWords[22] = (int) (dw10 >>> 32);
    long dw11 = 0;
    // Last row; its final carry fills mWords[23] and completes the 768-bit product of two 384-bit
    // values.
    w = (words[11] & 0x0FFFFFFFFL);
    dw11 += (mWords[11] & 0x0FFFFFFFFL) + (w * (paramWords[0] & 0x0FFFFFFFFL));
    mWords[11] = (int) (dw11);
    dw11 >>>= 32;
    dw11 += (mWords[12] & 0x0FFFFFFFFL) + w * (paramWords[1] & 0x0FFFFFFFFL);
    mWords[12] = (int) (dw11);
    dw11 >>>= 32;
    dw11 += (mWords[13] & 0x0FFFFFFFFL) + w * (paramWords[2] & 0x0FFFFFFFFL);
    mWords[13] = (int) (dw11);
    dw11 >>>= 32;
    dw11 += (mWords[14] & 0x0FFFFFFFFL) + w * (paramWords[3] & 0x0FFFFFFFFL);
    mWords[14] = (int) (dw11);
    dw11 >>>= 32;
    dw11 += (mWords[15] & 0x0FFFFFFFFL) + w * (paramWords[4] & 0x0FFFFFFFFL);
    mWords[15] = (int) (dw11);
    dw11 >>>= 32;
    dw11 += (mWords[16] & 0x0FFFFFFFFL) + w * (paramWords[5] & 0x0FFFFFFFFL);
    mWords[16] = (int) (dw11);
    dw11 >>>= 32;
    dw11 += (mWords[17] & 0x0FFFFFFFFL) + w * (paramWords[6] & 0x0FFFFFFFFL);
    mWords[17] = (int) (dw11);
    dw11 >>>= 32;
    dw11 += (mWords[18] & 0x0FFFFFFFFL) + w * (paramWords[7] & 0x0FFFFFFFFL);
    mWords[18] = (int) (dw11);
    dw11 >>>= 32;
    dw11 += (mWords[19] & 0x0FFFFFFFFL) + w * (paramWords[8] & 0x0FFFFFFFFL);
    mWords[19] = (int) (dw11);
    dw11 >>>= 32;
    dw11 += (mWords[20] & 0x0FFFFFFFFL) + w * (paramWords[9] & 0x0FFFFFFFFL);
    mWords[20] = (int) (dw11);
    dw11 >>>= 32;
    dw11 += (mWords[21] & 0x0FFFFFFFFL) + w * (paramWords[10] & 0x0FFFFFFFFL);
    mWords[21] = (int) (dw11);
    dw11 >>>= 32;
    dw11 += (mWords[22] & 0x0FFFFFFFFL) + w * (paramWords[11] & 0x0FFFFFFFFL);
    mWords[22] = (int) (dw11);
    mWords[23] = (int) (dw11 >>> 32);
    
    // into now owns a 24-word array. The array it held before is left untouched, and anyone still
    // sharing it keeps the old value.
    into.words = mWords; 
  }
  
  @Override
  public final void multiplyAssign(WordInteger other) {
    // The cast throws ClassCastException unless other is an Element384. On success this holds the
    // 24-word product.
    multiplyInto(this, this, (Element384)other);
  }

  /**
   * Squares the low 12 words of t into a new 24-word array for c, which may be t itself. Each
   * cross product t[i]*t[j] with i < j is computed once, then doubled and added to the squares
   * t[k]^2. That takes about half the multiplications of multiplyInto.
   */
  private static void squareInto(final Element384 c, final Element384 t) {
    int[] tWords = t.words;
    // A new 24-word array, so reading tWords stays valid even when c is t.
    int[] mWords = new int[24];
    // cross products first
    long dw0 = 0;
    // Row 0 holds t0*tj for j >= 1, placed at word j, so mWords[0] is still zero after the first
    // phase.
    long w = (tWords[0] & 0x0FFFFFFFFL);
    dw0 += w * (tWords[1] & 0x0FFFFFFFFL);
    mWords[1] = (int) (dw0);
    dw0 >>>= 32;
    dw0 += w * (tWords[2] & 0x0FFFFFFFFL);
    mWords[2] = (int) (dw0);
    dw0 >>>= 32;
    dw0 += w * (tWords[3] & 0x0FFFFFFFFL);
    mWords[3] = (int) (dw0);
    dw0 >>>= 32;
    dw0 += w * (tWords[4] & 0x0FFFFFFFFL);
    mWords[4] = (int) (dw0);
    dw0 >>>= 32;
    dw0 += w * (tWords[5] & 0x0FFFFFFFFL);
    mWords[5] = (int) (dw0);
    dw0 >>>= 32;
    dw0 += w * (tWords[6] & 0x0FFFFFFFFL);
    mWords[6] = (int) (dw0);
    dw0 >>>= 32;
    dw0 += w * (tWords[7] & 0x0FFFFFFFFL);
    mWords[7] = (int) (dw0);
    dw0 >>>= 32;
    dw0 += w * (tWords[8] & 0x0FFFFFFFFL);
    mWords[8] = (int) (dw0);
    dw0 >>>= 32;
    dw0 += w * (tWords[9] & 0x0FFFFFFFFL);
    mWords[9] = (int) (dw0);
    dw0 >>>= 32;
    dw0 += w * (tWords[10] & 0x0FFFFFFFFL);
    mWords[10] = (int) (dw0);
    dw0 >>>= 32;
    dw0 += w * (tWords[11] & 0x0FFFFFFFFL);
    mWords[11] = (int) (dw0);
    mWords[12] = (int) (dw0 >>> 32);
    long dw1 = 0;
    // Row i starts at word 2i+1, the weight of t[i]*t[i+1]. It adds into what earlier rows left
    // there and puts its final carry at word i+12.
    w = (tWords[1] & 0x0FFFFFFFFL);
    dw1 += (mWords[3] & 0x0FFFFFFFFL) + w * (tWords[2] & 0x0FFFFFFFFL);
    mWords[3] = (int) (dw1);
    dw1 >>>= 32;
    dw1 += (mWords[4] & 0x0FFFFFFFFL) + w * (tWords[3] & 0x0FFFFFFFFL);
    mWords[4] = (int) (dw1);
    dw1 >>>= 32;
    dw1 += (mWords[5] & 0x0FFFFFFFFL) + w * (tWords[4] & 0x0FFFFFFFFL);
    mWords[5] = (int) (dw1);
    dw1 >>>= 32;
    dw1 += (mWords[6] & 0x0FFFFFFFFL) + w * (tWords[5] & 0x0FFFFFFFFL);
    mWords[6] = (int) (dw1);
    dw1 >>>= 32;
    dw1 += (mWords[7] & 0x0FFFFFFFFL) + w * (tWords[6] & 0x0FFFFFFFFL);
    mWords[7] = (int) (dw1);
    dw1 >>>= 32;
    dw1 += (mWords[8] & 0x0FFFFFFFFL) + w * (tWords[7] & 0x0FFFFFFFFL);
    mWords[8] = (int) (dw1);
    dw1 >>>= 32;
    dw1 += (mWords[9] & 0x0FFFFFFFFL) + w * (tWords[8] & 0x0FFFFFFFFL);
    mWords[9] = (int) (dw1);
    dw1 >>>= 32;
    dw1 += (mWords[10] & 0x0FFFFFFFFL) + w * (tWords[9] & 0x0FFFFFFFFL);
    mWords[10] = (int) (dw1);
    dw1 >>>= 32;
    dw1 += (mWords[11] & 0x0FFFFFFFFL) + w * (tWords[10] & 0x0FFFFFFFFL);
    mWords[11] = (int) (dw1);
    dw1 >>>= 32;
    dw1 += (mWords[12] & 0x0FFFFFFFFL) + w * (tWords[11] & 0x0FFFFFFFFL);
    mWords[12] = (int) (dw1);
    mWords[13] = (int) (dw1 >>> 32);
    long dw2 = 0;
    w = (tWords[2] & 0x0FFFFFFFFL);
    dw2 += (mWords[5] & 0x0FFFFFFFFL) + w * (tWords[3] & 0x0FFFFFFFFL);
    mWords[5] = (int) (dw2);
    dw2 >>>= 32;
    dw2 += (mWords[6] & 0x0FFFFFFFFL) + w * (tWords[4] & 0x0FFFFFFFFL);
    mWords[6] = (int) (dw2);
    dw2 >>>= 32;
    dw2 += (mWords[7] & 0x0FFFFFFFFL) + w * (tWords[5] & 0x0FFFFFFFFL);
    mWords[7] = (int) (dw2);
    dw2 >>>= 32;
    dw2 += (mWords[8] & 0x0FFFFFFFFL) + w * (tWords[6] & 0x0FFFFFFFFL);
    mWords[8] = (int) (dw2);
    dw2 >>>= 32;
    dw2 += (mWords[9] & 0x0FFFFFFFFL) + w * (tWords[7] & 0x0FFFFFFFFL);
    mWords[9] = (int) (dw2);
    dw2 >>>= 32;
    dw2 += (mWords[10] & 0x0FFFFFFFFL) + w * (tWords[8] & 0x0FFFFFFFFL);
    mWords[10] = (int) (dw2);
    dw2 >>>= 32;
    dw2 += (mWords[11] & 0x0FFFFFFFFL) + w * (tWords[9] & 0x0FFFFFFFFL);
    mWords[11] = (int) (dw2);
    dw2 >>>= 32;
    dw2 += (mWords[12] & 0x0FFFFFFFFL) + w * (tWords[10] & 0x0FFFFFFFFL);
    mWords[12] = (int) (dw2);
    dw2 >>>= 32;
    dw2 += (mWords[13] & 0x0FFFFFFFFL) + w * (tWords[11] & 0x0FFFFFFFFL);
    mWords[13] = (int) (dw2);
    mWords[14] = (int) (dw2 >>> 32);
    long dw3 = 0;
    w = (tWords[3] & 0x0FFFFFFFFL);
    dw3 += (mWords[7] & 0x0FFFFFFFFL) + w * (tWords[4] & 0x0FFFFFFFFL);
    mWords[7] = (int) (dw3);
    dw3 >>>= 32;
    dw3 += (mWords[8] & 0x0FFFFFFFFL) + w * (tWords[5] & 0x0FFFFFFFFL);
    mWords[8] = (int) (dw3);
    dw3 >>>= 32;
    dw3 += (mWords[9] & 0x0FFFFFFFFL) + w * (tWords[6] & 0x0FFFFFFFFL);
    mWords[9] = (int) (dw3);
    dw3 >>>= 32;
    dw3 += (mWords[10] & 0x0FFFFFFFFL) + w * (tWords[7] & 0x0FFFFFFFFL);
    mWords[10] = (int) (dw3);
    dw3 >>>= 32;
    dw3 += (mWords[11] & 0x0FFFFFFFFL) + w * (tWords[8] & 0x0FFFFFFFFL);
    mWords[11] = (int) (dw3);
    dw3 >>>= 32;
    dw3 += (mWords[12] & 0x0FFFFFFFFL) + w * (tWords[9] & 0x0FFFFFFFFL);
    mWords[12] = (int) (dw3);
    dw3 >>>= 32;
    dw3 += (mWords[13] & 0x0FFFFFFFFL) + w * (tWords[10] & 0x0FFFFFFFFL);
    mWords[13] = (int) (dw3);
    dw3 >>>= 32;
    dw3 += (mWords[14] & 0x0FFFFFFFFL) + w * (tWords[11] & 0x0FFFFFFFFL);
    mWords[14] = (int) (dw3);
    mWords[15] = (int) (dw3 >>> 32);
    long dw4 = 0;
    w = (tWords[4] & 0x0FFFFFFFFL);
    dw4 += (mWords[9] & 0x0FFFFFFFFL) + w * (tWords[5] & 0x0FFFFFFFFL);
    mWords[9] = (int) (dw4);
    dw4 >>>= 32;
    dw4 += (mWords[10] & 0x0FFFFFFFFL) + w * (tWords[6] & 0x0FFFFFFFFL);
    mWords[10] = (int) (dw4);
    dw4 >>>= 32;
    dw4 += (mWords[11] & 0x0FFFFFFFFL) + w * (tWords[7] & 0x0FFFFFFFFL);
    mWords[11] = (int) (dw4);
    dw4 >>>= 32;
    dw4 += (mWords[12] & 0x0FFFFFFFFL) + w * (tWords[8] & 0x0FFFFFFFFL);
    mWords[12] = (int) (dw4);
    dw4 >>>= 32;
    dw4 += (mWords[13] & 0x0FFFFFFFFL) + w * (tWords[9] & 0x0FFFFFFFFL);
    mWords[13] = (int) (dw4);
    dw4 >>>= 32;
    dw4 += (mWords[14] & 0x0FFFFFFFFL) + w * (tWords[10] & 0x0FFFFFFFFL);
    mWords[14] = (int) (dw4);
    dw4 >>>= 32;
    dw4 += (mWords[15] & 0x0FFFFFFFFL) + w * (tWords[11] & 0x0FFFFFFFFL);
    mWords[15] = (int) (dw4);
    mWords[16] = (int) (dw4 >>> 32);
    long dw5 = 0;
    w = (tWords[5] & 0x0FFFFFFFFL);
    dw5 += (mWords[11] & 0x0FFFFFFFFL) + w * (tWords[6] & 0x0FFFFFFFFL);
    mWords[11] = (int) (dw5);
    dw5 >>>= 32;
    dw5 += (mWords[12] & 0x0FFFFFFFFL) + w * (tWords[7] & 0x0FFFFFFFFL);
    mWords[12] = (int) (dw5);
    dw5 >>>= 32;
    dw5 += (mWords[13] & 0x0FFFFFFFFL) + w * (tWords[8] & 0x0FFFFFFFFL);
    mWords[13] = (int) (dw5);
    dw5 >>>= 32;
    dw5 += (mWords[14] & 0x0FFFFFFFFL) + w * (tWords[9] & 0x0FFFFFFFFL);
    mWords[14] = (int) (dw5);
    dw5 >>>= 32;
    dw5 += (mWords[15] & 0x0FFFFFFFFL) + w * (tWords[10] & 0x0FFFFFFFFL);
    mWords[15] = (int) (dw5);
    dw5 >>>= 32;
    dw5 += (mWords[16] & 0x0FFFFFFFFL) + w * (tWords[11] & 0x0FFFFFFFFL);
    mWords[16] = (int) (dw5);
    mWords[17] = (int) (dw5 >>> 32);
    long dw6 = 0;
    w = (tWords[6] & 0x0FFFFFFFFL);
    dw6 += (mWords[13] & 0x0FFFFFFFFL) + w * (tWords[7] & 0x0FFFFFFFFL);
    mWords[13] = (int) (dw6);
    dw6 >>>= 32;
    dw6 += (mWords[14] & 0x0FFFFFFFFL) + w * (tWords[8] & 0x0FFFFFFFFL);
    mWords[14] = (int) (dw6);
    dw6 >>>= 32;
    dw6 += (mWords[15] & 0x0FFFFFFFFL) + w * (tWords[9] & 0x0FFFFFFFFL);
    mWords[15] = (int) (dw6);
    dw6 >>>= 32;
    dw6 += (mWords[16] & 0x0FFFFFFFFL) + w * (tWords[10] & 0x0FFFFFFFFL);
    mWords[16] = (int) (dw6);
    dw6 >>>= 32;
    dw6 += (mWords[17] & 0x0FFFFFFFFL) + w * (tWords[11] & 0x0FFFFFFFFL);
    mWords[17] = (int) (dw6);
    mWords[18] = (int) (dw6 >>> 32);
    long dw7 = 0;
    w = (tWords[7] & 0x0FFFFFFFFL);
    dw7 += (mWords[15] & 0x0FFFFFFFFL) + w * (tWords[8] & 0x0FFFFFFFFL);
    mWords[15] = (int) (dw7);
    dw7 >>>= 32;
    dw7 += (mWords[16] & 0x0FFFFFFFFL) + w * (tWords[9] & 0x0FFFFFFFFL);
    mWords[16] = (int) (dw7);
    dw7 >>>= 32;
    dw7 += (mWords[17] & 0x0FFFFFFFFL) + w * (tWords[10] & 0x0FFFFFFFFL);
    mWords[17] = (int) (dw7);
    dw7 >>>= 32;
    dw7 += (mWords[18] & 0x0FFFFFFFFL) + w * (tWords[11] & 0x0FFFFFFFFL);
    mWords[18] = (int) (dw7);
    mWords[19] = (int) (dw7 >>> 32);
    long dw8 = 0;
    w = (tWords[8] & 0x0FFFFFFFFL);
    dw8 += (mWords[17] & 0x0FFFFFFFFL) + w * (tWords[9] & 0x0FFFFFFFFL);
    mWords[17] = (int) (dw8);
    dw8 >>>= 32;
    dw8 += (mWords[18] & 0x0FFFFFFFFL) + w * (tWords[10] & 0x0FFFFFFFFL);
    mWords[18] = (int) (dw8);
    dw8 >>>= 32;
    dw8 += (mWords[19] & 0x0FFFFFFFFL) + w * (tWords[11] & 0x0FFFFFFFFL);
    mWords[19] = (int) (dw8);
    mWords[20] = (int) (dw8 >>> 32);
    long dw9 = 0;
    w = (tWords[9] & 0x0FFFFFFFFL);
    dw9 += (mWords[19] & 0x0FFFFFFFFL) + w * (tWords[10] & 0x0FFFFFFFFL);
    mWords[19] = (int) (dw9);
    dw9 >>>= 32;
    dw9 += (mWords[20] & 0x0FFFFFFFFL) + w * (tWords[11] & 0x0FFFFFFFFL);
    mWords[20] = (int) (dw9);
    mWords[21] = (int) (dw9 >>> 32);
    long dw10 = 0;
    w = (tWords[10] & 0x0FFFFFFFFL);
    // The last cross product t10*t11 lands in words 21 and 22. After the first phase mWords[0] and
    // mWords[23] are still zero, which the doubling pass relies on.
    dw10 += (mWords[21] & 0x0FFFFFFFFL) + w * (tWords[11] & 0x0FFFFFFFFL);
    mWords[21] = (int) (dw10);
    mWords[22] = (int) (dw10 >>> 32);
    // double the cross products and add the squares; the bit shifted in comes from the word before it was overwritten
    w = (tWords[0] & 0x0FFFFFFFFL);
    // The doubling pass walks words 0..23 once. Even word 2k gets t[k]^2 plus its doubled
    // cross-product word, and odd word 2k+1 gets only its doubled word. The running carry links
    // all of them.
    int word = mWords[0];
    // Shift binds tighter than &, so this is (word << 1) masked to its unsigned 32-bit value. The
    // sum again fits in 64 bits: (2^32 - 1)^2 + 2^32 - 1 + carry <= 2^64 - 1.
    dw10 = w * w + (word << 1 & 0x0FFFFFFFFL);
    mWords[0] = (int) (dw10);
    dw10 >>>= 32;
    // The bit shifted out of word 0 is saved before mWords[0] is overwritten. It becomes bit 0 of
    // the doubled word 1.
    int high = word >>> 31;
    word = mWords[1];
    // No square term falls on an odd word. Only the carry and the doubled word with the bit from
    // below are added.
    dw10 += ((word << 1) | high) & 0x0FFFFFFFFL;
    mWords[1] = (int) (dw10);
    dw10 >>>= 32;
    high = word >>> 31;
    w = (tWords[1] & 0x0FFFFFFFFL);
    word = mWords[2];
    dw10 += w * w + (((word << 1) | high) & 0x0FFFFFFFFL);
    mWords[2] = (int) (dw10);
    dw10 >>>= 32;
    high = word >>> 31;
    word = mWords[3];
    dw10 += ((word << 1) | high) & 0x0FFFFFFFFL;
    mWords[3] = (int) (dw10);
    dw10 >>>= 32;
    high = word >>> 31;
    w = (tWords[2] & 0x0FFFFFFFFL);
    word = mWords[4];
    dw10 += w * w + (((word << 1) | high) & 0x0FFFFFFFFL);
    mWords[4] = (int) (dw10);
    dw10 >>>= 32;
    high = word >>> 31;
    word = mWords[5];
    dw10 += ((word << 1) | high) & 0x0FFFFFFFFL;
    mWords[5] = (int) (dw10);
    dw10 >>>= 32;
    high = word >>> 31;
    w = (tWords[3] & 0x0FFFFFFFFL);
    word = mWords[6];
    dw10 += w * w + (((word << 1) | high) & 0x0FFFFFFFFL);
    mWords[6] = (int) (dw10);
    dw10 >>>= 32;
    high = word >>> 31;
    word = mWords[7];
    dw10 += ((word << 1) | high) & 0x0FFFFFFFFL;
    mWords[7] = (int) (dw10);
    dw10 >>>= 32;
    high = word >>> 31;
    w = (tWords[4] & 0x0FFFFFFFFL);
    word = mWords[8];
    dw10 += w * w + (((word << 1) | high) & 0x0FFFFFFFFL);
    mWords[8] = (int) (dw10);
    dw10 >>>= 32;
    high = word >>> 31;
    word = mWords[9];
    dw10 += ((word << 1) | high) & 0x0FFFFFFFFL;
    mWords[9] = (int) (dw10);
    dw10 >>>= 32;
    high = word >>> 31;
    w = (tWords[5] & 0x0FFFFFFFFL);
    word = mWords[10];
    dw10 += w * w + (((word << 1) | high) & 0x0FFFFFFFFL);
    mWords[10] = (int) (dw10);
    dw10 >>>= 32;
    high = word >>> 31;
    word = mWords[11];
    dw10 += ((word << 1) | high) & 0x0FFFFFFFFL;
    mWords[11] = (int) (dw10);
    dw10 >>>= 32;
    high = word >>> 31;
    w = (tWords[6] & 0x0FFFFFFFFL);
    word = mWords[12];
    dw10 += w * w + (((word << 1) | high) & 0x0FFFFFFFFL);
    mWords[12] = (int) (dw10);
    dw10 >>>= 32;
    high = word >>> 31;
    word = mWords[13];
    dw10 += ((word << 1) | high) & 0x0FFFFFFFFL;
    mWords[13] = (int) (dw10);
    dw10 >>>= 32;
    high = word >>> 31;
    w = (tWords[7] & 0x0FFFFFFFFL);
    word = mWords[14];
    dw10 += w * w + (((word << 1) | high) & 0x0FFFFFFFFL);
    mWords[14] = (int) (dw10);
    dw10 >>>= 32;
    high = word >>> 31;
    word = mWords[15];
    dw10 += ((word << 1) | high) & 0x0FFFFFFFFL;
    mWords[15] = (int) (dw10);
    dw10 >>>= 32;
    high = word >>> 31;
    w = (tWords[8] & 0x0FFFFFFFFL);
    word = mWords[16];
    dw10 += w * w + (((word << 1) | high) & 0x0FFFFFFFFL);
    mWords[16] = (int) (dw10);
    dw10 >>>= 32;
    high = word >>> 31;
    word = mWords[17];
    dw10 += ((word << 1) | high) & 0x0FFFFFFFFL;
    mWords[17] = (int) (dw10);
    dw10 >>>= 32;
    high = word >>> 31;
    w = (tWords[9] & 0x0FFFFFFFFL);
    word = mWords[18];
    dw10 += w * w + (((word << 1) | high) & 0x0FFFFFFFFL);
    mWords[18] = (int) (dw10);
    dw10 >>>= 32;
    high = word >>> 31;
    word = mWords[19];
    dw10 += ((word << 1) | high) & 0x0FFFFFFFFL;
    mWords[19] = (int) (dw10);
    dw10 >>>= 32;
    high = word >>> 31;
    w = (tWords[10] & 0x0FFFFFFFFL);
    word = mWords[20];
    dw10 += w * w + (((word << 1) | high) & 0x0FFFFFFFFL);
    mWords[20] = (int) (dw10);
    dw10 >>>= 32;
    high = word >>> 31;
    word = mWords[21];
    dw10 += ((word << 1) | high) & 0x0FFFFFFFFL;
    mWords[21] = (int) (dw10);
    dw10 >>>= 32;
    high = word >>> 31;
    w = (tWords[11] & 0x0FFFFFFFFL);
    word = mWords[22];
    dw10 += w * w + (((word << 1) | high) & 0x0FFFFFFFFL);
    mWords[22] = (int) (dw10);
    dw10 >>>= 32;
    high = word >>> 31;
    // mWords[23] is zero from the first phase, so this stores the last carry plus the bit shifted
    // out of word 22. A square of a 384-bit value is below 2^768, so nothing is lost above word
    // 23.
    mWords[23] = (int) (dw10 + (((mWords[23] << 1) | high) & 0x0FFFFFFFFL));
    // c.words is replaced only after all reads of tWords, so squaring in place works.
    c.words = mWords;
  }

  @Override
  public final WordInteger multiplyAdd(long value, WordInteger other) {
    // Not supported for this size; any call throws UnsupportedOperationException.
    throw new UnsupportedOperationException();
  }

  @Override
  public final boolean isOne() {
    // Only words 0..11 are examined: word 0 must be 1 and words 1..11 zero. Word 12 does not
    // affect the answer.
    if (this.words[0] == 1 && this.words[1] == 0 && this.words[2] == 0 && this.words[3] == 0
        && this.words[4] == 0 && this.words[5] == 0 && this.words[6] == 0 && this.words[7] == 0
        && this.words[8] == 0 && this.words[9] == 0 && this.words[10] == 0 && this.words[11] == 0) {
      return true;
    }
    return false;
  }

  @Override
  public final boolean isZero() {
    // Tests words 0..11 for zero; word 12 is not examined.
    if (this.words[0] == 0 && this.words[1] == 0 && this.words[2] == 0 && this.words[3] == 0
        && this.words[4] == 0 && this.words[5] == 0 && this.words[6] == 0 && this.words[7] == 0
        && this.words[8] == 0 && this.words[9] == 0 && this.words[10] == 0 && this.words[11] == 0) {
      return true;
    }
    return false;
  }

  /**
   * Writes t * 2^i into c over 13 words. Bits pushed out of word 12 are lost, and the old word 12
   * of t is replaced by the top i bits of word 11. i must lie in 1..31: with i = 0, r is 32 and
   * Java's t.words[j-1] >>> 32 is a no-op, so neighbouring words would be ORed in unshifted.
   */
  private static void shiftLeftInto(final Element384 c, final Element384 t, int i) {
    // r is how far the lower word moves down so that its top i bits land at the bottom of the word
    // above.
    int r = 32 - i;
    c.words[12] = t.words[11] >>> r;
    
    // Runs from the top down. Word j reads words j and j-1 before either is overwritten, so c may
    // be the same element as t.
    for (int j = 11; j > 0; j--) {
      c.words[j] = (t.words[j] << i) | (t.words[j - 1] >>> r);
    }
    
    // Word 0 takes no bits from below; its low i bits become zero.
    c.words[0] = t.words[0] << i;
  }

  // shift the integer left by n (0 < n < 32)
  @Override
  public final void shiftLeftAssign(int i) {
    // In-place form of shiftLeftInto.
    shiftLeftInto(this, this, i);
  }

  /**
   * Shifts the low 12 words left by n bits inside a 24-word array. n >>> 5 whole words are moved,
   * and the low bits of n, taken with BIT_INDEX_MASK, give the shift within a word. The array must
   * hold 24 words and wordShift must leave wordShift + 12 inside it. For example, n = 64 gives
   * wordShift 2.
   */
  @Override
  public final void shiftLeftWideAssign(int n) {
    // only words 0 - 11 are moved; words 13 - 23 are cleared first
  
    int wordShift = n >>> 5;
    int shift = n & BIT_INDEX_MASK;
    
    // Words 13..23 are cleared first because the move writes only some of them. Any stale high
    // word would otherwise remain in the result.
    this.words[23] = 0;
    this.words[22] = 0;
    this.words[21] = 0;
    this.words[20] = 0;
    this.words[19] = 0;
    this.words[18] = 0;
    this.words[17] = 0;
    this.words[16] = 0;
    this.words[15] = 0;
    this.words[14] = 0;
    this.words[13] = 0;

    // Shift 0 needs its own branch. Otherwise carryShift would be 32, and an int >>> 32 does not
    // shift at all in Java.
    if (shift > 0) {

      int carryShift = 32 - shift;

      // Writes go from the highest destination down. Each destination index is at least its source
      // index, so every source word is read before anything overwrites it.
      this.words[wordShift+12] = this.words[11] >>> carryShift;

      this.words[wordShift+11] = ((this.words[11] << shift) | (this.words[10] >>> carryShift));
      this.words[wordShift+10] = ((this.words[10] << shift) | (this.words[9] >>> carryShift));
      this.words[wordShift+9] = ((this.words[9] << shift) | (this.words[8] >>> carryShift));
      this.words[wordShift+8] = ((this.words[8] << shift) | (this.words[7] >>> carryShift));
      this.words[wordShift+7] = ((this.words[7] << shift) | (this.words[6] >>> carryShift));
      this.words[wordShift+6] = ((this.words[6] << shift) | (this.words[5] >>> carryShift));
      this.words[wordShift+5] = ((this.words[5] << shift) | (this.words[4] >>> carryShift));
      this.words[wordShift+4] = ((this.words[4] << shift) | (this.words[3] >>> carryShift));
      this.words[wordShift+3] = ((this.words[3] << shift) | (this.words[2] >>> carryShift));
      this.words[wordShift+2] = ((this.words[2] << shift) | (this.words[1] >>> carryShift));
      this.words[wordShift+1] = ((this.words[1] << shift) | (this.words[0] >>> carryShift));

      this.words[wordShift] = this.words[0] << shift;

    }
    else {

      // A pure word move, again from the top down so sources are read first.
      this.words[wordShift+11] = this.words[11];
      this.words[wordShift+10] = this.words[10];
      this.words[wordShift+9] = this.words[9];
      this.words[wordShift+8] = this.words[8];
      this.words[wordShift+7] = this.words[7];
      this.words[wordShift+6] = this.words[6];
      this.words[wordShift+5] = this.words[5];
      this.words[wordShift+4] = this.words[4];
      this.words[wordShift+3] = this.words[3];
      this.words[wordShift+2] = this.words[2];
      this.words[wordShift+1] = this.words[1];
      this.words[wordShift+0] = this.words[0];

    }
    // The wordShift lowest words, vacated by the move, are set to zero.
    for(int j = 0; j < wordShift; j++) { this.words[j] = 0; }
  }

  /**
   * Writes 2 * t into c over 13 words, top down so c may be t. Bit 31 of each word moves into bit
   * 0 of the word above. For example, word 0 = 0x80000001 becomes 0x00000002 and adds 1 to word 1.
   * The old word 12 is dropped and becomes the top bit of word 11.
   */
  private static void doubleInto(final Element384 c, final Element384 t) {
    c.words[12] = t.words[11] >>> 31;
    c.words[11] = (t.words[11] << 1) | (t.words[10] >>> 31);
    c.words[10] = (t.words[10] << 1) | (t.words[9] >>> 31);
    c.words[9] = (t.words[9] << 1) | (t.words[8] >>> 31);
    c.words[8] = (t.words[8] << 1) | (t.words[7] >>> 31);
    c.words[7] = (t.words[7] << 1) | (t.words[6] >>> 31);
    c.words[6] = (t.words[6] << 1) | (t.words[5] >>> 31);
    c.words[5] = (t.words[5] << 1) | (t.words[4] >>> 31);
    c.words[4] = (t.words[4] << 1) | (t.words[3] >>> 31);
    c.words[3] = (t.words[3] << 1) | (t.words[2] >>> 31);
    c.words[2] = (t.words[2] << 1) | (t.words[1] >>> 31);
    c.words[1] = (t.words[1] << 1) | (t.words[0] >>> 31);
    c.words[0] = t.words[0] << 1;
  }

  // multiply by 2
  @Override
  public final void doubleAssign() {
    // In-place doubling through doubleInto.
    doubleInto(this, this);
  }

  @Override
  public final void shiftLeftWordAssign() {
    // Moves every word up one place, top first so each word is copied before it is overwritten.
    // The old word 12 is lost and word 0 becomes zero, i.e. times 2^32 modulo 2^416.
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

  @Override
  public final void shiftRightAssign(int i) {
    // Shifts the 13 words right by i bits. x is the left shift that brings the low bits of the
    // word above into the top of each word. i must lie in 1..31: at 0, x is 32 and << 32 leaves
    // the word above unshifted.
    int x = 32 - (i & BIT_INDEX_MASK);
    // Runs bottom up. Each word reads the next higher word before that word is shifted itself.
    this.words[0] = (this.words[0] >>> i) | (this.words[1] << x);
    this.words[1] = (this.words[1] >>> i) | (this.words[2] << x);
    this.words[2] = (this.words[2] >>> i) | (this.words[3] << x);
    this.words[3] = (this.words[3] >>> i) | (this.words[4] << x);
    this.words[4] = (this.words[4] >>> i) | (this.words[5] << x);
    this.words[5] = (this.words[5] >>> i) | (this.words[6] << x);
    this.words[6] = (this.words[6] >>> i) | (this.words[7] << x);
    this.words[7] = (this.words[7] >>> i) | (this.words[8] << x);
    this.words[8] = (this.words[8] >>> i) | (this.words[9] << x);
    this.words[9] = (this.words[9] >>> i) | (this.words[10] << x);
    this.words[10] = (this.words[10] >>> i) | (this.words[11] << x);
    this.words[11] = (this.words[11] >>> i) | (this.words[12] << x);
    // The top word is shifted with >>>, so zeros come in and the value is treated as unsigned.
    this.words[12] >>>= i;
  }

  @Override
  public final void halveAssign() {
    // Same as shiftRightAssign(1): bottom up, each word takes bit 0 of the word above as its new
    // bit 31. For example, word 1 = 0x00000001 and word 0 = 0x00000000 give word 0 = 0x80000000.
    // Word 12 is zero-filled.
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
    this.words[12] >>>= 1;
  }

  @Override
  public final void shiftRightWordAssign() {
    // Moves words 1..12 down one place, so the old word 0 is lost. Word 12 becomes zero.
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
    this.words[12] = 0;
  }

   @Override
  public final boolean equals(Object o) {
    // Casting null gives null, so other.words then throws NullPointerException. A non-Element384
    // argument throws ClassCastException. Only words 0..11 are compared; word 12 and the negative
    // flag are ignored.
    Element384 other = (Element384)o;
    int[] oWords = other.words;
    if (this.words[0] == oWords[0] && this.words[1] == oWords[1] &&
        this.words[2] == oWords[2] && this.words[3] == oWords[3] &&
        this.words[4] == oWords[4] && this.words[5] == oWords[5] &&
        this.words[6] == oWords[6] && this.words[7] == oWords[7] &&
        this.words[8] == oWords[8] && this.words[9] == oWords[9] &&
        this.words[10] == oWords[10] && this.words[11] == oWords[11]) {
      return true;
    }
    return false;
  }

  @Override
  public final int compareMagnitude(final WordInteger parameter) {
    // Flipping the sign bit turns signed int order into unsigned order. 0x00000000 maps to the
    // smallest int and 0xFFFFFFFF to the largest, so 0x80000000 correctly ranks above 0x00000001.
    // Words are compared from 12 down to 0, and the first difference decides.
    int w12 = words[12] ^ 0x80000000;
    int fw12 = parameter.words[12] ^ 0x80000000;
    if (w12 < fw12) {
      return -1;
    }
    if (w12 > fw12) {
      return 1;
    }

    int w11 = words[11] ^ 0x80000000;
    int fw11 = parameter.words[11] ^ 0x80000000;
    if (w11 < fw11) {
      return -1;
    }
    if (w11 > fw11) {
      return 1;
    }

    int w10 = words[10] ^ 0x80000000;
    int fw10 = parameter.words[10] ^ 0x80000000;
    if (w10 < fw10) {
      return -1;
    }
    if (w10 > fw10) {
      return 1;
    }

    int w9 = words[9] ^ 0x80000000;
    int fw9 = parameter.words[9] ^ 0x80000000;
    if (w9 < fw9) {
      return -1;
    }
    if (w9 > fw9) {
      return 1;
    }

    int w8 = words[8] ^ 0x80000000;
    int fw8 = parameter.words[8] ^ 0x80000000;
    if (w8 < fw8) {
      return -1;
    }
    if (w8 > fw8) {
      return 1;
    }

    int w7 = words[7] ^ 0x80000000;
    int fw7 = parameter.words[7] ^ 0x80000000;
    if (w7 < fw7) {
      return -1;
    }
    if (w7 > fw7) {
      return 1;
    }

    int w6 = words[6] ^ 0x80000000;
    int fw6 = parameter.words[6] ^ 0x80000000;
    if (w6 < fw6) {
      return -1;
    }
    if (w6 > fw6) {
      return 1;
    }

    int w5 = words[5] ^ 0x80000000;
    int fw5 = parameter.words[5] ^ 0x80000000;
    if (w5 < fw5) {
      return -1;
    }
    if (w5 > fw5) {
      return 1;
    }

    int w4 = words[4] ^ 0x80000000;
    int fw4 = parameter.words[4] ^ 0x80000000;
    if (w4 < fw4) {
      return -1;
    }
    if (w4 > fw4) {
      return 1;
    }

    int w3 = words[3] ^ 0x80000000;
    int fw3 = parameter.words[3] ^ 0x80000000;
    if (w3 < fw3) {
      return -1;
    }
    if (w3 > fw3) {
      return 1;
    }

    int w2 = words[2] ^ 0x80000000;
    int fw2 = parameter.words[2] ^ 0x80000000;
    if (w2 < fw2) {
      return -1;
    }
    if (w2 > fw2) {
      return 1;
    }

    int w1 = words[1] ^ 0x80000000;
    int fw1 = parameter.words[1] ^ 0x80000000;
    if (w1 < fw1) {
      return -1;
    }
    if (w1 > fw1) {
      return 1;
    }

    int w0 = words[0] ^ 0x80000000;
    int fw0 = parameter.words[0] ^ 0x80000000;
    if (w0 < fw0) {
      return -1;
    }
    if (w0 > fw0) {
      return 1;
    }
    // All 13 words match. The negative flags of the two elements play no part.
    return 0;
  }

  @Override
  public final WordInteger duplicate() {
    // The copy has a new 13-word array with words 0..11 of this and word 12 zero, so an overflow
    // word is not carried over.
    return copyLow();
  }

  // return words 12 - 23 of this element as a new element
  @Override
  public final WordInteger highPart() {
    // Needs this to hold 24 words. The result is this shifted right by 384 bits, with word 12
    // zero.
    Element384 c = new Element384(new int[13]);
    System.arraycopy(words, 12, c.words, 0, 12);
    return c;
  }

  @Override
  public final WordInteger topWord() {
    // Returns a new element whose value is word 12 of this alone, placed in word 0.
    int[] cWords = new int[13];
    cWords[0] = this.words[12];
    return new Element384(cWords);
  }

  @Override
  public final WordInteger twice() {
    // Leaves this unchanged and returns 2 * this in a new 13-word element.
    Element384 c = new Element384(new int[13]);
    doubleInto(c, this);
    return c;
  }

  // return a copy of the low 12 words of this element
  private Element384 copyLow() {
    // Word 12 of the copy stays zero, and the new array is not shared with this.
    int[] words = new int[13];
    System.arraycopy(this.words, 0, words, 0, 12);
    return new Element384(words);
  }

  // return this * 2^i
  @Override
  public final WordInteger shiftLeft(int i) {
    // Leaves this unchanged. The precondition of shiftLeftInto on i applies.
    Element384 c = new Element384(new int[13]);
    shiftLeftInto(c, this, i);
    return c;
  }

  // square this element
  @Override
  public final WordInteger square() {
    // The private constructor is enough here because squareInto assigns the new 24-word array to
    // c.
    Element384 c = new Element384();
    squareInto(c, this);
    return c;
  }

  @Override
  public final WordInteger squareAssign() {
    // c and this are the same element, so the square replaces this.words with a 24-word array.
    // this is returned.
    Element384 c = this;
    squareInto(this, c);
    return c;
  }

  @Override
  public final WordInteger multiply(WordInteger other) {
    // The result owns a 24-word product array; the cast throws ClassCastException unless other is
    // an Element384.
    Element384 result = new Element384();
    multiplyInto(result, this, (Element384) other);
    return result;
  }

  @Override
  public final WordInteger subtract(WordInteger other) {
    // Leaves this unchanged. The result gets its own 13-word array and has negative set when this
    // < other.
    Element384 result = new Element384(new int[13]);
    subtractInto(result, this, other);
    return result;
  }

  @Override
  public final WordInteger add(WordInteger other) {
    // Leaves this unchanged. The sum wraps modulo 2^416 like addInto.
    Element384 result = new Element384(new int[13]);
    addInto(result, this, other);
    return result;
  }

  // adds other to this (both 24 words) and keeps the upper part of the sum in this
  @Override
  public final WordInteger montgomeryAddAndShift(WordInteger other) {
    // Unlike montgomeryAddLowAndShift, words 12..23 of other are added too. Each step sums two
    // words and a carry of at most 1, so the carry stays 0 or 1. this itself is returned, not a
    // copy.
    WordInteger v = other;
    // Both elements must hold 24 words. The result is (this + other) / 2^384, rounded down, in
    // words 0..12 of this; words 13..23 of this keep their old values and other is not changed.
    WordInteger t = this;
    int[] cWords = v.words;
    // only the carry out of the low 12 words is kept
    long dw = (t.words[0] & 0x0FFFFFFFFL) + (cWords[0] & 0x0FFFFFFFFL);
    dw >>>= 32;
    dw += (t.words[1] & 0x0FFFFFFFFL) + (cWords[1] & 0x0FFFFFFFFL);
    dw >>>= 32;
    dw += (t.words[2] & 0x0FFFFFFFFL) + (cWords[2] & 0x0FFFFFFFFL);
    dw >>>= 32;
    dw += (t.words[3] & 0x0FFFFFFFFL) + (cWords[3] & 0x0FFFFFFFFL);
    dw >>>= 32;
    dw += (t.words[4] & 0x0FFFFFFFFL) + (cWords[4] & 0x0FFFFFFFFL);
    dw >>>= 32;
    dw += (t.words[5] & 0x0FFFFFFFFL) + (cWords[5] & 0x0FFFFFFFFL);
    dw >>>= 32;
    dw += (t.words[6] & 0x0FFFFFFFFL) + (cWords[6] & 0x0FFFFFFFFL);
    dw >>>= 32;
    dw += (t.words[7] & 0x0FFFFFFFFL) + (cWords[7] & 0x0FFFFFFFFL);
    dw >>>= 32;
    dw += (t.words[8] & 0x0FFFFFFFFL) + (cWords[8] & 0x0FFFFFFFFL);
    dw >>>= 32;
    dw += (t.words[9] & 0x0FFFFFFFFL) + (cWords[9] & 0x0FFFFFFFFL);
    dw >>>= 32;
    dw += (t.words[10] & 0x0FFFFFFFFL) + (cWords[10] & 0x0FFFFFFFFL);
    dw >>>= 32;
    dw += (t.words[11] & 0x0FFFFFFFFL) + (cWords[11] & 0x0FFFFFFFFL);
    dw >>>= 32;
    // Word 12 is the first pair whose sum is kept. It lands in word 0, and every later pair drops
    // 12 places in the same way.
    dw += (t.words[12] & 0x0FFFFFFFFL) + (cWords[12] & 0x0FFFFFFFFL);
    t.words[0] = (int) (dw);
    dw >>>= 32;
    dw += (t.words[13] & 0x0FFFFFFFFL) + (cWords[13] & 0x0FFFFFFFFL);
    t.words[1] = (int) (dw);
    dw >>>= 32;
    dw += (t.words[14] & 0x0FFFFFFFFL) + (cWords[14] & 0x0FFFFFFFFL);
    t.words[2] = (int) (dw);
    dw >>>= 32;
    dw += (t.words[15] & 0x0FFFFFFFFL) + (cWords[15] & 0x0FFFFFFFFL);
    t.words[3] = (int) (dw);
    dw >>>= 32;
    dw += (t.words[16] & 0x0FFFFFFFFL) + (cWords[16] & 0x0FFFFFFFFL);
    t.words[4] = (int) (dw);
    dw >>>= 32;
    dw += (t.words[17] & 0x0FFFFFFFFL) + (cWords[17] & 0x0FFFFFFFFL);
    t.words[5] = (int) (dw);
    dw >>>= 32;
    dw += (t.words[18] & 0x0FFFFFFFFL) + (cWords[18] & 0x0FFFFFFFFL);
    t.words[6] = (int) (dw);
    dw >>>= 32;
    dw += (t.words[19] & 0x0FFFFFFFFL) + (cWords[19] & 0x0FFFFFFFFL);
    t.words[7] = (int) (dw);
    dw >>>= 32;
    dw += (t.words[20] & 0x0FFFFFFFFL) + (cWords[20] & 0x0FFFFFFFFL);
    t.words[8] = (int) (dw);
    dw >>>= 32;
    dw += (t.words[21] & 0x0FFFFFFFFL) + (cWords[21] & 0x0FFFFFFFFL);
    t.words[9] = (int) (dw);
    dw >>>= 32;
    dw += (t.words[22] & 0x0FFFFFFFFL) + (cWords[22] & 0x0FFFFFFFFL);
    t.words[10] = (int) (dw);
    dw >>>= 32;
    dw += (t.words[23] & 0x0FFFFFFFFL) + (cWords[23] & 0x0FFFFFFFFL);
    t.words[11] = (int) (dw);
    // The last carry, 0 or 1, becomes word 12.
    t.words[12] = (int) (dw >>> 32);
    return t;
  }

  @Override
  public final int compareTo(Object o) {
    // Orders by magnitude only, through compareMagnitude. A non-WordInteger argument throws
    // ClassCastException.
    return compareMagnitude((WordInteger) o); 
  }

  @Override
  public final Object clone() throws CloneNotSupportedException {
    // Returns a new element from copyLow, so the clone has its own array with word 12 zero. The
    // checked exception is declared but never thrown here.
    return copyLow();
  }
}
