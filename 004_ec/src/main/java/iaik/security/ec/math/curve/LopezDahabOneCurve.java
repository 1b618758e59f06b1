package iaik.security.ec.math.curve;

import iaik.security.ec.math.common.PrecomputationData;
import iaik.security.ec.math.field.BinaryField;
import iaik.security.ec.math.field.BinaryFieldElement;
import iaik.security.ec.math.field.GenericFieldElement;

import java.math.BigInteger;

/**
 * Elliptic curves in extended Lopez-Dahab coordinates with curve parameter
 * a = 1.
 */
class LopezDahabOneCurve extends LopezDahabCurve {

	/**
	 * Stores precomputation data of the square root of the b parameter.
	 */
	private final PrecomputationData extendedPrecomputation;


	// constructor


	/**
	 * Creates a new elliptic curve in extended Lopez-Dahab coordinates from
	 * the given parameters.
	 * @param field the field to be used by this curve
	 * @param b the b parameter defining this curve
	 * @param parameter further curve parameter passed on to the super class
	 * @param g base point of this curve
	 */
	LopezDahabOneCurve(BinaryField field, BigInteger b, BigInteger parameter,
		ExtendedPoint g) {

		super(field, field.getOne(), field.newElement(b), parameter, g);
		// squareRoot is applied to a clone so that curveB keeps b itself, which scaledDoublePoint
		// still adds directly. The precomputed sqrt(b) serves the T_1*sqrt(b) product in
		// doublePoint.
		extendedPrecomputation = curveB.clone().squareRoot().
			getExtendedPrecomputationData();
	}




	// point arithmetic


	/**
	 * Adds two points in this elliptic curve.
	 * This method allows to access the  coordinates of the points directly
	 * without the need to clone them.
	 * @param p1 the first point to add
	 * @param p2 the second point to add
	 * @return The sum of this point and p2.
	 */
	@Override
	public final ECPoint addPoint(ECPoint p1, ECPoint p2) {
		// shortcut for neutral point
		if (p2.isNeutralPoint()) {
			return p1;
		} else if ((p1.isNeutralPoint())) {
			p1.coordinate = p2.getCoordinate();
			return p1;
		}

		ExtendedPoint P1 = (ExtendedPoint)p1.coordinate;
		ExtendedPoint P2 = (ExtendedPoint)p2.coordinate;

		BinaryFieldElement x1 = (BinaryFieldElement)P1.x;
		BinaryFieldElement y1 = (BinaryFieldElement)P1.y;
		BinaryFieldElement z1 = (BinaryFieldElement)P1.z;
		BinaryFieldElement x2 = (BinaryFieldElement)P2.x;
		BinaryFieldElement y2 = (BinaryFieldElement)P2.y;
		BinaryFieldElement z2 = (BinaryFieldElement)P2.z;
		BinaryFieldElement t1 = P1.tCoordinate;
		BinaryFieldElement t2 = P2.tCoordinate;

		PrecomputationData z2Data = z2.getPrecomputationData();
		BinaryFieldElement u = x1.multiplyOutOfPlace(z2Data); // A = X_1*Z_2
		// A is cloned before precomputing because u.add(v) on the next lines changes u in place
		// into A + B. uData must keep plain A for the Y and g terms.
		PrecomputationData uData = u.clone().getPrecomputationData();
		BinaryFieldElement v = x2.multiplyOutOfPlace(z1); // B = X_2*Z_1
		BinaryFieldElement tC = u.squareOutOfPlace(); // C = A^2 = (X_1*Z_2)^2
		BinaryFieldElement b = v.squareOutOfPlace(); // D = B^2 = (X_2*Z_1)^2
		BinaryFieldElement a = u.add(v);
		BinaryFieldElement c = tC.addOutOfPlace(b);
		PrecomputationData cData = c.getPrecomputationData();
		BinaryFieldElement d = y1.multiplyOutOfPlace(t2); // E = Y_1*T_2
		BinaryFieldElement e = y2.multiplyOutOfPlace(t1); // F = Y_2*T_1
		BinaryFieldElement f = d.addOutOfPlace(e);
		// multiply works in place, so xCoord is the same object as f.
		BinaryFieldElement xCoord = f.multiply(a);
		BinaryFieldElement zCoord = z1.multiplyOutOfPlace(z2Data); // set Z_3
		zCoord.multiply(cData); 						// = Z_1*Z_2*(C+D)
		BinaryFieldElement t3 = zCoord.squareOutOfPlace(); // set T_3 = Z_3^2
		BinaryFieldElement yCoord = e.add(b, false); 	// F + D
		yCoord.multiply(uData); 								// (F+D)*u
		// This must run before d is multiplied by (C+D) further down, since tC needs the plain E.
		BinaryFieldElement temp = tC.add(d); 			// C + E
		temp.multiply(v); 								// (C+E)*v
		yCoord.add(temp, false); 		 					// (F+D)*u + (C+E)*v
		BinaryFieldElement g = xCoord.multiplyOutOfPlace(uData); // xCoord*u
		d.multiply(cData); 								// E*(C+D)
		g.add(d, false); 									// g = xCoord*u + E*(C+D)
		g.multiply(cData); 								// g*(C+D)
		// xCoord is changed in place here, so it must come after its use in g above.
		BinaryFieldElement temp2 = xCoord.add(zCoord);	// xCoord + Z_3
		temp2.multiply(yCoord); 									// (xCoord + Z_3)*yCoord
		g.add(temp2, false);

		// exception handling: if yCoord == 0 then either "P = -Q"
		// or "P = Q"
		if (yCoord.isZero()) {
			if (g.isZero()) { // P = Q
				return doublePoint(p1);
			} // otherwise P = -Q
			return getNeutralPoint();
		}

		// The results are stored out of their local names: yCoord becomes X, g becomes Y. T_3 =
		// Z_3^2 keeps the extended invariant.
		P1.x = yCoord;
		P1.y = g;
		P1.z = zCoord;
		P1.tCoordinate = t3;

		return p1;
	}


