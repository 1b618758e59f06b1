package iaik.security.ec.math.curve;

import iaik.security.ec.math.field.AbstractPrimeField;
import iaik.security.ec.math.field.ExtensionField;
import iaik.security.ec.math.field.ExtensionFieldElement;
import iaik.security.ec.math.field.GenericFieldElement;
import iaik.security.ec.math.field.PrimeCharacteristicFieldElement;
import iaik.security.ec.math.field.PrimeFieldElement;

import java.math.BigInteger;

/**
 * An elliptic curve y<sup>2</sup> = x<sup>3</sup> + ax + b defined over a field of prime characteristic using
 * extended Jacobian coordinates (X : Y : Z : Z<sup>2</sup>), i.e. the square of Z is kept as an additional
 * coordinate.
 * <p/>
 * The neutral point is given by the coordinate (1 : 1 : 0 : 0).
 */
class ExtendedJacobianCurve extends AbstractJacobianCurve {


    /**
     * Creates a new elliptic curve over GF(p) with the coefficients a and b.
     */
    ExtendedJacobianCurve(AbstractPrimeField field, PrimeFieldElement a, PrimeFieldElement b, BigInteger m,
                               ScaledProjectiveCoordinate neutral) {
        this(field, a, b, m, neutral, null, null);
    }


    /**
     * Creates a new elliptic curve over GF(p) with the coefficients a and b.
     */
    ExtendedJacobianCurve(AbstractPrimeField field, PrimeFieldElement a, PrimeFieldElement b, BigInteger m,
            ScaledProjectiveCoordinate neutral, BigInteger h, BigInteger k) {
            super(field, a, b, m, neutral, h, k);
    }


    /**
     * Creates a new elliptic curve over GF(p) with the coefficients a and b given as integers.
     */
    ExtendedJacobianCurve(AbstractPrimeField field, BigInteger a, BigInteger b, BigInteger m,
            ScaledProjectiveCoordinate neutral, BigInteger h, BigInteger k) {
        super( field, field.newElement( a ), field.newElement( b ), m, neutral, h, k );
    }


    /**
     * Creates a new elliptic curve over an extension field with the coefficients a and b.
     */
    ExtendedJacobianCurve( ExtensionField field, ExtensionFieldElement a, ExtensionFieldElement b, BigInteger m,
            ScaledProjectiveCoordinate neutral, JacobianFrobeniusMap irrConst ) {
        super( field, a, b, m, neutral, irrConst );
    }


