package iaik.security.ec.math.curve;

import iaik.security.ec.math.field.BinaryFieldElement;

/**
 * Storage class for EC points over a binary field represented by the 4 projective coordinates X:Y:Z:T.
 */
final class ExtendedPoint extends BinaryProjectiveCoordinate {

  /** The fourth coordinate T */
  BinaryFieldElement tCoordinate;

  /**
   * Create a new instance from the given projective coordinates.
   *
   * @param xCoord the X coordinate
   * @param yCoord the Y coordinate
   * @param zCoord the Z coordinate
   * @param tCoord the T coordinate
   */
  ExtendedPoint(BinaryFieldElement xCoord, BinaryFieldElement yCoord,
                BinaryFieldElement zCoord, BinaryFieldElement tCoord) {
    super(xCoord, yCoord, zCoord);
    this.tCoordinate = tCoord;
  }


  /**
   * Create a new instance as (xCoord : yCoord : 1 : 1).
   */
  ExtendedPoint(BinaryFieldElement xCoord, BinaryFieldElement yCoord) {
    // Z and T both start as the field's one, so the affine pair is stored as it is.
    this(xCoord, yCoord, xCoord.getField().getOne(), xCoord.getField().getOne());
  }


  @Override
  public final String toString() {
    return new StringBuilder("(").append(this.x).append(" : ").append(this.y).append(" : ").append(this.z).append(" : ").append(this.tCoordinate).append(")").toString();
  }


  @Override
  public final boolean equals(Object obj) {
    if (obj == this) {
      return true;
    } else if (obj == null || obj.getClass() != ExtendedPoint.class) {
      return false;
    } else {
      // compare X/Z and T/Y by cross-multiplication
      ExtendedPoint other = (ExtendedPoint) obj;

      BinaryFieldElement lhs;
      BinaryFieldElement rhs;

      // Cross-multiplying compares X/Z without inverting either Z, so two scalings of the same
      // point compare equal.
      lhs = (BinaryFieldElement) this.x.multiplyOutOfPlace(other.z);
      rhs = (BinaryFieldElement) other.x.multiplyOutOfPlace(this.z);

      if (!lhs.equals(rhs)) {
        return false;
      }

      // The T/Y ratios are compared the same way, also without an inversion.
      lhs = other.tCoordinate;
      lhs = lhs.multiplyOutOfPlace(this.y);
      rhs = this.tCoordinate;
      rhs = rhs.multiplyOutOfPlace(other.y);
      if (!lhs.equals(rhs)) {
        return false;
      }
    }

    return true;
  }


  @Override
  public final BinaryProjectiveCoordinate copyBinary() {
    return this.duplicate();
  }


  @Override
  public final CoordinateState copy() {
    return this.duplicate();
  }


  @Override
  public final Coordinate clone() {
    return this.duplicate();
  }


  /**
   * Create a separate clone of this instance.
   *
   * @return a clone of this instance
   */
  private ExtendedPoint duplicate() {
    // Each coordinate goes through its own clone call rather than being shared with the new point.
    return new ExtendedPoint((BinaryFieldElement) this.x.clone(),
                             (BinaryFieldElement) this.y.clone(),
                             (BinaryFieldElement) this.z.clone(),
                             this.tCoordinate.clone());
  }

}
