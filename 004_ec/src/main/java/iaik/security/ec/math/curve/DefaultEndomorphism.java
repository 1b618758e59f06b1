package iaik.security.ec.math.curve;

/**
 * No-op enum implementation of the Endomorphism interface.
 */
enum DefaultEndomorphism implements Endomorphism {
  INSTANCE;

  @Override
  public final ECPoint apply(ECPoint point, int reps) {
    // Identity map: the same object comes back for every reps, including zero or negative.
    return point;
  }
}
