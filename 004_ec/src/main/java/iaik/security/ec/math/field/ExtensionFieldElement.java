package iaik.security.ec.math.field;

/**
 * An element of an {@link ExtensionField}.
 */
public interface ExtensionFieldElement extends PrimeCharacteristicFieldElement {

  /** The i-th coefficient over the subfield. */
  PrimeCharacteristicFieldElement getValue(int i);

  /** The norm down to the prime field. */
  PrimeFieldElement getNorm();

  ExtensionFieldElement multiplyByAdjointRoot();

  /**
   * Works in place and returns this element, like the other methods without OutOfPlace.
   */
  ExtensionFieldElement conjugate();

  ExtensionFieldElement applyFrobenius(int power);

  /** The coefficients as BigIntegers (nested arrays for towers). */
  Object toBigIntegers();

  @Override
  ExtensionFieldElement negate();

  @Override
  ExtensionFieldElement squareRoot();
}
