package iaik.security.ec.math.field;

import iaik.security.ec.common.Constants;
import iaik.security.ec.math.common.PrecomputationData;

import java.math.BigInteger;
import java.util.Arrays;

/**
 * Represents an element of a binary finite field. <br/>
 * BinaryFieldElements are mutable, i.e. most operations are performed in place, rather than
 * creating a new BinaryFieldElement object and assigning the result to.<br/>
 * BinaryFieldElements can only compare and combine with objects of the same type.
 * @see BinaryPolynomial
 *
 */
@SuppressWarnings("javadoc")
public final class BinaryFieldElement implements FieldElement {
  
  /**
   * The field involved.
   */
  private final BinaryField field;

  /**
   * Internal representation.
   */
  BinaryPolynomial polynomial;

  /**
   * Constructs an new element of the specified finite field and with the specified internal
   * representation.
   *
   * @param field
   *          The field to which the element belongs.
   * @param polynomial
   *          The internal representation.
   */
  BinaryFieldElement(final BinaryField field, final BinaryPolynomial polynomial) {
    // The polynomial is stored without copying, so this element and the caller share it and any
    // in-place change through either one shows in the other.
    this.field = field;
    this.polynomial = polynomial;
  }

  /**
   * Constructs a new element of specified finite field and with the specified polynomial as
   * internal representation.
   *
   * @param field
   *          The field to which the element belongs.
   * @param polynomial
   *          The internal representation.
   */
  BinaryFieldElement(final BinaryField field, final BigInteger polynomial) {
    this.field = field;
    this.polynomial = new BinaryPolynomial(polynomial);
  }

  /**
   * @see iaik.security.ec.math.field.FieldElement#negate()
   */
  @Override
  public final BinaryFieldElement negate() {
    // In characteristic 2 every element is its own negative (a + a = 0), so negation leaves the
    // value unchanged and returns this same object.
    return this;
  }

  /**
   * @see iaik.security.ec.math.field.FieldElement#negateOutOfPlace()
   */
  @Override
  public final BinaryFieldElement negateOutOfPlace() {
    // The value is unchanged, but the result is a copy, so an in-place operation on the returned
    // element leaves this one alone.
    return clone();
  }

  /**
   * @see iaik.security.ec.math.field.GenericFieldElement#add
   *      (iaik.security.ec.math.field.GenericFieldElement)
   */
  @Override
  public final BinaryFieldElement add(GenericFieldElement arg) {
    return field.add(this, arg);
  }

  /**
   * @see iaik.security.ec.math.field.GenericFieldElement
   *      #addOutOfPlace(iaik.security.ec.math.field.GenericFieldElement)
   */
  @Override
  public final BinaryFieldElement addOutOfPlace(GenericFieldElement arg) {
    return field.addOutOfPlace(this, arg);
  }

  /**
   * @see iaik.security.ec.math.field.GenericFieldElement
   *      #addBase(iaik.security.ec.math.field.GenericFieldElement)
   */
  @Override
  public final BinaryFieldElement addBase(GenericFieldElement arg) {
    // The base field of a binary field is the field itself, so adding a base element is ordinary
    // addition.
    return field.add(this, arg);
  }

  /**
   * @see iaik.security.ec.math.field.BinaryFieldElement#add
   *      (iaik.security.ec.math.field.BinaryFieldElement, boolean)
   */
  public final BinaryFieldElement add(final BinaryFieldElement arg, final boolean preserveB) {
    return BinaryField.add(this, arg, preserveB);
  }

  /**
   * @see iaik.security.ec.math.field.GenericFieldElement
   *      #subtract(iaik.security.ec.math.field.GenericFieldElement)
   */
  @Override
  public final BinaryFieldElement subtract(GenericFieldElement arg) {
    return field.subtract(this, arg);
  }

  /**
   * @see iaik.security.ec.math.field.GenericFieldElement
   *      #subtractOutOfPlace(iaik.security.ec.math.field.GenericFieldElement)
   */
  @Override
  public final BinaryFieldElement subtractOutOfPlace(GenericFieldElement arg) {
    return field.subtractOutOfPlace(this, arg);
  }

  /**
   * @see iaik.security.ec.math.field.FieldElement#invert()
   */
  @Override
  public final BinaryFieldElement invert() {
    return field.invert(this);
  }

