package iaik.security.ec.math.curve;

import iaik.security.ec.math.common.PrecomputationData;
import iaik.security.ec.math.field.BinaryField;
import iaik.security.ec.math.field.BinaryFieldElement;
import iaik.security.ec.math.field.GenericFieldElement;

import java.math.BigInteger;

/**
 * <b>Main class for Weierstrass elliptic curves with coordinates in a field
 * of characteristic 2 and representing coordinates in the projective
 * representation.</b>
 * 
 * 
 * Internally, we represent a point on the projective elliptic curve 
 * 					 y*y + x*y = x*x*x + curveA*x*x + curveB 
 * by Projective coordinates (X, Y, Z), where y := Y/Z, x := X/Z and Z != 0.
 * The neutral point has Z = 0.
 * 
 * <p>
 * This curve is defined by 
 * 					   y*y + x*y = x*x*x + curveA*x*x + curveB,
 * where addition, subtraction, multiplication, and division are performed in
 * the field.
 * 
 * 
 * 
 * @see AbstractWeierstrassCurve
 * 
 */
class ProjectiveBinaryCurve extends AbstractBinaryCurve {

	/**
	 * Creates a new ProjectiveBinaryCurve instance with given field, curve
	 * coefficients, order and base point.
	 * 
	 * @param field binary Galois field
	 * @param curveA A coefficient
	 * @param curveB B coefficient
	 * @param order the order
	 * @param basePoint coordinates of the base point
	 */
	private ProjectiveBinaryCurve(BinaryField field, BinaryFieldElement curveA,
			BinaryFieldElement curveB, BigInteger order, CoordinateState basePoint){
		super(field, curveA, curveB, order, basePoint);
		
	}
	