	/**
	 * Adds two points in this elliptic curve where the second point is given
	 * in affine view.
	 * This method allows to access the  coordinates of the points directly
	 * without the need to clone them.
	 * @param p1 the first point to add
	 * @param p2 the second point to add (must be given in affine form, e.g.,
	 * has Z-coordinate equal one)
	 * @return The sum of this point and p2.
	 */
	@Override
	public final ECPoint mixedAddPoint(ECPoint p1, ECPoint p2) {
		// shortcut for neutral point
		if (p2.isNeutralPoint()) {
			return p1;
		} else if ((p1.isNeutralPoint())) {
			p1.coordinate = p2.getCoordinate();
			return p1;
		}

		ExtendedPoint P1 = (ExtendedPoint)p1.coordinate;
		ExtendedPoint P2 = (ExtendedPoint)p2.coordinate;

		BinaryFieldElement x1 = (BinaryFieldElement)P1.x;
		BinaryFieldElement y1 = (BinaryFieldElement)P1.y;
		BinaryFieldElement z1 = (BinaryFieldElement) P1.z;
		BinaryFieldElement x2 = (BinaryFieldElement) P2.x;
		BinaryFieldElement y2 = (BinaryFieldElement) P2.y;
		BinaryFieldElement t1 = P1.tCoordinate;


		PrecomputationData z1Data = z1.getPrecomputationData();
		BinaryFieldElement u = x2.multiplyOutOfPlace(z1Data); // A = X_2*Z_1 + X_1
		u.add(x1, false);
		// multiply works in place, so P1's T coordinate now holds Y_2*T_1, and p1 can no longer be
		// doubled.
		BinaryFieldElement v = t1.multiply(y2); 		// B = Y_2*T_1 + Y_1
		v.add(y1, false);

		BinaryFieldElement uz = u.multiplyOutOfPlace(z1Data);	// A * z1
		PrecomputationData uData = uz.getPrecomputationData();
		BinaryFieldElement c = v.addOutOfPlace(uz); 			// B + A*z1
		c.multiply(uData);								// (B + A*z1)*A*z1

		BinaryFieldElement e = uz.squareOutOfPlace();	// (A*z1)^2
		BinaryFieldElement f = e.squareOutOfPlace();		// (A*z1)^4

		// u and v are squared in place. This is possible only because uz and c were already
		// derived from them out of place.
		BinaryFieldElement d = u.square().multiply(uData);	// A^2*A*z1
		d.add(c);
		d.add(v.square(), false);						// ... + c + B^2

		BinaryFieldElement g = x2.multiplyOutOfPlace(e);
		g.add(d);
		g.multiply(c); 								// (X_2*e + d)*c
		BinaryFieldElement temp = x2.addOutOfPlace(y2);	// X_2+Y_2
		temp.multiply(f);	  						// f*(X_2+Y_2)
		g.add(temp, false);

		if (d.isZero()) {
			if (g.isZero()) { // P = Q
				// When P = Q, doubling the affine Q gives the same result as doubling P. A clone
				// is used so that scaledDoublePoint does not overwrite the caller's p2.
				return scaledDoublePoint(p2.clone());
			} // otherwise P = -Q
			return getNeutralPoint();
		}

		// set x1 <- d
		P1.x = d;

		// set y1 <- g
		P1.y = g;

		// set z1 <- e
		P1.z = e;

		// set t1 <- e^2
		P1.tCoordinate = f;

		return p1;
	}


