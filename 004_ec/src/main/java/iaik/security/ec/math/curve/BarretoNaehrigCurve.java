package iaik.security.ec.math.curve;

import iaik.security.ec.common.Constants;
import iaik.security.ec.math.field.AbstractPrimeField;
import iaik.security.ec.math.field.ExtensionField;
import iaik.security.ec.math.field.ExtensionFieldElement;
import iaik.security.ec.math.field.ExtensionFieldFactory;
import iaik.security.ec.math.field.PrimeFieldElement;
import iaik.security.ec.math.field.QuadraticExtensionField;
import iaik.security.ec.math.field.QuadraticExtensionFieldByPrimeFactory;
import iaik.security.ec.math.field.QuadraticExtensionFieldElement;
import iaik.security.ec.math.field.SexticOverQuadraticTowerExtensionField;

import java.math.BigInteger;
import java.util.Arrays;

/**
 * Parameters of a Barreto-Naehrig (BN) curve of <em>type D</em> over a prime field, given by
 * the parameter x, the integers u and v and the type <em>C4D6</em> or <em>C64D4</em>.
 */
final class BarretoNaehrigCurve extends CurveParameters {


    /**
     * The parameter v of type D curves.
     */
    private final BigInteger paramV;
    /**
     * The parameter u of type D curves.
     */
    private final BigInteger paramU;
    /**
     * The type <em>C4D6</em> or <em>C64D4</em> of this curve.
     */
    private final BarretoNaehrigCurveCDType type;

    /**
     * Creates new <em>type D</em> curve parameters.
     *
     * @param x    The parameter x.
     * @param u    The parameter u.
     * @param v    The parameter v.
     * @param type The D curve type <em>C4D6</em> or <em>C64D4</em>.
     */
    BarretoNaehrigCurve(BigInteger x, BigInteger u, BigInteger v, BarretoNaehrigCurveCDType type) {
        super(x);
        this.paramU = u;
        this.paramV = v;
        this.type = type;
    }

    /**
     * Obtain the type of this <em>D</em> curve.
     *
     * @return The type.
     */
    public final BarretoNaehrigCurveCDType getType() {
        return this.type;
    }

    /**
     * Obtain the parameter {@link #paramU}.
     *
     * @return The parameter u of type D curves.
     */
    public final BigInteger getParamU() {
        return this.paramU;
    }

    /**
     * Obtain the parameter {@link #paramV}.
     *
     * @return The parameter v of type D curves.
     */
    public final BigInteger getParamV() {
        return this.paramV;
    }

    /**
     * Compute the b coefficient of the curve.
     *
     * @return the <em>b</em> parameter.
     */
    @Override
    public final PrimeFieldElement getCoefficientB() {
        final AbstractPrimeField fp = getBaseField();
        PrimeFieldElement uu = fp.newElement(this.paramU);
        PrimeFieldElement vv = fp.newElement(this.paramV);
        switch (this.type) {
            case C4D6:
                /* b = u^4 + v^6 */
                uu = uu.exponentiateByPowerOf2(2);
                vv = vv.exponentiate(6);
                break;
            case C64D4:
                /* b = u^6 + 4 * v^4 */
                uu = uu.exponentiate(6);
                vv = vv.exponentiateByPowerOf2(2);
                // Multiplies by 2^2 = 4 in place, so with u = 1, v = 1 the result is b = 1 + 4 =
                // 5.
                vv.multiplyByPowerOf2(2);
                break;
        }
        final PrimeFieldElement b = uu.add(vv);
        return b;
    }

    /**
     * Compute the twist as the conjugate of the non-residue of the sextic extension field.
     *
     * @return The (conjugate) twist element.
     */
    @Override
    public final ExtensionFieldElement getTwistBase() {
        final SexticOverQuadraticTowerExtensionField twistField =
                (SexticOverQuadraticTowerExtensionField) getSexticField();
        final QuadraticExtensionFieldElement twist = twistField.getNonResidue();
        // D type curves use the conjugate of the non-residue as the twist, unlike M type curves,
        // which scale the non-residue by b.
        return twist.conjugate();
    }

    /**
     * Compute the underlying extension field for these parameters.
     *
     * @return The sextic extension field over the quadratic extension field.
     */
    @Override
    public final ExtensionField getSexticField() {
        final AbstractPrimeField fp = getBaseField();
        PrimeFieldElement uu = fp.newElement(this.paramU);
        PrimeFieldElement vv = fp.newElement(this.paramV);
        switch (this.type) {
            case C4D6:
                /* uu = u^2 */
                uu.square();
                /* vv = v^3 */
                vv = vv.exponentiate(3);
                break;
            case C64D4:
                /* uu = u^3 */
                uu = uu.exponentiate(3);
                /* vv = 2 * v^2 */
                vv.square();
                vv.multiplyBy2();
                break;
        }
        /* Create the quadratic extension field Fp2 above Fp. */
        final QuadraticExtensionField fp2 = createQuadraticField();
        /* The non-residue (uu, vv) in Fp2 defining the sextic extension. */
        final QuadraticExtensionFieldElement nonResidue = fp2.newElement(uu, vv);
        /* Create the sextic extension field above Fp2 with this non-residue. */
        final ExtensionField field = ExtensionFieldFactory.getField(fp2, nonResidue, 6);
        return field;
    }