	/**
	 * Creates a new ProjectiveBinaryCurve instance with given field, curve
	 * coefficients, order and base point.
	 * 
	 * @param field binary Galois field
	 * @param curveA A coefficient
	 * @param curveB B coefficient
	 * @param order the order
	 * @param basePoint coordinates of the base point
	 */
	ProjectiveBinaryCurve(BinaryField field, BigInteger curveA, BigInteger curveB,
			BigInteger order, CoordinateState basePoint) {
		this(field, 
			field.newElement(curveA), 
			field.newElement(curveB), 
			order,
			basePoint);
		
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public final ECPoint addPoint(ECPoint P, ECPoint Q) {
		// Every operation writes its result into P's coordinate and usually returns P; Q is only
		// read.
		if (Q.isNeutralPoint()) { // simple check if Q = O
			return P; 
		}
		if (P.isNeutralPoint()) { // simple check if P = O
			P.coordinate = Q.getCoordinate();
			return P;
		}
		// This is only a reference check. Equal points held in distinct objects are caught by the
		// zero test on the new X and Y further down.
		if (P == Q) {  // simple check if P = Q
			return doublePoint(P);
		}

        CoordinateState coordP = (CoordinateState)P.coordinate;
        CoordinateState coordQ = (CoordinateState)Q.coordinate;

		BinaryFieldElement X1 = (BinaryFieldElement)coordP.x;
		BinaryFieldElement Y1 = (BinaryFieldElement)coordP.y;
		BinaryFieldElement Z1 = (BinaryFieldElement)coordP.z;
		BinaryFieldElement X2 = (BinaryFieldElement)coordQ.x;
		BinaryFieldElement Y2 = (BinaryFieldElement)coordQ.y;
		BinaryFieldElement Z2 = (BinaryFieldElement)coordQ.z;

		// The precomputation data of Z1 and Z2 is taken once because each enters several products.
		PrecomputationData Z1_Z1 = Z1.getPrecomputationData();
		PrecomputationData Z2_Z2 = Z2.getPrecomputationData();

		// Get A, a
		BinaryFieldElement Y1_Z2 = Y1.multiplyOutOfPlace(Z2_Z2);
		// Y1*Z2 and X1*Z2 are computed out of place because both are needed again for the new Y.
		BinaryFieldElement X1_Z2 = X1.multiplyOutOfPlace(Z2_Z2);
		
		// A := Y2 * Z1 + Y1 * Z2
		BinaryFieldElement A = Y2.multiplyOutOfPlace(Z1_Z1);
		A.add(Y1_Z2);
		
		// a := X2 * Z1 + X1 * Z2
		BinaryFieldElement a = X2.multiplyOutOfPlace(Z1_Z1);
		a.add(X1_Z2);
		
		PrecomputationData a_a = a.getPrecomputationData();
		
		// b := A + a
		BinaryFieldElement b = A.addOutOfPlace(a);
		PrecomputationData b_b = b.getPrecomputationData();
		
		// a2 := a ^ 2
		BinaryFieldElement a2 = a.squareOutOfPlace();
		PrecomputationData a2_a2 = a2.getPrecomputationData();
		
		// Z1*Z2 scales c and also gives the new Z = a^3 * Z1 * Z2.
		BinaryFieldElement Z1_Z2 = Z1.multiplyOutOfPlace(Z2_Z2);
		PrecomputationData Z1Z2_Z1Z2 = Z1_Z2.getPrecomputationData();
		
		// a3 := a ^ 3
		BinaryFieldElement a3 = a.multiplyOutOfPlace(a2_a2);
		// c := (A * b + curveA * a ^ 2) * Z1 * Z2 + a ^ 3
		BinaryFieldElement c = A.multiplyOutOfPlace(b_b);
		c.add(a2.multiplyOutOfPlace(this.curveAPrecomputation),false);
		c.multiply(Z1Z2_Z1Z2);
		c.add(a3);

		// new X
		X1 = c.multiplyOutOfPlace(a_a);
		// new Y
		Y1 = A.multiply(X1_Z2);
		// The plain multiply calls come only after the last out-of-place read of their receiver;
		// A, Y1_Z2 and c are not read again.
		Y1.add(Y1_Z2.multiply(a_a), false);
		Y1.multiply(a2_a2);
		Y1.add(c.multiply(b_b), false);
		
		// Equal affine x-coordinates make a zero, and so X3 = c * a is zero. With a = 0, Y3
		// reduces to A^3 * Z1 * Z2, which is zero exactly when the y-coordinates agree as well, so
		// the point is doubled. Otherwise Q = -P, and a new neutral point is returned while P is
		// left unchanged.
		if (X1.isZero()) {
			if (Y1.isZero()) {
				return doublePoint(P);
			}
			return getNeutralPoint();
		}
		
		// new Z
		Z1 = a3.multiply(Z1Z2_Z1Z2);
		
		coordP.x = X1;
		coordP.y = Y1;
		coordP.z = Z1;
		return P;
	}


	/**
	 * Calculates the point addition of P and Q, assuming Q has the
	 * z-coordinate Z2 = 1 (e.g. after {@link #normalizePoint(ECPoint, GenericFieldElement)}).
	 * 
	 * @param P
	 *            left operand of the add operation
	 * @param Q
	 *            right operand of add operation, Z2 is assumed to be 1
	 * @return the result point (P + Q)
	 */
	@Override
	public final ECPoint mixedAddPoint(ECPoint P, ECPoint Q) {
		if (Q.isNeutralPoint()) {
			return P;
		}
		if (P.isNeutralPoint()) {
			P.coordinate = Q.getCoordinate();
			return P;
		}

        CoordinateState coordP = (CoordinateState)P.coordinate;
        CoordinateState coordQ = (CoordinateState)Q.coordinate;

		// Q must have Z = 1, because X2 and Y2 enter the products without any Z2 factor.
		BinaryFieldElement X1 = (BinaryFieldElement)coordP.x;
		BinaryFieldElement Y1 = (BinaryFieldElement)coordP.y;
		BinaryFieldElement Z1 = (BinaryFieldElement)coordP.z;
		BinaryFieldElement X2 = (BinaryFieldElement)coordQ.x;
		BinaryFieldElement Y2 = (BinaryFieldElement)coordQ.y;

		PrecomputationData Z1_Z1 = Z1.getPrecomputationData();

		// Get A, a
		// A := Y2 * Z1 + Y1
		BinaryFieldElement A = Z1.multiply(Y2);
		A.add(Y1);
		PrecomputationData A_A = A.getPrecomputationData();

		// a := X2 * Z1 + X1
		BinaryFieldElement a = X2.multiplyOutOfPlace(Z1_Z1);
		a.add(X1);
		PrecomputationData a_a = a.getPrecomputationData();

		// b := A + a
		BinaryFieldElement b = A.addOutOfPlace(a);

		// a2 := a ^ 2
		BinaryFieldElement a2 = a.squareOutOfPlace();
		// a3 := a ^ 3
		BinaryFieldElement a3 = a2.multiplyOutOfPlace(a_a);
		// c := (b * A + curveA * a ^ 2) * Z1 + a ^ 3
		BinaryFieldElement c = b.multiplyOutOfPlace(A_A)
				.add(a2.multiplyOutOfPlace(this.curveAPrecomputation), false);
		c.multiply(Z1_Z1);
		c.add(a3);

		// new X
		BinaryFieldElement X3 = c.multiplyOutOfPlace(a_a);
		// new Y := (Y1 * a + X1 * A) * a ^ 2 + b * c
		BinaryFieldElement X1_A = X1.multiply(A_A);
		BinaryFieldElement Y1_a = Y1.multiply(a_a);
		BinaryFieldElement Y3 = Y1_a.addOutOfPlace(X1_A).multiplyOutOfPlace(a2);
		Y3.add(b.multiply(c), false);
		
		// As in addPoint, a zero X3 and Y3 mean P equals Q. Q already has Z = 1, so a clone of it
		// goes through the scaled doubling and Q itself is not altered. The returned object is
		// then not P.
		if (X3.isZero()) {
			if (Y3.isZero()) {
				return scaledDoublePoint(Q.clone());
			}
			return getNeutralPoint();
		}

		// new Z
		BinaryFieldElement Z3 = a3.multiply(Z1_Z1);
		
		coordP.x = X3;
		coordP.y = Y3;
		coordP.z = Z3;
		return P;
	}


	/**
	 * Calculates the point subtraction P - Q, assuming Q has the
	 * z-coordinate Z2 = 1 (e.g. after {@link #normalizePoint(ECPoint, GenericFieldElement)}).
	 * 
	 * @param P
	 *            the minuend, holds the result
	 * @param Q
	 *            the subtrahend, Z2 is assumed to be 1
	 * @return the result point - usually P
	 */
	@Override
	public final ECPoint mixedSubtractPoint(ECPoint P, ECPoint Q) {
		if (Q.isNeutralPoint()) {
			return P;
		} 
		// P takes the coordinate of a negated clone, so Q keeps its value.
		if (P.isNeutralPoint()) { // P is Neutral Element for point addition
			P.coordinate = negatePoint(Q.clone()).coordinate;
			return P;
		}

        CoordinateState coordP = (CoordinateState)P.coordinate;
        CoordinateState coordQ = (CoordinateState)Q.coordinate;

		BinaryFieldElement X1 = (BinaryFieldElement)coordP.x;
		BinaryFieldElement Y1 = (BinaryFieldElement)coordP.y;
		BinaryFieldElement Z1 = (BinaryFieldElement)coordP.z;
		// Subtracting Q means adding -Q, whose y-coordinate is Y2 + X2. Since Z2 = 1, no Z factor
		// is needed, and it is built out of place so Q is not changed.
		BinaryFieldElement X2 = (BinaryFieldElement)coordQ.x;
		// y-coordinate of -Q: Y2 + X2
		BinaryFieldElement negY2 = (BinaryFieldElement)coordQ.y.addOutOfPlace(X2);

		PrecomputationData Z1_Z1 = Z1.getPrecomputationData();

		// Get A, a
		// A := (Y2 + X2) * Z1 + Y1
		BinaryFieldElement A = Z1.multiply(negY2);
		A.add(Y1);
		PrecomputationData A_A = A.getPrecomputationData();

		// a := X2 * Z1 + X1
		BinaryFieldElement a = X2.multiplyOutOfPlace(Z1_Z1);
		a.add(X1);
		PrecomputationData a_a = a.getPrecomputationData();

		// b := A + a
		BinaryFieldElement b = A.addOutOfPlace(a);

		// a2 := a ^ 2
		BinaryFieldElement a2 = a.squareOutOfPlace();
		// a3 := a ^ 3
		BinaryFieldElement a3 = a2.multiplyOutOfPlace(a_a);
		// c := (b * A + curveA * a ^ 2) * Z1 + a ^ 3
		BinaryFieldElement c = b.multiplyOutOfPlace(A_A);
		c.add(a2.multiplyOutOfPlace(this.curveAPrecomputation), false);
		c.multiply(Z1_Z1);
		c.add(a3);

		// new X
		BinaryFieldElement X3 = c.multiplyOutOfPlace(a_a);
		// new Y := (Y1 * a + X1 * A) * a ^ 2 + b * c
		BinaryFieldElement X1_A = X1.multiply(A_A);
		BinaryFieldElement Y1_a = Y1.multiply(a_a);
		BinaryFieldElement Y3 = Y1_a.addOutOfPlace(X1_A).multiplyOutOfPlace(a2);
		Y3.add(b.multiply(c), false);
		
		// A zero X3 and Y3 here mean P equals -Q, so -Q is doubled from a clone.
		if (X3.isZero()) {
			if (Y3.isZero()) {
				return scaledDoublePoint(negatePoint(Q.clone()));
			}
			return getNeutralPoint();
		}

		// new Z
		BinaryFieldElement Z3 = a3.multiply(Z1_Z1);

		coordP.x = X3;
		coordP.y = Y3;
		coordP.z = Z3;
		return P;
	}


	/**
	 * Calculates the point addition of P and Q, assuming both points have
	 * the z-coordinate 1.
	 * 
	 * @param P
	 *            left operand of the scaledAdd and result of the add operation
	 * @param Q
	 *            right operand of the scaled add operation
	 * @return the result point P + Q
	 */
	@Override
	public final ECPoint scaledAddPoint(ECPoint P, ECPoint Q) {
		if (Q.isNeutralPoint()) {  // O.addPoint(O)
			return P;
		}
		if (P.isNeutralPoint()) {  // O.addPoint(Q) = 1*Q ,Q!=O
			P.coordinate = Q.getCoordinate();
			return P;
		}

        CoordinateState coordP = (CoordinateState)P.coordinate;
        CoordinateState coordQ = (CoordinateState)Q.coordinate;

		// Both points must have Z = 1; no Z is read.
		BinaryFieldElement X1 = (BinaryFieldElement)coordP.x;
		BinaryFieldElement Y1 = (BinaryFieldElement)coordP.y;

		// With Z = 1 on both sides, affine coordinates can be compared directly. For a given x,
		// the only other curve point is (x, x + y), which is -Q, so a differing y makes P + Q
		// neutral and P itself is set to the neutral point.
		if (X1.equals(coordQ.x)) { 
			if (Y1.equals(coordQ.y)) {
				return scaledDoublePoint(P);
			}
			return P.setNeutralPoint(); // Y1 != Y2 means P == -Q 
		}
		
		BinaryFieldElement X2 = (BinaryFieldElement)coordQ.x;
		BinaryFieldElement Y2 = (BinaryFieldElement)coordQ.y;

		// Get A, a
		// A := Y1 + Y2
		BinaryFieldElement A = Y2.addOutOfPlace(Y1);
		// a := X1 + X2
		BinaryFieldElement a = X2.addOutOfPlace(X1);
		PrecomputationData a_a = a.getPrecomputationData();

		// b := A + a
		BinaryFieldElement b = A.addOutOfPlace(a);
		PrecomputationData b_b = b.getPrecomputationData();

		// a2 := a ^ 2
		BinaryFieldElement a2 = a.squareOutOfPlace();

		// a3 := a ^ 3
		BinaryFieldElement a3 = a2.multiplyOutOfPlace(a_a);
		// c := A * b + curveA * a ^ 2 + a ^ 3
		BinaryFieldElement c = A.multiplyOutOfPlace(b_b);
		c.add(a2.multiplyOutOfPlace(this.curveAPrecomputation), false);
		c.add(a3);

		// new X
		BinaryFieldElement X3 = c.multiplyOutOfPlace(a_a);
		// new Y := (A * X1 + Y1 * a) * a ^ 2 + c * b
		BinaryFieldElement Y3 = A.multiply(X1);
		Y3.add(Y1.multiply(a_a), false);
		Y3.multiply(a2);
		Y3.add(c.multiply(b_b), false);
		
		// The result has Z = a^3 and is no longer scaled, so it must be normalized before any
		// further scaled or mixed operation.
		coordP.x = X3;  
		coordP.y = Y3;  
		coordP.z = a3;
		return P;		
	}


	/**
	 * Computes the point doubling, modifying the input point.
	 * 
	 * @param P
	 *            the point P to get doubled
	 * @return the point 2P, which is the changed input point
	 */
	@Override
	public final ECPoint doublePoint(ECPoint P) {
        CoordinateState coord = (CoordinateState)P.coordinate;
		BinaryFieldElement Z = (BinaryFieldElement)coord.z;
		// Z = 0 is the neutral point, which doubles to itself.
		if (Z.isZero()) {
			return P;
		}

        BinaryFieldElement X = (BinaryFieldElement)coord.x;
        BinaryFieldElement Y = (BinaryFieldElement)coord.y;

		PrecomputationData Z_Z = Z.getPrecomputationData();
		// X^2 is taken out of place before X is multiplied below, and it is squared again later to
		// give X^4 for the new Y.
		BinaryFieldElement Xsq = X.squareOutOfPlace();
		// numerator := Y * Z + X ^ 2
		BinaryFieldElement numerator = Y.multiply(Z_Z);
		numerator.add(Xsq);

		// a := X * Z
		BinaryFieldElement a = X.multiply(Z_Z);
		PrecomputationData a_a = a.getPrecomputationData();
		// b := numerator + a
		BinaryFieldElement b = numerator.addOutOfPlace(a);
		PrecomputationData b_b = b.getPrecomputationData();
		// a2 := a ^ 2
		BinaryFieldElement a2 = a.squareOutOfPlace();
		// c := numerator * b + curveA * a ^ 2
		BinaryFieldElement c = numerator.multiply(b_b);
		c.add(a2.multiplyOutOfPlace(this.curveAPrecomputation),false);
		
		// new X
		X = c.multiplyOutOfPlace(a_a);
		// new Y := c * b + X ^ 4 * a
		Y = c.multiply(b_b);
		Y.add(Xsq.square().multiply(a_a), false);
		// new Z := a ^ 3
		Z = a2.multiply(a_a);
		
		coord.x = X;  
		coord.y = Y;  
		coord.z = Z;
		return P;		
    }


	/**
	 * Computes the point doubling of a point with z-coordinate 1, modifying
	 * the input point.
	 * 
	 * @param P the point to double
	 * @return double P
	 */
	@Override
	public final ECPoint scaledDoublePoint(ECPoint P) {
		if (P.isNeutralPoint()) {  // O.doublePoint() = O
			return P;
		}

        CoordinateState coordP = (CoordinateState)P.coordinate;

		// This assumes Z = 1, so Z is not read.
		BinaryFieldElement X = (BinaryFieldElement)coordP.x;
		BinaryFieldElement Y = (BinaryFieldElement)coordP.y;

		PrecomputationData X_X = X.getPrecomputationData();
		// X^2 is taken out of place because Y.add may reuse Y for d, and X^2 later yields both X^4
		// and X^3.
		BinaryFieldElement Xsq = X.squareOutOfPlace();
		// d := Y + X ^ 2
		BinaryFieldElement d = Y.add(Xsq);
		// c := d * X + curveA * X ^ 2 + d ^ 2
		BinaryFieldElement c = d.multiplyOutOfPlace(X_X);
		c.add(Xsq.multiplyOutOfPlace(this.curveAPrecomputation), false);
		c.add(d.squareOutOfPlace(), false);
		PrecomputationData c_c = c.getPrecomputationData();

		// new X := X * c
		BinaryFieldElement X3 = X.multiplyOutOfPlace(c_c);
		// new Y := (d + X) * c + X ^ 5
		BinaryFieldElement Y3 = d.add(X); 
		Y3.multiply(c_c);
		// X^5 = X^4 * X. Xsq is squared out of place because the new Z still needs X^2 * X.
		BinaryFieldElement X5 = Xsq.squareOutOfPlace();
		X5.multiply(X_X);
		Y3.add(X5, false);
		// new Z := X ^ 3
		BinaryFieldElement Z3 = Xsq.multiply(X_X);
		
		// The new Z is X^3, which is zero for X = 0, so a point of order two doubles to the
		// neutral point.
		coordP.x = X3;  
		coordP.y = Y3;  
		coordP.z = Z3;
		return P;		
	}


	/**
	 * Calculates -P, i.e. (X, Y + X, Z).
	 * 
	 * @see iaik.security.ec.math.curve.AbstractWeierstrassCurve#negatePoint(iaik.security.ec.math.curve.ECPoint)
	 * 
	 * @param P
	 *            point to be negated
	 * @return -P
	 */
	@Override
	public final ECPoint negatePoint(ECPoint P) {
        CoordinateState coordP = (CoordinateState)P.coordinate;
        // On y^2 + xy = x^3 + A x^2 + B, the two y-values for one x sum to x, so -(X, Y, Z) = (X,
        // Y + X, Z). The neutral (0, 1, 0) maps to itself. P is changed.
        coordP.y = coordP.y.add(coordP.x);
		return P;
	}


	/**
	 * @param P
	 *            point to check
	 * @return true if and only if {@code z=0} is true 
	 */
	@Override
	public final boolean isNeutralPoint(ECPoint P) {
		// Z = 0 alone marks the neutral point; X and Y are not read.
		return ((CoordinateState)P.coordinate).z.isZero();
	}


	/**
	 * Multiplies x and y of the point by the given factor and sets z to one.
	 */
	@Override
	final ECPoint normalizePoint(ECPoint P, GenericFieldElement z) {
        CoordinateState coordP = (CoordinateState)P.coordinate;

		// The factor must be Z^-1 for the point to stay the same: (X, Y, Z) scaled by Z^-1 gives
		// (X/Z, Y/Z, 1). The old Z is replaced by one without being read.
		PrecomputationData z_z =  ((BinaryFieldElement)z).getPrecomputationData();
		coordP.x = ((BinaryFieldElement)coordP.x).multiply(z_z);
		coordP.y = ((BinaryFieldElement)coordP.y).multiply(z_z);
		coordP.z = field.getOne();
		return P;
	}
	
	
	/**
	 * Checks Y^2 * Z + X * Y * Z = X^3 + curveA * X^2 * Z + curveB * Z^3.
	 */
	@Override
	final boolean isOnCurve(Coordinate coordinate) {
        CoordinateState coord = (CoordinateState)coordinate;
        BinaryFieldElement z = ((BinaryFieldElement)coord.z);
        // The neutral point counts as on the curve.
        if (z.isZero()){
			return true;  // infinity
		}
        
        BinaryFieldElement x = (BinaryFieldElement)coord.x;
        BinaryFieldElement y = (BinaryFieldElement)coord.y;
        
		PrecomputationData x_x = x.getPrecomputationData();
		PrecomputationData z_z = z.getPrecomputationData();
		// (x * y + y ^ 2) * z
		BinaryFieldElement result = y.multiplyOutOfPlace(x_x);
		result.add(y.squareOutOfPlace(), false);
		result.multiply(z_z);

		BinaryFieldElement zSq = z.squareOutOfPlace();
		BinaryFieldElement xSq = x.squareOutOfPlace();
		// (curveA * x ^ 2 + curveB * z ^ 2) * z + x ^ 3
		BinaryFieldElement tmp = xSq.multiplyOutOfPlace(this.curveAPrecomputation);
		tmp.add(zSq.multiply(this.curveBPrecomputation), false);
		tmp.multiply(z_z);
		tmp.add(xSq.multiply(x_x), false);
		
		return result.equals(tmp);
	}


	/**
	 * @see iaik.security.ec.math.curve.AbstractWeierstrassCurve#toString()
	 */
	@Override
	public String toString() {
		return "proj. " + super.toString();
	}

	/**
	 * @see iaik.security.ec.math.curve.AbstractWeierstrassCurve#createCoordinate(
	 * iaik.security.ec.math.field.GenericFieldElement, iaik.security.ec.math.field.GenericFieldElement)
	 */
	@Override
	final Coordinate createCoordinate(GenericFieldElement x, GenericFieldElement y) {
		return new CoordinateState(x, y);
	}
	
	/**
	 * @see iaik.security.ec.math.curve.AbstractWeierstrassCurve#getNeutralCoordinate()
	 */
	@Override
	final Coordinate getNeutralCoordinate() {
		return new CoordinateState(field.getZero(), field.getOne(), field.getZero());
	}
	
}
