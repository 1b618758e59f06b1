package iaik.security.ec.math.field;

import java.math.BigInteger;
import java.util.Arrays;

/**
 * Represents an element of a prime finite field.
 *
 */
public final class PrimeFieldElement implements FieldElement, PrimeCharacteristicFieldElement {
  /**
   * The field to which this element belongs.
   */
  private final AbstractPrimeField field;
  /**
   * The internal representation.
   */
  WordInteger value;

  /**
   * Constructs a new element of the specified finite field and with the specified internal
   * representation.
   *
   * @param field
   *          The field to which the element belongs.
   * @param value
   *          The internal representation of the field element.
   */
  PrimeFieldElement(final AbstractPrimeField field, final WordInteger value) {
    this.field = field;
    this.value = value;
  }

  /**
   * Constructs a new element of the specified finite field.
   *
   * @param field
   *          The field to which the element belongs.
   */
  PrimeFieldElement(final AbstractPrimeField field) {
    // The value starts as null, so methods that read it, such as isZero, throw a
    // NullPointerException until a value is assigned.
    this(field, null);
  }

  /**
   * Negates this element in place.
   *
   * @return This element negated in place.
   * @see iaik.security.ec.math.field.FieldElement#negate()
   */
  @Override
  public final PrimeFieldElement negate() {
    return field.negate(this);
  }

  /**
   * Creates an element which represents the negated value of this element.
   *
   * @return The negated value of this element.
   * @see iaik.security.ec.math.field.FieldElement#negateOutOfPlace()
   */
  @Override
  public final PrimeFieldElement negateOutOfPlace() {
    return field.negateOutOfPlace(this);
  }

  /**
   * Adds the specified element to this element in place.<br/>
   * The argument must belong to the same field as this element.
   *
   * @param arg
   *          The element to add in place to this element.
   * @return This element, added in place by the specified argument.
   * @see iaik.security.ec.math.field.GenericFieldElement
   *      #add(iaik.security.ec.math.field.GenericFieldElement)
   */
  @Override
  public final PrimeFieldElement add(GenericFieldElement arg) {
    return field.add(this, arg);
  }

  /**
   * Adds the specified element to this element.<br/>
   * The argument must belong to the same field as this element.
   *
   * @param arg
   *          The element to add to this element.
   * @return This element added by the specified argument.
   * @see iaik.security.ec.math.field.GenericFieldElement
   *      #addOutOfPlace(iaik.security.ec.math.field.GenericFieldElement)
   */
  @Override
  public final PrimeFieldElement addOutOfPlace(GenericFieldElement arg) {
    // The argument is cast, so an element that is not a PrimeCharacteristicFieldElement throws
    // ClassCastException.
    return field.addOutOfPlace(this, (PrimeCharacteristicFieldElement) arg);
  }

  /**
   * Adds the specified element to this element.<br/>
   * The argument must belong to the same field as this element.
   *
   * @param arg
   *          The element to add to this element.
   * @return This element added by the specified argument.
   * @see PrimeCharacteristicFieldElement#addOutOfPlace
   *      (PrimeCharacteristicFieldElement)
   */
  @Override
  public final PrimeFieldElement addOutOfPlace(PrimeCharacteristicFieldElement arg) {
    return field.addOutOfPlace(this, arg);
  }

  /**
   * Adds the specified element to the base element of this element in place.<br/>
   * The argument must belong to the same field as this element.
   *
   * @param arg
   *          The element to add to the base element of this element.
   * @return This element, added in place by the specified argument.
   * @see iaik.security.ec.math.field.GenericFieldElement
   *      #addBase(iaik.security.ec.math.field.GenericFieldElement)
   */
  @Override
  public final PrimeFieldElement addBase(GenericFieldElement arg) {
    // A prime field is its own base field, so adding a base element is ordinary addition.
    return field.add(this, arg);
  }

