package iaik.security.ec.math.curve;

/**
 * Functional interface for decoding an encoded EC point.
 */
interface PointDecoder {

  /**
   * Decode the given bytes to a point on the current curve.
   *
   * @param compressed the encoded point
   *
   * @return the decoded curve point
   */
  ECPoint decode(byte[] compressed);

}
