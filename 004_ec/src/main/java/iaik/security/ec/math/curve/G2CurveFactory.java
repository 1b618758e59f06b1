package iaik.security.ec.math.curve;

import iaik.security.ec.common.SecurityStrength;
import iaik.security.ec.math.field.ExtensionField;
import iaik.security.ec.math.field.ExtensionFieldElement;

import java.math.BigInteger;

/**
 * A minimal curve factory. Just of internal use.
 */
final class G2CurveFactory {

    // touches the named parameter sets so that their class is initialized
    static {
        // An array field is not a compile-time constant, so reading it really triggers
        // initialization of NamedParameterSet. A primitive or String constant would be inlined and
        // would not.
        final String [] names = NamedParameterSet.NAMES;
    }

    /**
     * Create the twisted curve over the quadratic extension field for the given parameters.
     *
     * @param coordinateType
     *            the type of coordinates to be used to represent the curve points.
     * @param curveParams
     *            the curve parameters to use. This object provides the default generator point.
     *
     * @return a representation for the requested curve.
     */
    static AbstractCurve createCurve (final PrimeCurveCoordinateTypes coordinateType, final CurveParameters curveParams) {
        // Fails early with a message, before any of the parameter getters below are called on
        // null.
        if (curveParams == null) {
            throw new NullPointerException("parameters may not be null.");
        }

        final ExtensionField sextic = curveParams.getQuadraticField();
        final ExtensionFieldElement coefficientB = curveParams.getTwistBase();
        // The generator must already have the class that the matching case below casts it to,
        // otherwise a ClassCastException follows.
        final Coordinate generator = curveParams.getGenerator(coordinateType);
        final BigInteger subgroupOrder = curveParams.traceTimesOrder();

        AbstractCurve newCurve;

        // create a curve instance depending on the requested generator coordinate type.
        switch (coordinateType) {
        case PROJECTIVE:
            final ProjectiveFrobeniusMap projectiveParams = new ProjectiveFrobeniusMap(curveParams);
            newCurve = new ProjectiveCurveA0(sextic, coefficientB, subgroupOrder, (CoordinateState) generator, projectiveParams);
            break;
        case JACOBIAN:
            final JacobianFrobeniusMap fp2CurveParams = new JacobianFrobeniusMap(curveParams);
            newCurve = new JacobianZeroACurve(sextic, coefficientB, subgroupOrder, (JacobianCoordinate) generator, fp2CurveParams);
            break;
        case EXTENDED_JACOBIAN:
            final SquaringFrobeniusMap frobeniusMap = new SquaringFrobeniusMap(curveParams);
            newCurve = new JacobianCurveA0(sextic, coefficientB, subgroupOrder, (ScaledProjectiveCoordinate) generator, frobeniusMap);
            break;
        case AFFINE:
            final AffineFrobeniusMap extCurveType = new AffineFrobeniusMap(curveParams);
            // The affine curve is given zero as coefficient a; the other variants take no a.
            newCurve = new AffineCurve(sextic, sextic.getZero(), coefficientB, subgroupOrder, (AffineCoordinate) generator, extCurveType);
            break;
        default:
            throw new IllegalArgumentException("Curve type " + coordinateType + " is not supported.");
        }

        // Addons are attached only after the curve exists, since the factory needs the finished
        // curve and the trace.
        final AddonBinaryCurveFactory factory = new AddonBinaryCurveFactory(newCurve, curveParams.trace(), SecurityStrength.getMessageDigest(SecurityStrength.S256_BITS));
        newCurve.setHashMapper(factory);

        return newCurve;
    }
}
