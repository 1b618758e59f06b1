package iaik.security.ec.math.curve;

import iaik.security.ec.common.Constants;
import iaik.security.ec.math.field.AbstractPrimeField;
import iaik.security.ec.math.field.ExtensionField;
import iaik.security.ec.math.field.ExtensionFieldElement;
import iaik.security.ec.math.field.GenericFieldElement;
import iaik.security.ec.math.field.PrimeFieldElement;
import iaik.security.ec.math.field.PrimeFieldSumABFactory;

import java.math.BigInteger;
import java.util.Arrays;

/**
 * Defines the parameters of a pairing friendly elliptic curve which are used
 * to specify a concrete curve instance of this family (e.g., a BN256).
 */
abstract class CurveParameters {
    /** Denotes the twist type. */
    enum CurveType {
        /**
         * The one-letter symbols are what toString reports, for example in
         * CoefficientCurve.toString.
         */
        TYPE_D("D"), TYPE_M("M");

        private final String symbol;

        private CurveType(final String s) {
            this.symbol = s;
        }

        @Override
        public final String toString() {
            return this.symbol;
        }
    }

    /** The parameter which defines the elliptic curve parameters to use. */
    final BigInteger seed;

    /** The generator in affine coordinates. */
    private Coordinate generator;

    /** The cached copy of *p*. */
    private BigInteger cachedModulus;

    /** The cached copy of *n*. */
    private BigInteger cachedOrder;

    /** The cached value of t * n. */
    private BigInteger cachedTraceTimesOrder;

    /** The cached value of t = (2*p - n). */
    private BigInteger cachedTrace;

    /**
     * Creates a new instance of class <code>CurveParameters</code>.
     * @param x the "seed" parameter for a BN curve
     */
    CurveParameters(final BigInteger x) {
        this.seed = x;
    }

    /**
     * Returns the order of the prime field *p*.
     * @return the order of the prime field *p*
     */
    public final BigInteger modulus() {
        // Computed on first call from the seed, then reused.
        BigInteger p = this.cachedModulus;
        if (p == null) {
            p = computeModulus(this.seed);
            this.cachedModulus = p;
        }

        return p;
    }

    /**
     * Returns the order of the curve *n*.
     * @return the order of the curve *n*
     */
    public final BigInteger order() {
        BigInteger computedOrder = this.cachedOrder;
        if (computedOrder == null) {
            computedOrder = computeOrder(this.seed);
            this.cachedOrder = computedOrder;
        }

        return computedOrder;
    }

    /**
     * Retrieves the value <code>t*n</code> with <code>t = 2*p - n</code>
     * and <code>n</code> being the curve order.
     * @return the value of t*n
     */
    public final BigInteger traceTimesOrder() {
        BigInteger tn = this.cachedTraceTimesOrder;
        if (tn == null) {
            BigInteger n = order();
            BigInteger p = modulus();

            // Example with seed 1: p = 103 and n = 97, so t = 206 - 97 = 109 and t*n = 10573.
            BigInteger t = p.shiftLeft(1).subtract(n);

            tn = t.multiply(n);
            this.cachedTraceTimesOrder = tn;
        }
        return tn;
    }

    /**
     * Retrieves the value <code>t = 2*p - n</code> with <code>n</code> being
     * the curve order.
     * @return the value of t
     */
    public final BigInteger trace() {
        BigInteger t = this.cachedTrace;
        if (t == null) {
            BigInteger p = modulus();

            // Example with seed 1: 2*103 - 97 = 109.
            t = p.shiftLeft(1).subtract(order());
            this.cachedTrace = t;
        }
        return t;
    }

    /**
     * Creates and returns the prime field with order *modulus*.
     * @return the prime field with order *modulus*.
     */
    public final AbstractPrimeField getBaseField() {
        // A field is built on each call via createBaseField; no field is stored here.
        return createBaseField(this.seed);
    }

    /**
     * Creates the prime field of the BN curve defined by the seed x.
     * @param seed the seed value of the BN curve
     * @return the prime field of the BN curve
     */
    static AbstractPrimeField createBaseField(final BigInteger seed) {
        // The field is specified by cofactor and seed rather than by the modulus. computeModulus
        // shows that modulus = cofactor^2 + 3*seed^2.
        BigInteger cofactor = computeCofactor(seed);
        return PrimeFieldSumABFactory.getField(cofactor, seed);
    }

    /**
     * Returns the value of the curve parameter <code>b</code> belonging to the
     * underlying Weierstrass curve of the form <code>Y^2 = X^3 + b</code>.
     * @return the curve parameter <code>b</code>
     */
    public abstract PrimeFieldElement getCoefficientB();

    /**
     * Returns the value b for the twist curve E' which is <code>b/xi</code> in
     * case of type D twists and <code>b*xi</code> in case of
     * type M twists where <code>b</code> denotes the value
     * returned by {@link #getCoefficientB()}.
     * @return the twist base b for the curve E'
     */
    public abstract ExtensionFieldElement getTwistBase();

    /**
     * Creates and returns the sextic field defined by the BN curve.
     * @return the sextic field
     */
    public abstract ExtensionField getSexticField();

    /**
     * Creates and returns the quadratic field defined by the BN curve.
     * @return the quadratic field
     */
    public abstract ExtensionField getQuadraticField();

