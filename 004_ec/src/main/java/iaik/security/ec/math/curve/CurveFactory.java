package iaik.security.ec.math.curve;

import iaik.security.ec.common.Constants;
import iaik.security.ec.math.common.Pair;
import iaik.security.ec.math.field.AbstractPrimeField;
import iaik.security.ec.math.field.ExtensionField;
import iaik.security.ec.math.field.ExtensionFieldElement;
import iaik.security.ec.math.field.PrimeFieldByPrimeFactory;
import iaik.security.ec.math.field.PrimeFieldElement;
import iaik.security.ec.provider.ECCelerate;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;

/**
 * For given parameter sets verify elliptic curve types and construct coordinate representation,
 * if necessary.
 */
final class CurveFactory {

    /**
     * Obtain the default coordinate types to use for curve arithmetic computations.
     * Will depend on the currently chosen optimization level.
     *
     * @return The default coordinate types to use.
     */
    private static final PrimeCurveCoordinateTypes defaultCoordinateTypes() {
        PrimeCurveCoordinateTypes coordinateTypes;
        switch (ECCelerate.getOptimizationLevel()) {
            case MEMORY:
            case LIMITED_MEMORY:
                coordinateTypes = PrimeCurveCoordinateTypes.PROJECTIVE;
                break;
            default:
                coordinateTypes = PrimeCurveCoordinateTypes.EXTENDED_JACOBIAN;
        }
        return coordinateTypes;
    }

    /**
     * Cached curves by the parameter x.
     */
    private static final ConcurrentHashMap<BigInteger, CurveParameters> curvesByX =
            new ConcurrentHashMap<>();

    private static final ConcurrentHashMap<CurveKey, CurveParameters> curvesByXY =
            new ConcurrentHashMap<>();

    private static final ConcurrentHashMap<CurveCDKey, CurveParameters> curvesByCD =
            new ConcurrentHashMap<>();

    /**
     * Generate parameters for a Barreto-Naehrig curve with given parameter {@code x} or
     * use a cached copy.
     *
     * @param x The parameter x for the curve.
     * @return A curve object with the chosen parameters from the family BN.
     */
    static CurveParameters getCurve(BigInteger x) {
        return getCurveXY(x, null);
    }

    /**
     * Generate parameters for a Barreto-Naehrig curve with given parameters
     * {@code x} and {@code b} or use a cached copy.
     *
     * @param x The parameter x for the curve.
     * @param b The curve coefficient b, may be {@code null}.
     * @return A curve object with the chosen parameters.
     */
    static CurveParameters getCurveXY(BigInteger x, BigInteger b) {
        final CurveParameters curve;
        if (x == null) {
            throw new NullPointerException("x is null!");
        }
        if (b == null) {
            curve = curvesByX.get(x);
            if (curve != null) {
                return curve;
            } else {
                return createCurve(x, null);
            }
        }
        final CurveKey key = new CurveKey(x, b);
        curve = curvesByXY.get(key);
        if (curve != null) {
            return curve;
        } else {
            return createCurve(x, b);
        }
    }

    /**
     * Generate parameters for a Barreto-Naehrig curve of type <em>D</em> with given parameter
     * {@code x}, integer values {@code u} and {@code v} and twist type or use a cached copy.
     *
     * @param x The parameter x for the curve.
     * @param u The parameter u.
     * @param v The parameter v.
     * @param t The curve type <em>C4D6</em> or <em>C64D4</em>.
     * @return A curve object with the chosen parameters.
     */
    public static CurveParameters getBarretoNaehrigCurve(
            BigInteger x, BigInteger u, BigInteger v, BarretoNaehrigCurveCDType t) {
        if (x == null) {
            throw new NullPointerException("x is null!");
        }
        // If any of u, v or t is missing, this falls back to the lookup by x alone and ignores the
        // other values.
        if ((u == null) || (v == null) || (t == null)) {
            final CurveParameters curve = curvesByX.get(x);
            if (curve != null) {
                return curve;
            }
            return createCurve(x, null);
        }
        CurveCDKey key = new CurveCDKey(x, u, v, t);
        CurveParameters curve = curvesByCD.get(key);
        if (curve != null) {
            return curve;
        }
        curve = new BarretoNaehrigCurve(x, u, v, t);
        // An invalid D type parameter set gives null and is not cached, so a later call with the
        // same key builds and checks it again.
        curve = (isValidCurve(curve)) ? curve : null;
        if (curve != null) {
            registerCurve(curve, false);
        }
        return curve;
    }

