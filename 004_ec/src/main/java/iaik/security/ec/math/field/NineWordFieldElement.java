/*
 * Holds a nonnegative integer as 32-bit words in an int array, word 0 least significant, since
 * every carry moves from lower to higher indices. The array normally has nine words, but
 * multiplyWordsInto and squareWordsInto swap in a 16-word product. montgomeryAddLowAndShift,
 * montgomeryAddAndShift, highPart and shiftLeftWideAssign read words 9 to 15, so they need such a
 * product first. Add, subtract and multiply pass carries and borrows through long values;
 * subtraction also sets the inherited negative flag. multiplyAdd leaves an eight-word array
 * behind, and several routines (multiply, square, isZero, isOne, equals, copyWords) look only at
 * the low eight words.
 */
package iaik.security.ec.math.field;

import java.math.BigInteger;

/**
 * Field element for field size of 9 words (288 bits).
 */
final class NineWordFieldElement extends WordInteger {

  /**
   * Leaves the words array as the superclass constructor sets it; square() and multiply() rely on
   * the helper they call to install a fresh 16-word array.
   */
  private NineWordFieldElement() {
    super();
  }

  /**
   * Stores the caller's array itself, not a copy, so later writes through either reference are
   * seen by both. Add, subtract and compare need at least nine words; the routines that read words
   * 9 to 15 need sixteen.
   */
  NineWordFieldElement(int[] words) {
    this.words = words;
  }

  NineWordFieldElement(BigInteger value) {
    // A zero value skips conversion and gets a fresh all-zero nine-word array. Any other value
    // goes to fromBytes as the big-endian two's complement bytes that BigInteger.toByteArray
    // returns.
    words = value.signum() != 0 ? fromBytes(value.toByteArray()) : (new int[9]);
  }

  NineWordFieldElement(byte[] bytes) {
    // The bytes go to fromBytes unchanged, without the zero special case of the BigInteger
    // constructor.
    words = fromBytes(bytes);
  }
   
  /**
   * The number of words used to represent the value of numbers having this 
   * type.
   * 
   * @return The number of words used to represent the value of the number.
   */
  @Override
  public final int wordCount() {
    return 9;
  }
  
  /**
   * Adds the low eight words of given element to <code>this</code>, adds 
   * word 8 of <code>this</code> on top and folds words 9 to 15 of 
   * <code>this</code> into words 1 to 8. The result is stored in 
   * <code>this</code>.
   * 
   * @param x The element to be added to <code>this</code>.
   */
  @Override
  public final void montgomeryAddLowAndShift(final WordInteger x) {
    // Treats this as a 16-word value T and stores (T plus the low eight words of x) divided by
    // 2^256. The sums of words 0 to 7 are kept only for their carry, which joins word 8 to form
    // the new word 0. The array therefore needs sixteen words, as left by multiplyWordsInto or
    // squareWordsInto. Word 8 of x is never read.
    int[] _x = x.words;

    long result;
    
    // Each word is masked to an unsigned value inside a long, so one sum is at most 2^33 - 2 plus
    // a carry of 1. result >>> 32 is then the carry of 0 or 1 into the next word.
    result = ((this.words[0] & 0xFFFFFFFFL) 
        + (_x[0] & 0xFFFFFFFFL));
    result = (result >>> 32) + ((this.words[1] & 0xFFFFFFFFL) 
        + (_x[1] & 0xFFFFFFFFL));
    result = (result >>> 32) + ((this.words[2] & 0xFFFFFFFFL) 
        + (_x[2] & 0xFFFFFFFFL));
    result = (result >>> 32) + ((this.words[3] & 0xFFFFFFFFL) 
        + (_x[3] & 0xFFFFFFFFL));
    result = (result >>> 32) + ((this.words[4] & 0xFFFFFFFFL) 
        + (_x[4] & 0xFFFFFFFFL));
    result = (result >>> 32) + ((this.words[5] & 0xFFFFFFFFL) 
        + (_x[5] & 0xFFFFFFFFL));
    result = (result >>> 32) + ((this.words[6] & 0xFFFFFFFFL) 
        + (_x[6] & 0xFFFFFFFFL));
    result = (result >>> 32) + ((this.words[7] & 0xFFFFFFFFL) 
        + (_x[7] & 0xFFFFFFFFL));
    result = (result >>> 32) + (this.words[8] & 0xFFFFFFFFL);
    
    // Written only here because words 0 to 7 had to be read first. For example, if words 0 to 7 of
    // this are all 0xFFFFFFFF and x is 1, the carry ripples up and word 0 becomes the old word 8
    // plus 1.
    this.words[0] = (int) result;
    
    // Each step reads word i + 8 before word i is overwritten, and nothing has written indices 9
    // to 15, so the in-place fold never reads an already changed word.
    result = (result >>> 32) + (this.words[9] & 0xFFFFFFFFL);
    this.words[1] = (int) result;

    result = (result >>> 32) + (this.words[10] & 0xFFFFFFFFL);
    this.words[2] = (int) result;

    result = (result >>> 32) + (this.words[11] & 0xFFFFFFFFL);
    this.words[3] = (int) result;
    
    result = (result >>> 32) + (this.words[12] & 0xFFFFFFFFL);
    this.words[4] = (int) result;
    
    result = (result >>> 32) + (this.words[13] & 0xFFFFFFFFL);
    this.words[5] = (int) result;
    
    result = (result >>> 32) + (this.words[14] & 0xFFFFFFFFL);
    this.words[6] = (int) result;
    
    result = (result >>> 32) + (this.words[15] & 0xFFFFFFFFL);
    this.words[7] = (int) result;

    // The final carry becomes word 8, while indices 9 to 15 keep their old values in the array.
    this.words[8] = (int)(result >>> 32);
  }

  /**
   * Adds two nine-word values word by word into res, carrying through a long. A carry out of word
   * 8 is dropped, so the sum wraps modulo 2^288. Each word of res is written only after that index
   * of x and y was read, so res may be x or y. y needs at least nine words.
   */
  private static void addWordsInto(NineWordFieldElement res, 
      NineWordFieldElement x, 
      WordInteger y) {
    int[] _x = x.words;
    int[] _y = y.words;
    int[] _z = res.words;

    long result;
    
    result = ((_x[0] & 0xFFFFFFFFL) 
        + (_y[0] & 0xFFFFFFFFL));
    _z[0] = (int) result;

    result = (result >>> 32) + ((_x[1] & 0xFFFFFFFFL) 
        + (_y[1] & 0xFFFFFFFFL));
    _z[1] = (int) result;

    result = (result >>> 32) + ((_x[2] & 0xFFFFFFFFL) 
        + (_y[2] & 0xFFFFFFFFL));
    _z[2] = (int) result;

    result = (result >>> 32) + ((_x[3] & 0xFFFFFFFFL) 
        + (_y[3] & 0xFFFFFFFFL));
    _z[3] = (int) result;

    result = (result >>> 32) + ((_x[4] & 0xFFFFFFFFL) 
        + (_y[4] & 0xFFFFFFFFL));
    _z[4] = (int) result;

    result = (result >>> 32) + ((_x[5] & 0xFFFFFFFFL) 
        + (_y[5] & 0xFFFFFFFFL));
    _z[5] = (int) result;

    result = (result >>> 32) + ((_x[6] & 0xFFFFFFFFL) 
        + (_y[6] & 0xFFFFFFFFL));
    _z[6] = (int) result;

    result = (result >>> 32) + ((_x[7] & 0xFFFFFFFFL) 
        + (_y[7] & 0xFFFFFFFFL));
    _z[7] = (int) result;
    
    result = (result >>> 32) + ((_x[8] & 0xFFFFFFFFL) 
        + (_y[8] & 0xFFFFFFFFL));
    _z[8] = (int) result;
  }
  
  /**
   * Adds the nine words of given element to <code>this</code> and stores 
   * the result in <code>this</code>.
   * 
   * @param x The element to be added to <code>this</code>.
   */
  @Override
  public final void addAssign(final WordInteger x) {
    // Runs in place. A carry past word 8 is lost: nine words of 0xFFFFFFFF plus 1 gives zero.
    addWordsInto(this, this, x);
  }
  
