/*
 * Implements point arithmetic in Jacobian coordinates for the binary-field curve y^2 + xy = x^3 +
 * ax^2 + b; any coordinate whose z is zero is the neutral point. In the common case, add, double
 * and negate write the result into the first argument's coordinate and return that same point,
 * while the second operand's field elements are only read. The mixed variants take the second
 * point's z as one, and the scaled variants take every input z as one. Field elements change in
 * place through square, multiply and add but are copied by their OutOfPlace forms, so the order of
 * steps decides which intermediate values are still intact.
 */
package iaik.security.ec.math.curve;

import iaik.security.ec.math.common.PrecomputationData;
import iaik.security.ec.math.field.BinaryField;
import iaik.security.ec.math.field.BinaryFieldElement;
import iaik.security.ec.math.field.GenericFieldElement;

import java.math.BigInteger;

/**
 * Curve over a binary field using Jacobian coordinates.
 */
class BinaryJacobianCurve extends
		AbstractBinaryCurve {

	
	private BinaryJacobianCurve(BinaryField fieldArg, BinaryFieldElement coefficientA, BinaryFieldElement coefficientB, BigInteger order, final JacobianCoordinate neutralCoordinate)
	{
		super(fieldArg, coefficientA, coefficientB, order, neutralCoordinate);
	}
	
	/**
	 * Converts the BigInteger coefficients into elements of fieldArg before delegating, so both
	 * coefficients belong to the curve's own field.
	 */
	BinaryJacobianCurve(BinaryField fieldArg, BigInteger coefficientAArg, BigInteger coefficientBArg, BigInteger order, final JacobianCoordinate neutralCoordinate)
	{
		this(fieldArg, 
				fieldArg.newElement(coefficientAArg), 
				fieldArg.newElement(coefficientBArg),
				order, 
				neutralCoordinate);
	}

	/**
	 * General Jacobian addition with t8 = x1 z2^2 + x2 z1^2 and t9 = y1 z2^3 + y2 z1^3; the new z
	 * is t13 = z1 z2 t8, the new x is t16 and the new y is t21. p1's old x, y and z elements are
	 * only read, so the degenerate branches further down still see p1 unchanged.
	 */
	@Override
	public final ECPoint addPoint(ECPoint p1, ECPoint p2)
	{
		if(p2.isNeutralPoint())
			return p1;
		// p1 takes a copy of p2's coordinate (getCoordinate clones it), so later in-place updates
		// of p1 leave p2 unchanged.
		if(p1.isNeutralPoint())
		{
			p1.coordinate = p2.getCoordinate();
			return p1;
		}
		
		JacobianCoordinate p1Coordinate = (JacobianCoordinate) p1.coordinate;
		JacobianCoordinate p2Coordinate = (JacobianCoordinate) p2.coordinate;

		BinaryFieldElement x1 = (BinaryFieldElement) p1Coordinate.x;
		BinaryFieldElement y1 = (BinaryFieldElement) p1Coordinate.y;
		BinaryFieldElement z1 = (BinaryFieldElement) p1Coordinate.z;
		BinaryFieldElement x2 = (BinaryFieldElement) p2Coordinate.x;
		BinaryFieldElement y2 = (BinaryFieldElement) p2Coordinate.y;
		BinaryFieldElement z2 = (BinaryFieldElement) p2Coordinate.z;
		
		final BinaryFieldElement t0 = z1.squareOutOfPlace();
		final PrecomputationData t0Data = t0.getPrecomputationData();
		final BinaryFieldElement t1 = z2.squareOutOfPlace();
		final PrecomputationData t1Data = t1.getPrecomputationData();
		final BinaryFieldElement t2 = x1.multiplyOutOfPlace(t1Data);
		final BinaryFieldElement t3 = x2.multiplyOutOfPlace(t0Data);
		final BinaryFieldElement t4 = y1.multiplyOutOfPlace(t1Data);
		t4.multiply(z2); // = y1 * t1 * z2
		final BinaryFieldElement t6 = y2.multiplyOutOfPlace(t0Data);
		t6.multiply(z1); // = y2 * t0 * z1
		// add returns its receiver, so t8 is the same object as t2 and t9 the same as t4; neither
		// t2 nor t4 is used again afterwards.
		final BinaryFieldElement t8 = t2.add(t3, false);
		final PrecomputationData t8Data = t8.getPrecomputationData();
		final BinaryFieldElement t9 = t4.add(t6, false);
		final BinaryFieldElement t10 = z1.multiplyOutOfPlace(t8Data); // = z1 * (x1 * t1 + x2 * t0)
		final PrecomputationData t10Data = t10.getPrecomputationData();
		final BinaryFieldElement t11 = x2.multiplyOutOfPlace(t9);
		t11.add(y2.multiplyOutOfPlace(t10Data), false);
		final BinaryFieldElement t13 = z2.multiplyOutOfPlace(t10Data);
		final BinaryFieldElement t14 = t9.addOutOfPlace(t13);
		final PrecomputationData t14Data = t14.getPrecomputationData();
		
		// New x = a t13^2 + t9 t14 + t8^3. t9.multiply overwrites t9 in place, which is why t11
		// and t14 have to be computed from t9 before this point.
		final BinaryFieldElement t16 = t13.squareOutOfPlace().multiplyOutOfPlace(this.curveAPrecomputation);
		t16.add(t9.multiply(t14Data), false);
		
		final BinaryFieldElement t18 = t8.squareOutOfPlace();
		t18.multiply(t8Data);
		t16.add(t18, false);
		
		// New y = t16 t14 + t10^2 t11. t10.square() changes t10 in place as its last use, after
		// t10Data and t13 were already taken from it.
		final BinaryFieldElement t21 = t16.multiplyOutOfPlace(t14Data);
		t21.add(t10.square().multiply(t11), false);
		
		
		// A zero new x marks the degenerate cases: if the new y is also zero, p1 is doubled;
		// otherwise getNeutralPoint() is returned and p1 keeps its old coordinates.
		if(t16.isZero())
		{
			if(t21.isZero())
			{
				return this.doublePoint(p1);
			}
			else 
			{
				return this.getNeutralPoint();
			}
		}
		// p1 takes the new elements only here, so the neutral branch above leaves p1's coordinate
		// as it was.
		p1Coordinate.x = t16;
		p1Coordinate.y = t21;
		p1Coordinate.z = t13;
		return p1;
	}

	/**
	 * Same formula as addPoint with z2 taken as one: t1 = x2 z1^2, t2 = y2 z1^3, t4 = t1 + x1, t5
	 * = t2 + y1 and the new z is t6 = z1 t4. p2's z is never read, so the result matches addPoint
	 * only when that z is one.
	 */
	@Override
	public final ECPoint mixedAddPoint(ECPoint p1, ECPoint p2)
	{
		if(p2.isNeutralPoint())
			return p1;
		if(p1.isNeutralPoint())
		{
			p1.coordinate = p2.getCoordinate();
			return p1;
		}
		
		JacobianCoordinate p1Coordinate = (JacobianCoordinate) p1.coordinate;
		JacobianCoordinate p2Coordinate = (JacobianCoordinate) p2.coordinate;

		BinaryFieldElement x1 = (BinaryFieldElement) p1Coordinate.x;
		BinaryFieldElement y1 = (BinaryFieldElement) p1Coordinate.y;
		BinaryFieldElement z1 = (BinaryFieldElement) p1Coordinate.z;
		BinaryFieldElement x2 = (BinaryFieldElement) p2Coordinate.x;
		BinaryFieldElement y2 = (BinaryFieldElement) p2Coordinate.y;
		
		
		final BinaryFieldElement t0 = z1.squareOutOfPlace();
		final PrecomputationData t0Data = t0.getPrecomputationData();
		
		final BinaryFieldElement t1 = x2.multiplyOutOfPlace(t0Data);
		final BinaryFieldElement t2 = y2.multiplyOutOfPlace(t0Data);
		t2.multiply(z1);
		// t1.add(x1) changes t1, not x1, so p1's x stays intact until the coordinate is replaced.
		BinaryFieldElement t4 = t1.add(x1);
		final PrecomputationData t4Data = t4.getPrecomputationData();
		BinaryFieldElement t5 = t2.add(y1);
		BinaryFieldElement t6 = z1.multiplyOutOfPlace(t4Data);
		BinaryFieldElement t7 = x2.multiplyOutOfPlace(t5);
		// y2 is multiplied out of place because it belongs to p2, which this method does not
		// change.
		t7.add(y2.multiplyOutOfPlace(t6), false);
		BinaryFieldElement t9 =  t5.addOutOfPlace(t6);
		final PrecomputationData t9Data = t9.getPrecomputationData();
		BinaryFieldElement t10 = t6.squareOutOfPlace();
		final BinaryFieldElement t11 = t10.multiplyOutOfPlace(this.curveAPrecomputation);
		
		// t5.multiply overwrites t5 as its last use; t7 and t9 were already computed from it.
		t11.add(t5.multiply(t9Data), false);
		t11.add(t4.squareOutOfPlace().multiply(t4Data), false);
		
		BinaryFieldElement t14 = t11.multiplyOutOfPlace(t9Data);
		t14.add(t10.multiply(t7), false);

		// On the doubling branch p2 is cloned before scaledDoublePoint, so neither p1 nor p2
		// changes and a separate point is returned.
		if(t11.isZero())
		{
			if(t14.isZero())
			{
				return this.scaledDoublePoint(p2.clone());
			}
			else {
				return this.getNeutralPoint();
			}
		}
		p1Coordinate.x = t11;
		p1Coordinate.y = t14;
		p1Coordinate.z = t6;
		return p1;
	}

	/**
	 * Runs the mixed addition on -p2 without building that point: with z2 = 1, negation turns y2
	 * into y2 + x2, held in the fresh element y2minus.
	 */
	@Override
	public final ECPoint mixedSubtractPoint(ECPoint p1, ECPoint p2)
	{
		if(p2.isNeutralPoint())
			return p1;
		if(p1.isNeutralPoint())
		{
			// A neutral p1 becomes -p2; negating a clone keeps p2 itself unchanged.
			p1.coordinate = this.negatePoint(p2.clone()).coordinate;
			return p1;
		}
		
		JacobianCoordinate p1Coordinate = (JacobianCoordinate) p1.coordinate;
		JacobianCoordinate p2Coordinate = (JacobianCoordinate) p2.coordinate;
		
		final BinaryFieldElement x1 = (BinaryFieldElement) p1Coordinate.x;
		final BinaryFieldElement y1 = (BinaryFieldElement) p1Coordinate.y;
		final BinaryFieldElement z1 = (BinaryFieldElement) p1Coordinate.z;
		final BinaryFieldElement x2 = (BinaryFieldElement) p2Coordinate.x;
		
		BinaryFieldElement y2minus = (BinaryFieldElement) p2Coordinate.y.addOutOfPlace(x2); // this equals to negatePoint(p2)
		
		final BinaryFieldElement t0 = z1.squareOutOfPlace();
		final PrecomputationData t0Data = t0.getPrecomputationData();
		
		final BinaryFieldElement t1 = x2.multiplyOutOfPlace(t0Data);
		final BinaryFieldElement t2 = y2minus.multiplyOutOfPlace(t0Data);
		t2.multiply(z1);
		BinaryFieldElement t4 = t1.add(x1);
		final PrecomputationData t4Data = t4.getPrecomputationData();
		BinaryFieldElement t5 = t2.add(y1);
		BinaryFieldElement t6 = z1.multiplyOutOfPlace(t4Data);
		BinaryFieldElement t7 = x2.multiplyOutOfPlace(t5);
		// Unlike mixedAddPoint, y2minus may be multiplied in place, because it is a private copy
		// and this is its last use.
		t7.add(y2minus.multiply(t6), false);
		BinaryFieldElement t9 =  t5.addOutOfPlace(t6);
		final PrecomputationData t9Data = t9.getPrecomputationData();
		BinaryFieldElement t10 = t6.squareOutOfPlace();
		final BinaryFieldElement t11 = t10.multiplyOutOfPlace(this.curveAPrecomputation);
		
		t11.add(t5.multiply(t9Data), false);
		t11.add(t4.squareOutOfPlace().multiply(t4Data), false);
		
		BinaryFieldElement t14 = t11.multiplyOutOfPlace(t9Data);
		t14.add(t10.multiply(t7), false);
		
		if (t11.isZero())
		{
			if (t14.isZero())
			{
				// Doubles a negated clone of p2, leaving both inputs unchanged.
				return scaledDoublePoint(negatePoint(p2.clone()));
			} else
			{
				return getNeutralPoint();
			}
		}
		p1Coordinate.x = t11;
		p1Coordinate.y = t14;
		p1Coordinate.z = t6;
		return p1;
	}

	/**
	 * Reads only x and y of both points, so it treats both z as one; the result has z = x1 + x2
	 * and so is no longer scaled.
	 */
	@Override
	public final ECPoint scaledAddPoint(ECPoint p1, ECPoint p2)
	{		
		if(p2.isNeutralPoint())
			return p1;
		if(p1.isNeutralPoint())
		{
			p1.coordinate = p2.getCoordinate();
			return p1;
		}
		
		final JacobianCoordinate p1Coordinate = (JacobianCoordinate) p1.coordinate;
		final JacobianCoordinate p2Coordinate = (JacobianCoordinate) p2.coordinate;
	
		final BinaryFieldElement x2 = (BinaryFieldElement) p2Coordinate.x;
		final BinaryFieldElement y2 = (BinaryFieldElement) p2Coordinate.y;
		// Equal x means p2 equals p1 or its negation: equal y doubles p1, otherwise p1 is set to
		// the neutral point. The check also keeps B = x1 + x2 from being zero below.
		if(p1Coordinate.x.equals(x2))
		{
			if(p1Coordinate.y.equals(y2))
				return this.scaledDoublePoint(p1);
			else 
				return p1.setNeutralPoint();
		}
		
		BinaryFieldElement x1 = (BinaryFieldElement) p1Coordinate.x;
		BinaryFieldElement y1 = (BinaryFieldElement) p1Coordinate.y;
		
		// y1.add and x1.add overwrite p1's old y and x in place; this works because the comparison
		// above already used them and p1's coordinate is replaced at the end.
		BinaryFieldElement A = y1.add(y2);
		BinaryFieldElement B = x1.add(x2);
		final PrecomputationData BNetData = B.getPrecomputationData();
		BinaryFieldElement C = x2.multiplyOutOfPlace(A);
		C.add(y2.multiplyOutOfPlace(BNetData), false);
		final BinaryFieldElement D = A.addOutOfPlace(B);
		final PrecomputationData DNetData = D.getPrecomputationData();
		// With A = y1 + y2, B = x1 + x2 and E = B^2, the new x is F = aE + A(A + B) + EB and the
		// new y is G = F(A + B) + EC.
		BinaryFieldElement E = B.squareOutOfPlace();
		final BinaryFieldElement F = E.multiplyOutOfPlace(this.curveAPrecomputation);
		F.add(A.multiply(DNetData), false);
		F.add(E.multiplyOutOfPlace(BNetData), false);
		final BinaryFieldElement G = F.multiplyOutOfPlace(DNetData);
		G.add(E.multiply(C), false);
		p1Coordinate.x = F;
		p1Coordinate.y = G;
		p1Coordinate.z = B;

		return p1;
	}

	
	/**
	 * Doubles in place: new z = x z^2, new x = x^4 + b z^8, new y = x^4 z' + (yz + x^2 + z') x',
	 * where z' and x' are the new z and x. A zero z is returned at once unchanged.
	 */
	@Override
	public final ECPoint doublePoint(ECPoint p)
	{
		final JacobianCoordinate pCoordinate = (JacobianCoordinate) p.coordinate;
		final BinaryFieldElement z = (BinaryFieldElement) pCoordinate.z;
		if(z.isZero())
			return p;
		
		final BinaryFieldElement x = (BinaryFieldElement) pCoordinate.x;
		final BinaryFieldElement y = (BinaryFieldElement) pCoordinate.y;
		
		final BinaryFieldElement t0 = x.squareOutOfPlace(); // = x * x
		
		final BinaryFieldElement t1 = t0.squareOutOfPlace();							// = (x * x) * (x * x)
		final BinaryFieldElement t2 = z.squareOutOfPlace();								// = z * z
		final BinaryFieldElement t3 = t2.squareOutOfPlace();								// = (z * z) * (z * z)
		// t3.square() and t2.multiply(x) reuse t3 and t2 as t4 and t7; t1 is added into t4 before
		// t1 itself is overwritten by the multiply that produces t8.
		final BinaryFieldElement t4 = t3.square();
		t4.multiply(this.curveBPrecomputation);
		t4.add(t1); // = t3 ^ 2 * b + t1
		final BinaryFieldElement t7 = t2.multiply(x);									// = z * z * x
		final BinaryFieldElement t8 = t1.multiply(t7);									// = (x * x) * (x * x) * (z * z * x)
		// y.multiply(z) overwrites the point's own y element; this is its only use, and the y
		// field is replaced at the end.
		final BinaryFieldElement t9 = y.multiply(z);
		t9.add(t0, false);
		t9.add(t7);
		t9.multiply(t4);
		t8.add(t9, false);
		
		pCoordinate.x = t4;
		pCoordinate.y = t8;
		pCoordinate.z = t7;
		
		return p;
	}
	
	/**
	 * doublePoint with z = 1: new x = x^4 + b, new y = b(x^2 + y + x) + (x^2 + y)x^4, new z = x.
	 * For example, doublePoint's x^4 + b z^8 reduces to x^4 + b. The old x element itself becomes
	 * the new z.
	 */
	@Override
	public final ECPoint scaledDoublePoint(ECPoint p)
	{
		if(p.isNeutralPoint())
			return p;
		final JacobianCoordinate pCoordinate = (JacobianCoordinate) p.coordinate;
		final BinaryFieldElement x = (BinaryFieldElement) pCoordinate.x;
		final BinaryFieldElement y = (BinaryFieldElement) pCoordinate.y;
		final BinaryFieldElement t0 = x.squareOutOfPlace();
		final BinaryFieldElement t1 = t0.squareOutOfPlace();
		final BinaryFieldElement t2 = t1.addOutOfPlace(curveB);
		final BinaryFieldElement t3 = t0.add(y);
		final BinaryFieldElement t4 = t3.addOutOfPlace(x);
		t4.multiply(this.curveBPrecomputation);
		t4.add(t3.multiply(t1), false);
		
		pCoordinate.x = t2;
		pCoordinate.y = t4;
		pCoordinate.z = x;
		
		return p;
	}
	
	/**
	 * Negates in place by adding x.multiplyByBaseOutOfPlace(z) to y, leaving x and z alone;
	 * mixedSubtractPoint relies on this giving y + x when z is one.
	 */
	@Override
	public final ECPoint negatePoint(final ECPoint p)
	{
		JacobianCoordinate pCoordinate = (JacobianCoordinate) p.coordinate;
		pCoordinate.y = pCoordinate.y.add(pCoordinate.x.multiplyByBaseOutOfPlace(pCoordinate.z));
		return p;
	}
	
	/**
	 * Any coordinate with a zero z counts as neutral, whatever its x and y; getNeutralCoordinate
	 * uses (1, 1, 0).
	 */
	@Override
	public final boolean isNeutralPoint(ECPoint p)
	{
		return ((CoordinateState) p.coordinate).z.isZero();
	}
	
	/**
	 * Scales x by z^2 and y by z^3 in place and sets the stored z to one; for the result to be the
	 * affine point (X/Z^2, Y/Z^3), the argument has to be the inverse of the stored Z.
	 */
	@Override
	final ECPoint normalizePoint(ECPoint p, GenericFieldElement z)
	{
		final JacobianCoordinate pCoordinate = (JacobianCoordinate) p.coordinate;
		final BinaryFieldElement x = (BinaryFieldElement) pCoordinate.x;
		final BinaryFieldElement y = (BinaryFieldElement) pCoordinate.y;
		final BinaryFieldElement z2 = ((BinaryFieldElement) z).squareOutOfPlace();
		final PrecomputationData z2Data = z2.getPrecomputationData();
		final BinaryFieldElement newX = x.multiply(z2Data);
		final BinaryFieldElement newY = y.multiply((BinaryFieldElement) z).multiply(z2Data);
		pCoordinate.x = newX;
		pCoordinate.y = newY;
		pCoordinate.z = field.getOne();
		return p;

	}
	
	/**
	 * Checks y^2 + xyz = x^3 + ax^2z^2 + bz^6, which is the affine curve equation multiplied
	 * through by z^6. A zero z is accepted at once as the neutral point.
	 */
	@Override
	final boolean isOnCurve(Coordinate coordinate)
	{
		final JacobianCoordinate pCoordinate = (JacobianCoordinate) coordinate;
		final BinaryFieldElement z = (BinaryFieldElement) pCoordinate.z;
		if(z.isZero())
			return true;
		
		final BinaryFieldElement x = (BinaryFieldElement) pCoordinate.x;
		final BinaryFieldElement y = (BinaryFieldElement) pCoordinate.y;
		
		final PrecomputationData xData = x.getPrecomputationData();
		final BinaryFieldElement t0 = y.multiplyOutOfPlace(xData);
		t0.multiply(z);
		t0.add(y.squareOutOfPlace(), false);

		final BinaryFieldElement t3 = z.squareOutOfPlace(); 
		final BinaryFieldElement x2 = x.squareOutOfPlace();
		final BinaryFieldElement rhs = x2.multiplyOutOfPlace(this.curveAPrecomputation); 
		final BinaryFieldElement t6 = t3.squareOutOfPlace();
		t6.multiply(this.curveBPrecomputation);
		rhs.add(t6, false);
		// rhs becomes (a x^2 + b z^4) z^2 here and gains x^3 on the next line, where x2.multiply
		// overwrites x2 as its last use.
		rhs.multiply(t3);
		rhs.add(x2.multiply(xData), false);
		return t0.equals(rhs);
	}

	
	@Override
	public final String toString()
	{
		return "Jacobian " + super.toString();
	}

	@Override
	final Coordinate createCoordinate(GenericFieldElement xArg, GenericFieldElement yArg)
	{
		return new JacobianCoordinate(xArg, yArg);
	}
	
	/**
	 * Builds a new neutral coordinate on each call, so a caller can change it without affecting
	 * other points.
	 */
	@Override
	final Coordinate getNeutralCoordinate()
	{
		return new JacobianCoordinate(field.getOne(), field.getOne(), field.getZero());
	}


}
