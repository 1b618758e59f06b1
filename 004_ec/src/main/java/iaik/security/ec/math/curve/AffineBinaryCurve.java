/*
 * Implements group arithmetic on the binary curve y^2 + xy = x^3 + ax^2 + b in affine coordinates,
 * with a null coordinate standing for the neutral point. Addition, doubling and negation overwrite
 * the first point's coordinate and return that same point. The mixed and scaled variants delegate
 * to the plain ones, and normalization returns the point as is, since affine points need no
 * rescaling.
 */
package iaik.security.ec.math.curve;

import iaik.security.ec.math.common.PrecomputationData;
import iaik.security.ec.math.field.BinaryField;
import iaik.security.ec.math.field.BinaryFieldElement;
import iaik.security.ec.math.field.GenericFieldElement;

import java.math.BigInteger;
import java.util.Arrays;

class AffineBinaryCurve extends AbstractBinaryCurve {
	private AffineBinaryCurve(BinaryField field, BinaryFieldElement curveA, BinaryFieldElement curveB, BigInteger order, AffineCoordinate generator) {
		super(field, curveA, curveB, order, generator);
	}

	AffineBinaryCurve(BinaryField field, BigInteger curveA, BigInteger curveB, BigInteger order, AffineCoordinate generator) {
		this(field, field.newElement(curveA), field.newElement(curveB), order, generator);
	}

	@Override
	public ECPoint addPoint(ECPoint p, ECPoint q) {
		if (q.isNeutralPoint()) {
			return p;
		}
		if (p.isNeutralPoint()) {
			p.coordinate = q.getCoordinate();
			return p;
		}
		AffineCoordinate coord1 = (AffineCoordinate) p.coordinate;
		AffineCoordinate coord2 = (AffineCoordinate) q.coordinate;
		// The same point or the same coordinate object means doubling, since the chord slope would
		// divide by x1 + x2 = 0.
		if (p != q && coord1 != coord2) {
			BinaryFieldElement x1 = (BinaryFieldElement) coord1.x;
			BinaryFieldElement y1 = (BinaryFieldElement) coord1.y;
			BinaryFieldElement x2 = (BinaryFieldElement) coord2.x;
			BinaryFieldElement y2 = (BinaryFieldElement) coord2.y;
			// Equal x means q is p or its negative (x, x + y): equal y doubles, anything else
			// gives neutral. A point with x = 0 is its own negative, so it also goes to neutral.
			if (x1.equals(x2)) {
				if (y1.equals(y2) && !x1.isZero()) {
					p.coordinate = doubleAffine(coord1);
					return p;
				} else {
					return p.setNeutralPoint();
				}
			}
			// lambda = (y1 + y2) / (x1 + x2)
			x2 = x2.addOutOfPlace(x1);
			// The out-of-place sums leave q's coordinate unchanged. After the division, y2 holds
			// lambda and x2 holds x1 + x2, so x3 = lambda^2 + lambda + x1 + x2 + a.
			y2 = y2.addOutOfPlace(y1);
			y2 = y2.divide(x2);
			BinaryFieldElement x3 = y2.squareOutOfPlace();
			x3.add(y2);
			x3.add(x2, false);
			x3.add(this.curveA);
			// This computes y3 = lambda(x1 + x3) + x3 + y1. x1 is overwritten in place here, which
			// does no harm because coord1.x is replaced below.
			BinaryFieldElement y3 = x1.add(x3);
			y3.multiply(y2);
			y3.add(x3);
			y3.add(y1, false);
			coord1.x = x3;
			coord1.y = y3;
		} else {
			p.coordinate = doubleAffine(coord1);
		}
		return p;
	}

	@Override
	public ECPoint mixedAddPoint(ECPoint p, ECPoint q) {
		return addPoint(p, q);
	}

	@Override
	public ECPoint scaledAddPoint(ECPoint p, ECPoint q) {
		return addPoint(p, q);
	}

	@Override
	public ECPoint doublePoint(ECPoint p) {
		if (p.isNeutralPoint()) {
			return p;
		}
		p.coordinate = doubleAffine((AffineCoordinate) p.coordinate);
		return p;
	}

	@Override
	public ECPoint scaledDoublePoint(ECPoint p) {
		return doublePoint(p);
	}

	/**
	 * Uses lambda = x + y/x, then x' = lambda^2 + lambda + a and y' = lambda(x + x') + x' + y, and
	 * stores them back into the same coordinate object. y is cloned before dividing so it survives
	 * for the last term. A point with x = 0 doubles to neutral, returned as null.
	 */
	private AffineCoordinate doubleAffine(AffineCoordinate coord) {
		BinaryFieldElement x = (BinaryFieldElement) coord.x;
		if (x.isZero()) {
			return null;
		}
		BinaryFieldElement y = (BinaryFieldElement) coord.y;
		// lambda = x + y / x
		BinaryFieldElement t = y.clone().divide(x);
		BinaryFieldElement s = t.add(x);
		BinaryFieldElement rx = s.squareOutOfPlace();
		rx.add(s);
		rx.add(this.curveA);
		BinaryFieldElement ry = x.add(rx);
		ry.multiply(s);
		ry.add(rx);
		ry.add(y, false);
		coord.x = rx;
		coord.y = ry;
		return coord;
	}

	@Override
	public ECPoint negatePoint(ECPoint p) {
		if (p.isNeutralPoint()) {
			return p;
		}
		AffineCoordinate coord = (AffineCoordinate) p.coordinate;
		// In characteristic 2, -(x, y) is (x, x + y).
		coord.y = coord.y.add(coord.x);
		return p;
	}

	@Override
	public boolean isNeutralPoint(ECPoint point) {
		return point.coordinate == null ? true : false;
	}

	@Override
	final ECPoint normalizePoint(ECPoint entry, GenericFieldElement scale) {
		return entry;
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(new Object[] { this.field, this.curveA, this.curveB
		});
	}

	/**
	 * Compares y^2 + xy with x^3 + b plus x^2 times the precomputed curve coefficient. The null
	 * neutral coordinate counts as on the curve.
	 */
	@Override
	final boolean isOnCurve(Coordinate coord) {
		if (coord == null) {
			return true;
		}
		AffineCoordinate crd = (AffineCoordinate) coord;
		BinaryFieldElement x = (BinaryFieldElement) crd.x;
		BinaryFieldElement y = (BinaryFieldElement) crd.y;
		PrecomputationData preY = x.getPrecomputationData();
		BinaryFieldElement leftSide = y.multiplyOutOfPlace(preY);
		leftSide.add(y.squareOutOfPlace(), false);
		BinaryFieldElement x2 = x.squareOutOfPlace();
		BinaryFieldElement rightSide = x2.multiplyOutOfPlace(this.curveAPrecomputation);
		rightSide.add(this.curveB);
		rightSide.add(x2.multiply(preY), false);
		return leftSide.equals(rightSide);
	}

	@Override
	final Coordinate createCoordinate(GenericFieldElement x, GenericFieldElement y) {
		return new AffineCoordinate(x, y);
	}

	@Override
	final Coordinate getNeutralCoordinate() {
		return null;
	}
}
