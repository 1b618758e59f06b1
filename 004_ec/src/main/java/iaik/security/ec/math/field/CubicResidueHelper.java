package iaik.security.ec.math.field;

import iaik.security.ec.common.Constants;
import iaik.security.ec.errorhandling.AddonNotAvailableException;

import java.math.BigInteger;

/**
 * Tests for cubic residues in a prime field with p = 1 mod 3, and holds the inversion of many
 * elements at once.
 */
class CubicResidueHelper implements PrimeFieldChecker {

  /** (p - 1) / 3 */
  private final BigInteger exponent;

  CubicResidueHelper(final BigInteger p) {
    // The division is exact only for p = 1 mod 3; for example, p = 7 gives 2.
    this.exponent = p.subtract(Constants.BIG_1).divide(Constants.BIG_3);
  }

  /** a is a cube iff a^((p-1)/3) = 1. */
  @Override
  public boolean isCubicResidue(final PrimeFieldElement a) {
    // Zero counts as a cube (0 = 0^3) without exponentiating.
    return a.isZero() || a.exponentiateOutOfPlace(exponent).isOne();
  }

  /**
   * Inverts all elements with one field inversion (Montgomery's trick); the inverses replace the
   * entries of the given array, which is returned.
   */
  static GenericFieldElement[] batchInvert(final GenericFieldElement[] elements) {
    // Needs one inversion and about 3(n - 1) multiplications instead of n inversions. A zero entry
    // makes prefix[n - 1] zero, and every result depends on its inverse.
    final int n = elements.length;
    if (n == 0) {
      return elements;
    }
    final GenericFieldElement[] prefix = new GenericFieldElement[n];
    // Cloned because invert below works in place on prefix[n - 1], which is this object when n =
    // 1.
    prefix[0] = elements[0].clone();
    for (int i = 1; i < n; i++) {
      prefix[i] = prefix[i - 1].multiplyOutOfPlace(elements[i]);
    }
    final GenericFieldElement inv = prefix[n - 1].invert();
    // Invariant: inv is the inverse of elements[0] * ... * elements[i]. e is kept because the
    // entry is replaced before inv is multiplied by it.
    for (int i = n - 1; i > 0; i--) {
      final GenericFieldElement e = elements[i];
      elements[i] = inv.multiplyOutOfPlace(prefix[i - 1]);
      inv.multiply(e);
    }
    elements[0] = inv;
    return elements;
  }

  /** Whether n divides q. */
  static boolean isDivisibleBy(final BigInteger q, final int n) {
    return q.mod(BigInteger.valueOf(n)).signum() == 0;
  }

  /** The half-trace tables of a binary field come with the addon. */
  static long[][][] createTable(final int degree) {
    // Always throws; degree is not used.
    throw new AddonNotAvailableException("Addon is not available!");
  }
}
