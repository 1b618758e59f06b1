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
 * Describes an elliptic curve with a-coefficient <tt>a=0</tt> using Jacobian coordinates.<br>
 * Implementing this case separately helps saving resources in the doubling part of the algorithm as the further
 * computation of "a*z^4" simplifies to "0".
 */
final class JacobianZeroACurve extends AbstractJacobianCurve {

    /**
     * Creates a new instance of this curve class over a prime field.
     *
     * @param primeField can be used to create elements of <tt>F<sub>p</sub></tt> necessary to create this curve.
     * @param b          the curve's <i>b</i> coefficient.
     */
    JacobianZeroACurve(AbstractPrimeField primeField, BigInteger b, BigInteger order,
            JacobianCoordinate neutralPoint, BigInteger endoFactor, BigInteger endoOrder) {
        // Every constructor fixes a to zero, which the overridden doublePoint and isOnCurve rely
        // on.
        super(primeField, Constants.BIG_0, b, order, neutralPoint, endoFactor, endoOrder);
    }

    /**
     * Creates a new instance of this curve class over a prime field.
     *
     * @param primeField   can be used to create elements of <tt>F<sub>p</sub></tt> necessary to create this curve.
     * @param primeB       the curve's <i>b</i> coefficient as an element of the prime field.
     */
    JacobianZeroACurve(AbstractPrimeField primeField, PrimeFieldElement primeB, BigInteger order,
            JacobianCoordinate neutralPoint) {
        super(primeField, primeField.getZero(), primeB, order, neutralPoint);
    }

    /**
     * Creates a new instance of this curve class over an extension field.
     *
     * @param extensionField can be used to create elements of the extension field necessary to create this curve.
     * @param b              the curve's <i>b</i> coefficient.
     */
    JacobianZeroACurve(ExtensionField extensionField, ExtensionFieldElement b, BigInteger order,
            JacobianCoordinate neutralPoint, JacobianFrobeniusMap params) {
        super(extensionField, extensionField.getZero(), b, order, neutralPoint, params);
    }


    @Override
    public final ECPoint doublePoint(ECPoint a) {
        // check if point is neutral point
        JacobianCoordinate aState = (JacobianCoordinate) a.coordinate;
        PrimeCharacteristicFieldElement z = (PrimeCharacteristicFieldElement) aState.z;
        if (z.isZero()) {
            return a;
        }
        PrimeCharacteristicFieldElement y = (PrimeCharacteristicFieldElement) aState.y;
        PrimeCharacteristicFieldElement x = (PrimeCharacteristicFieldElement) aState.x;
        PrimeCharacteristicFieldElement xSq = x.squareOutOfPlace();
        PrimeCharacteristicFieldElement ySq = y.squareOutOfPlace();
        // y4 = aState.y**4
        PrimeCharacteristicFieldElement y4 = ySq.squareOutOfPlace();
        // comp1 = 4 * aState.x * ySq
        PrimeCharacteristicFieldElement comp1 = x.add(ySq);
        comp1.square();
        // comp1 = 4*x*y^2 from one squaring, e.g. x = 2, y = 1: 9 - 5 = 4, doubled to 8. This must
        // run before xSq is tripled in place for m.
        comp1.subtract(xSq.addOutOfPlace(y4));
        comp1.multiplyBy2();
        // m = 3 * xSq, as a = 0
        PrimeCharacteristicFieldElement m = xSq.multiplyBy3();
        // comp1 is doubled out of place because comp1 itself is consumed in place for newY next.
        PrimeCharacteristicFieldElement newX = m.squareOutOfPlace().subtract(comp1.multiplyBy2OutOfPlace());
        // newY = m * (comp1 - newX) - 8 * y4
        PrimeCharacteristicFieldElement newY = m.multiply(comp1.subtract(newX));
        newY.subtract(y4.multiplyByPowerOf2(3));
        // newZ = 2*y*z
        PrimeCharacteristicFieldElement newZ = z.multiply(y);
        // With a = 0 nothing else needs z^2, so 2yz comes from one multiplication and a doubling
        // rather than from (y + z)^2.
        newZ.multiplyBy2();
        // apply new coordinates and return a
        aState.x = newX;
        aState.y = newY;
        aState.z = newZ;
        return a;
    }

    @Override
    final boolean isOnCurve(Coordinate coordinate) {
        // check if point is neutral point
        JacobianCoordinate aState = (JacobianCoordinate) coordinate;
        PrimeCharacteristicFieldElement z = (PrimeCharacteristicFieldElement) aState.z;
        if (z.isZero()) {
            return true;
        }
        GenericFieldElement x = aState.x;
        GenericFieldElement y = aState.y;
        // ySq = aState.y**2
        GenericFieldElement ySq = y.squareOutOfPlace();
        // zSq = aState.z**2
        PrimeCharacteristicFieldElement zSq = z.squareOutOfPlace();
        // xSq = aState.x**2
        GenericFieldElement xSq = x.squareOutOfPlace();
        // rightHandSide = aState.x^3 + b * aState.z^6
        GenericFieldElement rightHandSide = elementOps.multiplyOutOfPlace(zSq, coeffB);
        // With a = 0 the a*X*Z^4 term drops out, leaving b*Z^6.
        rightHandSide.multiply(zSq);
        rightHandSide.multiply(zSq);
        xSq.multiply(x);
        rightHandSide.add(xSq);
        return ySq.equals(rightHandSide);
    }

}
