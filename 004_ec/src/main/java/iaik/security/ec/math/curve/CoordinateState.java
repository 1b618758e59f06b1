package iaik.security.ec.math.curve;

import iaik.security.ec.math.field.GenericFieldElement;

import java.util.Arrays;

/**
 * This class contains the state of a coordinate.
 */
class CoordinateState implements Coordinate {

	/**
	 * The x coordinate.
	 */
	GenericFieldElement x;

	/**
	 * The y coordinate.
	 */
	GenericFieldElement y;

	/**
	 * The z coordinate.
	 */
	GenericFieldElement z;

	/**
	 * CTOR
	 * 
	 * @param x  the x coordinate
	 * @param y  the y coordinate
	 * @param z  the z coordinate
	 */
	public CoordinateState(GenericFieldElement x, GenericFieldElement y, GenericFieldElement z) {
		super();

		this.x = x;
		this.y = y;
		this.z = z;
	}

	/**
	 * CTOR for affine representation of this coordinate.
	 * 
	 * @param x  x coordinate
	 * @param y  y coordinate
	 */
	public CoordinateState(final GenericFieldElement x, final GenericFieldElement y) {
		// Z is set to one of x's field, so x must not be null.
		this(x, y, x.getField().getOne());
	}

	/**
	 * @return the x
	 */
	@Override
	public GenericFieldElement getX() {
		return this.x;
	}

	/**
	 * @return the y
	 */
	@Override
	public GenericFieldElement getY() {
		return this.y;
	}

	/**
	 * @return the z
	 */
	public GenericFieldElement getZ() {
		return this.z;
	}

	@Override
	public boolean isScaled() {
		// A coordinate counts as scaled exactly when Z is one.
		return this.z.isOne();
	}

	@Override
	public GenericFieldElement getDenominator() {
		return this.z;
	}

	public CoordinateState copy() {
		// Each element is cloned, so later in-place changes to the copy do not reach this
		// coordinate.
		return new CoordinateState(this.x.clone(), this.y.clone(), this.z.clone());
	}

	@Override
	public Coordinate cloneCoordinate() {
		return copy();
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return copy();
	}

	@Override
	public boolean equals(final Object obj) {
		if (obj == this) {
      return true;
	  }
		if (!(obj instanceof CoordinateState)) {
			return false;
		}

		final CoordinateState coord = (CoordinateState) obj;
		GenericFieldElement v1, v2;

		// Cross-multiplication compares X1*Z2 with X2*Z1, and likewise Y, without any inversion.
		v1 = this.x.multiplyOutOfPlace(coord.z);
		v2 = coord.x.multiplyOutOfPlace(this.z);
		if (!v1.equals(v2)) {
			return false;
		}

		v1 = this.y.multiplyOutOfPlace(coord.z);
		v2 = coord.y.multiplyOutOfPlace(this.z);
		if (!v1.equals(v2)) {
			return false;
		}
	  return true;
  }

	@Override
  public int hashCode() {
	  return Arrays.hashCode(new Object[] { this.x, this.y, this.z });
  }

	@Override
	public String toString() {
		return new StringBuilder().append("(").append(this.x).append(" : ").append(this.y).append(" : ").append(this.z)
		    .append(")").toString();
	}
}