    /**
     * Instantiate a new curve object with fields set as given.
     *
     * @param x The parameter x for the curve.
     * @param b The parameter b for concrete curve representation.
     */
    private static CurveParameters createCurve(BigInteger x, BigInteger b) {
        CurveParameters curve = null;
        final BigInteger fieldOrder = CurveParameters.computeModulus(x);
        final BigInteger order = CurveParameters.computeOrder(x);
        /* Check for valid prime orders here. */
        final boolean primeFieldOrder3mod4 =
                ((fieldOrder.intValue() & 3) == 3) && fieldOrder.mod(Constants.BIG_3).equals(Constants.BIG_1);
        // Both the field modulus and the group order must pass a probable-prime test with
        // certainty parameter 100; otherwise no curve is built and null is returned.
        if (primeFieldOrder3mod4 && fieldOrder.isProbablePrime(100) && order.isProbablePrime(100)) {
            // With an explicit b, M type is tried before L type, then a C4D6/C64D4 decomposition
            // of b; if all fail the result is null and nothing is registered.
            if (b != null) {
                MTypeCurve mTypeCurve = new MTypeCurve(x, b);
                if (isValidCurve(mTypeCurve)) {
                    curve = mTypeCurve;
                } else {
                    LTypeCurve lTypeCurve = new LTypeCurve(x, b);
                    if (isValidCurve(lTypeCurve)) {
                        curve = lTypeCurve;
                    }
                }
                /* Given b coefficient satisfies a valid curve equation? */
                if (curve == null) {
                    curve = searchRootCurve(x, b);
                }
                if (curve == null) {
                    return null;
                }
            }
            /* Search D type curves first */
            if (curve == null) {
                curve = searchCDCurve(x, fieldOrder);
            }
            /* Search M/L type curves next */
            if (curve == null) {
                curve = searchShortCurve(x, fieldOrder);
            }
            if (curve != null) {
                registerCurve(curve, false);
            }
        }
        return curve;
    }

    /**
     * Search a curve of type <em>C4D6</em> or <em>C64D4</em> with powers of two as parameters
     * u and v, or {@code null}.
     *
     * @param x     The parameter x.
     * @param order The prime field order.
     * @return A valid curve parameter set or {@code null}.
     */
    private static CurveParameters searchCDCurve(BigInteger x, BigInteger order) {
        final int nBitLen = order.bitLength() - 1;
        final int nSqr = nBitLen * nBitLen;
        // Walks w over nBitLen^2 steps, mapping each w to a pair (tt, t) by diagonals; w = 4 gives
        // s = 2, t = 1, tt = 1, so u = v = 2. Small exponent sums are tried first.
        for (int w = 0; w < nSqr; ++w) {
            /* Enumerate the pairs (tt, t) along the diagonals s = tt + t. */
            final int s = (int) Math.floor((Math.sqrt(1 + 8 * w) - 1) / 2.0);
            final int t = w - (s * (s + 1) >>> 1);
            final int tt = s - t;
            final BigInteger uu = Constants.BIG_1.shiftLeft(tt);
            final BigInteger vv = Constants.BIG_1.shiftLeft(t);
            // Pairs where u or v would reach the field order are skipped, since they would wrap
            // when reduced modulo p.
            if ((uu.compareTo(order) < 0) && (vv.compareTo(order) < 0)) {
                CurveParameters curve = new BarretoNaehrigCurve(x, uu, vv, BarretoNaehrigCurveCDType.C4D6);
                if (isValidCurve(curve)) {
                    return curve;
                }
                curve = new BarretoNaehrigCurve(x, uu, vv, BarretoNaehrigCurveCDType.C64D4);
                if (isValidCurve(curve)) {
                    return curve;
                }
            }
        }
        return null;
    }

