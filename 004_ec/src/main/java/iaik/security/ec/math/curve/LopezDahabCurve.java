package iaik.security.ec.math.curve;

import iaik.security.ec.math.common.PrecomputationData;
import iaik.security.ec.math.field.BinaryField;
import iaik.security.ec.math.field.BinaryFieldElement;
import iaik.security.ec.math.field.GenericFieldElement;

import java.math.BigInteger;

/**
 * An elliptic curve in <em>Weierstrass</em> form y&sup2; + x y = x&sup3; + A
 * x&sup2; + B over a binary field, using <em>Lopez-Dahab</em> projective
 * coordinates.
 *
 */

class LopezDahabCurve extends AbstractBinaryCurve {

    /**
     * Build a new elliptic curve over a binary field with the given two
     * coefficients.
     * 
     * @param field
     *            The underlying field.
     * @param a
     *            Curve coefficient A
     * @param b
     *            Curve coefficient B.
     * @param order
     *            The order of the curve, or <code>null</code>.
     */
	LopezDahabCurve(BinaryField field, BinaryFieldElement a, BinaryFieldElement b, BigInteger order,
			BinaryProjectiveCoordinate neutralCord) {
		super(field, a, b, order, neutralCord);
	}

	LopezDahabCurve(BinaryField field, BigInteger a, BigInteger b, BigInteger order,
			BinaryProjectiveCoordinate neutralCord) {
		this(field, field.newElement(a), field.newElement(b), order, neutralCord);
	}

	@Override
	public ECPoint addPoint(ECPoint p1, ECPoint p2) {
		// Like all arithmetic in this class, the result overwrites p1 and p1 is returned. Callers
		// that still need the old value must clone it first.
		if (p2.isNeutralPoint()) {
			return p1;
		}
		if (p1.isNeutralPoint()) {
			// p2's coordinate is copied into p1, so later in-place changes to p1 do not alter p2.
			p1.coordinate = p2.getCoordinate();
			return p1;
		}
		BinaryProjectiveCoordinate c1 = (BinaryProjectiveCoordinate)p1.coordinate;
		BinaryProjectiveCoordinate c2 = (BinaryProjectiveCoordinate)p2.coordinate;
		BinaryFieldElement c1X = (BinaryFieldElement)c1.x;
		BinaryFieldElement c1Y = (BinaryFieldElement)c1.y;
		BinaryFieldElement c1Z = (BinaryFieldElement)c1.z;
		BinaryFieldElement c2X = (BinaryFieldElement)c2.x;
		BinaryFieldElement c2Y = (BinaryFieldElement)c2.y;
		BinaryFieldElement c2Z = (BinaryFieldElement)c2.z;
		// Precomputation data for Z1 is taken here because Z1 is multiplied more than once below,
		// and reusing it saves repeated setup.
		PrecomputationData c1ZPData = c1Z.getPrecomputationData();
		BinaryFieldElement A = c1X.multiplyOutOfPlace(c2Z);
		PrecomputationData c1XPData = A.getPrecomputationData();
		BinaryFieldElement B = c2X.multiplyOutOfPlace(c1ZPData);
		BinaryFieldElement C = A.squareOutOfPlace();
		BinaryFieldElement D = B.squareOutOfPlace();
		BinaryFieldElement E = A.addOutOfPlace(B);
		BinaryFieldElement F = C.addOutOfPlace(D);
		PrecomputationData FPData = F.getPrecomputationData();
		BinaryFieldElement G = c2Z.squareOutOfPlace().multiply(c1Y);
		BinaryFieldElement H = c2Y.multiplyOutOfPlace(c1Z.squareOutOfPlace());
		BinaryFieldElement I = G.addOutOfPlace(H);
		BinaryFieldElement IE = I.multiply(E);
		BinaryFieldElement Z3 = c2Z.multiplyOutOfPlace(c1ZPData);
		// F appears both here and in Y3, which is why its precomputation data is kept in FPData.
		Z3.multiply(FPData); // Z3 = Z1 * Z2 * F
		BinaryFieldElement X3 = H.add(D, false);
		X3.multiply(c1XPData);
		BinaryFieldElement CG = C.add(G);
		CG.multiply(B);
		X3.add(CG, false);
		BinaryFieldElement Y3 = IE.multiplyOutOfPlace(c1XPData);
		Y3.add(G.multiply(FPData), false);
		Y3.multiply(FPData);
		BinaryFieldElement IEZ = IE.add(Z3);
		IEZ.multiply(X3);
		Y3.add(IEZ, false);
		// A zero X3 means the two inputs share an x value: equal Y3 means the points are equal and
		// must be doubled, otherwise they are negatives of each other. The general formula does
		// not cover either case.
		if (X3.isZero()) {
			if (Y3.isZero()) { // p1 == p2
				return doublePoint(p1);
			} else { // p1 == -p2
				return getNeutralPoint();
			}
		} else { // p1 != +-p2
			// c1 is overwritten only on the general path. On the doubling and neutral paths p1 is
			// left for doublePoint to update, or a separate neutral point is returned.
			c1.x = X3;
			c1.y = Y3;
			c1.z = Z3;
			return p1;
		}
	}

