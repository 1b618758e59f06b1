/*
 * Holds a curve point as a plain pair of field elements x and y with no denominator, and reports
 * itself as already scaled. Equality, hashing and copying all work on these two elements.
 */
package iaik.security.ec.math.curve;

import iaik.security.ec.math.field.GenericFieldElement;

/**
 * Affine coordinates.
 * 
 *
 */
final class AffineCoordinate implements Coordinate {

  GenericFieldElement x;

  GenericFieldElement y;

  /**
   * Create a new AffineCoordinate from <code>x</code> and <code>y</code>.
   */
  public AffineCoordinate(GenericFieldElement x, GenericFieldElement y) {
    super();
    this.x = x;
    this.y = y;
  }

  @Override
  public final GenericFieldElement getX() {
    return this.x;
  }

  @Override
  public final GenericFieldElement getY() {
    return this.y;
  }

  @Override
  public final boolean isScaled() {
    return true;
  }

  @Override
  public final boolean equals(Object obj) {
    if (obj == this) {
      return true;
    }
    if (!(obj instanceof AffineCoordinate)) {
      return false;
    }

    AffineCoordinate other = (AffineCoordinate) obj;

    if (this.x.equals(other.x) && this.y.equals(other.y)) {
      return true;
    }

    return false;
  }
  
  @Override public final int hashCode() {
    // Adds the hash of y, shifted left by 24 bits, to the hash of x; overflow just wraps, and
    // equal coordinates still get equal hashes.
    return (this.y.hashCode() << 24) + this.x.hashCode();
  }

  @Override
  public final GenericFieldElement getDenominator() {
    // The affine form carries no denominator, so callers get null here.
    return null;
  }

  @Override
  public final String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("(").append(this.x).append(", ").append(this.y).append(")");
    return builder.toString();
  }

  private AffineCoordinate copy() {
    // Both elements are cloned, so changes to the copy do not reach this coordinate.
    AffineCoordinate newCoord = new AffineCoordinate(this.x.clone(), this.y.clone());
    return newCoord;
  }

  @Override
  public final Object clone() throws CloneNotSupportedException {
    return copy();
  }

  @Override
  public final Coordinate cloneCoordinate() {
    return copy();
  }

}
