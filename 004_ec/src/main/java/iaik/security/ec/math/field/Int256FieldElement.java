/*
 * Implements fixed-width unsigned arithmetic on little-endian arrays of 32-bit words, with word 0
 * the least significant, for a WordInteger subtype. Add, subtract, double and shift results live
 * in eight words, and word 7 catches the carry or the top bits. Multiply and square take the low
 * seven words of each operand and install a fresh 14-word product. The montgomery add-and-shift
 * methods and highPart fold such a 14-word buffer back to seven words plus a carry word. In-place
 * and copying variants share static helpers that read every source word before overwriting it, so
 * destination and source may be the same object.
 */
package iaik.security.ec.math.field;

import java.math.BigInteger;

/**
 * The Class Int256FieldElement.
 */
final class Int256FieldElement extends WordInteger {

  /**
   * Leaves words unset. Only the copying multiply and square use it, and the static multiply or
   * square assigns the product array before the object is returned.
   */
  private Int256FieldElement() {
  }

  /**
   * Instantiates a new int256 field element.
   * 
   * @param value The value in the intArray
   */
  Int256FieldElement(int[] value) {
    // Keeps the caller's array itself as storage, so later writes through either reference are
    // seen by both. The length is not checked; the other methods index eight-word or 14-word
    // arrays.
    this.words = value;
  }

  /**
   * Instantiates a new int256 field element.
   * 
   * @param val the val
   */
  Int256FieldElement(BigInteger val) {
    // A zero value gets a fresh eight-word zero array directly. Any other value goes through
    // fromBytes with the big-endian two's-complement bytes from toByteArray.
    this.words = (val.signum() != 0) ? fromBytes(val.toByteArray()) : new int[8];
  }

  /* (non-Javadoc)
   * @see iaik.security.ec.math.field.WordInteger#duplicate()
   */
  @Override
  public final WordInteger duplicate() {
    // The copy holds only words 0 to 6 of this value. Its word 7 is zero, and any words above 7 in
    // a wide buffer are dropped.
    return copyValue();
  }

  /**
   * Instantiates a new int256 field element.
   * 
   * @param val the val
   */
  Int256FieldElement(final byte[] val) {
    // Unlike the BigInteger constructor, zero is not special-cased here, so the storage array is
    // whatever fromBytes returns.
    this.words = fromBytes(val);
  }

  /**
   * Walks from word 7, the most significant, down to word 0 and returns at the first difference,
   * so the -1, 0 or 1 follows unsigned order; n must have at least eight words. Example:
   * 0xFFFFFFFF becomes 0x7FFFFFFF and 1 becomes 0x80000001, so the larger unsigned word also wins
   * the signed test.
   */
  @Override
  public final int compareMagnitude(WordInteger n) {
    // Flipping the sign bit lets signed comparison order the words as unsigned.
    int testZero = 0x80000000;

    int val0 = this.words[7] ^ testZero;
    int val1 = n.words[7] ^ testZero;
    if (val0 < val1) {
      return -1;
    } else if (val0 > val1) {
      return 1;
    }
    val0 = this.words[6] ^ testZero;
    val1 = n.words[6] ^ testZero;
    if (val0 < val1) {
      return -1;
    } else if (val0 > val1) {
      return 1;
    }
    val0 = this.words[5] ^ testZero;
    val1 = n.words[5] ^ testZero;
    if (val0 < val1) {
      return -1;
    } else if (val0 > val1) {
      return 1;
    }
    val0 = this.words[4] ^ testZero;
    val1 = n.words[4] ^ testZero;
    if (val0 < val1) {
      return -1;
    } else if (val0 > val1) {
      return 1;
    }
    val0 = this.words[3] ^ testZero;
    val1 = n.words[3] ^ testZero;
    if (val0 < val1) {
      return -1;
    } else if (val0 > val1) {
      return 1;
    }
    val0 = this.words[2] ^ testZero;
    val1 = n.words[2] ^ testZero;
    if (val0 < val1) {
      return -1;
    } else if (val0 > val1) {
      return 1;
    }
    val0 = this.words[1] ^ testZero;
    val1 = n.words[1] ^ testZero;
    if (val0 < val1) {
      return -1;
    } else if (val0 > val1) {
      return 1;
    }
    val0 = this.words[0] ^ testZero;
    val1 = n.words[0] ^ testZero;
    if (val0 < val1) {
      return -1;
    } else if (val0 > val1) {
      return 1;
    }

    // All eight word pairs matched, so the magnitudes are equal.
    return 0;
  }

  /* (non-Javadoc)
   * @see iaik.security.ec.math.field.WordInteger#isOne()
   */
  @Override
  public final boolean isOne() {
    // Tests only words 0 to 6, so word 7 plays no part: the result is true when word 0 is 1 and
    // words 1 to 6 are 0.
    if (this.words[0] != 1) {
      return false;
    }
    if (this.words[1] != 0) {
      return false;
    }
    if (this.words[2] != 0) {
      return false;
    }
    if (this.words[3] != 0) {
      return false;
    }
    if (this.words[4] != 0) {
      return false;
    }
    if (this.words[5] != 0) {
      return false;
    }
    if (this.words[6] != 0) {
      return false;
    }
    return true;
  }

  /* (non-Javadoc)
   * @see iaik.security.ec.math.field.WordInteger#isZero()
   */
  @Override
  public final boolean isZero() {
    // Like isOne, looks at words 0 to 6 only and ignores word 7.
    if (this.words[0] != 0) {
      return false;
    }
    if (this.words[1] != 0) {
      return false;
    }
    if (this.words[2] != 0) {
      return false;
    }
    if (this.words[3] != 0) {
      return false;
    }
    if (this.words[4] != 0) {
      return false;
    }
    if (this.words[5] != 0) {
      return false;
    }
    if (this.words[6] != 0) {
      return false;
    }
    return true;
  }

