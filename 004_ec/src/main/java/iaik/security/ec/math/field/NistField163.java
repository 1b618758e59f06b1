package iaik.security.ec.math.field;

/**
 * The binary field F_2^163 with the NIST reduction polynomial.
 */
final class NistField163 extends BinaryField {

  private NistField163() {
    super(163);
  }

  static NistField163 getInstance() {
    return InstanceHolder.INSTANCE;
  }

  static final class InstanceHolder {
    static final NistField163 INSTANCE = new NistField163();
  }

  @Override
  public final String toString() {
    return "NIST F_2^163";
  }
}