  /**
   * Subtracts y from x over nine words into res and records in res.negative whether a borrow left
   * word 8. Like the adder it reads each index before writing it, so res may be x.
   */
  private static void subtractWordsInto(NineWordFieldElement res,
      NineWordFieldElement x, 
      WordInteger y) {
    int[] _z = res.words;
    int[] _x = x.words;
    int[] _y = y.words;

    long result;
    
    // The difference of two masked words lies between -(2^32 - 1) and 2^32 - 1, so a negative long
    // marks a borrow.
    result = ((_x[0] & 0xFFFFFFFFL) - (_y[0] & 0xFFFFFFFFL));
    _z[0] = (int) result;
    
    // result >> 63 is an arithmetic shift, giving -1 after a borrow and 0 otherwise, and it is
    // added into the next difference. For example, 0 minus 1 in word 0 stores 0xFFFFFFFF and
    // passes -1 upward.
    result = (result >> 63) + ((_x[1] & 0xFFFFFFFFL) 
        - (_y[1] & 0xFFFFFFFFL));
    _z[1] = (int) result;

    result = (result >> 63) + ((_x[2] & 0xFFFFFFFFL) 
        - (_y[2] & 0xFFFFFFFFL));
    _z[2] = (int) result;

    result = (result >> 63) + ((_x[3] & 0xFFFFFFFFL) 
        - (_y[3] & 0xFFFFFFFFL));
    _z[3] = (int) result;

    result = (result >> 63) + ((_x[4] & 0xFFFFFFFFL) 
        - (_y[4] & 0xFFFFFFFFL));
    _z[4] = (int) result;
    
    result = (result >> 63) + ((_x[5] & 0xFFFFFFFFL) 
        - (_y[5] & 0xFFFFFFFFL));
    _z[5] = (int) result;

    result = (result >> 63) + ((_x[6] & 0xFFFFFFFFL) 
        - (_y[6] & 0xFFFFFFFFL));
    _z[6] = (int) result;

    result = (result >> 63) + ((_x[7] & 0xFFFFFFFFL) 
        - (_y[7] & 0xFFFFFFFFL));
    _z[7] = (int) result;
    
    result = (result >> 63) + ((_x[8] & 0xFFFFFFFFL) 
        - (_y[8] & 0xFFFFFFFFL));
    _z[8] = (int) result;
    
    // A final borrow means x was below y as an unsigned nine-word number. The words then hold x -
    // y + 2^288, for example all words 0xFFFFFFFF for 0 minus 1.
    res.negative = (result < 0);
  }
  
  /**
   * Subtracts the value of given element from the value of 
   * <code>this</code>.
   * 
   * @param x The element to be subtracted from <code>this</code>.
   */
  @Override
  public final void subtractAssign(final WordInteger x) {
    // Afterwards this.negative tells whether this was below x, and the words hold the difference
    // modulo 2^288.
    subtractWordsInto(this, this, x);
  }
  