    /**
     * Search a curve of type <em>C4D6</em> or <em>C64D4</em> with the given coefficient
     * {@code b}, or {@code null}.
     *
     * @param x The parameter x.
     * @param b The curve coefficient b.
     * @return A valid curve parameter set with coefficient b or {@code null}.
     */
    private static CurveParameters searchRootCurve(BigInteger x, BigInteger b) {
        final AbstractPrimeField fp = CurveParameters.createBaseField(x);
        final PrimeFieldElement bFp = fp.newElement(b);
        /* Try the values 1, ..., 101 for one parameter and solve b for the other one. */
        final PrimeFieldElement one = fp.getOne();
        // The loop counts down only to bound it at 101 tries; the value tried is held in one,
        // which grows by 1 on each pass, so the tries are 1, 2, ..., 101.
        for (int i = 100; i >= 0; --i) {
            // t = b - c^6, where c is the current try; taking the square root twice gives u with
            // u^4 = t, which makes b = u^4 + c^6.
            PrimeFieldElement t = bFp.subtractOutOfPlace(one.clone().exponentiate(6));
            // Halving twice gives t / 4, so a fourth root v makes b = c^6 + 4 * v^4 for C64D4.
            final PrimeFieldElement tQuarter = t.clone().divideBy2().divideBy2();
            /* C4D6: b = u^4 + v^6 */
            PrimeFieldElement c1 = t.squareRoot();
            if (c1 != null) {
                c1 = c1.squareRoot();
            }
            CurveParameters curve;
            if (c1 != null) {
                curve = new BarretoNaehrigCurve(x, c1.toBigInteger(), one.toBigInteger(),
                        BarretoNaehrigCurveCDType.C4D6);
                if (isValidCurve(curve)) {
                    return curve;
                }
            }
            /* C64D4: b = u^6 + 4 * v^4 */
            c1 = tQuarter.squareRoot();
            if (c1 != null) {
                c1 = c1.squareRoot();
            }
            if (c1 != null) {
                curve = new BarretoNaehrigCurve(x, one.toBigInteger(), c1.toBigInteger(),
                        BarretoNaehrigCurveCDType.C64D4);
                if (isValidCurve(curve)) {
                    return curve;
                }
            }
            // one is changed in place, so later reads of one see the next try value; it must not
            // be shared with other code that expects the field's unit.
            one.add(fp.getOne());
        }
        return null;
    }

    /**
     * Search a curve of type <em>M</em> or <em>L</em> for the given parameter x, or
     * {@code null}.
     *
     * @param x     The parameter x.
     * @param order The prime field order.
     * @return A valid curve parameter set or {@code null}.
     */
    private static CurveParameters searchShortCurve(BigInteger x, BigInteger order) {
        final AbstractPrimeField fp = PrimeFieldByPrimeFactory.getField(order);
        /* Try b = 1, 2, ... until a valid curve is found or b wraps around to zero. */
        PrimeFieldElement b = fp.getZero();
        // Starts from zero and adds 1 before each test, so b = 0 is never tried and the loop ends
        // only once b wraps back to zero after trying every nonzero residue.
        do {
            b = b.add(fp.getOne());
            CurveParameters curve = new MTypeCurve(x, b.toBigInteger());
            if (isValidCurve(curve)) {
                return curve;
            }
            curve = new LTypeCurve(x, b.toBigInteger());
            if (isValidCurve(curve)) {
                return curve;
            }
        } while (!b.isZero());
        return null;
    }

    /**
     * Verify at least a valid elliptic curve is induced by the given parameter set.
     *
     * @param params The parameters to verify containing the coefficients (a, b) of the
     *               curve equation y^2 = x^3 + a * x + b.
     * @return {@code true}, if the parameters induce a valid elliptic curve with a suitable
     * generator.
     */
    private static boolean isValidCurve(final CurveParameters params) {
        // Singular curves are rejected before any point arithmetic is attempted.
        final EllipticCurve curve = toRegularCurve(params);
        if (curve == null) {
            /* The curve is singular. */
            return false;
        }
        final ECPoint g = curve.getGenerator();
        if (g == null) {
            /* No generator. */
            return false;
        }
        /* Check the expected order of G, i.e., we need a valid curve. */
        final ECPoint t = g.multiplyPoint(curve.getOrder());
        if (!t.isNeutralPoint()) {
            /* The generator does not have the expected order. */
            return false;
        }
        return verifyGenerator(params);
    }

