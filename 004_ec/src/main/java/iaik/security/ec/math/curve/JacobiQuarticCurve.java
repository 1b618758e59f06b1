package iaik.security.ec.math.curve;

import iaik.security.ec.common.Constants;
import iaik.security.ec.math.field.AbstractPrimeField;
import iaik.security.ec.math.field.GenericFieldElement;
import iaik.security.ec.math.field.PrimeFieldElement;

import java.math.BigInteger;

final class JacobiQuarticCurve extends PrimeFieldCurve {

  private final PrimeFieldElement twiceA;
  
  private final PrimeFieldElement twiceB;
  
  // (a + 2) / 4
  private final PrimeFieldElement aPlusTwoOverFour;
  
  private final PrimeFieldElement inverseB;
  
  /**
   * Create a new instance of the curve.
   *
   * @param field       the underlying prime field
   * @param r           the order of the generator point
   * @param a           the 1st coefficient in the curve equation
   * @param b           the 2nd coefficient in the curve equation
   * @param g           the generator point
   */
  JacobiQuarticCurve(
      AbstractPrimeField field, BigInteger r,
      PrimeFieldElement a, PrimeFieldElement b, Coordinate g) {
    super(field, a, b, r, g);
    
    final PrimeFieldElement two = primeField.newElement(Constants.BIG_2);
    // With a = 2 or -2, x^2 + ax + 1 is a square, so x^3 + ax^2 + x has a double root and the
    // curve is singular.
    if (a.equals(two) || a.negateOutOfPlace().equals(two)) {
      throw new IllegalArgumentException("a must not be 2 or -2");
    } else if (b.isZero()) {
      throw new IllegalArgumentException("b must not be 0");
    }
    
    this.twiceA = a.multiplyBy2OutOfPlace();
    // b is inverted once here, so findY multiplies by inverseB instead of dividing.
    this.inverseB = ((PrimeFieldElement) b.clone()).invert();
    this.twiceB = b.multiplyBy2OutOfPlace();
    // Two halvings give (a + 2) / 4; e.g. a = 6 yields 2.
    this.aPlusTwoOverFour = two.add(a).divideBy2().divideBy2();
  }

  
  @Override
  public final void precompute(final ECPoint p) {
    getPrecomputation().precompute(p);
    // The flag is set only after the multiplier's precomputation returns without throwing.
    precomputed = true;
  }
  
  
  @Override
  public final ECPoint multiplySimultaneouslyWithPrecomputedPoint(
      final BigInteger k1, final ECPoint p, final BigInteger k2) {
    throw new UnsupportedOperationException(
      "multiplySimultaneouslyWithPrecomputedPoint is not available.");
  }
  

  @Override
  public final ECPoint addPoint(final ECPoint x, final ECPoint y) {
    throw new UnsupportedOperationException("addPoint is not available.");
  }

  
  @Override
  public final ECPoint mixedAddPoint(final ECPoint x, final ECPoint y) {
    throw new UnsupportedOperationException("mixedAddPoint is not available.");
  }
  
  
  @Override
  public final ECPoint scaledAddPoint(final ECPoint x, final ECPoint y) {
    throw new UnsupportedOperationException("scaledAddPoint is not available.");
  }
  

