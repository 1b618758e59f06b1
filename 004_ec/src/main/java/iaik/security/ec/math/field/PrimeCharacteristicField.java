/*
 * Declares field-level operations on prime-characteristic elements, mostly cheap small-constant
 * multiples and the quadratic character, and narrows the GenericField factory and constant methods
 * to return PrimeCharacteristicFieldElement so callers need no casts.
 */
package iaik.security.ec.math.field;

/**
 * A field of odd prime characteristic: a prime field or an extension of one.
 */
public interface PrimeCharacteristicField extends GenericField {

  PrimeCharacteristicFieldElement addOutOfPlace(PrimeCharacteristicFieldElement a, PrimeCharacteristicFieldElement b);

  /**
   * Paired with an OutOfPlace variant by the naming convention of GenericFieldElement; divideBy2
   * has only the form without the suffix.
   */
  PrimeCharacteristicFieldElement multiplyBy2(PrimeCharacteristicFieldElement a);

  PrimeCharacteristicFieldElement multiplyBy2OutOfPlace(PrimeCharacteristicFieldElement a);

  PrimeCharacteristicFieldElement multiplyBy3(PrimeCharacteristicFieldElement a);

  PrimeCharacteristicFieldElement multiplyBy3OutOfPlace(PrimeCharacteristicFieldElement a);

  PrimeCharacteristicFieldElement multiplyByPowerOf2(PrimeCharacteristicFieldElement a, int n);

  PrimeCharacteristicFieldElement multiplyByPowerOf2OutOfPlace(PrimeCharacteristicFieldElement a, int n);

  PrimeCharacteristicFieldElement divideBy2(PrimeCharacteristicFieldElement a);

  /** Returns 0 for zero, 1 for a non-zero square and -1 for a non-square. */
  int getQuadraticCharacter(PrimeCharacteristicFieldElement a);

  PrimeCharacteristicFieldElement getUniformlyRandomElement();

  PrimeCharacteristicFieldElement getUniformlyRandomNonZeroElement();

  /**
   * These overrides only narrow the return type of the GenericField methods; their contracts are
   * those of GenericField.
   */
  @Override
  PrimeCharacteristicFieldElement newElement(byte[] b);

  @Override
  PrimeCharacteristicFieldElement toElement(byte[] b);

  @Override
  PrimeCharacteristicFieldElement getOne();

  @Override
  PrimeCharacteristicFieldElement getZero();
}