    /**
     * Create a new quadratic extension fp2 over fp with the non-residue <em>-1</em>.
     *
     * @return the quadratic extension field fp2 above the prime field
     * fp.
     */
    private QuadraticExtensionField createQuadraticField() {
        /* Create the prime field fp above the modulus specified by the parameter x. */
        final AbstractPrimeField fp = this.getBaseField();
        /* Create the quadratic extension field Fp2 above Fp with modulus x^2 - N. */
        return QuadraticExtensionFieldByPrimeFactory.getField(fp, Constants.BIG_M1);
    }

    /**
     * Compute the coordinate within in the fp subfield for generator calculations wrt to the
     * curve parameters.
     *
     * @param coordinateForm The form of the resulting coordinate to use.
     * @return A sample but valid generator point.
     */
    @Override
    public final Coordinate getFirstGroupPoint(final PrimeCurveCoordinateTypes coordinateForm) {
        final AbstractPrimeField fp = getBaseField();
        PrimeFieldElement uu = fp.newElement(this.paramU);
        PrimeFieldElement vv = fp.newElement(this.paramV);
        uu.square();
        vv.square();
        PrimeFieldElement x = null;
        PrimeFieldElement y = null;
        switch (this.type) {
            case C4D6:
                /* x = -v^2, y = u^2 */
                x = vv.negate();
                y = uu;
                break;
            case C64D4:
                /* x = -u^2, y = 2 * v^2 */
                x = uu.negate();
                y = vv.multiplyBy2();
                break;
            default:
                break;
        }
        return createCoordinate(coordinateForm, x, y);
    }

    /**
     * Compute the alternative coordinate within in the quadratic extension field for generator
     * calculations wrt to the curve parameters.
     *
     * @param coordinateForm the form of the resulting coordinate to use.
     * @return A sample but valid generator point.
     */
    @Override
    public final Coordinate getSecondGroupPoint(final PrimeCurveCoordinateTypes coordinateForm) {
        /* Create the prime field Fp above the modulus specified by the parameter x. */
        final AbstractPrimeField fp = getBaseField();
        /* Create the quadratic extension field Fp2 above Fp with modulus x^2 - N. */
        final QuadraticExtensionField fp2 = createQuadraticField();
        PrimeFieldElement uu = fp.newElement(this.paramU);
        PrimeFieldElement vv = fp.newElement(this.paramV);
        QuadraticExtensionFieldElement x = null;
        QuadraticExtensionFieldElement y = null;
        switch (this.type) {
            case C4D6:
                /* x = (0, -v), y = (u, 0) */
                x = fp2.newElement(fp.getZero(), vv.negate());
                y = fp2.newElementFromBaseField(uu);
                break;
            case C64D4:
                /* x = (-u, 0), y = (1, -1) * v */
                x = fp2.newElementFromBaseField(uu.negate());
                y = fp2.newElement(fp.getOne(), fp.getOne().negate());
                y.multiplyByBase(vv);
                break;
            default:
                break;
        }
        return createCoordinate(coordinateForm, x, y);
    }

    /**
     * The curve type <em>D</em>.
     *
     * @return The constant type D.
     */
    @Override
    public final CurveType getTwistType() {
        return CurveType.TYPE_D;
    }

    /**
     * Two parameter sets are equal, if their parameters x, u, v and their type are equal.
     *
     * @param obj An object to compare with.
     */
    @Override
    public final boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        } else if ((obj == null) || (obj.getClass() != BarretoNaehrigCurve.class)) {
            return false;
        }
        final BarretoNaehrigCurve params = (BarretoNaehrigCurve) obj;
        return this.seed.equals(params.seed) && this.paramU.equals(params.paramU)
                && this.paramV.equals(params.paramV) && this.type == params.type;
    }

    /**
     * Compute the hash code for these parameters.
     *
     * @return The hash code for these parameters.
     */
    @Override
    public final int hashCode() {
        return Arrays.hashCode(new Object[]{
                this.seed, this.paramU, this.paramV, this.type
        });
    }

    /**
     * Returns a string representation of these parameters.
     *
     * @return The string representation.
     */
    @Override
    public final String toString() {
        return "BN parameter x = " + this.seed + ", b = " + getCoefficientB().toBigInteger()
                + " with c = " + this.paramU + ", d = " + this.paramV;
    }

    /**
     * Obtain the quadratic extension field over the prime field.
     *
     * @return the quadratic extension field.
     */
    @Override
    public final ExtensionField getQuadraticField() {
        // Returns Fp2, not the sextic field, and builds it on each call.
        return createQuadraticField();
    }
}