  /**
   * @see iaik.security.ec.math.field.GenericFieldElement
   *      #multiply(iaik.security.ec.math.field.GenericFieldElement)
   */
  @Override
  public final BinaryFieldElement multiply(GenericFieldElement arg) {
    return field.multiply(this, arg);
  }

  /**
   * @see iaik.security.ec.math.field.GenericFieldElement
   *      #multiplyOutOfPlace(iaik.security.ec.math.field.GenericFieldElement)
   */
  @Override
  public final BinaryFieldElement multiplyOutOfPlace(GenericFieldElement arg) {
    return field.multiplyOutOfPlace(this, arg);
  }

  /**
   * @see iaik.security.ec.math.field.FieldElement#multiply(java.math.BigInteger)
   */
  @Override
  public final BinaryFieldElement multiply(final BigInteger arg) {
    return field.multiply(this, arg);
  }

  /**
   * @see iaik.security.ec.math.field.FieldElement#multiplyOutOfPlace(java.math.BigInteger)
   */
  @Override
  public final BinaryFieldElement multiplyOutOfPlace(final BigInteger arg) {
    return field.multiplyOutOfPlace(this, arg);
  }

  /**
   * @see iaik.security.ec.math.field.GenericFieldElement#multiplyByBase(iaik.security.ec.math.field.GenericFieldElement)
   */
  @Override
  public final BinaryFieldElement multiplyByBase(GenericFieldElement arg) {
    return multiply(arg);
  }

  /**
   * @see iaik.security.ec.math.field.GenericFieldElement#multiplyByBaseOutOfPlace(iaik.security.ec.math.field.GenericFieldElement)
   */
  @Override
  public final BinaryFieldElement multiplyByBaseOutOfPlace(GenericFieldElement arg) {
    return multiplyOutOfPlace(arg);
  }

  public final BinaryFieldElement multiply(PrecomputationData precompData) {
    return field.multiply(this, precompData);
  }

  public final BinaryFieldElement multiplyOutOfPlace(PrecomputationData precompData) {
    return field.multiplyOutOfPlace(this, precompData);
  }

  public final PrecomputationData getExtendedPrecomputationData() {
    return BinaryField.getExtendedPrecomputationData(this);
  }

  public final PrecomputationData getPrecomputationData() {
    return BinaryField.getPrecomputationData(this);
  }

  /**
   * @see iaik.security.ec.math.field.GenericFieldElement
   *      #divide(iaik.security.ec.math.field.GenericFieldElement)
   */
  @Override
  public final BinaryFieldElement divide(GenericFieldElement arg) {
    return field.divide(this, arg);
  }

  /**
   * @see iaik.security.ec.math.field.FieldElement#squareRoot()
   */
  @Override
  public final BinaryFieldElement squareRoot() {
    return field.squareRoot(this);
  }

  /**
   * @see iaik.security.ec.math.field.FieldElement#square()
   */
  @Override
  public final BinaryFieldElement square() {
    return field.square(this);
  }

  /**
   * @see iaik.security.ec.math.field.FieldElement#squareOutOfPlace()
   */
  @Override
  public final BinaryFieldElement squareOutOfPlace() {
    return field.squareOutOfPlace(this);
  }

  /**
   * @see iaik.security.ec.math.field.FieldElement#exponentiate(java.math.BigInteger)
   */
  @Override
  public final BinaryFieldElement exponentiate(final BigInteger exponent) {
    // After exponentiation this element adopts the result's polynomial, so this element and the
    // returned one share a single polynomial object.
    BinaryFieldElement result = field.exponentiate(this, exponent);
    polynomial = result.polynomial;
    return result;
  }

  /**
   * @see iaik.security.ec.math.field.FieldElement#exponentiate(int)
   */
  @Override
  public final BinaryFieldElement exponentiate(final int exponent) {
    BinaryFieldElement result = field.exponentiate(this, exponent);
    polynomial = result.polynomial;
    return result;
  }

  /**
   * @see iaik.security.ec.math.field.FieldElement#exponentiateOutOfPlace(java.math.BigInteger)
   */
  @Override
  public final BinaryFieldElement exponentiateOutOfPlace(final BigInteger exponent) {
    // Unlike the in-place variant, this one never reassigns this element's polynomial field.
    return field.exponentiate(this, exponent);
  }