  /**
   * Multiplies by 2^32 within eight words: each word moves up one place, the old word 7 is lost
   * and word 0 becomes zero. Copying from the top down reads every word before it is overwritten.
   */
  @Override
  public final void shiftLeftWordAssign() {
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
   * Passing this as both destination and source works because doubleInto writes from word 7
   * downward. The old word 7 is discarded and replaced by the bit shifted out of word 6.
   */
  @Override
  public final void doubleAssign() {
    Int256FieldElement.doubleInto(this, this);
  }

  /**
   * Adds all eight words with a carry chain and drops the carry out of word 7, so the sum wraps at
   * 2^256. Each column is at most 2 * (2^32 - 1) + 1 = 2^33 - 1, and the carry is the bit above
   * 32. All sums are held in locals before any store, so n may be this.
   */
  @Override
  public final void addAssign(final WordInteger n) {
    int[] nVal = n.words;
    long result0 = (this.words[0] & 0xFFFFFFFFL) + (nVal[0] & 0xFFFFFFFFL);
    long carry = result0 >>> 32;
    long result1 = carry + ((this.words[1] & 0xFFFFFFFFL) + (nVal[1] & 0xFFFFFFFFL));
    carry = result1 >>> 32;
    long result2 = carry + ((this.words[2] & 0xFFFFFFFFL) + (nVal[2] & 0xFFFFFFFFL));
    carry = result2 >>> 32;
    long result3 = carry + ((this.words[3] & 0xFFFFFFFFL) + (nVal[3] & 0xFFFFFFFFL));
    carry = result3 >>> 32;
    long result4 = carry + ((this.words[4] & 0xFFFFFFFFL) + (nVal[4] & 0xFFFFFFFFL));
    carry = result4 >>> 32;
    long result5 = carry + ((this.words[5] & 0xFFFFFFFFL) + (nVal[5] & 0xFFFFFFFFL));
    carry = result5 >>> 32;
    long result6 = carry + ((this.words[6] & 0xFFFFFFFFL) + (nVal[6] & 0xFFFFFFFFL));
    carry = result6 >>> 32;
    long result7 = carry + ((this.words[7] & 0xFFFFFFFFL) + (nVal[7] & 0xFFFFFFFFL));
    this.words[0] = (int) result0;
    this.words[1] = (int) result1;
    this.words[2] = (int) result2;
    this.words[3] = (int) result3;
    this.words[4] = (int) result4;
    this.words[5] = (int) result5;
    this.words[6] = (int) result6;
    this.words[7] = (int) result7;
  }

  /**
   * Subtracts in place over eight words. subtractInto also sets this.negative when the difference
   * wraps below zero.
   */
  @Override
  public final void subtractAssign(final WordInteger n) {
    Int256FieldElement.subtractInto(this, this, n);
  }

  /**
   * Adds the low seven words of n to the low seven words of this value, keeps
   * only the carry of that sum and adds it to the high half, which is then moved
   * down by seven words.
   * 
   * @param n the value whose low words are added
   */
  @Override
  public final void montgomeryAddLowAndShift(final WordInteger n) {
    // Requires this to hold a 14-word buffer, such as the product from multiply or square, and n
    // to have at least seven words. The result equals floor((value + low seven words of n) /
    // 2^224), placed in words 0 to 7.
    int[] nVal = n.words;
    // The low seven column sums are never stored. Only the carry of each feeds the next, and it
    // ends up as 0 or 1.
    long carry = ((this.words[0] & 0xFFFFFFFFL) + (nVal[0] & 0xFFFFFFFFL)) >>> 32;
    carry = (carry + ((this.words[1] & 0xFFFFFFFFL) + (nVal[1] & 0xFFFFFFFFL))) >>> 32;
    carry = (carry + ((this.words[2] & 0xFFFFFFFFL) + (nVal[2] & 0xFFFFFFFFL))) >>> 32;
    carry = (carry + ((this.words[3] & 0xFFFFFFFFL) + (nVal[3] & 0xFFFFFFFFL))) >>> 32;
    carry = (carry + ((this.words[4] & 0xFFFFFFFFL) + (nVal[4] & 0xFFFFFFFFL))) >>> 32;
    carry = (carry + ((this.words[5] & 0xFFFFFFFFL) + (nVal[5] & 0xFFFFFFFFL))) >>> 32;
    carry = (carry + ((this.words[6] & 0xFFFFFFFFL) + (nVal[6] & 0xFFFFFFFFL))) >>> 32;
    // From here word i+7 moves to word i with the carry added. Each source word is read before its
    // slot is rewritten, and word 7 is read at this step before it is overwritten last.
    long result0 = carry + (this.words[7] & 0xFFFFFFFFL);
    this.words[0] = (int) result0;
    carry = result0 >>> 32;
    long result1 = carry + (this.words[8] & 0xFFFFFFFFL);
    this.words[1] = (int) result1;
    carry = result1 >>> 32;
    long result2 = carry + (this.words[9] & 0xFFFFFFFFL);
    this.words[2] = (int) result2;
    carry = result2 >>> 32;
    long result3 = carry + (this.words[10] & 0xFFFFFFFFL);
    this.words[3] = (int) result3;
    carry = result3 >>> 32;
    long result4 = carry + (this.words[11] & 0xFFFFFFFFL);
    this.words[4] = (int) result4;
    carry = result4 >>> 32;
    long result5 = carry + (this.words[12] & 0xFFFFFFFFL);
    this.words[5] = (int) result5;
    carry = result5 >>> 32;
    long result6 = carry + (this.words[13] & 0xFFFFFFFFL);
    this.words[6] = (int) result6;
    // The final carry becomes word 7, while words 8 to 13 keep their previous contents.
    this.words[7] = (int) (result6 >>> 32);
  }

  /**
   * Adds n to this 14-word value and moves the upper words of the sum down by
   * seven words, keeping only the carry out of the low seven words.
   * 
   * @param n the value to add
   * @return this value
   */
  @Override
  public final WordInteger montgomeryAddAndShift(final WordInteger n) {
    // Both this and n must hold 14 words, and the result is floor((this + n) / 2^224) in words 0
    // to 7. Example: if this has words 0 to 6 all 0xFFFFFFFF, and n has word 0 equal to 1 and
    // words 1 to 6 zero, every low column sums to 2^32. The chain then carries 1 out of column 6,
    // so word 0 becomes old word 7 + nVal[7] + 1.
    int[] nVal = n.words;
    long carry = ((this.words[0] & 0xFFFFFFFFL) + (nVal[0] & 0xFFFFFFFFL)) >>> 32;
    carry = (carry + ((this.words[1] & 0xFFFFFFFFL) + (nVal[1] & 0xFFFFFFFFL))) >>> 32;
    carry = (carry + ((this.words[2] & 0xFFFFFFFFL) + (nVal[2] & 0xFFFFFFFFL))) >>> 32;
    carry = (carry + ((this.words[3] & 0xFFFFFFFFL) + (nVal[3] & 0xFFFFFFFFL))) >>> 32;
    carry = (carry + ((this.words[4] & 0xFFFFFFFFL) + (nVal[4] & 0xFFFFFFFFL))) >>> 32;
    carry = (carry + ((this.words[5] & 0xFFFFFFFFL) + (nVal[5] & 0xFFFFFFFFL))) >>> 32;
    carry = (carry + ((this.words[6] & 0xFFFFFFFFL) + (nVal[6] & 0xFFFFFFFFL))) >>> 32;
    long result0 = carry + ((this.words[7] & 0xFFFFFFFFL) + (nVal[7] & 0xFFFFFFFFL));
    this.words[0] = (int) result0;
    carry = result0 >>> 32;
    long result1 = carry + ((this.words[8] & 0xFFFFFFFFL) + (nVal[8] & 0xFFFFFFFFL));
    this.words[1] = (int) result1;
    carry = result1 >>> 32;
    long result2 = carry + ((this.words[9] & 0xFFFFFFFFL) + (nVal[9] & 0xFFFFFFFFL));
    this.words[2] = (int) result2;
    carry = result2 >>> 32;
    long result3 = carry + ((this.words[10] & 0xFFFFFFFFL) + (nVal[10] & 0xFFFFFFFFL));
    this.words[3] = (int) result3;
    carry = result3 >>> 32;
    long result4 = carry + ((this.words[11] & 0xFFFFFFFFL) + (nVal[11] & 0xFFFFFFFFL));
    this.words[4] = (int) result4;
    carry = result4 >>> 32;
    long result5 = carry + ((this.words[12] & 0xFFFFFFFFL) + (nVal[12] & 0xFFFFFFFFL));
    this.words[5] = (int) result5;
    carry = result5 >>> 32;
    long result6 = carry + ((this.words[13] & 0xFFFFFFFFL) + (nVal[13] & 0xFFFFFFFFL));
    this.words[6] = (int) result6;
    this.words[7] = (int) (result6 >>> 32);
    // Returns this itself, not a copy, so the caller's reference and the result share one array.
    return this;
  }

  /**
   * The static multiply builds the product in a new 14-word array and only then installs it, so
   * this may be both result and operand. Afterwards this holds the full product of the low seven
   * words of each operand. The cast throws ClassCastException if n is another WordInteger type.
   */
  @Override
  public final void multiplyAssign(final WordInteger n) {
    Int256FieldElement.multiply(this, this, (Int256FieldElement) n);
  }

  /**
   * Yields floor(value / 2^224) of a 14-word product: words 7 to 13 are copied to words 0 to 6 of
   * a new eight-word value whose word 7 is zero. Requires words to have at least 14 entries.
   */
  @Override
  public final WordInteger highPart() {
    int[] newVal = new int[8];
    System.arraycopy(this.words, 7, newVal, 0, 7);
    return new Int256FieldElement(newVal);
  }

  /**
   * Unsigned right shift by one bit across eight words. Going from word 0 upward reads each higher
   * word before it changes, and the top bit of word 7 becomes zero. Example: words 0 and 1 equal
   * to 0 and 1 give word 0 = 0x80000000 and word 1 = 0.
   */
  @Override
  public final void halveAssign() {
    this.words[0] = (this.words[0] >>> 1 | this.words[1] << 31);
    this.words[1] = (this.words[1] >>> 1 | this.words[2] << 31);
    this.words[2] = (this.words[2] >>> 1 | this.words[3] << 31);
    this.words[3] = (this.words[3] >>> 1 | this.words[4] << 31);
    this.words[4] = (this.words[4] >>> 1 | this.words[5] << 31);
    this.words[5] = (this.words[5] >>> 1 | this.words[6] << 31);
    this.words[6] = (this.words[6] >>> 1 | this.words[7] << 31);
    this.words[7] = this.words[7] >>> 1;
  }

  /**
   * Equivalent to dividing the eight-word value by 2^32 and discarding the remainder.
   */
  @Override
  public final void shiftRightWordAssign() {
    // Moves words 1 to 7 down one position and clears word 7, so the old word 0 is dropped.
    this.words[0] = this.words[1];
    this.words[1] = this.words[2];
    this.words[2] = this.words[3];
    this.words[3] = this.words[4];
    this.words[4] = this.words[5];
    this.words[5] = this.words[6];
    this.words[6] = this.words[7];
    this.words[7] = 0;
  }

  /**
   * Intended for shifts of 1 to 31 bits. Each word keeps its own high bits and takes the low bits
   * of the next word, in upward order so that word is still unchanged when read. Example: with
   * shift 4 and shiftMask 28, word i becomes (word i >>> 4) | (word i+1 << 28), and word 7 is
   * filled with zeros from above.
   */
  @Override
  public final void shiftRightAssign(final int shift) {
    int shiftMask = 32 - (shift & BIT_INDEX_MASK);
    this.words[0] = (this.words[0] >>> shift | this.words[1] << shiftMask);
    this.words[1] = (this.words[1] >>> shift | this.words[2] << shiftMask);
    this.words[2] = (this.words[2] >>> shift | this.words[3] << shiftMask);
    this.words[3] = (this.words[3] >>> shift | this.words[4] << shiftMask);
    this.words[4] = (this.words[4] >>> shift | this.words[5] << shiftMask);
    this.words[5] = (this.words[5] >>> shift | this.words[6] << shiftMask);
    this.words[6] = (this.words[6] >>> shift | this.words[7] << shiftMask);
    this.words[7] = this.words[7] >>> shift;
  }

  /**
   * Works in place through shiftLeftBits, which writes from word 7 down. The bits leaving word 6
   * land in word 7, and the old word 7 is discarded. Intended for shifts of 1 to 31 bits.
   */
  @Override
  public final void shiftLeftAssign(final int shift) {
    Int256FieldElement.shiftLeftBits(this, this, shift);
  }

  /**
   * Shifts the low seven words left by the given number of bits inside the
   * 14-word buffer.
   * 
   * @param shift the number of bits
   */
  @Override
  public final void shiftLeftWideAssign(final int shift) {
    // Requires a 14-word array. shift splits into whole words (shift >>> 5) and leftover bits. The
    // highest target index is wordShift + 7 and must stay at most 13, so wordShift can be at most
    // 6.
    int wordShift = shift >>> 5;
    int bitShift = shift & BIT_INDEX_MASK;
    // Words 8 to 13 are cleared first so that positions the shifted value does not reach read as
    // zero. Words 0 to 6, the source, are not touched by this.
    this.words[13] = 0;
    this.words[12] = 0;
    this.words[11] = 0;
    this.words[10] = 0;
    this.words[9] = 0;
    this.words[8] = 0;
    // Example: shift 40 splits into wordShift 1 and, with its low five bits kept, bitShift 8. Word
    // 8 gets the top 8 bits of word 6, word 7 gets word 6 << 8 joined with the top 8 bits of word
    // 5, and so on down to word 1 = word 0 << 8. The loop then zeroes word 0.
    if (bitShift > 0) {
      int shiftMask = 32 - bitShift;
      // Targets are written from the highest index down, and each target index is at least its
      // source index, so every source word is read before anything overwrites it.
      this.words[wordShift + 7] = this.words[6] >>> shiftMask;
      this.words[wordShift + 6] = (this.words[6] << bitShift | this.words[5] >>> shiftMask);
      this.words[wordShift + 5] = (this.words[5] << bitShift | this.words[4] >>> shiftMask);
      this.words[wordShift + 4] = (this.words[4] << bitShift | this.words[3] >>> shiftMask);
      this.words[wordShift + 3] = (this.words[3] << bitShift | this.words[2] >>> shiftMask);
      this.words[wordShift + 2] = (this.words[2] << bitShift | this.words[1] >>> shiftMask);
      this.words[wordShift + 1] = (this.words[1] << bitShift | this.words[0] >>> shiftMask);
      this.words[wordShift] = this.words[0] << bitShift;
    } else {
      // For a whole-word shift the words are copied straight upward, again top first, for the same
      // aliasing reason.
      this.words[wordShift + 6] = this.words[6];
      this.words[wordShift + 5] = this.words[5];
      this.words[wordShift + 4] = this.words[4];
      this.words[wordShift + 3] = this.words[3];
      this.words[wordShift + 2] = this.words[2];
      this.words[wordShift + 1] = this.words[1];
      this.words[wordShift + 0] = this.words[0];
    }
    // The vacated low words become zero. When wordShift is 0 the loop does nothing.
    for (int i = 0; i < wordShift; i++) {
      this.words[i] = 0;
    }
  }

  /**
   * Creates a new eight-word value holding word 7 of this in its word 0, for example the carry
   * left by add, as a small number.
   */
  @Override
  public final WordInteger topWord() {
    int[] newVal = new int[8];
    newVal[0] = this.words[7];
    return new Int256FieldElement(newVal);
  }

  /**
   * The difference goes into a fresh eight-word element, leaving this and n unchanged. Its
   * negative flag reports whether the subtraction borrowed out of word 7.
   */
  @Override
  public final WordInteger subtract(final WordInteger n) {
    Int256FieldElement product = new Int256FieldElement(new int[8]);
    Int256FieldElement.subtractInto(product, this, n);
    return product;
  }

  /**
   * Returns a new element holding the full 14-word product of the low seven words of this and x.
   * The cast requires x to be an Int256FieldElement.
   */
  @Override
  public final WordInteger multiply(final WordInteger x) {
    Int256FieldElement product = new Int256FieldElement();
    Int256FieldElement.multiply(product, this, (Int256FieldElement) x);
    return product;
  }

  /**
   * square reads all seven input words into locals before it replaces this.words with the new
   * 14-word array, so squaring in place works. The returned object is this.
   */
  @Override
  public final WordInteger squareAssign() {
    Int256FieldElement result = this;
    Int256FieldElement.square(this, result);
    return result;
  }

  /**
   * Same computation as squareAssign, but into a new element, leaving this unchanged.
   */
  @Override
  public final WordInteger square() {
    Int256FieldElement result = new Int256FieldElement();
    Int256FieldElement.square(result, this);
    return result;
  }

  /**
   * Copying version of shiftLeftAssign. Result word 7 holds the bits shifted out of word 6, and
   * this value's own word 7 is not used.
   */
  @Override
  public final WordInteger shiftLeft(final int shift) {
    Int256FieldElement result = new Int256FieldElement(new int[8]);
    Int256FieldElement.shiftLeftBits(result, this, shift);
    return result;
  }

  /**
   * Writes the eight-word sum into a fresh element; the carry out of word 7 is dropped.
   */
  @Override
  public final WordInteger add(final WordInteger n) {
    Int256FieldElement product = new Int256FieldElement(new int[8]);
    Int256FieldElement.add(product, this, n);
    return product;
  }

  /**
   * Computes this * (a + 2^32) over words 0 to 6, because each column adds v(i-1) besides v(i) *
   * a. It adds the low seven words of that result to x in place and replaces this.words with a
   * seven-word array holding the two top words. x is both changed and returned, and the carry out
   * of x's word 7 is dropped.
   */
  @Override
  public final WordInteger multiplyAdd(
      final long a,
      final WordInteger x) {
    int[] store = new int[7];
    int[] xVal = x.words;
    long v0 = this.words[0] & 0xFFFFFFFFL;
    long v1 = this.words[1] & 0xFFFFFFFFL;
    long v2 = this.words[2] & 0xFFFFFFFFL;
    long v3 = this.words[3] & 0xFFFFFFFFL;
    long v4 = this.words[4] & 0xFFFFFFFFL;
    long v5 = this.words[5] & 0xFFFFFFFFL;
    long v6 = this.words[6] & 0xFFFFFFFFL;
    // With a below 2^32, each column is at most (2^32 - 1) + (2^32 - 1) + (2^32 - 1)^2 = 2^64 - 1.
    // So the unsigned shift >>> 32 extracts a correct carry from the long.
    long result0 = 0L + v0 * a;
    long carry = result0 >>> 32;
    long result1 = carry + (v0 + v1 * a);
    carry = result1 >>> 32;
    long result2 = carry + (v1 + v2 * a);
    carry = result2 >>> 32;
    long result3 = carry + (v2 + v3 * a);
    carry = result3 >>> 32;
    long result4 = carry + (v3 + v4 * a);
    carry = result4 >>> 32;
    long result5 = carry + (v4 + v5 * a);
    carry = result5 >>> 32;
    long result6 = carry + (v5 + v6 * a);
    carry = result6 >>> 32;
    // Column 7 gets only the final carry and v6. It can exceed 32 bits, so its two halves go into
    // store[0] and store[1].
    long result7 = carry + v6;
    store[0] = (int) result7;
    store[1] = (int) (result7 >>> 32);
    // From here on, this refers to the new seven-word store array and no longer holds its old
    // words array.
    this.words = store;
    int n0 = xVal[0];
    int n1 = xVal[1];
    int n2 = xVal[2];
    int n3 = xVal[3];
    int n4 = xVal[4];
    int n5 = xVal[5];
    int n6 = xVal[6];
    int n7 = xVal[7];
    // Adds the low 32 bits of result0 to result6 into x with a separate carry chain. result7 is
    // not part of this sum.
    long r0 = (n0 & 0xFFFFFFFFL) + (result0 & 0xFFFFFFFFL) + 0L;
    carry = r0 >>> 32;
    long r1 = carry + (n1 & 0xFFFFFFFFL) + (result1 & 0xFFFFFFFFL);
    carry = r1 >>> 32;
    long r2 = carry + (n2 & 0xFFFFFFFFL) + (result2 & 0xFFFFFFFFL);
    carry = r2 >>> 32;
    long r3 = carry + (n3 & 0xFFFFFFFFL) + (result3 & 0xFFFFFFFFL);
    carry = r3 >>> 32;
    long r4 = carry + (n4 & 0xFFFFFFFFL) + (result4 & 0xFFFFFFFFL);
    carry = r4 >>> 32;
    long r5 = carry + (n5 & 0xFFFFFFFFL) + (result5 & 0xFFFFFFFFL);
    carry = r5 >>> 32;
    long r6 = carry + (n6 & 0xFFFFFFFFL) + (result6 & 0xFFFFFFFFL);
    carry = r6 >>> 32;
    long r7 = carry + (n7 & 0xFFFFFFFFL);

    xVal[0] = (int) r0;
    xVal[1] = (int) r1;
    xVal[2] = (int) r2;
    xVal[3] = (int) r3;
    xVal[4] = (int) r4;
    xVal[5] = (int) r5;
    xVal[6] = (int) r6;
    xVal[7] = (int) r7;
    return x;
  }

  /* (non-Javadoc)
   * @see iaik.security.ec.math.field.WordInteger#twice()
   */
  @Override
  public final WordInteger twice() {
    // Creates a new eight-word element equal to twice the low seven words of this, with the top
    // bit of word 6 landing in word 7.
    final Int256FieldElement two = new Int256FieldElement(new int[8]);
    Int256FieldElement.doubleInto(two, this);
    return two;
  }

  /**
   * Multiply.
   * 
   * @param result the result
   * @param a the a
   * @param b the b
   */
  static void multiply(
      final Int256FieldElement result,
      final Int256FieldElement a,
      final Int256FieldElement b) {
    // Only words 0 to 6 of a and b enter the product, and word 7 of each is ignored. All fourteen
    // input words are copied to locals, and the product goes into a new array assigned at the end,
    // so result may be a or b.
    int[] product = new int[14];
    int n0 = a.words[0];
    int n1 = a.words[1];
    int n2 = a.words[2];
    int n3 = a.words[3];
    int n4 = a.words[4];
    int n5 = a.words[5];
    int n6 = a.words[6];

    int x0 = b.words[0];
    int x1 = b.words[1];
    int x2 = b.words[2];
    int x3 = b.words[3];
    int x4 = b.words[4];
    int x5 = b.words[5];
    int x6 = b.words[6];

    // Schoolbook multiplication of the low seven words, one row per word of a.
    long result0 = 0L + (n0 & 0xFFFFFFFFL) * (x0 & 0xFFFFFFFFL);
    // Row 0 writes product[0..6] directly and puts its final carry into product[7]. Each later row
    // i adds n_i * x_j into product[i+j] and puts its last carry into product[i+7], a word no
    // earlier row has written.
    product[0] = (int) result0;
    long carry = result0 >>> 32;
    long result1 = carry + (n0 & 0xFFFFFFFFL) * (x1 & 0xFFFFFFFFL);
    product[1] = (int) result1;
    carry = result1 >>> 32;
    long result2 = carry + (n0 & 0xFFFFFFFFL) * (x2 & 0xFFFFFFFFL);
    product[2] = (int) result2;
    carry = result2 >>> 32;
    long result3 = carry + (n0 & 0xFFFFFFFFL) * (x3 & 0xFFFFFFFFL);
    product[3] = (int) result3;
    carry = result3 >>> 32;
    long result4 = carry + (n0 & 0xFFFFFFFFL) * (x4 & 0xFFFFFFFFL);
    product[4] = (int) result4;
    carry = result4 >>> 32;
    long result5 = carry + (n0 & 0xFFFFFFFFL) * (x5 & 0xFFFFFFFFL);
    product[5] = (int) result5;
    carry = result5 >>> 32;
    long result6 = carry + (n0 & 0xFFFFFFFFL) * (x6 & 0xFFFFFFFFL);
    product[6] = (int) result6;
    carry = result6 >>> 32;
    product[7] = (int) carry;

    // A column is at most carry + existing word + product = (2^32 - 1) + (2^32 - 1) + (2^32 - 1)^2
    // = 2^64 - 1. So the long never loses bits when read unsigned with >>> 32.
    result1 = 0L + (product[1] & 0xFFFFFFFFL) + (n1 & 0xFFFFFFFFL) * (x0 & 0xFFFFFFFFL);
    product[1] = (int) result1;
    carry = result1 >>> 32;
    result2 = carry
        + (product[2] & 0xFFFFFFFFL)
        + (n1 & 0xFFFFFFFFL) * (x1 & 0xFFFFFFFFL);
    product[2] = (int) result2;
    carry = result2 >>> 32;
    result3 = carry + (product[3] & 0xFFFFFFFFL) + (n1 & 0xFFFFFFFFL) * (x2 & 0xFFFFFFFFL);
    product[3] = (int) result3;
    carry = result3 >>> 32;
    result4 = carry + (product[4] & 0xFFFFFFFFL) + (n1 & 0xFFFFFFFFL) * (x3 & 0xFFFFFFFFL);
    product[4] = (int) result4;
    carry = result4 >>> 32;
    result5 = carry + (product[5] & 0xFFFFFFFFL) + (n1 & 0xFFFFFFFFL) * (x4 & 0xFFFFFFFFL);
    product[5] = (int) result5;
    carry = result5 >>> 32;
    result6 = carry + (product[6] & 0xFFFFFFFFL) + (n1 & 0xFFFFFFFFL) * (x5 & 0xFFFFFFFFL);
    product[6] = (int) result6;
    carry = result6 >>> 32;
    long result7 = carry + (product[7] & 0xFFFFFFFFL) + (n1 & 0xFFFFFFFFL) * (x6 & 0xFFFFFFFFL);
    product[7] = (int) result7;
    carry = result7 >>> 32;
    product[8] = (int) carry;

    result2 = 0L + (product[2] & 0xFFFFFFFFL) + (n2 & 0xFFFFFFFFL) * (x0 & 0xFFFFFFFFL);
    product[2] = (int) result2;
    carry = result2 >>> 32;
    result3 = carry + (product[3] & 0xFFFFFFFFL) + (n2 & 0xFFFFFFFFL) * (x1 & 0xFFFFFFFFL);
    product[3] = (int) result3;
    carry = result3 >>> 32;
    result4 = carry + (product[4] & 0xFFFFFFFFL) + (n2 & 0xFFFFFFFFL) * (x2 & 0xFFFFFFFFL);
    product[4] = (int) result4;
    carry = result4 >>> 32;
    result5 = carry + (product[5] & 0xFFFFFFFFL) + (n2 & 0xFFFFFFFFL) * (x3 & 0xFFFFFFFFL);
    product[5] = (int) result5;
    carry = result5 >>> 32;
    result6 = carry + (product[6] & 0xFFFFFFFFL) + (n2 & 0xFFFFFFFFL) * (x4 & 0xFFFFFFFFL);
    product[6] = (int) result6;
    carry = result6 >>> 32;
    result7 = carry + (product[7] & 0xFFFFFFFFL) + (n2 & 0xFFFFFFFFL) * (x5 & 0xFFFFFFFFL);
    product[7] = (int) result7;
    carry = result7 >>> 32;
    long result8 = carry + (product[8] & 0xFFFFFFFFL) + (n2 & 0xFFFFFFFFL) * (x6 & 0xFFFFFFFFL);
    product[8] = (int) result8;
    carry = result8 >>> 32;
    product[9] = (int) carry;

    result3 = 0L + (product[3] & 0xFFFFFFFFL) + (n3 & 0xFFFFFFFFL) * (x0 & 0xFFFFFFFFL);
    product[3] = (int) result3;
    carry = result3 >>> 32;
    result4 = carry + (product[4] & 0xFFFFFFFFL) + (n3 & 0xFFFFFFFFL) * (x1 & 0xFFFFFFFFL);
    product[4] = (int)result4;
    carry = result4 >>> 32;
    result5 = carry + (product[5] & 0xFFFFFFFFL) + (n3 & 0xFFFFFFFFL) * (x2 & 0xFFFFFFFFL);
    product[5] = (int)result5;
    carry = result5 >>> 32;
    result6 = carry + (product[6] & 0xFFFFFFFFL) + (n3 & 0xFFFFFFFFL) * (x3 & 0xFFFFFFFFL);
    product[6] = (int)result6;
    carry = result6 >>> 32;
    result7 = carry + (product[7] & 0xFFFFFFFFL) + (n3 & 0xFFFFFFFFL) * (x4 & 0xFFFFFFFFL);
    product[7] = (int)result7;
    carry = result7 >>> 32;
    result8 = carry + (product[8] & 0xFFFFFFFFL) + (n3 & 0xFFFFFFFFL) * (x5 & 0xFFFFFFFFL);
    product[8] = (int)result8;
    carry = result8 >>> 32;
    // The locals result2 onward are reused for columns 9 and higher, so their names no longer
    // match the column index.
    result2 = carry + (product[9] & 0xFFFFFFFFL) + (n3 & 0xFFFFFFFFL) * (x6 & 0xFFFFFFFFL);
    product[9] = (int)result2;
    carry = result2 >>> 32;
    product[10] = (int)carry;

    result4 = 0L + (product[4] & 0xFFFFFFFFL) + (n4 & 0xFFFFFFFFL) * (x0 & 0xFFFFFFFFL);
    product[4] = (int)result4;
    carry = result4 >>> 32;
    result5 = carry + (product[5] & 0xFFFFFFFFL) + (n4 & 0xFFFFFFFFL) * (x1 & 0xFFFFFFFFL);
    product[5] = (int)result5;
    carry = result5 >>> 32;
    result6 = carry + (product[6] & 0xFFFFFFFFL) + (n4 & 0xFFFFFFFFL) * (x2 & 0xFFFFFFFFL);
    product[6] = (int)result6;
    carry = result6 >>> 32;
    result7 = carry + (product[7] & 0xFFFFFFFFL) + (n4 & 0xFFFFFFFFL) * (x3 & 0xFFFFFFFFL);
    product[7] = (int)result7;
    carry = result7 >>> 32;
    result8 = carry + (product[8] & 0xFFFFFFFFL) + (n4 & 0xFFFFFFFFL) * (x4 & 0xFFFFFFFFL);
    product[8] = (int)result8;
    carry = result8 >>> 32;
    result2 = carry + (product[9] & 0xFFFFFFFFL) + (n4 & 0xFFFFFFFFL) * (x5 & 0xFFFFFFFFL);
    product[9] = (int)result2;
    carry = result2 >>> 32;
    result3 = carry + (product[10] & 0xFFFFFFFFL) + (n4 & 0xFFFFFFFFL) * (x6 & 0xFFFFFFFFL);
    product[10] = (int)result3;
    carry = result3 >>> 32;
    product[11] = (int)carry;

    result5 = 0L + (product[5] & 0xFFFFFFFFL) + (n5 & 0xFFFFFFFFL) * (x0 & 0xFFFFFFFFL);
    product[5] = (int)result5;
    carry = result5 >>> 32;
    result6 = carry + (product[6] & 0xFFFFFFFFL) + (n5 & 0xFFFFFFFFL) * (x1 & 0xFFFFFFFFL);
    product[6] = (int)result6;
    carry = result6 >>> 32;
    result7 = carry + (product[7] & 0xFFFFFFFFL) + (n5 & 0xFFFFFFFFL) * (x2 & 0xFFFFFFFFL);
    product[7] = (int)result7;
    carry = result7 >>> 32;
    result8 = carry + (product[8] & 0xFFFFFFFFL) + (n5 & 0xFFFFFFFFL) * (x3 & 0xFFFFFFFFL);
    product[8] = (int)result8;
    carry = result8 >>> 32;
    result2 = carry + (product[9] & 0xFFFFFFFFL) + (n5 & 0xFFFFFFFFL) * (x4 & 0xFFFFFFFFL);
    product[9] = (int)result2;
    carry = result2 >>> 32;
    result3 = carry + (product[10] & 0xFFFFFFFFL) + (n5 & 0xFFFFFFFFL) * (x5 & 0xFFFFFFFFL);
    product[10] = (int)result3;
    carry = result3 >>> 32;
    result4 = carry + (product[11] & 0xFFFFFFFFL) + (n5 & 0xFFFFFFFFL) * (x6 & 0xFFFFFFFFL);
    product[11] = (int)result4;
    carry = result4 >>> 32;
    product[12] = (int)carry;

    result6 = 0L + (product[6] & 0xFFFFFFFFL) + (n6 & 0xFFFFFFFFL) * (x0 & 0xFFFFFFFFL);
    product[6] = (int)result6;
    carry = result6 >>> 32;
    result7 = carry + (product[7] & 0xFFFFFFFFL) + (n6 & 0xFFFFFFFFL) * (x1 & 0xFFFFFFFFL);
    product[7] = (int)result7;
    carry = result7 >>> 32;
    result8 = carry + (product[8] & 0xFFFFFFFFL) + (n6 & 0xFFFFFFFFL) * (x2 & 0xFFFFFFFFL);
    product[8] = (int)result8;
    carry = result8 >>> 32;
    result2 = carry + (product[9] & 0xFFFFFFFFL) + (n6 & 0xFFFFFFFFL) * (x3 & 0xFFFFFFFFL);
    product[9] = (int)result2;
    carry = result2 >>> 32;
    result3 = carry + (product[10] & 0xFFFFFFFFL) + (n6 & 0xFFFFFFFFL) * (x4 & 0xFFFFFFFFL);
    product[10] = (int)result3;
    carry = result3 >>> 32;
    result4 = carry + (product[11] & 0xFFFFFFFFL) + (n6 & 0xFFFFFFFFL) * (x5 & 0xFFFFFFFFL);
    product[11] = (int)result4;
    carry = result4 >>> 32;
    result5 = carry + (product[12] & 0xFFFFFFFFL) + (n6 & 0xFFFFFFFFL) * (x6 & 0xFFFFFFFFL);
    product[12] = (int)result5;
    carry = result5 >>> 32;
    product[13] = (int)carry;
    // Replacing the array, rather than writing into result.words, switches result to 14 words. Any
    // earlier reference to its old array keeps the old value.
    result.words = product;
  }

  /* (non-Javadoc)
   * @see iaik.security.ec.math.field.WordInteger#getWord(int)
   */
  @Override
  int getWord(int index) {
    // Only bit indexes whose word index is 6 (192 to 223) get a shifted 32-bit window. Every other
    // index returns word 7 unchanged.
    int wordIndex = index >>> 5;
    if (wordIndex == 6) {
      // Example: index 200 gives shift 8, so the result is word 6 >>> 8 with the low 8 bits of
      // word 7 above it, that is bits 200 to 231.
      int shift = (index & 31);
      // Word 7 is shifted as a long, because Java uses only the low five bits of an int shift
      // count; at shift 0 none of it is left and word 6 is returned alone.
      return (int) ((long) this.words[7] << (32 - shift)) | this.words[6] >>> shift;
    }
    return this.words[7];
  }

  /**
   * Double into.
   * 
   * @param dest the dest
   * @param tmp the tmp
   */
  private static void doubleInto(
      final Int256FieldElement dest,
      final Int256FieldElement tmp) {
    // Writes dest from word 7 down to word 0, and reads source word k only for targets k and k+1.
    // So each source word is read before the in-place case overwrites it. Source word 7 is never
    // read; dest word 7 gets the top bit of word 6.
    int[] nVal = dest.words;
    int[] aVal = tmp.words;
    nVal[7] = aVal[6] >>> 31;
    nVal[6] = (aVal[6] << 1 | aVal[5] >>> 31);
    nVal[5] = (aVal[5] << 1 | aVal[4] >>> 31);
    nVal[4] = (aVal[4] << 1 | aVal[3] >>> 31);
    nVal[3] = (aVal[3] << 1 | aVal[2] >>> 31);
    nVal[2] = (aVal[2] << 1 | aVal[1] >>> 31);
    nVal[1] = (aVal[1] << 1 | aVal[0] >>> 31);
    nVal[0] = (aVal[0] << 1);
  }

  /**
   * Shift left bits.
   * 
   * @param dest the dest
   * @param tmp the tmp
   * @param shift the shift
   */
  private static void shiftLeftBits(
      final Int256FieldElement dest,
      final Int256FieldElement tmp,
      final int shift) {
    // Uses the same top-down pattern as doubleInto for a shift of 1 to 31 bits. shiftMask = 32 -
    // shift selects the bits carried into the next word. Example: shift 3 moves the top three bits
    // of word 6 into word 7.
    int[] nVal = dest.words;
    int[] aVal = tmp.words;
    int shiftMask = 32 - shift;
    nVal[7] = aVal[6] >>> shiftMask;
    nVal[6] = (aVal[6] << shift | aVal[5] >>> shiftMask);
    nVal[5] = (aVal[5] << shift | aVal[4] >>> shiftMask);
    nVal[4] = (aVal[4] << shift | aVal[3] >>> shiftMask);
    nVal[3] = (aVal[3] << shift | aVal[2] >>> shiftMask);
    nVal[2] = (aVal[2] << shift | aVal[1] >>> shiftMask);
    nVal[1] = (aVal[1] << shift | aVal[0] >>> shiftMask);
    nVal[0] = (aVal[0] << shift);
  }

  /**
   * Square.
   * 
   * @param result the result
   * @param tmp the tmp
   */
  private static void square(
      Int256FieldElement result,
      final Int256FieldElement tmp) {
    // Uses the same column scheme as multiply, with both operands equal to words 0 to 6 of tmp.
    // Each cross product n_i * n_j is formed twice, once in row i and once in row j, instead of
    // being doubled.
    int[] aVal = tmp.words;
    int[] product;

    int n0 = aVal[0];
    int n1 = aVal[1];
    int n2 = aVal[2];
    int n3 = aVal[3];
    int n4 = aVal[4];
    int n5 = aVal[5];
    int n6 = aVal[6];

    // A new 14-word array is filled and assigned only at the end, so result and tmp may be the
    // same object.
    product = new int[14];

    long result0, result1, result2, result3, result4, result5, result6, result7, result8, carry;

    result0 = 0L + (n0 & 0xFFFFFFFFL) * (n0 & 0xFFFFFFFFL);
    product[0] = (int) result0;
    carry = result0 >>> 32;
    result1 = carry + (n0 & 0xFFFFFFFFL) * (n1 & 0xFFFFFFFFL);
    product[1] = (int) result1;
    carry = result1 >>> 32;
    result2 = carry + (n0 & 0xFFFFFFFFL) * (n2 & 0xFFFFFFFFL);
    product[2] = (int) result2;
    carry = result2 >>> 32;
    result3 = carry + (n0 & 0xFFFFFFFFL) * (n3 & 0xFFFFFFFFL);
    product[3] = (int) result3;
    carry = result3 >>> 32;
    result4 = carry + (n0 & 0xFFFFFFFFL) * (n4 & 0xFFFFFFFFL);
    product[4] = (int) result4;
    carry = result4 >>> 32;
    result5 = carry + (n0 & 0xFFFFFFFFL) * (n5 & 0xFFFFFFFFL);
    product[5] = (int) result5;
    carry = result5 >>> 32;
    result6 = carry + (n0 & 0xFFFFFFFFL) * (n6 & 0xFFFFFFFFL);
    product[6] = (int) result6;
    carry = result6 >>> 32;
    product[7] = (int) carry;

    result1 = 0L + (product[1] & 0xFFFFFFFFL) + (n1 & 0xFFFFFFFFL) * (n0 & 0xFFFFFFFFL);
    product[1] = (int) result1;
    carry = result1 >>> 32;
    result2 = carry + (product[2] & 0xFFFFFFFFL) + (n1 & 0xFFFFFFFFL) * (n1 & 0xFFFFFFFFL);
    product[2] = (int) result2;
    carry = result2 >>> 32;
    result3 = carry + (product[3] & 0xFFFFFFFFL) + (n1 & 0xFFFFFFFFL) * (n2 & 0xFFFFFFFFL);
    product[3] = (int) result3;
    carry = result3 >>> 32;
    result4 = carry + (product[4] & 0xFFFFFFFFL) + (n1 & 0xFFFFFFFFL) * (n3 & 0xFFFFFFFFL);
    product[4] = (int)result4;
    carry = result4 >>> 32;
    result5 = carry + (product[5] & 0xFFFFFFFFL) + (n1 & 0xFFFFFFFFL) * (n4 & 0xFFFFFFFFL);
    product[5] = (int)result5;
    carry = result5 >>> 32;
    result6 = carry + (product[6] & 0xFFFFFFFFL) + (n1 & 0xFFFFFFFFL) * (n5 & 0xFFFFFFFFL);
    product[6] = (int)result6;
    carry = result6 >>> 32;
    result7 = carry + (product[7] & 0xFFFFFFFFL) + (n1 & 0xFFFFFFFFL) * (n6 & 0xFFFFFFFFL);
    product[7] = (int)result7;
    carry = result7 >>> 32;
    product[8] = (int)carry;

    result2 = 0L + (product[2] & 0xFFFFFFFFL) + (n2 & 0xFFFFFFFFL) * (n0 & 0xFFFFFFFFL);
    product[2] = (int) result2;
    carry = result2 >>> 32;
    result3 = carry + (product[3] & 0xFFFFFFFFL) + (n2 & 0xFFFFFFFFL) * (n1 & 0xFFFFFFFFL);
    product[3] = (int) result3;
    carry = result3 >>> 32;
    result4 = carry + (product[4] & 0xFFFFFFFFL) + (n2 & 0xFFFFFFFFL) * (n2 & 0xFFFFFFFFL);
    product[4] = (int)result4;
    carry = result4 >>> 32;
    result5 = carry + (product[5] & 0xFFFFFFFFL) + (n2 & 0xFFFFFFFFL) * (n3 & 0xFFFFFFFFL);
    product[5] = (int)result5;
    carry = result5 >>> 32;
    result6 = carry + (product[6] & 0xFFFFFFFFL) + (n2 & 0xFFFFFFFFL) * (n4 & 0xFFFFFFFFL);
    product[6] = (int)result6;
    carry = result6 >>> 32;
    result7 = carry + (product[7] & 0xFFFFFFFFL) + (n2 & 0xFFFFFFFFL) * (n5 & 0xFFFFFFFFL);
    product[7] = (int)result7;
    carry = result7 >>> 32;
    result8 = carry + (product[8] & 0xFFFFFFFFL) + (n2 & 0xFFFFFFFFL) * (n6 & 0xFFFFFFFFL);
    product[8] = (int)result8;
    carry = result8 >>> 32;
    product[9] = (int)carry;

    result3 = 0L + (product[3] & 0xFFFFFFFFL) + (n3 & 0xFFFFFFFFL) * (n0 & 0xFFFFFFFFL);
    product[3] = (int) result3;
    carry = result3 >>> 32;
    result4 = carry + (product[4] & 0xFFFFFFFFL) + (n3 & 0xFFFFFFFFL) * (n1 & 0xFFFFFFFFL);
    product[4] = (int) result4;
    carry = result4 >>> 32;
    result5 = carry + (product[5] & 0xFFFFFFFFL) + (n3 & 0xFFFFFFFFL) * (n2 & 0xFFFFFFFFL);
    product[5] = (int) result5;
    carry = result5 >>> 32;
    result6 = carry + (product[6] & 0xFFFFFFFFL) + (n3 & 0xFFFFFFFFL) * (n3 & 0xFFFFFFFFL);
    product[6] = (int) result6;
    carry = result6 >>> 32;
    result7 = carry + (product[7] & 0xFFFFFFFFL) + (n3 & 0xFFFFFFFFL) * (n4 & 0xFFFFFFFFL);
    product[7] = (int) result7;
    carry = result7 >>> 32;
    result8 = carry + (product[8] & 0xFFFFFFFFL) + (n3 & 0xFFFFFFFFL) * (n5 & 0xFFFFFFFFL);
    product[8] = (int) result8;
    carry = result8 >>> 32;
    result2 = carry + (product[9] & 0xFFFFFFFFL) + (n3 & 0xFFFFFFFFL) * (n6 & 0xFFFFFFFFL);
    product[9] = (int) result2;
    carry = result2 >>> 32;
    product[10] = (int) carry;

    result4 = 0L + (product[4] & 0xFFFFFFFFL) + (n4 & 0xFFFFFFFFL) * (n0 & 0xFFFFFFFFL);
    product[4] = (int) result4;
    carry = result4 >>> 32;
    result5 = carry + (product[5] & 0xFFFFFFFFL) + (n4 & 0xFFFFFFFFL) * (n1 & 0xFFFFFFFFL);
    product[5] = (int)result5;
    carry = result5 >>> 32;
    result6 = carry + (product[6] & 0xFFFFFFFFL) + (n4 & 0xFFFFFFFFL) * (n2 & 0xFFFFFFFFL);
    product[6] = (int)result6;
    carry = result6 >>> 32;
    result7 = carry + (product[7] & 0xFFFFFFFFL) + (n4 & 0xFFFFFFFFL) * (n3 & 0xFFFFFFFFL);
    product[7] = (int)result7;
    carry = result7 >>> 32;
    result8 = carry + (product[8] & 0xFFFFFFFFL) + (n4 & 0xFFFFFFFFL) * (n4 & 0xFFFFFFFFL);
    product[8] = (int)result8;
    carry = result8 >>> 32;
    result2 = carry + (product[9] & 0xFFFFFFFFL) + (n4 & 0xFFFFFFFFL) * (n5 & 0xFFFFFFFFL);
    product[9] = (int)result2;
    carry = result2 >>> 32;
    result3 = carry + (product[10] & 0xFFFFFFFFL) + (n4 & 0xFFFFFFFFL) * (n6 & 0xFFFFFFFFL);
    product[10] = (int)result3;
    carry = result3 >>> 32;
    product[11] = (int)carry;

    result5 = 0L + (product[5] & 0xFFFFFFFFL) + (n5 & 0xFFFFFFFFL) * (n0 & 0xFFFFFFFFL);
    product[5] = (int) result5;
    carry = result5 >>> 32;
    result6 = carry + (product[6] & 0xFFFFFFFFL) + (n5 & 0xFFFFFFFFL) * (n1 & 0xFFFFFFFFL);
    product[6] = (int)result6;
    carry = result6 >>> 32;
    result7 = carry + (product[7] & 0xFFFFFFFFL) + (n5 & 0xFFFFFFFFL) * (n2 & 0xFFFFFFFFL);
    product[7] = (int)result7;
    carry = result7 >>> 32;
    result8 = carry + (product[8] & 0xFFFFFFFFL) + (n5 & 0xFFFFFFFFL) * (n3 & 0xFFFFFFFFL);
    product[8] = (int)result8;
    carry = result8 >>> 32;
    result2 = carry + (product[9] & 0xFFFFFFFFL) + (n5 & 0xFFFFFFFFL) * (n4 & 0xFFFFFFFFL);
    product[9] = (int)result2;
    carry = result2 >>> 32;
    result3 = carry + (product[10] & 0xFFFFFFFFL) + (n5 & 0xFFFFFFFFL) * (n5 & 0xFFFFFFFFL);
    product[10] = (int)result3;
    carry = result3 >>> 32;
    result4 = carry + (product[11] & 0xFFFFFFFFL) + (n5 & 0xFFFFFFFFL) * (n6 & 0xFFFFFFFFL);
    product[11] = (int)result4;
    carry = result4 >>> 32;
    product[12] = (int)carry;

    result6 = 0L + (product[6] & 0xFFFFFFFFL) + (n6 & 0xFFFFFFFFL) * (n0 & 0xFFFFFFFFL);
    product[6] = (int) result6;
    carry = result6 >>> 32;
    result7 = carry + (product[7] & 0xFFFFFFFFL) + (n6 & 0xFFFFFFFFL) * (n1 & 0xFFFFFFFFL);
    product[7] = (int)result7;
    carry = result7 >>> 32;
    result8 = carry + (product[8] & 0xFFFFFFFFL) + (n6 & 0xFFFFFFFFL) * (n2 & 0xFFFFFFFFL);
    product[8] = (int)result8;
    carry = result8 >>> 32;
    result2 = carry + (product[9] & 0xFFFFFFFFL) + (n6 & 0xFFFFFFFFL) * (n3 & 0xFFFFFFFFL);
    product[9] = (int)result2;
    carry = result2 >>> 32;
    result3 = carry + (product[10] & 0xFFFFFFFFL) + (n6 & 0xFFFFFFFFL) * (n4 & 0xFFFFFFFFL);
    product[10] = (int)result3;
    carry = result3 >>> 32;
    result4 = carry + (product[11] & 0xFFFFFFFFL) + (n6 & 0xFFFFFFFFL) * (n5 & 0xFFFFFFFFL);
    product[11] = (int)result4;
    carry = result4 >>> 32;
    // Row 6 ends at product[12], and its carry fills product[13], the top word of the 14-word
    // square.
    result5 = carry + (product[12] & 0xFFFFFFFFL) + (n6 & 0xFFFFFFFFL) * (n6 & 0xFFFFFFFFL);
    product[12] = (int)result5;
    carry = result5 >>> 32;
    product[13] = (int)carry;

    result.words = product;
  }

  /**
   * Add.
   * 
   * @param result the result
   * @param tmp the tmp
   * @param x the x
   */
  static void add(
      final Int256FieldElement result,
      final Int256FieldElement tmp,
      final WordInteger x) {
    // Computes every column before nVal is written, so result may alias tmp or x. result must
    // already hold an array of at least eight words, and the carry out of word 7 is discarded.
    int[] nVal = result.words;
    int[] aVal = tmp.words;
    int[] bVal = x.words;
    long result0 = (aVal[0] & 0xFFFFFFFFL) + (bVal[0] & 0xFFFFFFFFL);
    long carry = result0 >>> 32;
    long result1 = carry + ((aVal[1] & 0xFFFFFFFFL) + (bVal[1] & 0xFFFFFFFFL));
    carry = result1 >>> 32;
    long result2 = carry + ((aVal[2] & 0xFFFFFFFFL) + (bVal[2] & 0xFFFFFFFFL));
    carry = result2 >>> 32;
    long result3 = carry + ((aVal[3] & 0xFFFFFFFFL) + (bVal[3] & 0xFFFFFFFFL));
    carry = result3 >>> 32;
    long result4 = carry + ((aVal[4] & 0xFFFFFFFFL) + (bVal[4] & 0xFFFFFFFFL));
    carry = result4 >>> 32;
    long result5 = carry + ((aVal[5] & 0xFFFFFFFFL) + (bVal[5] & 0xFFFFFFFFL));
    carry = result5 >>> 32;
    long result6 = carry + ((aVal[6] & 0xFFFFFFFFL) + (bVal[6] & 0xFFFFFFFFL));
    carry = result6 >>> 32;
    long result7 = carry + ((aVal[7] & 0xFFFFFFFFL) + (bVal[7] & 0xFFFFFFFFL));
    nVal[0] = (int) result0;
    nVal[1] = (int) result1;
    nVal[2] = (int) result2;
    nVal[3] = (int) result3;
    nVal[4] = (int) result4;
    nVal[5] = (int) result5;
    nVal[6] = (int) result6;
    nVal[7] = (int) result7;
  }

  /**
   * Subtract into.
   * 
   * @param result the result
   * @param tmp the tmp
   * @param x the x
   */
  private static void subtractInto(
      final Int256FieldElement result,
      final Int256FieldElement tmp,
      final WordInteger x) {
    int[] nVal = result.words;
    int[] aVal = tmp.words;
    int[] bVal = x.words;
    // Borrow chain: a column's long is negative exactly when it borrowed, and the cast to int
    // keeps its low 32 bits in two's complement. Example: word 0 values 1 and 2 give result0 = -1,
    // stored as 0xFFFFFFFF, with borrow -1.
    long result0 = (aVal[0] & 0xFFFFFFFFL) - (bVal[0] & 0xFFFFFFFFL);
    // Column 0 has no incoming borrow, so its borrow comes from a direct comparison of the two
    // words.
    long carry = (bVal[0] & 0xFFFFFFFFL) > (aVal[0] & 0xFFFFFFFFL) ? -1L : 0L;
    long result1 = carry + ((aVal[1] & 0xFFFFFFFFL) - (bVal[1] & 0xFFFFFFFFL));
    // A column lies between -2^32 and 2^32 - 1. The arithmetic shift by 63 turns a negative column
    // into -1 and a non-negative one into 0.
    carry = result1 >> 63;
    long result2 = carry + ((aVal[2] & 0xFFFFFFFFL) - (bVal[2] & 0xFFFFFFFFL));
    carry = result2 >> 63;
    long result3 = carry + ((aVal[3] & 0xFFFFFFFFL) - (bVal[3] & 0xFFFFFFFFL));
    carry = result3 >> 63;
    long result4 = carry + ((aVal[4] & 0xFFFFFFFFL) - (bVal[4] & 0xFFFFFFFFL));
    carry = result4 >> 63;
    long result5 = carry + ((aVal[5] & 0xFFFFFFFFL) - (bVal[5] & 0xFFFFFFFFL));
    carry = result5 >> 63;
    long result6 = carry + ((aVal[6] & 0xFFFFFFFFL) - (bVal[6] & 0xFFFFFFFFL));
    carry = result6 >> 63;
    long result7 = carry + ((aVal[7] & 0xFFFFFFFFL) - (bVal[7] & 0xFFFFFFFFL));
    nVal[0] = (int) result0;
    nVal[1] = (int) result1;
    nVal[2] = (int) result2;
    nVal[3] = (int) result3;
    nVal[4] = (int) result4;
    nVal[5] = (int) result5;
    nVal[6] = (int) result6;
    nVal[7] = (int) result7;
    // negative is set when the borrow runs out of word 7, meaning the eight-word x was larger than
    // tmp. The stored words are then the difference plus 2^256.
    result.negative = result7 < 0L;
    return;
  }

  /**
   * Copy value.
   * 
   * @return the FieldElement
   */
  private Int256FieldElement copyValue() {
    // Copies words 0 to 6 only. The new eight-word array keeps word 7 at zero, and words 8 to 13
    // of a wide buffer are dropped.
    int[] newVal = new int[8];
    System.arraycopy(this.words, 0, newVal, 0, 7);
    return new Int256FieldElement(newVal);
  }

  @Override
  public final boolean equals(Object obj) {
    // Compares words 0 to 6 only. obj must be an Int256FieldElement with at least seven words; any
    // other type makes the cast throw ClassCastException, and null throws NullPointerException.
    int[] objVal = ((Int256FieldElement) obj).words;
    if (this.words[0] == objVal[0] && this.words[1] == objVal[1] && this.words[2] == objVal[2]
        && this.words[3] == objVal[3] && this.words[4] == objVal[4]
        && this.words[5] == objVal[5] && this.words[6] == objVal[6]) {
      return true;
    }
    return false;
  }

  @Override
  public final int compareTo(Object o) {
    // Orders by compareMagnitude over all eight words; o must be a WordInteger.
    return compareMagnitude((WordInteger) o);
  }

  @Override
  public final Object clone() throws CloneNotSupportedException {
    // Returns the same seven-word copy as duplicate without calling super.clone.
    return copyValue();
  }

  /* (non-Javadoc)
   * @see iaik.security.ec.math.field.WordInteger#wordCount()
   */
  @Override
  public final int wordCount() {
    // Reports eight even when words currently holds a 14-word product or the seven-word array left
    // by multiplyAdd.
    return 8;
  }

}
