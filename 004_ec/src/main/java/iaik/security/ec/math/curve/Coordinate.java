package iaik.security.ec.math.curve;

import iaik.security.ec.math.field.GenericFieldElement;

/**
 * The coordinates of a point in one of the coordinate systems of a curve.
 */
public interface Coordinate extends Cloneable {

  GenericFieldElement getX();

  GenericFieldElement getY();

  /** The denominator (Z for projective forms, one for affine coordinates). */
  GenericFieldElement getDenominator();

  /** Whether the denominator is one, so that X and Y are the affine coordinates. */
  boolean isScaled();

  /** A deep copy. */
  Coordinate cloneCoordinate();
}