  @Override
  public final ECPoint doublePoint(final ECPoint p) {
    /*
     * V = (x + z)^2
     * v = (x - z)^2
     * d = V - v = 4xz
     * x' = V * v
     * z' = d * (v + (a + 2) / 4 * d)
     * y' is recovered from x' / z'
     */
    final CoordinateState c = (CoordinateState)p.coordinate;
    GenericFieldElement x = c.getX();
    final GenericFieldElement z = c.getZ();
    
    // 1 M + 2 S
    final GenericFieldElement p1 = x.addOutOfPlace(z);
    final GenericFieldElement V = p1.square(); // V (p1 is dirty now)
    x = x.subtract(z);
    final GenericFieldElement v = x.square(); // v (x is dirty now)
    // d is taken out of place before V is overwritten by V * v on the next line.
    final GenericFieldElement d = V.subtractOutOfPlace(v); // d
    x = V.multiply(v); // x'
    
    // 1 M
    final PrimeFieldElement aZ = aPlusTwoOverFour.multiplyOutOfPlace(d); // (a + 2) / 4 * d
    aZ.add(v); // v + (a + 2) / 4 * d
    
    // 1 M
    final PrimeFieldElement Z = aZ.multiply(d); // z'
    // z' = 4xz(x^2 + axz + z^2) vanishes for z = 0, x = 0 or a root of x^2 + axz + z^2, that is
    // the neutral point and points of order two.
    if (Z.isZero()) {
      return getNeutralPoint();
    }
    
    // 1 M + 1 I
    final GenericFieldElement y = findY(x.divide(Z));
    c.x = x;
    c.y = y;
    c.z = primeField.getOne();
    return p;
  }
  
  
  @Override
  public final ECPoint scaledDoublePoint(final ECPoint p) {
    final CoordinateState c = (CoordinateState)p.coordinate;
    // Only x is read, so z must already be 1; then x' = (x^2 - 1)^2 and z' = 4x(x^2 + ax + 1),
    // e.g. a = 3, x = 2 gives x' = 9 and z' = 88.
    final GenericFieldElement x = c.getX();

    // 1 S
    final GenericFieldElement xSq = x.squareOutOfPlace();
    // 1 S
    final GenericFieldElement t = xSq.subtractOutOfPlace(primeField.getOne()).square();

    // 1 M
    final GenericFieldElement h = xSq.add(x.multiplyOutOfPlace(coefficientA)).add(primeField.getOne());
    
    // 1 M
    final PrimeFieldElement z = primeField.multiplyByPowerOf2((PrimeFieldElement)x, 2).multiply(h);
    // z' vanishes for x = 0 or x^2 + ax + 1 = 0, the points of order two.
    if (z.isZero()) {
      return getNeutralPoint();
    }
    
    // 1 I + 1 M
    final GenericFieldElement y = findY(t.divide(z));
    c.x = t;
    c.y = y;
    c.z = primeField.getOne();
    return p;
  }
  
  
  /**
   * Compute coordinates using Differential Addition and Doubling.
   * <pre>
   * U = (u + v)^2
   * V = (u - v)^2
   * D = U - V
   * doubled x = U * V
   * doubled z = D * (V + (a + 2) / 4 * D)
   * sum x = ((s - t)(u + v) + (s + t)(u - v))^2
   * sum z = diffX * ((s - t)(u + v) - (s + t)(u - v))^2
   * 
   * 5M + 4S + 1mc</pre>
   *
   * @param diffX                                         the x-coordinate of the difference of both points
   * @param p1u                                           the x-coordinate of the point to double
   * @param p1v                                           the z-coordinate of the point to double
   * @param s                                             the x-coordinate of the other point
   * @param t                                             the z-coordinate of the other point
   * @param coordinates                              the result array
   */
  @Override
  final void computeCoordinates(
      final GenericFieldElement diffX,
      final GenericFieldElement p1u, final GenericFieldElement p1v, 
      final GenericFieldElement s, final GenericFieldElement t, 
      final GenericFieldElement[] coordinates) {
    
    final GenericFieldElement u = p1u.addOutOfPlace(p1v);
    final GenericFieldElement v = p1u.subtractOutOfPlace(p1v);
    final GenericFieldElement aPlusY1Sq = u.squareOutOfPlace();
    final GenericFieldElement aPlusYSq = v.squareOutOfPlace();
    final GenericFieldElement X1 = aPlusY1Sq.subtractOutOfPlace(aPlusYSq);
    final GenericFieldElement sPlusT = s.addOutOfPlace(t);
    final GenericFieldElement x2PlusX2p = s.subtractOutOfPlace(t);
    final GenericFieldElement Yt80 = x2PlusX2p.multiply(u);
    final GenericFieldElement Yt81 = sPlusT.multiply(v);
    final GenericFieldElement Z3 = Yt80.addOutOfPlace(Yt81).square();
    // The difference enters only as diffX, with its z taken as 1, which is why the sum's x carries
    // no extra factor; the difference must therefore already be scaled.
    final GenericFieldElement Z2 = Yt80.subtract(Yt81).square().multiply(diffX);
    
    final GenericFieldElement Z1 = aPlusY1Sq.multiply(aPlusYSq);
    // X1 holds D and is cloned because the next multiply by (a + 2) / 4 overwrites X1 in place,
    // while D is still needed as the outer factor.
    final GenericFieldElement X1Copy = X1.clone();
    // aPlusYSq (V) is changed in place here, so Z1 = U * V must be formed before this line.
    final GenericFieldElement X2 = X1Copy.multiply(aPlusYSq.add(X1.multiply(aPlusTwoOverFour)));
    
    // Output order is doubled x, doubled z, sum x, sum z; aPlusY1Sq holds U, aPlusYSq holds V and
    // X1 holds D.
    coordinates[0] = Z1;
    coordinates[1] = X2;
    coordinates[2] = Z3;
    coordinates[3] = Z2;
  }
  

