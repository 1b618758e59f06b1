package iaik.security.ec.math.curve;

import iaik.security.ec.math.field.GenericFieldElement;

import java.util.Arrays;

/**
 * <p>
 * This implementation of the Coordinate interface represents points using
 * Jacobian coordinates. The relation to affine coordinates is: x=X/(Z²); y =
 * Y/(Z³).
 * </p>
 */
@SuppressWarnings("serial")
class JacobianCoordinate extends CoordinateState {
	/**
	 * <p>
	 * Creates a new jacobian coordinate from three jacobian elements.
	 * </p>
	 * 
	 * @param x
	 *            the jacobian x coordinate
	 * @param y
	 *            the jacobian y coordinate
	 * @param z
	 *            the jacobian z coordinate, denominator
	 */
	public JacobianCoordinate(GenericFieldElement x, GenericFieldElement y, GenericFieldElement z) {
		super(x, y, z);
	}

	/**
	 * <p>
	 * Creates a new jacobian coordinate from two jacobian elements.
	 * </p>
	 * 
	 * @param x
	 *            the jacobian x coordinate
	 * @param y
	 *            the jacobian y coordinate
	 */
	public JacobianCoordinate(GenericFieldElement x, GenericFieldElement y) {
		super(x, y, x.getField().getOne());
	}

	@Override
	public int hashCode() {
		// Equal points may have different projective forms, so the affine x = X/Z² is hashed.
		if (z.isZero()) {
			return 0;
		}
		return x.multiplyOutOfPlace(z.squareOutOfPlace().invert()).hashCode();
	}

	/**
	 * <p>
	 * Returns a new jacobian coordinate copying all the internal elements.
	 * </p>
	 * 
	 * @return the clone coordinate
	 */
	public JacobianCoordinate copyJacobian() {
		return new JacobianCoordinate(x.clone(), y.clone(), z.clone());
	}

	@Override
	public boolean equals(Object other) {
		// fail fast strategy
		if (other == this)
			return true;

		// A non-Jacobian argument throws ClassCastException, and null throws NullPointerException,
		// instead of returning false.
		final JacobianCoordinate coords = (JacobianCoordinate) other;

		// we compare x
		final GenericFieldElement z1squared = this.z.squareOutOfPlace();
		final GenericFieldElement z2squared = coords.z.squareOutOfPlace();
		// x = X/Z², so X1·Z2² is compared with X2·Z1².
		boolean equalx = this.x.multiplyOutOfPlace(z2squared).equals(coords.x.multiplyOutOfPlace(z1squared));
		if (!equalx)
			return false;

		// in case both coordinates agree with the first coordinate
		// we compare y
		final GenericFieldElement z1cubed = z1squared.multiply(this.z);
		final GenericFieldElement z2cubed = z2squared.multiply(coords.z);
		// y = Y/Z³, so Y1·Z2³ is compared with Y2·Z1³.
		final GenericFieldElement left = z2cubed.multiply(this.y);
		final GenericFieldElement right = z1cubed.multiply(coords.y);

		equalx = left.equals(right);

		return equalx;
	}

	/**
	 * <p>
	 * Returns Z².
	 * </p>
	 * 
	 * @return Z²
	 */
	@Override
	public GenericFieldElement getDenominator() {
		// A new Z² is computed on every call.
		return super.z.squareOutOfPlace();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public CoordinateState copy() {
		return copyJacobian();
	}

	@Override
	public Coordinate cloneCoordinate() {
		return copyJacobian();
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return copyJacobian();
	}
}
