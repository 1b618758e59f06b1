/*
 * Keeps r^2 = a*t and repeatedly lowers the two-power order of t until t = 1; e.g. p = 13, a = 10:
 * s = 2, q = 3, c = 8, t = 12, r = 9, then one round yields r = 7.
 */
package iaik.security.ec.math.field;

import java.math.BigInteger;

/**
 * Square roots in any prime field (Tonelli-Shanks).
 */
final class TonelliShanksSquareRoot implements SquareRootStrategy {

  /** p - 1 = q * 2^s with q odd */
  private final int s;

  private final BigInteger q;

  /** z^q for a non-residue z */
  private final PrimeFieldElement c;

  TonelliShanksSquareRoot(final AbstractPrimeField field) {
    final BigInteger pMinus1 = field.getP().subtract(BigInteger.ONE);
    this.s = pMinus1.getLowestSetBit();
    this.q = pMinus1.shiftRight(s);
    BigInteger z = BigInteger.valueOf(2);
    // Searches upward from 2 for the first quadratic non-residue z.
    while (field.jacobiSymbol(z) != -1) {
      z = z.add(BigInteger.ONE);
    }
    this.c = field.newElement(z).exponentiate(q);
  }

  @Override
  public PrimeFieldElement apply(final PrimeFieldElement a) {
    int m = s;
    // Cloned because exponentiateByPowerOf2 may change c in place, and the field constant must
    // stay unchanged.
    PrimeFieldElement c = this.c.clone();
    PrimeFieldElement t = a.exponentiateOutOfPlace(q);
    final PrimeFieldElement r = a.exponentiateOutOfPlace(q.add(BigInteger.ONE).shiftRight(1));
    while (!t.isOne()) {
      int i = 0;
      PrimeFieldElement t2 = t.clone();
      // Finds the least i with t^(2^i) = 1; a must be a non-zero square.
      while (!t2.isOne()) {
        t2.square();
        i++;
      }
      final PrimeFieldElement b = c.exponentiateByPowerOf2(m - i - 1);
      m = i;
      c = b.squareOutOfPlace();
      t.multiply(c);
      r.multiply(b);
    }
    return r;
  }
}