  /**
   * Subtracts the specified element from this element in place.<br/>
   * The argument must belong to the same field as this element.
   *
   * @param arg
   *          The element to subtract in place from this element.
   * @return This element, subtracted by the specified argument.
   * @see iaik.security.ec.math.field.GenericFieldElement
   *      #subtract(iaik.security.ec.math.field.GenericFieldElement)
   */
  @Override
  public final PrimeFieldElement subtract(GenericFieldElement arg) {
    return field.subtract(this, arg);
  }

  /**
   * Subtracts the specified element from this element.<br/>
   * The argument must belong to the same field as this element.
   *
   * @param arg
   *          The element to subtract from this element.
   * @return This element subtracted by the specified argument.
   * @see iaik.security.ec.math.field.GenericFieldElement
   *      #subtractOutOfPlace(iaik.security.ec.math.field.GenericFieldElement)
   */
  @Override
  public final PrimeFieldElement subtractOutOfPlace(GenericFieldElement arg) {
    return field.subtractOutOfPlace(this, arg);
  }

  /**
   * Subtracts the specified element from this element.<br/>
   * The argument must belong to the same field as this element.
   *
   * @param arg
   *          The element to subtract from this element.
   * @return This element subtracted by the specified argument.
   * @see PrimeCharacteristicFieldElement#subtractOutOfPlace
   *      (PrimeCharacteristicFieldElement)
   */
  @Override
  public final PrimeFieldElement subtractOutOfPlace(PrimeCharacteristicFieldElement arg) {
    return field.subtractOutOfPlace(this, arg);
  }

  /**
   * Inverts this element in place.
   *
   * @return This element inverted in place.
   * @see iaik.security.ec.math.field.FieldElement#invert()
   */
  @Override
  public final PrimeFieldElement invert() {
    return field.invert(this);
  }

  /**
   * Multiplies in place this element with the specified element.<br/>
   * The argument must belong to the same field as this element.
   *
   * @param arg
   *          The element to multiply in place with this element.
   * @return This element multiplied in place by the specified argument.
   * @see iaik.security.ec.math.field.GenericFieldElement
   *      #multiply(iaik.security.ec.math.field.GenericFieldElement)
   */
  @Override
  public final PrimeFieldElement multiply(GenericFieldElement arg) {
    return field.multiply(this, arg);
  }

  /**
   * Multiplies this element with the specified element.<br/>
   * The argument must belong to the same field as this element.
   *
   * @param arg
   *          The element to multiply with this element.
   * @return This element multiplied with the specified argument.
   * @see iaik.security.ec.math.field.GenericFieldElement
   *      #multiplyOutOfPlace(iaik.security.ec.math.field.GenericFieldElement)
   */
  @Override
  public final PrimeFieldElement multiplyOutOfPlace(GenericFieldElement arg) {
    return field.multiplyOutOfPlace(this, arg);
  }

  /**
   * Multiplies in place this element with the specified integer.
   *
   * @param integer
   *          The integer to multiply in place with this element.
   * @return This element multiplied in place by the specified integer.
   * @see iaik.security.ec.math.field.FieldElement#multiply(java.math.BigInteger)
   */
  @Override
  public final PrimeFieldElement multiply(final BigInteger integer) {
    return field.multiply(this, integer);
  }

  /**
   * Multiplies this element with the specified integer.
   *
   * @param integer
   *          The integer to multiply with this element.
   * @return This element multiplied with the specified integer.
   * @see iaik.security.ec.math.field.FieldElement
   *      #multiplyOutOfPlace(java.math.BigInteger)
   */
  @Override
  public final PrimeFieldElement multiplyOutOfPlace(final BigInteger integer) {
    return field.multiplyOutOfPlace(this, integer);
  }

  /**
   * Multiplies in place this element with the specified argument.<br/>
   * The argument must belong to the base field of the field this element belongs to.
   *
   * @param arg
   *          The element to multiply in place with the base of this element.
   * @return This element multiplied in place by the specified argument.
   * @see iaik.security.ec.math.field.GenericFieldElement#multiplyByBase(
   *      iaik.security.ec.math.field.GenericFieldElement)
   */
  @Override
  public final PrimeFieldElement multiplyByBase(GenericFieldElement arg) {
    // A prime field is its own base field, so multiplying by a base element is ordinary
    // multiplication.
    return field.multiply(this, arg);
  }

