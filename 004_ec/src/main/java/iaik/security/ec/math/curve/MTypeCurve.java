package iaik.security.ec.math.curve;

import iaik.security.ec.math.field.ExtensionFieldElement;
import iaik.security.ec.math.field.QuadraticExtensionFieldElement;
import iaik.security.ec.math.field.SexticOverQuadraticTowerExtensionField;

import java.math.BigInteger;

/**
 * Curve parameters representation of type <em>M</em> curves.
 */
final class MTypeCurve extends CoefficientCurve {

    /**
     * Creates a new type <em>M</em> curve with the given parameter {@link #x}
     * and {@link #b}.
     *
     * @param x The parameter <em>x</em>.
     * @param b The parameter <em>b</em>.
     */
    MTypeCurve(BigInteger x, BigInteger b) {
        super(x, b);
    }

    @Override
    public final ExtensionFieldElement getTwistBase() {
        final SexticOverQuadraticTowerExtensionField field = (SexticOverQuadraticTowerExtensionField) getSexticField();
        final QuadraticExtensionFieldElement twist = field.getNonResidue();
        // The twist is the sextic field's non-residue scaled by the base-field coefficient b, so
        // an M type twist depends on b as well as on the field.
        twist.multiplyByBase(getCoefficientB());
        return twist;
    }

    @Override
    public final CurveType getTwistType() {
        return CurveType.TYPE_M;
    }
}