  /**
   * Schoolbook product of the low eight words of x and y into sixteen words; word 8 of either
   * operand is not read. Row i adds x[i] times each y[j] into z[i + j] and writes its last carry
   * to z[i + 8], which that row is first to touch. The product is built in a fresh array and
   * installed only at the end, so res may be x or y.
   */
  private static void multiplyWordsInto(NineWordFieldElement res,
      NineWordFieldElement x,
      NineWordFieldElement y) {
    int[] _z = new int[16];
    
    int[] _x = x.words;
    int[] _y = y.words;

    long result;
    long factor;
    
    // The first row writes z[0] to z[8] without reading z, since the fresh array holds only zeros.
    factor = _x[0] & 0xFFFFFFFFL;
    // No step overflows as unsigned 64-bit arithmetic. A carry and a stored word are each at most
    // 2^32 - 1 and a product at most (2^32 - 1)^2, which add up to exactly 2^64 - 1, and >>> 32
    // reads the top half unsigned.
    result = 0 + (factor * (_y[0] & 0xFFFFFFFFL));
    _z[0] = (int) result;

    result = (result >>> 32) + (factor * (_y[1] & 0xFFFFFFFFL));
    _z[1] = (int) result;
    
    result = (result >>> 32) + (factor * (_y[2] & 0xFFFFFFFFL));
    _z[2] = (int) result;
    
    result = (result >>> 32) + (factor * (_y[3] & 0xFFFFFFFFL));
    _z[3] = (int) result;
    
    result = (result >>> 32) + (factor * (_y[4] & 0xFFFFFFFFL));
    _z[4] = (int) result;
    
    result = (result >>> 32) + (factor * (_y[5] & 0xFFFFFFFFL));
    _z[5] = (int) result;
    
    result = (result >>> 32) + (factor * (_y[6] & 0xFFFFFFFFL));
    _z[6] = (int) result;
    
    result = (result >>> 32) + (factor * (_y[7] & 0xFFFFFFFFL));
    _z[7] = (int) result;
    _z[8] = (int)(result >>> 32);
    
    factor = _x[1] & 0xFFFFFFFFL;
    // From the second row on, the word already stored in z[i + j] joins each product, so the
    // partial products accumulate in place.
    result = 0 + ((_z[1] & 0xFFFFFFFFL) + (factor * (_y[0] & 0xFFFFFFFFL)));
    _z[1] = (int) result;
    
    result = (result >>> 32) + ((_z[2] & 0xFFFFFFFFL) 
        + (factor * (_y[1] & 0xFFFFFFFFL)));
    _z[2] = (int) result;
    
    result = (result >>> 32) + ((_z[3] & 0xFFFFFFFFL) 
        + (factor * (_y[2] & 0xFFFFFFFFL)));
    _z[3] = (int) result;
    
    result = (result >>> 32) + ((_z[4] & 0xFFFFFFFFL) 
        + (factor * (_y[3] & 0xFFFFFFFFL)));
    _z[4] = (int) result;
    
    result = (result >>> 32) + ((_z[5] & 0xFFFFFFFFL) 
        + (factor * (_y[4] & 0xFFFFFFFFL)));
    _z[5] = (int) result;
    
    result = (result >>> 32) + ((_z[6] & 0xFFFFFFFFL) 
        + (factor * (_y[5] & 0xFFFFFFFFL)));
    _z[6] = (int) result;
    
    result = (result >>> 32) + ((_z[7] & 0xFFFFFFFFL) 
        + (factor * (_y[6] & 0xFFFFFFFFL)));
    _z[7] = (int) result;
    
    result = (result >>> 32) + ((_z[8] & 0xFFFFFFFFL) 
        + (factor * (_y[7] & 0xFFFFFFFFL)));
    _z[8] = (int) result;
    
    _z[9] = (int)(result >>> 32);
    
    factor = _x[2] & 0xFFFFFFFFL;
    result = 0 + ((_z[2] & 0xFFFFFFFFL) + (factor * (_y[0] & 0xFFFFFFFFL)));
    _z[2] = (int) result;
    
    result = (result >>> 32) + ((_z[3] & 0xFFFFFFFFL) 
        + (factor * (_y[1] & 0xFFFFFFFFL)));
    _z[3] = (int) result;
    
    result = (result >>> 32) + ((_z[4] & 0xFFFFFFFFL) 
        + (factor * (_y[2] & 0xFFFFFFFFL)));
    _z[4] = (int) result;
    
    result = (result >>> 32) + ((_z[5] & 0xFFFFFFFFL) 
        + (factor * (_y[3] & 0xFFFFFFFFL)));
    _z[5] = (int) result;
    
    result = (result >>> 32) + ((_z[6] & 0xFFFFFFFFL) 
        + (factor * (_y[4] & 0xFFFFFFFFL)));
    _z[6] = (int) result;
    
    result = (result >>> 32) + ((_z[7] & 0xFFFFFFFFL) 
        + (factor * (_y[5] & 0xFFFFFFFFL)));
    _z[7] = (int) result;
    
    result = (result >>> 32) + ((_z[8] & 0xFFFFFFFFL) 
        + (factor * (_y[6] & 0xFFFFFFFFL)));
    _z[8] = (int) result;
    
    result = (result >>> 32) + ((_z[9] & 0xFFFFFFFFL) 
        + (factor * (_y[7] & 0xFFFFFFFFL)));
    _z[9] = (int) result;
    
    _z[10] = (int)(result >>> 32);
    
    factor = _x[3] & 0xFFFFFFFFL;
    result = 0 + ((_z[3] & 0xFFFFFFFFL) + (factor * (_y[0] & 0xFFFFFFFFL)));
    _z[3] = (int) result;
    
    result = (result >>> 32) + ((_z[4] & 0xFFFFFFFFL) 
        + (factor * (_y[1] & 0xFFFFFFFFL)));
    _z[4] = (int) result;
    
    result = (result >>> 32) + ((_z[5] & 0xFFFFFFFFL) 
        + (factor * (_y[2] & 0xFFFFFFFFL)));
    _z[5] = (int) result;
    
    result = (result >>> 32) + ((_z[6] & 0xFFFFFFFFL) 
        + (factor * (_y[3] & 0xFFFFFFFFL)));
    _z[6] = (int) result;
    
    result = (result >>> 32) + ((_z[7] & 0xFFFFFFFFL) 
        + (factor * (_y[4] & 0xFFFFFFFFL)));
    _z[7] = (int) result;
    
    result = (result >>> 32) + ((_z[8] & 0xFFFFFFFFL) 
        + (factor * (_y[5] & 0xFFFFFFFFL)));
    _z[8] = (int) result;
    
    result = (result >>> 32) + ((_z[9] & 0xFFFFFFFFL) 
        + (factor * (_y[6] & 0xFFFFFFFFL)));
    _z[9] = (int) result;
    
    result = (result >>> 32) + ((_z[10] & 0xFFFFFFFFL) 
        + (factor * (_y[7] & 0xFFFFFFFFL)));
    _z[10] = (int) result;
    
    _z[11] = (int)(result >>> 32);
    
    factor = _x[4] & 0xFFFFFFFFL;
    result = 0 + ((_z[4] & 0xFFFFFFFFL) + (factor * (_y[0] & 0xFFFFFFFFL)));
    _z[4] = (int) result;
    
    result = (result >>> 32) + ((_z[5] & 0xFFFFFFFFL) 
        + (factor * (_y[1] & 0xFFFFFFFFL)));
    _z[5] = (int) result;
    
    result = (result >>> 32) + ((_z[6] & 0xFFFFFFFFL) 
        + (factor * (_y[2] & 0xFFFFFFFFL)));
    _z[6] = (int) result;
    
    result = (result >>> 32) + ((_z[7] & 0xFFFFFFFFL) 
        + (factor * (_y[3] & 0xFFFFFFFFL)));
    _z[7] = (int) result;
    
    result = (result >>> 32) + ((_z[8] & 0xFFFFFFFFL) 
        + (factor * (_y[4] & 0xFFFFFFFFL)));
    _z[8] = (int) result;
    
    result = (result >>> 32) + ((_z[9] & 0xFFFFFFFFL) 
        + (factor * (_y[5] & 0xFFFFFFFFL)));
    _z[9] = (int) result;
    
    result = (result >>> 32) + ((_z[10] & 0xFFFFFFFFL) 
        + (factor * (_y[6] & 0xFFFFFFFFL)));
    _z[10] = (int) result;
    
    result = (result >>> 32) + ((_z[11] & 0xFFFFFFFFL) 
        + (factor * (_y[7] & 0xFFFFFFFFL)));
    _z[11] = (int) result;
    
    _z[12] = (int)(result >>> 32);
    
    factor = _x[5] & 0xFFFFFFFFL;
    result = 0 + ((_z[5] & 0xFFFFFFFFL) + (factor * (_y[0] & 0xFFFFFFFFL)));
    _z[5] = (int) result;
    
    result = (result >>> 32) + ((_z[6] & 0xFFFFFFFFL) 
        + (factor * (_y[1] & 0xFFFFFFFFL)));
    _z[6] = (int) result;
    
    result = (result >>> 32) + ((_z[7] & 0xFFFFFFFFL) 
        + (factor * (_y[2] & 0xFFFFFFFFL)));
    _z[7] = (int) result;
    
    result = (result >>> 32) + ((_z[8] & 0xFFFFFFFFL) 
        + (factor * (_y[3] & 0xFFFFFFFFL)));
    _z[8] = (int) result;
    
    result = (result >>> 32) + ((_z[9] & 0xFFFFFFFFL) 
        + (factor * (_y[4] & 0xFFFFFFFFL)));
    _z[9] = (int) result;
    
    result = (result >>> 32) + ((_z[10] & 0xFFFFFFFFL) 
        + (factor * (_y[5] & 0xFFFFFFFFL)));
    _z[10] = (int) result;
    
    result = (result >>> 32) + ((_z[11] & 0xFFFFFFFFL) 
        + (factor * (_y[6] & 0xFFFFFFFFL)));
    _z[11] = (int) result;
    
    result = (result >>> 32) + ((_z[12] & 0xFFFFFFFFL) 
        + (factor * (_y[7] & 0xFFFFFFFFL)));
    _z[12] = (int) result;
    
    _z[13] = (int)(result >>> 32);
    
    factor = _x[6] & 0xFFFFFFFFL;
    result = 0 + ((_z[6] & 0xFFFFFFFFL) + (factor * (_y[0] & 0xFFFFFFFFL)));
    _z[6] = (int) result;
    
    result = (result >>> 32) + ((_z[7] & 0xFFFFFFFFL) 
        + (factor * (_y[1] & 0xFFFFFFFFL)));
    _z[7] = (int) result;
    
    result = (result >>> 32) + ((_z[8] & 0xFFFFFFFFL) 
        + (factor * (_y[2] & 0xFFFFFFFFL)));
    _z[8] = (int) result;
    
    result = (result >>> 32) + ((_z[9] & 0xFFFFFFFFL) 
        + (factor * (_y[3] & 0xFFFFFFFFL)));
    _z[9] = (int) result;
    
    result = (result >>> 32) + ((_z[10] & 0xFFFFFFFFL) 
        + (factor * (_y[4] & 0xFFFFFFFFL)));
    _z[10] = (int) result;
    
    result = (result >>> 32) + ((_z[11] & 0xFFFFFFFFL) 
        + (factor * (_y[5] & 0xFFFFFFFFL)));
    _z[11] = (int) result;
    
    result = (result >>> 32) + ((_z[12] & 0xFFFFFFFFL) 
        + (factor * (_y[6] & 0xFFFFFFFFL)));
    _z[12] = (int) result;
    
    result = (result >>> 32) + ((_z[13] & 0xFFFFFFFFL) 
        + (factor * (_y[7] & 0xFFFFFFFFL)));
    _z[13] = (int) result;
    
    _z[14] = (int)(result >>> 32);
    
    factor = _x[7] & 0xFFFFFFFFL;
    result = 0 + ((_z[7] & 0xFFFFFFFFL) + (factor * (_y[0] & 0xFFFFFFFFL)));
    _z[7] = (int) result;
    
    result = (result >>> 32) + ((_z[8] & 0xFFFFFFFFL) 
        + (factor * (_y[1] & 0xFFFFFFFFL)));
    _z[8] = (int) result;
    
    result = (result >>> 32) + ((_z[9] & 0xFFFFFFFFL) 
        + (factor * (_y[2] & 0xFFFFFFFFL)));
    _z[9] = (int) result;
    
    result = (result >>> 32) + ((_z[10] & 0xFFFFFFFFL) 
        + (factor * (_y[3] & 0xFFFFFFFFL)));
    _z[10] = (int) result;
    
    result = (result >>> 32) + ((_z[11] & 0xFFFFFFFFL) 
        + (factor * (_y[4] & 0xFFFFFFFFL)));
    _z[11] = (int) result;
    
    result = (result >>> 32) + ((_z[12] & 0xFFFFFFFFL) 
        + (factor * (_y[5] & 0xFFFFFFFFL)));
    _z[12] = (int) result;
    
    result = (result >>> 32) + ((_z[13] & 0xFFFFFFFFL) 
        + (factor * (_y[6] & 0xFFFFFFFFL)));
    _z[13] = (int) result;
    
    result = (result >>> 32) + ((_z[14] & 0xFFFFFFFFL) 
        + (factor * (_y[7] & 0xFFFFFFFFL)));
    _z[14] = (int) result;
    
    _z[15] = (int)(result >>> 32);
    
    // res now holds a 16-word array, which montgomeryAddLowAndShift, montgomeryAddAndShift,
    // highPart and shiftLeftWideAssign rely on.
    res.words = _z;
  }
  
