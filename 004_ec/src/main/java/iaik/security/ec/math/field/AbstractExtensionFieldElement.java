/*
 * Extension-field elements forward their arithmetic to the owning ExtensionField and cast each
 * result to the concrete type E. In-place methods overwrite this element and return it. OutOfPlace
 * variants that the field does not offer are built here by cloning first and then using the
 * in-place call. Apart from the field, the only state is the coefficient array from getValues. The
 * queries isZero, isOne, toByteArray, equals, hashCode and toString read that array directly, and
 * they reach down through towers because each coefficient may itself be an extension element.
 */
package iaik.security.ec.math.field;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Common part of the elements of extension fields: the arithmetic is done by the field, and the
 * element holds its coefficients over the subfield.
 *
 * @param <E> the concrete element type, returned by the arithmetic methods
 */
@SuppressWarnings("unchecked")
abstract class AbstractExtensionFieldElement<E extends AbstractExtensionFieldElement<E>> implements ExtensionFieldElement {

  /**
   * The field that does all arithmetic on this element; equals also requires it to match.
   */
  final ExtensionField field;

  AbstractExtensionFieldElement(final ExtensionField field) {
    this.field = field;
  }

  /** The coefficients over the subfield, lowest degree first (the element's own objects). */
  abstract PrimeCharacteristicFieldElement[] getValues();

  /** The coefficients over the prime field, lowest degree first. */
  final PrimeFieldElement[] getValuesRecursive() {
    // Flattens a tower depth-first. For example, a quadratic element with cubic-extension
    // coefficients (c0, c1, c2) and (d0, d1, d2) yields c0, c1, c2, d0, d1, d2. Any coefficient
    // that is not an extension element must be a PrimeFieldElement, or the cast fails.
    final List<PrimeFieldElement> list = new ArrayList<>();
    for (final PrimeCharacteristicFieldElement v : getValues()) {
      if (v instanceof AbstractExtensionFieldElement) {
        list.addAll(Arrays.asList(((AbstractExtensionFieldElement<?>) v).getValuesRecursive()));
      } else {
        list.add((PrimeFieldElement) v);
      }
    }
    return list.toArray(new PrimeFieldElement[0]);
  }

  /**
   * Hands out the stored coefficient object, so changing it changes this element; i must be a
   * valid index into getValues.
   */
  @Override
  public PrimeCharacteristicFieldElement getValue(final int i) {
    return getValues()[i];
  }

  @Override
  public ExtensionField getField() {
    return field;
  }

  @Override
  public E add(final GenericFieldElement a) {
    return (E) field.add(this, a);
  }

  /**
   * The cast routes the call to the same field overload that the PrimeCharacteristicFieldElement
   * variant below uses.
   */
  @Override
  public E addOutOfPlace(final GenericFieldElement a) {
    return (E) field.addOutOfPlace(this, (PrimeCharacteristicFieldElement) a);
  }

  @Override
  public E addOutOfPlace(final PrimeCharacteristicFieldElement a) {
    return (E) field.addOutOfPlace(this, a);
  }

  /**
   * A base-field element embeds as the constant term, so only coefficient 0 changes. In a tower,
   * the call passes down through coefficient 0 of each level.
   */
  @Override
  public E addBase(final GenericFieldElement a) {
    getValues()[0].addBase(a);
    return (E) this;
  }

  @Override
  public E subtract(final GenericFieldElement a) {
    return (E) field.subtract(this, a);
  }

  @Override
  public E subtractOutOfPlace(final GenericFieldElement a) {
    return (E) field.subtractOutOfPlace(this, a);
  }

  @Override
  public E subtractOutOfPlace(final PrimeCharacteristicFieldElement a) {
    return (E) field.subtractOutOfPlace(this, a);
  }

  @Override
  public E negate() {
    return (E) field.negate(this);
  }

  @Override
  public E negateOutOfPlace() {
    return (E) field.negateOutOfPlace(this);
  }

  @Override
  public E multiply(final GenericFieldElement a) {
    return (E) field.multiply(this, a);
  }

  @Override
  public E multiplyOutOfPlace(final GenericFieldElement a) {
    return (E) field.multiplyOutOfPlace(this, a);
  }

  @Override
  public E multiply(final BigInteger a) {
    return (E) field.multiply(this, a);
  }

  @Override
  public E multiplyOutOfPlace(final BigInteger a) {
    return (E) field.multiplyOutOfPlace(this, a);
  }

  /**
   * The cast selects the field's overload for a prime-field factor, so a must be a
   * PrimeFieldElement.
   */
  @Override
  public E multiplyByBase(final GenericFieldElement a) {
    return (E) field.multiply(this, (PrimeFieldElement) a);
  }

