package iaik.security.ec.math.curve;

import iaik.security.ec.math.common.PrecomputationData;

import java.math.BigInteger;

/**
 * <p>
 * Implementation of the Simultaneous Multiplication in dual scalar multiplication to calculate a dual point
 * multiplication using NAF recoders.
 * </p>
 *
 */
final class DualNafMultiplier implements Multiplier {

  /**
   * this curve.
   */
  private final CurveBase curve;

  /**
   * Point tables for precomputations.
   */
  private final NafPointTables positiveTables;

  /**
   * Point tables for precomputations.
   */
  private final NafPointTables negativeTables;

  /**
   * Precomputed data for the point {@code P}.
   */
  private NafTable precomputedP;

  /**
   * Precomputed data for the point {@code Q}.
   */
  private NafTable precomputedQ;

  /**
   * Simultaneous multiplier used for multi-point multiplication of more than two points.
   */
  private SimultaneousMultiplier multiplier;

  /**
   * ScalarSplitter used for splitting the scalars into two for dual point multiplications.
   */
  private final ScalarSplitter splitter;

  /**
   * Creates a dual point multiplier for the given curve.
   *
   * @param curveBase the curve to work on
   */
  public DualNafMultiplier(final CurveBase curveBase) {
    this.curve = curveBase;
    this.splitter = new ScalarSplitter(((EllipticCurve) this.curve).getOrder(), this.curve.getSplitterParams());
    // In the default point format the curve's shared positive tables are reused; otherwise a
    // separate set is built for this multiplier.
    if (this.curve.getPointFormat() == EllipticCurve.PointFormat.DEFAULT) {
      this.positiveTables = (NafPointTables) this.curve.getNafPointTables();
    } else {
      this.positiveTables = new NafPointTables(this.curve, true);
    }
    // Q always uses a separate set of tables from P, so the two precomputations never share state.
    this.negativeTables = new NafPointTables(this.curve, false);
  }

  public ECPoint multiply(final ECPoint p, final BigInteger scalarP, final ECPoint q,
      final BigInteger scalarQ) {
    NafTable precompP = createTable(p, this.positiveTables);
    NafTable precompQ = createTable(q, this.negativeTables);

    return combine(scalarP, precompP, scalarQ, precompQ);
  }

  /**
   * Perform a dual point multiplication, i.e. the point <code>P</code> multiplied with the specified scalar
   * <code>x</code>, and the point <code>q</code> multiplied with scalar <code>s</code> and the result added
   * together: <code>(xP + sQ)</code>. The precomputed data for the point <code>P</code> is assumed to be already
   * generated.
   *
   * @param x scalar for the precomputed point <code>P</code>
   * @param q the additional point
   * @param s the scalar for the multiplication with the other point
   * @return the result Q = xP + sQ
   */
  public ECPoint multiplyWithPoint(final BigInteger x, final ECPoint q, final BigInteger s) {
    // precomputeP must have been called first; otherwise precompP is null and combine fails on it.
    NafTable precompP = this.precomputedP;
    return combine(x, precompP, s, createTable(q, this.negativeTables));
  }

  /**
   * Compute a dual point multiplication using the precomputation data already generated for both points.
   *
   * @param x scalar for the point <code>P</code>
   * @param s scalar for the point <code>Q</code>
   * @return the result of the calculation xP + sQ
   */
  public ECPoint multiplyPrecomputed(final BigInteger x, final BigInteger s) {
    /**
     * Use the precomputed data for both this point and the other point.
     */
    return combine(x, this.precomputedP, s, this.precomputedQ);
  }

  /**
   * Multiply each of the given points with its scalar and add the results.
   *
   * @param scalarP The multipliers for the points.
   * @param points The points.
   * @return The result of the multivariate point multiplication.
   */
  public ECPoint multiplySimultaneous(final BigInteger[] scalarP, final ECPoint[] points) {
    // Built lazily, only once the first multi-point call needs it, and then reused.
    if (this.multiplier == null) {
      this.multiplier = new SimultaneousMultiplier(this.curve);
    }
    return this.multiplier.multiply(scalarP, points);
  }