  /**
   * Multiplies this element with the specified argument.<br/>
   * The argument must belong to the base field of the field this element belongs to.
   *
   * @param arg
   *          The element to multiply with the base of this element.
   * @return This element multiplied with the specified argument.
   * @see iaik.security.ec.math.field.GenericFieldElement#multiplyByBaseOutOfPlace(
   *      iaik.security.ec.math.field.GenericFieldElement)
   */
  @Override
  public final PrimeFieldElement multiplyByBaseOutOfPlace(GenericFieldElement arg) {
    return field.multiplyOutOfPlace(this, arg);
  }

  /**
   * Multiplies this element in place by 2.
   *
   * @return This element multiplied in place by 2.
   */
  @Override
  public final PrimeFieldElement multiplyBy2() {
    return field.multiplyBy2(this);
  }

  /**
   * Multiplies this element by 2.
   *
   * @return This element multiplied by 2.
   */
  @Override
  public final PrimeFieldElement multiplyBy2OutOfPlace() {
    return field.multiplyBy2OutOfPlace(this);
  }

  /**
   * Multiplies this element in place by 3.
   *
   * @return This element multiplied in place by 3.
   */
  @Override
  public final PrimeFieldElement multiplyBy3() {
    return field.multiplyBy3(this);
  }

  /**
   * Multiplies this element by 3.
   *
   * @return This element multiplied by 3.
   */
  @Override
  public final PrimeFieldElement multiplyBy3OutOfPlace() {
    return field.multiplyBy3OutOfPlace(this);
  }

  /**
   * Multiplies in place this element with the k-th power of 2.
   *
   * @param k
   *          The exponent of the power of 2 to multiply this element with.
   * @return This element multiplied in place by the k-th power of 2.
   * @see iaik.security.ec.math.field.PrimeCharacteristicFieldElement#multiplyByPowerOf2(int)
   */
  @Override
  public final PrimeFieldElement multiplyByPowerOf2(final int k) {
    return field.multiplyByPowerOf2(this, k);
  }

  /**
   * Multiplies this element with the k-th power of 2.
   *
   * @param k
   *          The exponent of the power of 2 to multiply this element with.
   * @return This element multiplied by the k-th power of 2.
   * @see iaik.security.ec.math.field.PrimeCharacteristicFieldElement
   *      #multiplyByPowerOf2OutOfPlace(int)
   */
  @Override
  public final PrimeFieldElement multiplyByPowerOf2OutOfPlace(final int k) {
    return field.multiplyByPowerOf2OutOfPlace(this, k);
  }

  /**
   * Divides in place this element by the specified element.<br/>
   * The argument must belong to the same field as this element.
   *
   * @param arg
   *          The element by which the in place division is executed.
   * @return This element divided in place by the specified argument.
   * @see iaik.security.ec.math.field.GenericFieldElement
   *      #divide(iaik.security.ec.math.field.GenericFieldElement)
   */
  @Override
  public final PrimeFieldElement divide(GenericFieldElement arg) {
    return field.divide(this, arg);
  }

  /**
   * Divides this element in place by 2.
   *
   * @return This element divided in place by 2.
   * @see iaik.security.ec.math.field.PrimeCharacteristicFieldElement#divideBy2()
   */
  @Override
  public final PrimeFieldElement divideBy2() {
    return field.divideBy2(this);
  }

  /**
   * Squares this element in place.
   *
   * @return This element squared in place.
   * @see iaik.security.ec.math.field.FieldElement#square()
   */
  @Override
  public final PrimeFieldElement square() {
    return field.square(this);
  }

  /**
   * Squares this element out of place.
   *
   * @return This element squared out of place.
   * @see iaik.security.ec.math.field.FieldElement#squareOutOfPlace()
   */
  @Override
  public final PrimeFieldElement squareOutOfPlace() {
    return field.squareOutOfPlace(this);
  }

  /**
   * Returns the field to which this element belongs.
   *
   * @return The field to which this element belongs.
   * @see iaik.security.ec.math.field.FieldElement#getField()
   */
  @Override
  public final AbstractPrimeField getField() {
    return field;
  }

