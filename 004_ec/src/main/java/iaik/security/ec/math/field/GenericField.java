package iaik.security.ec.math.field;

import java.math.BigInteger;

/**
 * A finite field. Methods without the suffix {@code OutOfPlace} overwrite their first argument and
 * return it; the {@code OutOfPlace} variants leave their arguments unchanged.
 */
public interface GenericField {

  /**
   * a is overwritten with the sum and returned; b is only read.
   */
  GenericFieldElement add(GenericFieldElement a, GenericFieldElement b);

  GenericFieldElement subtract(GenericFieldElement a, GenericFieldElement b);

  GenericFieldElement subtractOutOfPlace(GenericFieldElement a, GenericFieldElement b);

  GenericFieldElement negate(GenericFieldElement a);

  GenericFieldElement negateOutOfPlace(GenericFieldElement a);

  GenericFieldElement multiply(GenericFieldElement a, GenericFieldElement b);

  GenericFieldElement multiplyOutOfPlace(GenericFieldElement a, GenericFieldElement b);

  GenericFieldElement multiply(GenericFieldElement a, BigInteger b);

  GenericFieldElement multiplyOutOfPlace(GenericFieldElement a, BigInteger b);

  GenericFieldElement divide(GenericFieldElement a, GenericFieldElement b);

  /**
   * Works in place: a becomes its own inverse.
   */
  GenericFieldElement invert(GenericFieldElement a);

  /** Inverts all given elements in place and returns them. */
  GenericFieldElement[] invertElements(GenericFieldElement[] elements);

  GenericFieldElement square(GenericFieldElement a);

  GenericFieldElement squareOutOfPlace(GenericFieldElement a);

  GenericFieldElement exponentiate(GenericFieldElement a, BigInteger b);

  GenericFieldElement exponentiate(GenericFieldElement a, int b);

  GenericFieldElement exponentiateByPowerOf2(GenericFieldElement a, int b);

  GenericFieldElement getOne();

  GenericFieldElement getZero();

  /** Decodes an element; the encoding must be reduced. */
  GenericFieldElement newElement(byte[] b);

  /** Decodes an element, reducing the encoded value. */
  GenericFieldElement toElement(byte[] b);

  /**
   * This is p, 2^m or p^k. The binary inverter and the non-residue test derive their exponents
   * from it, for example 2^163 - 2 for m = 163.
   */
  BigInteger getCardinality();

  FieldTypes getFieldType();

  int getFieldSize();

  GenericField getBaseField();
}
