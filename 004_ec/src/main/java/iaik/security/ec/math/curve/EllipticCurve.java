package iaik.security.ec.math.curve;

import iaik.security.ec.common.PointEncoders;
import iaik.security.ec.errorhandling.AddonNotAvailableException;
import iaik.security.ec.errorhandling.DecodingException;
import iaik.security.ec.math.field.AbstractPrimeField;
import iaik.security.ec.math.field.BinaryField;
import iaik.security.ec.math.field.ExtensionField;
import iaik.security.ec.math.field.Field;
import iaik.security.ec.math.field.GenericField;
import iaik.security.ec.math.field.GenericFieldElement;
import iaik.security.ec.provider.ECCelerate;
import iaik.utils.Util;

import java.math.BigInteger;

/**
 * Abstraction of an Elliptic Curve (EC).
 *
 */
public abstract class EllipticCurve {

  /** The corresponding field. */
  private final GenericField field;

  /** The order of the curve. */
  private final BigInteger order;

  /** The optional generator point. */
  private final ECPoint generator;

  /**
   * Utility type for specifying a specific type of point multiplier.
   *
   */
  static final class MultiplierType {

    /** The identifier for the multiplier designed for low memory. */
    public static final int LOW = 1;
    /** The identifier for the multiplier designed for high speed. */
    public static final int HIGH = 2;
    /** The identifier for the Montgomery ladder multiplier. */
    public static final int TOP = 3;

    /**
     * Prevent instantiation.
     */
    private MultiplierType() {
    }
  }

  /**
   * Enumeration of precomputation types.
   *
   */
  final static class PrecomputationType {

    /** The identifier for the minimal type. */
    public static final int MINIMAL = 1;
    /** The identifier for the moderate type. */
    public static final int MODERATE = 2;
    /** The identifier for the maximal type. */
    public static final int MAXIMAL = 3;
    /**
     * The identifier for the extended type.
     */
    public static final int EXTENDED = 4;

    /**
     * Prevent instantiation.
     */
    private PrecomputationType() {
    }
  }

  /** The current multiplier used for point multiplications. */
  private PointMultiplier multiplier;

  /** The type of the current multiplier. */
  private int multiplierType;

  /** The current precomputation handler. */
  private PrecomputedMultiplier precomputation;

  /**
   * The current simultaneous multiplier.
   */
  private PointArithmetic simultaneousMultiplier;

  /** The type of the current precomputation handler. */
  private int precomputationType;

  /** Is {@code precomputation} ready? */
  boolean precomputed;

  /** The optional hash mapper. */
  private PointDecoder hashMapper;

  /**
   * Create an elliptic curve with the given generator, order and field.
   *
   * @param field the field
   * @param order the order of the curve (prime)
   * @param generator the generator coordinate (or {@code null} if not set)
   */
  EllipticCurve(final GenericField field, final BigInteger order, final Coordinate generator) {
    this.field = field;
    this.order = order;
    // The global optimization level only picks the initial types; any level other than the two
    // memory-saving ones gets the high-speed multiplier with maximal precomputation.
    switch (ECCelerate.getOptimizationLevel()) {
      case LIMITED_MEMORY:
        this.multiplierType = MultiplierType.LOW;
        this.precomputationType = PrecomputationType.MINIMAL;
        break;
      case MEMORY:
        this.multiplierType = MultiplierType.LOW;
        this.precomputationType = PrecomputationType.MODERATE;
        break;
      default:
        this.multiplierType = MultiplierType.HIGH;
        this.precomputationType = PrecomputationType.MAXIMAL;
        break;
    }
    // Stores an ECPoint built on its own clone of the coordinate rather than on the caller's
    // instance, so later changes to that argument do not reach the curve's generator. A null
    // argument leaves the curve without a generator.
    this.generator = (generator == null) ? null : new ECPoint(this, generator.cloneCoordinate(), false);
    this.hashMapper = null;
  }

