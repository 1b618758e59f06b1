package iaik.security.ec.math.curve;

import iaik.security.ec.math.field.AbstractPrimeField;
import iaik.security.ec.math.field.FieldTypes;
import iaik.security.ec.math.field.GenericField;
import iaik.security.ec.math.field.GenericFieldElement;
import iaik.security.ec.math.field.PrimeFieldElement;

import java.math.BigInteger;
import java.util.Arrays;

/**
 * Describes an elliptic curve over a prime field <tt>F<sub>p</sub></tt> given by the coefficients <tt>a</tt> and
 * <tt>b</tt>.
 */
abstract class PrimeFieldCurve extends AbstractPrimeCurve {
    /**
     * The curve's <i>a</i> coefficient.
     */
    final PrimeFieldElement coefficientA;
    /**
     * The curve's <i>b</i> coefficient.
     */
    final PrimeFieldElement coefficientB;
    /**
     * The field of elements on which this curve is defined on.
     */
    final AbstractPrimeField primeField;

    /**
     * Creates a new instance of this curve class.
     *
     * @param primeField      can be used to create elements of <tt>F<sub>p</sub></tt> necessary to create this curve.
     * @param primeA          the curve's <i>a</i> coefficient as an element of the prime field.
     * @param primeB          the curve's <i>b</i> coefficient as an element of the prime field.
     */
    PrimeFieldCurve(AbstractPrimeField primeField, PrimeFieldElement primeA, PrimeFieldElement primeB,
            BigInteger order, Coordinate neutralPoint) {
        super(primeField, order, neutralPoint);
        this.primeField = primeField;
        this.coefficientA = primeA;
        this.coefficientB = primeB;
    }

    @Override
    Coordinate toCoordinate(java.security.spec.ECPoint point) {
        // A null point and a point without affine coordinates, such as ECPoint.POINT_INFINITY,
        // both map to the neutral coordinate.
        if (point == null) {
            // the neutral point
            return getNeutralCoordinate();
        }
        BigInteger affineX = point.getAffineX();
        BigInteger affineY = point.getAffineY();
        if (affineX == null || affineY == null) {
            return getNeutralCoordinate();
        } else {
            if (primeField.getFieldType() == FieldTypes.PRIME_FIELD && affineX instanceof BigInteger
                    && affineY instanceof BigInteger) {
                return createCoordinate(primeField.newElement(affineX), primeField.newElement(affineY));
            }
        }
        // Reached only when the field is not of type PRIME_FIELD.
        throw new IllegalArgumentException("Arguments must be both of type BigInteger!");
    }

    @Override
    final PointArithmetic createSimultaneousMultiplier() {
        return new CurvePointArithmetic(this);
    }

    @Override
    public String toString() {
        return new StringBuilder("M_{").append(coefficientA).append(",").append(coefficientB).append("}/")
                .append(primeField).toString();
    }

    @Override
    public int hashCode() {
        // Field and both coefficients all enter the hash, in this order.
        return Arrays.hashCode(new Object[]{primeField, coefficientA, coefficientB});
    }

    abstract void computeCoordinates(GenericFieldElement x1, GenericFieldElement y1, GenericFieldElement z1,
            GenericFieldElement rx, GenericFieldElement ry, GenericFieldElement[] result);

    /**
     * Returns the curve parameter <i>b</i>.
     *
     * @return the curve parameter <i>b</i>.
     */
    @Override
    public final GenericFieldElement getB() {
        // A copy is returned, so in-place arithmetic by callers cannot change the curve's
        // coefficient.
        return coefficientB.clone();
    }

    /**
     * Returns the curve parameter <i>a</i>.
     *
     * @return the curve parameter <i>a</i>.
     */
    @Override
    public final GenericFieldElement getA() {
        return coefficientA.clone();
    }

    /**
     * Returns the field on which this curve is defined.
     *
     * @return the field on which this curve is defined.
     */
    @Override
    public GenericField getField() {
        return primeField;
    }

}
