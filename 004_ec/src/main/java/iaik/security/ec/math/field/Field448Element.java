package iaik.security.ec.math.field;

import java.math.BigInteger;

/**
 * Field element stored in 14 little-endian 32-bit words. Products are
 * computed into a 26-word buffer.
 */
final class Field448Element extends WordInteger
{
  /**
   * Creates an element without words; the words are assigned later.
   */
  private Field448Element() {}
  
  /**
   * Constructs an element from an integer array.
   * @param a the words of the element, least significant word first.
   */
  Field448Element(int[] a)
  {
    // The array is kept as given, not copied, so later changes through this element show in the
    // caller's array and the other way round.
    words = a;
  }

  /**
   * Constructs an element from a big integer.
   * @param bi the value of the element.
   */
  Field448Element(BigInteger bi)
  {
    // zero gets an empty word array
    this.words = bi.signum() != 0 ? fromBytes(bi.toByteArray()) : new int[14];
  }

  /**
   * Create a new field element.
   * @param elementBytes the byte representation of the element.
   */
  Field448Element(byte[] elementBytes)
  {
    // The length of the resulting array comes from fromBytes. Methods that touch word 13 or words
    // 14 to 25 need at least 14 or 26 words.
    this.words = fromBytes(elementBytes);
  }
  
  @Override
  public final int wordCount()
  {
    // This is always 14, even when the array holds a 26-word product from multiplyInto or
    // squareInto.
    return 14;
  }

  /**
   * Adds the lower 13 words of val to this 26-word value and keeps the upper
   * half of the sum, shifted down by 13 words.
   */
  @Override
  public final void montgomeryAddLowAndShift (final WordInteger val)
  {
    // put all constants into local variables
    final int[] a = this.words;
    // Both arrays must hold 26 words: a is read up to index 25, and this object is written in
    // place.
    final int[] b = val.words;
    
    // add the lower words, only the carry is kept
    long cValue = (a[0] & 0xffffffffL) + (b[0] & 0xffffffffL);
    cValue = (cValue >>> 32) + ((a[1] & 0xffffffffL) + (b[1] & 0xffffffffL));
    cValue = (cValue >>> 32) + ((a[2] & 0xffffffffL) + (b[2] & 0xffffffffL));
    cValue = (cValue >>> 32) + ((a[3] & 0xffffffffL) + (b[3] & 0xffffffffL));
    cValue = (cValue >>> 32) + ((a[4] & 0xffffffffL) + (b[4] & 0xffffffffL));
    cValue = (cValue >>> 32) + ((a[5] & 0xffffffffL) + (b[5] & 0xffffffffL));
    cValue = (cValue >>> 32) + ((a[6] & 0xffffffffL) + (b[6] & 0xffffffffL));
    cValue = (cValue >>> 32) + ((a[7] & 0xffffffffL) + (b[7] & 0xffffffffL));
    cValue = (cValue >>> 32) + ((a[8] & 0xffffffffL) + (b[8] & 0xffffffffL));
    cValue = (cValue >>> 32) + ((a[9] & 0xffffffffL) + (b[9] & 0xffffffffL));
    cValue = (cValue >>> 32) + ((a[10] & 0xffffffffL) + (b[10] & 0xffffffffL));
    cValue = (cValue >>> 32) + ((a[11] & 0xffffffffL) + (b[11] & 0xffffffffL));
    // Only the carry out of the lower 13 words goes on. Those words are never stored, because the
    // kept result is the upper half.
    cValue = (cValue >>> 32) + ((a[12] & 0xffffffffL) + (b[12] & 0xffffffffL));

    // propagate the carry through the upper words
    cValue = (cValue >>> 32) + (a[13] & 0xffffffffL);
    // Word 13 of the sum goes to index 0, word 14 to index 1, and so on. This is a shift down by
    // 13 words.
    a[0] = (int) (cValue);
    cValue = (cValue >>> 32) + (a[14] & 0xffffffffL);
    a[1] = (int) (cValue);
    cValue = (cValue >>> 32) + (a[15] & 0xffffffffL);
    a[2] = (int) (cValue);
    cValue = (cValue >>> 32) + (a[16] & 0xffffffffL);
    a[3] = (int) (cValue);
    cValue = (cValue >>> 32) + (a[17] & 0xffffffffL);
    a[4] = (int) (cValue);
    cValue = (cValue >>> 32) + (a[18] & 0xffffffffL);
    a[5] = (int) (cValue);
    cValue = (cValue >>> 32) + (a[19] & 0xffffffffL);
    a[6] = (int) (cValue);
    cValue = (cValue >>> 32) + (a[20] & 0xffffffffL);
    a[7] = (int) (cValue);
    cValue = (cValue >>> 32) + (a[21] & 0xffffffffL);
    a[8] = (int) (cValue);
    cValue = (cValue >>> 32) + (a[22] & 0xffffffffL);
    a[9] = (int) (cValue);
    cValue = (cValue >>> 32) + (a[23] & 0xffffffffL);
    a[10] = (int) (cValue);
    cValue = (cValue >>> 32) + (a[24] & 0xffffffffL);
    a[11] = (int) (cValue);
    cValue = (cValue >>> 32) + (a[25] & 0xffffffffL);
    // Only b's lower 13 words take part. Words 13 to 25 of a get only the carry added.
    a[12] = (int) (cValue);
    // The final carry becomes word 13. Words 14 to 25 keep their old values.
    a[13] = (int) (cValue >>> 32);
  }
  
  /**
   * Adds two field elements without reduction. The result is stored in target.
   * @param target the result of the addition
   * @param lhs the left hand side of the addition
   * @param rhs the right hand side of the addition
   */
  private static void addInto (final Field448Element target, 
                               final Field448Element lhs,
                               final WordInteger rhs)
  {
    // put all constants into local variables
    final int[] a = target.words;
    // target may be the same object as lhs or rhs. Every index is read before it is written, so
    // that aliasing is allowed.
    final int[] b = lhs.words;
    final int[] c = rhs.words;
    
    // put value of limb 0 of b and c into local variables
    long lhsValue = (b[0] & 0xffffffffL);
    // Masking with 0xffffffffL reads the int as unsigned. Without it a word with the top bit set
    // would sign-extend and spoil the sum.
    long rhsValue = (c[0] & 0xffffffffL);
    long sum = lhsValue + rhsValue;
    // The low 32 bits of the long are the result word, and bits 32 and up carry into the next
    // word. For example 0xffffffff + 0x00000001 = 0x1_00000000 stores 0 and carries 1.
    a[0] = (int) (sum);

    // put value of limb 1 of b and c into local variables
    lhsValue = (b[1] & 0xffffffffL);
    rhsValue = (c[1] & 0xffffffffL);
    // The sum is at most 2^33 - 1, so it stays below 2^63 and the unsigned shift gives a carry of
    // 0 or 1.
    sum = (lhsValue + rhsValue) + (sum >>> 32);
    a[1] = (int) (sum);

    // put value of limb 2 of b and c into local variables
    lhsValue = (b[2] & 0xffffffffL);
    rhsValue = (c[2] & 0xffffffffL);
    sum = (lhsValue + rhsValue) + (sum >>> 32);
    a[2] = (int) (sum);

    // put value of limb 3 of b and c into local variables
    lhsValue = (b[3] & 0xffffffffL);
    rhsValue = (c[3] & 0xffffffffL);
    sum = (lhsValue + rhsValue) + (sum >>> 32);
    a[3] = (int) (sum);

    // put value of limb 4 of b and c into local variables
    lhsValue = (b[4] & 0xffffffffL);
    rhsValue = (c[4] & 0xffffffffL);
    sum = (lhsValue + rhsValue) + (sum >>> 32);
    a[4] = (int) (sum);

    // put value of limb 5 of b and c into local variables
    lhsValue = (b[5] & 0xffffffffL);
    rhsValue = (c[5] & 0xffffffffL);
    sum = (lhsValue + rhsValue) + (sum >>> 32);
    a[5] = (int) (sum);

    // put value of limb 6 of b and c into local variables
    lhsValue = (b[6] & 0xffffffffL);
    rhsValue = (c[6] & 0xffffffffL);
    sum = (lhsValue + rhsValue) + (sum >>> 32);
    a[6] = (int) (sum);

    // put value of limb 7 of b and c into local variables
    lhsValue = (b[7] & 0xffffffffL);
    rhsValue = (c[7] & 0xffffffffL);
    sum = (lhsValue + rhsValue) + (sum >>> 32);
    a[7] = (int) (sum);

    // put value of limb 8 of b and c into local variables
    lhsValue = (b[8] & 0xffffffffL);
    rhsValue = (c[8] & 0xffffffffL);
    sum = (lhsValue + rhsValue) + (sum >>> 32);
    a[8] = (int) (sum);

    // put value of limb 9 of b and c into local variables
    lhsValue = (b[9] & 0xffffffffL);
    rhsValue = (c[9] & 0xffffffffL);
    sum = (lhsValue + rhsValue) + (sum >>> 32);
    a[9] = (int) (sum);

    // put value of limb 10 of b and c into local variables
    lhsValue = (b[10] & 0xffffffffL);
    rhsValue = (c[10] & 0xffffffffL);
    sum = (lhsValue + rhsValue) + (sum >>> 32);
    a[10] = (int) (sum);

    // put value of limb 11 of b and c into local variables
    lhsValue = (b[11] & 0xffffffffL);
    rhsValue = (c[11] & 0xffffffffL);
    sum = (lhsValue + rhsValue) + (sum >>> 32);
    a[11] = (int) (sum);

    // put value of limb 12 of b and c into local variables
    lhsValue = (b[12] & 0xffffffffL);
    rhsValue = (c[12] & 0xffffffffL);
    sum = (lhsValue + rhsValue) + (sum >>> 32);
    a[12] = (int) (sum);
    
    // put value of limb 13 of b and c into local variables
    lhsValue = (b[13] & 0xffffffffL);
    rhsValue = (c[13] & 0xffffffffL);
    // All 14 words are added, including word 13.
    sum = (lhsValue + rhsValue) + (sum >>> 32);
    // The carry out of word 13 is dropped, so a sum at or above 2^448 wraps around. The negative
    // flag is not touched.
    a[13] = (int) (sum);
  }

  /**
   * Adds val to this element in place, without reduction.
   */
  @Override
  public final void addAssign (final WordInteger val)
  {
    // This delegates to addInto with this object as target and left operand. It adds val in place,
    // with no reduction.
    addInto(this, this, val);
  }
  
  /**
   * Two's complement subtraction of a field element from another field element.
   * No data is overwritten, the result is stored in target.
   * @param target the result of the subtraction
   * @param lhs the left hand side of the subtraction
   * @param rhs the right hand side of the subtraction
   */
  private static void subtractInto(final Field448Element target,
                                   final Field448Element lhs,
                                   final WordInteger rhs)
  {
    // put all constants into local variables
    final int[] a = target.words;
    // target may alias lhs or rhs. Each index is read before it is written.
    final int[] b = lhs.words;
    final int[] c = rhs.words;
    
    // subtract limb 0 of c from limb 0 of b
    long aValue = (b[0] & 0xffffffffL);
    long bValue = (c[0] & 0xffffffffL);
    // The difference lies in [-(2^32 - 1), 2^32 - 1]. The low 32 bits are the result word in two's
    // complement. For example 0 - 1 = -1 stores 0xffffffff.
    long diff = aValue - bValue;
    a[0] = (int) (diff);

    // subtract limb 1 of c from limb 1 of b
    aValue = (b[1] & 0xffffffffL);
    bValue = (c[1] & 0xffffffffL);
    // diff >> 63 is the arithmetic sign: -1 when the previous step borrowed, otherwise 0. It must
    // stay a signed shift; >>> would give 1 instead of -1.
    diff = (aValue - bValue) + (diff >> 63);
    a[1] = (int) (diff);

    // subtract limb 2 of c from limb 2 of b
    aValue = (b[2] & 0xffffffffL);
    bValue = (c[2] & 0xffffffffL);
    diff = (aValue - bValue) + (diff >> 63);
    a[2] = (int) (diff);

    // subtract limb 3 of c from limb 3 of b
    aValue = (b[3] & 0xffffffffL);
    bValue = (c[3] & 0xffffffffL);
    diff = (aValue - bValue) + (diff >> 63);
    a[3] = (int) (diff);

    // subtract limb 4 of c from limb 4 of b
    aValue = (b[4] & 0xffffffffL);
    bValue = (c[4] & 0xffffffffL);
    diff = (aValue - bValue) + (diff >> 63);
    a[4] = (int) (diff);

    // subtract limb 5 of c from limb 5 of b
    aValue = (b[5] & 0xffffffffL);
    bValue = (c[5] & 0xffffffffL);
    diff = (aValue - bValue) + (diff >> 63);
    a[5] = (int) (diff);

    // subtract limb 6 of c from limb 6 of b
    aValue = (b[6] & 0xffffffffL);
    bValue = (c[6] & 0xffffffffL);
    diff = (aValue - bValue) + (diff >> 63);
    a[6] = (int) (diff);

    // subtract limb 7 of c from limb 7 of b
    aValue = (b[7] & 0xffffffffL);
    bValue = (c[7] & 0xffffffffL);
    diff = (aValue - bValue) + (diff >> 63);
    a[7] = (int) (diff);

    // subtract limb 8 of c from limb 8 of b
    aValue = (b[8] & 0xffffffffL);
    bValue = (c[8] & 0xffffffffL);
    diff = (aValue - bValue) + (diff >> 63);
    a[8] = (int) (diff);

    // subtract limb 9 of c from limb 9 of b
    aValue = (b[9] & 0xffffffffL);
    bValue = (c[9] & 0xffffffffL);
    diff = (aValue - bValue) + (diff >> 63);
    a[9] = (int) (diff);

    // subtract limb 10 of c from limb 10 of b
    aValue = (b[10] & 0xffffffffL);
    bValue = (c[10] & 0xffffffffL);
    diff = (aValue - bValue) + (diff >> 63);
    a[10] = (int) (diff);

    // subtract limb 11 of c from limb 11 of b
    aValue = (b[11] & 0xffffffffL);
    bValue = (c[11] & 0xffffffffL);
    diff = (aValue - bValue) + (diff >> 63);
    a[11] = (int) (diff);

    // subtract limb 12 of c from limb 12 of b
    aValue = (b[12] & 0xffffffffL);
    bValue = (c[12] & 0xffffffffL);
    diff = (aValue - bValue) + (diff >> 63);
    a[12] = (int) (diff);
    
    // subtract limb 13 of c from limb 13 of b
    aValue = (b[13] & 0xffffffffL);
    bValue = (c[13] & 0xffffffffL);
    // The last difference is negative only if the whole 14-word value of lhs is less than that of
    // rhs.
    diff = (aValue - bValue) + (diff >> 63);
    // On a borrow the 14 words hold the two's complement of the magnitude, not the magnitude
    // itself.
    a[13] = (int) (diff);

    // The flag comes only from the final borrow and replaces whatever target held before.
    target.negative = diff < 0;
  }