	/**
	 * Subtracts a point from this elliptic curve where the second point is given
	 * in affine view.
	 * This method allows to access the  coordinates of the points directly
	 * without the need to clone them.
	 * @param p1 the first point
	 * @param p2 the second point to subtract (must be given in affine form, e.g.,
	 * has Z-coordinate equal one)
	 * @return The subtracted this point and p2.
	 */
	@Override
	public final ECPoint mixedSubtractPoint(ECPoint p1, ECPoint p2) {
		// shortcut for neutral point
		if (p2.isNeutralPoint()) {
			return p1;
		} else if ((p1.isNeutralPoint())) {
			// A clone is negated, so p2 stays as given.
			p1.coordinate = negatePoint(p2.clone()).coordinate;
			return p1;
		}

		ExtendedPoint P1 = (ExtendedPoint)p1.coordinate;
		ExtendedPoint P2 = (ExtendedPoint)p2.coordinate;

		BinaryFieldElement x1 = (BinaryFieldElement)P1.x;
		BinaryFieldElement y1 = (BinaryFieldElement)P1.y;
		BinaryFieldElement z1 = (BinaryFieldElement) P1.z;
		BinaryFieldElement x2 = (BinaryFieldElement) P2.x;
		// On a binary curve, -(x, y) = (x, x + y).
		BinaryFieldElement y2 = (BinaryFieldElement) P2.y.addOutOfPlace(x2); // Y of -P2
		BinaryFieldElement t1 = P1.tCoordinate;

		PrecomputationData z1Data = z1.getPrecomputationData();
		BinaryFieldElement u = x2.multiplyOutOfPlace(z1Data); // A = X_2*Z_1 + X_1
		u.add(x1, false);
		BinaryFieldElement v = t1.multiply(y2); 		// B = Y_2*T_1 + Y_1
		v.add(y1, false);

		BinaryFieldElement uz = u.multiplyOutOfPlace(z1Data);	// A * z1
		PrecomputationData uData = uz.getPrecomputationData();
		BinaryFieldElement c = v.addOutOfPlace(uz); 			// B + A*z1
		c.multiply(uData);								// (B + A*z1)*A*z1

		BinaryFieldElement e = uz.squareOutOfPlace();	// (A*z1)^2
		BinaryFieldElement f = e.squareOutOfPlace();		// (A*z1)^4

		BinaryFieldElement d = u.square().multiply(uData);	// A^2*A*z1
		d.add(c);
		d.add(v.square(), false);						// ... + c + B^2

		BinaryFieldElement g = x2.multiplyOutOfPlace(e); // X_2 * e
		g.add(d);
		g.multiply(c); 								// (X_2*e + d)*c
		// y2 already holds Y_2 + X_2, so adding X_2 again gives Y_2 back. The term matches X + Y
		// of -P2.
		BinaryFieldElement temp = y2.add(x2);			// X_2+Y_2
		temp.multiply(f);	   					// f*(X_2+Y_2)
		g.add(temp, false);

		if (d.isZero()) {
			if (g.isZero()) { // P = Q
				// When P1 equals -P2, the result is the double of -P2.
				return scaledDoublePoint(negatePoint(p2.clone()));
			} // otherwise P = -Q
			return getNeutralPoint();
		}

		// set x1 <- d
		P1.x = d;

		// set y1 <- g
		P1.y = g;

		// set z1 <- e
		P1.z = e;

		// set t1 <- e^2
		P1.tCoordinate = f;

		return p1;
	}

