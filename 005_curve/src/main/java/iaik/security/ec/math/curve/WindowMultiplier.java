package iaik.security.ec.math.curve;

import iaik.security.ec.math.common.PrecomputationData;

import java.math.BigInteger;

/**
 * Implementation of the windowing method to calculate a point multiplication.
 *
 */
final class WindowMultiplier extends ScalarMultiplier {

  /**
   * the curve this multiplier works on.
   */
  private final CurveImpl curve;

  /**
   * the window width w.
   */
  private int window;

  /**
   * the size of the window table, i.e. 2^w.
   */
  private int tableSize;

  /**
   * the number of digits per window row.
   */
  private int digits;

  /**
   * the number of bits reserved for a scalar.
   */
  private int bitLength;

  /**
   * the recoder used to split and recode the scalars.
   */
  private final ScalarRecoder recoder;

  /**
   * Creates a window multiplier for the given curve.
   *
   * @param curveImpl the implemented elliptic curve
   */
  public WindowMultiplier(final CurveImpl curveImpl) {
    this.curve = curveImpl;
    final int w = WindowSelector.select();

    // A width of 32 or more would overflow the shift 1 << w used for the table size and the row
    // index.
    if (w >= 32) {
      throw new IllegalArgumentException("Invalid value of w!");
    }

    // The window field starts at zero, so this branch runs on every construction unless the
    // selector returns zero, which would leave the table size and digit count unset.
    if (w != this.window) {
      // compute parameters
      this.bitLength = this.curve.getParameters().field.getFieldSize() + 3;
      // reserve one more bit if the cofactor is one
      if (this.curve.getParameters().cofactor.clone().isOne()) {
        this.bitLength++;
      }

      this.window = w;
      this.tableSize = 1 << this.window; // compute 2^w
      // Ceiling division, so that w rows of this many digits cover every scalar bit; for example
      // 259 bits at w = 4 give 65 digits per row.
      this.digits = this.bitLength % this.window == 0 ? this.bitLength / this.window : this.bitLength / this.window + 1;
    }

    this.recoder = curve.getScalarRecoder();
  }

  @Override
  public final ECPoint multiply(final PrecomputationData pre, final BigInteger k) {
    BigInteger[] split = this.recoder.split(k);
    int[] d = this.recoder.toDigits(split);
    ECPoint adder = ((EllipticCurve) this.curve.getParameters()).getNeutralPoint();
    int i = 0;
    int j = 0;
    int r = 0;

    WindowTable wpd = (WindowTable) pre;
    int t = wpd.digits;
    int w = wpd.window;
    ECPoint[] b = wpd.getPoints();
    int n = d.length;

    // Comb method: each of the t columns costs one doubling and at most one addition, so the loop
    // needs the same digit count the table was built with, and it takes it from the table.
    for (i = t - 1; i >= 0; i--) {
      adder = this.curve.doublePoint(adder);
      // collect the bits d[i + j*t] of all window rows into the table index r
      r = 0;
      for (j = 0; j < w; j++) {
        // Digits past the end of the recoded scalar count as zero; only a digit equal to 1 sets a
        // bit, so the recoder is expected to yield binary digits.
        if (i + j * t < n && d[i + j * t] == 1) {
          r |= 1 << j;
        }
      }
      // Index 0 holds the neutral point, so it is skipped rather than added.
      if (r != 0) {
        adder = adder.mixedAddPoint(b[r]);
      }
    }

    return adder;
  }

  /**
   * <p>
   * Get the fixed base precomputation table of this point, using the window width <code>w</code> of this
   * multiplier.
   *
   * @param p the point to compute the table for
   * @return the precomputed table
   */
  final PrecomputationData precompute(final ECPoint p) {
    return new WindowTable(p, this.window, this.tableSize, this.digits);
  }

  /**
   * Precomputed window table of a fixed base point.
   */
  static final class WindowTable implements PrecomputationData {

    private final ECPoint point;
    private final CurveImpl curve;
    private final ECPoint[] points;
    final int window;
    final int digits;

    WindowTable(final ECPoint originalPoint,
        final int wind, final int tableSize, final int digs) {
      this.point = originalPoint;
      this.curve = (CurveImpl) originalPoint.getCurve();
      this.window = wind;
      this.digits = digs;
      ECPoint[] temp = new ECPoint[tableSize];
      // s[j] holds the base point shifted by j times the row length, i.e. the start of window row
      // j.
      ECPoint[] s = new ECPoint[this.window];
      ECPoint shifted = originalPoint;
      s[0] = shifted.scalePoint().clone();
      for (int j = 1; j < this.window; j++) {
        shifted = shifted.clone();
        for (int i = 0; i < this.digits; i++) {
          shifted = this.curve.shiftPoint(shifted);
        }
        s[j] = shifted.scalePoint().clone();
      }
      temp[0] = ((EllipticCurve) this.curve.getParameters()).getNeutralPoint();
      temp[1] = originalPoint.clone();
      // Builds every subset sum: for k = 2^j, entries k to 2k - 1 are the entries 0 to k - 1 plus
      // s[j]; with w = 3, temp[5] = temp[1] + s[2].
      for (int j = 1; j < this.window; j++) {
        int k = 1 << j;
        temp[k] = s[j].clone();
        for (int i = 1; i < k; i++) {
          // The loop starts at 1 because temp[k] already holds s[j], and temp[0] is the neutral
          // point.
          temp[k + i] = temp[i].clone().mixedAddPoint(s[j]);
        }
      }
      // The whole table is rescaled in one call so that the mixed additions in multiply can use
      // it.
      this.points = ((EllipticCurve) this.curve.getParameters()).scalePoints(temp);
    }

    @Override
    public int getDataSize() {
      return this.points.length;
    }

    @Override
    public Object getData() {
      return this.points;
    }

    @Override
    public Object getOriginalValue() {
      return this.point;
    }

    public ECPoint[] getPoints() {
      return this.points;
    }
  }
}