  /**
   * Assigns the word-wise product of the low eight words of 
   * <code>this</code> and given value to <code>this</code> using schoolbook 
   * multiplication.
   * 
   * @param x The value to multiply <code>this</code> with.
   */
  @Override
  public final void multiplyAssign(final WordInteger x) {
    // The cast throws ClassCastException for any other WordInteger subclass. Afterwards this
    // carries sixteen words.
    multiplyWordsInto(this, this, (NineWordFieldElement)x);
  }
  
  /**
   * Squares the low eight words of x with the same row-by-row scheme as multiplyWordsInto, using x
   * as both operands, so each cross product is computed twice rather than doubled. The result goes
   * into a fresh 16-word array installed at the end, which lets res be x itself.
   */
  private static void squareWordsInto(NineWordFieldElement res,
      NineWordFieldElement x) {
    int[] _x = x.words;
    
    int[] _z = new int[16];

    long result;
    long factor;
    
    factor = _x[0] & 0xFFFFFFFFL;
    result = 0 + (factor * (_x[0] & 0xFFFFFFFFL));
    _z[0] = (int) result;

    result = (result >>> 32) + (factor * (_x[1] & 0xFFFFFFFFL));
    _z[1] = (int) result;
    
    result = (result >>> 32) + (factor * (_x[2] & 0xFFFFFFFFL));
    _z[2] = (int) result;
    
    result = (result >>> 32) + (factor * (_x[3] & 0xFFFFFFFFL));
    _z[3] = (int) result;
    
    result = (result >>> 32) + (factor * (_x[4] & 0xFFFFFFFFL));
    _z[4] = (int) result;
    
    result = (result >>> 32) + (factor * (_x[5] & 0xFFFFFFFFL));
    _z[5] = (int) result;
    
    result = (result >>> 32) + (factor * (_x[6] & 0xFFFFFFFFL));
    _z[6] = (int) result;
    
    result = (result >>> 32) + (factor * (_x[7] & 0xFFFFFFFFL));
    _z[7] = (int) result;
    _z[8] = (int)(result >>> 32);
    
    factor = _x[1] & 0xFFFFFFFFL;
    result = 0 + ((_z[1] & 0xFFFFFFFFL) + (factor * (_x[0] & 0xFFFFFFFFL)));
    _z[1] = (int) result;
    
    result = (result >>> 32) + ((_z[2] & 0xFFFFFFFFL) 
        + (factor * (_x[1] & 0xFFFFFFFFL)));
    _z[2] = (int) result;
    
    result = (result >>> 32) + ((_z[3] & 0xFFFFFFFFL) 
        + (factor * (_x[2] & 0xFFFFFFFFL)));
    _z[3] = (int) result;
    
    result = (result >>> 32) + ((_z[4] & 0xFFFFFFFFL) 
        + (factor * (_x[3] & 0xFFFFFFFFL)));
    _z[4] = (int) result;
    
    result = (result >>> 32) + ((_z[5] & 0xFFFFFFFFL) 
        + (factor * (_x[4] & 0xFFFFFFFFL)));
    _z[5] = (int) result;
    
    result = (result >>> 32) + ((_z[6] & 0xFFFFFFFFL) 
        + (factor * (_x[5] & 0xFFFFFFFFL)));
    _z[6] = (int) result;
    
    result = (result >>> 32) + ((_z[7] & 0xFFFFFFFFL) 
        + (factor * (_x[6] & 0xFFFFFFFFL)));
    _z[7] = (int) result;
    
    result = (result >>> 32) + ((_z[8] & 0xFFFFFFFFL) 
        + (factor * (_x[7] & 0xFFFFFFFFL)));
    _z[8] = (int) result;
    
    _z[9] = (int)(result >>> 32);
    
    factor = _x[2] & 0xFFFFFFFFL;
    result = 0 + ((_z[2] & 0xFFFFFFFFL) + (factor * (_x[0] & 0xFFFFFFFFL)));
    _z[2] = (int) result;
    
    result = (result >>> 32) + ((_z[3] & 0xFFFFFFFFL) 
        + (factor * (_x[1] & 0xFFFFFFFFL)));
    _z[3] = (int) result;
    
    result = (result >>> 32) + ((_z[4] & 0xFFFFFFFFL) 
        + (factor * (_x[2] & 0xFFFFFFFFL)));
    _z[4] = (int) result;
    
    result = (result >>> 32) + ((_z[5] & 0xFFFFFFFFL) 
        + (factor * (_x[3] & 0xFFFFFFFFL)));
    _z[5] = (int) result;
    
    result = (result >>> 32) + ((_z[6] & 0xFFFFFFFFL) 
        + (factor * (_x[4] & 0xFFFFFFFFL)));
    _z[6] = (int) result;
    
    result = (result >>> 32) + ((_z[7] & 0xFFFFFFFFL) 
        + (factor * (_x[5] & 0xFFFFFFFFL)));
    _z[7] = (int) result;
    
    result = (result >>> 32) + ((_z[8] & 0xFFFFFFFFL) 
        + (factor * (_x[6] & 0xFFFFFFFFL)));
    _z[8] = (int) result;
    
    result = (result >>> 32) + ((_z[9] & 0xFFFFFFFFL) 
        + (factor * (_x[7] & 0xFFFFFFFFL)));
    _z[9] = (int) result;
    
    _z[10] = (int)(result >>> 32);
    
    factor = _x[3] & 0xFFFFFFFFL;
    result = 0 + ((_z[3] & 0xFFFFFFFFL) + (factor * (_x[0] & 0xFFFFFFFFL)));
    _z[3] = (int) result;
    
    result = (result >>> 32) + ((_z[4] & 0xFFFFFFFFL) 
        + (factor * (_x[1] & 0xFFFFFFFFL)));
    _z[4] = (int) result;
    
    result = (result >>> 32) + ((_z[5] & 0xFFFFFFFFL) 
        + (factor * (_x[2] & 0xFFFFFFFFL)));
    _z[5] = (int) result;
    
    result = (result >>> 32) + ((_z[6] & 0xFFFFFFFFL) 
        + (factor * (_x[3] & 0xFFFFFFFFL)));
    _z[6] = (int) result;
    
    result = (result >>> 32) + ((_z[7] & 0xFFFFFFFFL) 
        + (factor * (_x[4] & 0xFFFFFFFFL)));
    _z[7] = (int) result;
    
    result = (result >>> 32) + ((_z[8] & 0xFFFFFFFFL) 
        + (factor * (_x[5] & 0xFFFFFFFFL)));
    _z[8] = (int) result;
    
    result = (result >>> 32) + ((_z[9] & 0xFFFFFFFFL) 
        + (factor * (_x[6] & 0xFFFFFFFFL)));
    _z[9] = (int) result;
    
    result = (result >>> 32) + ((_z[10] & 0xFFFFFFFFL) 
        + (factor * (_x[7] & 0xFFFFFFFFL)));
    _z[10] = (int) result;
    
    _z[11] = (int)(result >>> 32);
    
    factor = _x[4] & 0xFFFFFFFFL;
    result = 0 + ((_z[4] & 0xFFFFFFFFL) + (factor * (_x[0] & 0xFFFFFFFFL)));
    _z[4] = (int) result;
    
    result = (result >>> 32) + ((_z[5] & 0xFFFFFFFFL) 
        + (factor * (_x[1] & 0xFFFFFFFFL)));
    _z[5] = (int) result;
    
    result = (result >>> 32) + ((_z[6] & 0xFFFFFFFFL) 
        + (factor * (_x[2] & 0xFFFFFFFFL)));
    _z[6] = (int) result;
    
    result = (result >>> 32) + ((_z[7] & 0xFFFFFFFFL) 
        + (factor * (_x[3] & 0xFFFFFFFFL)));
    _z[7] = (int) result;
    
    result = (result >>> 32) + ((_z[8] & 0xFFFFFFFFL) 
        + (factor * (_x[4] & 0xFFFFFFFFL)));
    _z[8] = (int) result;
    
    result = (result >>> 32) + ((_z[9] & 0xFFFFFFFFL) 
        + (factor * (_x[5] & 0xFFFFFFFFL)));
    _z[9] = (int) result;
    
    result = (result >>> 32) + ((_z[10] & 0xFFFFFFFFL) 
        + (factor * (_x[6] & 0xFFFFFFFFL)));
    _z[10] = (int) result;
    
    result = (result >>> 32) + ((_z[11] & 0xFFFFFFFFL) 
        + (factor * (_x[7] & 0xFFFFFFFFL)));
    _z[11] = (int) result;
    
    _z[12] = (int)(result >>> 32);
    
    factor = _x[5] & 0xFFFFFFFFL;
    result = 0 + ((_z[5] & 0xFFFFFFFFL) + (factor * (_x[0] & 0xFFFFFFFFL)));
    _z[5] = (int) result;
    
    result = (result >>> 32) + ((_z[6] & 0xFFFFFFFFL) 
        + (factor * (_x[1] & 0xFFFFFFFFL)));
    _z[6] = (int) result;
    
    result = (result >>> 32) + ((_z[7] & 0xFFFFFFFFL) 
        + (factor * (_x[2] & 0xFFFFFFFFL)));
    _z[7] = (int) result;
    
    result = (result >>> 32) + ((_z[8] & 0xFFFFFFFFL) 
        + (factor * (_x[3] & 0xFFFFFFFFL)));
    _z[8] = (int) result;
    
    result = (result >>> 32) + ((_z[9] & 0xFFFFFFFFL) 
        + (factor * (_x[4] & 0xFFFFFFFFL)));
    _z[9] = (int) result;
    
    result = (result >>> 32) + ((_z[10] & 0xFFFFFFFFL) 
        + (factor * (_x[5] & 0xFFFFFFFFL)));
    _z[10] = (int) result;
    
    result = (result >>> 32) + ((_z[11] & 0xFFFFFFFFL) 
        + (factor * (_x[6] & 0xFFFFFFFFL)));
    _z[11] = (int) result;
    
    result = (result >>> 32) + ((_z[12] & 0xFFFFFFFFL) 
        + (factor * (_x[7] & 0xFFFFFFFFL)));
    _z[12] = (int) result;
    
    _z[13] = (int)(result >>> 32);
    
    factor = _x[6] & 0xFFFFFFFFL;
    result = 0 + ((_z[6] & 0xFFFFFFFFL) + (factor * (_x[0] & 0xFFFFFFFFL)));
    _z[6] = (int) result;
    
    result = (result >>> 32) + ((_z[7] & 0xFFFFFFFFL) 
        + (factor * (_x[1] & 0xFFFFFFFFL)));
    _z[7] = (int) result;
    
    result = (result >>> 32) + ((_z[8] & 0xFFFFFFFFL) 
        + (factor * (_x[2] & 0xFFFFFFFFL)));
    _z[8] = (int) result;
    
    result = (result >>> 32) + ((_z[9] & 0xFFFFFFFFL) 
        + (factor * (_x[3] & 0xFFFFFFFFL)));
    _z[9] = (int) result;
    
    result = (result >>> 32) + ((_z[10] & 0xFFFFFFFFL) 
        + (factor * (_x[4] & 0xFFFFFFFFL)));
    _z[10] = (int) result;
    
    result = (result >>> 32) + ((_z[11] & 0xFFFFFFFFL) 
        + (factor * (_x[5] & 0xFFFFFFFFL)));
    _z[11] = (int) result;
    
    result = (result >>> 32) + ((_z[12] & 0xFFFFFFFFL) 
        + (factor * (_x[6] & 0xFFFFFFFFL)));
    _z[12] = (int) result;
    
    result = (result >>> 32) + ((_z[13] & 0xFFFFFFFFL) 
        + (factor * (_x[7] & 0xFFFFFFFFL)));
    _z[13] = (int) result;
    
    _z[14] = (int)(result >>> 32);
    
    factor = _x[7] & 0xFFFFFFFFL;
    result = 0 + ((_z[7] & 0xFFFFFFFFL) + (factor * (_x[0] & 0xFFFFFFFFL)));
    _z[7] = (int) result;
    
    result = (result >>> 32) + ((_z[8] & 0xFFFFFFFFL) 
        + (factor * (_x[1] & 0xFFFFFFFFL)));
    _z[8] = (int) result;
    
    result = (result >>> 32) + ((_z[9] & 0xFFFFFFFFL) 
        + (factor * (_x[2] & 0xFFFFFFFFL)));
    _z[9] = (int) result;
    
    result = (result >>> 32) + ((_z[10] & 0xFFFFFFFFL) 
        + (factor * (_x[3] & 0xFFFFFFFFL)));
    _z[10] = (int) result;
    
    result = (result >>> 32) + ((_z[11] & 0xFFFFFFFFL) 
        + (factor * (_x[4] & 0xFFFFFFFFL)));
    _z[11] = (int) result;
    
    result = (result >>> 32) + ((_z[12] & 0xFFFFFFFFL) 
        + (factor * (_x[5] & 0xFFFFFFFFL)));
    _z[12] = (int) result;
    
    result = (result >>> 32) + ((_z[13] & 0xFFFFFFFFL) 
        + (factor * (_x[6] & 0xFFFFFFFFL)));
    _z[13] = (int) result;
    
    result = (result >>> 32) + ((_z[14] & 0xFFFFFFFFL) 
        + (factor * (_x[7] & 0xFFFFFFFFL)));
    _z[14] = (int) result;
    
    _z[15] = (int)(result >>> 32);
    
    res.words = _z;    
  }
  