	/**
	 * Adds two points of this curve in a projective coordinate, scaled by some
	 * value Z.
	 *
	 * Forth coordinate is disregarded.
	 * This method allows to access the  coordinates of the points directly
	 * without the need to clone them.
	 * @param p1 the first point to add
	 * @param p2 the second point to add
	 * @return The scaled sum of p and q.
	 */
	@Override
	public final ECPoint scaledAddPoint(ECPoint p1, ECPoint p2) {
		// shortcut for neutral point
		if (p2.isNeutralPoint()) {
			return p1;
		} else if ((p1.isNeutralPoint())) {
			p1.coordinate = p2.getCoordinate();
			return p1;
		}

		ExtendedPoint P1 = (ExtendedPoint)p1.coordinate;
		ExtendedPoint P2 = (ExtendedPoint)p2.coordinate;

		BinaryFieldElement x1 = (BinaryFieldElement)P1.x;
		BinaryFieldElement y1 = (BinaryFieldElement)P1.y;
		BinaryFieldElement x2 = (BinaryFieldElement)P2.x;

		// The checks come first because B = X_1 + X_2 would be zero below. They compare raw
		// fields, so they only detect equal points when both share the same scaling.
		if (x1.equals(x2)) {
			// exception handling. If X_1 = X_2 then
			// either p1 == p2 or p1 == -p2
			if (y1.equals(P2.y)) {
				return scaledDoublePoint(p1);
			}
			return p1.setNeutralPoint();

		}

		// A = Y_1 + Y_2
		BinaryFieldElement c = (BinaryFieldElement) P2.getY();
		BinaryFieldElement a = y1.add(c);

		// B = X_1 + X_2
		// F = B^2
		// E = F^2
		BinaryFieldElement b = x1.add(x2);
		// The clone keeps B for multiplications after b itself is turned into X.
		PrecomputationData bData = b.clone().getPrecomputationData();
		BinaryFieldElement f = b.squareOutOfPlace();
		BinaryFieldElement e = f.squareOutOfPlace();

		// X_2*F
		BinaryFieldElement x2f = x2.multiplyOutOfPlace(f);

		// X = (B + F + A)*B + A^2
		b.add(f);
		b.add(a);
		b.multiply(bData);
		b.add(a.squareOutOfPlace(), false);

		// Y = (A*B + F)*(X_2*F + X) + (Y_2 + X_2)*E
		a.multiply(bData);
		a.add(f);
		// b must already hold the finished X at this point.
		a.multiply(x2f.add(b));
		c.add(x2);
		c.multiply(e);
		a.add(c, false);

		// P1 <- result
		P1.x = b;
		P1.y = a;
		// Z = F = B^2 and T = E = F^2, so T = Z^2 holds.
		P1.z = f;
		P1.tCoordinate = e;

		return p1;
	}


	/**
	 * Doubles this Elliptic Curve point.
	 *
	 * This method allows to access the  coordinates of the points directly
	 * without the need to clone them.
	 * @param p the point to double.
	 * @return the result of the computation.
	 */
	@Override
	public final ECPoint doublePoint(ECPoint p) {
		ExtendedPoint p1 = (ExtendedPoint)p.coordinate;
		BinaryFieldElement t1 = p1.tCoordinate;
		// A zero T marks the neutral point (1, 0, 0, 0).
		if (t1.isZero()) {
			// neutral point
			return p;
		}

		BinaryFieldElement x1 = (BinaryFieldElement) p1.x;
		BinaryFieldElement y1 = (BinaryFieldElement) p1.y;

		// X_1^2, Y_1^2
		BinaryFieldElement xSquared = x1.square();
		BinaryFieldElement ySquared = y1.square();

		// Z_3 = T_1*X_1^2
		BinaryFieldElement z3 = t1.multiplyOutOfPlace(xSquared);

		// T_3 = Z_3^2
		BinaryFieldElement t3 = z3.squareOutOfPlace();

		// X_3 = (T_1*sqrt(b) + X_1^2)^2
		BinaryFieldElement x3 = t1.multiply(extendedPrecomputation);
		x3.add(xSquared, false);
		x3.square();

		// Y_3 = (Y_1^2 + X_3 + Z_3)*Y_1^2 + b*T_3 + T_3
		BinaryFieldElement y3 = ySquared.addOutOfPlace(x3);
		y3.add(z3);
		y3.multiply(ySquared);
		y3.add(t3.multiplyOutOfPlace(this.curveBPrecomputation), false);
		y3.add(t3);

		p1.x = x3;
		p1.y = y3;
		p1.z = z3;
		p1.tCoordinate = t3;
		return p;
	}