  /**
   * @see iaik.security.ec.math.field.FieldElement#exponentiateOutOfPlace(int)
   */
  @Override
  public final BinaryFieldElement exponentiateOutOfPlace(final int exponent) {
    return field.exponentiate(this, exponent);
  }

  /**
   * @see iaik.security.ec.math.field.FieldElement#exponentiateByPowerOf2(int)
   */
  @Override
  public final BinaryFieldElement exponentiateByPowerOf2(final int exponent) {
    return field.exponentiateByPowerOf2(this, exponent);
  }

  public final int getTrace() {
    return field.getTrace(this);
  }

  /**
   * @see iaik.security.ec.math.field.FieldElement#getField()
   */
  @Override
  public final BinaryField getField() {
    return this.field;
  }

  /**
   * @see iaik.security.ec.math.field.FieldElement#testBit(int)
   */
  @Override
  public final boolean testBit(final int bitIndex) {
    return polynomial.isBitSet(bitIndex);
  }

  /**
   * @see iaik.security.ec.math.field.FieldElement#getBit(int)
   */
  @Override
  public final int getBit(int bitIndex) {
    return polynomial.getBit(bitIndex);
  }

  /**
   * @see iaik.security.ec.math.field.FieldElement#isOne()
   */
  @Override
  public final boolean isOne() {
    return polynomial.isOne();
  }

  /**
   * @see iaik.security.ec.math.field.FieldElement
   *      #isZero()
   */
  @Override
  public final boolean isZero() {
    return polynomial.isZero();
  }

  /**
   * @see iaik.security.ec.math.field.FieldElement#toBigInteger()
   */
  @Override
  public final BigInteger toBigInteger() {
    BigInteger result = Constants.BIG_0;
    BinaryPolynomial representation = polynomial;
    // Words are read from the highest index down, so words[length-1] becomes the most significant
    // 64 bits.
    for (int i = representation.words.length - 1; i >= 0; i--) {
      // Each long is split into two unsigned 32-bit halves so the sign bit is never read as
      // negative. For example, a word of all one bits is -1 as a long but becomes 2^64 - 1 here.
      long word = (representation.words[i] & 0x00000000FFFFFFFFL);
      long word2 = (representation.words[i] >>> 32) & 0x00000000FFFFFFFFL;
      result =
          result.add(BigInteger.valueOf(word2).shiftLeft(32).add(BigInteger.valueOf(word)));
      // The result is shifted left by 64 before every word except the last one. For example, words
      // {5, 1} give (1 << 64) + 5.
      if (i != 0) {
        result = result.shiftLeft(64);
      }
    }
    return result;
  }

  /**
   * @see iaik.security.ec.math.field.FieldElement#toByteArray()
   */
  @Override
  public final byte[] toByteArray() {
    return field.toByteArray(this);
  }

  /**
   * @see java.lang.Object#clone()
   */
  @Override
  public final BinaryFieldElement clone() {
    // The polynomial is copied, so changes to the clone do not affect this element.
    return new BinaryFieldElement(field, polynomial.copy());
  }

  /**
   * @see java.lang.Object#equals(java.lang.Object)
   */
  @Override
  public final boolean equals(Object obj) {
    if (obj == this) {
      return true;
    }
    // The class must match exactly, so an object of any other type is never equal to this element.
    if (obj == null || obj.getClass() != BinaryFieldElement.class) {
      return false;
    }
    BinaryFieldElement fe = (BinaryFieldElement) obj;
    if (!field.equals(fe.field) ||
        !polynomial.equals(fe.polynomial)) {
      return false;
    }
    return true;
  }

  /**
   * @see java.lang.Object#hashCode()
   */
  @Override
  public final int hashCode() {
    // The hash uses the same two fields that equals compares, so equal elements always have equal
    // hashes.
    return Arrays.hashCode(new Object[] {
      field, polynomial
    });
  }

  /**
   * @see java.lang.Object#toString()
   */
  @Override
  public final String toString() {
    String result;
    // Zero and one are printed as "0" and "1"; every other value is printed through the
    // polynomial's own toString.
    if (isZero()) {
      result = "0";
    }
    else if (isOne()) {
      result = "1";
    }
    else {
      result = polynomial.toString();
    }
    return result;
  }
}
