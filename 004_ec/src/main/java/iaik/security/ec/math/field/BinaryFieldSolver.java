package iaik.security.ec.math.field;

/**
 * Solves z^2 + z = c in a binary field.
 */
interface BinaryFieldSolver {

  /** Both solutions, or null if there is none (trace of c is 1). */
  BinaryFieldElement[] solve(BinaryFieldElement c);
}
