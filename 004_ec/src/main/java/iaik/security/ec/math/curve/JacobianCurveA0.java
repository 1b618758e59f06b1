package iaik.security.ec.math.curve;

import iaik.security.ec.common.Constants;
import iaik.security.ec.math.field.AbstractPrimeField;
import iaik.security.ec.math.field.ExtensionField;
import iaik.security.ec.math.field.ExtensionFieldElement;
import iaik.security.ec.math.field.GenericFieldElement;
import iaik.security.ec.math.field.PrimeCharacteristicFieldElement;
import iaik.security.ec.math.field.PrimeFieldElement;

import java.math.BigInteger;

/**
 * An elliptic curve in extended Jacobian coordinates with the coefficient a = 0, i.e. of the form:
 * <p/>
 * <code>y<sup>2</sup> = x<sup>3</sup> + b</code>
 */
final class JacobianCurveA0 extends ExtendedJacobianCurve {

    /**
     * Initializes a new curve over GF(p) with a = 0 and the coefficient b given as an integer.
     */
    JacobianCurveA0(AbstractPrimeField F, BigInteger b, BigInteger m, ScaledProjectiveCoordinate n,
                         BigInteger h, BigInteger q) {
        super(F, Constants.BIG_0, b, m, n, h, q);
    }

    /**
     * Initializes a new curve over GF(p) with a = 0.
     */
    JacobianCurveA0(AbstractPrimeField field, PrimeFieldElement b, BigInteger n, ScaledProjectiveCoordinate m) {
        super( field, field.getZero(), b, n, m );
    }

    /**
     * Initializes a new curve over an extension field with a = 0.
     */
    JacobianCurveA0(ExtensionField field, ExtensionFieldElement b, BigInteger n, ScaledProjectiveCoordinate m,
                         JacobianFrobeniusMap ef) {
        super(field, field.getZero(), b, n, m, ef);
    }

    /**
     * Twice of a point
     *
     * @param a the point
     * @return 2 * a
     */
    @Override
    public final ECPoint doublePoint(ECPoint a) {
        final ScaledProjectiveCoordinate coordinate = (ScaledProjectiveCoordinate) a.coordinate;

        final GenericFieldElement z = coordinate.z;
        // Z1 is zero: neutral point
        if( z.isZero() ) {
            return( a );
        }

        final PrimeCharacteristicFieldElement x = (PrimeCharacteristicFieldElement)coordinate.x;
        final PrimeCharacteristicFieldElement y = (PrimeCharacteristicFieldElement)coordinate.y;
        final GenericFieldElement denominator = coordinate.denominator;

        final PrimeCharacteristicFieldElement xx = x.squareOutOfPlace();
        final PrimeCharacteristicFieldElement yy = y.squareOutOfPlace();
        final PrimeCharacteristicFieldElement yyyy = yy.squareOutOfPlace();
        final PrimeCharacteristicFieldElement xPlusYy = x.add( yy );
        // 2*((X1+YY)^2 - XX - YYYY)
        final PrimeCharacteristicFieldElement s = xPlusYy.square(); s.subtract(xx.addOutOfPlace(yyyy)); s.multiplyBy2();
        // Because a = 0, M = 3*XX and the Z^4 term drops out, saving a squaring and a
        // multiplication compared with the general doubling.
        final PrimeCharacteristicFieldElement m = xx.multiplyBy3(); // M = 3*XX+aZZ^2, since a = 0
        final PrimeCharacteristicFieldElement x3 =
               m.squareOutOfPlace().subtract( s.multiplyBy2OutOfPlace() );
        // s.subtract(x3) changes s in place, but 2S has already been consumed for X3 above.
        final PrimeCharacteristicFieldElement y3 = m.multiply( s.subtract( x3 ) );
        y3.subtract( yyyy.multiplyByPowerOf2(3) ); // Y3 = M*(S-X3)-8*YYYY
        final PrimeCharacteristicFieldElement z3 = y.add(z); z3.square();
        // yy.add(denominator) changes yy in place, which is allowed because YYYY and S were
        // already derived from it.
        z3.subtract( yy.add(denominator) );
        // The stored Z^2 is refreshed so that the next addition reads the correct square.
        final PrimeCharacteristicFieldElement z3Squared = z3.squareOutOfPlace();

        coordinate.x = x3;
        coordinate.y = y3;
        coordinate.z = z3;
        coordinate.denominator = z3Squared;

        return( a ); // Be aware that a has been changed.
    }

    @Override
    final boolean isOnCurve(Coordinate coordinate) {
        final ScaledProjectiveCoordinate scaled = (ScaledProjectiveCoordinate)coordinate;

        // Z^2 is zero for the neutral point
        final PrimeCharacteristicFieldElement k = (PrimeCharacteristicFieldElement)scaled.denominator;

        if( k.isZero() )
            return( true );

        final GenericFieldElement x = scaled.x;
        final GenericFieldElement y = scaled.y;

        final GenericFieldElement ySquared = y.squareOutOfPlace();
        final GenericFieldElement xSquared = x.squareOutOfPlace();
        // With a = 0, the check becomes Y^2 = X^3 + b*Z^6; Z^6 is built from the stored Z^2 as
        // k*k*k.
        GenericFieldElement rhs = elementOps.multiplyOutOfPlace(k, coeffB); // b * Z^2
        rhs.multiply(k);
        rhs.multiply(k); // b * Z^6
        xSquared.multiply(x);
        rhs.add(xSquared); // b * Z^6 + x^3
        return( ySquared.equals(rhs) );
    }

}
