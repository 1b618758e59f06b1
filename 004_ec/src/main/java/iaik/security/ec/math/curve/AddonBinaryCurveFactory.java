package iaik.security.ec.math.curve;

import iaik.security.ec.common.Constants;
import iaik.security.ec.common.Util;
import iaik.security.ec.errorhandling.AddonNotAvailableException;
import iaik.security.ec.math.field.BinaryField;
import iaik.security.ec.math.field.BinaryFieldElement;
import iaik.security.ec.math.field.PrimeCharacteristicField;
import iaik.security.ec.math.field.PrimeCharacteristicFieldElement;
import iaik.security.ec.provider.ECCelerate;

import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * Hashes byte arrays to points on a curve and gives access to the optional addon.
 */
class AddonBinaryCurveFactory implements PointDecoder {
  static BigInteger[] splitScalar(int lambda, int order, BigInteger scalar, int cofactorBitLen) {
    // intValue keeps only the low 32 bits of the scalar, so the index depends on the scalar only
    // modulo 2^32.
    int lucasIndex = order + 3 - scalar.intValue();
    final int expectedV = 2;
    BigInteger[] vAndU = lucasSequence(lucasIndex, lambda, false);
    BigInteger[] gsplus = new BigInteger[expectedV];
    for (int i = 0; i < expectedV; i++) {
      // Each value is 1 + v for negative lambda and 1 - v otherwise. The shift divides by
      // 2^(cofactorBitLen/2) and rounds toward negative infinity.
      gsplus[i] = (lambda < 0) ? Constants.BIG_1.add(vAndU[i]) : Constants.BIG_1.subtract(vAndU[i]);
      gsplus[i] = gsplus[i].shiftRight((cofactorBitLen >>> 1));
    }
    // gplus is the same array as gsplus. The first value is negated and the pair is returned
    // swapped as {g1, -g0}.
    BigInteger[] gplus = gsplus;
    gplus[0] = gplus[0].negate();
    return new BigInteger[] { gplus[1], gplus[0] };
  }

  static BigInteger[] lucasSequence(int klen, int lambda, boolean incrementIndex) {
    // Computes s_i = (+/-)s_{i-1} - 2*s_{i-2} (negative sign for negative lambda) and returns the last two terms.
    BigInteger previousU = Constants.BIG_0;
    BigInteger previousV = Constants.BIG_1;
    // With klen <= 1 the loop does not run and [0, 1] is returned. With klen = 3 and lambda = 1
    // the steps give (1, 1) and then (1, -1).
    for (int i = 1; i < klen; i++) {
      BigInteger currentU = previousV;
      if (lambda < 0) {
        currentU = currentU.negate();
      }
      BigInteger currentV = currentU.subtract(previousU.shiftLeft(1));
      previousU = previousV;
      previousV = currentV;
    }
    return new BigInteger[] { previousU, previousV };
  }



  /**
   * The result is cached in a static field without synchronization. Concurrent first calls may
   * each create an instance, and the last write is kept.
   */
  private static Addon loadAddon() {
    Addon loadedAddon = addon;
    if (loadedAddon == null) {

      ClassLoader cl = ECCelerate.class.getClassLoader();

      Class<?> loadedClass;
      try {
        // A null loader stands for the bootstrap loader, so Class.forName is used instead.
        if (cl != null) {
          loadedClass = cl.loadClass("iaik.security.ec.math.curve.e");
        } else {
          loadedClass = Class.forName("iaik.security.ec.math.curve.e");
        }

        Object instantiatedClass = loadedClass.newInstance();
        if (instantiatedClass instanceof Addon) {
          loadedAddon = (Addon) instantiatedClass;
        } else {
          throw new AddonNotAvailableException("Addon is not available!");
        }
      } catch (Throwable e) {
        throw new AddonNotAvailableException("Addon is not available!");
      }

      addon = loadedAddon;
    }

    return loadedAddon;
  }