  /**
   * The field multiplies in place, so it is given a clone and this element stays unchanged. The
   * exponentiateOutOfPlace methods below use the same approach.
   */
  @Override
  public E multiplyByBaseOutOfPlace(final GenericFieldElement a) {
    return (E) field.multiply(clone(), (PrimeFieldElement) a);
  }

  @Override
  public E multiplyBy2() {
    return (E) field.multiplyBy2(this);
  }

  @Override
  public E multiplyBy2OutOfPlace() {
    return (E) field.multiplyBy2OutOfPlace(this);
  }

  @Override
  public E multiplyBy3() {
    return (E) field.multiplyBy3(this);
  }

  @Override
  public E multiplyBy3OutOfPlace() {
    return (E) field.multiplyBy3OutOfPlace(this);
  }

  @Override
  public E multiplyByPowerOf2(final int k) {
    return (E) field.multiplyByPowerOf2(this, k);
  }

  @Override
  public E multiplyByPowerOf2OutOfPlace(final int k) {
    return (E) field.multiplyByPowerOf2OutOfPlace(this, k);
  }

  @Override
  public E divide(final GenericFieldElement a) {
    return (E) field.divide(this, a);
  }

  @Override
  public E divideBy2() {
    return (E) field.divideBy2(this);
  }

  @Override
  public E invert() {
    return (E) field.invert(this);
  }

  @Override
  public E square() {
    return (E) field.square(this);
  }

  @Override
  public E squareOutOfPlace() {
    return (E) field.squareOutOfPlace(this);
  }

  @Override
  public E squareRoot() {
    return (E) field.squareRoot(this);
  }

  @Override
  public E squareRoot(final boolean checkInput) {
    return (E) field.squareRoot(this, checkInput);
  }

  @Override
  public int getQuadraticCharacter() {
    return field.getQuadraticCharacter(this);
  }

  @Override
  public E exponentiate(final BigInteger e) {
    return (E) field.exponentiate(this, e);
  }

  @Override
  public E exponentiate(final int e) {
    return (E) field.exponentiate(this, e);
  }

  @Override
  public E exponentiateOutOfPlace(final BigInteger e) {
    return (E) field.exponentiate(clone(), e);
  }

  @Override
  public E exponentiateOutOfPlace(final int e) {
    return (E) field.exponentiate(clone(), e);
  }

  @Override
  public E exponentiateByPowerOf2(final int k) {
    return (E) field.exponentiateByPowerOf2(this, k);
  }

  @Override
  public PrimeFieldElement getNorm() {
    return field.getNorm(this);
  }

  @Override
  public E multiplyByAdjointRoot() {
    return (E) field.multiplyByAdjointRoot(this);
  }

  @Override
  public E conjugate() {
    return (E) field.conjugate(this);
  }

  @Override
  public E applyFrobenius(final int power) {
    return (E) field.applyFrobenius(this, power);
  }

  @Override
  public Object toBigIntegers() {
    return field.toBigIntegers(this);
  }

  /**
   * An element is zero only if every coefficient is zero; extension coefficients answer
   * recursively.
   */
  @Override
  public boolean isZero() {
    for (final PrimeCharacteristicFieldElement v : getValues()) {
      if (!v.isZero()) {
        return false;
      }
    }
    return true;
  }

  /**
   * One is the constant 1: coefficients from index 1 up must be zero, and coefficient 0 must
   * itself be one. For example, (1, 0) is one but (1, 1) is not.
   */
  @Override
  public boolean isOne() {
    final PrimeCharacteristicFieldElement[] v = getValues();
    for (int i = 1; i < v.length; i++) {
      if (!v[i].isZero()) {
        return false;
      }
    }
    return v[0].isOne();
  }

  /**
   * Concatenates the coefficient encodings, lowest degree first, without separators or length
   * prefixes.
   */
  @Override
  public byte[] toByteArray() {
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (final PrimeCharacteristicFieldElement v : getValues()) {
      out.writeBytes(v.toByteArray());
    }
    return out.toByteArray();
  }

  @Override
  public abstract E clone();

  /**
   * Two elements are equal only if they have the same runtime class, equal fields and element-wise
   * equal coefficients. Arrays.equals calls each coefficient's equals, so tower elements compare
   * recursively.
   */
  @Override
  public boolean equals(final Object o) {
    return o != null && o.getClass() == getClass()
        && field.equals(((AbstractExtensionFieldElement<?>) o).field)
        && Arrays.equals(getValues(), ((AbstractExtensionFieldElement<?>) o).getValues());
  }

  /**
   * Hashes only the coefficients, which keeps it consistent with equals because equal elements
   * have equal coefficient arrays.
   */
  @Override
  public int hashCode() {
    return Arrays.hashCode(getValues());
  }

  @Override
  public String toString() {
    return Arrays.toString(getValues());
  }
}