    /**
     * Verify that the standard generator points fulfills the pre-conditions for it to generate
     * the expected subgroup.
     *
     * @param params The parameter set to verify.
     * @return {@code true}, if it is safe to use this generator point.
     */
    private static boolean verifyGenerator(final CurveParameters params) {
        final BigInteger r = params.order();
        final EllipticCurve curve = toEllipticCurve(params);
        ECPoint g;
        final PrimeCurveCoordinateTypes coordinateForm = defaultCoordinateTypes();
        final Coordinate gStandard = params.getGenerator(coordinateForm);
        // Without a cached generator on the twist, one is derived from the alternative Fp2 point
        // and mapped with scaleByCoefficient; a neutral result means this curve cannot be used.
        if (gStandard == null) {
            final Coordinate alternative = params.getSecondGroupPoint(coordinateForm);
            if (alternative == null) {
                return false;
            }
            g = new ECPoint(curve, alternative);
            /* Verify the alternative generator point is valid. */
            final ECPoint t = scaleByCoefficient(g, params.seed);
            if (t.isNeutralPoint()) {
                /* Invalid curve! */
                return false;
            }
            g = t;
        } else {
            g = new ECPoint(curve, gStandard);
        }
        /* The point must have order r. */
        final ECPoint t = g.clone().multiplyPoint(r);
        if (!t.isNeutralPoint()) {
            return false;
        }
        // Only a newly derived generator is stored, after scaling to z = 1, so later calls find it
        // cached and skip the derivation.
        if (gStandard == null) {
            /* Scale by inverted z-coordinate, such that z = 1 finally. */
            params.setGenerator(g.scalePoint().getCoordinate());
        }
        return true;
    }

    /**
     * Register the given {@code curveParams} for being reused.
     *
     * @param curveParams The curve to register.
     * @param dealloc     Currently ignored.
     * @return {@code true}, if the curve has been registered successfully.
     */
    static boolean registerCurve(final CurveParameters curveParams, final boolean dealloc) {
        // Registration checks the generator again when none is cached; this may set the coordinate
        // as a side effect.
        final Coordinate gStandard = curveParams.getGenerator(defaultCoordinateTypes());
        if (gStandard == null) {
            /* Verify the new generator point is valid. */
            final boolean valid = verifyGenerator(curveParams);
            if (!valid) {
                return false;
            }
        }
        // putIfAbsent keeps the first curve stored for each key, so a later curve with the same x
        // does not replace an earlier entry in curvesByX.
        curvesByX.putIfAbsent(curveParams.seed, curveParams);
        curvesByXY.putIfAbsent(
                new CurveKey(curveParams.seed, curveParams.getCoefficientB().toBigInteger()), curveParams);
        if (curveParams instanceof BarretoNaehrigCurve) {
            final BarretoNaehrigCurve curve = (BarretoNaehrigCurve) curveParams;
            curvesByCD.putIfAbsent(
                    new CurveCDKey(curve.seed, curve.getParamU(), curve.getParamV(), curve.getType()),
                    curveParams);
        }
        return true;
    }

    /**
     * Register the given curve for being reused.
     *
     * @param curveParams the curve to register.
     * @return {@code true}, if the curve was successfully registered.
     */
    static boolean registerDefault(final CoefficientCurve curveParams) {
        return registerCurve(curveParams, false);
    }

    /**
     * Construct the twisted elliptic curve over the extension field induced by the given
     * parameters.
     *
     * @param params The parameters of an elliptic curve.
     * @return The twisted elliptic curve over the extension field.
     */
    private static EllipticCurve toEllipticCurve(final CurveParameters params) {
        final ExtensionField k12 = params.getQuadraticField();
        final ExtensionFieldElement b = params.getTwistBase();
        final BigInteger h = params.order();
        final AbstractCurve curve;
        switch (defaultCoordinateTypes()) {
            case EXTENDED_JACOBIAN:
                curve = new JacobianCurveA0(k12, b, h, null, new JacobianFrobeniusMap(params));
                break;
            case JACOBIAN:
                curve = new ProjectiveCurveA0(k12, b, h, null, new JacobianFrobeniusMap(params));
                break;
            case PROJECTIVE:
                curve = new ProjectiveCurveA0(k12, b, h, null, new ProjectiveFrobeniusMap(params));
                break;
            default:
                throw new IllegalStateException("Only (extended) Jacobian and standard projective "
                        + "coordinates are being supported!");
        }
        return curve;
    }

