package iaik.security.ec.common;

import iaik.asn1.BIT_STRING;
import iaik.asn1.CodingException;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.security.ec.errorhandling.DecodingException;
import iaik.security.ec.errorhandling.InvalidCurveException;
import iaik.security.ec.math.curve.BinaryCurveCoordinateTypes;
import iaik.security.ec.math.curve.BinaryWeierstrassCurveFactory;
import iaik.security.ec.math.curve.CoordinateTypes;
import iaik.security.ec.math.curve.CurveTypes;
import iaik.security.ec.math.curve.PrimeCurveCoordinateTypes;
import iaik.security.ec.math.curve.PrimeMontgomeryCurveFactory;
import iaik.security.ec.math.curve.PrimeTwistedEdwardsCurveFactory;
import iaik.security.ec.math.curve.PrimeWeierstrassCurveFactory;
import iaik.security.ec.math.field.AbstractPrimeField;
import iaik.security.ec.math.field.BinaryField;
import iaik.security.ec.math.field.BinaryFieldByIrreducibleFactory;
import iaik.security.ec.math.field.Field;
import iaik.security.ec.math.field.FieldTypes;
import iaik.security.ec.math.field.PrimeFieldByPrimeFactory;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.ECField;
import java.security.spec.ECFieldF2m;
import java.security.spec.ECFieldFp;
import java.security.spec.ECPoint;
import java.util.Arrays;

/**
 * In order to use any of the curves contained in this java elliptic curve
 * cryptography provider, one first has to find a way to import the domain
 * parameters of such curves into it. This is done by extending the
 * java.security.spec.EllipticCurve class from the JDK. This class also
 * abstracts from the underlying curve type, be it Weierstrass, Edwards or
 * Montgomery, as well as the field type the curve is defined over.
 * <p>
 * Accordingly, it contains all the needed domain parameters, that is, field,
 * coefficients, generator and order, as well as the methods to calculate with
 * them and the ones to en- and decode from and to ASN.1.
 */