    /**
     * Addition in extended Jacobian coordinates. The result is stored in a.
     *
     * @param a the first summand
     * @param b the second summand
     * @return the sum a + b
     */
    @Override
    public final ECPoint addPoint( ECPoint a, ECPoint b ){
        if( b.isNeutralPoint() )
            return( a );

        if( a.isNeutralPoint() ) {
            a.coordinate = b.getCoordinate();
            return( a );
        }

        final ScaledProjectiveCoordinate P = (ScaledProjectiveCoordinate )a.coordinate;
        final ScaledProjectiveCoordinate Q = (ScaledProjectiveCoordinate )b.coordinate;

        final PrimeCharacteristicFieldElement X1 = (PrimeCharacteristicFieldElement)P.x;
        final PrimeCharacteristicFieldElement Y1 = (PrimeCharacteristicFieldElement)P.y;
        final PrimeCharacteristicFieldElement Z1 = (PrimeCharacteristicFieldElement)P.z;
        // Z1 and Z1Squared must be consistent, since U2 and S2 read the stored square and never
        // recompute it from Z1.
        final GenericFieldElement Z1Squared = P.denominator;
        final PrimeCharacteristicFieldElement X2 = (PrimeCharacteristicFieldElement)Q.x;
        final PrimeCharacteristicFieldElement Y2 = (PrimeCharacteristicFieldElement)Q.y;
        final GenericFieldElement Z2 = Q.z;
        final GenericFieldElement Z2Squared = Q.denominator;

        // U1 = X1 * Z2^2, U2 = X2 * Z1^2, S1 = Y1 * Z2^3, S2 = Y2 * Z1^3
        final PrimeCharacteristicFieldElement u1 = X1.multiplyOutOfPlace(Z2Squared);
        final PrimeCharacteristicFieldElement u2 = X2.multiplyOutOfPlace(Z1Squared);
        final PrimeCharacteristicFieldElement s1 = Y1.multiplyOutOfPlace(Z2); s1.multiply(Z2Squared);
        final PrimeCharacteristicFieldElement s2 = Y2.multiplyOutOfPlace(Z1); s2.multiply(Z1Squared);

        // These field methods work in place and return the receiver, so h is u2 itself and v is u1
        // itself; reordering these steps would read values that have already been overwritten.
        final PrimeCharacteristicFieldElement h = u2.subtract(u1);
        final PrimeCharacteristicFieldElement twoH = h.multiplyBy2OutOfPlace();
        // I = (2H)^2, so J = H*I = 4H^3 and V = U1*I = 4*U1*H^2; R is doubled to match, which
        // scales X3, Y3 and Z3 consistently.
        final PrimeCharacteristicFieldElement i = twoH.square();

        final PrimeCharacteristicFieldElement j = h.multiplyOutOfPlace(i);
        final PrimeCharacteristicFieldElement r = s2.subtract( s1 );
        r.multiplyBy2();
        final PrimeCharacteristicFieldElement v = u1.multiply(i);
        final PrimeCharacteristicFieldElement x3 = r.squareOutOfPlace();
        x3.subtract(j);
        x3.subtract(v.multiplyBy2OutOfPlace());

        // v is reused as y3 after its doubled copy has been taken for X3, so V must not be read
        // again below.
        PrimeCharacteristicFieldElement y3 = v.subtract(x3);
        y3.multiply(r);
        final PrimeCharacteristicFieldElement temp = s1.multiply(j);
        temp.multiplyBy2();
        y3.subtract(temp);

        // H is zero for equal or opposite inputs; R is then zero only for equal inputs, which need
        // doubling. X3 alone is also zero for a sum with x = 0.
        if( h.isZero() ) {
            if( r.isZero() )
                return( doublePoint( a ) );
            return( getNeutralPoint() );
        }

        // (Z1 + Z2)^2 - Z1^2 - Z2^2 = 2*Z1*Z2, which saves a multiplication by reusing the stored
        // squares. Times H this gives Z3 = 2*Z1*Z2*H.
        PrimeCharacteristicFieldElement z3 = Z1.add(Z2);
        z3.square();
        z3.subtract(Z1Squared);
        z3.subtract(Z2Squared);
        z3.multiply( h );
        // The extra coordinate must always equal Z^2, because later operations read it instead of
        // squaring Z.
        final PrimeCharacteristicFieldElement z3Squared = z3.squareOutOfPlace();

        P.x = x3;
        P.y = y3;
        P.z = z3;
        P.denominator = z3Squared;

        return( a ); // N.B.: holds the result
    }