  @Override
  public final void subtractAssign (final WordInteger val)
  {
    // This subtracts val in place through subtractInto. The negative flag is set from the final
    // borrow.
    subtractInto(this, this, val);
  }

  /**
   * Multiplies the lower 13 words of two elements into a 26-word result and
   * stores it in target.
   * @param target the result target
   * @param lhs the left hand side of the multiplication
   * @param rhs the right hand side of the multiplication
   */
  private static void multiplyInto(final Field448Element target,
                                   final Field448Element lhs,
                                   final Field448Element rhs)
  {
    // A fresh array is filled and only then assigned to target, so target may be lhs or rhs
    // without clobbering inputs during the product.
    final int[] result = new int[26];
    
    // put all necessary pieces into local variables
    final int[] a = lhs.words;
    // Only words 0 to 12 of a and b are read. Word 13 of either operand plays no part in the
    // product.
    final int[] b = rhs.words;
    
    // create several temporary variables for partial calculation
    long bValue, a0Value, c0Value;
    
    // multiply word 0 of a with word 0 of b
    c0Value = (a[0] & 0xffffffffL);
    // This is schoolbook multiplication. Row i adds a[i] * b[j] into result[i + j] with a running
    // carry, one row per word of a.
    a0Value = 0;
    bValue = (b[0] & 0xffffffffL);
    // Worst case per step: (2^32 - 1)^2 + (2^32 - 1) + (2^32 - 1) = 2^64 - 1. That fills 64
    // unsigned bits, which is why the carry is taken with >>> and not >>.
    a0Value += c0Value * bValue;
    result[0] = (int) a0Value;
    a0Value >>>= 32;

    // multiply word 0 of a with word 1 of b
    bValue = (b[1] & 0xffffffffL);
    a0Value += c0Value * bValue;
    result[1] = (int) (a0Value);
    a0Value >>>= 32;

    // multiply word 0 of a with word 2 of b
    bValue = (b[2] & 0xffffffffL);
    a0Value += c0Value * bValue;
    result[2] = (int) a0Value;
    a0Value >>>= 32;

    // multiply word 0 of a with word 3 of b
    bValue = (b[3] & 0xffffffffL);
    a0Value += c0Value * bValue;
    result[3] = (int) (a0Value);
    a0Value >>>= 32;

    // multiply word 0 of a with word 4 of b
    bValue = (b[4] & 0xffffffffL);
    a0Value += c0Value * bValue;
    result[4] = (int) a0Value;
    a0Value >>>= 32;

    // multiply word 0 of a with word 5 of b
    bValue = (b[5] & 0xffffffffL);
    a0Value += c0Value * bValue;
    result[5] = (int) (a0Value);
    a0Value >>>= 32;

    // multiply word 0 of a with word 6 of b
    bValue = (b[6] & 0xffffffffL);
    a0Value += c0Value * bValue;
    result[6] = (int) a0Value;
    a0Value >>>= 32;

    // multiply word 0 of a with word 7 of b
    bValue = (b[7] & 0xffffffffL);
    a0Value += c0Value * bValue;
    result[7] = (int) (a0Value);
    a0Value >>>= 32;

    // multiply word 0 of a with word 8 of b
    bValue = (b[8] & 0xffffffffL);
    a0Value += c0Value * bValue;
    result[8] = (int) a0Value;
    a0Value >>>= 32;

    // multiply word 0 of a with word 9 of b
    bValue = (b[9] & 0xffffffffL);
    a0Value += c0Value * bValue;
    result[9] = (int) (a0Value);
    a0Value >>>= 32;

    // multiply word 0 of a with word 10 of b
    bValue = (b[10] & 0xffffffffL);
    a0Value += c0Value * bValue;
    result[10] = (int) a0Value;
    a0Value >>>= 32;
    
    // multiply word 0 of a with word 11 of b
    bValue = (b[11] & 0xffffffffL);
    a0Value += c0Value * bValue;
    result[11] = (int) (a0Value);
    a0Value >>>= 32;
    
    // multiply word 0 of a with word 12 of b
    bValue = (b[12] & 0xffffffffL);
    a0Value += c0Value * bValue;
    // The first row leaves its last word here and does not shift a0Value, because the carry goes
    // straight into the next word below.
    result[12] = (int) a0Value;
    // store the carry
    result[13] = (int) (a0Value >>> 32);

    // multiply word 1 of a with word 0 of b
    c0Value = (a[1] & 0xffffffffL);
    // Each row restarts the carry at zero and starts one word higher, at result[i].
    a0Value = 0;
    bValue = (b[0] & 0xffffffffL);
    // The existing partial word, the new product and the carry are added together. By the bound
    // above this fits 64 unsigned bits.
    a0Value += (result[1] & 0xffffffffL) + 
                (c0Value * bValue);
    result[1] = (int) a0Value;
    a0Value >>>= 32;

    // multiply word 1 of a with word 1 of b
    bValue = (b[1] & 0xffffffffL);
    a0Value += (result[2] & 0xffffffffL) + 
                (c0Value * bValue);
    result[2] = (int) a0Value;
    a0Value >>>= 32;

    // multiply word 1 of a with word 2 of b
    bValue = (b[2] & 0xffffffffL);
    a0Value += (result[3] & 0xffffffffL) + 
                (c0Value * bValue);
    result[3] = (int) (a0Value);
    a0Value >>>= 32;

    // multiply word 1 of a with word 3 of b
    bValue = (b[3] & 0xffffffffL);
    a0Value += (result[4] & 0xffffffffL) + 
                (c0Value * bValue);
    result[4] = (int) a0Value;
    a0Value >>>= 32;

    // multiply word 1 of a with word 4 of b
    bValue = (b[4] & 0xffffffffL);
    a0Value += (result[5] & 0xffffffffL) + 
                (c0Value * bValue);
    result[5] = (int) (a0Value);
    a0Value >>>= 32;

    // multiply word 1 of a with word 5 of b
    bValue = (b[5] & 0xffffffffL);
    a0Value += (result[6] & 0xffffffffL) + 
                (c0Value * bValue);
    result[6] = (int) a0Value;
    a0Value >>>= 32;

    // multiply word 1 of a with word 6 of b
    bValue = (b[6] & 0xffffffffL);
    a0Value += (result[7] & 0xffffffffL) + 
                (c0Value * bValue);
    result[7] = (int) (a0Value);
    a0Value >>>= 32;

    // multiply word 1 of a with word 7 of b
    bValue = (b[7] & 0xffffffffL);
    a0Value += (result[8] & 0xffffffffL) + 
                (c0Value * bValue);
    result[8] = (int) a0Value;
    a0Value >>>= 32;

    // multiply word 1 of a with word 8 of b
    bValue = (b[8] & 0xffffffffL);
    a0Value += (result[9] & 0xffffffffL) + 
                (c0Value * bValue);
    result[9] = (int) (a0Value);
    a0Value >>>= 32;

    // multiply word 1 of a with word 9 of b
    bValue = (b[9] & 0xffffffffL);
    a0Value += (result[10] & 0xffffffffL) + 
                (c0Value * bValue);
    result[10] = (int) a0Value;
    a0Value >>>= 32;
    
    // multiply word 1 of a with word 10 of b
    bValue = (b[10] & 0xffffffffL);
    a0Value += (result[11] & 0xffffffffL) + 
                (c0Value * bValue);
    result[11] = (int) (a0Value);
    a0Value >>>= 32;
    
    // multiply word 1 of a with word 11 of b
    bValue = (b[11] & 0xffffffffL);
    a0Value += (result[12] & 0xffffffffL) + 
                (c0Value * bValue);
    result[12] = (int) a0Value;
    a0Value >>>= 32;
    
    // multiply word 1 of a with word 12 of b
    bValue = (b[12] & 0xffffffffL);
    a0Value += (result[13] & 0xffffffffL) + 
                (c0Value * bValue);
    result[13] = (int) (a0Value);
    // store the carry
    result[14] = (int) (a0Value >>> 32);

    // multiply word 2 of a with word 0 of b
    c0Value = (a[2] & 0xffffffffL);
    a0Value = 0;
    bValue = (b[0] & 0xffffffffL);
    a0Value += (result[2] & 0xffffffffL) + 
                (c0Value * bValue);
    result[2] = (int) a0Value;
    a0Value >>>= 32;

    // multiply word 2 of a with word 1 of b
    bValue = (b[1] & 0xffffffffL);
    a0Value += (result[3] & 0xffffffffL) + 
                (c0Value * bValue);
    result[3] = (int) (a0Value);
    a0Value >>>= 32;

    // multiply word 2 of a with word 2 of b
    bValue = (b[2] & 0xffffffffL);
    a0Value += (result[4] & 0xffffffffL) + 
                (c0Value * bValue);
    result[4] = (int) a0Value;
    a0Value >>>= 32;

    // multiply word 2 of a with word 3 of b
    bValue = (b[3] & 0xffffffffL);
    a0Value += (result[5] & 0xffffffffL) + 
                (c0Value * bValue);
    result[5] = (int) (a0Value);
    a0Value >>>= 32;

    // multiply word 2 of a with word 4 of b
    bValue = (b[4] & 0xffffffffL);
    a0Value += (result[6] & 0xffffffffL) + 
                (c0Value * bValue);
    result[6] = (int) a0Value;
    a0Value >>>= 32;

    // multiply word 2 of a with word 5 of b
    bValue = (b[5] & 0xffffffffL);
    a0Value += (result[7] & 0xffffffffL) + 
                (c0Value * bValue);
    result[7] = (int) (a0Value);
    a0Value >>>= 32;

    // multiply word 2 of a with word 6 of b
    bValue = (b[6] & 0xffffffffL);
    a0Value += (result[8] & 0xffffffffL) + 
                (c0Value * bValue);
    result[8] = (int) a0Value;
    a0Value >>>= 32;

    // multiply word 2 of a with word 7 of b
    bValue = (b[7] & 0xffffffffL);
    a0Value += (result[9] & 0xffffffffL) + 
                (c0Value * bValue);
    result[9] = (int) (a0Value);
    a0Value >>>= 32;

    // multiply word 2 of a with word 8 of b
    bValue = (b[8] & 0xffffffffL);
    a0Value += (result[10] & 0xffffffffL) + 
                (c0Value * bValue);
    result[10] = (int) a0Value;
    a0Value >>>= 32;
    
    // multiply word 2 of a with word 9 of b
    bValue = (b[9] & 0xffffffffL);
    a0Value += (result[11] & 0xffffffffL) + 
                (c0Value * bValue);
    result[11] = (int) (a0Value);
    a0Value >>>= 32;
    
    // multiply word 2 of a with word 10 of b
    bValue = (b[10] & 0xffffffffL);
    a0Value += (result[12] & 0xffffffffL) + 
                (c0Value * bValue);
    result[12] = (int) a0Value;
    a0Value >>>= 32;
    
    // multiply word 2 of a with word 11 of b
    bValue = (b[11] & 0xffffffffL);
    a0Value += (result[13] & 0xffffffffL) + 
                (c0Value * bValue);
    result[13] = (int) (a0Value);
    a0Value >>>= 32;
    
    // multiply word 2 of a with word 12 of b
    bValue = (b[12] & 0xffffffffL);
    a0Value += (result[14] & 0xffffffffL) + 
                (c0Value * bValue);
    result[14] = (int) a0Value;
    // store the carry
    result[15] = (int) (a0Value >>> 32);

    // multiply word 3 of a with word 0 of b
    c0Value = (a[3] & 0xffffffffL);
    a0Value = 0;
    bValue = (b[0] & 0xffffffffL);
    a0Value += (result[3] & 0xffffffffL) + 
                (c0Value * bValue);
    result[3] = (int) a0Value;
    a0Value >>>= 32;

    // multiply word 3 of a with word 1 of b
    bValue = (b[1] & 0xffffffffL);
    a0Value += (result[4] & 0xffffffffL) + 
                (c0Value * bValue);
    result[4] = (int) (a0Value);
    a0Value >>>= 32;

    // multiply word 3 of a with word 2 of b
    bValue = (b[2] & 0xffffffffL);
    a0Value += (result[5] & 0xffffffffL) + 
                (c0Value * bValue);
    result[5] = (int) a0Value;
    a0Value >>>= 32;

    // multiply word 3 of a with word 3 of b
    bValue = (b[3] & 0xffffffffL);
    a0Value += (result[6] & 0xffffffffL) + 
                (c0Value * bValue);
    result[6] = (int) (a0Value);
    a0Value >>>= 32;

    // multiply word 3 of a with word 4 of b
    bValue = (b[4] & 0xffffffffL);
    a0Value += (result[7] & 0xffffffffL) + 
                (c0Value * bValue);
    result[7] = (int) a0Value;
    a0Value >>>= 32;

    // multiply word 3 of a with word 5 of b
    bValue = (b[5] & 0xffffffffL);
    a0Value += (result[8] & 0xffffffffL) + 
                (c0Value * bValue);
    result[8] = (int) (a0Value);
    a0Value >>>= 32;

    // multiply word 3 of a with word 6 of b
    bValue = (b[6] & 0xffffffffL);
    a0Value += (result[9] & 0xffffffffL) + 
                (c0Value * bValue);
    result[9] = (int) a0Value;
    a0Value >>>= 32;

    // multiply word 3 of a with word 7 of b
    bValue = (b[7] & 0xffffffffL);
    a0Value += (result[10] & 0xffffffffL) + 
                (c0Value * bValue);
    result[10] = (int) (a0Value);
    a0Value >>>= 32;

    // multiply word 3 of a with word 8 of b
    bValue = (b[8] & 0xffffffffL);
    a0Value += (result[11] & 0xffffffffL) + 
                (c0Value * bValue);
    result[11] = (int) a0Value;
    a0Value >>>= 32;
    
    // multiply word 3 of a with word 9 of b
    bValue = (b[9] & 0xffffffffL);
    a0Value += (result[12] & 0xffffffffL) + 
                (c0Value * bValue);
    result[12] = (int) (a0Value);
    a0Value >>>= 32;

    // multiply word 3 of a with word 10 of b
    bValue = (b[10] & 0xffffffffL);
    a0Value += (result[13] & 0xffffffffL) + 
                (c0Value * bValue);
    result[13] = (int) (a0Value);
    a0Value >>>= 32;
    
    // multiply word 3 of a with word 11 of b
    bValue = (b[11] & 0xffffffffL);
    a0Value += (result[14] & 0xffffffffL) + 
                (c0Value * bValue);
    result[14] = (int) a0Value;
    a0Value >>>= 32;
    
    // multiply word 3 of a with word 12 of b
    bValue = (b[12] & 0xffffffffL);
    a0Value += (result[15] & 0xffffffffL) + 
                (c0Value * bValue);
    result[15] = (int) (a0Value);
    // store the carry
    result[16] = (int) (a0Value >>> 32);

    // multiply word 4 of a with word 0 of b
    c0Value = (a[4] & 0xffffffffL);
    a0Value = 0;
    bValue = (b[0] & 0xffffffffL);
    a0Value += (result[4] & 0xffffffffL) + 
                (c0Value * bValue);
    result[4] = (int) a0Value;
    a0Value >>>= 32;

    // multiply word 4 of a with word 1 of b
    bValue = (b[1] & 0xffffffffL);
    a0Value += (result[5] & 0xffffffffL) + 
                (c0Value * bValue);
    result[5] = (int) (a0Value);
    a0Value >>>= 32;

    // multiply word 4 of a with word 2 of b
    bValue = (b[2] & 0xffffffffL);
    a0Value += (result[6] & 0xffffffffL) + 
                (c0Value * bValue);
    result[6] = (int) a0Value;
    a0Value >>>= 32;

    // multiply word 4 of a with word 3 of b
    bValue = (b[3] & 0xffffffffL);
    a0Value += (result[7] & 0xffffffffL) + 
                (c0Value * bValue);
    result[7] = (int) (a0Value);
    a0Value >>>= 32;

    // multiply word 4 of a with word 4 of b
    bValue = (b[4] & 0xffffffffL);
    a0Value += (result[8] & 0xffffffffL) + 
                (c0Value * bValue);
    result[8] = (int) a0Value;
    a0Value >>>= 32;

    // multiply word 4 of a with word 5 of b
    bValue = (b[5] & 0xffffffffL);
    a0Value += (result[9] & 0xffffffffL) + 
                (c0Value * bValue);
    result[9] = (int) (a0Value);
    a0Value >>>= 32;

    // multiply word 4 of a with word 6 of b
    bValue = (b[6] & 0xffffffffL);
    a0Value += (result[10] & 0xffffffffL) + 
                (c0Value * bValue);
    result[10] = (int) a0Value;
    a0Value >>>= 32;

    // multiply word 4 of a with word 7 of b
    bValue = (b[7] & 0xffffffffL);
    a0Value += (result[11] & 0xffffffffL) + 
                (c0Value * bValue);
    result[11] = (int) (a0Value);
    a0Value >>>= 32;

    // multiply word 4 of a with word 8 of b
    bValue = (b[8] & 0xffffffffL);
    a0Value += (result[12] & 0xffffffffL) + 
                (c0Value * bValue);
    result[12] = (int) a0Value;
    a0Value >>>= 32;
    
    // multiply word 4 of a with word 9 of b
    bValue = (b[9] & 0xffffffffL);
    a0Value += (result[13] & 0xffffffffL) + 
                (c0Value * bValue);
    result[13] = (int) (a0Value);
    a0Value >>>= 32;

    // multiply word 4 of a with word 10 of b
    bValue = (b[10] & 0xffffffffL);
    a0Value += (result[14] & 0xffffffffL) + 
                (c0Value * bValue);
    result[14] = (int) (a0Value);
    a0Value >>>= 32;
    
    // multiply word 4 of a with word 11 of b
    bValue = (b[11] & 0xffffffffL);
    a0Value += (result[15] & 0xffffffffL) + 
                (c0Value * bValue);
    result[15] = (int) a0Value;
    a0Value >>>= 32;
    
    // multiply word 4 of a with word 12 of b
    bValue = (b[12] & 0xffffffffL);
    a0Value += (result[16] & 0xffffffffL) + 
                (c0Value * bValue);
    result[16] = (int) (a0Value);
    // store the carry
    result[17] = (int) (a0Value >>> 32);

    // multiply word 5 of a with word 0 of b
    c0Value = (a[5] & 0xffffffffL);
    a0Value = 0;
    bValue = (b[0] & 0xffffffffL);
    a0Value += (result[5] & 0xffffffffL) + 
                (c0Value * bValue);
    result[5] = (int) a0Value;
    a0Value >>>= 32;

    // multiply word 5 of a with word 1 of b
    bValue = (b[1] & 0xffffffffL);
    a0Value += (result[6] & 0xffffffffL) + 
                (c0Value * bValue);
    result[6] = (int) (a0Value);
    a0Value >>>= 32;

    // multiply word 5 of a with word 2 of b
    bValue = (b[2] & 0xffffffffL);
    a0Value += (result[7] & 0xffffffffL) + 
                (c0Value * bValue);
    result[7] = (int) a0Value;
    a0Value >>>= 32;

    // multiply word 5 of a with word 3 of b
    bValue = (b[3] & 0xffffffffL);
    a0Value += (result[8] & 0xffffffffL) + 
                (c0Value * bValue);
    result[8] = (int) (a0Value);
    a0Value >>>= 32;

    // multiply word 5 of a with word 4 of b
    bValue = (b[4] & 0xffffffffL);
    a0Value += (result[9] & 0xffffffffL) + 
                (c0Value * bValue);
    result[9] = (int) a0Value;
    a0Value >>>= 32;

    // multiply word 5 of a with word 5 of b
    bValue = (b[5] & 0xffffffffL);
    a0Value += (result[10] & 0xffffffffL) + 
                (c0Value * bValue);
    result[10] = (int) (a0Value);
    a0Value >>>= 32;

    // multiply word 5 of a with word 6 of b
    bValue = (b[6] & 0xffffffffL);
    a0Value += (result[11] & 0xffffffffL) + 
                (c0Value * bValue);
    result[11] = (int) a0Value;
    a0Value >>>= 32;

    // multiply word 5 of a with word 7 of b
    bValue = (b[7] & 0xffffffffL);
    a0Value += (result[12] & 0xffffffffL) + 
                (c0Value * bValue);
    result[12] = (int) (a0Value);
    a0Value >>>= 32;

    // multiply word 5 of a with word 8 of b
    bValue = (b[8] & 0xffffffffL);
    a0Value += (result[13] & 0xffffffffL) + 
                (c0Value * bValue);
    result[13] = (int) a0Value;
    a0Value >>>= 32;
    
    // multiply word 5 of a with word 9 of b
    bValue = (b[9] & 0xffffffffL);
    a0Value += (result[14] & 0xffffffffL) + 
                (c0Value * bValue);
    result[14] = (int) (a0Value);
    a0Value >>>= 32;

    // multiply word 5 of a with word 10 of b
    bValue = (b[10] & 0xffffffffL);
    a0Value += (result[15] & 0xffffffffL) + 
                (c0Value * bValue);
    result[15] = (int) (a0Value);
    a0Value >>>= 32;
    
    // multiply word 5 of a with word 11 of b
    bValue = (b[11] & 0xffffffffL);
    a0Value += (result[16] & 0xffffffffL) + 
                (c0Value * bValue);
    result[16] = (int) a0Value;
    a0Value >>>= 32;
    
    // multiply word 5 of a with word 12 of b
    bValue = (b[12] & 0xffffffffL);
    a0Value += (result[17] & 0xffffffffL) + 
                (c0Value * bValue);
    result[17] = (int) (a0Value);
    // store the carry
    result[18] = (int) (a0Value >>> 32);

    // multiply word 6 of a with word 0 of b
    c0Value = (a[6] & 0xffffffffL);
    a0Value = 0;
    bValue = (b[0] & 0xffffffffL);
    a0Value += (result[6] & 0xffffffffL) + 
                (c0Value * bValue);
    result[6] = (int) a0Value;
    a0Value >>>= 32;

    // multiply word 6 of a with word 1 of b
    bValue = (b[1] & 0xffffffffL);
    a0Value += (result[7] & 0xffffffffL) + 
                (c0Value * bValue);
    result[7] = (int) (a0Value);
    a0Value >>>= 32;

    // multiply word 6 of a with word 2 of b
    bValue = (b[2] & 0xffffffffL);
    a0Value += (result[8] & 0xffffffffL) + 
                (c0Value * bValue);
    result[8] = (int) a0Value;
    a0Value >>>= 32;

    // multiply word 6 of a with word 3 of b
    bValue = (b[3] & 0xffffffffL);
    a0Value += (result[9] & 0xffffffffL) + 
                (c0Value * bValue);
    result[9] = (int) (a0Value);
    a0Value >>>= 32;

    // multiply word 6 of a with word 4 of b
    bValue = (b[4] & 0xffffffffL);
    a0Value += (result[10] & 0xffffffffL) + 
                (c0Value * bValue);
    result[10] = (int) a0Value;
    a0Value >>>= 32;

    // multiply word 6 of a with word 5 of b
    bValue = (b[5] & 0xffffffffL);
    a0Value += (result[11] & 0xffffffffL) + 
                (c0Value * bValue);
    result[11] = (int) (a0Value);
    a0Value >>>= 32;

    // multiply word 6 of a with word 6 of b
    bValue = (b[6] & 0xffffffffL);
    a0Value += (result[12] & 0xffffffffL) + 
                (c0Value * bValue);
    result[12] = (int) a0Value;
    a0Value >>>= 32;
    
    // multiply word 6 of a with word 7 of b
    bValue = (b[7] & 0xffffffffL);
    a0Value += (result[13] & 0xffffffffL) + 
                (c0Value * bValue);
    result[13] = (int) (a0Value);
    a0Value >>>= 32;

    // multiply word 6 of a with word 8 of b
    bValue = (b[8] & 0xffffffffL);
    a0Value += (result[14] & 0xffffffffL) + 
                (c0Value * bValue);
    result[14] = (int) (a0Value);
    a0Value >>>= 32;
    
    // multiply word 6 of a with word 9 of b
    bValue = (b[9] & 0xffffffffL);
    a0Value += (result[15] & 0xffffffffL) + 
                (c0Value * bValue);
    result[15] = (int) a0Value;
    a0Value >>>= 32;
    
    // multiply word 6 of a with word 10 of b
    bValue = (b[10] & 0xffffffffL);
    a0Value += (result[16] & 0xffffffffL) + 
                (c0Value * bValue);
    result[16] = (int) (a0Value);
    a0Value >>>= 32;
    
    // multiply word 6 of a with word 11 of b
    bValue = (b[11] & 0xffffffffL);
    a0Value += (result[17] & 0xffffffffL) + 
                (c0Value * bValue);
    result[17] = (int) a0Value;
    a0Value >>>= 32;
    
    // multiply word 6 of a with word 12 of b
    bValue = (b[12] & 0xffffffffL);
    a0Value += (result[18] & 0xffffffffL) + 
                (c0Value * bValue);
    result[18] = (int) (a0Value);
    // store the carry
    result[19] = (int) (a0Value >>> 32);

    // multiply word 7 of a with word 0 of b
    c0Value = (a[7] & 0xffffffffL);
    a0Value = 0;
    bValue = (b[0] & 0xffffffffL);
    a0Value += (result[7] & 0xffffffffL) + 
                (c0Value * bValue);
    result[7] = (int) a0Value;
    a0Value >>>= 32;

    // multiply word 7 of a with word 1 of b
    bValue = (b[1] & 0xffffffffL);
    a0Value += (result[8] & 0xffffffffL) + 
                (c0Value * bValue);
    result[8] = (int) (a0Value);
    a0Value >>>= 32;

    // multiply word 7 of a with word 2 of b
    bValue = (b[2] & 0xffffffffL);
    a0Value += (result[9] & 0xffffffffL) + 
                (c0Value * bValue);
    result[9] = (int) a0Value;
    a0Value >>>= 32;

    // multiply word 7 of a with word 3 of b
    bValue = (b[3] & 0xffffffffL);
    a0Value += (result[10] & 0xffffffffL) + 
                (c0Value * bValue);
    result[10] = (int) (a0Value);
    a0Value >>>= 32;

    // multiply word 7 of a with word 4 of b
    bValue = (b[4] & 0xffffffffL);
    a0Value += (result[11] & 0xffffffffL) + 
                (c0Value * bValue);
    result[11] = (int) a0Value;
    a0Value >>>= 32;

    // multiply word 7 of a with word 5 of b
    bValue = (b[5] & 0xffffffffL);
    a0Value += (result[12] & 0xffffffffL) + 
                (c0Value * bValue);
    result[12] = (int) (a0Value);
    a0Value >>>= 32;

    // multiply word 7 of a with word 6 of b
    bValue = (b[6] & 0xffffffffL);
    a0Value += (result[13] & 0xffffffffL) + 
                (c0Value * bValue);
    result[13] = (int) a0Value;
    a0Value >>>= 32;
    
    // multiply word 7 of a with word 7 of b
    bValue = (b[7] & 0xffffffffL);
    a0Value += (result[14] & 0xffffffffL) + 
                (c0Value * bValue);
    result[14] = (int) (a0Value);
    a0Value >>>= 32;

    // multiply word 7 of a with word 8 of b
    bValue = (b[8] & 0xffffffffL);
    a0Value += (result[15] & 0xffffffffL) + 
                (c0Value * bValue);
    result[15] = (int) (a0Value);
    a0Value >>>= 32;
    
    // multiply word 7 of a with word 9 of b
    bValue = (b[9] & 0xffffffffL);
    a0Value += (result[16] & 0xffffffffL) + 
                (c0Value * bValue);
    result[16] = (int) a0Value;
    a0Value >>>= 32;
    
    // multiply word 7 of a with word 10 of b
    bValue = (b[10] & 0xffffffffL);
    a0Value += (result[17] & 0xffffffffL) + 
                (c0Value * bValue);
    result[17] = (int) (a0Value);
    a0Value >>>= 32;
    
    // multiply word 7 of a with word 11 of b
    bValue = (b[11] & 0xffffffffL);
    a0Value += (result[18] & 0xffffffffL) + 
                (c0Value * bValue);
    result[18] = (int) a0Value;
    a0Value >>>= 32;
    
    // multiply word 7 of a with word 12 of b
    bValue = (b[12] & 0xffffffffL);
    a0Value += (result[19] & 0xffffffffL) + 
                (c0Value * bValue);
    result[19] = (int) (a0Value);
    // store the carry
    result[20] = (int) (a0Value >>> 32);

    // multiply word 8 of a with word 0 of b
    c0Value = (a[8] & 0xffffffffL);
    a0Value = 0;
    bValue = (b[0] & 0xffffffffL);
    a0Value += (result[8] & 0xffffffffL) + 
                (c0Value * bValue);
    result[8] = (int) a0Value;
    a0Value >>>= 32;

    // multiply word 8 of a with word 1 of b
    bValue = (b[1] & 0xffffffffL);
    a0Value += (result[9] & 0xffffffffL) + 
                (c0Value * bValue);
    result[9] = (int) (a0Value);
    a0Value >>>= 32;

    // multiply word 8 of a with word 2 of b
    bValue = (b[2] & 0xffffffffL);
    a0Value += (result[10] & 0xffffffffL) + 
                (c0Value * bValue);
    result[10] = (int) a0Value;
    a0Value >>>= 32;

    // multiply word 8 of a with word 3 of b
    bValue = (b[3] & 0xffffffffL);
    a0Value += (result[11] & 0xffffffffL) + 
                (c0Value * bValue);
    result[11] = (int) (a0Value);
    a0Value >>>= 32;

    // multiply word 8 of a with word 4 of b
    bValue = (b[4] & 0xffffffffL);
    a0Value += (result[12] & 0xffffffffL) + 
                (c0Value * bValue);
    result[12] = (int) a0Value;
    a0Value >>>= 32;

    // multiply word 8 of a with word 5 of b
    bValue = (b[5] & 0xffffffffL);
    a0Value += (result[13] & 0xffffffffL) + 
                (c0Value * bValue);
    result[13] = (int) (a0Value);
    a0Value >>>= 32;

    // multiply word 8 of a with word 6 of b
    bValue = (b[6] & 0xffffffffL);
    a0Value += (result[14] & 0xffffffffL) + 
                (c0Value * bValue);
    result[14] = (int) a0Value;
    a0Value >>>= 32;
    
    // multiply word 8 of a with word 7 of b
    bValue = (b[7] & 0xffffffffL);
    a0Value += (result[15] & 0xffffffffL) + 
                (c0Value * bValue);
    result[15] = (int) (a0Value);
    a0Value >>>= 32;

    // multiply word 8 of a with word 8 of b
    bValue = (b[8] & 0xffffffffL);
    a0Value += (result[16] & 0xffffffffL) + 
                (c0Value * bValue);
    result[16] = (int) (a0Value);
    a0Value >>>= 32;
    
    // multiply word 8 of a with word 9 of b
    bValue = (b[9] & 0xffffffffL);
    a0Value += (result[17] & 0xffffffffL) + 
                (c0Value * bValue);
    result[17] = (int) a0Value;
    a0Value >>>= 32;
    
    // multiply word 8 of a with word 10 of b
    bValue = (b[10] & 0xffffffffL);
    a0Value += (result[18] & 0xffffffffL) + 
                (c0Value * bValue);
    result[18] = (int) (a0Value);
    a0Value >>>= 32;
    
    // multiply word 8 of a with word 11 of b
    bValue = (b[11] & 0xffffffffL);
    a0Value += (result[19] & 0xffffffffL) + 
                (c0Value * bValue);
    result[19] = (int) a0Value;
    a0Value >>>= 32;
    
    // multiply word 8 of a with word 12 of b
    bValue = (b[12] & 0xffffffffL);
    a0Value += (result[20] & 0xffffffffL) + 
                (c0Value * bValue);
    result[20] = (int) (a0Value);
    // store the carry
    result[21] = (int) (a0Value >>> 32);

    // multiply word 9 of a with word 0 of b
    c0Value = (a[9] & 0xffffffffL);
    a0Value = 0;
    bValue = (b[0] & 0xffffffffL);
    a0Value += (result[9] & 0xffffffffL) + 
                (c0Value * bValue);
    result[9] = (int) a0Value;
    a0Value >>>= 32;

    // multiply word 9 of a with word 1 of b
    bValue = (b[1] & 0xffffffffL);
    a0Value += (result[10] & 0xffffffffL) + 
                (c0Value * bValue);
    result[10] = (int) a0Value;
    a0Value >>>= 32;

    // multiply word 9 of a with word 2 of b
    bValue = (b[2] & 0xffffffffL);
    a0Value += (result[11] & 0xffffffffL) + 
                (c0Value * bValue);
    result[11] = (int) (a0Value);
    a0Value >>>= 32;

    // multiply word 9 of a with word 3 of b
    bValue = (b[3] & 0xffffffffL);
    a0Value += (result[12] & 0xffffffffL) + 
                (c0Value * bValue);
    result[12] = (int) a0Value;
    a0Value >>>= 32;

    // multiply word 9 of a with word 4 of b
    bValue = (b[4] & 0xffffffffL);
    a0Value += (result[13] & 0xffffffffL) + 
                (c0Value * bValue);
    result[13] = (int) (a0Value);
    a0Value >>>= 32;

    // multiply word 9 of a with word 5 of b
    bValue = (b[5] & 0xffffffffL);
    a0Value += (result[14] & 0xffffffffL) + 
                (c0Value * bValue);
    result[14] = (int) a0Value;
    a0Value >>>= 32;
    
    // multiply word 9 of a with word 6 of b
    bValue = (b[6] & 0xffffffffL);
    a0Value += (result[15] & 0xffffffffL) + 
                (c0Value * bValue);
    result[15] = (int) (a0Value);
    a0Value >>>= 32;

    // multiply word 9 of a with word 7 of b
    bValue = (b[7] & 0xffffffffL);
    a0Value += (result[16] & 0xffffffffL) + 
                (c0Value * bValue);
    result[16] = (int) (a0Value);
    a0Value >>>= 32;
    
    // multiply word 9 of a with word 8 of b
    bValue = (b[8] & 0xffffffffL);
    a0Value += (result[17] & 0xffffffffL) + 
                (c0Value * bValue);
    result[17] = (int) a0Value;
    a0Value >>>= 32;
    
    // multiply word 9 of a with word 9 of b
    bValue = (b[9] & 0xffffffffL);
    a0Value += (result[18] & 0xffffffffL) + 
                (c0Value * bValue);
    result[18] = (int) (a0Value);
    a0Value >>>= 32;
    
    // multiply word 9 of a with word 10 of b
    bValue = (b[10] & 0xffffffffL);
    a0Value += (result[19] & 0xffffffffL) + 
                (c0Value * bValue);
    result[19] = (int) a0Value;
    a0Value >>>= 32;
    
    // multiply word 9 of a with word 11 of b
    bValue = (b[11] & 0xffffffffL);
    a0Value += (result[20] & 0xffffffffL) + 
                (c0Value * bValue);
    result[20] = (int) (a0Value);
    a0Value >>>= 32;
    // multiply word 9 of a with word 12 of b
    bValue = (b[12] & 0xffffffffL);
    a0Value += (result[21] & 0xffffffffL) + 
                (c0Value * bValue);
    result[21] = (int) (a0Value);
    // store the carry
    result[22] = (int) (a0Value >>> 32);

    // multiply word 10 of a with word 0 of b
    c0Value = (a[10] & 0xffffffffL);
    a0Value = 0;
    bValue = (b[0] & 0xffffffffL);
    a0Value += (result[10] & 0xffffffffL) + 
                (c0Value * bValue);
    result[10] = (int) a0Value;
    a0Value >>>= 32;

    // multiply word 10 of a with word 1 of b
    bValue = (b[1] & 0xffffffffL);
    a0Value += (result[11] & 0xffffffffL) + 
                (c0Value * bValue);
    result[11] = (int) (a0Value);
    a0Value >>>= 32;

    // multiply word 10 of a with word 2 of b
    bValue = (b[2] & 0xffffffffL);
    a0Value += (result[12] & 0xffffffffL) + 
                (c0Value * bValue);
    result[12] = (int) a0Value;
    a0Value >>>= 32;

    // multiply word 10 of a with word 3 of b
    bValue = (b[3] & 0xffffffffL);
    a0Value += (result[13] & 0xffffffffL) + 
                (c0Value * bValue);
    result[13] = (int) (a0Value);
    a0Value >>>= 32;

    // multiply word 10 of a with word 4 of b
    bValue = (b[4] & 0xffffffffL);
    a0Value += (result[14] & 0xffffffffL) + 
                (c0Value * bValue);
    result[14] = (int) a0Value;
    a0Value >>>= 32;

    // multiply word 10 of a with word 5 of b
    bValue = (b[5] & 0xffffffffL);
    a0Value += (result[15] & 0xffffffffL) + 
                (c0Value * bValue);
    result[15] = (int) (a0Value);
    a0Value >>>= 32;
    
    // multiply word 10 of a with word 6 of b
    bValue = (b[6] & 0xffffffffL);
    a0Value += (result[16] & 0xffffffffL) + 
                (c0Value * bValue);
    result[16] = (int) a0Value;
    a0Value >>>= 32;

    // multiply word 10 of a with word 7 of b
    bValue = (b[7] & 0xffffffffL);
    a0Value += (result[17] & 0xffffffffL) + 
                (c0Value * bValue);
    result[17] = (int) (a0Value);
    a0Value >>>= 32;
    
    // multiply word 10 of a with word 8 of b
    bValue = (b[8] & 0xffffffffL);
    a0Value += (result[18] & 0xffffffffL) + 
                (c0Value * bValue);
    result[18] = (int) a0Value;
    a0Value >>>= 32;
    
    // multiply word 10 of a with word 9 of b
    bValue = (b[9] & 0xffffffffL);
    a0Value += (result[19] & 0xffffffffL) + 
                (c0Value * bValue);
    result[19] = (int) (a0Value);
    a0Value >>>= 32;
    
    // multiply word 10 of a with word 10 of b
    bValue = (b[10] & 0xffffffffL);
    a0Value += (result[20] & 0xffffffffL) + 
                (c0Value * bValue);
    result[20] = (int) a0Value;
    a0Value >>>= 32;
    // multiply word 10 of a with word 11 of b
    bValue = (b[11] & 0xffffffffL);
    a0Value += (result[21] & 0xffffffffL) + 
                (c0Value * bValue);
    result[21] = (int) (a0Value);
    a0Value >>>= 32;
    // multiply word 10 of a with word 12 of b
    bValue = (b[12] & 0xffffffffL);
    a0Value += (result[22] & 0xffffffffL) + 
                (c0Value * bValue);
    result[22] = (int) a0Value;
    a0Value >>>= 32;
    // The top carry of row 10 is stored after an explicit shift. This has the same effect as
    // storing a0Value >>> 32.
    result[23] = (int) (a0Value);

    // multiply word 11 of a with word 0 of b
    c0Value = (a[11] & 0xffffffffL);
    a0Value = 0;
    bValue = (b[0] & 0xffffffffL);
    a0Value += (result[11] & 0xffffffffL) + 
                (c0Value * bValue);
    result[11] = (int) a0Value;
    a0Value >>>= 32;

    // multiply word 11 of a with word 1 of b
    bValue = (b[1] & 0xffffffffL);
    a0Value += (result[12] & 0xffffffffL) + 
                (c0Value * bValue);
    result[12] = (int) a0Value;
    a0Value >>>= 32;

    // multiply word 11 of a with word 2 of b
    bValue = (b[2] & 0xffffffffL);
    a0Value += (result[13] & 0xffffffffL) + 
                (c0Value * bValue);
    result[13] = (int) (a0Value);
    a0Value >>>= 32;

    // multiply word 11 of a with word 3 of b
    bValue = (b[3] & 0xffffffffL);
    a0Value += (result[14] & 0xffffffffL) + 
                (c0Value * bValue);
    result[14] = (int) a0Value;
    a0Value >>>= 32;

    // multiply word 11 of a with word 4 of b
    bValue = (b[4] & 0xffffffffL);
    a0Value += (result[15] & 0xffffffffL) + 
                (c0Value * bValue);
    result[15] = (int) (a0Value);
    a0Value >>>= 32;
    
    // multiply word 11 of a with word 5 of b
    bValue = (b[5] & 0xffffffffL);
    a0Value += (result[16] & 0xffffffffL) + 
                (c0Value * bValue);
    result[16] = (int) a0Value;
    a0Value >>>= 32;

    // multiply word 11 of a with word 6 of b
    bValue = (b[6] & 0xffffffffL);
    a0Value += (result[17] & 0xffffffffL) + 
                (c0Value * bValue);
    result[17] = (int) (a0Value);
    a0Value >>>= 32;
    
    // multiply word 11 of a with word 7 of b
    bValue = (b[7] & 0xffffffffL);
    a0Value += (result[18] & 0xffffffffL) + 
                (c0Value * bValue);
    result[18] = (int) a0Value;
    a0Value >>>= 32;
    
    // multiply word 11 of a with word 8 of b
    bValue = (b[8] & 0xffffffffL);
    a0Value += (result[19] & 0xffffffffL) + 
                (c0Value * bValue);
    result[19] = (int) (a0Value);
    a0Value >>>= 32;
    
    // multiply word 11 of a with word 9 of b
    bValue = (b[9] & 0xffffffffL);
    a0Value += (result[20] & 0xffffffffL) + 
                (c0Value * bValue);
    result[20] = (int) a0Value;
    a0Value >>>= 32;
    // multiply word 11 of a with word 10 of b
    bValue = (b[10] & 0xffffffffL);
    a0Value += (result[21] & 0xffffffffL) + 
                (c0Value * bValue);
    result[21] = (int) (a0Value);
    a0Value >>>= 32;
    // multiply word 11 of a with word 11 of b
    bValue = (b[11] & 0xffffffffL);
    a0Value += (result[22] & 0xffffffffL) + 
                (c0Value * bValue);
    result[22] = (int) (a0Value);
    a0Value >>>= 32;
    // multiply word 11 of a with word 12 of b
    bValue = (b[12] & 0xffffffffL);
    a0Value += (result[23] & 0xffffffffL) + 
                (c0Value * bValue);
    result[23] = (int) (a0Value);
    // store the carry
    result[24] = (int) (a0Value >>> 32);

    // multiply word 12 of a with word 0 of b
    c0Value = (a[12] & 0xffffffffL);
    a0Value = 0;
    bValue = (b[0] & 0xffffffffL);
    a0Value += (result[12] & 0xffffffffL) + 
                (c0Value * bValue);
    result[12] = (int) a0Value;
    a0Value >>>= 32;

    // multiply word 12 of a with word 1 of b
    bValue = (b[1] & 0xffffffffL);
    a0Value += (result[13] & 0xffffffffL) + 
                (c0Value * bValue);
    result[13] = (int) (a0Value);
    a0Value >>>= 32;

    // multiply word 12 of a with word 2 of b
    bValue = (b[2] & 0xffffffffL);
    a0Value += (result[14] & 0xffffffffL) + 
                (c0Value * bValue);
    result[14] = (int) a0Value;
    a0Value >>>= 32;

    // multiply word 12 of a with word 3 of b
    bValue = (b[3] & 0xffffffffL);
    a0Value += (result[15] & 0xffffffffL) + 
                (c0Value * bValue);
    result[15] = (int) (a0Value);
    a0Value >>>= 32;
    
    // multiply word 12 of a with word 4 of b
    bValue = (b[4] & 0xffffffffL);
    a0Value += (result[16] & 0xffffffffL) + 
                (c0Value * bValue);
    result[16] = (int) a0Value;
    a0Value >>>= 32;

    // multiply word 12 of a with word 5 of b
    bValue = (b[5] & 0xffffffffL);
    a0Value += (result[17] & 0xffffffffL) + 
                (c0Value * bValue);
    result[17] = (int) (a0Value);
    a0Value >>>= 32;
    
    // multiply word 12 of a with word 6 of b
    bValue = (b[6] & 0xffffffffL);
    a0Value += (result[18] & 0xffffffffL) + 
                (c0Value * bValue);
    result[18] = (int) a0Value;
    a0Value >>>= 32;
    
    // multiply word 12 of a with word 7 of b
    bValue = (b[7] & 0xffffffffL);
    a0Value += (result[19] & 0xffffffffL) + 
                (c0Value * bValue);
    result[19] = (int) (a0Value);
    a0Value >>>= 32;
    
    // multiply word 12 of a with word 8 of b
    bValue = (b[8] & 0xffffffffL);
    a0Value += (result[20] & 0xffffffffL) + 
                (c0Value * bValue);
    result[20] = (int) a0Value;
    a0Value >>>= 32;
    // multiply word 12 of a with word 9 of b
    bValue = (b[9] & 0xffffffffL);
    a0Value += (result[21] & 0xffffffffL) + 
                (c0Value * bValue);
    result[21] = (int) (a0Value);
    a0Value >>>= 32;
    // multiply word 12 of a with word 10 of b
    bValue = (b[10] & 0xffffffffL);
    a0Value += (result[22] & 0xffffffffL) + 
                (c0Value * bValue);
    result[22] = (int) (a0Value);
    a0Value >>>= 32;
    // multiply word 12 of a with word 11 of b
    bValue = (b[11] & 0xffffffffL);
    a0Value += (result[23] & 0xffffffffL) + 
                (c0Value * bValue);
    result[23] = (int) (a0Value);
    a0Value >>>= 32;
    // multiply word 12 of a with word 12 of b
    bValue = (b[12] & 0xffffffffL);
    a0Value += (result[24] & 0xffffffffL) + 
                (c0Value * bValue);
    result[24] = (int) (a0Value);
    // store the carry
    result[25] = (int) (a0Value >>> 32);
    
    // target now refers to a 26-word array. The methods that read words 13 to 25 rely on this
    // length.
    target.words = result;
  }
  