	/**
	 * p2 must be scaled (Z equal to one). Its Z is never read, so passing an unscaled p2 would
	 * give a wrong result.
	 */
	@Override
	public ECPoint mixedAddPoint(ECPoint p1, ECPoint p2) {
		if (p2.isNeutralPoint()) {
			return p1;
		}
		if (p1.isNeutralPoint()) {
			p1.coordinate = p2.getCoordinate();
			return p1;
		}
		BinaryProjectiveCoordinate c1 =
				(BinaryProjectiveCoordinate)p1.coordinate;
		BinaryProjectiveCoordinate c2 =
				(BinaryProjectiveCoordinate)p2.coordinate;
		BinaryFieldElement c1X = (BinaryFieldElement)c1.x;
		BinaryFieldElement c1Y = (BinaryFieldElement)c1.y;
		BinaryFieldElement c1Z = (BinaryFieldElement)c1.z;
		BinaryFieldElement c2X = (BinaryFieldElement)c2.x;
		BinaryFieldElement c2Y = (BinaryFieldElement)c2.y;
		PrecomputationData c1ZPData = c1Z.getPrecomputationData(); // save for later
		BinaryFieldElement a = c2Y.multiplyOutOfPlace(c1Z.square());
		a.add(c1Y, false); // c2Y * c1Z^2 + c1Y
		BinaryFieldElement b = c2X.multiplyOutOfPlace(c1ZPData);
		b.add(c1X, false); // c2X * c1Z + c1X
		BinaryFieldElement c = b.multiplyOutOfPlace(c1ZPData); // c1Z * b
		PrecomputationData cPData = c.getPrecomputationData();
		BinaryFieldElement z3 = c.squareOutOfPlace(); // c^2
		BinaryFieldElement d = c2X.multiplyOutOfPlace(z3); // c2X * c^2
		BinaryFieldElement f = c.multiplyOutOfPlace(this.curveAPrecomputation);
		f.add(b.square(), false);
		f.add(a);
		f.multiply(cPData);
		f.add(a.squareOutOfPlace(), false); // c * (this.a * c + b^2 + a) + a^2
		BinaryFieldElement gCoord = a.multiply(cPData);
		gCoord.add(z3); // a * c + c^2
		gCoord.multiply(d.add(f)); // (a * c + c^2) * (d + f)
		BinaryFieldElement hCoord = c2Y.addOutOfPlace(c2X);
		hCoord.multiply(z3.squareOutOfPlace()); // (c2X + c2Y) * c^4
		gCoord.add(hCoord, false);
		// A zero f means p1 and p2 share an affine x value. p2 is cloned before doubling so that
		// the caller's p2 is not changed in place.
		if (f.isZero()) {
			if (gCoord.isZero()) {
				return scaledDoublePoint(p2.clone());
			}
			return getNeutralPoint();
		}
		c1.x = f;
		c1.y = gCoord;
		c1.z = z3;
		return p1;
	}