    /**
     * Mixed addition in extended Jacobian coordinates, where the Z coordinate of b is one. The result is stored in a.
     *
     * @param a the first summand
     * @param b the second summand, with Z = 1
     * @return the sum a + b
     */
    @Override
    public final ECPoint mixedAddPoint( ECPoint a, ECPoint b ){
        if( b.isNeutralPoint() )
            return( a );

        if( a.isNeutralPoint() )
        {
            a.coordinate = b.getCoordinate();
            return( a );
        }

        final ScaledProjectiveCoordinate coordinateA = (ScaledProjectiveCoordinate)a.coordinate;
        final ScaledProjectiveCoordinate coordinateB = (ScaledProjectiveCoordinate)b.coordinate;

        final PrimeCharacteristicFieldElement X1 = (PrimeCharacteristicFieldElement)coordinateA.x;
        final PrimeCharacteristicFieldElement Y1 = (PrimeCharacteristicFieldElement)coordinateA.y;
        final GenericFieldElement Z1 = coordinateA.z;
        final PrimeCharacteristicFieldElement Z1Squared = (PrimeCharacteristicFieldElement)coordinateA.denominator;


        final PrimeCharacteristicFieldElement X2 = (PrimeCharacteristicFieldElement)coordinateB.x;
        final PrimeCharacteristicFieldElement Y2 = (PrimeCharacteristicFieldElement)coordinateB.y;

        // With Z2 = 1, U1 = X1 and S1 = Y1, so only U2 and S2 need the scaling.
        final PrimeCharacteristicFieldElement u2 = X2.multiplyOutOfPlace(Z1Squared);
        final PrimeCharacteristicFieldElement s2 = Y2.multiplyOutOfPlace(Z1); s2.multiply(Z1Squared);

        final PrimeCharacteristicFieldElement h = u2.subtract(X1);
        final PrimeCharacteristicFieldElement i = h.squareOutOfPlace();
        // 4*H^2 is used in place of (2H)^2, which is the same value.
        final PrimeCharacteristicFieldElement fourI = i.multiplyByPowerOf2OutOfPlace(2);
        final PrimeCharacteristicFieldElement j = h.multiplyOutOfPlace(fourI);
        final PrimeCharacteristicFieldElement r = s2.subtract(Y1);
        r.multiplyBy2();
        final PrimeCharacteristicFieldElement v = X1.multiply(fourI);
        final GenericFieldElement x3 = r.squareOutOfPlace();
        x3.subtract(j);
        x3.subtract(v.multiplyBy2OutOfPlace());

        final GenericFieldElement y3 = v.subtract(x3); y3.multiply(r);
        final PrimeCharacteristicFieldElement temp = Y1.multiply(j); temp.multiplyBy2();
        y3.subtract(temp);

        if( h.isZero() )
        {
            if( r.isZero() )
                return( scaledDoublePoint( b.clone() ) );

            // Otherwise return the neutral point (0)
            return( this.getNeutralPoint() );

        }


        // (H + Z1)^2 - Z1^2 - H^2 = 2*Z1*H, which is Z3 for mixed addition.
        final PrimeCharacteristicFieldElement z3 = h.add(Z1);
        z3.square();
        // Z1Squared.add(i) changes Z1Squared, the stored Z^2 of a, in place; this is only allowed
        // because a's coordinate is fully replaced just below.
        z3.subtract(Z1Squared.add(i));
        final PrimeCharacteristicFieldElement end = z3.squareOutOfPlace();

        coordinateA.x = x3;
        coordinateA.y = y3;
        coordinateA.z = z3;
        coordinateA.denominator = end;

        return( a );
    }


    /**
     * Mixed subtraction (a - b) in extended Jacobian coordinates, where the Z coordinate of b is one. The result is
     * stored in a.
     *
     * @param a the minuend
     * @param b the subtrahend, with Z = 1
     * @return the difference a - b
     */
    @Override
    public final ECPoint mixedSubtractPoint( ECPoint a, ECPoint b )
    {
        if( b.isNeutralPoint() )
            return( a );

        if( a.isNeutralPoint() ) {
            // b is cloned before negation so the caller's b keeps its sign.
            a.coordinate = negatePoint(b.clone()).coordinate;
            return( a );
        }

        final ScaledProjectiveCoordinate coordinateA = (ScaledProjectiveCoordinate)a.coordinate;
        final ScaledProjectiveCoordinate coordinateB = (ScaledProjectiveCoordinate)b.coordinate;

        final PrimeCharacteristicFieldElement X1 = (PrimeCharacteristicFieldElement)coordinateA.x;
        final PrimeCharacteristicFieldElement Y1 = (PrimeCharacteristicFieldElement)coordinateA.y;
        final GenericFieldElement Z1 = coordinateA.z;
        final PrimeCharacteristicFieldElement Z1Squared = (PrimeCharacteristicFieldElement)coordinateA.denominator;


        final PrimeCharacteristicFieldElement X2 = (PrimeCharacteristicFieldElement)coordinateB.x;
        final PrimeCharacteristicFieldElement Y2 = (PrimeCharacteristicFieldElement)coordinateB.y;

        final PrimeCharacteristicFieldElement u2 = X2.multiplyOutOfPlace(Z1Squared);
        final PrimeCharacteristicFieldElement s2 = Y2.multiplyOutOfPlace(Z1); s2.multiply(Z1Squared);

        final PrimeCharacteristicFieldElement h = u2.subtract(X1);
        final PrimeCharacteristicFieldElement i = h.squareOutOfPlace();
        final PrimeCharacteristicFieldElement fourI = i.multiplyByPowerOf2OutOfPlace(2);
        final PrimeCharacteristicFieldElement j = h.multiplyOutOfPlace(fourI);
        // the y coordinate of b is negated
        final PrimeCharacteristicFieldElement r = s2.negate().subtract(Y1);
        r.multiplyBy2();
        final PrimeCharacteristicFieldElement v = X1.multiply(fourI);
        final GenericFieldElement x3 = r.squareOutOfPlace();
        x3.subtract(j);
        x3.subtract(v.multiplyBy2OutOfPlace());

        final GenericFieldElement y3 = v.subtract(x3); y3.multiply(r);
        final PrimeCharacteristicFieldElement temp = Y1.multiply(j); temp.multiplyBy2();
        y3.subtract(temp);

        if( h.isZero() )
        {
            if( r.isZero() )
                return( scaledDoublePoint(negatePoint(b.clone())) );

            // Otherwise return the neutral point (0)
            return( this.getNeutralPoint() );

        }


        final PrimeCharacteristicFieldElement z3 = h.add(Z1);
        z3.square();
        z3.subtract(Z1Squared.add(i));
        final PrimeCharacteristicFieldElement end = z3.squareOutOfPlace();

        coordinateA.x = x3;
        coordinateA.y = y3;
        coordinateA.z = z3;
        coordinateA.denominator = end;

        return( a );
    }