  /**
   * Set the type of the point multiplier to be used, when multiplying points on curve.
   *
   * @param multiplierType the type
   */
  final void setMultiplierType(final int multiplierType) {
    // A type of 0 is stored but never clears a cached multiplier, so any multiplier already built
    // stays in use. Once the cache is empty, createMultiplier maps 0 to HIGH.
    if ((multiplierType != 0) && (this.multiplierType != multiplierType)) {
      // invalidate field
      multiplier = null;
    }
    this.multiplierType = multiplierType;
  }

  /**
   * Set the type of precomputation to use, when precomputing points on this curve.
   *
   * @param precomputationType the type
   */
  final void setPrecomputationType(final int precomputationType) {
    // Changing the type drops the precomputed table and clears the ready flag, so the precomputed
    // multiplications throw until precompute is called again. A type of 0 keeps the current table.
    if ((precomputationType != 0) && (this.precomputationType != precomputationType)) {
      // invalidate field..
      this.precomputation = null;
      this.precomputed = false;
    }
    this.precomputationType = precomputationType;
  }

  /**
   * Get the type of precomputation used for this curve.
   *
   * @return the type
   */
  final int getPrecomputationType() {
    return this.precomputationType;
  }

  /**
   * Get the current point multiplier and create one, if necessary.
   *
   * @return the multiplier
   */
  final PointMultiplier getMultiplier() {
    // Created on first use from the current type; setMultiplierType clears the cache when the type
    // changes, so the next call rebuilds it.
    if (this.multiplier == null) {
      this.multiplier = createMultiplier(multiplierType);
    }
    return this.multiplier;
  }

  /**
   * Get a point multiplier that requires precomputation on an elliptic curve and precompute, if required.
   *
   * @return the precomputation multiplier
   */
  final PrecomputedMultiplier getPrecomputation() {
    // Created on first use from the current type; setPrecomputationType clears it when the type
    // changes.
    if (this.precomputation == null) {
      this.precomputation = createPrecomputation(precomputationType);
    }
    return this.precomputation;
  }

  PointMultiplier createMultiplier(final int type) {
    PointMultiplier result;
    int actualtype = type;
    // 0 means "not specified" and selects the high-speed multiplier. Any other unknown value
    // yields null.
    if (actualtype == 0) {
      actualtype = MultiplierType.HIGH;
    }
    switch (actualtype) {
      case MultiplierType.HIGH:
        result = new WNafMultiplier(this, false);
        break;
      case MultiplierType.TOP:
        result = new MontgomeryLadderMultiplier();
        break;
      case MultiplierType.LOW:
        result = NafPointMultiplier.INSTANCE;
        break;
      default:
        result = null;
    }
    return result;

  }

  /**
   * Create a multiplier used for precomputation on an EC.
   *
   * @param type the identifier of the type corresponding to the actual class
   * @return the multiplier
   */
  PrecomputedMultiplier createPrecomputation(final int type) {
    PrecomputedMultiplier precomputation = null;
    // Default shares the MINIMAL branch, so 0 or any unknown type falls back to a windowed NAF
    // multiplier with precomputation.
    switch (type) {
      default:
      case PrecomputationType.MINIMAL:
        precomputation = new WNafMultiplier(this, true);
        break;
      case PrecomputationType.MODERATE:
        precomputation = new WindowMultiplier(this);
        break;
      case PrecomputationType.MAXIMAL:
        precomputation = new CombMultiplier(this);
        break;
      case PrecomputationType.EXTENDED:
        precomputation = new MontgomeryLadderMultiplier();
        break;
    }
    return precomputation;
  }

  /**
   * Get the field over which this curve is defined.
   *
   * @return the field
   */
  public GenericField getField() {
    return this.field;
  }

  /**
   * Check whether the curve with the given coefficients over the given field is non-singular.
   *
   * @param field the field
   * @param a the coefficient a
   * @param b the coefficient b
   * @return {@code true}, if the curve is regular
   */
  public static boolean isRegular(final Field field, final BigInteger a, final BigInteger b) {
    // Over binary fields, regularity depends only on b being nonzero. Prime fields check the
    // discriminant directly, and extension fields check it over their base field. Any other field
    // type is rejected.
    switch (field.getFieldType()) {
      case BINARY_FIELD:
        final BinaryField f = (BinaryField) field;
        return !f.newElement(b).isZero();
      case PRIME_FIELD:
        return !AbstractCurve.discriminant((AbstractPrimeField) field, a, b).isZero();
      case EXTENSION_FIELD:
        return !AbstractCurve.discriminant(((ExtensionField) field).getBaseField(), a, b).isZero();
      default:
        throw new UnsupportedOperationException();
    }
  }