    /**
     * Returns a point on the curve <code>E/Fp</code>.
     * @param coordinateType the type of coordinate
     * @return a point on <code>E/Fp</code>
     */
    public abstract Coordinate getFirstGroupPoint(final PrimeCurveCoordinateTypes coordinateType);

    /**
     * Returns a point on the curve <code>Ep/Fp2</code>.
     * @param coordinateType the type of coordinate
     * @return a point on <code>Ep/Fp2</code>
     */
    public abstract Coordinate getSecondGroupPoint(final PrimeCurveCoordinateTypes coordinateType);

    /**
     * Returns the type of the twist curve associated with this BN curve.
     * @return M for multiplicative and D for divisive
     */
    public abstract CurveType getTwistType();

    /**
     * Creates and returns a deep copy of the generator of the curve.
     * @param coordinateType the coordinate type of the returned generator
     * @return a deep copy of the generator of the curve
     */
    public final Coordinate getGenerator(final PrimeCurveCoordinateTypes coordinateType) {
        // Returns null until setGenerator has been called.
        if (this.generator == null) {
            // no generator set yet
            return null;
        }
        // Fresh x and y clones, so callers cannot alter the stored generator through the result.
        return createCoordinate(coordinateType, this.generator.getX().clone(),
                this.generator.getY().clone());
    }

    /**
     * Sets the generator of the curve.
     * @param coord the generator to set (must be scaled)
     */
    final void setGenerator(final Coordinate coord) {
        // Only scaled coordinates are accepted, because getGenerator reads only x and y. The
        // reference is stored without copying.
        if (!coord.isScaled()) {
            throw new IllegalArgumentException("coord must be scaled.");
        }
        this.generator = coord;
    }

    // helper methods

    /**
     * Computes the order n of the curve over Fp as
     * <code>(36*seed^4 + 36*seed^3 + 18*seed^2 + 6*seed + 1)</code>.
     * @param seed the seed of the BN curve
     * @return the order n of the curve over Fp
     */
    static BigInteger computeOrder(final BigInteger seed) {
        // Horner form. Example with seed 1: (1+1)*36 = 72, *1 = 72, +18 = 90, *1 = 90, +6 = 96, *1
        // = 96, +1 = 97.
        BigInteger result;
        // 36*seed + 36
        result = seed.add(Constants.BIG_1);
        result = result.multiply(BigInteger.valueOf(36));

        // 36*seed^2 + 36*seed
        result = result.multiply(seed);

        // 36*seed^3 + 36*seed^2 + 18*seed
        result = result.add(BigInteger.valueOf(18));
        result = result.multiply(seed);

        // 36*seed^4 + 36*seed^3 + 18*seed^2 + 6*seed
        result = result.add(Constants.BIG_6);
        result = result.multiply(seed);

        // 36*seed^4 + 36*seed^3 + 18*seed^2 + 6*seed + 1
        result = result.add(Constants.BIG_1);

        return result;
    }

    /**
     * Computes the value <code>(6*seed^2 + 3*seed + 1)</code>.
     * @param seed the value seed used to generate the BN curve
     * @return the value <code>6*seed^2 + 3*seed + 1</code>
     */
    private static BigInteger computeCofactor(final BigInteger seed) {
        // Example with seed 1: 6 + 3 + 1 = 10.
        return seed.pow(2).multiply(Constants.BIG_6)
                 .add(seed.multiply(Constants.BIG_3))
                 .add(Constants.BIG_1);
    }

    /**
     * Computes the modulus *p* of the curve over Fq as
     * <code>36*seed^4 + 36*seed^3 + 24*seed^2 + 6*seed + 1.</code>
     * @param seed the seed of the curve
     * @return the modulus *p* of the curve over Fq
     */
    static BigInteger computeModulus(final BigInteger seed) {
        // (6*seed^2 + 3*seed + 1)^2
        BigInteger n = computeCofactor(seed).pow(2);
        // Example with seed 1: 10^2 + 3 = 103, which matches 36 + 36 + 24 + 6 + 1.
        return n.add(seed.pow(2).multiply(Constants.BIG_3));
    }

    // Object methods

    @Override
    public int hashCode() {
        // Uses the same fields that equals compares.
        return Arrays.hashCode(new Object[] {this.seed, getCoefficientB()});
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof CurveParameters)) {
            return false;
        }

        CurveParameters other = (CurveParameters) obj;
        if (this.seed.equals(other.seed)
                && getCoefficientB().equals(other.getCoefficientB())) {
            return true;
        }

        return false;
    }

    /**
    * Returns a new Coordinate, created via the given {@link PrimeCurveCoordinateTypes}.
    * @param coordType the desired {@link PrimeCurveCoordinateTypes}
    * @param x the x coordinate
    * @param y the y coordinate
    * @return the requested Coordinate
    */
    static Coordinate createCoordinate(
            final PrimeCurveCoordinateTypes coordType,
            final GenericFieldElement x,
            final GenericFieldElement y) {

        Coordinate coord;
        // PROJECTIVE, and any type not listed, maps to CoordinateState.
        switch (coordType) {
            case JACOBIAN:
                coord = new JacobianCoordinate(x, y);
                break;
            case AFFINE:
                coord = new AffineCoordinate(x, y);
                break;
            case EXTENDED_JACOBIAN:
                coord = new ScaledProjectiveCoordinate(x, y);
                break;
            default:
                coord = new CoordinateState(x, y);
                break;
            }
        return coord;
    }

}