    /**
     * Addition of two points whose Z coordinates are one. The result is stored in first.
     *
     * @param first  the first summand
     * @param second the second summand
     * @return the sum first + second
     */
    @Override
    public final ECPoint scaledAddPoint( ECPoint first, ECPoint second ) {

        // if b == 0 result is a
        if( second.isNeutralPoint() )
            return( first );

        // if a == 0 result is b
        if( first.isNeutralPoint() ){
            first.coordinate = second.getCoordinate();
            return( first );
        }


        final ScaledProjectiveCoordinate p1 = (ScaledProjectiveCoordinate)first.coordinate;
        final ScaledProjectiveCoordinate p2 = (ScaledProjectiveCoordinate)second.coordinate;

        final PrimeCharacteristicFieldElement X1 = (PrimeCharacteristicFieldElement) p1.x;
        final PrimeCharacteristicFieldElement Y1 = (PrimeCharacteristicFieldElement) p1.y;

        // equal x coordinates: either the same point or its negative
        if( X1.equals(p2.x) )
        {
            if( Y1.equals( p2.y ) )
                return( scaledDoublePoint( first ) );
            // This replaces first with the neutral point in place.
            return( first.setNeutralPoint() );
        }

        final PrimeCharacteristicFieldElement X2 = (PrimeCharacteristicFieldElement)p2.x;
        final PrimeCharacteristicFieldElement Y2 = (PrimeCharacteristicFieldElement)p2.y;

        final PrimeCharacteristicFieldElement h = X2.subtractOutOfPlace(X1);
        final PrimeCharacteristicFieldElement hSquared = h.squareOutOfPlace();
        // multiplyByPowerOf2 works in place, so hSquared and i are the same element, holding 4H^2.
        final PrimeCharacteristicFieldElement i = hSquared.multiplyByPowerOf2(2);
        final PrimeCharacteristicFieldElement j = h.multiplyOutOfPlace(i);
        final PrimeCharacteristicFieldElement r = Y2.subtractOutOfPlace(Y1);
        r.multiplyBy2();
        final PrimeCharacteristicFieldElement v = X1.multiply(i);
        final PrimeCharacteristicFieldElement x3 = r.squareOutOfPlace();
        x3.subtract(j);
        x3.subtract(v.multiplyBy2OutOfPlace());

        final PrimeCharacteristicFieldElement y3 = v.subtract(x3); y3.multiply(r);
        final PrimeCharacteristicFieldElement y1j = Y1.multiply(j); y1j.multiplyBy2();
        y3.subtract(y1j);

        // Z3 = 2H, since Z1 = Z2 = 1; its square 4H^2 is already held in i, which saves a
        // squaring.
        final PrimeCharacteristicFieldElement h2 = h.multiplyBy2();

        p1.x = x3;
        p1.y = y3;
        p1.z = h2;
        // denominator: 4H^2
        p1.denominator = i;

        return( first ); // holds the result.

    }