	/**
	 * Checks whether the coordinate is a valid coordinate for this elliptic
	 * curve.
	 * @param p the coordinate to check
	 * @return true if the coordinate lies on this curve, else false
	 */
	@Override
	final boolean isOnCurve(Coordinate p) {
		ExtendedPoint coord = (ExtendedPoint)p;
		BinaryFieldElement z = (BinaryFieldElement)coord.z;
		// Z = 0 covers the neutral coordinate (1, 0, 0, 0), which passes without checking the
		// equation.
		if (z.isZero()) {	// excluded point is valid
			return true;
		}

		BinaryFieldElement x = (BinaryFieldElement)coord.x;
		BinaryFieldElement y = (BinaryFieldElement)coord.y;
		BinaryFieldElement t = coord.tCoordinate;

		// This checks Y^2 + X*Y*Z = (X^2 + b*T)*T + X^3*Z. It is the a = 1 curve equation only if
		// T = Z^2, which is assumed and not verified here.
		PrecomputationData xData = x.getPrecomputationData();
		PrecomputationData zData = z.getPrecomputationData();
		BinaryFieldElement c = y.multiplyOutOfPlace(xData);
		c.multiply(zData);
		c.add(y.squareOutOfPlace(), false);

		BinaryFieldElement b = x.squareOutOfPlace();
		BinaryFieldElement p2 = b.addOutOfPlace(t.multiplyOutOfPlace(this.curveBPrecomputation));
		p2.multiply(t);
		BinaryFieldElement d = b.multiplyOutOfPlace(xData);
		d.multiply(zData);
		p2.add(d, false);

		return c.equals(p2);
	}

	/**
	 * This is an extension to {@link #doublePoint(ECPoint)} for points whose
	 * Z-coordinate is considered to be 1.
	 *
	 * @param p the point to double. It's Z-coordinate is considered to be 1.
	 * @return the result of this operation.
	 */
	@Override
	public ECPoint scaledDoublePoint(ECPoint p) {
		// exception handling. Has no effect on performance.
		if (p.isNeutralPoint()) {
			return p ;
		}

		ExtendedPoint p1 = (ExtendedPoint)p.coordinate;

		BinaryFieldElement oldX = (BinaryFieldElement)p1.x;
		BinaryFieldElement y1 = (BinaryFieldElement)p1.y;

		// A = X_1^2
		BinaryFieldElement a = oldX.square();

		// D = A^2
		// C = D + b
		BinaryFieldElement d = a.squareOutOfPlace();
		BinaryFieldElement c = d.addOutOfPlace(curveB);

		// F = (Y_1^2 + A + b)*C + A*b
		BinaryFieldElement f = y1.square();
		f.add(a);
		f.add(curveB);
		f.multiply(c);
		f.add(a.multiplyOutOfPlace(this.curveBPrecomputation), false);

		p1.x = c;
		p1.y = f;
		p1.z = a;
		p1.tCoordinate = d;

		return p;
	}


	/**
	 * Rescales or normalizes this curve. All coordinates are multiplied with
	 * the specified lambda in an optimal way.
	 *
	 * @param p the point to rescale.
	 * @param lambda the scale factor to multiply.
	 * @return this instance for convenience.
	 */
	@Override
	final ECPoint normalizePoint(ECPoint p, GenericFieldElement lambda) {
		super.normalizePoint(p, lambda);
		ExtendedPoint ePoint = (ExtendedPoint)p.coordinate;
		// T is set to 1, which matches T = Z^2 only if the rescaling leaves Z at 1.
		ePoint.tCoordinate = field.getOne();
		return p;
	}


	/**
	 * Creates a new coordinate with the "1, 0" equivalent for this curve.
	 * @return a coordinate object representing the point "1, 0".
	 */
	private ExtendedPoint newOneZeroCoordinate() {
		// Z and T are zero, which is what doublePoint and isValidCoordinate treat as the neutral
		// point.
		return new ExtendedPoint(field.getOne(), field.getZero(), field.getZero(),
			field.getZero());
	}


	/**
	 * Creates a new coordinate with the given x and y elements.
	 * @param x The x element.
	 * @param y The y element.
	 * @return the coordinate object
	 */
	private static ExtendedPoint newCoordinate2(GenericFieldElement x, GenericFieldElement y) {
		return new ExtendedPoint((BinaryFieldElement)x,
			(BinaryFieldElement)y);
	}


	@Override
	public String toString() {
		return "ext. " + super.toString();
	}


	// overridden methods


	@Override
	final BinaryProjectiveCoordinate newCoordinate(GenericFieldElement x, GenericFieldElement y) {
		return newCoordinate2(x, y);
	}


	@Override
	final BinaryProjectiveCoordinate newUnitCoordinate() {
		return newOneZeroCoordinate();
	}


	@Override
	final Coordinate createCoordinate(GenericFieldElement x, GenericFieldElement y) {
		return newCoordinate2(x, y);
	}


	@Override
	final Coordinate getNeutralCoordinate() {
		return newOneZeroCoordinate();
	}

}
