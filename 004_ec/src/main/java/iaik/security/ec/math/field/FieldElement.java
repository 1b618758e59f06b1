package iaik.security.ec.math.field;

import java.math.BigInteger;

/**
 * An element of a prime or binary {@link Field}.
 */
public interface FieldElement extends GenericFieldElement {

  @Override
  Field getField();

  boolean testBit(int i);

  int getBit(int i);

  BigInteger toBigInteger();

  @Override
  FieldElement add(GenericFieldElement a);

  @Override
  FieldElement addOutOfPlace(GenericFieldElement a);

  @Override
  FieldElement subtract(GenericFieldElement a);

  @Override
  FieldElement subtractOutOfPlace(GenericFieldElement a);

  @Override
  FieldElement negate();

  @Override
  FieldElement negateOutOfPlace();

  @Override
  FieldElement multiply(GenericFieldElement a);

  @Override
  FieldElement multiplyOutOfPlace(GenericFieldElement a);

  @Override
  FieldElement multiply(BigInteger a);

  @Override
  FieldElement multiplyOutOfPlace(BigInteger a);

  @Override
  FieldElement divide(GenericFieldElement a);

  @Override
  FieldElement invert();

  @Override
  FieldElement square();

  @Override
  FieldElement squareOutOfPlace();

  @Override
  FieldElement squareRoot();

  @Override
  FieldElement clone();
}
