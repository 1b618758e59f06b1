package iaik.security.ec.math.field;

import java.math.BigInteger;

/**
 * An element of a {@link GenericField}. Methods without the suffix {@code OutOfPlace} change this
 * element and return it; the {@code OutOfPlace} variants return a new element.
 */
public interface GenericFieldElement extends Cloneable {

  GenericField getField();

  GenericFieldElement add(GenericFieldElement a);

  GenericFieldElement addOutOfPlace(GenericFieldElement a);

  /** Adds an element of the base field. */
  GenericFieldElement addBase(GenericFieldElement a);

  GenericFieldElement subtract(GenericFieldElement a);

  GenericFieldElement subtractOutOfPlace(GenericFieldElement a);

  GenericFieldElement negate();

  GenericFieldElement negateOutOfPlace();

  /**
   * This element is overwritten with the product and returned, so every reference to it sees the
   * new value.
   */
  GenericFieldElement multiply(GenericFieldElement a);

  GenericFieldElement multiplyOutOfPlace(GenericFieldElement a);

  GenericFieldElement multiply(BigInteger a);

  GenericFieldElement multiplyOutOfPlace(BigInteger a);

  /** Multiplies by an element of the base field. */
  GenericFieldElement multiplyByBase(GenericFieldElement a);

  GenericFieldElement multiplyByBaseOutOfPlace(GenericFieldElement a);

  GenericFieldElement divide(GenericFieldElement a);

  GenericFieldElement invert();

  GenericFieldElement square();

  GenericFieldElement squareOutOfPlace();

  /** The square root, or null if there is none. */
  GenericFieldElement squareRoot();

  GenericFieldElement exponentiate(BigInteger e);

  GenericFieldElement exponentiate(int e);

  /**
   * Leaves this element unchanged, which the residue tests rely on because they only read the
   * tested element.
   */
  GenericFieldElement exponentiateOutOfPlace(BigInteger e);

  GenericFieldElement exponentiateOutOfPlace(int e);

  GenericFieldElement exponentiateByPowerOf2(int k);

  boolean isOne();

  boolean isZero();

  byte[] toByteArray();

  /**
   * The extension OutOfPlace variants clone and then work in place, so a clone must not share
   * mutable coefficients with its source.
   */
  GenericFieldElement clone();
}