  /**
   * Multiplies the low eight words of <code>this</code> by <code>x</code>, 
   * adding each word to the product of the next one. The low eight words 
   * of the result are added to <code>y</code>; the two top words become the 
   * new words of <code>this</code>.
   * 
   * @param x The factor the words of <code>this</code> are multiplied with.
   * @param y The element the low words of the result are added to.
   * 
   * @return The given element <code>y</code>.
   */
  @Override
  public final WordInteger multiplyAdd(final long x, final WordInteger y) {
    // Computes A times (x + 2^32), where A is the low eight words of this. Each step adds w_i
    // times x plus the word w_(i-1) one position lower. With A = 1 and x = 5, w10 = 5 and w11 = 1,
    // that is 5 + 2^32. carry stays within 64 unsigned bits while x is below 2^32.
    int[] _z = new int[8];
    int[] _y = y.words;


    final long w0 = (this.words[0]) & 0x0FFFFFFFFL;
    final long w1 = (this.words[1]) & 0x0FFFFFFFFL;
    final long w2 = (this.words[2]) & 0x0FFFFFFFFL;
    final long w3 = (this.words[3]) & 0x0FFFFFFFFL;
    final long w4 = (this.words[4]) & 0x0FFFFFFFFL;
    final long w5 = (this.words[5]) & 0x0FFFFFFFFL;
    final long w6 = (this.words[6]) & 0x0FFFFFFFFL;
    final long w7 = (this.words[7]) & 0x0FFFFFFFFL;
    
    long carry = w0 * x;
    int w10 = (int) carry;
    
    carry >>>= 32;
    carry += w0 + w1 * x;
    int w11 = (int) carry;
    
    carry >>>= 32;
    carry += w1 + w2 * x;
    int w12 = (int) carry;
    
    carry >>>= 32;
    carry += w2 + w3 * x;
    int w13 = (int) carry;
    
    carry >>>= 32;
    carry += w3 + w4 * x;
    int w14 = (int) carry;
    
    carry >>>= 32;
    carry += w4 + w5 * x;
    int w15 = (int) carry;
    
    carry >>>= 32;
    carry += w5 + w6 * x;
    int w16 = (int) carry;
    
    carry >>>= 32;
    carry += w6 + w7 * x;
    int w17 = (int) carry;

    carry >>>= 32;
    carry += w7;
    int w18 = (int) carry;
    int w19 = (int)(carry >>> 32);
    
    // The two top words become the new words of this in a fresh eight-word array, so this
    // afterwards holds a value below 2^64 and has no words 8 and up.
    _z[0] = w18;
    _z[1] = w19;
    this.words = _z;

    // The low eight result words are added into y in place with a carry. The last carry joins
    // y[8], anything beyond y[8] is dropped, and y is both changed and returned.
    carry = (_y[0] & 0xFFFFFFFFL) + (w10 & 0xFFFFFFFFL);
    _y[0] = (int) carry;
    
    carry = (carry >>> 32) + ((_y[1] & 0xFFFFFFFFL) 
        + (w11 & 0xFFFFFFFFL));
    _y[1] = (int) carry;

    carry = (carry >>> 32) + ((_y[2] & 0xFFFFFFFFL) 
        + (w12 & 0xFFFFFFFFL));
    _y[2] = (int) carry;

    carry = (carry >>> 32) + ((_y[3] & 0xFFFFFFFFL) 
        + (w13 & 0xFFFFFFFFL));
    _y[3] = (int) carry;
    
    carry = (carry >>> 32) + ((_y[4] & 0xFFFFFFFFL) 
        + (w14 & 0xFFFFFFFFL));
    _y[4] = (int) carry;
    
    carry = (carry >>> 32) + ((_y[5] & 0xFFFFFFFFL) 
        + (w15 & 0xFFFFFFFFL));
    _y[5] = (int) carry;
    
    carry = (carry >>> 32) + ((_y[6] & 0xFFFFFFFFL) 
        + (w16 & 0xFFFFFFFFL));
    _y[6] = (int) carry;
    
    carry = (carry >>> 32) + ((_y[7] & 0xFFFFFFFFL) 
        + (w17 & 0xFFFFFFFFL));
    _y[7] = (int) carry;
    _y[8] = (int)((carry >>> 32) + (_y[8] & 0xFFFFFFFFL));

    return y;
  }
  
