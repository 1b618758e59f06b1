package iaik.security.ec.math.curve;

/**
 * Frobenius endomorphism class for point coordinates which also store the square of Z.
 */
final class SquaringFrobeniusMap extends JacobianFrobeniusMap {

  /**
   * Create a new Frobenius map helper from the given constants.
   *
   * @param parameters the curve parameters
   */
  SquaringFrobeniusMap(CurveParameters parameters) {
    super(parameters);
  }


  @Override
  final ECPoint mapPointOnce(ECPoint point, int exp) {
    // Maps X, Y and Z first. The stored Z square would still belong to the old Z, so it is
    // recomputed from the new Z.
    point = super.mapPointOnce(point, exp);
    // The coordinate must pass both this cast and the JacobianCoordinate cast in the superclass.
    ScaledProjectiveCoordinate jacCoord = (ScaledProjectiveCoordinate) point.coordinate;

    jacCoord.denominator = jacCoord.z.squareOutOfPlace();

    return point;
  }
}