  @Override
  public final void multiplyAssign (final WordInteger val)
  {
    // val must be a Field448Element, or the cast throws ClassCastException. This multiplies in
    // place and leaves a 26-word product in this object.
    multiplyInto(this, this, (Field448Element) val);
  }
  
  /**
   * Squares the lower 13 words of an element into a 26-word result. No data
   * is overwritten, the result is stored in target.
   * @param target the result of the squaring.
   * @param reminder the element to square.
   */
  private static void squareInto(final Field448Element target,
                                 final Field448Element reminder)
  {
    // get local pointer
    final int[] a = reminder.words;
    
    // create temporary result variable
    final int[] result = new int[26];
    
    // create several temporary variables for partial calculation
    long bValue, a0Value, c0Value;
    
    // multiply word 0 of a with word 1 of a
    c0Value = (a[0] & 0xffffffffL);
    a0Value = 0;
    bValue = (a[1] & 0xffffffffL);
    a0Value += c0Value * bValue;
    // Row 0 starts at result[1], because a[0] * a[1] has weight 2^32.
    result[1] = (int) (a0Value);
    a0Value >>>= 32;

    // multiply word 0 of a with word 2 of a
    bValue = (a[2] & 0xffffffffL);
    a0Value += c0Value * bValue;
    result[2] = (int) a0Value;
    a0Value >>>= 32;

    // multiply word 0 of a with word 3 of a
    bValue = (a[3] & 0xffffffffL);
    a0Value += c0Value * bValue;
    result[3] = (int) (a0Value);
    a0Value >>>= 32;

    // multiply word 0 of a with word 4 of a
    bValue = (a[4] & 0xffffffffL);
    a0Value += c0Value * bValue;
    result[4] = (int) a0Value;
    a0Value >>>= 32;

    // multiply word 0 of a with word 5 of a
    bValue = (a[5] & 0xffffffffL);
    a0Value += c0Value * bValue;
    result[5] = (int) (a0Value);
    a0Value >>>= 32;

    // multiply word 0 of a with word 6 of a
    bValue = (a[6] & 0xffffffffL);
    a0Value += c0Value * bValue;
    result[6] = (int) a0Value;
    a0Value >>>= 32;

    // multiply word 0 of a with word 7 of a
    bValue = (a[7] & 0xffffffffL);
    a0Value += c0Value * bValue;
    result[7] = (int) (a0Value);
    a0Value >>>= 32;

    // multiply word 0 of a with word 8 of a
    bValue = (a[8] & 0xffffffffL);
    a0Value += c0Value * bValue;
    result[8] = (int) a0Value;
    a0Value >>>= 32;
    
    // multiply word 0 of a with word 9 of a
    bValue = (a[9] & 0xffffffffL);
    a0Value += c0Value * bValue;
    result[9] = (int) (a0Value);
    a0Value >>>= 32;
    
    // multiply word 0 of a with word 10 of a
    bValue = (a[10] & 0xffffffffL);
    a0Value += c0Value * bValue;
    result[10] = (int) a0Value;
    a0Value >>>= 32;
    
    // multiply word 0 of a with word 11 of a
    bValue = (a[11] & 0xffffffffL);
    a0Value += c0Value * bValue;
    result[11] = (int) (a0Value);
    a0Value >>>= 32;
    
    // multiply word 0 of a with word 12 of a
    bValue = (a[12] & 0xffffffffL);
    a0Value += c0Value * bValue;
    result[12] = (int) a0Value;
    
    // store the carry
    result[13] = (int) (a0Value >>> 32);

    // multiply word 1 of a with word 2 of a
    c0Value = (a[1] & 0xffffffffL);
    // Row i starts at result[2i + 1], the weight of a[i] * a[i + 1]. Earlier rows already hold the
    // lower words.
    a0Value = 0;
    bValue = (a[2] & 0xffffffffL);
    a0Value += (result[3] & 0xffffffffL) + 
                (c0Value * bValue);
    result[3] = (int) a0Value;
    a0Value >>>= 32;

    // multiply word 1 of a with word 3 of a
    bValue = (a[3] & 0xffffffffL);
    a0Value += (result[4] & 0xffffffffL) + 
                (c0Value * bValue);
    result[4] = (int) a0Value;
    a0Value >>>= 32;

    // multiply word 1 of a with word 4 of a
    bValue = (a[4] & 0xffffffffL);
    a0Value += (result[5] & 0xffffffffL) + 
                (c0Value * bValue);
    result[5] = (int) (a0Value);
    a0Value >>>= 32;

    // multiply word 1 of a with word 5 of a
    bValue = (a[5] & 0xffffffffL);
    a0Value += (result[6] & 0xffffffffL) + 
                (c0Value * bValue);
    result[6] = (int) a0Value;
    a0Value >>>= 32;

    // multiply word 1 of a with word 6 of a
    bValue = (a[6] & 0xffffffffL);
    a0Value += (result[7] & 0xffffffffL) + 
                (c0Value * bValue);
    result[7] = (int) (a0Value);
    a0Value >>>= 32;

    // multiply word 1 of a with word 7 of a
    bValue = (a[7] & 0xffffffffL);
    a0Value += (result[8] & 0xffffffffL) + 
                (c0Value * bValue);
    result[8] = (int) a0Value;
    a0Value >>>= 32;

    // multiply word 1 of a with word 8 of a
    bValue = (a[8] & 0xffffffffL);
    a0Value += (result[9] & 0xffffffffL) + 
                (c0Value * bValue);
    result[9] = (int) (a0Value);
    a0Value >>>= 32;

    // multiply word 1 of a with word 9 of a
    bValue = (a[9] & 0xffffffffL);
    a0Value += (result[10] & 0xffffffffL) + 
                (c0Value * bValue);
    result[10] = (int) a0Value;
    a0Value >>>= 32;
    
    // multiply word 1 of a with word 10 of a
    bValue = (a[10] & 0xffffffffL);
    a0Value += (result[11] & 0xffffffffL) + 
                (c0Value * bValue);
    result[11] = (int) (a0Value);
    a0Value >>>= 32;
    
    // multiply word 1 of a with word 11 of a
    bValue = (a[11] & 0xffffffffL);
    a0Value += (result[12] & 0xffffffffL) + 
                (c0Value * bValue);
    result[12] = (int) a0Value;
    a0Value >>>= 32;
    
    // multiply word 1 of a with word 12 of a
    bValue = (a[12] & 0xffffffffL);
    a0Value += (result[13] & 0xffffffffL) + 
                (c0Value * bValue);
    result[13] = (int) (a0Value);
    // store the carry
    result[14] = (int) (a0Value >>> 32);

    // multiply word 2 of a with word 3 of a
    c0Value = (a[2] & 0xffffffffL);
    a0Value = 0;
    bValue = (a[3] & 0xffffffffL);
    a0Value += (result[5] & 0xffffffffL) + 
                (c0Value * bValue);
    result[5] = (int) a0Value;
    a0Value >>>= 32;

    // multiply word 2 of a with word 4 of a
    bValue = (a[4] & 0xffffffffL);
    a0Value += (result[6] & 0xffffffffL) + 
                (c0Value * bValue);
    result[6] = (int) (a0Value);
    a0Value >>>= 32;

    // multiply word 2 of a with word 5 of a
    bValue = (a[5] & 0xffffffffL);
    a0Value += (result[7] & 0xffffffffL) + 
                (c0Value * bValue);
    result[7] = (int) a0Value;
    a0Value >>>= 32;

    // multiply word 2 of a with word 6 of a
    bValue = (a[6] & 0xffffffffL);
    a0Value += (result[8] & 0xffffffffL) + 
                (c0Value * bValue);
    result[8] = (int) (a0Value);
    a0Value >>>= 32;

    // multiply word 2 of a with word 7 of a
    bValue = (a[7] & 0xffffffffL);
    a0Value += (result[9] & 0xffffffffL) + 
                (c0Value * bValue);
    result[9] = (int) a0Value;
    a0Value >>>= 32;

    // multiply word 2 of a with word 8 of a
    bValue = (a[8] & 0xffffffffL);
    a0Value += (result[10] & 0xffffffffL) + 
                (c0Value * bValue);
    result[10] = (int) (a0Value);
    a0Value >>>= 32;

    // multiply word 2 of a with word 9 of a
    bValue = (a[9] & 0xffffffffL);
    a0Value += (result[11] & 0xffffffffL) + 
                (c0Value * bValue);
    result[11] = (int) a0Value;
    a0Value >>>= 32;
    
    // multiply word 2 of a with word 10 of a
    bValue = (a[10] & 0xffffffffL);
    a0Value += (result[12] & 0xffffffffL) + 
                (c0Value * bValue);
    result[12] = (int) (a0Value);
    a0Value >>>= 32;
    
    // multiply word 2 of a with word 11 of a
    bValue = (a[11] & 0xffffffffL);
    a0Value += (result[13] & 0xffffffffL) + 
                (c0Value * bValue);
    result[13] = (int) a0Value;
    a0Value >>>= 32;
    
    // multiply word 2 of a with word 12 of a
    bValue = (a[12] & 0xffffffffL);
    a0Value += (result[14] & 0xffffffffL) + 
                (c0Value * bValue);
    result[14] = (int) (a0Value);
    // store the carry
    result[15] = (int) (a0Value >>> 32);

    // multiply word 3 of a with word 4 of a
    c0Value = (a[3] & 0xffffffffL);
    a0Value = 0;
    bValue = (a[4] & 0xffffffffL);
    a0Value += (result[7] & 0xffffffffL) + 
                (c0Value * bValue);
    result[7] = (int) a0Value;
    a0Value >>>= 32;

    // multiply word 3 of a with word 5 of a
    bValue = (a[5] & 0xffffffffL);
    a0Value += (result[8] & 0xffffffffL) + 
                (c0Value * bValue);
    result[8] = (int) (a0Value);
    a0Value >>>= 32;

    // multiply word 3 of a with word 6 of a
    bValue = (a[6] & 0xffffffffL);
    a0Value += (result[9] & 0xffffffffL) + 
                (c0Value * bValue);
    result[9] = (int) a0Value;
    a0Value >>>= 32;

    // multiply word 3 of a with word 7 of a
    bValue = (a[7] & 0xffffffffL);
    a0Value += (result[10] & 0xffffffffL) + 
                (c0Value * bValue);
    result[10] = (int) (a0Value);
    a0Value >>>= 32;

    // multiply word 3 of a with word 8 of a
    bValue = (a[8] & 0xffffffffL);
    a0Value += (result[11] & 0xffffffffL) + 
                (c0Value * bValue);
    result[11] = (int) a0Value;
    a0Value >>>= 32;
    
    // multiply word 3 of a with word 9 of a
    bValue = (a[9] & 0xffffffffL);
    a0Value += (result[12] & 0xffffffffL) + 
                (c0Value * bValue);
    result[12] = (int) (a0Value);
    a0Value >>>= 32;

    // multiply word 3 of a with word 10 of a
    bValue = (a[10] & 0xffffffffL);
    a0Value += (result[13] & 0xffffffffL) + 
                (c0Value * bValue);
    result[13] = (int) (a0Value);
    a0Value >>>= 32;
    
    // multiply word 3 of a with word 11 of a
    bValue = (a[11] & 0xffffffffL);
    a0Value += (result[14] & 0xffffffffL) + 
                (c0Value * bValue);
    result[14] = (int) a0Value;
    a0Value >>>= 32;
    
    // multiply word 3 of a with word 12 of a
    bValue = (a[12] & 0xffffffffL);
    a0Value += (result[15] & 0xffffffffL) + 
                (c0Value * bValue);
    result[15] = (int) (a0Value);
    // store the carry
    result[16] = (int) (a0Value >>> 32);

    // multiply word 4 of a with word 5 of a
    c0Value = (a[4] & 0xffffffffL);
    a0Value = 0;
    bValue = (a[5] & 0xffffffffL);
    a0Value += (result[9] & 0xffffffffL) + 
                (c0Value * bValue);
    result[9] = (int) a0Value;
    a0Value >>>= 32;

    // multiply word 4 of a with word 6 of a
    bValue = (a[6] & 0xffffffffL);
    a0Value += (result[10] & 0xffffffffL) + 
                (c0Value * bValue);
    result[10] = (int) (a0Value);
    a0Value >>>= 32;

    // multiply word 4 of a with word 7 of a
    bValue = (a[7] & 0xffffffffL);
    a0Value += (result[11] & 0xffffffffL) + 
                (c0Value * bValue);
    result[11] = (int) a0Value;
    a0Value >>>= 32;

    // multiply word 4 of a with word 8 of a
    bValue = (a[8] & 0xffffffffL);
    a0Value += (result[12] & 0xffffffffL) + 
                (c0Value * bValue);
    result[12] = (int) (a0Value);
    a0Value >>>= 32;

    // multiply word 4 of a with word 9 of a
    bValue = (a[9] & 0xffffffffL);
    a0Value += (result[13] & 0xffffffffL) + 
                (c0Value * bValue);
    result[13] = (int) (a0Value);
    a0Value >>>= 32;
    
    // multiply word 4 of a with word 10 of a
    bValue = (a[10] & 0xffffffffL);
    a0Value += (result[14] & 0xffffffffL) + 
                (c0Value * bValue);
    result[14] = (int) a0Value;
    a0Value >>>= 32;
    
    // multiply word 4 of a with word 11 of a
    bValue = (a[11] & 0xffffffffL);
    a0Value += (result[15] & 0xffffffffL) + 
                (c0Value * bValue);
    result[15] = (int) (a0Value);
    a0Value >>>= 32;
    
    // multiply word 4 of a with word 12 of a
    bValue = (a[12] & 0xffffffffL);
    a0Value += (result[16] & 0xffffffffL) + 
                (c0Value * bValue);
    result[16] = (int) a0Value;
    // store the carry
    result[17] = (int) (a0Value >>> 32);

    // multiply word 5 of a with word 6 of a
    c0Value = (a[5] & 0xffffffffL);
    a0Value = 0;
    bValue = (a[6] & 0xffffffffL);
    a0Value += (result[11] & 0xffffffffL) + 
                (c0Value * bValue);
    result[11] = (int) a0Value;
    a0Value >>>= 32;

    // multiply word 5 of a with word 7 of a
    bValue = (a[7] & 0xffffffffL);
    a0Value += (result[12] & 0xffffffffL) + 
                (c0Value * bValue);
    result[12] = (int) (a0Value);
    a0Value >>>= 32;

    // multiply word 5 of a with word 8 of a
    bValue = (a[8] & 0xffffffffL);
    a0Value += (result[13] & 0xffffffffL) + 
                (c0Value * bValue);
    result[13] = (int) a0Value;
    a0Value >>>= 32;

    // multiply word 5 of a with word 9 of a
    bValue = (a[9] & 0xffffffffL);
    a0Value += (result[14] & 0xffffffffL) + 
                (c0Value * bValue);
    result[14] = (int) (a0Value);
    a0Value >>>= 32;

    // multiply word 5 of a with word 10 of a
    bValue = (a[10] & 0xffffffffL);
    a0Value += (result[15] & 0xffffffffL) + 
                (c0Value * bValue);
    result[15] = (int) (a0Value);
    a0Value >>>= 32;
    
    // multiply word 5 of a with word 11 of a
    bValue = (a[11] & 0xffffffffL);
    a0Value += (result[16] & 0xffffffffL) + 
                (c0Value * bValue);
    result[16] = (int) a0Value;
    a0Value >>>= 32;
    
    // multiply word 5 of a with word 12 of a
    bValue = (a[12] & 0xffffffffL);
    a0Value += (result[17] & 0xffffffffL) + 
                (c0Value * bValue);
    result[17] = (int) (a0Value);
    // store the carry
    result[18] = (int) (a0Value >>> 32);

    // multiply word 6 of a with word 7 of a
    c0Value = (a[6] & 0xffffffffL);
    a0Value = 0;
    bValue = (a[7] & 0xffffffffL);
    a0Value += (result[13] & 0xffffffffL) + 
                (c0Value * bValue);
    result[13] = (int) a0Value;
    a0Value >>>= 32;

    // multiply word 6 of a with word 8 of a
    bValue = (a[8] & 0xffffffffL);
    a0Value += (result[14] & 0xffffffffL) + 
                (c0Value * bValue);
    result[14] = (int) (a0Value);
    a0Value >>>= 32;

    // multiply word 6 of a with word 9 of a
    bValue = (a[9] & 0xffffffffL);
    a0Value += (result[15] & 0xffffffffL) + 
                (c0Value * bValue);
    result[15] = (int) a0Value;
    a0Value >>>= 32;

    // multiply word 6 of a with word 10 of a
    bValue = (a[10] & 0xffffffffL);
    a0Value += (result[16] & 0xffffffffL) + 
                (c0Value * bValue);
    result[16] = (int) (a0Value);
    a0Value >>>= 32;

    // multiply word 6 of a with word 11 of a
    bValue = (a[11] & 0xffffffffL);
    a0Value += (result[17] & 0xffffffffL) + 
                (c0Value * bValue);
    result[17] = (int) a0Value;
    a0Value >>>= 32;
    
    // multiply word 6 of a with word 12 of a
    bValue = (a[12] & 0xffffffffL);
    a0Value += (result[18] & 0xffffffffL) + 
                (c0Value * bValue);
    result[18] = (int) (a0Value);
    // store the carry
    result[19] = (int) (a0Value >>> 32);

    // multiply word 7 of a with word 8 of a
    c0Value = (a[7] & 0xffffffffL);
    a0Value = 0;
    bValue = (a[8] & 0xffffffffL);
    a0Value += (result[15] & 0xffffffffL) + 
                (c0Value * bValue);
    result[15] = (int) a0Value;
    a0Value >>>= 32;

    // multiply word 7 of a with word 9 of a
    bValue = (a[9] & 0xffffffffL);
    a0Value += (result[16] & 0xffffffffL) + 
                (c0Value * bValue);
    result[16] = (int) (a0Value);
    a0Value >>>= 32;

    // multiply word 7 of a with word 10 of a
    bValue = (a[10] & 0xffffffffL);
    a0Value += (result[17] & 0xffffffffL) + 
                (c0Value * bValue);
    result[17] = (int) a0Value;
    a0Value >>>= 32;

    // multiply word 7 of a with word 11 of a
    bValue = (a[11] & 0xffffffffL);
    a0Value += (result[18] & 0xffffffffL) + 
                (c0Value * bValue);
    result[18] = (int) (a0Value);
    a0Value >>>= 32;
    
    // multiply word 7 of a with word 12 of a
    bValue = (a[12] & 0xffffffffL);
    a0Value += (result[19] & 0xffffffffL) + 
                (c0Value * bValue);
    result[19] = (int) a0Value;
    
    // store the carry
    result[20] = (int) (a0Value >>> 32);

    // multiply word 8 of a with word 9 of a
    c0Value = (a[8] & 0xffffffffL);
    a0Value = 0;
    bValue = (a[9] & 0xffffffffL);
    a0Value += (result[17] & 0xffffffffL) + 
                (c0Value * bValue);
    result[17] = (int) a0Value;
    a0Value >>>= 32;

    // multiply word 8 of a with word 10 of a
    bValue = (a[10] & 0xffffffffL);
    a0Value += (result[18] & 0xffffffffL) + 
                (c0Value * bValue);
    result[18] = (int) (a0Value);
    a0Value >>>= 32;

    // multiply word 8 of a with word 11 of a
    bValue = (a[11] & 0xffffffffL);
    a0Value += (result[19] & 0xffffffffL) + 
                (c0Value * bValue);
    result[19] = (int) a0Value;
    a0Value >>>= 32;

    // multiply word 8 of a with word 12 of a
    bValue = (a[12] & 0xffffffffL);
    a0Value += (result[20] & 0xffffffffL) + 
                (c0Value * bValue);
    result[20] = (int) (a0Value);
    // store the carry
    result[21] = (int) (a0Value >>> 32);

    // multiply word 9 of a with word 10 of a
    c0Value = (a[9] & 0xffffffffL);
    a0Value = 0;
    bValue = (a[10] & 0xffffffffL);
    a0Value += (result[19] & 0xffffffffL) + 
                (c0Value * bValue);
    result[19] = (int) a0Value;
    a0Value >>>= 32;

    // multiply word 9 of a with word 11 of a
    bValue = (a[11] & 0xffffffffL);
    a0Value += (result[20] & 0xffffffffL) + 
                (c0Value * bValue);
    result[20] = (int) (a0Value);
    a0Value >>>= 32;

    // multiply word 9 of a with word 12 of a
    bValue = (a[12] & 0xffffffffL);
    a0Value += (result[21] & 0xffffffffL) + 
                (c0Value * bValue);
    result[21] = (int) (a0Value);
    // Row 9 ends without a carry shift. The top half is stored directly in the new word
    // result[22].
    result[22] = (int) (a0Value >>> 32);

    // multiply word 10 of a with word 11 of a
    c0Value = (a[10] & 0xffffffffL);
    a0Value = 0;
    bValue = (a[11] & 0xffffffffL);
    a0Value += (result[21] & 0xffffffffL) + 
                (c0Value * bValue);
    result[21] = (int) a0Value;
    a0Value >>>= 32;

    // multiply word 10 of a with word 12 of a
    bValue = (a[12] & 0xffffffffL);
    a0Value += (result[22] & 0xffffffffL) + 
                (c0Value * bValue);
    result[22] = (int) (a0Value);
    result[23] = (int) (a0Value >>> 32);

    // multiply word 11 of a with word 12 of a
    c0Value = (a[11] & 0xffffffffL);
    // The last row has a single product, so it is folded into one step. The sum still fits 64
    // unsigned bits.
    a0Value = (result[23] & 0xffffffffL) +
        (c0Value * (a[12] & 0xffffffffL));
    result[23] = (int) a0Value;
    // After the cross products, result[0..24] holds the sum over i < j of a[i] * a[j], placed at
    // word i + j.
    result[24] = (int) (a0Value >>> 32);

    // double the cross products and add the squares of the words;
    // the top bit of each word is taken before the word is overwritten
    int word;
    // topBit carries the bit shifted out of the previous word during the doubling. It must be
    // taken from the old word before that word is overwritten.
    int topBit = 0;
    a0Value = 0;

    // add the square of word 0
    word = result[0];
    c0Value = (a[0] & 0xffffffffL);
    // For even index 2i, the square a[i]^2, the doubled word and the carry are added. The worst
    // case is (2^32 - 1)^2 + (2^32 - 1) + (2^32 - 1) = 2^64 - 1, which still fits.
    a0Value += c0Value * c0Value + (((word << 1) | topBit) & 0xffffffffL);
    result[0] = (int) (a0Value);
    a0Value >>>= 32;

    // word still holds the value before doubling, so its top bit is what moves into the next word.
    topBit = word >>> 31;
    word = result[1];
    // Odd indices carry no square term. They get only the doubled cross-product word and the
    // carry.
    a0Value += ((word << 1) | topBit) & 0xffffffffL;
    result[1] = (int) (a0Value);
    a0Value >>>= 32;

    // add the square of word 1
    topBit = word >>> 31;
    word = result[2];
    c0Value = (a[1] & 0xffffffffL);
    a0Value += c0Value * c0Value + (((word << 1) | topBit) & 0xffffffffL);
    result[2] = (int) a0Value;
    a0Value >>>= 32;

    topBit = word >>> 31;
    word = result[3];
    a0Value += ((word << 1) | topBit) & 0xffffffffL;
    result[3] = (int) (a0Value);
    a0Value >>>= 32;

    // add the square of word 2
    topBit = word >>> 31;
    word = result[4];
    c0Value = (a[2] & 0xffffffffL);
    a0Value += c0Value * c0Value + (((word << 1) | topBit) & 0xffffffffL);
    result[4] = (int) a0Value;
    a0Value >>>= 32;

    topBit = word >>> 31;
    word = result[5];
    a0Value += ((word << 1) | topBit) & 0xffffffffL;
    result[5] = (int) (a0Value);
    a0Value >>>= 32;

    // add the square of word 3
    topBit = word >>> 31;
    word = result[6];
    c0Value = (a[3] & 0xffffffffL);
    a0Value += c0Value * c0Value + (((word << 1) | topBit) & 0xffffffffL);
    result[6] = (int) a0Value;
    a0Value >>>= 32;

    topBit = word >>> 31;
    word = result[7];
    a0Value += ((word << 1) | topBit) & 0xffffffffL;
    result[7] = (int) (a0Value);
    a0Value >>>= 32;

    // add the square of word 4
    topBit = word >>> 31;
    word = result[8];
    c0Value = (a[4] & 0xffffffffL);
    a0Value += c0Value * c0Value + (((word << 1) | topBit) & 0xffffffffL);
    result[8] = (int) a0Value;
    a0Value >>>= 32;

    topBit = word >>> 31;
    word = result[9];
    a0Value += ((word << 1) | topBit) & 0xffffffffL;
    result[9] = (int) (a0Value);
    a0Value >>>= 32;

    // add the square of word 5
    topBit = word >>> 31;
    word = result[10];
    c0Value = (a[5] & 0xffffffffL);
    a0Value += c0Value * c0Value + (((word << 1) | topBit) & 0xffffffffL);
    result[10] = (int) a0Value;
    a0Value >>>= 32;

    topBit = word >>> 31;
    word = result[11];
    a0Value += ((word << 1) | topBit) & 0xffffffffL;
    result[11] = (int) (a0Value);
    a0Value >>>= 32;

    // add the square of word 6
    topBit = word >>> 31;
    word = result[12];
    c0Value = (a[6] & 0xffffffffL);
    a0Value += c0Value * c0Value + (((word << 1) | topBit) & 0xffffffffL);
    result[12] = (int) a0Value;
    a0Value >>>= 32;

    topBit = word >>> 31;
    word = result[13];
    a0Value += ((word << 1) | topBit) & 0xffffffffL;
    result[13] = (int) (a0Value);
    a0Value >>>= 32;

    // add the square of word 7
    topBit = word >>> 31;
    word = result[14];
    c0Value = (a[7] & 0xffffffffL);
    a0Value += c0Value * c0Value + (((word << 1) | topBit) & 0xffffffffL);
    result[14] = (int) a0Value;
    a0Value >>>= 32;

    topBit = word >>> 31;
    word = result[15];
    a0Value += ((word << 1) | topBit) & 0xffffffffL;
    result[15] = (int) (a0Value);
    a0Value >>>= 32;

    // add the square of word 8
    topBit = word >>> 31;
    word = result[16];
    c0Value = (a[8] & 0xffffffffL);
    a0Value += c0Value * c0Value + (((word << 1) | topBit) & 0xffffffffL);
    result[16] = (int) a0Value;
    a0Value >>>= 32;

    topBit = word >>> 31;
    word = result[17];
    a0Value += ((word << 1) | topBit) & 0xffffffffL;
    result[17] = (int) (a0Value);
    a0Value >>>= 32;

    // add the square of word 9
    topBit = word >>> 31;
    word = result[18];
    c0Value = (a[9] & 0xffffffffL);
    a0Value += c0Value * c0Value + (((word << 1) | topBit) & 0xffffffffL);
    result[18] = (int) a0Value;
    a0Value >>>= 32;

    topBit = word >>> 31;
    word = result[19];
    a0Value += ((word << 1) | topBit) & 0xffffffffL;
    result[19] = (int) (a0Value);
    a0Value >>>= 32;

    // add the square of word 10
    topBit = word >>> 31;
    word = result[20];
    c0Value = (a[10] & 0xffffffffL);
    a0Value += c0Value * c0Value + (((word << 1) | topBit) & 0xffffffffL);
    result[20] = (int) a0Value;
    a0Value >>>= 32;

    topBit = word >>> 31;
    word = result[21];
    a0Value += ((word << 1) | topBit) & 0xffffffffL;
    result[21] = (int) (a0Value);
    a0Value >>>= 32;

    // add the square of word 11
    topBit = word >>> 31;
    word = result[22];
    c0Value = (a[11] & 0xffffffffL);
    a0Value += c0Value * c0Value + (((word << 1) | topBit) & 0xffffffffL);
    result[22] = (int) a0Value;
    a0Value >>>= 32;

    topBit = word >>> 31;
    word = result[23];
    a0Value += ((word << 1) | topBit) & 0xffffffffL;
    result[23] = (int) (a0Value);
    a0Value >>>= 32;

    // add the square of word 12
    topBit = word >>> 31;
    word = result[24];
    c0Value = (a[12] & 0xffffffffL);
    a0Value += c0Value * c0Value + (((word << 1) | topBit) & 0xffffffffL);
    result[24] = (int) a0Value;
    a0Value >>>= 32;
    // result[25] was still zero, so its doubled value reduces to the top bit of the old
    // result[24]. The remaining carry is added to it.
    result[25] = (int) (a0Value + (((result[25] << 1) | (word >>> 31)) & 0xffffffffL));

    // The 26-word array replaces target's words only at the end, so squaring in place reads the
    // original words throughout.
    target.words = result;
  }
  