  /**
   * Returns true if the low eight words of this object hold the value one.
   * 
   * @return true if the low eight words of <code>this</code> hold one.
   */
  @Override
  public final boolean isOne() {
    // Word 8 is not tested, so 2^256 + 1 also reports true.
    return (this.words[0] == 1 && this.words[1] == 0 && this.words[2] == 0
        && this.words[3] == 0 && this.words[4] == 0 && this.words[5] == 0
        && this.words[6] == 0 && this.words[7] == 0);
  }

  /**
   * Returns true if the low eight words of this object are all zero.
   * 
   * @return true if the low eight words of <code>this</code> are zero.
   */
  @Override
  public final boolean isZero() {
    // Word 8 is not tested, so a value of exactly 2^256 reports zero.
    return (this.words[0] == 0 && this.words[1] == 0 && this.words[2] == 0
        && this.words[3] == 0 && this.words[4] == 0 && this.words[5] == 0
        && this.words[6] == 0 && this.words[7] == 0);
  }
  
  /**
   * Shifts the low eight words of x left by bits into words 0 to 8 of res, discarding the old word
   * 8 of x. bits must be 1 to 31: Java uses only the low five bits of an int shift count, so for
   * bits = 0 the >>> n2 would shift by 0 instead of 32.
   */
  private static void shiftLeftInto(NineWordFieldElement res,
      NineWordFieldElement x,
      int bits) {
    int[] _z = res.words;

    int[] _x = x.words;
    
    int n2 = 32 - bits;
    
    // Words are written from the top down, so each word of x is read before res overwrites it.
    // This lets res and x be the same element, as in shiftLeftAssign.
    _z[8] = _x[7] >>> n2;
    _z[7] = (_x[7] << bits) | (_x[6] >>> n2);
    _z[6] = (_x[6] << bits) | (_x[5] >>> n2);
    _z[5] = (_x[5] << bits) | (_x[4] >>> n2);
    _z[4] = (_x[4] << bits) | (_x[3] >>> n2);
    _z[3] = (_x[3] << bits) | (_x[2] >>> n2);
    _z[2] = (_x[2] << bits) | (_x[1] >>> n2);
    _z[1] = (_x[1] << bits) | (_x[0] >>> n2);
    _z[0] = _x[0] << bits;
  }

  /**
   * Shifts the low eight words of <code>this</code> to the left by 
   * <code>bitNo</code> bits, storing nine words in <code>this</code>.
   * 
   * @param bitNo The number of bits to shift by, less than 32.
   */
  @Override
  public final void shiftLeftAssign(int bitNo) {
    shiftLeftInto(this, this, bitNo);
  }
  
  /**
   * Shifts the low eight words of <code>this</code> to the left by 
   * <code>x</code> bits within a 16 word array; words 9 to 15 are cleared 
   * first.
   * 
   * @param x The number of bits <code>this</code> is to be shifted.
   */
  @Override
  public final void shiftLeftWideAssign(int x) {
    // wordShift is x divided by 32, and bitShift is the in-word part that BIT_INDEX_MASK selects.
    int wordShift = x >>> 5;
    int bitShift = x & BIT_INDEX_MASK;
    
    // Clears the upper words, which may still hold the high half of a product, before shifted
    // words land there. The array must have sixteen words.
    this.words[15] = 0;
    this.words[14] = 0;
    this.words[13] = 0;
    this.words[12] = 0;
    this.words[11] = 0;
    this.words[10] = 0;
    this.words[9] = 0;
    
        
    if (bitShift > 0) {
      int bitShift_2 = 32 - bitShift;
      
      // Targets are filled from the top down so each source word is read before a lower target
      // overwrites it. With wordShift of 7 the top target is index 15, the last word of the array.
      this.words[wordShift + 8] = (this.words[7] >>> bitShift_2);
      this.words[wordShift + 7] = (this.words[7] << bitShift) 
       | (this.words[6] >>> bitShift_2);
      this.words[wordShift + 6] = (this.words[6] << bitShift) 
       | (this.words[5] >>> bitShift_2);
      this.words[wordShift + 5] = (this.words[5] << bitShift) 
       | (this.words[4] >>> bitShift_2);
      this.words[wordShift + 4] = (this.words[4] << bitShift) 
       | (this.words[3] >>> bitShift_2);
      this.words[wordShift + 3] = (this.words[3] << bitShift) 
       | (this.words[2] >>> bitShift_2);
      this.words[wordShift + 2] = (this.words[2] << bitShift) 
       | (this.words[1] >>> bitShift_2);
      this.words[wordShift + 1] = (this.words[1] << bitShift) 
       | (this.words[0] >>> bitShift_2);
      this.words[wordShift] = (this.words[0] << bitShift);
    } else {
      // With no bit offset the words move whole. The same top-down order keeps each source intact
      // until it is copied.
      this.words[wordShift + 7] = this.words[7];
      this.words[wordShift + 6] = this.words[6];
      this.words[wordShift + 5] = this.words[5];
      this.words[wordShift + 4] = this.words[4];
      this.words[wordShift + 3] = this.words[3];
      this.words[wordShift + 2] = this.words[2];
      this.words[wordShift + 1] = this.words[1];
      this.words[wordShift + 0] = this.words[0];
    }
    
    // Words below wordShift still hold old low words and are zeroed. For example, x = 40 moves the
    // words up by one, shifts them 8 bits, then clears word 0.
    for (int i = 0; i < wordShift; i++) {
      this.words[i] = 0;
    }
  }
      
  /**
   * Shifts the low eight words of x one bit left into res, so the top bit of word 7 becomes word
   * 8. Writing top-down lets res be x. For example, word 7 of 0x80000000 yields word 8 = 1 and
   * clears that bit.
   */
  private static void doubleWordsInto(NineWordFieldElement res,
      NineWordFieldElement x) {
    int[] _z = res.words;

    int[] _x = x.words;
    
    _z[8] = _x[7] >>> 31;
    _z[7] = (_x[7] << 1) | (_x[6] >>> 31);
    _z[6] = (_x[6] << 1) | (_x[5] >>> 31);
    _z[5] = (_x[5] << 1) | (_x[4] >>> 31);
    _z[4] = (_x[4] << 1) | (_x[3] >>> 31);
    _z[3] = (_x[3] << 1) | (_x[2] >>> 31);
    _z[2] = (_x[2] << 1) | (_x[1] >>> 31);
    _z[1] = (_x[1] << 1) | (_x[0] >>> 31);
    _z[0] = _x[0] << 1;
  }
  
