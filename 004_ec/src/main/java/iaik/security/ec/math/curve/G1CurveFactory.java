package iaik.security.ec.math.curve;

import iaik.security.ec.common.SecurityStrength;
import iaik.security.ec.math.field.AbstractPrimeField;
import iaik.security.ec.math.field.PrimeFieldElement;

import java.math.BigInteger;

/**
 * G1CurveFactory: factory class for creating the curve over the base field
 * for a given coordinate type.
 */
final class G1CurveFactory {

    /**
     * Creates a curve based on the given parameters and curve type.
     * @param coordinateType the coordinate types to use
     * @param curveParameters the BN curve parameters as seed and b
     * @return the created curve
     */
    static AbstractCurve createCurve(
            final PrimeCurveCoordinateTypes coordinateType,
            final CurveParameters curveParameters) {
        // Parameters are required because field, b, point and order all come from them.
        if (curveParameters == null) {
            throw new NullPointerException("parameters may not be null!");
        }

        final AbstractPrimeField fp = curveParameters.getBaseField();
        final PrimeFieldElement b = curveParameters.getCoefficientB();

        // strategy selection
        AbstractCurve result = null;

        // The point type follows createCoordinate, so each cast below matches its case. This is
        // null if 1 + b has no square root.
        Coordinate coord = curveParameters.getFirstGroupPoint(coordinateType);
        BigInteger curveOrder = curveParameters.order();

        switch (coordinateType) {
        case PROJECTIVE:
            result = new ProjectiveCurveA0(fp, b, curveOrder, (CoordinateState) coord);
            break;
        case JACOBIAN:
            result = new JacobianZeroACurve(fp, b, curveOrder, (JacobianCoordinate) coord);
            break;
        case EXTENDED_JACOBIAN:
            result = new JacobianCurveA0(fp, b, curveOrder, (ScaledProjectiveCoordinate) coord);
            break;
        case AFFINE:
            // a is zero because these curves have the form Y^2 = X^3 + b.
            final PrimeFieldElement a = fp.getZero();
            result = new AffineCurve(fp, a, b, curveOrder, (AffineCoordinate) coord);
            break;
        default:
            throw new IllegalArgumentException("Curve type " + coordinateType
                    + " is not supported.");
        }

        // Every curve built here gets the same hash mapper, backed by the 128-bit-strength message
        // digest.
        result.setHashMapper(
                new AddonBinaryCurveFactory(result, SecurityStrength
                        .getMessageDigest(SecurityStrength.S128_BITS)));

        return result;
    }

}