  /**
   * Checks whether the <code>idx</code>-th bit is set.
   *
   * @param idx
   *          The bit to test.
   * @return True, if the bit is set, false otherwise.
   * @see iaik.security.ec.math.field.FieldElement#testBit(int)
   */
  @Override
  public final boolean testBit(final int idx) {
    return field.testBit(value, idx);
  }

  /**
   * Gets the bit value of bit <code>index</code> in the internal representation of this
   * <code>PrimeFieldElement</code>.
   *
   * @param index
   *          The bit to get: 0 means LSB.
   * @return The bit value (0 or 1) of the given bit.
   * @see iaik.security.ec.math.field.FieldElement#getBit(int)
   */
  @Override
  public final int getBit(final int index) {
    return field.getBit(value, index);
  }

  /**
   * Checks if this element is the unity element of the field it is contained in.
   *
   * @return True, if this element is the unity element of the field it is contained in.
   * @see iaik.security.ec.math.field.FieldElement#isOne()
   */
  @Override
  public final boolean isOne() {
    return field.isOneRaw(value);
  }

  /**
   * Checks if this element is the zero element of the field it is contained in.
   *
   * @return True, if this element is the zero element of the field it is contained in.
   * @see iaik.security.ec.math.field.FieldElement#isZero()
   */
  @Override
  public final boolean isZero() {
    // This checks the internal value directly, with no call to the field.
    return value.isZero();
  }

  /**
   * Exponentiates this field element in place.
   *
   * @param exponent
   *          The exponent.
   * @return This field element, with exponentiation applied in place.
   * @see iaik.security.ec.math.field.FieldElement#exponentiate(java.math.BigInteger)
   */
  @Override
  public final PrimeFieldElement exponentiate(final BigInteger exponent) {
    return field.exponentiate(this, exponent);
  }

  /**
   * Exponentiates this field element in place.
   *
   * @param exponent
   *          The exponent.
   * @return This field element, with exponentiation applied in place.
   * @see iaik.security.ec.math.field.FieldElement#exponentiate(int)
   */
  @Override
  public final PrimeFieldElement exponentiate(final int exponent) {
    return field.exponentiate(this, exponent);
  }

  /**
   * Computes the k-th power of this element out of place.<br/>
   * Operations are carried out on a clone of this element.
   *
   * @param exponent
   *          The exponent for out of place exponentiation.
   * @return The result of exponentiating an internal clone of this element with the given exponent
   *         argument.
   * @see iaik.security.ec.math.field.FieldElement#exponentiateOutOfPlace(java.math.BigInteger)
   */
  @Override
  public final PrimeFieldElement exponentiateOutOfPlace(final BigInteger exponent) {
    // The work is done on a clone, so this element keeps its value.
    PrimeFieldElement result = clone();
    return result.field.exponentiate(result, exponent);
  }

  /**
   * Computes the k-th power of this element out of place.<br/>
   * Operations are carried out on a clone of this element.
   *
   * @param exponent
   *          The exponent for out of place exponentiation.
   * @return The result of exponentiating an internal clone of this element with the given exponent
   *         argument.
   * @see iaik.security.ec.math.field.FieldElement#exponentiateOutOfPlace(int)
   */
  @Override
  public final PrimeFieldElement exponentiateOutOfPlace(final int exponent) {
    PrimeFieldElement result = clone();
    return result.field.exponentiate(result, exponent);
  }

  /**
   * Raises this element in place to the power 2^k.
   *
   * @param k
   *          The exponent of the power of two to raise this element to.
   * @return This element, raised in place to the power 2^k.
   * @see iaik.security.ec.math.field.FieldElement
   *      #exponentiateByPowerOf2(int)
   */
  @Override
  public final PrimeFieldElement exponentiateByPowerOf2(final int k) {
    return field.exponentiateByPowerOf2(this, k);
  }

  /**
   * Computes the square root of this element in place.
   *
   * @return The square root of this element, computed in place this element.
   * @see iaik.security.ec.math.field.FieldElement#squareRoot()
   */
  @Override
  public final PrimeFieldElement squareRoot() {
    return field.squareRoot(this);
  }