  @Override
  public final ECPoint negatePoint(final ECPoint p) {
    // -P = P
    return p;
  }
  
  
  @Override
  public final ECPoint scalePoint(final ECPoint p) {
    final CoordinateState coordinate = (CoordinateState)p.coordinate;
    // A zero z cannot be inverted and a z of one needs no work, so both return p unchanged.
    if (coordinate.z.isOne() || coordinate.z.isZero()) {
      return p;
    }
    final GenericFieldElement invz = coordinate.z.invert();
    return normalizePoint(p, invz);
  }
  

  @Override
  final ECPoint normalizePoint(final ECPoint p, final GenericFieldElement invz) {
    final CoordinateState coordinate2 = (CoordinateState)p.coordinate;
    // Scaling u, v and w by the same factor keeps the degree-3 homogeneous equation true, so x and
    // y are divided by z in place.
    coordinate2.x.multiply(invz);
    coordinate2.y.multiply(invz);
    coordinate2.z = primeField.getOne();
    return p;
  }


  @Override
  public final boolean isNeutralPoint(final ECPoint p) {
    final CoordinateState c = (CoordinateState)p.coordinate;
    return c.z.isZero();
  }
  
  
  /**
   * b * v^2 * w = u (u^2 + a * u * w + w^2)
   */
  @Override
  final boolean isOnCurve(final Coordinate p) {
    // u, v, w
    final CoordinateState c = (CoordinateState)p;
    GenericFieldElement u = c.x;
    final GenericFieldElement v = c.y;
    final GenericFieldElement w = c.z;
    
    // Any coordinate with w = 0 counts as valid, whatever u and v are.
    if (w.isZero()) {
      return true;
    }
    
    // u^2
    GenericFieldElement uSq = u.squareOutOfPlace();
    // w^2
    GenericFieldElement wSq = w.squareOutOfPlace();
    // a * u * w
    GenericFieldElement aUW = w.multiplyOutOfPlace(u).multiply(coefficientA);
    // u^2 + a * u * w + w^2
    aUW.add(uSq).add(wSq);
    // u (u^2 + a * u * w + w^2)
    aUW.multiply(u);
    
    // b * v^2
    wSq = v.squareOutOfPlace().multiply(coefficientB);
    // b * v^2 * w
    wSq.multiply(w);
    
    return wSq.equals(aUW);
  }
  
  
  @Override
  final Coordinate getNeutralCoordinate() {
    return new CoordinateState(
        primeField.getZero(), primeField.getOne(), primeField.getZero());
  }
  
  
  @Override
  final Coordinate toCoordinate(
      final java.security.spec.ECPoint other) {
    // Null, or a point without affine values such as ECPoint.POINT_INFINITY, maps to the neutral
    // coordinate (0, 1, 0).
    if (other == null) {
      return getNeutralCoordinate();
    }
    final BigInteger x = other.getAffineX();
    final BigInteger y = other.getAffineY();
    if (x == null || y == null) {
      return getNeutralCoordinate();
    }
    
    final PrimeFieldElement xElement = primeField.newElement(x);
    final PrimeFieldElement yElement = primeField.newElement(y);
    return new CoordinateState(xElement, yElement);
  }
  
  
  @Override
  public final ECPoint getPoint(final GenericFieldElement x) {
    final GenericFieldElement y = findY(x);
    if (y == null) {
      return null;
    }
    
    final CoordinateState c = new CoordinateState(x, y);
    final ECPoint p = new ECPoint(this, c);
    return p;
  }
  
  
  @Override
  public final ECPoint getPoint(
      final GenericFieldElement x, 
      final int yBit) {
    
    final GenericFieldElement y = findYWithBit(x, yBit);
    if (y == null) {
      return null;
    }
    
    final CoordinateState c = new CoordinateState(x, y);
    final ECPoint p = new ECPoint(this, c);
    return p;
  }
  

