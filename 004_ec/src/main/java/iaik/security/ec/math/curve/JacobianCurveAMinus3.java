package iaik.security.ec.math.curve;

import iaik.security.ec.common.Constants;
import iaik.security.ec.math.field.AbstractPrimeField;
import iaik.security.ec.math.field.FieldElement;
import iaik.security.ec.math.field.PrimeFieldElement;

import java.math.BigInteger;

/**
 * An elliptic curve over GF(p) in extended Jacobian coordinates with the coefficient a = -3, i.e. of the form:
 * <p/>
 * <code>y<sup>2</sup> = x<sup>3</sup> - 3x + b</code>
 */
final class JacobianCurveAMinus3 extends ExtendedJacobianCurve {

    /**
	 * Initializes a new curve with a = -3 and the coefficient y as b.
	 */
    private JacobianCurveAMinus3( AbstractPrimeField field, PrimeFieldElement y, BigInteger m,
                                       ScaledProjectiveCoordinate neutral, BigInteger cofactor,
                                       BigInteger subgroupOrder ) {
        // a is fixed to -3 in the field, which allows the factored M used in doublePoint.
        super( field, field.newElement( Constants.BIG_3 ).negate(), y, m, neutral, cofactor, subgroupOrder );
    }

	/**
	 * Initializes a new curve with a = -3 and the coefficient y, given as an integer, as b.
	 */
    JacobianCurveAMinus3( AbstractPrimeField field, BigInteger y, BigInteger m,
                                       ScaledProjectiveCoordinate neutral, BigInteger cofactor, BigInteger subgroupOrder ) {
        this( field, field.newElement( y ), m, neutral, cofactor, subgroupOrder );
    }

    /**
     * Doubling in extended Jacobian coordinates using a = -3, so that M = 3 * (X1 - Z1^2) * (X1 + Z1^2).
     *
     * @param p the point to be doubled
     * @return 2 * p
     */
    @Override
    public final ECPoint doublePoint( ECPoint p )
    {

        final ScaledProjectiveCoordinate coordinate = (ScaledProjectiveCoordinate)p.coordinate;

        final PrimeFieldElement Z1 = (PrimeFieldElement)coordinate.z;

        // Z1 is zero: neutral point
        if( Z1.isZero() ) return( p );

        final PrimeFieldElement Y1 = (PrimeFieldElement)coordinate.y;
        final PrimeFieldElement X1 = (PrimeFieldElement)coordinate.x;
        final PrimeFieldElement Z1Squared = (PrimeFieldElement)coordinate.denominator;

        // Z1.add(Y1) changes Z1 in place to hold (Z1 + Y1)^2, and Y1.square() likewise overwrites
        // Y1 with Y1^2. This works because all inputs are read before the coordinate is replaced.
        final PrimeFieldElement T1 = Z1.add(Y1); T1.square();
        final PrimeFieldElement T2 = Y1.square();
        final PrimeFieldElement T3 = X1.multiplyOutOfPlace(T2); // X1 * Y1^2
        final PrimeFieldElement T4 = X1.subtractOutOfPlace(Z1Squared);
        // With a = -3, 3*X1^2 - 3*Z1^4 = 3*(X1 - Z1^2)*(X1 + Z1^2), which replaces two squarings
        // with one multiplication.
        final PrimeFieldElement T5 = X1.add(Z1Squared); T4.multiply(T5);
        final PrimeFieldElement TMUL3 = T4.multiplyBy3(); // m

        final PrimeFieldElement X3 = TMUL3.squareOutOfPlace(); // X3 = m²
        X3.subtract(T3.multiplyByPowerOf2OutOfPlace(3)); // X3 = m² - 8*x*y^2
        T1.subtract(T2); T1.subtract(Z1Squared); // Z3 = (y + z)^2 - y^2 - z^2 = 2 yz
        final PrimeFieldElement Y3 = T3.multiplyByPowerOf2(2); Y3.subtract(X3); Y3.multiply(TMUL3); // Y3 = m(4*x*y^2-x3)
        // T2 is Y1^2 here, so T6 = 8*Y1^4.
        final PrimeFieldElement T6 = T2.square(); T6.multiplyByPowerOf2(3); Y3.subtract(T6);


        final PrimeFieldElement Z3Squared = T1.squareOutOfPlace();

        coordinate.x = X3;
        coordinate.y = Y3;
        coordinate.z = T1;
        coordinate.denominator = Z3Squared;

        return( p );
    }

    @Override
    final boolean isOnCurve(Coordinate coordinate) {
        final ScaledProjectiveCoordinate scaled = (ScaledProjectiveCoordinate)coordinate;

        // Z^2 is zero for the neutral point
        final FieldElement k = (FieldElement)scaled.denominator;

        if( k.isZero() ) return( true );

        final FieldElement x = (FieldElement)scaled.x;
        final FieldElement y = (FieldElement)scaled.y;

        final FieldElement ySquared = y.squareOutOfPlace();
        final FieldElement xSquared = x.squareOutOfPlace();
        // -3*X is computed directly, with no call to a multiplication by the coefficient a.
        FieldElement rhs = ((PrimeFieldElement)x).multiplyBy3OutOfPlace().negate(); // -3x
        rhs.add( k.multiplyOutOfPlace( coeffB ) ); // -3x + b*Z^2
        rhs.multiply(k);
        rhs.multiply(k); // -3x*Z^4 + b*Z^6
        xSquared.multiply(x);
        rhs.add(xSquared); // -3x*Z^4 + b*Z^6 + x^3

        return( ySquared.equals(rhs) );
    }

}
