/*
 * Narrows the return types of the GenericFieldElement operations to
 * PrimeCharacteristicFieldElement so chained calls keep the type, and adds doubling, tripling,
 * power-of-two scaling, halving, a checked square root and the quadratic character.
 */
package iaik.security.ec.math.field;

/**
 * An element of a {@link PrimeCharacteristicField}.
 */
public interface PrimeCharacteristicFieldElement extends GenericFieldElement {

  @Override
  PrimeCharacteristicFieldElement add(GenericFieldElement a);

  /**
   * Overloads rather than overrides the inherited addOutOfPlace, so an argument statically typed
   * GenericFieldElement selects the inherited form, whose result is only a GenericFieldElement.
   */
  PrimeCharacteristicFieldElement addOutOfPlace(PrimeCharacteristicFieldElement a);

  @Override
  PrimeCharacteristicFieldElement addBase(GenericFieldElement a);

  @Override
  PrimeCharacteristicFieldElement subtract(GenericFieldElement a);

  @Override
  PrimeCharacteristicFieldElement subtractOutOfPlace(GenericFieldElement a);

  /**
   * Java picks this overload over the GenericFieldElement one whenever the argument's static type
   * is PrimeCharacteristicFieldElement.
   */
  PrimeCharacteristicFieldElement subtractOutOfPlace(PrimeCharacteristicFieldElement a);

  @Override
  PrimeCharacteristicFieldElement negate();

  @Override
  PrimeCharacteristicFieldElement negateOutOfPlace();

  @Override
  PrimeCharacteristicFieldElement multiply(GenericFieldElement a);

  @Override
  PrimeCharacteristicFieldElement multiplyOutOfPlace(GenericFieldElement a);

  @Override
  PrimeCharacteristicFieldElement multiplyByBase(GenericFieldElement a);

  @Override
  PrimeCharacteristicFieldElement multiplyByBaseOutOfPlace(GenericFieldElement a);

  PrimeCharacteristicFieldElement multiplyBy2();

  PrimeCharacteristicFieldElement multiplyBy2OutOfPlace();

  PrimeCharacteristicFieldElement multiplyBy3();

  PrimeCharacteristicFieldElement multiplyBy3OutOfPlace();

  PrimeCharacteristicFieldElement multiplyByPowerOf2(int k);

  PrimeCharacteristicFieldElement multiplyByPowerOf2OutOfPlace(int k);

  @Override
  PrimeCharacteristicFieldElement divide(GenericFieldElement a);

  PrimeCharacteristicFieldElement divideBy2();

  @Override
  PrimeCharacteristicFieldElement invert();

  @Override
  PrimeCharacteristicFieldElement square();

  @Override
  PrimeCharacteristicFieldElement squareOutOfPlace();

  /** The square root; without the check the element must be a square. */
  PrimeCharacteristicFieldElement squareRoot(boolean checkInput);

  int getQuadraticCharacter();

  /**
   * Only the int exponent is narrowed here; exponentiate(BigInteger), the exponentiateOutOfPlace
   * forms, exponentiateByPowerOf2 and squareRoot() still return GenericFieldElement.
   */
  @Override
  PrimeCharacteristicFieldElement exponentiate(int e);

  @Override
  PrimeCharacteristicFieldElement clone();
}
