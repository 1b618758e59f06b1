/*
 * Builds step entries for a sextic-twist curve whose points carry X, Y, Z coordinates. wrap
 * doubles a point and createEntry adds an affine point into it. Each overwrites the coordinate and
 * passes it, with three derived field elements, to a MappedEntry. Many field operations here work
 * in place, so the order of steps decides which values are still intact.
 */
package iaik.security.ec.math.curve;

import iaik.security.ec.math.field.GenericFieldElement;
import iaik.security.ec.math.field.PrimeCharacteristicFieldElement;

final class PrimeJacobianCurve extends AbstractSexticCurve {
	private final PrimeCharacteristicFieldElement coefficientA;

	PrimeJacobianCurve(CurveParameters params) {
		super(params);
		this.coefficientA = params.getTwistBase();
	}

	@Override
	public final Entry createEntry(Coordinate coord1, Coordinate coord2) {
		// Equal inputs would make w zero, so they take the doubling path instead.
		if (coord1.equals(coord2)) {
			return wrap(coord1);
		}
		CoordinateState crd1 = (CoordinateState) coord1;
		CoordinateState crd2 = (CoordinateState) coord2;
		PrimeCharacteristicFieldElement X1 = (PrimeCharacteristicFieldElement) crd1.x;
		PrimeCharacteristicFieldElement Y1 = (PrimeCharacteristicFieldElement) crd1.y;
		PrimeCharacteristicFieldElement Z1 = (PrimeCharacteristicFieldElement) crd1.z;
		// Only x and y of coord2 are read, each scaled by Z1, giving w = X1 − x2·Z1 and mod = Y1 −
		// y2·Z1.
		PrimeCharacteristicFieldElement u = ((PrimeCharacteristicFieldElement) crd2.x).multiplyOutOfPlace(Z1);
		PrimeCharacteristicFieldElement v = ((PrimeCharacteristicFieldElement) crd2.y).multiplyOutOfPlace(Z1);
		PrimeCharacteristicFieldElement w = X1.subtractOutOfPlace(u);
		PrimeCharacteristicFieldElement mod = Y1.subtractOutOfPlace(v);
		GenericFieldElement a = w.squareOutOfPlace();
		GenericFieldElement b = a.multiplyOutOfPlace(X1);
		GenericFieldElement c = mod.squareOutOfPlace();
		// a is squared in place, so it holds w^3 from here on
		GenericFieldElement wCubed = a.multiply(w);
		// x = mod^2·Z1 + w^3 − 2·X1·w^2. It must be computed before b is changed in place on the
		// next line.
		GenericFieldElement x = c.multiply(Z1).add(wCubed).subtract(b).subtract(b);
		PrimeCharacteristicFieldElement X3, Y3, X2, Y2;
		Y3 = mod.multiplyOutOfPlace(b.subtract(x)).subtractOutOfPlace(wCubed.multiplyOutOfPlace(Y1));
		X3 = w.multiplyOutOfPlace(x);
		GenericFieldElement Z3 = wCubed.multiplyOutOfPlace(Z1);
		// Y2 = −mod is cloned out first because the next line multiplies mod in place into X2 =
		// mod·x2 − y2·w.
		Y2 = mod.clone().negate();
		X2 = mod.multiply(crd2.x).subtract(crd2.getY().multiplyOutOfPlace(w));
		// coord1 receives the sum of both points
		crd1.x = X3;
		crd1.y = Y3;
		crd1.z = Z3;
		return new MappedEntry(strategy, coord1, X2, Y2, w);
	}

	/**
	 * Doubles in place. With h = 3·coefficientA·Z^2, it computes X3 = XY/2·(Y^2 − 3h), Y3 = ((Y^2
	 * + 3h)/2)^2 − 3h^2 and Z3 = 2Y^3·Z. The values h − Y^2, 3X^2 and −2YZ go to the MappedEntry.
	 */
	@Override
	public final Entry wrap(Coordinate coord) {
		CoordinateState crd = (CoordinateState) coord;
		PrimeCharacteristicFieldElement X1 = (PrimeCharacteristicFieldElement) crd.x, Y1 = (PrimeCharacteristicFieldElement) crd.y, Z1 = (PrimeCharacteristicFieldElement) crd.z;
		PrimeCharacteristicFieldElement t1 = Z1.squareOutOfPlace();
		PrimeCharacteristicFieldElement b = X1.multiplyOutOfPlace(Y1);
		PrimeCharacteristicFieldElement t2 = Y1.squareOutOfPlace();
		PrimeCharacteristicFieldElement t3 = t1.multiplyBy2OutOfPlace();
		PrimeCharacteristicFieldElement c = b.divideBy2();
		// d is taken out of place before t1.add on the next line turns t1 into 3Z^2.
		PrimeCharacteristicFieldElement d = t1.addOutOfPlace(t2);
		PrimeCharacteristicFieldElement e = t1.add(t3);
		PrimeCharacteristicFieldElement h = e.multiply(this.coefficientA);
		PrimeCharacteristicFieldElement l = X1.square();
		PrimeCharacteristicFieldElement j = h.multiplyBy2OutOfPlace().add(h);
		PrimeCharacteristicFieldElement m = l.multiplyBy2OutOfPlace();
		PrimeCharacteristicFieldElement f = t2.subtractOutOfPlace(j);
		PrimeCharacteristicFieldElement lineB = m.add(l);
		j = j.add(t2);
		PrimeCharacteristicFieldElement X3 = f.multiply(c);
		PrimeCharacteristicFieldElement halfJ = j.divideBy2();
		PrimeCharacteristicFieldElement halfJSquared = halfJ.square();
		PrimeCharacteristicFieldElement h2 = h.squareOutOfPlace();
		PrimeCharacteristicFieldElement h2x2 = h2.multiplyBy2OutOfPlace();
		PrimeCharacteristicFieldElement yz = Y1.add(Z1);
		PrimeCharacteristicFieldElement h2x3 = h2x2.add(h2);
		// (Y + Z)^2 - (Y^2 + Z^2) = 2YZ
		yz = yz.square().subtract(d);
		PrimeCharacteristicFieldElement Y3 = halfJSquared.subtract(h2x3);
		// Example: with Y = 1 and Z = 1, yz is 4 − 2 = 2, so Z3 = 1·2 = 2 = 2Y^3Z.
		PrimeCharacteristicFieldElement Z3 = t2.multiplyOutOfPlace(yz);
		PrimeCharacteristicFieldElement lineA = h.subtract(t2);
		PrimeCharacteristicFieldElement lineC = yz.negate();
		crd.x = X3;
		crd.y = Y3;
		crd.z = Z3;
		return new MappedEntry(strategy, coord, lineA, lineB, lineC);
	}

	@Override
	public final Coordinate[] toCoordinates(AbstractCurve curve, ECPoint[] values) {
		// Points are scaled first, then each one's x and y go into a new CoordinateState.
		ECPoint[] doubleOrUndefinedScaledPoints = curve.scalePoints(values);
		CoordinateState[] ret = new CoordinateState[doubleOrUndefinedScaledPoints.length];
		for (int i = doubleOrUndefinedScaledPoints.length - 1; i >= 0; --i) {
			Coordinate scaled = doubleOrUndefinedScaledPoints[i].coordinate;
			ret[i] = new CoordinateState(scaled.getX(), scaled.getY());
		}
		return ret;
	}
}
