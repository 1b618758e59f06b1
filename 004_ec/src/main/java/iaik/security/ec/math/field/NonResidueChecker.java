package iaik.security.ec.math.field;

import java.math.BigInteger;

/**
 * Tells whether an element of a field is a q-th power non-residue for given primes q.
 */
final class NonResidueChecker {

  private final BigInteger orderMinus1;

  NonResidueChecker(final GenericField field) {
    this.orderMinus1 = field.getCardinality().subtract(BigInteger.ONE);
  }

  /**
   * True iff a is a non-residue for every prime q in primes that divides degree, that is
   * a^((|F| - 1)/q) != 1.
   */
  boolean check(final int degree, final int[] primes, final GenericFieldElement a) {
    for (final int q : primes) {
      // Only primes that divide degree are tested: degree 6 with primes {2, 3, 5} tests q = 2 and
      // q = 3. With no such prime, the result is true.
      if (degree % q == 0 && a.exponentiateOutOfPlace(orderMinus1.divide(BigInteger.valueOf(q))).isOne()) {
        return false;
      }
    }
    return true;
  }
}
