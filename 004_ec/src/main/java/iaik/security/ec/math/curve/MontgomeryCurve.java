/*
 * Implements x-only arithmetic on a Montgomery curve b*y^2 = x^3 + a*x^2 + x over a prime field.
 * Points are held as projective (X : Z) pairs with no y, and Z zero marks the neutral point.
 * Doubling, scaled doubling and the ladder step computeCoordinates all use the pair form. General
 * addition, simultaneous multiplication with a precomputed point and y recovery throw instead. The
 * constructor precomputes 1/b for isOnCurve and (a+2)/4 for doubling and the ladder step.
 */
package iaik.security.ec.math.curve;

import iaik.security.ec.common.Constants;
import iaik.security.ec.errorhandling.IllegalArithmeticalOperationException;
import iaik.security.ec.math.field.AbstractPrimeField;
import iaik.security.ec.math.field.GenericFieldElement;
import iaik.security.ec.math.field.PrimeFieldElement;

import java.math.BigInteger;

/**
 * A Montgomery curve.
 */
class MontgomeryCurve extends PrimeFieldCurve {

	/**
	 * Inverse of b.
	 */
	private final PrimeFieldElement bInverse;

	/**
	 * (a + 2) / 4
	 */
	private final PrimeFieldElement aPlusTwoOverFour;

	/**
	 * Create a Montgomery curve.
	 * 
	 * @param field
	 *            the underlying field
	 * @param coefficientA
	 *            the coefficient a
	 * @param coefficientB
	 *            the coefficient b
	 * @param order
	 *            the order
	 * @param coordinate
	 *            the coordinate to use
	 */
	MontgomeryCurve(final AbstractPrimeField field, PrimeFieldElement coefficientA,
	    PrimeFieldElement coefficientB, BigInteger order, Coordinate coordinate) {
		super(field, coefficientA, coefficientB, order, coordinate);

		final PrimeFieldElement two = field.newElement(Constants.BIG_2);
		// a = 2 or -2 makes a^2 - 4 zero, which gives a singular curve; b = 0 is refused below for
		// the same reason.
		if (coefficientA.equals(two) || coefficientA.negateOutOfPlace().equals(two)) {
			throw new IllegalArgumentException("a must not be 2 or -2");
		}
		
		if (coefficientB.isZero()) {
			throw new IllegalArgumentException("b must not be 0");
		}
		
		// bInverse lets isOnCurve divide by b with a single multiplication.
		this.bInverse = coefficientB.invert();
		
		// (2 + a)/4 is formed by two halvings, e.g. a = 6 gives 8/4 = 2; two is not used again
		// after add changes it.
		this.aPlusTwoOverFour = two.add(coefficientA).divideBy2().divideBy2();
	}

	@Override
	public void precompute(final ECPoint P) {
		// Only the simultaneous multiplier is prepared; the flag records that this ran.
		getSimultaneousMultiplier().precompute(P);
		this.precomputed = true;
	}

	@Override
	public ECPoint multiplySimultaneouslyWithPrecomputedPoint(BigInteger scalarP, ECPoint Q,
	    BigInteger scalarQ) {
		throw new UnsupportedOperationException("multiplySimultaneouslyWithPrecomputedPoint is not available.");
	}

	@Override
	public ECPoint addPoint(final ECPoint P, final ECPoint Q) {
		// With only x kept, P + Q can't be formed without x(P - Q), so this method and the next
		// one throw.
		throw new UnsupportedOperationException("addPoint is not available.");
	}

	@Override
	public ECPoint mixedAddPoint(final ECPoint P, final ECPoint Q) {
		throw new UnsupportedOperationException("mixedAddPoint is not available.");
	}

	@Override
	public ECPoint scaledAddPoint(ECPoint P, ECPoint Q) {
		throw new UnsupportedOperationException("scaledAddPoint is not available.");
	}

	/**
	 * Doubling in (X : Z) form:
	 * X2 = (X+Z)^2*(X-Z)^2, Z2 = S*((X-Z)^2+((a+2)/4)*S) with S = (X+Z)^2-(X-Z)^2.
	 * X2 and Z2 are stored in the point; the neutral point is returned if Z2 is zero.
	 */
	@Override
	public ECPoint doublePoint(final ECPoint P) {
		// The coordinate fields are replaced, so P itself becomes 2P.
		final ProjectiveCoordinate coord = (ProjectiveCoordinate) P.coordinate;
		final GenericFieldElement x1 = coord.numerator;
		final GenericFieldElement z1 = coord.denominator;
		
		GenericFieldElement X1Z1 = x1.addOutOfPlace(z1);
		final GenericFieldElement X1Z1_square = X1Z1.square();
		
		// subtract works in place on x1, the old numerator, so X + Z must be taken out of place
		// before this line.
		final GenericFieldElement X1mZ1 = x1.subtract(z1);
		final GenericFieldElement X1mZ1_square = X1mZ1.square();
		
		// S = (X+Z)^2 - (X-Z)^2 = 4XZ is taken out of place because the following multiply changes
		// X1Z1_square into X2.
		final GenericFieldElement subtern = X1Z1_square.subtractOutOfPlace(X1mZ1_square);
		final GenericFieldElement x2 = X1Z1_square.multiply(X1mZ1_square);

		// Z2
		final PrimeFieldElement z2 = this.aPlusTwoOverFour.multiplyOutOfPlace(subtern).add(X1mZ1_square)
		    .multiply(subtern);

		// A zero Z2 means 2P is neutral, e.g. X = 0, Z = 1: (X+Z)^2 = (X-Z)^2 = 1, so S = 0 and Z2
		// = 0.
		if (z2.isZero())
			return getNeutralPoint();
		
		coord.numerator = x2;
		coord.denominator = z2;
		
		return P;
	}

