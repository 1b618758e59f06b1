/*
 * Applies the Frobenius endomorphism to a point held in Jacobian coordinates by rewriting X, Y and
 * Z of its coordinate object in place. SquaringFrobeniusMap builds on this and then recomputes its
 * stored square of Z.
 */
package iaik.security.ec.math.curve;

import iaik.security.ec.math.field.ExtensionFieldElement;

class JacobianFrobeniusMap extends AbstractFrobeniusMap {

  /**
   * Create a new Frobenius map helper from the given constants.
   *
   * @param params the curve parameters
   */
  JacobianFrobeniusMap(CurveParameters params) {
    super(params);
  }

  ECPoint mapPointOnce(ECPoint point, int exp) {
    JacobianCoordinate jacCoord = (JacobianCoordinate) point.coordinate;

    ExtensionFieldElement oldX = (ExtensionFieldElement) jacCoord.x;
    ExtensionFieldElement oldY = (ExtensionFieldElement) jacCoord.y;
    ExtensionFieldElement oldZ = (ExtensionFieldElement) jacCoord.z;

    ExtensionFieldElement newX = mapX(oldX, exp);
    ExtensionFieldElement newY = mapY(oldY, exp);
    // Z gets the plain field Frobenius rather than a twist-specific constant.
    ExtensionFieldElement newZ = oldZ.applyFrobenius(exp);

    jacCoord.x = newX;
    jacCoord.y = newY;
    jacCoord.z = newZ;

    return point;
  }
}
