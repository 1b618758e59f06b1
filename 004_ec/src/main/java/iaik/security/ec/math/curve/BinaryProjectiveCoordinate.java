package iaik.security.ec.math.curve;

import iaik.security.ec.math.field.BinaryFieldElement;
import iaik.security.ec.math.field.GenericFieldElement;

import java.util.Arrays;

/**
 * <p>
 * This implementation of the Coordinate interface represents points on
 * curves over a binary field using projective coordinates. The relation to
 * affine coordinates is: x=X/Z; y = Y/(Z²).
 * </p>
 */
@SuppressWarnings("serial")
class BinaryProjectiveCoordinate extends CoordinateState {

	/**
	 * <p>
	 * Creates a new projective coordinate from three binary field elements.
	 * </p>
	 * 
	 * @param x
	 *            the projective x coordinate
	 * @param y
	 *            the projective y coordinate
	 * @param z
	 *            the projective z coordinate, denominator
	 */
	public BinaryProjectiveCoordinate(BinaryFieldElement x, BinaryFieldElement y, BinaryFieldElement z) {
		super(x, y, z);
	}

	/**
	 * <p>
	 * Creates a new projective coordinate from two binary field elements.
	 * </p>
	 * 
	 * @param x
	 *            the projective x coordinate
	 * @param y
	 *            the projective y coordinate
	 */
	public BinaryProjectiveCoordinate(BinaryFieldElement x, BinaryFieldElement y) {
		super(x, y, x.getField().getOne());
	}

	/**
	 * <p>
	 * Returns this coordinate's {@code y} field component element's clone.
	 * </p>
	 * 
	 * @return this coordinate's embedded y field element
	 */
	public final BinaryFieldElement copyY() {
		return ((BinaryFieldElement) this.y).clone();
	}

	@Override
	public int hashCode() {
		// equals compares projectively (X/Z, Y/Z²), so the affine x = X/Z is hashed.
		if (z.isZero()) {
			return 0;
		}
		return x.multiplyOutOfPlace(z.clone().invert()).hashCode();
	}

	@Override
	public boolean equals(Object other) {
		// fail fast strategy
		if (other == this)
			return true;

		// Any other class throws ClassCastException instead of returning false.
		final BinaryProjectiveCoordinate coords = (BinaryProjectiveCoordinate) other;

		// we compare x first: X1*Z2 == X2*Z1
		final GenericFieldElement x2 = coords.x;
		// x = X/Z, so X1·Z2 is compared with X2·Z1.
		boolean equalx = this.x.multiplyOutOfPlace(coords.z).equals(x2.multiplyOutOfPlace(this.z));
		if (!equalx)
			return false;

		// then we compare y: Y1*Z2² == Y2*Z1²
		final GenericFieldElement z1squared = this.z.squareOutOfPlace();
		final GenericFieldElement z2squared = coords.z.squareOutOfPlace();
		// y = Y/Z², so Y1·Z2² is compared with Y2·Z1².
		final GenericFieldElement left = z2squared.multiply(this.y);
		final GenericFieldElement right = z1squared.multiply(coords.y);
		equalx = left.equals(right);

		return equalx;
	}

	/**
	 * Returns a new coordinate copying all the internal elements.
	 */
	public BinaryProjectiveCoordinate copyBinary() {
		return new BinaryProjectiveCoordinate(
				(BinaryFieldElement) this.x.clone(), 
				(BinaryFieldElement) this.y.clone(), 
				(BinaryFieldElement) this.z.clone()			);
	}

	@Override
	public final GenericFieldElement getZ() {
		// The getters return clones, so callers can change the results without altering this
		// coordinate.
		return ((BinaryFieldElement) z).clone();
	}
	
	
	@Override
	public GenericFieldElement getY() {
		return copyY();
	}

	@Override
	public GenericFieldElement getX() {
		return ((BinaryFieldElement) x).clone();
	}

	@Override
	public GenericFieldElement getDenominator() {
		// Returns null, unlike the other coordinate types.
		return null;
	}


	@Override
	public CoordinateState copy() {
		return copyBinary();
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return copyBinary();
	}

	@Override
	public Coordinate cloneCoordinate() {
		return copyBinary();
	}
}
