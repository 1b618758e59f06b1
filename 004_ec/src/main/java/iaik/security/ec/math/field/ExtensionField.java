package iaik.security.ec.math.field;

/**
 * An extension field over a prime field, possibly built as a tower of extensions.
 */
public interface ExtensionField extends PrimeCharacteristicField {

  /**
   * Multiplies a by a prime field value in place, like the other methods without OutOfPlace.
   */
  ExtensionFieldElement multiply(ExtensionFieldElement a, PrimeFieldElement b);

  ExtensionFieldElement squareRoot(ExtensionFieldElement a);

  ExtensionFieldElement squareRoot(ExtensionFieldElement a, boolean checkSquare);

  /** The norm of the element down to the prime field. */
  PrimeFieldElement getNorm(ExtensionFieldElement a);

  ExtensionFieldElement newElement(Object coefficients);

  /** The coefficients as BigIntegers (nested arrays for towers). */
  Object toBigIntegers(ExtensionFieldElement a);

  ExtensionFieldElement newElementFromBaseField(PrimeFieldElement a);

  ExtensionFieldElement newElementFromSubField(PrimeCharacteristicFieldElement a);

  ExtensionFieldElement multiplyByAdjointRoot(ExtensionFieldElement a);

  ExtensionFieldElement conjugate(ExtensionFieldElement a);

  /**
   * Applies the Frobenius map i times; the quadratic field only looks at the parity of i.
   */
  ExtensionFieldElement conjugate(ExtensionFieldElement a, int i);

  ExtensionFieldElement applyFrobenius(ExtensionFieldElement a, int power);

  int getDepth();

  int getDegree();

  int getDegreeOverBaseField();

  /** The subfield if it is an extension itself, else null. */
  ExtensionField getSubField();

  @Override
  ExtensionFieldElement getOne();

  @Override
  ExtensionFieldElement getZero();

  /**
   * Narrowed to the prime field, which is also the bottom of a tower.
   */
  @Override
  AbstractPrimeField getBaseField();
}
