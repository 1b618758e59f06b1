package iaik.security.ec.math.field;

import java.math.BigInteger;

/**
 * Square roots for p = 5 mod 8 (Atkin): t = (2a)^((p-5)/8), i = 2a t^2, sqrt(a) = a t (i - 1).
 */
final class SquareRootMod8 implements SquareRootStrategy {

  private final BigInteger exponent;

  SquareRootMod8(final AbstractPrimeField field) {
    // For p = 5 mod 8, p >> 3 equals (p-5)/8; p = 13 gives 1.
    this.exponent = field.getP().shiftRight(3);
  }

  @Override
  public PrimeFieldElement apply(final PrimeFieldElement a) {
    final PrimeFieldElement twoA = a.multiplyBy2OutOfPlace();
    final PrimeFieldElement t = twoA.exponentiateOutOfPlace(exponent);
    // For a square a, i squares to -1, so a t (i - 1) squares to a.
    final PrimeFieldElement i = t.squareOutOfPlace().multiply(twoA);
    // Changes i in place to i - 1; twoA and a stay unchanged for the last step.
    i.subtract(a.getField().getOne());
    return i.multiply(t).multiply(a);
  }
}