  /**
   * Computes the square root of this element, optionally checking first that it is a square.
   *
   * @param checkInput
   *          Whether to check that this element is a square.
   * @return The square root of this element.
   */
  @Override
  public final PrimeFieldElement squareRoot(boolean checkInput) {
    return field.computeSquareRoot(this, checkInput);
  }

  /**
   * Computes the quadratic character of this element.<br/>
   * The returned value is 0 if this element is 0, 1 if it is a quadratic residue and -1 otherwise.
   *
   * @return The quadratic character of this element.
   * @see iaik.security.ec.math.field.FieldElement#getQuadraticCharacter()
   */
  @Override
  public final int getQuadraticCharacter() {
    return field.getQuadraticCharacter(this);
  }

  /**
   * Converts this element <code>a \in \F_p</code> into a <code>BigInteger</code> representation of a
   * value in the range <code>[0, p[</code>.
   *
   * @return A <code>BigInteger</code> representation of this element.
   * @see iaik.security.ec.math.field.FieldElement#toBigInteger()
   */
  @Override
  public final BigInteger toBigInteger() {
    return field.toBigInteger(value);
  }

  /**
   * Converts this element into a byte array.
   *
   * @return The byte array representation of this element.
   * @see iaik.security.ec.math.field.FieldElement#toByteArray()
   */
  @Override
  public final byte[] toByteArray() {
    return field.toByteArray(this);
  }

  /**
   * Converts this element <code>a \in \F_p</code> into a byte array where the integer
   * representation is encoded in little endian byte format.
   *
   * @return A byte array representation of this element.
   * @see iaik.security.ec.math.field.PrimeFieldElement#toByteArray()
   */
  public final byte[] toLEByteArray() {
    return field.toLEByteArray(this);
  }

  /**
   * Generates a hash code for the internal representation of this element in the
   * {@link AbstractPrimeField field}.
   *
   * @return The hash code for this element.
   * @see java.lang.Object#hashCode()
   */
  @Override
  public final int hashCode() {
    // The hash uses the same two fields that equals compares, so equal elements always have equal
    // hashes.
    return Arrays.hashCode(new Object[] {
      field, value
    });
  }

  /**
   * Checks if this element is equal to the specified object.
   *
   * @param obj
   *          The object to test this element against.
   * @return True, if this element is equal to the specified object, false otherwise.
   * @see java.lang.Object#equals(java.lang.Object)
   */
  @Override
  public final boolean equals(Object obj) {
    if (obj == this) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    // The class must match exactly, so an object of any other type is never equal to this element.
    if (obj.getClass() != PrimeFieldElement.class) {
      return false;
    }
    PrimeFieldElement cmp = (PrimeFieldElement) obj;
    if (!field.equals(cmp.field)) {
      return false;
    }
    if (!value.equals(cmp.value)) {
      return false;
    }
    return true;
  }


  /**
   * Creates a clone of this <code>PrimeFieldElement</code>.<br/>
   * The clone contains a reference to (!!) {@link #field} and a clone of the value representing
   * this element.
   *
   * @return A <code>PrimeFieldElement</code> object representing this prime field element.
   * @see java.lang.Object#clone()
   */
  @Override
  public final PrimeFieldElement clone() {
    // The field reference is shared while the value is duplicated, so in-place operations on the
    // clone leave this element unchanged.
    return new PrimeFieldElement(this.field, this.value.duplicate());
  }

  /**
   * Returns a String representation of this prime field element containing the {@link WordInteger}
   * representation of the element.
   *
   * @return A String representation of this prime field element.
   * @see java.lang.Object#toString()
   */
  @Override
  public final String toString() {
    return field.toStringRaw(value);
  }

  /**
   * Tests if this is a <code>q</code>-th residue in the field.
   *
   * @param q
   *          The exponent to test residuosity with.
   * @return True if this is a <code>q</code>-th residue, false otherwise.
   */
  public final boolean isQthResidue(final int q) {
    return field.isQthResidue(this, q);
  }

}