    /**
     * Doubling in extended Jacobian coordinates. The result is stored in p.
     *
     * @param p the point to be doubled
     * @return 2 * p
     */
    @Override
    public ECPoint doublePoint( ECPoint p ) {
        final ScaledProjectiveCoordinate coordinate = (ScaledProjectiveCoordinate)p.coordinate;

        final GenericFieldElement z = coordinate.z;

        // Z1 is zero: neutral point
        if( z.isZero() )
            return( p );

        final PrimeCharacteristicFieldElement x = (PrimeCharacteristicFieldElement)coordinate.x;
        final PrimeCharacteristicFieldElement y = (PrimeCharacteristicFieldElement)coordinate.y;
        final PrimeCharacteristicFieldElement denominator = (PrimeCharacteristicFieldElement)coordinate.denominator;

        final PrimeCharacteristicFieldElement XX = x.squareOutOfPlace();
        // YY = Y1^2
        final PrimeCharacteristicFieldElement YY = y.squareOutOfPlace();
        final PrimeCharacteristicFieldElement YYYY = YY.squareOutOfPlace();
        final PrimeCharacteristicFieldElement XPlusYY = x.add( YY );
        // S = 2 * ((X1 + YY)^2 - XX - YYYY)
        final PrimeCharacteristicFieldElement s = XPlusYY.square();
        s.subtract(XX);
        s.subtract(YYYY);

        s.multiplyBy2();
        // M = 3 * X1^2 + a * Z1^4
        final PrimeCharacteristicFieldElement m = XX.multiplyBy3();
        // The stored Z^2 is squared to get Z^4, so Z itself is never squared here.
        final PrimeCharacteristicFieldElement temp = denominator.squareOutOfPlace();
        m.add(elementOps.multiply(temp, coeffA));
        // X3 = M² - 2 * S
        final PrimeCharacteristicFieldElement x3 = m.squareOutOfPlace();
        x3.subtract(s.multiplyBy2OutOfPlace());
        // Y3 = M * (S - X3) - 8 * YYYY
        final PrimeCharacteristicFieldElement y3 = s.subtract(x3); y3.multiply(m);
        y3.subtract(YYYY.multiplyByPowerOf2(3));

        // Z3 = (Y1 + Z1)^2 - YY - Z1^2
        final PrimeCharacteristicFieldElement z3 = y.add(z); z3.square();
        z3.subtract(YY);
        z3.subtract(denominator);

        final PrimeCharacteristicFieldElement z3Squared = z3.squareOutOfPlace();

        coordinate.x = x3;
        coordinate.y = y3;
        coordinate.z = z3;
        coordinate.denominator = z3Squared;

        return( p ); // Be aware that p has been changed.
    }

    /**
     * Doubling of a point whose Z coordinate is one. The result is stored in a.
     *
     * @param a the point to be doubled
     * @return the double of a
     */
    @Override
    public final ECPoint scaledDoublePoint( ECPoint a ){
        if( a.isNeutralPoint() ) return( a );

        final ScaledProjectiveCoordinate coordinate = (ScaledProjectiveCoordinate)a.coordinate;

        final PrimeCharacteristicFieldElement x = (PrimeCharacteristicFieldElement)coordinate.x;
        final PrimeCharacteristicFieldElement y = (PrimeCharacteristicFieldElement)coordinate.y;

        final PrimeCharacteristicFieldElement XX = x.squareOutOfPlace();
        // YY = Y1^2, YYYY = YY^2
        final PrimeCharacteristicFieldElement YY = y.squareOutOfPlace();
        final PrimeCharacteristicFieldElement YYYY = YY.squareOutOfPlace();
        final PrimeCharacteristicFieldElement XPlusYY = x.add( YY );
        // S = 2 * ((X1 + YY)^2 - XX - YYYY)
        final PrimeCharacteristicFieldElement s = XPlusYY.square();
        s.subtract(XX);
        s.subtract(YYYY);

        s.multiplyBy2();
        // M = 3 * X1^2 + a, since Z1 = 1
        final PrimeCharacteristicFieldElement m = XX.multiplyBy3();

        // CoefficientArithmetic adds a to M, since the Z^4 factor is one when Z = 1.
        final PrimeCharacteristicFieldElement M = elementOps.add(m, this.coeffA);
        // X3 = M² - 2 * S
        final PrimeCharacteristicFieldElement x3 = M.squareOutOfPlace();
        x3.subtract(s.multiplyBy2OutOfPlace());
        // Y3 = M * (S - X3) - 8 * YYYY
        final PrimeCharacteristicFieldElement y3 = s.subtract(x3); y3.multiply(M);
        y3.subtract(YYYY.multiplyByPowerOf2(3));

        // multiplyBy2 works in place, so y is overwritten; Y3 was already computed from YY and
        // does not read y again.
        final PrimeCharacteristicFieldElement z3 = y.multiplyBy2(); // Z3 = 2 * Y1
        final PrimeCharacteristicFieldElement denominator = YY.multiplyByPowerOf2(2); // Z3^2 = 4 * YY

        coordinate.x = x3;
        coordinate.y = y3;
        coordinate.z = z3;
        coordinate.denominator = denominator;

        return( a );
    }