  static AbstractBinaryCurve createBinaryCurve(BinaryCurveCoordinateTypes coordinateType, BinaryField field, BigInteger a,
      BigInteger b, BigInteger order, BigInteger cofactor, BinaryFieldElement baseX, BinaryFieldElement baseY) {
    return loadAddon().createBinaryCurve(coordinateType, field, a, b, order, cofactor, baseX, baseY);
  }

  static PointArithmetic createCurve(EllipticCurve ellipticCurve) {
    return loadAddon().createCurve(ellipticCurve);
  }

  /**
   * A (possibly optional) interface for extending ECCelerate.
   */
  interface Addon {

    /**
     * Create a binary curve.
     * 
     * @param coordinateType
     *          the coordinate type.
     * @param field
     *          the field to create parameters for.
     * @param a
     *          the <tt>a</tt> parameter.
     * @param b
     *          the <tt>b</tt> parameter.
     * @param order
     *          the order of the basepoint.
     * @param cofactor
     *          the cofactor.
     * @param baseX
     *          the <tt>x</tt> coordinate of the basepoint.
     * @param baseY
     *          the <tt>y</tt> coordinate of the basepoint.
     * @return the curve.
     */
    AbstractBinaryCurve createBinaryCurve(BinaryCurveCoordinateTypes coordinateType, BinaryField field, BigInteger a,
        BigInteger b, BigInteger order, BigInteger cofactor, BinaryFieldElement baseX, BinaryFieldElement baseY);

    PointArithmetic createCurve(EllipticCurve ellipticCurve);

  }

  private static Addon addon;

  private final AbstractCurve curve;
  private final PrimeCharacteristicField field;
  private final BigInteger cofactor;
  private final MessageDigest digest;

  /*
   * Constants.
   */
  private final PrimeCharacteristicFieldElement sqrtMinus3;
  private final PrimeCharacteristicFieldElement halfRootDiff;

  public AddonBinaryCurveFactory(AbstractCurve curve, MessageDigest digest) {
    this(curve, null, digest);
  }

  /**
   * Create a new decoder for the given curve.
   *
   * @param curve
   *          The curve to decode points on.
   * @param cofactor
   *          The cofactor, may be <code>null</code>.
   */
  public AddonBinaryCurveFactory(AbstractCurve curve, BigInteger cofactor, MessageDigest digest) {

    this.curve = curve;
    this.field = curve.getPrimeField();
    this.cofactor = cofactor;
    this.digest = digest;

    // sqrtMinus3
    /*
     * A constant used in calculations. Don't modify it!
     */
    this.sqrtMinus3 = field.getOne().multiplyBy3().negate().squareRoot(false);

    // halfRootDiff
    /*
     * A constant used in calculations. Don't modify it!
     */
    this.halfRootDiff = sqrtMinus3.subtractOutOfPlace(field.getOne()).divideBy2();
  }