	/**
	 * Subtract the given points, where the second point is scaled.
	 *
	 * @param p1 The first point.
	 * @param p2 The second point.
	 * @return <code>p1 - p2</code>
	 */
	@Override
	public ECPoint mixedSubtractPoint(ECPoint p1, ECPoint p2) {
		if(p2.isNeutralPoint()) {
			return p1;
		}
		if(p1.isNeutralPoint()) {
			// Multiply p2 by -1
			p1.coordinate = negatePoint(p2.clone()).coordinate;
			return p1;
		}

		BinaryProjectiveCoordinate c1 = (BinaryProjectiveCoordinate) p1.coordinate;
		BinaryProjectiveCoordinate c2 = (BinaryProjectiveCoordinate) p2.coordinate;
		final BinaryFieldElement c1X = (BinaryFieldElement) c1.x;
		final BinaryFieldElement c1Y = (BinaryFieldElement) c1.y;
		final BinaryFieldElement c1Z = (BinaryFieldElement) c1.z;
		final BinaryFieldElement c2X = (BinaryFieldElement) c2.x;
		// Negate p2
		final BinaryFieldElement c2Y = (BinaryFieldElement)c2.y.addOutOfPlace(c2X);
		final PrecomputationData c1ZPData = c1Z.getPrecomputationData(); // save for later
		final BinaryFieldElement a = c2Y.multiplyOutOfPlace(c1Z.square());
		a.add(c1Y, false); // c2Y * c1Z^2 + c1Y
		final BinaryFieldElement b = c2X.multiplyOutOfPlace(c1ZPData);
		b.add(c1X, false); // c2X * c1Z + c1X
		final BinaryFieldElement c = b.multiplyOutOfPlace(c1ZPData); // c1Z * b
		final PrecomputationData cPData = c.getPrecomputationData();
		final BinaryFieldElement z3 = c.squareOutOfPlace(); // c^2
		final BinaryFieldElement d = c2X.multiplyOutOfPlace(z3); // c2X * c^2
		BinaryFieldElement f = c.multiplyOutOfPlace(this.curveAPrecomputation);
		f.add(b.square(), false);
		f.add(a);
		f.multiply(cPData);
		f.add(a.squareOutOfPlace(), false); // c * (this.a * c + b^2 + a) + a^2
		BinaryFieldElement gCoord = a.multiply(cPData);
		gCoord.add(z3); // a * c + c^2
		gCoord.multiply(d.add(f)); // (a * c + c^2) * (d + f)
		// This call changes c2Y in place. That is fine only because c2Y is a fresh element made
		// just above and is not read again.
		BinaryFieldElement hCoord = c2Y.add(c2X);
		hCoord.multiply(z3.squareOutOfPlace()); // (c2X + c2Y) * c^4
		gCoord.add(hCoord, false);
		if (f.isZero()) {
			if (gCoord.isZero()) {
				// p1 == -p2
				return scaledDoublePoint(negatePoint(p2.clone()));
			}
			return getNeutralPoint();
		}
		c1.x = f;
		c1.y = gCoord;
		c1.z = z3;
		return p1;
	}


	/**
	 * Adds two scaled points (z = 1).
	 */
	@Override
	public ECPoint scaledAddPoint(final ECPoint p1,
			final ECPoint p2) {
		if (p2.isNeutralPoint()) {
			return p1;
		}
		if(p1.isNeutralPoint()) {
			p1.coordinate = p2.getCoordinate();
			return p1;
		}

		BinaryProjectiveCoordinate cA = (BinaryProjectiveCoordinate)p1.coordinate;
		BinaryProjectiveCoordinate cB = (BinaryProjectiveCoordinate)p2.coordinate;
		BinaryFieldElement a = (BinaryFieldElement)cA.x;
		BinaryFieldElement b = (BinaryFieldElement)cA.y;
		BinaryFieldElement c = (BinaryFieldElement)cB.x;
		BinaryFieldElement d = (BinaryFieldElement)cB.y;
		// Both points have Z equal to one, so comparing x and y directly compares the affine
		// points, and the special cases are found before the general formula.
		if (a.equals(c)) {
			if (b.equals(d)) {
				return scaledDoublePoint(p1);
			} else {
				// Equal x but different y means p2 is the negative of p1, so p1 itself is set to
				// the neutral point.
				return p1.setNeutralPoint();
			}
		}
		// The add calls here change b and a in place, and these are p1's own coordinate objects.
		// From this point p1's old x and y are gone, and they are replaced at the end.
		BinaryFieldElement e = b.add(d); // y1 + y2
		BinaryFieldElement APCoordinate = a.add(c); // x1 + x2
		PrecomputationData APpData = APCoordinate.getPrecomputationData();
		BinaryFieldElement f = APCoordinate.squareOutOfPlace(); // z3
		BinaryFieldElement g = c.multiplyOutOfPlace(f);
		BinaryFieldElement x3 = APCoordinate.multiplyOutOfPlace(this.curveAPrecomputation);
		x3.add(f);
		x3.add(e);
		x3.multiply(APpData);
		x3.add(e.squareOutOfPlace(), false); // x3
		BinaryFieldElement y3 = e.multiply(APpData);
		y3.add(f);
		y3.multiply(g.add(x3));
		BinaryFieldElement h = d.addOutOfPlace(c);
		h.multiply(f.squareOutOfPlace());
		y3.add(h, false); // y3
		cA.x = x3;
		cA.y = y3;
		cA.z = f;
		return p1;
	}