	@Override
	public ECPoint scaledDoublePoint(ECPoint P) {
		// P must already be scaled (Z = 1), since only X is read; x(2P) = (x^2 - 1)^2 / (4x(x^2 +
		// a x + 1)).
		final ProjectiveCoordinate z1z2 = (ProjectiveCoordinate) P.coordinate;
		final PrimeFieldElement x1 = (PrimeFieldElement) z1z2.numerator;

		// The first factor uses x1Sq out of place before the second factor's add changes x1Sq in
		// place, so this order is needed.
		final PrimeFieldElement x1Sq = x1.squareOutOfPlace();

		// (x^2 - 1)^2
		final PrimeFieldElement part1 = x1Sq.subtractOutOfPlace(this.primeField.getOne()).square();
		
		// x^2 + a*x + 1
		final PrimeFieldElement part2 = x1Sq.add(x1.multiplyOutOfPlace(this.coefficientA)).add(this.primeField.getOne());

		// 4*x*(x^2 + a*x + 1)
		final PrimeFieldElement denominator = this.primeField.multiplyByPowerOf2(x1, 2).multiply(part2);

		// The denominator is zero when x = 0 or x^2 + a x + 1 = 0, and then 2P is the neutral
		// point.
		if (denominator.isZero())
			return getNeutralPoint();

		z1z2.numerator = part1;
		z1z2.denominator = denominator;
		
		return P;
	}

	@Override
	final void computeCoordinates(final GenericFieldElement z0,
	    final GenericFieldElement x1, final GenericFieldElement z1,
	    final GenericFieldElement x2, final GenericFieldElement z2,
	    final GenericFieldElement[] coordinateArray) {
		// With z0 the affine x of the difference of (x1 : z1) and (x2 : z2), slots 0-1 get 2*(x1 :
		// z1) and slots 2-3 get their sum.
		final GenericFieldElement x2_plus_z2 = x1.addOutOfPlace(z1);
		final GenericFieldElement xz_square_1 = x2_plus_z2.squareOutOfPlace();
		
		final GenericFieldElement x2_minus_z2 = x1.subtractOutOfPlace(z1);
		final GenericFieldElement xz_square_2 = x2_minus_z2.squareOutOfPlace();
		
		final GenericFieldElement st = xz_square_1.subtractOutOfPlace(xz_square_2);
		
		final GenericFieldElement t1 = x2.addOutOfPlace(z2);
		final GenericFieldElement t2 = x2.subtractOutOfPlace(z2);
		
		// t1 and t2 are fresh values, so the in-place multiplies leave x2 and z2 intact; x1 and z1
		// are only read out of place.
		GenericFieldElement xpzx1z1 = t1.multiply(x2_minus_z2);
		GenericFieldElement xmzx1z1 = t2.multiply(x2_plus_z2);

		final GenericFieldElement ppxpdm = xmzx1z1.addOutOfPlace(xpzx1z1).square();
		// The sum is squared out of place on the line above, because this subtract then changes
		// xmzx1z1 in place.
		final GenericFieldElement ssxmdp = xmzx1z1.subtract(xpzx1z1).square().multiply(z0);

		final GenericFieldElement dssxssp = xz_square_1.multiply(xz_square_2);

		// st is next multiplied in place by (a+2)/4, so tmp keeps S for Z = S*((x1-z1)^2 + a24*S);
		// xz_square_2 was already used in slot 0.
		final GenericFieldElement tmp = st.clone();
		final GenericFieldElement dssxta24p = xz_square_2.add(st.multiply(this.aPlusTwoOverFour));
		final GenericFieldElement dststa24p = tmp.multiply(dssxta24p);
		coordinateArray[0] = dssxssp;
		coordinateArray[1] = dststa24p;
		coordinateArray[2] = ppxpdm;
		coordinateArray[3] = ssxmdp;
	}

