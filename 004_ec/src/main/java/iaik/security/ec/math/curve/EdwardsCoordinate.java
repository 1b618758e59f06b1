package iaik.security.ec.math.curve;

import iaik.security.ec.math.field.GenericFieldElement;

import java.security.InvalidParameterException;

/**
 * Extended 4-tuple (X : Y : Z : T) to represent an affine point (x, y) on an Edwards curve by X/Z = x, Y/Z = y, and X*Y = Z*T.
 */
final class EdwardsCoordinate extends CoordinateState {

  /** The t-coordinate denoting a product of x and y */
  GenericFieldElement t;

  /**
   * Create a new instance from the given projective coordinates.
   *
   * @param xCoord the X coordinate
   * @param yCoord the Y coordinate
   * @param zCoord the Z coordinate
   * @param tCoord the T coordinate, with X*Y = Z*T
   */
  EdwardsCoordinate(GenericFieldElement xCoord, GenericFieldElement yCoord, GenericFieldElement zCoord, GenericFieldElement tCoord) {
    super(xCoord, yCoord, zCoord);
    // Rejects a tuple that breaks X*Y = Z*T. The check cross-multiplies, so no inversion is
    // needed.
    if (!xCoord.multiplyOutOfPlace(yCoord).equals(tCoord.multiplyOutOfPlace(zCoord))) {
      throw new InvalidParameterException("t is not x*y");
    }
    this.t = tCoord;
  }

  /**
   * Create a new instance as (xCoord : yCoord : 1 : xCoord * yCoord).
   */
  EdwardsCoordinate(GenericFieldElement xAffine, GenericFieldElement yAffine) {
    super(xAffine, yAffine);
    // T is x*y, which fits the (x : y : 1 : x*y) form.
    this.t = xAffine.multiplyOutOfPlace(yAffine);
  }

  @Override
  public final EdwardsCoordinate clone() {
    // Goes through the checking constructor, so every clone is tested against X*Y = Z*T again.
    return new EdwardsCoordinate(this.x.clone(), this.y.clone(), this.z.clone(), this.t.clone());
  }

  @Override
  public final String toString() {
    // The output order is X : Y : T : Z.
    return new StringBuilder("(").append(this.x).append(" : ").append(this.y).append(" : ").append(this.t).append(" : ").append(this.z).append(")").toString();
  }

  @Override
  public final CoordinateState copy() {
    return this.clone();
  }

}