  /**
   * Get the order of this curve.
   *
   * @return the order
   */
  public final BigInteger getOrder() {
    return order;
  }

  /**
   * Get the generator of this curve.
   *
   * @return the generator or {@code null}, if no generator is set
   */
  public final ECPoint getGenerator() {
    ECPoint result = null;
    if (generator != null) {
      // Hands out a clone rather than the stored generator, so callers cannot alter the curve's
      // generator through the returned point.
      result = generator.clone();
    }
    return result;
  }

  /**
   * Add the other point to this point.
   *
   * @param point the other point
   * @param p0 the point to be added
   * @return a new point holding the result
   */
  public abstract ECPoint addPoint(final ECPoint point, final ECPoint p0);

  /**
   * Try to optimized addition (p0 is normalized).
   *
   * @param point the other point
   * @param p0 the normalized point to be added
   * @return a new point holding the result
   */
  public abstract ECPoint mixedAddPoint(final ECPoint point, final ECPoint p0);

  /**
   * Try to optimized addition (same scale points).
   *
   * @param point the other point
   * @param p0 the scaled point to be added
   * @return a new point holding the result
   */
  public abstract ECPoint scaledAddPoint(final ECPoint point, final ECPoint p0);

  /**
   * Subtract the other point from this point.
   *
   * @param point the other point
   * @param p0 the point to be subtracted
   * @return a new point holding the result
   */
  public ECPoint subtractPoint(final ECPoint point, final ECPoint p0) {
    // Negates a clone, so the caller's p0 is never the object handed to negatePoint.
    return addPoint(point, negatePoint(p0.clone()));
  }

  /**
   * Try to optimized subtraction (p0 is normalized).
   *
   * @param point the other point
   * @param p0 the normalized point to be subtracted
   * @return a new point holding the result
   */
  public ECPoint mixedSubtractPoint(final ECPoint point, final ECPoint p0) {
    return mixedAddPoint(point, negatePoint(p0.clone()));
  }

  /**
   * Try to optimized subtraction (same scale points).
   *
   * @param point the other point
   * @param p0 the scaled point to be subtracted
   * @return a new point holding the result
   */
  public ECPoint scaledSubtractPoint(final ECPoint point, final ECPoint p0) {
    return scaledAddPoint(point, negatePoint(p0.clone()));
  }

  /**
   * Double this point.
   *
   * @param point the point to double the coordinates of
   * @return a new point holding the result
   */
  public abstract ECPoint doublePoint(final ECPoint point);

  /**
   * Double this point (same scale).
   *
   * @param point the scaled point to double the coordinates of
   * @return a new point holding the result
   */
  public abstract ECPoint scaledDoublePoint(final ECPoint point);

  /**
   * Negate the point.
   *
   * @param point the point to negate
   * @return a new point holding the result
   */
  public abstract ECPoint negatePoint(final ECPoint point);

  /**
   * Scale the point corresponding to the current field.
   *
   * @param point the point to scale
   * @return the point
   */
  public abstract ECPoint scalePoint(final ECPoint point);

  /**
   * Normalize (scale back) this point.
   *
   * @param in the point to be normalized
   * @param invz the inverse Z
   * @return a new point holding the result
   */
  abstract ECPoint normalizePoint(final ECPoint in, final GenericFieldElement invz);

