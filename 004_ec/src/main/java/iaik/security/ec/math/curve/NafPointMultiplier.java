package iaik.security.ec.math.curve;

import java.math.BigInteger;

/**
 * This point multiplier uses a left-to-right double-and-add algorithm over the
 * Non-Adjacent Form representation of the scalar.
 * 
 * @see NafEncoding
 */
enum NafPointMultiplier implements PointMultiplier {

  /**
   * Stateless singleton.
   */
  INSTANCE;

	/*
	 * (non-Javadoc)
	 * 
	 * @see iaik.security.ec.math.curve.PointMultiplier#multiply(iaik.security
	 * .ec.math.curve.ECPoint,
	 * java.math.BigInteger)
	 */
  @Override
  public final ECPoint multiply(final ECPoint P, final BigInteger k) {
    // Affine coordinates make the additions below cheap mixed additions.
    final ECPoint p0 = P.scalePoint();
    // The negated copy lets a -1 digit cost one addition, the same as a +1 digit.
    final ECPoint p0n = p0.clone().negatePoint();
    final NafEncoding naf = new NafEncoding(k);

    // The top digit is always 1, so T starts as P and that digit is never processed in the loop.
    int kIndex = naf.highestBitIndex();
    ECPoint T = p0.clone();
    // The digits encode 2k, so digit i carries weight 2^(i-1) and digit 0 is never needed.
    for (int i = kIndex - 1; i > 0; i--) {
      T = T.doublePoint();
      final int naf_i = naf.nafDigit(i);
      if (naf_i > 0) {
        T = T.mixedAddPoint(p0);
      }
      else if (naf_i < 0) {
        T = T.mixedAddPoint(p0n);
      }
    }

    return T;
  }

}
