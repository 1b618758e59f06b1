/*
 * Computes a^((p+1)/4), a square root of a whenever a is a square.
 */
package iaik.security.ec.math.field;

import java.math.BigInteger;

/**
 * Square roots for p = 3 mod 4: sqrt(a) = a^((p+1)/4).
 */
final class SquareRootMod4 implements SquareRootStrategy {

  private final BigInteger exponent;

  SquareRootMod4(final AbstractPrimeField field) {
    // (p+1)/4 by a right shift; e.g. p = 7 gives 2, and 2^2 = 4 is a root of 2.
    this.exponent = field.getP().add(BigInteger.ONE).shiftRight(2);
  }

  @Override
  public PrimeFieldElement apply(final PrimeFieldElement a) {
    return a.exponentiateOutOfPlace(exponent);
  }
}