    /**
     * Transform the elliptic curve induced by the given parameters and generator point
     * into an ECC curve object.
     *
     * @param params The parameters of an elliptic curve.
     * @return The regular elliptic curve or {@code null}, if the curve is singular.
     */
    private static EllipticCurve toRegularCurve(final CurveParameters params) {
        final AbstractPrimeField fp = params.getBaseField();
        final PrimeFieldElement b = params.getCoefficientB();
        /* Check the curve's non-singularity. */
        final AbstractCurve curve;
        if (!EllipticCurve.isRegular(fp, Constants.BIG_0, b.toBigInteger())) {
            return null;
        }
        final BigInteger r = params.order();
        final Coordinate gStandard = params.getFirstGroupPoint(defaultCoordinateTypes());
        switch (defaultCoordinateTypes()) {
            case EXTENDED_JACOBIAN:
                curve = new JacobianCurveA0(fp, b, r, (ScaledProjectiveCoordinate) gStandard);
                break;
            case JACOBIAN:
                curve = new ProjectiveCurveA0(fp, b, r, (JacobianCoordinate) gStandard);
                break;
            case PROJECTIVE:
                curve = new ProjectiveCurveA0(fp, b, r, (CoordinateState) gStandard);
                break;
            default:
                throw new IllegalStateException("Only (extended) Jacobian and standard projective "
                        + "coordinates are being supported!");
        }
        return curve;
    }

    /**
     * Map the point {@code g} using the parameter {@code k}:
     * <pre>
     *      frobeniusPower(g, 3) + k * g + frobenius(3 * k * g) + frobeniusPower(k * g, 2).
     * </pre>
     *
     * @param g The point to map.
     * @param k The parameter, may be negative.
     * @return The mapped point.
     */
    private static ECPoint scaleByCoefficient(final ECPoint g, final BigInteger k) {
        // Multiplies by |k| and then negates, so a negative k such as a negative BN x is
        // supported.
        ECPoint t = g.clone().multiplyPoint(k.abs());
        if (k.signum() < 0) {
            t = t.negatePoint();
        }
        final AbstractCurve curve = (AbstractCurve) g.getCurve();
        final ECPoint k3 = t.clone().multiplyPoint(Constants.BIG_3);
        // Adds the four terms of the documented map, giving pi^3(g) + k*g + pi(3k*g) + pi^2(k*g).
        ECPoint kQ = curve.tauPoint(g, 3);
        kQ = kQ.addPoint(t);
        final ECPoint k3Q = curve.tau(k3);
        kQ = kQ.addPoint(k3Q);
        t = curve.tauPoint(t, 2);
        kQ = kQ.addPoint(t);
        return kQ;
    }

    /**
     * Internal hashable <b>x/b</b> key.
     */
    final static class CurveKey {

        /**
         * The <b>x/b</b> key.
         */
        private final Pair<BigInteger, BigInteger> xy;

        /**
         * Construct a new key with <b>x/b</b>.
         *
         * @param x the curve parameter <b>x</b>.
         * @param b the curve coefficient <b>b</b>
         */
        CurveKey(BigInteger x, BigInteger b) {
            this.xy = Pair.newInstance(x, b);
        }

        @Override
        public final int hashCode() {
            return xy.hashCode();
        }

        @Override
        public final boolean equals(Object obj) {
            if (obj == this) {
                return true;
            } else if (!(obj instanceof CurveKey)) {
                return false;
            }
            final CurveKey key = (CurveKey) obj;
            return xy.equals(key.xy);
        }
    }

    /**
     * Internal hashable <b>x/(u,v)</b> key.
     */
    final static class CurveCDKey {

        /**
         * The <b>(x, u)</b> pair.
         */
        private final Pair<BigInteger, BigInteger> xy;

        /**
         * The <b>(v, type)</b> pair.
         */
        private final Pair<BigInteger, BarretoNaehrigCurveCDType> cdType;

        /**
         * Construct a new key with <b>x/(u, v)</b>.
         *
         * @param x  the curve parameter <b>x</b>.
         * @param u  the parameter <b>u</b>.
         * @param v  the parameter <b>v</b>
         * @param cd the curve type.
         */
        CurveCDKey(BigInteger x, BigInteger u, BigInteger v, BarretoNaehrigCurveCDType cd) {
            this.xy = Pair.newInstance(x, u);
            this.cdType = Pair.newInstance(v, cd);
        }

        @Override
        public final int hashCode() {
            // Hashes both pairs together, matching equals, which compares x, u, v and the type.
            return Arrays.hashCode(new Object[]{xy, cdType});
        }

        @Override
        public final boolean equals(Object obj) {
            if (obj == this) {
                return true;
            } else if (!(obj instanceof CurveCDKey)) {
                return false;
            }
            final CurveCDKey key = (CurveCDKey) obj;
            return xy.equals(key.xy) && cdType.equals(key.cdType);
        }
    }

}
