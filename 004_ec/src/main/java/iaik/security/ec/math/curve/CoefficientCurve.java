package iaik.security.ec.math.curve;

import iaik.security.ec.math.field.ExtensionField;
import iaik.security.ec.math.field.ExtensionFieldElement;
import iaik.security.ec.math.field.ExtensionFieldFactory;
import iaik.security.ec.math.field.PrimeFieldElement;
import iaik.security.ec.math.field.QuadraticExtensionField;
import iaik.security.ec.math.field.SexticOverQuadraticTowerExtensionField;

import java.math.BigInteger;
import java.util.Arrays;

/**
 * Implements a CurveParameters which has the form <code>Ep: Y^2 = X^3 + b</code>.
 * This represents a so-called general coefficient curve because it allows a
 * <code>b != 0</code>.
 */
abstract class CoefficientCurve extends CurveParameters {

    /**
     * The curve parameter <code>b</code> belonging to the
     * underlying Weierstrass curve of the form <code>Ep: Y^2 = X^3 + b</code>.
     */
    private BigInteger coefficientB;

    /**
     * Creates a new instance of class <code>CoefficientCurve</code>.
     * @param x the "seed" parameter for a BN curve
     * @param b the parameter b in the Weierstrass equation
     */
    CoefficientCurve(final BigInteger x, final BigInteger b) {
        super(x);
        // b is kept as an integer; getCoefficientB reduces it into a newly built base field on
        // each call.
        this.coefficientB = b;
    }

    @Override
    public final PrimeFieldElement getCoefficientB() {
        return getBaseField().newElement(this.coefficientB);
    }

    /**
     * Returns the sextic extension over the quadratic field defined by the
     * BN curve.
     * @return the sextic field
     */
    public final SexticOverQuadraticTowerExtensionField createSexticField() {
        // A degree-6 extension over the quadratic field, which gives degree 12 over Fp.
        return (SexticOverQuadraticTowerExtensionField) ExtensionFieldFactory
               .getField(createQuadraticField(), 6);
    }

    /**
     * Returns the quadratic field defined by the BN curve as a generic finite
     * field.
     * @return the quadratic field
     */
    private QuadraticExtensionField createQuadraticField() {
        return (QuadraticExtensionField) ExtensionFieldFactory
                .getField(getBaseField(), 2);
    }

    @Override
    public final Coordinate getFirstGroupPoint(final PrimeCurveCoordinateTypes coordinateType) {
        // just solve for the curve equation, where x = 1 and y^2 = 1 + b
        PrimeFieldElement b = getCoefficientB();
        // With x = 1, x^3 is 1, so y^2 = 1 + b.
        PrimeFieldElement y = b.add(b.getField().getOne());
        y = y.squareRoot();
        // Callers, including G1CurveFactory, receive null when no square root exists.
        if (y == null) {
            // 1 + b is not a quadratic residue
            return null;
        }

        return createCoordinate(coordinateType, y.getField().getOne(), y);
    }

    @Override
    public final Coordinate getSecondGroupPoint(final PrimeCurveCoordinateTypes coordinateType) {
        // just solve for the twist equation, where x = 1 and y^2 = 1 + twist base
        // take one as x value and solve for y
        ExtensionFieldElement x = createQuadraticField().getOne();
        ExtensionFieldElement y = getTwistBase();

        // The result of add is discarded, so the sum is formed in place in the element returned by
        // getTwistBase.
        y.add(x.clone().exponentiate(3));
        y = y.squareRoot();
        if (y == null) {
            // 1 + twist base is not a quadratic residue
            return null;
        }

        return createCoordinate(coordinateType, x, y);
    }

    // Object methods

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }

        // Unlike the base class, this also compares twist type, so curves differing only in twist
        // type are not equal.
        if (!(obj instanceof CoefficientCurve)) {
            return false;
        }

        CoefficientCurve other = (CoefficientCurve) obj;
        if (this.seed.equals(other.seed)
                && this.coefficientB.equals(other.coefficientB)
                && getTwistType().equals(other.getTwistType())) {
            return true;
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares.
        return Arrays.hashCode(new Object[] {this.seed, this.coefficientB, getTwistType()});
    }

    @Override
    public String toString() {
        return "BN parameter x = " + this.seed + ", b = " + this.coefficientB
                + " (twists type: " + getTwistType() + ")";
    }

    @Override
    public final ExtensionField getQuadraticField() {
        return createQuadraticField();
    }

    @Override
    public final ExtensionField getSexticField() {
        return createSexticField();
    }
}