public final class EllipticCurve extends java.security.spec.EllipticCurve
        implements Cloneable {

    /**
     * Caches the IAIK curve associated to this one. It is used for most
     * operations on this curve.
     */
    private volatile iaik.security.ec.math.curve.EllipticCurve cachedCurve;

    /**
     * The type of curve this one is based on.
     */
    private final CurveTypes curveType;

    /**
     * The type of coordinates to use for caching the IAIK curve associated to
     * this one. A null value means we use the default coordinates for the
     * respective curve type.
     */
    private final CoordinateTypes coordinateType;

    /**
     * The base point, that is, with this one can generate a complete cyclic
     * subgroup of the curve. Needs to be set by the user.
     */
    private ECPoint generator;

    /**
     * The order of the subgroup the generator is the base point of. This is a
     * domain parameter and is needed for cryptographic purposes.
     */
    private final BigInteger order;

    /**
     * An auxiliary number necessary for the endomorphism of Koblitz curves to
     * calculate faster. Null for non-Koblitz curves and needs to be
     * specifically set for Koblitz curves.
     */
    private final BigInteger endomorphismAux0;

    /**
     * An auxiliary number necessary for the endomorphism of Koblitz curves to
     * calculate faster. Null for non-Koblitz curves and needs to be
     * specifically set for Koblitz curves.
     */
    private final BigInteger endomorphismAux1;
    /**
     * A secure random generator for this curve. It is lazily initialized and
     * used to blind scalar values during point multiplications.
     */
    private SecureRandom random;

    /**
     * Creates a new EllipticCurve with the given field, a and b coefficients
     * and seed. The curve will be of type WEIERSTRASS. This constructor
     * invokes the other constructor with a null coordinate type.
     *
     * @param field The field to carry out operations in.
     * @param a     The a coefficient.
     * @param b     The b coefficient.
     * @param order The order of the cyclic subgroup.
     * @param seed  The seed to generate the curve from.
     */
    private EllipticCurve(final Field field, final BigInteger a,
                          final BigInteger b, final BigInteger order,
                          final byte[] seed) {
        // Curves built through this constructor always get Weierstrass type, the default
        // coordinate type and null endomorphism values.
        this(CurveTypes.WEIERSTRASS, null, field, a, b, order, seed, null, null);
    }

    /**
     * Creates a new EllipticCurve with the given field, a and b coefficients
     * and seed, as well as curve type, coordinate type, order and auxiliary
     * numbers.
     *
     * @param type  The type of curve this shall be based on.
     * @param coordType The coordinate type coordinates should be handled in. This
     *                  is used for caching the curve this is associated to the
     *                  IAIK ec provider. If null, the default coordinate type
     *                  will be used.
     * @param field The field to carry out operations in.
     * @param a     The a coefficient.
     * @param b     The b coefficient.
     * @param order The order of the cryptographic subgroup. This is a domain
     *                          parameter and is needed for cryptographic purposes.
     * @param seed  The seed to generate the curve from.
     * @param aux0  The first of two auxiliary numbers necessary for the
     *              endomorphism of Koblitz curves.
     * @param aux1  The second of two auxiliary numbers necessary for the
     *              endomorphism of Koblitz curves.
     */
    EllipticCurve(final CurveTypes type, final CoordinateTypes coordType,
                  final Field field, final BigInteger a, final BigInteger b,
                  final BigInteger order, final byte[] seed, final BigInteger aux0,
                  final BigInteger aux1) {
        // The JDK superclass constructor runs first and rejects null or out-of-range coefficients,
        // so those errors surface before the type check below.
        super(field, a, b, seed);
        // Only the type is required. A null coordinate type leaves the choice to the factory, and
        // order and the auxiliary values may stay null.
        if (type == null) {
            throw new NullPointerException("type is null!");
        }
        this.curveType = type;
        this.coordinateType = coordType;
        this.order = order;
        endomorphismAux0 = aux0;
        endomorphismAux1 = aux1;
    }

    /**
     * Builds an EllipticCurve from a java.security.spec.EllipticCurve,
     * checking validity of the parameters. Uses the SHA-1 algorithm, if needed.
     *
     * @param curve The curve to decode.
     * @return The corresponding EllipticCurve.
     * @throws iaik.security.ec.errorhandling.InvalidCurveException If the
     *                                                              parameters are invalid.
     */
    public static EllipticCurve getCurve(
            final java.security.spec.EllipticCurve curve)
            throws InvalidCurveException {
        return getCurve(curve, AlgorithmID.sha1);
    }

    /**
     * Builds an EllipticCurve from a java.security.spec.EllipticCurve,
     * checking validity of the parameters. The seed, if any, is validated
     * with the default SHA-1 MessageDigest; the given algorithm is not used.
     *
     * @param curve     The curve to decode.
     * @param algorithm The algorithm to use for validation, if needed.
     * @return The corresponding EllipticCurve.
     * @throws iaik.security.ec.errorhandling.InvalidCurveException If the
     *                                                              parameters are invalid.
     */
    public static EllipticCurve getCurve(
            final java.security.spec.EllipticCurve curve,
            final AlgorithmID algorithm) throws InvalidCurveException {
        if (curve == null) {
            throw new InvalidCurveException("The curve is null!");
        }

        Field f;
        // Validation runs before construction, so an invalid curve never reaches the constructor.
        // The order is null here, so the result cannot serve methods that read the order, such as
        // the blinded multiplications and the default random generator.
        validateCurve(f = createField(curve), curve.getA(), curve.getB(), null,
                curve.getSeed());
        return new EllipticCurve(f, curve.getA(), curve.getB(), null,
                curve.getSeed());
    }

    /**
     * Builds an EllipticCurve from a java.security.spec.EllipticCurve,
     * setting an explicit order and checking validity of the parameters.
     *
     * @param curve The curve to decode.
     * @param order The order of the cyclic subgroup.
     * @return The corresponding EllipticCurve.
     * @throws iaik.security.ec.errorhandling.InvalidCurveException If the
     *                                                              parameters are invalid.
     */
    static EllipticCurve createCurveWithOrder(
            final java.security.spec.EllipticCurve curve, final BigInteger order)
            throws InvalidCurveException {
        if (curve == null) {
            throw new InvalidCurveException("The curve is null!");
        }

        Field f;
        // These are the same checks as in getCurve, but the given order is kept. The order itself
        // is not checked against the curve.
        validateCurve(f = createField(curve), curve.getA(), curve.getB(), null,
                curve.getSeed());
        return new EllipticCurve(f, curve.getA(), curve.getB(), order,
                curve.getSeed());
    }

    /**
     * Create a new EllipticCurve with a and b coefficients and seed, checking
     * validity of the parameters. Uses a MessageDigest to validate the seed.
     *
     * @param field The field in which the operations shall be carried out.
     * @param a     The a coefficient.
     * @param b     The b coefficient.
     * @param md    An instance of some MessageDigest, needed for later seed
     *              validation. If null, the default SHA-1 MessageDigest is
     *              used.
     * @param seed  The seed to be validated and stored in this instance.
     * @return The corresponding EllipticCurve.
     * @throws iaik.security.ec.errorhandling.InvalidCurveException If the
     *                                                              parameters are invalid.
     */
    public static EllipticCurve getCurve(final Field field,
                                         final BigInteger a, final BigInteger b, final BigInteger order, final MessageDigest md,
                                         final byte[] seed) throws InvalidCurveException {
        // Unlike the variants taking a JDK curve, order is mandatory here. md and seed may be
        // null: a null seed skips the seed check, and a null md means SHA-1.
        if (field == null || a == null || b == null || order == null) {
            throw new InvalidCurveException("The given parameters do not describe a valid "
                    + "curve, as one of field, a, b, order is null!");
        }
        validateCurve(field, a, b, md, seed);
        return new EllipticCurve(field, a, b, order, seed);
    }

    /**
     * Create a new EllipticCurve with a and b coefficients and seed, checking
     * validity of the parameters. Uses the default SHA-1 MessageDigest to
     * validate the seed.
     *
     * @param field The field in which the operations shall be carried out.
     * @param a     The a coefficient.
     * @param b     The b coefficient.
     * @param seed  The seed to be validated and stored in this instance.
     * @return The corresponding EllipticCurve.
     * @throws iaik.security.ec.errorhandling.InvalidCurveException If the
     *                                                              parameters are invalid.
     */
    public static EllipticCurve getCurve(
            final Field field, final BigInteger a, final BigInteger b,
            final BigInteger order, final byte[] seed) throws InvalidCurveException {
        return getCurve(field, a, b, order, null, seed);
    }

    /**
     * Create a new EllipticCurve with a and b coefficients and seed, checking
     * validity of the parameters. Uses the default SHA-1 MessageDigest to
     * validate the seed.
     *
     * @param field The field in which the operations shall be carried out.
     * @param a     The a coefficient.
     * @param b     The b coefficient.
     * @return The corresponding EllipticCurve.
     * @throws iaik.security.ec.errorhandling.InvalidCurveException If the
     *                                                              parameters are invalid.
     */
    public static EllipticCurve getCurve(
            final Field field, final BigInteger a, final BigInteger b,
            final BigInteger order) throws InvalidCurveException {
        return getCurve(field, a, b, order, null, null);
    }

    /**
     * @param curve The curve to decode.
     * @return The contained field.
     */
    private static Field createField(final java.security.spec.EllipticCurve curve) {
        // Only binary (F2m) and prime (Fp) fields are mapped. Any other ECField gives an unchecked
        // IllegalArgumentException, which the getCurve methods pass through instead of turning it
        // into InvalidCurveException.
        ECField f = curve.getField();
        if (f instanceof ECFieldF2m) {
            ECFieldF2m binary = (ECFieldF2m) f;
            return BinaryFieldByIrreducibleFactory
                    .getField(binary.getReductionPolynomial());
        } else if (f instanceof ECFieldFp) {
            ECFieldFp prime = (ECFieldFp) f;
            return PrimeFieldByPrimeFactory.getField(prime.getP());
        } else {
            throw new IllegalArgumentException("Unsupported field type");
        }
    }

    /**
     * Creates the IAIK curve associated with this one, using format
     * {@link #coordinateType} and the default for a given {@link #curveType}
     * if {@link #coordinateType} is null. This IAIK curve will then be cached
     * for use in later calls to this.
     *
     * @return The IAIK curve with the same parameters as this is.
     */
    private iaik.security.ec.math.curve.EllipticCurve createIAIKCurve() {
        Field f;
        // The coordinate type is cast to the family matching the field. A binary coordinate type
        // on a prime field, or the reverse, fails with ClassCastException. Null passes every cast
        // and leaves the choice to the factory.
        FieldTypes fieldType = (f = getField()).getFieldType();
        try {
            // Supported combinations are Montgomery and twisted Edwards over prime fields, and
            // Weierstrass over binary or prime fields. Everything else throws
            // UnsupportedOperationException. Only the Weierstrass factories receive the
            // endomorphism values.
            switch (curveType) {
                case MONTGOMERY:
                    switch (fieldType) {
                        case PRIME_FIELD:
                            return PrimeMontgomeryCurveFactory.getCurve(
                                    (PrimeCurveCoordinateTypes) coordinateType,
                                    (AbstractPrimeField) f, getA(), getB(), order);
                        default:
                            throw new UnsupportedOperationException("Only prime Montgomery curves are supported!");
                    }
                case TWISTED_EDWARDS:
                    switch (fieldType) {
                        case PRIME_FIELD:
                            return PrimeTwistedEdwardsCurveFactory
                                    .getCurve((PrimeCurveCoordinateTypes) coordinateType,
                                            (AbstractPrimeField) f, getA(), getB(), order);
                        default:
                            throw new UnsupportedOperationException("Only prime twisted Edwards curves are supported!");
                    }
                case WEIERSTRASS:
                    switch (fieldType) {
                        case BINARY_FIELD:
                            return BinaryWeierstrassCurveFactory
                                    .getCurve((BinaryCurveCoordinateTypes) coordinateType,
                                            (BinaryField) f, getA(), getB(), order, endomorphismAux0,
                                            endomorphismAux1);
                        case PRIME_FIELD:
                            return PrimeWeierstrassCurveFactory
                                    .getCurve((PrimeCurveCoordinateTypes) coordinateType,
                                            (AbstractPrimeField) f, getA(), getB(), order,
                                            endomorphismAux0, endomorphismAux1);
                        default:
                            throw new UnsupportedOperationException("Not yet supported for field types different from " +
                                    "binary and prime fields!");
                    }
                default:
                    throw new UnsupportedOperationException("Unknown curve type!");
            }
        } catch (InvalidCurveException ice) {
            // This is wrapped as unchecked because getIAIKCurve, and every method built on it,
            // declares no checked exception.
            throw new IllegalArgumentException("Not a valid curve!", ice);
        }
    }

    /**
     * Returns the IAIK curve associated with this one. This method is used by
     * most curve methods.
     *
     * @return The associated IAIK curve.
     */
    public final iaik.security.ec.math.curve.EllipticCurve getIAIKCurve() {
        // This is double-checked locking. The field is volatile, so a curve published by one
        // thread is fully visible to others. Reading it once into a local keeps the fast path to a
        // single volatile read. The curve is created at most once per instance.
        iaik.security.ec.math.curve.EllipticCurve curve;
        if ((curve = cachedCurve) == null) {
            synchronized (this) {
                if ((curve = cachedCurve) == null) {
                    curve = createIAIKCurve();
                    cachedCurve = curve;
                }
            }
        }
        return curve;
    }

    /**
     * Create a random number with at most one bit less than the order of this
     * curve.
     *
     * @param random The pseudo-random number generator to use for generating the
     *               random number.
     * @return A random number.
     */
    private BigInteger randomScalar(final SecureRandom random) {
        // Using one bit fewer than the order guarantees r < order, because r < 2^(bitLength-1) <=
        // order. For order 13 (4 bits), r falls in 0..7. The order must not be null.
        return new BigInteger(order.bitLength() - 1, random);
    }

    /**
     * Multiplies a point on the curve by a scalar. This implementation does
     * <b>not</b> use scalar blinding to thwart side channel attacks!
     *
     * @param p The point to multiply.
     * @param k The scalar to multiply with.
     * @return k * p, where the elliptic curve addition is used.
     * @throws NullPointerException If at least one of p, k is null.
     */
    public final ECPoint multiplyPoint(final ECPoint p, final BigInteger k) {
        if (p == null || k == null) {
            throw new NullPointerException("At least one of p, n is null!");
        }

        iaik.security.ec.math.curve.EllipticCurve c;
        iaik.security.ec.math.curve.ECPoint point = (c = getIAIKCurve())
                .newPoint(p);
        iaik.security.ec.math.curve.ECPoint result;
        return (result = c.multiplyPoint(point, k)).toJDKECPoint();
    }

    /**
     * Retrieves the default secure random generator for this curve. A secure
     * random generator is lazily initialized based on the order of this curve
     * and then used for all blinding operations on this curve.
     *
     * @return The secure random generator to use for all blinding operations on
     * this curve.
     */
    private SecureRandom getDefaultRandom() {
        // The generator is created on the first blinded call, sized to the security strength
        // implied by the order's bit length. It is then reused for all later blinding on this
        // instance. The order must not be null.
        if (random == null) {
            random = SecurityStrength.getSecureRandom(SecurityStrength
                    .getSecurityStrength(order.bitLength()));
        }
        return random;
    }

    /**
     * Multiplies a point on the curve by a scalar. This implementation uses
     * scalar blinding to thwart side channel attacks. That is, instead of
     * calculating k * P, we first calculate r, a random number, and then
     * (k - r) * P + (r * P), thus, making sure that no possibly compromising
     * bit pattern is processed by the elliptic curve calculations.
     *
     * @param p The point to multiply.
     * @param k The scalar to multiply with.
     * @return k * p, where the elliptic curve addition is used.
     * @throws NullPointerException If at least one of p, k is null.
     */
    public final ECPoint secureMultiplyPoint(final ECPoint p, final BigInteger k) {
        return secureMultiplyPoint(p, k, getDefaultRandom());
    }

    /**
     * Multiplies a point on the curve by a scalar. This implementation uses
     * scalar blinding to thwart side channel attacks. That is, instead of
     * calculating k * P, we first calculate r, a random number, and then
     * (k - r) * P + (r * P), thus, making sure that no possibly compromising
     * bit pattern is processed by the elliptic curve calculations.
     *
     * @param p      The point to multiply.
     * @param k      The scalar to multiply with.
     * @param random A secure pseudo-random number generator.
     * @return k * p, where the elliptic curve addition is used.
     * @throws NullPointerException If at least one of p, k is null.
     */
    public final ECPoint secureMultiplyPoint(final ECPoint p,
                                             final BigInteger k, final SecureRandom random) {
        if (p == null || k == null) {
            throw new NullPointerException("At least one of p, n is null!");
        }

        BigInteger r = randomScalar(random);
        iaik.security.ec.math.curve.EllipticCurve iCurve = getIAIKCurve();
        // When k < r the difference would be negative, so order is added. For P in the subgroup of
        // that order, order*P is neutral, so the sum is unchanged. Example with order 13, k = 3, r
        // = 5: (3 - 5 + 13)*P + 5*P = 16*P = 3*P. r2 is a separate copy, so the second
        // multiplication does not share the point object given to the first.
        iaik.security.ec.math.curve.ECPoint r1 = iCurve.newPoint(p),
                r2 = r1.clone(),
                temp = iCurve.multiplyPoint(r1, k.compareTo(r) >= 0 ? k
                        .subtract(r) : k.subtract(r).add(order));
        return iCurve.addPoint(temp, iCurve.multiplyPoint(r2, r)).toJDKECPoint();
    }

    /**
     * Point addition on a curve.
     *
     * @param p A point on the curve.
     * @param q A second point on the curve.
     * @return p + q, where the elliptic curve addition is used.
     * @throws NullPointerException If at least one of p, q is null.
     */
    public final ECPoint addPoint(final ECPoint p, final ECPoint q) {
        if (p == null || q == null) {
            throw new NullPointerException("At least one of p, q is null!");
        }

        iaik.security.ec.math.curve.EllipticCurve a = getIAIKCurve();
        iaik.security.ec.math.curve.ECPoint result;
        return (result = a.addPoint(a.newPoint(p), a.newPoint(q)))
                .toJDKECPoint();
    }

    /**
     * Point subtraction on a curve.
     *
     * @param p A point on the curve.
     * @param q A second point on the curve.
     * @return p - q, where the elliptic curve addition and subtraction is used.
     * @throws NullPointerException If at least one of p, q is null.
     */
    public final ECPoint subtractPoint(final ECPoint p, final ECPoint q) {
        if (p == null || q == null) {
            throw new NullPointerException("At least one of p, q is null!");
        }

        iaik.security.ec.math.curve.EllipticCurve a = getIAIKCurve();
        iaik.security.ec.math.curve.ECPoint result;
        return (result = a.subtractPoint(a.newPoint(p), a.newPoint(q)))
                .toJDKECPoint();
    }

    /**
     * Negate a point on the curve.
     *
     * @param p A point on the curve.
     * @return -p, where the elliptic curve subtraction is used.
     * @throws NullPointerException If p is null.
     */
    public final ECPoint negatePoint(final ECPoint p) {
        if (p == null) {
            throw new NullPointerException("p is null!");
        }

        iaik.security.ec.math.curve.EllipticCurve a = getIAIKCurve();
        iaik.security.ec.math.curve.ECPoint result;
        return (result = a.negatePoint(a.newPoint(p))).toJDKECPoint();
    }

    /**
     * Sets the base point, that is, the generator of a cyclic subgroup of the
     * curve. This needs to be called before any methods that use the generator
     * are invoked on a curve.
     *
     * @param g The new generator.
     * @throws NullPointerException     If g is null.
     * @throws IllegalArgumentException If g is the neutral point, as this is
     *                                  not a proper base point for a crypto subgroup.
     */
    public final void setGenerator(final ECPoint g) {
        if (g == null) {
            throw new NullPointerException("g may not be null!");
        } else if (g == ECPoint.POINT_INFINITY) {
            throw new IllegalArgumentException("The neutral point is not a valid generator!");
        }

        // Precomputation is skipped when the same generator is set again. The table is held by the
        // cached IAIK curve and is what the multiplyGenerator variants use. generator is assigned
        // only after precompute returns.
        if (generator == null || !generator.equals(g)) {
            iaik.security.ec.math.curve.EllipticCurve c;
            iaik.security.ec.math.curve.ECPoint point = (c = getIAIKCurve()).newPoint(g);
            c.precompute(point);
            generator = g;
        }
    }

    /**
     * Multiplies the cached generator by a scalar. This needs a generator to
     * be set beforehand, that is, it needs a prior invocation of
     * {@link #setGenerator(ECPoint)}.
     *
     * @param k The scalar to multiply with.
     * @return k * g, where the elliptic curve addition is used.
     * @throws NullPointerException If k is null.
     */
    public final ECPoint multiplyGenerator(final BigInteger k) {
        if (k == null) {
            throw new NullPointerException("n may not be null!");
        } else if (generator == null) {
            throw new IllegalStateException("No generator has been set!");
        }
        // The generator field only shows that setGenerator ran. The multiplication itself uses the
        // table precomputed in the IAIK curve.
        return getIAIKCurve().multiplyPrecomputedPoint(k).toJDKECPoint();
    }

    /**
     * Multiplies the cached generator by a scalar. This needs a generator to
     * be set beforehand, that is, it needs a prior invocation of
     * {@link #setGenerator(ECPoint)}.
     *
     * @param k The scalar to multiply with.
     * @return k * g, where the elliptic curve addition is used.
     * @throws NullPointerException If k is null.
     */
    public final ECPoint secureMultiplyGenerator(final BigInteger k) {
        return secureMultiplyGenerator(k, getDefaultRandom());
    }

    /**
     * Multiplies the cached generator by a scalar. This needs a generator to
     * be set beforehand, that is, it needs a prior invocation of
     * {@link #setGenerator(ECPoint)}.
     *
     * @param k      The scalar to multiply with.
     * @param random A secure pseudo-random number generator.
     * @return k * g, where the elliptic curve addition is used.
     * @throws NullPointerException If k is null.
     */
    public final ECPoint secureMultiplyGenerator(final BigInteger k,
                                                 final SecureRandom random) {
        if (k == null) {
            throw new NullPointerException("n may not be null!");
        } else if (generator == null) {
            throw new IllegalStateException("No generator has been set!");
        }
        BigInteger r = randomScalar(random);
        iaik.security.ec.math.curve.EllipticCurve c = getIAIKCurve();
        // This is the same blinding as secureMultiplyPoint, applied through the precomputed
        // generator table: (k - r)*G + r*G, with order added when k < r.
        iaik.security.ec.math.curve.ECPoint temp = c
                .multiplyPrecomputedPoint(k.compareTo(r) >= 0 ? k.subtract(r)
                        : k.subtract(r).add(order));
        return c.addPoint(temp, c.multiplyPrecomputedPoint(r)).toJDKECPoint();
    }

    /**
     * Multiplies the cached generator by a scalar k and an arbitrary curve
     * point by an integer l simultaneously. This is faster than doing first
     * one multiplication, then the other. This needs a generator to be set
     * beforehand, that is, it needs a prior invocation of
     * {@link #setGenerator(ECPoint)}.
     *
     * @param k The scalar to multiply with.
     * @param q The curve point to multiply with.
     * @param l The second scalar to multiply with.
     * @return (k * g) + (l * q).
     * @throws NullPointerException If at least one of k, q, l is null.
     */
    public final ECPoint multiplyPointSimultaneouslyWithGenerator(
            final BigInteger k, final ECPoint q, final BigInteger l) {
        if (k == null || q == null || l == null) {
            throw new NullPointerException("At least one of k, q, l is null!");
        } else if (generator == null) {
            throw new IllegalStateException("No generator has been set!");
        }
        iaik.security.ec.math.curve.EllipticCurve c;
        iaik.security.ec.math.curve.ECPoint point = (c = getIAIKCurve())
                .newPoint(q), result;
        // k goes with the precomputed generator and l with q, and both multiplications are done in
        // one pass.
        return (result = c.multiplySimultaneouslyWithPrecomputedPoint(k, point,
                l)).toJDKECPoint();
    }

    @Override
    public final Field getField() {
        // The cast holds because every constructor hands a Field to the superclass.
        return (Field) super.getField();
    }

    /**
     * Checks whether this curve contains a certain point.
     *
     * @param p The point to check for being on the curve.
     * @return True if the point lies on the curve, false else.
     * @throws NullPointerException If p is null.
     */
    public final boolean containsPoint(final ECPoint p) {
        if (p == null) {
            throw new NullPointerException("p may not be null!");
        }
        return getIAIKCurve().containsPoint(p);
    }

    /**
     * Encodes a given point on the curve with the default encoding strategy.
     *
     * @param p The point to compress.
     * @return The compressed point p.
     * @throws NullPointerException If p is null.
     */
    public final byte[] encodePoint(final ECPoint p) {
        if (p == null) {
            throw new NullPointerException("p may not be null!");
        }
        iaik.security.ec.math.curve.ECPoint np = getIAIKCurve().newPoint(p);
        return np.encodePoint(PointEncoders.getDefaultPointEncoder());
    }

    /**
     * Encodes a given point on the curve with a given encoding strategy.
     *
     * @param p       The point to compress.
     * @param encoder The encoder to use for encoding the point.
     * @return The compressed point p.
     * @throws NullPointerException If p or encoder are null.
     */
    public final byte[] encodePoint(final ECPoint p, final PointEncoders encoder) {
        if (p == null || encoder == null) {
            throw new NullPointerException("At least one of p, encoder is null!");
        }
        iaik.security.ec.math.curve.ECPoint np = getIAIKCurve().newPoint(p);
        return np.encodePoint(encoder);
    }

    /**
     * Decodes an encoded point on this curve.
     *
     * @param encodedPoint The encoded point.
     * @return The decoded point p.
     * @throws NullPointerException   If encodedPoint is null.
     * @throws DecodingException The bit string is not a valid
     *                                            encoded point.
     */
    public final ECPoint decodePoint(final byte[] encodedPoint)
            throws DecodingException {
        // A null array already fails here with NullPointerException when its length is read.
        return decodePoint(encodedPoint, encodedPoint.length);
    }

    /**
     * Decodes an encoded point on this curve.
     *
     * @param encodedPoint The encoded point.
     * @param length       The length of the byte array holding P, counting from index 0.
     * @return The decoded point p.
     * @throws NullPointerException   If encodedPoint is null.
     * @throws DecodingException The bit string is not a valid
     *                                            encoded point.
     */
    public final ECPoint decodePoint(final byte[] encodedPoint,
                                     final int length) throws DecodingException {
        if (encodedPoint == null) {
            throw new NullPointerException("encodedPoint may not be null!");
        }
        iaik.security.ec.math.curve.ECPoint point;
        return (point = getIAIKCurve().decodePoint(encodedPoint, length))
                .toJDKECPoint();
    }

    /**
     * Convert a Java point to an IAIK point.
     *
     * @param p A point to convert.
     * @return An IAIK point constructed from p.
     */
    public final iaik.security.ec.math.curve.ECPoint toIAIKECPoint(
            final ECPoint p) {
        if (p == null) {
            throw new NullPointerException("p may not be null!");
        }
        return getIAIKCurve().newPoint(p);
    }

    /**
     * Retrieve the ASN.1 representation of this EllipticCurve.
     *
     * @return A SEQUENCE containing the Curve according to the definition in
     * ASN.1.
     */
    public final SEQUENCE toASN1Object() {
        SEQUENCE ret = new SEQUENCE();
        // toByteArray gives two's complement, adding a leading zero byte when the top bit is set
        // and never padding to field length. decodeCurve reads the bytes back as unsigned with
        // BigInteger(1, ...), so both forms round-trip. Example: 0xFC is written as 00 FC and
        // decodes to 0xFC again.
        ret.addComponent(new OCTET_STRING(getA().toByteArray()));
        ret.addComponent(new OCTET_STRING(getB().toByteArray()));

        byte[] seed;
        if ((seed = getSeed()) != null) {
            // The seed is optional and comes last. decodeCurve detects it by the presence of a
            // third component.
            ret.addComponent(new BIT_STRING(seed));
        }
        return ret;
    }

    /**
     * Retrieve the ASN.1 representation of a point on this Elliptic Curve.
     *
     * @param p A point to encode. Must be a valid point on the curve.
     * @return An OCTET STRING containing the point p according to the definition
     * in ASN.1.
     * @throws NullPointerException If p is null.
     */
    public final OCTET_STRING toASN1Object(final ECPoint p) {
        if (p == null) {
            throw new NullPointerException("p may not be null!");
        }
        // The neutral point has no coordinates. It is written as the single byte 00, the SEC 1
        // form for the point at infinity.
        if (ECPoint.POINT_INFINITY == p) {
            byte[] ret = {0x00};
            return new OCTET_STRING(ret);
        } else {
            iaik.security.ec.math.curve.ECPoint point;
            byte[] pointEncoded = (point = getIAIKCurve().newPoint(p))
                    .encodePoint(PointEncoders.getDefaultPointEncoder());
            return new OCTET_STRING(pointEncoded);
        }
    }

    /**
     * Since we cannot decode a curve, which is only half a curve -- it lacks
     * the generator and the order --, we create a new curve from the parsed
     * coefficients and seed together with the already decoded field and order.
     * The parameters are not validated here.
     *
     * @param curve The ASN.1 representation to decode.
     * @param field The field already decoded.
     * @param order The order already decoded.
     * @return A new EllipticCurve with the parameters from the
     * parameter curve.
     * @throws NullPointerException If curve, field or order are null.
     * @throws CodingException  If an error occurs while decoding the
     *                                            curve.
     */
    static EllipticCurve decodeCurve(final SEQUENCE curve,
                                     final Field field, final BigInteger order) throws CodingException {
        if (curve == null || field == null || order == null) {
            throw new NullPointerException("At least one parameter of curve, field, order" +
                    " is null!");
        }
        // Components are cast directly, so a component of another ASN.1 type fails with
        // ClassCastException rather than CodingException. Coefficients are read as unsigned
        // magnitudes.
        OCTET_STRING os = (OCTET_STRING) curve.getComponentAt(0);
        BigInteger a = new BigInteger(1, (byte[]) os.getValue());
        os = (OCTET_STRING) curve.getComponentAt(1);
        BigInteger b = new BigInteger(1, (byte[]) os.getValue());

        byte[] seed = null;
        if (curve.countComponents() > 2) {
            BIT_STRING seedValues = (BIT_STRING) curve.getComponentAt(2);
            seed = (byte[]) seedValues.getValue();
        }
        // The result is not validated. Callers that need a checked curve must run validateCurve
        // themselves.
        return new EllipticCurve(field, a, b, order, seed);
    }

    /**
     * Validates the field, parameters, and the seed, if applicable.
     *
     * @param field    The field in which the operations shall be carried out.
     * @param a        The a coefficient.
     * @param b        The b coefficient.
     * @param digest   The MessageDigest to validate the seed with. If this is
     *                 null, the default SHA-1 MessageDigest is used.
     * @param seed     The seed to be validated and stored in this instance.
     * @throws iaik.security.ec.errorhandling.InvalidCurveException If the curve, as expressed by fields and
     *                                                              coefficients, is not valid.
     */
    static void validateCurve(final Field field, final BigInteger a,
                              final BigInteger b, MessageDigest digest, final byte[] seed)
            throws InvalidCurveException {
        FieldTypes fType;
        // For a binary field the field size is the extension degree m, which must be prime.
        // isProbablePrime(100) accepts a composite with probability at most 2^-100.
        if ((fType = field.getFieldType()) == FieldTypes.BINARY_FIELD) {
            BigInteger m;
            int fieldSize;
            if (!(m = BigInteger.valueOf(fieldSize = field.getFieldSize()))
                    .isProbablePrime(100)) {
                throw new InvalidCurveException("m does not seem to be a prime!");
            }
            // The coefficients are polynomials over GF(2) and must have degree below m, so they
            // have at most m bits.
            if (a.bitLength() > fieldSize || b.bitLength() > fieldSize) {
                throw new InvalidCurveException("The curve coefficients are not valid field"
                        + " elements!");
            }
            if (!iaik.security.ec.math.curve.EllipticCurve.isRegular(field, a, b)) {
                throw new InvalidCurveException("The curve is singular!");
            }
            /*
			 * There's no seed I can check against, here.
			 */
        } else if (fType == FieldTypes.PRIME_FIELD) {
            BigInteger p;
            // This relies on a prime-type Field also being an ECFieldFp.
            if (!(p = ((ECFieldFp) field).getP()).isProbablePrime(100)) {
                throw new InvalidCurveException("p is not a prime!");
            }
            // a and b must be reduced residues in [0, p).
            if (a.compareTo(p) >= 0 || a.signum() < 0) {
                throw new InvalidCurveException("a is not a valid element of F_p!");
            }
            if (b.compareTo(p) >= 0 || b.signum() < 0) {
                throw new InvalidCurveException("b is not a valid element of F_p!");
            }
            if (!iaik.security.ec.math.curve.EllipticCurve.isRegular(field, a, b)) {
                throw new InvalidCurveException("The curve is singular!");
            }
            // The seed is checked only for prime fields and only when one is given. The curve
            // passes if b equals the value hashed from the seed or p minus that value.
            if (seed != null) {
                if (digest == null) {
                    try {
                        // Without a digest argument, SHA-1 is obtained through AlgorithmID. A
                        // missing provider surfaces as an unchecked ProviderException.
                        digest = AlgorithmID.sha1.getMessageDigestInstance();
                    } catch (NoSuchAlgorithmException nsae) {
                        throw new ProviderException("It seems that the IAIK-JCE provider is "
                                + "unavailable!");
                    }
                }
                BigInteger seedHash;
                if (!(seedHash = SeedHasher.hash(field, a, seed, digest))
                        .equals(b) && !p.subtract(seedHash).equals(b)) {
                    throw new InvalidCurveException("Error validating the seed!");
                }
            }
        } else {
            // Any field type other than binary or prime is rejected.
            throw new InvalidCurveException("p is neither a prime nor a power of "
                    + "two!");
        }
    }

    /**
     * @return The type of curve this curve is based on.
     */
    public final CurveTypes getCurveType() {
        return curveType;
    }

    @Override
    public final String toString() {
        // Because this builds the IAIK curve, toString can throw for an unsupported combination of
        // curve type and field.
        return getIAIKCurve().toString();
    }

    @Override
    public final boolean equals(final Object o) {
        if (o == this) {
            return true;
        } else if (!(o instanceof EllipticCurve)) {
            return false;
        }
        EllipticCurve sec = (EllipticCurve) o;
        // super.equals compares field, a and b, and this adds generator and order. Curve type,
        // coordinate type, seed and endomorphism values are not compared, so curves differing only
        // in those are equal.
        return super.equals(o)
                && (generator != null ? generator.equals(sec.generator)
                : sec.generator == null)
                && (order != null ? order.equals(sec.order) : sec.order == null);
    }

    @Override
    public final int hashCode() {
        // This hashes the same generator and order that equals compares, so equal curves hash
        // alike.
        return Arrays.hashCode(new Object[]{generator, order})
                ^ super.hashCode();
    }

    @Override
    public final EllipticCurve clone() {
        // The clone starts with no cached IAIK curve or random generator and builds its own.
        // If a generator has been set, it is set on the clone too, and the precomputation is
        // repeated on the clone's IAIK curve.
        EllipticCurve clone = new EllipticCurve(curveType, coordinateType,
                getField(), getA(), getB(), order, getSeed(), endomorphismAux0,
                endomorphismAux1);
        if (generator != null) {
            clone.setGenerator(generator);
        }
        return clone;
    }
}
