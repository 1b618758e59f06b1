package iaik.security.ec.math.curve;

import iaik.security.ec.math.field.ExtensionFieldElement;

/**
 * Frobenius map for points in affine coordinates over an extension field; x and y are mapped
 * separately.
 */
final class AffineFrobeniusMap extends AbstractFrobeniusMap {

  /**
   * Create a new Frobenius map helper from the given constants.
   *
   * @param params the curve parameters
   */
  AffineFrobeniusMap(CurveParameters params) {
    super(params);
  }


  /**
   * Apply the Frobenius map on the affine coordinates of {@code point} {@code exp} times.
   * The coordinates of the point are replaced in place.
   *
   * @param point the point to be mapped
   * @param exp the number of iterations to be performed
   *
   * @return the mapped point
   */
  @Override
  final ECPoint mapPointOnce(ECPoint point, int exp) {
    // Only affine coordinates are accepted; any other coordinate type fails this cast with
    // ClassCastException.
    AffineCoordinate coord = (AffineCoordinate) point.coordinate;

    // Both coordinates must be extension field elements, otherwise these casts throw
    // ClassCastException.
    ExtensionFieldElement oldX = (ExtensionFieldElement) coord.x;
    ExtensionFieldElement oldY = (ExtensionFieldElement) coord.y;

    ExtensionFieldElement newX = mapX(oldX, exp);
    ExtensionFieldElement newY = mapY(oldY, exp);

    // The new values are written into the given point, so the caller's point changes.
    coord.x = newX;
    coord.y = newY;

    // The argument itself is returned, not a copy.
    return point;
  }
}