	/**
	 * Doubles the given point in place.
	 */
	@Override
	public ECPoint doublePoint(final ECPoint p1) {
		BinaryProjectiveCoordinate coordinate1 = (BinaryProjectiveCoordinate)p1.coordinate;
		BinaryFieldElement z1Square = (BinaryFieldElement) coordinate1.z;
		// A Z of zero is the neutral point, and doubling it again gives the neutral point.
		if (z1Square.isZero()) {
			// Point at Infinity
			return p1;
		}
		BinaryFieldElement x1 = (BinaryFieldElement)coordinate1.x;
		BinaryFieldElement y1 = (BinaryFieldElement)coordinate1.y;
		// The coordinate's Z object is squared in place. That is fine only because the same object
		// ends up inside the new Z (topCU3).
		z1Square = z1Square.square();  // z1^2
		// z1Square is also needed for the final result, so 'in place'
		BinaryFieldElement bz1Square = z1Square.squareOutOfPlace().multiplyOutOfPlace(curveBPrecomputation); // b * z1^4
		BinaryFieldElement topW3 = x1.square();  // x1^2
		BinaryFieldElement topCU3 = z1Square.multiply(topW3); // x1^2 * z1^2
		BinaryFieldElement topCS3 = topW3.square();  // x1^4
		topCS3 = topCS3.add(bz1Square);  // x1^4 + b * z1^4
		BinaryFieldElement topCUace3 = topCU3.multiplyOutOfPlace(curveAPrecomputation);  // a*x1^2*z1^2
		BinaryFieldElement topBeta3 = y1.square();  // y1^2
		topCUace3 = topCUace3.add(topBeta3, false);  // a*x1^2*z1^2 + y1^2
		topCUace3 = topCUace3.add(bz1Square);  // a*x1^2*z1^2 + y1^2 + b*z1^4
		topCUace3 = topCUace3.multiply(topCS3); // ((a*x1^2*z1^2 + y1^2 + b*z1^4) * (x1^4 + b*z1^4))
		BinaryFieldElement tObeta3 = topCU3.multiplyOutOfPlace(bz1Square);  // b*x1^2*z1^6
		topCUace3 = topCUace3.add(tObeta3, false); // ((a*x1^2*z1^2 + y1^2 + b*z1^4) * (x1^4 + b*z1^4)) + (b*x1^2*z1^6)
		coordinate1.x = topCS3;
		coordinate1.y = topCUace3;
		coordinate1.z = topCU3;
		return p1;
	}

	/**
	 * Doubles the given scaled point (z = 1) in place.
	 */
	@Override
	public ECPoint scaledDoublePoint(final ECPoint p1) {
		if (p1.isNeutralPoint()) {
			return p1;
		}
		BinaryProjectiveCoordinate coordinate1 = (BinaryProjectiveCoordinate)p1.coordinate;
		BinaryFieldElement x1 = (BinaryFieldElement)coordinate1.x;
		BinaryFieldElement y1 = (BinaryFieldElement)coordinate1.y;
		BinaryFieldElement t2 = x1.square();
		// t2 is needed later on, so it will be used "inplace"
		BinaryFieldElement t3 = t2.squareOutOfPlace();
		// This is the scaled case of doublePoint with Z1 equal to one, so b times Z1^4 becomes b
		// and the new Z is x1^2.
		BinaryFieldElement t4 = t3.add(curveB);
		BinaryFieldElement y3 = t2.multiplyOutOfPlace(this.curveAPrecomputation);
		y3.add(y1.square(), false);
		y3.add(curveB);
		y3.multiply(t4);
		y3.add(t2.multiplyOutOfPlace(this.curveBPrecomputation), false);
		coordinate1.x = t4;
		coordinate1.y = y3;
		coordinate1.z = t2;
		return p1;
	}

