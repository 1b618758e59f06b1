package iaik.security.ec.math.curve;

import iaik.security.ec.math.field.GenericFieldElement;

import java.util.Arrays;

/**
 * <p>
 * This implementation of the Coordinate interface represents points by the
 * projective x-coordinate (X : Z) with x = X/Z. The y-coordinate is not stored.
 * </p>
 * 
 * @see iaik.security.ec.math.curve.Coordinate
 */
final class ProjectiveCoordinate implements Coordinate {
	/**
	 * <p>
	 * The denominator Z of the projective coordinate.
	 * </p>
	 */
	GenericFieldElement denominator;

	/**
	 * <p>
	 * The numerator X of the projective coordinate.
	 * </p> 
	 */
	GenericFieldElement numerator;

	/**
	 * <p>
	 * Creates a new projective coordinate from a numerator and a denominator.
	 * </p>
	 * 
	 * @param numerator
	 *            the projective coordinate numerator
	 * @param denominator
	 *            the projective coordinate denominator
	 */
	public ProjectiveCoordinate(GenericFieldElement numerator, GenericFieldElement denominator) {
		this.numerator = numerator;
		this.denominator = denominator;
	}

	/**
	 * <p>
	 * Creates a new projective coordinate from a numerator. The denominator is
	 * set to one.
	 * </p>
	 * 
	 * @param numerator
	 *            the projective coordinate numerator
	 */
	public ProjectiveCoordinate(GenericFieldElement numerator) {
		this(numerator, numerator.getField().getOne());
	}

	/**
	 * Returns the numerator of this coordinate's affine x-value.
	 * 
	 * @return the numerator of x
	 */
	@Override
	public final GenericFieldElement getX() {
		return numerator;
	}

	/**
	 * Returns the zero element of the x field element's field, since the
	 * y-value is not stored.
	 * 
	 * @return the zero of x's field
	 */
	@Override
	public final GenericFieldElement getY() {
		// Zero is returned because no y-value is stored; callers must not read it as a real y.
		return numerator.getField().getZero();
	}

	/**
	 * <p>
	 * Returns whether this coordinate's denominator is one.
	 * </p>
	 * 
	 * @return whether this coordinate's denominator's value equals one
	 */
	@Override
	public final boolean isScaled() {
		return denominator.isOne();
	}

	private ProjectiveCoordinate copy() {
		return new ProjectiveCoordinate(numerator.clone(), denominator.clone());
	}

	@Override
	public final boolean equals(Object other) {
		if (other == this)
			return true;

		if (!(other instanceof ProjectiveCoordinate)) 
			return false;

		final ProjectiveCoordinate coords = (ProjectiveCoordinate) other;

		// compare X1/Z1 with X2/Z2 by cross-multiplication
		return this.numerator.multiplyOutOfPlace(coords.denominator).equals(
				coords.numerator.multiplyOutOfPlace(this.denominator));

	}

	/**
	 * Returns this coordinate's hashcode computed from its fields.
	 * 
	 * @return the hashcode for (numerator, denominator)
	 * 
	 */
	@Override
	public final int hashCode() {
		// This hash uses the raw components, so equal points with different Z may hash
		// differently.
		return Arrays.hashCode(new Object[] { numerator, denominator });
	}

	/**
	 * <p>
	 * Returns a String representative for this projective coordinate. The String
	 * is a tuple {@code (X : Z)}.
	 * </p>
	 */
	@Override
	public final String toString() {
		StringBuilder str = new StringBuilder("(").append(numerator);
		str.append(" : ").append(denominator).append(")");
		return str.toString();
	}

	/**
	 * <p>
	 * Returns the field element representing the z value of this projective
	 * coordinate.
	 * </p>
	 * 
	 * @return the denominator of this coordinate, Z
	 * 
	 */
	@Override
	public final GenericFieldElement getDenominator() {
		return denominator;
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
