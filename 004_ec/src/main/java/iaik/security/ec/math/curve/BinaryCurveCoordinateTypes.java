package iaik.security.ec.math.curve;

/**
 * The coordinate systems for curves over binary fields.
 */
public enum BinaryCurveCoordinateTypes implements CoordinateTypes {
  /**
   * LOPEZ_DAHAB exists only here; the prime-field list has no such entry.
   */
  AFFINE, PROJECTIVE, JACOBIAN, LOPEZ_DAHAB
}