  final GenericFieldElement computeSlope(
      final GenericFieldElement u1i, 
      final GenericFieldElement v1, 
      final GenericFieldElement u2i,
      final GenericFieldElement v2) {
    
    final GenericFieldElement slope = u1i.multiplyOutOfPlace(u2i).add(primeField.getOne()); // u1 * u2 + 1
    slope.multiply(u1i.addOutOfPlace(u2i).add(twiceA)); // (u1 * u2 + 1) * (u1 + u2 + 2a)
    slope.subtract(twiceA);
    slope.subtract(u1i.subtractOutOfPlace(u2i).square().multiply(v2));
    final GenericFieldElement denominator = v1.multiplyOutOfPlace(twiceB);
    // The slope divides by 2b * v1; a zero v1 yields null instead of an exception.
    if (denominator.isZero()) {
      return null;
    }
    return slope.divide(denominator);
  }


  /**
   * Find point with given x. b * y^2 = x^3 + a * x^2 + x.
   *
   * @param x the x
   * @return the y-component (may be null if there is no such point)
   */
  @Override
  final GenericFieldElement findY(GenericFieldElement x) {
    final GenericFieldElement xSq = x.squareOutOfPlace();
    final GenericFieldElement xCube = xSq.multiplyOutOfPlace(x);
    return xCube.add(xSq.multiply(coefficientA)).add(x).multiply(inverseB)
        .squareRoot();
  }

  
  @Override
  final GenericFieldElement findYWithBit(final GenericFieldElement x, final int yBit) {
    final GenericFieldElement xSq = x.squareOutOfPlace();
    final GenericFieldElement xCube = xSq.multiplyOutOfPlace(x);
    GenericFieldElement y = xCube.add(xSq.multiply(coefficientA)).add(x)
        .multiply(inverseB).squareRoot();
    if (y == null) {
      return y;
    }
    
    // is y odd?
    final byte[] yBytes = y.toByteArray();
    // For odd p and nonzero y, p - y has the opposite low bit, so one negation fixes the parity; a
    // zero y always keeps bit 0.
    final int xBit = yBytes[yBytes.length - 1] & 1;
    if (((xBit ^ yBit) & 1) == 1) {
      y.negate();
    }
    return y;
  }
  
  
  @Override
  public final ECPoint newPoint(
      final GenericFieldElement x,
      final GenericFieldElement y) {
    return new ECPoint(this, new CoordinateState(x, y));
  }
  
  
  @Override
  public final boolean equals(final Object o) {
    if (o == this) {
      return true;
    }

    if (!(o instanceof JacobiQuarticCurve)) {
      return false;
    }

    final PrimeFieldCurve curve = (JacobiQuarticCurve)o;
    // Only the field and both coefficients are compared; order and generator are not.
    return primeField.equals(curve.primeField) && coefficientA.equals(curve.coefficientA)
        && coefficientB.equals(curve.coefficientB);
  }
  

  @Override
  final Coordinate createCoordinate(
      final GenericFieldElement x,
      final GenericFieldElement y) {
    return new CoordinateState(x, y);
  }


  @Override
  final PointCompressorDecompressor createCodec() {
    return null;
  }

  
  @Override
  final PointMultiplier createMultiplier(final int windowSize) {
    // windowSize is ignored; addPoint and its variants throw, so every multiplier is a ladder
    // using only doubling and differential addition.
    return new JacobiQuarticLadderMultiplier();
  }

  
  @Override
  final PrecomputedMultiplier createPrecomputation(
      final int windowSize) {
    return new JacobiQuarticLadderMultiplier();
  }
  
}