	/**
	 * Negating the given point and returning it. For the LD representation
	 * X and Z are kept and Y is replaced by Y + X * Z.
	 */
	@Override
	public ECPoint negatePoint(final ECPoint p) {
		BinaryProjectiveCoordinate coordinate1 = (BinaryProjectiveCoordinate)p.coordinate;
		BinaryFieldElement y1 = (BinaryFieldElement)coordinate1.y;
		// The new y is X times Z added to the old y. The product is made out of place so X and Z
		// stay unchanged, which matches the rule in the method comment.
		y1 = y1.add((BinaryFieldElement)coordinate1.x.multiplyOutOfPlace(coordinate1.z), false);
		coordinate1.y = y1;
		return p;
	}

	@Override
	public final boolean isNeutralPoint(final ECPoint p) {
		BinaryProjectiveCoordinate c = (BinaryProjectiveCoordinate)p.coordinate;
		// In this representation the neutral point is any coordinate whose Z is zero, whatever X
		// and Y hold.
		return c.z.isZero();
	}

	@Override
	ECPoint normalizePoint(ECPoint p, GenericFieldElement z2) {
		BinaryProjectiveCoordinate c = (BinaryProjectiveCoordinate)p.coordinate;
		// z2 is squared out of place first, then multiplied in place for x. After this call the
		// caller's z2 has been changed.
		c.y = z2.squareOutOfPlace().multiply(c.y);
		c.x = z2.multiply(c.x);
		c.z = this.field.getOne();
		return p;
	}

	@Override
	public String toString() {
		return "L-D " + super.toString();
	}

	/**
	 * Test whether the given coordinate belongs to this curve. (Test
	 * Y&sup2; + X*Y*Z = X&sup3;*Z + a*X&sup2;*Z&sup2; + b*Z&sup4;)
	 * 
	 * @param coordinates
	 *            The coordinate to be tested.
	 * @return <code>true</code> iff the coordinate is on the curve.
	 */
	@Override
	boolean isOnCurve(final Coordinate coordinates) {
		BinaryProjectiveCoordinate coordinate1 = (BinaryProjectiveCoordinate)coordinates;
		BinaryFieldElement z1 = (BinaryFieldElement)coordinate1.z;
		// Points with Z equal to zero are accepted without checking the equation, because that is
		// how the neutral point is stored.
		if  (z1.isZero()) {
			// Point at Infinity
			return true;
		}
		BinaryFieldElement x1 = (BinaryFieldElement)coordinate1.x;
		BinaryFieldElement y1 = (BinaryFieldElement)coordinate1.y;
		PrecomputationData z1PData = z1.getPrecomputationData(); // save for later
		BinaryFieldElement z1Square = z1.squareOutOfPlace();
		PrecomputationData x1PData = x1.getPrecomputationData(); // save for later
		BinaryFieldElement yz = y1.multiplyOutOfPlace(x1PData); // y1 * x1
		yz = yz.multiply(z1PData);              // y1 * x1 * z1
		BinaryFieldElement yzz = y1.squareOutOfPlace();   // y1^2
		yz = yz.add(yzz, false);                    // y1 * z1 * x1 + y1^2
		BinaryFieldElement x1z1z1 = x1.squareOutOfPlace(); // x1^2
		yzz = x1z1z1.multiplyOutOfPlace(this.curveAPrecomputation);    // a * x1^2
		yzz = yzz.add(z1Square.multiplyOutOfPlace(this.curveBPrecomputation), false);
		yzz = yzz.multiply(z1Square);
		x1z1z1 = x1z1z1.multiply(x1PData).multiply(z1PData); // x1^3 * z1
		yzz = yzz.add(x1z1z1, false);
		return yz.equals(yzz);
	}

	BinaryProjectiveCoordinate newUnitCoordinate() {
		// The neutral coordinate is (1, 0, 0). Only Z being zero is what makes it neutral.
		return new BinaryProjectiveCoordinate(field.getOne(), field
				.getZero(), field.getZero());
	}

	BinaryProjectiveCoordinate newCoordinate(GenericFieldElement a, GenericFieldElement b) {
		return new BinaryProjectiveCoordinate((BinaryFieldElement)a, (BinaryFieldElement)b);
	}

	@Override
	Coordinate createCoordinate(GenericFieldElement x, GenericFieldElement y) {
		return newCoordinate(x, y);
	}

	@Override
	Coordinate getNeutralCoordinate() {
		return newUnitCoordinate();
	}
}
