package iaik.security.ec.math.curve;

import iaik.security.ec.math.field.ExtensionFieldElement;
import iaik.security.ec.math.field.SexticOverQuadraticTowerExtensionField;

import java.math.BigInteger;

/**
 * Implements a CurveParameters which has the form
 * <code>Ep : Y^2 = X^3 + b</code> with a type D twist.
 */
final class LTypeCurve extends CoefficientCurve {

    /**
     * Basic constructor.
     * @param x the seed "x" used to define the BN curve
     * @param b the parameter b in the equation y^2 = x^3 + b
     */
    LTypeCurve(final BigInteger x, final BigInteger b) {
        super(x, b);
    }

    @Override
    public final ExtensionFieldElement getTwistBase() {
        final SexticOverQuadraticTowerExtensionField sextic =
                createSexticField();

        ExtensionFieldElement twistBase =
          sextic.getNonResidue();

        // Inverted in place, giving 1/xi.
        twistBase.invert();

        // b / xi
        twistBase.multiplyByBase(getCoefficientB());

        return twistBase;
    }

    @Override
    public final CurveType getTwistType() {
        // This value makes Type3Pairing choose Line034Multiplier.
        return CurveParameters.CurveType.TYPE_D;
    }

}