  @Override
  public final WordInteger multiplyAdd (long a, final WordInteger b)
  {
    // This operation is not provided here. Every call throws.
    throw new UnsupportedOperationException();
  }
  
  /**
   * Checks whether the lower 13 words hold the value one.
   */
  @Override
  public final boolean isOne ()
  {
    // The result is true only when word 0 is 1 and words 1 to 12 are 0. Word 13 and the negative
    // flag are not looked at.
    if (this.words[0] == 1 && this.words[1] == 0 && this.words[2] == 0 && 
        this.words[3] == 0 && this.words[4] == 0 && this.words[5] == 0 && 
        this.words[6] == 0 && this.words[7] == 0 && this.words[8] == 0 && 
        this.words[9] == 0 && this.words[10] == 0 && this.words[11] == 0 && 
        this.words[12] == 0)
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  /**
   * Checks whether the lower 13 words are all zero.
   */
  @Override
  public final boolean isZero ()
  {
    // The result is true only when words 0 to 12 are all 0. Word 13 and the negative flag are not
    // looked at.
    return (this.words[0] == 0 && this.words[1] == 0 && this.words[2] == 0 && 
            this.words[3] == 0 && this.words[4] == 0 && this.words[5] == 0 && 
            this.words[6] == 0 && this.words[7] == 0 && this.words[8] == 0 && 
            this.words[9] == 0 && this.words[10] == 0 && this.words[11] == 0 && 
            this.words[12] == 0);
  }
  
  /**
   * Left-shifts the lower 13 words of an element by fewer than 32 positions
   * into 14 words of target. We can ignore the sign flag, since left shift
   * can only increase the absolute value.
   * @param target where the shifted value is stored in
   * @param lhs the element to shift
   * @param numShifts the number of positions to shift left
   */
  private static void shiftLeftInto(final Field448Element target,
                                    final Field448Element lhs, 
                                    final int numShifts)
  {
    // insert bits from overflow to top limbs
    final int[] a = target.words;
    // target may be lhs. Words are written from the top down, and each b[i] is read for a[i + 1]
    // before a[i] is overwritten.
    final int[] b = lhs.words;
    
    // numShifts must be in 1..31. Java uses only the low five bits of an int shift count, so with
    // 0 the right shift of 32 acts as a shift of 0 and ORs whole words together.
    final int srShift = 32 - numShifts;
    
    // The bits shifted out of word 12 become word 13. Any old word 13 of lhs is ignored. For
    // example, a shift of 4 moves the top 4 bits of b[12] into a[13].
    a[13] = b[12] >>> srShift;
    a[12] = b[12] << numShifts | b[11] >>> srShift;
    a[11] = b[11] << numShifts | b[10] >>> srShift;
    a[10] = b[10] << numShifts | b[9] >>> srShift;
    a[9] = b[9] << numShifts | b[8] >>> srShift;
    a[8] = b[8] << numShifts | b[7] >>> srShift;
    a[7] = b[7] << numShifts | b[6] >>> srShift;
    a[6] = b[6] << numShifts | b[5] >>> srShift;
    a[5] = b[5] << numShifts | b[4] >>> srShift;
    a[4] = b[4] << numShifts | b[3] >>> srShift;
    a[3] = b[3] << numShifts | b[2] >>> srShift;
    a[2] = b[2] << numShifts | b[1] >>> srShift;
    a[1] = b[1] << numShifts | b[0] >>> srShift;
    // The low numShifts bits of word 0 become zero.
    a[0] = b[0] << numShifts;
  }
  
  /**
   * Shifts this value left in place by fewer than 32 bits.
   * @param bitNo the number of bits to shift
   */
  @Override
  public final void shiftLeftAssign (final int bitNo)
  {
    // bitNo is used as a shift count, with the same 1..31 rule as shiftLeftInto. The value is
    // shifted, not a single bit set.
    shiftLeftInto(this, this, bitNo);
  }
  
  /**
   * Shifts the lower 13 words left by the given number of bits inside the
   * 26-word buffer; the upper words are cleared first.
   * @param opSize the number of bits to shift
   */
  @Override
  public final void shiftLeftWideAssign (final int opSize)
  {
    // opSize >>> 5 is the whole-word part and the low bits are the in-word part. For example 70
    // gives wordCnt 2 and, with a five-bit mask, 6 bits.
    final int wordCnt = (opSize >>> 5);
    final int bits = opSize & BIT_INDEX_MASK;
    
    // The array must hold 26 words. Words 14 to 25 are cleared first, so destination words that
    // are not written end up zero.
    this.words[25] = 0;
    this.words[24] = 0;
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
    // The in-word shift is split out because with bits == 0 the right shift by 32 would act as a
    // shift of 0 and mix whole words.
    if (bits > 0)
    {
      final int shift = 32 - bits;
      // 13 + wordCnt must stay at or below 25, so wordCnt may be at most 12, and in the else
      // branch up to 13. A larger value throws ArrayIndexOutOfBoundsException.
      this.words[13 + wordCnt] = this.words[12] >>> shift;
      // Writing from the top down lets the move go in place. Destination 12 + wordCnt is never
      // below source 12, so sources are read before they are overwritten.
      this.words[12 + wordCnt] = this.words[12] << bits | this.words[11] >>> shift;
      this.words[11 + wordCnt] = this.words[11] << bits | this.words[10] >>> shift;
      this.words[10 + wordCnt] = this.words[10] << bits | this.words[9] >>> shift;
      this.words[9 + wordCnt] = this.words[9] << bits | this.words[8] >>> shift;
      this.words[8 + wordCnt] = this.words[8] << bits | this.words[7] >>> shift;
      this.words[7 + wordCnt] = this.words[7] << bits | this.words[6] >>> shift;
      this.words[6 + wordCnt] = this.words[6] << bits | this.words[5] >>> shift;
      this.words[5 + wordCnt] = this.words[5] << bits | this.words[4] >>> shift;
      this.words[4 + wordCnt] = this.words[4] << bits | this.words[3] >>> shift;
      this.words[3 + wordCnt] = this.words[3] << bits | this.words[2] >>> shift;
      this.words[2 + wordCnt] = this.words[2] << bits | this.words[1] >>> shift;
      this.words[1 + wordCnt] = this.words[1] << bits | this.words[0] >>> shift;
      this.words[0 + wordCnt] = this.words[0] << bits;
    }
    else
    {
      // With bits == 0, the 13 words move up by whole words only, and word 13 is set only when
      // wordCnt is 1.
      this.words[12 + wordCnt] = this.words[12];
      this.words[11 + wordCnt] = this.words[11];
      this.words[10 + wordCnt] = this.words[10];
      this.words[9 + wordCnt] = this.words[9];
      this.words[8 + wordCnt] = this.words[8];
      this.words[7 + wordCnt] = this.words[7];
      this.words[6 + wordCnt] = this.words[6];
      this.words[5 + wordCnt] = this.words[5];
      this.words[4 + wordCnt] = this.words[4];
      this.words[3 + wordCnt] = this.words[3];
      this.words[2 + wordCnt] = this.words[2];
      this.words[1 + wordCnt] = this.words[1];
      this.words[0 + wordCnt] = this.words[0];
    }
    
    // The words the shift vacated at the bottom become zero. When wordCnt is 0 the loop does
    // nothing.
    for (int i = 0; i < wordCnt; ++i)
    {
      this.words[i] = 0;
    }
  }

  /**
   * Doubles the lower 13 words of an element into 14 words of target.
   * No data is overwritten.
   * @param target target for the doubled value
   * @param lhs field element to be doubled
   */
  private static void doubleInto(final Field448Element target,
                                 final Field448Element lhs)
  {
    final int[] a = target.words;
    // target may be lhs. The top-down order reads b[i] for a[i + 1] before a[i] is written.
    final int[] b = lhs.words;

    // The top bit of word 12 becomes word 13. The old word 13 of lhs is ignored, so at most 417
    // bits come out.
    a[13] = b[12] >>> 31;
    a[12] = b[12] << 1 | b[11] >>> 31;
    a[11] = b[11] << 1 | b[10] >>> 31;
    a[10] = b[10] << 1 | b[9] >>> 31;
    a[9] = b[9] << 1 | b[8] >>> 31;
    a[8] = b[8] << 1 | b[7] >>> 31;
    a[7] = b[7] << 1 | b[6] >>> 31;
    a[6] = b[6] << 1 | b[5] >>> 31;
    a[5] = b[5] << 1 | b[4] >>> 31;
    a[4] = b[4] << 1 | b[3] >>> 31;
    a[3] = b[3] << 1 | b[2] >>> 31;
    a[2] = b[2] << 1 | b[1] >>> 31;
    a[1] = b[1] << 1 | b[0] >>> 31;
    a[0] = b[0] << 1;
  }

  /**
   * Doubles this value in place.
   */
  @Override
  public final void doubleAssign ()
  {
    // The value is doubled in place. No reduction is applied and the negative flag is unchanged.
    doubleInto(this, this);
  }

  /**
   * Shifts this value left by one word in place.
   */
  @Override
  public final void shiftLeftWordAssign ()
  {
    // The words move up by one word, from the top down so each source is read before it is
    // overwritten. The old word 13 is lost and word 0 becomes zero.
    final int[] result = this.words;

    result[13] = result[12];
    result[12] = result[11];
    result[11] = result[10];
    result[10] = result[9];
    result[9] = result[8];
    result[8] = result[7];
    result[7] = result[6];
    result[6] = result[5];
    result[5] = result[4];
    result[4] = result[3];
    result[3] = result[2];
    result[2] = result[1];
    result[1] = result[0];
    result[0] = 0;
  }

  /**
   * Shifts this value right in place by fewer than 32 bits.
   */
  @Override
  public final void shiftRightAssign (final int bits)
  {
    // Only the low five bits of bits count for complBits. bits must be in 1..31, because with 0
    // the left shift by 32 acts as a shift of 0 and ORs neighbouring words.
    final int complBits = 32 - (bits & BIT_INDEX_MASK);
    final int[] a = this.words;
    // get the result
    a[0] = a[0] >>> bits | a[1] << complBits;
    a[1] = a[1] >>> bits | a[2] << complBits;
    a[2] = a[2] >>> bits | a[3] << complBits;
    a[3] = a[3] >>> bits | a[4] << complBits;
    a[4] = a[4] >>> bits | a[5] << complBits;
    a[5] = a[5] >>> bits | a[6] << complBits;
    a[6] = a[6] >>> bits | a[7] << complBits;
    a[7] = a[7] >>> bits | a[8] << complBits;
    a[8] = a[8] >>> bits | a[9] << complBits;
    a[9] = a[9] >>> bits | a[10] << complBits;
    a[10] = a[10] >>> bits | a[11] << complBits;
    a[11] = a[11] >>> bits | a[12] << complBits;
    a[12] = a[12] >>> bits | a[13] << complBits;
    // The vacated top bits of word 13 become zero. This is an unsigned shift, so the sign is not
    // extended.
    a[13] >>>= bits;
  }
  
  /**
   * Shifts this value right by one bit in place.
   */
  @Override
  public final void halveAssign()
  {
    // The order is bottom up so each higher word is read before it changes. The low bit of a[i +
    // 1] becomes the top bit of a[i].
    final int[] a = this.words;
    a[0] = (a[0] >>> 1) | (a[1] << 31);
    a[1] = (a[1] >>> 1) | (a[2] << 31);
    a[2] = (a[2] >>> 1) | (a[3] << 31);
    a[3] = (a[3] >>> 1) | (a[4] << 31);
    a[4] = (a[4] >>> 1) | (a[5] << 31);
    a[5] = (a[5] >>> 1) | (a[6] << 31);
    a[6] = (a[6] >>> 1) | (a[7] << 31);
    a[7] = (a[7] >>> 1) | (a[8] << 31);
    a[8] = (a[8] >>> 1) | (a[9] << 31);
    a[9] = (a[9] >>> 1) | (a[10] << 31);
    a[10] = (a[10] >>> 1) | (a[11] << 31);
    a[11] = (a[11] >>> 1) | (a[12] << 31);
    a[12] = (a[12] >>> 1) | (a[13] << 31);
    // The bit shifted out of word 0 is lost and the top bit of word 13 becomes zero.
    a[13] >>>= 1;
  }

  /**
   * Shifts this right by one word in place and clears the top word.
   */
  @Override
  public final void shiftRightWordAssign()
  {
    // The bottom-up order keeps each source word unread-before-written. The old word 0 is dropped.
    final int[] a = this.words;
    a[0] = a[1];
    a[1] = a[2];
    a[2] = a[3];
    a[3] = a[4];
    a[4] = a[5];
    a[5] = a[6];
    a[6] = a[7];
    a[7] = a[8];
    a[8] = a[9];
    a[9] = a[10];
    a[10] = a[11];
    a[11] = a[12];
    a[12] = a[13];
    a[13] = 0;
  }

  /**
   * This method checks the specified object for equality.
   *
   * @param obj the object to be compared with <b>this</b>
   *        {@link Field448Element}.
   * @return <code>true</code> if the lower 13 words of <code>obj</code> and
   *         <b>this</b> are equal, otherwise <code>false</code>.
   */
  @Override
  public final boolean equals (final Object obj)
  {
    // Only words 0 to 12 are compared. Word 13, any words above it and the negative flag do not
    // count, so values that differ only there are equal.
    final Field448Element other = (Field448Element)obj;
    final int[] b = other.words;
    if (this.words[0] == b[0] && 
        this.words[1] == b[1] && 
        this.words[2] == b[2] && 
        this.words[3] == b[3] && 
        this.words[4] == b[4] && 
        this.words[5] == b[5] &&
        this.words[6] == b[6] && 
        this.words[7] == b[7] && 
        this.words[8] == b[8] && 
        this.words[9] == b[9] &&
        this.words[10] == b[10] && 
        this.words[11] == b[11] && 
        this.words[12] == b[12])
    {
      return true;
    }
    return false;
  }

  /**
   * Gets the 32 bits starting at the specified bit position if that position
   * lies in word 12, otherwise the top word.
   * @param strideStart the bit offset
   * @return an unsigned integer representing the requested bits
   */
  @Override
  final int getWord(final int strideStart) 
  {
    // strideStart >>> 5 is the word index of the bit position. For example 400 gives word 12 and
    // shift 16.
    final int word1 = strideStart >>> 5;
    // only positions inside word 12 are combined with the top word
    if (word1 == 12)
    {
      final int shift = strideStart & 0x1f;
      // This joins the high bits of word 12 with the low bits of word 13. With shift 16 it returns
      // words[12] bits 16 to 31 followed by words[13] bits 0 to 15.
      return (int) ((this.words[13] & 0xffffffffL) << 32 - shift) | this.words[12] >>> shift;
    }
    else
    {
      // Any position outside word 12 returns word 13 unchanged.
      return this.words[13];
    }
  }
  
  private Field448Element copyLow()
  {
    // The copy always has 14 words. Words 0 to 12 are copied and word 13 is zero, and the negative
    // flag is not carried over.
    final int[] result = new int[14];
    System.arraycopy(this.words, 0, result, 0, 13);
    return new Field448Element(result);
  }

  @Override
  public final int compareMagnitude (WordInteger val)
  {
    final int[] a = this.words;
    final int[] b = val.words;
    int tmpA, tmpB;
    
    // Flipping the top bit maps unsigned order onto signed int order. For example 0xffffffff
    // becomes 0x7fffffff, the largest int, and 0 becomes the smallest.
    tmpA = a[13] ^ 0x80000000;
    // Words are compared from 13 down to 0, so the first differing word decides. Signs and any
    // words above 13 are not considered.
    tmpB = b[13] ^ 0x80000000;
    if (tmpA < tmpB)
    {
      return -1;
    } 
    else if (tmpA > tmpB)
    {
      return 1;
    }
    
    tmpA = a[12] ^ 0x80000000;
    tmpB = b[12] ^ 0x80000000;
    if (tmpA < tmpB)
    {
      return -1;
    } 
    else if (tmpA > tmpB)
    {
      return 1;
    }
    
    tmpA = a[11] ^ 0x80000000;
    tmpB = b[11] ^ 0x80000000;
    if (tmpA < tmpB)
    {
      return -1;
    } 
    else if (tmpA > tmpB)
    {
      return 1;
    }
    
    tmpA = a[10] ^ 0x80000000;
    tmpB = b[10] ^ 0x80000000;
    if (tmpA < tmpB)
    {
      return -1;
    } 
    else if (tmpA > tmpB)
    {
      return 1;
    }
    
    tmpA = a[9] ^ 0x80000000;
    tmpB = b[9] ^ 0x80000000;
    if (tmpA < tmpB)
    {
      return -1;
    } 
    else if (tmpA > tmpB)
    {
      return 1;
    }
    
    tmpA = a[8] ^ 0x80000000;
    tmpB = b[8] ^ 0x80000000;
    if (tmpA < tmpB)
    {
      return -1;
    } 
    else if (tmpA > tmpB)
    {
      return 1;
    }
    
    tmpA = a[7] ^ 0x80000000;
    tmpB = b[7] ^ 0x80000000;
    if (tmpA < tmpB)
    {
      return -1;
    } 
    else if (tmpA > tmpB)
    {
      return 1;
    }
    
    tmpA = a[6] ^ 0x80000000;
    tmpB = b[6] ^ 0x80000000;
    if (tmpA < tmpB)
    {
      return -1;
    } 
    else if (tmpA > tmpB)
    {
      return 1;
    }
    
    tmpA = a[5] ^ 0x80000000;
    tmpB = b[5] ^ 0x80000000;
    if (tmpA < tmpB)
    {
      return -1;
    } 
    else if (tmpA > tmpB)
    {
      return 1;
    }
    
    tmpA = a[4] ^ 0x80000000;
    tmpB = b[4] ^ 0x80000000;
    if (tmpA < tmpB)
    {
      return -1;
    } 
    else if (tmpA > tmpB)
    {
      return 1;
    }
    
    tmpA = a[3] ^ 0x80000000;
    tmpB = b[3] ^ 0x80000000;
    if (tmpA < tmpB)
    {
      return -1;
    } 
    else if (tmpA > tmpB)
    {
      return 1;
    }
    
    tmpA = a[2] ^ 0x80000000;
    tmpB = b[2] ^ 0x80000000;
    if (tmpA < tmpB)
    {
      return -1;
    } 
    else if (tmpA > tmpB)
    {
      return 1;
    }
    
    tmpA = a[1] ^ 0x80000000;
    tmpB = b[1] ^ 0x80000000;
    if (tmpA < tmpB)
    {
      return -1;
    } 
    else if (tmpA > tmpB)
    {
      return 1;
    }
    
    tmpA = a[0] ^ 0x80000000;
    tmpB = b[0] ^ 0x80000000;
    if (tmpA < tmpB)
    {
      return -1;
    } 
    else if (tmpA > tmpB)
    {
      return 1;
    }
    
    // All 14 words are equal in magnitude.
    return 0;
  }

  @Override
  public final WordInteger duplicate ()
  {
    // This returns a 14-word copy with word 13 cleared. See copyLow.
    return copyLow();
  }

  /**
   * Returns a new element holding words 13 to 25 of this value.
   */
  @Override
  public final WordInteger highPart ()
  {
    // The source must hold 26 words. Words 13 to 25, the upper half of a product, are copied into
    // words 0 to 12 of a new element, and this object is left unchanged.
    final int[] result = new int[14];
    System.arraycopy(this.words, 13, result, 0, 13);
    return new Field448Element(result);
  }

  /**
   * Returns a new element holding only the top word of this value.
   */
  @Override
  public final WordInteger topWord ()
  {
    final int[] result = new int[14];
      
    // Only the top word is kept, placed at word 0 of a new element. All other words are zero.
    result[0] = this.words[13];
    return new Field448Element(result);
  }

  @Override
  public final WordInteger twice ()
  {
    // This returns the doubled value as a new 14-word element, computed by doubleInto. This object
    // is unchanged.
    final Field448Element result = new Field448Element(new int[14]);
    doubleInto(result, this);
    
    return result;
  }

  @Override
  public final WordInteger shiftLeft (final int val)
  {
    // This returns a new element shifted left by val bits. val must be in 1..31, as for
    // shiftLeftInto.
    final Field448Element result = new Field448Element(new int[14]);
    shiftLeftInto(result, this, val);
    
    return result;
  }

  @Override
  public final WordInteger square ()
  {
    // No array is created here, because squareInto assigns a new 26-word array.
    final Field448Element result = new Field448Element();
    squareInto(result, this);
    
    return result;
  }

  /**
   * Squares this value in place.
   * @return this object
   */
  @Override
  public final WordInteger squareAssign ()
  {
    // result and this are the same object. squareInto reads the old words and then replaces them
    // with the 26-word square.
    final Field448Element result = this;

    squareInto(this, result);
    return result;
  }

  @Override
  public final WordInteger multiply (WordInteger val)
  {
    // This returns the 26-word product of the lower 13 words as a new element. val must be a
    // Field448Element.
    final Field448Element result = new Field448Element();
    multiplyInto(result, this, (Field448Element) val);
    
    return result;
  }

  @Override
  public final WordInteger subtract (WordInteger val)
  {
    // This returns this minus val as a new 14-word element, with its negative flag set from the
    // borrow.
    final Field448Element result = new Field448Element(new int[14]);

    subtractInto(result, this, val);
    
    return result;
  }

  /**
   * Returns the sum of this element and val as a new element, without
   * reduction.
   */
  @Override
  public final WordInteger add (WordInteger val)
  {
    // The carry out of word 13 is dropped, as in addInto.
    final Field448Element result = new Field448Element(new int[14]);
    addInto(result, this, val);
    
    return result;
  }

  /**
   * Adds the 26-word value val to this 26-word value and keeps the upper half
   * of the sum, shifted down by 13 words, in this object.
   * @param val the value to add
   * @return this object
   */
  @Override
  public final WordInteger montgomeryAddAndShift (WordInteger val)
  {
    // get two integers to hold a
    final int[] a = this.words;
    // Both arrays must hold 26 words. Unlike montgomeryAddLowAndShift, all 26 words of val are
    // added.
    final int[] b = val.words;
    
    // add the lower words, only the carry is kept
    long cValue = (a[0] & 0xffffffffL) + (b[0] & 0xffffffffL);
    cValue = (cValue >>> 32) + ((a[1] & 0xffffffffL) + (b[1] & 0xffffffffL));
    cValue = (cValue >>> 32) + ((a[2] & 0xffffffffL) + (b[2] & 0xffffffffL));
    cValue = (cValue >>> 32) + ((a[3] & 0xffffffffL) + (b[3] & 0xffffffffL));
    cValue = (cValue >>> 32) + ((a[4] & 0xffffffffL) + (b[4] & 0xffffffffL));
    cValue = (cValue >>> 32) + ((a[5] & 0xffffffffL) + (b[5] & 0xffffffffL));
    cValue = (cValue >>> 32) + ((a[6] & 0xffffffffL) + (b[6] & 0xffffffffL));
    cValue = (cValue >>> 32) + ((a[7] & 0xffffffffL) + (b[7] & 0xffffffffL));
    cValue = (cValue >>> 32) + ((a[8] & 0xffffffffL) + (b[8] & 0xffffffffL));
    cValue = (cValue >>> 32) + ((a[9] & 0xffffffffL) + (b[9] & 0xffffffffL));
    cValue = (cValue >>> 32) + ((a[10] & 0xffffffffL) + (b[10] & 0xffffffffL));
    cValue = (cValue >>> 32) + ((a[11] & 0xffffffffL) + (b[11] & 0xffffffffL));
    cValue = (cValue >>> 32) + ((a[12] & 0xffffffffL) + (b[12] & 0xffffffffL));

    // add the upper words and store them shifted down
    cValue = (cValue >>> 32) + ((a[13] & 0xffffffffL) + (b[13] & 0xffffffffL));
    // a[13 + i] is read before a[i] is written, which keeps the shift down by 13 words in place.
    a[0] = (int) (cValue);
    cValue = (cValue >>> 32) + ((a[14] & 0xffffffffL) + (b[14] & 0xffffffffL));
    a[1] = (int) (cValue);
    cValue = (cValue >>> 32) + ((a[15] & 0xffffffffL) + (b[15] & 0xffffffffL));
    a[2] = (int) (cValue);
    cValue = (cValue >>> 32) + ((a[16] & 0xffffffffL) + (b[16] & 0xffffffffL));
    a[3] = (int) (cValue);
    cValue = (cValue >>> 32) + ((a[17] & 0xffffffffL) + (b[17] & 0xffffffffL));
    a[4] = (int) (cValue);
    cValue = (cValue >>> 32) + ((a[18] & 0xffffffffL) + (b[18] & 0xffffffffL));
    a[5] = (int) (cValue);
    cValue = (cValue >>> 32) + ((a[19] & 0xffffffffL) + (b[19] & 0xffffffffL));
    a[6] = (int) (cValue);
    cValue = (cValue >>> 32) + ((a[20] & 0xffffffffL) + (b[20] & 0xffffffffL));
    a[7] = (int) (cValue);
    cValue = (cValue >>> 32) + ((a[21] & 0xffffffffL) + (b[21] & 0xffffffffL));
    a[8] = (int) (cValue);
    cValue = (cValue >>> 32) + ((a[22] & 0xffffffffL) + (b[22] & 0xffffffffL));
    a[9] = (int) (cValue);
    cValue = (cValue >>> 32) + ((a[23] & 0xffffffffL) + (b[23] & 0xffffffffL));
    a[10] = (int) (cValue);
    cValue = (cValue >>> 32) + ((a[24] & 0xffffffffL) + (b[24] & 0xffffffffL));
    a[11] = (int) (cValue);
    cValue = (cValue >>> 32) + ((a[25] & 0xffffffffL) + (b[25] & 0xffffffffL));
    a[12] = (int) (cValue);
    // The final carry becomes word 13. Words 14 to 25 of this object keep their old values.
    a[13] = (int) (cValue >>> 32);

    return this;
  }

  @Override
  public final int compareTo(Object o)
  {
    // o must be a WordInteger, or the cast throws ClassCastException. The order is by 14-word
    // magnitude only.
    return this.compareMagnitude((WordInteger) o);
  }
  
  /*
   * (non-Javadoc)
   * @see java.lang.Object#clone()
   */
  @Override
  public final Object clone () throws CloneNotSupportedException
  {
    // The clone is the 14-word copy from copyLow, with word 13 cleared.
    return this.copyLow();
  }
}
