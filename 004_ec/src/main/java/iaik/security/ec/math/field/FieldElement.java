package iaik.security.ec.math.field;

import java.math.BigInteger;

/**
 * An element of a prime or binary {@link Field}.
 */
public interface FieldElement extends GenericFieldElement {

  boolean testBit(int i);

  int getBit(int i);

  BigInteger toBigInteger();

  /**
   * Narrows the return type so that squares of FieldElements need no cast.
   */
  @Override
  FieldElement squareOutOfPlace();
}