	@Override
	public ECPoint negatePoint(final ECPoint P) {
		// P and -P share an x-coordinate, so the pair is unchanged.
		return P;
	}

	@Override
	public ECPoint scalePoint(final ECPoint P) {
		final ProjectiveCoordinate zz = (ProjectiveCoordinate) P.coordinate;
		// Z of one is already scaled and Z of zero has no inverse, so both cases return P
		// unchanged.
		if (!zz.denominator.isOne() && !zz.denominator.isZero()) {
			final GenericFieldElement zInverse = zz.denominator.invert();

			return normalizePoint(P, zInverse);
		}

		return P;
	}

	@Override
	final ECPoint normalizePoint(final ECPoint P, final GenericFieldElement scalar) {
		final ProjectiveCoordinate zz = (ProjectiveCoordinate) P.coordinate;
		// numerator is multiplied in place by the scalar, such as 1/Z from scalePoint, to give
		// affine x; Z then becomes one.
		zz.numerator = zz.numerator.multiply(scalar);
		zz.denominator = this.primeField.getOne();
		
		return P;
	}

	@Override
	public boolean isNeutralPoint(final ECPoint P) {
		// Any pair with Z zero counts as neutral, whatever X holds.
		return ((ProjectiveCoordinate) P.coordinate).denominator.isZero();
	}

	@Override
	boolean isOnCurve(final Coordinate coord) {
		final ProjectiveCoordinate coordinate = (ProjectiveCoordinate) coord;
		final PrimeFieldElement x = (PrimeFieldElement) coordinate.numerator;
		final PrimeFieldElement z = (PrimeFieldElement) coordinate.denominator;

		// The neutral point counts as lying on the curve.
		if (z.isZero()) {
			return true;
		}

		// Computes (x^3/z + a x^2 + x z)/b; for z = 1 this is (x^3 + a x^2 + x)/b, which must
		// equal y^2 for some y.
		PrimeFieldElement innerProd = x.squareOutOfPlace();
		PrimeFieldElement value = innerProd.multiplyOutOfPlace(x).divide(z);

		innerProd = innerProd.multiply(this.coefficientA);
		value = value.add(innerProd);
		innerProd = x.multiplyOutOfPlace(z);
		value = value.add(innerProd);

		value.multiply(this.bInverse);

		// A square, or zero for a point of order two, is accepted.
		if (value.getQuadraticCharacter() >= 0) {
			return true;
		}
		return false;
	}

	/**
	 * Return the neutral coordinate in projective notation (0:0).
	 * 
	 * @return the neutral coordinate
	 */
	@Override
	final Coordinate getNeutralCoordinate() {
		// (0 : 0) has Z zero, so isNeutralPoint accepts it.
		return new ProjectiveCoordinate(this.primeField.getZero(), this.primeField.getZero());
	}

	@Override
	final Coordinate toCoordinate(java.security.spec.ECPoint p) {
		if (p == null) {
			return getNeutralCoordinate();
		}
		final BigInteger x = p.getAffineX();

		// Only the affine x is kept and y is never read; a null x gives the neutral point.
		if (x != null) {
			final PrimeFieldElement xElem = this.primeField.newElement(x);
			return new ProjectiveCoordinate(xElem);
		}
		return getNeutralCoordinate();
	}

	@Override
	public ECPoint getPoint(final GenericFieldElement x) {
		return new ECPoint(this, new ProjectiveCoordinate(x));
	}

	@Override
	public ECPoint getPoint(final GenericFieldElement x, final int yBit) {
		// only the x-coordinate is represented, so yBit is ignored
		return getPoint(x);
	}

	@Override
	public boolean equals(final Object other) {
		if (other == this) {
			return true;
		}
		if (!(other instanceof MontgomeryCurve)) {
			return false;
		}
		final MontgomeryCurve that_curve = (MontgomeryCurve) other;
		// Two curves are equal on field, a and b alone; order and coordinate are not compared.
		if (this.primeField.equals(that_curve.primeField) && (this.coefficientA.equals(that_curve.coefficientA))
		    && (this.coefficientB.equals(that_curve.coefficientB))) {
			return true;
		}
		return false;
	}

	@Override
	final GenericFieldElement findY(GenericFieldElement x) {
		// y recovery is not done on this x-only curve, so both findY variants throw.
		throw new IllegalArithmeticalOperationException("Not implemented!");
	}

	@Override
	final GenericFieldElement findYWithBit(GenericFieldElement x, int yBit) {
		throw new IllegalArithmeticalOperationException("Not implemented!");
	}

	@Override
	final Coordinate createCoordinate(GenericFieldElement x, GenericFieldElement y) {
		// y is dropped; the coordinate is built from x alone.
		return new ProjectiveCoordinate(x);
	}
	
	@Override
	final PointCompressorDecompressor createCodec() {
    return new UncompressedPointCodec(this);
  }
}