  /**
   * Normalize (scale back) a set of points.
   *
   * @param points the points to be normalized
   * @return a new point holding the result
   */
  public ECPoint[] scalePoints(final ECPoint[] points) {
    // A null or empty array is returned as given.
    if ((points == null) || (points.length == 0)) {
      return points;
    }
    final int n = points.length;
    // check state in scaled coordinates
    Coordinate coord = points[0].coordinate;
    // Only the first point is inspected: if it has no coordinate or is already affine, the whole
    // array is returned unchanged, so all points are assumed to share one representation.
    if ((coord == null) || (coord.getClass() == AffineCoordinate.class)) {
      return points;
    }
    GenericFieldElement[] Z = new GenericFieldElement[n];
    for (int i = 0; i < n; i++) {
      // Neutral points contribute one instead of their own Z, so the batch inversion only ever
      // sees values whose inverse is used; their slots are skipped below. Every non-neutral point
      // must hold a CoordinateState, or this cast fails.
      Z[i] = isNeutralPoint(points[i]) ? field.getOne() : ((CoordinateState) points[i].coordinate).z;
    }
    // One batch inversion for all n values; the result keeps the input order, so Z[i] is the
    // inverse belonging to points[i].
    Z = field.invertElements(Z);
    for (int i = 0; i < n; i++) {
      // Overwrites entries of the caller's array and returns that same array; neutral points are
      // kept as they are.
      points[i] = isNeutralPoint(points[i]) ? points[i] : normalizePoint(points[i], Z[i]);
    }
    return points;
  }

  /**
   * Multiply point P with a k.
   *
   * @param p the point P
   * @param k the scalar k
   * @return a new point holding the result
   */
  public ECPoint multiplyPoint(final ECPoint p, final BigInteger k) {
    // Same lazy creation as getMultiplier, using the current multiplier type.
    if (multiplier == null) {
      multiplier = createMultiplier(multiplierType);
    }
    // Negative scalars are rejected. Zero returns a fresh neutral point without calling the
    // multiplier.
    switch (k.signum()) {
      case -1:
        throw new IllegalArgumentException("Invalid value: k < 0!");
      case 0:
        return getNeutralPoint();
      default:
        return multiplier.multiply(p, k);
    }

  }

  /**
   * Set the point to be precomputed for later multiplications.
   *
   * @param p the point to precompute
   */
  public void precompute(final ECPoint p) {
    // Both the precomputation handler and the simultaneous multiplier store the same point. The
    // flag is set only after both calls return, so an exception leaves it unchanged.
    getPrecomputation().precompute(p);
    getSimultaneousMultiplier().precompute(p);
    precomputed = true;
  }

  /**
   * Multiply the to-be-precomputed point on this curve, with the given scalar.
   *
   * @param k the scalar to multiply with
   * @return the result
   */
  public ECPoint multiplyPrecomputedPoint(final BigInteger k) {
    // precompute must have been called first, and no precomputation type change may have happened
    // since.
    if (!precomputed) {
      throw new IllegalStateException("No point has been set for precomputation!");
    }
    switch (k.signum()) {
      case -1:
        throw new IllegalArgumentException("Invalid value: k < 0!");
      case 0:
        return getNeutralPoint();
      default:
        // The result uses the point given to the last precompute call.
        return getPrecomputation().multiplyStored(k);
    }
  }

  PointArithmetic getSimultaneousMultiplier() {
    // Created once on first use and never cleared by the type setters.
    if (this.simultaneousMultiplier == null) {
      this.simultaneousMultiplier = createSimultaneousMultiplier();
    }
    return this.simultaneousMultiplier;
  }

  PointArithmetic createSimultaneousMultiplier() {
    // Without the addon, the generic point arithmetic of this curve is used.
    if (!ECCelerate.isAddonAvailable()) {
      return new CurvePointArithmetic(this);
    }
    try {
      return AddonBinaryCurveFactory.createCurve(this);
    } catch (Exception e) {
      throw new AddonNotAvailableException("Unable to load the addon!");
    }
  }

