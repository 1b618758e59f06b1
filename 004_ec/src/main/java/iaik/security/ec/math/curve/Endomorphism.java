package iaik.security.ec.math.curve;

/**
 * Encapsulating class for an endomorphism on an elliptic curve.
 */
interface Endomorphism {

  /**
   * Apply the endomorphism {@code reps} times to {@code point}.
   *
   * @param point the {@link ECPoint} to be mapped
   * @param reps the number of repetitions
   *
   * @return the resulting point of {@code ph^reps(point)}
   */
  ECPoint apply(ECPoint point, int reps);

}
