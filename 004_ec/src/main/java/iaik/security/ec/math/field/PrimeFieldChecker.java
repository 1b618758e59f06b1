package iaik.security.ec.math.field;

/**
 * Tells whether an element of a prime field is a cube.
 */
interface PrimeFieldChecker {

  /**
   * Whether some element of the field, cubed, gives a.
   */
  boolean isCubicResidue(PrimeFieldElement a);
}