  /**
   * Multiply the precomputed point on this curve with k, and the specified one with l.
   *
   * <p>
   * The precomputed point needs to have been set before. See {@link #precompute(ECPoint)}.
   * </p>
   *
   * @param k the scalar to multiply the precomputed point with
   * @param q the other point
   * @param l the scalar to multiply the other point with
   * @return the result
   * @see #precompute(ECPoint)
   */
  public ECPoint multiplySimultaneouslyWithPrecomputedPoint(final BigInteger k, final ECPoint q, final BigInteger l) {
    if (!precomputed) {
      throw new IllegalStateException("No point has been set for precomputation!");
    }
    // If k is zero, the result is just l*q from the general multiplier. If l is zero, it is k
    // times the stored point. Only when both are positive does the simultaneous multiplier run.
    switch (k.signum()) {
      case -1:
        throw new IllegalArgumentException("Invalid value: k < 0!");
      case 0:
        return getMultiplier().multiply(q, l);
      default:
        switch (l.signum()) {
          case -1:
            throw new IllegalArgumentException("Invalid value: l < 0!");
          case 0:
            return getPrecomputation().multiplyStored(k);
          default:
            return getSimultaneousMultiplier().multiplySimultaneouslyWithPrecomputedPoint(k, q, l);
        }
    }
  }

  /**
   * Multiply {@code p} with {@code k} and {@code q} with {@code l} using the current parameters for both multiplications,
   * i.e. using the precomputation technique and multipler setting, when multiplying them together.
   *
   * @param p the point P
   * @param k the scalar k
   * @param q the point Q
   * @param l the scalar l
   * @return a new point holding the result
   */
  public ECPoint multiplySimultaneously(final ECPoint p, final BigInteger k, final ECPoint q, final BigInteger l) {
    // A zero scalar reduces this to a single multiplication with the general multiplier. For
    // example, k = 0 gives l*q and skips p entirely.
    switch (k.signum()) {
      case -1:
        throw new IllegalArgumentException("Invalid value: k < 0!");
      case 0:
        return getMultiplier().multiply(q, l);
      default:
        switch (l.signum()) {
          case -1:
            throw new IllegalArgumentException("Invalid value: l < 0!");
          case 0:
            return getMultiplier().multiply(p, k);
          default:
            return getSimultaneousMultiplier().multiplySimultaneously(p, k, q, l);
        }
    }
  }

  /**
   * Multiply all the points given by the points using the given scalars.
   * <p>
   * {@code result = scalars[0]*points[0] + scalars[1]*points[1] + ...}
   * </p>
   *
   * @param scalars the scalars to multiply the points with
   * @param points the points
   * @return a new point holding the result
   */
  public ECPoint multiplySimultaneously(final BigInteger[] scalars, final ECPoint[] points) {
    // Both arrays must be non-empty and of equal length. Every scalar must be non-negative; zero
    // scalars are allowed and handed on as they are.
    if (scalars.length != points.length) {
      throw new IllegalArgumentException("Different size of parameter arrays!");
    }
    if (scalars.length == 0) {
      throw new IllegalArgumentException("Invalid size of parameter arrays!");
    }
    // must not be < 0
    for (BigInteger scalar : scalars) {
      if (scalar.signum() < 0) {
        throw new IllegalArgumentException("One of the provdided scalars is < 0!");
      }
    }
    return getSimultaneousMultiplier().multiplyMultiple(scalars, points);
  }

  /**
   * Get the neutral point of this curve.
   *
   * @return the neutral point
   */
  public final ECPoint getNeutralPoint() {
    // Builds a new neutral point on every call, so callers may change the result without affecting
    // other users.
    ECPoint result = new ECPoint(this, getNeutralCoordinate(), false);
    return result;
  }

  /**
   * Test if the given point is the neutral point of the curve.
   *
   * @param point the point to be tested
   * @return {@code true} if the point is the neutral point on the curve
   */
  public abstract boolean isNeutralPoint(final ECPoint point);

  /**
   * Test if this point is on this curve.
   *
   * @param coord the coordinates to test
   * @return {@code true}, if the coordinates are on the current EC
   */
  abstract boolean isOnCurve(final Coordinate coord);

  /**
   * Test if this curve contains the point.
   *
   * @param p the point to test against
   * @return {@code true}, if the point is on the curve
   */
  public final boolean containsPoint(final java.security.spec.ECPoint p) {
    // toCoordinate does no on-curve check; isOnCurve performs the actual test.
    return isOnCurve(toCoordinate(p));
  }

  abstract Coordinate getNeutralCoordinate();

