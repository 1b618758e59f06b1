package iaik.security.ec.math.curve;

/**
 * The coordinate systems for curves over prime fields.
 */
public enum PrimeCurveCoordinateTypes implements CoordinateTypes {
  /**
   * Prime fields add EXTENDED_JACOBIAN, EXTENDED_TWISTED_EDWARDS and XZ, and they have no
   * LOPEZ_DAHAB.
   */
  AFFINE, PROJECTIVE, JACOBIAN, EXTENDED_JACOBIAN, EXTENDED_TWISTED_EDWARDS, XZ
}
