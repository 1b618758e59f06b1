package iaik.security.ec.math.field;

/**
 * The binary field F_2^233 with the NIST reduction polynomial.
 */
final class NistField233 extends BinaryField {

  private NistField233() {
    super(233);
  }

  static NistField233 getInstance() {
    return InstanceHolder.INSTANCE;
  }

  static final class InstanceHolder {
    static final NistField233 INSTANCE = new NistField233();
  }

  @Override
  public final String toString() {
    return "NIST F_2^233";
  }
}