  @Override
  public ECPoint decode(byte[] data) {
    ECPoint P = null;
    int ctr = 0;

    // Retries with a growing counter until a point is found. It returns null only if every counter
    // up to Integer.MAX_VALUE fails.
    while ((P == null) && (ctr < Integer.MAX_VALUE)) {

      this.digest.reset();
      this.digest.update(data);

      // The first attempt hashes the data alone. Later attempts append the counter as 4 bytes,
      // enough for any int value.
      if (ctr != 0) { // if we need to iterate...
        byte[] iBytes = Util.intToOctetString(BigInteger.valueOf(ctr), 4); // we use at maximum 4 bytes to store the
                                                                           // counter
        this.digest.update(iBytes);
      }

      byte[] hashedTag = this.digest.digest();

      /*
       * Maps the hash value defined above to the base field of the curve. This must not be modified!
       */
      PrimeCharacteristicFieldElement u = this.field.toElement(hashedTag);

      // u^2+b
      PrimeCharacteristicFieldElement gOfU = u.squareOutOfPlace();
      gOfU.add(this.curve.getCoeffB());

      // u^2+b+1
      PrimeCharacteristicFieldElement gOfUPlusOne = gOfU.add(this.field.getOne());

      // h0(u) = 1/(u^2+b+1)
      PrimeCharacteristicFieldElement h0OfU = gOfUPlusOne.invert();

      // h1(u) = sqrt(-3)*u*h0(u), computed in place of h0(u)
      PrimeCharacteristicFieldElement h1OfU = h0OfU.multiply(u);
      h0OfU.multiply(this.sqrtMinus3);

      // x1(u) = (sqrt(-3)-1)/2 - u*h1(u)
      PrimeCharacteristicFieldElement uTimesH1OfU = h1OfU.multiplyOutOfPlace(u);
      PrimeCharacteristicFieldElement x1OfU = this.halfRootDiff.subtractOutOfPlace(uTimesH1OfU);
      // xinf(u) = -(1 + x1(u))
      PrimeCharacteristicFieldElement xinf = this.field.getOne();
      xinf.add(x1OfU);
      xinf.negate();

      PrimeCharacteristicFieldElement h2OfU = null; // h2(u)
      PrimeCharacteristicFieldElement h2Cubed = null; // h2(u)^3

      // random non-zero squares blind the quadratic character computations without changing their results
      PrimeCharacteristicFieldElement randomX3 = this.field.getUniformlyRandomNonZeroElement().square();
      PrimeCharacteristicFieldElement randomTinf = this.field.getUniformlyRandomNonZeroElement().square();
      PrimeCharacteristicFieldElement random = this.field.getUniformlyRandomNonZeroElement().square();

      PrimeCharacteristicFieldElement x1Cubed = x1OfU.clone().exponentiate(3);
      PrimeCharacteristicFieldElement x3OfU = x1Cubed.addOutOfPlace(this.curve.getCoeffB());
      x3OfU.multiply(randomX3);
      int chi1 = x3OfU.getQuadraticCharacter();
      PrimeCharacteristicFieldElement xinfCubed = xinf.clone().exponentiate(3);
      PrimeCharacteristicFieldElement t1inf = xinfCubed.addOutOfPlace(this.curve.getCoeffB());
      t1inf.multiply(randomTinf);
      int chi2 = t1inf.getQuadraticCharacter();

      // Picks the abscissa. chi1 = 1 gives 0 (x1). chi1 = -1 with chi2 = 1 gives -2, which becomes
      // 1 (xinf). chi1 = -1 with chi2 = -1 gives 2 (h2).
      int szDiff = (chi1 - 1) * chi2; // (chi1-1)*chi2 mod 3
      // Java's % keeps the sign of the dividend: -2 % 3 is -2, and adding 3 gives 1.
      szDiff = ((szDiff % 3) + 3) % 3; // impose szDiff \in {0,1,2}

      if (szDiff == 2) {
        // h2(u) = 1 + 1/h1(u)^2, computed in place of h1(u)
        h2OfU = h1OfU;
        h2OfU.square();
        h2OfU.invert();
        h2OfU.add(this.field.getOne());

        h2Cubed = h2OfU.clone().exponentiate(3);
      }

      // h2OfU and h2Cubed are null unless szDiff is 2, and only that case reads index 2.
      PrimeCharacteristicFieldElement[] xs = { x1OfU, xinf, h2OfU };
      PrimeCharacteristicFieldElement xOfU = xs[szDiff];

      PrimeCharacteristicFieldElement[] tsquared = { x1Cubed, xinfCubed, h2Cubed };

      // random*u
      random.multiply(u);

      // x^3+curve.b for the chosen abscissa
      PrimeCharacteristicFieldElement tSquared = tsquared[szDiff];
      tSquared.add(this.curve.getCoeffB());
      PrimeCharacteristicFieldElement tOfU = tSquared.squareRoot(false);

      // If random*u is a non-square, take the other root
      if (random.getQuadraticCharacter() < 0) {
        tOfU.negate();
      }

      P = this.curve.newPoint(xOfU, tOfU);

      // Multiplying by the cofactor gives a point that can come out neutral. A neutral result is
      // rejected and the next counter is tried.
      if (this.cofactor != null) {
        P = P.multiplyPoint(this.cofactor);

        if (P.isNeutralPoint()) {
          P = null;
        }
      }

      ctr++;
    }

    return P;
  }

}