    /**
     * Sets up the point as the superclass does and sets its stored Z<sup>2</sup> coordinate to one.
     *
     * @param a the point to set up
     * @param x passed on to the superclass
     * @return a
     */
    @Override
    final ECPoint normalizePoint( ECPoint a, GenericFieldElement x ) {
        super.normalizePoint(a, x);

        ScaledProjectiveCoordinate coordinate = (ScaledProjectiveCoordinate)a.coordinate;
        // A freshly set-up point is treated as having Z = 1 (see scaledDoublePoint), so its Z^2
        // must also be one.
        coordinate.denominator = getPrimeField().getOne();

        return( a );
    }

    /**
     * Checks if a given coordinate is a point of this elliptic curve, i.e. whether
     * Y<sup>2</sup> = X<sup>3</sup> + aXZ<sup>4</sup> + bZ<sup>6</sup> holds.
     *
     * @param coordinate a coordinate on an elliptic curve
     * @return true, if coordinate fulfills the curve equation.
     */
    @Override
    boolean isOnCurve(Coordinate coordinate) {
        final ScaledProjectiveCoordinate scaled = (ScaledProjectiveCoordinate)coordinate;

        // Z^2 is zero for the neutral point
        final PrimeCharacteristicFieldElement k = (PrimeCharacteristicFieldElement)scaled.denominator;

        // Only the neutral point has Z^2 = 0 here, and it is always accepted.
        if( k.isZero() )
            return( true );

        final PrimeCharacteristicFieldElement X = (PrimeCharacteristicFieldElement)scaled.x;
        final GenericFieldElement Y = scaled.y;

        final GenericFieldElement LHS = Y.squareOutOfPlace();
        final GenericFieldElement RHS = X.squareOutOfPlace();
        // Factoring gives (a*X + b*Z^2) * Z^4, which saves a multiplication compared with
        // computing each term separately.
        final GenericFieldElement temp = elementOps.multiplyOutOfPlace(X, coeffA); // a * X

        temp.add(elementOps.multiplyOutOfPlace(k, coeffB)); // + b * Z^2

        temp.multiply(k);
        temp.multiply(k); // a * X * Z^4 + b * Z^6

        RHS.multiply(X);

        temp.add(RHS); // + X^3

        return( LHS.equals(temp) );
    }




    private ScaledProjectiveCoordinate createNeutralJacobian(){
        // The neutral point has Z = 0 and a stored Z^2 of 0, so the Z check in doubling and the
        // Z^2 check in isOnCurve both recognise it.
        return( new ScaledProjectiveCoordinate( getPrimeField().getOne(), getPrimeField().getOne(), getPrimeField().getZero(), getPrimeField().getZero() ) );
    }

    private static ScaledProjectiveCoordinate newCoordinate( GenericFieldElement x, GenericFieldElement y ) {
        return( new ScaledProjectiveCoordinate( x, y ) );
    }

    @Override
    public final String toString() {
        return( new StringBuilder().append("ext. ").append(super.toString() ).toString() );
    }


    /**
     * Creates a new coordinate from the given x and y.
     *
     * @param x the x coordinate
     * @param y the y coordinate
     * @return the coordinate
     */
    @Override
    final JacobianCoordinate createJacobianCoordinate(GenericFieldElement x, GenericFieldElement y) {
        return newCoordinate(x, y);
    }

    /**
     * Creates a new neutral coordinate (1 : 1 : 0 : 0).
     *
     * @return the neutral point
     */
    @Override
    final JacobianCoordinate createNeutralCoordinate() {
        return createNeutralJacobian();
    }

    /**
     * Creates a new coordinate from the given x and y.
     *
     * @param x the x coordinate
     * @param y the y coordinate
     * @return the coordinate
     */
    @Override
    final Coordinate createCoordinate(GenericFieldElement x, GenericFieldElement y) {
        return newCoordinate(x, y);
    }

    /**
     * Creates a new neutral coordinate (1 : 1 : 0 : 0).
     *
     * @return the neutral point
     */
    @Override
    final Coordinate getNeutralCoordinate() {
        return createNeutralJacobian();
    }


}