  /**
   *
   * Compute combine <code>(xP + sQ)</code>.
   *
   * @param x scalar for the point <code>P</code>.
   * @param precompP precomputed data for the point <code>P</code>.
   * @param s scalar for the point <code>Q</code>.
   * @param precompQ precomputed data for the point <code>Q</code>.
   * @return the result of the calculation <code>P = xP + sQ</code> for both points.
   */
  private ECPoint combine(
      final BigInteger x,
      final NafTable precompP,
      final BigInteger s,
      final NafTable precompQ) {

    ECPoint[][] tabPP = precompP.tables;
    ECPoint[][] tabQQ = precompQ.tables;

    // Each scalar is split into two halves, and each half is recoded on its own, which gives four
    // digit strings sharing one doubling chain.
    BigInteger[] splitXPoint = this.splitter.split(x);
    BigInteger[] splitSPoint = this.splitter.split(s);
    // The NAF is taken of the absolute value; the sign is restored below by negating every digit,
    // so a negative half subtracts its table points.
    int[] xNaf1 = NafPointTables.toNaf(splitXPoint[0].abs(), precompP.width);
    int[] xNaf2 = NafPointTables.toNaf(splitXPoint[1].abs(), precompP.width);
    int[] sNaf1 = NafPointTables.toNaf(splitSPoint[0].abs(), precompQ.width);
    int[] sNaf2 = NafPointTables.toNaf(splitSPoint[1].abs(), precompQ.width);
    int nafLen1 = xNaf1.length;
    int nafLen2 = xNaf2.length;
    int nafLen3 = sNaf1.length;
    int nafLen4 = sNaf2.length;

    if (splitXPoint[0].signum() < 0) {
      for (int i = 0; i < nafLen1; i++) {
        xNaf1[i] = -xNaf1[i];
      }
    }
    if (splitSPoint[0].signum() < 0) {
      for (int i = 0; i < nafLen3; i++) {
        sNaf1[i] = -sNaf1[i];
      }
    }
    if (splitXPoint[1].signum() < 0) {
      for (int i = 0; i < nafLen2; i++) {
        xNaf2[i] = -xNaf2[i];
      }
    }
    if (splitSPoint[1].signum() < 0) {
      for (int i = 0; i < nafLen4; i++) {
        sNaf2[i] = -sNaf2[i];
      }
    }

    // The strings may differ in length; the loop runs to the longest one and the shorter ones are
    // guarded by the i < nafLen checks.
    int maxLength = Math.max(Math.max(nafLen1, nafLen2), Math.max(nafLen3, nafLen4));
    int ix = 0;
    int iy = 0;
    ECPoint temp = ((EllipticCurve) this.curve).getNeutralPoint();

    for (int i = maxLength - 1; i >= 0; i--) {
      temp = temp.doublePoint();
      if (i < nafLen1

          && (ix = xNaf1[i]) != 0) {
        // Maps an odd digit to its table slot: digits +-1, +-3, +-5 give indices 0, 1, 2, so -5
        // reads slot 2 and is subtracted.
        int absIx = (ix > 0 ? ix - 1 : -ix - 1) >>> 1;
        temp = ix > 0
            ? temp.mixedAddPoint(tabPP[0][absIx])
            : temp.mixedSubtractPoint(tabPP[0][absIx]);
      }
      if (i < nafLen2

          && (ix = xNaf2[i]) != 0) {
        int absIx = (ix > 0 ? ix - 1 : -ix - 1) >>> 1;
        // The second half of x uses the second table, tabPP[1], which holds the endomorphism
        // images of the same points.
        temp = ix > 0
            ? temp.mixedAddPoint(tabPP[1][absIx])
            : temp.mixedSubtractPoint(tabPP[1][absIx]);
      }
      if (i < nafLen3

          && (iy = sNaf1[i]) != 0) {
        int absIy = (iy > 0 ? iy - 1 : -iy - 1) >>> 1;
        temp = iy > 0
            ? temp.mixedAddPoint(tabQQ[0][absIy])
            : temp.mixedSubtractPoint(tabQQ[0][absIy]);
      }
      if (i < nafLen4

          && (iy = sNaf2[i]) != 0) {
        int absIy = (iy > 0 ? iy - 1 : -iy - 1) >>> 1;
        temp = iy > 0
            ? temp.mixedAddPoint(tabQQ[1][absIy])
            : temp.mixedSubtractPoint(tabQQ[1][absIy]);
      }
    }

    return temp;

  }

  /**
   * <p>
   * Precompute the precomputation table for a NAF point multiplication on the point p, assuming a window width
   * <code>w</code>.
   * </p>
   *
   * @param p the point to compute the table for
   */
  public void precomputeP(final ECPoint p) {
    this.precomputedP = createTable(p, this.positiveTables);
  }

  /**
   * <p>
   * Precompute the precomputation table for a NAF point multiplication on the point p, assuming a window width
   * <code>w</code>.
   * </p>
   *
   * @param p the point to compute the table for
   */
  public void precomputeQ(final ECPoint p) {
    this.precomputedQ = createTable(p, this.negativeTables);
  }

  /**
   * Create precomputation table for the given point <code>p</code> of width window.
   *
   * @param p the point to create a precomputation table for.
   * @param points a provider for the appropriate precomputation tables.
   *
   * @return table for elliptic curve point <code>p</code> of width window.
   */
  private NafTable createTable(final ECPoint p, final NafPointTables points) {
    return new NafTable(this.curve, p, points);
  }

  /**
   * <p>
   * Precomputed NAF lookup tables of a point, together with their window width.
   * </p>
   */
  static final class NafTable implements PrecomputationData {

    final ECPoint[][] tables;
    final int width;
    private final int size;

    NafTable(final CurveBase curve, final ECPoint p, final NafPointTables points) {

      this.width = points.width;
      // A width-w NAF has 2^(w-2) positive odd digits; w = 4 gives 4 entries, for 1, 3, 5 and 7.
      this.size = 1 << this.width - 2;
      ECPoint[] table = points.getTable(p).getPoints();
      ECPoint[] tablePrime = new ECPoint[this.size];

      for (int i = 0; i < this.size; i++) {
        // Clones are normalized and mapped by the endomorphism, so that the entries of the shared
        // first table are left unchanged.
        tablePrime[i] = curve.fromEcPoint(curve.normalize(table[i].clone()));
      }

      this.tables = new ECPoint[][] { table, tablePrime };
    }

    public int getDataSize() {
      return this.size;
    }

    public Object getData() {
      return this.tables;
    }

    public Object getOriginalValue() {
      // The first entry corresponds to digit 1, i.e. the point itself.
      return this.tables[0][0];
    }
  }
}