  /**
   * Doubles the low eight words of this element without any reduction and 
   * assigns the nine word result back to <code>this</code>.
   */
  @Override
  public final void doubleAssign() {
    // The result is twice the low eight words, so an existing word 8 does not contribute.
    doubleWordsInto(this, this);
  }

  /**
   * Moves the low eight words of <code>this</code> up by one word, clearing 
   * the lowest word.
   */
  @Override
  public final void shiftLeftWordAssign() {
    // Copying top-down moves each word before it is overwritten. The old word 8 is overwritten and
    // lost.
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
  
  /**
   * Assigns the value of <code>this</code> shifted to the right by 
   * <code>x</code> bits to <code>this</code>.
   * 
   * @param x The number of bits <code>this</code> is to be shifted.
   */
  @Override
  public final void shiftRightAssign(int x) {
    // x is expected between 1 and 31. Java masks int shift counts to five bits, so an n2 of 32
    // would act as a shift by 0.
    int n2 = 32 - (x & BIT_INDEX_MASK);
    
    // Bottom-up order lets each word take the low bits of the word above before that word is
    // shifted.
    this.words[0] = this.words[0] >>> x | this.words[1] << n2;
    this.words[1] = this.words[1] >>> x | this.words[2] << n2;
    this.words[2] = this.words[2] >>> x | this.words[3] << n2;
    this.words[3] = this.words[3] >>> x | this.words[4] << n2;
    this.words[4] = this.words[4] >>> x | this.words[5] << n2;
    this.words[5] = this.words[5] >>> x | this.words[6] << n2;
    this.words[6] = this.words[6] >>> x | this.words[7] << n2;
    this.words[7] = this.words[7] >>> x | this.words[8] << n2;
    this.words[8] >>>= x;
  }

  /**
   * Shifts this element to the right by one bit.
   */
  @Override
  public final void halveAssign() {
    // Same bottom-up order as shiftRightAssign, so each word takes the low bit of the word above
    // before that word is shifted.
    this.words[0] = this.words[0] >>> 1 | this.words[1] << 31;
    this.words[1] = this.words[1] >>> 1 | this.words[2] << 31;
    this.words[2] = this.words[2] >>> 1 | this.words[3] << 31;
    this.words[3] = this.words[3] >>> 1 | this.words[4] << 31;
    this.words[4] = this.words[4] >>> 1 | this.words[5] << 31;
    this.words[5] = this.words[5] >>> 1 | this.words[6] << 31;
    this.words[6] = this.words[6] >>> 1 | this.words[7] << 31;
    this.words[7] = this.words[7] >>> 1 | this.words[8] << 31;
    // The unsigned shift fills word 8 from the top with zero bits.
    this.words[8] >>>= 1;
  }  

  /**
   * Moves words 1 to 8 of this element down by one word, clearing the top
   * word.
   */
  @Override
  public final void shiftRightWordAssign() {
    // Bottom-up order reads each word before it is overwritten. The old word 0 falls off, dividing
    // the value by 2^32 rounded down.
    this.words[0] = this.words[1];
    this.words[1] = this.words[2];
    this.words[2] = this.words[3];
    this.words[3] = this.words[4];
    this.words[4] = this.words[5];
    this.words[5] = this.words[6];
    this.words[6] = this.words[7];
    this.words[7] = this.words[8];
    this.words[8] = 0;
  }

  /**
   * Compares this <code>FieldElement</code> with given element for equality. 
   * 
   * @param x The element to compare this to.
   * @return True if the low eight words of <code>this</code> match those of 
   * <code>x</code>.
   */
  @Override
  public final boolean equals(final Object x) {
    // The cast throws ClassCastException for another type, and a null argument throws
    // NullPointerException when its words are read. Word 8 is not compared, so values that differ
    // only there count as equal.
    NineWordFieldElement _x = (NineWordFieldElement) x;
    int[] _y = _x.words;
    
    if (this.words[0] == _y[0]
        && this.words[1] == _y[1]
        && this.words[2] == _y[2]
        && this.words[3] == _y[3]
        && this.words[4] == _y[4]
        && this.words[5] == _y[5]
        && this.words[6] == _y[6]
        && this.words[7] == _y[7])
      return true;
    else
      return false;
  }

  /**
   * Returns the 32 bits starting at the given bit index if it lies in word 
   * 7, and word 8 otherwise.
   * 
   * @param index The bit index of the word to retrieve.
   * 
   * @return The word at <code>index</code>.
   */
  @Override
  final int getWord(final int index) {
    // Index bits above bit 4 give the word number. Only word 7 gets the bit-aligned extraction;
    // every other index returns word 8 unchanged.
    int wordNumber = index >>> 5;
    
    if(wordNumber != 7)
      return this.words[8];
    else {
      // For index 232, pos is 8: the low 8 bits of word 8 land in bits 24 to 31 and the upper 24
      // bits of word 7 fill the rest, giving bits 232 to 263 of the value.
      int pos = index & 0x1f;
      // Word 8 is shifted as a long, so for pos = 0 none of it is left and the result is word 7.
      int result = (int) ((long) this.words[8] << (32 - pos)) 
       | (this.words[7] >>> pos);

      return result;
    }
  }

  /**
   * Copies words 0 to 7 into a fresh nine-word array, so the copy's word 8 is zero and a 16-word
   * source loses its high half. The copy shares no array with this.
   */
  private NineWordFieldElement copyWords() {
    int[] copy = new int[9];    
    System.arraycopy(this.words, 0, copy, 0, 8);
    
    return new NineWordFieldElement(copy);
  }

  /**
   * Compares the magnitude of this <code>FieldElement</code> with given 
   * value.
   * 
   * @param x The element to compare this object's magnitude with.
   * @return The comparison result. A value below 0 if the magnitude
   * of this object is below the magnitude of <code>x</code>, a value
   * above 0 if the magnitude of this object is larger than the
   * magnitude of <code>x</code> and <code>0</code> if both have the 
   * same magnitude.
   */
  @Override
  public final int compareMagnitude(final WordInteger x) {
    // Flipping the sign bit lets signed int comparison order the words as unsigned. 0xFFFFFFFF
    // becomes 0x7FFFFFFF and ranks above 0, which becomes 0x80000000, the lowest int.
    int _x8 = this.words[8] ^ 0x080000000;
    int _y8 = x.words[8] ^ 0x080000000;
    
    // Words are compared from word 8 down, and the first difference decides. The negative flag is
    // not consulted, and x needs at least nine words.
    if (_x8 < _y8)
      return -1;
    else 
      if (_x8 > _y8)
        return 1;
    
    int _x7 = this.words[7] ^ 0x080000000;
    int _y7 = x.words[7] ^ 0x080000000;
    
    if (_x7 < _y7)
      return -1;
    else 
        if (_x7 > _y7)
          return 1;
    
    int _x6 = this.words[6] ^ 0x080000000;
    int _y6 = x.words[6] ^ 0x080000000;
    
    if (_x6 < _y6)
      return -1;
    else 
        if (_x6 > _y6)
          return 1;
    
    int _x5 = this.words[5] ^ 0x080000000;
    int _y5 = x.words[5] ^ 0x080000000;
    
    if (_x5 < _y5)
      return -1;
    else 
        if (_x5 > _y5)
          return 1;
    
    int _x4 = this.words[4] ^ 0x080000000;
    int _y4 = x.words[4] ^ 0x080000000;

    if (_x4 < _y4)
      return -1;
    else 
        if (_x4 > _y4)
          return 1;
    
    int _x3 = this.words[3] ^ 0x080000000;
    int _y3 = x.words[3] ^ 0x080000000;

    if (_x3 < _y3)
      return -1;
    else 
        if (_x3 > _y3)
          return 1;
    
    int _x2 = this.words[2] ^ 0x080000000;
    int _y2 = x.words[2] ^ 0x080000000;

    if (_x2 < _y2)
      return -1;
    else 
        if (_x2 > _y2)
          return 1;
    
    int _x1 = this.words[1] ^ 0x080000000;
    int _y1 = x.words[1] ^ 0x080000000;

    if (_x1 < _y1)
      return -1;
    else 
        if (_x1 > _y1)
          return 1;
    
    int _x0 = this.words[0] ^ 0x080000000;
    int _y0 = x.words[0] ^ 0x080000000;

    if (_x0 < _y0)
      return -1;
    else 
        if (_x0 > _y0)
          return 1;
    
    // Reached only when all nine words match.
    return 0;
  }

  /**
   * Copies the low eight words of this object into a new element.
   * 
   * @return A new element holding this object's low eight words.
   */
  @Override
  public final WordInteger duplicate() {
    return copyWords();
  }

  /**
   * Returns a new <code>NineWordFieldElement</code> instance holding words 
   * 8 to 15 of this object as its low eight words.
   * 
   * @return An object holding the upper words of this element.
   */
  @Override
  public final WordInteger highPart() {
    // Needs sixteen words in this, as after multiply or square. Word 8 of the result stays zero.
    int[] result = new int[9];
    
    System.arraycopy(this.words, 8, result, 0, 8);
    
    return new NineWordFieldElement(result);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final WordInteger topWord() {
    int[] result = new int[9];    
    
    // The new element's value is word 8 of this alone; for example, 3 times 2^256 gives 3.
    result[0] = this.words[8];
    
    return new NineWordFieldElement(result);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final WordInteger twice() {
    // Doubling writes into a fresh nine-word array and leaves this unchanged.
    int[] result = new int[9];
    
    NineWordFieldElement inverse = new NineWordFieldElement(result);
    
    doubleWordsInto(inverse, this);
    
    return inverse;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final WordInteger shiftLeft(int x) {
    // The shift goes into a fresh array, leaving this unchanged. x must be 1 to 31, as
    // shiftLeftInto requires.
    int[] result = new int[9];

    NineWordFieldElement _x = new NineWordFieldElement(result);
    
    shiftLeftInto(_x, this, x);
    
    return _x;
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public final WordInteger square() {
    // this is only read. The result receives the 16-word square in place of its constructor-set
    // array.
    NineWordFieldElement result = new NineWordFieldElement();
    squareWordsInto(result, this);
    
    return result;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final WordInteger squareAssign() {
    // Squaring in place works because squareWordsInto reads x while filling a separate array and
    // swaps it in at the end. Afterwards this carries sixteen words.
    NineWordFieldElement result = this;
    
    squareWordsInto(this, result);
    
    return result;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final WordInteger multiply(WordInteger modulus) {
    NineWordFieldElement result = new NineWordFieldElement();

    // The cast throws ClassCastException for other subclasses. The result carries the 16-word
    // product of the low eight words.
    multiplyWordsInto(result, this, (NineWordFieldElement) modulus);
    
    return result;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final WordInteger subtract(WordInteger op) {
    // A fresh result leaves this and op unchanged. The result's negative flag tells whether this
    // was below op.
    int[] _xWords = new int[9];
    NineWordFieldElement result = new NineWordFieldElement(_xWords);
    
    NineWordFieldElement _x = this;
    WordInteger _y = op;
    
    subtractWordsInto(result, _x, _y);
    
    return result;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final WordInteger add(WordInteger op) {
    // A fresh result leaves both operands unchanged. A carry beyond word 8 is dropped.
    int[] _xWords = new int[9];
    NineWordFieldElement result = new NineWordFieldElement(_xWords);
    
    NineWordFieldElement _x = this;
    WordInteger _y = op;
    
    addWordsInto(result, _x, _y);
    
    return result;
  }

  /**
   * Adds the words of <code>this</code> and given object together, folding 
   * words 9 to 15 of both into words 1 to 8, and stores the result in 
   * <code>this</code>.
   * 
   * @param op The element to be added to <code>this</code>.
   * 
   * @return <code>this</code>, holding the calculated sum.
   */
  @Override
  public final WordInteger montgomeryAddAndShift(WordInteger op) {
    // Treats this and op as 16-word values and stores (this + op) divided by 2^256 in this. The
    // sums of words 0 to 7 only pass on their carry, and the final carry becomes word 8. Both
    // arrays need sixteen words.
    int[] _x = op.words;

    long result;
    
    result = ((this.words[0] & 0xFFFFFFFFL) 
        + (_x[0] & 0xFFFFFFFFL));
    result = (result >>> 32) + ((this.words[1] & 0xFFFFFFFFL) 
        + (_x[1] & 0xFFFFFFFFL));
    result = (result >>> 32) + ((this.words[2] & 0xFFFFFFFFL) 
        + (_x[2] & 0xFFFFFFFFL));
    result = (result >>> 32) + ((this.words[3] & 0xFFFFFFFFL) 
        + (_x[3] & 0xFFFFFFFFL));
    result = (result >>> 32) + ((this.words[4] & 0xFFFFFFFFL) 
        + (_x[4] & 0xFFFFFFFFL));
    result = (result >>> 32) + ((this.words[5] & 0xFFFFFFFFL) 
        + (_x[5] & 0xFFFFFFFFL));
    result = (result >>> 32) + ((this.words[6] & 0xFFFFFFFFL) 
        + (_x[6] & 0xFFFFFFFFL));
    result = (result >>> 32) + ((this.words[7] & 0xFFFFFFFFL) 
        + (_x[7] & 0xFFFFFFFFL));
    result = (result >>> 32) + ((this.words[8] & 0xFFFFFFFFL) 
        + (_x[8] & 0xFFFFFFFFL));

    // As in montgomeryAddLowAndShift, the carry out of words 0 to 8 lands in word 0, and the
    // pairwise sums of words 9 to 15 go into words 1 to 7.
    this.words[0] = (int) result;
    
    result = (result >>> 32) + ((this.words[9] & 0xFFFFFFFFL) 
        + (_x[9] & 0xFFFFFFFFL));
    this.words[1] = (int) result;

    result = (result >>> 32) + ((this.words[10] & 0xFFFFFFFFL) 
        + (_x[10] & 0xFFFFFFFFL));
    this.words[2] = (int) result;

    result = (result >>> 32) + ((this.words[11] & 0xFFFFFFFFL) 
        + (_x[11] & 0xFFFFFFFFL));
    this.words[3] = (int) result;

    result = (result >>> 32) + ((this.words[12] & 0xFFFFFFFFL) 
        + (_x[12] & 0xFFFFFFFFL));
    this.words[4] = (int) result;

    result = (result >>> 32) + ((this.words[13] & 0xFFFFFFFFL) 
        + (_x[13] & 0xFFFFFFFFL));
    this.words[5] = (int) result;

    result = (result >>> 32) + ((this.words[14] & 0xFFFFFFFFL) 
        + (_x[14] & 0xFFFFFFFFL));
    this.words[6] = (int) result;

    result = (result >>> 32) + ((this.words[15] & 0xFFFFFFFFL) 
        + (_x[15] & 0xFFFFFFFFL));
    this.words[7] = (int) result;

    // Indices 9 to 15 of this keep their old values.
    this.words[8] = (int)(result >>> 32);
    
    return this;
  }

  /**
   * Compares the magnitude of this element with the given 
   * <code>WordInteger</code>.
   */
  @Override
  public final int compareTo(Object obj) {
    // The cast throws ClassCastException for objects that are not WordInteger. As in
    // compareMagnitude, the negative flag plays no part.
    WordInteger _x = (WordInteger) obj;

    return compareMagnitude(_x);
  }

  /**
   * Returns a new element holding a copy of the low eight words of this 
   * object.
   */
  @Override
  public final Object clone() 
  throws CloneNotSupportedException {
    // Builds the copy with copyWords, so the clone's word 8 is zero and a 16-word array is cut to
    // its low eight words.
    return copyWords();
  }
}
