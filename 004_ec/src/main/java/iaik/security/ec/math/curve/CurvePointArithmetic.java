/*
 * Computes single, double and multiple scalar products of points on one elliptic curve by
 * combining the curve's general point multiplier with its precomputing fixed-base multiplier, both
 * fetched once in the constructor. Products are computed one at a time and then added. The
 * fixed-base path needs two earlier calls: precompute stores a table for one point inside the
 * precomputing multiplier, and setPrecomputedPoint records a point in this object. The two-scalar
 * multiplySimultaneously then combines both.
 */
package iaik.security.ec.math.curve;

import java.math.BigInteger;

/**
 * A default implementation of {@link PointArithmetic}.
 * 
 */
final class CurvePointArithmetic implements PointArithmetic {

  private final EllipticCurve     curve;

  private final PrecomputedMultiplier fixedBaseMultiplier;

  /**
   * Stays null until setPrecomputedPoint is called; it is the point scaled by the general
   * multiplier in multiplySimultaneously(k0, k1).
   */
  private ECPoint                 basePoint;

  private final PointMultiplier   multiplier;

  /**
   * Creates a new PointArithmetic instance operating on the given
   * EllipticCurve.
   * 
   * @param curve
   *          <tt>EllipticCurve</tt> object
   */
  CurvePointArithmetic(final EllipticCurve curve) {
    this.curve = curve;
    this.fixedBaseMultiplier = curve.getPrecomputation();
    this.multiplier = curve.getMultiplier();
    this.basePoint = null;
  }

	/*
	 * (non-Javadoc)
	 * 
	 * @see iaik.security.ec.math.curve.PointArithmetic#multiplyAndAdd(iaik.security.ec.math.curve.ECPoint,
	 * java.math.BigInteger,
	 * iaik.security.ec.math.curve.ECPoint,
	 * java.math.BigInteger)
	 */
  @Override
  public final ECPoint multiplySimultaneously(final ECPoint P,
      final BigInteger i,
      final ECPoint Q,
      final BigInteger j) {
    // Each product comes from its own full multiplication, and the two results are added.
    return multiplier.multiply(P, i).addPoint(multiplier.multiply(Q, j));
  }

	/*
	 * (non-Javadoc)
	 * 
	 * @see iaik.security.ec.math.curve.PointArithmetic#multiplyAddFixed(java.
	 * math.BigInteger,
	 * iaik.security.ec.math.curve.ECPoint,
	 * java.math.BigInteger)
	 */
  @Override
  public final ECPoint multiplySimultaneouslyWithPrecomputedPoint(final BigInteger i,
      final ECPoint P,
      final BigInteger j) {
    // j scales the given point and i scales the point last passed to precompute, so i = 2 and j =
    // 3 give 3P + 2B.
    return multiplier.multiply(P, j).addPoint(fixedBaseMultiplier.multiplyStored(i));
  }

	/*
	 * (non-Javadoc)
	 * 
	 * @see iaik.security.ec.math.curve.PointArithmetic#sumOfMultiples(java.
	 * math.BigInteger[],
	 * iaik.security.ec.math.curve.ECPoint[])
	 */
  @Override
  public final ECPoint multiplyMultiple(final BigInteger[] scalars,
      final ECPoint[] points) {
    // Starting from the neutral point makes empty arrays return the neutral point.
    ECPoint sum = curve.getNeutralPoint();

    // The loop length comes from scalars, so points needs at least as many entries.
    for (int i = scalars.length - 1; i >= 0; i--) {
      sum = sum.addPoint(multiplier.multiply(points[i].clone(), scalars[i]));
    }
    return sum;
  }

	/*
	 * (non-Javadoc)
	 * 
	 * @see iaik.security.ec.math.curve.PointArithmetic#multiplyBase(java.math.
	 * BigInteger,
	 * java.math.BigInteger)
	 */
  @Override
  public final ECPoint multiplySimultaneously(final BigInteger k0, final BigInteger k1) {
    // k1 scales the point from setPrecomputedPoint and k0 scales the point from precompute; both
    // must be set beforehand.
    return multiplySimultaneouslyWithPrecomputedPoint(k0, basePoint, k1);
  }

	/*
	 * (non-Javadoc)
	 * 
	 * @see iaik.security.ec.math.curve.PointArithmetic#precompute(iaik.security.ec.math.curve.ECPoint)
	 */
  @Override
  public final void precompute(final ECPoint basePoint) {
    // The precomputing multiplier rebuilds its table only when it has none or the point differs
    // from the one it holds.
    fixedBaseMultiplier.precompute(basePoint);
  }

	/*
	 * (non-Javadoc)
	 * 
	 * @see iaik.security.ec.math.curve.PointArithmetic#setBasePoint(iaik.security.ec.math.curve.ECPoint)
	 */
  @Override
  public final void setPrecomputedPoint(final ECPoint basePoint) {
    this.basePoint = basePoint;
  }

  @Override
  public final ECPoint createPoint(final BigInteger x, final BigInteger y) {
    return curve.newPoint(new java.security.spec.ECPoint(x, y));
  }
}
