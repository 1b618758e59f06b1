/*
 * Applies the Frobenius endomorphism to a point in homogeneous projective coordinates, replacing
 * X, Y and Z of its coordinate object in place and returning the same point.
 */
package iaik.security.ec.math.curve;

import iaik.security.ec.math.field.ExtensionFieldElement;

final class ProjectiveFrobeniusMap extends AbstractFrobeniusMap {

  /**
   * Create a new Frobenius map helper from the given constants.
   *
   * @param params the curve parameters
   */
  ProjectiveFrobeniusMap(CurveParameters params) {
    super(params);
  }

  final ECPoint mapPointOnce(ECPoint point, int exp) {
    CoordinateState homCoord = (CoordinateState) point.coordinate;

    ExtensionFieldElement oldX = (ExtensionFieldElement) homCoord.x;
    ExtensionFieldElement oldY = (ExtensionFieldElement) homCoord.y;
    ExtensionFieldElement oldZ = (ExtensionFieldElement) homCoord.z;

    ExtensionFieldElement newX = mapX(oldX, exp);
    ExtensionFieldElement newY = mapY(oldY, exp);
    // Only X and Y go through the twist-specific strategy; Z receives the plain Frobenius of its
    // field.
    ExtensionFieldElement newZ = oldZ.applyFrobenius(exp);

    homCoord.x = newX;
    homCoord.y = newY;
    homCoord.z = newZ;

    return point;
  }
}