  /**
   * Create a coordinate on the current curve without checking if its on curve.
   *
   * @param p the point to create the coordinate for
   * @return the coordinate
   */
  abstract Coordinate toCoordinate(final java.security.spec.ECPoint p);

  /**
   * Create a new point from a standard java EC point.
   *
   * @param p the point to create the point from
   * @return the point
   */
  public final ECPoint newPoint(final java.security.spec.ECPoint p) {
    return new ECPoint(this, toCoordinate(p));
  }

  /**
   * Create a new point from two field elements.
   *
   * @param x the x-coordinate
   * @param y the y-coordinate
   * @return a new point, if {@code x} and {@code y} represent a valid point on the curve
   */
  public abstract ECPoint newPoint(final GenericFieldElement x, final GenericFieldElement y);

  /**
   * Encode the point on this curve using the corresponding encoder identified by the given encoding type.
   *
   * @param p the point to encode
   * @param enc the encoding type
   * @return the encoding
   */
  public abstract byte[] encodePoint(final ECPoint p, final PointEncoders enc);

  /**
   * Encode the point on this curve using the corresponding encoder.
   *
   * @param p the point to encode
   * @return the encoding
   */
  public byte[] encodePoint(final ECPoint p) {
    // Uses whatever PointEncoders currently reports as the default encoder.
    return encodePoint(p, PointEncoders.getDefaultPointEncoder());
  }

  /**
   * Decode a point from the given byte array.
   *
   * @param enc the encoding
   * @param len the length of the encoding
   * @return the point, if {@code enc} represents a valid point
   * @throws DecodingException if the decoding fails
   */
  public abstract ECPoint decodePoint(final byte[] enc, final int len) throws DecodingException;

  /**
   * Decode a point from the given byte array.
   *
   * @param enc the encoding
   * @return the point, if {@code enc} represents a valid point
   * @throws DecodingException if the decoding fails
   */
  public ECPoint decodePoint(final byte[] enc) throws DecodingException {
    // Decodes using the whole array as the encoding.
    return decodePoint(enc, enc.length);
  }

  /**
   * Get a point (if any) with the given x-coordinate.
   * @param x the x-coordinate
   * @return the point, if available
   */
  public abstract ECPoint getPoint(final GenericFieldElement x);

  /**
   * Get the point that has the given value as x-coordinate and has the y-coordinate with the bit value <code>yp</code>.
   *
   * @param x the x-coordinate
   * @param yp either 0 or 1
   * @return if the point is available, the point on the curve with the x-coordinate and the bit value
   */
  public abstract ECPoint getPoint(final GenericFieldElement x, final int yp);

  /**
   * Set the mapper to be used for <em>encoding messages</em> (i.e. curve points).
   *
   * @param mapper the mapper to use
   * @see #hashToPoint(byte[])
   */
  final void setHashMapper(final AddonBinaryCurveFactory mapper) {
    this.hashMapper = mapper;
  }

  /**
   * Encode the message to a valid curve point using an appropriate RO.
   *
   * @param data the data
   * @return the encoded point
   * @throws UnsupportedOperationException if this operation is not supported on this elliptic curve
   */
  public final ECPoint hashToPoint(final byte[] data) throws UnsupportedOperationException {
    // The mapper is null after construction and is only set through setHashMapper, so curves
    // without one always throw here.
    if (hashMapper == null) {
      throw new UnsupportedOperationException("Operation not supported on this elliptic curve!");
    }
    return hashMapper.decode(data);
  }

  /**
   * Encode the message to a valid curve point using an appropriate RO.
   *
   * @param data the data
   * @return the encoded point
   * @throws UnsupportedOperationException if this operation is not supported on this elliptic curve
   */
  public final ECPoint hashToPoint(final String data) throws UnsupportedOperationException {
    // The resulting point depends on how Util.toByteArray converts the string into bytes.
    return hashToPoint(Util.toByteArray(data));
  }

  /**
   * Is this curve equal to the other curve.
   *
   * @param other the curve to compare to
   * @return {@code true}, if both curves are equal
   */
  @Override
  public abstract boolean equals(Object other);

  @Override
  public abstract int hashCode();
}
