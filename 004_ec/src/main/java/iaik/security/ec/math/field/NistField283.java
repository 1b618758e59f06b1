package iaik.security.ec.math.field;

/**
 * The binary field F_2^283 with the NIST reduction polynomial.
 */
final class NistField283 extends BinaryField {

  private NistField283() {
    super(283);
  }

  static NistField283 getInstance() {
    return InstanceHolder.INSTANCE;
  }

  static final class InstanceHolder {
    static final NistField283 INSTANCE = new NistField283();
  }

  @Override
  public final String toString() {
    return "NIST F_2^283";
  }
}
